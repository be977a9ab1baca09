/*
 * Runs the softphone's SIP service provider end to end: the Activator is started and the host is
 * logged in with settings that point at a SipPeer on loopback, which acts as registrar, proxy and
 * the far phone. Each test drives the provider and then waits on two sides: on the peer for the
 * SIP request or response it expects, and on the host's event queue for the call events. The peer,
 * activator, host and settings are static and shared by all tests, so hangUp ends any live call
 * and clears both queues after each one. The two tests with @Order run after every unannotated
 * test, and the very last one stops the plug-in.
 */
package com.ibm.collaboration.realtime.telephony.softphone.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.collaboration.realtime.host.SoftphoneHost;
import com.ibm.collaboration.realtime.multimedia.phonegrid.internal.gips.GIPSChannel;
import com.ibm.collaboration.realtime.multimedia.video.gips.GIPSVideoChannel;
import com.ibm.collaboration.realtime.telephony.Address;
import com.ibm.collaboration.realtime.telephony.CallOptions;
import com.ibm.collaboration.realtime.telephony.CallRecordingOptions;
import com.ibm.collaboration.realtime.telephony.event.CallEvent;
import com.ibm.collaboration.realtime.telephony.exception.InactiveCallException;
import com.ibm.collaboration.realtime.telephony.exception.TelephonyServiceException;
import com.ibm.collaboration.realtime.telephony.internal.service.CallId;
import com.ibm.collaboration.realtime.telephony.softphone.Activator;
import com.ibm.collaboration.realtime.telephony.softphone.SipPeer;
import com.ibm.collaboration.realtime.telephony.softphone.media.Engine;
import com.ibm.collaboration.realtime.telephony.softphone.media.MediaManager;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Collections;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ExpiresHeader;
import javax.sip.message.Request;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The jobs of the SIP call service provider, through the providers the Activator joins and the host
 * example's login, against a SIP peer on 127.0.0.1 that is registrar and far phone.
 */
@TestMethodOrder( MethodOrderer.OrderAnnotation.class )
class SIPSoftphoneServiceProviderTest {

    /**
     * Session description the peer answers calls with and offers incoming calls with: audio on
     * port 40000 with payload 0 first and 101 mapped to telephone-event, so the softphone should
     * settle on PCMU.
     */
    private static final String SDP = "v=0\r\no=bob 1 1 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\nm=audio 40000 RTP/AVP 0 101\r\n"
            + "a=rtpmap:101 telephone-event/8000\r\n";

    private static SipPeer peer;
    private static Activator activator;
    private static SoftphoneHost host;
    /**
     * Later tests change these settings (register expiry, outbound proxy), and each new login
     * reads them as they stand then.
     */
    private static Properties settings = new Properties();
    /**
     * Free port taken before the plug-in starts; the last test binds it again to show that stop
     * released it.
     */
    private static int sipPort;
    /**
     * The current test's call, set by startCall; hangUp ends it if the provider still knows it.
     */
    private CallId call;

    @BeforeAll
    static void start() throws Throwable {
        peer = new SipPeer( "service-peer" );
        peer.answer = SDP;
        sipPort = SipPeer.freePort();
        settings.setProperty( "community.id", "c1" );
        settings.setProperty( "community.host", "127.0.0.1" );
        settings.setProperty( "community.key", "secret" );
        settings.setProperty( "user.id", "alice" );
        settings.setProperty( "sip.user.name", "sip:alice@127.0.0.1" );
        settings.setProperty( "sip.proxy.address", "sip:127.0.0.1:" + peer.port );
        settings.setProperty( "sip.listening.port", String.valueOf( sipPort ) );
        settings.setProperty( "sip.validate.message.path", "true" ); // the peer is the proxy
        startAndLogIn();
    }

    /** Starts the plug-in as the host does and logs the settings' community in. */
    private static void startAndLogIn() throws Throwable {
        activator = new Activator();
        // The host is registered as a listener before login, so the serviceAvailable that login
        // causes is not missed.
        activator.start( null );
        host = new SoftphoneHost( settings );
        provider().addListener( host );
        host.login();
        // Blocks until the REGISTER sent by login reaches the peer, and only then waits for the
        // availability event.
        peer.request( Request.REGISTER );
        event( "serviceAvailable" );
    }

