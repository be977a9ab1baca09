package com.ibm.collaboration.realtime.telephony.softphone.sip;

import com.ibm.collaboration.realtime.im.community.CommunityUtil;
import com.ibm.collaboration.realtime.telephony.media.MediaEvent;
import com.ibm.collaboration.realtime.telephony.softphone.Softphone;
import com.ibm.collaboration.realtime.telephony.softphone.SoftphoneEvent;
import com.ibm.collaboration.realtime.telephony.softphone.SoftphoneException;
import com.ibm.collaboration.realtime.telephony.softphone.SoftphoneListener;
import com.ibm.collaboration.realtime.telephony.softphone.media.MediaException;
import com.ibm.collaboration.realtime.telephony.softphone.media.MediaManager;
import com.ibm.collaboration.realtime.telephony.softphone.media.MediaManagerListener;
import com.ibm.collaboration.realtime.telephony.softphone.security.DigestUtils;
import com.ibm.collaboration.realtime.telephony.softphone.strings.Errors;
import com.ibm.collaboration.realtime.telephony.softphone.strings.LogMessages;
import com.ibm.collaboration.realtime.telephony.softphone.strings.Messages;
import com.ibm.collaboration.realtime.telephony.softphone.util.LoggingUtil;
import com.ibm.collaboration.realtime.telephony.softphone.util.Util;
import com.ibm.packetswitch.util.protocol.ControlMessage;
import com.ibm.packetswitch.util.protocol.PacketSwitchProtocolFactory;
import com.ibm.packetswitch.util.protocol.PacketSwitchProtocolMessage;
import com.ibm.packetswitch.util.protocol.control.VideoControl;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.DialogState;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.InvalidArgumentException;
import javax.sip.ListeningPoint;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipException;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.TimeoutEvent;
import javax.sip.Transaction;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.Address;
import javax.sip.address.Hop;
import javax.sip.address.SipURI;
import javax.sip.address.URI;
import javax.sip.header.AllowEventsHeader;
import javax.sip.header.AllowHeader;
import javax.sip.header.AuthorizationHeader;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.ContentTypeHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.Header;
import javax.sip.header.MaxForwardsHeader;
import javax.sip.header.RetryAfterHeader;
import javax.sip.header.ToHeader;
import javax.sip.header.UserAgentHeader;
import javax.sip.header.ViaHeader;
import javax.sip.header.WWWAuthenticateHeader;
import javax.sip.message.Message;
import javax.sip.message.Request;
import javax.sip.message.Response;

import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Canvas;

import gov.nist.javax.sip.ListeningPointExt;

/**
 * <code>SipSoftphone</code> encapsulates JAIN SIP in an effort to make
 * interacting with SIP more intuitive. <code>SipSoftphone</code> allows for any
 * number of calls. All call-leg identifiers are represented by the callId
 * attribute present in all SIP request and response messages. The callId is
 * used to differentiate parallel calls.
 */
public class SIPSoftphone implements Softphone, SipListener, MediaManagerListener {

    /**
     * <code>CNAME</code> - the name of this class.
     */
    private static final String CNAME = SIPSoftphone.class.getName();

    /**
     * <code>LOGGER</code> - the logger.
     */
    private static final Logger LOGGER = LoggingUtil.LOGGER;

    /**
     * <code>RANDOM</code> - the random number generator.
     */
    private static final Random RANDOM = new Random();

    /**
     * <code>SIP_SCHEME</code> - a SIP scheme.
     */
    public static final String SIP_SCHEME = "sip";

    /**
     * <code>COOKIE_HEADER</code> - cookie header.
     */
    public static final String COOKIE_HEADER = "Cookie";

    /**
     * <code>CONTENT_TYPE</code> - Content-Type first part.
     */
    private static final String CONTENT_TYPE = "application";

    /**
     * <code>CONTENT_SUBTYPE</code> - Content-Type second part.
     */
    private static final String CONTENT_SUBTYPE = "sdp";

    /**
     * <code>SIPS_SCHEME</code> - a SIP Secure Scheme.
     */
    public static final String SIPS_SCHEME = "sips";

    /**
     * <code>SIP_PROTOCOL</code> - a SIP protocol.
     */
    public static final String SIP_PROTOCOL = "SIP";

    /**
     * <code>DEFAULT_SIP_RESPONSE_TIMEOUT</code> - the default sip response timeout
     * in milleseconds.
     */
    private static final int DEFAULT_SIP_RESPONSE_TIMEOUT = 30 * 1000;

    /**
     * <code>STCONF_EVENT</code> - default Sametime conference event package.
     */
    private static final String STCONF_EVENT = "stconf-event";

    /**
     * <code>TEXT_XML</code> - The default content type for stconf-event package.
     */
    private static final String TEXT_XML = "text/xml";

    /**
     * <code>PARAM_REG_ID</code> - the registration id parameter.
     */
    private static final String PARAM_REG_ID = "reg-id";

    /**
     * <code>PARAM_SIP_INSTANCE</code> - the instance id parameter.
     */
    private static final String PARAM_SIP_INSTANCE = "+sip.instance";

    /**
     * <code>EVENT_AND_CONTENT_TYPES</code> - the event and content types
     * configurations.
     */
    private static final String[][] EVENT_AND_CONTENT_TYPES = { { STCONF_EVENT, TEXT_XML } };

    /**
     * <code>DEFAULT_ACCEPTED_RCS</code> - the default accepted SIP return codes.
     */
    private static final int[] DEFAULT_ACCEPTED_RCS = { Response.OK };

    /**
     * <code>REGISTER_ACCEPTED_RCS</code> - The REGISTER accepted SIP return
     * codes.
     */
    private static final int[] REGISTER_ACCEPTED_RCS = { Response.OK, Response.FORBIDDEN, Response.REQUEST_TIMEOUT, Response.TEMPORARILY_UNAVAILABLE, Response.BUSY_HERE, Response.SERVER_INTERNAL_ERROR, Response.SERVICE_UNAVAILABLE,
            Response.BUSY_EVERYWHERE };

    /**
     * <code>ALLOW_METHODS</code> - the allowed methods.
     */
    private static final List<String> ALLOW_METHODS = Arrays.asList(new String[] { Request.INVITE, Request.ACK, Request.CANCEL, Request.BYE, Request.NOTIFY, Request.INFO, Request.MESSAGE, Request.UPDATE });

    /**
     * <code>calls</code> - the calls.
     */
    private Map<String, Object> calls = null;

    /**
     * <code>phoneListeners</code> - the list of phone listeners.
     */
    private List<SoftphoneListener> phoneListeners = null;

    /**
     * <code>mediaMgr</code> - the media manager used to manage the call media
     * within the phone.
     */
    private MediaManager mediaMgr = null;

    /**
     * <code>userAgentHeader</code> - the user agent header.
     */
    private UserAgentHeader userAgentHeader = null;

    /**
     * <code>allowHeader</code> - the allow header.
     */
    private AllowHeader allowHeader = null;

    /**
     * <code>config</code> - the configuration parameters.
     */
    private Properties config = null;

    /**
     * <code>timer</code> - the timer for maintaining KEEP-ALIVES and REGISTRATION
     * refreshes.
     */
    private Timer timer = null;

    /**
     * <code>registrations</code> - the registrations.
     */
    private List<Registration> registrations = null;

    /**
     * <code>requestExecutor</code> - the request executor used for handling media
     * based SIP requests.
     */
    private ExecutorService requestExecutor = null;

    /**
     * <code>msgExecutor</code> - the message request executor used for handling sip
     * requests.
     */
    private ExecutorService msgExecutor = null;

    /**
     * <code>eventExecutor</code> - the event executor used for dispatching
     * notifications.
     */
    private ExecutorService eventExecutor = null;

    /**
     * <code>sipResponseTimeout</code> - the SIP response timeout in milleseconds.
     */
    private int sipResponseTimeout = DEFAULT_SIP_RESPONSE_TIMEOUT;

    /**
     * <code>responseMap</code> - the response map.
     */
    private Map<String, Response> responseMap = null;

    /**
     * Send a message to the specified address.
     * 
     * @param dstAddr
     *           - the destination address
     * @param toAddr
     *           - the to address
     * @param fromAddr
     *           - the from address
     * @param content
     *           - the message content
     * @param contentType
     *           - the message content type
     * @return the response, otherwise null
     * @throws SoftphoneException
     *            - unable send message
     */
    public String message( String dstAddr, String toAddr, String fromAddr, String content, String contentType ) throws SoftphoneException {

        Object response = null;
        try {
            response = sendRequest( Request.MESSAGE, null, dstAddr, toAddr, fromAddr, content, contentType );
        } catch ( Throwable t ) {
            LOGGER.logp( Level.SEVERE, CNAME, "message", t.toString(), t );
            throw new SoftphoneException( t );
        }
        return response != null ? response.toString() : null;
    }

    /**
     * Connect the softphone to the address.
     * 
     * @param callId
     *           - the call identifier
     * @param dstAddr
     *           - the destination address
     * @param toAddr
     *           - the to address
     * @param fromAddr
     *           - the from address
     * @return the call identifier, otherwise null
     * @throws SoftphoneException
     *            - unable connect
     */
    public String connect( String callId, String dstAddr, String toAddr, String fromAddr ) throws SoftphoneException {

        Request request = null;
        try {
            request = sendInvite( callId, dstAddr, toAddr, fromAddr );
            return getCallId( request );
        } catch ( Throwable t ) {
            LOGGER.logp( Level.SEVERE, CNAME, "connect", t.toString(), t );
            throw new SoftphoneException( t );
        }
    }

    /**
     * Answer the connect for the specified identifier.
     * 
     * @param callId
     *           - the call identifier
     * @return true if successful, otherwise false
     * @throws SoftphoneException
     *            - unable to answer
     */
    public boolean answer( String callId ) throws SoftphoneException {

        boolean rc = false;
        try {
            Object call = callId != null ? calls.get( callId ) : null;
            if ( LOGGER.isLoggable( Level.FINE ) ) {
                LOGGER.logp( Level.FINE, CNAME, "answer", "callId=" + callId + " call=" + call );
            }
            // Only calls still held as a ServerTransaction (an unanswered incoming INVITE) can be
            // answered or declined.
            if ( call != null && ( call instanceof ServerTransaction ) ) {
                ServerTransaction tx = (ServerTransaction)call;
                Request request = tx.getRequest();
                byte[] answer = null;
                // If the answer throws after a failed negotiation, 488 is still sent so the caller
                // is not left ringing. An exception after a successful negotiation sends nothing
                // more.
                try {
                    answer = negotiateMedia( request, false );
                    if ( answer == null ) {
                        LOGGER.logp( Level.WARNING, CNAME, "answer", NLS.bind( LogMessages.unable_negotiate_media, request ) );
                        Response response = SIPDispatcher.getMessageFactory().createResponse( Response.NOT_ACCEPTABLE_HERE, request );
                        response.addHeader( SIPDispatcher.getHeaderFactory().createWarningHeader( userAgentHeader.getName(), response.getStatusCode(), Messages.unable_negotiate_media ) );
                        sendResponse( response, tx );
                    } else {
                        sendMediaResponse( tx, Response.OK, answer );
                    }
                    rc = true;
                } catch ( Throwable t ) {
                    LOGGER.logp( Level.SEVERE, CNAME, "answer", t.toString(), t );
                    if ( answer == null ) {
                        LOGGER.logp( Level.WARNING, CNAME, "answer", NLS.bind( LogMessages.unable_negotiate_media, request ) );
                        Response response = SIPDispatcher.getMessageFactory().createResponse( Response.NOT_ACCEPTABLE_HERE, request );
                        response.addHeader( SIPDispatcher.getHeaderFactory().createWarningHeader( userAgentHeader.getName(), response.getStatusCode(), Messages.unable_negotiate_media ) );
                        sendResponse( response, tx );
                    }
                }
            }

        } catch ( Throwable t ) {
            LOGGER.logp( Level.SEVERE, CNAME, "answer", t.toString(), t );
            throw new SoftphoneException( t );
        }
        return rc;
    }

    /**
     * Decline the connect to the specified address.
     * 
     * @param callId
     *           - the call identifier
     * @return true if successful, otherwise false
     * @throws SoftphoneException
     *            - unable to disconnect
     */
    public boolean decline( String callId ) throws SoftphoneException {

        boolean rc = false;
        try {
            Object call = callId != null ? calls.get( callId ) : null;
            if ( LOGGER.isLoggable( Level.FINE ) ) {
                LOGGER.logp( Level.FINE, CNAME, "decline", "callId=" + callId + " call=" + call );
            }
            if ( call != null && ( call instanceof ServerTransaction ) ) {
                ServerTransaction tx = (ServerTransaction)call;
                Request request = tx.getRequest();
                Response response = SIPDispatcher.getMessageFactory().createResponse( Response.DECLINE, request );
                sendResponse( response, tx );
                dispatchPhoneStatus( NLS.bind( Messages.declining_incoming_call, callId ) );
                dispatchPhoneEvent( response, 9 );
                rc = true;
            }

        } catch ( Throwable t ) {
            LOGGER.logp( Level.SEVERE, CNAME, "decline", t.toString(), t );
            throw new SoftphoneException( t );
        }
        return rc;
    }

    /**
     * Disconnect the connect to the specified address.
     * 
     * @param callId
     *           - the call identifier
     * @return true if successful, otherwise false
     * @throws SoftphoneException
     *            - unable to disconnect
     */
    public boolean disconnect( String callId ) throws SoftphoneException {

        boolean rc = false;
        try {
            Object call = callId != null ? calls.get( callId ) : null;
            if ( LOGGER.isLoggable( Level.FINE ) ) {
                LOGGER.logp( Level.FINE, CNAME, "disconnect", "callId=" + callId + " call=" + call );
            }
            if ( call != null ) {
                try {
                    sendRequest( callId, Request.BYE, null, null, null );
                } catch ( Throwable t ) {
                    LOGGER.logp( Level.FINEST, CNAME, "disconnect", t.toString(), t );
                } finally {
                    // The call is forgotten even when the BYE fails, so a dead peer cannot keep
                    // the call entry alive.
                    removeCall( callId );
                }
                rc = true;
            }

        } catch ( Throwable t ) {
            LOGGER.logp( Level.FINEST, CNAME, "disconnect", t.toString(), t );
            throw new SoftphoneException( t );
        }
        return rc;
    }

    /**
     * Cancel the connect to the specified address.
     * 
     * @param callId
     *           - the call identifier
     * @return true if successful, otherwise false
     * @throws SoftphoneException
     *            - unable to cancel
     */
    public boolean cancel( String callId ) throws SoftphoneException {

        boolean rc = false;
        try {
            Request request = null;
            SipProvider sipProvider = null;
            Object call = calls.get( callId );
            if ( LOGGER.isLoggable( Level.FINE ) ) {
                LOGGER.logp( Level.FINE, CNAME, "cancel", "callId=" + callId + " call=" + call );
            }
            if ( call != null && ( call instanceof ClientTransaction ) ) {
                request = ( (ClientTransaction)call ).createCancel();
                sipProvider = SIPDispatcher.getSipProvider( request.getRequestURI() );

            } else if ( call != null && ( call instanceof Dialog ) ) {
                Dialog dialog = (Dialog)call;
                // CANCEL is only valid before the dialog is confirmed; confirmed calls must be
                // ended with BYE via disconnect.
                if ( dialog.getState() != DialogState.CONFIRMED ) {
                    request = dialog.createRequest( Request.CANCEL );
                    sipProvider = (SipProvider)dialog.getApplicationData();
                }
            }
            if ( request != null ) {
                ContactHeader contactHeader = createContactHeader( request, sipProvider );
                request.setHeader( contactHeader );
                // No Via is added: a CANCEL carries the Via of the request it cancels (RFC 3261
                // 9.1), which the stack matches it by.
                sipProvider.getNewClientTransaction( request ).sendRequest();
                SIPDispatcher.logMessage( true, request );
                dispatchPhoneStatus( NLS.bind( Messages.cancelling_call, callId ) );
                dispatchPhoneEvent( request, 13 );
                rc = true;
            }

        } catch ( Throwable t ) {
            LOGGER.logp( Level.SEVERE, CNAME, "cancel", t.toString(), t );
            throw new SoftphoneException( t );
        }
        return rc;
    }

    /**
     * Pause the call specified by the identifier.
     * 
     * @param callId
     *           - the call identifier
     * @param flag
     *           - true to pause the call, otherwise false
     * @return true if successful, otherwise false
     * @throws SoftphoneException
     *            - unable to pause
     */
    public boolean pause( String callId, boolean flag ) throws SoftphoneException {

        boolean rc = false;
        try {
            Object call = callId != null ? calls.get( callId ) : null;
            if ( LOGGER.isLoggable( Level.FINE ) ) {
                LOGGER.logp( Level.FINE, CNAME, "pause", "callId=" + callId + " pause=" + flag + " call=" + call );
            }
            if ( call != null && ( call instanceof Dialog ) ) {

                boolean video = hasVideo( callId );
                // Video is stopped before pausing, but the re-INVITE still advertises video if the
                // call had it, so the stream can resume when unpaused.
                if ( flag ) {
                    try {
                        mediaMgr.stopVideo( callId );
                    } catch ( Throwable t ) {
                        LOGGER.logp( Level.SEVERE, CNAME, "pause", t.toString(), t );
                    }
                }
                mediaMgr.pause( callId, flag );
                // The re-INVITE is only queued (synch true); failures of the re-INVITE are not
                // reported to the caller.
                executeReInvite( callId, DEFAULT_ACCEPTED_RCS, video, true );
                rc = true;
            }

        } catch ( Throwable t ) {
            LOGGER.logp( Level.SEVERE, CNAME, "pause", t.toString(), t );
            throw new SoftphoneException( t );
        }
        return rc;
    }

