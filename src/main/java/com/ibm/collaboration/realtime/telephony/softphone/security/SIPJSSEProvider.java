package com.ibm.collaboration.realtime.telephony.softphone.security;

import com.ibm.collaboration.realtime.telephony.softphone.util.LoggingUtil;

import java.io.File;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Hashtable;
import java.util.HexFormat;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import gov.nist.core.net.DefaultNetworkLayer;
import gov.nist.core.net.NetworkLayer;
import gov.nist.javax.sip.SipStackImpl;

/**
 * The TLS trust of the SIP proxy's certificate: pinned certificates with their hashes, and proxy
 * hosts accepted as issuers. It also holds the key store of the softphone's own TLS key. The SIP
 * stack's TLS sockets take both through {@link TLSNetworkLayer}.
 */
public class SIPJSSEProvider extends Provider {

    private static final long serialVersionUID = 1L;

    private static final String CNAME = SIPJSSEProvider.class.getName();

    private static final Logger LOGGER = LoggingUtil.LOGGER;

    /**
     * The one instance whose map and key store settings every TLSNetworkLayer uses.
     */
    private static final SIPJSSEProvider instance = new SIPJSSEProvider();

    /**
     * Pinned certificate (the Base64 of its DER encoding) to its hash (the hex SHA-256 of that
     * encoding), and accepted host to itself.
     */
    private final Map<String, String> acceptedIssuers = new Hashtable<String, String>( 2 );

    /**
     * The key store of the softphone's own key, the one the JVM is given for TLS; none by default.
     */
    private final String keyStoreFilename = System.getProperty( "javax.net.ssl.keyStore", "" );

    /**
     * Both system properties are read once, when the instance is created; later changes are not
     * seen.
     */
    private final String keyStorePassword = System.getProperty( "javax.net.ssl.keyStorePassword", "" );

    /**
     * Trusts a certificate that is pinned with its hash, or one issued under the name of an accepted
     * host; any other is refused.
     */
    private final X509TrustManager trustManager = new X509TrustManager() {

        // A client certificate passes by the same pin or issuer rules as a server's.
        public void checkClientTrusted( X509Certificate[] chain, String authType ) throws CertificateException {

            checkServerTrusted( chain, authType );
        }

        public void checkServerTrusted( X509Certificate[] chain, String authType ) throws CertificateException {

            // Only chain[0], the peer's own certificate, is looked up in the map.
            if ( !isTrusted( chain[0] ) ) {
                String message = "untrusted certificate: " + chain[0].getSubjectX500Principal();
                LOGGER.logp( Level.WARNING, CNAME, "checkServerTrusted", message );
                throw new CertificateException( message );
            }
        }

        public X509Certificate[] getAcceptedIssuers() {

            // No issuer is named to the peer as acceptable.
            return new X509Certificate[0];
        }
    };

    private SIPJSSEProvider() {

        super( "SIPJSSE", "1.0", "SIP proxy certificate trust" );
    }

    public static SIPJSSEProvider getSIPJSSEProvider() {

        return instance;
    }

    /**
     * The map itself, not a copy: entries put through it apply from the next handshake.
     */
    public Map<String, String> getAcceptedIssuers() {

        return acceptedIssuers;
    }

    public void addAcceptedIssuer( String host ) {

        // A host is stored as its own value, which is what the issuer CN check looks for;
        // Hashtable refuses a null host.
        acceptedIssuers.put( host, host );
    }

    public String getAlgorithm() {

        return KeyManagerFactory.getDefaultAlgorithm();
    }

    public String getKeyStorePassword() {

        return keyStorePassword;
    }

    public String getKeyStoreFilename() {

        return keyStoreFilename;
    }

