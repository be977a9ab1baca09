package com.ibm.collaboration.realtime.telephony.softphone.media;

import com.ibm.collaboration.realtime.telephony.softphone.util.LoggingUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.widgets.Canvas;

/**
 * The engine-independent part of the media manager: one media session per SIP Call-ID, the SDP
 * offer and answer (RFC 3264), the send stream URIs, and the calls of the engine hooks that
 * create, find, direct and destroy the streams.
 * <p>
 * A send stream URI names one negotiated stream; its text is the key the stream is cached under:
 * <pre>
 * &lt;media&gt;://&lt;remote host&gt;:&lt;remote port&gt;/&lt;encoding&gt;/&lt;clock rate&gt;?transport=&lt;RTP/AVP|RTP/SAVP&gt;
 *   &amp;pt=&lt;send payload&gt;&amp;rpt=&lt;receive payload&gt;[&amp;bitrate=n][&amp;cn=n][&amp;dtmf=n]&amp;rtcp=&lt;remote RTCP port&gt;
 *   [&amp;content=label][&amp;level=n][&amp;packetization-mode=n][&amp;sprop-parameter-sets=sets]
 * </pre>
 * The bit rate is in bit/s for audio and in kbit/s for video.
 */
public abstract class AbstractMediaManager implements MediaManager, MediaEngine {
	/** The class name. */
	private static final String CNAME = AbstractMediaManager.class.getName();
	/** The logger. */
	private static final Logger LOGGER = LoggingUtil.LOGGER;
	/** The clock rates of the audio encodings not sampled at 8000 Hz. */
	private static final Map<String, Integer> CLOCK_RATES = new HashMap<String, Integer>();
	static {
		// Keys are upper case because lookups upper-case the encoding. Any encoding not listed
		// here gets 8000, e.g. "ISAC" gives "ISAC/16000" and "PCMU" gives "PCMU/8000".
		CLOCK_RATES.put("ISAC", Integer.valueOf(16000));
		CLOCK_RATES.put("G7221", Integer.valueOf(16000));
	}
	/** The first dynamic RTP payload type. */
	private static final int DYNAMIC_PAYLOAD = 96;
	/** The session key marking a session opened by a remote offer. */
	private static final String MEDIA_SESSION_INCOMING = "media.session.incoming";
	/** The configuration. */
	private Properties config = null;
	/** The media manager listeners. */
	private final List<MediaManagerListener> listeners = new CopyOnWriteArrayList<MediaManagerListener>();
	/** The media sessions by SIP Call-ID. */
	private final Map<String, MediaSession> sessions = new Hashtable<String, MediaSession>();

	/* Engine hooks. */

	public abstract void initialize() throws MediaException;

	public abstract void uninitialize() throws MediaException;

	/**
	 * Returns the ICE attributes of the local SDP by ICE_* media type, or null without ICE.
	 */
	public abstract Map<Integer, Object[]> getICEAttributes(MediaSession session);

	public abstract boolean createAudioSocket(MediaSession session,
			InetSocketAddress connectAddress) throws MediaException;

	public abstract boolean createVideoSocket(MediaSession session,
			InetSocketAddress connectAddress) throws MediaException;

	/**
	 * Returns the audio stream of the URI, creating it when none exists.
	 */
	public abstract Object createAudioStream(MediaSession session,
			URI sendStreamURI, CryptoPolicy sendCrypto,
			CryptoPolicy receiveCrypto) throws MediaException;

	/**
	 * Returns the video stream of the URI, creating it when none exists.
	 */
	public abstract Object createVideoStream(MediaSession session,
			URI sendStreamURI, CryptoPolicy sendCrypto,
			CryptoPolicy receiveCrypto) throws MediaException;

	public abstract void destroyAudioStream(MediaSession session,
			URI sendStreamURI, boolean iceSuccess) throws MediaException;

	public abstract void destroyVideoStream(MediaSession session,
			URI sendStreamURI, boolean iceSuccess) throws MediaException;

	/**
	 * Returns the live audio stream of the URI, or null.
	 */
	public abstract Object getAudioStream(MediaSession session,
			URI sendStreamURI) throws MediaException;

	/**
	 * Returns the live video stream of the URI, or null.
	 */
	public abstract Object getVideoStream(MediaSession session,
			URI sendStreamURI) throws MediaException;

	/**
	 * Destroys the streams, the ICE session and the transports of the session.
	 */
	public abstract void releaseSession(MediaSession session)
			throws MediaException;

	/**
	 * Starts sending (and stops playout), or pauses sending.
	 */
	public abstract void sendAudio(Object stream, boolean pause)
			throws MediaException;

	/**
	 * Starts playout (and stops sending), or pauses playout.
	 */
	public abstract void receiveAudio(Object stream, boolean pause)
			throws MediaException;

	public abstract void sendVideo(Object stream, boolean pause)
			throws MediaException;

	public abstract void receiveVideo(Object stream, boolean pause)
			throws MediaException;

	public abstract void sendVideo(MediaSession session, boolean pause)
			throws MediaException;

	public abstract void startListening(String callId) throws MediaException;

	public abstract void startTalking(String callId) throws MediaException;

	public abstract void pauseAudio(MediaSession session, boolean pause)
			throws MediaException;

	public abstract void pauseVideo(MediaSession session, boolean pause)
			throws MediaException;

	public abstract void muteAudio(MediaSession session, boolean mute)
			throws MediaException;

	public abstract void muteVideo(MediaSession session, boolean mute)
			throws MediaException;

	/**
	 * Sends a DTMF tone on the audio stream cached under the URI; a timeout of -1 selects the
	 * default mode.
	 */
	public abstract void sendDTMF(MediaSession session, int tone,
			URI sendStreamURI, int timeout) throws MediaException;

