// Stand-in for the host telephony core's call service provider API: the calls the host core makes
// on any provider.
package com.ibm.collaboration.realtime.telephony.internal.service;

import com.ibm.collaboration.realtime.telephony.CallListener;
import com.ibm.collaboration.realtime.telephony.CallOptions;
import com.ibm.collaboration.realtime.telephony.CallRecordingOptions;
import com.ibm.collaboration.realtime.telephony.device.VideoChatDeviceController;
import com.ibm.collaboration.realtime.telephony.device.VoiceChatDeviceController;
import com.ibm.collaboration.realtime.telephony.exception.TelephonyServiceException;

import java.util.List;

import org.eclipse.swt.widgets.Canvas;

public interface CallServiceProvider {

    String SERVICE_TYPE = "typeTelephony";

    String getServiceType();

    void addListener( CallListener listener );

    CallId getCallId( String id ) throws TelephonyServiceException;

    boolean isServiceAvailable();

    boolean isCapabilitySupported( String capability, CallId callId ) throws TelephonyServiceException;

    CallId startCall( List initialAddresses, CallOptions options ) throws TelephonyServiceException;

    CallId connectIncomingCall( String providerSpecificCallId, CallOptions options ) throws TelephonyServiceException;

    void rejectIncomingCall( String providerSpecificCallId );

    void endCall( CallId callId ) throws TelephonyServiceException;

    void leaveCall( CallId callId ) throws TelephonyServiceException;

    void pauseCall( CallId callId ) throws TelephonyServiceException;

    void resumeCall( CallId callId ) throws TelephonyServiceException;

    void muteParticipant( CallId callId, String participantId ) throws TelephonyServiceException;

    void unmuteParticipant( CallId callId, String participantId ) throws TelephonyServiceException;

    void sendDtmfDigits( CallId callId, String digits ) throws TelephonyServiceException;

    void startVideo( CallId callId, Canvas localCanvas, Canvas remoteCanvas ) throws TelephonyServiceException;

    void stopVideo( CallId callId ) throws TelephonyServiceException;

    void startRecording( CallId callId, CallRecordingOptions options ) throws TelephonyServiceException;

    void stopRecording( CallId callId ) throws TelephonyServiceException;

    VoiceChatDeviceController getVoiceChatDeviceController() throws TelephonyServiceException;

    VideoChatDeviceController getVideoChatDeviceController() throws TelephonyServiceException;
}
