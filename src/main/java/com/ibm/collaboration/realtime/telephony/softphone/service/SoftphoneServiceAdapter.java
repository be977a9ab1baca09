package com.ibm.collaboration.realtime.telephony.softphone.service;

import com.ibm.collaboration.realtime.contacts.search.DirectoryInfo;
import com.ibm.collaboration.realtime.im.community.Community;
import com.ibm.collaboration.realtime.im.community.CommunityInternal;
import com.ibm.collaboration.realtime.im.community.CommunityUtil;
import com.ibm.collaboration.realtime.im.community.config.CommunityConfig;
import com.ibm.collaboration.realtime.im.community.credentialstore.CredentialStoreException;
import com.ibm.collaboration.realtime.im.community.credentialstore.CredentialStoreUtil;
import com.ibm.collaboration.realtime.im.community.credentialstore.ICommunityCredential;
import com.ibm.collaboration.realtime.people.PeopleUtil;
import com.ibm.collaboration.realtime.people.Person;
import com.ibm.collaboration.realtime.people.PersonInternal;
import com.ibm.collaboration.realtime.telephony.exception.TelephonyRuntimeException;
import com.ibm.collaboration.realtime.telephony.internal.service.CallId;
import com.ibm.collaboration.realtime.telephony.internal.util.TelephonyCoreUtil;
import com.ibm.collaboration.realtime.telephony.media.MediaEvent;
import com.ibm.collaboration.realtime.telephony.softphone.Activator;
import com.ibm.collaboration.realtime.telephony.softphone.Softphone;
import com.ibm.collaboration.realtime.telephony.softphone.SoftphoneEvent;
import com.ibm.collaboration.realtime.telephony.softphone.SoftphoneException;
import com.ibm.collaboration.realtime.telephony.softphone.SoftphoneListener;
import com.ibm.collaboration.realtime.telephony.softphone.media.MediaEngine;
import com.ibm.collaboration.realtime.telephony.softphone.media.MediaException;
import com.ibm.collaboration.realtime.telephony.softphone.preferences.Preferences;
import com.ibm.collaboration.realtime.telephony.softphone.security.SIPJSSEProvider;
import com.ibm.collaboration.realtime.telephony.softphone.sip.SIPSoftphone;
import com.ibm.collaboration.realtime.telephony.softphone.strings.Errors;
import com.ibm.collaboration.realtime.telephony.softphone.strings.LogMessages;
import com.ibm.collaboration.realtime.telephony.softphone.util.LoggingUtil;
import com.lotus.sametime.community.CommunityService;
import com.lotus.sametime.community.STBase;
import com.lotus.sametime.community.kernel.connhandler.ConnectionHandler;
import com.lotus.sametime.core.comparch.STSession;
import com.lotus.sametime.core.util.connection.Connection;
import com.lotus.sametime.core.util.connection.ConnectionInfo;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.Platform;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Canvas;

/**
 * 
 * Adapts the softphone to the SIP softphone service provider.
 * 
 */
public class SoftphoneServiceAdapter implements SoftphoneListener
{

	/** Nested Class Name to simplify logging */
	private static final String CNAME = SoftphoneServiceAdapter.class.getName();

	private static final Logger LOGGER = LoggingUtil.LOGGER;

	private final SIPSoftphoneServiceProvider sipServiceProvider;

	private final Softphone softphone;

    private final SoftphoneDeviceController softphoneDeviceController;
    
    private Map<String, Properties> configMap;

	private boolean initialized = false;

    private ExecutorService executor;

	
    /**
	 * Creates an instance of this adapter associated with the specified SIP Service Provider.
	 * @param sipServiceProvider The SIP Service Provider with which this instance is associated.  
	 */
	public SoftphoneServiceAdapter(final SIPSoftphoneServiceProvider sipServiceProvider)
	{
		this.sipServiceProvider = sipServiceProvider;
		this.softphone = new SIPSoftphone();
        this.softphoneDeviceController = new SoftphoneDeviceController(this);
        configMap = new Hashtable<String, Properties>(2);
        executor = Executors.newSingleThreadExecutor();

	}

	/**
	 * Handles the given phone status.
	 * 
	 * @param status The phone status.
	 */
	public void phoneStatusReceived(final String status)
	{
        if (LOGGER.isLoggable(Level.FINE))
            LOGGER.logp(Level.FINE, CNAME, "phoneStatusReceived", "status=" + status);
	}

	/**
	 * Handles the given call event.
	 * 
	 * @param event The call event.
	 */
	public void phoneEventReceived(final SoftphoneEvent event)
	{
		final String callId = event.getCallId();
        if (LOGGER.isLoggable(Level.FINE))
            LOGGER.logp(Level.FINE, CNAME, "phoneEventReceived", new StringBuffer()
                        .append("event=").append(event).append(" callid=").append(callId).toString());

		try
		{
			final int type = event.getType();
			switch (type)
			{
				case 0: // alerting
					this.sipServiceProvider.handleAlerting(callId, event.getLocalParty(), event.getRemoteParty(), event.getData());
					break;

				case 2: // connected
					this.sipServiceProvider.handleConnected(callId, event.getData());
					break;
					
				case 4: // disconnected
					this.sipServiceProvider.handleDisconnected(callId, event.getData());
					break;

				case 11: // event
					this.sipServiceProvider.handleEvent(callId, event.getLocalParty(), event.getRemoteParty(), event.getData());
					break;

				case 12: // message
					this.sipServiceProvider.handleMessage(callId, event.getLocalParty(), event.getRemoteParty(), event.getData());
					break;

				// The configuration is marked active only on the first registered event. Later
				// refreshes that arrive while it is already active are logged and ignored, so
				// handleRegister fires once for each activation.
				case 14: { // proxy registered
					final Properties properties = getConfig(event);
					if (properties != null && !Boolean.parseBoolean(properties.getProperty("active.registration",
		                            Boolean.FALSE.toString())))
					{
						// Save the Call-Id used to refresh the registration.
						if (!properties.containsKey("sip.register.callid"))
						{
							properties.setProperty("sip.register.callid", event.getCallId());
						}
						properties.setProperty("active.registration", Boolean.TRUE.toString());
						this.sipServiceProvider.handleRegister(properties.getProperty("community.id"), properties);
						break;
					}
					if (LOGGER.isLoggable(Level.FINE))
					{
						LOGGER.logp(Level.FINE, CNAME, "phoneEventReceived", new StringBuffer()
									.append("ignoring registered event=").append(event).append(" callid=").append(callId)
									.append(" config=").append(properties).toString());
					}
					break;
				}

				case 15: { // proxy unregistered
					final Properties properties = getConfig(event);
					// The default here is true, so a config with no flag is still treated as
					// active and handleUnregister is sent for it.
					if (properties != null && Boolean.parseBoolean(properties.getProperty("active.registration",
	                            Boolean.TRUE.toString())))
					{
						properties.setProperty("active.registration", Boolean.FALSE.toString());
						this.sipServiceProvider.handleUnregister(properties.getProperty("community.id"), properties);
						break;
					}
					if (LOGGER.isLoggable(Level.FINE))
					{
						LOGGER.logp(Level.FINE, CNAME, "phoneEventReceived", new StringBuffer()
									.append("ignoring unregistered event=").append(event).append(" callid=").append(callId)
									.append(" config=").append(properties).toString());
					}
					break;
				}
					
				case 16: // registration errors
				// Types 16 and 17 only add diagnostic logging. Calling resolveLocalAddress here
				// can itself throw, and the catch below logs that.
				case 17:
				    if (LOGGER.isLoggable(Level.FINE))
				    {
				        final StringBuffer sb = new StringBuffer();
				        sb.append("SIP error encountered");
				        final List<Properties> configs = getConfigs();
				        for(int i = 0; i < configs.size(); i++)
				        {
				            final Properties config = configs.get(i);
				            final String communityId = config.getProperty("community.id");
				            final String communityHost = CommunityUtil.getCommunityHost(communityId);
				            sb.append(" communityHost=").append(communityHost);
			            	final String resolvedAddress = resolveLocalAddress(communityId, config.getProperty("sip.proxy.address"));
				            sb.append(" resolvedAddress=").append(resolvedAddress);
				        }
		                LOGGER.logp(Level.FINE, CNAME, "phoneEventReceived", sb.toString());
				    }
					break;

				default:
					break;
			}
		}
		catch (Throwable e)
		{
			LOGGER.throwing(CNAME, "phoneEventReceived", e);
		}
	}

