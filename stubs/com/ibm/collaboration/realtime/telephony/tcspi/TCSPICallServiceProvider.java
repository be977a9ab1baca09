// Stand-in for the host telephony core's conference call service provider base class. It keeps
// the calls, the listeners, the service configurations and the community policies it is given,
// and hands events to the listeners; it talks to no conference server.
package com.ibm.collaboration.realtime.telephony.tcspi;

import com.ibm.collaboration.realtime.im.community.CommunityUtil;
import com.ibm.collaboration.realtime.multimedia.phonegrid.PhoneGridListener;
import com.ibm.collaboration.realtime.multimedia.phonegrid.telephony.TelephonyInvite;
import com.ibm.collaboration.realtime.people.PersonInternal;
import com.ibm.collaboration.realtime.telephony.Address;
import com.ibm.collaboration.realtime.telephony.CallListener;
import com.ibm.collaboration.realtime.telephony.CallOptions;
import com.ibm.collaboration.realtime.telephony.event.CallEvent;
import com.ibm.collaboration.realtime.telephony.event.CallEventFactory;
import com.ibm.collaboration.realtime.telephony.event.ServiceErrorEvent;
import com.ibm.collaboration.realtime.telephony.exception.TelephonyServiceException;
import com.ibm.collaboration.realtime.telephony.internal.service.CallId;
import com.ibm.collaboration.realtime.telephony.internal.service.CallServiceProvider;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class TCSPICallServiceProvider implements CallServiceProvider, PhoneGridListener {

    private static final Logger LOGGER = Logger.getLogger( TCSPICallServiceProvider.class.getName() );

    private static final String MUTED = "com.ibm.telephony.conferencing.property.Muted";
    private static final String MUTED_VIDEO = "com.ibm.telephony.conferencing.property.MutedVideo";
    private static final String SELF_MUTED = "com.ibm.telephony.conferencing.property.Muted.SelfMuted";
    private static final String UNMUTED = "com.ibm.telephony.conferencing.property.Muted.UnMuted";

    private final Map<String, Call> calls = new Hashtable<String, Call>();
    private final List<CallListener> listeners = new CopyOnWriteArrayList<CallListener>();
    private final Map<String, Properties> internalServiceConfigs = new Hashtable<String, Properties>();
    private final Map<String, Properties> externalServiceConfigs = new Hashtable<String, Properties>();
    private final Map<String, Properties> invitations = new Hashtable<String, Properties>();
    private final Map<String, String> telephoneAliases = Collections.synchronizedMap( new HashMap<String, String>() );
    private final Set<String> internalServiceProviderIds = Collections.synchronizedSet( new HashSet<String>() );
    private final Map<String, Map<Object, Object>> policies = new Hashtable<String, Map<Object, Object>>();
    private final Set<String> loggedInCommunities = Collections.synchronizedSet( new HashSet<String>() );
    private final Set<String> availableCommunities = Collections.synchronizedSet( new HashSet<String>() );
    private final ExecutorService dispatcher = Executors.newSingleThreadExecutor( r -> {
        Thread thread = new Thread( r, "call-event-dispatch" );
        thread.setDaemon( true );
        return thread;
    } );

    public TCSPICallServiceProvider() {
    }

    // --- what the host feeds in -------------------------------------------------------------

    /**
     * Marks a service provider id as one of the host's own audio/video servers.
     */
    public void addInternalServiceProviderId( String serviceProviderId ) {
        internalServiceProviderIds.add( serviceProviderId );
    }

    /**
     * Sets the telephone alias (the phone's SIP address) of the person with the contact id.
     */
    public void setTelephoneAlias( String contactId, String alias ) {
        telephoneAliases.put( contactId, alias );
    }

    /**
     * A community policy changed (as the host's policy service reports it).
     */
    public void setPolicy( String communityId, Object key, Object value ) {
        handlePolicyChanged( communityId, key, value );
    }

    // --- listeners and events ---------------------------------------------------------------

    public void addListener( CallListener listener ) {
        listeners.add( listener );
    }

    protected void dispatchEvent( CallEvent event ) {
        for ( CallListener listener : listeners ) {
            try {
                listener.processCallEvent( event );
            } catch ( Throwable t ) {
                LOGGER.log( Level.WARNING, t.toString(), t );
            }
        }
    }

    public void dispatch( Runnable runnable ) {
        dispatcher.execute( runnable );
    }

    public void broadcastSupportedCapabilities( CallId callId ) throws TelephonyServiceException {
        CallEvent event = CallEventFactory.getInstance().createCallEvent( "callCapabilities", callId.getId() );
        event.setProviderData( getSupportedCapabilities( callId ) );
        dispatchEvent( event );
    }

    public abstract Set<String> getSupportedCapabilities( CallId callId ) throws TelephonyServiceException;

    /**
     * The stand-in derives no capabilities from a service configuration.
     */
    public Set<String> getSupportedCapabilities( Properties serviceConfig ) {
        return new HashSet<String>();
    }

    // --- calls ------------------------------------------------------------------------------

    public Call getCall( CallId callId ) throws TelephonyServiceException {
        return callId != null ? calls.get( callId.getId() ) : null;
    }

    public boolean isCallIdValid( String id ) throws TelephonyServiceException {
        return id != null && calls.containsKey( id );
    }

    public boolean isCallIdValid( CallId callId ) {
        return callId != null && calls.containsKey( callId.getId() );
    }

    public CallId startCall( List initialAddresses, CallOptions options ) throws TelephonyServiceException {
        CallId callId = new CallId( UUID.randomUUID().toString(), true );
        Call call = putCall( callId, options.getProperties() );
        for ( Object address : initialAddresses ) {
            call.getParticipantsById().putIfAbsent( ( (Address)address ).getParticipantId(), new Participant() );
        }
        return callId;
    }

    public void connectCall( CallId callId, CallOptions options ) throws TelephonyServiceException {
        putCall( callId, options.getProperties() );
    }

    public CallId connectIncomingCall( String providerSpecificCallId, CallOptions options ) throws TelephonyServiceException {
        CallId callId = new CallId( providerSpecificCallId, true );
        putCall( callId, options.getProperties() );
        return callId;
    }

    /**
     * Joins the call of an invitation with the invitation's call properties (none for an unknown id).
     */
    public CallId acceptIncomingCall( String scheduledCallId ) throws TelephonyServiceException {
        CallId callId = new CallId( scheduledCallId, true );
        Properties properties = invitations.remove( scheduledCallId );
        putCall( callId, properties != null ? properties : new Properties() );
        return callId;
    }

    private Call putCall( CallId callId, Properties properties ) {
        String communityId = properties != null ? properties.getProperty( "communityId" ) : null;
        Call call = new Call( getLocalUserId( communityId ), properties );
        calls.put( callId.getId(), call );
        return call;
    }

    public void rejectIncomingCall( String providerSpecificCallId ) {
        calls.remove( providerSpecificCallId );
    }

    public void endCall( CallId callId ) throws TelephonyServiceException {
        calls.remove( callId.getId() );
    }

    public void leaveCall( CallId callId ) throws TelephonyServiceException {
        calls.remove( callId.getId() );
    }

    public void pauseCall( CallId callId ) throws TelephonyServiceException {
        getCall( callId ).setPaused( true );
    }

    public void resumeCall( CallId callId ) throws TelephonyServiceException {
        getCall( callId ).setPaused( false );
    }

    public void addParticipants( CallId callId, List addresses ) throws TelephonyServiceException {
        Call call = getCall( callId );
        for ( Object address : addresses ) {
            call.getParticipantsById().putIfAbsent( ( (Address)address ).getParticipantId(), new Participant() );
        }
    }

    public void removeParticipant( CallId callId, String participantId ) throws TelephonyServiceException {
        Call call = getCall( callId );
        if ( call != null ) {
            call.getParticipantsById().remove( participantId );
            if ( participantId.equals( call.getLocalUserId() ) ) {
                calls.remove( callId.getId() );
            }
        }
    }

    public void muteParticipant( CallId callId, String participantId ) throws TelephonyServiceException {
        getCall( callId ).setParticipantProperty( participantId, MUTED, SELF_MUTED );
    }

    public void unmuteParticipant( CallId callId, String participantId ) throws TelephonyServiceException {
        getCall( callId ).setParticipantProperty( participantId, MUTED, UNMUTED );
    }

    public boolean isParticipantSelfMuted( CallId callId, String participantId ) throws TelephonyServiceException {
        return SELF_MUTED.equals( getCall( callId ).getParticipantProperty( participantId, MUTED ) );
    }

    public boolean isParticipantSelfMutedVideo( CallId callId, String participantId ) throws TelephonyServiceException {
        return SELF_MUTED.equals( getCall( callId ).getParticipantProperty( participantId, MUTED_VIDEO ) );
    }

    public boolean isCapabilitySupported( String capability, CallId callId ) throws TelephonyServiceException {
        Call call = getCall( callId );
        return call != null && call.getSupportedCapabilities().contains( capability );
    }

    /**
     * The stand-in supports no capability of its own outside a call.
     */
    public boolean isCapabilitySupported( String capability ) {
        return false;
    }

    /**
     * The stand-in knows no host command.
     */
    public Object executeCommand( String commandId, Object options, CallId callId, String participantId ) throws TelephonyServiceException {
        return null;
    }

    /**
     * The stand-in knows no conference server limit.
     */
    public int getMaximumUsers() throws TelephonyServiceException {
        return Integer.MAX_VALUE;
    }

    // --- invitations ------------------------------------------------------------------------

    /**
     * Keeps the invitation's call properties for its place and hands the invitation to the
     * listeners (event telephonyInviteIncoming, the invitation as provider data and the message as
     * details); a listener answers by setting its status.
     */
    public TelephonyInvite telephonyInviteIncoming( String communityId, String contactId, String displayName, String placeId, String message, int numInvitees,
            String productRelease, int mediaFlag, String meetingRoomId, String serviceProviderId, String moderatorId, String encryptionKey ) {
        invitations.put( placeId, getCallProperties( communityId, contactId, displayName, placeId, message, numInvitees, productRelease, mediaFlag, meetingRoomId,
            serviceProviderId, moderatorId, encryptionKey ) );
        TelephonyInvite invite = new TelephonyInvite();
        CallEvent event = CallEventFactory.getInstance().createCallEvent( "telephonyInviteIncoming", placeId );
        event.setParticipantId( contactId );
        event.setDetails( message );
        event.setProviderData( invite );
        dispatchEvent( event );
        return invite;
    }

    public Properties getCallProperties( String communityId, String contactId, String displayName, String placeId, String message, int numInvitees,
            String productRelease, int mediaFlag, String meetingRoomId, String serviceProviderId, String moderatorId, String encryptionKey ) {
        Properties properties = new Properties();
        String[][] values = { { "communityId", communityId }, { "ContactId", contactId }, { "DisplayName", displayName }, { "PlaceId", placeId },
            { "Message", message }, { "NumInvitees", String.valueOf( numInvitees ) }, { "ProductRelease", productRelease },
            { "CallMedia", String.valueOf( mediaFlag ) }, { "MeetingRoomId", meetingRoomId }, { "ServiceProviderId", serviceProviderId },
            { "ModeratorId", moderatorId }, { "EncryptionKey", encryptionKey } };
        for ( String[] value : values ) {
            if ( value[1] != null ) {
                properties.setProperty( value[0], value[1] );
            }
        }
        return properties;
    }

    /**
     * The stand-in has no conference server to answer.
     */
    protected void sendInvitationResponse( String callId, int inviteStatus, String addressUri ) {
    }

    public void error( int errorCode, String errorMessage, int severity ) {
        ServiceErrorEvent event = CallEventFactory.getInstance().createServiceErrorEvent();
        event.setEventType( "callServiceError" );
        event.setErrorCode( String.valueOf( errorCode ) );
        event.setDetails( errorMessage );
        event.setSeverity( severity == 0 ? "severe" : "info" );
        dispatchEvent( event );
    }

    // --- service configurations, availability and policies ----------------------------------

    public Map<String, Properties> getInternalServiceConfigs() {
        return internalServiceConfigs;
    }

    public Map<String, Properties> getExternalServiceConfigs() {
        return externalServiceConfigs;
    }

    public boolean isInternalServiceProviderId( String serviceProviderId ) {
        return internalServiceProviderIds.contains( serviceProviderId );
    }

    public String getServiceKey( String communityId, String serviceProviderId ) {
        return communityId + "/" + serviceProviderId;
    }

    /**
     * Keeps the provider's configuration (with its community and provider id) and marks the
     * service of the community available with it.
     */
    public void setProviderProperties( String communityId, String serviceProviderId, Properties providerProperties ) {
        providerProperties.setProperty( "communityId", communityId );
        providerProperties.setProperty( "ServiceProviderId", serviceProviderId );
        ( isInternalServiceProviderId( serviceProviderId ) ? internalServiceConfigs : externalServiceConfigs ).put( getServiceKey( communityId, serviceProviderId ),
            providerProperties );
        markServiceAvailability( communityId, true, providerProperties );
    }

    /**
     * The stand-in has no server to ask; the host example sets the provider properties itself.
     */
    public void requestProviderProperties( String communityId ) {
    }

    public boolean isServiceAvailable() {
        return !availableCommunities.isEmpty();
    }

    protected void markServiceAvailability( String communityId, boolean isAvailable ) {
        if ( isAvailable ) {
            availableCommunities.add( communityId );
        } else {
            availableCommunities.remove( communityId );
        }
    }

    protected void markServiceAvailability( String communityId, boolean available, Properties serviceConfig ) {
        markServiceAvailability( communityId, available );
    }

    /**
     * The stand-in keeps no SIP availability of its own.
     */
    protected void markSipServiceAvailability( String communityId, boolean isAvailable ) {
    }

    protected void handlePolicyChanged( String communityId, Object key, Object value ) {
        policies.computeIfAbsent( communityId, k -> new Hashtable<Object, Object>() ).put( key, value );
    }

    public boolean isAVEnabled( String communityId ) {
        return isPolicyEnabled( communityId, "av.avCapAvailableThroughSMS" );
    }

    public boolean isSIPTrunkingEnabled( String communityId ) {
        return isPolicyEnabled( communityId, "av.allowSIPTrunking" );
    }

    private boolean isPolicyEnabled( String communityId, String key ) {
        Map<Object, Object> map = communityId != null ? policies.get( communityId ) : null;
        return map != null && Boolean.parseBoolean( String.valueOf( map.get( key ) ) );
    }

    // --- communities and people -------------------------------------------------------------

    public void handleCommunityLoginLogout( boolean login, String communityId ) {
        if ( login ) {
            loggedInCommunities.add( communityId );
        } else {
            loggedInCommunities.remove( communityId );
        }
    }

    public boolean isCommunityLoggedOut( String communityId ) throws TelephonyServiceException {
        return !loggedInCommunities.contains( communityId );
    }

    public String getLocalUserId() throws TelephonyServiceException {
        return getLocalUserId( CommunityUtil.getDefaultCommunityId() );
    }

    private String getLocalUserId( String communityId ) {
        if ( communityId == null || CommunityUtil.getCommunity( communityId ) == null ) {
            communityId = CommunityUtil.getDefaultCommunityId();
        }
        return communityId != null ? CommunityUtil.getLocalUserId( CommunityUtil.getCommunity( communityId ) ) : null;
    }

    /**
     * Returns the telephone alias set for the person, or null.
     */
    public String getTelephoneAlias( PersonInternal person, boolean primary ) {
        return telephoneAliases.get( person.getContactId() );
    }

    /**
     * The stand-in has no error texts of its own; the code is the text.
     */
    public String getErrorMessageText( String errorCode ) {
        return errorCode;
    }
}
