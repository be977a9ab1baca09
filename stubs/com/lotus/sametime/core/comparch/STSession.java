// Stand-in for the host chat toolkit's session: its components by name.
package com.lotus.sametime.core.comparch;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class STSession {

    private final Map<String, Object> components = new ConcurrentHashMap<String, Object>();

    public void addCompApi( String name, Object component ) {
        components.put( name, component );
    }

    public Object getCompApi( String name ) {
        return components.get( name );
    }
}
