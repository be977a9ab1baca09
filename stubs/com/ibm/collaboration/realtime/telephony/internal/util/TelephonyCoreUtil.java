// Stand-in for the host telephony core's helpers: directory entries and proxy addresses kept in
// memory, and the address URIs of a community's local user and of a person.
package com.ibm.collaboration.realtime.telephony.internal.util;

import com.ibm.collaboration.realtime.contacts.search.DirectoryInfo;
import com.ibm.collaboration.realtime.im.community.CommunityUtil;
import com.ibm.collaboration.realtime.people.Person;
import com.ibm.collaboration.realtime.people.PersonInternal;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class TelephonyCoreUtil {

    private static final Map<String, DirectoryInfo> directory = new ConcurrentHashMap<String, DirectoryInfo>();

    private static final Map<String, Set<String>> proxyAddresses = new ConcurrentHashMap<String, Set<String>>();

    public static void setDirectoryInfo( Person person, DirectoryInfo info ) {
        directory.put( person.getContactId(), info );
    }

    public static DirectoryInfo getDirectoryInfo( Person person ) {
        return person != null ? directory.get( person.getContactId() ) : null;
    }

    public static void addProxyAddress( String communityId, String proxyAddress ) {
        proxyAddresses.computeIfAbsent( communityId, k -> ConcurrentHashMap.newKeySet() ).add( proxyAddress );
    }

    public static String createComputerAddressUri( String communityId ) {
        return "sip:" + CommunityUtil.getLocalUserId( CommunityUtil.getCommunity( communityId ) ) + "@" + CommunityUtil.getCommunityHost( communityId );
    }

    public static String createTelephoneAddressUri( PersonInternal person ) {
        return "tel:" + person.getContactId();
    }
}
