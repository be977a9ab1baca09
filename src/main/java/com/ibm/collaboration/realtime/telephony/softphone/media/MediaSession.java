package com.ibm.collaboration.realtime.telephony.softphone.media;

import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The media of one call, keyed by its SIP Call-ID: the call's media properties, object
 * attributes, the local RTP addresses, the crypto policies, the last local and remote SDP, the
 * negotiated send stream URIs and their directions, and the engine streams cached by send stream
 * URI. The session is also the lock the media manager takes around its streams.
 */
public class MediaSession {
	/** The SIP Call-ID. */
	private final String id;
	/** The media properties of the call. */
	private final Properties properties;
	/** The object attributes; values may be null. */
	private final Map<String, Object> attributes = new HashMap<String, Object>();
	/** The engine streams by send stream URI. */
	private final Map<String, Object> mediaStreams = new LinkedHashMap<String, Object>();
	/** The local audio RTP address. */
	private InetSocketAddress audioRTPSocketAddress = null;
	/** The local video RTP address, or null without video. */
	private InetSocketAddress videoRTPSocketAddress = null;
	/** The local audio crypto policy, or null for plain RTP. */
	private CryptoPolicy audioCryptoPolicy = null;
	/** The local video crypto policy, or null for plain RTP. */
	private CryptoPolicy videoCryptoPolicy = null;
	/** The last local SDP. */
	private SessionDescription localSDP = null;
	/** The last remote SDP, or null before one is received. */
	private SessionDescription remoteSDP = null;
	/** The negotiated audio send stream URI. */
	private URI audioURI = null;
	/** The negotiated video send stream URI. */
	private URI videoURI = null;
	/** The negotiated audio direction. */
	private String audioState = null;
	/** The negotiated video direction. */
	private String videoState = null;

	/**
	 * Creates a session. The crypto policies come from the secure descriptions in
	 * media.session.audio.crypto.value and media.session.video.crypto.value.
	 * @param id the SIP Call-ID.
	 * @param properties the media properties of the call, copied.
	 */
	public MediaSession(String id, Properties properties) {
		this.id = id;
		// Copying means later changes to the caller's Properties do not reach the session, and
		// setProperty does not change the caller's object. putAll copies only the caller's own
		// entries, not its defaults.
		this.properties = new Properties();
		this.properties.putAll(properties);
		// A missing crypto value leaves the policy null, which means plain RTP. A malformed value
		// throws from the CryptoPolicy constructor.
		String value = getProperty("media.session.audio.crypto.value");
		if (value != null) {
			audioCryptoPolicy = new CryptoPolicy(value);
		}
		value = getProperty("media.session.video.crypto.value");
		if (value != null) {
			videoCryptoPolicy = new CryptoPolicy(value);
		}
	}

	public String getId() {
		return id;
	}

	public String getProperty(String key) {
		return properties.getProperty(key);
	}

	public void setProperty(String key, String value) {
		properties.setProperty(key, value);
	}

	/**
	 * @param key the property key.
	 * @return whether the property is "true"; false when absent.
	 */
	public boolean getBoolean(String key) {
		// Boolean.parseBoolean accepts "true" in any case; null and every other value give false.
		return Boolean.parseBoolean(getProperty(key));
	}

	/**
	 * @param key the property key.
	 * @return the integer property, or 0 when absent.
	 */
	public int getInteger(String key) {
		String value = getProperty(key);
		// The value is trimmed first; a non-numeric value throws NumberFormatException.
		return (value != null ? Integer.parseInt(value.trim()) : 0);
	}

	/**
	 * @return whether RTCP is wanted (media.session.qos).
	 */
	public boolean getQoS() {
		return getBoolean("media.session.qos");
	}

	/**
	 * Attributes and streams lock the session itself, the same monitor the media manager holds
	 * around its streams. A null value and a missing key both come back as null.
	 */
	public synchronized Object get(String key) {
		return attributes.get(key);
	}

	public synchronized void put(String key, Object value) {
		attributes.put(key, value);
	}

	/**
	 * The address, crypto, SDP, URI and state accessors take no lock.
	 */
	public InetSocketAddress getAudioRTPSocketAddress() {
		return audioRTPSocketAddress;
	}

	public void setAudioRTPSocketAddress(InetSocketAddress address) {
		audioRTPSocketAddress = address;
	}

	public InetSocketAddress getVideoRTPSocketAddress() {
		return videoRTPSocketAddress;
	}

	public void setVideoRTPSocketAddress(InetSocketAddress address) {
		videoRTPSocketAddress = address;
	}

	public CryptoPolicy getAudioCryptoPolicy() {
		return audioCryptoPolicy;
	}

	public void setAudioCryptoPolicy(CryptoPolicy policy) {
		audioCryptoPolicy = policy;
	}

	public CryptoPolicy getVideoCryptoPolicy() {
		return videoCryptoPolicy;
	}

	public void setVideoCryptoPolicy(CryptoPolicy policy) {
		videoCryptoPolicy = policy;
	}

	public SessionDescription getLocalSDP() {
		return localSDP;
	}

	public void setLocalSDP(SessionDescription sdp) {
		localSDP = sdp;
	}

	public SessionDescription getRemoteSDP() {
		return remoteSDP;
	}

	public void setRemoteSDP(SessionDescription sdp) {
		remoteSDP = sdp;
	}

	public URI getAudioURI() {
		return audioURI;
	}

	public void setAudioURI(URI uri) {
		audioURI = uri;
	}

	public URI getVideoURI() {
		return videoURI;
	}

	public void setVideoURI(URI uri) {
		videoURI = uri;
	}

	public String getAudioState() {
		return audioState;
	}

	public void setAudioState(String state) {
		audioState = state;
	}

	public String getVideoState() {
		return videoState;
	}

	public void setVideoState(String state) {
		videoState = state;
	}

	/**
	 * With a LinkedHashMap, keys and toString keep insertion order. Putting an existing key
	 * replaces the stream but keeps its original place.
	 */
	public synchronized void addMediaStream(String key, Object stream) {
		mediaStreams.put(key, stream);
	}

	public synchronized Object getMediaStream(String key) {
		return mediaStreams.get(key);
	}

	/**
	 * Overload resolution uses the static type: a String argument picks this remove-by-key method,
	 * and only an Object-typed argument picks removal by stream.
	 */
	public synchronized Object removeMediaStream(String key) {
		return mediaStreams.remove(key);
	}

	/**
	 * Removes every entry holding the stream.
	 * @param stream the media stream.
	 */
	public synchronized void removeMediaStream(Object stream) {
		// Streams are compared by identity, not equals; a stream cached under several URIs loses
		// every entry.
		mediaStreams.values().removeIf(value -> value == stream);
	}

	/**
	 * @return a copy of the stream keys, so callers may remove streams while iterating.
	 */
	public synchronized List<String> getMediaStreamKeys() {
		return new ArrayList<String>(mediaStreams.keySet());
	}

	/**
	 * Synchronized because it reads the stream map.
	 */
	public synchronized String toString() {
		return new StringBuilder("MediaSession[id=").append(id)
				.append(" audioAddress=").append(audioRTPSocketAddress)
				.append(" videoAddress=").append(videoRTPSocketAddress)
				.append(" audioState=").append(audioState)
				.append(" videoState=").append(videoState)
				.append(" streams=").append(mediaStreams).append(']')
				.toString();
	}
}
