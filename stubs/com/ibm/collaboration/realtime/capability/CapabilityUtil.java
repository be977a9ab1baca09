// Stand-in for the host client's capability service: the capabilities the local user announces in
// each community, kept in memory.
package com.ibm.collaboration.realtime.capability;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CapabilityUtil {

    private static final Map<String, Map<String, String>> capabilities = new ConcurrentHashMap<String, Map<String, String>>();

    public static void registerCapability( String capabilityId, String value, String pluginId, String communityId ) {
        capabilities.computeIfAbsent( communityId, k -> new ConcurrentHashMap<String, String>() ).put( capabilityId, value );
    }

    public static void unregisterCapability( String capabilityId, String communityId ) {
        Map<String, String> map = capabilities.get( communityId );
        if ( map != null ) {
            map.remove( capabilityId );
        }
    }

    public static String getCapabilityValue( String capabilityId, String communityId ) {
        Map<String, String> map = capabilities.get( communityId );
        return map != null ? map.get( capabilityId ) : null;
    }
}
