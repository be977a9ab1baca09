package com.ibm.collaboration.realtime.telephony.softphone.media;

import com.ibm.collaboration.realtime.telephony.media.MediaEvent;

import java.util.Properties;

/**
 * Receives the media manager's events and supplies the per-call media session properties.
 */
public interface MediaManagerListener {

    /**
     * The parameter has the host MediaEvent type, so events of this package's subclass are
     * delivered here too.
     */
    public void mediaEventReceived( MediaEvent evt );

    public Properties getProperties( String callId );
}
