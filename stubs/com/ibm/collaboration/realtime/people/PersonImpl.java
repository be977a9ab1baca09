// Stand-in for the host client's person object: holds what the host example gives it.
package com.ibm.collaboration.realtime.people;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PersonImpl implements PersonInternal {

    private final String contactId;
    private final String displayName;
    private final boolean external;
    private final boolean telephoneNumber;
    private final Map<String, Object> capabilities = new ConcurrentHashMap<String, Object>();
    private volatile int status;

    public PersonImpl( String contactId, String displayName, boolean external, boolean telephoneNumber, int status ) {
        this.contactId = contactId;
        this.displayName = displayName;
        this.external = external;
        this.telephoneNumber = telephoneNumber;
        this.status = status;
    }

    public String getContactId() {
        return contactId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public boolean isExternal() {
        return external;
    }

    public boolean isTelephoneNumber() {
        return telephoneNumber;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus( int status ) {
        this.status = status;
    }

    public boolean isCapabilitySupported( String capability ) {
        return capabilities.containsKey( capability );
    }

    public Object getCapablityValue( String capability ) {
        return capabilities.get( capability );
    }

    public void setCapability( String capability, Object value ) {
        capabilities.put( capability, value );
    }

    @Override
    public String toString() {
        return displayName;
    }
}
