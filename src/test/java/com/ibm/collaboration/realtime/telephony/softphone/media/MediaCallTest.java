/*
 * Places and receives real calls between the softphone and a SIP peer on the loopback address,
 * then inspects, through Engine, the sessions and channels the media manager built. A single
 * softphone, media manager and peer are created once and shared by every test. Each test makes or
 * takes one call and keeps its id in callId. The after-each hook disconnects that call, waits for
 * its session to go, and resets call properties, peer state and queued events so nothing carries
 * into the next test.
 */
package com.ibm.collaboration.realtime.telephony.softphone.media;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.collaboration.realtime.multimedia.ice.util.IceSessionAdapter;
import com.ibm.collaboration.realtime.multimedia.phonegrid.internal.gips.GIPSChannel;
import com.ibm.collaboration.realtime.telephony.media.MediaEvent;
import com.ibm.collaboration.realtime.telephony.softphone.SipPeer;
import com.ibm.collaboration.realtime.telephony.softphone.SoftphoneEvent;
import com.ibm.collaboration.realtime.telephony.softphone.SoftphoneListener;
import com.ibm.collaboration.realtime.telephony.softphone.preferences.Preferences;
import com.ibm.collaboration.realtime.telephony.softphone.sip.SIPSoftphone;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.sip.header.ExpiresHeader;
import javax.sip.message.Request;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Calls through SIPSoftphone with GIPSMediaManagerImpl as its media manager against a SIP peer on
 * 127.0.0.1; the engine stand-ins report what the media layer set up.
 */
class MediaCallTest {

    /**
     * The peer's answer to outgoing INVITEs offers audio on port 40000 with payload 0 plus
     * telephone-event on 101, so tests expect PCMU sent to port 40000. Hold tests splice a
     * direction attribute in after the "101\r\n" line.
     */
    private static final String PCMU_ANSWER = sdp( "m=audio 40000 RTP/AVP 0 101\r\na=rtpmap:101 telephone-event/8000\r\n" );

    private static SipPeer peer;
    private static int sipPort;
    private static SIPSoftphone softphone;
    private static GIPSMediaManagerImpl mgr;
    private static Properties config;
    /**
     * The listener hands this map to every call, so a test fills it before placing a call to set
     * per-call media options.
     */
    private static final Properties callProperties = new Properties();
    /**
     * The listener fills this queue from the SIP stack's threads and event() drains it; it is
     * cleared after each test so a stale event can't satisfy a later wait.
     */
    private static final BlockingQueue<SoftphoneEvent> events = new LinkedBlockingQueue<SoftphoneEvent>();
    /**
     * Set by call() or incoming(); a test that ends its call itself nulls it so hangUp skips the
     * disconnect.
     */
    private String callId;

    @BeforeAll
    static void start() throws Exception {
        peer = new SipPeer( "media-peer" );
        mgr = new GIPSMediaManagerImpl();
        config = Preferences.getPreferences().getProperties( null );
        config.setProperty( "javax.sip.STACK_NAME", "media-test" );
        config.setProperty( "sip.listening.address", "127.0.0.1" );
        // The port is kept so incoming() can address the softphone directly.
        sipPort = SipPeer.freePort();
        config.setProperty( "sip.listening.port", String.valueOf( sipPort ) );
        config.setProperty( "sip.listening.port.range", "10" );
        // Limits video to H264, the codec the peer answers with in startsVideoByReInvite.
        config.setProperty( "media.session.video.codecs", "H264" );
        // The manager object itself goes in, so put is used, since setProperty takes only strings.
        config.put( "media.manager", mgr );
        softphone = new SIPSoftphone();
        softphone.init( config );
        // Only phone events are queued, and getProperties returns the shared callProperties for
        // any call id.
        softphone.addSoftphoneListener( new SoftphoneListener() {
            public void phoneStatusReceived( String status ) {
            }

            public void phoneEventReceived( SoftphoneEvent evt ) {
                events.add( evt );
            }

            public void mediaEventReceived( MediaEvent evt ) {
            }

            public Properties getProperties( String callId ) {
                return callProperties;
            }

            public Object getProperty( String callId, String key ) {
                return null;
            }
        } );
    }

    @AfterAll
    static void stop() throws Exception {
        softphone.uninit();
        peer.stop();
    }

    @AfterEach
    void hangUp() throws Exception {
        if ( callId != null ) {
            softphone.disconnect( callId );
            // Waiting for the manager to drop the session keeps it from showing up in the next
            // test.
            waitFor( () -> mgr.getSession( callId ) == null );
        }
        // Removes from the shared config every key a test set as a call property, then empties the
        // map.
        config.keySet().removeAll( callProperties.keySet() );
        callProperties.clear();
        peer.clear();
        events.clear();
    }

