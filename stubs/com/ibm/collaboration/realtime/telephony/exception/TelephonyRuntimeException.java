// Stand-in for the host telephony core's unchecked exception.
package com.ibm.collaboration.realtime.telephony.exception;

public class TelephonyRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public TelephonyRuntimeException( String message ) {
        super( message );
    }
}
