// Stand-in for the host client's community utility. encode/decode are Base64 of the characters'
// UTF-8 bytes; the rest keeps the communities the host example logs in.
package com.ibm.collaboration.realtime.im.community;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class CommunityUtil {

    public static char[] encode( char[] chars ) {
        ByteBuffer bytes = StandardCharsets.UTF_8.encode( CharBuffer.wrap( chars ) );
        byte[] data = Arrays.copyOf( bytes.array(), bytes.limit() );
        char[] encoded = java.util.Base64.getEncoder().encodeToString( data ).toCharArray();
        Arrays.fill( data, (byte)0 );
        return encoded;
    }

    public static char[] decode( char[] chars ) {
        byte[] data = java.util.Base64.getDecoder().decode( new String( chars ) );
        CharBuffer decoded = StandardCharsets.UTF_8.decode( ByteBuffer.wrap( data ) );
        Arrays.fill( data, (byte)0 );
        return Arrays.copyOf( decoded.array(), decoded.limit() );
    }

    public static void zeroMemory( char[] chars ) {
        if ( chars != null ) {
            Arrays.fill( chars, '\0' );
        }
    }
}
