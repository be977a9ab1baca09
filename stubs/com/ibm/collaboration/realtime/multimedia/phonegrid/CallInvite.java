// Stand-in for the phone-grid client's conference call invitation.
package com.ibm.collaboration.realtime.multimedia.phonegrid;

public class CallInvite {

    private final String communityId;
    private final String placeId;
    private final String callOwner;
    private final String inviter;
    private final String invitationMessage;
    private volatile boolean rejected;

    public CallInvite( String communityId, String placeId, String callOwner, String inviter, String invitationMessage ) {
        this.communityId = communityId;
        this.placeId = placeId;
        this.callOwner = callOwner;
        this.inviter = inviter;
        this.invitationMessage = invitationMessage;
    }

    public String getCommunityId() {
        return communityId;
    }

    public String getPlaceId() {
        return placeId;
    }

    public String getCallOwner() {
        return callOwner;
    }

    public String getInviter() {
        return inviter;
    }

    public String getInvitationMessage() {
        return invitationMessage;
    }

    public void reject() {
        rejected = true;
    }

    public boolean isRejected() {
        return rejected;
    }
}