	public abstract void startVideo(MediaSession session, URI sendStreamURI,
			Canvas localCanvas, Canvas remoteCanvas, int videoBitrate,
			boolean incoming) throws MediaException;

	public abstract void stopVideo(MediaSession session, URI sendStreamURI)
			throws MediaException;

	public abstract void sendVideoKeyFrame(MediaSession session)
			throws MediaException;

	public abstract void setVideoLayout(MediaSession session,
			Object[] canvasShapes) throws MediaException;

	/* MediaManager */

	public void init(Properties config) throws MediaException {
		// config must be set before initialize and before any session, since createSession and the
		// codec getters read it.
		this.config = config;
		initialize();
	}

	public void uninit() throws MediaException {
		// Iterates a copy because releaseSession removes entries. A failing session is logged and
		// does not stop the others, and uninitialize still runs.
		for (MediaSession session : getMediaSessions()) {
			try {
				releaseSession(session.getId());
			} catch (Throwable t) {
				LOGGER.logp(Level.FINE, CNAME, "uninit", t.toString(), t);
			}
		}
		uninitialize();
	}

	public void addListener(MediaManagerListener listener) {
		listeners.add(listener);
	}

	public boolean hasAudio(String callId) throws MediaException {
		MediaSession session = getSession(callId);
		// True only when audio was negotiated and the engine still holds a live stream for that
		// URI.
		return (session != null) && (session.getAudioURI() != null)
				&& (getAudioStream(session, session.getAudioURI()) != null);
	}

	public boolean hasVideo(String callId) throws MediaException {
		MediaSession session = getSession(callId);
		return (session != null) && (session.getVideoURI() != null)
				&& (getVideoStream(session, session.getVideoURI()) != null);
	}

	public boolean hasDTMF(String callId) throws MediaException {
		MediaSession session = getSession(callId);
		// session is not null here, because hasAudio returned true.
		return hasAudio(callId)
				&& (SessionDescription.getParameter(session.getAudioURI(), "dtmf") != null);
	}

	/**
	 * Holds or resumes the call; the next local SDP offers sendonly media while held.
	 */
	public void pause(String callId, boolean pause) throws MediaException {
		MediaSession session = getSession(callId);
		if (session != null) {
			// canReceive reads this flag, so the next local SDP says sendonly, or inactive when
			// sending is also off.
			session.setProperty("media.session.paused", String.valueOf(pause));
			pauseAudio(session, pause);
			pauseVideo(session, pause);
		}
	}

	/**
	 * Mutes the microphone; with media.session.audio.signal.mute the next local SDP also stops
	 * offering to send audio.
	 */
	public void muteAudio(String callId, boolean mute) throws MediaException {
		MediaSession session = getSession(callId);
		if (session != null) {
			// canSend honours this flag only together with media.session.audio.signal.mute; a
			// plain mute leaves the SDP unchanged.
			session.setProperty("media.session.audio.muted", String.valueOf(mute));
			muteAudio(session, mute);
		}
	}

	public void muteVideo(String callId, boolean mute) throws MediaException {
		MediaSession session = getSession(callId);
		if (session != null) {
			session.setProperty("media.session.video.muted", String.valueOf(mute));
			muteVideo(session, mute);
		}
	}

	public void sendDTMF(String callId, int tone) throws MediaException {
		MediaSession session = getSession(callId);
		// The call must already have a media session with audio. A timeout of -1 leaves the mode
		// to the engine.
		sendDTMF(session, tone, session.getAudioURI(), -1);
	}

	/**
	 * Pauses or resumes sending (or, when remote, receiving) video; the next local SDP offers
	 * video in the remaining direction.
	 */
	public void pauseVideo(String callId, boolean pause, boolean remote)
			throws MediaException {
		MediaSession session = getSession(callId);
		if (session != null) {
			// Either direction goes to the same pauseVideo hook; only the stored flag differs, and
			// canSend or canReceive read it.
			session.setProperty(remote ? "media.session.video.receive.paused"
					: "media.session.video.send.paused", String.valueOf(pause));
			pauseVideo(session, pause);
		}
	}

	public void startVideo(String callId, Canvas localCanvas,
			Canvas remoteCanvas) throws MediaException {
		MediaSession session = getSession(callId);
		if ((session != null) && (session.getVideoURI() != null)) {
			// The bit rate comes from the URI in kbit/s and is -1 when the peer gave none.
			// incoming is true only for sessions opened by a remote offer.
			startVideo(session, session.getVideoURI(), localCanvas,
					remoteCanvas, getBitrate(session.getVideoURI()),
					Boolean.TRUE.equals(session.get(MEDIA_SESSION_INCOMING)));
		}
	}

	public void stopVideo(String callId) throws MediaException {
		MediaSession session = getSession(callId);
		if ((session != null) && (session.getVideoURI() != null)) {
			stopVideo(session, session.getVideoURI());
		}
	}

	public MediaEvent createMediaEvent(int type, String callId,
			String placeId, Object data, int length) {
		return new MediaEvent(this, type, callId, placeId, data, length);
	}

	/**
	 * Acts on the events of the SIP layer: 102 and 103 start and stop sending video, 104 sends a
	 * key frame and 106 sets the video layout.
	 */
	public void processMediaEvent(MediaEvent evt) throws MediaException {
		MediaSession session = getSession(evt.getCallId());
		if (session != null) {
			switch (evt.getType()) {
			// Other event types, and events for unknown calls, are ignored.
			case 102:
				sendVideo(session, false);
				break;
			case 103:
				sendVideo(session, true);
				break;
			case 104:
				sendVideoKeyFrame(session);
				break;
			case 106:
				// Type 106 must carry an Object[] as its data.
				setVideoLayout(session, (Object[]) evt.getData());
				break;
			}
		}
	}

