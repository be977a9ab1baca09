/*
 * Drives the conference provider end to end. The host logs in one community, c1, whose proxy is a
 * SipPeer playing the conference service, and host text commands start, join, accept, mute, pause,
 * leave and end calls. The service reaches the softphone in two ways: INVITEs whose request URI
 * carries a placeid, and MESSAGEs of properties XML sent over a raw UDP socket, either conference
 * properties for a place or a TelephonyInvite. Host, activator and service are shared; after each
 * test endCall ends any conference, turns trunking off and empties the peer and event queue.
 */
package com.ibm.collaboration.realtime.telephony.softphone.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.collaboration.realtime.host.SoftphoneHost;
import com.ibm.collaboration.realtime.im.community.Community;
import com.ibm.collaboration.realtime.im.community.CommunityUtil;
import com.ibm.collaboration.realtime.multimedia.phonegrid.internal.gips.GIPSChannel;
import com.ibm.collaboration.realtime.telephony.CallOptions;
import com.ibm.collaboration.realtime.telephony.event.CallEvent;
import com.ibm.collaboration.realtime.telephony.event.ServiceEvent;
import com.ibm.collaboration.realtime.telephony.internal.service.CallId;
import com.ibm.collaboration.realtime.telephony.softphone.Activator;
import com.ibm.collaboration.realtime.telephony.softphone.SipPeer;
import com.ibm.collaboration.realtime.telephony.softphone.media.Engine;
import com.ibm.collaboration.realtime.telephony.softphone.util.ServiceUtil;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.sip.header.ToHeader;
import javax.sip.message.Request;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Conference calls through the conference provider the Activator joins, logged in by the host
 * example, against a SIP peer on 127.0.0.1 that plays the conference service: registrar, the SIP
 * legs carrying their placeid, and the MESSAGEs of call properties and invitations.
 */
class ConferenceCallTest {

    /**
     * Serves as both the service's answer and its offer: audio payload 0 plus telephone-event on
     * 101.
     */
    private static final String SDP = "v=0\r\no=conf 1 1 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\nm=audio 40000 RTP/AVP 0 101\r\n"
            + "a=rtpmap:101 telephone-event/8000\r\n";
    private static final String TRUNKING = "av.allowSIPTrunking";

    private static SipPeer service;
    private static Activator activator;
    private static SoftphoneHost host;
    private static int sipPort;

    @BeforeAll
    static void start() throws Throwable {
        // The invitations name the community by host, so the host has only this test's community.
        for ( Object community : CommunityUtil.getAllCommunities() ) {
            CommunityUtil.removeCommunity( ( (Community)community ).getId() );
        }
        service = new SipPeer( "conference-service" );
        service.answer = SDP;
        sipPort = SipPeer.freePort();
        Properties settings = new Properties();
        settings.setProperty( "community.id", "c1" );
        settings.setProperty( "community.host", "127.0.0.1" );
        settings.setProperty( "user.id", "alice" );
        // The phone number here is what the trunking REGISTER's To header is checked for.
        settings.setProperty( "user.phone", "sip:5551234@127.0.0.1" );
        settings.setProperty( "sip.proxy.address", "sip:127.0.0.1:" + service.port );
        settings.setProperty( "sip.listening.port", String.valueOf( sipPort ) );
        activator = new Activator();
        activator.start( null );
        host = new SoftphoneHost( settings );
        host.login();
        // Setup fails within 10 s unless the login makes the service available.
        event( "serviceAvailable", null );
    }

    @AfterAll
    static void stop() throws Exception {
        activator.stop( null );
        service.stop();
    }

    @AfterEach
    void endCall() throws Throwable {
        if ( host.getConference() != null ) {
            host.execute( "conf end" );
        }
        // Runs before the queues are cleared, so any events or requests caused by turning trunking
        // off are discarded too.
        policy( TRUNKING, false );
        service.clear();
        host.events.clear();
    }

    private static CallEvent event( String type, String callId ) throws Exception {
        for ( CallEvent evt; ( evt = host.events.poll( 10, TimeUnit.SECONDS ) ) != null; ) {
            // callId is matched against the event's call id, which for callReady is the place id;
            // null accepts any.
            if ( evt.getEventType().equals( type ) && ( callId == null || callId.equals( evt.getCallId() ) ) ) {
                return evt;
            }
        }
        throw new AssertionError( "no event " + type + " " + callId );
    }

    private static String serviceType( String type ) throws Exception {
        return ( (ServiceEvent)event( type, null ) ).getServiceType();
    }

    private static void policy( String key, boolean value ) {
        SoftphoneHost.conferenceProvider().setPolicy( "c1", key, value );
    }

