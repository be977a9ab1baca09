package com.ibm.collaboration.realtime.telephony.softphone.security;

import com.ibm.collaboration.realtime.im.community.CommunityUtil;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * HTTP Digest authentication (RFC 2617) for SIP challenges.
 */
public class DigestUtils {

    private static final String MD5_SESS = "MD5-sess";

    private static final String AUTH_INT = "auth-int";

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /**
     * Create the request-digest answering a Digest challenge.
     * 
     * @param user
     *           - the user name
     * @param password
     *           - the password, encoded with CommunityUtil
     * @param algorithm
     *           - MD5 or MD5-sess; null means MD5
     * @param realm
     *           - the realm
     * @param nonce
     *           - the server nonce
     * @param qop
     *           - the quality of protection, or null for the RFC 2069 form
     * @param nc
     *           - the nonce count
     * @param cnonce
     *           - the client nonce
     * @param digestUri
     *           - the request URI
     * @param method
     *           - the request method
     * @param body
     *           - the entity body hashed for auth-int; null hashes as empty
     * @return the response as 32 lower-case hex digits
     * @throws NoSuchAlgorithmException
     *            - MD5 is not available
     * @throws UnsupportedEncodingException
     *            - UTF-8 is not available
     */
    public static String createResponse( String user, String password, String algorithm, String realm, String nonce, String qop, String nc, String cnonce, String digestUri, String method, byte[] body )
            throws NoSuchAlgorithmException, UnsupportedEncodingException {

        // The decoded password is zeroed in finally, even when hashing fails.
        char[] decoded = CommunityUtil.decode( password.toCharArray() );
        String ha1;
        try {
            ha1 = md5( user + ':' + realm + ':' + new String( decoded ) );
        } finally {
            CommunityUtil.zeroMemory( decoded );
        }
        // MD5-sess rehashes HA1 with both nonces: MD5(MD5(user:realm:password):nonce:cnonce). Any
        // other algorithm value, null included, keeps plain MD5.
        if ( MD5_SESS.equalsIgnoreCase( algorithm ) ) {
            ha1 = md5( ha1 + ':' + nonce + ':' + cnonce );
        }
        String a2 = method + ':' + digestUri;
        // auth-int appends the body hash, giving method:uri:MD5(body); a null body hashes as zero
        // bytes.
        if ( AUTH_INT.equalsIgnoreCase( qop ) ) {
            a2 = a2 + ':' + md5( body != null ? body : new byte[0] );
        }
        String ha2 = md5( a2 );
        // Any non-null qop, "auth" included, takes the form with nc, cnonce and qop; null gives
        // the RFC 2069 form MD5(HA1:nonce:HA2).
        if ( qop != null ) {
            return md5( ha1 + ':' + nonce + ':' + nc + ':' + cnonce + ':' + qop + ':' + ha2 );
        }
        return md5( ha1 + ':' + nonce + ':' + ha2 );
    }

    private static String md5( String s ) throws NoSuchAlgorithmException, UnsupportedEncodingException {

        return md5( s.getBytes( "UTF-8" ) );
    }

    private static String md5( byte[] data ) throws NoSuchAlgorithmException {

        byte[] digest = MessageDigest.getInstance( "MD5" ).digest( data );
        char[] hex = new char[digest.length * 2];
        for ( int i = 0; i < digest.length; i++ ) {
            // High nibble first, masked because the byte shift sign-extends: byte 0xA3 (-93) >> 4
            // is -6, and & 0xf gives 10, 'a'; then '3'. The 16 digest bytes give 32 digits.
            hex[2 * i] = HEX[( digest[i] >> 4 ) & 0xf];
            hex[2 * i + 1] = HEX[digest[i] & 0xf];
        }
        return new String( hex );
    }
}
