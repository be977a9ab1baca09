package com.ibm.collaboration.realtime.telephony.softphone.security;

import java.security.Provider;
import java.util.Hashtable;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;

/**
 * The TLS trust of the SIP proxy's certificate: pinned certificates with their hashes, and proxy
 * hosts accepted as issuers.
 */
public class SIPJSSEProvider extends Provider {

    private static final long serialVersionUID = 1L;

    private static final SIPJSSEProvider instance = new SIPJSSEProvider();

    /** Pinned certificate to its hash, and accepted host to itself. */
    private final Map<String, String> acceptedIssuers = new Hashtable<String, String>( 2 );

    private SIPJSSEProvider() {

        super( "SIPJSSE", "1.0", "SIP proxy certificate trust" );
    }

    public static SIPJSSEProvider getSIPJSSEProvider() {

        return instance;
    }

    public Map<String, String> getAcceptedIssuers() {

        return acceptedIssuers;
    }

    public void addAcceptedIssuer( String host ) {

        acceptedIssuers.put( host, host );
    }

    public String getAlgorithm() {

        return KeyManagerFactory.getDefaultAlgorithm();
    }

    public String getKeyStorePassword() {

        return "";
    }

    public String getKeyStoreFilename() {

        return "";
    }
}
