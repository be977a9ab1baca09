// Stand-in for the host client's credential store: credentials kept in memory per community.
package com.ibm.collaboration.realtime.im.community.credentialstore;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CredentialStoreMgr {

    private final Map<String, ICommunityCredential> credentials = new ConcurrentHashMap<String, ICommunityCredential>();

    public ICommunityCredential getCommunityCredential( String communityId ) throws CredentialStoreException {
        return credentials.get( communityId );
    }

    public void setCommunityCredential( String communityId, ICommunityCredential credential ) {
        credentials.put( communityId, credential );
    }
}
