// Stand-in for the host client's people service: the local person and the known persons of each
// community, kept in memory.
package com.ibm.collaboration.realtime.people;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class PeopleUtil {

    private static final Map<String, PersonInternal> localPersons = new ConcurrentHashMap<String, PersonInternal>();

    private static final Map<String, List<PersonInternal>> persons = new ConcurrentHashMap<String, List<PersonInternal>>();

    public static void setLocalPerson( String communityId, PersonInternal person ) {
        localPersons.put( communityId, person );
        addPerson( communityId, person );
    }

    public static void addPerson( String communityId, PersonInternal person ) {
        persons.computeIfAbsent( communityId, k -> new CopyOnWriteArrayList<PersonInternal>() ).add( person );
    }

    public static PersonInternal getLocalPerson( String communityId ) {
        return communityId != null ? localPersons.get( communityId ) : null;
    }

    /**
     * Returns the person of the community whose contact id or display name is the given one.
     */
    public static PersonInternal getPerson( String idOrName, String communityId ) {
        List<PersonInternal> list = communityId != null ? persons.get( communityId ) : null;
        if ( list != null ) {
            for ( PersonInternal person : list ) {
                if ( person.getContactId().equals( idOrName ) || person.getDisplayName().equals( idOrName ) ) {
                    return person;
                }
            }
        }
        return null;
    }
}
