/*
 * Bridges the softphone adapter and the generic call service, keying each call by its SIP Call-ID,
 * which also serves as the CallId's id and connection id. The adapter calls the package-private
 * handle methods; alerting, event, message and registration events are first offered to the
 * registered softphone service providers in order, and the first one that returns true consumes
 * the event. Any other event is built through CallEventFactory and dispatched to the call's own
 * listener if its options named one, else to every added listener. Three Hashtables keyed by
 * Call-ID hold each call's CallId, listener and properties; handleDisconnected and removeCall
 * clear them. Outgoing calls connect on a thread pool, so startCall returns before the adapter has
 * connected.
 */
package com.ibm.collaboration.realtime.telephony.softphone.service;

import com.ibm.collaboration.realtime.telephony.Address;
import com.ibm.collaboration.realtime.telephony.CallListener;
import com.ibm.collaboration.realtime.telephony.CallOptions;
import com.ibm.collaboration.realtime.telephony.CallRecordingOptions;
import com.ibm.collaboration.realtime.telephony.device.MediaPlayer;
import com.ibm.collaboration.realtime.telephony.device.VideoChatDeviceController;
import com.ibm.collaboration.realtime.telephony.device.VoiceChatDeviceController;
import com.ibm.collaboration.realtime.telephony.event.CallEvent;
import com.ibm.collaboration.realtime.telephony.event.CallEventFactory;
import com.ibm.collaboration.realtime.telephony.event.ServiceErrorEvent;
import com.ibm.collaboration.realtime.telephony.event.ServiceEvent;
import com.ibm.collaboration.realtime.telephony.exception.InactiveCallException;
import com.ibm.collaboration.realtime.telephony.exception.TelephonyServiceException;
import com.ibm.collaboration.realtime.telephony.internal.device.AudioVideoDeviceController;
import com.ibm.collaboration.realtime.telephony.internal.service.CallId;
import com.ibm.collaboration.realtime.telephony.internal.service.CallServiceProvider;
import com.ibm.collaboration.realtime.telephony.softphone.util.LoggingUtil;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.widgets.Canvas;

/**
 * The SIP call service provider. It owns the softphone adapter, maps the SIP Call-IDs to call
 * identifiers and fires the call events of the SIP calls. Each softphone event is offered to the
 * registered softphone service providers first.
 */
public class SIPSoftphoneServiceProvider implements CallServiceProvider
{
	/** Nested Class Name to simplify logging */
	private static final String CNAME = SIPSoftphoneServiceProvider.class.getName();

	private static final Logger LOGGER = LoggingUtil.LOGGER;

	/**
	 * Serves both as this provider's service type and as the service type of the availability
	 * events fired on registration.
	 */
	private static final String SERVICE_TYPE_SOFTPHONE = "typeSoftphone";

	/** The RFC 4733 events of the DTMF digits, in the order of this string. */
	private static final String DTMF_DIGITS = "0123456789*#ABCD";

	/**
	 * Created in the constructor with this provider as its callback target; every call operation
	 * and media request goes through it.
	 */
	private final SoftphoneServiceAdapter adapter;

	/**
	 * Consulted in insertion order, so an earlier provider that claims an event hides it from the
	 * later ones and from the call listeners.
	 */
	private final List<SoftphoneServiceProvider> softphoneServiceProviders = new Vector<SoftphoneServiceProvider>(1);

	/**
	 * The fallback targets of dispatchEvent, used for any event whose call has no listener of its
	 * own and for service events, which have no call.
	 */
	private final List<CallListener> listeners = new Vector<CallListener>(1);

	/** SIP Call-ID to call identifier. */
	private final Map<String, CallId> callIds = new Hashtable<String, CallId>(2);

	/** SIP Call-ID to the listener of a call whose options named one. */
	private final Map<String, CallListener> callListeners = new Hashtable<String, CallListener>(2);

	/** SIP Call-ID to the call properties. */
	private final Map<String, Properties> callProperties = new Hashtable<String, Properties>(2);

	/** Call options made by createCallOptions to their listener. */
	private final Map<CallOptions, CallListener> optionListeners = Collections.synchronizedMap(new IdentityHashMap<CallOptions, CallListener>());

	/** Connects the outgoing calls. */
	private final ExecutorService executor = Executors.newCachedThreadPool();

