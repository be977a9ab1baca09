// Stand-in for the host client: it loads the softphone plug-in as the host's plug-in loader would,
// logs a community in with the SIP settings it is given, prints the events the host receives and
// turns typed commands into the provider calls the host's UI makes. Like the host, it logs in through
// the conference provider: the community's conference service configuration and policies go to it,
// and it registers the softphone.
package com.ibm.collaboration.realtime.host;

import com.ibm.collaboration.realtime.im.community.CommunityImpl;
import com.ibm.collaboration.realtime.im.community.CommunityUtil;
import com.ibm.collaboration.realtime.im.community.config.CommunityConfig;
import com.ibm.collaboration.realtime.multimedia.phonegrid.telephony.TelephonyInvite;
import com.ibm.collaboration.realtime.people.PeopleUtil;
import com.ibm.collaboration.realtime.people.PersonImpl;
import com.ibm.collaboration.realtime.telephony.Address;
import com.ibm.collaboration.realtime.telephony.CallListener;
import com.ibm.collaboration.realtime.telephony.CallOptions;
import com.ibm.collaboration.realtime.telephony.CallRecordingOptions;
import com.ibm.collaboration.realtime.telephony.event.CallEvent;
import com.ibm.collaboration.realtime.telephony.internal.service.CallId;
import com.ibm.collaboration.realtime.telephony.softphone.Activator;
import com.ibm.collaboration.realtime.telephony.softphone.preferences.Preferences;
import com.ibm.collaboration.realtime.telephony.softphone.service.SIPSoftphoneServiceProvider;
import com.ibm.collaboration.realtime.telephony.softphone.service.TCSPISoftphoneServiceProvider;
import com.lotus.sametime.community.STBase;
import com.lotus.sametime.community.kernel.connhandler.ConnectionHandler;
import com.lotus.sametime.core.comparch.STSession;
import com.lotus.sametime.core.util.connection.Connection;
import com.lotus.sametime.core.util.connection.ConnectionInfo;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.util.Collections;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class SoftphoneHost implements CallListener {

    /** The events the host received, newest last. */
    public final BlockingQueue<CallEvent> events = new LinkedBlockingQueue<CallEvent>();

    private final Properties settings;
    private volatile CallId call;
    private volatile String alerting;
    private volatile CallId conference;
    private final BlockingQueue<Boolean> invitationAnswers = new LinkedBlockingQueue<Boolean>();

    /**
     * The host listens to the conference provider it logs in through from the start.
     */
    public SoftphoneHost( Properties settings ) {
        this.settings = settings;
        conferenceProvider().addListener( this );
    }

    public static void main( String[] args ) throws Exception {
        Properties settings = new Properties();
        for ( String arg : args ) {
            if ( arg.contains( "=" ) ) {
                settings.setProperty( arg.substring( 0, arg.indexOf( '=' ) ), arg.substring( arg.indexOf( '=' ) + 1 ) );
            } else {
                try ( FileReader reader = new FileReader( arg ) ) {
                    settings.load( reader );
                }
            }
        }
        Activator activator = new Activator();
        activator.start( null );
        SoftphoneHost host = new SoftphoneHost( settings );
        provider().addListener( host );
        BufferedReader in = new BufferedReader( new InputStreamReader( System.in ) );
        System.out.println( "commands: login, logout, call <address>, answer, decline, hangup, cancel, hold, resume, mute on|off, dtmf <digits>,"
                + " message <text>, video on|off, record <file>|off, summary, quit; conference calls: conf start <address>, conf join <place>,"
                + " conf accept, conf decline, conf mute on|off [participant], conf pause, conf resume, conf leave, conf end" );
        for ( String line; ( line = in.readLine() ) != null && !line.trim().equals( "quit" ); ) {
            try {
                host.execute( line.trim() );
            } catch ( Throwable t ) {
                System.out.println( "error: " + t );
            }
        }
        activator.stop( null );
        System.exit( 0 );
    }

    public static SIPSoftphoneServiceProvider provider() {
        return Activator.getSIPSoftphoneServiceProvider();
    }

    public static TCSPISoftphoneServiceProvider conferenceProvider() {
        return Activator.getTCSPISoftphoneServiceProvider();
    }

    /**
     * The conference call the last conf start, conf join or accepted invitation made.
     */
    public CallId getConference() {
        return conference;
    }

    /**
     * Prints the event; a telephony invitation waits up to a minute for conf accept or conf decline
     * (accepting joins its place), else it is answered as timed out.
     */
    public void processCallEvent( CallEvent event ) {
        if ( "callAlerting".equals( event.getEventType() ) ) {
            alerting = event.getCallId();
        }
        System.out.println( "event: " + event );
        events.add( event );
        if ( "telephonyInviteIncoming".equals( event.getEventType() ) ) {
            TelephonyInvite invite = (TelephonyInvite)event.getProviderData();
            try {
                Boolean accept = invitationAnswers.poll( 60, TimeUnit.SECONDS );
                if ( Boolean.TRUE.equals( accept ) ) {
                    conference = conferenceProvider().acceptIncomingCall( event.getCallId() );
                }
                invite.setStatus( accept == null ? 2 : accept ? 1 : 0 );
            } catch ( Throwable t ) {
                System.out.println( "invitation failed: " + t );
            }
        }
    }

    /**
     * Runs one typed command.
     */
    public void execute( String line ) throws Throwable {
        String[] words = line.split( "\\s+", 2 );
        String arg = words.length > 1 ? words[1] : "";
        switch ( words[0] ) {
        case "login":
            login();
            break;
        case "logout":
            provider().handleCommunityLogout( settings.getProperty( "community.id" ) );
            CommunityUtil.removeCommunity( settings.getProperty( "community.id" ) );
            break;
        case "conf":
            conference( arg );
            break;
        case "call":
            call = provider().startCall( Collections.singletonList( new Address( settings.getProperty( "community.id" ), arg, arg ) ),
                    new CallOptions( new Properties() ) );
            break;
        case "answer":
            call = provider().connectIncomingCall( alerting, new CallOptions( new Properties() ) );
            break;
        case "decline":
            provider().rejectIncomingCall( alerting );
            break;
        case "hangup":
        case "cancel":
            provider().endCall( call );
            break;
        case "hold":
            provider().pauseCall( call );
            break;
        case "resume":
            provider().resumeCall( call );
            break;
        case "mute":
            if ( arg.equals( "off" ) ) {
                provider().unmuteParticipant( call, null );
            } else {
                provider().muteParticipant( call, null );
            }
            break;
        case "dtmf":
            provider().sendDtmfDigits( call, arg );
            break;
        case "message":
            System.out.println( "response: " + provider().message( call, arg, "text/plain" ) );
            break;
        case "video":
            if ( arg.equals( "off" ) ) {
                provider().stopVideo( call );
            } else {
                provider().startVideo( call, null, null );
            }
            break;
        case "record":
            if ( arg.equals( "off" ) ) {
                provider().stopRecording( call );
            } else {
                provider().startRecording( call, new CallRecordingOptions( arg, null, false ) );
            }
            break;
        case "summary":
            PrintWriter writer = new PrintWriter( System.out );
            provider().writeSummary( writer );
            writer.flush();
            break;
        default:
            System.out.println( "unknown command: " + line );
        }
    }

    /**
     * Runs a conference command on the conference provider.
     */
    private void conference( String line ) throws Throwable {
        String[] words = line.split( "\\s+", 2 );
        String arg = words.length > 1 ? words[1] : "";
        String communityId = settings.getProperty( "community.id" );
        String localUserId = CommunityUtil.getLocalUserId( CommunityUtil.getCommunity( communityId ) );
        switch ( words[0] ) {
        case "start":
            conference = conferenceProvider().startCall( Collections.singletonList( new Address( communityId, arg, arg ) ), new CallOptions( callProperties() ) );
            System.out.println( "place: " + conference.getId() );
            break;
        case "join":
            conference = new CallId( arg, true );
            conferenceProvider().connectCall( conference, new CallOptions( callProperties() ) );
            break;
        case "accept":
        case "decline":
            invitationAnswers.add( words[0].equals( "accept" ) );
            break;
        case "mute":
            String participantId = arg.contains( " " ) ? arg.substring( arg.indexOf( ' ' ) + 1 ) : localUserId;
            if ( arg.startsWith( "off" ) ) {
                conferenceProvider().unmuteParticipant( conference, participantId );
            } else {
                conferenceProvider().muteParticipant( conference, participantId );
            }
            break;
        case "pause":
            conferenceProvider().pauseCall( conference );
            break;
        case "resume":
            conferenceProvider().resumeCall( conference );
            break;
        case "leave":
            conferenceProvider().leaveCall( conference );
            break;
        case "end":
            conferenceProvider().endCall( conference );
            break;
        default:
            System.out.println( "unknown conference command: " + line );
        }
    }

    /**
     * The properties of an audio conference call of the community's conference service.
     */
    private Properties callProperties() {
        Properties properties = new Properties();
        properties.setProperty( "communityId", settings.getProperty( "community.id" ) );
        properties.setProperty( "ServiceProviderId", serviceProviderId() );
        properties.setProperty( "CallMedia", "1" );
        return properties;
    }

    private String serviceProviderId() {
        return settings.getProperty( "conference.service.id", "conference" );
    }

    /**
     * Logs the community in: the settings that are softphone preferences, the community's local
     * person and server connection from this machine; then, as the host's telephony core does, it
     * hands the conference provider the community's conference service configuration (the
     * settings), the user's telephone alias (user.phone, registered when SIP trunking is on) and
     * the policies of the settings policy.av and policy.sip.trunking (default true and false), and
     * the provider registers the softphone.
     */
    public void login() throws Throwable {
        for ( String name : settings.stringPropertyNames() ) {
            if ( Preferences.getPreferences().getPreferenceNames().contains( name ) ) {
                Preferences.getPreferences().setValue( name, settings.getProperty( name ) );
            }
        }
        String communityId = settings.getProperty( "community.id" );
        String key = settings.getProperty( "community.key" );
        CommunityImpl community = new CommunityImpl( communityId, communityId, settings.getProperty( "community.host" ), key != null ? key.toCharArray() : null,
                new CommunityConfig() );
        STSession session = new STSession();
        Connection connection = new Connection( InetAddress.getByName( settings.getProperty( "local.address", "127.0.0.1" ) ), new ConnectionInfo( 0 ) );
        session.addCompApi( "com.lotus.sametime.community.STBase", new STBase( new ConnectionHandler( connection ) ) );
        community.setProtocolSession( session );
        community.setLoggedIn( true );
        CommunityUtil.addCommunity( community );
        PeopleUtil.setLocalPerson( communityId, new PersonImpl( settings.getProperty( "user.id" ), settings.getProperty( "user.name", "" ), false, false, 1 ) );
        provider().handleCommunityLogin( communityId );
        Properties config = new Properties();
        config.putAll( settings );
        config.setProperty( "com.ibm.telephony.conferencing.property.ConferenceServerInstalled", "true" );
        conferenceProvider().addInternalServiceProviderId( serviceProviderId() );
        conferenceProvider().setTelephoneAlias( settings.getProperty( "user.id" ), settings.getProperty( "user.phone" ) );
        conferenceProvider().setProviderProperties( communityId, serviceProviderId(), config );
        conferenceProvider().setPolicy( communityId, "av.avCapAvailableThroughSMS", Boolean.valueOf( settings.getProperty( "policy.av", "true" ) ) );
        conferenceProvider().setPolicy( communityId, "av.allowSIPTrunking", Boolean.valueOf( settings.getProperty( "policy.sip.trunking", "false" ) ) );
    }
}
