// Stand-in for the voice engine's audio monitoring: keeps its listeners and whether monitoring is on.
package com.ibm.collaboration.realtime.multimedia.phonegrid.internal.gips;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AudioMonitoringManager {

    private static final AudioMonitoringManager INSTANCE = new AudioMonitoringManager();

    private final List<AudioMonitoringListener> listeners = new CopyOnWriteArrayList<AudioMonitoringListener>();
    private boolean monitoring;

    public static AudioMonitoringManager getAudioMonitoringManager() {
        return INSTANCE;
    }

    public void enableMonitoring() {
        monitoring = true;
    }

    public void disableMonitoring() {
        monitoring = false;
    }

    public void addListener( AudioMonitoringListener listener ) {
        listeners.add( listener );
    }

    public void removeListener( AudioMonitoringListener listener ) {
        listeners.remove( listener );
    }
}
