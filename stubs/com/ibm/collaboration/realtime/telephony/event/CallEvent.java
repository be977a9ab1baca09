// Stand-in for the host telephony core's call event: a plain bean of event type, call,
// participant, reason, details and provider data.
package com.ibm.collaboration.realtime.telephony.event;

public class CallEvent {

    private String eventType;
    private String callId;
    private String participantId;
    private String reason;
    private String details;
    private Object providerData;

    public String getEventType() {
        return eventType;
    }

    public void setEventType( String eventType ) {
        this.eventType = eventType;
    }

    public String getCallId() {
        return callId;
    }

    public void setCallId( String callId ) {
        this.callId = callId;
    }

    public String getParticipantId() {
        return participantId;
    }

    public void setParticipantId( String participantId ) {
        this.participantId = participantId;
    }

    public String getReason() {
        return reason;
    }

    public void setReason( String reason ) {
        this.reason = reason;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails( String details ) {
        this.details = details;
    }

    public Object getProviderData() {
        return providerData;
    }

    public void setProviderData( Object providerData ) {
        this.providerData = providerData;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + eventType + " callId=" + callId + " participantId=" + participantId
            + " reason=" + reason + " details=" + details + " providerData=" + providerData + "]";
    }
}
