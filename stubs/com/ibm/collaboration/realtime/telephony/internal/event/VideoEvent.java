// Stand-in for the host telephony core's video layout change event.
package com.ibm.collaboration.realtime.telephony.internal.event;

import com.ibm.collaboration.realtime.telephony.event.CallEvent;

import java.util.List;

public class VideoEvent extends CallEvent {

    private final List videoLayouts;

    public VideoEvent( String callId, List videoLayouts ) {
        setEventType( "providerVideoLayoutChange" );
        setCallId( callId );
        this.videoLayouts = videoLayouts;
    }

    public List getVideoLayouts() {
        return videoLayouts;
    }

    @Override
    public String toString() {
        return super.toString() + "[layouts=" + videoLayouts + "]";
    }
}
