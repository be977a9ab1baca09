// Stand-in for the voice engine's audio channel: keeps the codecs, sockets, state, keys, DTMF and recording target it is given; plays and captures nothing.
package com.ibm.collaboration.realtime.multimedia.phonegrid.internal.gips;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GIPSChannel {

    private static final Map<Integer, GIPSChannel> CHANNELS = new HashMap<Integer, GIPSChannel>();
    private static int nextId = 0;

    private final int id;
    private final GIPSCodec sendCodec;
    private final GIPSTransport transport;
    private GIPSCodec receiveCodec;
    private String sendHost;
    private int sendPort;
    private int cnPayloadType = -1;
    private boolean vad;
    private boolean rtcp;
    private Object key;
    private Object[] srtpSendPolicy;
    private Object[] srtpReceivePolicy;
    private boolean muted;
    private boolean sending;
    private boolean listening;
    private boolean playing;
    private boolean onHold;
    private boolean terminated;
    private final List<Integer> tones = new ArrayList<Integer>();
    private Object recording;

    private GIPSChannel( int id, GIPSCodec sendCodec, GIPSTransport transport ) {
        this.id = id;
        this.sendCodec = sendCodec;
        this.transport = transport;
    }

    public static synchronized GIPSChannel createChannel( boolean conference, GIPSCodec sendCodec, boolean external, GIPSTransport transport ) {
        GIPSChannel channel = new GIPSChannel( nextId++, sendCodec, transport );
        CHANNELS.put( channel.id, channel );
        return channel;
    }

    public static synchronized GIPSChannel getChannel( int id ) {
        return CHANNELS.get( id );
    }

    public int getId() {
        return id;
    }

    public GIPSTransport getGIPSTransport() {
        return transport;
    }

    public GIPSCodec getSendCodec() {
        return sendCodec;
    }

    public GIPSCodec getReceiveCodec() {
        return receiveCodec;
    }

    public String getSendHost() {
        return sendHost;
    }

    public int getSendPort() {
        return sendPort;
    }

    public void setReceivingSocket( String[] hosts, int port, int rtcpPort ) {
    }

    public void setSendingSocket( String host, int port, int rtcpPort ) {
        this.sendHost = host;
        this.sendPort = port;
    }

    public void setRecPayloadType( GIPSCodec codec ) {
        this.receiveCodec = codec;
    }

    public void setCNPayloadType( int payloadType ) {
        this.cnPayloadType = payloadType;
    }

    public void setVADStatus( boolean enable, boolean disableDTX ) {
        this.vad = enable;
    }

    public void setRTCPEnabled( boolean enabled ) {
        this.rtcp = enabled;
    }

    public void setEncryptionKey( Object key, boolean send, boolean fips ) {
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

    public void muteMicrophone( boolean mute ) {
        this.muted = mute;
    }

    public boolean isMuted() {
        return muted;
    }

    public void monitorVoiceActivity() {
    }

    public boolean isTerminated() {
        return terminated;
    }

    public int getSSRC() {
        return 0;
    }

    public int getReceivingSSRC() {
        return 0;
    }

    public int sendDTMF( int tone, int mode, int timeout ) {
        tones.add( tone );
        return 0;
    }

    public List<Integer> getSentTones() {
        return tones;
    }

    public void playDTMF( int tone ) {
    }

    public void startSend() {
        sending = true;
    }

    public void stopSend( boolean flag ) {
        sending = false;
    }

    public boolean isSending() {
        return sending;
    }

    public void startListening() {
        listening = true;
    }

    public void stopListening() {
        listening = false;
    }

    public void startPlayout() {
        playing = true;
    }

    public void stopPlayout() {
        playing = false;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void putOnHold( boolean hold ) {
        this.onHold = hold;
    }

    public boolean isOnHold() {
        return onHold;
    }

    public int startRecording( Object target, GIPSCodec codec ) {
        recording = target;
        return 0;
    }

    public Object getRecordingTarget() {
        return recording;
    }

    public int stopRecording() {
        recording = null;
        return 0;
    }

    public Object getCallStats() {
        return null;
    }

    public void destroy() {
        terminated = true;
        synchronized ( GIPSChannel.class ) {
            CHANNELS.remove( id );
        }
    }

    @Override
    public String toString() {
        return "GIPSChannel[id=" + id + " send=" + sendCodec + " receive=" + receiveCodec + " to=" + sendHost + ":" + sendPort + " sending=" + sending + " playing=" + playing
                + " onHold=" + onHold + " terminated=" + terminated + "]";
    }
}