	/**
	 * Handles the given media event.
	 * 
	 * @param event The media event.
	 */
	public void mediaEventReceived(final MediaEvent event)
	{
		final String callId = event.getCallId();
	    if (LOGGER.isLoggable(Level.FINEST))
	        LOGGER.logp(Level.FINEST, CNAME, "mediaEventReceived", new StringBuffer()
	                    .append("event=").append(event).append(" callid=").append(callId).toString());

		try
		{
			final int type = event.getType();
			switch (type)
			{
				case 0: { // transmitting voice activity
					final Object data = event.getData();
					// The instanceof test already rejects null. Voice activity is forwarded only
					// when the payload is a String.
					if (data != null && data instanceof String)
					{
		                this.sipServiceProvider.handleVoiceActivity(callId, true, data.toString());
					}
					break;
				}

				case 107: { // receiving voice activity
					final Object data = event.getData();
					if (data != null && data instanceof String)
					{
			            this.sipServiceProvider.handleVoiceActivity(callId, false, data.toString());
					}
					break;
				}
				
				case 108: {
					if(this.softphone.hasVideo(callId))
					{
						this.sipServiceProvider.handleVideoEnabled(callId);
					}
					else
					{
						this.sipServiceProvider.handleVideoDisabled(callId);
					}
                    
					//Notify property for the negotiated media
                    this.sipServiceProvider.setCallProperty(this.sipServiceProvider.getCallId(callId), 
                			"call.negotiated.media", 
                			event.getData().toString());

					break;
				}
				
				case 109: {
					// A null payload turns into an empty message rather than the string "null".
					final String errorMsg = event.getData() != null ? event.getData().toString() : "";
		            this.sipServiceProvider.sendServiceErrorEvent(callId, errorMsg, errorMsg, errorMsg);
		            break;
				}
				case 110: {
					final String errorMsg = Errors.unable_complete_call_network_related;
		            String errorDetails = event.getData() != null ? event.getData().toString() : "";
					this.sipServiceProvider.sendServiceErrorEvent(callId, errorMsg, errorMsg, errorDetails);
					break;
				}
				case 112: {
    
					//Notify property for the video resolution
                    this.sipServiceProvider.setCallProperty(this.sipServiceProvider.getCallId(callId), 
                    		"call.video.resolution", 
                    		event.getData().toString());
					break;
				}
				case 114: {
					
                    //Notify property for a delayed call video
                    this.sipServiceProvider.setCallProperty(this.sipServiceProvider.getCallId(callId), 
                    		"call.video.delay", 
                    		Boolean.TRUE.toString());
					break;
				}
				default:
					break;
			}
		}
		catch (Throwable e)
		{
			LOGGER.throwing(CNAME, "mediaEventReceived", e);
		}
	}
	
	/**
	 * Gets the properties for the specified community. 
	 * @param communityId The community identifier.
	 * @return The properties for the community.
	 */
	public Properties getProperties(final String communityId)
	{
		return this.sipServiceProvider.getProperties(communityId);
	}
	
	/**
	 * Gets the specified property value.
	 * @param communityId The community identifier.
	 * @param key The key of the property value.
	 * @return The property value. 
	 */
	public Object getProperty(final String communityId, final String key)
	{
		return this.sipServiceProvider.getProperty(communityId, key);
	}

	/**
	 * Destroys this softphone service.
	 * 
	 * @throws Throwable
	 */
	synchronized void destroy() throws Throwable
	{
        if (LOGGER.isLoggable(Level.FINE))
            LOGGER.logp(Level.FINE, CNAME, "destroy", "initialized=" + this.initialized);
    	// Calling this again, or before any registration, does nothing.
    	if (!this.initialized)
		{
            return;
        }
        
        // Unregister any active registrations.
        final Iterator<Properties> iter = configMap.values().iterator();
        while (iter.hasNext())
        {
        	final Properties properties = iter.next();
        	unregister(properties);
        }
        configMap.clear();
        
		this.softphone.removeSoftphoneListener(this);
		this.softphone.uninit();
		this.initialized = false;
	}
	
    /**
     * Registers with the specified SIP proxy.
     * 
     * @param properties The logon properties to include the proxy settings.
     * @throws Throwable
     */
    synchronized void register(final Properties properties) throws Throwable
    {
        if (LOGGER.isLoggable(Level.FINEST))
            LOGGER.logp(Level.FINEST, CNAME, "register", "props=" + LoggingUtil.getPropertiesAsString(properties));
    	this.execRegister(properties, false);
    }

    /**
     * Executes registration with the specified parameters.
     * 
     * @param props The properties to include the proxy settings.
     * @param update Registration update has been requested.
     * @throws Throwable
     */
    private void execRegister(final Properties props, final boolean update) throws Throwable
    {
    	// The task's Throwable is carried out in this one-slot array, so any failure is rethrown on
    	// the calling thread.
    	final Throwable[] error_result = new Throwable[1];
    	// Registration runs on the single-thread executor, so register and unregister requests are
    	// handled one at a time in the order they are submitted. The calling thread blocks on
    	// get() until the task finishes.
    	this.executor.submit(new Runnable()
        {
    		public void run() 
            {
    			try
    			{
    				register(props, update);
    			}
    			catch (Throwable e)
    			{
    				error_result[0] = e;
    			}
            }
        }, error_result).get();
        // When the task fails, the original Throwable is rethrown as it was raised, not wrapped.
        // get() itself only wraps errors that escape run(), and the catch inside run() stops that
        // from happening.
        if (error_result[0] != null)
        {
        	throw error_result[0];
        }
    }
    
	/**
	 * Registers with the specified SIP proxy.
	 * 
	 * @param properties The logon properties to include the proxy settings.
	 * @param update Registration update has been requested.
	 * @throws Throwable
	 */
	private void register(final Properties properties, final boolean update) throws Throwable
	{
        if (LOGGER.isLoggable(Level.FINE))
        {
            LOGGER.logp(Level.FINE, CNAME, "register", "props=" + LoggingUtil.getPropertiesAsString(properties)
                        + " update=" + update);
        }
        
        String resolvedAddress = null;
		final String communityId = properties.getProperty("community.id", null);
        final String sipUserName = properties.getProperty("sip.user.name", null);
        final String sipProxyAddress = properties.getProperty("sip.proxy.address", null);
        final String callId = null;
        // Only an update reuses the saved REGISTER Call-Id. A first registration passes null, and
        // the Call-Id is then captured from the proxy-registered event.
        final String registerCallId = update ?
            properties.getProperty("sip.register.callid") : null;
        final Properties existingConfig = getConfig(communityId, sipUserName, sipProxyAddress);
        // With no stored config, or with "active.registration" missing or false, a fresh REGISTER
        // is allowed. An already active registration is only re-sent when update is true.
        final boolean inactiveRegistration = existingConfig == null ||
            existingConfig.getProperty("active.registration", Boolean.FALSE.toString()).equals(Boolean.FALSE.toString());
        if (communityId != null && sipUserName != null && sipProxyAddress != null &&
            (update || inactiveRegistration))
        {
            try
            {
	           	final String[] authInfo = getAuthorizationInfo(communityId, properties);
	            final int[] regTimers = getRegistrationTimers(properties);
				// The config is stored before getSoftphoneConfig and registerProxy run, so the
				// proxy-registered event can find it with getConfig(event). It is removed again if
				// anything below throws.
				addConfig(properties);
	            final Properties spConfig = getSoftphoneConfig(communityId, properties);
	            // Locking on the softphone keeps the one-time init and the listener hook-up in
	            // step with registerProxy calls from other paths.
	            synchronized (this.softphone)
	            {
	    			// The softphone is initialised only once, by the first registration. Later
	    			// registrations for other communities reuse it with its first spConfig.
	    			if (!this.initialized)
	    			{
	     				this.softphone.init(spConfig);
	    				this.softphone.addSoftphoneListener(this);
	    				initialized = true;
	    			}
	    			
	    			//Set Proxy Configuration for Address resolution
	    			resolvedAddress = resolveLocalAddress(communityId, sipProxyAddress);
	    			this.softphone.registerProxy(authInfo[0], authInfo[1], authInfo[2], sipUserName,
	                            sipProxyAddress, regTimers[0], regTimers[1], callId, registerCallId, resolvedAddress);
	            }
			}
			catch(Throwable e)
			{
				// Remove config on error.
				removeConfig(properties);
				if (LOGGER.isLoggable(Level.FINE))
				{
				    LOGGER.logp(Level.FINE, CNAME, "register", new StringBuffer()
	                        .append("update=").append(update)
	                        .append(" inactiveRegistration=").append(inactiveRegistration)
	                        .append(" sipProxyAddress=").append(sipProxyAddress)
	                        .append(" resolvedAddress=").append(resolvedAddress)
	                        .append(" resolved local address=").append(resolveLocalAddress(communityId, sipProxyAddress))
	                        .toString());
				}
				throw e;
			}
        }
        else if (LOGGER.isLoggable(Level.FINE))
        {
            LOGGER.logp(Level.FINE, CNAME, "register", new StringBuffer()
                        .append("register not sent")
                        .append(" update=").append(update)
                        .append(" inactiveRegistration=").append(inactiveRegistration)
                        .append(" communityId=").append(communityId)
                        .append(" sipUserName=").append(sipUserName)
                        .append(" sipProxyAddress=").append(sipProxyAddress)
                        .append(" existingConfig=").append(LoggingUtil.getPropertiesAsString(existingConfig))
                        .toString());
        }
	}
	
