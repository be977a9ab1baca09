/*
 * Contract for a softphone: init and uninit around its life, registration with a SIP proxy,
 * placing, answering, declining, cancelling and ending calls, per-call hold, mute, DTMF, recording
 * and video control, and SUBSCRIBE, MESSAGE and INFO requests. Every per-call method names its
 * call by a Call-ID string. It also hands out its MediaManager, keeps SoftphoneListener objects
 * added and removed by reference, and writes a summary to a PrintWriter.
 */
package com.ibm.collaboration.realtime.telephony.softphone;

import com.ibm.collaboration.realtime.telephony.softphone.media.MediaException;
import com.ibm.collaboration.realtime.telephony.softphone.media.MediaManager;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Properties;

import org.eclipse.swt.widgets.Canvas;

/**
 * A softphone: SIP registration, calls and in-dialog requests, keyed by the SIP Call-ID.
 */
public interface Softphone {

    /**
     * Takes the Call-ID plus destination, To and From addresses, and returns a String. Failures
     * surface as SoftphoneException.
     */
    public String connect( String callId, String dstAddr, String toAddr, String fromAddr ) throws SoftphoneException;

    public boolean answer( String callId ) throws SoftphoneException;

    public boolean decline( String callId ) throws SoftphoneException;

    public boolean disconnect( String callId ) throws SoftphoneException;

    public boolean cancel( String callId ) throws SoftphoneException;

    /**
     * pause, muteAudio and muteVideo each take a flag that chooses whether the state is set or
     * cleared for that call.
     */
    public boolean pause( String callId, boolean flag ) throws SoftphoneException;

    public boolean muteAudio( String callId, boolean flag ) throws SoftphoneException;

    public boolean muteVideo( String callId, boolean flag ) throws SoftphoneException;

    public boolean hasAudio( String callId ) throws SoftphoneException;

    public boolean hasVideo( String callId ) throws SoftphoneException;

    public boolean hasDTMF( String callId ) throws SoftphoneException;

    public void sendDTMF( String callId, int tone ) throws SoftphoneException;

    /**
     * The recording methods report failures as MediaException rather than SoftphoneException, so
     * callers need a separate catch.
     */
    public void startRecording( String callId, String file, OutputStream ostream, boolean dualStream ) throws MediaException;

    public void stopRecording( String callId ) throws MediaException;

    public void init( Properties config ) throws SoftphoneException;

    public void uninit() throws SoftphoneException;

    /**
     * Takes everything in one call: credentials and tokens, proxy name and address, the expires
     * and keepAlive values, an id, a Call-ID and the local listening address.
     */
    public void registerProxy( String authName, String authPassword, String authTokens, String proxyName, String proxyAddress, int expires, int keepAlive, String id, String callId,
            String listeningAddress ) throws SoftphoneException;

    public boolean subscribe( String callId, String eventType, String contentType ) throws SoftphoneException;

    /**
     * message is overloaded. This form targets an existing call by Call-ID; the next one addresses
     * a peer by destination, To and From without a call.
     */
    public String message( String callId, String content, String contentType ) throws SoftphoneException;

    public String message( String dstAddr, String toAddr, String fromAddr, String content, String contentType ) throws SoftphoneException;

    public String info( String callId, String content, String contentType ) throws SoftphoneException;

    public void addSoftphoneListener( SoftphoneListener listener );

    public void removeSoftphoneListener( SoftphoneListener listener );

    public MediaManager getMediaManager();

    /**
     * Takes two SWT Canvas widgets, one local and one remote. stopVideo and setVideoLayout act on
     * the same Call-ID.
     */
    public boolean startVideo( String callId, Canvas localCanvas, Canvas remoteCanvas ) throws SoftphoneException;

    public boolean stopVideo( String callId ) throws SoftphoneException;

    public boolean setVideoLayout( String callId, Object[] cellInfo ) throws SoftphoneException;

    public void writeSummary( PrintWriter printWriter );
}