    /**
     * Pause audio the call specified by the identifier.
     * 
     * @param callId
     *           - the call identifier
     * @param flag
     *           - true to pause, otherwise false
     * @return true if successful, otherwise false
     * @throws SoftphoneException
     *            - unable to pause
     */
    public boolean muteAudio( String callId, boolean flag ) throws SoftphoneException {

        boolean rc = false;
        try {
            Object call = callId != null ? calls.get( callId ) : null;
            if ( LOGGER.isLoggable( Level.FINE ) ) {
                LOGGER.logp( Level.FINE, CNAME, "muteAudio", "callId=" + callId + " mute=" + flag + " call=" + call );
            }
            if ( call != null && ( call instanceof Dialog ) ) {

                boolean video = hasVideo( callId );
                mediaMgr.muteAudio( callId, flag );
                // Signalling the mute with a re-INVITE is optional and controlled per call. The
                // local mute is always applied first.
                if ( Boolean.parseBoolean( getProperty( callId, "sip.signal.mute.audio" ).toString() ) ) {
                    executeReInvite( callId, DEFAULT_ACCEPTED_RCS, video, true );
                }
                rc = true;
            }

        } catch ( Throwable t ) {
            LOGGER.logp( Level.SEVERE, CNAME, "muteAudio", t.toString(), t );
            throw new SoftphoneException( t );
        }
        return rc;
    }

    /**
     * Pause video the call specified by the identifier.
     * 
     * @param callId
     *           - the call identifier
     * @param flag
     *           - true to pause, otherwise false
     * @return true if successful, otherwise false
     * @throws SoftphoneException
     *            - unable to pause
     */
    public boolean muteVideo( String callId, boolean flag ) throws SoftphoneException {

        boolean rc = false;
        try {
            Object call = callId != null ? calls.get( callId ) : null;
            if ( LOGGER.isLoggable( Level.FINE ) ) {
                LOGGER.logp( Level.FINE, CNAME, "muteVideo", "callId=" + callId + " mute=" + flag + " call=" + call );
            }
            if ( call != null && ( call instanceof Dialog ) ) {

                mediaMgr.muteVideo( callId, flag );
                if ( Boolean.parseBoolean( getProperty( callId, "sip.signal.mute.video" ).toString() ) ) {
                    executeReInvite( callId, DEFAULT_ACCEPTED_RCS, true, true );
                }
                rc = true;
            }

        } catch ( Throwable t ) {
            LOGGER.logp( Level.SEVERE, CNAME, "muteVideo", t.toString(), t );
            throw new SoftphoneException( t );
        }
        return rc;
    }

    /**
     * Determine if the connect has audio.
     * 
     * @param callId
     *           - the call identifier
     * @return true if the call has audio, otherwise false
     */
    public boolean hasAudio( String callId ) throws SoftphoneException {

        boolean rc = false;
        try {
            if ( callId != null && calls.containsKey( callId ) ) {
                rc = mediaMgr.hasAudio( callId );
            }

        } catch ( Throwable t ) {
            LOGGER.logp( Level.SEVERE, CNAME, "hasAudio", t.toString(), t );
            throw new SoftphoneException( t );
        }
        return rc;
    }

    /**
     * Determine if the connect has video.
     * 
     * @param callId
     *           - the call identifier
     * @return true if the call has video, otherwise false
     */
    public boolean hasVideo( String callId ) throws SoftphoneException {

        boolean rc = false;
        try {
            if ( callId != null && calls.containsKey( callId ) ) {
                rc = mediaMgr.hasVideo( callId );
            }

        } catch ( Throwable t ) {
            LOGGER.logp( Level.SEVERE, CNAME, "hasVideo", t.toString(), t );
            throw new SoftphoneException( t );
        }
        return rc;
    }

    /**
     * Determine if the call has DTMF.
     * 
     * @param callId
     *           - the call identifier
     * @return true if the call has DTMF, otherwise false
     */
    public boolean hasDTMF( String callId ) throws SoftphoneException {

        boolean rc = false;
        try {
            if ( callId != null && calls.containsKey( callId ) ) {
                rc = mediaMgr.hasDTMF( callId );
            }

        } catch ( Throwable t ) {
            LOGGER.logp( Level.SEVERE, CNAME, "hasDTMF", t.toString(), t );
            throw new SoftphoneException( t );
        }
        return rc;
    }

    /**
     * Determine if the specified call-id is valid, i.e. not terminated
     * 
     * @param callId
     *           - the call identifier
     * @return true if the specified call-id is valid, otherwise false
     */
    public boolean isValid( String callId ) {

        boolean rc = false;
        Object call = callId != null ? calls.get( callId ) : null;
        if ( LOGGER.isLoggable( Level.FINE ) ) {
            LOGGER.logp( Level.FINE, CNAME, "isValid", "callId=" + callId + " call=" + call );
        }
        if ( call != null && ( call instanceof Dialog ) ) {
            if ( ( (Dialog)call ).getState() != DialogState.TERMINATED ) {
                rc = true;
            }
        }
        return rc;
    }

    /**
     * Determine if the call is established.
     * 
     * @param callId
     *           - the call identifier
     * @return true if negotiated, otherwise false
     */
    public boolean isEstablished( String callId ) throws SoftphoneException {

        boolean rc = false;
        Object call = callId != null ? calls.get( callId ) : null;
        if ( LOGGER.isLoggable( Level.FINE ) ) {
            LOGGER.logp( Level.FINE, CNAME, "isEstablished", "callId=" + callId + " call=" + call );
        }
        if ( call != null && ( call instanceof Dialog ) ) {
            if ( ( (Dialog)call ).getState() == DialogState.CONFIRMED ) {
                rc = true;
            }
        }
        return rc;
    }

    /**
     * Send DTMF on the specified callId.
     * 
     * @param callId
     *           - the call identifier
     * @param tone
     *           - the DTMF tone
     * @throws SoftphoneException
     *            - unable to send DTMF
     */
    public void sendDTMF( String callId, int tone ) throws SoftphoneException {

        try {
            mediaMgr.sendDTMF( callId, tone );
        } catch ( Throwable t ) {
            LOGGER.logp( Level.SEVERE, CNAME, "sendDTMF", t.toString(), t );
            throw new SoftphoneException( t );
        }
    }

    /**
     * Start playback.
     * 
     * @param callId
     *           - the call identifer
     * @param message
     *           - the message to playback
     * @throws MediaException
     *            - unable to start playback
     */
    public void startPlayback( String callId, String message ) throws MediaException {

        mediaMgr.startPlayback( callId, message );
    }

    /**
     * Record the call in the specified file.
     * 
     * @param callId
     *           - the call identifier
     * @param file
     *           - the name of the file used to record the call
     * @param ostream
     *           - the output stream used to send recorded media to the application
     * @param dualStream
     *           - true if recording in two streams, otherwise false
     * @throws MediaException
     *            - unable to record call
     */
    public void startRecording( String callId, String file, OutputStream ostream, boolean dualStream ) throws MediaException {

        mediaMgr.startRecording( callId, file, ostream, dualStream );
    }

    /**
     * Stop recording the call.
     * 
     * @param callId
     *           - the call identifier
     * @throws MediaException
     *            - unable to stop recording call
     */
    public void stopRecording( String callId ) throws MediaException {

        mediaMgr.stopRecording( callId );
    }

    /**
     * Configure the softphone and media manager.
     * 
     * @param config
     *           - the configuration parameters
     * @throws SoftphoneException
     *            - unable to configure softphone
     */
    public void init( Properties config ) throws SoftphoneException {

        this.config = config;
        phoneListeners = new Vector<SoftphoneListener>( 1 );
        initInternal();
    }

    /**
     * Un-configure the softphone and media manager.
     * 
     * @throws SoftphoneException
     *            - unable to un-configure softphone
     */
    public void uninit() throws SoftphoneException {

        phoneListeners.clear();
        uninitInternal( false );
    }

    /**
     * Register the SIP stack with a Proxy or SIP Registrar.
     * 
     * @param authName
     *           - the authentication user name
     * @param authPassword
     *           - the authentication password
     * @param authTokens
     *           - the SSO authentication tokens
     * @param proxyName
     *           - the proxy user name
     * @param proxyAddress
     *           - the proxy address
     * @param expires
     *           - the time in seconds to keep the registration active. The
     *           REGISTER re-send frequency is determined automatically
     * @param keepAlive
     *           - the time in seconds to send session keep-alives. 0, means do
     *           NOT send Keep-Alive. For TLS connections this parameters is
     *           ignored.
     * @param id
     *           - the caller id associated with the registration
     * @param callId
     *           - the call identifier
     * @param listeningAddress
     *           - the listening address
     * @throws SoftphoneException
     *            - unable to register
     */
    public void registerProxy( String authName, String authPassword, String authTokens, String proxyName, String proxyAddress, int expires, int keepAlive, String id, String callId,
            String listeningAddress ) throws SoftphoneException {

        try {
            if ( LOGGER.isLoggable( Level.FINE ) ) {
                StringBuffer buffer = new StringBuffer();
                buffer.append( "authUserName=" ).append( authName );
                buffer.append( " authPassword=" ).append( authPassword != null ? authPassword.replaceAll( ".", "*" ) : "" );
                buffer.append( " authTokens=" ).append( authTokens != null ? authTokens.replaceAll( ".", "*" ) : "" );
                buffer.append( " proxyUserName=" ).append( proxyName );
                buffer.append( " proxyAddress=" ).append( proxyAddress );
                buffer.append( " expires=" ).append( expires );
                buffer.append( " keepAlive=" ).append( keepAlive );
                buffer.append( " contact=" ).append( id );
                buffer.append( " callId=" ).append( callId );
                buffer.append( " listeningAddress=" ).append( listeningAddress );
                LOGGER.logp( Level.FINE, CNAME, "registerProxy", buffer.toString() );
            }
            if ( proxyName.indexOf( '@' ) == -1 ) {
                proxyName = new StringBuilder( proxyName ).append( '@' ).append( proxyAddress ).toString();
            }
            String[] overrides = getTransportOverrides( proxyName, proxyAddress );
            if ( overrides != null ) {
                proxyName = overrides[0];
                proxyAddress = overrides[1];
            }
            // Unregister if expires is zero
            if ( expires == 0 ) {
                dispatch( new SoftphoneEvent( 15, "", proxyName, proxyAddress, proxyName, "" ) );

            } else if ( listeningAddress != null && !listeningAddress.equals( config.getProperty( "sip.listening.address" ) ) ) {
                uninitInternal( true );
                config.setProperty( "sip.listening.address", listeningAddress );
                initInternal();
                if ( LOGGER.isLoggable( Level.FINE ) ) {
                    LOGGER.logp( Level.FINE, CNAME, "registerProxy", "restarted, listening address=" + listeningAddress );
                }
            }
            long lastCseq = 0;
            boolean first = true;
            // Every registration for the same proxy name and address (compared ignoring case) is
            // cancelled and removed. Its Call-ID is reused when none was given, and the highest
            // CSeq is carried forward so the new REGISTER continues the sequence.
            for ( int i = 0; i < registrations.size(); i++ ) {
                Registration registration = registrations.get( i );
                if ( registration.getProxyUserName().equalsIgnoreCase( proxyName ) ) {
                    if ( registration.getProxyAddress().equalsIgnoreCase( proxyAddress ) ) {
                        registration.cancel();
                        // Removing at index i shifts the next element into slot i, which the loop
                        // then skips. Only the current entry is removed here.
                        registrations.remove( registration );
                        // purge() drops the cancelled registration's task from the timer queue so
                        // cancelled tasks do not pile up.
                        timer.purge();
                        // Reuse prior callId if not specified
                        if ( callId == null ) {
                            callId = registration.getCallId();
                        }
                        lastCseq = Math.max( lastCseq, registration.getCseq() );
                        first = false;
                    }
                }
                if ( LOGGER.isLoggable( Level.FINE ) ) {
                    LOGGER.logp( Level.FINE, CNAME, "registerProxy", "registration=" + registration );
                }
            }
            if ( expires != 0 ) {
                // With sip.register.dynamic.callid the Call-ID is cleared, so
                // createRegisterRequest makes a fresh one for each REGISTER. Otherwise a stable
                // Call-ID is fixed here once.
                if ( Boolean.parseBoolean( getProperty( callId, "sip.register.dynamic.callid" ).toString() ) ) {
                    callId = null;
                } else if ( callId == null ) {
                    callId = createCallIdHeader( proxyAddress ).getCallId();
                }
                // Removing existing bindings is only requested for the first registration with
                // this proxy, never when an earlier one was replaced.
                boolean remove = first && Boolean.parseBoolean( getProperty( callId, "sip.register.remove.bindings" ).toString() );
                int retryDelay = Integer.parseInt( getProperty( callId, "sip.register.retry.delay" ).toString() );
                Registration registration = new Registration( this, authName, authPassword, authTokens, proxyName, proxyAddress, expires, keepAlive, id, callId, lastCseq, retryDelay, remove );
                registrations.add( registration );
            }

        } catch ( SipException se ) {
            // The SipException text is passed to the caller only under the US locale, presumably
            // because it is not localized. Other locales get an empty message.
            String message = Locale.getDefault().equals( Locale.US ) ? se.getMessage() : "";
            LOGGER.logp( Level.SEVERE, CNAME, "registerProxy", se.toString(), se );
            throw new SoftphoneException( message, se );

        } catch ( SoftphoneException se ) {
            LOGGER.logp( Level.SEVERE, CNAME, "registerProxy", se.getMessage(), se );
            throw se;

        } catch ( Throwable t ) {
            LOGGER.logp( Level.SEVERE, CNAME, "registerProxy", t.toString(), t );
            String message = t.getMessage();
            // If the exception has no message, its toString() is used so the caller never sees an
            // empty error.
            if ( message == null || message.equals( "" ) ) {
                message = t.toString();
            }
            throw new SoftphoneException( message, t );
        }
    }

    /**
     * Register for an event.
     * 
     * @param callId
     *           - the call identifier
     * @param eventType
     *           - the event type
     * @param contentType
     *           - the content type
     * @return true if successful, otherwise false
     * @throws SoftphoneException
     *            - unable to register for event
     */
    public boolean subscribe( String callId, String eventType, String contentType ) throws SoftphoneException {

        try {
            List extraHeaders = null;
            if ( eventType != null ) {
                extraHeaders = new ArrayList( 1 );
                extraHeaders.add( SIPDispatcher.getHeaderFactory().createEventHeader( eventType ) );
            }
            sendRequest( callId, Request.SUBSCRIBE, null, contentType, extraHeaders );

        } catch ( Throwable t ) {
            LOGGER.logp( Level.SEVERE, CNAME, "subscribe", t.toString(), t );
            throw new SoftphoneException( t );
        }
        return true;
    }

    /**
     * Send a message to the remote endpoint associated with specified
     * <code>callId</code>
     * 
     * @param callId
     *           - the call identifier
     * @param content
     *           - the message content
     * @param contentType
     *           - the message content type
     * @return the response, otherwise null
     * @throws SoftphoneException
     *            - unable to send message
     */
    public String message( String callId, String content, String contentType ) throws SoftphoneException {

        Object response = null;
        try {
            response = sendRequest( callId, Request.MESSAGE, content, contentType, null );

        } catch ( Throwable t ) {
            LOGGER.logp( Level.SEVERE, CNAME, "message", t.toString(), t );
            throw new SoftphoneException( t );
        }
        return response != null ? response.toString() : null;
    }

    /**
     * Send info and return a response.
     * 
     * @param callId
     *           - the call identifier
     * @param content
     *           - the message content
     * @param contentType
     *           - the message content type
     * @return a response if successful, otherwise null
     * @throws SoftphoneException
     *            - unable to send message
     */
    public String info( String callId, String content, String contentType ) throws SoftphoneException {

        Object response = null;
        try {
            response = sendRequest( callId, Request.INFO, content, contentType, null );

        } catch ( Throwable t ) {
            LOGGER.logp( Level.SEVERE, CNAME, "info", t.toString(), t );
            throw new SoftphoneException( t );
        }
        return response != null ? response.toString() : null;
    }

    /**
     * Send audio for the specified call.
     * 
     * @param callId
     *           - the call identifier
     * @param data
     *           - the media data
     * @param offset
     *           - the data offset
     * @param length
     *           - the data length
     * @param format
     *           - the media format
     * @throws SoftphoneException
     *            - unable to send media
     */
    public void sendAudio( String callId, byte[] data, int offset, int length, int format ) throws SoftphoneException {

        try {
            mediaMgr.processAudio( callId, data, offset, length, format );

        } catch ( Throwable t ) {
            LOGGER.logp( Level.SEVERE, CNAME, "sendAudio", t.toString(), t );
            throw new SoftphoneException( t );
        }
    }

    /**
     * Add a softphone listener to receive registration responses.
     * 
     * @param listener
     *           - the listener
     */
    public void addSoftphoneListener( SoftphoneListener listener ) {

        phoneListeners.add( listener );
    }

    /**
     * Remove a softphone listener.
     * 
     * @param listener
     *           - the listener
     */
    public void removeSoftphoneListener( SoftphoneListener listener ) {

        phoneListeners.remove( listener );
    }

    /**
     * Get the media manager.
     * 
     * @return the media manager
     */
    public MediaManager getMediaManager() {

        return mediaMgr;
    }

