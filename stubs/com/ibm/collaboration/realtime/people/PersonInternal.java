// Stand-in for the host client's internal view of a person: status, kind and capabilities.
package com.ibm.collaboration.realtime.people;

public interface PersonInternal extends Person {

    boolean isExternal();

    boolean isTelephoneNumber();

    int getStatus();

    boolean isCapabilitySupported( String capability );

    Object getCapablityValue( String capability );
}
