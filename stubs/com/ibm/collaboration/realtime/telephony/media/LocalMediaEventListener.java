// Stand-in for the host telephony core's listener of local speaker and microphone samples.
package com.ibm.collaboration.realtime.telephony.media;

public interface LocalMediaEventListener {

    public void speakerDataReceived( short[] audioSamples, short[] vadDecision, int numSamples, int bitsPerSample, boolean stereo );

    public void microphoneDataSent( short[] audioSamples, short[] vadDecision, int numSamples, int bitsPerSample, boolean stereo );
}