	/** Community id to the registered endpoint properties. */
	private final Map<String, Properties> endpoints = new Hashtable<String, Properties>(2);

	public SIPSoftphoneServiceProvider()
	{
		// The adapter receives this instance so that its softphone callbacks reach the handle
		// methods below.
		this.adapter = new SoftphoneServiceAdapter(this);
	}

	/**
	 * Adds a provider that is offered the softphone events first.
	 * 
	 * @param provider The softphone service provider.
	 */
	public void addSoftphoneServiceProvider(final SoftphoneServiceProvider provider)
	{
		// Duplicates are kept, so a provider added twice is offered each event twice unless it
		// claims it the first time.
		this.softphoneServiceProviders.add(provider);
	}

	/**
	 * Unregisters the softphone and releases it.
	 */
	public void destroy()
	{
		// Adapter failures are only logged, so the executor is still shut down and the providers
		// are still cleared.
		try
		{
			this.adapter.destroy();
		}
		catch (Throwable t)
		{
			LOGGER.logp(Level.SEVERE, CNAME, "destroy", t.toString(), t);
		}
		// shutdownNow also interrupts any connect still running from startCall.
		this.executor.shutdownNow();
		this.softphoneServiceProviders.clear();
	}

	// --------------------------------------------------------------------------------
	// Softphone events from the adapter
	// --------------------------------------------------------------------------------

	void handleAlerting(final String callId, final String localParty, final String remoteParty, final Object data)
	{
		for (int i = 0; i < this.softphoneServiceProviders.size(); i++)
		{
			if (this.softphoneServiceProviders.get(i).handleAlerting(callId, data))
			{
				return;
			}
		}
		// The CallId is registered before the event goes out, so a listener that answers at once
		// finds the call through getCallId and connectIncomingCall. A call claimed by a softphone
		// service provider gets no CallId.
		createCallId(callId);
		final CallEvent event = createCallEvent("callAlerting", callId);
		event.setParticipantId(remoteParty);
		event.setProviderData(data);
		dispatchEvent(callId, event);
	}

	void handleConnected(final String callId, final Object data)
	{
		final CallEvent event = createCallEvent("callReady", callId);
		event.setProviderData(data);
		dispatchEvent(callId, event);
	}

	void handleDisconnected(final String callId, final Object data)
	{
		// Ready and terminated events are not offered to the softphone service providers; they
		// always go straight to the call listeners.
		final CallEvent event = createCallEvent("callTerminated", callId);
		event.setProviderData(data);
		// The id and properties are dropped before dispatch, but the call's own listener is kept
		// until after it, so the terminated event still reaches that listener. Removing the id
		// here is also what tells a failing background connect in startCall that the call has
		// already ended.
		this.callIds.remove(callId);
		this.callProperties.remove(callId);
		dispatchEvent(callId, event);
		this.callListeners.remove(callId);
	}

	void handleEvent(final String callId, final String localParty, final String remoteParty, final Object data)
	{
		for (int i = 0; i < this.softphoneServiceProviders.size(); i++)
		{
			if (this.softphoneServiceProviders.get(i).handleEvent(callId, data))
			{
				return;
			}
		}
		final CallEvent event = createCallEvent("callNotify", callId);
		event.setParticipantId(remoteParty);
		event.setProviderData(data);
		dispatchEvent(callId, event);
	}

	void handleMessage(final String callId, final String localParty, final String remoteParty, final Object data)
	{
		for (int i = 0; i < this.softphoneServiceProviders.size(); i++)
		{
			if (this.softphoneServiceProviders.get(i).handleMessage(callId, data))
			{
				return;
			}
		}
		final CallEvent event = createCallEvent("callMessage", callId);
		event.setParticipantId(remoteParty);
		event.setProviderData(data);
		dispatchEvent(callId, event);
	}

	void handleRegister(final String communityId, final Properties config)
	{
		// Both directions share one path; only the provider callback and the service event type
		// differ.
		handleRegistration(communityId, config, true);
	}

	void handleUnregister(final String communityId, final Properties config)
	{
		handleRegistration(communityId, config, false);
	}