    /**
     * Start video for the call.
     * 
     * @param callId
     *           - the call identifier
     * @param localCanvas
     *           - the local canvas
     * @param remoteCanvas
     *           - the remote canvas
     * @return true if successful, otherwise false
     * @throws SoftphoneException
     *            - unable to start video
     */
    public boolean startVideo( String callId, Canvas localCanvas, Canvas remoteCanvas ) throws SoftphoneException {

        boolean rc = false;
        try {
            Object call = callId != null ? calls.get( callId ) : null;
            if ( call != null ) {
                // Enabling video needs a re-INVITE offering video first. 491 Request Pending is
                // accepted too, and video is started only if the media manager reports video
                // afterwards.
                if ( !mediaMgr.hasVideo( callId ) ) {
                    mediaMgr.pauseVideo( callId, false, false );
                    executeReInvite( callId, new int[] { Response.OK, Response.REQUEST_PENDING }, true, false );
                }
                if ( mediaMgr.hasVideo( callId ) ) {
                    mediaMgr.startVideo( callId, localCanvas, remoteCanvas );
                    rc = true;
                }
            }
            if ( LOGGER.isLoggable( Level.FINE ) ) {
                LOGGER.logp( Level.FINE, CNAME, "startVideo", "callId=" + callId + " rc=" + rc + " call=" + call );
            }

        } catch ( Throwable t ) {
            LOGGER.logp( Level.SEVERE, CNAME, "startVideo", t.toString(), t );
            throw new SoftphoneException( t );
        }
        return rc;
    }

    /**
     * Stop video for the call.
     * 
     * @param callId
     *           - the call identifier
     * @return true if successful, otherwise false
     */
    public boolean stopVideo( String callId ) throws SoftphoneException {

        boolean rc = false;
        Object call = callId != null ? calls.get( callId ) : null;
        if ( call != null ) {
            // Each step runs even if the one before fails, so local video is always stopped. A
            // re-INVITE is sent only if video was active.
            boolean video = false;
            try {
                video = mediaMgr.hasVideo( callId );
                mediaMgr.pauseVideo( callId, true, false );
            } catch ( Throwable t ) {
                LOGGER.logp( Level.SEVERE, CNAME, "stopVideo", t.toString(), t );
            }
            try {
                if ( video ) {
                    executeReInvite( callId, DEFAULT_ACCEPTED_RCS, true, false );
                }
            } catch ( Throwable t ) {
                LOGGER.logp( Level.SEVERE, CNAME, "stopVideo", t.toString(), t );
            }
            try {
                mediaMgr.stopVideo( callId );
                rc = true;
            } catch ( Throwable t ) {
                LOGGER.logp( Level.SEVERE, CNAME, "stopVideo", t.toString(), t );
            }
        }
        if ( LOGGER.isLoggable( Level.FINE ) ) {
            LOGGER.logp( Level.FINE, CNAME, "stopVideo", "callId=" + callId + " rc=" + rc + " call=" + call );
        }
        return rc;
    }

    /**
     * Set the video layout. This must be called after calling {@link #startVideo}
     * or some other time during the call session.
     * 
     * @param callId
     *           - the call identifier
     * @param cellInfo
     *           - the list of cell parameters that describe the portions of the
     *           participant video frame to display in the participant viewing
     *           area
     * @return true if successful, otherwise false
     * @throws SoftphoneException
     *            - unable to set the video layout
     */
    public boolean setVideoLayout( String callId, Object[] cellInfo ) throws SoftphoneException {

        try {
            mediaMgr.processMediaEvent( mediaMgr.createMediaEvent( 106, callId, null, cellInfo, -1 ) );

        } catch ( Throwable t ) {
            LOGGER.logp( Level.SEVERE, CNAME, "setVideoLayout", t.toString(), t );
            throw new SoftphoneException( t );
        }
        return true;
    }

    /**
     * Write a summary to the print writer.
     * 
     * @param printWriter
     *           - the print writer
     */
    public void writeSummary( PrintWriter printWriter ) {

        try {
            printWriter.println( "SIP Softphone Configuration:" );
            printWriter.println( "=============================================" );
            printWriter.println( LoggingUtil.getPropertiesAsString( config ) );
            printWriter.println();

            printWriter.println( "SIP Softphone Listeners:" );
            printWriter.println( "=============================================" );
            printWriter.println( phoneListeners );
            printWriter.println();

            printWriter.println( "SIP Softphone Variables:" );
            printWriter.println( "=============================================" );
            printWriter.println( userAgentHeader );
            printWriter.println( allowHeader );
            printWriter.println( "Media Manager: " + mediaMgr );
            printWriter.println( "Response Map:\n" + responseMap );
            printWriter.println( "Registrations:\n" + registrations );
            printWriter.println();

            printWriter.println( "SIP Softphone Calls:" );
            printWriter.println( "=============================================" );
            String[] callIds = this.calls.keySet().toArray( new String[this.calls.size()] );
            for ( int i = 0; i < callIds.length; i++ ) {
                String callId = callIds[i];
                printWriter.println( "callId=" + callId + ' ' + this.calls.get( callId ) );
                printWriter.println( "_____________________________________________" );
            }
            printWriter.println();
            mediaMgr.writeSummary( printWriter );

        } catch ( Throwable t ) {
            LOGGER.logp( Level.FINER, CNAME, "writeSummary", t.toString(), t );
        }
    }

    /**
     * Configure the softphone and media manager.
     * 
     * @throws SoftphoneException
     *            - unable to configure softphone
     */
    private void initInternal() throws SoftphoneException {

        LOGGER.entering( CNAME, "initInternal" );
        LOGGER.logp( Level.CONFIG, CNAME, "initInternal", NLS.bind( LogMessages.softphone_configuration, LoggingUtil.getPropertiesAsString( config ) ) );
        try {
            // Setup JAIN-SIP
            registrations = new Vector<Registration>( 3 );
            responseMap = new Hashtable<String, Response>( 1 );
            calls = new Hashtable<String, Object>( 1 );
            String userAgent = config.getProperty( "sip.user.agent", "Sametime-Softphone" );

            // A queue size above 1 selects an unbounded cached pool; 1 or less selects a single
            // thread that preserves order.
            int maxMsgThreads = Integer.parseInt( config.getProperty( "sip.message.queue.size", "2" ) );
            msgExecutor = ( maxMsgThreads > 1 ) ? Executors.newCachedThreadPool() : Executors.newSingleThreadExecutor();

            int maxReqThreads = Integer.parseInt( config.getProperty( "sip.request.queue.size", "1" ) );
            requestExecutor = ( maxReqThreads > 1 ) ? Executors.newCachedThreadPool() : Executors.newSingleThreadExecutor();

            int maxEventThreads = Integer.parseInt( config.getProperty( "sip.event.queue.size", "2" ) );
            eventExecutor = ( maxEventThreads > 1 ) ? Executors.newCachedThreadPool() : Executors.newSingleThreadExecutor();

            timer = new Timer( userAgent + "-Timer" );
            // The listener is registered before the dispatcher is initialized, and header
            // factories are used only after init.
            SIPDispatcher.addSipListener( this );
            SIPDispatcher.init( config );
            userAgentHeader = SIPDispatcher.getHeaderFactory().createUserAgentHeader( Arrays.asList( new String[] { userAgent } ) );
            StringBuffer buffer = new StringBuffer();
            for ( int i = 0; i < ALLOW_METHODS.size(); i++ ) {
                buffer.append( ALLOW_METHODS.get( i ) );
                if ( i + 1 < ALLOW_METHODS.size() ) {
                    buffer.append( ", " );
                }
            }
            allowHeader = SIPDispatcher.getHeaderFactory().createAllowHeader( buffer.toString() );

            sipResponseTimeout = config.containsKey( "sip.response.timeout" ) ? Integer.parseInt( config.getProperty( "sip.response.timeout" ) ) : DEFAULT_SIP_RESPONSE_TIMEOUT;

            // Setup default media manager
            mediaMgr = (MediaManager)config.get( "media.manager" );
            mediaMgr.addListener( this );
            config.put( "media.session.address", config.getProperty( "sip.listening.address" ) );
            config.put( "media.session.name", userAgent );
            mediaMgr.init( config );

        } catch ( Throwable t ) {
            LOGGER.logp( Level.SEVERE, CNAME, "initInternal", t.toString(), t );
            throw new SoftphoneException( t );
        }
        LOGGER.exiting( CNAME, "initInternal" );
    }

    /**
     * Un-configure the softphone and media manager.
     * 
     * @param notifyListeners
     *           - true to notify listeners of the cancelled registrations
     * @throws SoftphoneException
     */
    private void uninitInternal( boolean notifyListeners ) throws SoftphoneException {

        LOGGER.entering( CNAME, "uninitInternal" );
        try {
            SIPDispatcher.removeSipListener( this );
            int i = 0;
            for ( i = 0; i < registrations.size(); i++ ) {
                Registration registration = registrations.get( i );
                registration.cancel();
                if ( notifyListeners ) {
                    dispatch( new SoftphoneEvent( 15, "", registration.getProxyUserName(), registration.getProxyAddress(), registration.getProxyUserName(), "" ) );
                }
            }
            registrations.clear();
            // Clearing responseMap and notifying wakes a thread blocked in waitForResponse. That
            // thread then finds no response for its branch and keeps waiting in 250 ms steps until
            // its timeout.
            synchronized ( responseMap ) {
                responseMap.clear();
                responseMap.notify();
            }
            timer.cancel();
            calls.clear();
            SIPDispatcher.uninit();
            mediaMgr.uninit();
            msgExecutor.shutdownNow();
            eventExecutor.shutdownNow();
            requestExecutor.shutdownNow();
        } catch ( Throwable t ) {
            LOGGER.logp( Level.SEVERE, CNAME, "uninitInternal", t.toString(), t );
        }
        LOGGER.exiting( CNAME, "uninitInternal" );
    }

    /**
     * Get the transport overrides.
     * 
     * @return the transport overrides
     */
    private String[] getTransportOverrides( String proxyName, String proxyAddress ) {

        String[] override = null;
        try {
            String overrideProperty = config.getProperty( "sip.register.transport.override" );
            if ( overrideProperty != null ) {
                override = new String[2];
                // An override without '@' gets "localhost" prepended so it still parses as a SIP
                // URI. Only its port and transport parameter are used; its host is never applied.
                if ( overrideProperty.indexOf( '@' ) == -1 ) {
                    overrideProperty = new StringBuilder( "localhost" ).append( overrideProperty ).toString();
                }
                SipURI overrideURI = createSipURI( overrideProperty );
                int port = overrideURI.getPort();
                String transport = overrideURI.getParameter( "transport" );

                // Override proxy user name
                SipURI sipURI = createSipURI( proxyName );
                sipURI.setPort( port );
                sipURI.setParameter( "transport", transport );
                String value = sipURI.toString();
                // When the proxy URI is sips but the override transport is not TLS, the scheme is
                // rewritten to plain sip:. For example "sips:user@host;transport=tcp" becomes
                // "sip:user@host;transport=tcp". The same rule applies to the proxy address below.
                if ( sipURI.getScheme().equalsIgnoreCase( SIPS_SCHEME ) && !transport.equalsIgnoreCase( ListeningPoint.TLS ) ) {
                    value = sipURI.toString();
                    value = "sip:" + value.substring( value.indexOf( ':' ) + 1 );
                }
                override[0] = value;

                // Override proxy address
                sipURI = createSipURI( proxyAddress );
                sipURI.setPort( port );
                sipURI.setParameter( "transport", transport );
                value = sipURI.toString();
                if ( sipURI.getScheme().equalsIgnoreCase( SIPS_SCHEME ) && !transport.equalsIgnoreCase( ListeningPoint.TLS ) ) {
                    value = sipURI.toString();
                    value = "sip:" + value.substring( value.indexOf( ':' ) + 1 );
                }
                override[1] = value;
            }
        } catch ( Throwable t ) {
            LOGGER.logp( Level.SEVERE, CNAME, "getTransportOverrides", t.toString(), t );
            override = null;
        }
        return override;
    }

    /**
     * Validate the specified message.
     * 
     * @param message
     *           - the message
     * @return true if valid, otherwise false
     * @throws SoftphoneException
     *            - unable to validate message
     */
    private boolean isValid( Message message ) throws SoftphoneException {

        boolean rc = false;
        boolean valid = false;
        long startTime = System.currentTimeMillis();
        String callId = null;
        // Origin checks apply only when sip.validate.message.path is true; otherwise every message
        // passes. In both cases requests must still use a method in ALLOW_METHODS.
        if ( !Boolean.parseBoolean( config.getProperty( "sip.validate.message.path" ) ) ) {
            valid = true;

        } else {
            try {
                callId = getCallId( message );
                // Messages for a known Call-ID are accepted without checks. Unknown ones must come
                // from the host of some registration's proxy, matched by To user, by From user or
                // alone.
                if ( !calls.containsKey( callId ) ) {
                    FromHeader fromHeader = (FromHeader)message.getHeader( FromHeader.NAME );
                    SipURI from = (SipURI)fromHeader.getAddress().getURI();
                    String fromUserName = from.getUser() != null ? from.getUser().toLowerCase() : "";
                    ToHeader toHeader = (ToHeader)message.getHeader( ToHeader.NAME );
                    SipURI to = (SipURI)toHeader.getAddress().getURI();
                    String toUserName = to.getUser() != null ? to.getUser().toLowerCase() : "";
                    // The sender is the topmost Via, whose received parameter the stack sets to the
                    // packet's source address when the two differ. The From and To hosts and the
                    // lower Via headers are the sender's own to write.
                    ViaHeader viaHeader = (ViaHeader)message.getHeader( ViaHeader.NAME );
                    String sourceHost = Util.resolveHostAddress( ( viaHeader.getReceived() != null ? viaHeader.getReceived() : viaHeader.getHost() ).toLowerCase() );
                    for ( int i = 0; i < registrations.size(); i++ ) {
                        Registration registration = registrations.get( i );
                        String proxyUser = registration.getProxyUserName().toLowerCase();
                        // A URL-encoded proxy user is decoded unless both the To and From users
                        // also contain '%', so that encoded and plain forms compare alike.
                        if ( proxyUser.indexOf( '%' ) != -1 ) {
                            if ( toUserName.indexOf( '%' ) == -1 || fromUserName.indexOf( '%' ) == -1 ) {
                                proxyUser = URLDecoder.decode( proxyUser, "UTF-8" );
                            }
                        }
                        // Resolve proxy address
                        String proxyAddr = registration.getProxyAddress().toLowerCase();
                        // Scheme, port and parameters are cut from the proxy address, for example
                        // "sips:proxy.example.com:5061;transport=tls" becomes "proxy.example.com".
                        if ( proxyAddr.startsWith( SIP_SCHEME + ":" ) || proxyAddr.startsWith( SIPS_SCHEME + ":" ) ) {
                            proxyAddr = proxyAddr.substring( proxyAddr.indexOf( ':' ) + 1 );
                        }
                        StringTokenizer tokenizer = new StringTokenizer( proxyAddr, ":;" );
                        if ( tokenizer.countTokens() > 0 ) {
                            proxyAddr = tokenizer.nextToken();
                        }
                        String proxyHost = Util.resolveHostAddress( proxyAddr );
                        // Match to name with the registration name
                        if ( proxyUser.equals( toUserName ) ) {
                            if ( proxyHost.equals( sourceHost ) ) {
                                valid = true;
                                break;
                            }
                        }
                        // Match from name with the registration name
                        if ( proxyUser.equals( fromUserName ) ) {
                            if ( proxyHost.equals( sourceHost ) ) {
                                valid = true;
                                break;
                            }
                        }
                        // Match the sender with the proxy
                        if ( proxyHost.equals( sourceHost ) ) {
                            valid = true;
                            break;
                        }
                    }
                } else {
                    // Origin is good so call processing should
                    // proceed...
                    valid = true;
                }
            } catch ( Throwable t ) {
                LOGGER.logp( Level.SEVERE, CNAME, "isValid", t.toString(), t );
                throw new SoftphoneException( t );
            }
        }

        boolean allowedMethod = true;
        if ( message instanceof Request ) {
            Request request = (Request)message;
            allowedMethod = ALLOW_METHODS.contains( request.getMethod() );
        }
        rc = valid && allowedMethod;
        if ( LOGGER.isLoggable( Level.FINE ) ) {
            LOGGER.logp( Level.FINE, CNAME, "isValid", new StringBuffer().append( "rc=" ).append( rc ).append( " callId=" ).append( callId ).append( " allowedMethod=" ).append( allowedMethod ).append( " elapsed time=" )
                    .append( System.currentTimeMillis() - startTime ).toString() );
        }
        return rc;
    }

    /**
     * Send the response to the transaction.
     * 
     * @param response
     *           - the response to send
     * @param tx
     *           - the transaction
     * @throws Exception
     *            - unable to send response
     */
    private void sendResponse( Response response, ServerTransaction tx ) throws Exception {

        // A Contact is added only when missing. The provider comes from the dialog, or from the
        // request URI when the transaction has no dialog.
        if ( response.getHeader( ContactHeader.NAME ) == null ) {
            Dialog dialog = tx.getDialog();
            SipProvider sipProvider = null;
            if ( dialog != null ) {
                sipProvider = (SipProvider)dialog.getApplicationData();
            } else {
                Request request = tx.getRequest();
                if ( request != null ) {
                    sipProvider = SIPDispatcher.getSipProvider( request.getRequestURI() );
                }
            }
            if ( sipProvider != null ) {
                response.setHeader( createContactHeader( response, sipProvider ) );
            }
        }
        response.addHeader( allowHeader );
        // The sent response is stored on the transaction as its application data.
        tx.setApplicationData( response );
        tx.sendResponse( response );
        SIPDispatcher.logMessage( true, response );
        dispatchPhoneStatus( NLS.bind( Messages.sending_response, new String[] { String.valueOf( response.getStatusCode() ), response.getReasonPhrase(), getCallId( response ) } ) );
    }

