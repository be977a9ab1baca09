/*
 * Holds the softphone's localized log texts. When the class loads, Eclipse NLS copies each entry
 * of the logmessages bundle into the public String field named like its key, spellings included.
 */
package com.ibm.collaboration.realtime.telephony.softphone.strings;

import org.eclipse.osgi.util.NLS;

/**
 * Messages written to the log.
 */
public class LogMessages extends NLS {

    /**
     * A bundle base name rather than a file path; NLS resolves it to the properties file and its
     * locale variants.
     */
    private static final String BUNDLE_NAME = "com.ibm.collaboration.realtime.telephony.softphone.strings.logmessages";

    public static String sip_timeout_event;
    public static String sip_unsucessful_response;
    public static String softphone_configuration;
    public static String unable_negotiate_media;
    public static String warn_problem_softphone_configuration;
    public static String warn_sip_ioexception_event;
    public static String warn_unable_validate_sip_messsage;

    static {
        NLS.initializeMessages( BUNDLE_NAME, LogMessages.class );
    }

    private LogMessages() {
    }
}