    /**
	 * Unregisters with the specified SIP proxy.
	 * 
	 * @param props The logoff properties to include the proxy settings.
	 * @throws Throwable
	 */
	synchronized void unregister(final Properties props) throws Throwable
	{
        if (LOGGER.isLoggable(Level.FINEST))
            LOGGER.logp(Level.FINEST, CNAME, "unregister", "props=" + LoggingUtil.getPropertiesAsString(props));
        try
        {
            // requireActive is always true here. The private unregister only logs this flag and
            // does not check it.
            this.execUnregister(props, true);
        }
        catch (Throwable e)
        {
            LOGGER.logp(Level.FINE, CNAME, "unregister", e.getMessage(), e);
        }
	}

    /**
     * Executes unregistration with the specified parameters.
     * 
     * @param props The properties to include the proxy settings.
     * @param requireActive Requires the unregistration be an active one.
     * @throws Throwable
     */
    private void execUnregister(final Properties props, final boolean requireActive) throws Throwable
    {
    	final Throwable[] error_result = new Throwable[1];
    	// This follows the same pattern as execRegister. It shares the single-thread executor, so
    	// an unregister never overlaps a register that is still in flight.
    	this.executor.submit(new Runnable()
        {
    		public void run() 
            {
    			try
    			{
    				unregister(props, requireActive);
    			}
    			catch (Throwable e)
    			{
    				error_result[0] = e;
    			}
            }
        }, error_result).get();
        if (error_result[0] != null)
        {
        	throw error_result[0];
        }
    }

    /**
	 * Unregisters with the specified SIP proxy.
	 * 
	 * @param properties The logoff properties to include the proxy settings.
	 * @param requireActive Requires the unregistration be an active one.
	 * @throws Throwable
	 */
	private void unregister(final Properties properties, final boolean requireActive) throws Throwable
	{
        if (LOGGER.isLoggable(Level.FINE))
            LOGGER.logp(Level.FINE, CNAME, "unregister", "props=" + LoggingUtil.getPropertiesAsString(properties)
                        + " requireActive=" + requireActive);
        
		final String communityId = properties.getProperty("community.id", null);
        final String sipUserName = properties.getProperty("sip.user.name", null);
        final String sipProxyAddress = properties.getProperty("sip.proxy.address", null);
        final String callId = null;
        final String registerCallId = properties.getProperty("sip.register.callid");
        final Properties existingConfig = getConfig(communityId, sipUserName, sipProxyAddress);
        // A missing stored config counts as active, so an unregister is still sent for properties
        // the map does not know. Only an explicit "active.registration=false" stops it.
        final boolean activeRegistration = existingConfig == null ||
            existingConfig.getProperty("active.registration", Boolean.TRUE.toString()).equals(Boolean.TRUE.toString());
        if (communityId != null && sipUserName != null && sipProxyAddress != null &&
            isInitialized() && activeRegistration)
        {
        	final String[] authInfo = getAuthorizationInfo(communityId, properties);
            synchronized (this.softphone)
            {             
            	//Set Proxy Configuration for Address resolution
            	final String resolvedAddress = resolveLocalAddress(communityId, sipProxyAddress);
            	
                // Expiry and keep-alive timers of 0 make this registerProxy call an unregister.
                // The same call with non-zero timers registers.
                this.softphone.registerProxy(authInfo[0], authInfo[1], authInfo[2], sipUserName,
                                sipProxyAddress, 0, 0, callId, registerCallId, resolvedAddress);
            }
    	}
        else if (LOGGER.isLoggable(Level.FINE))
        {
            LOGGER.logp(Level.FINE, CNAME, "unregister", new StringBuffer()
                        .append("unregister not sent")
                        .append(" requireActive=").append(requireActive)
                        .append(" activeRegistration=").append(activeRegistration)
                        .append(" communityId=").append(communityId)
                        .append(" sipUserName=").append(sipUserName)
                        .append(" sipProxyAddress=").append(sipProxyAddress)
                        .append(" existingConfig=").append(LoggingUtil.getPropertiesAsString(existingConfig))
                        .toString());
        }
	}
	
    /**
     * Performs a SIP REGISTER re-registration to update the access credentials.
     * 
     * @param properties The current proxy registration properties.
     * @param oldToken The old session token.
     * @throws Throwable
     */
    synchronized void updateRegistration(final Properties properties, final String oldToken) throws Throwable
    {
        if (LOGGER.isLoggable(Level.FINE))
            LOGGER.logp(Level.FINE, CNAME, "updateRegistration", "props="
                        + LoggingUtil.getPropertiesAsString(properties) + " loginToken="
                        + (oldToken != null ? oldToken.replaceAll(".", "*") : null));
    	try
    	{
        	final String communityId = properties.getProperty("community.id");
        	final CommunityInternal community = (communityId != null ? CommunityUtil.getCommunity(communityId) : null);
        	final String token = (community != null ? getAuthorizationTokens(community.getConfig()) : null);
            if (token != null)
            {
                final List<Properties> configs;
                // If the caller's properties already hold tokens, only those are refreshed.
                // Otherwise every stored config is scanned.
                if (properties.containsKey("sip.auth.tokens"))
                {
                	configs = Arrays.asList(properties);
                }
                else
                {
                	configs = getConfigs();
                }
                for (int i = 0; i < configs.size(); i++)
                {
                	final Properties config = configs.get(i);
                	// A match is made on community id and on the config already having tokens.
                	// Each matching config is updated and re-registered.
                	if (communityId.equals(config.getProperty("community.id")) &&
                	    config.containsKey("sip.auth.tokens"))
                	{
                        final String currentTokens = config.getProperty("sip.auth.tokens");
                        config.setProperty("sip.auth.tokens", token);
                        if (LOGGER.isLoggable(Level.FINE))
                        {
                            final StringBuffer sb = new StringBuffer();
                            sb.append("currentTokens value is ");
                            if (currentTokens == null || !currentTokens.equals(token))
                            	sb.append("not ");
                            sb.append("equal to updatedTokens");
                            sb.append("\ncurrentTokens=").append(currentTokens != null ? currentTokens.replaceAll(".", "*") : null);
                            sb.append("\nupdatedTokens=").append(token.replaceAll(".", "*"));
                            LOGGER.logp(Level.FINE, CNAME, "updateRegistration", sb.toString());
                        }
    	    	        // update=true forces a REGISTER even while the registration is active, and
    	    	        // reuses the saved Call-Id.
    	    	        execRegister(config, true);
                	}
                    else if (LOGGER.isLoggable(Level.FINE))
                    {
                        final StringBuffer sb = new StringBuffer();
                        sb.append("unable to update registration for config=");
                        sb.append(LoggingUtil.getPropertiesAsString(config));
                        sb.append("\nloginToken=").append(oldToken != null ? oldToken.replaceAll(".", "*") : null);
                        LOGGER.logp(Level.FINE, CNAME, "updateRegistration", sb.toString());
                    }
                }
            }
    	}
    	catch(Throwable e)
    	{
            LOGGER.logp(Level.FINE, CNAME, "updateRegistration", e.getMessage(), e);
    	}
    }
    
    /**
     * Gets the softphone initialization state.
     * @return true if the softphone has been initialized, false otherwise.
     */
    boolean isInitialized()
    {
        return this.initialized;
   }
	
	/**
	 * Gets the media engine.
	 * 
	 * @return The media engine.
	 */
	MediaEngine getMediaEngine()
	{
		return (MediaEngine)this.softphone.getMediaManager();
	}
	
	/**
	 * Returns the list of supported audio codecs.
	 * 
	 * @return The list of supported audio codecs or an empty list.
	 * @throws MediaException
	 */
	List getSupportedAudioCodecs() throws MediaException
	{
		List result = Collections.EMPTY_LIST;
		if (getMediaEngine() != null)
		{
			result = getMediaEngine().getSupportedAudioCodecs();
		}
		return result;
	}
	
	/**
	 * Returns the list of supported video codecs.
	 * 
	 * @return The list of supported video codecs or an empty list.
	 * @throws MediaException
	 */
	List getSupportedVideoCodecs() throws MediaException
	{
		List result = Collections.EMPTY_LIST;
		if (getMediaEngine() != null)
		{
			result = getMediaEngine().getSupportedVideoCodecs();
		}
	
		return result;
	}
	
	/**
	 * Returns the list of supported video resolutions.
	 * 
	 * @return The list of supported video resolutions or an empty list.
	 * @throws MediaException
	 */
	List getSupportedResolutions() throws MediaException
	{
		List result = Collections.EMPTY_LIST;
		if (getMediaEngine() != null)
		{
			result = getMediaEngine().getSupportedResolutions();
		}

		return result;
	}
	
	/**
	 * Returns the list of supported video bit rates.
	 * 
	 * @return The list of supported video bit rates or an empty list.
	 * @throws MediaException
	 */
	List getSupportedBitRates() throws MediaException
	{
		List result = Collections.EMPTY_LIST;
		if (getMediaEngine() != null)
		{
			result = getMediaEngine().getSupportedBitRates();
		}

		return result;
	}
	