    @AfterAll
    static void stop() {
        peer.stop();
    }

    @AfterEach
    void hangUp() throws Exception {
        // The test may already have ended the call, and endCall on an unknown id throws
        // InactiveCallException (see unknownCallIsRefused), so it is only ended while the provider
        // still holds it.
        if ( call != null && provider().getCallId( call.getId() ) != null ) {
            provider().endCall( call );
            event( "callTerminated" );
        }
        // Injected failure statuses, queued peer messages and leftover events are dropped so none
        // of them leak into the next test.
        peer.statuses.clear();
        peer.clear();
        host.events.clear();
    }

    private static SIPSoftphoneServiceProvider provider() {
        return Activator.getSIPSoftphoneServiceProvider();
    }

    /** Waits for events of all the types, in any order (the softphone dispatches on a pool); returns the last. */
    private static CallEvent event( String... types ) throws Exception {
        // Events of types not asked for are skipped, and duplicates of a type already seen are
        // ignored; for example, event("callReady", "callProperties") returns whichever of the two
        // arrives second.
        java.util.Set<String> missing = new java.util.HashSet<String>( java.util.Arrays.asList( types ) );
        // The 10-second timeout applies to each poll, so the wait only fails after 10 seconds with
        // no event at all.
        for ( CallEvent evt; ( evt = host.events.poll( 10, TimeUnit.SECONDS ) ) != null; ) {
            if ( missing.remove( evt.getEventType() ) && missing.isEmpty() ) {
                return evt;
            }
        }
        throw new AssertionError( "no event " + missing );
    }

    private static String body( Request request ) {
        return new String( request.getRawContent() );
    }

    private CallId startCall() throws Exception {
        // The community c1 matches community.id, and the target is bob at the peer's port, so the
        // INVITE goes to the peer; the result is also stored in call so that hangUp cleans it up.
        return call = provider().startCall( Collections.singletonList( new Address( "c1", "bob", "sip:bob@127.0.0.1:" + peer.port ) ), new CallOptions( new Properties() ) );
    }

    /** Places a call and waits for its negotiated media. */
    private void call() throws Exception {
        startCall();
        event( "callReady", "callProperties" );
    }

    private String incoming() throws Exception {
        // The peer invites the softphone at its listening port, and the softphone's 180 Ringing is
        // awaited before the callAlerting event, whose call id must be the SIP Call-ID.
        String callId = peer.invite( "sip:alice@127.0.0.1:" + sipPort, SDP );
        peer.response( 180 );
        assertEquals( callId, event( "callAlerting" ).getCallId() );
        return callId;
    }

    @Test
    void registersOnLoginAndUnregistersOnLogout() throws Throwable {
        host.execute( "logout" );
        event( "serviceUnavailable" );
        host.login();
        // With sip.register.expires unset, the REGISTER must ask for 300 seconds.
        assertEquals( 300, ( (ExpiresHeader)peer.request( Request.REGISTER ).getHeader( ExpiresHeader.NAME ) ).getExpires() );
        event( "serviceAvailable" );
    }

    @Test
    void outgoingCallConnectsOnTheEngineAndHangsUp() throws Exception {
        call();
        assertTrue( body( peer.request( Request.INVITE ) ).contains( "m=audio " ) );
        GIPSChannel channel = Engine.audio( Activator.getMediaEngine(), call.getId() );
        // PCMU is chosen because the peer's answer lists payload 0 first.
        assertEquals( "PCMU", channel.getSendCodec().getName() );
        assertTrue( channel.isSending() );
        assertTrue( provider().isCapabilitySupported( "audio", call ) );
        provider().endCall( call );
        // endCall must send a BYE, and after it the provider no longer knows the call id.
        peer.request( Request.BYE );
        event( "callTerminated" );
        assertNull( provider().getCallId( call.getId() ) );
    }

