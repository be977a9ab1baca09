/*
 * Checked exception reporting a failed media operation, built from either a message text or an
 * underlying cause.
 */
package com.ibm.collaboration.realtime.telephony.softphone.media;

/**
 * A media operation failed.
 */
public class MediaException extends Exception {

    private static final long serialVersionUID = 1L;

    public MediaException( String message ) {

        super( message );
    }

    public MediaException( Throwable cause ) {

        super( cause );
    }
}