    /**
     * Returns whether the certificate is pinned with its hash, or issued under the CN of an accepted
     * host.
     */
    private boolean isTrusted( X509Certificate certificate ) throws CertificateException {

        // Pins are keyed by the Base64 DER; a pinned certificate whose hash differs is refused at
        // once, with no issuer CN check.
        String hash = acceptedIssuers.get( Base64.getEncoder().encodeToString( certificate.getEncoded() ) );
        if ( hash != null ) {
            try {
                // Case is ignored, so an upper-case hex pin matches the lower-case HexFormat
                // output.
                return hash.equalsIgnoreCase( HexFormat.of().formatHex( MessageDigest.getInstance( "SHA-256" ).digest( certificate.getEncoded() ) ) );
            } catch ( GeneralSecurityException e ) {
                throw new CertificateException( e );
            }
        }
        try {
            // Trusted when any CN of the issuer name maps to itself, as added hosts do; pin
            // entries map to a hash instead.
            for ( Rdn rdn : new LdapName( certificate.getIssuerX500Principal().getName() ).getRdns() ) {
                if ( rdn.getType().equalsIgnoreCase( "CN" ) && rdn.getValue().equals( acceptedIssuers.get( rdn.getValue().toString() ) ) ) {
                    return true;
                }
            }
        } catch ( InvalidNameException e ) {
            // An issuer name that does not parse is refused with the parse error as cause.
            throw new CertificateException( e );
        }
        return false;
    }

    /**
     * The TLS sockets of the JAIN-SIP reference implementation, which creates this class by the name
     * in gov.nist.javax.sip.NETWORK_LAYER: they take the provider's key store and trust. Other
     * sockets are the stack's default ones.
     */
    public static class TLSNetworkLayer implements NetworkLayer {

        /**
         * Plain TCP and UDP sockets and the stack reference go to the stack's default layer.
         */
        private final NetworkLayer plain = DefaultNetworkLayer.SINGLETON;

        /**
         * A missing TLS algorithm surfaces through the constructor's GeneralSecurityException.
         */
        private final SSLContext context = SSLContext.getInstance( "TLS" );

        public TLSNetworkLayer() throws GeneralSecurityException, IOException {

            KeyManager[] keyManagers = null;
            // With no key store property the context gets no key managers of its own; the store's
            // password also unlocks its key.
            if ( !instance.keyStoreFilename.equals( "" ) ) {
                char[] password = instance.keyStorePassword.toCharArray();
                KeyManagerFactory factory = KeyManagerFactory.getInstance( instance.getAlgorithm() );
                // KeyStore.getInstance(File, char[]) detects the store type from the file.
                factory.init( KeyStore.getInstance( new File( instance.keyStoreFilename ), password ), password );
                keyManagers = factory.getKeyManagers();
            }
            // Trust always goes through the singleton's manager, so hosts and pins added later
            // apply to every layer; null takes the default random source.
            context.init( keyManagers, new TrustManager[] { instance.trustManager }, null );
        }

        public SSLServerSocket createSSLServerSocket( int port, int backlog, InetAddress address ) throws IOException {

            return (SSLServerSocket)context.getServerSocketFactory().createServerSocket( port, backlog, address );
        }

        public SSLSocket createSSLSocket( InetAddress address, int port ) throws IOException {

            return createSSLSocket( address, port, null );
        }

        public SSLSocket createSSLSocket( InetAddress address, int port, InetAddress localAddress ) throws IOException {

            // Local port 0 lets the system choose one; a null local address binds to any local
            // address.
            return (SSLSocket)context.getSocketFactory().createSocket( address, port, localAddress, 0 );
        }

        public ServerSocket createServerSocket( int port, int backlog, InetAddress address ) throws IOException {

            return plain.createServerSocket( port, backlog, address );
        }

        public Socket createSocket( InetAddress address, int port ) throws IOException {

            return plain.createSocket( address, port );
        }

        public Socket createSocket( InetAddress address, int port, InetAddress localAddress ) throws IOException {

            return plain.createSocket( address, port, localAddress );
        }

        public Socket createSocket( InetAddress address, int port, InetAddress localAddress, int localPort ) throws IOException {

            return plain.createSocket( address, port, localAddress, localPort );
        }

        public DatagramSocket createDatagramSocket() throws SocketException {

            return plain.createDatagramSocket();
        }

        public DatagramSocket createDatagramSocket( int port, InetAddress localAddress ) throws SocketException {

            return plain.createDatagramSocket( port, localAddress );
        }

        public void setSipStack( SipStackImpl sipStack ) {

            plain.setSipStack( sipStack );
        }
    }
}
