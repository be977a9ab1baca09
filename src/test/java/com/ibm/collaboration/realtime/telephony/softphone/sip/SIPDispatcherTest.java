/*
 * Initialises SIPDispatcher once for the class with a listening port range and two transports,
 * then checks the providers it builds. While init runs, start holds the base port with its own
 * socket, so the dispatcher has to move further up the 10-port range. Both tests ask
 * getSipProvider for a provider by the transport parameter of a SIP URI, and uninit releases the
 * stack after the last test.
 */
package com.ibm.collaboration.realtime.telephony.softphone.sip;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Properties;

import javax.sip.ListeningPoint;
import javax.sip.address.SipURI;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;


class SIPDispatcherTest {

    private static int port;

    @BeforeAll
    static void start() throws Exception {
        // The socket is closed only when the try block ends, after init, so the base port is busy
        // for the whole of init.
        try ( DatagramSocket taken = new DatagramSocket( 0, InetAddress.getByName( "127.0.0.1" ) ) ) {
            port = taken.getLocalPort();
            Properties config = new Properties();
            config.setProperty( "javax.sip.STACK_NAME", "dispatcher-test" );
            config.setProperty( "sip.stack.path", "gov.nist" );
            config.setProperty( "sip.listening.address", "127.0.0.1" );
            config.setProperty( "sip.listening.port", String.valueOf( port ) );
            // The range of 10 lets the dispatcher try ports above the base port when that one is
            // taken.
            config.setProperty( "sip.listening.port.range", "10" );
            config.setProperty( "sip.listening.transports", "UDP TCP" );
            SIPDispatcher.init( config );
        }
    }

    @AfterAll
    static void stop() {
        SIPDispatcher.uninit();
    }

    private static SipURI uri( String s ) throws Exception {
        return (SipURI)SIPDispatcher.getAddressFactory().createURI( s );
    }

    @Test
    void movesOnToTheNextPortWhenTheFirstIsTaken() throws Exception {
        ListeningPoint lp = SIPDispatcher.getSipProvider( uri( "sip:a@127.0.0.1;transport=udp" ) ).getListeningPoints()[0];
        // With the base port taken, the UDP listening point is expected two ports above it, on the
        // configured address.
        assertEquals( port + 2, lp.getPort() );
        assertEquals( "127.0.0.1", lp.getIPAddress() );
    }

    @Test
    void choosesTheProviderByTransport() throws Exception {
        // The transport parameter is matched regardless of case (tcp and UDP both select), and the
        // reported transport is upper-cased before comparing.
        assertEquals( "TCP", SIPDispatcher.getSipProvider( uri( "sip:a@127.0.0.1;transport=tcp" ) ).getListeningPoints()[0].getTransport().toUpperCase() );
        assertEquals( "UDP", SIPDispatcher.getSipProvider( uri( "sip:a@127.0.0.1;transport=UDP" ) ).getListeningPoints()[0].getTransport().toUpperCase() );
    }
}
