// Stand-in for the host conference provider's call: the call properties it was placed with, its
// participants with their properties, its capabilities and its pause state.
package com.ibm.collaboration.realtime.telephony.tcspi;

import com.ibm.collaboration.realtime.telephony.exception.TelephonyServiceException;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class Call extends Properties {

    private static final long serialVersionUID = 1L;

    public enum MediaControlAction { START, STOP }

    public enum MediaType { VIDEO }

    private final String localUserId;
    private final Map<String, Participant> participantsById = new Hashtable<String, Participant>();
    private final Set<String> supportedCapabilities = new HashSet<String>();
    private volatile boolean paused;

    public Call( String localUserId, Properties properties ) {
        this.localUserId = localUserId;
        if ( properties != null ) {
            putAll( properties );
        }
    }

    public String getLocalUserId() {
        return localUserId;
    }

    public int getMediaFlag() {
        return Integer.parseInt( getProperty( "CallMedia", "0" ) );
    }

    public void setMediaFlag( int mediaFlag ) {
        setProperty( "CallMedia", String.valueOf( mediaFlag ) );
    }

    public String getCommunityId() {
        return getProperty( "communityId" );
    }

    public String getServiceProviderId() {
        return getProperty( "ServiceProviderId" );
    }

    public String getRealServiceProviderId() {
        return getProperty( "RealServiceProviderId", getServiceProviderId() );
    }

    public String getEncryptionKey() {
        return getProperty( "EncryptionKey" );
    }

    public String getModeratorId() {
        return getProperty( "ModeratorId" );
    }

    public String getMeetingRoomId() {
        return getProperty( "MeetingRoomId" );
    }

    public int getExpectedUsers() {
        return Integer.parseInt( getProperty( "NumInvitees", "0" ) );
    }

    public boolean isSIPTrunkCall() {
        return Boolean.parseBoolean( getProperty( "SIPTrunkCall" ) );
    }

    public boolean isSIPConference() {
        return Boolean.parseBoolean( getProperty( "SIPConference" ) );
    }

    public boolean isConferenceCall() {
        return Boolean.parseBoolean( getProperty( "ConferenceCall" ) );
    }

    public boolean isPaused() {
        return paused;
    }

    public void setPaused( boolean paused ) {
        this.paused = paused;
    }

    public Map<String, Participant> getParticipantsById() {
        return participantsById;
    }

    public int getParticipantCount() {
        return participantsById.size();
    }

    public Set<String> getSupportedCapabilities() {
        return supportedCapabilities;
    }

    public Object getParticipantProperty( String participantId, String name ) {
        Participant participant = participantsById.get( participantId );
        return participant != null ? participant.getProperty( name ) : null;
    }

    public void setParticipantProperty( String participantId, String name, String value ) {
        participantsById.computeIfAbsent( participantId, k -> new Participant() ).setProperty( name, value );
    }

    /**
     * Records the requested media action as the participant's property named by the media type.
     */
    public void mediaControl( String participantId, MediaControlAction action, MediaType type ) throws TelephonyServiceException {
        setParticipantProperty( participantId, type.name(), action.name() );
    }
}
