// Stand-in for the host telephony core's error texts (plain English; {n} where the code binds).
package com.ibm.collaboration.realtime.telephony.core.strings;

public class Errors {

    public static String unknown_service_error = "An unknown service error occurred.";
    public static String inactive_call = "The call is not active.";
    public static String invalid_parameter = "A parameter is not valid.";
    public static String provider_unable_initiate_call_telephony = "{0} cannot start a call with telephone participants.";
    public static String provider_unable_initiate_call_address = "{0} cannot start a call with the address {1}.";
    public static String provider_unable_initiate_call_h323 = "{0} cannot start a call with H.323 participants.";
    public static String provider_unable_initiate_call_sip = "{0} cannot start a call with SIP participants.";
    public static String softphone_unavailable_incomplete_confguration = "The computer phone is unavailable because its network configuration is incomplete.";
    public static String userconfig_unavailable_incomplete_confguration = "The computer phone is unavailable because the configuration of user {0} is incomplete.";

    private Errors() {
    }
}
