// Stand-in for the host telephony core's voice device controller: the audio queries of its UI.
package com.ibm.collaboration.realtime.telephony.device;

import com.ibm.collaboration.realtime.telephony.exception.TelephonyServiceException;

import java.util.List;

public interface VoiceChatDeviceController {

    List getSupportedAudioCodecs() throws TelephonyServiceException;
}
