package com.ibm.collaboration.realtime.telephony.softphone.service;

import com.ibm.collaboration.realtime.capability.CapabilityUtil;
import com.ibm.collaboration.realtime.contacts.storage.Contact;
import com.ibm.collaboration.realtime.contacts.storage.ContactMgr;
import com.ibm.collaboration.realtime.contacts.storage.PhoneNumber;
import com.ibm.collaboration.realtime.im.community.Community;
import com.ibm.collaboration.realtime.im.community.CommunityInternal;
import com.ibm.collaboration.realtime.im.community.CommunityUtil;
import com.ibm.collaboration.realtime.multimedia.phonegrid.CallInvite;
import com.ibm.collaboration.realtime.multimedia.phonegrid.telephony.TelephonyInvite;
import com.ibm.collaboration.realtime.people.PeopleUtil;
import com.ibm.collaboration.realtime.people.Person;
import com.ibm.collaboration.realtime.people.PersonInternal;
import com.ibm.collaboration.realtime.telephony.Address;
import com.ibm.collaboration.realtime.telephony.CallListener;
import com.ibm.collaboration.realtime.telephony.CallOptions;
import com.ibm.collaboration.realtime.telephony.CallRecordingOptions;
import com.ibm.collaboration.realtime.telephony.EndpointDescriptor;
import com.ibm.collaboration.realtime.telephony.core.strings.Errors;
import com.ibm.collaboration.realtime.telephony.core.strings.Messages;
import com.ibm.collaboration.realtime.telephony.device.MediaPlayer;
import com.ibm.collaboration.realtime.telephony.device.VideoChatDeviceController;
import com.ibm.collaboration.realtime.telephony.device.VoiceChatDeviceController;
import com.ibm.collaboration.realtime.telephony.event.CallEvent;
import com.ibm.collaboration.realtime.telephony.event.CallEventFactory;
import com.ibm.collaboration.realtime.telephony.event.PropertyChangeEvent;
import com.ibm.collaboration.realtime.telephony.event.ProviderPropertiesEvent;
import com.ibm.collaboration.realtime.telephony.event.ServiceErrorEvent;
import com.ibm.collaboration.realtime.telephony.event.ServiceEvent;
import com.ibm.collaboration.realtime.telephony.exception.ExceptionThrower;
import com.ibm.collaboration.realtime.telephony.exception.InactiveCallException;
import com.ibm.collaboration.realtime.telephony.exception.InvalidParameterException;
import com.ibm.collaboration.realtime.telephony.exception.TelephonyRuntimeException;
import com.ibm.collaboration.realtime.telephony.exception.TelephonyServiceException;
import com.ibm.collaboration.realtime.telephony.internal.device.AudioVideoDeviceController;
import com.ibm.collaboration.realtime.telephony.internal.event.VideoEvent;
import com.ibm.collaboration.realtime.telephony.internal.service.CallId;
import com.ibm.collaboration.realtime.telephony.internal.service.CallServiceProvider;
import com.ibm.collaboration.realtime.telephony.internal.util.TelephonyCoreUtil;
import com.ibm.collaboration.realtime.telephony.softphone.Activator;
import com.ibm.collaboration.realtime.telephony.softphone.media.CryptoPolicy;
import com.ibm.collaboration.realtime.telephony.softphone.preferences.Preferences;
import com.ibm.collaboration.realtime.telephony.softphone.strings.LogMessages;
import com.ibm.collaboration.realtime.telephony.softphone.util.LoggingUtil;
import com.ibm.collaboration.realtime.telephony.softphone.util.PassCodeListener;
import com.ibm.collaboration.realtime.telephony.softphone.util.ServiceUtil;
import com.ibm.collaboration.realtime.telephony.softphone.util.Util;
import com.ibm.collaboration.realtime.telephony.tcspi.Call;
import com.ibm.collaboration.realtime.telephony.tcspi.Participant;
import com.ibm.collaboration.realtime.telephony.tcspi.TCSPICallServiceProvider;
import com.ibm.collaboration.realtime.telephony.tcspi.TelephonyInviteInfo;

import java.io.ByteArrayInputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Canvas;

/**
 * A softphone service provider that proxies TCSPI calls to the SIP softphone service provider.
 */
@SuppressWarnings("all")
public class TCSPISoftphoneServiceProvider extends TCSPICallServiceProvider implements SoftphoneServiceProvider {

  private static final String CNAME = TCSPISoftphoneServiceProvider.class.getName();
  private static final Logger LOGGER = LoggingUtil.LOGGER;

  private static final String PARAM_PLACE_ID = "placeid";
  private static final String PARAM_MODERATOR_ID = "moderatorid";

  private static final String CONFERENCE_PROPERTIES_XML_COMMENT = "<comment>conference properties</comment>";
  private static final String TELEPHONY_INVITE_XML_COMMENT = "<comment>TelephonyInvite</comment>";
  private static final String STI_PREFIX = "com.ibm.st.STI,";

  //map placeId to CallId for the lifetime of the call
  private Map<String, CallId> callIds = null;

  //map placeId to call properties
  private Map<String, Properties> callProperties = null;

  //map placeId to sut call invitations
  private Map<String, TelephonyInviteInfo> callInvitations = null;

  /**
   * Default constructor.
   */
  public TCSPISoftphoneServiceProvider() {
    super();
    this.callIds = new Hashtable<String, CallId>(2);
    this.callProperties = new Hashtable<String, Properties>(2);
    this.callInvitations = new Hashtable<String, TelephonyInviteInfo>(2);
  }

  /**
   * Handle a community login.
   */
  public void handleCommunityLogin(String communityId) {
    super.handleCommunityLoginLogout(true, communityId);
  }

  /**
   * Handle a community logout.
   */
  public void handleCommunityLogout(String communityId) {
    super.handleCommunityLoginLogout(false, communityId);
    markSipServiceAvailability(communityId, false);
  }

  /**
   * Handle an alerting (incoming SIP call) notification.
   */
  public boolean handleAlerting(String callId, Object data) {
    boolean handled = false;
    String value = data != null ? data.toString() : null;
    if (value != null) {
      try {
        // The place id is read from the alerting data and is the key into callProperties and
        // callIds. Data without a placeid parameter is left unhandled and returns false.
        String placeId = getParameterFromInfo(value, PARAM_PLACE_ID);
        if (placeId != null) {
          try {
            // The containsKey check is repeated inside the lock so that properties stored by
            // handleMessage, startCall or telephonyInviteIncoming between the two checks are not
            // waited for. Those writers put and notify all while holding the same monitor, and a
            // waiter woken for another place waits on for the rest of its 5 seconds.
            if (!callProperties.containsKey(placeId)) {
              synchronized (callProperties) {
                //wait for the call properties of this place to arrive
                for (long end = System.currentTimeMillis() + 5000, left = 5000; !callProperties.containsKey(placeId) && left > 0; left = end - System.currentTimeMillis()) {
                  callProperties.wait(left);
                }
              }
            }

            Properties props = callProperties.get(placeId);
            if (LOGGER.isLoggable(Level.FINE)) {
              LOGGER.logp(Level.FINE, CNAME, "handleAlerting", new StringBuffer() //$NON-NLS-1$
                  .append("callId=").append(callId) //$NON-NLS-1$
                  .append(" placeId=").append(placeId) //$NON-NLS-1$
                  .append(" props=").append(props).toString()); //$NON-NLS-1$
            }

            if (props != null) {
              // This assumes a CallId was stored under the place id by startCall, connectCall,
              // connectIncomingCall or acceptIncomingCall before the call alerts. A missing entry
              // throws here and ends in the generic service error below.
              CallId tcspiCallId = callIds.get(placeId);
              // The SIP call id is recorded as the connection id. Every later lookup of the SIP
              // call (getCallId(callId.getConnectionId())) and resolveCallId depends on this link.
              tcspiCallId.setConnectionId(callId);

              // The proxy listener rewrites events of this SIP call so that they carry the place
              // id before they are dispatched as TCSPI events.
              CallListener callListener = createCallListenerProxy(callId, placeId);
              SIPSoftphoneServiceProvider sp = getSIPSoftphoneServiceProvider();
              CallOptions options = sp.createCallOptions(props, callListener);

              Call call = getCall(tcspiCallId);
              // The call is upgraded to video only when the TCSPI call is not already flagged 3
              // and the cached CallMedia is 3. A missing CallMedia property throws
              // NumberFormatException, which the surrounding catch reports as a general error.
              if (call != null && call.getMediaFlag() != 3) {
                if (Integer.parseInt(props.getProperty("CallMedia")) == 3) {
                  options.setVideoCall(true);
                }
              }
              // Place ids with this prefix get a pass code listener and a status of true, as
              // startCall does for SIP trunk calls. endCall resets the status to false.
              if (placeId.startsWith("ExtConf_")) {
                ServiceUtil.setStatus(true);
                addListener(new PassCodeListener(tcspiCallId.getId(), options));
              }
              sp.connectIncomingCall(callId, options);
            } else {
              // Without cached properties the incoming SIP call cannot be configured, so it is
              // rejected rather than left ringing.
              getSIPSoftphoneServiceProvider().rejectIncomingCall(callId);
            }
          } catch (Throwable t) {
            LOGGER.logp(Level.SEVERE, CNAME, "handleAlerting", t.toString(), t); //$NON-NLS-1$
            String errorMessage = getErrorMessageText("com.ibm.telephony.conferencing.error.GeneralException");
            sendServiceErrorEvent("com.ibm.telephony.conferencing.error.GeneralException", Errors.unknown_service_error, errorMessage);
          } finally {
            // Once a place id was found the alerting counts as handled, even after a failure, so
            // no other handler takes the same call.
            handled = true;
          }
        }
      } catch (Throwable t) {
        LOGGER.logp(Level.SEVERE, CNAME, "handleAlerting", t.toString(), t); //$NON-NLS-1$
      }
    }

    if (LOGGER.isLoggable(Level.FINE)) {
      LOGGER.logp(Level.FINE, CNAME, "handleAlerting", new StringBuffer() //$NON-NLS-1$
          .append("callId=").append(callId) //$NON-NLS-1$
          .append(" data=").append(data) //$NON-NLS-1$
          .append(" rc=").append(handled).toString()); //$NON-NLS-1$
    }

    return handled;
  }

  /**
   * Handle an event notification. Events are not handled.
   */
  public boolean handleEvent(String callId, Object data) {
    boolean handled = false;

    if (LOGGER.isLoggable(Level.FINE)) {
      LOGGER.logp(Level.FINE, CNAME, "handleEvent", new StringBuffer() //$NON-NLS-1$
          .append("callId=").append(callId) //$NON-NLS-1$
          .append(" data=").append(data) //$NON-NLS-1$
          .append(" rc=").append(handled).toString()); //$NON-NLS-1$
    }

    return handled;
  }

  /**
   * Handle a SIP MESSAGE notification.
   */
  public boolean handleMessage(String callId, Object data) {
    boolean handled = false;

    try {
      String value = data != null ? data.toString() : null;
      // The SIP message body starts after the first blank line (CRLF CRLF). Messages without one
      // are logged as unhandled. For example, "Content-Type: text/xml\r\n\r\n<x/>" yields the
      // content "<x/>".
      String content = (value == null || !value.contains("\r\n\r\n")) ? null : value.substring(value.indexOf("\r\n\r\n")).trim(); //$NON-NLS-1$ //$NON-NLS-2$
      String contentType = value != null ? Util.getHeaderValue(value, "Content-Type") : null;
      if (contentType == null || content == null) {
        //log unhandled messages
        if (LOGGER.isLoggable(Level.FINE)) {
          LOGGER.logp(Level.FINE, CNAME, "handleMessage", new StringBuffer() //$NON-NLS-1$
              .append("unhandled message callId=").append(callId) //$NON-NLS-1$
              .append(" contentType=").append(contentType) //$NON-NLS-1$
              .append(" content=").append(content).toString()); //$NON-NLS-1$
        }
      } else if (contentType.equals("message/sipfrag") && content.equals("SIP/2.0 487 Request Terminated")) { //$NON-NLS-1$
        //respond to cancelled call invitations
        String placeId = getParameterFromInfo(value, PARAM_PLACE_ID);
        if (isValid(placeId)) {
          sendInvitationResponse(placeId, 5, null);
          handled = true; //handled
        }
      }
      else if (contentType.equals("text/xml")) { //$NON-NLS-1$
        Properties props = new Properties();
        // The body is parsed as a java.util.Properties XML document. Malformed XML throws and is
        // logged by the outer catch, and the message then returns unhandled.
        props.loadFromXML(new ByteArrayInputStream(content.getBytes()));
        //trace
        if (LOGGER.isLoggable(Level.FINE)) {
          LOGGER.logp(Level.FINE, CNAME, "handleMessage", new StringBuilder("callId=").append(callId).append(" properties=").append(props).toString()); //$NON-NLS-1$ //$NON-NLS-2$
        }

        //if this is a telephony call invitation
        if (value.contains(TELEPHONY_INVITE_XML_COMMENT)) {
          TelephonyInviteInfo inviteInfo = TelephonyInviteInfo.fromProperties(props);
          String communityId = getCommunityId(inviteInfo.getCommunityHosts());
          // The invitation is cached before the policy check so that the decline sent below can
          // find it. sendTelephonyInvitationResponse removes it again.
          callInvitations.put(inviteInfo.getPlaceId(), inviteInfo);
          boolean avEnabled = isAVEnabled(communityId);
          boolean sipTrunkingEnabled = isSIPTrunkingEnabled(communityId);
          //handle the invitation if AV and SIP trunking are both enabled
          if (avEnabled && sipTrunkingEnabled) {
            String contactId = inviteInfo.getContactId();
            // A missing contact id is derived from the person looked up by display name. This
            // assumes PeopleUtil returns a person for that name in this community.
            if (contactId == null) {
              //contactId may be missing in the invite so derive it from the person
              Person inviter = (Person) PeopleUtil.getPerson(inviteInfo.getDisplayName(), communityId);
              contactId = inviter.getContactId();
            }

            String callerName = inviteInfo.getDisplayName();
            String displayName = getDisplayName(callerName);

            telephonyInviteIncoming(communityId,
                contactId,
                displayName,
                inviteInfo.getPlaceId(),
                inviteInfo.getMessage(),
                inviteInfo.getNumInvitees(),
                inviteInfo.getProductRelease(),
                inviteInfo.getMediaFlag(),
                inviteInfo.getMeetingRoomId(),
                inviteInfo.getServiceProviderId(),
                inviteInfo.getModeratorId(),
                inviteInfo.getEncryptionKey());
          } else {
            if (LOGGER.isLoggable(Level.FINE)) {
              String comIdHost = CommunityUtil.getCommunityHost(communityId);
              StringBuffer sb = new StringBuffer();

              sb.append("callId=").append(callId);
              sb.append(" declined due to disabled policies");
              sb.append(" avEnabled=").append(avEnabled);
              sb.append(" sipTrunkingEnabled=").append(sipTrunkingEnabled);
              sb.append(" communityHost=").append(comIdHost);
              sb.append(" communityId=").append(communityId);
              LOGGER.logp(Level.FINE, CNAME, "handleMessage", sb.toString()); //$NON-NLS-1$
            }
            //decline the invitation if the policies are disabled
            sendTelephonyInvitationResponse(inviteInfo.getPlaceId(), 0);
          }

          // Telephony invitations count as handled whether they were accepted or declined.
          handled = true; //handled
        } else {
          //if this is a call options response to a call offer from the service provider
          String placeId = getParameterFromInfo(value, PARAM_PLACE_ID);
          if (isValid(placeId)) {
            // Storing and notifying under the same monitor wakes the handleAlerting thread waiting
            // for this place.
            synchronized (callProperties) {
              callProperties.put(placeId, props);
              callProperties.notifyAll();
            }
            handled = true;
          }
        }
      }
    } catch (Throwable t) {
      LOGGER.logp(Level.SEVERE, CNAME, "handleMessage", t.getMessage(), t); //$NON-NLS-1$
    }

    if (LOGGER.isLoggable(Level.FINE)) {
      LOGGER.logp(Level.FINE, CNAME, "handleMessage", new StringBuffer() //$NON-NLS-1$
          .append("callId=").append(callId) //$NON-NLS-1$
          .append(" data=").append(data) //$NON-NLS-1$
          .append(" rc=").append(handled).toString()); //$NON-NLS-1$
    }

    return handled;
  }

  /**
   * Handle the registration of a service provider for the given community.
   */
  public boolean handleRegistered(String communityId, Properties props) {
    boolean rc = false;

    String serviceProviderId = getServiceProviderId(communityId, props);
    // When sip.enabled is true the registration belongs to the real-time proxy path. No softphone
    // availability or capability is published then, but the call still reports true.
    boolean isProxyEnabled = Boolean.parseBoolean(props.getProperty("sip.enabled", Boolean.FALSE.toString()));

    // A null service provider id includes the reserved STI id, which getServiceProviderId maps to
    // null. Such registrations are ignored and return false.
    if (serviceProviderId != null && !isProxyEnabled) {
      //mark this service has registered.
      sendServiceAvailabilityEvent("typeSoftphone", communityId, serviceProviderId, true);

      //register the capability.
      CapabilityUtil.registerCapability("com.ibm.st.capSoftphone", Boolean.TRUE.toString(), Activator.PLUGIN_ID, communityId);
      if (LOGGER.isLoggable(Level.FINE)) {
        LOGGER.logp(Level.FINE, CNAME, "handleRegistered", new StringBuffer() //$NON-NLS-1$
            .append("registered ").append("com.ibm.st.capSoftphone") //$NON-NLS-1$
            .append(" for communityId=").append(communityId).toString()); //$NON-NLS-1$
      }

      //cache the endpoint properties in the SIP SP.
      getSIPSoftphoneServiceProvider().addEndpoint("com.ibm.collaboration.realtime.telephony.softphone.Computer", props);

      rc = true;

    } else if (serviceProviderId != null && isProxyEnabled) {
      //real-time proxy is enabled
      rc = true;
    }

    if (LOGGER.isLoggable(Level.FINE)) {
      LOGGER.logp(Level.FINE, CNAME, "handleRegistered", new StringBuffer() //$NON-NLS-1$
          .append("rc=").append(rc) //$NON-NLS-1$                    
          .append(" serviceProviderId=").append(serviceProviderId) //$NON-NLS-1$                    
          .append(" communityId=").append(communityId) //$NON-NLS-1$                    
          .append(" props=").append(LoggingUtil.getPropertiesAsString(props)).toString()); //$NON-NLS-1$                    
    }

    return rc;
  }

