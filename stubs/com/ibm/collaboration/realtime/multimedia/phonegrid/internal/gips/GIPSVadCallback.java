// Stand-in for the voice engine's voice activity callback registry.
package com.ibm.collaboration.realtime.multimedia.phonegrid.internal.gips;

import com.ibm.collaboration.realtime.multimedia.phonegrid.internal.mixer.VoiceActivityListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GIPSVadCallback {

    private static final GIPSVadCallback INSTANCE = new GIPSVadCallback();

    private final List<VoiceActivityListener> listeners = new CopyOnWriteArrayList<VoiceActivityListener>();

    public static GIPSVadCallback getInstance() {
        return INSTANCE;
    }

    public void addListener( VoiceActivityListener listener ) {
        listeners.add( listener );
    }

    public void removeListener( VoiceActivityListener listener ) {
        listeners.remove( listener );
    }
}