	/**
	 * Returns the SDP offer of the call: the configured audio codecs, and the configured video
	 * codecs when asked.
	 */
	public byte[] getLocalSessionDescription(String callId,
			boolean advertiseVideo) throws MediaException {
		MediaSession session = getSession(callId);
		if (session == null) {
			// The first offer of a call creates its session and audio socket.
			session = createSession(callId);
		}

		SessionDescription offer = createSessionDescription(session);
		Map<Integer, Object[]> iceAttributes = getICEAttributes(session);
		addLines(offer, createMediaDescription(session, "audio", iceAttributes));
		// Without configured video codecs there is no m=video line and no video socket is created.
		if (advertiseVideo && !getCodecs(session.getProperty(
				"media.session.video.codecs")).isEmpty()) {
			addLines(offer, createMediaDescription(session, "video",
					iceAttributes));
		}
		// Kept so that a confirm takes the remote answer against this offer, and so that an ACK
		// without SDP returns it.
		session.setLocalSDP(offer);

		if (LOGGER.isLoggable(Level.FINE)) {
			LOGGER.logp(Level.FINE, CNAME, "getLocalSessionDescription",
					new StringBuilder("session id=").append(callId)
							.append(" offer=").append(offer).toString());
		}

		return offer.toString().getBytes();
	}

	/**
	 * Answers a remote offer (confirm false), or takes the remote answer to the last local offer
	 * (confirm true), and sets up the negotiated streams. Each media takes the first codec of the
	 * remote SDP that is configured locally, with telephone-event and CN when both sides have
	 * them. Without SDP (an ACK) the last local SDP is returned. Returns null, leaving the streams
	 * as they were, when no media could be negotiated.
	 */
	public byte[] negotiateMedia(String callId, byte[] remoteSdp,
			boolean confirm) throws MediaException {
		MediaSession session = getSession(callId);
		// An empty or missing SDP never creates a session. It returns null when there is no
		// session or no local SDP yet.
		if ((remoteSdp == null) || (remoteSdp.length == 0)) {
			return ((session != null) && (session.getLocalSDP() != null)
					? session.getLocalSDP().toString().getBytes() : null);
		}
		if (session == null) {
			session = createSession(callId);
			// Marks this side as the callee; startVideo passes the flag on as incoming.
			session.put(MEDIA_SESSION_INCOMING, Boolean.TRUE);
		}

		SessionDescription previousSDP = session.getRemoteSDP();
		SessionDescription remoteSDP = new SessionDescription(
				new String(remoteSdp));
		// With no stored local SDP, a confirm is handled as a remote offer and answered.
		SessionDescription offer = (confirm ? session.getLocalSDP() : null);
		SessionDescription answer = null;
		Map<Integer, Object[]> iceAttributes = null;
		// Stored now and put back when nothing can be negotiated.
		session.setRemoteSDP(remoteSDP);
		if (offer == null) {
			answer = createSessionDescription(session);
			iceAttributes = getICEAttributes(session);
		}

		// Negotiate each media description; only the first of each media type is used
		List<String[]> remotes = remoteSDP.getMediaDescriptions();
		// Indexed like the remote m= lines, so the answer has one m= line per remote line, in the
		// same order, as RFC 3264 requires.
		URI[] uris = new URI[remotes.size()];
		CryptoPolicy[] receiveCryptos = new CryptoPolicy[remotes.size()];
		List<String> mediaTypes = new ArrayList<String>(2);
		for (int i = 0; i < remotes.size(); i++) {
			String[] remote = remotes.get(i);
			String[] fields = SessionDescription.getFields(remote);
			String mediaType = fields[0].toLowerCase();
			String[] local = null;
			// Only audio and video are taken, and only while that type has no stream yet. Every
			// other line gets local null and is declined.
			if (!mediaTypes.contains(mediaType) && !remoteSDP.isMediaDescriptionDeclined(remote)
					&& (mediaType.equals("audio") || mediaType.equals("video"))) {
				// When confirming, the m= line of our offer with the same type and transport is
				// used; when answering, the description we would offer.
				local = (offer != null ? offer.getMediaDescription(mediaType, fields[2])
						: toArray(createMediaDescription(session, mediaType, null)));
			}
			// crypto is "" for RTP/AVP, and null for RTP/SAVP without a usable suite, which leaves
			// no URI so the line is declined.
			String crypto = (local != null ? getCrypto(session, remote, fields) : null);
			if ((crypto != null) && !crypto.equals("")) {
				// Drops the tag, e.g. "1 AES_CM_128_HMAC_SHA1_80 inline:k" becomes
				// "AES_CM_128_HMAC_SHA1_80 inline:k".
				receiveCryptos[i] = new CryptoPolicy(crypto.split(" ", 2)[1]);
			}
			uris[i] = ((local != null) && (crypto != null)
					? createStreamURI(remoteSDP, remote, local, offer != null) : null);
			// A type counts only once it has a URI, so a later m= line of the same type is still
			// tried when an earlier one shares no codec.
			if (uris[i] != null) {
				mediaTypes.add(mediaType);
			}
			// Declined lines go into the answer too, keeping the count and order of the m= lines.
			if (answer != null) {
				addLines(answer, createAnswerDescription(session, remoteSDP,
						remote, uris[i], crypto, iceAttributes));
			}
		}

		if (mediaTypes.isEmpty()) {
			// Leaves the remote SDP, local SDP and streams as they were before this call.
			session.setRemoteSDP(previousSDP);
			LOGGER.logp(Level.WARNING, CNAME, "negotiateMedia",
					new StringBuilder("no media negotiated session id=")
							.append(callId).append(" remoteSDP=")
							.append(remoteSDP).toString());
			return null;
		}
		if (answer != null) {
			// The answer is stored only once at least one media was negotiated.
			session.setLocalSDP(answer);
		}

		// Set up the streams, and drop those of media no longer negotiated
		for (int i = 0; i < remotes.size(); i++) {
			// Negotiated streams are set up first, then the media no longer negotiated are
			// dropped.
			if (uris[i] != null) {
				applyStream(session, remoteSDP, remotes.get(i), uris[i],
						receiveCryptos[i]);
			}
		}
		for (String mediaType : new String[] { "audio", "video" }) {
			if (!mediaTypes.contains(mediaType)) {
				// A null URI destroys the previous stream of that media and clears its URI and
				// state.
				applyStream(session, null, mediaType, null, null, null);
			}
		}

		if (LOGGER.isLoggable(Level.FINE)) {
			LOGGER.logp(Level.FINE, CNAME, "negotiateMedia",
					new StringBuilder("session id=").append(callId)
							.append(" confirm=").append(confirm)
							.append(" localSDP=").append(session.getLocalSDP())
							.append(" session=").append(session).toString());
		}

		// Tell the listeners the negotiated streams
		sendMediaEvent(createMediaEvent(108, callId,
				session.getProperty("media.session.placeid"),
				session.getMediaStreamKeys().toString(), -1));

		// When confirming, this is the stored local offer, unchanged.
		return session.getLocalSDP().toString().getBytes();
	}

