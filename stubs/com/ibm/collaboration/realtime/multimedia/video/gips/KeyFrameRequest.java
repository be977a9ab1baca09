// Stand-in for the video engine's key-frame request: the channel it arrived on and the SSRC.
package com.ibm.collaboration.realtime.multimedia.video.gips;

public class KeyFrameRequest {

    private final GIPSVideoChannel channel;
    private final long ssrc;

    public KeyFrameRequest( GIPSVideoChannel channel, long ssrc ) {
        this.channel = channel;
        this.ssrc = ssrc;
    }

    public GIPSVideoChannel getChannel() {
        return channel;
    }

    public long getSsrc() {
        return ssrc;
    }
}
