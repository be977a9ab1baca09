/*
 * Holds the softphone's user-facing texts. When the class loads, Eclipse NLS copies each messages
 * bundle entry into the public String field whose name matches its key. A field with no matching
 * key in the bundle does not get that entry's text.
 */
package com.ibm.collaboration.realtime.telephony.softphone.strings;

import org.eclipse.osgi.util.NLS;

/**
 * Messages shown to the user.
 */
public class Messages extends NLS {

    /**
     * Bundle base name; NLS looks up the locale-specific variants from it.
     */
    private static final String BUNDLE_NAME = "com.ibm.collaboration.realtime.telephony.softphone.strings.messages";

    public static String call_ended_local;
    public static String call_ended_remote;
    public static String call_established;
    public static String cancelling_call;
    public static String check_client_media_manager_logs;
    public static String declining_incoming_call;
    public static String received_request;
    public static String received_response;
    public static String sending_response;
    public static String sucessfully_registered;
    public static String unable_negotiate_media;
    public static String waiting_for_ack;

    static {
        NLS.initializeMessages( BUNDLE_NAME, Messages.class );
    }

    private Messages() {
    }
}