	private void handleRegistration(final String communityId, final Properties config, final boolean registered)
	{
		for (int i = 0; i < this.softphoneServiceProviders.size(); i++)
		{
			final SoftphoneServiceProvider provider = this.softphoneServiceProviders.get(i);
			// The first provider that returns true consumes the registration change, and no
			// service event is sent.
			if (registered ? provider.handleRegistered(communityId, config) : provider.handleUnregistered(communityId, config))
			{
				return;
			}
		}
		final ServiceEvent event = registered ? CallEventFactory.getInstance().createServiceAvailableEvent()
			: CallEventFactory.getInstance().createServiceUnavailableEvent();
		event.setServiceType(SERVICE_TYPE_SOFTPHONE);
		event.setCommunityId(communityId);
		// With a null call id, dispatchEvent sends the event to every added listener.
		dispatchEvent(null, event);
	}

	void handleVoiceActivity(final String callId, final boolean transmitting, final String data)
	{
		// For example, transmitting true yields participantBeginTalking and false yields
		// participantEndTalking; the participant id comes from data.
		final CallEvent event = createCallEvent(transmitting ? "participantBeginTalking" : "participantEndTalking", callId);
		event.setParticipantId(data);
		dispatchEvent(callId, event);
	}

	void handleVideoEnabled(final String callId)
	{
		// getCallId returns null for an unknown Call-ID, and setCallProperty then does nothing, so
		// video changes of untracked calls are dropped.
		setCallProperty(getCallId(callId), "call.video.enabled", Boolean.TRUE.toString());
	}

	void handleVideoDisabled(final String callId)
	{
		setCallProperty(getCallId(callId), "call.video.enabled", Boolean.FALSE.toString());
	}

	/**
	 * Sets a property of the call and fires the call's properties event. An unknown call is
	 * ignored.
	 */
	void setCallProperty(final CallId callId, final String key, final String value)
	{
		if (callId != null)
		{
			// Creates the call's properties if it has none yet, so the first property of a call
			// opened without options still gets stored.
			final Properties properties = getCallProperties(callId.getId());
			properties.setProperty(key, value);
			final CallEvent event = createCallEvent("callProperties", callId.getId());
			event.setProviderData(properties);
			dispatchEvent(callId.getId(), event);
		}
	}

	String getCallProperty(final CallId callId, final String key)
	{
		// Unlike setCallProperty, this only reads and never creates an entry; an unknown call or
		// key gives null.
		final Properties properties = callId != null ? this.callProperties.get(callId.getId()) : null;
		return properties != null ? properties.getProperty(key) : null;
	}

	void sendServiceErrorEvent(final String callId, final String errorCode, final String reason, final String details)
	{
		final ServiceErrorEvent event = CallEventFactory.getInstance().createServiceErrorEvent();
		event.setEventType("callServiceError");
		event.setCallId(callId);
		event.setErrorCode(errorCode);
		event.setReason(reason);
		event.setDetails(details);
		// Service errors are always sent with severity severe and go to the call's own listener if
		// it has one.
		event.setSeverity("severe");
		dispatchEvent(callId, event);
	}

	/**
	 * Returns the properties of the SIP call: a softphone service provider's, else the call's own.
	 */
	Properties getProperties(final String callId)
	{
		// A provider's non-null properties replace the call's own entirely; the two sets are not
		// merged.
		for (int i = 0; i < this.softphoneServiceProviders.size(); i++)
		{
			final Properties properties = this.softphoneServiceProviders.get(i).getProperties(callId);
			if (properties != null)
			{
				return properties;
			}
		}
		// Returns null when no provider answers and the call id is null or unknown.
		return callId != null ? this.callProperties.get(callId) : null;
	}

	Object getProperty(final String callId, final String key)
	{
		final Properties properties = getProperties(callId);
		return properties != null ? properties.getProperty(key) : null;
	}

	String getLocalHostAddress(final String remoteAddr)
	{
		// Returns the first non-null address any provider gives, or null when none knows the
		// remote address.
		for (int i = 0; i < this.softphoneServiceProviders.size(); i++)
		{
			final String address = this.softphoneServiceProviders.get(i).getLocalHostAddress(remoteAddr);
			if (address != null)
			{
				return address;
			}
		}
		return null;
	}

	String getCommunityId(final CallId callId)
	{
		final Properties properties = callId != null ? this.callProperties.get(callId.getId()) : null;
		// Reads the communityId that startCall stores; an incoming call has it only if its
		// options' properties carried that key.
		return properties != null ? properties.getProperty("communityId") : null;
	}