  /**
   * Handle the unregistration of a service provider for the given community.
   */
  public boolean handleUnregistered(String communityId, Properties props) {
    boolean rc = false;

    String serviceProviderId = getServiceProviderId(communityId, props);
    boolean isProxyEnabled = Boolean.parseBoolean(props.getProperty("sip.enabled", Boolean.FALSE.toString()));

    if (serviceProviderId != null && !isProxyEnabled) {

      //mark this service as unregistered.
      sendServiceAvailabilityEvent("typeSoftphone", communityId, serviceProviderId, false);

      //unregister the capability.          
      CapabilityUtil.unregisterCapability("com.ibm.st.capSoftphone", communityId);
      if (LOGGER.isLoggable(Level.FINE)) {
        LOGGER.logp(Level.FINE, CNAME, "handleUnregistered", new StringBuffer() //$NON-NLS-1$
            .append("unregistered ").append("com.ibm.st.capSoftphone") //$NON-NLS-1$
            .append(" for communityId=").append(communityId).toString()); //$NON-NLS-1$
      }

      //remove the endpoint properties from the SIP SP.
      SIPSoftphoneServiceProvider spp = getSIPSoftphoneServiceProvider();
      if (spp != null) {
        spp.removeEndpoint(props);
      }

      rc = true;

    } else if (serviceProviderId != null && isProxyEnabled) {
      //real-time proxy is enabled
      rc = true;
    }

    if (LOGGER.isLoggable(Level.FINE)) {
      LOGGER.logp(Level.FINE, CNAME, "handleUnregistered", new StringBuffer() //$NON-NLS-1$
          .append("rc=").append(rc) //$NON-NLS-1$
          .append(" serviceProviderId=").append(serviceProviderId) //$NON-NLS-1$
          .append(" communityId=").append(communityId) //$NON-NLS-1$            
          .append(" props=").append(LoggingUtil.getPropertiesAsString(props)).toString()); //$NON-NLS-1$            
    }

    return rc;
  }

  /**
   * Return the service type of this provider.
   */
  public String getServiceType() {
    return CallServiceProvider.SERVICE_TYPE;
  }

  /**
   * Return the softphone configuration for the given community.
   */
  public Properties getSoftphoneConfiguration(String communityId) {
    //Disabled
    return null;
  }

  /**
   * Return true if a call can be placed with the given addresses and options.
   */
  public boolean isCallable(List addresses, CallOptions options) {

    // Options are read only when at least one address is given. An empty list therefore always
    // yields false without any lookup.
    Properties props = addresses.size() > 0 && options != null ? (Properties)options.getProperties() : null;

    if (LOGGER.isLoggable(Level.FINE)) {
      LOGGER.logp(Level.FINE, CNAME, "isCallable", new StringBuilder("addresses=") //$NON-NLS-1$
          .append(addresses).append(" props=").append(props).toString()); //$NON-NLS-1$
    }

    Properties config = null;
    if (props != null) {

      //account for dialing with SIP address
      List expectedConferenceAddresses = (List)props.get("ExpectedConferenceAddresses");
      
      //internal or external service provider
      String communityId = getCommunityId(props);
      String serviceProviderId = props.getProperty("ServiceProviderId", ""); //$NON-NLS-1$
      String serviceKey = getServiceKey(communityId, serviceProviderId);    

      if (isInternalServiceProviderId(serviceProviderId)) {
        config = (Properties)getInternalServiceConfigs().get(serviceKey);

        //Check list of addresses. If SIP and proxy is enabled then fail.
        String errorMessage = checkAddresses(expectedConferenceAddresses, serviceProviderId);

        //send fail event
        if (errorMessage != null) {
          //handle case where there is error content for ui and include only the error code.
          sendServiceErrorEvent(errorMessage, errorMessage, errorMessage);
          // Before throwing, a service error event is sent with the message as code, details and
          // reason so that the UI can show it. Callers of isCallable must expect
          // IllegalArgumentException.
          throw new IllegalArgumentException(errorMessage);
        }

        //check for server capability
        if (config != null &&
            (!Boolean.valueOf(config.getProperty("com.ibm.telephony.conferencing.property.ConferenceServerInstalled")).booleanValue() || //$NON-NLS-1$
            !getSIPSoftphoneServiceProvider().isServiceAvailable())) {
          if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.logp(Level.FINE, CNAME, "isCallable", new StringBuilder("Internal A/V not supported config=") //$NON-NLS-1$
                .append(LoggingUtil.getPropertiesAsString(config)).toString());
          }
          config = null;
        }
      } else {
        config = (Properties)getExternalServiceConfigs().get(serviceKey);
      }

      if (LOGGER.isLoggable(Level.FINE)) {
        LOGGER.logp(Level.FINE, CNAME, "isCallable", new StringBuffer() //$NON-NLS-1$
            .append("serviceKey=").append(serviceKey) //$NON-NLS-1$
            .append(" internal service keys=").append(getInternalServiceConfigs().keySet()) //$NON-NLS-1$
            .append(" external service keys=").append(getExternalServiceConfigs().keySet()) //$NON-NLS-1$
            .append(" config=").append(LoggingUtil.getPropertiesAsString(config)).toString()); //$NON-NLS-1$
      }
    }

    if (LOGGER.isLoggable(Level.FINE)) {
      LOGGER.logp(Level.FINE, CNAME, "isCallable", new StringBuilder("config=") //$NON-NLS-1$
          .append(LoggingUtil.getPropertiesAsString(config)).toString());
    }