    /**
     * Send a media response.
     * 
     * @param tx
     *           - the transaction
     * @param rc
     *           - the return code
     * @param sdp
     *           - the session description
     * @throws Exception
     *            - unable to send response
     */
    private void sendMediaResponse( ServerTransaction tx, int rc, byte[] sdp ) throws Exception {

        Request request = tx.getRequest();
        Response response = SIPDispatcher.getMessageFactory().createResponse( rc, request );
        Object callId = getCallId( response );
        response.setContent( sdp, SIPDispatcher.getHeaderFactory().createContentTypeHeader( CONTENT_TYPE, CONTENT_SUBTYPE ) );
        sendResponse( response, tx );
        if ( response.getStatusCode() == Response.OK ) {
            dispatchPhoneStatus( NLS.bind( Messages.waiting_for_ack, callId ) );
            dispatchPhoneEvent( response, 1 );
        }
    }

    /**
     * Return the call identifier header.
     * 
     * @return the call identifier header, otherwise <code>null</code>
     */
    protected String getCallId( Message message ) {

        String callId = null;
        if ( message != null ) {
            CallIdHeader callIdHeader = (CallIdHeader)message.getHeader( CallIdHeader.NAME );
            callId = callIdHeader.getCallId();
        }
        return callId;
    }

    /**
     * Return the dialog.
     * 
     * @param sipProvider
     *           - the SIP provider
     * @param dialog
     *           - the dialog
     * @param request
     *           - the request
     * @param tx
     *           - the client or server transaction
     * @return the dialog
     */
    private Dialog getDialog( SipProvider sipProvider, Dialog dialog, Request request, Transaction tx ) {

        Dialog rc = dialog;
        try {
            if ( rc == null ) {
                // A dialog already on the transaction is preferred. A new one is created only when
                // none exists, and a failure leaves the result null.
                rc = tx.getDialog() != null ? tx.getDialog() : sipProvider.getNewDialog( tx );
            }

        } catch ( SipException se ) {
            LOGGER.logp( Level.ALL, CNAME, "getDialog", se.toString(), se );
        }
        if ( rc != null ) {
            // Every dialog returned here carries its SipProvider as application data, which
            // sendRequest and cancel depend on.
            rc.setApplicationData( sipProvider );
        }
        return rc;
    }

    /**
     * Send the request and wait for a response for the specified time-out period.
     * 
     * @param method
     *           - the request method
     * @param callId
     *           - the call identifier
     * @param dstAddr
     *           - the destination address
     * @param toAddr
     *           - the to address
     * @param fromAddr
     *           - the from address
     * @param content
     *           - the content
     * @param contentType
     *           - the content type
     * @return the response, otherwise null
     * @throws Exception
     *            - unable to send request
     */
    private Response sendRequest( String method, String callId, String dstAddr, String toAddr, String fromAddr, Object content, String contentType ) throws Exception {

        // Client Transaction
        URI uri = createSipURI( dstAddr );
        Address toAddress = createAddress( toAddr != null && !toAddr.equals( "" ) ? toAddr : uri.toString() );
        Address fromAddress = createFromAddress( fromAddr );
        FromHeader fromHeader = SIPDispatcher.getHeaderFactory().createFromHeader( fromAddress, null );
        // Set random tag
        fromHeader.setTag( String.valueOf( Math.random() * 10000 ) );
        ToHeader toHeader = SIPDispatcher.getHeaderFactory().createToHeader( toAddress, null );
        List viaHeaders = createViaHeader( uri );
        MaxForwardsHeader maxForwards = SIPDispatcher.getHeaderFactory().createMaxForwardsHeader( 70 );
        CallIdHeader callIdHeader = SIPDispatcher.getSipProvider( uri ).getNewCallId();
        if ( callId != null ) {
            callIdHeader.setCallId( callId );
        }
        CSeqHeader cseqHeader = SIPDispatcher.getHeaderFactory().createCSeqHeader( 1L, method );
        Request request = SIPDispatcher.getMessageFactory().createRequest( uri, method, callIdHeader, cseqHeader, fromHeader, toHeader, viaHeaders, maxForwards );

        SipProvider sipProvider = SIPDispatcher.getSipProvider( uri );
        ContactHeader contactHeader = createContactHeader( request, sipProvider );
        request.setHeader( contactHeader );
        request.addHeader( userAgentHeader );
        request.addHeader( allowHeader );
        if ( content != null && contentType != null ) {
            // The content type must have the form type/subtype; no slash leaves types[1] missing.
            String[] types = contentType.split( "/" );
            ContentTypeHeader contentTypeHeader = SIPDispatcher.getHeaderFactory().createContentTypeHeader( types[0], types[1] );
            request.setHeader( contentTypeHeader );
            request.setContent( content, contentTypeHeader );
        }
        return waitForSuccessResponse( sipProvider, null, request );
    }

    /**
     * Send an INVITE and wait for the transaction to complete within the specified
     * time-out period.
     * 
     * @param callId
     *           - the call identifier
     * @param dstAddr
     *           - the destination address
     * @param toAddr
     *           - the to address
     * @param fromAddr
     *           - the from address
     * @return the INVITE request
     * @throws Exception
     *            - unable to invite
     */
    private Request sendInvite( String callId, String dstAddr, String toAddr, String fromAddr ) throws Exception {

        // Client Transaction
        URI uri = createSipURI( dstAddr );
        Address toAddress = createAddress( toAddr != null && !toAddr.equals( "" ) ? toAddr : uri.toString() );
        Address fromAddress = createFromAddress( fromAddr );
        FromHeader fromHeader = SIPDispatcher.getHeaderFactory().createFromHeader( fromAddress, null );
        // Set random tag
        fromHeader.setTag( String.valueOf( Math.random() * 10000 ) );
        ToHeader toHeader = SIPDispatcher.getHeaderFactory().createToHeader( toAddress, null );
        List viaHeaders = createViaHeader( uri );
        ContentTypeHeader contentTypeHeader = SIPDispatcher.getHeaderFactory().createContentTypeHeader( CONTENT_TYPE, CONTENT_SUBTYPE );
        MaxForwardsHeader maxForwards = SIPDispatcher.getHeaderFactory().createMaxForwardsHeader( 70 );
        CallIdHeader callIdHeader = SIPDispatcher.getSipProvider( uri ).getNewCallId();
        if ( callId != null ) {
            callIdHeader.setCallId( callId );
        }
        CSeqHeader cseqHeader = SIPDispatcher.getHeaderFactory().createCSeqHeader( 1L, Request.INVITE );
        Request request = SIPDispatcher.getMessageFactory().createRequest( uri, Request.INVITE, callIdHeader, cseqHeader, fromHeader, toHeader, viaHeaders, maxForwards, contentTypeHeader, mediaMgr.getLocalSessionDescription(
                callId, false ) );
        
        SipProvider sipProvider = SIPDispatcher.getSipProvider( uri );
        ContactHeader contactHeader = createContactHeader( request, sipProvider );
        request.setHeader( contactHeader );
        request.addHeader( userAgentHeader );
        request.addHeader( allowHeader );
        try {
            waitForSuccessResponse( sipProvider, null, request );
        } catch ( Exception e ) {
            // A refused or cancelled INVITE forgets its pending call.
            removeCall( callIdHeader.getCallId() );
            throw e;
        }
        dispatchPhoneStatus( NLS.bind( Messages.waiting_for_ack, callId ) );
        dispatchPhoneEvent( request, 1 );
        return request;
    }

    /**
     * Send an RE-INVITE and wait for the transaction to complete within the
     * specified time-out period.
     * 
     * @param callId
     *           - the call identifier
     * @param acceptedRcs
     *           - the accepted return codes
     * @param advertiseVideo
     *           - true if advertising video call, otherwise false
     * @return the RE-INVITE request
     * @throws Exception
     *            - unable to re-invite
     */
    private Request sendReInvite( String callId, int[] acceptedRcs, boolean advertiseVideo ) throws Exception {

        Object call = callId != null ? calls.get( callId ) : null;
        if ( LOGGER.isLoggable( Level.FINE ) ) {
            LOGGER.logp( Level.FINE, CNAME, "sendReInvite", new StringBuffer().append( "callId=" ).append( callId ).append( " accepted_rcs=" ).append( Arrays.asList( new int[][] { acceptedRcs } ) ).append( " advertiseVideo=" )
                    .append( advertiseVideo ).append( " call=" ).append( call ).toString() );
        }
        if ( call != null && ( call instanceof Dialog ) ) {
            // Refresh
            Dialog dialog = (Dialog)call;
            Request request = dialog.createRequest( Request.INVITE );
            ContentTypeHeader contentTypeHeader = SIPDispatcher.getHeaderFactory().createContentTypeHeader( CONTENT_TYPE, CONTENT_SUBTYPE );
            request.setContent( mediaMgr.getLocalSessionDescription( callId, advertiseVideo ), contentTypeHeader );
            SipProvider sipProvider = (SipProvider)dialog.getApplicationData();
            ContactHeader contactHeader = createContactHeader( request, sipProvider );
            request.setHeader( contactHeader );
            request.addHeader( createViaHeader( contactHeader.getAddress().getURI() ).get( 0 ) );
            request.addHeader( userAgentHeader );
            request.addHeader( allowHeader );
            Response response = waitForResponse( sipProvider, dialog, request );
            isTransactionSuccessful( request, response, acceptedRcs );
            dispatchPhoneStatus( NLS.bind( Messages.waiting_for_ack, callId ) );
            return request;
        }
        throw new SoftphoneException( NLS.bind( Errors.unable_locate_active_call, callId ) );
    }

    /**
     * Send an RE-INVITE.
     * 
     * @param callId
     *           - the call identifier
     * @param acceptedRcs
     *           - the accepted return codes
     * @param advertiseVideo
     *           - true to advertise video, otherwise false
     * @param synch
     *           - false to wait for the RE-INVITE to complete, otherwise true
     * @throws Throwable
     */
    private void executeReInvite( final String callId, final int[] acceptedRcs, final boolean advertiseVideo, boolean synch ) throws Throwable {

        executeRequest( new Runnable() {
            public void run() {
                try {
                    sendReInvite( callId, acceptedRcs, advertiseVideo );
                } catch ( Exception e ) {
                    // Checked exceptions are wrapped in Error because Runnable.run cannot throw
                    // them. executeRequest catches the Error and rethrows it to a blocking caller.
                    throw new Error( e.toString(), e );
                }
            }
        }, synch );
    }

    /**
     * Execute the runnable.
     * 
     * @param request
     *           - the runnable
     * @param synch
     *           - false to wait for completion and rethrow any error, otherwise
     *           true
     * @throws Throwable
     *            - unable to execute runnable
     */
    @SuppressWarnings( "unchecked" )
    private void executeRequest( final Runnable request, boolean synch ) throws Throwable {

        // Propagate any runtime or checked exception
        final Throwable[] error = new Throwable[1];
        // The error array is passed as the Future's result, so future.get() hands back the same
        // array the task wrote into. That is how a Throwable from the worker thread reaches the
        // caller.
        Future future = requestExecutor.submit( new Runnable() {
            public void run() {
                try {
                    request.run();
                } catch ( Throwable t ) {
                    error[0] = t;
                }
            }

        }, error );
        // The flag reads inverted: synch == false blocks on the Future and rethrows the captured
        // error, while synch == true only queues the task and returns at once. Any failure of a
        // queued task is then lost.
        if ( !synch ) {
            Throwable[] t = (Throwable[])future.get();
            if ( t[0] != null ) {
                throw t[0];
            }
        }
    }

    /**
     * Send a SIP KEEP-ALIVE.
     * 
     * @param proxyAddress
     *           - the contact
     */
    protected void sendKeepAlive( String proxyAddress ) throws Exception {

        Hop hop = getHop( proxyAddress );
        SipURI sipProxyURI = createSipURI( proxyAddress );
        // The stack sends a request with no request line only as its listening point's heartbeat.
        ( (ListeningPointExt)SIPDispatcher.getSipProvider( sipProxyURI ).getListeningPoint( hop.getTransport() ) ).sendHeartbeat( hop.getHost(), hop.getPort() );
        if ( LOGGER.isLoggable( Level.FINE ) ) {
            LOGGER.logp( Level.FINE, CNAME, "sendKeepAlive", new StringBuffer().append( "sending keep-alive sipProxyURI=" ).append( sipProxyURI ).append( " hop=" ).append( hop.getHost() ).append( ':' ).append( hop.getPort() ).append( '/' ).append( hop.getTransport() ).toString() );
        }
    }

    /**
     * Register with the SIP Proxy or Registrar.
     * 
     * @param authName
     *           - the authentication user name
     * @param authPassword
     *           - the authentication password
     * @param authTokens
     *           - the authentication tokens
     * @param proxyName
     *           - the To header
     * @param proxyAddress
     *           - the request URI
     * @param expires
     *           - the expiration period
     * @param id
     *           - the identifier
     * @param regId
     *           - the registration identifier
     * @param callId
     *           - the call identifier
     * @param seq
     *           - the sequence number
     * @throws Exception
     *            - unable to register
     */
    protected Response sendRegister( String authName, String authPassword, String authTokens, String proxyName, String proxyAddress, int expires, String id, String regId, String callId, long seq ) throws Exception {

        Response response = null;
        Request request = createRegisterRequest( proxyName, proxyAddress, expires, id, regId, callId, seq );
        // Add authorization header
        Header authorization = createAuthorizationHeader( request, null, authName, authPassword, authTokens );
        if ( authorization != null ) {
            request.addHeader( authorization );
        }
        SipProvider sipProvider = SIPDispatcher.getSipProvider( request.getRequestURI() );
        response = waitForResponse( sipProvider, null, request );
        // Check for authorization
        int rc = response != null ? response.getStatusCode() : -1;
        // On 401 the request is rebuilt with credentials taken from the WWW-Authenticate
        // challenge. Cookie and Authorization headers from the first attempt are removed first so
        // they are not sent twice.
        if ( rc == Response.UNAUTHORIZED ) {
            request.removeHeader( COOKIE_HEADER );
            request.removeHeader( AuthorizationHeader.NAME );
            authorization = createAuthorizationHeader( request, response, authName, authPassword, authTokens );
            if ( authorization != null ) {
                // With a qop Digest challenge, a completely new REGISTER is built with the
                // original seq. Without qop, a copy of the request is reused with its CSeq incremented
                // by one, for example 5 becomes 6, and a new branch, so the registrar sees a new
                // transaction.
                if ( authorization instanceof AuthorizationHeader && ( (AuthorizationHeader)authorization ).getQop() != null ) {
                    request = createRegisterRequest( proxyName, proxyAddress, expires, id, regId, callId, seq );
                } else {
                    request = (Request)request.clone();
                    ( (ViaHeader)request.getHeader( ViaHeader.NAME ) ).removeParameter( "branch" );
                    CSeqHeader cseqHeader = (CSeqHeader)request.getHeader( CSeqHeader.NAME );
                    cseqHeader.setSeqNumber( cseqHeader.getSeqNumber() + 1L );
                }
                request.addHeader( authorization );
                response = waitForResponse( sipProvider, null, request );
            }
        }
        // Skip validation for wildcard contacts and unregistration
        if ( !( (ContactHeader)request.getHeader( ContactHeader.NAME ) ).isWildCard() && expires != 0 ) {
            // REGISTER accepts several failure codes (403, 408, 480, 486, 500, 503, 600) as
            // "received". The caller inspects the returned response itself instead of getting an
            // exception.
            isTransactionSuccessful( request, response, REGISTER_ACCEPTED_RCS );
        }
        return response;
    }

    /**
     * Send a request to the callId.
     * 
     * @param callId
     *           - the call identifier
     * @param method
     *           - the request method
     * @param content
     *           - the message content
     * @param contentType
     *           - the message content type
     * @param extraHeaders
     *           - the headers
     * @return the response, otherwise null
     * @throws Exception
     *            - unable to send request
     */
    private Response sendRequest( String callId, String method, String content, String contentType, List<Header> extraHeaders ) throws Exception {

        Response response = null;
        Object call = callId != null ? calls.get( callId ) : null;
        if ( LOGGER.isLoggable( Level.FINE ) ) {
            LOGGER.logp( Level.FINE, CNAME, "sendRequest", "callId=" + callId + " call=" + call );
        }
        if ( call != null ) {
            Dialog dialog = null;
            if ( call instanceof Dialog ) {
                dialog = (Dialog)call;
            } else if ( call instanceof ServerTransaction ) {
                dialog = ( (ServerTransaction)call ).getDialog();
            }
            Request request = dialog.createRequest( method );
            SipProvider sipProvider = (SipProvider)dialog.getApplicationData();
            if ( contentType != null ) {
                String[] types = contentType.split( "/" );
                ContentTypeHeader contentTypeHeader = SIPDispatcher.getHeaderFactory().createContentTypeHeader( types[0], types[1] );
                request.setHeader( contentTypeHeader );
                if ( content != null ) {
                    request.setContent( content, contentTypeHeader );
                }
            }
            ContactHeader contactHeader = createContactHeader( request, sipProvider );
            request.setHeader( contactHeader );
            request.addHeader( createViaHeader( contactHeader.getAddress().getURI() ).get( 0 ) );
            request.addHeader( userAgentHeader );
            request.addHeader( allowHeader );
            if ( extraHeaders != null ) {
                for ( int i = 0; i < extraHeaders.size(); i++ ) {
                    Header header = extraHeaders.get( i );
                    request.setHeader( header );
                }
            }
            final Response[] result = new Response[1];
            final SipProvider finalSipProvider = sipProvider;
            final Dialog finalDialog = dialog;
            final Request finalRequest = request;
            try {
                // This runs on requestExecutor with synch == false, so the calling thread blocks
                // until the response arrives or the wait times out. The response is handed back
                // through the one-element result array.
                executeRequest( new Runnable() {
                    public void run() {
                        try {
                            result[0] = waitForSuccessResponse( finalSipProvider, finalDialog, finalRequest );
                        } catch ( Exception e ) {
                            throw new Error( e.toString(), e );
                        }
                    }
                }, false );
            } catch ( Throwable t ) {
                LOGGER.logp( Level.SEVERE, CNAME, "sendRequest", t.toString(), t );
                throw new SoftphoneException( t );
            }
            response = result[0];
        } else {
            throw new SoftphoneException( NLS.bind( Errors.unable_locate_active_call, callId ) );
        }
        return response;
    }