    @Test
    void callOptionsHoldForTheirCallOnly() throws Exception {
        Properties options = new Properties();
        options.setProperty( "media.session.audio.codecs", "PCMU telephone-event" );
        call = provider().startCall( Collections.singletonList( new Address( "c1", "bob", "sip:bob@127.0.0.1:" + peer.port ) ), new CallOptions( options ) );
        event( "callReady", "callProperties" );
        String offer = body( peer.request( Request.INVITE ) );
        // Options that restrict the codecs to PCMU and telephone-event give an offer of payloads 0
        // and 96, where telephone-event uses 96 instead of 101.
        assertTrue( offer.contains( "RTP/AVP 0 96\r\n" ), offer );
        // The first call is ended here so the second one starts with default options; its offer of
        // 0 8 101 shows the first call's options did not carry over.
        hangUp();
        call();
        assertTrue( body( peer.request( Request.INVITE ) ).contains( " 0 8 101 " ) );
    }

    @Test
    void failedCallEndsWithAnError() throws Exception {
        // The peer rejects the INVITE with 486 Busy, and the provider must report a
        // callServiceError for this call and then forget it.
        peer.statuses.put( Request.INVITE, 486 );
        startCall();
        assertEquals( call.getId(), event( "callServiceError" ).getCallId() );
        assertNull( provider().getCallId( call.getId() ) );
    }

    @Test
    void incomingCallIsAnsweredOrDeclined() throws Exception {
        String callId = incoming();
        call = provider().connectIncomingCall( callId, new CallOptions( new Properties() ) );
        // The 200 OK that answers the peer's offer must also carry payloads 0 and 101.
        assertTrue( new String( peer.response( 200 ).getRawContent() ).contains( "RTP/AVP 0 101" ) );
        event( "callReady" );
        assertTrue( Engine.audio( Activator.getMediaEngine(), callId ).isSending() );
        hangUp();

        callId = incoming();
        provider().rejectIncomingCall( callId );
        // Rejecting the call must send a 603 Decline and drop the call id.
        peer.response( 603 );
        assertNull( provider().getCallId( callId ) );
    }

    @Test
    void answeredSecondCallWithMediaIsEndedAndTheFirstGoesOn() throws Exception {
        call();
        // The first call stays in call, so hangUp ends it once the second call has been handled.
        String callId = incoming();
        provider().connectIncomingCall( callId, new CallOptions( new Properties() ) );
        // Answering while a call with media is up ends the new call with a BYE on its own Call-ID
        // and a Reason header carrying 480, while the first call stays known.
        Request bye = peer.request( Request.BYE );
        assertEquals( callId, ( (CallIdHeader)bye.getHeader( CallIdHeader.NAME ) ).getCallId() );
        assertTrue( bye.getHeader( "Reason" ).toString().contains( "480" ) );
        assertNotNull( provider().getCallId( call.getId() ) );
    }

    @Test
    void ringingCallCancelledByThePeerGets487AndEnds() throws Exception {
        String callId = incoming();
        peer.clear(); // a late 200 of an earlier test's BYE
        // The peer cancels while ringing; the softphone must answer the CANCEL with 200 and the
        // INVITE with 487, in that order, and then end the call.
        peer.cancel();
        assertEquals( Request.CANCEL, ( (CSeqHeader)peer.response( 200 ).getHeader( CSeqHeader.NAME ) ).getMethod() );
        assertEquals( Request.INVITE, ( (CSeqHeader)peer.response( 487 ).getHeader( CSeqHeader.NAME ) ).getMethod() );
        assertEquals( callId, event( "callTerminated" ).getCallId() );
        assertNull( provider().getCallId( callId ) );
        // A new outgoing call after the cancel shows the provider is still usable; it also sets
        // call so hangUp ends it.
        call();
    }

    @Test
    void remoteByeEndsTheCall() throws Exception {
        String callId = incoming();
        call = provider().connectIncomingCall( callId, new CallOptions( new Properties() ) );
        event( "callReady" );
        peer.send( Request.BYE, null );
        assertEquals( callId, event( "callTerminated" ).getCallId() );
        assertNull( provider().getCallId( callId ) );
    }

