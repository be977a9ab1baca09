// Stand-in for the voice engine's audio transport: one per local address; opens no socket.
package com.ibm.collaboration.realtime.multimedia.phonegrid.internal.gips;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

public class GIPSTransport {

    private static final Map<InetSocketAddress, GIPSTransport> TRANSPORTS = new HashMap<InetSocketAddress, GIPSTransport>();

    private final InetSocketAddress address;

    private GIPSTransport( InetSocketAddress address ) {
        this.address = address;
    }

    public static synchronized GIPSTransport getInstance( InetSocketAddress address, int trafficClass, boolean create ) {
        GIPSTransport transport = TRANSPORTS.get( address );
        if ( transport == null && create ) {
            transport = new GIPSTransport( address );
            TRANSPORTS.put( address, transport );
        }
        return transport;
    }

    public boolean hasException() {
        return false;
    }

    public void destroy() {
        synchronized ( GIPSTransport.class ) {
            TRANSPORTS.remove( address );
        }
    }

    public InetSocketAddress getInetSocketAddress() {
        return address;
    }
}
