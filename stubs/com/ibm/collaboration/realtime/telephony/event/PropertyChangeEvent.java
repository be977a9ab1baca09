// Stand-in for the host telephony core's participant property change event.
package com.ibm.collaboration.realtime.telephony.event;

public class PropertyChangeEvent extends CallEvent {

    private final String propertyName;
    private final String propertyValue;

    public PropertyChangeEvent( String callId, String participantId, String propertyName, String propertyValue ) {
        setEventType( "participantPropertyChange" );
        setCallId( callId );
        setParticipantId( participantId );
        this.propertyName = propertyName;
        this.propertyValue = propertyValue;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public String getPropertyValue() {
        return propertyValue;
    }

    @Override
    public String toString() {
        return super.toString() + "[" + propertyName + "=" + propertyValue + "]";
    }
}
