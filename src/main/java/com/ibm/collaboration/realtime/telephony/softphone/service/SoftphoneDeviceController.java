/*
 * Every query forwards unchanged to the adapter set at construction, which all six methods share.
 * A MediaException from the adapter is rethrown as a TelephonyServiceException, so callers of the
 * voice, video and audio-video controller interfaces only ever deal with the telephony exception
 * type.
 */
package com.ibm.collaboration.realtime.telephony.softphone.service;

import com.ibm.collaboration.realtime.telephony.device.VideoChatDeviceController;
import com.ibm.collaboration.realtime.telephony.device.VoiceChatDeviceController;
import com.ibm.collaboration.realtime.telephony.exception.TelephonyServiceException;
import com.ibm.collaboration.realtime.telephony.internal.device.AudioVideoDeviceController;
import com.ibm.collaboration.realtime.telephony.softphone.media.MediaException;

import java.util.List;

/**
 * The voice and video device controllers of the softphone: the media engine's queries through
 * the adapter.
 */
public class SoftphoneDeviceController implements VoiceChatDeviceController, VideoChatDeviceController, AudioVideoDeviceController
{
	/**
	 * Assigned once by the constructor; every query goes through this adapter.
	 */
	private final SoftphoneServiceAdapter adapter;

	/**
	 * Package-private, so only code in this package can create a controller around an adapter.
	 */
	SoftphoneDeviceController(final SoftphoneServiceAdapter adapter)
	{
		this.adapter = adapter;
	}

	public List getSupportedAudioCodecs() throws TelephonyServiceException
	{
		try
		{
			return this.adapter.getSupportedAudioCodecs();
		}
		catch (MediaException e)
		{
			// The new exception takes the media exception's toString text as its message and keeps
			// the original as its cause, so no detail is lost. The other five methods wrap
			// failures the same way.
			throw new TelephonyServiceException(e.toString(), e);
		}
	}

	public List getSupportedVideoCodecs() throws TelephonyServiceException
	{
		try
		{
			return this.adapter.getSupportedVideoCodecs();
		}
		catch (MediaException e)
		{
			throw new TelephonyServiceException(e.toString(), e);
		}
	}

	public List getSupportedResolutions() throws TelephonyServiceException
	{
		try
		{
			return this.adapter.getSupportedResolutions();
		}
		catch (MediaException e)
		{
			throw new TelephonyServiceException(e.toString(), e);
		}
	}

	public List getSupportedBitRates() throws TelephonyServiceException
	{
		try
		{
			return this.adapter.getSupportedBitRates();
		}
		catch (MediaException e)
		{
			throw new TelephonyServiceException(e.toString(), e);
		}
	}

	public List getSupportedFrameRates() throws TelephonyServiceException
	{
		try
		{
			return this.adapter.getSupportedFrameRates();
		}
		catch (MediaException e)
		{
			throw new TelephonyServiceException(e.toString(), e);
		}
	}

	/**
	 * The encoding, resolution and maximum bit rate are passed through unchanged, and the
	 * adapter's array is returned as it stands.
	 */
	public int[] getVideoParameters(final String encoding, final String resolution, final int maxBitRate) throws TelephonyServiceException
	{
		try
		{
			return this.adapter.getVideoParameters(encoding, resolution, maxBitRate);
		}
		catch (MediaException e)
		{
			throw new TelephonyServiceException(e.toString(), e);
		}
	}
}