	/**
	 * Returns the list of supported video frame rates.
	 * 
	 * @return The list of supported video frame rates or an empty list.
	 * @throws MediaException
	 */
	List getSupportedFrameRates() throws MediaException
	{
		List result = Collections.EMPTY_LIST;
		if (getMediaEngine() != null)
		{
			result = getMediaEngine().getSupportedFrameRates();
		}

		return result;
	}
	
	/**
	 * Gets the specified video parameter value.
	 * 
	 * @param name The name of the parameter.
	 * @param resolution The requested resolution.
	 * @param bitRate The requested bit rate.
	 * @return The parameter value.
	 * @throws MediaException
	 */
	int[] getVideoParameters(final String name, final String resolution, final int bitRate)
		throws MediaException
	{
		int[] parms = new int[0];
		if (getMediaEngine() != null)
		{
			parms = getMediaEngine().getVideoParameters(name, resolution, bitRate);
		}

		return parms;
	}
	
    /**
     * Creates a call to the specified callee.
	 * 
	 * @param communityId The community identifier.
	 * @param from The Caller's SIP username.
     * @param to The Callee's SIP username.
     * @param callId The call identifier associated with the connect request.
     * @return The call identifier.
     * @throws SoftphoneException
     */
    String connect(final String communityId, final String from, final String to, final String callId) throws SoftphoneException
    {
    	return this.softphone.connect(communityId, from, to, callId);
    }
    
    /**
     * Disconnects the call.
	 * 
     * @param callId The call identifier.
     * @return true if the call was disconnected, false otherwise.
     * @throws SoftphoneException
     */
    boolean disconnect(final String callId) throws SoftphoneException
    {
    	return this.softphone.disconnect(callId);
    }

    /**
     * Answers the call.
	 * 
     * @param callId The call identifier.
     * @return true if the call was answered, false otherwise.
     * @throws SoftphoneException
     */
    boolean cancel(final String callId) throws SoftphoneException
    {
    	return this.softphone.cancel(callId);
    }

    boolean answer(final String callId) throws SoftphoneException
    {
    	return this.softphone.answer(callId);
    }

    /**
     * Pauses the call.
     * 
     * @param callId The call identifier.
     * @param pause true to "pause" the call, false to "resume" the call.
     * @return true if the call was paused, false otherwise.
     * @throws SoftphoneException
     */
    boolean pause(final String callId, final boolean pause) throws SoftphoneException
    {
    	return this.softphone.pause(callId, pause);
    }

    /**
     * Mute/UnMute audio 
     * 
     * @param callId The call identifier.
     * @param mute true to mute, false to unmute.
     * @return true if the audio was muted or unmuted, false otherwise.
     * @throws SoftphoneException
     */
    boolean muteAudio(final String callId, final boolean mute) throws SoftphoneException
    {
    	return this.softphone.muteAudio(callId, mute);
    }
    
    /**
     * Mute/UnMute video.
     * 
     * @param callId The call identifier.
     * @param mute true to mute, false to unmute.
     * @return true if the video was muted or unmuted, false otherwise.
     * @throws SoftphoneException
     */
    boolean muteVideo(final String callId, final boolean mute) throws SoftphoneException
    {
    	return this.softphone.muteVideo(callId, mute);
    }
    
    /**
     * Declines the call.
	 * 
     * @param callId The call identifier.
     * @return true if the call is declined, false otherwise.
     * @throws SoftphoneException
     */
    boolean decline(final String callId) throws SoftphoneException
    {
    	return this.softphone.decline(callId);
    }
    
    /**
     * Subscribes to the call.
	 * 
     * @param callId The call identifier.
     * @param subscribeString The subscribe string.
     * @param user The user identifier to send the subscription to.
     * @return true if a subscription is sent, false otherwise.
     * @throws SoftphoneException
     */
    boolean subscribe(final String callId, final String subscribeString, final String user)
    	throws SoftphoneException
    {
    	return this.softphone.subscribe(callId, subscribeString, user);
    }
    
    /**
     * Sends a MESSAGE to the specified user.
     * 
     * @param callId The call identifier.
     * @param message The message.
     * @param user The user to send the message to.
     * @return The call identifier of this operation.
     * @throws SoftphoneException
     */
    String message(final String callId, final String message, final String user)
    	throws SoftphoneException
    {
    	return this.softphone.message(callId, message, user);
    }
    
    /**
     * Sends a MESSAGE to the specified subject and body.
     * 
     * @param callId The call identifier.
     * @param subject The subject.
     * @param body The Body.
     * @param user The user to send the message to.
     * @param contentType The contentType.
     * @return The call identifier of this operation.
     * @throws SoftphoneException
     */
    String message(final String callId, final String subject, final String body, final String user, final String contentType)
    	throws SoftphoneException
    {
    	return this.softphone.message(callId, subject, body, user, contentType);
    }
    
    /**
     * Sends an INFO to the specified user.
     * 
     * @param callId The call identifier.
     * @param info The info content.
     * @param user The user to send the info to.
     * @return The call identifier of this operation.
     * @throws SoftphoneException
     */
    String info(final String callId, final String info, final String user)
    	throws SoftphoneException
    {
    	return this.softphone.info(callId, info, user);
    }
    
    /**
     * Sets the stream to record to 
     * 
     * @param callId The Call identifier
     * @param label The recording label
     * @param os The stream to write audio to
     * @param append Marks whether or not to append to stream
     * @throws MediaException
     */
    void startRecording(final String callId, final String label, final OutputStream os, final boolean append)
    	throws MediaException
    {
    	this.softphone.startRecording(callId, label, os, append);
    }

    /**
     * Prevent further audio recording to output stream
     * 
     * @param callId The call identifier
     * @throws MediaException
     */
    void stopRecording(final String callId)
    	throws MediaException
    {
    	this.softphone.stopRecording(callId);
    }
    
	/**
	 * Returns the associated device controller.
	 * 
	 * @return The associated device controller.
	 */
	SoftphoneDeviceController getDeviceController()
	{
		return this.softphoneDeviceController;
	}

    /**
     * Sends DTMF digit to the far end
     * 
     * @param callId The call identifier
     * @param digit DTMF digit to be sent
     */
    void sendDTMF(final String callId, final int digit)
    {
    	try
    	{
    		this.softphone.sendDTMF(callId, digit);
    	}
    	catch (SoftphoneException e)
    	{
    		LOGGER.throwing(CNAME, "sendDTMF", e);
    	}
    }
    
    /**
     * Starts the video with the specified local and remote views.
     * 
     * @param callId The call identifier.
     * @param local The local canvas or none.
     * @param remote The remote canvas or none.
     * @return true if invoked, false otherwise.
     * @throws SoftphoneException
     */
    synchronized boolean startVideo(final String callId, final Canvas local, final Canvas remote)
    	throws SoftphoneException
    {
    	return this.softphone.startVideo(callId, local, remote);
    }
    
    /**
     * Stops the video session.
     * 
     * @return true if invoked, false otherwise.
     * @throws SoftphoneException
     */
    synchronized boolean stopVideo(final String callId) throws SoftphoneException
    {
    	return this.softphone.stopVideo(callId);
    }
    
    /**
     * Sets the requested layout.
     * 
     * @param layout The layout type.
     * @return true if invoked, false otherwise.
     * @throws SoftphoneException
     */
    synchronized boolean setVideoLayout(final String callId, final Object[] layout)
    	throws SoftphoneException
    {
    	return this.softphone.setVideoLayout(callId, layout);
    }
    
	/**
	 * Returns the audio availability.
	 * 
	 * @return true if available, false otherwise.
	 */
	synchronized boolean hasAudio(final String callId) throws SoftphoneException
	{
		return this.softphone.hasAudio(callId);
	}

	/**
	 * Returns the video availability.
	 * 
	 * @param callId The call identifier.
	 * @return true if available, false otherwise.
	 */
	synchronized boolean hasVideo(final String callId) throws SoftphoneException
	{
		return this.softphone.hasVideo(callId);
	}
	
	/**
	 * Returns the DTMF availability.
	 * 
	 * @param callId The call identifier.
	 * @return true if available, false otherwise.
	 */
	boolean hasDTMF(final String callId) throws SoftphoneException
	{
		return this.softphone.hasDTMF(callId);
	}
	
