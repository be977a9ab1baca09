package com.ibm.collaboration.realtime.telephony.softphone;

import com.ibm.collaboration.realtime.telephony.media.MediaEvent;

import java.util.Properties;

/**
 * Receives softphone status, events and media events, and supplies per-call properties.
 */
public interface SoftphoneListener {

    public void phoneStatusReceived( String status );

    public void phoneEventReceived( SoftphoneEvent evt );

    public void mediaEventReceived( MediaEvent evt );

    /**
     * The properties that apply to one call, looked up by its Call-ID.
     */
    public Properties getProperties( String callId );

    /**
     * A single property of the call; getProperties gives the whole set.
     */
    public Object getProperty( String callId, String key );
}
