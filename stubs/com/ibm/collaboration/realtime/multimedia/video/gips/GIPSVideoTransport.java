// Stand-in for the video engine's transport: one per local address; opens no socket.
package com.ibm.collaboration.realtime.multimedia.video.gips;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

public class GIPSVideoTransport {

    private static final Map<InetSocketAddress, GIPSVideoTransport> TRANSPORTS = new HashMap<InetSocketAddress, GIPSVideoTransport>();

    private final InetSocketAddress address;

    private GIPSVideoTransport( InetSocketAddress address ) {
        this.address = address;
    }

    public static synchronized GIPSVideoTransport getInstance( InetSocketAddress address, int trafficClass ) {
        GIPSVideoTransport transport = TRANSPORTS.get( address );
        if ( transport == null ) {
            transport = new GIPSVideoTransport( address );
            TRANSPORTS.put( address, transport );
        }
        return transport;
    }

    public boolean hasException() {
        return false;
    }

    public void destroy() {
        synchronized ( GIPSVideoTransport.class ) {
            TRANSPORTS.remove( address );
        }
    }

    public InetSocketAddress getInetSocketAddress() {
        return address;
    }
}
