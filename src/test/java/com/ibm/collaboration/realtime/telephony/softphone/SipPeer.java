/*
 * The test holds a SipPeer and reads what it received in order through request and response. Tests
 * drive it with invite, cancel and send, and shape its replies by setting answer, statuses and
 * retryAfter before the request arrives. invite, or an incoming INVITE it answers with 200, sets
 * the dialog that send later uses. cancel needs an earlier invite, and a CANCEL ends the INVITE
 * left ringing by a provisional status.
 */
package com.ibm.collaboration.realtime.telephony.softphone;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.ListeningPoint;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipFactory;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.Address;
import javax.sip.address.AddressFactory;
import javax.sip.header.CSeqHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.ToHeader;
import javax.sip.message.Message;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

/**
 * The far end on 127.0.0.1: a second JAIN-SIP stack that answers every request with 200 (an INVITE with
 * {@link #answer}) or the status set for its method, acknowledges the 200s of its own INVITEs, and records what it receives.
 */
public class SipPeer implements SipListener {

    public final int port;
    /**
     * SDP body placed in each 200 response to an INVITE.
     */
    public volatile String answer;
    /** The status answering the next request of each method; 200 when none is set. Failures carry Retry-After. */
    public final Map<String, Integer> statuses = new ConcurrentHashMap<String, Integer>();
    /**
     * Seconds placed in the Retry-After header of every non-2xx response.
     */
    public volatile int retryAfter;
    private final SipStack stack;
    private final SipProvider provider;
    private final AddressFactory addresses;
    private final HeaderFactory headers;
    private final MessageFactory messages;
    /**
     * Every received request (ACKs included) and response, in arrival order, until next takes one
     * out.
     */
    private final BlockingQueue<Message> received = new LinkedBlockingQueue<Message>();
    /**
     * The dialog that send uses: set by invite, then replaced by the dialog of each INVITE
     * answered with 200.
     */
    private volatile Dialog dialog;
    /**
     * The last INVITE's client transaction, kept so cancel can build a CANCEL from it.
     */
    private volatile ClientTransaction invite;
    /** The INVITE left ringing by a provisional status; a CANCEL ends it with 487. */
    private volatile ServerTransaction ringing;

    public SipPeer( String name ) throws Exception {
        SipFactory factory = SipFactory.getInstance();
        // Selects the NIST reference implementation of JAIN-SIP.
        factory.setPathName( "gov.nist" );
        Properties properties = new Properties();
        properties.setProperty( "javax.sip.STACK_NAME", name );
        stack = factory.createSipStack( properties );
        addresses = factory.createAddressFactory();
        headers = factory.createHeaderFactory();
        messages = factory.createMessageFactory();
        // The port is picked before the listening point binds it.
        port = freePort();
        ListeningPoint lp = stack.createListeningPoint( "127.0.0.1", port, ListeningPoint.UDP );
        provider = stack.createSipProvider( lp );
        provider.addSipListener( this );
        stack.start();
    }

    /**
     * Binding port 0 lets the OS choose a free port; the socket is closed on return so the SIP
     * stack can take the port.
     */
    public static int freePort() throws Exception {
        try ( DatagramSocket socket = new DatagramSocket( 0, InetAddress.getByName( "127.0.0.1" ) ) ) {
            return socket.getLocalPort();
        }
    }

    public void stop() {
        stack.stop();
    }

    /** Returns the next received request of the method, or response with the status, skipping others. */
    public Request request( String method ) throws Exception {
        return (Request)next( method );
    }

    public Response response( int status ) throws Exception {
        return (Response)next( status );
    }

    /**
     * Each poll waits up to 10 seconds, and any message that doesn't match is set aside. Skipped
     * messages go back to the end of the queue in the finally block, so later calls still see
     * them, behind newer arrivals. Example: with [BYE, 200] queued, response(200) returns the 200
     * and leaves [BYE]. If no match arrives, the AssertionError lists what was skipped.
     */
    private Message next( Object kind ) throws Exception {
        List<Message> skipped = new ArrayList<Message>();
        try {
            for ( Message m; ( m = received.poll( 10, TimeUnit.SECONDS ) ) != null; skipped.add( m ) ) {
                // A request matches on its method name, and a response matches on its boxed status
                // code equalling the boxed Integer kind.
                if ( m instanceof Request ? ( (Request)m ).getMethod().equals( kind ) : kind.equals( ( (Response)m ).getStatusCode() ) ) {
                    return m;
                }
            }
            throw new AssertionError( "no " + kind + " received; got " + skipped );
        } finally {
            received.addAll( skipped );
        }
    }

    public void clear() {
        received.clear();
    }

    /** Calls the user at the address with the SDP offer; returns the Call-ID. */
    public String invite( String to, String sdp ) throws Exception {
        // A new Call-ID, CSeq 1, the From tag "peer" and an untagged To header make this an
        // out-of-dialog request that starts a dialog.
        Address from = addresses.createAddress( "sip:bob@127.0.0.1:" + port );
        Request request = messages.createRequest( addresses.createURI( to ), Request.INVITE, provider.getNewCallId(), headers.createCSeqHeader( 1L, Request.INVITE ),
                headers.createFromHeader( from, "peer" ), headers.createToHeader( addresses.createAddress( to ), null ),
                List.of( headers.createViaHeader( "127.0.0.1", port, ListeningPoint.UDP, null ) ), headers.createMaxForwardsHeader( 70 ) );
        request.addHeader( headers.createContactHeader( from ) );
        setSdp( request, sdp );
        ClientTransaction tx = provider.getNewClientTransaction( request );
        // Both are stored before sending, so cancel and send work even if the answer has not
        // arrived yet.
        invite = tx;
        dialog = tx.getDialog();
        tx.sendRequest();
        return tx.getDialog().getCallId().getCallId();
    }