	// --------------------------------------------------------------------------------
	// Community, registration and endpoints
	// --------------------------------------------------------------------------------

	/**
	 * Tells the softphone service providers that the community logged in.
	 */
	public void handleCommunityLogin(final String communityId)
	{
		// Unlike the softphone events, community notices go to every provider, whatever each one
		// does with them.
		for (int i = 0; i < this.softphoneServiceProviders.size(); i++)
		{
			this.softphoneServiceProviders.get(i).handleCommunityLogin(communityId);
		}
	}

	/**
	 * Tells the softphone service providers that the community logged out.
	 */
	public void handleCommunityLogout(final String communityId)
	{
		for (int i = 0; i < this.softphoneServiceProviders.size(); i++)
		{
			this.softphoneServiceProviders.get(i).handleCommunityLogout(communityId);
		}
	}

	/**
	 * Tells the softphone service providers that the community has a new login token.
	 */
	public void handleTokenGenerated(final String communityId, final String loginToken)
	{
		for (int i = 0; i < this.softphoneServiceProviders.size(); i++)
		{
			this.softphoneServiceProviders.get(i).handleTokenGenerated(communityId, loginToken);
		}
	}

	public void register(final Properties config) throws Throwable
	{
		this.adapter.register(config);
	}

	public void unregister(final Properties config) throws Throwable
	{
		this.adapter.unregister(config);
	}

	public void updateRegistration(final Properties config, final String loginToken)
	{
		try
		{
			// Failures are only logged, so a token refresh never throws to the caller, whereas
			// register and unregister pass their Throwables on.
			this.adapter.updateRegistration(config, loginToken);
		}
		catch (Throwable t)
		{
			LOGGER.logp(Level.SEVERE, CNAME, "updateRegistration", t.toString(), t);
		}
	}

	public void addEndpoint(final String endpointType, final Properties props)
	{
		// Endpoints are keyed by community id only, so a later endpoint of the same community
		// replaces the earlier one; a missing id keys under the empty string.
		this.endpoints.put(props.getProperty("community.id", ""), props);
	}

	public void removeEndpoint(final Properties props)
	{
		this.endpoints.remove(props.getProperty("community.id", ""));
	}

	// --------------------------------------------------------------------------------
	// Calls
	// --------------------------------------------------------------------------------

	public String getServiceType()
	{
		return SERVICE_TYPE_SOFTPHONE;
	}

	public void addListener(final CallListener listener)
	{
		this.listeners.add(listener);
	}

	public CallId getCallId(final String callId)
	{
		return callId != null ? this.callIds.get(callId) : null;
	}

	public boolean isServiceAvailable()
	{
		// The service counts as available as soon as the adapter reports itself initialized.
		return this.adapter.isInitialized();
	}

	/**
	 * Creates the options of a SIP call whose events go to the listener.
	 */
	public CallOptions createCallOptions(final Properties callProps, final CallListener listener)
	{
		final CallOptions options = new CallOptions(callProps);
		// The map compares options by identity, so two option objects built from equal properties
		// keep separate listeners. addCall removes the entry, binding each listener to one call
		// only.
		this.optionListeners.put(options, listener);
		return options;
	}

	/**
	 * Places a call to the first address, in the address's community. The call connects in the
	 * background: a call event tells when it is ready, a service error when it failed.
	 */
	public CallId startCall(final List initialAddresses, final CallOptions options) throws TelephonyServiceException
	{
		// Only the first address is dialed; an empty list fails here with an
		// IndexOutOfBoundsException before any state is set.
		final Address address = (Address)initialAddresses.get(0);
		// A random UUID becomes the SIP Call-ID, so each outgoing call gets a fresh key in the
		// call maps.
		final String callId = UUID.randomUUID().toString();
		final String[] params = this.adapter.getSIPParams(address.getCommunityId(), callId, address.getAddressUri());
		// A null from the adapter means the community has no SIP registration; the call then fails
		// before any bookkeeping is done, so nothing needs undoing.
		if (params == null)
		{
			throw new TelephonyServiceException("no SIP registration for community " + address.getCommunityId());
		}
		// The id, listener and communityId are registered before the connect is queued, so the
		// events the adapter fires while connecting already find them.
		final CallId cid = createCallId(callId);
		addCall(callId, options);
		getCallProperties(callId).setProperty("communityId", address.getCommunityId());
		// The connect runs on the pool so that this method can return the CallId at once; the
		// outcome arrives later as a ready, terminated or service error event.
		this.executor.submit(new Runnable()
		{
			public void run()
			{
				try
				{
					// The softphone takes the Request-URI, To and From in this order.
					adapter.connect(callId, params[0], params[1], params[2]);
				}
				catch (Throwable t)
				{
					LOGGER.logp(Level.SEVERE, CNAME, "startCall", t.toString(), t);
					// A call cancelled meanwhile has already ended.
					if (callIds.remove(callId) != null)
					{
						sendServiceErrorEvent(callId, t.toString(), t.getMessage(), t.toString());
						removeCall(callId);
					}
				}
			}
		});
		return cid;
	}

