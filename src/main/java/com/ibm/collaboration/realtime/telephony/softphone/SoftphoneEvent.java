package com.ibm.collaboration.realtime.telephony.softphone;

import java.util.EventObject;

/**
 * A softphone event: registration, call state or a received request. The local party is always
 * our own side, the remote party the peer; the data is the SIP message text or the response.
 */
public class SoftphoneEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final int type;
    private final String callId;
    private final String localParty;
    private final String remoteParty;
    private final Object data;

    /**
     * The source is the EventObject source; EventObject rejects a null source with
     * IllegalArgumentException.
     */
    public SoftphoneEvent( int type, String callId, String localParty, String remoteParty, Object source, Object data ) {

        super( source );
        this.type = type;
        this.callId = callId;
        this.localParty = localParty;
        this.remoteParty = remoteParty;
        this.data = data;
    }

    public int getType() {

        return type;
    }

    public String getCallId() {

        return callId;
    }

    public String getLocalParty() {

        return localParty;
    }

    public String getRemoteParty() {

        return remoteParty;
    }

    public Object getData() {

        return data;
    }

    @Override
    public String toString() {

        // Leaves out the source and the data, so SIP message text never appears in this string.
        return new StringBuffer( "SoftphoneEvent[type=" ).append( type ).append( " callId=" ).append( callId ).append( " localParty=" ).append( localParty ).append( " remoteParty=" )
                .append( remoteParty ).append( ']' ).toString();
    }
}
