// Stand-in for the host telephony core's video device controller: the video queries of its UI.
package com.ibm.collaboration.realtime.telephony.device;

import com.ibm.collaboration.realtime.telephony.exception.TelephonyServiceException;

import java.util.List;

public interface VideoChatDeviceController {

    List getSupportedVideoCodecs() throws TelephonyServiceException;

    List getSupportedResolutions() throws TelephonyServiceException;

    List getSupportedBitRates() throws TelephonyServiceException;

    List getSupportedFrameRates() throws TelephonyServiceException;

    int[] getVideoParameters( String encoding, String resolution, int maxBitRate ) throws TelephonyServiceException;
}
