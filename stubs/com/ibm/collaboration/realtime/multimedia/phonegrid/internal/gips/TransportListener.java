// Stand-in for the voice engine's RTP transport callback.
package com.ibm.collaboration.realtime.multimedia.phonegrid.internal.gips;

import java.net.InetSocketAddress;

public interface TransportListener {

    public void audioReceived( InetSocketAddress rcvAddress, long ssrc, byte[] bytes, int length );

    public void audioReceiveStreamChanged( InetSocketAddress rcvAddress, long previousSSRC, long newSSRC );

    public void videoReceiveStreamChanged( InetSocketAddress rcvAddress, long previousSSRC, long newSSRC );

    public void videoReceived( InetSocketAddress rcvAddress, long ssrc, byte[] bytes, int length );

    public void videoPacketsOverflowed( InetSocketAddress rcvAddress, long ssrc, int index );

    public void sentRTPDatagramPacket( InetSocketAddress rcvAddress, long ssrc, byte[] bytes, int length );
}