    return config != null;
  }

  /**
   * Return true if the given call identifier is valid.
   */
  public boolean isValid(String providerSpecificCallId) {
    boolean isValid = false;

    try {
      if (providerSpecificCallId != null) {
        CallId callId = getCallId(providerSpecificCallId);

        if (callId != null) {
          isValid = true;
        } else {
          isValid = isCallIdValid(providerSpecificCallId);
        }
      }
    } catch (TelephonyServiceException x) {
      LOGGER.logp(Level.FINEST, CNAME, "isValid", x.getMessage(), x); //$NON-NLS-1$
    }

    return isValid;
  }

  /**
   * Return true if the given call identifier is valid.
   */
  public boolean isValid(CallId callId) {
    boolean isValid = false;

    if (callId != null) {
      if (callIds.containsValue(callId)) {
        isValid = true;
      } else {
        isValid = isCallIdValid(callId);
      }
    }

    return isValid;
  }

  /**
   * Return the local host address for the given server address.
   */
  public String getLocalHostAddress(String serverAddress) {
    return null;
  }

  /**
   * Return the SIP call properties associated with the given SIP call identifier.
   */
  public Properties getProperties(String sipCallId) {
    Properties props = null;

    try {
      // The argument is a SIP call id (the connection id). It is mapped back to the place id that
      // keys callProperties and callIds, and null comes back when no call has that connection id.
      String tcspiCallId = resolveCallId(sipCallId);
      Call call = null;
      CallId providerSpecificCallId = null;
      if (tcspiCallId != null) {
        props = callProperties.get(tcspiCallId);
        providerSpecificCallId = getCallId(tcspiCallId);
        call = getCall(providerSpecificCallId);

        Properties config = getConfig(providerSpecificCallId);
        if (props != null && config != null) {
          //override config with call props
          Properties merged = (Properties)config.clone();
          merged.putAll(props);
          props = merged;
        }
      }

      if (props != null && call != null) {
        String communityId = getCommunityId(props);

        if (communityId != null) {
          // override with preferences
          props.putAll(Preferences.getPreferences().getProperties(communityId));

          // replace a codec list containing G729 with the default codecs
          String codecs = props.getProperty("media.session.audio.codecs").toUpperCase();
          // Any codec list mentioning G729 is replaced as a whole by the fixed default list, not
          // just stripped of G729.
          if (codecs.contains("G729")) {
            props.setProperty("media.session.audio.codecs", "ISAC iLBC G7221-32 G7221-24 G7221-16 PCMU PCMA telephone-event CN");
            if (LOGGER.isLoggable(Level.FINE)) {
              LOGGER.logp(Level.FINE, CNAME, "getProperties", new StringBuilder("callId=").append(sipCallId).append(' ').append("media.session.audio.codecs").append('=').append("ISAC iLBC G7221-32 G7221-24 G7221-16 PCMU PCMA telephone-event CN").toString());
            }
          }
        }

        // enable the video session for video calls
        props.setProperty("media.session.video", String.valueOf(Integer.parseInt(props.getProperty("CallMedia")) == 3));

        // handle "nat.enabled"
        props.setProperty("media.session.ice.enabled", props.getProperty("nat.enabled"));

        // handle encryption key
        String encryptionKey = call.getEncryptionKey();
        if (encryptionKey != null) {
          props.setProperty("EncryptionKey", encryptionKey);
        }
        
        //handle identification of new RTP stream 
        String serviceProviderId = call.getRealServiceProviderId();
        // The packet loss signal is on for external providers and for SIP trunk calls, and off for
        // internal media server calls.
        boolean sendVideoPacketLoss = !isInternalServiceProviderId(serviceProviderId) || isSIPTrunkCall(providerSpecificCallId);
        props.setProperty("media.session.video.signal.packet.loss", String.valueOf(sendVideoPacketLoss));

        // handle Mute capability
        boolean disableMute = !isInternalServiceProviderId(serviceProviderId) || call.isSIPTrunkCall() || Boolean.parseBoolean(props.getProperty("enable.signal.mute", Boolean.FALSE.toString()));

        boolean audioMute = disableMute && Boolean.parseBoolean(props.getProperty("enable.signal.mute.audio", Boolean.FALSE.toString()));
        props.setProperty("sip.signal.mute.audio", String.valueOf(audioMute));
        props.setProperty("media.session.audio.signal.mute", String.valueOf(audioMute));

        boolean videoMute = disableMute && Boolean.parseBoolean(props.getProperty("enable.signal.mute.video", Boolean.FALSE.toString()));
        props.setProperty("sip.signal.mute.video", String.valueOf(videoMute));
        props.setProperty("media.session.video.signal.mute", String.valueOf(videoMute));

        //add encryption key in format required by RTP proxy
        addEncryptionKey(props, false);

        //add place id
        props.setProperty("media.session.placeid", tcspiCallId);

        // stop inactive video streams on the endpoint
        boolean disableVideoOnMute = false;

        int mediaServerVersion = Util.getMediaServerVersion(props);
        
        // internal media servers up to version 852 and NAT enabled media servers need the endpoint to stop inactive video
        if (isInternalServiceProviderId(serviceProviderId) && !call.isSIPTrunkCall() && mediaServerVersion <= 852) {
          disableVideoOnMute = true;
        } else if (Boolean.parseBoolean(props.getProperty("nat.enabled"))) {
          // Allow an override to signal NAT enabled media servers to remove video
          disableVideoOnMute = !Boolean.parseBoolean(props.getProperty("enable.nat.remove.video", Boolean.FALSE.toString()));
        }

        //add video inactive stop property
        props.setProperty("media.session.video.inactive.stop", String.valueOf(disableVideoOnMute));

        // Is user set to automute
        boolean automute = isAutoMuted(providerSpecificCallId);
        props.setProperty("media.session.audio.automute", String.valueOf(automute));
        props.setProperty("media.session.video.automute", String.valueOf(automute));

      }
    } catch (Throwable t) {
      LOGGER.logp(Level.SEVERE, CNAME, "getProperties", t.toString(), t); //$NON-NLS-1$
    }

    if (LOGGER.isLoggable(Level.FINEST)) {
      LOGGER.logp(Level.FINEST, CNAME, "getProperties", new StringBuilder("props=").append(LoggingUtil.getPropertiesAsString(props)).toString()); //$NON-NLS-1$ //$NON-NLS-2$
    }

    return props;
  }

  /**
   * Pause other softphone calls.
   */
  public void pauseOtherSoftphoneCalls(String callId) {
    try {
      // The keys are copied to an array so that pausing, which may change callIds, does not
      // disturb the iteration.
      Object[] otherCalls = callIds.keySet().toArray();
      for (int i = 0; i < otherCalls.length; i++) {
        CallId otherTcspiCallId = callIds.get(otherCalls[i]);
        // The call that is being activated is skipped by comparing place ids, not CallId objects.
        if (otherTcspiCallId != null && !otherTcspiCallId.getId().equals(callId)) {
          Call otherCall = getCall(otherTcspiCallId);
          boolean isCallPaused = otherCall != null ? otherCall.isPaused() : false;

          boolean isInternalAVCall = isInternalAVCall(otherTcspiCallId);

          CallId otherSipCallId = getSIPSoftphoneServiceProvider().getCallId(otherTcspiCallId.getConnectionId());

          if (LOGGER.isLoggable(Level.FINE)) {
            StringBuffer sb = new StringBuffer();
            sb.append("callId=").append(callId);
            sb.append(" call=").append(otherCall);
            sb.append(" isPaused=").append(isCallPaused);
            sb.append(" internalAV=").append(isInternalAVCall);
            sb.append(" proxiedCallId=");
            if (otherSipCallId != null) {
              sb.append(otherSipCallId.getId());
            } else {
              sb.append(otherSipCallId);
            }
            LOGGER.logp(Level.FINE, CNAME, "pauseOtherSoftphoneCalls", sb.toString());
          }
          // pause only internal A/V calls or calls proxied by the SIP service provider
          if (!isCallPaused && (isInternalAVCall || otherSipCallId != null)) {
            pauseCall(otherTcspiCallId);
          }
        }
      }
    } catch (Throwable t) {
      LOGGER.logp(Level.FINER, CNAME, "pauseOtherSoftphoneCalls", t.toString(), t);
    }
  }

  /**
   * Update the SIP registrations of the given community with the generated login token.
   */
  public void handleTokenGenerated(String communityId, String loginToken) {
    if (LOGGER.isLoggable(Level.FINE)) {
      LOGGER.logp(Level.FINE, CNAME, "handleTokenGenerated", //$NON-NLS-1$
          new StringBuilder("communityId=").append(communityId).append(" loginToken=").append(loginToken != null ? "****" : null).toString()); //$NON-NLS-1$ //$NON-NLS-2$
    }

    List allConfigs = new ArrayList();
    allConfigs.addAll(getInternalServiceConfigs().values());

    for (int i = 0; i < allConfigs.size(); i++) {
      Properties config = (Properties)allConfigs.get(i);
      // Only SIP configs of this community are re-registered with the new token. The second
      // community check repeats the one inside isSIPConfig.
      if (isSIPConfig(communityId, config)) {
        String comId = config.getProperty("communityId");
        if (comId.equals(communityId)) {
          getSIPSoftphoneServiceProvider().updateRegistration(config, loginToken);
        }
      }
    }
  }

  /**
   * Write a summary of the service configurations, calls, call properties and call invitations.
   */
  public void writeSummary(PrintWriter writer) {
    try {
      writer.println("TCSPI Service Configurations:");
      writer.println("=============================================");

      List allConfigs = new ArrayList();
      allConfigs.addAll(getInternalServiceConfigs().values());
      allConfigs.addAll(getExternalServiceConfigs().values());
      for (int i = 0; i < allConfigs.size(); i++) {
        Properties config = (Properties)allConfigs.get(i);
        String communityId = config.getProperty("communityId");
        String comIdHost = CommunityUtil.getCommunityHost(communityId);
        String serviceProviderId = config.getProperty("ServiceProviderId");
        writer.println("community=" + comIdHost + " communityId=" + communityId + " serviceId=" + serviceProviderId);
        writer.println(LoggingUtil.getPropertiesAsString(config));
        writer.println("Preferences:");
        writer.println("------------");
        writer.println(LoggingUtil.getPropertiesAsString(Preferences.getPreferences().getProperties(communityId)));
        writer.println("_____________________________________________");
      }
      writer.println();
      writer.println("TCSPI Calls:");
      writer.println("=============================================");

      // Values are copied to arrays before writing so that concurrent changes to the Hashtables do
      // not break the iteration.
      CallId[] callIdArray = callIds.values().toArray(new CallId[callIds.size()]);
      for (int i = 0; i < callIdArray.length; i++) {
        CallId callId = callIdArray[i];
        writer.println("callId=" + callId.getId());
        writer.println("connectionId=" + callId.getConnectionId());
        try {
          writer.println(LoggingUtil.getMapAsString(getCall(callId), false));
        } catch (TelephonyServiceException x) {
          LOGGER.logp(Level.SEVERE, CNAME, "writeSummary", x.toString(), x);
        }
        writer.println("_____________________________________________");
      }
      writer.println();
      writer.println("TCSPI Call Properties:");
      writer.println("=============================================");

      Properties[] propertiesArray = callProperties.values().toArray(new Properties[callProperties.size()]);
      for (int i = 0; i < propertiesArray.length; i++) {
        Properties properties = propertiesArray[i];
        writer.println(LoggingUtil.getMapAsString(properties, false));
        writer.println("_____________________________________________");
      }
      writer.println();
      writer.println("TCSPI Call Invitations:");
      writer.println("=============================================");

      TelephonyInviteInfo[] invitationArray = callInvitations.values().toArray(new TelephonyInviteInfo[callInvitations.size()]);
      for (int i = 0; i < invitationArray.length; i++) {
        TelephonyInviteInfo invitation = invitationArray[i];
        writer.println(invitation);
        writer.println("_____________________________________________");
      }
      writer.println();
    } catch (Throwable t) {
      LOGGER.logp(Level.FINER, CNAME, "writeSummary", t.toString(), t);
    }
  }

  // --------------------------------------------------------------------------------
  // Audio/Video Telephony Public API
  // --------------------------------------------------------------------------------  

  /**
   * Return the maximum number of participants which can be involved in a video telephony call.
   * 
   * @throws TelephonyServiceException
   */
  public int getMaximumVideoUsers() throws TelephonyServiceException {
    return getSIPSoftphoneServiceProvider().getMaximumVideoUsers();
  }

  /**
   * Get the controller responsible for managing the video chat in Video Chat mode.
   * 
   * @return VideoChatDeviceController
   * @throws TelephonyServiceException
   */
  public VideoChatDeviceController getVideoChatDeviceController() throws TelephonyServiceException {
    return getSIPSoftphoneServiceProvider().getVideoChatDeviceController();
  }

  /**
   * Get the controller responsible for managing video recording and playback in Video Chat mode.
   * 
   * @param callId
   *          The tcspi Call identifier.
   * @return AudioVideoDeviceController
   * @throws TelephonyServiceException
   */
  public AudioVideoDeviceController getAudioVideoDeviceController(CallId callId) throws TelephonyServiceException {
    SIPSoftphoneServiceProvider sipSp = getSIPSoftphoneServiceProvider();

    // get the SIPSoftphoneServiceProvider call id since it is used as key into the device controllers
    CallId sipCallId = sipSp.getCallId(callId.getConnectionId());

    // use tcspi callId if the call has not been initialized in the underlying softphone service provider
    if (sipCallId == null) {
      sipCallId = callId;
    }

    return sipSp.getAudioVideoDeviceController(sipCallId);
  }

  /**
   * Get the player responsible for managing playback of video in Video Chat mode.
   * 
   * @param callId
   *          The tcspi Call identifier.
   * @return MediaPlayer
   * @throws TelephonyServiceException
   *           If the MediaPlayer can not be initialized.
   */
  public MediaPlayer getVideoPlayer(CallId callId) throws TelephonyServiceException {
    return getSIPSoftphoneServiceProvider().getVideoPlayer(callId);
  }

  /**
   * Return the supported video recording file types.
   * 
   * @return List
   * @throws TelephonyServiceException
   */
  public List getVideoRecordingFileTypes() throws TelephonyServiceException {
    return getSIPSoftphoneServiceProvider().getVideoRecordingFileTypes();
  }

  /**
   * Mute the specified participant for audio.
   * 
   * @param callId
   *          The call provider can use the call id to identify the captive call that is the target of the mute operation
   * @param participantId
   *          The ID of the participant
   * @exception TelephonyServiceException
   */
  public void muteParticipantAudio(CallId callId, String participantId) throws TelephonyServiceException {
    muteParticipant(callId, participantId);
  }

  /**
   * Mute the specified participant for video.
   * 
   * @param callId
   *          The call provider can use the call id to identify the captive call that is the target of the mute operation
   * @param participantId
   *          The ID of the participant
   * @exception TelephonyServiceException
   */
  public void muteParticipantVideo(CallId callId, String participantId) throws TelephonyServiceException {
    // rewrite property to facilitate UI visibility
    Call call = getCall(callId);
    // The local user's video mute property is rewritten as self-muted whatever participantId is
    // given, while the SIP mute uses participantId.
    call.setParticipantProperty(call.getLocalUserId(), "com.ibm.telephony.conferencing.property.MutedVideo", "com.ibm.telephony.conferencing.property.Muted.SelfMuted");

    SIPSoftphoneServiceProvider sip = getSIPSoftphoneServiceProvider();
    CallId sipCallId = sip.getCallId(callId.getConnectionId());
    sip.muteParticipantVideo(sipCallId, participantId);
  }

  /**
   * Allow programmatic setting of the RTP port.
   * 
   * @param port
   *          The port number to set.
   * 
   * @throws TelephonyServiceException
   */
  public void setVideoPort(String port) throws TelephonyServiceException {
    getSIPSoftphoneServiceProvider().setVideoPort(port);
  }

  /**
   * Provides a a method to attach the local video stream to a client provided SWT {@link Canvas}. The returned {@link Canvas} will automatically be resized and rendered by the underlying
   * video renderer of the provider.
   * <p>
   * If the local video feed is already started (through another startLocalVideo(), startVideo(), startRemoteVideo() variant) the stream will simply be attached to the Canvas and started only.
   * 
   * @param callId
   *          The provider specific call identifier to start the video on.
   * @param canvas
   *          The canvas to attach the video to. Only a single local canvas can be attached to a video stream, as the provider handles the underlying renderer.
   * @throws TelephonyServiceException
   */
  public void startLocalVideo(CallId callId, Canvas canvas) throws TelephonyServiceException {
    SIPSoftphoneServiceProvider sip = getSIPSoftphoneServiceProvider();
    CallId sipCallId = sip.getCallId(callId.getConnectionId());
    sip.startLocalVideo(sipCallId, canvas);
  }

  /**
   * Provides a method to attach the remote video stream to a client provided SWT {@link Canvas}. The returned {@link Canvas} will automatically be resized and rendered by the underlying video
   * renderer of the provider.
   * <p>
   * If the remote video feed is already started (through another startRemoteVideo(), startVideo(), startLocalVideo() variant) the stream will simply be attached to the Canvas.
   * 
   * @param callId
   *          The provider specific call identifier to start the video on.
   * @param canvas
   *          The canvas to attach the video to. Only a single remote canvas can be attached to a video stream, as the provider handles the underlying renderer.
   * @throws TelephonyServiceException
   */
  public void startRemoteVideo(CallId callId, Canvas canvas) throws TelephonyServiceException {
    SIPSoftphoneServiceProvider sip = getSIPSoftphoneServiceProvider();
    CallId sipCallId = sip.getCallId(callId.getConnectionId());
    sip.startRemoteVideo(sipCallId, canvas);
  }

  /**
   * Starts the local AND remote video stream and attaches both to the provided {@link Canvas}. The returned {@link Canvas}es will automatically be resized and rendered by the underlying video
   * renderer of the provider.
   * <p>
   * If the local and/or remote video feed is already started (through another startRemoteVideo()/startVideo() or startLocalVideo()/startVideo() variant) the stream will simply be attached to the
   * Canvas.
   * 
   * @param callId
   *          The provider specific call identifier to start the video on.
   * @param localCanvas
   *          The canvas to attach the local video to. Only a single local canvas can be attached to a video stream, as the provider handles the underlying renderer.
   * @param remoteCanvas
   *          The canvas to attach the remote video to. Only a single remote canvas can be attached to a video stream, as the provider handles the underlying renderer.
   * @throws TelephonyServiceException
   */
  public void startVideo(CallId callId, Canvas localCanvas, Canvas remoteCanvas) throws TelephonyServiceException {
    if (isValid(callId.getId()) == true) {
      if (LOGGER.isLoggable(Level.FINE)) {
        LOGGER.logp(Level.FINE, CNAME, "startVideo", new StringBuilder("callId=").append(callId.getId()).toString()); //$NON-NLS-1$ //$NON-NLS-2$
      }

      Call call = getCall(callId);
      // switch the call media type from audio to video
      if (call.getMediaFlag() == 1) {
        call.setMediaFlag(3);
      }
      call.mediaControl(call.getLocalUserId(), Call.MediaControlAction.START, Call.MediaType.VIDEO);
      SIPSoftphoneServiceProvider sip = getSIPSoftphoneServiceProvider();
      CallId sipCallId = sip.getCallId(callId.getConnectionId());
      sip.startVideo(sipCallId, localCanvas, remoteCanvas);
      // only mute if we were silenced by moderator
      if ("com.ibm.telephony.conferencing.property.Muted.Silenced".equals(call.getParticipantProperty(call.getLocalUserId(), "com.ibm.telephony.conferencing.property.SilencedVideo"))) {
        muteParticipantVideo(callId, call.getLocalUserId());
      }
    }
  }

  /**
   * De-attaches the local video stream from the provided {@link Canvas} and stops the provided {@link Canvas}'s resources (unloads images, clears references...).
   * <p>
   * If the remote video stream is still being rendered to another SWT {@link Canvas}, the video renderer will not be stopped.
   * 
   * @param callId
   *          The provider specific call identifier to stop the video on.
   * @throws TelephonyServiceException
   */
  public void stopLocalVideo(CallId callId) throws TelephonyServiceException {
    SIPSoftphoneServiceProvider sip = getSIPSoftphoneServiceProvider();
    CallId sipCallId = sip.getCallId(callId.getConnectionId());
    sip.stopLocalVideo(sipCallId);
  }

  /**
   * De-attaches the remote video stream from any provided {@link Canvas} and stops the provided {@link Canvas}'s resources (unloads images, clears references...).
   * <p>
   * If the remote video stream is still being rendered to another SWT {@link Canvas}, the video renderer will not be stopped.
   * 
   * @param callId
   *          The provider specific call identifier to stop the video on.
   * @throws TelephonyServiceException
   */
  public void stopRemoteVideo(CallId callId) throws TelephonyServiceException {
    SIPSoftphoneServiceProvider sip = getSIPSoftphoneServiceProvider();
    CallId sipCallId = sip.getCallId(callId.getConnectionId());
    sip.stopRemoteVideo(sipCallId);
  }

  /**
   * Stops the local and remote video streams of the call.
   * 
   * @param callId
   *          The provider specific call identifier to stop the video on.
   * @throws TelephonyServiceException
   */
  public void stopVideo(CallId callId) throws TelephonyServiceException {
    if (isValid(callId.getId()) == true) {
      if (LOGGER.isLoggable(Level.FINE)) {
        LOGGER.logp(Level.FINE, CNAME, "stopVideo", new StringBuilder("callId=").append(callId.getId()).toString()); //$NON-NLS-1$ //$NON-NLS-2$
      }
      Call call = getCall(callId);
      // switch the call media type from video back to audio
      if (call.getMediaFlag() == 3) {
        call.setMediaFlag(1);
      }
      call.mediaControl(call.getLocalUserId(), Call.MediaControlAction.STOP, Call.MediaType.VIDEO);
      SIPSoftphoneServiceProvider sip = getSIPSoftphoneServiceProvider();
      CallId sipCallId = sip.getCallId(callId.getConnectionId());
      sip.stopVideo(sipCallId);
    }
  }

  /**
   * Unmute the specified participant for audio.
   * 
   * @param callId
   *          The call provider can use the call id to identify the captive call that is the target of the unmute operation
   * @param participantId
   *          The ID of the participant
   * @exception TelephonyServiceException
   */
  public void unmuteParticipantAudio(CallId callId, String participantId) throws TelephonyServiceException {
    unmuteParticipant(callId, participantId);
  }

  /**
   * Unmute the specified participant for video.
   * 
   * @param callId
   *          The call provider can use the call id to identify the captive call that is the target of the mute operation
   * @param participantId
   *          The ID of the participant
   * @exception TelephonyServiceException
   */
  public void unmuteParticipantVideo(CallId callId, String participantId) throws TelephonyServiceException {
    // rewrite property to facilitate UI visibility
    Call call = getCall(callId);
    call.setParticipantProperty(call.getLocalUserId(), "com.ibm.telephony.conferencing.property.MutedVideo", "com.ibm.telephony.conferencing.property.Muted.UnMuted");

    SIPSoftphoneServiceProvider sip = getSIPSoftphoneServiceProvider();
    CallId sipCallId = sip.getCallId(callId.getConnectionId());
    sip.unmuteParticipantVideo(sipCallId, participantId);
  }

  // --------------------------------------------------------------------------------
  // Audio Telephony Public API
  // --------------------------------------------------------------------------------

  /**
   * Get the controller responsible for managing the audio chat in Audio Chat mode.
   * 
   * @return VoiceChatDeviceController
   * @throws TelephonyServiceException
   */
  public VoiceChatDeviceController getVoiceChatDeviceController() throws TelephonyServiceException {
    return getSIPSoftphoneServiceProvider().getVoiceChatDeviceController();
  }

  /**
   * Allow programmatic setting of the RTP port.
   * 
   * @param port
   *          The port number to set.
   * 
   * @throws TelephonyServiceException
   */
  public void setAudioPort(String port) throws TelephonyServiceException {
    getSIPSoftphoneServiceProvider().setAudioPort(port);
  }

  // --------------------------------------------------------------------------------
  // TCSPI Service Provider Public API and delegation points
  // --------------------------------------------------------------------------------

  /**
   * Override to obtain the TCSPI call identifier from the given map key.
   * 
   * @see #connectCall(CallId, CallOptions)
   * @see #connectIncomingCall(String, CallOptions)
   * @see #acceptIncomingCall(String)
   */
  @Override
  public CallId getCallId(String id) throws TelephonyServiceException {
    // The map is keyed by place id, or by the provider-specific id given to connectIncomingCall or
    // acceptIncomingCall. A null key returns null instead of letting the Hashtable throw.
    return id != null ? callIds.get(id) : null;
  }

  /**
   * Override to handle capability supported checks.
   */
  @Override
  public boolean isCapabilitySupported(String capability, CallId callId) throws TelephonyServiceException {
    boolean rc = false;

    if (isValid(callId)) {
      if ("dtmfDigits".equals(capability) || "dtmfEvent".equals(capability)) { //$NON-NLS-1$ //$NON-NLS-2$

        //dtmf is supported only on SIP trunk calls and external calls
        if (isSIPTrunkCall(callId) || !isInternalAVCall(callId)) {
          SIPSoftphoneServiceProvider sipServiceProvider = getSIPSoftphoneServiceProvider();
          CallId sipCallId = sipServiceProvider.getCallId(callId.getConnectionId());
          rc = sipServiceProvider.isCapabilitySupported(capability, sipCallId);
        }
      } else if ("audio".equals(capability)) {
        rc = isSIPEnabled(callId);
      } else if ("video".equals(capability) || "videoDeviceControl".equals(capability)) {

        if (isInternalAVCall(callId)) {
          rc = getVideoChatDeviceController() != null;
        } else {
          //check for presence of "VideoConferenceEnabled" policy for external servers
          Properties config = getConfig(callId);
          // An external call whose config is no longer cached has no video.
          rc = config != null && getVideoChatDeviceController() != null && Boolean.parseBoolean(config.getProperty("VideoConferenceEnabled", Boolean.FALSE.toString()));
        }

      } else if ("sipUri".equals(capability)) {
        rc = isSIPTrunkCall(callId) || (!isInternalAVCall(callId) && isSIPEnabled(callId));
      } else if ("disconnectCall".equals(capability)) {
        rc = true;
      } else if ("addParticipant".equals(capability)) {
        //get the call
        Call call = getCall(callId);
        int maxUsers = getMaximumUsers();
        //modify based on conference server limits
        Properties props = getConfig(callId);
        // Add participant is off for SIP trunk calls and for calls whose config is not cached.
        if (props == null || isSIPTrunkCall(callId)) {
          //disable add participant if associated config is not in local cache
          rc = false;
        } else {
          // The limit depends on the media flag: 1 uses the audio limit; 2 and 3 use the video
          // limit. Both default to the SIP provider's maximum video users. Other flags keep
          // getMaximumUsers(). For example, with MaximumVideoConferenceUsers=4 and 4 participants,
          // a video call cannot add anyone.
          switch (call.getMediaFlag()) {
          case 1:
            maxUsers = Integer.parseInt(props.getProperty("MaximumAudioConferenceUsers", String.valueOf(getMaximumVideoUsers())));
            break;
          case 2:
          case 3:
            maxUsers = Integer.parseInt(props.getProperty("MaximumVideoConferenceUsers", String.valueOf(getMaximumVideoUsers())));
            break;
          }
          rc = call.getParticipantCount() < maxUsers;
        }
      } else if (super.isCapabilitySupported(capability, callId)) {
        //pick up default support first
        rc = true;
      } else if (isSIPEnabled(callId)) {
        SIPSoftphoneServiceProvider sipServiceProvider = getSIPSoftphoneServiceProvider();
        CallId sipCallId = sipServiceProvider.getCallId(callId.getConnectionId());
        rc = sipServiceProvider.isCapabilitySupported(capability, sipCallId);
      }
    } else {
      // An unknown call is reported as inactive through a service exception, not as an unsupported
      // capability.
      ExceptionThrower.throwServiceException(new InactiveCallException(Errors.inactive_call));
    }

    return rc;
  }

  
  /**
   * Override to handle coarse-grain capabilities.
   */
  @Override
  public boolean isCapabilitySupported(String capability) {
    boolean rc = false;
    
    if ("audio".equals(capability)) {
      // Any internal config is enough for audio. Otherwise an external config must have
      // SIPConferenceEnabled set.
      rc = getInternalServiceConfigs().size() > 0;
      if (!rc) {
        //return true if any external service provider is configured to support conferencing.
        List allConfigs = new ArrayList();
        allConfigs.addAll(getExternalServiceConfigs().values());
        for (int i = 0; i < allConfigs.size() && !rc; i++) {
          Properties config = (Properties) allConfigs.get(i);
          rc = Boolean.parseBoolean(config.getProperty("SIPConferenceEnabled", Boolean.FALSE.toString()));
        }
      }
    } else if ("video".equals(capability) || "videoDeviceControl".equals(capability)) {
      try {
        rc = getInternalServiceConfigs().size() > 0;
        if (!rc) {
          //return true if a video-enabled external service provider is configured.
          List allConfigs = new ArrayList();
          allConfigs.addAll(getExternalServiceConfigs().values());
          for (int i = 0; i < allConfigs.size() && !rc; i++) {
            Properties config = (Properties) allConfigs.get(i);
            rc = getVideoChatDeviceController() != null && Boolean.parseBoolean(config.getProperty("VideoConferenceEnabled", Boolean.FALSE.toString()));
          }
        } else {
          rc = getVideoChatDeviceController() != null;
        }
      } catch (Throwable t) {
        LOGGER.logp(Level.FINE, CNAME, "isCapabilitySupported", t.getMessage(), t);
      }

    } else if ("sipUri".equals(capability)) {
      // The SIP URI check without a call uses only the default community's trunking policy, then
      // falls back to SIP-enabled external configs.
      String communityId = CommunityUtil.getDefaultCommunityId();
      rc = isSIPTrunkingEnabled(communityId);
      if (!rc) {
        //return true if SIP-enabled external service provider is configured.
        List allConfigs = new ArrayList();
        allConfigs.addAll(getExternalServiceConfigs().values());
        for (int i = 0; i < allConfigs.size() && !rc; i++) {
          Properties config = (Properties) allConfigs.get(i);
          rc = Boolean.parseBoolean(config.getProperty("SIPConferenceEnabled", Boolean.FALSE.toString()));
        }
      }
    } else if ("disconnectCall".equals(capability)) {
      rc = true;
    } else {
      rc = super.isCapabilitySupported(capability);
    }
    return rc;
  }  
 

  /**
   * Override to trace the broadcast of supported capabilities.
   */
  @Override
  public void broadcastSupportedCapabilities(CallId callId) throws TelephonyServiceException {
    if (LOGGER.isLoggable(Level.FINE)) {
      LOGGER.logp(Level.FINE, CNAME, "broadcastSupportedCapabilities", //
          new StringBuffer().append("callId=") //
              .append(callId != null ? callId.getId() : null).toString());
    }

    super.broadcastSupportedCapabilities(callId);
  }

  /**
   * Lookup and obtain the TCSPI supported capabilities associated with the given call.
   * 
   * @see #broadcastSupportedCapabilities(CallId)
   */
  public Set<String> getSupportedCapabilities(CallId callId) throws TelephonyServiceException {
    Set<String> capabilities = null;

    String[] allCapabilities = {
        "dtmfDigits",
        "dtmfEvent",
        "audio",
        "video",
        "videoDeviceControl",
        "sipUri",
        "disconnectCall"};

    if (isValid(callId)) {

      //get capabilities supported by the base service provider
      Call call = getCall(callId);
      // The call's own capability set is changed in place by addAll, add and remove below.
      capabilities = call.getSupportedCapabilities();

      //capabilities are positive for calls involving a proxied service provider
      if (isSIPEnabled(callId)) {
        SIPSoftphoneServiceProvider sipServiceProvider = getSIPSoftphoneServiceProvider();
        CallId sipCallId = sipServiceProvider.getCallId(callId.getConnectionId());
        if (sipCallId != null) {
          //augment TCSPI capabilities with SIP capabilities.
          capabilities.addAll(sipServiceProvider.getSupportedCapabilities(sipCallId));
        }
      }

      //validate and adjust capabilities
      for (int i = 0; i < allCapabilities.length; i++) {
        if (isCapabilitySupported(allCapabilities[i], callId)) {
          capabilities.add(allCapabilities[i]);
        } else {
          capabilities.remove(allCapabilities[i]);
        }
      }
    } else {
      ExceptionThrower.throwServiceException(new InactiveCallException(Errors.inactive_call));
    }

    if (LOGGER.isLoggable(Level.FINE)) {
      LOGGER.logp(Level.FINE, CNAME, "getSupportedCapabilities", new StringBuffer() //
          .append("callId=").append(callId.getId()) //$NON-NLS-1$
          .append(" capabilities=").append(capabilities).toString()); //$NON-NLS-1$
    }

    return capabilities;
  }

  /**
   * Override to validate the addresses before adding the participants.
   */
  @Override
  public void addParticipants(CallId callId, List addresses) throws TelephonyServiceException {
    String placeId = callId.getId();
    if (isValid(placeId)) {
      if (LOGGER.isLoggable(Level.FINE)) {
        LOGGER.logp(Level.FINE, CNAME, "addParticipants", new StringBuffer() //$NON-NLS-1$
            .append("callId=").append(placeId) //$NON-NLS-1$
            .append(" addresses=").append(addresses).toString()); //$NON-NLS-1$
      }

      boolean isProxyEnabled = isSIPEnabled(callId);

      //test for valid addresses
      String errorMessage = checkAddresses(addresses, getServiceProviderId(callId));

      // This is true only when the proxy is enabled and an address error exists. Calls without the
      // proxy are always passed to the base provider, whatever checkAddresses returned.
      if (isProxyEnabled && (!isProxyEnabled || errorMessage != null)) {
        //supported modalities to initial call
        sendServiceErrorEvent(errorMessage, errorMessage, errorMessage);
      } else {
        super.addParticipants(callId, addresses);
      }

    }
  }

  /**
   * Override to tear down the call mappings and the SIP call when the local user is removed.
   */
  @Override
  public void removeParticipant(CallId callId, String participantId) throws TelephonyServiceException {
    String placeId = callId.getId();
    if (isValid(placeId)) {
      if (LOGGER.isLoggable(Level.FINE)) {
        LOGGER.logp(Level.FINE, CNAME, "removeParticipant", //$NON-NLS-1$
            new StringBuilder("callId=").append(callId.getId()).append(" participantId=").append(participantId).toString()); //$NON-NLS-1$ //$NON-NLS-2$
      }

      try {
        super.removeParticipant(callId, participantId);
      } catch (Throwable t) {
        LOGGER.logp(Level.SEVERE, CNAME, "removeParticipant", t.getMessage(), t); //$NON-NLS-1$
      } finally {
        //remove the call mappings when the local user leaves
        if (participantId.equals(getLocalUserId())) {
          callIds.remove(placeId);
          callProperties.remove(placeId);
        }
      }

      try {
        //leave the SIP call when the local user leaves
        if (participantId.equals(getLocalUserId())) {
          SIPSoftphoneServiceProvider spp = getSIPSoftphoneServiceProvider();
          CallId sipCallId = spp.getCallId(callId.getConnectionId());
          spp.leaveCall(sipCallId);
        }
      } catch (Throwable t) {
        LOGGER.logp(Level.FINE, CNAME, "removeParticipant", t.getMessage(), t); //$NON-NLS-1$
      } finally {
        // The call properties are removed again after the SIP leave, whichever participant was
        // removed.
        callProperties.remove(placeId);
      }
    }

  }

  /**
   * Disconnect the call by removing the local user.
   * 
   * @see #removeParticipant(CallId, String)
   */
  public void disconnectCall(CallId callId) throws TelephonyServiceException {
    if (LOGGER.isLoggable(Level.FINE)) {
      LOGGER.logp(Level.FINE, CNAME, "disconnectCall", //$NON-NLS-1$
          new StringBuffer().append("callId=").append(callId).toString());
    }
    
    //same behavior as leave softphone conference proxy
    removeParticipant(callId, getLocalUserId());
  }

  /**
   * Override to map the given call identifier to the accepted call.
   * 
   * @see #getCallId(String)
   */
  @Override
  public CallId acceptIncomingCall(String scheduledCallId) throws TelephonyServiceException {
    if (LOGGER.isLoggable(Level.FINE)) {
      LOGGER.logp(Level.FINE, CNAME, "acceptIncomingCall", //$NON-NLS-1$
          new StringBuffer().append("callId=").append(scheduledCallId).toString()); //$NON-NLS-1$
    }

    CallId callId = super.acceptIncomingCall(scheduledCallId);
    // The accepted call is mapped under the scheduled id so that getCallId can resolve it later.
    callIds.put(scheduledCallId, callId);
    return callId;
  }

  /**
   * Override to capture the key (CallId) to be used for map lookups in placing the call.
   * 
   * @see #getCallId(String)
   * @see #acceptIncomingCall(String)
   */
  @Override
  public void connectCall(CallId callId, CallOptions options) throws TelephonyServiceException {
    if (LOGGER.isLoggable(Level.FINE)) {
      LOGGER.logp(Level.FINE, CNAME, "connectCall", //$NON-NLS-1$
          new StringBuffer().append("callId=").append(callId) //$NON-NLS-1$
              .append(" options=").append(options).toString()); //$NON-NLS-1$
    }

    Properties props = options.getProperties();
    if (props != null) {
      // The config limits are copied into the options before the base provider connects, because
      // the base provider reads them from the options.
      addConfigOptions(props, false);
    }

    super.connectCall(callId, options);
    // The CallId is mapped only after the base call succeeded, so a failed connect leaves no
    // entry.
    callIds.put(callId.getId(), callId);
  }

  /**
   * Override to capture the CallId to be used for map lookups when connecting to the given call identifier.
   * 
   * @see #getCallId(String)
   * @see #acceptIncomingCall(String)
   */
  @Override
  public CallId connectIncomingCall(String providerSpecificCallId, CallOptions options) throws TelephonyServiceException {
    if (LOGGER.isLoggable(Level.FINE)) {
      LOGGER.logp(Level.FINE, CNAME, "connectIncomingCall", //$NON-NLS-1$           
          new StringBuffer().append("callId=").append(providerSpecificCallId) //$NON-NLS-1$
              .append(" options=").append(options).toString()); //$NON-NLS-1$
    }

    Properties props = options.getProperties();
    addConfigOptions(props, false);

    CallId callId = super.connectIncomingCall(providerSpecificCallId, options);
    callIds.put(providerSpecificCallId, callId);
    return callId;
  }

  /**
   * Override to handle tear down.
   */
  @Override
  public void endCall(CallId callId) throws TelephonyServiceException {
    String placeId = callId.getId();
    // The status is reset before the validity check, so it is cleared even for an unknown call.
    ServiceUtil.setStatus(false);
    if (isValid(placeId)) {
      if (LOGGER.isLoggable(Level.FINE)) {
        LOGGER.logp(Level.FINE, CNAME, "endCall", new StringBuilder("callId=").append(callId.getId()).toString()); //$NON-NLS-1$ //$NON-NLS-2$
      }

      try {
        super.endCall(callId);
      } catch (Throwable t) {
        LOGGER.logp(Level.SEVERE, CNAME, "endCall", t.getMessage(), t); //$NON-NLS-1$
      } finally {
        // The mappings are removed in finally so that a failing base endCall still leaves no stale
        // entry.
        callIds.remove(placeId);
        callProperties.remove(placeId);
      }

      //Always perform the stack call the SIP as the SIP SP may have the call when it's not indicated in TCSPI 
      try {
        SIPSoftphoneServiceProvider spp = getSIPSoftphoneServiceProvider();
        CallId sipCallId = spp.getCallId(callId.getConnectionId());
        spp.endCall(sipCallId);
      } catch (Throwable t) {
        LOGGER.logp(Level.FINE, CNAME, "endCall", t.getMessage(), t); //$NON-NLS-1$
      }

    }
  }

  /**
   * Override to handle tear down.
   */
  @Override
  public void leaveCall(CallId callId) throws TelephonyServiceException {
    String placeId = callId.getId();
    if (isValid(placeId)) {
      if (LOGGER.isLoggable(Level.FINE)) {
        LOGGER.logp(Level.FINE, CNAME, "leaveCall", new StringBuilder("callId=").append(callId.getId()).toString()); //$NON-NLS-1$ //$NON-NLS-2$
      }

      try {
        super.leaveCall(callId);
      } catch (Throwable t) {
        LOGGER.logp(Level.SEVERE, CNAME, "leaveCall", t.getMessage(), t); //$NON-NLS-1$
      } finally {
        callIds.remove(placeId);
        callProperties.remove(placeId);
      }

      //Always perform the stack call the SIP as the SIP SP may have the call when it's not indicated in TCSPI 
      try {
        SIPSoftphoneServiceProvider spp = getSIPSoftphoneServiceProvider();
        CallId sipCallId = spp.getCallId(callId.getConnectionId());
        spp.leaveCall(sipCallId);
      } catch (Throwable t) {
        LOGGER.logp(Level.FINE, CNAME, "leaveCall", t.getMessage(), t); //$NON-NLS-1$
      }

    }
  }

  /**
   * Override to cache the call identifier and the call properties of the started call.
   * 
   * @see #getCallId(String)
   */
  @Override
  public CallId startCall(List initialAddresses, CallOptions options) throws TelephonyServiceException {
    Properties props = options.getProperties();
    if (LOGGER.isLoggable(Level.FINE)) {
      Properties config = getConfig(props);
      LOGGER.logp(Level.FINE, CNAME, "startCall", //$NON-NLS-1$
          new StringBuffer().append("props=").append(props) //
              .append(" config=").append(LoggingUtil.getPropertiesAsString(config)) //$NON-NLS-1$
              .append(" initialAddresses=").append(initialAddresses) //$NON-NLS-1$
              .append(" options=").append(options) //$NON-NLS-1$
              .append(" callIds=").append(this.callIds).toString()); //$NON-NLS-1$
    }

    // A new call also gets an EncryptionKey built from the community's crypto preferences.
    addConfigOptions(props, true);

    CallId callId = super.startCall(initialAddresses, options);
    callIds.put(callId.getId(), callId);

    //cache the call properties and notify waiting threads
    synchronized (callProperties) {
      callProperties.put(callId.getId(), props);
      callProperties.notifyAll();
    }

    if (isSIPTrunkCall(callId)) {
      ServiceUtil.setStatus(true);
      addListener(new PassCodeListener(callId.getId(), options));
    }
    return callId;
  }

  /**
   * Override to handle mute/unmute notifications and operations for the local participant.
   */
  @Override
  public void muteParticipant(CallId callId, String participantId) throws TelephonyServiceException {
    super.muteParticipant(callId, participantId);

    // Only a local participant's mute reaches the SIP media. Remote mutes are left to the base
    // provider.
    if (isLocalParticipant(participantId)) {
      SIPSoftphoneServiceProvider spp = getSIPSoftphoneServiceProvider();
      CallId sipCallId = spp.getCallId(callId.getConnectionId());
      spp.muteParticipant(sipCallId, participantId);
    }
  }

  /**
   * Override to handle mute/unmute notifications and operations for the local participant.
   */
  @Override
  public void unmuteParticipant(CallId callId, String participantId) throws TelephonyServiceException {
    super.unmuteParticipant(callId, participantId);

    if (isLocalParticipant(participantId)) {
      SIPSoftphoneServiceProvider spp = getSIPSoftphoneServiceProvider();
      CallId sipCallId = spp.getCallId(callId.getConnectionId());
      spp.unmuteParticipant(sipCallId, participantId);
    }
  }

  /**
   * Delegate the start recording operation to the SIP service provider if it has the call.
   */
  public void startRecording(CallId callId, CallRecordingOptions options) throws TelephonyServiceException {
    if (LOGGER.isLoggable(Level.FINE)) {
      LOGGER.logp(Level.FINE, CNAME, "startRecording", new StringBuilder("callId=").append(callId.getId()).append(" options=").append(options).toString()); //$NON-NLS-1$ //$NON-NLS-2$
    }
    SIPSoftphoneServiceProvider spp = getSIPSoftphoneServiceProvider();
    CallId sipCallId = spp.getCallId(callId.getConnectionId());
    if (sipCallId != null) {
      spp.startRecording(sipCallId, options);
    } else {
      // Recording needs the SIP call. Without one the call id is rejected as an invalid parameter.
      throw new InvalidParameterException(Errors.invalid_parameter);
    }
  }

  /**
   * Delegate the stop recording operation to the SIP service provider if it has the call.
   */
  public void stopRecording(CallId callId) throws TelephonyServiceException {
    if (LOGGER.isLoggable(Level.FINE)) {
      LOGGER.logp(Level.FINE, CNAME, "stopRecording", new StringBuilder("callId=").append(callId.getId()).toString()); //$NON-NLS-1$ //$NON-NLS-2$
    }
    SIPSoftphoneServiceProvider spp = getSIPSoftphoneServiceProvider();
    CallId sipCallId = spp.getCallId(callId.getConnectionId());
    if (sipCallId != null) {
      spp.stopRecording(sipCallId);
    } else {
      throw new InvalidParameterException(Errors.invalid_parameter);
    }
  }

  /**
   * Override to report the service as available when an internal service is configured and the SIP service is available.
   */
  @Override
  public boolean isServiceAvailable() {
    boolean isAvailable = super.isServiceAvailable();
    if (!isAvailable) {
      // Internal configs alone are not enough; the SIP provider must also be available.
      isAvailable = getInternalServiceConfigs().size() > 0 && getSIPSoftphoneServiceProvider().isServiceAvailable();
    }

    return isAvailable;
  }

  /**
   * Override to trace provider property requests.
   */
  @Override
  public void requestProviderProperties(String communityId) {
    if (LOGGER.isLoggable(Level.FINE)) {
      LOGGER.logp(Level.FINE, CNAME, "requestProviderProperties", new StringBuilder("communityId=").append(communityId).toString());
    }

    super.requestProviderProperties(communityId);
  }

  /**
   * Override to support the endpoint address and service provider resolution commands.
   */
  @Override
  public Object executeCommand(String commandId, Object options, CallId callId, String participantId) throws TelephonyServiceException {
    if (LOGGER.isLoggable(Level.FINE)) {
      StringBuffer sb = new StringBuffer();
      sb.append("commandId=").append(commandId);
      sb.append(" options=");
      if (options == null || !(options instanceof Object[])) {
        sb.append(options);
      } else {
        Object[] objects = (Object[])options;
        sb.append(Arrays.toString(objects));
      }
      sb.append(" callId=");
      if (callId != null) {
        sb.append(callId.getId());
      }
      sb.append(" participantId=").append(participantId);
      LOGGER.logp(Level.FINE, CNAME, "executeCommand", sb.toString());
    }

    Object rc = null;

    // Options must be an array. An EndpointDescriptor and a CallOptions can appear in any order,
    // and if there are several the last of each wins.
    if (commandId != null && commandId.equals("resolveEndpointAddress") && options != null && options.getClass().isArray()) {

      //retrieve endpoint descriptor and call options from options array.
      EndpointDescriptor endpointDescriptor = null;
      Properties props = null;
      Object[] array = (Object[])options;

      for (int i = 0; i < array.length; i++) {
        Object object = array[i];
        if (object instanceof EndpointDescriptor) {
          endpointDescriptor = (EndpointDescriptor)object;
        } else if (object instanceof CallOptions) {
          CallOptions callOptions = (CallOptions)object;
          props = getConfig(callOptions.getProperties());
        }
      }

      //test if props was initialized based on a call options instance
      if (props == null && callId != null) {
        props = getConfig(callId);
      }

      //test if an address mapping is required
      if (endpointDescriptor != null && endpointDescriptor.isComputer() && props != null) {

        //test if endpoint is from external service provider before getting cached internal service config
        if (!props.containsKey("sip.user.name")) {
          String communityId = getCommunityId(props);
          String serviceKey = getServiceKey(communityId, props.getProperty("ServiceProviderId", "")); //$NON-NLS-1$    
          props = getInternalServiceConfigs().containsKey(serviceKey) ? (Properties)getInternalServiceConfigs().get(serviceKey) : props;
        }

        //map the address and return the value
        String sipUserName = props.getProperty("sip.user.name");
        // A value is returned only when the registered SIP user differs from the descriptor's
        // address. null means no mapping is needed.
        if (sipUserName != null && !sipUserName.equals(endpointDescriptor.getAddressUri())) {
          rc = sipUserName;
        }
      }
    }

    //handle resolveCallServiceProviderProperties command
    else if (commandId != null && commandId.equals("resolveCallServiceProviderProperties") && options != null && options.getClass().isArray()) {
      Object[] array = (Object[])options;
      // This expects exactly [serviceProviderId, communityId]. Any other length returns null.
      if (array.length == 2) {
        String serviceProviderId = array[0].toString();
        String communityId = array[1].toString();
        rc = getConfig(serviceProviderId, communityId);
      }
    }

    //handle resolveCallServiceProviderCapability command
    else if (commandId != null && commandId.equals("resolveCallServiceProviderCapability") && options != null && options.getClass().isArray()) {

      Object[] array = (Object[])options;
      if (array.length == 3) {
        String serviceProviderId = array[0].toString();
        String communityId = array[1].toString();
        String capability = array[2].toString();
        Properties tcspiProps = getConfig(serviceProviderId, communityId);
        if (tcspiProps != null) {
          // The capability is checked globally, not for this provider. The provider config only
          // has to exist.
          rc = isCapabilitySupported(capability);
        }
      }
    }

    //test if super can satisfy this request
    else {
      rc = super.executeCommand(commandId, options, callId, participantId);
    }

    return rc;
  }

  @Override
  public void pauseCall(CallId callId) throws TelephonyServiceException {
    if (isValid(callId.getId()) == true) {
      if (LOGGER.isLoggable(Level.FINE)) {
        LOGGER.logp(Level.FINE, CNAME, "pauseCall", new StringBuilder("callId=").append(callId.getId()).toString()); //$NON-NLS-1$ //$NON-NLS-2$
      }
      try {
        //do the TCSPI Service Provider operation first
        super.pauseCall(callId);
      } catch (Throwable t) {
        LOGGER.logp(Level.SEVERE, CNAME, "pauseCall", t.getMessage(), t); //$NON-NLS-1$
      }
      try {
        if (isSIPEnabled(callId)) {
          SIPSoftphoneServiceProvider spp = getSIPSoftphoneServiceProvider();
          CallId sipCallId = spp.getCallId(callId.getConnectionId());
          spp.pauseCall(sipCallId);
        }
      } catch (Throwable t) {
        LOGGER.logp(Level.FINE, CNAME, "pauseCall", t.getMessage(), t); //$NON-NLS-1$
      }
    }
  }

  @Override
  public void resumeCall(CallId callId) throws TelephonyServiceException {
    if (isValid(callId.getId()) == true) {
      if (LOGGER.isLoggable(Level.FINE)) {
        LOGGER.logp(Level.FINE, CNAME, "resumeCall", new StringBuilder("callId=").append(callId.getId()).toString()); //$NON-NLS-1$ //$NON-NLS-2$
      }
      try {
        //do the TCSPI Service Provider operation first
        super.resumeCall(callId);
      } catch (Throwable t) {
        LOGGER.logp(Level.SEVERE, CNAME, "resumeCall", t.getMessage(), t); //$NON-NLS-1$
      }
      try {
        if (isSIPEnabled(callId)) {
          SIPSoftphoneServiceProvider spp = getSIPSoftphoneServiceProvider();
          CallId sipCallId = spp.getCallId(callId.getConnectionId());
          spp.resumeCall(sipCallId);
        }
      } catch (Throwable t) {
        LOGGER.logp(Level.FINE, CNAME, "resumeCall", t.getMessage(), t); //$NON-NLS-1$
      }
    }
  }

  public void sendDtmfDigits(CallId callId, String digits) throws TelephonyServiceException {
    if (isValid(callId.getId()) == true) {
      if (LOGGER.isLoggable(Level.FINE)) {
        LOGGER.logp(Level.FINE, CNAME, "sendDtmfDigits", new StringBuilder("callId=").append(callId.getId()).toString()); //$NON-NLS-1$ //$NON-NLS-2$
      }
      try {
        if (isSIPEnabled(callId)) {
          SIPSoftphoneServiceProvider spp = getSIPSoftphoneServiceProvider();
          CallId sipCallId = spp.getCallId(callId.getConnectionId());
          spp.sendDtmfDigits(sipCallId, digits);
        }
      } catch (Throwable t) {
        LOGGER.logp(Level.FINE, CNAME, "sendDtmfDigits", t.getMessage(), t); //$NON-NLS-1$
      }
    }
  }

  public void sendDtmfEvent(CallId callId, int eventCode) throws TelephonyServiceException {
    if (isValid(callId.getId()) == true) {
      if (LOGGER.isLoggable(Level.FINE)) {
        LOGGER.logp(Level.FINE, CNAME, "sendDtmfEvent", new StringBuilder("callId=").append(callId.getId()).toString()); //$NON-NLS-1$ //$NON-NLS-2$
      }
      try {
        if (isSIPEnabled(callId)) {
          SIPSoftphoneServiceProvider spp = getSIPSoftphoneServiceProvider();
          CallId sipCallId = spp.getCallId(callId.getConnectionId());
          spp.sendDtmfEvent(sipCallId, eventCode);
        }
      } catch (Throwable t) {
        LOGGER.logp(Level.FINE, CNAME, "sendDtmfEvent", t.getMessage(), t); //$NON-NLS-1$
      }
    }
  }

  /**
   * Override to trace rejected incoming calls.
   */
  @Override
  public void rejectIncomingCall(String providerSpecificCallId) {
    if (LOGGER.isLoggable(Level.FINE)) {
      LOGGER.logp(Level.FINE, CNAME, "rejectIncomingCall", //$NON-NLS-1$
          new StringBuffer().append("callId=").append(providerSpecificCallId).toString()); //$NON-NLS-1$
    }

    super.rejectIncomingCall(providerSpecificCallId);
  }

  // --------------------------------------------------------------------------------
  // Client-to-client audio/video/multiparty telephony integration methods
  // --------------------------------------------------------------------------------

  /**
   * Always reject conference call invitations.
   */
  public void conferenceCallIncoming(CallInvite invitation) {
    invitation.reject();
    String displayName = PeopleUtil.getLocalPerson(invitation.getCommunityId()).toString();

    String errorMsg = NLS.bind(Messages.declined_the_invitation, displayName); //$NON-NLS-1$
    LOGGER.logp(Level.WARNING, CNAME, "conferenceCallIncoming", errorMsg);

    if (LOGGER.isLoggable(Level.FINE)) {
      StringBuffer sb = new StringBuffer();
      sb.append("rejecting conference call placeId=").append(invitation.getPlaceId());
      sb.append(" communityId=").append(invitation.getCommunityId());
      sb.append(" owner=").append(invitation.getCallOwner());
      sb.append(" inviter=").append(invitation.getInviter());
      sb.append(" invitation message=").append(invitation.getInvitationMessage());
      sb.append(" localPerson=").append(displayName);

      LOGGER.logp(Level.FINE, CNAME, "conferenceCallIncoming", sb.toString());
    }
  }

  /**
   * Override to handle telephony invitations only for known service providers and to cache the call properties
   * of accepted invitations.
   */
  @Override
  public TelephonyInvite telephonyInviteIncoming(String communityId, String contactId, String displayName, String placeId, String message, int numInvitees, String productRelease,
      int mediaFlag, String meetingRoomId, String serviceProviderId, String moderatorId, String encryptionKey) {

    TelephonyInvite invitation = null;

    String serviceKey = getServiceKey(communityId, serviceProviderId);
    // An invitation is accepted for handling when it has no provider id and is not an STI message,
    // or when the provider is internal or has a cached external config. Otherwise null is returned
    // and no response is sent.
    if (serviceProviderId == null && !isSutMessage(message) || (serviceProviderId != null && (isInternalServiceProviderId(serviceProviderId) || getExternalServiceConfigs().containsKey(serviceKey)))) {
      invitation = super.telephonyInviteIncoming(communityId, contactId, displayName, placeId, message, numInvitees, productRelease, mediaFlag, meetingRoomId, serviceProviderId, moderatorId,
          encryptionKey);
    }

    // Status 1 is treated as accepted. Its properties are cached under the place id for the alert
    // that follows.
    if (invitation != null && invitation.getStatus() == 1) {
      //cache the properties associated with the incoming call on ACCEPT.
      Properties props = getCallProperties(communityId, contactId, displayName, placeId, message, numInvitees, productRelease, mediaFlag, meetingRoomId, serviceProviderId, moderatorId,
          encryptionKey);

      //place id will be used as the lookup to connect the call.
      synchronized (callProperties) {
        callProperties.put(placeId, props);
        callProperties.notifyAll();
      }
    } else if (invitation != null) {
      try {
        //cleanup state if the invitation was not accepted
        CallId callId = getCallId(placeId);
        if (callId != null) {
          callIds.remove(callId.getId());
        }

      } catch (TelephonyServiceException e) {
        LOGGER.logp(Level.FINEST, CNAME, "telephonyInviteIncoming", e.getMessage(), e);
      }
      sendTelephonyInvitationResponse(placeId, invitation.getStatus());
    }

    if (LOGGER.isLoggable(Level.FINE)) {
      LOGGER.logp(Level.FINE, CNAME, "telephonyInviteIncoming", new StringBuilder() //
          .append("communityId=").append(communityId) //
          .append(" contactId=").append(contactId) //
          .append(" callerName=").append(displayName) //
          .append(" placeId=").append(placeId) //
          .append(" message=").append(message) //
          .append(" numInvitees=").append(numInvitees) //
          .append(" productRelease=").append(productRelease) //
          .append(" mediaFlag=").append(mediaFlag) //
          .append(" meetingRoomId=").append(meetingRoomId) //
          .append(" serviceProviderId=").append(serviceProviderId) //
          .append(" moderatorId=").append(moderatorId) //
          .append(" encryptionKey=").append(encryptionKey != null ? "****" : null) //
          .append(" telephonyInvite=").append(invitation) //
          .append(" callIds=").append(callIds) //
          .toString());
    }
    return invitation;
  }

  /**
   * Override to trace events and proxy call state changes to the SIP service provider.
   */
  @Override
  protected void dispatchEvent(CallEvent event) {

    String callId = event.getCallId();
    String eventType = event.getEventType();
    String participantId = event.getParticipantId();

    //By default always dispatch
    boolean dispatch = true;

    if (LOGGER.isLoggable(Level.FINE)) {
      boolean trace = true;

      // Talking events are frequent, so they are traced only at FINEST.
      if ("participantBeginTalking".equals(eventType) || "participantEndTalking".equals(eventType)) {
        trace = LOGGER.isLoggable(Level.FINEST);
      }

      if (trace) {
        StringBuffer sb = new StringBuffer();
        sb.append("callId=").append(callId);
        sb.append(" eventType=").append(eventType);

        try {
          if (event instanceof ServiceEvent) {
            ServiceEvent serviceEvent = (ServiceEvent)event;
            sb.append(" providerId=");
            sb.append(serviceEvent.getProviderId());
            sb.append(" serviceType=").append(serviceEvent.getServiceType());
            sb.append(" communityHost=").append(CommunityUtil.getCommunityHost(serviceEvent.getCommunityId()));
            sb.append(" communityId=").append(serviceEvent.getCommunityId());
          }

          else if (event instanceof ProviderPropertiesEvent) {
            Properties props = ((ProviderPropertiesEvent)event).getProperties();
            sb.append(" providerId=");
            sb.append(props.getProperty("ServiceProviderId"));
            sb.append(" props=").append(LoggingUtil.getPropertiesAsString(props));
          }

          else {
            sb.append(" participantId=").append(participantId);
            CallId providerSpecificCallId = getCallId(callId);

            if (providerSpecificCallId != null) {
              sb.append(" providerId=");
              sb.append(getServiceProviderId(providerSpecificCallId));
            }
          }
        } catch (Throwable t) {
          LOGGER.logp(Level.FINEST, CNAME, "dispatchEvent", t.getMessage(), t);
        }

        sb.append(" reason=").append(event.getReason());
        sb.append(" details=").append(event.getDetails());
        sb.append(" providerData=").append((Object) event.getProviderData());

        LOGGER.logp(Level.FINE, CNAME, "dispatchEvent", sb.toString());
      }
    }

    //send to listeners
    if (dispatch) {
      // Listeners get the event before the cleanup and proxying below, so they see the termination
      // before the mappings are removed.
      super.dispatchEvent(event);
    }

    try {
      CallId callIdObject = getCallId(callId);

      if (callIdObject != null) {
        // Termination and any service error that is not informational start an asynchronous
        // cleanup instead of proxying the event.
        if ("callTerminated".equals(eventType) || (event instanceof ServiceErrorEvent && !((ServiceErrorEvent)event).getSeverity().equals("info"))) {
          cleanupCall(callIdObject);
        } else {
          //view call from SIP's perspective
          SIPSoftphoneServiceProvider spp = getSIPSoftphoneServiceProvider();
          CallId sipCallId = spp.getCallId(callIdObject.getConnectionId());

          if ("providerVideoLayoutChange".equals(eventType)) {
            VideoEvent videoEvent = (VideoEvent)event;
            spp.setVideoLayout(sipCallId, videoEvent.getVideoLayouts().toArray());
          }

          //proxy participant property changes to the SIP call
          else if ("participantPropertyChange".equals(eventType)) {
            PropertyChangeEvent pce = (PropertyChangeEvent)event;
            proxyParticipantProperty(callIdObject, sipCallId, participantId, pce.getPropertyName(), pce.getPropertyValue());
          }

          // proxy moderator mute changes to the SIP call
          else if ("participantMutedByModerator".equals(eventType)) {
            proxyParticipantProperty(callIdObject, sipCallId, participantId, "com.ibm.telephony.conferencing.property.Silenced", "com.ibm.telephony.conferencing.property.Muted.Silenced");
          } else if ("participantVideoMutedByModerator".equals(eventType)) {
            proxyParticipantProperty(callIdObject, sipCallId, participantId, "com.ibm.telephony.conferencing.property.SilencedVideo", "com.ibm.telephony.conferencing.property.Muted.Silenced");
          } else if ("participantUnmutedByModerator".equals(eventType)) {
            proxyParticipantProperty(callIdObject, sipCallId, participantId, "com.ibm.telephony.conferencing.property.Silenced", "com.ibm.telephony.conferencing.property.Muted.Unsilenced");
          } else if ("participantVideoUnmutedByModerator".equals(eventType)) {
            proxyParticipantProperty(callIdObject, sipCallId, participantId, "com.ibm.telephony.conferencing.property.SilencedVideo", "com.ibm.telephony.conferencing.property.Muted.Unsilenced");
          } else if ("participantDisconnected".equals(eventType)) {
            // A remote participant disconnecting may leave the call empty. shouldEndCall decides
            // this in the cleanup job.
            if (sipCallId != null && !isLocalParticipant(participantId)) {
              cleanupCall(callIdObject);
            }
          } else if ("callReady".equals(eventType)) {
            // When the call is ready, all known participant properties are pushed to the SIP call
            // at once.
            proxyProperties(callIdObject);
          }
        }
      }
    } catch (Throwable t) {
      LOGGER.logp(Level.FINEST, CNAME, "dispatchEvent", t.getMessage(), t);
    }
  }

  /**
   * Override to handle processing fields associated with providerProperties.
   */
  @Override
  public void setProviderProperties(String communityId, String serviceProviderId, Properties providerProperties) {

    //get config associated with provider properties and update dialable/address fields
    String serviceKey = getServiceKey(communityId, serviceProviderId);
    Properties config = (Properties)getInternalServiceConfigs().get(serviceKey);
    if (config != null) {

      if (LOGGER.isLoggable(Level.FINE)) {
        StringBuffer sb = new StringBuffer();
        sb.append("communityId=").append(communityId);
        sb.append(" serviceProviderId=").append(serviceProviderId);
        sb.append(" providerProperties=").append(LoggingUtil.getPropertiesAsString(providerProperties));
        sb.append(" props=").append(LoggingUtil.getPropertiesAsString(config));

        LOGGER.logp(Level.FINE, CNAME, "setProviderProperties", sb.toString());
      }

      // restore these fields from the cached config
      String[] revertStringFields = {"TelephoneConferenceEnabled", "ComputerEndpointAddressUri"};

      for (int i = 0; i < revertStringFields.length; i++) {
        final String propertyName = revertStringFields[i];
        String oldValue = providerProperties.getProperty(propertyName);
        String newValue = config.getProperty(propertyName);

        // The cached values of these fields override the incoming provider properties, so fields
        // set locally are not overwritten.
        if (newValue != null && !newValue.equals(oldValue)) {
          providerProperties.setProperty(propertyName, newValue);
        }
      }

    }

    //if serviceProviderId is an internal service provider
    if (isInternalServiceProviderId(serviceProviderId)) {
      // For internal providers, bindings removal is on for media server versions up to 852.
      providerProperties.setProperty("sip.register.remove.bindings",
          String.valueOf(Util.getMediaServerVersion(providerProperties) <= 852));
    }

    //now dispatch against super to cache the service configuration and send associated event to client
    super.setProviderProperties(communityId, serviceProviderId, providerProperties);
  }

  /**
   * Override to handle logged-out community.
   */
  @Override
  protected void markServiceAvailability(String communityId, boolean isAvailable) {
    if (LOGGER.isLoggable(Level.FINE)) {
      LOGGER.logp(Level.FINE, CNAME, "markServiceAvailability",
          new StringBuffer().append("communityId=").append(communityId) //$NON-NLS-1$
              .append(" available=").append(isAvailable).toString()); //$NON-NLS-1$
    }

    if (!isAvailable) {
      //centrally handle tear down of calls initiated using the provider associated with this community.
      Object[] callIdsArray = callIds.keySet().toArray();
      for (int i = 0; i < callIdsArray.length; i++) {
        CallId callId = callIds.get(callIdsArray[i]);

        try {
          if (callId != null) {
            Call call = getCall(callId);
            // A call is left here only when its community is logged out, the community matches,
            // and it is not a SIP conference. SIP conferences are handled in
            // markSipServiceAvailability.
            if (call != null && isCommunityLoggedOut(call.getCommunityId())) {
              // leave non-SIP conference calls of this community
              if (!call.isSIPConference() && communityId.equals(call.getCommunityId())) {
                leaveCall(callId);
              }
            }
          }
        } catch (TelephonyServiceException e) {
          LOGGER.logp(Level.FINE, CNAME, "markServiceAvailability", e.getMessage(), e);
        }
      }
    }

    super.markServiceAvailability(communityId, isAvailable);
  }

  /**
   * Override to handle serviceConfig parameter.
   */
  @Override
  protected void markServiceAvailability(String communityId, boolean available, Properties serviceConfig) {
    if (LOGGER.isLoggable(Level.FINE)) {
      LOGGER.logp(Level.FINE, CNAME, "markServiceAvailability", new StringBuffer().append("communityId=").append(communityId) //
          .append(" serviceProviderId=").append(serviceConfig.getProperty("ServiceProviderId", "")) //
          .append(" serviceConfig=").append(LoggingUtil.getPropertiesAsString(serviceConfig)) //
          .append(" available=").append(available).toString());
    }

    super.markServiceAvailability(communityId, available, serviceConfig);

    // The single config is wrapped so that the shared state-change logic can handle it.
    List serviceConfigs = Arrays.asList(new Properties[] { serviceConfig});
    processServiceStateChange(serviceConfigs, available, communityId);
  }

  /**
   * Override to handle logged-out community.
   */
  @Override
  protected void markSipServiceAvailability(String communityId, boolean isAvailable) {
    if (LOGGER.isLoggable(Level.FINE)) {
      LOGGER.logp(Level.FINE, CNAME, "markSipServiceAvailability",
          new StringBuilder("communityId=").append(communityId).append(" available=").append(isAvailable).toString()); //$NON-NLS-1$ //$NON-NLS-2$
    }

    super.markSipServiceAvailability(communityId, isAvailable);

    if (!isAvailable) {
      //centrally handle tear down of calls initiated using the provider associated with this community.
      Object[] callIdsArray = callIds.keySet().toArray();
      for (int i = 0; i < callIdsArray.length; i++) {
        CallId callId = callIds.get(callIdsArray[i]);

        try {
          if (callId != null) {
            Call call = getCall(callId);
            if (call != null && call.isSIPConference() && communityId.equals(call.getCommunityId())) {
              leaveCall(callId);
            }
          }
        } catch (TelephonyServiceException e) {
          LOGGER.logp(Level.FINE, CNAME, "markSipServiceAvailability", e.toString(), e);
        }
      }
    } else {
      //refresh the provider properties when the service becomes available
      requestProviderProperties(communityId);
    }

    // With null configs every cached internal config of the community is processed.
    processServiceStateChange(null, isAvailable, communityId);

  }

  @Override
  protected void handlePolicyChanged(String communityId, Object key, final Object value) {
    if (LOGGER.isLoggable(Level.FINE)) {
      String comIdHost = CommunityUtil.getCommunityHost(communityId);
      LOGGER.logp(Level.FINE, CNAME, "handlePolicyChanged", new StringBuffer() //
          .append("communityHost=").append(comIdHost) //
          .append(" communityId=").append(communityId) //
          .append(" policyKey=").append(key) //
          .append(" policyValue=").append(value).toString()); //
    }

    super.handlePolicyChanged(communityId, key, value);

    try {
      if (("av.avCapAvailableThroughSMS".equals(key) || "av.allowSIPTrunking".equals(key)) && value != null
          && (value instanceof Boolean || value instanceof Integer)) {

        // The policy value may be a Boolean or an Integer. An Integer counts as enabled when
        // greater than 0, so 0 or -1 disable it.
        boolean isEnabled = (value instanceof Boolean) ? ((Boolean)value).booleanValue() : ((Integer)value).intValue() > 0;

        List allConfigs = new ArrayList();
        allConfigs.addAll(getInternalServiceConfigs().values());
        for (int i = 0; i < allConfigs.size(); i++) {

          final Properties config = (Properties)allConfigs.get(i);
          final Object policyCommunityId = config.get("communityId");
          // A config without communityId makes equals throw on null. The outer catch logs it and
          // the remaining configs are skipped.
          if (policyCommunityId.equals(communityId)) {
            if ("av.avCapAvailableThroughSMS".equals(key)) {
              processAVStateChange(isEnabled, communityId, config);
            } else if ("av.allowSIPTrunking".equals(key)) {
              processSIPTrunkingStateChange(isEnabled, communityId, config);
            }
          }
        }
      }
    } catch (Throwable t) {
      LOGGER.logp(Level.FINE, CNAME, "handlePolicyChanged", t.toString(), t);
    }
  }

  /**
   * Update service availability and capabilities for the given set of service configurations. When the null is passed for the service configurations, this method lookup the cached service
   * configurations by community id and set the availability and capabilities based on the availability given for this community id.
   * 
   * @param configs
   * @param enabled
   * @param communityId
   */
  private void processServiceStateChange(List<Properties> configs, boolean enabled, String communityId) {
    if (configs == null) {
      configs = new ArrayList();
      configs.addAll(getInternalServiceConfigs().values());
    }

    if (LOGGER.isLoggable(Level.FINE)) {
      String comIdHost = CommunityUtil.getCommunityHost(communityId);
      LOGGER.logp(Level.FINE, CNAME, "processServiceStateChange", new StringBuffer() //
          .append("enabled=").append(enabled).append(" communityHost=") //
          .append(comIdHost) //
          .append(" communityId=").append(communityId) //
          .append(" configs.size=").append(configs.size()).toString());
    }

    for (int i = 0; i < configs.size(); i++) {

      final Properties config = configs.get(i);
      final Object policyCommunityId = config.get("communityId");
      if (policyCommunityId.equals(communityId)) {
        //enable AV only when the AV policy is enabled, always disable
        if (enabled && isAVEnabled(communityId) || (!enabled)) {
          processAVStateChange(enabled, communityId, config);
        }

        //enable SIP trunking only when the SIP trunking policy is enabled, always disable
        if (enabled && isSIPTrunkingEnabled(communityId) || (!enabled)) {
          processSIPTrunkingStateChange(enabled, communityId, config);
        }
      }
    }

  }

  /**
   * Change the availability and capabilities for audio and video
   * 
   * @param enabled
   * @param communityId
   * @param config
   */
  private void processAVStateChange(boolean enabled, String communityId, Properties config) {
    if (LOGGER.isLoggable(Level.FINE)) {
      String comIdHost = CommunityUtil.getCommunityHost(communityId);
      LOGGER.logp(Level.FINE, CNAME, "processAVStateChange", new StringBuffer() //
          .append("enabled=").append(enabled) //
          .append(" communityHost=").append(comIdHost) //
          .append(" communityId=").append(communityId) //
          .append(" config=").append(LoggingUtil.getPropertiesAsString(config)).toString());
    }
    try {

      //test if config is associated with a sip endpoint in the given community.
      if (isSIPConfig(communityId, config)) {
        //add required proxy address
        TelephonyCoreUtil.addProxyAddress(communityId, config.getProperty("sip.proxy.address", ""));

        //SIP user name must be the computer endpoint address
        config.setProperty("sip.user.name", TelephonyCoreUtil.createComputerAddressUri(communityId));

        //add community id for SP and event dispatch
        config.setProperty("community.id", communityId);

        if (enabled) {
          //now register
          getSIPSoftphoneServiceProvider().register(config);
        } else {
          //un-register
          getSIPSoftphoneServiceProvider().unregister(config);
        }
      }
    } catch (Throwable t) {
      LOGGER.logp(Level.SEVERE, CNAME, "processAVStateChange", NLS.bind(LogMessages.warn_problem_softphone_configuration, t.toString()), t);

      if (enabled) {
        //reset 
        String avMsg = Messages.audio_video;
        String fixedAVMsg = Messages.computer_audio_video;
        // An empty or missing exception message falls back to toString so that the detailed error
        // text is never blank.
        String avErrMsg = t.getMessage() == null || t.getMessage().equals("") ? t.toString() : t.getMessage();
        String messageText = t instanceof TelephonyRuntimeException ? t.getMessage() : NLS.bind(com.ibm.collaboration.realtime.telephony.softphone.strings.Errors.unable_initialize_softphone, new Object[] { fixedAVMsg, avMsg, avMsg, ""});
        String reasonText = t instanceof TelephonyRuntimeException ? t.getMessage() : NLS.bind(com.ibm.collaboration.realtime.telephony.softphone.strings.Errors.unable_initialize_softphone, new Object[] { fixedAVMsg, avMsg, avMsg, avErrMsg});
        sendServiceErrorEvent(messageText, messageText, reasonText);
      }
    }

  }

  /**
   * Change the availability and capabilities for SIP Trunking
   * 
   * @param enabled
   * @param communityId
   * @param config
   */
  private void processSIPTrunkingStateChange(boolean enabled, String communityId, Properties config) {
    if (LOGGER.isLoggable(Level.FINE)) {
      String comIdHost = CommunityUtil.getCommunityHost(communityId);
      LOGGER.logp(Level.FINE, CNAME, "processSIPTrunkingStateChange", new StringBuffer() //
          .append("enabled=").append(enabled) //
          .append(" communityHost=").append(comIdHost) //
          .append(" communityId=").append(communityId) //
          .append(" config=").append(LoggingUtil.getPropertiesAsString(config)).toString());
    }
    try {
      String serviceProviderId = getServiceProviderId(communityId, config);
      if (isInternalServiceProviderId(serviceProviderId)) {
        boolean isProxyEnabled = Boolean.parseBoolean(config.getProperty("TelephoneConferenceEnabled", Boolean.FALSE.toString()));

        // The config's TelephoneConferenceEnabled is forced to match the policy before
        // registering, so repeating the same state is a no-op. An enable while it is already true
        // only logs.
        if (enabled && !isProxyEnabled) {
          //the proxy is disabled so force to true.
          config.setProperty("TelephoneConferenceEnabled", String.valueOf(enabled));

          Properties serviceConfig = getSIPTrunkingConfig(communityId, config);
          getSIPSoftphoneServiceProvider().register(serviceConfig);
          sendServiceAvailabilityEvent("typeTelephony", communityId, serviceProviderId, enabled);

        } else if (!enabled && isProxyEnabled) {
          //the proxy is enabled so force to false.
          config.setProperty("TelephoneConferenceEnabled", String.valueOf(enabled));

          Properties serviceConfig = getSIPTrunkingConfig(communityId, config);
          getSIPSoftphoneServiceProvider().unregister(serviceConfig);
          sendServiceAvailabilityEvent("typeTelephony", communityId, serviceProviderId, enabled);

        } else if (enabled) {
          //log an error when SIP trunking could not be added.
          LOGGER.logp(Level.SEVERE, CNAME, "processSIPTrunkingStateChange",
              NLS.bind(LogMessages.warn_problem_softphone_configuration, NLS.bind(com.ibm.collaboration.realtime.telephony.softphone.strings.Errors.unable_initialize_softphone, new Object[] { Messages.computer_as_phone,
                  Messages.computer_as_phone, Messages.computer_as_phone, ""})));
        }
      }
    } catch (Throwable t) {
      LOGGER.logp(Level.SEVERE, CNAME, "processSIPTrunkingStateChange", NLS.bind(LogMessages.warn_problem_softphone_configuration, t.toString()), t);

      if (enabled) {
        //reset.
        String avMsg = Messages.computer_as_phone;
        String fixedAVMsg = Messages.computer_as_phone;
        String avErrMsg = t.getMessage() == null || t.getMessage().equals("") ? t.toString() : t.getMessage();
        String messageText = t instanceof TelephonyRuntimeException ? t.getMessage() : NLS.bind(com.ibm.collaboration.realtime.telephony.softphone.strings.Errors.unable_initialize_softphone, new Object[] { fixedAVMsg, avMsg, avMsg, ""});
        String reasonText = t instanceof TelephonyRuntimeException ? t.getMessage() : NLS.bind(com.ibm.collaboration.realtime.telephony.softphone.strings.Errors.unable_initialize_softphone, new Object[] { fixedAVMsg, avMsg, avMsg, avErrMsg});
        sendServiceErrorEvent(messageText, messageText, reasonText);
      }
    }

  }

  /**
   * Create the SIP trunking configuration.
   * 
   * @param communityId
   * @param config
   * @return the SIP trunking configuration
   * @throws Exception
   */
  protected Properties getSIPTrunkingConfig(String communityId, Properties config) throws Exception {
    // A clone is used so that the trunking user name and sip.enabled do not leak into the shared
    // A/V config.
    Properties serviceConfig = (Properties)config.clone();

    //add required proxy address
    TelephonyCoreUtil.addProxyAddress(communityId, serviceConfig.getProperty("sip.proxy.address"));

    //SIP user name must be the phone number
    serviceConfig.setProperty("sip.user.name", getTelephoneAlias(PeopleUtil.getLocalPerson(communityId), true));

    //add community id for SP and event dispatch
    serviceConfig.setProperty("community.id", communityId);

    //add sip enabled property
    serviceConfig.setProperty("sip.enabled", Boolean.TRUE.toString());

    return serviceConfig;
  }

  /**
   * Override to also send the telephony invitation response.
   * 
   * @param callId
   *          Call identifier associated with the call.
   * @param inviteStatus
   *          The numeric response status code to this invitation.
   * @param addressUri
   *          The address URI associated with the response.
   */
  @Override
  protected void sendInvitationResponse(String callId, int inviteStatus, String addressUri) {
    if (LOGGER.isLoggable(Level.FINE)) {
      LOGGER.logp(Level.FINE, CNAME, "sendInvitationResponse", new StringBuffer() //
          .append("callId=").append(callId) //
          .append(" status=").append(inviteStatus) //
          .append(" addressUri=").append(addressUri) //
          .toString());
    }

    super.sendInvitationResponse(callId, inviteStatus, addressUri);
    // The base response goes out first. Then any cached telephony invitation for the same place is
    // answered over SIP.
    sendTelephonyInvitationResponse(callId, inviteStatus);
  }

  /**
   * Send a SIP response for a cached telephony invitation.
   * 
   * @param callId
   *          Call identifier associated with the call.
   * @param inviteStatus
   *          The numeric response status code to this invitation.
   * 
   * @see #sendInvitationResponse(String, int, String)
   */
  protected void sendTelephonyInvitationResponse(String callId, int inviteStatus) {
    // Removal makes the response one-shot: a second call for the same place finds nothing and
    // sends nothing.
    TelephonyInviteInfo telephonyInvitation = callInvitations.remove(callId);
    if (telephonyInvitation != null) {
      String responseText = null;
      // Only statuses 0, 2 and 3 have a SIP reply. Any other status still removes the cached
      // invitation but sends nothing.
      switch (inviteStatus) {
      case 0:
        responseText = "SIP/2.0 486 Busy Here";
        break;
      case 2:
        responseText = "SIP/2.0 408 Request Timeout";
        break;
      case 3:
        responseText = "SIP/2.0 488 Not Acceptable Here";
        break;
      }

      if (responseText != null) {
        String callUri = null;
        try {
          PersonInternal localPerson = PeopleUtil.getLocalPerson(getCommunityId(telephonyInvitation.getCommunityHosts()));
          String participantId = TelephonyCoreUtil.createTelephoneAddressUri(localPerson);
          SIPSoftphoneServiceProvider spp = getSIPSoftphoneServiceProvider();
          callUri = spp.message(telephonyInvitation.getConferenceUri(), telephonyInvitation.getConferenceUri(), participantId, responseText, "message/sipfrag");
        } catch (Throwable t) {
          LOGGER.logp(Level.FINE, CNAME, "sendTelephonyInvitationResponse", t.toString(), t);
        }

        if (LOGGER.isLoggable(Level.FINE)) {
          LOGGER.logp(Level.FINE, CNAME, "sendTelephonyInvitationResponse", new StringBuffer() //
              .append("callId=").append(callId) //
              .append(" response=").append(callUri).toString());
        }
      }
    }
  }

  /**
   * Returns true if the underlying service provider supports proxy services.
   * 
   * @param callId
   *          A valid call identifier.
   * 
   * @return True if the underlying service provider supports proxy services.
   */
  protected boolean isSIPEnabled(CallId callId) throws TelephonyServiceException {
    boolean result = false;
    Call call = getCall(callId);
    if (call != null) {
      // Internal provider calls always count as SIP enabled. External ones need
      // SIPConferenceEnabled in their cached config.
      if (isInternalServiceProviderId(call.getServiceProviderId())) {
        result = true;
      } else {
        Properties props = getConfig(callId);
        result = props != null ? Boolean.parseBoolean(props.getProperty("SIPConferenceEnabled", Boolean.FALSE.toString())) : false;
      }
    }
    return result;
  }

  /**
   * Return true if the call was via media server.
   * 
   * @param callId
   *          The call identifier to lookup and query in terms of the service provider used to initially place the call.
   * @return true if the call was via media server.
   * @throws TelephonyServiceException
   */
  protected boolean isInternalAVCall(CallId callId) throws TelephonyServiceException {
    //used for filtering A/V support
    return isInternalServiceProviderId(getRealServiceProviderId(callId));
  }

  /**
   * Return true if the call is a SIP trunk call.
   * 
   * @param callId
   *          The call identifier to lookup.
   * @return true if the call is a SIP trunk call.
   * @throws TelephonyServiceException
   */
  protected boolean isSIPTrunkCall(CallId callId) throws TelephonyServiceException {
    boolean result = false;
    Call call = getCall(callId);
    if (call != null) {
      result = call.isSIPTrunkCall();
    }
    return result;
  }

  /**
   * Returns true if this is a conference call.
   * 
   * @param callId
   *          A valid call identifier.
   * 
   * @return True if this is a conference call.
   */
  protected boolean isConferenceCall(CallId callId) throws TelephonyServiceException {
    boolean result = callId != null ? callId.isConferenceCall() : false;
    if (result == false) {
      Call call = getCall(callId);
      result = call != null ? call.isConferenceCall() : false;
    }

    return result;
  }

  /**
   * Returns true if the user is automuted.
   * 
   * @param callId
   *          A valid call identifier.
   * 
   * @return True if the user is automuted.
   * @throws TelephonyServiceException
   */
  protected boolean isAutoMuted(CallId callId) throws TelephonyServiceException {
    Call call = getCall(callId);
    if (Boolean.parseBoolean(call.getProperty("com.ibm.telephony.conferencing.property.AutoMute", Boolean.FALSE.toString()))) {
      //not moderator
      if (!call.getModeratorId().equals(call.getLocalUserId())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Return true if the config has a conference server installed, a SIP proxy address and belongs to the given community.
   * 
   * @param communityId
   * @param config
   * @return true if the config is a SIP config of the given community
   */
  protected boolean isSIPConfig(String communityId, Properties config) {
    boolean isSIPConfig = false;

    if (communityId != null && config != null) {
      boolean isProxyEnabled = Boolean.parseBoolean(config.getProperty("com.ibm.telephony.conferencing.property.ConferenceServerInstalled", Boolean.FALSE.toString()));
      String sipProxyAddress = config.getProperty("sip.proxy.address", "");
      String ownerCommunityId = config.getProperty("communityId", "");
      // A config counts as SIP only when the conference server is installed, a proxy address is
      // set, and it belongs to the community.
      isSIPConfig = isProxyEnabled && !sipProxyAddress.equals("") && ownerCommunityId.equals(communityId);
    }

    return isSIPConfig;
  }

  /**
   * Get the value of the given parameter from the providerData.
   * 
   * @param data
   * @param param
   * @return the parameter value or null
   */
  protected String getParameterFromInfo(String data, String param) {
    String value = null;
    String p = param + "=";
    int start = data.indexOf(p);
    if (start >= 0) {
      // The value starts after "param=" and ends at the first ';' or '>', else at CR, else at LF,
      // else at the end of the string. For example, "placeid=abc;x" gives "abc".
      int valueStart = start + param.length() + 1;
      int semiColon = data.indexOf(';', valueStart);
      int bracket = data.indexOf('>', valueStart);
      int valueEnd = -1;

      if (semiColon > 0) {
        if (bracket > 0) {
          if (semiColon < bracket) {
            valueEnd = semiColon;
          } else {
            valueEnd = bracket;
          }
        } else {
          valueEnd = semiColon;
        }
      } else if (bracket > 0) {
        valueEnd = bracket;
      }

      if (valueEnd < 0) {
        valueEnd = data.indexOf('\r', valueStart);
      }

      if (valueEnd < 0) {
        valueEnd = data.indexOf('\n', valueStart);
      }

      if (valueEnd > 0) {
        value = data.substring(valueStart, valueEnd);
      } else {
        value = data.substring(valueStart);
      }

      if (value != null && param.equals(PARAM_MODERATOR_ID)) {
        // An encoded '@' (%40) in the moderator id is decoded once. For example, "bob%40host"
        // becomes "bob@host".
        int index = value.indexOf("%40");
        if (index > 0) {
          value = value.substring(0, index) + "@" + value.substring(index + 3);
        }
      }
    }
    return value;
  }

  // --------------------------------------------------------------------------------
  //
  // Protected
  //
  // --------------------------------------------------------------------------------
  
  SIPSoftphoneServiceProvider getSIPSoftphoneServiceProvider() {
    return Activator.getSIPSoftphoneServiceProvider();
  }

  /**
   * Add policy specific and local properties to the given properties if required.
   * 
   * @param props
   *          Properties for a call to be placed.
   * @param newCall
   *          True for a new call
   */
  protected void addConfigOptions(Properties props, boolean newCall) {
    Properties config = getConfig(props);
    if (config != null) {
      String installedVal = config.getProperty("com.ibm.telephony.conferencing.property.ConferenceServerInstalled");
      if (installedVal != null) {
        props.setProperty("ConferenceServerInstalled", installedVal);
      }

      //used as client audio limit & conditional to show video limit
      String audioLimit = config.getProperty("MaximumAudioConferenceUsers");
      if (audioLimit != null && audioLimit.length() > 0) {
        props.setProperty("MaximumAudioConferenceUsers", audioLimit);
      }

      //used as client video limit
      String videoLimit = config.getProperty("MaximumVideoConferenceUsers");
      if (videoLimit != null && videoLimit.length() > 0) {
        props.setProperty("MaximumVideoConferenceUsers", videoLimit);
      }

      if (newCall) {
        addEncryptionKey(props, true);
      }
    } else {
      if (LOGGER.isLoggable(Level.FINE)) {
        LOGGER.logp(Level.FINE, CNAME, "addConfigOptions", //
            new StringBuilder("Did not find configuration association in ").append(props).toString());
      }
    }
  }

  /**
   * Add call encryption properties.
   * 
   * @param props
   *          Properties specified for the call.
   * @param newCall
   *          true if a new call
   */
  private void addEncryptionKey(Properties props, boolean newCall) {
    try {
      if (newCall) {
        String communityId = props.getProperty("communityId");
        Properties comprops = Preferences.getPreferences().getProperties(communityId);
        String audioCryptoSuite = comprops.getProperty("media.session.audio.crypto.suite", null);
        String videoCryptoSuite = comprops.getProperty("media.session.video.crypto.suite", null);
        // An encryption key is built only when the audio and video crypto suites match. Otherwise
        // nothing is set and only a FINE trace is written.
        String cryptoSuite = (audioCryptoSuite != null && videoCryptoSuite != null && audioCryptoSuite.equals(videoCryptoSuite)) ? audioCryptoSuite : null;

        if (cryptoSuite != null) {
          StringBuffer sb = new StringBuffer();
          String audioCryptoParams = Preferences.getPreferences().getProperties(communityId).getProperty("media.session.audio.crypto.params");
          CryptoPolicy cryptoPolicy = new CryptoPolicy(cryptoSuite, audioCryptoParams);
          String audioCryptoValue = cryptoPolicy.getSecureDescription();
          cryptoPolicy.setSessionParams(comprops.getProperty("media.session.video.crypto.params"));
          String videoCryptoValue = cryptoPolicy.getSecureDescription();
          // The format is "audio" or "audio""video". The second part appears only when video
          // differs. The quote tokenizer in the else branch reads this format back.
          sb.append('"').append(audioCryptoValue).append('"');
          if (!videoCryptoValue.equals(audioCryptoValue)) {
            sb.append('"').append(videoCryptoValue).append('"');
          }
          props.setProperty("EncryptionKey", sb.toString());
        } else {
          if (LOGGER.isLoggable(Level.FINE)) {
            String message = new StringBuffer().append("invalid configuration props=").append(LoggingUtil.getPropertiesAsString(props)).append(" communityProps=").append(
                LoggingUtil.getPropertiesAsString(comprops)).toString();
            LOGGER.logp(Level.FINE, CNAME, "addEncryptionKey", message);
          }
        }
      } else {
        String encryptionKey = props.getProperty("EncryptionKey");
        if (encryptionKey != null) {
          StringTokenizer st = new StringTokenizer(encryptionKey, "\"");
          String audioKey = st.nextToken();
          String videoKey = st.hasMoreTokens() ? st.nextToken() : audioKey;
          props.setProperty("media.session.audio.crypto.value", audioKey);
          props.setProperty("media.session.video.crypto.value", videoKey);
        }
      }
    } catch (Throwable t) {
      LOGGER.logp(Level.FINE, CNAME, "addEncryptionKey", t.toString(), t);
    }
  }

  /**
   * Get the community id associated the first non-null value in the list of given hosts.
   * 
   * @param hosts
   * @return the community id or null
   */
  private String getCommunityId(Collection<String> hosts) {
    String communityId = null;
    if (hosts != null && !hosts.isEmpty()) {
      Iterator iterator = hosts.iterator();

      String id;
      while (iterator.hasNext()) {
        id = getCommunityId((String)iterator.next());

        if (id != null && !id.equals("")) {
          communityId = id;
          break;
        }
      }
    }

    return communityId;
  }

  /**
   * Get the community id associated with the given host.
   * 
   * @param host
   * @return the community id or null
   */
  private String getCommunityId(String host) {
    String communityId = null;

    if (host != null) {
      //test id against host or id or name
      String comIdArray[] = CommunityUtil.getCommunityIdsByHost(host);
      if (comIdArray != null && comIdArray.length > 0) {
        communityId = comIdArray[0];
      } else {
        comIdArray = CommunityUtil.getCommunityIdsByName(host);
        if (comIdArray != null && comIdArray.length > 0) {
          communityId = comIdArray[0];
        } else {
          List allCommunities = CommunityUtil.getAllCommunities();
          for (int i = 0; i < allCommunities.size(); i++) {
            Community community = (Community)allCommunities.get(i);

            //get values
            String comHost = community.getHost() != null ? community.getHost() : "";
            String comId = community.getId() != null ? community.getId() : "";
            String servComId = community.getServerCommunityId() != null ? community.getServerCommunityId() : "";

            // As a last resort, substring containment in either direction matches. An empty host,
            // id or server id is contained in every host, so it matches only one way.
            boolean match = comHost.contains(host) || (!comHost.equals("") && host.contains(comHost));
            match = match || comId.contains(host) || (!comId.equals("") && host.contains(comId));
            match = match || servComId.contains(host) || (!servComId.equals("") && host.contains(servComId));

            //one of the criteria matched host
            if (match) {
              communityId = community.getId();
              break;
            }
          }
        }
      }
    }

    return communityId;
  }

  /**
   * Get the community id associated with the given properties.
   * 
   * @param props
   * @return the community id or null
   */
  private String getCommunityId(Properties props) {
    String communityId = null;
    if (props != null) {
      String communityHostOrId = props.getProperty("communityId");

      if (communityHostOrId != null) {
        //test id first
        if (CommunityUtil.getCommunity(communityHostOrId) != null) {
          communityId = communityHostOrId;
        } else {
          //get id from host
          String comIdArray[] = CommunityUtil.getCommunityIdsByHost(communityHostOrId);
          if (comIdArray != null && comIdArray.length > 0) {
            communityId = comIdArray[0];
          }
        }
      }
    }

    return communityId;
  }

  /**
   * Get the contact display for the given caller name. The caller name could be
   * <ul>
   * <li>a full phone number</li>
   * <li>a partial phone number</li>
   * <li>a name</li>
   * </ul>
   * <p>
   * 
   * @param callerName
   *          The caller name set in the SUT invitation.
   * 
   * @return the best match found in the contact list
   */
  private String getDisplayName(String callerName) {
    String result = null;
    String callNameLower = callerName.toLowerCase();
    List<String> startMatches = new ArrayList<String>(3);
    Iterator iterator = ContactMgr.getInstance().getAllContacts().iterator();
    while (iterator.hasNext() && result == null) {
      Contact contact = (Contact)iterator.next();
      String contactName = contact.getName();
      // A contact name containing the caller name wins at once. Exact phone matches stop only the
      // inner loop, because the outer loop checks result and exits.
      if (contactName.toLowerCase().contains(callNameLower)) {
        //a contact name containing the caller name is the best match
        result = contactName;
        break;
      }
      //test phone numbers
      List<PhoneNumber> phoneNumbers = contact.getPhoneNumbers();
      for (int i = 0; i < phoneNumbers.size(); i++) {
        String phoneNumber = phoneNumbers.get(i).toString().toLowerCase();
        if (phoneNumber.equals(callNameLower)) {
          result = contactName;
          break;
        } else if (phoneNumber.startsWith(callNameLower)) {
          // Prefix matches go to the front and contains-only matches to the back, so get(0)
          // prefers the latest prefix match.
          startMatches.add(0, contactName);
        } else if (phoneNumber.contains(callNameLower)) {
          startMatches.add(contactName);
        }
      }
    }

    //test matches
    if (result == null && startMatches.size() > 0) {
      result = startMatches.get(0);
    } else if (result == null) {
      //just return the given string
      result = callerName;
    }

    return result;
  }

  /**
   * Returns true if this call's local participant is the moderator.
   * 
   * @return true if this call's local participant is the moderator.
   */
  private boolean isModerator(CallId callId) {
    boolean isModerator = false;
    try {
      if (callId != null) {
        Call call = getCall(callId);
        if (call != null) {
          isModerator = call.getModeratorId().equals(call.getLocalUserId());
        }
      }
    } catch (Throwable t) {
      LOGGER.logp(Level.SEVERE, CNAME, "isModerator", t.toString(), t);
    }
    return isModerator;
  }

  /**
   * Return true if the participant is a local participant to this service provider.
   * 
   * @param participantId
   * @return true if the participant is a local participant to this service provider.
   */
  private boolean isLocalParticipant(String participantId) {
    boolean rc = false;
    try {
      if (participantId != null) {
        List allConfigs = new ArrayList();
        allConfigs.addAll(getInternalServiceConfigs().values());
        allConfigs.addAll(getExternalServiceConfigs().values());

        for (int i = 0; i < allConfigs.size() && !rc; i++) {
          //get the serviceConfig associated provider
          Properties serviceConfig = (Properties)allConfigs.get(i);

          String communityId = getCommunityId(serviceConfig);

          //get the community associated with this service config
          CommunityInternal community = CommunityUtil.getCommunity(communityId);

          //test if we found a new local participant
          if (community != null) {
            String localUserId = CommunityUtil.getLocalUserId(community);
            if (localUserId != null && localUserId.equalsIgnoreCase(participantId)) {
              rc = true;
              break;
            }
          }
        }
      }
    } catch (Throwable t) {
      LOGGER.logp(Level.SEVERE, CNAME, "isLocalParticipant", t.toString(), t);
    }

    return rc;
  }

  private void cleanupCall(final CallId tcspiCallId) {
    // Cleanup runs as an Eclipse job so that the event dispatch thread never blocks on ending the
    // call.
    new Job("CleanupCallJob-"+tcspiCallId.getId()) {
      
      @Override
      protected IStatus run(IProgressMonitor monitor) {
        try {
          //when all participants have left the call or the state is invalid
          if (shouldEndCall(tcspiCallId)) {
            endCall(tcspiCallId);

            if (LOGGER.isLoggable(Level.FINE)) {
              LOGGER.logp(Level.FINE, CNAME, "cleanupCall", new StringBuilder("callId=").append(tcspiCallId.getId()).append(" ended due to cleanup").toString()); //$NON-NLS-1$ //$NON-NLS-2$                
            }
          }
        } catch (TelephonyServiceException x) {
          LOGGER.log(Level.FINEST, x.getMessage(), x); //$NON-NLS-1$
        }
        return Status.OK_STATUS;
      }
    }.schedule();
  }

  /*
   * Return true when a proxied call without a meeting room has all remote participants disconnected.
   */
  private boolean shouldEndCall(CallId tcspiCallId) {
    boolean end = false;

    String meetingRoomId = null;
    Map participantsById = null;
    CallId sipCallId = null;
    int disconnectedCount = 0;
    int participantCount = 0;
    int expectedCount = 0;

    try {
      Call call = getCall(tcspiCallId);

      participantsById = call != null ? call.getParticipantsById() : null;

      expectedCount = call != null ? call.getExpectedUsers() : 0;
      meetingRoomId = call != null ? call.getMeetingRoomId() : null;
      SIPSoftphoneServiceProvider sp = getSIPSoftphoneServiceProvider();
      sipCallId = sp.getCallId(tcspiCallId.getConnectionId());

      // Only proxied calls (with a SIP call) outside a meeting room are ended automatically.
      if (meetingRoomId == null && sipCallId != null) {

        if (participantsById != null) {
          participantCount = participantsById.size();
          Iterator pids = participantsById.keySet().iterator();
          while (pids.hasNext()) {
            String pid = (String)pids.next();
            Participant tcspiParticipant = (Participant)participantsById.get(pid);
            String conn = tcspiParticipant != null ? (String)tcspiParticipant.getProperty("com.ibm.telephony.conferencing.property.Connection") : null;
            if (LOGGER.isLoggable(Level.FINE)) {
              LOGGER.logp(Level.FINE, CNAME, "shouldEndCall", new StringBuilder("callId=").append(tcspiCallId.getId()).append(" participantId=").append(pid).append(
                  " conn=").append(conn).toString());
            }

            if (tcspiParticipant == null) {
              //decrement for null participants
              participantCount--;
            } else if (!isLocalParticipant(pid)) {
              //count disconnected remote participants
              if (conn != null && conn.equals("com.ibm.telephony.conferencing.property.Connection.Disconnected")) {
                disconnectedCount++;
              }
            }
          }

          //decrement for local user
          participantCount--;
        }

        end = participantsById == null || (disconnectedCount == participantCount);
      }
    } catch (Throwable t) {
      LOGGER.logp(Level.FINEST, CNAME, "shouldEndCall", t.toString(), t);
    }

    if (LOGGER.isLoggable(Level.FINE)) {
      LOGGER.logp(Level.FINE, CNAME, "shouldEndCall", new StringBuilder("callId=").append(tcspiCallId.getId()).append(" rc=").append(end).append(" meetingRoomId=").append(
          meetingRoomId).append(" sipCallId=").append(sipCallId != null ? sipCallId.getId() : null).append(" expectedCount=").append(expectedCount).append(" disconnectedCount=").append(
          disconnectedCount).append(" participantCount=").append(participantCount).append(" participants=").append(participantsById).toString());
    }

    return end;
  }

  /**
   * Return the TCSPI call identifier associated with the given SIP call identifier.
   * 
   * @param sipCallId
   *          The connection identifier of the call.
   * 
   * @return the TCSPI call identifier associated with the given SIP call identifier.
   */
  private String resolveCallId(final String sipCallId) {
    String tcspiCallId = null;

    // This is a linear scan matching connection ids. The first match wins if two calls share one.
    String[] tcspiCallIds = callIds.keySet().toArray(new String[callIds.size()]);
    for (int i = 0; i < tcspiCallIds.length; i++) {
      String key = tcspiCallIds[i];
      CallId callId = callIds.get(key);
      String providerSpecificCallId = callId != null ? callId.getConnectionId() : null;
      if (providerSpecificCallId != null && providerSpecificCallId.equals(sipCallId)) {
        tcspiCallId = key;
        break;
      }

    }

    return tcspiCallId;
  }

  /**
   * Proxy a TCSPI participant property change to the SIP call.
   * 
   * @param tcspiCallId
   * @param sipCallId
   * @param participantId
   * @param propName
   * @param propValue
   */
  private void proxyParticipantProperty(final CallId tcspiCallId, final CallId sipCallId, String participantId, String propName, String propValue) {
    try {
      boolean resourceCall = false;

      if (propName.equals("com.ibm.telephony.conferencing.property.AudioSourceIdentifier")) {
        getSIPSoftphoneServiceProvider().setParticipantProperty(sipCallId, participantId, "participant.audio.source", propValue);
        resourceCall = true;
      } else if (propName.equals("com.ibm.telephony.conferencing.property.VideoSourceIdentifier")) {
        getSIPSoftphoneServiceProvider().setParticipantProperty(sipCallId, participantId, "participant.video.source", propValue);
        resourceCall = true;
      } else if (propName.equals("com.ibm.telephony.conferencing.property.VoiceLevel") && isLocalParticipant(participantId)) {
        getSIPSoftphoneServiceProvider().setParticipantVolume(sipCallId, participantId, Double.parseDouble(propValue));
        resourceCall = true;
      } else if (propName.equals("com.ibm.telephony.conferencing.property.Silenced") && isLocalParticipant(participantId) && !isModerator(tcspiCallId) && !isParticipantSelfMuted(tcspiCallId, participantId)) {
        if (propValue.equals("com.ibm.telephony.conferencing.property.Muted.Silenced")) {
          getSIPSoftphoneServiceProvider().muteParticipantAudio(sipCallId, participantId);
          resourceCall = true;
        } else if (propValue.equals("com.ibm.telephony.conferencing.property.Muted.Unsilenced")) {
          getSIPSoftphoneServiceProvider().unmuteParticipantAudio(sipCallId, participantId);
          resourceCall = true;
        }
      } else if (propName.equals("com.ibm.telephony.conferencing.property.SilencedVideo") && isLocalParticipant(participantId) && !isModerator(tcspiCallId) && !isParticipantSelfMutedVideo(tcspiCallId, participantId)) {
        if (propValue.equals("com.ibm.telephony.conferencing.property.Muted.Silenced")) {
          getSIPSoftphoneServiceProvider().muteParticipantVideo(sipCallId, participantId);
          resourceCall = true;
        } else if (propValue.equals("com.ibm.telephony.conferencing.property.Muted.Unsilenced")) {
          //video unsilence is not proxied
        }
      } else if (propName.equals("com.ibm.telephony.conferencing.property.Pause") && isLocalParticipant(participantId)) {
        if (propValue.equals("com.ibm.telephony.conferencing.property.Pause.Paused")) {
          getSIPSoftphoneServiceProvider().pauseCall(sipCallId);
          resourceCall = true;
        } else if (propValue.equals("com.ibm.telephony.conferencing.property.Pause.Resumed")) {
          //resume is not proxied
        }
      }

      if (LOGGER.isLoggable(Level.FINE) && resourceCall) {
        LOGGER.logp(Level.FINE, CNAME, "proxyParticipantProperty", new StringBuilder("callId=").append(tcspiCallId != null ? tcspiCallId.getId() : null).append(
            " proxiedCallId=").append(sipCallId != null ? sipCallId.getId() : null).append(" participantId=").append(participantId).append(" proxied propName=").append(propName)
            .append(" propValue=").append(propValue).toString());
      }

    } catch (Throwable t) {
      LOGGER.logp(Level.SEVERE, CNAME, "proxyParticipantProperty", t.getMessage(), t);
    }
  }

  /**
   * Proxy all participant properties of the given call to the SIP call.
   * 
   * @param callId
   */
  private void proxyProperties(final CallId callId) {
    try {
      CallId sipCallId = getSIPSoftphoneServiceProvider().getCallId(callId.getConnectionId());

      Map participantsById = getCall(callId).getParticipantsById();

      String[] participantIds = (String[])participantsById.keySet().toArray(new String[participantsById.size()]);

      for (int i = 0; i < participantIds.length; i++) {
        String participantId = participantIds[i];
        Participant participant = (Participant)participantsById.get(participantId);

        // Each participant's property names are copied first, because proxying can change the
        // participant while looping.
        String[] propertyNames = (String[])participant.keySet().toArray(new String[participant.size()]);
        for (int j = 0; j < propertyNames.length; j++) {
          String propertyName = propertyNames[j];
          proxyParticipantProperty(callId, sipCallId, participantId, propertyName, participant.getProperty(propertyName));
        }
      }
    } catch (Throwable t) {
      LOGGER.logp(Level.SEVERE, CNAME, "proxyProperties", t.toString(), t);
    }
  }

  /**
   * Return the service provider ID associated with the given call.
   * 
   * @param callId
   * @return the service provider ID or null
   * @throws TelephonyServiceException
   */
  private String getServiceProviderId(CallId callId) throws TelephonyServiceException {
    Call call = getCall(callId);
    return call != null ? call.getServiceProviderId() : null;
  }

  /**
   * Return the real service provider ID associated with the given call.
   * 
   * @param callId
   * @return the real service provider ID or null
   * @throws TelephonyServiceException
   */
  private String getRealServiceProviderId(CallId callId) throws TelephonyServiceException {
    Call call = getCall(callId);
    return call != null ? call.getRealServiceProviderId() : null;
  }

  /**
   * Check addresses for the registered local computer or telephone phone number and conference capability of the given service provider id.
   * 
   * @param addresses
   *          The addresses specified for call placement.
   * @param serviceProviderId
   *          The call service provider id associated with the call placement request.
   * 
   * @return an error message if the address cannot be contacted based on conferencing support for the address type (e.g., tel, h323, sip). If there are no errors, null is returned.
   */
  private String checkAddresses(List addresses, String serviceProviderId) {
    String errorMessage = null;

    if (addresses != null) {
      for (int i = 0; i < addresses.size() && errorMessage == null; i++) {
        Address address = (Address)addresses.get(i);

        //resolve properties associated with the address
        String communityId = address.getCommunityId();
        Properties props = getConfig(serviceProviderId, communityId);

        //test if address is enabled for the given sp and community
        if (props != null) {
          errorMessage = checkAddress(address, serviceProviderId, props);
        }

        if (errorMessage != null && LOGGER.isLoggable(Level.FINE)) {
          StringBuffer sb = new StringBuffer();
          sb.append(errorMessage).append(System.getProperty("line.separator"));
          sb.append("Unable to find config for addr=").append(address);
          sb.append(" serviceProviderId=").append(serviceProviderId);
          sb.append(" communityId=").append(communityId);
          LOGGER.logp(Level.FINE, CNAME, "checkAddresses", sb.toString());
        }
      }
    }

    return errorMessage;
  }

  /**
   * Validate the given address against the set of capabilities supported by the specified service provider.
   * 
   * @param address
   *          An address to validate.
   * @param serviceProviderId
   *          The service provider id associated with the call.
   * @param props
   * 
   * @return an error message or null
   */
  private String checkAddress(Address address, String serviceProviderId, Properties props) {
    String errorMessage = null;

    boolean isSipEnabled = Boolean.parseBoolean(props.getProperty("SIPConferenceEnabled", Boolean.FALSE.toString()));
    boolean isTelEnabled = Boolean.parseBoolean(props.getProperty("TelephoneConferenceEnabled", Boolean.FALSE.toString()));
    // The props null check comes after props was already read above, so callers must pass non-null
    // props.
    String serviceName = props != null ? props.getProperty("ConferenceServiceName", serviceProviderId) : serviceProviderId;
    String strUri = address.getAddressUri() != null ? address.getAddressUri().toLowerCase() : "";

    //check the address against the set of supported properties
    if (isInternalServiceProviderId(serviceProviderId)) {
      if (strUri.startsWith("sip")) {

        PersonInternal participant = PeopleUtil.getPerson(address.getParticipantId(), address.getCommunityId());
        String cAddr = props.getProperty("ComputerEndpointAddressUri", "").toLowerCase();

        // A participant counts as a phone when they are external, a phone number, or have status
        // 0. Such addresses need telephone conferencing enabled.
        boolean isPhone = participant.isExternal() || participant.isTelephoneNumber() || participant.getStatus() == 0;

        if (isPhone && !isTelEnabled) {
          errorMessage = NLS.bind(Errors.provider_unable_initiate_call_telephony, serviceName); //
        } else if (!isPhone && !isCapabilitySupported(participant, "com.ibm.st.capSoftphone")) {
          errorMessage = getErrorMessageText("com.ibm.telephony.conferencing.error.NonSoftphoneClientNotIncluded1");
        } else if (!strUri.toLowerCase().equals(cAddr) && isLocalParticipant(address.getParticipantId())) {
          errorMessage = NLS.bind(Errors.provider_unable_initiate_call_address, serviceName, address.getAddressUri()); //
        }
      } else if (strUri.startsWith("h323")) {
        errorMessage = NLS.bind(Errors.provider_unable_initiate_call_h323, serviceName);
      } else if (strUri.startsWith("tel") && (!isTelEnabled || isLocalParticipant(address.getParticipantId()))) {
        errorMessage = NLS.bind(Errors.provider_unable_initiate_call_telephony, serviceName);
      }
    } else {
      if (strUri.startsWith("sip") && !isSipEnabled) {
        errorMessage = NLS.bind(Errors.provider_unable_initiate_call_sip, serviceName);
      } else if (strUri.startsWith("h323") && !isTelEnabled) {
        errorMessage = NLS.bind(Errors.provider_unable_initiate_call_h323, serviceName);
      } else if (strUri.startsWith("tel") && !isTelEnabled) {
        errorMessage = NLS.bind(Errors.provider_unable_initiate_call_telephony, serviceName);
      }
    }

    if (errorMessage != null && LOGGER.isLoggable(Level.FINE)) {
      StringBuffer sb = new StringBuffer();
      sb.append(errorMessage).append(System.getProperty("line.separator"));
      sb.append("Unsupported addr=").append(address);
      sb.append(" serviceProviderId=").append(serviceProviderId);
      sb.append(" config=").append(LoggingUtil.getPropertiesAsString(props));
      LOGGER.logp(Level.FINE, CNAME, "checkAddress", sb.toString());
    }

    return errorMessage;
  }

  /**
   * Return true if the given person supports the given capability.
   * 
   * @param person
   *          The person to test.
   * @param capability
   *          The capability to test for support.
   * 
   * @return true if the given person supports the given capability.
   */
  private boolean isCapabilitySupported(PersonInternal person, String capability) {
    boolean rc = false;

    if (person != null) {
      long begin = System.currentTimeMillis();

      //try up to the default wait for the specified capability
      int duration = 1000;

      // The system property person.capability.timeout overrides the 1000 ms default.
      duration = Integer.getInteger("person.capability.timeout", duration);

      //poll every 100 ms up to the specified amount of time
      for (int j = 0; j < duration; j += 100) {
        if (person.isCapabilitySupported(capability)) {
          rc = true;
          break;
        }

        try {
          Thread.sleep(100);
        } catch (InterruptedException e) {
          LOGGER.logp(Level.SEVERE, CNAME, "isCapabilitySupported", e.toString(), e);
        }
      }

      if (LOGGER.isLoggable(Level.FINE)) {
        long elapsed = System.currentTimeMillis() - begin;
        LOGGER.logp(Level.FINE, CNAME, "isCapabilitySupported", new StringBuilder("rc=").append(rc).append(" elapsed time=").append(elapsed).append(
            " for person=").append(person.getContactId()).toString());
      }
    }

    return rc;
  }

  /**
   * Return the configuration associated with the given TCSPI call identifier.
   * 
   * @param callId
   * @return the configuration or null
   * @throws TelephonyServiceException
   */
  private Properties getConfig(CallId callId) throws TelephonyServiceException {
    Properties config = null;
    Call call = getCall(callId);
    if (call != null) {
      config = getConfig(call.getServiceProviderId(), call.getCommunityId());
    }
    return config;
  }

  private Properties getConfig(String serviceProviderId, String communityId) {
    Properties config = null;
    String serviceKey = getServiceKey(communityId, serviceProviderId);
    if (isInternalServiceProviderId(serviceProviderId)) {
      config = (Properties)getInternalServiceConfigs().get(serviceKey);
    } else {
      config = (Properties)getExternalServiceConfigs().get(serviceKey);
    }
    return config;
  }

  private Properties getConfig(Properties props) {
    return getConfig(props != null ? props.getProperty("ServiceProviderId", "") : "", props != null ? props.getProperty("communityId", "") : "");
  }

  /**
   * Return the service provider id of the given properties, or null for the reserved telephony service provider id.
   * 
   * @param communityId
   * @param props
   * @return the service provider id or null
   */
  private String getServiceProviderId(String communityId, Properties props) {
    String result = null;
    result = props.getProperty("ServiceProviderId");

    // The reserved STI service id counts as no provider id.
    if ("com.ibm.collaboration.realtime.telephony.sti.service".equals(result)) {
      result = null;
    }

    return result;
  }

  private void sendServiceErrorEvent(final String errorCode, final String details, final String reason) {
    final ServiceErrorEvent evt = CallEventFactory.getInstance().createServiceErrorEvent();
    evt.setEventType("callServiceError");
    evt.setErrorCode(errorCode);
    evt.setDetails(details);
    evt.setReason(reason);
    // Severity severe makes dispatchEvent clean up the call when the event carries a known call
    // id.
    evt.setSeverity("severe");

    dispatchEvent(evt);
  }

  private boolean isSutMessage(final String message) {
    boolean result = false;

    if (message != null && message.startsWith(STI_PREFIX)) {
      result = true;
    }

    return result;
  }

  /**
   * Return a call listener proxy that dispatches the events of the specified SIP call as events of the TCSPI call.
   * 
   * @param sipCallId
   * @param tcspiCallId
   * @return the call listener proxy
   */
  protected CallListener createCallListenerProxy(final String sipCallId, final String tcspiCallId) {
    CallListener listener = new CallListener() {

      /**
       * Handle the given call event of the proxied SIP call.
       * 
       * @param event
       *          The call event object.
       * 
       * @throws TelephonyServiceException
       */
      public void processCallEvent(CallEvent event) throws TelephonyServiceException {

        //dispatch the event to the tcspi call listener if and only if the callId equals the proxied callId
        String eventCallId = event.getCallId();
        // Events of other SIP calls are ignored. Matching events have their id rewritten to the
        // place id before they are dispatched.
        if (eventCallId != null && eventCallId.equals(sipCallId)) {
          final CallEvent evt = event;
          final String eventType = evt.getEventType();
          //replace the sip call id associated with the event w/ the TCSPI call id.
          evt.setCallId(tcspiCallId);

          dispatch(new Runnable() {
            public void run() {

              //log all events of type other than participantBeginTalking or participantEndTalking at level FINE or all events at FINEST level. 
              if ((LOGGER.isLoggable(Level.FINE) && !"participantBeginTalking".equals(eventType) && !"participantEndTalking".equals(eventType)) || LOGGER.isLoggable(Level.FINEST)) {
                String message = new StringBuffer().append("callId=").append(evt.getCallId()) //
                    .append(" eventType=").append(eventType) //
                    .append(" sipCallId=").append(sipCallId) //
                    .append(" tcspiCallId=").append(tcspiCallId) //
                    .toString();
                LOGGER.fine(message);
              }

              try {
                // SIP call property changes are turned into a fresh capability broadcast instead
                // of being forwarded.
                if ("callProperties".equals(eventType)) {
                  broadcastSupportedCapabilities(getCallId(tcspiCallId));
                } else {
                  dispatchEvent(evt);
                }
              } catch (Throwable t) {
                LOGGER.logp(Level.WARNING, CNAME, "processCallEvent", t.getMessage(), t);
              }
            }
          });
        }
      }
    };

    return listener;
  }

  /**
   * Send a notification of the current service availability state.
   * 
   * @param serviceType
   *          The service type.
   * @param communityId
   *          The community id to which these service properties belong.
   * @param serviceProviderId
   *          The service provider id.
   * @param isAvailable
   *          The current service availability state.
   */
  protected void sendServiceAvailabilityEvent(String serviceType, String communityId, String serviceProviderId, boolean isAvailable) {
    //fire event for service id
    ServiceEvent evt = isAvailable ? CallEventFactory.getInstance().createServiceAvailableEvent() : CallEventFactory.getInstance().createServiceUnavailableEvent();
    evt.setServiceType(serviceType);
    evt.setCommunityId(communityId);
    evt.setProviderId(serviceProviderId);
    dispatchEvent(evt);

    //augment and send properties on availability.
    Properties props = getConfig(serviceProviderId, communityId);
    if (props != null && isInternalServiceProviderId(serviceProviderId)) {
      //set computer endpoint for A/V service providers
      String sipUserName = props.getProperty("sip.user.name");
      if (sipUserName != null) {
        props.setProperty("ComputerEndpointAddressUri", sipUserName);
      }

      //capabilities are sent only for the telephony service type
      Set<String> capabilities = "typeTelephony".equals(serviceType) ? getSupportedCapabilities(props) : new HashSet<String>(0);

      //send properties on software phone registration
      dispatchEvent(CallEventFactory.getInstance().createProviderPropertiesChangedEvent(serviceProviderId, communityId, props, capabilities));
    }
  }

}