    /**
     * Return the call identifier header.
     * 
     * @param proxyAddress
     *           - the proxy address
     * @return the call identifier header
     */
    private CallIdHeader createCallIdHeader( String proxyAddress ) throws Exception {

        return SIPDispatcher.getSipProvider( createSipURI( proxyAddress ) ).getNewCallId();
    }

    /**
     * Create the REGISTER request message.
     * 
     * @param proxyName
     *           - the proxy user name
     * @param proxyAddress
     *           - the proxy address
     * @param expires
     *           - the expiration period
     * @param id
     *           - the contact identifier
     * @param regId
     *           - the registration identifier
     * @param callId
     *           - the call identifier
     * @param seq
     *           - the sequence number
     * @return the request message
     * @throws Exception
     *            - unable to create request
     */
    protected Request createRegisterRequest( String proxyName, String proxyAddress, int expires, String id, String regId, String callId, long seq ) throws Exception {

        Request request = null;
        Address address = createAddress( proxyName );
        // Create the request
        SipURI sipURI = createSipURI( proxyAddress );
        SipProvider sipProvider = SIPDispatcher.getSipProvider( sipURI );
        FromHeader fromHeader = SIPDispatcher.getHeaderFactory().createFromHeader( address, null );
        // Set random tag
        fromHeader.setTag( String.valueOf( Math.random() * 10000 ) );
        ToHeader toHeader = SIPDispatcher.getHeaderFactory().createToHeader( address, null );
        List viaHeaders = createViaHeader( sipURI );
        MaxForwardsHeader maxForwards = SIPDispatcher.getHeaderFactory().createMaxForwardsHeader( 70 );
        CSeqHeader cseqHeader = SIPDispatcher.getHeaderFactory().createCSeqHeader( seq, Request.REGISTER );
        CallIdHeader callIdHeader = callId != null && !callId.equals( "" ) ? SIPDispatcher.getHeaderFactory().createCallIdHeader( callId ) : createCallIdHeader( proxyAddress );
        request = SIPDispatcher.getMessageFactory().createRequest( sipURI, Request.REGISTER, callIdHeader, cseqHeader, fromHeader, toHeader, viaHeaders, maxForwards );
        Properties registrationProperties = new Properties();
        registrationProperties.put( PARAM_REG_ID, regId );
        request.setHeader( createContactHeader( id, registrationProperties, request, sipProvider ) );
        request.setHeader( SIPDispatcher.getHeaderFactory().createExpiresHeader( expires ) );
        request.addHeader( userAgentHeader );
        request.addHeader( allowHeader );

        Hop hop = getHop( proxyAddress );
        // Path and outbound support are advertised only on non-UDP transports.
        if ( !hop.getTransport().equals( ListeningPoint.UDP ) ) {
            request.addHeader( SIPDispatcher.getHeaderFactory().createSupportedHeader( "path" ) );
            request.addHeader( SIPDispatcher.getHeaderFactory().createSupportedHeader( "outbound" ) );
        }
        return request;
    }

    /**
     * Generate a new cseq id.
     * 
     * @param dialog
     *           - the SIP dialog
     * @return the cseq id
     * @throws ParseException
     *            - unable to generate seq id
     */
    private CSeqHeader createCSeqHeader( Dialog dialog, String method ) throws ParseException, InvalidArgumentException {

        // The dialog's local sequence number is advanced before it is read, so each created header
        // uses a new number.
        dialog.incrementLocalSequenceNumber();
        return SIPDispatcher.getHeaderFactory().createCSeqHeader( dialog.getLocalSeqNumber(), method );
    }

    /**
     * Create the contact header for the specified method.
     * 
     * @param message
     *           - the message
     * @param sipProvider
     *           - the SIP provider
     * @return the contact header
     * @throws ParseException
     * @throws URISyntaxException
     * @throws SipException
     */
    private ContactHeader createContactHeader( Message message, SipProvider sipProvider ) throws ParseException, URISyntaxException, SipException {

        return createContactHeader( null, message, sipProvider );
    }

    /**
     * Create a contact header for the specified method.
     * 
     * @param id
     *           - the identifier
     * @param message
     *           - the message
     * @param sipProvider
     *           - the SIP provider
     * @return the contact header
     * @throws ParseException
     * @throws URISyntaxException
     * @throws SipException
     */
    private ContactHeader createContactHeader( String id, Message message, SipProvider sipProvider ) throws ParseException, URISyntaxException, SipException {

        return createContactHeader( id, null, message, sipProvider );
    }

    /**
     * Create a contact header for the specified method.
     * 
     * @param id
     *           - the identifier
     * @param parameters
     *           - the contact header parameters
     * @param message
     *           - the message
     * @param sipProvider
     *           - the SIP provider
     * @return the contact header
     * @throws ParseException
     * @throws URISyntaxException
     * @throws SipException
     */
    private ContactHeader createContactHeader( String id, Properties parameters, Message message, SipProvider sipProvider ) throws ParseException, URISyntaxException, SipException {

        ContactHeader contactHeader = null;
        // "*" builds the wildcard Contact used to remove all bindings. An id already carrying a
        // sip or sips scheme is used as is. Otherwise the Contact is built from our first
        // listening point.
        if ( id != null && id.equals( "*" ) ) {
            contactHeader = (ContactHeader)SIPDispatcher.getHeaderFactory().createHeader( ContactHeader.NAME, "*" );

        } else if ( id != null && ( id.startsWith( SIP_SCHEME ) || id.startsWith( SIPS_SCHEME ) ) ) {
            SipURI sipURI = createSipURI( id );
            Address address = SIPDispatcher.getAddressFactory().createAddress( sipURI );
            contactHeader = SIPDispatcher.getHeaderFactory().createContactHeader( address );
        } else {
            ListeningPoint listeningPoint = sipProvider.getListeningPoints()[0];
            StringBuffer buffer = new StringBuffer();
            if ( message != null ) {
                FromHeader fromHeader = message instanceof Request ? (FromHeader)message.getHeader( FromHeader.NAME ) : null;
                ToHeader toHeader = message instanceof Response ? (ToHeader)message.getHeader( ToHeader.NAME ) : null;
                if ( fromHeader != null ) {
                    buffer.append( ( (SipURI)fromHeader.getAddress().getURI() ).getScheme() ).append( ':' );
                } else if ( toHeader != null ) {
                    buffer.append( ( (SipURI)toHeader.getAddress().getURI() ).getScheme() ).append( ':' );
                }
            }
            if ( id != null && !id.equals( "" ) ) {
                buffer.append( id );
                buffer.append( '@' );
            }
            buffer.append( listeningPoint.getIPAddress() );
            buffer.append( ':' ).append( listeningPoint.getPort() );
            buffer.append( ";transport=".intern() ).append( listeningPoint.getTransport() );
            SipURI sipURI = createSipURI( buffer.toString() );
            Address address = createAddress( sipURI.toString() );
            contactHeader = SIPDispatcher.getHeaderFactory().createContactHeader( address );
            // A configured instance id is added as +sip.instance, written as "<urn:uuid:value>"
            // (quoted, RFC 5626), since the angle brackets are not token characters.
            if ( config.containsKey( "sip.register.instance.id" ) ) {
                contactHeader.setParameter( PARAM_SIP_INSTANCE, new StringBuilder( "\"<urn:uuid:" ).append( config.getProperty( "sip.register.instance.id" ) ).append( ">\"" ).toString() );
            }
            if ( parameters != null ) {
                for ( Map.Entry<Object, Object> entry : parameters.entrySet() ) {
                    contactHeader.setParameter( entry.getKey().toString(), entry.getValue().toString() );
                }
            }
        }
        return contactHeader;
    }

    /**
     * Create the via header.
     * 
     * @return the via header
     * @throws ParseException
     * @throws InvalidArgumentException
     * @throws SipException
     */
    private List<ViaHeader> createViaHeader( URI uri ) throws ParseException, InvalidArgumentException, SipException {

        List<ViaHeader> viaHeaders = new ArrayList<ViaHeader>( 2 );
        // Configure the SIP Provider
        boolean connectionReuse = Boolean.parseBoolean( config.getProperty( "sip.connection.reuse", Boolean.FALSE.toString() ) );
        // The branch starts with the RFC 3261 magic cookie z9hG4bK followed by a random long. All
        // Vias created in this call share that branch.
        String branchId = new StringBuilder( "z9hG4bK".intern() ).append( RANDOM.nextLong() ).toString();
        SipProvider sipProvider = SIPDispatcher.getSipProvider( uri );
        if ( sipProvider == null ) {
            throw new SipException( new StringBuilder( "Unable to locate SIP provider for:" ).append( uri ).toString() );
        }
        // Add listening points
        ListeningPoint[] listeningPoints = sipProvider.getListeningPoints();
        for ( int i = 0; i < listeningPoints.length; i++ ) {
            ListeningPoint listeningPoint = listeningPoints[i];
            // The Via host is always the configured listening address, not the listening point's
            // own address. rport is always requested.
            ViaHeader viaHeader = SIPDispatcher.getHeaderFactory().createViaHeader( config.getProperty( "sip.listening.address" ), listeningPoint.getPort(), listeningPoint.getTransport(), branchId );
            if ( connectionReuse ) {
                viaHeader.setParameter( "alias", "" );
            }
            viaHeader.setRPort();
            viaHeaders.add( viaHeader );
        }
        return viaHeaders;
    }

    /**
     * Create the from {@link Address}.
     * 
     * @param id
     *           - the from identifier
     * @return the from address
     * @throws SipException
     * @throws URISyntaxException
     * @throws ParseException
     */
    private Address createFromAddress( String id ) throws ParseException, URISyntaxException, SipException {

        StringBuffer buffer = new StringBuffer();
        if ( id != null && !id.equals( "" ) ) {
            buffer.append( id );
        } else {
            buffer.append( config.getProperty( "sip.user.name", "" ) );
        }
        // A missing host falls back to the listening address and a missing port to the listening
        // port. For example "alice" becomes "alice@<listening address>:<listening port>". The port
        // is added only when no ':' appears anywhere in the value.
        if ( buffer.indexOf( "@" ) == -1 ) {
            if ( buffer.length() > 0 ) {
                buffer.append( '@' );
            }
            buffer.append( config.getProperty( "sip.listening.address" ) );
        }
        if ( buffer.indexOf( ":" ) == -1 ) {
            buffer.append( ':' ).append( config.getProperty( "sip.listening.port" ) );
        }
        return createAddress( buffer.toString() );
    }

    /**
     * Return the address. If the address passed in is null or the address is not
     * of the form &lt;sip:name@hostport&gt; then it is created using the default
     * sip-url.
     * 
     * @param addr
     *           - the address
     * @return the address
     * @throws ParseException
     * @throws URISyntaxException
     * @throws SipException
     */
    private Address createAddress( String addr ) throws ParseException, URISyntaxException, SipException {

        Address address = null;
        // Only values written as <sip...> are parsed as a full name-address. Anything else is
        // treated as a URI, and null falls back to the listening address.
        if ( addr == null || addr.indexOf( "<sip".intern() ) == -1 || addr.indexOf( ">".intern() ) == -1 ) {
            if ( addr == null ) {
                addr = config.getProperty( "sip.listening.address" );
            }
            SipURI sipURI = createSipURI( addr );
            address = SIPDispatcher.getAddressFactory().createAddress( sipURI );
        } else {
            address = SIPDispatcher.getAddressFactory().createAddress( addr );
        }
        return address;
    }

    /**
     * Return the SipURI of the specified URI.
     * 
     * @param uri
     *           - the URI
     * @return the SipURI of the specified URI
     */
    SipURI createSipURI( String uri ) throws ParseException, URISyntaxException, SipException {

        SipURI sipURI = null;
        boolean secureUri = Boolean.parseBoolean( config.getProperty( "sip.use.secure.uri", Boolean.TRUE.toString() ) );
        // A bare address gets a scheme first: "sips:" when it contains transport=tls and
        // sip.use.secure.uri is true (the default), otherwise "sip:". For example
        // "host;transport=tls" becomes "sips:host;transport=tls".
        if ( !uri.startsWith( SIP_SCHEME + ":" ) && !uri.startsWith( SIPS_SCHEME + ":" ) ) {
            if ( uri.toLowerCase().contains( "transport=tls".intern() ) && secureUri ) {
                uri = new StringBuilder( SIPS_SCHEME ).append( ":" ).append( uri ).toString();
            } else {
                uri = new StringBuilder( SIP_SCHEME ).append( ":" ).append( uri ).toString();
            }
        }

        // Fix mangled names
        if ( uri.indexOf( '%' ) == -1 ) {
            java.net.URI uuri = new java.net.URI( SIP_SCHEME, "localhost", "", uri );
            String s = uuri.toASCIIString();
            uri = s.substring( s.indexOf( '#' ) + 1 );
        }

        sipURI = (SipURI)SIPDispatcher.getAddressFactory().createURI( uri );
        SipProvider sipProvider = SIPDispatcher.getSipProvider( sipURI );
        // A URI no provider can serve fails here rather than later with a null provider.
        if ( sipProvider == null ) {
            throw new SipException( new StringBuilder( "Unable to locate SIP provider for:" ).append( uri ).toString() );
        }
        // The transport of the provider's first listening point decides how the URI is adjusted. A
        // TCP provider adds transport=tcp to sip: URIs. A TLS provider turns sip: into sips: when
        // secure URIs are enabled. Otherwise a transport parameter that merely repeats the
        // scheme's default (udp for sip, tls for sips) is removed.
        String transport = sipProvider.getListeningPoints()[0].getTransport();
        // Align the transport parameter with the provider's transport
        String scheme = sipURI.getScheme();
        if ( scheme.equals( SIP_SCHEME ) && transport.equalsIgnoreCase( ListeningPoint.TCP ) ) {
            sipURI.setTransportParam( transport );
        } else if ( scheme.equals( SIP_SCHEME ) && transport.equalsIgnoreCase( ListeningPoint.TLS ) && secureUri ) {
            sipURI.setSecure( true );
        } else {
            String transportParam = sipURI.getTransportParam();
            if ( transportParam != null ) {
                if ( ( scheme.equals( SIP_SCHEME ) && transportParam.equalsIgnoreCase( ListeningPoint.UDP ) ) || ( scheme.equals( SIPS_SCHEME ) && transportParam.equalsIgnoreCase( ListeningPoint.TLS ) ) ) {
                    sipURI.removeParameter( "transport".intern() );
                }
            }
        }
        int port = sipURI.getPort();
        // Default ports are dropped so that URIs compare and print the same with or without them:
        // 5060 for sip and 5061 for sips.
        if ( ( scheme.equals( SIP_SCHEME ) && port == ListeningPoint.PORT_5060 ) || ( scheme.equals( SIPS_SCHEME ) && port == ListeningPoint.PORT_5061 ) ) {
            sipURI.removePort();
        }
        return sipURI;
    }