	public CallId connectIncomingCall(final String callId, final CallOptions options) throws TelephonyServiceException
	{
		// The call is registered before answering so that events the adapter fires during answer
		// reach the call's listener; any failure undoes it through removeCall.
		final CallId cid = createCallId(callId);
		addCall(callId, options);
		try
		{
			// A false answer means the call is no longer there to answer; it is reported as an
			// inactive call.
			if (!this.adapter.answer(callId))
			{
				throw new InactiveCallException(callId);
			}
		}
		catch (Throwable t)
		{
			removeCall(callId);
			// The caller sees a TelephonyServiceException either way: one thrown as such passes
			// through unchanged, any other is wrapped.
			throw serviceException(t);
		}
		return cid;
	}

	public void rejectIncomingCall(final String callId)
	{
		try
		{
			// A failed decline is only logged; the call's bookkeeping is dropped regardless.
			this.adapter.decline(callId);
		}
		catch (Throwable t)
		{
			LOGGER.logp(Level.SEVERE, CNAME, "rejectIncomingCall", t.toString(), t);
		}
		removeCall(callId);
	}

	/**
	 * Cancels the call while it rings, else hangs it up.
	 */
	public void endCall(final CallId callId) throws TelephonyServiceException
	{
		try
		{
			// Fails with InactiveCallException for a CallId this provider does not track, before
			// the adapter is touched.
			final String sipCallId = getSIPCallId(callId);
			// When cancel reports false the call is taken to be past ringing and is hung up
			// instead. The bookkeeping is dropped later, when the adapter reports the disconnect.
			if (!this.adapter.cancel(sipCallId))
			{
				this.adapter.disconnect(sipCallId);
			}
		}
		catch (Throwable t)
		{
			throw serviceException(t);
		}
	}

	public void leaveCall(final CallId callId) throws TelephonyServiceException
	{
		endCall(callId);
	}

	public void pauseCall(final CallId callId) throws TelephonyServiceException
	{
		try
		{
			// Pausing and resuming share one adapter call; only the flag differs.
			this.adapter.pause(getSIPCallId(callId), true);
		}
		catch (Throwable t)
		{
			throw serviceException(t);
		}
	}

	public void resumeCall(final CallId callId) throws TelephonyServiceException
	{
		try
		{
			this.adapter.pause(getSIPCallId(callId), false);
		}
		catch (Throwable t)
		{
			throw serviceException(t);
		}
	}

	public void muteParticipant(final CallId callId, final String participantId) throws TelephonyServiceException
	{
		muteParticipantAudio(callId, participantId);
	}

	public void unmuteParticipant(final CallId callId, final String participantId) throws TelephonyServiceException
	{
		unmuteParticipantAudio(callId, participantId);
	}

	public void muteParticipantAudio(final CallId callId, final String participantId) throws TelephonyServiceException
	{
		// A SIP call has a single remote party, so the participant id picks no one and the whole
		// call's audio is muted.
		muteAudio(callId, true);
	}

	public void unmuteParticipantAudio(final CallId callId, final String participantId) throws TelephonyServiceException
	{
		muteAudio(callId, false);
	}

	private void muteAudio(final CallId callId, final boolean mute) throws TelephonyServiceException
	{
		try
		{
			this.adapter.muteAudio(getSIPCallId(callId), mute);
		}
		catch (Throwable t)
		{
			throw serviceException(t);
		}
	}

