// Stand-in for the host conference provider's telephony invitation details, read from the
// invitation's properties (the same names the host uses for call properties).
package com.ibm.collaboration.realtime.telephony.tcspi;

import java.util.Arrays;
import java.util.Collection;
import java.util.Properties;

public class TelephonyInviteInfo {

    private final Properties properties;

    private TelephonyInviteInfo( Properties properties ) {
        this.properties = properties;
    }

    public static TelephonyInviteInfo fromProperties( Properties properties ) {
        return new TelephonyInviteInfo( properties );
    }

    /**
     * Returns the hosts of the property CommunityHosts, separated by blanks or commas.
     */
    public Collection<String> getCommunityHosts() {
        return Arrays.asList( properties.getProperty( "CommunityHosts", "" ).trim().split( "[ ,]+" ) );
    }

    public String getPlaceId() {
        return properties.getProperty( "PlaceId" );
    }

    public String getContactId() {
        return properties.getProperty( "ContactId" );
    }

    public String getDisplayName() {
        return properties.getProperty( "DisplayName" );
    }

    public String getMessage() {
        return properties.getProperty( "Message" );
    }

    public int getNumInvitees() {
        return Integer.parseInt( properties.getProperty( "NumInvitees", "0" ) );
    }

    public String getProductRelease() {
        return properties.getProperty( "ProductRelease" );
    }

    public int getMediaFlag() {
        return Integer.parseInt( properties.getProperty( "CallMedia", "0" ) );
    }

    public String getMeetingRoomId() {
        return properties.getProperty( "MeetingRoomId" );
    }

    public String getServiceProviderId() {
        return properties.getProperty( "ServiceProviderId" );
    }

    public String getModeratorId() {
        return properties.getProperty( "ModeratorId" );
    }

    public String getEncryptionKey() {
        return properties.getProperty( "EncryptionKey" );
    }

    public String getConferenceUri() {
        return properties.getProperty( "ConferenceUri" );
    }

    @Override
    public String toString() {
        return "TelephonyInviteInfo" + properties;
    }
}