    /** Cancels the last INVITE sent. */
    public void cancel() throws Exception {
        provider.getNewClientTransaction( invite.createCancel() ).sendRequest();
    }

    /** Sends an in-dialog request (INVITE with the SDP, or BYE). */
    public void send( String method, String sdp ) throws Exception {
        send( method, "application/sdp", sdp );
    }

    /** Sends an in-dialog request with the body of the content type, if any. */
    public void send( String method, String contentType, String body ) throws Exception {
        Request request = dialog.createRequest( method );
        request.addHeader( headers.createContactHeader( addresses.createAddress( "sip:bob@127.0.0.1:" + port ) ) );
        if ( body != null ) {
            // Splits a MIME type into type and subtype, e.g. "application/sdp" gives "application"
            // and "sdp".
            String[] type = contentType.split( "/" );
            request.setContent( body, headers.createContentTypeHeader( type[0], type[1] ) );
        }
        dialog.sendRequest( provider.getNewClientTransaction( request ) );
    }

    private void setSdp( Message message, String sdp ) throws Exception {
        message.setContent( sdp, headers.createContentTypeHeader( "application", "sdp" ) );
    }

    public void processRequest( RequestEvent evt ) {
        Request request = evt.getRequest();
        // Every request is recorded before any reply, so a test can read it even if the reply
        // fails.
        received.add( request );
        // An ACK gets no response.
        if ( request.getMethod().equals( Request.ACK ) ) {
            return;
        }
        try {
            // A new INVITE arrives without a server transaction, so one is created for it.
            ServerTransaction tx = evt.getServerTransaction() != null ? evt.getServerTransaction() : provider.getNewServerTransaction( request );
            // Each configured status applies once: removing it means only the next request of that
            // method gets it. Example: with INVITE set to 486, the first INVITE gets 486 and the
            // second gets 200.
            Response response = messages.createResponse( statuses.getOrDefault( request.getMethod(), Response.OK ), request );
            statuses.remove( request.getMethod() );
            ToHeader to = (ToHeader)response.getHeader( ToHeader.NAME );
            // Gives the response a To tag when the request lacks one, so a dialog can form.
            if ( to.getTag() == null ) {
                to.setTag( "peer" );
            }
            // Provisional and failure responses end handling here, with Retry-After added. A
            // provisional status leaves the transaction in ringing for a later CANCEL, and any
            // other status here clears it.
            if ( response.getStatusCode() >= 300 || response.getStatusCode() < 200 ) {
                response.addHeader( headers.createRetryAfterHeader( retryAfter ) );
                tx.sendResponse( response );
                ringing = response.getStatusCode() < 200 ? tx : null;
                return;
            }
            // The CANCEL itself gets the 200 below, and the INVITE it cancels is ended with 487.
            if ( request.getMethod().equals( Request.CANCEL ) ) {
                ringing.sendResponse( messages.createResponse( Response.REQUEST_TERMINATED, ringing.getRequest() ) );
            }
            if ( request.getMethod().equals( Request.INVITE ) || request.getMethod().equals( Request.REGISTER ) ) {
                response.addHeader( headers.createContactHeader( addresses.createAddress( "sip:bob@127.0.0.1:" + port ) ) );
            }
            if ( request.getMethod().equals( Request.INVITE ) ) {
                setSdp( response, answer );
                // Switches send over to the dialog the remote side just opened.
                dialog = tx.getDialog();
            }
            tx.sendResponse( response );
        } catch ( Exception e ) {
            throw new IllegalStateException( e );
        }
    }

    public void processResponse( ResponseEvent evt ) {
        Response response = evt.getResponse();
        // Every response is recorded, provisional ones included.
        received.add( response );
        CSeqHeader cseq = (CSeqHeader)response.getHeader( CSeqHeader.NAME );
        // Only a 200 to an INVITE is acknowledged, using that INVITE's CSeq number, which JAIN-SIP
        // leaves to the application.
        if ( response.getStatusCode() == Response.OK && cseq.getMethod().equals( Request.INVITE ) ) {
            try {
                evt.getDialog().sendAck( evt.getDialog().createAck( cseq.getSeqNumber() ) );
            } catch ( Exception e ) {
                throw new IllegalStateException( e );
            }
        }
    }

    /**
     * Timeouts, I/O errors and terminations are ignored; tests detect failures through next timing
     * out.
     */
    public void processTimeout( TimeoutEvent evt ) {
    }

    public void processIOException( IOExceptionEvent evt ) {
    }

    public void processTransactionTerminated( TransactionTerminatedEvent evt ) {
    }

    public void processDialogTerminated( DialogTerminatedEvent evt ) {
    }
}