	public void muteParticipantVideo(final CallId callId, final String participantId) throws TelephonyServiceException
	{
		muteVideo(callId, true);
	}

	public void unmuteParticipantVideo(final CallId callId, final String participantId) throws TelephonyServiceException
	{
		muteVideo(callId, false);
	}

	private void muteVideo(final CallId callId, final boolean mute) throws TelephonyServiceException
	{
		try
		{
			this.adapter.muteVideo(getSIPCallId(callId), mute);
		}
		catch (Throwable t)
		{
			throw serviceException(t);
		}
	}

	/**
	 * Sends each digit (0-9, *, #, A-D) as its DTMF event.
	 */
	public void sendDtmfDigits(final CallId callId, final String digits) throws TelephonyServiceException
	{
		// Digits are sent one by one as they are read, so for "12x" the events for 1 and 2 have
		// already gone out when x is refused.
		for (int i = 0; i < digits.length(); i++)
		{
			// The event code is the digit's position in DTMF_DIGITS after upper-casing: "5" gives
			// 5, "*" gives 10, "#" gives 11, and "a" becomes "A", which gives 12.
			final int event = DTMF_DIGITS.indexOf(Character.toUpperCase(digits.charAt(i)));
			if (event < 0)
			{
				throw new TelephonyServiceException("not a DTMF digit: " + digits.charAt(i));
			}
			sendDtmfEvent(callId, event);
		}
	}

	public void sendDtmfEvent(final CallId callId, final int eventCode) throws TelephonyServiceException
	{
		// Unlike most call operations here, adapter errors are not wrapped and pass to the caller
		// as thrown; an unknown call still fails in getSIPCallId.
		this.adapter.sendDTMF(getSIPCallId(callId), eventCode);
	}

	public boolean isCapabilitySupported(final String capability, final CallId callId) throws TelephonyServiceException
	{
		// Any error while asking the adapter propagates rather than being read as false.
		return getSupportedCapabilities(callId).contains(capability);
	}

	/**
	 * Returns the call's audio, video and DTMF capabilities.
	 */
	public Set<String> getSupportedCapabilities(final CallId callId) throws TelephonyServiceException
	{
		final Set<String> capabilities = new HashSet<String>(4);
		try
		{
			final String sipCallId = getSIPCallId(callId);
			if (this.adapter.hasAudio(sipCallId))
			{
				capabilities.add("audio");
			}
			if (this.adapter.hasVideo(sipCallId))
			{
				capabilities.add("video");
			}
			// DTMF support makes both the digit and the event capability available, since
			// sendDtmfDigits is built on sendDtmfEvent.
			if (this.adapter.hasDTMF(sipCallId))
			{
				capabilities.add("dtmfDigits");
				capabilities.add("dtmfEvent");
			}
		}
		catch (Throwable t)
		{
			throw serviceException(t);
		}
		return capabilities;
	}

	public void startVideo(final CallId callId, final Canvas localCanvas, final Canvas remoteCanvas) throws TelephonyServiceException
	{
		try
		{
			this.adapter.startVideo(getSIPCallId(callId), localCanvas, remoteCanvas);
		}
		catch (Throwable t)
		{
			throw serviceException(t);
		}
	}

	public void startLocalVideo(final CallId callId, final Canvas canvas) throws TelephonyServiceException
	{
		// A null canvas leaves that side of the video unrendered as far as this provider goes; the
		// adapter receives it as given.
		startVideo(callId, canvas, null);
	}

	public void startRemoteVideo(final CallId callId, final Canvas canvas) throws TelephonyServiceException
	{
		startVideo(callId, null, canvas);
	}

	public void stopVideo(final CallId callId) throws TelephonyServiceException
	{
		try
		{
			this.adapter.stopVideo(getSIPCallId(callId));
		}
		catch (Throwable t)
		{
			throw serviceException(t);
		}
	}

	public void stopLocalVideo(final CallId callId) throws TelephonyServiceException
	{
		// Local and remote video share one stop, so stopping either side stops the call's video as
		// a whole.
		stopVideo(callId);
	}

	public void stopRemoteVideo(final CallId callId) throws TelephonyServiceException
	{
		stopVideo(callId);
	}

