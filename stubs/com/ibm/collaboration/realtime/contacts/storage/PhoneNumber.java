// Stand-in for the host client's stored phone number of a contact.
package com.ibm.collaboration.realtime.contacts.storage;

public class PhoneNumber {

    private final String number;

    public PhoneNumber( String number ) {
        this.number = number;
    }

    @Override
    public String toString() {
        return number;
    }
}
