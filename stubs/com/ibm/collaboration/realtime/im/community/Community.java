// Stand-in for the host client's community (a server the user logs in to).
package com.ibm.collaboration.realtime.im.community;

public interface Community {

    String getId();

    String getHost();

    String getServerCommunityId();

    boolean isLoggingIn();

    boolean isLoggedIn();
}
