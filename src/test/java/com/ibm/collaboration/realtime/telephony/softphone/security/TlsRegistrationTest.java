/*
 * Logs a community in through SoftphoneHost for each case, with its proxy pointed at a new
 * TlsPeer, then checks what that registrar sees: matching credentials, a cookie, keep-alives, or
 * no request when the certificate isn't trusted. One Activator serves all tests, and every peer is
 * kept in peers so stop can close it. The preferences that login overwrites are saved before the
 * run and written back after.
 */
package com.ibm.collaboration.realtime.telephony.softphone.security;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.collaboration.realtime.host.SoftphoneHost;
import com.ibm.collaboration.realtime.telephony.softphone.Activator;
import com.ibm.collaboration.realtime.telephony.softphone.preferences.Preferences;
import com.ibm.collaboration.realtime.telephony.softphone.util.LoggingUtil;

import java.net.ServerSocket;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Registration over TLS through the plug-in's providers, logged in as the host example does,
 * against TLS registrars on 127.0.0.1 with throwaway certificates.
 */
class TlsRegistrationTest {

    /** The settings login() also stores as preferences; restored afterwards. */
    private static final String[] PREFERENCES = { "sip.listening.transports", "sip.listening.port" };

    /**
     * Holds the preference values read at start so stop can write them back.
     */
    private static final Properties saved = new Properties();

    private static final List<TlsPeer> peers = new ArrayList<TlsPeer>();

    private static Activator activator;

    /** Issued under the proxy host's name, which the adapter accepts as an issuer. */
    private static KeyStore hostCertificate;

    /**
     * Found free once and reused as the listening port for every login.
     */
    private static int listeningPort;

    @BeforeAll
    static void start() throws Exception {
        for ( String name : PREFERENCES ) {
            saved.setProperty( name, Preferences.getPreferences().getProperties( null ).getProperty( name ) );
        }
        hostCertificate = TlsPeer.certificate( "127.0.0.1" );
        // Opening and closing a socket on port 0 gives a port free at that moment, which the
        // softphone binds later.
        try ( ServerSocket free = new ServerSocket( 0 ) ) {
            listeningPort = free.getLocalPort();
        }
        activator = new Activator();
        activator.start( null );
    }

    @AfterAll
    static void stop() throws Exception {
        activator.stop( null );
        for ( TlsPeer peer : peers ) {
            peer.close();
        }
        for ( String name : PREFERENCES ) {
            Preferences.getPreferences().setValue( name, saved.getProperty( name ) );
        }
    }

    /**
     * Logs a community in whose proxy is the peer, over TLS, with the extra settings (key=value).
     */
    private static TlsPeer login( String communityId, TlsPeer peer, String... extra ) throws Throwable {
        peers.add( peer );
        Properties settings = new Properties();
        // Every login shares the user, the password in community.key, the listening port and a 3 s
        // response timeout; the proxy is a sips URI with transport=tls at the peer's port.
        for ( String setting : new String[] { "community.id=" + communityId, "community.host=127.0.0.1", "community.key=secret", "user.id=alice", "sip.auth.id=alice",
                "sip.user.name=sip:alice@127.0.0.1", "sip.proxy.address=sips:127.0.0.1:" + peer.port() + ";transport=tls", "sip.listening.transports=TLS",
                "sip.listening.port=" + listeningPort, "sip.response.timeout=3000", "javax.sip.STACK_NAME=tls-test" } ) {
            // Splits at the first '=', so a value may itself hold '=', as the token setting
            // LtpaToken="abc" does.
            settings.setProperty( setting.substring( 0, setting.indexOf( '=' ) ), setting.substring( setting.indexOf( '=' ) + 1 ) );
        }
        // Extras are applied after the defaults, so they can override them.
        for ( String setting : extra ) {
            settings.setProperty( setting.substring( 0, setting.indexOf( '=' ) ), setting.substring( setting.indexOf( '=' ) + 1 ) );
        }
        new SoftphoneHost( settings ).login();
        return peer;
    }

    private static String hex( String algorithm, byte[] data ) {
        try {
            // Lowercase hex of the digest, the form digest authentication compares.
            return HexFormat.of().formatHex( MessageDigest.getInstance( algorithm ).digest( data ) );
        } catch ( Exception e ) {
            throw new IllegalStateException( e );
        }
    }

    private static String authorization( String request, String parameter ) {
        // String.valueOf turns a missing header into "null", so the pattern fails to match and
        // null comes back instead of an exception.
        Matcher matcher = Pattern.compile( parameter + "=\"([^\"]*)\"" ).matcher( String.valueOf( TlsPeer.header( request, "Authorization" ) ) );
        return matcher.find() ? matcher.group( 1 ) : null;
    }

