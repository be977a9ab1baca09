/*
 * Declares the operations a softphone runs on call media, with each per-call method addressed by
 * the SIP Call-ID string. Session descriptions cross this interface as raw SDP bytes:
 * getLocalSessionDescription yields the local description, and negotiateMedia takes the remote SDP
 * bytes and returns bytes in turn. Objects given to addListener are MediaManagerListener
 * instances, the type that receives media events and supplies per-call Properties. Every method
 * except addListener, createMediaEvent and writeSummary declares MediaException.
 */
package com.ibm.collaboration.realtime.telephony.softphone.media;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Properties;

import org.eclipse.swt.widgets.Canvas;

/**
 * The media manager: one media session per SIP Call-ID, its SDP offer and answer, and the
 * streams on the media engine.
 */
public interface MediaManager {

    public void init( Properties config ) throws MediaException;

    public void uninit() throws MediaException;

    public void addListener( MediaManagerListener listener );

    public boolean hasAudio( String callId ) throws MediaException;

    public boolean hasVideo( String callId ) throws MediaException;

    public boolean hasDTMF( String callId ) throws MediaException;

    public void pause( String callId, boolean pause ) throws MediaException;

    public void muteAudio( String callId, boolean mute ) throws MediaException;

    public void muteVideo( String callId, boolean mute ) throws MediaException;

    public void sendDTMF( String callId, int tone ) throws MediaException;

    public void startPlayback( String callId, String filePath ) throws MediaException;

    public void startRecording( String callId, String filePath, OutputStream os, boolean dualStream ) throws MediaException;

    public void stopRecording( String callId ) throws MediaException;

    /**
     * Audio is passed as a slice of the array, length bytes starting at offset, with its format
     * given as an int code.
     */
    public void processAudio( String callId, byte[] bytes, int offset, int length, int format ) throws MediaException;

    public void pauseVideo( String callId, boolean pause, boolean remote ) throws MediaException;

    public void startVideo( String callId, Canvas localCanvas, Canvas remoteCanvas ) throws MediaException;

    public void stopVideo( String callId ) throws MediaException;

    /**
     * Returns the softphone MediaEvent subtype, which adds the conference place id and a length to
     * the host event's type, Call-ID and data.
     */
    public MediaEvent createMediaEvent( int type, String callId, String placeId, Object data, int length );

    public void processMediaEvent( MediaEvent evt ) throws MediaException;

    public byte[] getLocalSessionDescription( String callId, boolean advertiseVideo ) throws MediaException;

    public byte[] negotiateMedia( String callId, byte[] remoteSdp, boolean confirm ) throws MediaException;

    public void releaseSession( String callId ) throws MediaException;

    public void writeSummary( PrintWriter writer );
}
