// Stand-in for the host client's contact store, kept in memory.
package com.ibm.collaboration.realtime.contacts.storage;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;

public class ContactMgr {

    private static final ContactMgr instance = new ContactMgr();

    private final Collection<Contact> contacts = new CopyOnWriteArrayList<Contact>();

    public static ContactMgr getInstance() {
        return instance;
    }

    public Collection<Contact> getAllContacts() {
        return contacts;
    }

    public void addContact( Contact contact ) {
        contacts.add( contact );
    }
}