    @Test
    void answersADigestChallengeWithoutAlgorithmFromAPinnedCertificate() throws Throwable {
        KeyStore pinned = TlsPeer.certificate( "pinned" );
        byte[] der = pinned.getCertificate( "peer" ).getEncoded();
        // Recomputes a qop=auth response as MD5 of HA1 over "alice:tls:secret", nonce n1, nc
        // 00000001, cnonce 0, qop auth and HA2 over REGISTER plus the request's own uri, and
        // accepts only if it equals the sent response. The certificate CN=pinned is passed to the
        // softphone both as base64 DER and as its SHA-256 hex.
        TlsPeer peer = login( "digest", new TlsPeer( pinned, "Digest realm=\"tls\", nonce=\"n1\", qop=\"auth\"", request -> hex( "MD5",
                ( hex( "MD5", "alice:tls:secret".getBytes() ) + ":n1:00000001:0:auth:" + hex( "MD5", ( "REGISTER:" + authorization( request, "uri" ) ).getBytes() ) ).getBytes() )
                        .equals( authorization( request, "response" ) ) ),
                "sip.proxy.cert=" + Base64.getEncoder().encodeToString( der ), "sip.proxy.cert.hash=" + hex( "SHA-256", der ) );
        assertNotNull( peer.accepted.poll( 10, SECONDS ) );
    }

    @Test
    void sendsBasicCredentialsWithTheDecodedPassword() throws Throwable {
        // Base64 of "alice:secret", the Basic credential the peer looks for in the Authorization
        // header.
        String cred = Base64.getEncoder().encodeToString( "alice:secret".getBytes() );
        TlsPeer peer = login( "basic", new TlsPeer( hostCertificate, "Basic realm=\"tls\"", request -> String.valueOf( TlsPeer.header( request, "Authorization" ) ).contains( cred ) ) );
        assertNotNull( peer.accepted.poll( 10, SECONDS ) );
    }

    @Test
    void sendsTheLoginTokenAsACookie() throws Throwable {
        // Accepts only when the Cookie header equals the configured token exactly.
        TlsPeer peer = login( "cookie", new TlsPeer( hostCertificate, "Basic realm=\"tls\"", request -> "LtpaToken=\"abc\"".equals( TlsPeer.header( request, "Cookie" ) ) ),
                "sip.auth.tokens=LtpaToken=\"abc\"" );
        assertNotNull( peer.accepted.poll( 10, SECONDS ) );
    }

    @Test
    void keepsTheCredentialsOutOfTheFineLog() throws Throwable {
        // The handler runs on logging threads while the test reads afterwards, so a copy-on-write
        // list is used.
        List<String> log = new CopyOnWriteArrayList<String>();
        Handler handler = new Handler() {
            public void publish( LogRecord record ) {
                log.add( record.getMessage() );
            }

            public void flush() {
            }

            public void close() {
            }
        };
        LoggingUtil.LOGGER.addHandler( handler );
        // FINE lets request traces reach the handler; the finally block always sets INFO and
        // detaches the handler.
        LoggingUtil.LOGGER.setLevel( Level.FINE );
        String cred = Base64.getEncoder().encodeToString( "alice:secret".getBytes() );
        try {
            assertNotNull( login( "logged", new TlsPeer( hostCertificate, "Basic realm=\"tls\"", request -> String.valueOf( TlsPeer.header( request, "Authorization" ) ).contains( cred ) ) )
                    .accepted.poll( 10, SECONDS ) );
            // The token login is accepted on any Cookie header, so the check below covers the
            // token value "xyz".
            assertNotNull( login( "loggedtoken", new TlsPeer( hostCertificate, "Basic realm=\"tls\"", request -> TlsPeer.header( request, "Cookie" ) != null ), "sip.auth.tokens=LtpaToken=\"xyz\"" )
                    .accepted.poll( 10, SECONDS ) );
        } finally {
            LoggingUtil.LOGGER.setLevel( Level.INFO );
            LoggingUtil.LOGGER.removeHandler( handler );
        }
        // Confirms FINE logging captured the REGISTER, so the absence check that follows means
        // something.
        assertTrue( log.stream().anyMatch( m -> m.contains( "REGISTER sips:" ) ) );
        assertFalse( log.stream().anyMatch( m -> m.contains( cred ) || m.contains( "xyz" ) ), String.join( "\n", log ) );
    }

    @Test
    void sendsKeepAlivesOnTheConnection() throws Throwable {
        // The keep-alive setting is 1, and every request is accepted.
        TlsPeer peer = login( "keepalive", new TlsPeer( hostCertificate, "Basic realm=\"tls\"", request -> true ), "sip.register.keep.alive=1" );
        assertNotNull( peer.accepted.poll( 10, SECONDS ) );
        String next;
        // Skips recorded requests until a "ping" arrives, or until 5 s pass with nothing.
        do {
            next = peer.received.poll( 5, SECONDS );
        } while ( next != null && !next.equals( "ping" ) );
        assertEquals( "ping", next );
    }

    @Test
    void refusesAnUntrustedCertificate() throws Throwable {
        TlsPeer peer = login( "untrusted", new TlsPeer( TlsPeer.certificate( "untrusted" ), "Basic realm=\"tls\"", request -> true ) );
        // The first thing recorded should be the handshake error rather than a REGISTER; if
        // nothing arrives in 10 s, poll gives null and startsWith throws, failing the test.
        assertFalse( peer.received.poll( 10, SECONDS ).startsWith( "REGISTER" ) );
    }
}
