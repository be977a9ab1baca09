// Stand-in for the host client's person.
package com.ibm.collaboration.realtime.people;

public interface Person {

    String getContactId();

    String getDisplayName();
}
