package com.ibm.collaboration.realtime.telephony.softphone.service;

import com.ibm.collaboration.realtime.telephony.CallOptions;

import java.io.PrintWriter;
import java.util.List;
import java.util.Properties;

/**
 * A service provider that runs its calls over the SIP softphone. The SIP softphone service
 * provider offers it the softphone's events first; a true result means the event was handled.
 */
public interface SoftphoneServiceProvider
{
	/**
	 * Login, logout and token callbacks return nothing, so no provider can report them as handled.
	 */
	public void handleCommunityLogin(String communityId);

	public void handleCommunityLogout(String communityId);

	public boolean handleAlerting(String callId, Object data);

	public boolean handleEvent(String callId, Object data);

	public boolean handleMessage(String callId, Object data);

	/**
	 * True means this provider handled the registration; false lets the softphone service provider
	 * deal with it.
	 */
	public boolean handleRegistered(String communityId, Properties props);

	public boolean handleUnregistered(String communityId, Properties props);

	public void handleTokenGenerated(String communityId, String loginToken);

	public String getServiceType();

	public Properties getSoftphoneConfiguration(String communityId);

	public boolean isCallable(List addresses, CallOptions options);

	public boolean isValid(String callId);

	public String getLocalHostAddress(String serverAddress);

	public Properties getProperties(String sipCallId);

	public void pauseOtherSoftphoneCalls(String callId);

	public void writeSummary(PrintWriter writer);
}