    /**
     * Create the authorization header.
     * 
     * @param request
     *           - the request
     * @param response
     *           - the response
     * @param name
     *           - the authentication name
     * @param password
     *           - the authentication password
     * @param tokens
     *           - the authentication tokens
     * @return the authentication header
     * @throws ParseException
     *            - unable to create header
     * @throws NoSuchAlgorithmException
     *            - unsupported algorithm
     * @throws UnsupportedEncodingException
     *            - unsupported encoding exception
     */
    private Header createAuthorizationHeader( Request request, Response response, String name, String password, String tokens ) throws ParseException, NoSuchAlgorithmException, UnsupportedEncodingException {

        Header header = null;
        // Load auth header
        WWWAuthenticateHeader wwwAuth = null;
        AuthorizationHeader authorization = null;
        String scheme = "Basic";
        if ( response != null ) {
            wwwAuth = (WWWAuthenticateHeader)response.getHeader( WWWAuthenticateHeader.NAME );
            scheme = wwwAuth.getScheme();
        }
        // A credential is built only when both name and password are given. Without a challenge
        // response the scheme defaults to Basic.
        if ( name != null && password != null ) {
            authorization = SIPDispatcher.getHeaderFactory().createAuthorizationHeader( scheme );
            if ( scheme.equals( "Basic" ) ) {
                char[] decodedPassword = CommunityUtil.decode( password.toCharArray() );
                // The buffer holds "name:decodedPassword". For name "ab" and a decoded password of
                // 3 chars it is 6 chars long: a, b, ':' and the 3 password chars. Both the decoded
                // password and the buffer are zeroed after encoding so the plain password does not
                // stay in memory.
                char[] buffer = new char[1 + name.length() + decodedPassword.length];
                for ( int i = 0; i < name.length(); i++ ) {
                    buffer[i] = name.charAt( i );
                }
                buffer[name.length()] = ':';
                for ( int i = name.length() + 1; i < buffer.length; i++ ) {
                    buffer[i] = decodedPassword[i - ( name.length() + 1 )];
                }
                String cred = new StringBuilder( String.valueOf( '\"' ) ).append( new String( CommunityUtil.encode( buffer ) ) ).append( '\"' ).toString();
                CommunityUtil.zeroMemory( decodedPassword );
                CommunityUtil.zeroMemory( buffer );
                authorization.setParameter( "cred", cred );

            } else if ( scheme.equals( "Digest" ) ) {
                String algorithm = wwwAuth.getAlgorithm();
                String realm = wwwAuth.getRealm();
                String nonce = wwwAuth.getNonce();
                String qop = wwwAuth.getQop();
                URI uri = request.getRequestURI();
                // A single authorization per challenge is sent, so the nonce count is fixed at
                // 00000001 and the client nonce at "0".
                String nc = "00000001";
                String cnonce = "0";
                // The challenge response body is passed in, which auth-int qop needs. The Digest
                // branch relies on wwwAuth set from a challenge response.
                String resp = DigestUtils.createResponse(name, password, algorithm, realm, nonce, qop, nc, cnonce, uri.toString(), request.getMethod(), (byte[])response.getContent() );
                authorization.setUsername( name );
                authorization.setRealm( realm );
                authorization.setNonce( nonce );
                authorization.setURI( request.getRequestURI() );
                if ( qop != null ) {
                    authorization.setQop( qop );
                    authorization.setCNonce( cnonce );
                    authorization.setNonceCount( Integer.parseInt( nc ) );
                }
                authorization.setResponse( resp );
                if ( algorithm != null ) {
                    authorization.setAlgorithm( algorithm );
                }
            }
        }
        // Add cookie header
        SipURI uri = (SipURI)request.getRequestURI();
        // A credential header is returned only for secure URIs, either sips or any URI whose text
        // contains "tls". Over plain transports the result is null and no Authorization or Cookie
        // header is sent.
        boolean secure = uri.isSecure() || uri.toString().toLowerCase().contains( "TLS".toLowerCase() );
        if ( secure ) {
            // SSO tokens take precedence and are sent as a Cookie header instead of the
            // Authorization header.
            if ( tokens != null ) {
                header = SIPDispatcher.getHeaderFactory().createHeader( COOKIE_HEADER, tokens );

            } else if ( authorization != null ) {
                String authScheme = authorization.getScheme();
                // A Basic credential whose value starts with an escaped quote is rebuilt as a
                // generic "Basic cred=..." header instead of the typed AuthorizationHeader.
                if ( authScheme.equals( "Basic" ) && authorization.toString().contains( "cred=\"\\\"" ) ) {
                    StringBuffer hdrValue = new StringBuffer();
                    hdrValue.append( authScheme ).append( ' ' );
                    hdrValue.append( "cred=" ).append( authorization.getParameter( "cred" ) );
                    header = SIPDispatcher.getHeaderFactory().createHeader( AuthorizationHeader.NAME, hdrValue.toString() );
                } else {
                    header = authorization;
                }
            }
        }
        return header;
    }

    /**
     * Subscribe to any event and content type specified within the allow events
     * header for the message.
     * 
     * @param m
     *           - the message
     */
    private void subscribeToEvents( Message m ) {

        AllowEventsHeader allowEventsHeader = (AllowEventsHeader)m.getHeader( AllowEventsHeader.NAME );
        if ( allowEventsHeader != null ) {
            String callId = getCallId( m );
            String eventTypes = allowEventsHeader.getEventType();
            StringTokenizer tokenizer = new StringTokenizer( eventTypes );
            // Subscribe to each event type
            while ( tokenizer.hasMoreTokens() ) {
                String event = tokenizer.nextToken();
                for ( int i = 0; i < EVENT_AND_CONTENT_TYPES.length; i++ ) {
                    if ( EVENT_AND_CONTENT_TYPES[i][0].equalsIgnoreCase( event ) ) {
                        try {
                            subscribe( callId, EVENT_AND_CONTENT_TYPES[i][0], EVENT_AND_CONTENT_TYPES[i][1] );
                        } catch ( Throwable t ) {
                            LOGGER.logp( Level.SEVERE, CNAME, "subscribeToEvents", t.toString(), t );
                        }
                    }
                }
            }
        }
    }

    /**
     * Determine if the message has content type SDP.
     * 
     * @return true if the message has content type SDP, otheriwse false
     */
    private boolean hasSDP( Message m ) {

        boolean rc = false;
        ContentTypeHeader contentTypeHeader = (ContentTypeHeader)m.getHeader( ContentTypeHeader.NAME );
        if ( contentTypeHeader != null ) {
            String contentType = contentTypeHeader.getContentType().toLowerCase();
            String contentSubType = contentTypeHeader.getContentSubType().toLowerCase();
            // A Content-Type of application/sdp with an empty body does not count as SDP.
            if ( m.getContentLength().getContentLength() != 0 ) {
                if ( contentType.equals( CONTENT_TYPE ) && contentSubType.equals( CONTENT_SUBTYPE ) ) {
                    rc = true;
                }
            }
        }
        return rc;
    }

    /**
     * Process the SIP request and response for the specified dialog.
     * 
     * @param dialog
     *           - the dialog
     * @param request
     *           - the request
     * @param tx
     *           - the transaction
     */
    private void processRequest( Dialog dialog, Request request, ServerTransaction tx ) {

        try {
            // Requests that fail validation are answered with 403. Valid methods missing from the
            // chain below get no response.
            if ( isValid( request ) ) {
                String method = request.getMethod();
                if ( method.equalsIgnoreCase( Request.BYE ) ) {
                    processBye( dialog, request, tx );
                } else if ( method.equalsIgnoreCase( Request.INVITE ) ) {
                    processInvite( dialog, request, tx );
                } else if ( method.equalsIgnoreCase( Request.ACK ) ) {
                    processAck( dialog, request, tx );
                } else if ( method.equalsIgnoreCase( Request.NOTIFY ) ) {
                    processNotify( dialog, request, tx );
                } else if ( method.equalsIgnoreCase( Request.INFO ) ) {
                    processInfo( dialog, request, tx );
                } else if ( method.equalsIgnoreCase( Request.MESSAGE ) ) {
                    processMessage( dialog, request, tx );
                } else if ( method.equalsIgnoreCase( Request.UPDATE ) ) {
                    processUpdate( dialog, request, tx );
                } else if ( method.equalsIgnoreCase( Request.CANCEL ) ) {
                    processCancel( dialog, request, tx );
                }
            } else {
                LOGGER.logp( Level.WARNING, CNAME, "processRequest", NLS.bind( LogMessages.warn_unable_validate_sip_messsage, request ) );
                Response response = SIPDispatcher.getMessageFactory().createResponse( Response.FORBIDDEN, request );
                sendResponse( response, tx );
            }
        } catch ( Throwable t ) {
            LOGGER.logp( Level.SEVERE, CNAME, "processRequest", t.toString(), t );
        }
    }

    /**
     * Process a response.
     * 
     * @param dialog
     *           - the dialog
     * @param response
     *           - the response
     * @param request
     *           - the request
     * @param branchId
     *           - the branch identifier
     */
    private void processResponse( Dialog dialog, Response response, Request request, String branchId ) {

        try {
            String callId = getCallId( response );
            int rc = response.getStatusCode();
            String method = ( (CSeqHeader)response.getHeader( CSeqHeader.NAME ) ).getMethod();
            if ( method.equalsIgnoreCase( Request.INVITE ) ) {
                switch ( rc ) {
                case Response.TRYING:
                case Response.RINGING:
                case Response.SESSION_PROGRESS:
                    dispatchPhoneStatus( NLS.bind( Messages.received_response, new String[] { String.valueOf( response.getStatusCode() ), response.getReasonPhrase(), callId } ) );
                    break;
                case Response.OK:
                    processInviteOk( dialog, response );
                    break;
                }
            } else if ( method.equalsIgnoreCase( Request.BYE ) || method.equalsIgnoreCase( Request.CANCEL ) ) {
                if ( rc == Response.OK ) {
                    dispatchPhoneStatus( NLS.bind( Messages.call_ended_local, callId ) );
                    dispatchPhoneEvent( response, 4 );
                }
            }

            // Notify the waiting sender of the final response. Nobody waits for a CANCEL's, whose
            // branch id is that of the INVITE it cancels.
            if ( isFinalResponse( response ) && !method.equalsIgnoreCase( Request.CANCEL ) ) {
                synchronized ( responseMap ) {
                    // The key is the client transaction branch id that waitForResponse returned
                    // from sendRequest. The same id is used on both sides, and it must stay unique
                    // per transaction for responses to reach the right waiter.
                    responseMap.put( branchId, response );
                    responseMap.notify();
                }
            }

        } catch ( Throwable t ) {
            LOGGER.logp( Level.SEVERE, CNAME, "processResponse", t.toString(), t );
        }
    }

    /**
     * Process the ack.
     * 
     * @param dialog
     *           - the dialog of the transaction
     * @param request
     *           - the request
     * @param tx
     *           - the server transaction
     * @throws Exception
     */
    private void processAck( Dialog dialog, Request request, ServerTransaction tx ) throws Exception {

        String callId = dialog.getCallId().getCallId();
        addCall( callId, dialog );
        // Negotiate
        byte[] answer = negotiateMedia( request, true );
        if ( answer == null ) {
            LOGGER.logp( Level.WARNING, CNAME, "processAck", NLS.bind( LogMessages.unable_negotiate_media, request ) );
        }
        dispatchPhoneStatus( NLS.bind( Messages.call_established, callId ) );
        dispatchPhoneEvent( request, 2 );
    }

    /**
     * Process the BYE.
     * 
     * @param dialog
     *           - the dialog of the transaction
     * @param request
     *           - the request
     * @param tx
     *           - the server transaction
     * @throws Exception
     */
    private void processBye( Dialog dialog, Request request, ServerTransaction tx ) throws Exception {

        Response response = SIPDispatcher.getMessageFactory().createResponse( Response.OK, request );
        sendResponse( response, tx );
        String callId = dialog.getCallId().getCallId();
        dispatchPhoneStatus( NLS.bind( Messages.call_ended_remote, callId ) );
        dispatchPhoneEvent( response, 4 );
        removeCall( callId );
    }

    /**
     * Process the CANCEL.
     * 
     * @param dialog
     *           - the dialog of the transaction
     * @param request
     *           - the request
     * @param tx
     *           - the server transaction
     * @throws Exception
     */
    private void processCancel( Dialog dialog, Request request, ServerTransaction tx ) throws Exception {

        try {
            String callId = dialog.getCallId().getCallId();
            Object call = callId != null ? calls.get( callId ) : null;
            if ( LOGGER.isLoggable( Level.FINE ) ) {
                LOGGER.logp( Level.FINE, CNAME, "processCancel", "callId=" + callId + " call=" + call );
            }
            // CANCEL is answered with 200. The INVITE of an incoming call that is still ringing is
            // answered with 487, and the call ends.
            int rc = Response.OK;
            if ( call != null && ( call instanceof ServerTransaction ) ) {
                rc = Response.REQUEST_TERMINATED;
            }
            Response response = SIPDispatcher.getMessageFactory().createResponse( Response.OK, request );
            sendResponse( response, tx );
            if ( rc == Response.REQUEST_TERMINATED ) {
                ServerTransaction inviteTx = (ServerTransaction)call;
                sendResponse( SIPDispatcher.getMessageFactory().createResponse( rc, inviteTx.getRequest() ), inviteTx );
                dispatchPhoneEvent( request, 4 );
                removeCall( callId );
            }

        } catch ( Throwable t ) {
            LOGGER.logp( Level.SEVERE, CNAME, "processCancel", t.toString(), t );
        }
    }

    /**
     * Process the INVITE.
     * 
     * @param dialog
     *           - the dialog of the transaction
     * @param request
     *           - the request
     * @param tx
     *           - the server transaction
     * @throws Exception
     */
    private void processInvite( Dialog dialog, Request request, ServerTransaction tx ) throws Exception {

        try {
            String callId = dialog.getCallId().getCallId();
            dispatchPhoneStatus( NLS.bind( Messages.received_request, request.getMethod(), callId ) );
            // An INVITE on a confirmed dialog is a re-INVITE and is answered directly with
            // negotiated media. A new INVITE is stored as a pending call and answered with 180
            // until answer or decline.
            if ( dialog.getState() == DialogState.CONFIRMED ) {
                byte[] answer = negotiateMedia( request, false );
                if ( answer == null ) {
                    LOGGER.logp( Level.WARNING, CNAME, "processInvite", NLS.bind( LogMessages.unable_negotiate_media, request ) );
                    Response response = SIPDispatcher.getMessageFactory().createResponse( Response.NOT_ACCEPTABLE_HERE, request );
                    response.addHeader( SIPDispatcher.getHeaderFactory().createWarningHeader( userAgentHeader.getName(), response.getStatusCode(), Messages.unable_negotiate_media ) );
                    sendResponse( response, tx );
                } else {
                    sendMediaResponse( tx, Response.OK, answer );
                }
            } else {
                addCall( callId, tx );
                sendResponse( SIPDispatcher.getMessageFactory().createResponse( Response.RINGING, request ), tx );
                dispatchPhoneEvent( request, 0 );
            }
        } catch ( Throwable t ) {
            LOGGER.logp( Level.SEVERE, CNAME, "processInvite", t.toString(), t );
        }
    }

    /**
     * Process the NOTIFY.
     * 
     * @param dialog
     *           - the dialog of the transaction
     * @param request
     *           - the request
     * @param tx
     *           - the server transaction
     * @throws Exception
     */
    private void processNotify( Dialog dialog, Request request, ServerTransaction tx ) throws Exception {

        Response response = SIPDispatcher.getMessageFactory().createResponse( Response.OK, request );
        sendResponse( response, tx );
        dispatchPhoneEvent( request, 11 );
    }

    /**
     * Process the MESSAGE.
     * 
     * @param dialog
     *           - the dialog of the transaction
     * @param request
     *           - the request
     * @param tx
     *           - the server transaction
     * @throws Exception
     */
    private void processMessage( Dialog dialog, Request request, ServerTransaction tx ) throws Exception {

        Response response = SIPDispatcher.getMessageFactory().createResponse( Response.OK, request );
        sendResponse( response, tx );
        dispatchPhoneEvent( request, 12 );
    }

    /**
     * Process the UPDATE.
     * 
     * @param dialog
     *           - the dialog of the transaction
     * @param request
     *           - the request
     * @param tx
     *           - the server transaction
     * @throws Exception
     */
    private void processUpdate( Dialog dialog, Request request, ServerTransaction tx ) throws Exception {

        Response response = SIPDispatcher.getMessageFactory().createResponse( Response.OK, request );
        sendResponse( response, tx );
        // The 200 is sent before negotiating, so a failed negotiation is only logged and the
        // UPDATE is never rejected.
        if ( hasSDP( request ) ) {
            byte[] answer = negotiateMedia( request, true );
            if ( answer == null ) {
                LOGGER.logp( Level.WARNING, CNAME, "processUpdate", NLS.bind( LogMessages.unable_negotiate_media, request ) );
            }
        }
    }

    /**
     * Process the INFO.
     * 
     * @param dialog
     *           - the dialog of the transaction
     * @param request
     *           - the request
     * @param tx
     *           - the server transaction
     * @throws Exception
     */
    private void processInfo( Dialog dialog, Request request, ServerTransaction tx ) throws Exception {

        Response response = SIPDispatcher.getMessageFactory().createResponse( Response.OK, request );
        sendResponse( response, tx );
        ContentTypeHeader ctypeHeader = ( (ContentTypeHeader)request.getHeader( ContentTypeHeader.NAME ) );
        String contentType = ctypeHeader != null ? new StringBuilder( String.valueOf( ctypeHeader.getContentType() ) ).append( '/' ).append( ctypeHeader.getContentSubType() ).toString() : null;
        byte[] data = (byte[])request.getContent();
        if ( contentType != null && contentType.equals( TEXT_XML ) && data != null ) {
            try {
                String callId = dialog.getCallId().getCallId();
                PacketSwitchProtocolMessage message = PacketSwitchProtocolFactory.parseMessage( new String( data ) );
                if ( message != null && message.getMessageType() == 3 ) {
                    ControlMessage controlMessage = (ControlMessage)message;
                    if ( controlMessage.getControlCommandName().equals( "videoControl" ) ) {
                        VideoControl videoControl = new VideoControl( controlMessage );
                        // Always do a SEND_VIDEO_STREAM first and then send
                        // KEY_FRAME
                        int type = 102;
                        if ( !videoControl.isSendingVideoStream() ) {
                            type = 103;
                        }
                        mediaMgr.processMediaEvent( mediaMgr.createMediaEvent( type, callId, null, message, -1 ) );
                        if ( videoControl.isSendingVideoStream() && videoControl.getSendKeyFrameValue() ) {
                            mediaMgr.processMediaEvent( mediaMgr.createMediaEvent( 104, callId, null, message, -1 ) );
                        }
                    }
                }
            } catch ( Throwable t ) {
                LOGGER.logp( Level.SEVERE, CNAME, "processInfo", t.toString(), t );
            }
        }
    }