	public void releaseSession(String callId) throws MediaException {
		// Removed before the engine release, so lookups stop finding the call even if the release
		// throws.
		MediaSession session = sessions.remove(callId);
		if (session != null) {
			releaseSession(session);
		}
	}

	public void writeSummary(PrintWriter writer) {
		try {
			writer.println("Media Sessions:");
			writer.println("=============================================");
			for (MediaSession session : getMediaSessions()) {
				writer.println(session);
			}
			writer.println();
		} catch (Throwable t) {
			LOGGER.logp(Level.FINER, CNAME, "writeSummary", t.toString(), t);
		}
	}

	/* MediaEngine */

	public List getSupportedAudioCodecs() throws MediaException {
		return getCodecs(config.getProperty("media.session.audio.codecs"));
	}

	public List getSupportedVideoCodecs() throws MediaException {
		return getCodecs(config.getProperty("media.session.video.codecs"));
	}

	/* Sessions and events */

	/**
	 * @param callId the SIP Call-ID.
	 * @return the media session, or null.
	 */
	protected MediaSession getSession(String callId) {
		// Hashtable rejects null keys, so a null Call-ID is answered with null here.
		return (callId != null ? sessions.get(callId) : null);
	}

	/**
	 * @param localAddress a local RTP address.
	 * @return the session with this local audio or video address, or null.
	 */
	protected MediaSession getMediaSession(InetSocketAddress localAddress) {
		for (MediaSession session : getMediaSessions()) {
			if (localAddress.equals(session.getAudioRTPSocketAddress())
					|| localAddress.equals(session.getVideoRTPSocketAddress())) {
				return session;
			}
		}
		return null;
	}

	/**
	 * @return a copy of the media sessions.
	 */
	protected Collection<MediaSession> getMediaSessions() {
		// Iterating a Hashtable view needs its lock. The copy lets callers iterate while sessions
		// are added or removed.
		synchronized (sessions) {
			return new ArrayList<MediaSession>(sessions.values());
		}
	}

	/**
	 * Hands the event to the media manager listeners.
	 */
	protected void sendMediaEvent(MediaEvent evt) {
		// Listeners added during dispatch do not get the current event, and dispatch needs no
		// lock.
		for (MediaManagerListener listener : listeners) {
			listener.mediaEventReceived(evt);
		}
	}

	/* Send stream URI */

	protected String getMediaType(URI uri) {
		return uri.getScheme();
	}

	protected String getMediaTransport(URI uri) {
		return SessionDescription.getParameter(uri, "transport");
	}

	protected String getMediaEncoding(URI uri) {
		// The path "/PCMU/8000" splits into "", "PCMU" and "8000", so index 1 is the encoding.
		return uri.getPath().split("/")[1];
	}

	protected int getCodecPayload(URI uri) {
		return getInteger(uri, "pt", -1);
	}

	protected int getReceivePayload(URI uri) {
		// Without rpt, the stream receives with the payload type it sends with.
		return getInteger(uri, "rpt", getCodecPayload(uri));
	}

	protected int getBitrate(URI uri) {
		return getInteger(uri, "bitrate", -1);
	}

	protected int getCNPayload(URI uri) {
		return getInteger(uri, "cn", -1);
	}

	protected int getRTCP(URI uri) {
		return getInteger(uri, "rtcp", 0);
	}

	protected String getContent(URI uri) {
		return SessionDescription.getParameter(uri, "content");
	}

	/**
	 * @return the H.264 level_idc; 51 when the peer gave none.
	 */
	protected int getH264MaxLevel(URI uri) throws MediaException {
		// The level is hex digits 5-6 of profile-level-id, e.g. "42e01f" gives 0x1f = 31.
		return getInteger(uri, "level", 51);
	}

	protected int getICEMediaType(URI uri) throws MediaException {
		return SessionDescription.getICEMediaType(getMediaType(uri),
				getMediaTransport(uri)).intValue();
	}

