// Stand-in for the host telephony core's exception for a call that is not active.
package com.ibm.collaboration.realtime.telephony.exception;

public class InactiveCallException extends TelephonyServiceException {

    private static final long serialVersionUID = 1L;

    public InactiveCallException( String message ) {
        super( message );
    }
}
