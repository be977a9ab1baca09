/*
 * Holds the softphone's localized error texts. The static initializer has Eclipse NLS fill each
 * public String field from the errors bundle entry whose key matches the field's name.
 */
package com.ibm.collaboration.realtime.telephony.softphone.strings;

import org.eclipse.osgi.util.NLS;

/**
 * Error messages.
 */
public class Errors extends NLS {

    private static final String BUNDLE_NAME = "com.ibm.collaboration.realtime.telephony.softphone.strings.errors";

    public static String unable_complete_call_network_related;
    public static String unable_connect_error;
    public static String unable_initialize_softphone;
    public static String unable_locate_active_call;
    public static String unsuccessful_response;

    static {
        NLS.initializeMessages( BUNDLE_NAME, Errors.class );
    }

    /**
     * The class only carries static fields, so it is never instantiated.
     */
    private Errors() {
    }
}