	/**
	 * Resolves the IP address for the local host address associated with the specified
	 * community and remote address.
	 * 
	 * @param communityId The community identifier.
	 * @param remoteAddr The remote host address.
	 * @return The local host address or null.
	 */
	String resolveLocalAddress(final String communityId, final String remoteAddr)
	{
        final long start = System.currentTimeMillis();
		// Boolean.valueOf treats a missing "nat.enabled" as false.
		final boolean natEnabled = Boolean.valueOf(Preferences.getPreferences().getProperties(communityId).getProperty("nat.enabled"));
		String resolvedLocalAddress = this.sipServiceProvider.getLocalHostAddress(remoteAddr);
		// The provider's answer is trusted unless it is null or matches a network filter.
		// Otherwise the address of the live Sametime connection is tried.
		if ((resolvedLocalAddress == null) ||
		    isFilteredAddress(communityId, resolvedLocalAddress))
		{
            // The default of 1 is one of the accepted types, so if no connection info can be read,
            // no NAT error is raised.
            int connectionType = 1;

			// Determine address associated with the Sametime connection.
			try
			{
				ConnectionHandler handler = null;
				Connection conn = null;
				
				final Object session = CommunityUtil.getProtocolSession(communityId);
				if (session != null && session instanceof STSession)
				{
					handler = ((STBase)(CommunityService)((STSession)session)
							.getCompApi("com.lotus.sametime.community.STBase")).getConnectionHandler();
					if (handler != null)
					{
						conn = handler.getConnection();
					}
					if (conn != null)
					{
						resolvedLocalAddress = conn.getLocalAddress().getHostAddress();
						ConnectionInfo connInfo = conn.getConnectionInfo();
						if (connInfo != null)
						    connectionType = connInfo.getConnectionType();
					}
				}
	            if (LOGGER.isLoggable(Level.FINE))
	            {
	            	final StringBuffer sb = new StringBuffer();
	            	sb.append("resolvedLocalAddress=").append(resolvedLocalAddress);
	            	Community community = CommunityUtil.getCommunity(communityId);
	            	sb.append(" community=").append(community);
	            	if (community != null)
	            	{
	            		sb.append(" loggingIn=").append(community.isLoggingIn());
	            		sb.append(" loggedIn=").append(community.isLoggedIn());
	            	}
	            	
	            	final PersonInternal localPerson = PeopleUtil.getLocalPerson(communityId);
	            	if(localPerson != null)
	            	{
	            		sb.append(" voip cap=").append(localPerson.getCapablityValue("voip"));
	            	}
	            	sb.append(" session=").append(session);
	            	sb.append(" connHandler=").append(handler);
	            	sb.append(" conn=").append(conn);
	            	sb.append(" connType=").append(connectionType);
	            	sb.append(" natEnabled=").append(natEnabled);
	                LOGGER.logp(Level.FINE, CNAME, "resolveLocalAddress", sb.toString());
	            }
			}
	        catch (Throwable t)
	        {
	            LOGGER.throwing(CNAME, "resolveLocalAddress", t);
	        }
		
		    // Unexpected connection type, unable to infer configuration.
		    if (connectionType != 0 &&
		        connectionType != 1 && !natEnabled)
		    {
	            LOGGER.logp(Level.FINE, CNAME, "resolveLocalAddress",
	                        "NAT configuration is required for ST connection type=" + connectionType);
	        	final String errorMsg = com.ibm.collaboration.realtime.telephony.core.strings.Errors.softphone_unavailable_incomplete_confguration;
                LOGGER.logp(Level.WARNING, CNAME, "resolveLocalAddress",
                            NLS.bind(LogMessages.warn_problem_softphone_configuration, errorMsg));
		        throw new TelephonyRuntimeException(errorMsg);
		    }
		}
		
		// No address resolved or the address is not filtered.
		if (resolvedLocalAddress == null ||
		    !isFilteredAddress(communityId, resolvedLocalAddress))
		{        
	        if (LOGGER.isLoggable(Level.FINE))
	        {
	            LOGGER.logp(Level.FINE, CNAME, "resolveLocalAddress", new StringBuffer()
	                        .append("elapsed time=").append(System.currentTimeMillis() - start)
	                        .append(" communityId=").append(communityId)
	                        .append(" remoteAddr=").append(remoteAddr)
	                        .append(" resolved resolvedLocalAddress=").append(resolvedLocalAddress)
	                        .toString());
	        }
	        return resolvedLocalAddress;
		}
		else
		{
			final String adapterAddress = resolveAdapterAddress(communityId, remoteAddr);
			if (adapterAddress != null)
			{
				resolvedLocalAddress = adapterAddress;
			}
		    if (LOGGER.isLoggable(Level.FINE))
		    {
		        LOGGER.logp(Level.FINE, CNAME, "resolveLocalAddress", new StringBuffer()
		                    .append("elapsed time=").append(System.currentTimeMillis() - start)
		                    .append(" communityId=").append(communityId)
		                    .append(" remoteAddr=").append(remoteAddr)
		                    .append(" resolved resolvedLocalAddress=").append(resolvedLocalAddress)
		                    .toString());
		    }
			return resolvedLocalAddress;
		}
	}
	
	/**
	 * Resolve local adapter address associated with specified remote address.
	 */
	String resolveAdapterAddress(final String communityId,
	                             final String remoteAddr)
	{
        final long start = System.currentTimeMillis();
		String resolvedLocalAddress = null;

        try
        {
    		// The delimiters ':' and ';' split "sip:host:5060;transport=tls" into sip, host, 5060,
    		// and so on. The scheme token is skipped, so the next token is the host.
    		StringTokenizer st = new StringTokenizer(remoteAddr, ":;");
    		if (remoteAddr.startsWith("sip:") || remoteAddr.startsWith("sips:"))
    		{
    			if (st.hasMoreTokens()) st.nextToken();
    		}
    		final String host;
			// An empty host makes InetAddress resolve the local host.
			if (st.hasMoreTokens()) host = st.nextToken(); else host = "";
			final InetAddress inaRemoteAddr = InetAddress.getByName(host);
			// The preference is in seconds, and isReachable needs milliseconds. For example, a
			// value of 5 gives 5000 ms for each interface probe.
			final int timeout = Preferences.getPreferences().getInt("resolve.local.address.timeout") * 1000;
			
			// Find an adapter on the local host with a valid, unfiltered address.
			final Enumeration netIfs = NetworkInterface.getNetworkInterfaces();
			while (netIfs.hasMoreElements())
	        {
				final NetworkInterface netIf = (NetworkInterface)netIfs.nextElement();
				final StringBuffer sb = new StringBuffer();
				// Each interface is probed in turn, so the worst case is the timeout multiplied by
				// the number of interfaces.
				final boolean isReachable = inaRemoteAddr.isReachable(netIf, 0, timeout); // i.e. ttl argument is 0
		        if (isReachable)
	            {
					final Enumeration inaLocalAddrs = netIf.getInetAddresses();
					while (inaLocalAddrs.hasMoreElements())
	                {
						final InetAddress inaLocalAddr = (InetAddress)inaLocalAddrs.nextElement();
				        if (!inaLocalAddr.isLoopbackAddress())
				        {
				        	sb.append(inaLocalAddr).append(' ');
				        	final String localAddr = inaLocalAddr.getHostAddress();
				        	// Accept an unfiltered address of the same IP version as the remote address.
				        	if (!isFilteredAddress(communityId, localAddr) &&
				        	    (inaRemoteAddr instanceof Inet4Address && inaLocalAddr instanceof Inet4Address ||
				        	     inaRemoteAddr instanceof Inet6Address && inaLocalAddr instanceof Inet6Address))
				        	{
				        		resolvedLocalAddress = localAddr;
				        		// This break leaves only the address loop. Later interfaces are
				        		// still probed, and a later match would overwrite this result.
				        		break;
				        	}
				        }
	                }
	            }
		        if (LOGGER.isLoggable(Level.FINE))
		        {
		            LOGGER.logp(Level.FINE, CNAME, "resolveAdapterAddress", new StringBuffer()
		                        .append("inaRemoteAddr=").append(inaRemoteAddr)
		                        .append(" isReachable=").append(isReachable)
		                        .append(" with netIf=").append(netIf)
		                        .append(" nonLoopbackAddrs=").append(sb.toString())
		                        .toString());
		        }
	        }
		}
        catch (Throwable t)
        {
            LOGGER.throwing(CNAME, "resolveAdapterAddress", t);
        }
        
        if (LOGGER.isLoggable(Level.FINE))
        {
            LOGGER.logp(Level.FINE, CNAME, "resolveAdapterAddress", new StringBuffer()
                        .append("elapsed time=").append(System.currentTimeMillis() - start)
                        .append(" remoteAddr=").append(remoteAddr)
                        .append(" resolved resolvedLocalAddress=").append(resolvedLocalAddress)
                        .toString());
        }
        
		return resolvedLocalAddress;
	}
	
