// Stand-in for the host client's stored contact: a name and phone numbers.
package com.ibm.collaboration.realtime.contacts.storage;

import java.util.List;

public class Contact {

    private final String name;
    private final List<PhoneNumber> phoneNumbers;

    public Contact( String name, List<PhoneNumber> phoneNumbers ) {
        this.name = name;
        this.phoneNumbers = phoneNumbers;
    }

    public String getName() {
        return name;
    }

    public List<PhoneNumber> getPhoneNumbers() {
        return phoneNumbers;
    }
}