    /** The service's INVITE for the place; returns its SIP Call-ID once the conference call is ready. */
    private static String connect( String place ) throws Exception {
        // The placeid in the request URI ties this SIP leg to the conference of that place; a 200
        // from the softphone is then expected.
        String callId = service.invite( "sip:alice@127.0.0.1:" + sipPort + ";placeid=" + place + ";transport=udp", SDP );
        service.response( 200 );
        event( "callReady", place );
        return callId;
    }

    /** Sends the service's MESSAGE of a properties XML with the comment, to the place if given. */
    private static void message( String place, String comment, String... entries ) throws Exception {
        Properties properties = new Properties();
        // Entries are key, value pairs, so the count must be even; an odd count throws on
        // entries[i + 1].
        for ( int i = 0; i < entries.length; i += 2 ) {
            properties.setProperty( entries[i], entries[i + 1] );
        }
        ByteArrayOutputStream xml = new ByteArrayOutputStream();
        properties.storeToXML( xml, comment );
        try ( DatagramSocket socket = new DatagramSocket( 0, InetAddress.getByName( "127.0.0.1" ) ) ) {
            String uri = "sip:alice@127.0.0.1:" + sipPort;
            // Each message gets a fresh branch and Call-ID from nanoTime, so each is a new
            // transaction; To carries the placeid only when a place is given.
            String text = "MESSAGE " + uri + " SIP/2.0\r\nVia: SIP/2.0/UDP 127.0.0.1:" + socket.getLocalPort() + ";branch=z9hG4bK" + System.nanoTime()
                    + "\r\nFrom: <sip:conference@127.0.0.1:" + service.port + ">;tag=c\r\nTo: <" + uri + ( place != null ? ";placeid=" + place : "" )
                    + ">\r\nCall-ID: " + System.nanoTime() + "@127.0.0.1\r\nCSeq: 1 MESSAGE\r\nMax-Forwards: 70\r\nContent-Type: text/xml\r\nContent-Length: "
                    + xml.size() + "\r\n\r\n" + xml;
            socket.send( new DatagramPacket( text.getBytes(), text.length(), InetAddress.getByName( "127.0.0.1" ), sipPort ) );
            DatagramPacket response = new DatagramPacket( new byte[2048], 2048 );
            // Waits up to 10 s for the softphone's reply and requires a 200 status.
            socket.setSoTimeout( 10000 );
            socket.receive( response );
            assertTrue( new String( response.getData() ).startsWith( "SIP/2.0 200" ) );
        }
    }

    private static void offer( String place, String... entries ) throws Throwable {
        host.execute( "conf join " + place );
        // Appends six entries naming community c1, provider "conference" and CallMedia 1 after the
        // caller's pairs; e.g. {"PassCode", "12#"} grows to 8 items.
        String[] properties = Arrays.copyOf( entries, entries.length + 6 );
        System.arraycopy( new String[] { "communityId", "c1", "ServiceProviderId", "conference", "CallMedia", "1" }, 0, properties, entries.length, 6 );
        message( place, "conference properties", properties );
    }

    private static void invitation( String place ) throws Exception {
        message( null, "TelephonyInvite", "CommunityHosts", "127.0.0.1", "PlaceId", place, "ContactId", "bob", "DisplayName", "Bob", "CallMedia", "1",
                "ServiceProviderId", "conference", "ConferenceUri", "sip:conference@127.0.0.1:" + service.port );
    }

    private static String body( Request request ) {
        return new String( request.getRawContent() );
    }

    @Test
    void startedCallConnectsWhenTheServiceInvitesItsPlace() throws Throwable {
        host.execute( "conf start sip:bob@127.0.0.1" );
        connect( host.getConference().getId() );
    }

    @Test
    void offeredCallConnectsWithThePropertiesOfItsMessage() throws Throwable {
        offer( "offered" );
        connect( "offered" );
    }

    @Test
    void invitationAcceptedConnectsAndDeclinedIsAnsweredBusy() throws Throwable {
        policy( TRUNKING, true );
        invitation( "accepted" );
        event( "telephonyInviteIncoming", "accepted" );
        host.execute( "conf accept" );
        // Accepting the invitation lets the service's INVITE for the place connect, and the
        // invitation's DisplayName ends up on the call.
        connect( "accepted" );
        assertEquals( "Bob", SoftphoneHost.conferenceProvider().getCall( host.getConference() ).getProperty( "DisplayName" ) );
        invitation( "declined" );
        event( "telephonyInviteIncoming", "declined" );
        host.execute( "conf decline" );
        // Declining is answered by a MESSAGE whose body is the status line "SIP/2.0 486 Busy
        // Here".
        assertEquals( "SIP/2.0 486 Busy Here", body( service.request( Request.MESSAGE ) ) );
    }