    /**
     * Negotiate media using the info from the message.
     * 
     * @param message
     *           - the message
     * @param confirm
     *           - the confirm flag
     * @return the media
     */
    private byte[] negotiateMedia( Message message, boolean confirm ) {

        byte[] answer = null;
        try {
            String callId = getCallId( message );
            byte[] data = (byte[])message.getContent();
            if ( LOGGER.isLoggable( Level.FINE ) ) {
                LOGGER.logp( Level.FINE, CNAME, "negotiateMedia", "callId=" + callId + " confirm=" + confirm + " sdp=" + ( data != null ? new String( data ) : null ) );
            }
            long start = System.currentTimeMillis();
            answer = mediaMgr.negotiateMedia( callId, data, confirm );
            if ( LOGGER.isLoggable( Level.FINE ) ) {
                LOGGER.logp( Level.FINE, CNAME, "negotiateMedia", "callId=" + callId + " elapsed time=" + ( System.currentTimeMillis() - start ) + " negotiatedMedia=" + ( answer != null ? new String( answer ) : null ) );
            }
        } catch ( Throwable t ) {
            LOGGER.logp( Level.SEVERE, CNAME, "negotiateMedia", t.toString(), t );
        }
        return answer;
    }

    /**
     * Dispatch the status to the listeners.
     * 
     * @param status
     *           - the status display text
     */
    protected void dispatchPhoneStatus( String status ) {

        if ( phoneListeners != null ) {
            for ( int i = 0; i < phoneListeners.size(); i++ ) {
                SoftphoneListener listener = phoneListeners.get( i );
                listener.phoneStatusReceived( status );
            }
        }
    }

    /**
     * Send the softphone event to the listeners.
     * 
     * @param message
     *           - the message
     * @param type
     *           - the type
     */
    private void dispatchPhoneEvent( Message message, int type ) {

        ToHeader toHeader = (ToHeader)message.getHeader( ToHeader.NAME );
        Address to = toHeader.getAddress();
        FromHeader fromHeader = (FromHeader)message.getHeader( FromHeader.NAME );
        Address from = fromHeader.getAddress();
        Iterator iterator = message.getHeaders( ViaHeader.NAME );
        boolean outgoing = false;
        ViaHeader viaHeader = (ViaHeader)iterator.next();
        // A message counts as outgoing when its top Via host equals our listening address. The
        // destination and source addresses are then swapped so dstAddr is always the remote party.
        if ( viaHeader.getHost().equals( config.getProperty( "sip.listening.address" ) ) ) {
            outgoing = true;
        }
        String dstAddr = outgoing ? from.toString() : to.toString();
        String srcAddr = outgoing ? to.toString() : from.toString();
        dispatch( new SoftphoneEvent( type, getCallId( message ), dstAddr, srcAddr, outgoing ? dstAddr : srcAddr, message.toString() ) );
    }

    /**
     * Process the INVITE OK Response from a phone call.
     * 
     * @param dialog
     *           - the dialog
     * @param response
     *           - the response
     * @throws Exception
     */
    private void processInviteOk( Dialog dialog, Response response ) throws Exception {

        String callId = dialog.getCallId().getCallId();
        dispatchPhoneStatus( NLS.bind( Messages.received_response, new String[] { String.valueOf( response.getStatusCode() ), response.getReasonPhrase(), callId } ) );
        try {
            CSeqHeader cseqHeader = (CSeqHeader)response.getHeader( CSeqHeader.NAME );
            // The ACK must carry the CSeq number of the INVITE being acknowledged, which the
            // response's CSeq gives.
            Request ackRequest = dialog.createAck( cseqHeader.getSeqNumber() );
            ContactHeader contactHeader = createContactHeader( ackRequest, (SipProvider)dialog.getApplicationData() );
            ackRequest.setHeader( contactHeader );
            ackRequest.addHeader( createViaHeader( contactHeader.getAddress().getURI() ).get( 0 ) );
            dialog.sendAck( ackRequest );
            addCall( callId, dialog );
            SIPDispatcher.logMessage( true, ackRequest );
            dispatchPhoneStatus( NLS.bind( Messages.call_established, callId ) );
            dispatchPhoneEvent( ackRequest, 2 );
            byte[] answer = negotiateMedia( response, true );
            if ( answer == null ) {
                LOGGER.logp( Level.WARNING, CNAME, "processInviteOk", NLS.bind( LogMessages.unable_negotiate_media, response ) );
                // A call is disconnected after a failed negotiation only if its dialog is no
                // longer valid.
                if ( !isValid( callId ) ) {
                    disconnect( callId );
                }
            }
        } catch ( Throwable t ) {
            LOGGER.logp( Level.SEVERE, CNAME, "processInviteOk", t.toString(), t );
        }
    }

    /**
     * Determine if the transaction was successful.
     * 
     * @param request
     *           - the request
     * @param response
     *           - the response
     * @param acceptedRcs
     *           - the accepted return codes
     * @return true if the transaction was successful, otherwise false
     * @throws SoftphoneException
     *            - unsuccessful response
     */
    private boolean isTransactionSuccessful( Request request, Response response, int[] acceptedRcs ) throws SoftphoneException {

        // An accepted return code succeeds unless validation of the received
        // parameter against the contact host fails
        boolean rc = false;
        String method = request.getMethod();
        // BYE succeeds unless an accepted response fails validation
        if ( method.equals( Request.BYE ) ) {
            // BYE starts as successful, so a BYE with no response or an unaccepted code does not
            // throw. Only a failed received-parameter check on an accepted code still makes it
            // fail.
            rc = true;
        }
        // REGISTER looks up properties without a Call-ID, so only call-independent listener and
        // config values apply.
        String callId = method.equals( Request.REGISTER ) ? null : getCallId( request );
        String rcvdParamVal = null;
        int rcVal = response != null ? response.getStatusCode() : -1;
        boolean validEnabled = Boolean.parseBoolean( getProperty( callId, "sip.validate.response.received" ).toString() );
        // The check stops at the first accepted code that matches. With
        // sip.validate.response.received, a Via "received" parameter on the response must equal
        // the host of the request's Contact; otherwise any accepted code succeeds.
        for ( int i = 0; i < acceptedRcs.length; i++ ) {
            int acceptedRc = acceptedRcs[i];
            if ( rcVal == acceptedRc ) {
                ViaHeader viaHeader = (ViaHeader)response.getHeader( ViaHeader.NAME );
                rcvdParamVal = viaHeader.getParameter( "received" );
                // Check for received parameter
                if ( validEnabled && rcvdParamVal != null ) {
                    ContactHeader contactHeader = (ContactHeader)request.getHeader( ContactHeader.NAME );
                    String contactVal = ( (SipURI)contactHeader.getAddress().getURI() ).getHost();
                    rc = rcvdParamVal.equals( contactVal );
                    if ( LOGGER.isLoggable( Level.FINE ) ) {
                        LOGGER.logp( Level.FINE, CNAME, "isTransactionSuccessful", "rcvdParamVal=" + rcvdParamVal + ( rc ? " is equal to " : " is not equal to " ) + "contactVal=" + contactVal );
                    }
                } else {
                    rc = true;
                }
                break;
            }
        }
        if ( !rc ) {
            // Credentials are stripped before the request is logged and put into the exception
            // text.
            request.removeHeader( AuthorizationHeader.NAME );
            request.removeHeader( COOKIE_HEADER );
            LOGGER.logp( Level.WARNING, CNAME, "isTransactionSuccessful", NLS.bind( LogMessages.sip_unsucessful_response, response, request ) );
            // If the received-parameter check failed, the error names the address the server saw.
            // Otherwise it carries the whole response and request.
            String message = rcvdParamVal != null ? NLS.bind( Errors.unable_connect_error, rcvdParamVal ) : NLS.bind( Errors.unsuccessful_response, response, request );
            throw new SoftphoneException( message );
        }
        return rc;
    }

    /**
     * Return true if the response is final.
     * 
     * @param response
     *           - a response to examine
     * @return true if the response is final.
     */
    private boolean isFinalResponse( Response response ) {

        boolean isFinal = false;
        if ( response != null ) {
            int rc = response.getStatusCode();
            // Final means 200 through 699 inclusive; codes from 100 to 199 are provisional.
            isFinal = rc >= Response.OK && rc < 700;
        }
        return isFinal;
    }

    /**
     * Send a request, wait for the response and validate it against the default
     * accepted return codes.
     * 
     * @param sipProvider
     *           - the SIP provider to use
     * @param dialog
     *           - the dialog
     * @param request
     *           - the request to send
     * @return the response
     * 
     * @throws Exception
     *            - unable to send request
     * 
     * @see #isTransactionSuccessful
     */
    private Response waitForSuccessResponse( SipProvider sipProvider, Dialog dialog, Request request ) throws Exception {

        Response response = waitForResponse( sipProvider, dialog, request );
        isTransactionSuccessful( request, response, DEFAULT_ACCEPTED_RCS );
        return response;
    }

    /**
     * Wait for a response.
     * 
     * @param sipProvider
     *           - the SIP provider
     * @param dialog
     *           - the dialog
     * @param request
     *           - the request
     * @return the response
     * @throws Exception
     *            - unable to send response
     */
    private Response waitForResponse( SipProvider sipProvider, Dialog dialog, Request request ) throws Exception {

        Response response = null;
        long startTime = System.currentTimeMillis();
        // The lock on responseMap is held from before the request is sent until the wait ends.
        // processResponse must take the same lock to store a final response, so it cannot store
        // and notify before this thread is waiting. wait() releases the lock while it sleeps,
        // which is what lets processResponse run at all.
        synchronized ( responseMap ) {
            String branchId = null;
            try {
                branchId = sendRequest( sipProvider, dialog, request );
                int elapsed = 0;
                // elapsed counts 250 ms ticks, not wall-clock time. With the 30000 ms default this
                // loop waits at most 120 times. A notify meant for another branch also wakes this
                // thread and still adds 250, so the real wait can be shorter than
                // sipResponseTimeout.
                while ( elapsed < sipResponseTimeout ) {
                    responseMap.wait( 250 );
                    elapsed += 250;
                    // The loop stops on a stored response for this branch or on a terminated
                    // dialog. Without the dialog check, a call torn down mid-request would hold
                    // the caller for the whole timeout.
                    if ( responseMap.containsKey( branchId ) || ( dialog != null && dialog.getState() == DialogState.TERMINATED ) ) {
                        break;
                    }
                }
            } catch ( Throwable t ) {
                LOGGER.logp( Level.SEVERE, CNAME, "waitForResponse", t.toString(), t );
            } finally {
                // The entry is removed under the lock whether or not a response arrived. A null
                // result means a timeout or a send failure, and callers must treat null as
                // unsuccessful.
                if ( branchId != null ) {
                    response = responseMap.remove( branchId );
                }
            }
        }
        if ( LOGGER.isLoggable( Level.FINE ) ) {
            long elapsed = System.currentTimeMillis() - startTime;
            LOGGER.logp( Level.FINE, CNAME, "waitForResponse", "elapsed time=" + elapsed + " request=" + LoggingUtil.getMessageAsString( request ) + " response=" + response );
        }
        return response;
    }

    /**
     * Send the request.
     * 
     * @param sipProvider
     *           - the SIP provider
     * @param dialog
     *           - the dialog
     * @param request
     *           - the request to send
     * @return the branch identifier of the client transaction
     * @throws Exception
     *            - unable to send request
     */
    private String sendRequest( SipProvider sipProvider, Dialog dialog, Request request ) throws Exception {

        ClientTransaction ctx = sipProvider.getNewClientTransaction( request );
        // The branch id is interned so it is the same String instance as the one processResponse
        // uses as the map key.
        String branchId = ctx.getBranchId().intern();
        String callId = dialog != null || request.getMethod().equals( Request.INVITE ) ? getCallId( request ) : null;
        // Requests inside a dialog, and a new INVITE, record their client transaction as the call
        // when no call is stored yet under that Call-ID, so that a ringing call can be cancelled.
        // Other requests outside a dialog are never recorded here.
        if ( callId != null && !calls.containsKey( callId ) ) {
            addCall( callId, ctx );
        }
        ctx.setApplicationData( request );
        // The provider is attached to the dialog so later requests in the dialog (BYE, re-INVITE,
        // CANCEL) can find it through getApplicationData.
        Dialog clientDialog = getDialog( sipProvider, dialog, request, ctx );
        if ( clientDialog != null ) {
            clientDialog.setApplicationData( sipProvider );
            clientDialog.sendRequest( ctx );
        } else {
            ctx.sendRequest();
        }
        SIPDispatcher.logMessage( true, request );
        return branchId;
    }

    /**
     * Remove the call.
     * 
     * @param callId
     *           - the call identifier
     */
    private void removeCall( String callId ) {

        if ( callId != null ) {
            Object call = null;
            synchronized ( calls ) {
                call = calls.remove( callId );
            }
            if ( LOGGER.isLoggable( Level.FINE ) ) {
                LOGGER.logp( Level.FINE, CNAME, "removeCall", "callId=" + callId + " call=" + call );
            }
            // Release any resources
            msgExecutor.submit( new Runnable() {
                public void run() {
                    try {
                        mediaMgr.releaseSession( callId );
                    } catch ( Throwable t ) {
                        LOGGER.logp( Level.SEVERE, CNAME, "removeCall", t.toString(), t );
                    }
                }
            } );
        }
    }

    /**
     * Dispatch the event to the listeners.
     * 
     * @param evt
     *           - the event
     */
    protected void dispatch( final EventObject evt ) {

        // Listeners are called on eventExecutor, so a slow or failing listener does not block SIP
        // processing. Each listener's failure is isolated.
        eventExecutor.submit( new Runnable() {
            public void run() {
                if ( phoneListeners != null ) {
                    for ( int i = 0; i < phoneListeners.size(); i++ ) {
                        SoftphoneListener listener = phoneListeners.get( i );
                        try {
                            if ( evt instanceof MediaEvent ) {
                                listener.mediaEventReceived( (MediaEvent)evt );
                            } else {
                                listener.phoneEventReceived( (SoftphoneEvent)evt );
                            }
                        } catch ( Throwable t ) {
                            LOGGER.logp( Level.SEVERE, CNAME, "dispatch", t.toString(), t );
                        }
                    }
                }
            }

        } );
    }

    /**
     * Return the request property for the named callId using the specified key. If
     * the specified property does not exist then the configuration property is
     * used.
     * 
     * @param callId
     *           - the call identifier
     * @param key
     *           - the property key name
     * @return the value of the request property
     */
    private Object getProperty( String callId, String key ) {

        Object value = null;
        // Listeners are asked in order and the first non-null value wins. Only when none answers
        // is the configuration value used, which may itself be null.
        if ( phoneListeners != null ) {
            // Request the property from each listener until found
            for ( int i = 0; value == null && i < phoneListeners.size(); i++ ) {
                SoftphoneListener listener = phoneListeners.get( i );
                value = listener.getProperty( callId, key );
                if ( LOGGER.isLoggable( Level.FINE ) ) {
                    LOGGER.logp( Level.FINE, CNAME, "getProperty", new StringBuffer().append( "callId=" ).append( callId ).append( " key=" ).append( key ).append( " value=" ).append( value ).append( " listener=" )
                            .append( listener ).toString() );
                }
            }
        }
        return value != null ? value : config.get( key );
    }

    /**
     * Return the timer for repeated task execution.
     * 
     * @return the timer for repeated task execution
     */
    protected Timer getTimer() {

        return timer;
    }

    /**
     * Return the next SIP hop for the specified contact.
     * 
     * @param proxyAddress
     *           - the proxy address
     * @return the next SIP hop
     * @throws Exception
     */
    protected Hop getHop( String proxyAddress ) throws Exception {

        final SipURI sipProxyURI = createSipURI( proxyAddress );
        // The host is resolved once when the hop is built, so the returned Hop keeps that address
        // even if name resolution changes later.
        final String host = Util.resolveHostAddress( sipProxyURI.getHost() );
        return new Hop() {

            public String getHost() {

                return host;
            }

            public int getPort() {

                // The port comes from the URI when one is set. Otherwise it is 5061 for TLS and
                // 5060 for everything else, so a sips URI with no port resolves to 5061.
                int rc = ListeningPoint.PORT_5060;
                if ( sipProxyURI.getPort() > 0 ) {
                    rc = sipProxyURI.getPort();
                } else if ( getTransport().equals( ListeningPoint.TLS ) ) {
                    rc = ListeningPoint.PORT_5061;
                }
                return rc;
            }

            public String getTransport() {

                // The transport comes from the transport parameter when present, else TLS for sips
                // URIs, else UDP.
                String rc = ListeningPoint.UDP;
                if ( sipProxyURI.getTransportParam() != null ) {
                    rc = sipProxyURI.getTransportParam();
                } else if ( sipProxyURI.isSecure() ) {
                    rc = ListeningPoint.TLS;
                }
                return rc;
            }
        };
    }

    /**
     * This function is called whenever a request is received on any of the
     * SipProvider instances that we are registered as a SipListener for. Process
     * the request
     * 
     * @param evt
     *           - the request event
     */
    public void processRequest( final RequestEvent evt ) {

        // Requests are handled on msgExecutor, not the stack's thread. Blocking work such as media
        // negotiation or sending responses therefore does not stall the SIP listener.
        msgExecutor.submit( new Runnable() {
            public void run() {
                try {
                    SipProvider sipProvider = (SipProvider)evt.getSource();
                    Request request = evt.getRequest();
                    ServerTransaction tx = evt.getServerTransaction();
                    // Requests that arrive outside an existing transaction get a new server
                    // transaction so a response can be sent. An ACK gets no response and the
                    // stack makes no server transaction for it.
                    if ( tx == null && !request.getMethod().equals( Request.ACK ) ) {
                        tx = sipProvider.getNewServerTransaction( request );
                    }
                    Dialog dialog = getDialog( sipProvider, evt.getDialog(), request, tx );
                    processRequest( dialog, request, tx );
                } catch ( Throwable thrown ) {
                    LOGGER.logp( Level.SEVERE, CNAME, "processRequest", thrown.toString(), thrown );
                }
            }

        } );
    }

