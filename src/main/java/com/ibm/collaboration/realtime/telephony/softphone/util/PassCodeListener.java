package com.ibm.collaboration.realtime.telephony.softphone.util;

import com.ibm.collaboration.realtime.telephony.CallListener;
import com.ibm.collaboration.realtime.telephony.CallOptions;
import com.ibm.collaboration.realtime.telephony.event.CallEvent;
import com.ibm.collaboration.realtime.telephony.exception.TelephonyServiceException;
import com.ibm.collaboration.realtime.telephony.softphone.Activator;
import com.ibm.collaboration.realtime.telephony.softphone.service.TCSPISoftphoneServiceProvider;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Dials the conference pass code of a SIP trunk or external conference call: when the call of
 * the place is first ready, the call property PassCode is sent as DTMF digits (a re-INVITE makes
 * the call ready again); when it terminates, the service status is reset. Events of other calls
 * are ignored.
 */
public class PassCodeListener implements CallListener
{
    private final static String CNAME = PassCodeListener.class.getName();

    private final static Logger LOGGER = LoggingUtil.LOGGER;

    /** The call property that holds the pass code. */
    private final static String PASS_CODE = "PassCode";

    private final String placeId;

    private final CallOptions options;

    /**
     * Set on the first callReady, so a later ready after a re-INVITE does not dial the pass code
     * twice.
     */
    private boolean ready = false;

    /**
     * Set on termination; every later event is ignored, so one listener serves one call.
     */
    private boolean done = false;

    /**
     * @param placeId the place id of the call
     * @param options the call options whose properties carry the pass code
     */
    public PassCodeListener(String placeId, CallOptions options)
    {
        this.placeId = placeId;
        this.options = options;
    }

    /**
     * Synchronized so two racing callReady events cannot both see ready as false and send the
     * digits twice.
     */
    public synchronized void processCallEvent(CallEvent event) throws TelephonyServiceException
    {
        if (done || !placeId.equals(event.getCallId()))
        {
            return;
        }

        if ("callReady".equals(event.getEventType()) && !ready)
        {
            ready = true;
            // With no properties or no PassCode, the call is still marked ready and nothing is
            // dialed.
            String passCode = options.getProperties() != null ? options.getProperties().getProperty(PASS_CODE) : null;
            if (passCode != null)
            {
                LOGGER.logp(Level.FINE, CNAME, "processCallEvent", "sending pass code callId=" + placeId);
                TCSPISoftphoneServiceProvider provider = Activator.getTCSPISoftphoneServiceProvider();
                // DTMF goes to the provider's call id for this place id, not to the place id
                // itself.
                provider.sendDtmfDigits(provider.getCallId(placeId), passCode);
            }
        }
        else if ("callTerminated".equals(event.getEventType()))
        {
            ServiceUtil.setStatus(false);
            done = true;
        }
    }
}
