// Stand-in for the voice engine's voice activity callback.
package com.ibm.collaboration.realtime.multimedia.phonegrid.internal.mixer;

public interface VoiceActivityListener {

    public enum Direction {
        PLAYOUT, RECORDING
    }

    public void vadDetection( int channelId, boolean voicedSpeech, Direction direction );
}