    /**
     * This function is called whenever a response is received on any of the
     * SipProvider instances that we are registered as a SipListener for.
     * 
     * @param evt
     *           - the response event
     */
    public void processResponse( ResponseEvent evt ) {

        SipProvider sipProvider = (SipProvider)evt.getSource();
        // The response and request are cloned before being handed to msgExecutor, so the worker
        // thread does not share objects with the stack while it keeps processing the transaction.
        final Response response = (Response)evt.getResponse().clone();
        ClientTransaction ctx = evt.getClientTransaction();
        // A response without a client transaction cannot be matched to a waiting sender and is
        // only logged.
        if ( ctx != null ) {
            final String branchId = ctx.getBranchId();
            final Request request = (Request)ctx.getRequest().clone();
            final Dialog dialog = getDialog( sipProvider, evt.getDialog(), request, ctx );
            msgExecutor.submit( new Runnable() {
                public void run() {
                    try {
                        processResponse( dialog, response, request, branchId );
                    } catch ( Throwable thrown ) {
                        LOGGER.logp( Level.SEVERE, CNAME, "processResponse", thrown.toString(), thrown );
                    }
                }
            } );
        } else if ( LOGGER.isLoggable( Level.FINE ) ) {
            LOGGER.logp( Level.FINE, CNAME, "processResponse", "client transaction should not be null for evt=" + evt + " sipProvider=" + sipProvider + " response=" + response );
        }
    }

    /**
     * This function is called whenever a request has been sent and has timed out.
     * 
     * @param evt
     *           - the time-out event
     */
    public void processTimeout( TimeoutEvent evt ) {

        try {
            Transaction tx = null;
            Dialog dialog = null;
            Request request = null;
            if ( evt.isServerTransaction() ) {
                tx = evt.getServerTransaction();
                if ( tx != null ) {
                    request = evt.getServerTransaction().getRequest();
                    dialog = ( (ServerTransaction)tx ).getDialog();
                }

            } else {
                tx = evt.getClientTransaction();
                if ( tx != null ) {
                    request = evt.getClientTransaction().getRequest();
                    dialog = ( (ClientTransaction)tx ).getDialog();
                }
            }
            if ( dialog != null ) {
                dialog.setApplicationData( (SipProvider)evt.getSource() );
            }
            if ( LOGGER.isLoggable( Level.FINE ) ) {
                LOGGER.logp( Level.FINE, CNAME, "processTimeout", "tid=" + tx + " request=" + LoggingUtil.getMessageAsString( request ) );
            }
            // Remove credentials before the request is logged and dispatched
            if ( request != null ) {
                // Credentials are removed before the timed-out request is logged and dispatched to
                // listeners.
                request.removeHeader( AuthorizationHeader.NAME );
                request.removeHeader( COOKIE_HEADER );
            }
            LOGGER.logp( Level.WARNING, CNAME, "processTimeout", NLS.bind( LogMessages.sip_timeout_event, tx, request ) );
            if ( request != null ) {
                dispatchPhoneEvent( request, 16 );
            } else {
                StringBuilder buffer = new StringBuilder( evt.toString() );
                buffer.append( ":timeout=" ).append( evt.getTimeout() );
                dispatch( new SoftphoneEvent( 16, "", "", "", evt.getSource().toString(), buffer.toString() ) );
            }
        } catch ( Throwable thrown ) {
            LOGGER.logp( Level.SEVERE, CNAME, "processTimeout", thrown.toString(), thrown );
        }
    }

    /**
     * Processes explicit dialog termination events.
     * 
     * @param evt
     *           - the dialog terminated event
     */
    public void processDialogTerminated( DialogTerminatedEvent evt ) {

        try {
            Dialog dialog = evt.getDialog();
            String callId = dialog.getCallId().getCallId();
            removeCall( callId );
            if ( LOGGER.isLoggable( Level.FINE ) ) {
                LOGGER.logp( Level.FINE, CNAME, "processDialogTerminated", "callId=" + callId );
            }
            // The call entry is removed before the dialog is deleted.
            dialog.delete();
        } catch ( Throwable thrown ) {
            LOGGER.logp( Level.SEVERE, CNAME, "processDialogTerminated", thrown.toString(), thrown );
        }
    }

    /**
     * Called when an error has occurred with the communications to another SIP
     * entity.
     * 
     * @param evt
     *           - the IO exception event
     */
    public void processIOException( final IOExceptionEvent evt ) {

        try {
            Object source = evt.getSource();
            SipProvider sipProvider = null;
            Dialog dialog = null;
            Object dialogData = null;
            Transaction tx = null;
            Object txData = null;
            Request request = null;
            String branchId = null;
            if ( source != null && source instanceof SipProvider ) {
                sipProvider = (SipProvider)source;
            } else if ( source != null && source instanceof Dialog ) {
                dialog = (Dialog)source;
                dialogData = dialog.getApplicationData();
            } else if ( source != null && source instanceof Transaction ) {
                tx = (Transaction)source;
                txData = tx.getApplicationData();
                dialog = tx.getDialog();
                dialogData = dialog != null ? dialog.getApplicationData() : null;
                request = tx.getRequest();
                branchId = tx.getBranchId();
                LOGGER.logp( Level.WARNING, CNAME, "processIOException", NLS.bind( LogMessages.warn_sip_ioexception_event, tx, request ) );
            }
            if ( LOGGER.isLoggable( Level.FINE ) ) {
                StringBuffer buffer = new StringBuffer();
                buffer.append( "evt=" ).append( evt );
                buffer.append( " source=" ).append( evt.getSource() );
                buffer.append( " host=" ).append( evt.getHost() );
                buffer.append( " port=" ).append( evt.getPort() );
                buffer.append( " transport=" ).append( evt.getTransport() );
                buffer.append( " provider=" ).append( sipProvider );
                buffer.append( " dialog=" ).append( dialog );
                buffer.append( " dialogData=" ).append( dialogData );
                buffer.append( " transaction=" ).append( tx );
                buffer.append( " transactionData=" ).append( txData );
                buffer.append( " request=" ).append( LoggingUtil.getMessageAsString( request ) );
                buffer.append( " branchId=" ).append( branchId );
                LOGGER.logp( Level.FINE, CNAME, "processIOException", buffer.toString() );
            }
            // Let the registrations for the failed host handle the error
            msgExecutor.submit( new Runnable() {
                public void run() {
                    try {
                        for ( int i = 0; i < registrations.size(); i++ ) {
                            Registration registration = registrations.get( i );
                            // Only registrations whose proxy resolves to the failed host are told
                            // about the IO error.
                            if ( getHop( registration.getProxyAddress() ).getHost().equals( evt.getHost() ) ) {
                                registration.processIOException();
                            }
                        }
                    } catch ( Throwable thrown ) {
                        LOGGER.logp( Level.SEVERE, CNAME, "processIOException", thrown.toString(), thrown );
                    }
                }

            } );
            if ( request != null ) {
                dispatchPhoneEvent( request, 17 );
            } else {
                StringBuilder buffer = new StringBuilder( evt.toString() );
                buffer.append( ':' ).append( evt.getHost() );
                buffer.append( ':' ).append( evt.getPort() );
                buffer.append( ":transport=" ).append( evt.getTransport() );
                dispatch( new SoftphoneEvent( 17, "", "", "", evt.getSource().toString(), buffer.toString() ) );
            }
        } catch ( Throwable thrown ) {
            LOGGER.logp( Level.SEVERE, CNAME, "processIOException", thrown.toString(), thrown );
        }
    }

    /**
     * Processes transaction terminated events.
     * 
     * @param evt
     *           - the transaction terminated event
     */
    public void processTransactionTerminated( TransactionTerminatedEvent evt ) {

        try {
            Transaction tx = null;
            Request request = null;
            Dialog dialog = null;
            if ( evt.isServerTransaction() ) {
                tx = evt.getServerTransaction();
                request = evt.getServerTransaction().getRequest();
                dialog = ( (ServerTransaction)tx ).getDialog();
            } else {
                tx = evt.getClientTransaction();
                request = evt.getClientTransaction().getRequest();
                dialog = ( (ClientTransaction)tx ).getDialog();
            }
            if ( dialog != null ) {
                dialog.setApplicationData( (SipProvider)evt.getSource() );
            }
            if ( LOGGER.isLoggable( Level.FINE ) ) {
                LOGGER.logp( Level.FINE, CNAME, "processTransactionTerminated", "callId=" + getCallId( request ) + " tid=" + tx + " transaction terminated request=" + LoggingUtil.getMessageAsString( request ) );
            }
        } catch ( Throwable t ) {
            LOGGER.logp( Level.SEVERE, CNAME, "processTransactionTerminated", t.toString(), t );
        }
    }

    /**
     * Receive and process media events
     * 
     * @param evt
     *           - the media event
     */
    public void mediaEventReceived( MediaEvent evt ) {

        try {
            if ( evt.getType() == 113 ) {
                String callId = evt.getCallId();
                Object data = evt.getData();
                // A Boolean in the event data decides whether video is advertised. Without it the
                // call's current video state is used.
                boolean advertiseVideo = ( data != null && data instanceof Boolean ) ? ( (Boolean)data ).booleanValue() : hasVideo( callId );
                executeReInvite( callId, new int[] { Response.OK, Response.REQUEST_PENDING }, advertiseVideo, true );

            } else if ( evt.getType() == 105 ) {
                String callId = evt.getCallId();
                VideoControl videoControl = new VideoControl();
                videoControl.sendKeyFrame( true );
                videoControl.sendVideoStream( true );
                sendRequest( callId, Request.INFO, videoControl.getXMLString(), TEXT_XML, null );
            }
            dispatch( evt );

        } catch ( Throwable t ) {
            LOGGER.logp( Level.SEVERE, CNAME, "mediaEventReceived", t.toString(), t );
        }
    }

    /**
     * Return the cumulative list of properties
     * 
     * @param callId
     * @return the list of properties
     */
    public Properties getProperties( String callId ) {

        Properties properties = (Properties)this.config.clone();
        if ( phoneListeners != null ) {
            // Return properties with the listener's properties
            for ( int i = 0; i < phoneListeners.size(); i++ ) {
                SoftphoneListener listener = phoneListeners.get( i );
                Properties listenerProperties = listener.getProperties( callId );
                if ( LOGGER.isLoggable( Level.FINEST ) ) {
                    LOGGER.logp( Level.FINEST, CNAME, "getProperties", "callId=" + callId + " listener=" + listener + " properties=" + LoggingUtil.getPropertiesAsString( listenerProperties ) );
                }
                if ( listenerProperties != null ) {
                    // Listener properties are merged into a copy of the configuration, so they
                    // apply to this call only.
                    properties.putAll( listenerProperties );
                }
            }
        }
        if ( LOGGER.isLoggable( Level.FINE ) ) {
            String propertiesDeltas = LoggingUtil.getPropertiesDeltasAsString( this.config, properties );
            if ( propertiesDeltas != null ) {
                LOGGER.logp( Level.FINE, CNAME, "getProperties", "callId=" + callId + " deltas=" + propertiesDeltas );
            }
        }
        return properties;
    }

    /**
     * Put the key-value pair inside the table. A {@link SoftphoneException} is
     * thrown if the call conflicts with an existing call.
     * 
     * @param callId
     *           - the call identifier
     * @param call
     *           - the call
     * @throws SoftphoneException
     *            - unable to add call
     * @throws MediaException
     *            - unable to release call
     */
    private void addCall( String callId, Object call ) throws SoftphoneException, MediaException {

        String errorMessage = null;
        synchronized ( calls ) {
            // Every stored call is checked against the new one under the calls lock. The first
            // conflict aborts the add, and the new call is stored only if no entry produced an
            // error message.
            boolean existingCall = calls.containsKey( callId );
            // Check if any other call exists
            Iterator iter = calls.keySet().iterator();
            while ( iter.hasNext() ) {
                String key = (String)iter.next();
                Object existingValue = calls.get( key );
                errorMessage = terminate( existingCall, callId, call, key, existingValue );
                if ( errorMessage != null ) {
                    break;
                }
            }
            if ( errorMessage == null ) {
                calls.put( callId, call );
            }
        }
        if ( errorMessage != null ) {
            throw new SoftphoneException( errorMessage );
        }
    }

    /**
     * Terminate the calls that have invalid active dialogs.
     * 
     * @param existingCall
     *           - true if the existing call-identifier matches the call identifier
     *           otherwise false
     * @param callId
     *           - the call identifier
     * @param call
     *           - the call object
     * @param key
     *           - the held key in the call table
     * @param value
     *           - the held value in the call table
     * @return an error message if the specified call identifier cannot be associated
     *         with the call, otherwise null
     * @throws MediaException
     */
    private String terminate( boolean existingCall, final String callId, Object call, final String key, Object value ) throws MediaException {

        String errorMessage = null;
        // A new call counts as established only when it is a Dialog in CONFIRMED state. Media is
        // checked by Call-ID through the media manager, for both the new call and the stored one.
        boolean callEstablished = call instanceof Dialog && ( (Dialog)call ).getState() == DialogState.CONFIRMED;
        boolean newCallHasMedia = mediaMgr.hasAudio( callId ) || mediaMgr.hasVideo( callId );
        boolean isTerminated = value instanceof Dialog && ( (Dialog)value ).getState() == DialogState.TERMINATED;
        boolean isEstablished = value instanceof Dialog && ( (Dialog)value ).getState() == DialogState.CONFIRMED;
        boolean hasMedia = mediaMgr.hasAudio( key ) || mediaMgr.hasVideo( key );

        if ( LOGGER.isLoggable( Level.FINE ) ) {
            StringBuffer buffer = new StringBuffer();
            buffer.append( "callId=" ).append( callId );
            buffer.append( " existingCall=" ).append( existingCall );
            buffer.append( " callEstablished=" ).append( callEstablished );
            buffer.append(" callActiveMedia=").append(newCallHasMedia);
            buffer.append( " key=" ).append( key );
            buffer.append( " value=" ).append( value );
            buffer.append( " isTerminated=" ).append( isTerminated );
            buffer.append( " isEstablished=" ).append( isEstablished );
            buffer.append( " hasActiveMedia=" ).append( hasMedia );
            LOGGER.logp( Level.FINE, CNAME, "terminate", buffer.toString() );
        }
        int rc = -1;
        String message = null;
        // A terminated stored call is removed asynchronously. removeCall also locks calls, and
        // this method runs while addCall holds that lock and is iterating the key set.
        if ( isTerminated ) {
            if ( LOGGER.isLoggable( Level.FINE ) ) {
                LOGGER.logp( Level.FINE, CNAME, "terminate", "removing terminated call key=" + key + " value=" + value );
            }
            msgExecutor.submit( new Runnable() {
                public void run() {
                    removeCall( key );
                }
            } );
        } else if ( !existingCall && !callId.equals( key ) && !isEstablished ) {
            // Multiple early state calls are not supported
            rc = Response.REQUEST_PENDING;
            message = "Request Pending";
            errorMessage = "unable to add call=" + callId + " due to existing call in progress=" + key;

        } else if ( !callId.equals( key ) && hasMedia && newCallHasMedia ) {
            // Multiple calls with active media are not supported
            message = Messages.unable_negotiate_media;
            rc = Response.TEMPORARILY_UNAVAILABLE;
            errorMessage = "unable to add call=" + callId + " due to active media located for call=" + key;
        }
        if ( rc != -1 ) {
            try {
                // Retry-After is given in seconds from the response timeout, for example 30000 ms
                // becomes 30.
                RetryAfterHeader retryHeader = SIPDispatcher.getHeaderFactory().createRetryAfterHeader( sipResponseTimeout / 1000 );
                // An incoming call still held as a ServerTransaction is refused with 480 and
                // Retry-After. Anything else is ended with a BYE that carries a Reason header.
                if ( call instanceof ServerTransaction ) {
                    ServerTransaction tx = (ServerTransaction)call;
                    Request request = tx.getRequest();
                    Response response = SIPDispatcher.getMessageFactory().createResponse( Response.TEMPORARILY_UNAVAILABLE, request );
                    response.addHeader( retryHeader );
                    sendResponse( response, tx );
                } else {
                    final List extraHeaders = new ArrayList( 2 );
                    if ( message != null ) {
                        extraHeaders.add( SIPDispatcher.getHeaderFactory().createReasonHeader( SIP_PROTOCOL, rc, message ) );
                    }
                    extraHeaders.add( retryHeader );
                    // Sent once addCall has released the calls lock, which sending the request
                    // takes on another thread. The call ended by the BYE is then forgotten.
                    msgExecutor.submit( new Runnable() {
                        public void run() {
                            try {
                                sendRequest( callId, Request.BYE, null, null, extraHeaders );
                            } catch ( Throwable t ) {
                                LOGGER.logp( Level.FINE, CNAME, "terminate", t.toString(), t );
                            } finally {
                                removeCall( callId );
                            }
                        }
                    } );
                }
            } catch ( Throwable t ) {
                LOGGER.logp( Level.FINE, CNAME, "terminate", t.toString(), t );
            }
        }
        return errorMessage;
    }
}