    @Test
    void participantMuteAndPauseReachTheSipCall() throws Throwable {
        offer( "muted" );
        String callId = connect( "muted" );
        host.execute( "conf mute on" );
        // The SIP Call-ID finds the session in the activator's media engine, so mute is checked on
        // the audio channel itself.
        assertTrue( Engine.audio( Activator.getMediaEngine(), callId ).isMuted() );
        host.execute( "conf pause" );
        // Pause reaches the SIP call as a re-INVITE offering sendonly.
        assertTrue( body( service.request( Request.INVITE ) ).contains( "a=sendonly" ) );
    }

    @Test
    void leaveAndEndDisconnectTheSipCall() throws Throwable {
        host.execute( "conf start sip:bob@127.0.0.1" );
        connect( host.getConference().getId() );
        host.execute( "conf leave" );
        // Waits for the softphone's BYE; leave and end must each hang up the SIP leg.
        service.request( Request.BYE );
        host.execute( "conf start sip:bob@127.0.0.1" );
        connect( host.getConference().getId() );
        host.execute( "conf end" );
        service.request( Request.BYE );
    }

    @Test
    void serviceAvailabilityFollowsTheAVAndTrunkingPolicies() throws Exception {
        // Each policy change yields one event; SMS availability toggles the softphone service, and
        // trunking toggles the telephony service.
        policy( "av.avCapAvailableThroughSMS", false );
        assertEquals( "typeSoftphone", serviceType( "serviceUnavailable" ) );
        policy( "av.avCapAvailableThroughSMS", true );
        assertEquals( "typeSoftphone", serviceType( "serviceAvailable" ) );
        policy( TRUNKING, true );
        assertEquals( "typeTelephony", serviceType( "serviceAvailable" ) );
        policy( TRUNKING, false );
        assertEquals( "typeTelephony", serviceType( "serviceUnavailable" ) );
    }

    @Test
    void tokenUpdateRefreshesTheTrunkingRegistrationThatHoldsTokens() throws Throwable {
        // The trunking registration keeps tokens that the A/V config handed to the update no longer has.
        Properties config = SoftphoneHost.conferenceProvider().getInternalServiceConfigs().get( "c1/conference" );
        // Tokens are set before trunking turns on so the registration made then holds them; they
        // are then removed from the config before the token update.
        config.setProperty( "sip.auth.tokens", "LtpaToken=\"old\"" );
        policy( TRUNKING, true );
        service.request( Request.REGISTER );
        config.remove( "sip.auth.tokens" );
        service.clear();
        SoftphoneHost.conferenceProvider().handleTokenGenerated( "c1", "new" );
        // The refreshed REGISTER is recognized by the user's phone number in its To header.
        assertTrue( service.request( Request.REGISTER ).getHeader( ToHeader.NAME ).toString().contains( "5551234" ) );
    }

    @Test
    void externalCallWithoutItsConfigHasNoVideo() throws Throwable {
        Properties properties = new Properties();
        properties.setProperty( "communityId", "c1" );
        properties.setProperty( "ServiceProviderId", "external" );
        // "external" has no service config, so the call must not claim video support.
        CallId call = SoftphoneHost.conferenceProvider().startCall( Collections.emptyList(), new CallOptions( properties ) );
        assertFalse( SoftphoneHost.conferenceProvider().isCapabilitySupported( "video", call ) );
        SoftphoneHost.conferenceProvider().endCall( call );
    }

    @Test
    void externalConferenceDialsItsPassCodeWhenReady() throws Throwable {
        // PassCode "12#" should be dialled once the call is ready, and the assertion below expects
        // tones 1, 2 and 11, so '#' is sent as 11.
        offer( "ExtConf_1", "PassCode", "12#" );
        String callId = connect( "ExtConf_1" );
        assertTrue( ServiceUtil.getStatus() );
        GIPSChannel channel = Engine.audio( Activator.getMediaEngine(), callId );
        // Tones go out after the call is ready, so the loop polls for up to about 5 s until three
        // have been sent.
        for ( int i = 0; i < 100 && channel.getSentTones().size() < 3; i++ ) {
            Thread.sleep( 50 );
        }
        assertEquals( Arrays.asList( 1, 2, 11 ), channel.getSentTones() );
    }

    @Test
    void inviteWithoutPropertiesForItsPlaceIsRejected() throws Exception {
        // No properties were sent for place "unknown", so the INVITE is refused with 603.
        service.invite( "sip:alice@127.0.0.1:" + sipPort + ";placeid=unknown;transport=udp", SDP );
        service.response( 603 );
    }

    @Test
    void invitationWhileTrunkingIsOffIsDeclined() throws Exception {
        // Trunking is off here (endCall resets it), so the invitation is refused with a 486
        // MESSAGE without any host command.
        invitation( "refused" );
        assertEquals( "SIP/2.0 486 Busy Here", body( service.request( Request.MESSAGE ) ) );
    }
}
