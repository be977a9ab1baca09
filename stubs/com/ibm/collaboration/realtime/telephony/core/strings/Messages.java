// Stand-in for the host telephony core's message texts (plain English; {n} where the code binds).
package com.ibm.collaboration.realtime.telephony.core.strings;

public class Messages {

    public static String declined_the_invitation = "{0} declined the invitation.";
    public static String audio_video = "audio and video";
    public static String computer_audio_video = "Computer audio and video";
    public static String computer_as_phone = "Computer as phone";

    private Messages() {
    }
}