	/**
	 * Adds a configuration for this adapter.
	 * 
	 * @param props The configuration.
	 */
	private void addConfig(final Properties props)
	{
		final String communityId = props.getProperty("community.id");
        final String sipUserName = props.getProperty("sip.user.name");
        final String sipProxyAddress = props.getProperty("sip.proxy.address");
        final String cert_str = props.getProperty("sip.proxy.cert", null);
        final String certHash_str = props.getProperty("sip.proxy.cert.hash", null);
        // A pinned certificate and hash take precedence. Only without them is the proxy host
        // accepted as an issuer by name.
        if ((cert_str != null) && (certHash_str != null))
        {
  			SIPJSSEProvider.getSIPJSSEProvider().getAcceptedIssuers().put(cert_str, certHash_str);
        }
        else
        {
	        // Include the proxy host as an accepted issuer for TLS transport.
    		if (sipProxyAddress.toLowerCase().contains(";transport=tls".intern()))
    		{
    			int start = 0;
    			// For "sips:host:5061;transport=tls", start skips past "sips:" and separator stops
    			// at the port colon, which leaves "host". With no port, the cut falls at
    			// ";transport=tls".
    			if (sipProxyAddress.startsWith("sip:".intern()) || sipProxyAddress.startsWith("sips:".intern()))
    			{
    				start = sipProxyAddress.indexOf(':') + 1;
    			}
    			int separator = sipProxyAddress.indexOf(':', start);
    			if (separator < 0)
    			{
    				separator = sipProxyAddress.toLowerCase().indexOf(";transport=tls".intern());
    			}
    			final String host = sipProxyAddress.substring(start, separator);
	        	SIPJSSEProvider.getSIPJSSEProvider().addAcceptedIssuer(host);
    	    }
    	}
        // The key is a simple concatenation of community id, user name and proxy address.
        // getConfig builds the same string to find the exact entry.
        configMap.put((communityId + sipUserName + sipProxyAddress), props);
	}
	
	private void removeConfig(final Properties properties)
	{
		// Remove all configuration entries with specified value.
        final Object[] keys = configMap.keySet().toArray();
        for(int i = 0; i < keys.length; i++)
        {
            final Object key = keys[i];
            final Properties config = configMap.get(key);
            if (config.equals(properties))
            {
                configMap.remove(key);
            }
        }
	}
	
	/**
	 * Gets the configuration for this adapter.
	 * 
	 * @param communityId The community identifier to match.
	 * @param sipUserName The SIP user name to match.
	 * @param sipProxyAddress The SIP proxy host to match.
	 */
	private Properties getConfig(final String communityId, final String sipUserName, final String sipProxyAddress)
	{
        Properties properties = null;
        if (communityId != null && sipUserName != null && sipProxyAddress != null)
        {
            properties = configMap.get((communityId + sipUserName + sipProxyAddress));
            // When there is no exact key match, the first config with the same user and proxy
            // wins, whatever its community. Hashtable iteration order decides ties.
            if (properties == null)
            {
            	//No exact match, so search by user name and proxy address regardless of the community ID.
            	final Iterator<Properties> iter = configMap.values().iterator();
            	while(iter.hasNext())
	            {
            		properties = iter.next();
        			final String username = properties.getProperty("sip.user.name");
        			
        			if (username != null)
        			{
        				if((sipUserName.equals(username)) && (sipProxyAddress.equals(properties.getProperty("sip.proxy.address"))))
        				{
        					return properties;
        				}
        			}
        			//Reset the "properties" reference
        			properties = null;
	            }
            }
         }
		
		return properties;
	}
 
	/**
	 * Gets the softphone configuration.
	 * 
	 * @param communityId The community identifier.
	 * @param props The configuration.
	 * @return The softphone configuration.
	 */
	private Properties getSoftphoneConfig(final String communityId, final Properties props)
	{
		// The clone keeps the caller's properties free of the preference values merged in below.
		final Properties properties = (Properties)props.clone();
		final Properties prefs = Preferences.getPreferences().getProperties(communityId);
		final Iterator iter = prefs.keySet().iterator();
		while (iter.hasNext())
		{
			final String key = (String)iter.next();
			final String newVal = (String)prefs.get(key);
			// Empty preference values do not overwrite the logon properties.
			if (newVal != null && !newVal.equals(""))
			{
				properties.put(key, newVal);
			}
		}
	
		//Only include the necessary settings for the adapter
		final Properties spProps = Preferences.filterPreferences(properties);
		
		//Generate the "sip.register.instance.id" if that's the first time the adapter is used
		if (!spProps.containsKey("sip.register.instance.id"))
		{
			final String instanceId = UUID.randomUUID().toString();
			Preferences.getPreferences().setValue("sip.register.instance.id", instanceId);
			spProps.setProperty("sip.register.instance.id", instanceId);
		}
		
		//Properties/Preferences that were left to determine values internally
		spProps.setProperty("sip.user.agent", "Sametime-Softphone-" + Activator.getDefault().getVersion());
		// Resolving the address here can throw TelephonyRuntimeException when NAT configuration is
		// needed. That aborts the registration in progress.
		spProps.setProperty("sip.listening.address", resolveLocalAddress(communityId, spProps.getProperty("sip.proxy.address")));

		//Add certificates for TLS
		addTLSConfiguration(spProps);
		
		spProps.setProperty("com.ibm.sip.automatic.transaction.support", "true");
		
		//Set the 2xx Request expiration to 120 seconds
		spProps.setProperty("com.ibm.sip.stack.timer.2xx.timeout","120000");
		
		// SIP stack object pool, cache and queue settings.
		 spProps.setProperty("com.ibm.sip.object.pool.capacity.factor", "0");
		 spProps.setProperty("com.ibm.sip.object.cache.capacity.factor", "0");
		 spProps.setProperty("com.ibm.sip.queue.concurrency", "false");
		
		//MTU length check
		final String mtu_length = spProps.getProperty("sip.mtu.length");
		if (mtu_length != null && !mtu_length.equals(""))
		{
			Preferences.getPreferences().setValue("sip.mtu.length", mtu_length);
			spProps.setProperty("com.ibm.sip.stack.path.mtu", mtu_length);			
		}
	
		//Set the Outbound Proxy property in host:port/transport form
		final String oproxy = spProps.getProperty("javax.sip.OUTBOUND_PROXY", null);
		if (oproxy != null)
		{
			String host = null;
			int port = 5060;
			String transport = "UDP";
			// "proxy" becomes "proxy:5060/UDP" and "proxy:5070" becomes "proxy:5070/UDP". A value
			// that contains '/' keeps its transport, so "proxy/TCP" becomes "proxy:5060/TCP".
			if ((oproxy.indexOf(':') == -1) && (oproxy.indexOf('/') == -1))
			{
				host = oproxy;
			}
			else if ((oproxy.indexOf(':') != -1) && (oproxy.indexOf('/') == -1))
			{
				final int hp_separator = oproxy.indexOf(':');
				host = oproxy.substring(0, hp_separator);
				port = Integer.parseInt(oproxy.substring(hp_separator + 1));
			}
			else
			{
				final int t_separator = oproxy.indexOf('/');
				final int hp_separator = oproxy.indexOf(':');
				host = oproxy.substring(0, (hp_separator != -1 ? hp_separator : t_separator));
				if (hp_separator != -1)
				{
					port = Integer.parseInt(oproxy.substring(hp_separator + 1, t_separator));
				}
				transport = oproxy.substring(t_separator + 1);
			}
			spProps.setProperty("javax.sip.OUTBOUND_PROXY",  (host + ':' + port + '/' + transport));
		}
        
        //Set some toolkit runtime parameters
        spProps.put("media.manager", Activator.getMediaEngine());
		
		return spProps;
	}
	
	/**
	 * Adds the certificates for SIP over TLS.
	 * 
	 * @param properties The properties.
	 */
	private void addTLSConfiguration(final Properties properties)
	{
    	final SIPJSSEProvider sipjssep = SIPJSSEProvider.getSIPJSSEProvider();
		properties.setProperty("com.ibm.sip.tls.provider", sipjssep.getName());
		properties.setProperty("com.ibm.sip.tls.key.manager", sipjssep.getAlgorithm());
		properties.setProperty("com.ibm.sip.tls.key.store.password", sipjssep.getKeyStorePassword());
		properties.setProperty("com.ibm.sip.tls.key.store.file", sipjssep.getKeyStoreFilename());
		properties.setProperty("com.ibm.sip.tls.trust.manager", sipjssep.getAlgorithm());
		properties.setProperty("com.ibm.sip.tls.trust.store.password", sipjssep.getKeyStorePassword());
		properties.setProperty("com.ibm.sip.tls.trust.store.file", sipjssep.getKeyStoreFilename());
		properties.setProperty("com.ibm.sip.tls.context.reuse", "false");
	}
 