	/**
	 * @return the resolution (media.session.video.resolution, null for any) and the max bit rate
	 * (-1 for any) of a video stream.
	 */
	protected Object[] getVideoAttributes(MediaSession session, URI uri)
			throws MediaException {
		return new Object[] {
				session.getProperty("media.session.video.resolution"),
				Integer.valueOf(getBitrate(uri)) };
	}

	/* Negotiation */

	/**
	 * Creates a session with the call's properties, a free local audio address on
	 * media.session.address and its audio socket.
	 */
	private MediaSession createSession(String callId) throws MediaException {
		Properties properties = new Properties();
		// Starts from a copy of the configuration; each listener's properties are layered on top,
		// and later listeners override earlier ones.
		properties.putAll(config);
		for (MediaManagerListener listener : listeners) {
			Properties listenerProperties = listener.getProperties(callId);
			if (listenerProperties != null) {
				properties.putAll(listenerProperties);
			}
		}
		MediaSession session = new MediaSession(callId, properties);
		// The session is stored only after its audio socket exists, so a failure leaves no session
		// behind.
		session.setAudioRTPSocketAddress(createLocalAddress(session));
		if (!createAudioSocket(session, session.getAudioRTPSocketAddress())) {
			throw new MediaException("unable to create audio socket "
					+ session.getAudioRTPSocketAddress());
		}
		sessions.put(callId, session);
		return session;
	}

	private InetSocketAddress createLocalAddress(MediaSession session)
			throws MediaException {
		try {
			// Binding port 0 makes the system pick a free port. The socket is closed at once so
			// createAudioSocket or createVideoSocket can bind that address.
			DatagramSocket socket = new DatagramSocket(new InetSocketAddress(
					session.getProperty("media.session.address"), 0));
			InetSocketAddress address = (InetSocketAddress) socket
					.getLocalSocketAddress();
			socket.close();
			return address;
		} catch (IOException e) {
			throw new MediaException(e);
		}
	}

	/**
	 * Returns the session-level lines of a new local SDP.
	 */
	private SessionDescription createSessionDescription(MediaSession session) {
		String address = session.getAudioRTPSocketAddress().getAddress()
				.getHostAddress();
		// A colon can only appear in an IPv6 host address.
		String addressType = (address.indexOf(':') != -1 ? "IP6" : "IP4");
		Object version = session.get("media.session.sdp.version");
		// Each local SDP of the session gets the next o= version: 1, 2, 3 and so on.
		version = Integer.valueOf(version != null ? ((Integer) version) + 1 : 1);
		session.put("media.session.sdp.version", version);
		String name = session.getProperty("media.session.name");

		SessionDescription sdp = new SessionDescription();
		sdp.addLine("v=0");
		// The o= session id comes from the Call-ID, so it stays the same across versions.
		sdp.addLine("o=- " + Math.abs(session.getId().hashCode()) + " "
				+ version + " IN " + addressType + " " + address);
		sdp.addLine("s=" + (name != null ? name : "-"));
		sdp.addLine("c=IN " + addressType + " " + address);
		sdp.addLine("t=0 0");
		return sdp;
	}

	/**
	 * Returns the local media description of a media type as offered: the configured codecs, the
	 * direction, the crypto attribute and the ICE attributes.
	 */
	private List<String> createMediaDescription(MediaSession session,
			String mediaType, Map<Integer, Object[]> iceAttributes)
			throws MediaException {
		boolean audio = mediaType.equals("audio");
		List<String> formats = new ArrayList<String>();
		List<String> lines = new ArrayList<String>();
		int bandwidth = -1;
		if (audio) {
			// Static payload types for PCMU, PCMA and CN, dynamic ones for the rest; a "-n" suffix
			// is a bit rate in kbit/s
			int dynamic = DYNAMIC_PAYLOAD;
			for (String name : getCodecs(session.getProperty("media.session.audio.codecs"))) {
				int dash = name.lastIndexOf('-');
				String encoding = name;
				String bitrate = null;
				// A trailing number is a bit rate: "G7221-24" gives rtpmap "G7221/16000" with
				// bitrate=24000. "telephone-event" stays whole because "event" is not a number,
				// and dash > 0 keeps a leading dash.
				if ((dash > 0) && name.substring(dash + 1).matches("\\d+")) {
					encoding = name.substring(0, dash);
					bitrate = name.substring(dash + 1) + "000";
				}
				Integer clockRate = CLOCK_RATES.get(encoding.toUpperCase());
				String rtpmap = encoding + "/" + (clockRate != null ? clockRate : 8000);
				String format = SessionDescription.getStaticPayload(rtpmap);
				if (format == null) {
					// Dynamic types are numbered from 96 in configuration order; entries that
					// differ only in bit rate get separate numbers.
					format = String.valueOf(dynamic++);
				}
				formats.add(format);
				lines.add("a=rtpmap:" + format + " " + rtpmap);
				if (bitrate != null) {
					lines.add("a=fmtp:" + format + " bitrate=" + bitrate);
				} else if (encoding.equalsIgnoreCase("telephone-event")) {
					// Advertises DTMF events 0-15.
					lines.add("a=fmtp:" + format + " 0-15");
				}
			}
		} else {
			// The engine gives the payload type and the H.264 parameters of each video codec
			for (String encoding : getCodecs(session.getProperty("media.session.video.codecs"))) {
				// Engine parameters are read by index: 0 payload type, 3 bandwidth, 5 max-mbps,
				// 6-8 profile-level-id bytes, 9 packetization-mode. -1 means absent, and a payload
				// type of -1 skips the codec.
				int[] params = getVideoParameters(encoding,
						session.getProperty("media.session.video.resolution"), -1);
				if (params[0] != -1) {
					formats.add(String.valueOf(params[0]));
					lines.add("a=rtpmap:" + params[0] + " " + encoding + "/90000");
					// b=AS carries the largest bandwidth of the offered codecs.
					bandwidth = Math.max(bandwidth, params[3]);
					List<String> fmtp = new ArrayList<String>(3);
					if ((params[6] != -1) && (params[7] != -1) && (params[8] != -1)) {
						// For example 66, 224 and 31 give "42e01f".
						fmtp.add(String.format("profile-level-id=%02x%02x%02x",
								params[6], params[7], params[8]));
					}
					if (params[5] != -1) {
						fmtp.add("max-mbps=" + params[5]);
					}
					if (params[9] != -1) {
						fmtp.add("packetization-mode=" + params[9]);
					}
					if (!fmtp.isEmpty()) {
						lines.add("a=fmtp:" + params[0] + " " + String.join(";", fmtp));
					}
				}
			}
			// The video socket is created on the first video description and reused after that.
			if (session.getVideoRTPSocketAddress() == null) {
				session.setVideoRTPSocketAddress(createLocalAddress(session));
				if (!createVideoSocket(session, session.getVideoRTPSocketAddress())) {
					throw new MediaException("unable to create video socket "
							+ session.getVideoRTPSocketAddress());
				}
			}
		}

		InetSocketAddress address = (audio ? session.getAudioRTPSocketAddress()
				: session.getVideoRTPSocketAddress());
		CryptoPolicy crypto = getCryptoPolicy(session, mediaType);
		// SAVP is offered exactly when the session has a crypto policy for this media.
		String transport = (crypto != null ? "RTP/SAVP" : "RTP/AVP");
		List<String> description = new ArrayList<String>();
		description.add("m=" + mediaType + " " + address.getPort() + " "
				+ transport + " " + String.join(" ", formats));
		if (bandwidth != -1) {
			description.add("b=AS:" + bandwidth);
		}
		description.addAll(lines);
		description.add("a=" + getDirection(canSend(session, mediaType),
				canReceive(session, mediaType)));
		if (crypto != null) {
			description.add("a=crypto:1 " + crypto.getSecureDescription());
		}
		addICEAttributes(description, iceAttributes, mediaType, transport);
		return description;
	}

