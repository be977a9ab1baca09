// Stand-in for the host telephony core's exception helper: throws the exception it is given.
package com.ibm.collaboration.realtime.telephony.exception;

public class ExceptionThrower {

    public static void throwServiceException( TelephonyServiceException e ) throws TelephonyServiceException {
        throw e;
    }
}
