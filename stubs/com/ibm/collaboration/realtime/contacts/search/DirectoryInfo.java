// Stand-in for the host client's directory entry of a person: attribute name to value.
package com.ibm.collaboration.realtime.contacts.search;

import java.util.Hashtable;

public class DirectoryInfo extends Hashtable<String, Object> {

    private static final long serialVersionUID = 1L;
}
