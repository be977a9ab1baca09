// Stand-in for the video engine's channel manager: creates video channels and keeps their remote address.
package com.ibm.collaboration.realtime.multimedia.video.gips;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GIPSVideoChannelManager {

    private static final Map<Integer, GIPSVideoChannel> CHANNELS = new HashMap<Integer, GIPSVideoChannel>();
    private static int nextId = 0;

    public static synchronized GIPSVideoChannel createVideoChannel( int audioChannelId, GIPSVideoTransport transport, List codecs, Object codecSpecificParameter, boolean conference,
            int flags ) {
        GIPSVideoChannel channel = new GIPSVideoChannel( nextId++, transport, codecs );
        CHANNELS.put( channel.getChannelId(), channel );
        return channel;
    }

    public static synchronized void assoicateVideoChannel( int channelId, String remoteHost, int remotePort ) {
        CHANNELS.get( channelId ).setRemote( remoteHost, remotePort );
    }
}
