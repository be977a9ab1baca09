// Stand-in for the host client's Base64 utility; hands on to java.util.Base64.
package com.ibm.collaboration.realtime.util;

public class Base64 {

    public static String encode( byte[] data ) {
        return java.util.Base64.getEncoder().encodeToString( data );
    }

    public static byte[] decode( String data ) {
        return java.util.Base64.getDecoder().decode( data );
    }
}
