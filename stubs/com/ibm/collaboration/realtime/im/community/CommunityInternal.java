// Stand-in for the host client's internal view of a community: its login key and configuration.
package com.ibm.collaboration.realtime.im.community;

import com.ibm.collaboration.realtime.im.community.config.CommunityConfig;

public interface CommunityInternal extends Community {

    char[] getKey();

    CommunityConfig getConfig();
}
