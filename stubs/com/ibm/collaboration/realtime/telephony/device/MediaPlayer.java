// Stand-in for the host telephony core's media player (only passed on by the plug-in).
package com.ibm.collaboration.realtime.telephony.device;

public interface MediaPlayer {
}