    @Test
    void holdMuteDtmfAndRecordingReachTheEngine() throws Exception {
        call();
        GIPSChannel channel = Engine.audio( Activator.getMediaEngine(), call.getId() );
        // The original INVITE is cleared from the peer's queue so that the next INVITE awaited is
        // the hold re-INVITE.
        peer.clear();
        provider().pauseCall( call );
        assertTrue( body( peer.request( Request.INVITE ) ).contains( "a=sendonly" ) );
        assertTrue( channel.isOnHold() );
        // Resume waits until the hold re-INVITE's ACK has reached the peer.
        peer.request( Request.ACK );
        provider().resumeCall( call );
        assertTrue( body( peer.request( Request.INVITE ) ).contains( "a=sendrecv" ) );
        // The channel is looked up again after resume so that the checks see the engine's current
        // channel for the call.
        channel = Engine.audio( Activator.getMediaEngine(), call.getId() );
        assertFalse( channel.isOnHold() );
        provider().muteParticipant( call, null );
        assertTrue( channel.isMuted() );
        provider().unmuteParticipant( call, null );
        assertFalse( channel.isMuted() );
        provider().sendDtmfDigits( call, "1*#" );
        // The digits 1, * and # arrive as tone events 1, 10 and 11, and a character outside the
        // DTMF set such as x is refused with TelephonyServiceException.
        assertEquals( java.util.Arrays.asList( 1, 10, 11 ), channel.getSentTones() );
        assertThrows( TelephonyServiceException.class, () -> provider().sendDtmfDigits( call, "x" ) );
        provider().startRecording( call, new CallRecordingOptions( "call.wav", null, false ) );
        assertEquals( "call.wav", channel.getRecordingTarget() );
        provider().stopRecording( call );
        assertNull( channel.getRecordingTarget() );
    }

    @Test
    void messagesAreSentAndReceivedAsEvents() throws Throwable {
        call();
        provider().message( call, "hello", "text/plain" );
        assertEquals( "hello", body( peer.request( Request.MESSAGE ) ) );
        provider().info( call, "<x/>", "text/xml" );
        assertEquals( "<x/>", body( peer.request( Request.INFO ) ) );
        peer.send( Request.MESSAGE, "text/plain", "hi there" );
        // The MESSAGE body from the peer comes back as the callMessage event's provider data,
        // which ends with the text.
        assertTrue( event( "callMessage" ).getProviderData().toString().endsWith( "hi there" ) );
    }

    @Test
    void videoStartsAndStopsByReInvite() throws Exception {
        call();
        // The queue is cleared so that the INVITE awaited next is the video re-INVITE.
        peer.clear();
        // The peer's next answer adds an H264 video line with payload 126.
        peer.answer = SDP + "m=video 40010 RTP/AVP 126\r\na=rtpmap:126 H264/90000\r\na=fmtp:126 profile-level-id=42e01f;packetization-mode=1\r\n";
        provider().startVideo( call, null, null );
        assertTrue( body( peer.request( Request.INVITE ) ).contains( "m=video " ) );
        assertTrue( Engine.video( Activator.getMediaEngine(), call.getId() ).isStarted() );
        assertTrue( provider().isCapabilitySupported( "video", call ) );
        // The key-frame request in this INFO is handled asynchronously, so the loop polls for up
        // to 40 × 50 ms = 2 seconds.
        peer.send( Request.INFO, "text/xml", "<videoControl sendVideoStream=\"true\" sendKeyFrame=\"true\"/>" );
        GIPSVideoChannel video = Engine.video( Activator.getMediaEngine(), call.getId() );
        for ( int i = 0; i < 40 && video.getKeyFramesSent() == 0; i++ ) {
            Thread.sleep( 50 );
        }
        assertEquals( 1, video.getKeyFramesSent() );
        // The answer goes back to audio only, so the stop re-INVITE is answered without video and
        // later tests get the plain answer.
        peer.answer = SDP;
        provider().stopVideo( call );
        // Stopping video re-offers the video line as recvonly, after which the video channel is
        // gone or no longer started.
        assertTrue( body( peer.request( Request.INVITE ) ).contains( "a=recvonly" ) );
        video = Engine.video( Activator.getMediaEngine(), call.getId() );
        assertTrue( video == null || !video.isStarted() );
    }