	/**
	 * Returns the answer to a remote media description: declined (port 0) without a stream URI,
	 * otherwise the chosen formats with the remote's payload types, the direction, the crypto
	 * attribute and the ICE attributes.
	 */
	private List<String> createAnswerDescription(MediaSession session,
			SessionDescription remoteSDP, String[] remote, URI uri,
			String crypto, Map<Integer, Object[]> iceAttributes) {
		String[] fields = SessionDescription.getFields(remote);
		List<String> description = new ArrayList<String>();
		if (uri == null) {
			// Declines by echoing the remote media, transport and formats with port 0.
			description.add("m=" + fields[0] + " 0 " + fields[2] + " " + fields[3]);
			return description;
		}

		boolean audio = getMediaType(uri).equals("audio");
		List<String> formats = new ArrayList<String>(3);
		// Lists the chosen codec, then DTMF, then CN, all in the remote's payload numbers, so
		// rtpmap and fmtp come from the remote lines.
		formats.add(String.valueOf(getCodecPayload(uri)));
		for (String name : new String[] { "dtmf", "cn" }) {
			String format = SessionDescription.getParameter(uri, name);
			if (format != null) {
				formats.add(format);
			}
		}
		InetSocketAddress address = (audio ? session.getAudioRTPSocketAddress()
				: session.getVideoRTPSocketAddress());
		description.add("m=" + fields[0] + " " + address.getPort() + " "
				+ fields[2] + " " + String.join(" ", formats));
		for (String format : formats) {
			description.add("a=rtpmap:" + format + " "
					+ SessionDescription.getRtpmap(remote, format));
			String fmtp = SessionDescription.getFmtp(remote, format);
			if (fmtp != null) {
				description.add("a=fmtp:" + format + " " + fmtp);
			}
		}
		description.add("a=" + getDirection(
				canSend(session, fields[0]) && allowsReceive(remoteSDP, remote),
				canReceive(session, fields[0]) && allowsSend(remoteSDP, remote)));
		// For SAVP the answer reuses the remote tag with the local policy that getCrypto made for
		// the same suite.
		if (!crypto.equals("")) {
			description.add("a=crypto:" + crypto.split(" ", 2)[0] + " "
					+ getCryptoPolicy(session, fields[0]).getSecureDescription());
		}
		addICEAttributes(description, iceAttributes, fields[0], fields[2]);
		return description;
	}

