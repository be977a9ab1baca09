package com.ibm.collaboration.realtime.telephony.softphone.media;

import java.util.List;

/**
 * The queries a host UI makes of the voice/video engine: the codecs, resolutions and rates it
 * supports and the parameters of a video encoding.
 */
public interface MediaEngine {

	/**
	 * @return the configured audio codec names.
	 * @throws MediaException if the codecs cannot be determined.
	 */
	public List getSupportedAudioCodecs() throws MediaException;

	/**
	 * @return the configured video codec ids.
	 * @throws MediaException if the codecs cannot be determined.
	 */
	public List getSupportedVideoCodecs() throws MediaException;

	/**
	 * @return the video resolutions of the supported video codecs.
	 * @throws MediaException if the resolutions cannot be determined.
	 */
	public List getSupportedResolutions() throws MediaException;

	/**
	 * @return the bit rates of the supported video codecs.
	 * @throws MediaException if the bit rates cannot be determined.
	 */
	public List getSupportedBitRates() throws MediaException;

	/**
	 * @return the frame rates of the supported video codecs.
	 * @throws MediaException if the frame rates cannot be determined.
	 */
	public List getSupportedFrameRates() throws MediaException;

	/**
	 * Returns the video parameters of an encoding: payload type, width, height, max bit rate,
	 * frame rate, max MBPS, profile IDC, profile IOP, level and packetization mode, each -1 when
	 * unknown.
	 * @param encoding the video encoding.
	 * @param resolution the resolution description, or null for any.
	 * @param maxBitRate the max bit rate, or -1 for any.
	 * @return the ten video parameters.
	 * @throws MediaException if the parameters cannot be determined.
	 */
	public int[] getVideoParameters(String encoding, String resolution,
			int maxBitRate) throws MediaException;
}
