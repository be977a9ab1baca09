// Stand-in for the host client's stored credential of a community.
package com.ibm.collaboration.realtime.im.community.credentialstore;

public interface ICommunityCredential {

    String getPassword();
}
