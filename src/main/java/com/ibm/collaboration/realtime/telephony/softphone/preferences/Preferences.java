package com.ibm.collaboration.realtime.telephony.softphone.preferences;

import com.ibm.collaboration.realtime.telephony.softphone.util.LoggingUtil;

import java.io.InputStream;
import java.util.Collection;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The softphone preferences: the shipped defaults (preferences.properties beside this class) with
 * the values set while the plug-in runs on top of them.
 */
public class Preferences {

    private static final String CNAME = Preferences.class.getName();

    private static final Logger LOGGER = LoggingUtil.LOGGER;

    /**
     * Prefixes of the preference and logon keys that the SIP and media layers read.
     */
    private static final String[] SOFTPHONE_KEY_PREFIXES = { "sip.", "javax.sip.", "gov.nist.", "media.", "nat.", "network.", "resolve.", "enable." };

    /**
     * Created when the class loads, so the defaults are read once, at the first use of any member.
     */
    private static final Preferences instance = new Preferences();

    private final Properties defaults = new Properties();

    private final Properties values;

    private Preferences() {

        // A missing resource gives a null stream, which load rejects; that failure, like any
        // other, is only logged and leaves the defaults empty.
        try ( InputStream in = Preferences.class.getResourceAsStream( "preferences.properties" ) ) {
            defaults.load( in );
        } catch ( Throwable t ) {
            LOGGER.logp( Level.SEVERE, CNAME, "Preferences", t.toString(), t );
        }
        // Values set later go into this layer only; getProperty falls back to the defaults, which
        // stay unchanged.
        values = new Properties( defaults );
    }

    public static Preferences getPreferences() {

        return instance;
    }

    /**
     * Returns the names of all preferences.
     */
    public Collection<String> getPreferenceNames() {

        // Includes the names that only the defaults hold.
        return values.stringPropertyNames();
    }

    /**
     * Returns a copy of the preferences that apply to the community.
     */
    public Properties getProperties( String communityId ) {

        // The copy flattens defaults and set values into one set with no defaults layer, so
        // changes to it never reach the preferences.
        Properties properties = new Properties();
        for ( String name : values.stringPropertyNames() ) {
            properties.setProperty( name, values.getProperty( name ) );
        }
        return properties;
    }

    /**
     * Returns the value from the given properties, or the preference when they hold none.
     */
    public Object getProperty( String key, Properties properties ) {

        // get reads only the given set's own entries, not its defaults, and may return a
        // non-String value.
        Object value = properties != null ? properties.get( key ) : null;
        return value != null ? value : values.getProperty( key );
    }

    public int getInt( String key ) {

        // Surrounding spaces are allowed; a missing key throws NullPointerException and a
        // non-integer value NumberFormatException.
        return Integer.parseInt( values.getProperty( key ).trim() );
    }

    public synchronized void setValue( String key, String value ) {

        values.setProperty( key, value );
    }

    /**
     * Returns a new set holding only the softphone's own keys of the given properties.
     */
    public static Properties filterPreferences( Properties properties ) {

        Properties filtered = new Properties();
        // Only String keys and values are copied, including those the given set takes from its
        // defaults.
        for ( String name : properties.stringPropertyNames() ) {
            for ( String prefix : SOFTPHONE_KEY_PREFIXES ) {
                if ( name.startsWith( prefix ) ) {
                    filtered.setProperty( name, properties.getProperty( name ) );
                    break;
                }
            }
        }
        return filtered;
    }
}
