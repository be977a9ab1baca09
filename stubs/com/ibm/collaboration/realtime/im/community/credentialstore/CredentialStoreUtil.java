// Stand-in for the host client's credential store access.
package com.ibm.collaboration.realtime.im.community.credentialstore;

public class CredentialStoreUtil {

    private static final CredentialStoreMgr mgr = new CredentialStoreMgr();

    public static CredentialStoreMgr getCredentialStoreMgr() {
        return mgr;
    }
}
