// Stand-in for the video engine's channel callback registry: keeps the key-frame request listeners.
package com.ibm.collaboration.realtime.multimedia.video.gips;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GIPSChannelCallback {

    private static final GIPSChannelCallback INSTANCE = new GIPSChannelCallback();

    private final List<KeyFrameRequestListener> listeners = new CopyOnWriteArrayList<KeyFrameRequestListener>();

    public static GIPSChannelCallback getInstance() {
        return INSTANCE;
    }

    public void addKeyFrameRequestListener( KeyFrameRequestListener listener ) {
        listeners.add( listener );
    }

    public void removeKeyFrameListener( KeyFrameRequestListener listener ) {
        listeners.remove( listener );
    }
}
