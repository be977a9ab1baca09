/*
 * Unit tests for the softphone's text helpers: header lookup in a raw SIP message, reading the
 * media server version from properties, masking secrets when properties are dumped, and listing
 * the properties whose values changed.
 */
package com.ibm.collaboration.realtime.telephony.softphone.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Properties;

import org.junit.jupiter.api.Test;

class UtilTest {

    @Test
    void findsAHeaderValueIgnoringCase() {
        String message = "MESSAGE sip:a@b SIP/2.0\r\nCall-ID: 42@host\r\nContent-Type: text/plain\r\n\r\nplaceid=7";
        // The header name is matched regardless of case, a trailing colon in the name is accepted
        // too, and a header that is absent gives null.
        assertEquals( "42@host", Util.getHeaderValue( message, "call-id" ) );
        assertEquals( "text/plain", Util.getHeaderValue( message, "Content-Type:" ) );
        assertNull( Util.getHeaderValue( message, "Expires" ) );
    }

    @Test
    void readsTheMediaServerVersion() {
        Properties p = new Properties();
        // With no MediaServerBuildVersion property the result is -1; "8.5-b2" gives 850.
        assertEquals( -1, Util.getMediaServerVersion( p ) );
        p.setProperty( "MediaServerBuildVersion", "8.5-b2" );
        assertEquals( 850, Util.getMediaServerVersion( p ) );
    }

    @Test
    void masksSecretsAndListsChangedValues() {
        Properties p = new Properties();
        p.setProperty( "sip.auth.password", "secret1" );
        p.setProperty( "userCert", "abc" );
        String dump = LoggingUtil.getMapAsString( p, false );
        // Secret values are replaced by one asterisk per character: the 7-character "secret1"
        // becomes 7 asterisks and "abc" becomes 3.
        assertTrue( dump.contains( "sip.auth.password=*******" ) && dump.contains( "userCert=***" ), dump );
        assertFalse( dump.contains( "secret1" ) );

        Properties old = new Properties();
        old.setProperty( "sip.listening.port", "5090" );
        old.setProperty( "sip.stack.path", "gov.nist" );
        Properties now = new Properties();
        now.setProperty( "sip.listening.port", "5092" );
        now.setProperty( "sip.stack.path", "gov.nist" );
        // Only keys whose values differ are listed, each with its old value and a line separator,
        // so sip.listening.port shows its old 5090 and the unchanged stack path is left out.
        assertEquals( "sip.listening.port=5090" + System.lineSeparator(), LoggingUtil.getPropertiesDeltasAsString( now, old ) );
        now.setProperty( "communityId", "c1" );
        // A key that is only in the new properties is listed with the old value null.
        assertTrue( LoggingUtil.getPropertiesDeltasAsString( now, old ).contains( "communityId=null" ) );
    }
}