	/**
	 * Returns the stream URI of the first remote format that the local media description also
	 * has, or null when there is none. The stream sends with the remote payload type and
	 * receives with the local one, which is the remote one in an answer.
	 */
	private URI createStreamURI(SessionDescription remoteSDP, String[] remote,
			String[] local, boolean confirm) {
		// codec[0] is the remote payload type and codec[1] the local one.
		String[] codec = findFormat(remote, local, null);
		if (codec == null) {
			return null;
		}

		String[] fields = SessionDescription.getFields(remote);
		String mediaType = fields[0].toLowerCase();
		String[] rtpmap = SessionDescription.getRtpmap(remote, codec[0]).split("/");
		String fmtp = SessionDescription.getFmtp(remote, codec[0]);
		String host = remoteSDP.getConnectionAddress(remote);
		int port = Integer.parseInt(fields[1]);
		// IPv6 hosts are bracketed so the URI parses. rpt is the local type only when confirming
		// our own offer.
		StringBuilder uri = new StringBuilder(mediaType).append("://")
				.append(host.indexOf(':') != -1 ? "[" + host + "]" : host)
				.append(':').append(port).append('/').append(rtpmap[0])
				.append('/').append(rtpmap[1]).append("?transport=")
				.append(fields[2]).append("&pt=").append(codec[0])
				.append("&rpt=").append(confirm ? codec[1] : codec[0]);

		String bitrate = null;
		if (mediaType.equals("audio")) {
			// For audio the remote fmtp bitrate wins, falling back to the bitrate of the matched
			// local format.
			bitrate = SessionDescription.getFmtpParameter(fmtp, "bitrate");
			if (bitrate == null) {
				bitrate = SessionDescription.getFmtpParameter(
						SessionDescription.getFmtp(local, codec[1]), "bitrate");
			}
		} else {
			// For video the last b=AS line of the remote description wins.
			for (String line : remote) {
				if (line.startsWith("b=AS:")) {
					bitrate = line.substring(5).trim();
				}
			}
		}
		appendParameter(uri, "bitrate", bitrate);
		String[] cn = findFormat(remote, local, "CN");
		appendParameter(uri, "cn", cn != null ? cn[0] : null);
		String[] dtmf = findFormat(remote, local, "telephone-event");
		appendParameter(uri, "dtmf", dtmf != null ? dtmf[0] : null);
		String rtcp = SessionDescription.getAttribute(remote, "rtcp");
		// The first field of a=rtcp, otherwise the RTP port plus one, e.g. 5004 gives 5005.
		appendParameter(uri, "rtcp", rtcp != null ? rtcp.split(" ")[0]
				: String.valueOf(port + 1));
		appendParameter(uri, "content", SessionDescription.getAttribute(remote, "content"));
		if (rtpmap[0].equalsIgnoreCase("H264")) {
			String profileLevelId = SessionDescription.getFmtpParameter(fmtp, "profile-level-id");
			// A remote profile-level-id must have at least 6 hex digits.
			appendParameter(uri, "level", profileLevelId != null ? String.valueOf(
					Integer.parseInt(profileLevelId.substring(4, 6), 16)) : null);
			appendParameter(uri, "packetization-mode",
					SessionDescription.getFmtpParameter(fmtp, "packetization-mode"));
			appendParameter(uri, "sprop-parameter-sets",
					SessionDescription.getFmtpParameter(fmtp, "sprop-parameter-sets"));
		}
		return URI.create(uri.toString());
	}

	/**
	 * Returns the "tag suite inline:key" of the first remote crypto attribute with a known suite
	 * for RTP/SAVP, making the local policy of that suite when the session has none; "" for
	 * RTP/AVP; null when no remote crypto attribute can be used.
	 */
	private String getCrypto(MediaSession session, String[] remote,
			String[] fields) {
		if (!fields[2].equalsIgnoreCase("RTP/SAVP")) {
			return "";
		}
		for (String crypto : SessionDescription.getAttributes(remote, "crypto")) {
			// A crypto attribute is "tag suite key-params", so field 1 is the suite.
			String suite = crypto.split("\\s+")[1];
			if (CryptoPolicy.isSupported(suite)) {
				CryptoPolicy policy = getCryptoPolicy(session, fields[0]);
				// A policy with the same suite is kept; any other policy is replaced by a new one
				// for the remote suite.
				if ((policy == null) || !policy.getCryptoSuite().equals(suite)) {
					policy = new CryptoPolicy(suite, null);
					if (fields[0].equalsIgnoreCase("audio")) {
						session.setAudioCryptoPolicy(policy);
					} else {
						session.setVideoCryptoPolicy(policy);
					}
				}
				return crypto;
			}
		}
		return null;
	}

	/**
	 * Sets up the stream of a negotiated URI in the negotiated direction, replacing the stream of
	 * another URI for the same media; without a URI it only destroys that stream.
	 */
	private void applyStream(MediaSession session, SessionDescription remoteSDP,
			String[] remote, URI uri, CryptoPolicy receiveCrypto)
			throws MediaException {
		String mediaType = getMediaType(uri);
		boolean send = canSend(session, mediaType) && allowsReceive(remoteSDP, remote);
		boolean receive = canReceive(session, mediaType) && allowsSend(remoteSDP, remote);
		// Send crypto is passed only with receive crypto, that is only for SAVP.
		CryptoPolicy sendCrypto = (receiveCrypto != null
				? getCryptoPolicy(session, mediaType) : null);
		applyStream(session, uri, mediaType, getDirection(send, receive),
				sendCrypto, receiveCrypto);
	}

	private void applyStream(MediaSession session, URI uri, String mediaType,
			String direction, CryptoPolicy sendCrypto, CryptoPolicy receiveCrypto)
			throws MediaException {
		boolean audio = mediaType.equals("audio");
		URI previous = (audio ? session.getAudioURI() : session.getVideoURI());
		// Any change in the URI (port, payload, parameters) replaces the stream. An unchanged URI
		// reuses the existing stream and only redirects it.
		if ((previous != null) && !previous.equals(uri)) {
			if (audio) {
				destroyAudioStream(session, previous, true);
			} else {
				destroyVideoStream(session, previous, true);
			}
		}
		if (audio) {
			session.setAudioURI(uri);
			session.setAudioState(direction);
		} else {
			session.setVideoURI(uri);
			session.setVideoState(direction);
		}
		if (uri == null) {
			return;
		}

		// Both "sendrecv" and "sendonly" start with "send".
		boolean send = direction.startsWith("send");
		boolean receive = direction.equals("sendrecv") || direction.equals("recvonly");
		if (audio) {
			// sendAudio stops playout and receiveAudio stops sending, so both directions take
			// sendAudio and then the call's playout
			Object stream = createAudioStream(session, uri, sendCrypto, receiveCrypto);
			if (send) {
				sendAudio(stream, false);
				if (receive) {
					startTalking(session.getId());
				}
			} else if (receive) {
				receiveAudio(stream, false);
				startListening(session.getId());
			} else {
				// For inactive audio the stream is kept with sending paused.
				sendAudio(stream, true);
			}
		} else {
			Object stream = createVideoStream(session, uri, sendCrypto, receiveCrypto);
			sendVideo(stream, !send);
			receiveVideo(stream, !receive);
		}
	}

