// Stand-in for the host client's community object: holds what the host example gives it.
package com.ibm.collaboration.realtime.im.community;

import com.ibm.collaboration.realtime.im.community.config.CommunityConfig;

public class CommunityImpl implements CommunityInternal {

    private final String id;
    private final String name;
    private final String host;
    private final CommunityConfig config;
    private char[] key;
    private String serverCommunityId;
    private Object protocolSession;
    private volatile boolean loggingIn;
    private volatile boolean loggedIn;

    public CommunityImpl( String id, String name, String host, char[] key, CommunityConfig config ) {
        this.id = id;
        this.name = name;
        this.host = host;
        this.key = key;
        this.config = config;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getHost() {
        return host;
    }

    public String getServerCommunityId() {
        return serverCommunityId;
    }

    public void setServerCommunityId( String serverCommunityId ) {
        this.serverCommunityId = serverCommunityId;
    }

    /**
     * Returns a copy of the key; the caller zeroes it after use.
     */
    public char[] getKey() {
        return key != null ? key.clone() : null;
    }

    public CommunityConfig getConfig() {
        return config;
    }

    public Object getProtocolSession() {
        return protocolSession;
    }

    public void setProtocolSession( Object protocolSession ) {
        this.protocolSession = protocolSession;
    }

    public boolean isLoggingIn() {
        return loggingIn;
    }

    public void setLoggingIn( boolean loggingIn ) {
        this.loggingIn = loggingIn;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public void setLoggedIn( boolean loggedIn ) {
        this.loggedIn = loggedIn;
    }

    @Override
    public String toString() {
        return "Community[id=" + id + " name=" + name + " host=" + host + "]";
    }
}