    @Test
    void engineQueriesGoThroughTheDeviceController() throws Exception {
        assertTrue( provider().getVoiceChatDeviceController().getSupportedAudioCodecs().contains( "PCMU" ) );
        assertFalse( provider().getVideoChatDeviceController().getSupportedResolutions().isEmpty() );
        // The first element of the H264 parameters is payload 126, the same number the peer's
        // video answer uses.
        assertEquals( 126, provider().getVideoChatDeviceController().getVideoParameters( "H264", null, -1 )[0] );
    }

    @Test
    void summaryListsTheRegistrationAndTheCall() throws Exception {
        call();
        StringWriter summary = new StringWriter();
        provider().writeSummary( new PrintWriter( summary ) );
        // The summary text is passed as the failure message so a failed check shows what was
        // written.
        assertTrue( summary.toString().contains( "proxyAddress=sip:127.0.0.1:" + peer.port ), summary.toString() );
        assertTrue( summary.toString().contains( "callId=" + call.getId() ), summary.toString() );
    }

    @Test
    void failedRefreshIsRetriedAfterRetryAfter() throws Throwable {
        host.execute( "logout" );
        event( "serviceUnavailable" );
        // A 2-second expiry makes refreshes come quickly enough to test.
        settings.setProperty( "sip.register.expires", "2" );
        host.login();
        event( "serviceAvailable" );
        peer.retryAfter = 0;
        // With Retry-After 0 and the next REGISTER refused with 503, the refresh fails and the
        // service goes unavailable.
        peer.statuses.put( Request.REGISTER, 503 );
        event( "serviceUnavailable" );
        long failed = System.nanoTime();
        event( "serviceAvailable" );
        // Availability must return within one second of the failure.
        assertTrue( System.nanoTime() - failed < 1000000000L, "retried only by the refresh" );
        // Logging out and in again without the short expiry brings back the default registration
        // for later tests.
        settings.remove( "sip.register.expires" );
        host.execute( "logout" );
        event( "serviceUnavailable" );
        host.login();
        event( "serviceAvailable" );
    }

    @Test
    void ringingCallIsCancelled() throws Exception {
        // The peer answers the INVITE only with 180, so the call stays ringing until it is ended.
        peer.statuses.put( Request.INVITE, 180 );
        startCall();
        peer.request( Request.INVITE );
        Thread.sleep( 300 ); // for the 180 to arrive
        provider().endCall( call );
        // Ending a call that is still ringing must send a CANCEL rather than a BYE.
        peer.request( Request.CANCEL );
        assertEquals( call.getId(), event( "callTerminated" ).getCallId() );
        assertNull( provider().getCallId( call.getId() ) );
        Thread.sleep( 300 ); // for the INVITE's 487, which ends the softphone's call, before the next test calls
    }

    @Test
    void unknownCallIsRefused() {
        // An id the provider never issued is refused with InactiveCallException.
        assertThrows( InactiveCallException.class, () -> provider().endCall( new CallId( "unknown" ) ) );
    }

    @Test
    @Order( Integer.MAX_VALUE - 1 )
    void registersThroughAnOutboundProxyGivenWithItsTransport() throws Throwable {
        // The plug-in is stopped so that it restarts with the outbound-proxy settings.
        activator.stop( null );
        settings.setProperty( "javax.sip.STACK_NAME", "outbound-proxy" ); // the factory keeps a stack by its name
        // The outbound proxy is the peer, given as host:port/transport.
        settings.setProperty( "javax.sip.OUTBOUND_PROXY", "127.0.0.1:" + peer.port + "/UDP" );
        // The proxy address is changed to a free port with no listener, so the REGISTER that
        // startAndLogIn awaits can only reach the peer through the outbound proxy.
        settings.setProperty( "sip.proxy.address", "sip:127.0.0.1:" + SipPeer.freePort() );
        startAndLogIn();
    }

    @Test
    @Order( Integer.MAX_VALUE )
    void stopUnregistersAndReleasesThePlugin() throws Exception {
        assertTrue( Activator.getMediaEngine() instanceof MediaManager );
        assertNotNull( Activator.getDefault().getVersion() );
        activator.stop( null );
        // This bind succeeds only if stop released the softphone's SIP socket; otherwise it
        // throws.
        new DatagramSocket( sipPort, InetAddress.getByName( "127.0.0.1" ) ).close();
        assertNull( Activator.getSIPSoftphoneServiceProvider() );
    }
}
