// Stand-in for the host client's credential store exception.
package com.ibm.collaboration.realtime.im.community.credentialstore;

public class CredentialStoreException extends Exception {

    private static final long serialVersionUID = 1L;

    public CredentialStoreException( String message ) {
        super( message );
    }
}