    /**
     * Polls up to 100 times, 50 ms apart (about 5 s), and returns either way; callers assert
     * afterwards, so a timeout surfaces as that assertion failing.
     */
    private static void waitFor( Callable<Boolean> condition ) throws Exception {
        for ( int i = 0; i < 100 && !condition.call(); i++ ) {
            Thread.sleep( 50 );
        }
    }

    /**
     * Prefixes the session-level lines (version, origin, session name, loopback connection, time)
     * to the given media section.
     */
    private static String sdp( String media ) {
        return "v=0\r\no=bob 1 1 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\n" + media;
    }

    private static String body( Request request ) {
        return new String( request.getRawContent() );
    }

    private GIPSChannel audio() throws Exception {
        return Engine.audio( mgr, callId );
    }

    /**
     * Skips events of other types; each poll waits up to 10 s, so an AssertionError comes only
     * once a poll times out, and unrelated events lengthen the total wait.
     */
    private SoftphoneEvent event( int type ) throws Exception {
        for ( SoftphoneEvent evt; ( evt = events.poll( 10, TimeUnit.SECONDS ) ) != null; ) {
            if ( evt.getType() == type ) {
                return evt;
            }
        }
        throw new AssertionError( "no event " + type );
    }

    private void call() throws Exception {
        // The answer is set before connect, since the peer may answer the INVITE at once; nanoTime
        // gives each test's call a distinct id.
        peer.answer = PCMU_ANSWER;
        callId = "call-" + System.nanoTime();
        softphone.connect( callId, "sip:bob@127.0.0.1:" + peer.port, null, "sip:alice@127.0.0.1" );
    }

    private void incoming( String offer ) throws Exception {
        // The peer's INVITE returns the call id, and the softphone's 180 is then expected before
        // the test answers or declines.
        callId = peer.invite( "sip:alice@127.0.0.1:" + sipPort, offer );
        peer.response( 180 );
    }

    @Test
    void registersAndUnregisters() throws Exception {
        String proxy = "sip:alice@127.0.0.1:" + peer.port;
        softphone.registerProxy( "alice", null, null, proxy, "sip:127.0.0.1:" + peer.port, 600, 0, null, null, null );
        assertEquals( 600, ( (ExpiresHeader)peer.request( Request.REGISTER ).getHeader( "Expires" ) ).getExpires() );
        assertEquals( 14, event( 14 ).getType() );
        // Registering again with expiry 0 unregisters, and the resulting event carries the proxy
        // URI as its local party.
        softphone.registerProxy( "alice", null, null, proxy, "sip:127.0.0.1:" + peer.port, 0, 0, null, null, null );
        assertEquals( proxy, event( 15 ).getLocalParty() );
    }

    @Test
    void outgoingCallOffersTheCodecsAndStartsTheAnsweredOne() throws Exception {
        call();
        String offer = body( peer.request( Request.INVITE ) );
        // The offered port must equal the session's local RTP port, and the payload list must run
        // 96–100, 0, 8, 101, 13 in that order.
        assertTrue( offer.contains( "m=audio " + mgr.getSession( callId ).getAudioRTPSocketAddress().getPort() + " RTP/AVP 96 97 98 99 100 0 8 101 13\r\n" ), offer );
        assertTrue( offer.contains( "a=rtpmap:98 G7221/16000\r\na=fmtp:98 bitrate=32000\r\n" ), offer );
        // The answer kept only 0 and 101, so the channel sends PCMU to the answer's port 40000.
        GIPSChannel channel = audio();
        assertEquals( "PCMU", channel.getSendCodec().getName() );
        assertEquals( 40000, channel.getSendPort() );
        assertTrue( channel.isSending() && channel.isPlaying() );
        assertTrue( softphone.hasAudio( callId ) && softphone.hasDTMF( callId ) );
    }

    @Test
    void incomingCallIsAnsweredWithTheMatchingCodec() throws Exception {
        // The offer is 18, 8, 100; 18 is not among the codecs the softphone offers, so the answer
        // keeps 8 and the offer's own telephone-event number 100.
        incoming( sdp( "m=audio 40002 RTP/AVP 18 8 100\r\na=rtpmap:100 telephone-event/8000\r\n" ) );
        softphone.answer( callId );
        String answer = new String( peer.response( 200 ).getRawContent() );
        assertTrue( answer.contains( " RTP/AVP 8 100\r\n" ) && answer.contains( "a=sendrecv" ), answer );
        assertEquals( 8, audio().getSendCodec().getPayloadType() );
        assertEquals( "PCMA", audio().getReceiveCodec().getName() );
    }

