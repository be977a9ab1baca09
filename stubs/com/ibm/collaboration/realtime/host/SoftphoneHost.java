// Stand-in for the host client: it loads the softphone plug-in as the host's plug-in loader would,
// logs a community in with the SIP settings it is given, prints the events the host receives and
// turns typed commands into the provider calls the host's UI makes.
package com.ibm.collaboration.realtime.host;

import com.ibm.collaboration.realtime.im.community.CommunityImpl;
import com.ibm.collaboration.realtime.im.community.CommunityUtil;
import com.ibm.collaboration.realtime.im.community.config.CommunityConfig;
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
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

public class SoftphoneHost implements CallListener {

    /** The events the host received, newest last. */
    public final BlockingQueue<CallEvent> events = new LinkedBlockingQueue<CallEvent>();

    private final Properties settings;
    private final ExecutorService calls = Executors.newCachedThreadPool();
    private volatile CallId call;
    private volatile String alerting;

    public SoftphoneHost( Properties settings ) {
        this.settings = settings;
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
                + " message <text>, video on|off, record <file>|off, summary, quit" );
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

    public void processCallEvent( CallEvent event ) {
        if ( "callAlerting".equals( event.getEventType() ) ) {
            alerting = event.getCallId();
        }
        System.out.println( "event: " + event );
        events.add( event );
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
            provider().unregister( config() );
            CommunityUtil.removeCommunity( settings.getProperty( "community.id" ) );
            break;
        case "call":
            calls.submit( () -> {
                try {
                    call = provider().startCall( Collections.singletonList( new Address( settings.getProperty( "community.id" ), arg, arg ) ),
                            new CallOptions( new Properties() ) );
                    System.out.println( "connected: " + call );
                } catch ( Throwable t ) {
                    System.out.println( "call failed: " + t );
                }
            } );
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
     * Logs the community in: the settings that are softphone preferences, the community's local
     * person and server connection from this machine, then the SIP registration.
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
        provider().register( config() );
    }

    /**
     * The logon properties: the settings with the community id the softphone expects.
     */
    private Properties config() {
        Properties config = new Properties();
        config.putAll( settings );
        config.setProperty( "community.id", settings.getProperty( "community.id" ) );
        return config;
    }
}
