// Stand-in for the host telephony core's call identifier: an id, the id of the connection that
// carries the call, and whether it is a conference call. Equal when the ids are equal.
package com.ibm.collaboration.realtime.telephony.internal.service;

public class CallId {

    private final String id;
    private final boolean conferenceCall;
    private volatile String connectionId;

    public CallId( String id ) {
        this( id, false );
    }

    public CallId( String id, boolean conferenceCall ) {
        this.id = id;
        this.conferenceCall = conferenceCall;
    }

    public String getId() {
        return id;
    }

    public String getConnectionId() {
        return connectionId;
    }

    public void setConnectionId( String connectionId ) {
        this.connectionId = connectionId;
    }

    public boolean isConferenceCall() {
        return conferenceCall;
    }

    @Override
    public boolean equals( Object other ) {
        return other instanceof CallId && String.valueOf( id ).equals( String.valueOf( ( (CallId)other ).id ) );
    }

    @Override
    public int hashCode() {
        return String.valueOf( id ).hashCode();
    }

    @Override
    public String toString() {
        return "CallId[id=" + id + " connectionId=" + connectionId + " conference=" + conferenceCall + "]";
    }
}
