// Stand-in for the host telephony core's event factory: makes the plain events with their type set.
package com.ibm.collaboration.realtime.telephony.event;

import java.util.Properties;
import java.util.Set;

public class CallEventFactory {

    private static final CallEventFactory instance = new CallEventFactory();

    public static CallEventFactory getInstance() {
        return instance;
    }

    public CallEvent createCallEvent( String eventType, String callId ) {
        CallEvent event = new CallEvent();
        event.setEventType( eventType );
        event.setCallId( callId );
        return event;
    }

    public ServiceErrorEvent createServiceErrorEvent() {
        return new ServiceErrorEvent();
    }

    public ServiceEvent createServiceAvailableEvent() {
        ServiceEvent event = new ServiceEvent();
        event.setEventType( "serviceAvailable" );
        return event;
    }

    public ServiceEvent createServiceUnavailableEvent() {
        ServiceEvent event = new ServiceEvent();
        event.setEventType( "serviceUnavailable" );
        return event;
    }

    public ProviderPropertiesEvent createProviderPropertiesChangedEvent( String serviceProviderId, String communityId, Properties properties, Set<String> capabilities ) {
        ProviderPropertiesEvent event = new ProviderPropertiesEvent( serviceProviderId, communityId, properties, capabilities );
        event.setEventType( "providerPropertiesChanged" );
        return event;
    }
}
