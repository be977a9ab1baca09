/*
 * Checks digest response calculation on two fixed challenges, one with qop auth and one without
 * (the RFC 2069 form). The password is passed CommunityUtil-encoded, so createResponse must decode
 * it before hashing.
 */
package com.ibm.collaboration.realtime.telephony.softphone.security;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ibm.collaboration.realtime.im.community.CommunityUtil;

import org.junit.jupiter.api.Test;

class DigestUtilsTest {

    private static String encoded( String password ) {
        // encode returns chars, which are wrapped into a String because createResponse takes a
        // String password.
        return new String( CommunityUtil.encode( password.toCharArray() ) );
    }

    @Test
    void answersTheRfc2617WorkedExampleWithAnEncodedPassword() throws Exception {
        assertEquals( "6629fae49393a05397450978507c4ef1", DigestUtils.createResponse( "Mufasa", encoded( "Circle Of Life" ), null, "testrealm@host.com",
                "dcd98b7102dd2f0e8b11d0f600bfb0c093", "auth", "00000001", "0a4f113b", "/dir/index.html", "GET", null ) );
    }

    @Test
    void answersAChallengeWithoutQopInTheRfc2069Form() throws Exception {
        // With qop null, a fixed algorithm MD5 and an empty body, the response must come out in
        // the RFC 2069 form.
        assertEquals( "6b9bc9a8cfd5c7d85fa7f0f583e531c4", DigestUtils.createResponse( "Mufasa", encoded( "Circle Of Life" ), "MD5", "testrealm@host.com", "abc123", null, "00000001", "0",
                "sip:example.com", "REGISTER", new byte[0] ) );
    }
}
