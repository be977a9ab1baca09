package com.ibm.collaboration.realtime.telephony.softphone.media;

/**
 * A media event of the softphone's media manager. It carries the conference place of the call
 * besides the host event's type, call and data.
 */
public class MediaEvent extends com.ibm.collaboration.realtime.telephony.media.MediaEvent {

    private static final long serialVersionUID = 1L;

    private final String placeId;
    private final int length;

    public MediaEvent( Object source, int type, String callId, String placeId, Object data, int length ) {

        // Type, call id and data go to the host event; the place id and length are held only here.
        super( source, type, callId, data );
        this.placeId = placeId;
        this.length = length;
    }

    public String getPlaceId() {

        return placeId;
    }

    public int getLength() {

        return length;
    }
}
