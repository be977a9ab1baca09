// Stand-in for the host client's community utility. encode/decode are Base64 of the characters'
// UTF-8 bytes; the rest keeps the communities the host example logs in.
package com.ibm.collaboration.realtime.im.community;

import com.ibm.collaboration.realtime.people.PeopleUtil;
import com.ibm.collaboration.realtime.people.PersonInternal;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommunityUtil {

    // The communities in the order they were added; the first one is the default community.
    private static final Map<String, CommunityImpl> communities = new LinkedHashMap<String, CommunityImpl>();

    public static synchronized void addCommunity( CommunityImpl community ) {
        communities.put( community.getId(), community );
    }

    public static synchronized void removeCommunity( String communityId ) {
        communities.remove( communityId );
    }

    public static synchronized CommunityInternal getCommunity( String communityId ) {
        return communities.get( communityId );
    }

    public static synchronized List getAllCommunities() {
        return new ArrayList<Community>( communities.values() );
    }

    public static synchronized String getDefaultCommunityId() {
        return communities.isEmpty() ? null : communities.keySet().iterator().next();
    }

    public static synchronized String getCommunityHost( String communityId ) {
        CommunityImpl community = communities.get( communityId );
        return community != null ? community.getHost() : null;
    }

    public static synchronized String[] getCommunityIdsByHost( String host ) {
        List<String> ids = new ArrayList<String>();
        for ( CommunityImpl community : communities.values() ) {
            if ( host.equals( community.getHost() ) ) {
                ids.add( community.getId() );
            }
        }
        return ids.toArray( new String[ids.size()] );
    }

    public static synchronized String[] getCommunityIdsByName( String name ) {
        List<String> ids = new ArrayList<String>();
        for ( CommunityImpl community : communities.values() ) {
            if ( name.equals( community.getName() ) ) {
                ids.add( community.getId() );
            }
        }
        return ids.toArray( new String[ids.size()] );
    }

    public static synchronized Object getProtocolSession( String communityId ) {
        CommunityImpl community = communities.get( communityId );
        return community != null ? community.getProtocolSession() : null;
    }

    /**
     * Returns the contact id of the local person of the community.
     */
    public static String getLocalUserId( CommunityInternal community ) {
        PersonInternal person = PeopleUtil.getLocalPerson( community.getId() );
        return person != null ? person.getContactId() : null;
    }

    public static char[] encode( char[] chars ) {
        ByteBuffer bytes = StandardCharsets.UTF_8.encode( CharBuffer.wrap( chars ) );
        byte[] data = Arrays.copyOf( bytes.array(), bytes.limit() );
        char[] encoded = java.util.Base64.getEncoder().encodeToString( data ).toCharArray();
        Arrays.fill( data, (byte)0 );
        return encoded;
    }

    public static char[] decode( char[] chars ) {
        byte[] data = java.util.Base64.getDecoder().decode( new String( chars ) );
        CharBuffer decoded = StandardCharsets.UTF_8.decode( ByteBuffer.wrap( data ) );
        Arrays.fill( data, (byte)0 );
        return Arrays.copyOf( decoded.array(), decoded.limit() );
    }

    public static void zeroMemory( char[] chars ) {
        if ( chars != null ) {
            Arrays.fill( chars, '\0' );
        }
    }
}
