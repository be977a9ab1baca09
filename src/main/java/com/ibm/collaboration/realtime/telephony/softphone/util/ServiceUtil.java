package com.ibm.collaboration.realtime.telephony.softphone.util;

/**
 * Process-wide service status: true while the current call is a SIP trunk or external
 * conference call, which the media manager marks on its ICE sessions.
 */
public class ServiceUtil
{
    /**
     * Volatile, so a write on one thread is seen at once by readers on others. There is one flag
     * per process, shared by all calls.
     */
    private static volatile boolean status = false;

    /**
     * @return true if the current call is a SIP trunk or external conference call
     */
    public static boolean getStatus()
    {
        return status;
    }

    /**
     * @param value true if the current call is a SIP trunk or external conference call
     */
    public static void setStatus(boolean value)
    {
        status = value;
    }
}