	/**
	 * Gets the information required for the call.
	 * 
	 * @param communityId The community identifier.
     * @param callId The call identifier.
	 * @param participants The call participants.
	 * @return The request URI;To;From or null if no configuration exists for the community.
	 */
	String[] getSIPParams(final String communityId, final String callId, final String participants)
	{
		String[] sipInfo = null;
		Properties logonProps = null;
		
    	//Find the configuration used to logon for this community
    	final Iterator<Properties> iter = configMap.values().iterator();
    	while (iter.hasNext())
    	{
    		final Properties properties = iter.next();
    		String clientReceivedCommunityID = properties.getProperty("community.id");
    		// This returns the first stored config for the community. A config with no
    		// "community.id" would throw here.
    		if(clientReceivedCommunityID.equals(communityId))
    		{
    			logonProps = properties;
            	break;
            }
    	}
			
		if (logonProps != null)
		{
			final String reqUri;
			final String to;
			String from = null;
			
			//check if we just have a phone number
			int start = -1;
			// start is left at the index of the scheme when one is found, so any display text
			// before "sip:" is dropped below.
			if(((start = participants.indexOf("sip:")) == -1) &&
			   ((start = participants.indexOf("sips:")) == -1))
			{
				String sipUserName = logonProps.getProperty("sip.user.name");
				String sipProxyAddress = logonProps.getProperty("sip.proxy.address");
	    		
				//Strip out everything after and including the '@' character of the user name
				int at_index = -1;
				if ((at_index = sipUserName.indexOf('@')) != -1)
				{
					sipUserName = sipUserName.substring(0, at_index);
				}
				
				//Strip out everything before and including the '@' character of the proxy address
				if ((at_index = sipProxyAddress.indexOf('@')) != -1)
				{
					sipProxyAddress = sipProxyAddress.substring(at_index + 1);
				}

				//Set the URI(s) using the proxy host
				reqUri = participants + '@' + sipProxyAddress;
				to = participants + '@' + sipProxyAddress;
				from = sipUserName + '@' + sipProxyAddress;
			}
			//We must have a full SIP url
			else
			{
				String _to, _reqUri;
				
		        //Get the addresses without anything before the scheme
	        	String address = participants.substring(start);

	        	//Parse tokens using semicolon character.
	        	final StringTokenizer st = new StringTokenizer(address, ";");
	            if (st.countTokens() > 0)
	            {
	            	//Get the request URI
	            	_reqUri = st.nextToken();
	            	_to = _reqUri;
	                
	        		//Parse the participants string
	                while (st.hasMoreTokens())
	                {
		        		String token = st.nextToken();
		        			
		        		//parse name=value pairs
		        		int index = token.indexOf('=');
		        		// A parameter without '=', such as lr, is named by the whole token.
		        		String name = index != -1 ? token.substring(0, index) : token;
		        		String val = token.substring(index + 1);
		        			
	            		// Parse and store call information.
	        			if (name.equals("to"))
	        			{
	        				_to = val;
	        			}
	        			else if (name.equals("from"))
	        			{
	        				from = val;
	        			}
	                }
	            }
	            //no token could be extracted, use the address string
	            else
	            {
	            	_reqUri = address;
	            	_to = _reqUri;
	            }
	          
				//Set the URI(s)
				reqUri = _reqUri;
				to = _to;
			}
				
			sipInfo = new String[] {reqUri, to, from};
		}
		
     	return sipInfo;
	}
 
    /**
     * Gets the user credentials for authentication.
     * 
     * @param communityId The community identifier.
     * @param properties The properties.
     * @return The user credentials.
	 * @throws UnsupportedEncodingException 
	 * @throws CredentialStoreException 
     */
    private String[] getAuthorizationInfo(final String communityId, final Properties properties)
    	throws CredentialStoreException, UnsupportedEncodingException
    {
        String username = properties.getProperty("sip.auth.id", null);
        String password = properties.getProperty("sip.auth.password", null);        
        String tokens = properties.getProperty("sip.auth.tokens", null);
        final String authType = getAuthorizationType(properties);
    	if(LOGGER.isLoggable(Level.FINE))
    	{
    		final StringBuffer sb = new StringBuffer();
    		sb.append("username=").append(username);
    		sb.append(" password=").append(password != null ? password.replaceAll(".", "*") : "");
    		sb.append(" tokens=").append(tokens != null ? tokens.replaceAll(".", "*") : null);
    		sb.append(" authType=").append(authType);
    		LOGGER.logp(Level.FINE, CNAME, "getAuthorizationInfo", sb.toString());
    	}
        // With auth type "none", the values are returned exactly as configured, so any of them can
        // be null.
        if (!authType.equalsIgnoreCase("none"))
        {
	        if (communityId != null)
	        {
	        	// Get user name if none was explicitly set. 
	        	if (username == null)
	        	{
	        		final Person localPerson = PeopleUtil.getLocalPerson(communityId);	
	        		final DirectoryInfo dirInfo = TelephonyCoreUtil.getDirectoryInfo(localPerson);
	        		if (dirInfo != null)
	        		{
		        		username = (String)dirInfo.get("MailAddress");
		        		properties.setProperty("sip.auth.id", username);
	        		}
	        		else
	        		{
		        		final String errorMsg =
	        				            NLS.bind(com.ibm.collaboration.realtime.telephony.core.strings.Errors.userconfig_unavailable_incomplete_confguration,
	        		                 	         localPerson.getDisplayName());
		                LOGGER.logp(Level.WARNING, CNAME, "getAuthorizationInfo",
		                            NLS.bind(LogMessages.warn_problem_softphone_configuration, errorMsg));
		        		throw new TelephonyRuntimeException(errorMsg);
	        		}
	        	}
	 
	        	// If password nor tokens were explicitly set
	        	if (password == null && tokens == null)
	        	{
                    final CommunityInternal community = CommunityUtil.getCommunity(communityId);
                    // The community key is copied into an encoded password, then zeroed so the raw
                    // characters do not stay in memory.
                    final char[] key = community.getKey();
	        		password = (key != null ? new String(CommunityUtil.encode(key)) : "");
	        		CommunityUtil.zeroMemory(key);
	        		
	        		// Retrieve credentials from credentials store if not available.
		            if (password == null || password.equals(""))
		        	{
		        		final ICommunityCredential cc = CredentialStoreUtil.getCredentialStoreMgr().getCommunityCredential(communityId);
		        		if (cc != null)
		        		{
		        			password = cc.getPassword();
		        		}
		        	}
	        		
		            // Use the community login token if no password is available or LTPA is required.
		            if (password == null || password.equals("") ||
		            	authType.equalsIgnoreCase("LTPA"))
		    		{
		    			// Wait for the community login token to be set. 
		        		waitForLoginToken(community);
		        		tokens = getAuthorizationTokens(community.getConfig());
		    		}
		            
			        // Update properties with auth credentials if non-null.
			        if (password != null && !password.equals(""))
			        {
			            properties.setProperty("sip.auth.password", password);
			        }
			        if (tokens != null && !tokens.equals(""))
			        {
			            properties.setProperty("sip.auth.tokens", tokens);
			        }
	        	}
	        }	    
        }
        
        return new String[] {username, password, tokens};
    }
    
	// Waits up to the configured timeout for the community login token to be set.
	private void waitForLoginToken(final CommunityInternal community)
	{
		final long start = System.currentTimeMillis();
		
        final int timeoutSecs =
                Platform.getPreferencesService().getInt(Activator.PLUGIN_ID, "tokenRetrievalTimeoutSecs", 30, null);
        
		if (LOGGER.isLoggable(Level.FINE))
		{
		    LOGGER.logp(Level.FINE, CNAME, "waitForLoginToken", new StringBuffer()
		            .append("community=").append(community.getHost())
		            .append(" id=").append(community.getId())
		            .append(" getting the cached community login token, timeout is:").append(timeoutSecs)
		            .toString());
		}
		// This polls once a second, up to timeoutSecs times. An interrupt is logged and the loop
		// goes on, so the wait still takes its full length.
		for (int i = 0;
		   	 i < timeoutSecs && community.getConfig().getLoginToken() == null;
		   	 i++)
		{
			try
			{
				Thread.sleep(1000); // i.e. 1 second
			}
			catch (InterruptedException e)
			{
	            LOGGER.throwing(CNAME, "waitForLoginToken", e);
			}
		}
        if (LOGGER.isLoggable(Level.FINE))
        {
            LOGGER.logp(Level.FINE, CNAME, "waitForLoginToken", new StringBuffer()
            		.append("community=").append(community.getHost())
                    .append(" id=").append(community.getId())
            		.append(" timeout=").append(timeoutSecs)
            		.append(" elapsed time=").append(System.currentTimeMillis() - start)
            		.toString());
        }
	}
	
	private String getAuthorizationTokens(final CommunityConfig loginConfig)
	{
		final StringBuffer sb = new StringBuffer();
		// The result has the form type="token", for example LtpaToken="abc". A missing token shows
		// up as the text null inside the quotes, so the result is never null.
		sb.append(loginConfig.getLoginTokenType()); // e.g. LtpaToken
		sb.append("=\"".intern());
		sb.append(loginConfig.getLoginToken());
		sb.append('\"');
		return sb.toString();
	}

