// Stand-in for the phone-grid client: keeps its call observers.
package com.ibm.collaboration.realtime.multimedia.phonegrid.internal.client;

import com.ibm.collaboration.realtime.multimedia.phonegrid.PhoneGridListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Client {

    private static final Client INSTANCE = new Client();

    private final List<PhoneGridListener> observers = new CopyOnWriteArrayList<PhoneGridListener>();

    public static Client getInstance() {
        return INSTANCE;
    }

    public void addCallObserver( PhoneGridListener listener ) {
        observers.add( listener );
    }

    public void removeCallObserver( PhoneGridListener listener ) {
        observers.remove( listener );
    }
}
