// Stand-in for the host telephony core's call address: a participant of a community and its URI.
package com.ibm.collaboration.realtime.telephony;

public class Address {

    private final String communityId;
    private final String participantId;
    private final String addressUri;

    public Address( String communityId, String participantId, String addressUri ) {
        this.communityId = communityId;
        this.participantId = participantId;
        this.addressUri = addressUri;
    }

    public String getCommunityId() {
        return communityId;
    }

    public String getParticipantId() {
        return participantId;
    }

    public String getAddressUri() {
        return addressUri;
    }

    @Override
    public String toString() {
        return "Address[" + participantId + " " + addressUri + " community=" + communityId + "]";
    }
}