	/**
	 * Returns the first format of the remote media description (of the encoding, or of any
	 * encoding but telephone-event and CN when null) that the local one also has, as {remote
	 * payload type, local payload type}, or null.
	 */
	private static String[] findFormat(String[] remote, String[] local,
			String encoding) {
		String[] remoteFields = SessionDescription.getFields(remote);
		String[] localFields = SessionDescription.getFields(local);
		for (int i = 3; i < remoteFields.length; i++) {
			String rtpmap = SessionDescription.getRtpmap(remote, remoteFields[i]);
			if (rtpmap == null) {
				continue;
			}
			String[] parts = rtpmap.split("/");
			boolean event = parts[0].equalsIgnoreCase("telephone-event")
					|| parts[0].equalsIgnoreCase("CN");
			// When encoding is null, telephone-event and CN are skipped; otherwise only that
			// encoding is matched.
			if ((encoding != null) ? !parts[0].equalsIgnoreCase(encoding) : event) {
				continue;
			}
			String bitrate = SessionDescription.getFmtpParameter(
					SessionDescription.getFmtp(remote, remoteFields[i]), "bitrate");
			for (int j = 3; j < localFields.length; j++) {
				String localRtpmap = SessionDescription.getRtpmap(local, localFields[j]);
				String localBitrate = SessionDescription.getFmtpParameter(
						SessionDescription.getFmtp(local, localFields[j]), "bitrate");
				// Matches the encoding name ignoring case and the clock rate exactly; bit rates
				// must agree only when both sides give one. For example bitrate=24000 does not
				// match bitrate=32000.
				if ((localRtpmap != null)
						&& localRtpmap.split("/")[0].equalsIgnoreCase(parts[0])
						&& localRtpmap.split("/")[1].equals(parts[1])
						&& ((bitrate == null) || (localBitrate == null)
								|| bitrate.equals(localBitrate))) {
					return new String[] { remoteFields[i], localFields[j] };
				}
			}
		}
		return null;
	}

	/**
	 * Local send direction: not when muted with media.session.&lt;media&gt;.signal.mute, nor when
	 * sending video is paused.
	 */
	private static boolean canSend(MediaSession session, String mediaType) {
		String prefix = "media.session." + mediaType.toLowerCase();
		// A mute takes sending out of the SDP only together with signal.mute; send.paused always
		// does.
		return !(session.getBoolean(prefix + ".muted")
				&& session.getBoolean(prefix + ".signal.mute"))
				&& !session.getBoolean(prefix + ".send.paused");
	}

	/**
	 * Local receive direction: not while the call is held, nor when receiving video is paused.
	 */
	private static boolean canReceive(MediaSession session, String mediaType) {
		return !session.getBoolean("media.session.paused")
				&& !session.getBoolean("media.session." + mediaType.toLowerCase()
						+ ".receive.paused");
	}

	private static boolean allowsReceive(SessionDescription sdp, String[] remote) {
		String direction = sdp.getDirection(remote);
		return direction.equals("sendrecv") || direction.equals("recvonly");
	}

	private static boolean allowsSend(SessionDescription sdp, String[] remote) {
		String direction = sdp.getDirection(remote);
		return direction.equals("sendrecv") || direction.equals("sendonly");
	}

	private static String getDirection(boolean send, boolean receive) {
		return (send ? (receive ? "sendrecv" : "sendonly")
				: (receive ? "recvonly" : "inactive"));
	}

	private static CryptoPolicy getCryptoPolicy(MediaSession session,
			String mediaType) {
		return (mediaType.equalsIgnoreCase("audio") ? session.getAudioCryptoPolicy()
				: session.getVideoCryptoPolicy());
	}

	private static void addICEAttributes(List<String> description,
			Map<Integer, Object[]> iceAttributes, String mediaType,
			String transport) {
		Object[] attributes = (iceAttributes != null ? iceAttributes
				.get(SessionDescription.getICEMediaType(mediaType, transport)) : null);
		if (attributes != null) {
			for (Object attribute : attributes) {
				description.add("a=" + attribute);
			}
		}
	}

	private static void addLines(SessionDescription sdp, List<String> lines) {
		for (String line : lines) {
			sdp.addLine(line);
		}
	}

	private static String[] toArray(List<String> lines) {
		return lines.toArray(new String[lines.size()]);
	}

	private static List<String> getCodecs(String value) {
		// The list is separated by whitespace; null or blank gives an empty list.
		return ((value != null) && (value.trim().length() > 0)
				? Arrays.asList(value.trim().split("\\s+"))
				: Collections.<String> emptyList());
	}

	private static void appendParameter(StringBuilder uri, String name,
			String value) {
		if (value != null) {
			uri.append('&').append(name).append('=').append(value);
		}
	}

	private static int getInteger(URI uri, String name, int defaultValue) {
		String value = SessionDescription.getParameter(uri, name);
		return (value != null ? Integer.parseInt(value) : defaultValue);
	}
}
