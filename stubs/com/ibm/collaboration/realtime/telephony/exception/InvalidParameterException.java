// Stand-in for the host telephony core's exception for an invalid parameter.
package com.ibm.collaboration.realtime.telephony.exception;

public class InvalidParameterException extends TelephonyServiceException {

    private static final long serialVersionUID = 1L;

    public InvalidParameterException( String message ) {
        super( message );
    }
}
