// Stand-in for the video engine's video channel: keeps its codecs, remote address, keys and state; shows and captures nothing.
package com.ibm.collaboration.realtime.multimedia.video.gips;

import java.util.List;

public class GIPSVideoChannel {

    private final int channelId;
    private final GIPSVideoTransport transport;
    private final List codecs;
    private String remoteHost;
    private int remotePort;
    private boolean rtcp;
    private boolean signalPacketLoss;
    private Object key;
    private Object[] srtpSendPolicy;
    private Object[] srtpReceivePolicy;
    private boolean started;
    private boolean sending;
    private boolean paused;
    private boolean terminated;
    private int keyFrames;

    GIPSVideoChannel( int channelId, GIPSVideoTransport transport, List codecs ) {
        this.channelId = channelId;
        this.transport = transport;
        this.codecs = codecs;
    }

    void setRemote( String host, int port ) {
        this.remoteHost = host;
        this.remotePort = port;
    }

    void setStarted( boolean started ) {
        this.started = started;
        this.sending = started;
        if ( !started ) {
            terminated = true;
        }
    }

    void setSending( boolean sending ) {
        this.sending = sending;
    }

    void setPaused( boolean paused ) {
        this.paused = paused;
    }

    public int getChannelId() {
        return channelId;
    }

    public GIPSVideoTransport getTransport() {
        return transport;
    }

    public List getSupportedVideoCodecs() {
        return codecs;
    }

    public void setRTCPEnabled( boolean enabled ) {
        this.rtcp = enabled;
    }

    public void setSignalPacketLoss( boolean enabled ) {
        this.signalPacketLoss = enabled;
    }

    public void setEncryptionKey( Object key ) {
        this.key = key;
    }

    public void enableSRTPSend( int cipherType, int cipherKeyLength, int authType, int authKeyLength, int authTagLength, int security, Object key ) {
        srtpSendPolicy = new Object[] { cipherType, cipherKeyLength, authType, authKeyLength, authTagLength, security, key };
    }

    public void enableSRTPReceive( int cipherType, int cipherKeyLength, int authType, int authKeyLength, int authTagLength, int security, Object key ) {
        srtpReceivePolicy = new Object[] { cipherType, cipherKeyLength, authType, authKeyLength, authTagLength, security, key };
    }

    public Object getSRTPSendPolicy() {
        return srtpSendPolicy;
    }

    public Object getSRTPReceivePolicy() {
        return srtpReceivePolicy;
    }

    public void disableSRTPSend() {
        srtpSendPolicy = null;
    }

    public void disableSRTPReceive() {
        srtpReceivePolicy = null;
    }

    public boolean isTerminated() {
        return terminated;
    }

    public boolean isStarted() {
        return started;
    }

    public boolean isSending() {
        return sending;
    }

    public void sendKeyFrame() {
        keyFrames++;
    }

    public int getKeyFramesSent() {
        return keyFrames;
    }

    public Object getVideoCallStatistics() {
        return null;
    }

    @Override
    public String toString() {
        return "GIPSVideoChannel[id=" + channelId + " to=" + remoteHost + ":" + remotePort + " started=" + started + " sending=" + sending + " paused=" + paused + " terminated="
                + terminated + "]";
    }
}
