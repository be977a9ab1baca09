/*
 * Plug-in lifecycle for the softphone. start builds the media engine, then a SIP softphone service
 * provider and a TCSPI one, and chains the TCSPI provider into the SIP provider. stop destroys the
 * SIP provider. The running instance is kept in a static field, so other code reaches the media
 * engine and both providers through static getters, which are meaningful only between start and
 * stop. getVersion reads the bundle version from a manifest for the start log line.
 */
package com.ibm.collaboration.realtime.telephony.softphone;

import com.ibm.collaboration.realtime.telephony.softphone.media.GIPSMediaManagerImpl;
import com.ibm.collaboration.realtime.telephony.softphone.media.MediaEngine;
import com.ibm.collaboration.realtime.telephony.softphone.service.SIPSoftphoneServiceProvider;
import com.ibm.collaboration.realtime.telephony.softphone.service.TCSPISoftphoneServiceProvider;
import com.ibm.collaboration.realtime.telephony.softphone.util.LoggingUtil;

import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * The softphone plug-in. Its start creates the media engine, the SIP call service provider and
 * the conference call provider, which the SIP provider offers its softphone events first; the
 * host's telephony core reaches both call service providers through the static getters. Its stop
 * unregisters the softphone and releases them.
 */
public class Activator implements BundleActivator {

    public static final String PLUGIN_ID = "com.ibm.collaboration.realtime.telephony.softphone";

    private static final String CNAME = Activator.class.getName();

    private static final Logger LOGGER = LoggingUtil.LOGGER;

    /**
     * Set in start and cleared in stop. While it is null, the two provider getters answer null.
     */
    private static Activator plugin = null;

    private MediaEngine mediaEngine = null;

    private SIPSoftphoneServiceProvider sipSoftphoneServiceProvider = null;

    private TCSPISoftphoneServiceProvider tcspiSoftphoneServiceProvider = null;

    public void start( BundleContext context ) throws Exception {

        mediaEngine = new GIPSMediaManagerImpl();
        // Assigned before the providers are built, so the static getters see this instance while
        // their constructors run. The provider fields themselves are still null at that point.
        plugin = this;
        sipSoftphoneServiceProvider = new SIPSoftphoneServiceProvider();
        tcspiSoftphoneServiceProvider = new TCSPISoftphoneServiceProvider();
        // Both providers must exist before this call, because it hands the TCSPI provider to the
        // SIP provider.
        sipSoftphoneServiceProvider.addSoftphoneServiceProvider( tcspiSoftphoneServiceProvider );
        // If getVersion returns null, string concatenation logs the id followed by the text
        // "null".
        LOGGER.logp( Level.CONFIG, CNAME, "start", PLUGIN_ID + " " + getVersion() );
    }

    public void stop( BundleContext context ) throws Exception {

        // Only the SIP provider is destroyed here. plugin is cleared afterwards, so the provider
        // getters return null from then on.
        sipSoftphoneServiceProvider.destroy();
        plugin = null;
    }

    public static Activator getDefault() {

        return plugin;
    }

    /**
     * Returns the Bundle-Version of this plug-in's manifest.
     */
    public String getVersion() {

        try {
            // Every manifest visible to the class loader is searched, not only this bundle's, so
            // the symbolic name has to pick the right one.
            Enumeration<URL> manifests = Activator.class.getClassLoader().getResources( "META-INF/MANIFEST.MF" );
            while ( manifests.hasMoreElements() ) {
                try ( InputStream in = manifests.nextElement().openStream() ) {
                    Attributes attributes = new Manifest( in ).getMainAttributes();
                    // String.valueOf turns a missing header into the text "null", which fails the
                    // prefix test instead of throwing. The prefix test accepts a header with
                    // directives, for example PLUGIN_ID + ";singleton:=true", but also any longer
                    // name that begins with the id; the first matching manifest wins.
                    if ( String.valueOf( attributes.getValue( "Bundle-SymbolicName" ) ).startsWith( PLUGIN_ID ) ) {
                        return attributes.getValue( "Bundle-Version" );
                    }
                }
            }
        } catch ( Exception e ) {
            // Any I/O or manifest parse error ends the search, and the method falls through to
            // return null.
            LOGGER.logp( Level.SEVERE, CNAME, "getVersion", e.toString(), e );
        }
        return null;
    }

    public static MediaEngine getMediaEngine() {

        // Precondition: start has run and stop has not. Unlike the provider getters, this
        // dereferences plugin without a null check.
        return plugin.mediaEngine;
    }

    public static SIPSoftphoneServiceProvider getSIPSoftphoneServiceProvider() {

        return plugin != null ? plugin.sipSoftphoneServiceProvider : null;
    }

    public static TCSPISoftphoneServiceProvider getTCSPISoftphoneServiceProvider() {

        return plugin != null ? plugin.tcspiSoftphoneServiceProvider : null;
    }
}
