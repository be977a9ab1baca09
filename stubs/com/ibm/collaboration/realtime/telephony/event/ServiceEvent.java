// Stand-in for the host telephony core's service availability event.
package com.ibm.collaboration.realtime.telephony.event;

public class ServiceEvent extends CallEvent {

    private String providerId;
    private String serviceType;
    private String communityId;

    public String getProviderId() {
        return providerId;
    }

    public void setProviderId( String providerId ) {
        this.providerId = providerId;
    }

    public String getServiceType() {
        return serviceType;
    }

    public void setServiceType( String serviceType ) {
        this.serviceType = serviceType;
    }

    public String getCommunityId() {
        return communityId;
    }

    public void setCommunityId( String communityId ) {
        this.communityId = communityId;
    }

    @Override
    public String toString() {
        return super.toString() + "[providerId=" + providerId + " serviceType=" + serviceType + " communityId=" + communityId + "]";
    }
}
