// Stand-in for the host telephony core's media event: a plain event holding its type, call and data.
package com.ibm.collaboration.realtime.telephony.media;

import java.util.EventObject;

public class MediaEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final int type;
    private final String callId;
    private final Object data;

    public MediaEvent( Object source, int type, String callId, Object data ) {
        super( source );
        this.type = type;
        this.callId = callId;
        this.data = data;
    }

    public int getType() {
        return type;
    }

    public String getCallId() {
        return callId;
    }

    public Object getData() {
        return data;
    }

    @Override
    public String toString() {
        return getClass().getName() + "[type=" + type + " callId=" + callId + " data=" + data + "]";
    }
}
