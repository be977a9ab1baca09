// Stand-in for the host telephony core's checked service exception.
package com.ibm.collaboration.realtime.telephony.exception;

public class TelephonyServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    public TelephonyServiceException( String message ) {
        super( message );
    }

    public TelephonyServiceException( String message, Throwable cause ) {
        super( message, cause );
    }
}