    @Test
    void incomingCallIsDeclined() throws Exception {
        incoming( sdp( "m=audio 40004 RTP/AVP 0\r\n" ) );
        softphone.decline( callId );
        peer.response( 603 );
        // Declining leaves no media session behind.
        assertNull( mgr.getSession( callId ) );
    }

    @Test
    void noCommonCodecGives488() throws Exception {
        // The only codec offered is G729 on 18, which the softphone doesn't offer, so answering
        // yields 488 and no audio.
        incoming( sdp( "m=audio 40006 RTP/AVP 18\r\na=rtpmap:18 G729/8000\r\n" ) );
        softphone.answer( callId );
        peer.response( 488 );
        assertFalse( mgr.hasAudio( callId ) );
    }

    @Test
    void holdAndResumeByReInvite() throws Exception {
        call();
        peer.clear();
        // The peer answers the hold re-INVITE with recvonly, mirroring the sendonly offer the
        // softphone is expected to send.
        peer.answer = PCMU_ANSWER.replace( "101\r\n", "101\r\na=recvonly\r\n" );
        softphone.pause( callId, true );
        assertTrue( body( peer.request( Request.INVITE ) ).contains( "a=sendonly" ) );
        // The ACK completes the hold exchange before hold state is checked; clearing the peer
        // leaves only the resume INVITE for the next request().
        peer.request( Request.ACK );
        peer.clear();
        assertTrue( audio().isOnHold() );
        peer.answer = PCMU_ANSWER;
        softphone.pause( callId, false );
        assertTrue( body( peer.request( Request.INVITE ) ).contains( "a=sendrecv" ) );
        assertFalse( audio().isOnHold() );
        // Playout can restart after the resume answer is handled, so the test waits for it before
        // asserting.
        waitFor( () -> audio().isPlaying() );
        assertTrue( audio().isSending() && audio().isPlaying() );
    }

    @Test
    void remoteHoldOfferPausesTheStream() throws Exception {
        call();
        // A re-INVITE from the peer with sendonly must be answered recvonly, stop the local send
        // and keep playout running.
        peer.send( Request.INVITE, PCMU_ANSWER.replace( "101\r\n", "101\r\na=sendonly\r\n" ) );
        assertTrue( new String( peer.response( 200 ).getRawContent() ).contains( "a=recvonly" ) );
        assertFalse( audio().isSending() );
        assertTrue( audio().isPlaying() );
    }

    @Test
    void sendsDTMF() throws Exception {
        call();
        softphone.sendDTMF( callId, 5 );
        // Digit 5 shows up in the channel's sent tones as 5.
        assertEquals( List.of( 5 ), audio().getSentTones() );
    }

    @Test
    void startsVideoByReInvite() throws Exception {
        call();
        peer.clear();
        // The answer adds a video section with payload 126, H264, and profile-level-id 42e01f.
        peer.answer = PCMU_ANSWER + "m=video 40010 RTP/AVP 126\r\na=rtpmap:126 H264/90000\r\na=fmtp:126 profile-level-id=42e01f;packetization-mode=1\r\n";
        assertTrue( softphone.startVideo( callId, null, null ) );
        assertTrue( body( peer.request( Request.INVITE ) ).contains( "\r\nm=video " ) );
        assertTrue( Engine.video( mgr, callId ).isStarted() );
        // The last byte of profile-level-id, 0x1f, is 31 decimal, the level expected on the
        // session's video URI.
        assertEquals( "31", SessionDescription.getParameter( mgr.getSession( callId ).getVideoURI(), "level" ) );
    }

    @Test
    void byeReleasesTheSession() throws Exception {
        call();
        // The channel is taken before the BYE, because once the session is dropped Engine.audio
        // can no longer find it.
        GIPSChannel channel = audio();
        peer.send( Request.BYE, null );
        peer.response( 200 );
        waitFor( () -> mgr.getSession( callId ) == null && channel.isTerminated() );
        assertNull( mgr.getSession( callId ) );
        assertTrue( channel.isTerminated() );
        // The call has already ended, so hangUp must not disconnect it.
        callId = null;
    }

    @Test
    void iceSessionGetsTheTurnServer() throws Exception {
        // The listener's getProperties carries these to the manager, so they must be set before
        // call().
        callProperties.setProperty( "media.session.ice.enabled", "true" );
        callProperties.setProperty( "media.session.turn.udp.host", "127.0.0.1" );
        callProperties.setProperty( "media.session.turn.udp.port", "3478" );
        call();
        IceSessionAdapter adapter = (IceSessionAdapter)mgr.getSession( callId ).get( GIPSMediaManagerImpl.MEDIA_SESSION_ICE_ADAPTER );
        assertEquals( new InetSocketAddress( "127.0.0.1", 3478 ), adapter.getTurnServer() );
    }
}
