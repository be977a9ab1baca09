// Stand-in for the voice engine's local speaker and microphone monitoring callback.
package com.ibm.collaboration.realtime.multimedia.phonegrid.internal.gips;

public interface AudioMonitoringListener {

    public void processPlayback( short[] audioSamples, short[] vadDecision, int numSamples, int bitsPerSample, boolean stereo );

    public void processRecording( short[] audioSamples, short[] vadDecision, int numSamples, int bitsPerSample, boolean stereo );
}
