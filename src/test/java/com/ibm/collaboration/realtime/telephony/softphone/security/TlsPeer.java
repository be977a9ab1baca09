/*
 * Runs a small TLS SIP registrar for tests. The constructor builds a server socket from a keystore
 * and starts a daemon accept loop that gives each connection its own daemon thread. Each
 * connection thread splits the stream into messages at blank lines, records them, and writes back
 * the response answer builds from the accepts predicate and the challenge. Peer threads fill
 * received and accepted while tests poll them from their own thread, which is why both are
 * blocking queues.
 */
package com.ibm.collaboration.realtime.telephony.softphone.security;

import static java.nio.charset.StandardCharsets.ISO_8859_1;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Predicate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * A SIP registrar on a TLS server socket on 127.0.0.1. It answers 200 to a REGISTER it accepts and
 * challenges any other with 401. It records what it reads: each
 * request, "ping" for each empty line between messages (keep-alives), or the connection's error.
 */
class TlsPeer {

    /**
     * Keystore password used both when keytool writes the PKCS12 file and when the key managers
     * read it, so the two must match.
     */
    private static final char[] PASSWORD = "changeit".toCharArray();

    final BlockingQueue<String> received = new LinkedBlockingQueue<String>();

    /** The requests answered 200. */
    final BlockingQueue<String> accepted = new LinkedBlockingQueue<String>();

    private final ServerSocket server;

    private final String challenge;

    private final Predicate<String> accepts;

    /**
     * A throwaway key and self-signed certificate named CN=name, made by keytool.
     */
    static KeyStore certificate( String name ) throws Exception {
        // createTempFile reserves a unique name, and the file is removed again so keytool creates
        // the keystore at a fresh path.
        File file = File.createTempFile( "tls-peer", ".p12" );
        file.delete();
        // Runs the running JDK's keytool; a two-day validity is enough for one test run, and
        // inheritIO shows its output.
        Process keytool = new ProcessBuilder( System.getProperty( "java.home" ) + "/bin/keytool", "-genkeypair", "-keyalg", "RSA", "-alias", "peer", "-dname", "CN=" + name,
                "-validity", "2", "-storetype", "PKCS12", "-keystore", file.getPath(), "-storepass", new String( PASSWORD ) ).inheritIO().start();
        if ( keytool.waitFor() != 0 ) {
            throw new IOException( "keytool failed" );
        }
        // The keystore is loaded into memory, so the file is deleted whether or not loading
        // succeeds.
        try {
            return KeyStore.getInstance( file, PASSWORD );
        } finally {
            file.delete();
        }
    }

    TlsPeer( KeyStore keyStore, String challenge, Predicate<String> accepts ) throws Exception {
        this.challenge = challenge;
        this.accepts = accepts;
        KeyManagerFactory keys = KeyManagerFactory.getInstance( KeyManagerFactory.getDefaultAlgorithm() );
        keys.init( keyStore, PASSWORD );
        SSLContext context = SSLContext.getInstance( "TLS" );
        // Null trust managers and random source mean the defaults, and no client certificate is
        // requested.
        context.init( keys.getKeyManagers(), null, null );
        // Port 0 picks a free port, with a backlog of 5, bound to loopback only.
        server = context.getServerSocketFactory().createServerSocket( 0, 5, InetAddress.getByName( "127.0.0.1" ) );
        daemon( () -> {
            try {
                while ( true ) {
                    Socket socket = server.accept();
                    daemon( () -> serve( socket ) );
                }
            } catch ( IOException closed ) {
            }
        } );
    }

    private static void daemon( Runnable task ) {
        Thread thread = new Thread( task );
        thread.setDaemon( true );
        thread.start();
    }

    int port() {
        return server.getLocalPort();
    }

    void close() throws IOException {
        server.close();
    }

    /**
     * The value of the request's header, or null.
     */
    static String header( String request, String name ) {
        for ( String line : request.split( "\r\n" ) ) {
            // Matches "name:" at the start of a line, ignoring case, so "To" matches "to: <sip:a>"
            // and gives "<sip:a>"; the first matching line wins, and compact header names are not
            // matched.
            if ( line.regionMatches( true, 0, name + ':', 0, name.length() + 1 ) ) {
                return line.substring( name.length() + 1 ).trim();
            }
        }
        return null;
    }

    private void serve( Socket socket ) {
        // Closes the socket once the stream ends or fails.
        try ( socket ) {
            BufferedReader in = new BufferedReader( new InputStreamReader( socket.getInputStream(), ISO_8859_1 ) );
            OutputStream out = socket.getOutputStream();
            StringBuilder message = new StringBuilder();
            // readLine strips CR LF, so header lines are rejoined with CRLF; a blank line ends a
            // message, or with nothing pending counts as a keep-alive. Content-Length is not read,
            // so a body would be taken as header lines.
            for ( String line; ( line = in.readLine() ) != null; ) {
                if ( !line.isEmpty() ) {
                    message.append( line ).append( "\r\n" );
                } else if ( message.length() == 0 ) {
                    received.add( "ping" );
                } else {
                    String request = message.toString();
                    message.setLength( 0 );
                    received.add( request );
                    out.write( answer( request ).getBytes( ISO_8859_1 ) );
                    out.flush();
                }
            }
        } catch ( IOException e ) {
            // Handshake failures land here too, so a refused certificate appears in received as an
            // exception string instead of a request.
            received.add( e.toString() );
        }
    }

    private String answer( String request ) {
        StringBuilder response = new StringBuilder();
        if ( accepts.test( request ) ) {
            accepted.add( request );
            response.append( "SIP/2.0 200 OK\r\n" );
        } else {
            response.append( "SIP/2.0 401 Unauthorized\r\nWWW-Authenticate: " ).append( challenge ).append( "\r\n" );
        }
        // Echoes each of these headers when the request has it, and adds a fixed tag to To below.
        for ( String name : new String[] { "Via", "From", "Call-ID", "CSeq", "Contact", "Expires" } ) {
            if ( header( request, name ) != null ) {
                response.append( name ).append( ": " ).append( header( request, name ) ).append( "\r\n" );
            }
        }
        return response.append( "To: " ).append( header( request, "To" ) ).append( ";tag=peer\r\nContent-Length: 0\r\n\r\n" ).toString();
    }
}
