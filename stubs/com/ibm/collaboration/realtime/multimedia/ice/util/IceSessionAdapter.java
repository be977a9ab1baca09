// Stand-in for the ICE session adapter: keeps the session settings, remote SDP and listened streams it is given; gathers no candidates.
package com.ibm.collaboration.realtime.multimedia.ice.util;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

public class IceSessionAdapter {

    public interface Listener {

        public void mediaSessionNegotiationFailed( int mediaType );

        public void mediaSessionReadyToUse( int mediaType, boolean sendReInvite );

        public List getMediaStreams();
    }

    private final String sessionId;
    private final boolean offer;
    private final InetSocketAddress turnServer;
    private final InetAddress stunServer;
    private final Properties properties;
    private final Listener listener;
    private final List<Object> streams = new ArrayList<Object>();
    private final Map<Integer, String> remoteSDPs = new HashMap<Integer, String>();
    private boolean sipCall;
    private boolean closed;

    public IceSessionAdapter( String sessionId, boolean offer, InetSocketAddress turnServer, InetAddress stunServer, Properties properties, Listener listener ) {
        this.sessionId = sessionId;
        this.offer = offer;
        this.turnServer = turnServer;
        this.stunServer = stunServer;
        this.properties = properties;
        this.listener = listener;
    }

    public InetSocketAddress getTurnServer() {
        return turnServer;
    }

    public void setSIPCall( boolean sipCall ) {
        this.sipCall = sipCall;
    }

    public Map createSession( String offeredSDP, int[] mediaTypes ) {
        return new HashMap<Integer, Object[]>();
    }

    public void startSession( String offeredSDP, int[] mediaTypes ) {
    }

    public boolean isRestartNeeded( String offeredSDP ) {
        return false;
    }

    public void closeSession() {
        closed = true;
    }

    public void closeSession( int[] mediaTypes ) {
    }

    public Object[] getICEAttributes( Integer mediaType ) {
        return null;
    }

    public InetSocketAddress getAudioAddress() {
        return null;
    }

    public InetSocketAddress getVideoAddress() {
        return null;
    }

    public void addICEListener( List mediaStreams ) {
        streams.addAll( mediaStreams );
    }

    public void removeICEListener( List mediaStreams ) {
        streams.removeAll( mediaStreams );
    }

    public boolean isLite( String sdp ) {
        return false;
    }

    public void setRemoteSDP( String sdp, Integer mediaType, boolean liteOnly ) {
        remoteSDPs.put( mediaType, sdp );
    }

    public void setTraceLevel( Level level ) {
    }

    @Override
    public String toString() {
        return "IceSessionAdapter[id=" + sessionId + " offer=" + offer + " turn=" + turnServer + " stun=" + stunServer + " sipCall=" + sipCall + " closed=" + closed + "]";
    }
}
