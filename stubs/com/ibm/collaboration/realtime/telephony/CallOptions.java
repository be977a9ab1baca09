// Stand-in for the host telephony core's call options: the call properties and the video flag.
package com.ibm.collaboration.realtime.telephony;

import java.util.Properties;

public class CallOptions {

    private final Properties properties;
    private boolean videoCall;

    public CallOptions( Properties properties ) {
        this.properties = properties;
    }

    public Properties getProperties() {
        return properties;
    }

    public boolean isVideoCall() {
        return videoCall;
    }

    public void setVideoCall( boolean videoCall ) {
        this.videoCall = videoCall;
    }

    @Override
    public String toString() {
        return "CallOptions[video=" + videoCall + " properties=" + properties + "]";
    }
}
