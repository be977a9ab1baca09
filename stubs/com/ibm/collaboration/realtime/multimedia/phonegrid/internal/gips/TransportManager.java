// Stand-in for the voice engine's transport manager: keeps the transport listeners.
package com.ibm.collaboration.realtime.multimedia.phonegrid.internal.gips;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TransportManager {

    private static final List<TransportListener> LISTENERS = new CopyOnWriteArrayList<TransportListener>();

    public static void addTransportListener( TransportListener listener ) {
        LISTENERS.add( listener );
    }

    public static void removeTransportListener( TransportListener listener ) {
        LISTENERS.remove( listener );
    }
}