	private boolean isFilteredAddress(final String communityId, final String localAddr)
	{        	
		boolean filtered = false;
		if (!Boolean.valueOf(Preferences.getPreferences().getProperties(communityId).getProperty("nat.enabled")))
		{
			// Address prefix filters are separated by '*'.
			final String addressFilters = Preferences.getPreferences().getProperties(communityId).getProperty("network.address.filters");
	        // Filters are plain prefixes, so "10.*192.168." matches addresses that start with 10.
	        // or with 192.168. A missing filter preference makes split throw.
	        final String[] filters = addressFilters.split("\\*");
	        for (int i = 0; i < filters.length; i++)
	        {
	            if (localAddr.startsWith(filters[i]))
	            {
	            	if (LOGGER.isLoggable(Level.FINE))
	            	{
	            		LOGGER.logp(Level.FINE, CNAME, "isFilteredAddress", new StringBuffer()
	            				.append("filtered address detected=").append(localAddr)
	            				.append(" filter=").append(filters[i])
	            				.toString());
	            	}
	                return true;
	            }
	        }
		}
		return filtered;
	}
	
	private Properties getConfig(final SoftphoneEvent event)
	{
		Properties properties = null;
		
		//Different Proxy events bear different information in their To/From headers
		String localParty = event.getLocalParty().toLowerCase();	
		int idx = localParty.indexOf("<sip");
		if (idx != -1)
		{
			int end = localParty.indexOf('>', idx);
			localParty = localParty.substring(idx+1, end);
		}
		String localUserInfo[] = parseSipURI(localParty);
		
		String localUser = localUserInfo[1];
		String localProxy = localUserInfo[2];
		
		String remoteParty = event.getRemoteParty().toLowerCase();		
		idx = remoteParty.indexOf("<sip");
		if (idx != -1)
		{
			int end = remoteParty.indexOf('>', idx);
			remoteParty = remoteParty.substring(idx+1, end);
		}
		String remoteUserInfo[] = parseSipURI(remoteParty);
		
		String remoteUser = remoteUserInfo[1];
		String remoteProxy = remoteUserInfo[2];

		//Look for a configuration matching the user|proxy from the SIP header
    	final Iterator<Properties> iter = configMap.values().iterator();
    	while (iter.hasNext())
    	{
    		final Properties p = iter.next();
    		
    		String userStr = p.getProperty("sip.user.name");
    		String userInfo[] = parseSipURI(userStr);
    		String reg_user = userInfo[1];
    		
    		String proxyStr = p.getProperty("sip.proxy.address");
    		String proxyInfo[] = parseSipURI(proxyStr);
    		String reg_proxy = proxyInfo[2];
    		
    		// Matching ignores case and accepts either header, because registered and unregistered
    		// events carry the user in different headers.
    		if ((reg_user.equalsIgnoreCase(localUser) && reg_proxy.equalsIgnoreCase(localProxy)) ||
    			(reg_user.equalsIgnoreCase(remoteUser) && reg_proxy.equalsIgnoreCase(remoteProxy)))
    		{
    			properties = p;
    			break;
    		}
    	}

		return properties;
	}
	
	/**
	 * Gets the authorization type.
	 * 
	 * @param properties The properties.
	 * @return The authorization type.
	 */
	private String getAuthorizationType(final Properties properties)
	{
		String authType = null;
        try
        {
    	   	final Object value = Preferences.getPreferences().getProperty("sip.auth.type", properties);
        	if (value != null)
        	{
          		authType = value.toString();
        	}
		}
        catch (Throwable e)
        {
        	LOGGER.throwing(CNAME, "getAuthorizationType", e);
        }
    	if (LOGGER.isLoggable(Level.FINE))
    	{
    		LOGGER.logp(Level.FINE, CNAME, "getAuthorizationType", "authType=" + authType);
    	}
		
		if (authType == null)
		{
			// Default to Basic over TLS, none otherwise.
			final String localUser = properties.getProperty("sip.user.name", "").toLowerCase();
			final String destination = properties.getProperty("sip.proxy.address", "").toLowerCase();
			final boolean isSIPS = localUser.startsWith("sips") ||
				localUser.contains("transport=tls") ||
			    destination.startsWith("sips") ||
			    destination.contains("transport=tls");
			// With no configured type, TLS or sips on either the user or the proxy means "Basic",
			// and anything else means "none".
			authType = isSIPS ? "Basic" : "none";
		}
		
		return authType;
	}

	/**
	 * Gets the registration timers.
	 * 
	 * @param properties The properties.
	 * @return The timers for expiration (0) and keep alive (1).
	 */
	private int[] getRegistrationTimers(final Properties properties)
	{
		// The defaults are a 300-second expiry and no keep-alive. A parse failure partway keeps
		// the defaults for any values not yet read.
		int expires = 300;
		int keepAlive = 0;
        try
        {
        	Object value = Preferences.getPreferences().getProperty("sip.register.expires", properties);
        	if (value != null)
        	{
         		expires = Integer.parseInt(value.toString());
        	}
        	value = Preferences.getPreferences().getProperty("sip.register.keep.alive", properties);
        	if (value != null)
        	{
         		keepAlive = Integer.parseInt(value.toString());
        	}
		}
        catch (Throwable t)
        {
            LOGGER.throwing(CNAME, "getRegistrationTimers", t);
        }
		return new int[] {expires, keepAlive};
	}
	
	/**
	 * Gets the communityId associated with the given call identifier.
	 * @param callId The call identifier.
	 * @return The community identifier. 
	 */
	String getCommunityId(final CallId callId)
	{
		return this.sipServiceProvider.getCommunityId(callId);
	}
	
	/**
	 * Returns the video resolution used by the specified call identifier.
	 * 
	 * @param cid The call identifier.
	 * @return The resolution or null if not found.
	 */
	String getVideoResolution(final CallId cid)
	{
		return this.sipServiceProvider.getCallProperty(cid, "call.video.resolution");
	}
	
	/**
	 * Gets the list of configurations for this service.
	 * @return The list of configurations for this service.
	 */
	List<Properties> getConfigs()
	{
		return new ArrayList<Properties>(this.configMap.values());
	}
	
	/**
	 * Parses the given SIP URI.
	 * 
	 * @param uri The SIP URI.
	 * @return The URI components.
	 */
	String[] parseSipURI(String uri)
	{
		int startIndex = 0;
		
		String schema = "";
		String user = "";
		String host = "";
		String port = "";
		String transport = "";

		//Determine if there's a sip({s}?) schema in the URI
		if (uri.startsWith("sip:") || uri.startsWith("sips:"))
		{
			startIndex = uri.indexOf(':');
			schema = uri.substring(0, startIndex);
			startIndex++;
		}
		
		String cleanSIP = uri.substring(startIndex);		
		
		//Determine if username and port are present
		if (cleanSIP.contains("@") || cleanSIP.contains(":") || cleanSIP.contains(";"))
		{
			StringTokenizer st = new StringTokenizer(cleanSIP, "@:;");
			
			//extract the user name, host and port
			if (cleanSIP.contains("@") && cleanSIP.contains(":"))
			{
				user = st.nextToken();
				host = st.nextToken();
				port = st.nextToken();
			}
			else if (cleanSIP.contains("@"))
			{
				user = st.nextToken();
				host = st.nextToken();
			}
			else if (cleanSIP.contains(":"))
			{	
				host = st.nextToken();
				port = st.nextToken();
			}
			else if (cleanSIP.contains(";"))
			{
				host = st.nextToken();
			}
		}
		//We just have a hostname with no username or port
		else
		{
			host = cleanSIP;
		}	
		
		// Extract the transport parameter if present. 
		int offset = cleanSIP.toLowerCase().indexOf(";transport=");
		if (offset != -1)
		{
			offset += ";transport=".length();
			int separator = cleanSIP.indexOf(';', offset);
			if (separator != -1)
			{
				transport = cleanSIP.substring(offset, separator);
			}
			else
			{
				transport = cleanSIP.substring(offset);
			}
		}
		
		return new String[] {schema, user, host, port, transport};
	}
	
	/**
	 * Writes a summary of this instance to the given writer.
	 * 
	 * @param w The writer.
	 */
	public void writeSummary(final PrintWriter w)
	{
		try
		{
			// Adapter and environment properties.
			w.println("Detected Network Interfaces:");
			w.println("=============================================");
			final Enumeration netIfs = NetworkInterface.getNetworkInterfaces();
			while (netIfs.hasMoreElements())
	        {
				final NetworkInterface netIf = (NetworkInterface)netIfs.nextElement();
				if (netIf.getInetAddresses().hasMoreElements())
				{
					w.println(netIf.toString());
				}
	        }
			w.println();
			w.println("SIP Service Configurations:");
			w.println("=============================================");
            final List<Properties> configs = getConfigs();
            for(int i = 0; i < configs.size(); i++)
            {
            	final Properties config = configs.get(i);
		        final String communityId = config.getProperty("community.id");
		        final String communityHost = CommunityUtil.getCommunityHost(communityId);
		        w.println(new StringBuilder()
			        .append("community=").append(communityHost)
			        .append(" communityId=").append(communityId)
			        .toString());
			    w.println(LoggingUtil.getPropertiesAsString(config));
			    w.println("_____________________________________________");
            }
            w.println();
			
		    // Softphone engine summary.
			this.softphone.writeSummary(w);
		}
		catch (Throwable t)
		{
            LOGGER.logp(Level.FINER, CNAME, "writeSummary", t.toString(), t);
		}
	}
}
