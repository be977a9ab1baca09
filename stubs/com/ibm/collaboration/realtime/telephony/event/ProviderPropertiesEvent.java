// Stand-in for the host telephony core's provider properties event: the properties and
// capabilities of a provider in a community.
package com.ibm.collaboration.realtime.telephony.event;

import java.util.Properties;
import java.util.Set;

public class ProviderPropertiesEvent extends CallEvent {

    private final String providerId;
    private final String communityId;
    private final Properties properties;
    private final Set<String> capabilities;

    public ProviderPropertiesEvent( String providerId, String communityId, Properties properties, Set<String> capabilities ) {
        this.providerId = providerId;
        this.communityId = communityId;
        this.properties = properties;
        this.capabilities = capabilities;
    }

    public Properties getProperties() {
        return properties;
    }

    public Set<String> getCapabilities() {
        return capabilities;
    }

    @Override
    public String toString() {
        return super.toString() + "[providerId=" + providerId + " communityId=" + communityId + " properties=" + properties + " capabilities=" + capabilities + "]";
    }
}