	public void setVideoLayout(final CallId callId, final Object[] layout)
	{
		try
		{
			this.adapter.setVideoLayout(getSIPCallId(callId), layout);
		}
		catch (Throwable t)
		{
			// Layout failures are only logged, matching the method's lack of a throws clause.
			LOGGER.logp(Level.SEVERE, CNAME, "setVideoLayout", t.toString(), t);
		}
	}

	public void startRecording(final CallId callId, final CallRecordingOptions options) throws TelephonyServiceException
	{
		try
		{
			// The file name, stream and dual-stream flag are passed as they are; a null options
			// object fails and is wrapped as a service exception.
			this.adapter.startRecording(getSIPCallId(callId), options.getFileName(), options.getOutputStream(), options.isDualStream());
		}
		catch (Throwable t)
		{
			throw serviceException(t);
		}
	}

	public void stopRecording(final CallId callId) throws TelephonyServiceException
	{
		try
		{
			this.adapter.stopRecording(getSIPCallId(callId));
		}
		catch (Throwable t)
		{
			throw serviceException(t);
		}
	}

	/**
	 * Sets a participant property of the call; the call's media session reads it.
	 */
	public void setParticipantProperty(final CallId callId, final String participantId, final String key, final String value)
	{
		// The participant id picks nothing; the key is stored in the call's properties, which are
		// created if missing. Unlike setCallProperty, no properties event is fired.
		if (callId != null)
		{
			getCallProperties(callId.getId()).setProperty(key, value);
		}
	}

	public void setParticipantVolume(final CallId callId, final String participantId, final double volume)
	{
		// The volume is stored as its decimal string, so 0.5 becomes "0.5".
		setParticipantProperty(callId, participantId, "participant.volume", String.valueOf(volume));
	}

	// --------------------------------------------------------------------------------
	// Devices
	// --------------------------------------------------------------------------------

	public VoiceChatDeviceController getVoiceChatDeviceController() throws TelephonyServiceException
	{
		// The voice, video and audio-video controllers are all the one object the adapter returns,
		// whatever call is named.
		return this.adapter.getDeviceController();
	}

	public VideoChatDeviceController getVideoChatDeviceController() throws TelephonyServiceException
	{
		return this.adapter.getDeviceController();
	}

	public AudioVideoDeviceController getAudioVideoDeviceController(final CallId callId) throws TelephonyServiceException
	{
		return this.adapter.getDeviceController();
	}

	/**
	 * The softphone plays no video files.
	 */
	public MediaPlayer getVideoPlayer(final CallId callId) throws TelephonyServiceException
	{
		return null;
	}

	public List getVideoRecordingFileTypes() throws TelephonyServiceException
	{
		// Recordings are offered only as wav files.
		return Collections.singletonList("wav");
	}

	/**
	 * A SIP call has two parties.
	 */
	public int getMaximumVideoUsers() throws TelephonyServiceException
	{
		return 2;
	}

	public void setAudioPort(final String port) throws TelephonyServiceException
	{
		LOGGER.logp(Level.FINE, CNAME, "setAudioPort", "port=" + port);
	}

	public void setVideoPort(final String port) throws TelephonyServiceException
	{
		LOGGER.logp(Level.FINE, CNAME, "setVideoPort", "port=" + port);
	}

	/**
	 * Sends a SIP MESSAGE outside any call.
	 */
	public String message(final String dstAddr, final String toAddr, final String fromAddr, final String content, final String contentType) throws Throwable
	{
		return this.adapter.message(dstAddr, toAddr, fromAddr, content, contentType);
	}

	/**
	 * Sends a SIP MESSAGE in the call.
	 */
	public String message(final CallId callId, final String content, final String contentType) throws Throwable
	{
		return this.adapter.message(getSIPCallId(callId), content, contentType);
	}

	/**
	 * Sends a SIP INFO in the call.
	 */
	public String info(final CallId callId, final String content, final String contentType) throws Throwable
	{
		return this.adapter.info(getSIPCallId(callId), content, contentType);
	}

	/**
	 * Subscribes to an event package of the call's peer.
	 */
	public boolean subscribe(final CallId callId, final String eventType, final String contentType) throws Throwable
	{
		return this.adapter.subscribe(getSIPCallId(callId), eventType, contentType);
	}

