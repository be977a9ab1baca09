/*
 * Checked exception for a failed softphone operation, built from a message, a cause, or both, each
 * passed straight to Exception.
 */
package com.ibm.collaboration.realtime.telephony.softphone;

/**
 * A softphone operation failed.
 */
public class SoftphoneException extends Exception {

    private static final long serialVersionUID = 1L;

    public SoftphoneException( String message ) {

        super( message );
    }

    public SoftphoneException( Throwable cause ) {

        super( cause );
    }

    public SoftphoneException( String message, Throwable cause ) {

        super( message, cause );
    }
}