	public void writeSummary(final PrintWriter writer)
	{
		writer.println("SIP Service Provider Calls:");
		writer.println("=============================================");
		// The keys are copied to an array first, so calls that end while the summary is written do
		// not disturb the loop; an ended call prints with its properties missing.
		final Object[] calls = this.callIds.keySet().toArray();
		for (int i = 0; i < calls.length; i++)
		{
			writer.println("callId=" + calls[i] + " properties=" + LoggingUtil.getMapAsString(this.callProperties.get(calls[i])));
		}
		writer.println("Endpoints: " + this.endpoints.keySet());
		writer.println();
		// The adapter and each softphone service provider then add their own sections in turn.
		this.adapter.writeSummary(writer);
		for (int i = 0; i < this.softphoneServiceProviders.size(); i++)
		{
			this.softphoneServiceProviders.get(i).writeSummary(writer);
		}
	}

	// --------------------------------------------------------------------------------
	// Helpers
	// --------------------------------------------------------------------------------

	private CallId createCallId(final String callId)
	{
		// The Call-ID serves as both the CallId's id and its connection id, and a second call with
		// the same Call-ID replaces the first entry.
		final CallId cid = new CallId(callId);
		cid.setConnectionId(callId);
		this.callIds.put(callId, cid);
		return cid;
	}

	private void addCall(final String callId, final CallOptions options)
	{
		// A call without options gets no properties and no listener here; getCallProperties
		// creates empty properties later on demand.
		if (options != null)
		{
			// The options' own Properties object is stored, not a copy, so later property changes
			// to the call show through it.
			this.callProperties.put(callId, options.getProperties() != null ? options.getProperties() : new Properties());
			// Removing the entry both looks up the listener and releases the options, so each
			// options object hands its listener to one call only.
			final CallListener listener = this.optionListeners.remove(options);
			if (listener != null)
			{
				this.callListeners.put(callId, listener);
			}
		}
	}

	private void removeCall(final String callId)
	{
		// Clears the three per-call maps together; dispatchEvent then falls back to the provider
		// listeners for that Call-ID.
		this.callIds.remove(callId);
		this.callListeners.remove(callId);
		this.callProperties.remove(callId);
	}

	private Properties getCallProperties(final String callId)
	{
		// Hashtable methods lock the table itself, so holding that lock makes the get and put one
		// step, and two threads cannot install different properties for the same call.
		synchronized (this.callProperties)
		{
			Properties properties = this.callProperties.get(callId);
			if (properties == null)
			{
				properties = new Properties();
				this.callProperties.put(callId, properties);
			}
			return properties;
		}
	}

	/**
	 * Returns the SIP Call-ID of a call of this provider, and refuses any other.
	 */
	private String getSIPCallId(final CallId callId) throws TelephonyServiceException
	{
		// A CallId counts as this provider's only while its id is in callIds; after a disconnect
		// or removeCall every call operation fails with InactiveCallException.
		if (callId == null || !this.callIds.containsKey(callId.getId()))
		{
			throw new InactiveCallException(String.valueOf(callId));
		}
		return callId.getId();
	}

	private static TelephonyServiceException serviceException(final Throwable t)
	{
		return t instanceof TelephonyServiceException ? (TelephonyServiceException)t : new TelephonyServiceException(t.toString(), t);
	}

	private static CallEvent createCallEvent(final String eventType, final String callId)
	{
		return CallEventFactory.getInstance().createCallEvent(eventType, callId);
	}

	/**
	 * Hands the event to the call's own listener, or to the provider's listeners.
	 */
	private void dispatchEvent(final String callId, final CallEvent event)
	{
		final CallListener callListener = callId != null ? this.callListeners.get(callId) : null;
		// The listener list is copied before the loop, so listeners added while an event is being
		// delivered take effect from the next event on.
		final List<CallListener> targets = callListener != null ? Collections.singletonList(callListener) : new ArrayList<CallListener>(this.listeners);
		for (int i = 0; i < targets.size(); i++)
		{
			try
			{
				// A failing listener is logged and skipped, so the remaining listeners still
				// receive the event.
				targets.get(i).processCallEvent(event);
			}
			catch (Throwable t)
			{
				LOGGER.logp(Level.SEVERE, CNAME, "dispatchEvent", t.toString(), t);
			}
		}
	}
}
