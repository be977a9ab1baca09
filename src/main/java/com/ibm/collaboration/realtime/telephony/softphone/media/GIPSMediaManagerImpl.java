/*
 * Manages a softphone's audio and video media on top of voice-engine channels (GIPSChannel) and
 * video-engine channels (GIPSVideoChannel). For each MediaSession it creates, caches, looks up,
 * pauses and tears down those channels, storing each in the session's media-stream map under its
 * send-stream URI string. When a session has ICE enabled, an IceSessionAdapter stored in the
 * session under MEDIA_SESSION_ICE_ADAPTER supplies connectivity attributes and is handed the
 * created streams, and its listener turns negotiation results into media events. initialize
 * registers this object with the voice-activity, call, transport and key-frame callbacks; most of
 * those callbacks map back to a session by socket address and forward a media event through
 * sendMediaEvent, and uninitialize removes the registrations. Separately, local listeners are kept
 * in a list guarded by its own lock, and they receive raw microphone and speaker samples for as
 * long as audio monitoring is switched on by the first registration.
 */
package com.ibm.collaboration.realtime.telephony.softphone.media;

import com.ibm.collaboration.realtime.multimedia.ice.util.IceSessionAdapter;
import com.ibm.collaboration.realtime.multimedia.phonegrid.CallInvite;
import com.ibm.collaboration.realtime.multimedia.phonegrid.PhoneGridListener;
import com.ibm.collaboration.realtime.multimedia.phonegrid.internal.client.Client;
import com.ibm.collaboration.realtime.multimedia.phonegrid.internal.gips.AudioMonitoringListener;
import com.ibm.collaboration.realtime.multimedia.phonegrid.internal.gips.AudioMonitoringManager;
import com.ibm.collaboration.realtime.multimedia.phonegrid.internal.gips.GIPSChannel;
import com.ibm.collaboration.realtime.multimedia.phonegrid.internal.gips.GIPSCodec;
import com.ibm.collaboration.realtime.multimedia.phonegrid.internal.gips.GIPSGeneral;
import com.ibm.collaboration.realtime.multimedia.phonegrid.internal.gips.GIPSOutputStream;
import com.ibm.collaboration.realtime.multimedia.phonegrid.internal.gips.GIPSTransport;
import com.ibm.collaboration.realtime.multimedia.phonegrid.internal.gips.GIPSVadCallback;
import com.ibm.collaboration.realtime.multimedia.phonegrid.internal.gips.TransportListener;
import com.ibm.collaboration.realtime.multimedia.phonegrid.internal.gips.TransportManager;
import com.ibm.collaboration.realtime.multimedia.phonegrid.internal.mixer.VoiceActivityListener;
import com.ibm.collaboration.realtime.multimedia.phonegrid.telephony.TelephonyInvite;
import com.ibm.collaboration.realtime.multimedia.video.gips.GIPSChannelCallback;
import com.ibm.collaboration.realtime.multimedia.video.gips.GIPSVideoChannel;
import com.ibm.collaboration.realtime.multimedia.video.gips.GIPSVideoChannelManager;
import com.ibm.collaboration.realtime.multimedia.video.gips.GIPSVideoCodec;
import com.ibm.collaboration.realtime.multimedia.video.gips.GIPSVideoCodecChangeListener;
import com.ibm.collaboration.realtime.multimedia.video.gips.GIPSVideoFactory;
import com.ibm.collaboration.realtime.multimedia.video.gips.GIPSVideoTransport;
import com.ibm.collaboration.realtime.multimedia.video.gips.GIPSVideoUtil;
import com.ibm.collaboration.realtime.multimedia.video.gips.KeyFrameRequest;
import com.ibm.collaboration.realtime.multimedia.video.gips.KeyFrameRequestListener;
import com.ibm.collaboration.realtime.multimedia.video.gips.VideoProperties;
import com.ibm.collaboration.realtime.telephony.internal.device.DeviceFactoryInternal;
import com.ibm.collaboration.realtime.telephony.internal.device.VideoResolution;
import com.ibm.collaboration.realtime.telephony.media.LocalMediaEventListener;
import com.ibm.collaboration.realtime.telephony.softphone.strings.Messages;
import com.ibm.collaboration.realtime.telephony.softphone.util.LoggingUtil;
import com.ibm.collaboration.realtime.telephony.softphone.util.ServiceUtil;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Canvas;

/**
 * Implementation of GIPS MediaManager.
 */
@SuppressWarnings("restriction")
public class GIPSMediaManagerImpl extends AbstractMediaManager
		implements VoiceActivityListener, GIPSVideoCodecChangeListener,
		PhoneGridListener, TransportListener, KeyFrameRequestListener {
	/** The class name. */
	private static final String CNAME = GIPSMediaManagerImpl.class.getName();
	/** The logger. */
	private static final Logger LOGGER = LoggingUtil.LOGGER;
	/** The local media event listeners. */
	private List<LocalMediaEventListener> localListeners = null;
	/** The audio monitoring listener. */
	private MediaMgrAudioMonitoringListener audioMonitoringListener = null;
	/** The media session ice adapter key. */
	public static final String MEDIA_SESSION_ICE_ADAPTER = "media.session.ice.adapter";

	/** Ctor. */
	public GIPSMediaManagerImpl() {
		// Only when this class's logger admits FINER are the three engine package loggers raised
		// to FINE, so their detail joins the softphone trace. A logger whose effective level
		// already admits FINE, through its own setting or an inherited one, is left untouched.
		if (LOGGER.isLoggable(Level.FINER)) {
			List<String> loggerNames = new ArrayList<String>(5);
			loggerNames.add("com.ibm.collaboration.realtime.multimedia");
			loggerNames
					.add("com.ibm.collaboration.realtime.multimedia.phonegrid.internal.gips");
			loggerNames
					.add("com.ibm.collaboration.realtime.multimedia.video.gips");

			for (int i = 0; i < loggerNames.size(); i++) {
				Logger logger = Logger.getLogger(loggerNames.get(i));
				if (!logger.isLoggable(Level.FINE)) {
					logger.setLevel(Level.FINE);
				}
			}
		}

		// The list is both the registry of local audio listeners and the lock object for
		// addListener, removeListener, uninitialize and notifyLocalAudioListeners. It is created
		// once here and must not be replaced later, or those synchronized blocks would stop
		// excluding one another.
		localListeners = new ArrayList<LocalMediaEventListener>(1);
	}

	/* (non-Javadoc)
	 * @see com.ibm.collaboration.realtime.telephony.softphone.media.AbstractMediaManager
	 * #writeSummary(java.io.PrintWriter) */
	public void writeSummary(PrintWriter writer) {
		// The superclass summary is written first, and this class appends only its own listener
		// state. Each section prints the object's toString, so an empty registry shows as an empty
		// list and an absent monitoring listener shows as null.
		super.writeSummary(writer);

		// Dump local listeners and the audio monitoring listener
		try {
			// Any Throwable from the writer or from a listener's toString is caught and logged at
			// FINER, so writing a diagnostic summary cannot fail its caller.
			writer.println("Local Media Event Listeners:");
			writer.println(
					"=============================================");
			writer.println(localListeners);
			writer.println();
			writer.println("Audio Monitoring Listener:");
			writer.println(
					"=============================================");
			writer.println(audioMonitoringListener);
			writer.println();
		} catch (Throwable t) {
			LOGGER.logp(Level.FINER, CNAME, "writeSummary", t.toString(), t);
		}
	}

	/* (non-Javadoc) see
	 * com.ibm.collaboration.realtime.telephony.softphone.media.MediaManager
	 * #addListener
	 * (com.ibm.collaboration.realtime.telephony.media.LocalMediaEventListener
	 * ) */
	public void addListener(LocalMediaEventListener listener) {
		// Lazy instantiate and add the audio monitoring listener
		synchronized (localListeners) {
			// The emptiness test runs inside the lock, so when two threads add the first listener
			// at once only one enables monitoring and registers a single
			// MediaMgrAudioMonitoringListener. Later adds only append. Adding the same listener
			// twice stores it twice, and it then receives each audio callback twice.
			if (localListeners.isEmpty()) {
				AudioMonitoringManager.getAudioMonitoringManager()
						.enableMonitoring();
				audioMonitoringListener = new MediaMgrAudioMonitoringListener();
				AudioMonitoringManager.getAudioMonitoringManager().addListener(
						audioMonitoringListener);
			}

			localListeners.add(listener);
		}
	}

	/* (non-Javadoc) see
	 * com.ibm.collaboration.realtime.telephony.softphone.media.MediaManager
	 * #removeListener
	 * (com.ibm.collaboration.realtime.telephony.media.LocalMediaEventListener
	 * ) */
	public void removeListener(LocalMediaEventListener listener) {
		// Remove and lazy destroy the audio monitoring listener
		synchronized (localListeners) {
			// Monitoring is torn down when the last registered listener is removed; removing a
			// listener that was never added leaves it running.
			if (localListeners.size() == 1 && localListeners.contains(listener)) {
				AudioMonitoringManager.getAudioMonitoringManager()
						.disableMonitoring();
				AudioMonitoringManager.getAudioMonitoringManager()
						.removeListener(audioMonitoringListener);
				audioMonitoringListener = null;
			}

			// ArrayList.remove drops only the first equal entry. A listener added twice therefore
			// needs two removals, and the teardown test above only succeeds once it is the sole
			// remaining entry.
			localListeners.remove(listener);
		}
	}

	/* (non-Javadoc) see
	 * com.ibm.collaboration.realtime.telephony.softphone.media.MediaManager
	 * #getICEAttributes
	 * (com.ibm.collaboration.realtime.telephony.softphone.media.MediaSession) 
	 */
	@SuppressWarnings("unchecked")
	public Map<Integer, Object[]> getICEAttributes(MediaSession session) {
		// Stays null, and is returned as null, when the session does not have ICE enabled, so
		// callers must read null as no ICE attributes. Otherwise the map ends up keyed by each
		// requested ICE media-type constant.
		Map<Integer, Object[]> iceAttributes = null;
		if (session.getBoolean("media.session.ice.enabled")) {
			SessionDescription remoteSDP = session.getRemoteSDP();
			// No remote SDP means this side is making the offer, and the adapter is then called
			// with a null offered SDP.
			String offeredSDP = (remoteSDP != null ? remoteSDP.toString()
					: null);
			IceSessionAdapter msAdapter = getICESessionAdapter(session);
			long start = System.currentTimeMillis();
			int[] mediaTypes = null;
			// Plain RTP/AVP is always requested for both audio and video, and an RTP/SAVP entry is
			// added for each medium that has a crypto policy. Example: an audio policy but no
			// video policy gives three types: audio AVP, audio SAVP and video AVP. Both policies
			// give four types, and neither gives two.
			if ((session.getAudioCryptoPolicy() != null)
					&& (session.getVideoCryptoPolicy() != null)) {
				mediaTypes = new int[] {
						SessionDescription.ICE_AUDIO_TRANSPORT_RTP_AVP,
						SessionDescription.ICE_AUDIO_TRANSPORT_RTP_SAVP,
						SessionDescription.ICE_VIDEO_TRANSPORT_RTP_AVP,
						SessionDescription.ICE_VIDEO_TRANSPORT_RTP_SAVP };
			} else if (session.getAudioCryptoPolicy() != null) {
				mediaTypes = new int[] {
						SessionDescription.ICE_AUDIO_TRANSPORT_RTP_AVP,
						SessionDescription.ICE_AUDIO_TRANSPORT_RTP_SAVP,
						SessionDescription.ICE_VIDEO_TRANSPORT_RTP_AVP, };
			} else if (session.getVideoCryptoPolicy() != null) {
				mediaTypes = new int[] {
						SessionDescription.ICE_AUDIO_TRANSPORT_RTP_AVP,
						SessionDescription.ICE_VIDEO_TRANSPORT_RTP_AVP,
						SessionDescription.ICE_VIDEO_TRANSPORT_RTP_SAVP, };
			} else {
				mediaTypes = new int[] {
						SessionDescription.ICE_AUDIO_TRANSPORT_RTP_AVP,
						SessionDescription.ICE_VIDEO_TRANSPORT_RTP_AVP, };
			}

			// On the first call for this session a new adapter is built and stored in the session.
			// Its createSession result becomes the initial attribute map, and startSession is then
			// run with the same offered SDP and media types.
			if (msAdapter == null) {
				msAdapter = createICESessionAdapter(session);

				// set SIP call;
				if (msAdapter != null) {
					// When ServiceUtil.getStatus reports true, the new adapter is flagged as a SIP
					// call before its session is created.
					if (ServiceUtil.getStatus()) {
						msAdapter.setSIPCall(true);
					}
				}

				iceAttributes = msAdapter.createSession(offeredSDP, mediaTypes);
				msAdapter.startSession(offeredSDP, mediaTypes);
			}

			// The flag is set again here so that an adapter already stored in the session by an
			// earlier call also carries the SIP-call flag.
			if (ServiceUtil.getStatus()) {
				msAdapter.setSIPCall(true);
			}

			// Detect whether the ICE session needs to be restarted
			if (msAdapter.isRestartNeeded(offeredSDP)) {
				msAdapter.closeSession();
				msAdapter = createICESessionAdapter(session);
				iceAttributes = msAdapter.createSession(offeredSDP, mediaTypes);
				msAdapter.startSession(offeredSDP, mediaTypes);
				if (LOGGER.isLoggable(Level.FINE)) {
					StringBuffer message = new StringBuffer();
					message.append("session id=").append(session.getId());
					message.append(" [ICE] session restarted offeredSDP=")
							.append(offeredSDP);
					LOGGER.logp(Level.FINE, CNAME, "getICEAttributes",
							message.toString());
				}
			}

			// When an existing adapter is reused without a restart, nothing above has produced a
			// map, so an empty one is started here.
			if (iceAttributes == null) {
				iceAttributes = new HashMap<Integer, Object[]>();
			}

			// Get ICE attributes for the media type
			for (int i = 0; i < mediaTypes.length; i++) {
				Integer mediaType = Integer.valueOf(mediaTypes[i]);
				if (!iceAttributes.containsKey(mediaType)) {
					iceAttributes.put(mediaType,
							msAdapter.getICEAttributes(mediaType));
				}
			}

			// Logs the milliseconds elapsed since start, each type's attributes as a list, and
			// both SDPs, for tracing ICE setup time and results.
			if (LOGGER.isLoggable(Level.FINE)) {
				StringBuffer message = new StringBuffer();
				message.append("session id=").append(session.getId());
				message.append(" [ICE] elapsed time=");
				message.append(System.currentTimeMillis() - start);
				for (Integer mediaType : iceAttributes.keySet()) {
					Object[] ia = iceAttributes.get(mediaType);
					message.append(" iceAttributes[").append(mediaType)
							.append("]=");
					if (ia != null) {
						message.append(Arrays.asList(ia));
					}
				}
				message.append("\nlocalSDP=").append(session.getLocalSDP());
				message.append("\nremoteSDP=").append(session.getRemoteSDP());
				LOGGER.logp(Level.FINE, CNAME, "getICEAttributes",
						message.toString());
			}
		}

		return iceAttributes;
	}

	/* (non-Javadoc) see
	 * com.ibm.collaboration.realtime.telephony.softphone.media.MediaManager
	 * #createAudioSocket
	 * (com.ibm.collaboration.realtime.telephony.softphone.media.MediaSession
	 * ,java.net.InetSocketAddress) */
	public boolean createAudioSocket(MediaSession session,
			InetSocketAddress connectAddress) throws MediaException {
		// Create the singleton audio transport to manage the audio send socket
		boolean rc = true;
		// The transport is obtained for the given connect address and the session's audio traffic
		// class. The method reports false instead of throwing when no transport comes back or the
		// transport recorded an exception, so callers must check the result.
		GIPSTransport gipsTransport = GIPSTransport
				.getInstance(
						connectAddress,
						session.getInteger(
								"media.session.audio.traffic.class"),
						true);
		if ((gipsTransport == null) || gipsTransport.hasException()) {
			rc = false;
		}

		if (LOGGER.isLoggable(Level.FINE)) {
			LOGGER.logp(
					Level.FINE, CNAME, "createAudioSocket",
					new StringBuilder("session id=").append(session.getId())
							.append(" rc=").append(rc)
							.append(" addr=").append(connectAddress).toString());
		}

		return rc;
	}

	/* (non-Javadoc) see
	 * com.ibm.collaboration.realtime.telephony.softphone.media.MediaManager
	 * #createAudioStream (com.ibm.collaboration.realtime.telephony
	 * .softphone.media.MediaSession, java.net.URI,
	 * com.ibm.collaboration.realtime.telephony.softphone.media.CryptoPolicy,
	 * com.ibm.collaboration.realtime.telephony.softphone.media.CryptoPolicy) */
	public Object createAudioStream(MediaSession session, URI sendStreamURI,
			CryptoPolicy sendCrypto, CryptoPolicy receiveCrypto)
			throws MediaException {
		// Holds the channel that is returned: either a live stream already found for the URI or a
		// newly built one. It is still null in the failure log if the lookup itself throws.
		GIPSChannel gipsChannel = null;
		try {
			// Lookup and creation share the session lock, so two callers asking for the same send
			// URI at once cannot both find nothing and build two channels.
			synchronized (session) {
				gipsChannel = (GIPSChannel) getAudioStream(session,
						sendStreamURI);
				if (gipsChannel == null) {
					// Get the send host and port
					String sendHost = sendStreamURI.getHost();
					// The remote host and port from the send URI serve as both the sending
					// destination and the receiving socket below, with -1 passed for the remaining
					// port argument of each call.
					int sendPort = sendStreamURI.getPort();

					// Get codec information
					GIPSCodec gipsCodec = getSendGIPSCodec(session,
							sendStreamURI);

					// Create channel
					GIPSTransport gipsTransport = GIPSTransport
							.getInstance(session.getAudioRTPSocketAddress(),
									session.getInteger("media.session.audio.traffic.class"),
									true);
					// The channel is bound to the audio transport that was looked up with the
					// session's RTP socket address and traffic class, the same arguments that
					// releaseSession uses. It is created with the send codec, which carries the
					// URI's codec payload type.
					gipsChannel = GIPSChannel.createChannel(false,
							gipsCodec,
							false, gipsTransport);

					// Set the receiving and sending sockets
					gipsChannel.setReceivingSocket(new String[] { sendHost },
							sendPort, -1);
					gipsChannel.setSendingSocket(sendHost, sendPort, -1);

					// Set receive codec
					GIPSCodec receiveCodec = getReceiveGIPSCodec(session,
							sendStreamURI);
					// The receive codec is a separate object carrying the receive payload type, so
					// the send and receive payload numbers can differ on one channel.
					gipsChannel.setRecPayloadType(receiveCodec);

					// Enable VAD
					int cnPayloadType = getCNPayload(sendStreamURI);
					// A comfort-noise payload of -1 means none was negotiated, and voice activity
					// detection is then turned off with its second flag forced true. With a
					// comfort-noise payload, detection is turned on and the second flag comes from
					// the session's gips.disableDTX setting.
					if (cnPayloadType != -1) {
						gipsChannel.setCNPayloadType(cnPayloadType);
						gipsChannel.setVADStatus(true, session
								.getBoolean("gips.disableDTX"));
					} else {
						gipsChannel.setVADStatus(false, true);
					}

					// Enable RTCP
					gipsChannel.setRTCPEnabled(session.getQoS()
							&& (getRTCP(sendStreamURI) != 0));

					// Negotiate secure send stream?
					if (receiveCrypto != null) {
						// The receive policy's crypto suite picks the protection. ST_FIPS and
						// ST_RC2 both install the receive key through setEncryptionKey and differ
						// only in its third flag. Any other suite enables SRTP with the send
						// policy for outgoing media and the receive policy for incoming media.
						// That branch reads sendCrypto, so a receive policy with such a suite must
						// come with a send policy, and the suite string itself must not be null.
						String cryptoSuite = receiveCrypto.getCryptoSuite();
						if (cryptoSuite
								.equalsIgnoreCase("ST_FIPS")) {
							gipsChannel.setEncryptionKey(
									receiveCrypto.getKey(), false, true);
						} else if (cryptoSuite
								.equalsIgnoreCase("ST_RC2")) {
							gipsChannel.setEncryptionKey(
									receiveCrypto.getKey(), false, false);
						} else {
							// Enable SRTP send and receive
							gipsChannel.enableSRTPSend(
									sendCrypto.getCipherType(),
									sendCrypto.getCipherKeyLength(),
									sendCrypto.getAuthType(),
									sendCrypto.getAuthKeyLength(),
									sendCrypto.getAuthTagLength(),
									sendCrypto.getSecurity(),
									sendCrypto.getKey());
							gipsChannel.enableSRTPReceive(
									receiveCrypto.getCipherType(),
									receiveCrypto.getCipherKeyLength(),
									receiveCrypto.getAuthType(),
									receiveCrypto.getAuthKeyLength(),
									receiveCrypto.getAuthTagLength(),
									receiveCrypto.getSecurity(),
									receiveCrypto.getKey());

							// Logged only when the two policies' string forms differ, so identical
							// send and receive policies produce no message.
							if (LOGGER.isLoggable(Level.FINE)) {
								String sendString = sendCrypto.toString();
								String receiveString = receiveCrypto.toString();
								if (!sendString.equals(receiveString)) {
									StringBuffer message = new StringBuffer();
									message.append(
											"negotiated unique crypto policies");
									message.append("\nsendCrypto   =")
											.append(sendString);
									message.append("\nreceiveCrypto=")
											.append(receiveString);
									LOGGER.logp(Level.FINE, CNAME,
											"createAudioStream",
											message.toString());
								}
							}
						}
					}

					// Mute the mic?
					if (session.getBoolean(
							"media.session.audio.muted")) {
						// The mute flag stored in the session is applied at creation, so a call
						// muted before its audio stream existed starts muted. Voice activity
						// monitoring, ICE start and caching follow. Caching under
						// sendStreamURI.toString() comes last, so if the ICE start throws, no
						// entry is stored for this URI.
						gipsChannel.muteMicrophone(true);
					}

					// Start voice activity monitoring
					gipsChannel.monitorVoiceActivity();

					// Start the ICE session
					startICESession(session, sendStreamURI, gipsChannel);

					// Cache the stream
					session.addMediaStream(sendStreamURI.toString(),
							gipsChannel);

					if (LOGGER.isLoggable(Level.FINE)) {
						LOGGER.logp(
								Level.FINE, CNAME, "createAudioStream",
								new StringBuilder(
										"created audio stream session id=")
												.append(session.getId()).append(
														" sendStreamURI=")
												.append(sendStreamURI).append(
														" sendCodec=")
												.append(gipsCodec)
												.append(" recvCodec=")
												.append(receiveCodec)
												.append(" gipsChannel=")
												.append(gipsChannel).toString());
					}
				}
			}
		} catch (Throwable e) {
			// Any Throwable, including a ClassCastException when the stream found is not an audio
			// channel, is logged at WARNING and rethrown wrapped in MediaException. The FINE
			// message adds the current media sessions for diagnosis.
			LOGGER.logp(Level.WARNING, CNAME, "createAudioStream", e.toString(),
					e);
			if (LOGGER.isLoggable(Level.FINE)) {
				LOGGER.logp(
						Level.FINE, CNAME, "createAudioStream",
						new StringBuffer(
								"exception creating audio stream id=")
										.append(session.getId()).append(
												" sendStreamURI=")
										.append(sendStreamURI).append(
												" gipsChannel=")
										.append(gipsChannel).append(
												" mediaSessions=")
										.append(getMediaSessions()).toString());
			}
			throw new MediaException(e);
		}

		return gipsChannel;
	}

	/* (non-Javadoc) see
	 * com.ibm.collaboration.realtime.telephony.softphone.media.MediaManager
	 * #createVideoSocket
	 * (com.ibm.collaboration.realtime.telephony.softphone.media.MediaSession
	 * ,java.net.InetSocketAddress) */
	public boolean createVideoSocket(MediaSession session,
			InetSocketAddress connectAddress) throws MediaException {
		// Create the singleton video transport to manage the send socket
		boolean rc = true;
		// Mirrors createAudioSocket for the video transport, using the session's video traffic
		// class; the video transport lookup takes no third flag.
		GIPSVideoTransport gipsVideoTransport = GIPSVideoTransport
				.getInstance(connectAddress,
						session.getInteger(
								"media.session.video.traffic.class"));
		if ((gipsVideoTransport == null) || gipsVideoTransport.hasException()) {
			rc = false;
		}

		if (LOGGER.isLoggable(Level.FINE)) {
			LOGGER.logp(
					Level.FINE, CNAME, "createVideoSocket",
					new StringBuilder("session id=").append(session.getId())
							.append(" rc=").append(rc)
							.append(" addr=").append(connectAddress).toString());
		}

		return rc;
	}

	/* (non-Javadoc) see
	 * com.ibm.collaboration.realtime.telephony.softphone.media.MediaManager
	 * #createVideoStream (com.ibm.collaboration.realtime.telephony
	 * .softphone.media.MediaSession, java.net.URI,
	 * com.ibm.collaboration.realtime.telephony.softphone.media.CryptoPolicy,
	 * com.ibm.collaboration.realtime.telephony.softphone.media.CryptoPolicy) */
	public Object createVideoStream(MediaSession session, URI sendStreamURI,
			CryptoPolicy sendCrypto, CryptoPolicy receiveCrypto)
			throws MediaException {
		// Holds the returned channel. It is reused when getVideoStream finds a live one; otherwise
		// it is built and cached below.
		GIPSVideoChannel gipsVideoChannel = null;
		try {
			String content = getContent(sendStreamURI);
			// Only the main content stream is accepted. A null content value passes, and any other
			// value is rejected with a MediaException that the catch below wraps a second time.
			if ((content != null) && !content.equals("main")) {
				throw new MediaException(
						"unsupported content=" + content);
			}

			synchronized (session) {
				gipsVideoChannel = (GIPSVideoChannel) getVideoStream(session,
						sendStreamURI);
				if (gipsVideoChannel == null) {
					// Assoc audio channel
					GIPSChannel[] gipsChannels = getGIPSChannels(session);
					// The first live audio channel in the session's key order supplies the audio
					// channel id passed to createVideoChannel. With no audio channel the id stays
					// 0, and the gap is only logged.
					int audioChannelId = 0;
					if ((gipsChannels.length > 0) && (gipsChannels[0] != null)) {
						audioChannelId = gipsChannels[0].getId();
					} else {
						if (LOGGER.isLoggable(Level.FINE)) {
							LOGGER.logp(Level.FINE, CNAME, "createVideoStream",
									new StringBuilder(
											"unable to find an audio channel for session=")
													.append(session).toString());
						}
					}

					// Get codec information
					GIPSVideoTransport gipsVideoTransport = GIPSVideoTransport
							.getInstance(session.getVideoRTPSocketAddress(),
									session.getInteger(
											"media.session.video.traffic.class"));
					// The first codec in the negotiated list supplies the codec-specific parameter
					// given to the channel and the description reported later. An empty list makes
					// get(0) throw, which ends up as a MediaException. Example: an H264 offer
					// whose maximum level is below every local codec's level, or an encoding other
					// than H264 or H263, gives an empty list.
					List<GIPSVideoCodec> gipsVideoCodecs = getGIPSVideoCodecs(session,
							sendStreamURI);
					GIPSVideoCodec gipsVideoCodec = gipsVideoCodecs
							.get(0);

					// Create channel
					gipsVideoChannel = GIPSVideoChannelManager
							.createVideoChannel(audioChannelId,
									gipsVideoTransport, gipsVideoCodecs,
									gipsVideoCodec.getCodecSpecificParameter(),
									false, 0);

					// Enable RTCP
					gipsVideoChannel.setRTCPEnabled(session.getQoS()
							&& (getRTCP(sendStreamURI) != 0));

					// Enable signal packet loss
					gipsVideoChannel
							.setSignalPacketLoss(session.getBoolean(
									"media.session.video.signal.packet.loss"));

					// Enable receiving and sending
					GIPSVideoChannelManager.assoicateVideoChannel(
							gipsVideoChannel.getChannelId(),
							sendStreamURI.getHost(), sendStreamURI.getPort());

					// Negotiate secure send stream?
					if (receiveCrypto != null) {
						String cryptoSuite = receiveCrypto.getCryptoSuite();
						// Unlike audio, ST_FIPS and ST_RC2 both install the receive key through
						// the same single setEncryptionKey call. Any other suite enables SRTP in
						// both directions and likewise needs a non-null sendCrypto.
						if (cryptoSuite
								.equalsIgnoreCase("ST_FIPS")
								|| cryptoSuite.equalsIgnoreCase(
										"ST_RC2")) {
							gipsVideoChannel
									.setEncryptionKey(receiveCrypto.getKey());
						} else {
							// Enable SRTP send and receive
							gipsVideoChannel.enableSRTPSend(
									sendCrypto.getCipherType(),
									sendCrypto.getCipherKeyLength(),
									sendCrypto.getAuthType(),
									sendCrypto.getAuthKeyLength(),
									sendCrypto.getAuthTagLength(),
									sendCrypto.getSecurity(),
									sendCrypto.getKey());
							gipsVideoChannel.enableSRTPReceive(
									receiveCrypto.getCipherType(),
									receiveCrypto.getCipherKeyLength(),
									receiveCrypto.getAuthType(),
									receiveCrypto.getAuthKeyLength(),
									receiveCrypto.getAuthTagLength(),
									receiveCrypto.getSecurity(),
									receiveCrypto.getKey());

							if (LOGGER.isLoggable(Level.FINE)) {
								String sendString = sendCrypto.toString();
								String receiveString = receiveCrypto.toString();
								if (!sendString.equals(receiveString)) {
									StringBuffer message = new StringBuffer();
									message.append(
											"negotiated unique crypto policies");
									message.append("\nsendCrypto   =")
											.append(sendString);
									message.append("\nreceiveCrypto=")
											.append(receiveString);
									LOGGER.logp(Level.FINE, CNAME,
											"createVideoStream",
											message.toString());
								}
							}
						}
					}

					// Start the ICE session
					startICESession(session, sendStreamURI, gipsVideoChannel);

					// Cache the stream
					session.addMediaStream(sendStreamURI.toString(),
							gipsVideoChannel);

					// After logging, a media event with code 112 carrying the first codec's
					// description is sent. It is sent only when a channel is newly built, not when
					// an existing one is reused.
					if (LOGGER.isLoggable(Level.FINE)) {
						LOGGER.logp(
								Level.FINE, CNAME, "createVideoStream",
								new StringBuilder(
										"created video stream session id=")
												.append(session.getId()).append(
														" sendStreamURI=")
												.append(sendStreamURI).append(
														" gipsVideoCodec=")
												.append(gipsVideoCodec)
												.append(" gipsVideoChannel=")
												.append(gipsVideoChannel)
												.toString());
					}

					// Send media event with the video codec description
					sendMediaEvent(
							createMediaEvent(112,
									session.getId(),
									session.getProperty(
											"media.session.placeid"),
									gipsVideoCodec.getDescription(), -1));
				}
			}
		} catch (Throwable e) {
			LOGGER.logp(Level.WARNING, CNAME, "createVideoStream", e.toString(),
					e);
			if (LOGGER.isLoggable(Level.FINE)) {
				LOGGER.logp(
						Level.FINE, CNAME, "createVideoStream",
						new StringBuffer(
								"exception creating video stream id=")
										.append(session.getId()).append(
												" sendStreamURI=")
										.append(sendStreamURI).append(
												" gipsVideoChannel=")
										.append(gipsVideoChannel).append(
												" mediaSessions=")
										.append(getMediaSessions()).toString());
			}
			throw new MediaException(e);
		}

		return gipsVideoChannel;
	}

	/* (non-Javadoc) see
	 * com.ibm.collaboration.realtime.telephony.softphone.media.MediaManager
	 * #destroyAudioStream(com
	 * .ibm.collaboration.realtime.telephony.softphone.media.MediaSession,
	 * java.net.URI, boolean) */
	public void destroyAudioStream(MediaSession session, URI sendStreamURI,
			boolean iceSuccess) throws MediaException {
		// ICE is stopped before the stream is destroyed, so the stream is unregistered from the
		// adapter while it still exists. Every failure is logged at SEVERE and swallowed, so
		// callers get no error despite the declared MediaException. A null lookup result is passed
		// on, and destroyMediaStream only logs it.
		try {
			Object mediaStream = getAudioStream(session, sendStreamURI);

			// Stop the ICE session
			stopICESession(session, sendStreamURI, mediaStream, iceSuccess);

			// Destroy the media stream
			destroyMediaStream(session, sendStreamURI, mediaStream);
		} catch (Throwable t) {
			LOGGER.logp(Level.SEVERE, CNAME, "destroyAudioStream", t.toString(),
					t);
		}
	}

	/* (non-Javadoc) see
	 * com.ibm.collaboration.realtime.telephony.softphone.media.MediaManager
	 * #destroyVideoStream(com
	 * .ibm.collaboration.realtime.telephony.softphone.media.MediaSession,
	 * java.net.URI, boolean) */
	public void destroyVideoStream(MediaSession session, URI sendStreamURI,
			boolean iceSuccess) throws MediaException {
		try {
			Object mediaStream = getVideoStream(session, sendStreamURI);

			// Stop the ICE session
			stopICESession(session, sendStreamURI, mediaStream, iceSuccess);

			// Destroy the media stream
			destroyMediaStream(session, sendStreamURI, mediaStream);
		} catch (Throwable t) {
			LOGGER.logp(Level.SEVERE, CNAME, "destroyVideoStream", t.toString(),
					t);
		}
	}

	/* (non-Javadoc) see
	 * com.ibm.collaboration.realtime.telephony.softphone.media.MediaManager
	 * #getAudioStream(com.ibm.
	 * collaboration.realtime.telephony.softphone.media.MediaSession,
	 * java.net.URI) */
	public Object getAudioStream(MediaSession session, URI sendStreamURI)
			throws MediaException {
		// The search runs in three steps and stops once a live stream is found. First comes the
		// exact key sendStreamURI.toString(). Next, when the ICE adapter holds an audio address
		// with a positive port, the first cached stream with the same media type, transport and
		// encoding is taken, whatever its host and port. Last comes the first cached stream
		// matching host, port, type, transport and encoding. After each step a terminated channel
		// is removed from the session and treated as not found.
		Object mediaStream = session.getMediaStream(sendStreamURI.toString());
		if (mediaStream != null) {
			GIPSChannel gipsChannel = (GIPSChannel) mediaStream;
			if (gipsChannel.isTerminated()) {
				mediaStream = null;
				session.removeMediaStream(gipsChannel);
			}
		}

		// Look up the ICE media stream if ICE was successful
		if (mediaStream == null) {
			// A port above zero on the adapter's audio address decides whether the looser
			// type-only match is tried; a null address or port 0 skips it.
			IceSessionAdapter msAdapter = getICESessionAdapter(session);
			if (msAdapter != null) {
				InetSocketAddress audioAddress = msAdapter
						.getAudioAddress();
				if ((audioAddress != null) && (audioAddress.getPort() > 0)) {
					mediaStream = getICEMediaStream(session, sendStreamURI);
				}
			}
		}

		// Remove terminated media stream
		if (mediaStream != null) {
			GIPSChannel gipsChannel = (GIPSChannel) mediaStream;
			if (gipsChannel.isTerminated()) {
				mediaStream = null;
				session.removeMediaStream(gipsChannel);
			}
		}

		// Look up a matching cached media stream
		if (mediaStream == null) {
			// Unlike the ICE step, this lookup also requires the host and port to match, with the
			// text fields compared without regard to case.
			mediaStream = getMediaStream(session, sendStreamURI);
		}

		// Remove terminated media stream
		if (mediaStream != null) {
			GIPSChannel gipsChannel = (GIPSChannel) mediaStream;
			if (gipsChannel.isTerminated()) {
				mediaStream = null;
				session.removeMediaStream(gipsChannel);
			}
		}

		return mediaStream;
	}

	/* (non-Javadoc) see
	 * com.ibm.collaboration.realtime.telephony.softphone.media.MediaManager
	 * #getVideoStream(com.ibm.
	 * collaboration.realtime.telephony.softphone.media.MediaSession,
	 * java.net.URI) */
	public Object getVideoStream(MediaSession session, URI sendStreamURI)
			throws MediaException {
		// Uses the same three-step search as getAudioStream, but casts to the video channel type
		// and uses the adapter's video address for the ICE step.
		Object mediaStream = session.getMediaStream(sendStreamURI.toString());
		if (mediaStream != null) {
			GIPSVideoChannel gipsVideoChannel = (GIPSVideoChannel) mediaStream;
			if (gipsVideoChannel.isTerminated()) {
				mediaStream = null;
				session.removeMediaStream(gipsVideoChannel);
			}
		}

		// Look up the ICE media stream if ICE was successful
		if (mediaStream == null) {
			IceSessionAdapter msAdapter = getICESessionAdapter(session);
			if (msAdapter != null) {
				InetSocketAddress videoAddress = msAdapter
						.getVideoAddress();
				if ((videoAddress != null) && (videoAddress.getPort() > 0)) {
					mediaStream = getICEMediaStream(session, sendStreamURI);
				}
			}
		}

		// Remove terminated media stream
		if (mediaStream != null) {
			GIPSVideoChannel gipsVideoChannel = (GIPSVideoChannel) mediaStream;
			if (gipsVideoChannel.isTerminated()) {
				mediaStream = null;
				session.removeMediaStream(gipsVideoChannel);
			}
		}

		// Look up a matching cached media stream
		if (mediaStream == null) {
			mediaStream = getMediaStream(session, sendStreamURI);
		}

		// Remove terminated media stream
		if (mediaStream != null) {
			GIPSVideoChannel gipsVideoChannel = (GIPSVideoChannel) mediaStream;
			if (gipsVideoChannel.isTerminated()) {
				mediaStream = null;
				session.removeMediaStream(gipsVideoChannel);
			}
		}

		return mediaStream;
	}

	/* (non-Javadoc) see
	 * com.ibm.collaboration.realtime.telephony.softphone.media.MediaManager
	 * #getVideoParameters
	 * (java.lang.String, java.lang.String, int) */
	public int[] getVideoParameters(String mediaEncoding, String videoResolution,
			int maxVideoBitRate) throws MediaException {
		// Note: The first item of params is the RTP payload type
		int[] params = new int[] { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };

		// Slot 0 holds the payload type: 34 for H263 and 126 for H264. It stays -1 for any other
		// encoding, and every other slot stays -1 unless a codec matches.
		if ("H263".equalsIgnoreCase(mediaEncoding)) {
			params[0] = 34;
		} else if ("H264".equalsIgnoreCase(mediaEncoding)) {
			params[0] = 126;
		}

		List gipsCodecs = GIPSVideoCodec.getGIPSVideoCodecs(mediaEncoding,
				videoResolution, maxVideoBitRate, -1, -1);
		// The first matching codec fills slot 1 with its width, slot 2 with its height, slot 3
		// with its maximum bit rate, slot 4 with its frame rate and slot 8 with its level. Slots
		// 5, 6, 7 and 9 take the selected max MBPS, profile IDC, profile IOP and packetization
		// mode from VideoProperties, and they stay -1 when no properties object exists. Example:
		// an H264 match with no properties gives {126, w, h, rate, fps, -1, -1, -1, level, -1}.
		if (gipsCodecs.size() > 0) {
			GIPSVideoCodec gipsCodec = (GIPSVideoCodec) gipsCodecs.get(0);
			params[1] = gipsCodec.getWidth();
			params[2] = gipsCodec.getHeight();
			params[3] = gipsCodec.getMaxBitRate();
			params[4] = gipsCodec.getFrameRate();
			VideoProperties videoProperties = VideoProperties.getVideoProperties();
			params[5] = (videoProperties != null
					? videoProperties.getSelectedMaxMBPS() : -1);
			params[6] = (videoProperties != null
					? videoProperties.getSelectedProfileIDC() : -1);
			params[7] = (videoProperties != null
					? videoProperties.getSelectedProfileIOP() : -1);
			params[8] = gipsCodec.getLevel();
			params[9] = (videoProperties != null
					? videoProperties.getSelectedPacketizationMode() : -1);
		}

		if (LOGGER.isLoggable(Level.FINE)) {
			LOGGER.logp(
					Level.FINE, CNAME, "getVideoParameters",
					new StringBuffer("encoding=").append(mediaEncoding)
							.append(" videoResolution=").append(videoResolution)
							.append(" maxBitRate=").append(maxVideoBitRate)
							.append(" videoParams=")
							.append(Arrays.toString(params))
							.toString());
		}

		return params;
	}

	/* (non-Javadoc) see
	 * com.ibm.collaboration.realtime.telephony.softphone.media.MediaManager
	 * #getVideoResolution (java.lang.String, int, int, int, int, int) */
	public String getVideoResolution(String mediaEncoding, int videoWidth,
			int videoHeight, int videoBitRate, int videoFrameRate,
			int videoMaxLevel) throws MediaException {
		String videoResolution = null;
		// Stage one asks for codecs of this encoding, width, height and frame rate, with -1 in the
		// bit-rate position. It keeps those whose level is at most videoMaxLevel, whose frame rate
		// is at least the requested one and whose maximum bit rate fits within videoBitRate, and
		// the highest maximum bit rate among them wins. Example: with videoBitRate 512, candidates
		// at 256 and 384 both fit and 384 is chosen, while one at 768 is rejected.
		List sizeMatches = GIPSVideoCodec.getGIPSVideoCodecs(mediaEncoding,
				videoWidth, videoHeight, -1, videoFrameRate);
		GIPSVideoCodec bestCodec = null;
		for (int i = 0; i < sizeMatches.size(); i++) {
			GIPSVideoCodec gipsVideoCodec = (GIPSVideoCodec) sizeMatches.get(i);
			if ((videoMaxLevel >= gipsVideoCodec.getLevel())
					&& (videoFrameRate <= gipsVideoCodec.getFrameRate())
					&& (videoBitRate >= gipsVideoCodec.getMaxBitRate())) {
				if (bestCodec == null) {
					bestCodec = gipsVideoCodec;
				} else {
					if (bestCodec.getMaxBitRate() < gipsVideoCodec
							.getMaxBitRate()) {
						bestCodec = gipsVideoCodec;
					}
				}
			}
		}

		// When no size match qualifies, the first codec found by bit rate, frame rate and level,
		// with no resolution given, is taken. Failing that, the same query is retried with frame
		// rate 0. If every stage comes back empty, the result stays null.
		if (bestCodec == null) {
			List rateMatches = GIPSVideoCodec.getGIPSVideoCodecs(mediaEncoding,
					null, videoBitRate, videoFrameRate, videoMaxLevel);
			if (rateMatches.size() > 0) {
				bestCodec = (GIPSVideoCodec) rateMatches.get(0);
			} else {
				List fallbackMatches = GIPSVideoCodec.getGIPSVideoCodecs(mediaEncoding,
						null, videoBitRate, 0, videoMaxLevel);
				if (fallbackMatches.size() > 0) {
					bestCodec = (GIPSVideoCodec) fallbackMatches.get(0);
				}
			}
		}

		if (bestCodec != null) {
			videoResolution = bestCodec.getDescription();
		}

		if (LOGGER.isLoggable(Level.FINE)) {
			LOGGER.logp(
					Level.FINE, CNAME, "getVideoResolution",
					new StringBuffer("encoding=").append(mediaEncoding)
							.append(" width=").append(videoWidth).append(
									" height=")
							.append(videoHeight).append(" maxBitRate=")
							.append(videoBitRate).append(" minFrameRate=")
							.append(videoFrameRate)
							.append(" maxLevel=").append(videoMaxLevel)
							.append(" videoResolution=")
							.append(videoResolution)
							.toString());
		}

		return videoResolution;
	}

	/* (non-Javadoc) see
	 * com.ibm.collaboration.realtime.telephony.softphone.media.MediaManager
	 * #initialize() */
	public void initialize() throws MediaException {
		// Query the lib version
		if (LOGGER.isLoggable(Level.FINE)) {
			// Reading the versions touches both engines, so any Throwable here is logged at FINE
			// and ignored. The registrations below run even when a version cannot be read.
			try {
				StringBuffer message = new StringBuffer();
				message.append("\nvoice engine version=")
						.append(GIPSGeneral.getVersion());
				message.append("\nvideo engine version=").append(GIPSVideoFactory.getGipsVideo().getVersion());
				LOGGER.logp(Level.FINE, CNAME, "initialize", message.toString());
			} catch (Throwable t) {
				LOGGER.logp(Level.FINE, CNAME, "initialize", t.toString(), t);
			}
		}

		// Registers this object with the voice activity callback, the call client, the transport
		// manager and the key-frame callback. uninitialize removes the same four registrations.
		GIPSVadCallback.getInstance().addListener(this);
		Client.getInstance().addCallObserver(this);
		TransportManager.addTransportListener(this);
		GIPSChannelCallback.getInstance().addKeyFrameRequestListener(this);
	}

	/* (non-Javadoc) see
	 * com.ibm.collaboration.realtime.telephony.softphone.media.MediaManager
	 * #releaseSession() */
	public void releaseSession(MediaSession session) throws MediaException {
		// Destroy the streams being managed for this session
		releaseStreams(session);

		// End the ICE session
		IceSessionAdapter msAdapter = getICESessionAdapter(session);
		// This runs after every stream of the session has been destroyed. A failure closing the
		// adapter is logged at FINE and does not stop the transport teardown that follows.
		if (msAdapter != null) {
			try {
				if (LOGGER.isLoggable(Level.FINE)) {
					LOGGER.logp(Level.FINE, CNAME, "releaseSession",
							new StringBuilder("session id=")
									.append(session.getId())
									.append(" [ICE] closing session").toString());
				}
				msAdapter.closeSession();
			} catch (Throwable t) {
				LOGGER.logp(Level.FINE, CNAME, "releaseSession", t.toString(), t);
			}
		}

		// The audio transport is looked up with the same RTP address and traffic class used to
		// create it and is then destroyed. Each transport teardown has its own catch, so one
		// failing does not skip the other.
		try {
			// Destroy audio transport send socket
			GIPSTransport gipsTransport = GIPSTransport
					.getInstance(session.getAudioRTPSocketAddress(),
							session.getInteger(
									"media.session.audio.traffic.class"),
							true);
			gipsTransport.destroy();
		} catch (Throwable t) {
			LOGGER.logp(Level.FINE, CNAME, "releaseSession", t.toString(), t);
		}

		// Destroy video transport send socket
		if (session.getVideoRTPSocketAddress() != null) {
			try {
				GIPSVideoTransport gipsVideoTransport = GIPSVideoTransport
						.getInstance(session.getVideoRTPSocketAddress(),
								session.getInteger("media.session.video.traffic.class"));
				gipsVideoTransport.destroy();
			} catch (Throwable t) {
				LOGGER.logp(Level.FINE, CNAME, "releaseSession", t.toString(),
						t);
			}
		}

		if (LOGGER.isLoggable(Level.FINE)) {
			LOGGER.logp(Level.FINE, CNAME, "releaseSession",
					new StringBuilder("session id=")
							.append(session.getId())
							.append(" session=")
							.append(session).toString());
		}
	}

	/* (non-Javadoc) see
	 * com.ibm.collaboration.realtime.telephony.softphone.media.MediaManager
	 * #releaseStreams
	 * (com.ibm.collaboration.realtime.telephony.softphone.media.MediaSession
	 * ) */
	public void releaseStreams(MediaSession session) throws MediaException {
		if (LOGGER.isLoggable(Level.FINE)) {
			LOGGER.logp(Level.FINE, CNAME, "releaseStreams",
					new StringBuilder("session id=").append(session.getId())
							.toString());
		}

		// Each key is turned back into a URI with URI.create, which works because streams are
		// stored under sendStreamURI.toString(). destroyMediaStream then removes the key and
		// destroys the stream, and a key with no stream is only logged.
		List<String> mediaStreamKeys = session.getMediaStreamKeys();
		for (int i = 0; i < mediaStreamKeys.size(); i++) {
			String key = mediaStreamKeys.get(i);
			Object mediaStream = session.getMediaStream(key);
			destroyMediaStream(session, URI.create(key), mediaStream);
		}
	}

	/* (non-Javadoc)
	 * @see com.ibm.collaboration.realtime.telephony.softphone.media.
	 * AbstractMediaManager#sendDTMF
	 * (com.ibm.collaboration.realtime
	 * .telephony.softphone.media.MediaSession, int, java.net.URI, int) */
	public void sendDTMF(MediaSession session, int tone, URI sendStreamURI,
			int timeout) throws MediaException {
		// The channel is taken straight from the session map by exact key, without the fallback
		// searches that getAudioStream uses, so the URI must be the one the audio stream was
		// created with. A timeout of -1 sends mode 0 with -1 as the timeout, and any other timeout
		// sends mode 1 with that value.
		GIPSChannel gipsChannel = (GIPSChannel) session
				.getMediaStream(sendStreamURI.toString());

		// Send the digit out of band
		int rc = gipsChannel.sendDTMF(tone,
				(timeout == -1 ? 0 : 1),
				timeout);

		// The return code is only logged, and the tone is then played locally whatever the code
		// was.
		if (LOGGER.isLoggable(Level.FINE)) {
			LOGGER.logp(Level.FINE, CNAME, "sendDTMF",
					new StringBuffer().append("session id=")
							.append(session.getId()).append(" rc=")
							.append(rc).append(
									" digit=")
							.append(tone).toString());
		}

		// Play the digit
		gipsChannel.playDTMF(tone);
	}

	/* (non-Javadoc) see
	 * com.ibm.collaboration.realtime.telephony.softphone.media.MediaManager
	 * #startVideo
	 * (com.ibm.collaboration.realtime.telephony.softphone.media.MediaSession
	 * ,java.net.URI, org.eclipse.swt.widgets.Canvas,
	 * org.eclipse.swt.widgets.Canvas, int, boolean) */
	public void startVideo(MediaSession session, URI sendStreamURI,
			Canvas localCanvas, Canvas remoteCanvas, int videoBitrate,
			boolean incoming) throws MediaException {
		// Lookup and start run under the session lock. Nothing happens when no live video channel
		// is found for the URI, so calling this before createVideoStream does nothing. The
		// incoming flag is logged under the label sendVideo.
		try {
			synchronized (session) {
				/* Get the video channel */
				GIPSVideoChannel gipsVideoChannel = getGIPSVideoChannel(session,
						sendStreamURI);
				if (LOGGER.isLoggable(Level.FINE)) {
					LOGGER.logp(Level.FINE, CNAME, "startVideo",
							new StringBuilder("sendVideo=")
									.append(incoming).append(" sendStreamURI=")
									.append(sendStreamURI)
									.append(" gipsVideoChannel=")
									.append(gipsVideoChannel)
									.toString());
				}
				/* if channel is valid, create, initialize, start view and send
				 * and start receiving video */
				if ((gipsVideoChannel != null)
						&& !gipsVideoChannel.isTerminated()) {
					/* Get the send socket */
					String sendHost = sendStreamURI.getHost();
					// The first supported codec is the send codec. The receive codec is derived
					// from it with the receive payload type and, for H264, a 1920 by 1080 size at
					// level 51, and its dimensions become the receiving width and height.
					int sendPort = sendStreamURI.getPort();
					/* Get sending Codecs List */
					List sendVideoCodecs = gipsVideoChannel
							.getSupportedVideoCodecs();
					/* Get first codec in the list */
					GIPSVideoCodec sendCodec = (GIPSVideoCodec) sendVideoCodecs
							.get(0);
					/* Get the receiving codec based on the send */
					GIPSVideoCodec receiveVideoCodec = getReceiveGIPSVideoCodec(
							session, sendStreamURI, sendCodec);
					int receivingWidth = receiveVideoCodec.getWidth();
					int receivingHeight = receiveVideoCodec.getHeight();
					// No parameter set, and -1 for profile, constraints and both frame crops, are
					// passed as fixed values; this object is also passed to
					// GIPSVideoUtil.startVideo.
					byte[] parameterSet = null;
					int profile = -1;
					int constraints = -1;
					int frameCropWidth = -1;
					int frameCropHeight = -1;
					if (LOGGER.isLoggable(Level.FINE)) {
						LOGGER.logp(Level.FINE, CNAME, "startVideo",
								new StringBuilder("session id=")
										.append(session.getId()).append(
												" sendStreamURI=")
										.append(sendStreamURI).append(
												" sendCodec=")
										.append(sendCodec).append(
												" receiveCodec=")
										.append(receiveVideoCodec)
										.append(" gipsVideoChannel=")
										.append(gipsVideoChannel)
										.toString());
					}
					GIPSVideoUtil.startVideo(gipsVideoChannel, sendHost,
							remoteCanvas, localCanvas, sendCodec,
							receiveVideoCodec, sendPort, receivingWidth,
							receivingHeight, parameterSet, profile,
							constraints, frameCropWidth, frameCropHeight, this,
							incoming);
				}
			}
		} catch (Throwable e) {
			LOGGER.logp(Level.WARNING, CNAME, "startVideo", e.toString(), e);
			throw new MediaException(e);
		}
	}

	/*
	 * (non-Javadoc) see
	 * com.ibm.collaboration.realtime.telephony.softphone
	 * .media.MediaManager #stopVideo
	 * (com.ibm.collaboration.realtime.telephony.softphone.media.MediaSession,
	 * java.net.URI) */
	public void stopVideo(MediaSession session, URI sendStreamURI)
			throws MediaException {
		// The channel is looked up before its key is removed, because the exact-key step of
		// getVideoStream needs the entry. The key is removed even when no channel was found, and
		// stopVideo is called only for a channel that was found.
		try {
			synchronized (session) {
				/* Get the video channel */
				GIPSVideoChannel gipsVideoChannel = getGIPSVideoChannel(session,
						sendStreamURI);
				/* Remove the media stream */
				session.removeMediaStream(sendStreamURI.toString());
				if (LOGGER.isLoggable(Level.FINE)) {
					LOGGER.logp(Level.FINE, CNAME, "stopVideo",
							new StringBuilder("sendStreamURI=")
									.append(sendStreamURI)
									.append(" gipsVideoChannel=")
									.append(gipsVideoChannel)
									.toString());
				}
				/* Call stop video */
				if (gipsVideoChannel != null) {
					GIPSVideoUtil.stopVideo(gipsVideoChannel);
				}
			}
		} catch (Throwable e) {
			LOGGER.logp(Level.WARNING, CNAME, "stopVideo", e.toString(), e);
			throw new MediaException(e);
		}
	}

	/* (non-Javadoc) see
	 * com.ibm.collaboration.realtime.telephony.softphone.media.MediaManager
	 * #sendVideoKeyFrame
	 * (com.
	 * ibm.collaboration.realtime.telephony.softphone.media.MediaSession) */
	public void sendVideoKeyFrame(MediaSession session) throws MediaException {
		// Every live video channel of the session is asked to send a key frame, under the session
		// lock. Terminated channels are dropped from the session by getGIPSVideoChannels.
		if (LOGGER.isLoggable(Level.FINE)) {
			LOGGER.logp(Level.FINE, CNAME, "sendVideoKeyFrame",
					new StringBuilder("session id=").append(session.getId())
							.toString());
		}

		try {
			synchronized (session) {
				GIPSVideoChannel[] gipsVideoChannels = getGIPSVideoChannels(
						session);
				for (int i = 0; i < gipsVideoChannels.length; i++) {
					gipsVideoChannels[i].sendKeyFrame();
				}
			}
		} catch (Throwable t) {
			LOGGER.logp(Level.SEVERE, CNAME, "sendVideoKeyFrame", t.toString(),
					t);
			throw new MediaException(t);
		}
	}

	/* (non-Javadoc) see
	 * com.ibm.collaboration.realtime.telephony.softphone.media.MediaManager
	 * #setVideoLayout
	 * (com.ibm.collaboration.realtime.telephony.softphone.media.MediaSession
	 * ,java.lang.Object[]) */
	public void setVideoLayout(MediaSession session, Object[] canvasShapes)
			throws MediaException {
	}

	/* (non-Javadoc) see
	 * com.ibm.collaboration.realtime.telephony.softphone.media.MediaManager
	 * #sendVideo
	 * (com.ibm.collaboration.realtime.telephony.softphone.media.MediaSession
	 * ,boolean) */
	public void sendVideo(MediaSession session, boolean pause)
			throws MediaException {
		// Applies the per-stream overload to each live video channel. A MediaException from that
		// overload is caught here and wrapped again.
		if (LOGGER.isLoggable(Level.FINE)) {
			LOGGER.logp(Level.FINE, CNAME, "sendVideo",
					new StringBuilder("session id=").append(session.getId())
							.append(" pause=").append(pause)
							.toString());
		}

		try {
			synchronized (session) {
				GIPSVideoChannel[] gipsVideoChannels = getGIPSVideoChannels(
						session);
				for (int i = 0; i < gipsVideoChannels.length; i++) {
					sendVideo(gipsVideoChannels[i], pause);
				}
			}
		} catch (Throwable t) {
			LOGGER.logp(Level.SEVERE, CNAME, "sendVideo", t.toString(), t);
			throw new MediaException(t);
		}
	}

	/* (non-Javadoc) see
	 * com.ibm.collaboration.realtime.telephony.softphone.media.MediaManager
	 * #sendVideo(
	 * java .lang.Object, boolean) */
	public void sendVideo(Object stream, boolean pause) throws MediaException {
		if (LOGGER.isLoggable(Level.FINE)) {
			LOGGER.logp(Level.FINE, CNAME, "sendVideo",
					new StringBuilder("mediaStream=").append(stream)
							.append(" pause=").append(pause)
							.toString());
		}

		try {
			// A stream that is not a video channel fails the cast and is reported as a
			// MediaException.
			GIPSVideoUtil.sendVideo((GIPSVideoChannel) stream, pause);
		} catch (Throwable t) {
			LOGGER.logp(Level.SEVERE, CNAME, "sendVideo", t.toString(), t);
			throw new MediaException(t);
		}
	}

	/* (non-Javadoc) see
	 * com.ibm.collaboration.realtime.telephony.softphone.media.MediaManager
	 * #receiveVideo
	 * (java.lang.Object, boolean) */
	public void receiveVideo(Object mediaStream, boolean pause)
			throws MediaException {
		// Only logs; video reception is not changed.
		if (LOGGER.isLoggable(Level.FINE)) {
			LOGGER.logp(Level.FINE, CNAME, "receiveVideo",
					new StringBuilder("mediaStream=").append(mediaStream)
							.append(" pause=").append(pause)
							.toString());
		}
	}

	/* (non-Javadoc) see
	 * com.ibm.collaboration.realtime.telephony.softphone.media.MediaManager
	 * #sendAudio
	 * (java.lang.Object, boolean) */
	public void sendAudio(Object mediaStream, boolean pause)
			throws MediaException {
		if (LOGGER.isLoggable(Level.FINE)) {
			LOGGER.logp(Level.FINE, CNAME, "sendAudio",
					new StringBuilder("mediaStream=").append(mediaStream)
							.append(" pause=").append(pause)
							.toString());
		}

		// Local playout is stopped in both cases, so toggling sending never leaves the channel
		// playing received audio. Pausing stops listening before sending, and resuming starts
		// sending before listening.
		try {
			GIPSChannel gipsChannel = (GIPSChannel) mediaStream;

			// No loop back
			gipsChannel.stopPlayout();

			if (pause) {
				gipsChannel.stopListening();
				gipsChannel.stopSend(false);
			} else {
				gipsChannel.startSend();
				gipsChannel.startListening();
			}
		} catch (Throwable t) {
			LOGGER.logp(Level.WARNING, CNAME, "sendAudio", t.toString(), t);
			throw new MediaException(t);
		}
	}

	/* (non-Javadoc) see
	 * com.ibm.collaboration.realtime.telephony.softphone.media.MediaManager
	 * #receiveAudio
	 * (java.lang.Object, boolean) */
	public void receiveAudio(Object mediaStream, boolean pause)
			throws MediaException {
		if (LOGGER.isLoggable(Level.FINE)) {
			LOGGER.logp(Level.FINE, CNAME, "receiveAudio",
					new StringBuilder("mediaStream=").append(mediaStream)
							.append(" pause=").append(pause)
							.toString());
		}

		// Sending is stopped on every call, pause or resume, and then only playout is toggled.
		// Resuming reception therefore leaves this channel not sending.
		try {
			GIPSChannel gipsChannel = (GIPSChannel) mediaStream;
			gipsChannel.stopSend(false);
			if (pause) {
				gipsChannel.stopPlayout();
			} else {
				gipsChannel.startPlayout();
			}
		} catch (Throwable t) {
			LOGGER.logp(Level.WARNING, CNAME, "receiveAudio", t.toString(), t);
			throw new MediaException(t);
		}
	}

	/* (non-Javadoc) see
	 * com.ibm.collaboration.realtime.telephony.softphone.media.MediaManager
	 * #uninitialize() */
	public void uninitialize() throws MediaException {
		// Destroy GIPSGeneral and stop all video in a background job
		Job job = new Job("uninitialize") {

			// Engine destruction and stopping all video, through stopVideo with a null channel,
			// run in a background job. uninitialize returns without waiting, and the job reports
			// OK even when those calls throw, logging the error at FINE.
			protected IStatus run(IProgressMonitor monitor) {
				try {
					GIPSGeneral.destroy();
					GIPSVideoUtil.stopVideo((GIPSVideoChannel) null);
				} catch (Throwable t) {
					LOGGER.logp(Level.FINE, CNAME, "uninitialize", t.toString(), t);
				}

				return Status.OK_STATUS;
			}
		};

		// Schedule the job
		job.schedule();

		// Remove listeners
		GIPSVadCallback.getInstance().removeListener(this);
		// The same four registrations made in initialize are removed here, right after the job is
		// scheduled.
		Client.getInstance().removeCallObserver(this);
		TransportManager.removeTransportListener(this);
		GIPSChannelCallback.getInstance().removeKeyFrameListener(this);

		// Monitoring is turned off only if listeners were still registered. The list is then
		// emptied, so a later addListener starts monitoring afresh.
		synchronized (localListeners) {
			if (!localListeners.isEmpty()) {
				AudioMonitoringManager.getAudioMonitoringManager()
						.disableMonitoring();
				AudioMonitoringManager.getAudioMonitoringManager()
						.removeListener(audioMonitoringListener);
				audioMonitoringListener = null;
			}
			localListeners.clear();
		}
	}

	/* (non-Javadoc) see
	 * com.ibm.collaboration.realtime.telephony.softphone.media.MediaManager
	 * #pauseAudio
	 * (com.ibm.collaboration.realtime.telephony.softphone.media.MediaSession
	 * ,boolean) */
	public void pauseAudio(MediaSession session, boolean pause)
			throws MediaException {
		if (LOGGER.isLoggable(Level.FINE)) {
			LOGGER.logp(Level.FINE, CNAME, "pauseAudio",
					new StringBuilder("session id=")
							.append(session != null
									? session.getId()
									: null)
							.append(" pause=").append(pause).toString());
		}

		// A null session is ignored. Each live audio channel is put on or taken off hold through
		// pauseMediaStream, and the first failing channel ends the loop with a MediaException.
		if (session != null) {
			synchronized (session) {
				GIPSChannel[] gipsChannels = getGIPSChannels(session);
				if (gipsChannels.length > 0) {
					for (int i = 0; i < gipsChannels.length; i++) {
						pauseMediaStream(gipsChannels[i], pause);
					}
				}
			}
		}
	}

	/* (non-Javadoc) see
	 * com.ibm.collaboration.realtime.telephony.softphone.media.MediaManager
	 * #pauseVideo
	 * (com.ibm.collaboration.realtime.telephony.softphone.media.MediaSession
	 * ,boolean) */
	public void pauseVideo(MediaSession session, boolean pause)
			throws MediaException {
		if (LOGGER.isLoggable(Level.FINE)) {
			LOGGER.logp(Level.FINE, CNAME, "pauseVideo",
					new StringBuilder("session id=")
							.append(session != null
									? session.getId()
									: null)
							.append(" pause=").append(pause).toString());
		}

		if (session != null) {
			synchronized (session) {
				GIPSVideoChannel[] gipsVideoChannels = getGIPSVideoChannels(
						session);
				if (gipsVideoChannels.length > 0) {
					for (int i = 0; i < gipsVideoChannels.length; i++) {
						// Video channels are paused through GIPSVideoUtil instead of
						// pauseMediaStream, which acts only on audio channels.
						GIPSVideoUtil.pauseVideo(gipsVideoChannels[i], pause);
					}
				}
			}
		}
	}

	/* (non-Javadoc) see
	 * com.ibm.collaboration.realtime.telephony.softphone.media.MediaManager
	 * #pauseMediaStream
	 * (java.lang.Object, boolean) */
	public void pauseMediaStream(Object mediaStream, boolean pause)
			throws MediaException {
		if (LOGGER.isLoggable(Level.FINE)) {
			LOGGER.logp(Level.FINE, CNAME, "pauseMediaStream",
					new StringBuilder("mediaStream=").append(mediaStream)
							.append(" pause=").append(pause).toString());
		}

		// Only audio channels are held; a video channel or any other object is ignored without
		// error. This is why the hold step in destroyMediaStream affects audio streams only.
		if (mediaStream instanceof GIPSChannel) {
			GIPSChannel gipsChannel = (GIPSChannel) mediaStream;
			try {
				gipsChannel.putOnHold(pause);
			} catch (Throwable t) {
				LOGGER.logp(Level.WARNING, CNAME, "pauseMediaStream", t.toString(), t);
				throw new MediaException(t);
			}
		}
	}

	/* (non-Javadoc) see
	 * com.ibm.collaboration.realtime.telephony.softphone.media.MediaManager
	 * #muteAudio
	 * (com.ibm.collaboration.realtime.telephony.softphone.media.MediaSession
	 * ,boolean) */
	public void muteAudio(MediaSession session, boolean mute)
			throws MediaException {
		if (LOGGER.isLoggable(Level.FINE)) {
			LOGGER.logp(Level.FINE, CNAME, "muteAudio",
					new StringBuilder("session id=")
							.append(session != null ? session.getId() : null)
							.append(" mute=").append(mute).toString());
		}

		if (session != null) {
			synchronized (session) {
				GIPSChannel[] gipsChannels = getGIPSChannels(session);
				for (int i = 0; i < gipsChannels.length; i++) {
					try {
						// The first channel that fails ends the loop with a MediaException, and
						// the channels after it keep their previous mute state.
						gipsChannels[i].muteMicrophone(mute);
					} catch (Throwable t) {
						LOGGER.logp(Level.WARNING, CNAME, "muteAudio",
								t.toString(), t);
						throw new MediaException(t);
					}
				}
			}
		}
	}

	/* (non-Javadoc) see
	 * com.ibm.collaboration.realtime.telephony.softphone.media.MediaManager
	 * #muteVideo
	 * (com.ibm.collaboration.realtime.telephony.softphone.media.MediaSession
	 * ,boolean) */
	public void muteVideo(MediaSession session, boolean mute)
			throws MediaException {
		if (LOGGER.isLoggable(Level.FINE)) {
			LOGGER.logp(Level.FINE, CNAME, "muteVideo",
					new StringBuilder("session id=")
							.append(session != null ? session.getId() : null)
							.append(" mute=").append(mute).toString());
		}

		// Muting video is the same operation as pausing it.
		pauseVideo(session, mute);
	}

	/*
	 * @see com.ibm.collaboration.realtime.telephony.softphone.media.MediaManager
	 * #processAudio(java.lang.String, byte[], int, int, int)
	 */
	public void processAudio(String callID, byte[] bytes, int bitsPerSample,
			int samplesPerSecond, int channelsPerFrame) throws MediaException {
		// Only logs the call id; the audio bytes and format arguments are not used.
		if (LOGGER.isLoggable(Level.FINE)) {
			LOGGER.logp(Level.FINE, CNAME, "processAudio",
					new StringBuilder("callId=").append(callID).toString());
		}
	}

	/*
	 * @see com.ibm.collaboration.realtime.telephony.softphone.media.MediaManager
	 * #startListening(java.lang.String)
	 */
	public void startListening(String callID) throws MediaException {
		if (LOGGER.isLoggable(Level.FINE)) {
			LOGGER.logp(Level.FINE, CNAME, "startListening",
					new StringBuilder("callId=").append(callID).toString());
		}

		// An unknown call id gives a null session, and nothing happens. Otherwise listening starts
		// on every live audio channel under the session lock. There is no catch here, so engine
		// runtime errors reach the caller unwrapped.
		MediaSession session = getSession(callID);
		if (session != null) {
			synchronized (session) {
				GIPSChannel[] gipsChannels = getGIPSChannels(session);
				for (int i = 0; i < gipsChannels.length; i++) {
					gipsChannels[i].startListening();
				}
			}
		}
	}

	/*
	 * @see com.ibm.collaboration.realtime.telephony.softphone.media.MediaManager
	 * #startPlayback(java.lang.String, java.lang.String)
	 */
	public void startPlayback(String callID, String filePath)
			throws MediaException {
		// Only logs; no playback is started, and the file path is not read.
		if (LOGGER.isLoggable(Level.FINE)) {
			LOGGER.logp(Level.FINE, CNAME, "startPlayback",
					new StringBuilder("callId=").append(callID).toString());
		}
	}

	/*
	 * @see com.ibm.collaboration.realtime.telephony.softphone.media.MediaManager
	 * #startReceiving(java.lang.String)
	 */
	public void startReceiving(String callID) throws MediaException {
		// Only logs the call id.
		if (LOGGER.isLoggable(Level.FINE)) {
			LOGGER.logp(Level.FINE, CNAME, "startReceiving",
					new StringBuilder("callId=").append(callID).toString());
		}
	}

	/*
	 * @see com.ibm.collaboration.realtime.telephony.softphone.media.MediaManager
	 * #startRecording(java.lang.String, java.lang.String,
	 * java.io.OutputStream, boolean)
	 */
	public void startRecording(String callID, String filePath,
			OutputStream recOutputStream, boolean recWaveFormatPCMU)
			throws MediaException {
		try {
			// An unknown call id gives a null session, getGIPSChannels then returns an empty
			// array, and only the count is logged. Recording uses the first live audio channel
			// only. A given output stream, wrapped for that channel, takes precedence over
			// filePath, and recWaveFormatPCMU chooses PCMU wave data over raw data.
			GIPSChannel[] gipsChannels = getGIPSChannels(getSession(callID));

			if ((gipsChannels.length > 0) && (gipsChannels[0] != null)) {
				GIPSCodec recCodec = (recWaveFormatPCMU ? GIPSCodec.WAV_PCMU
						: GIPSCodec.WAV_RAW);
				int rc = (recOutputStream != null
						? gipsChannels[0].startRecording(
								new GIPSOutputStream(recOutputStream,
										gipsChannels[0]),
								recCodec)
						: gipsChannels[0].startRecording(filePath, recCodec));
				if (LOGGER.isLoggable(Level.FINE)) {
					LOGGER.logp(Level.FINE, CNAME, "startRecording",
							new StringBuffer().append("callId=").append(callID)
									.append(" rc=").append(rc).toString());
				}
			} else {
				if (LOGGER.isLoggable(Level.FINE)) {
					LOGGER.logp(
							Level.FINE, CNAME, "startRecording",
							new StringBuffer().append("callId=")
									.append(callID)
									.append(" gipsChannels.length=")
									.append(gipsChannels.length).toString());
				}
			}
		} catch (Throwable t) {
			LOGGER.logp(Level.WARNING, CNAME, "startRecording", t.toString(),
					t);
			throw new MediaException(t);
		}
	}

	/*
	 * @see com.ibm.collaboration.realtime.telephony.softphone.media.MediaManager
	 * #startSending(java.lang.String)
	 */
	public void startSending(String callID) throws MediaException {
		if (LOGGER.isLoggable(Level.FINE)) {
			LOGGER.logp(Level.FINE, CNAME, "startSending",
					new StringBuilder("callId=").append(callID).toString());
		}

		try {
			// Unlike startListening, this runs without the session lock. Any failure on a channel
			// stops the loop and is wrapped in MediaException.
			GIPSChannel[] gipsChannels = getGIPSChannels(getSession(callID));

			for (int i = 0; i < gipsChannels.length; i++) {
				gipsChannels[i].startSend();
			}
		} catch (Throwable t) {
			LOGGER.logp(Level.WARNING, CNAME, "startSending", t.toString(), t);
			throw new MediaException(t);
		}
	}

	/*
	 * @see com.ibm.collaboration.realtime.telephony.softphone.media.MediaManager
	 * #startTalking(java.lang.String)
	 */
	public void startTalking(String callID) throws MediaException {
		if (LOGGER.isLoggable(Level.FINE)) {
			LOGGER.logp(Level.FINE, CNAME, "startTalking",
					new StringBuilder("callId=").append(callID).toString());
		}

		try {
			// Starts playout of received audio on each live audio channel of the call; an unknown
			// call id gives an empty array and nothing happens.
			GIPSChannel[] gipsChannels = getGIPSChannels(getSession(callID));

			for (int i = 0; i < gipsChannels.length; i++) {
				gipsChannels[i].startPlayout();
			}
		} catch (Throwable t) {
			LOGGER.logp(Level.WARNING, CNAME, "startTalking", t.toString(), t);
			throw new MediaException(t);
		}
	}

	/*
	 * @see com.ibm.collaboration.realtime.telephony.softphone.media.MediaManager
	 * #stopListening(java.lang.String)
	 */
	public void stopListening(String callID) throws MediaException {
		if (LOGGER.isLoggable(Level.FINE)) {
			LOGGER.logp(Level.FINE, CNAME, "stopListening",
					new StringBuilder("callId=").append(callID).toString());
		}

		// Mirrors startListening: it does nothing for an unknown call id and otherwise stops
		// listening on each live audio channel under the session lock.
		MediaSession session = getSession(callID);
		if (session != null) {
			synchronized (session) {
				GIPSChannel[] gipsChannels = getGIPSChannels(session);
				for (int i = 0; i < gipsChannels.length; i++) {
					gipsChannels[i].stopListening();
				}
			}
		}
	}

	/*
	 * @see com.ibm.collaboration.realtime.telephony.softphone.media.MediaManager
	 * #stopPlayback(java.lang.String)
	 */
	public void stopPlayback(String callID) throws MediaException {
		if (LOGGER.isLoggable(Level.FINE)) {
			// Only logs the call id.
			LOGGER.logp(Level.FINE, CNAME, "stopPlayback",
					new StringBuilder("callId=").append(callID).toString());
		}
	}

	/*
	 * @see com.ibm.collaboration.realtime.telephony.softphone.media.MediaManager
	 * #stopReceiving(java.lang.String)
	 */
	public void stopReceiving(String callID) throws MediaException {
		if (LOGGER.isLoggable(Level.FINE)) {
			// Only logs the call id.
			LOGGER.logp(Level.FINE, CNAME, "stopReceiving",
					new StringBuilder("callId=").append(callID).toString());
		}
	}

	/*
	 * @see com.ibm.collaboration.realtime.telephony.softphone.media.MediaManager
	 * #stopRecording(java.lang.String)
	 */
	public void stopRecording(String callID) throws MediaException {
		try {
			GIPSChannel[] gipsChannels = getGIPSChannels(getSession(callID));

			// Stops recording on the first live audio channel, the same position startRecording
			// used. With no channel, only the count is logged.
			if ((gipsChannels.length > 0) && (gipsChannels[0] != null)) {
				int rc = gipsChannels[0].stopRecording();
				if (LOGGER.isLoggable(Level.FINE)) {
					LOGGER.logp(Level.FINE, CNAME, "stopRecording",
							new StringBuffer().append("callId=").append(callID)
									.append(" rc=").append(rc).toString());
				}
			} else {
				if (LOGGER.isLoggable(Level.FINE)) {
					LOGGER.logp(
							Level.FINE, CNAME, "stopRecording",
							new StringBuffer().append("callId=")
									.append(callID)
									.append(" gipsChannels.length=")
									.append(gipsChannels.length).toString());
				}
			}
		} catch (Throwable t) {
			LOGGER.logp(Level.WARNING, CNAME, "stopRecording", t.toString(), t);
			throw new MediaException(t);
		}
	}

	/*
	 * @see com.ibm.collaboration.realtime.telephony.softphone.media.MediaManager
	 * #stopSending(java.lang.String)
	 */
	public void stopSending(String callID) throws MediaException {
		if (LOGGER.isLoggable(Level.FINE)) {
			LOGGER.logp(Level.FINE, CNAME, "stopSending",
					new StringBuilder("callId=").append(callID).toString());
		}

		// There is no lock and no catch here, so a runtime error from one channel leaves the later
		// channels sending and reaches the caller unwrapped.
		GIPSChannel[] gipsChannels = getGIPSChannels(getSession(callID));

		for (int i = 0; i < gipsChannels.length; i++) {
			gipsChannels[i].stopSend(false);
		}
	}

	/*
	 * @see com.ibm.collaboration.realtime.telephony.softphone.media.MediaManager
	 * #stopTalking(java.lang.String)
	 */
	public void stopTalking(String callID) throws MediaException {
		if (LOGGER.isLoggable(Level.FINE)) {
			LOGGER.logp(Level.FINE, CNAME, "stopTalking",
					new StringBuilder("callId=").append(callID).toString());
		}

		// Stops playout on each live audio channel of the call; an unknown call id yields an empty
		// array and nothing happens.
		GIPSChannel[] gipsChannels = getGIPSChannels(getSession(callID));

		for (int i = 0; i < gipsChannels.length; i++) {
			gipsChannels[i].stopPlayout();
		}
	}

	/* 
	 * @see com.ibm.collaboration.realtime.
	 * multimedia.phonegrid.internal.mixer.VoiceActivityListener
	 * #vadDetection(int, boolean,
	 * com.ibm.collaboration.realtime.multimedia.phonegrid
	 * .internal.mixer.VoiceActivityListener.Direction) */
	public void vadDetection(int channelId, boolean voicedSpeech,
			VoiceActivityListener.Direction direction) {
		// The session is found by walking from channel id to channel, from channel to its
		// transport, and from the transport to its socket address, which getMediaSession maps to a
		// session. A null at any step ends the walk, and no event is sent.
		GIPSChannel gipsChannel = GIPSChannel.getChannel(channelId);
		GIPSTransport gipsTransport = (gipsChannel != null
				? gipsChannel.getGIPSTransport() : null);
		InetSocketAddress msAddress = (gipsTransport != null
				? gipsTransport.getInetSocketAddress() : null);
		MediaSession session = (msAddress != null ? getMediaSession(msAddress)
				: null);
		if (LOGGER.isLoggable(Level.FINEST)) {
			LOGGER.logp(Level.FINEST, CNAME, "vadDetection",
					new StringBuffer().append("channel=").append(channelId)
							.append(" vadDecision=").append(voicedSpeech)
							.append(" gipsChannel=").append(gipsChannel)
							.append(" session id=").append(
									session != null ? session.getId() : null)
							.toString());
		}
		if ((session != null) && (gipsChannel != null)) {
			// The reported SSRC is the channel's own unless the direction is PLAYOUT and a
			// non-zero receiving SSRC is known. Example: with own SSRC 1111 and receiving SSRC
			// 2222, playout reports 2222; with receiving SSRC 0 it reports 1111, and the other
			// direction always reports 1111. Voiced speech sends event code 0 and silence sends
			// code 107, with the SSRC as a decimal string.
			int ssrc = gipsChannel.getSSRC();
			if (direction == VoiceActivityListener.Direction.PLAYOUT) {
				if (gipsChannel.getReceivingSSRC() != 0) {
					ssrc = gipsChannel.getReceivingSSRC();
				}
			}
			sendMediaEvent(
					createMediaEvent(
							(voicedSpeech ? 0 : 107),
							session.getId(), session.getProperty(
									"media.session.placeid"),
							String.valueOf(ssrc), -1));
		}
	}

	/* (non-Javadoc) see
	 * com.ibm.collaboration.realtime.telephony.softphone.media.MediaManager
	 * #getSupportedFrameRates() */
	public List<Integer> getSupportedFrameRates() throws MediaException {
		// The supported codec ids are joined with single spaces and trimmed, and each returned
		// codec's frame rate is kept once. Example: codecs at 15, 30 and 15 fps give two entries,
		// 15 and 30. The map is a HashMap, so the list follows its iteration order, not ascending
		// rate.
		List<Integer> supportedFrameRates = new ArrayList<Integer>(4);

		// Find collection of supported video codecs
		final StringBuffer codecIds = new StringBuffer();
		List preferredList = getSupportedVideoCodecs();
		for (int i = 0; i < preferredList.size(); i++) {
			codecIds.append((String) preferredList.get(i)).append(' ');
		}

		String ids = codecIds.toString().trim();

		// Determine supported frame rates
		Map<String, Integer> map = new HashMap<String, Integer>(4);
		List list = GIPSVideoCodec.getGIPSVideoCodecs(ids);
		for (int i = 0; i < list.size(); i++) {
			GIPSVideoCodec codec = (GIPSVideoCodec) list.get(i);
			Integer frameRate = Integer.valueOf(codec.getFrameRate());
			String key = frameRate.toString();
			if (!map.containsKey(key)) {
				map.put(key, frameRate);
			}
		}

		supportedFrameRates.addAll(map.values());

		return supportedFrameRates;
	}

	/* (non-Javadoc) see
	 * com.ibm.collaboration.realtime.telephony.softphone.media.MediaManager
	 * #getSupportedBitRates() */
	public List<Integer> getSupportedBitRates() throws MediaException {
		// Follows the same pattern as getSupportedFrameRates but collects getBitRate, not
		// getMaxBitRate. Duplicates are dropped, and the list follows hash order.
		List<Integer> supportedBitRates = new ArrayList<Integer>(4);

		// Find collection of supported video codecs
		final StringBuffer codecIds = new StringBuffer();
		List preferredList = getSupportedVideoCodecs();
		for (int i = 0; i < preferredList.size(); i++) {
			codecIds.append((String) preferredList.get(i)).append(' ');
		}

		String ids = codecIds.toString().trim();

		// Determine supported bit rates
		Map<String, Integer> map = new HashMap<String, Integer>(4);
		List list = GIPSVideoCodec.getGIPSVideoCodecs(ids);
		for (int i = 0; i < list.size(); i++) {
			GIPSVideoCodec codec = (GIPSVideoCodec) list.get(i);
			Integer bitRate = Integer.valueOf(codec.getBitRate());
			String key = bitRate.toString();
			if (!map.containsKey(key)) {
				map.put(key, bitRate);
			}
		}

		supportedBitRates.addAll(map.values());

		return supportedBitRates;
	}

	/* (non-Javadoc) see
	 * com.ibm.collaboration.realtime.telephony.softphone.media.MediaManager
	 * #getSupportedResolutions() */
	public List<VideoResolution> getSupportedResolutions()
			throws MediaException {
		// Creates one VideoResolution per returned codec, in the codec list's order. Unlike the
		// frame-rate and bit-rate lists, equal sizes are not merged.
		List<VideoResolution> supportedResolutions = new ArrayList<VideoResolution>();

		// Find collection of supported video codecs
		final StringBuffer codecIds = new StringBuffer();
		List preferredList = getSupportedVideoCodecs();
		for (int i = 0; i < preferredList.size(); i++) {
			codecIds.append((String) preferredList.get(i)).append(' ');
		}

		String ids = codecIds.toString().trim();

		List gipsVideoCodecs = GIPSVideoCodec.getGIPSVideoCodecs(ids);
		for (int i = 0; i < gipsVideoCodecs.size(); i++) {
			GIPSVideoCodec gipsVideoCodec = (GIPSVideoCodec) gipsVideoCodecs
					.get(i);
			VideoResolution videoResolution = DeviceFactoryInternal
					.getInstanceInternal().createVideoResolution();
			videoResolution.setDescription(gipsVideoCodec.getDescription());
			videoResolution.setWidth(gipsVideoCodec.getWidth());
			videoResolution.setHeight(gipsVideoCodec.getHeight());
			supportedResolutions.add(videoResolution);
		}

		return supportedResolutions;
	}

	/* (non-Javadoc) see
	 * com.ibm.collaboration.realtime.multimedia.video.gips.
	 * GIPSVideoCodecChangeListener
	 * #sendVideoCodecChanged
	 * (com.ibm.collaboration.realtime.multimedia.video.gips.GIPSVideoCodec) 
	 */
	public void sendVideoCodecChanged(GIPSVideoCodec newVideoCodec) {
		// Only logs the new codec; no event is sent.
		if (LOGGER.isLoggable(Level.FINE)) {
			LOGGER.logp(Level.FINE, CNAME, "sendVideoCodecChanged",
					new StringBuilder("newVideoCodec=")
							.append(newVideoCodec).toString());
		}
	}

	/*(non-Javadoc) see
	 * com.ibm.collaboration.realtime.multimedia.phonegrid.PhoneGridListener
	 * #conferenceCallIncoming(com.ibm.collaboration.realtime.multimedia.phonegrid.CallInvite
	 * ) */
	public void conferenceCallIncoming(CallInvite callinvite) {
	}

	/* (non-Javadoc) see
	 * com.ibm.collaboration.realtime.multimedia.phonegrid.PhoneGridListener
	 * #error(int,
	 * java.lang.String, int) */
	public void error(int errorCode, String errorMessage, int severity) {
		// Only severity 0 is forwarded, as event code 109. It carries the error code where a
		// session id normally goes, no place id, and the message; other severities are only logged
		// at FINE.
		if (LOGGER.isLoggable(Level.FINE)) {
			LOGGER.logp(Level.FINE, CNAME, "error", new StringBuilder(
									"errorCode=")
											.append(errorCode)
											.append(" errorMsg=")
											.append(errorMessage).append(
													" level=")
											.append(severity).toString());
		}

		if (severity == 0) {
			MediaEvent event = createMediaEvent(
					109,
					String.valueOf(errorCode), null, errorMessage, -1);
			sendMediaEvent(event);
		}
	}

	/* (non-Javadoc) see
	 * com.ibm.collaboration.realtime.multimedia.phonegrid.PhoneGridListener
	 * #telephonyInviteIncoming
	 * (java.lang.String, java.lang.String, java.lang.String, java.lang.String,
	 * java.lang.String, int, java.lang.String, int, java.lang.String,
	 * java.lang.String, java.lang.String, java.lang.String) */
	public TelephonyInvite telephonyInviteIncoming(String ani, String dnis,
			String orig, String term, String lcn, int subsrate,
			String guuid, int ipdn, String receiveMediaIP, String sendMediaIP,
			String duuid, String media) {
		// Returns null for every incoming invite.
		return null;
	}

	/*
	 * Called when audio is received on a transport address.
	 */
	public void audioReceived(final InetSocketAddress rcvAddress,
			final long ssrc, byte[] bytes, int length) {
		if (LOGGER.isLoggable(Level.FINEST)) {
			LOGGER.logp(Level.FINEST, CNAME, "audioReceived",
					new StringBuilder("rcvAddress=").append(rcvAddress)
							.append(" ssrc=").append(ssrc).append(" len=")
							.append(length).toString());
		}

		// Packets are tied to a session by their receive address, and packets from an unmatched
		// address are dropped. A positive length sends event code 0 with the bytes, and a length
		// of zero or less sends code 107.
		MediaSession session = getMediaSession(rcvAddress);
		if (session != null) {
			final MediaEvent event = createMediaEvent(
					(length > 0 ? 0 : 107),
					session.getId(), session.getProperty(
							"media.session.placeid"),
					bytes,
					length);
			sendMediaEvent(event);
		}
	}

	/*
	 * Called when the audio receive stream changes its SSRC.
	 */
	public void audioReceiveStreamChanged(InetSocketAddress rcvAddress,
			long previousSSRC, long newSSRC) {
		if (LOGGER.isLoggable(Level.FINEST)) {
			LOGGER.logp(Level.FINEST, CNAME, "audioReceiveStreamChanged",
					new StringBuilder("rcvAddress=").append(rcvAddress)
							.append(" previousSSRC=").append(previousSSRC)
							.append(" newSSRC=").append(newSSRC).toString());
		}

		// An SSRC change is reported as event code 3, carrying a text description of the address
		// and both SSRCs instead of raw bytes.
		MediaSession session = getMediaSession(rcvAddress);
		if (session != null) {
			final MediaEvent event = createMediaEvent(
					3,
					session.getId(), session.getProperty(
							"media.session.placeid"),
					new StringBuilder("rcvAddress=").append(rcvAddress)
							.append(" previousSSRC=").append(previousSSRC)
							.append(" newSSRC=").append(newSSRC).toString(), -1);
			sendMediaEvent(event);
		}
	}

	/*
	 * Called when the video receive stream changes its SSRC.
	 */
	public void videoReceiveStreamChanged(InetSocketAddress rcvAddress,
			long previousSSRC, long newSSRC) {
		if (LOGGER.isLoggable(Level.FINEST)) {
			LOGGER.logp(Level.FINEST, CNAME, "videoReceiveStreamChanged",
					new StringBuilder("rcvAddress=").append(rcvAddress)
							.append(" previousSSRC=").append(previousSSRC)
							.append(" newSSRC=").append(newSSRC).toString());
		}

		// Video counterpart of audioReceiveStreamChanged, reported as event code 4 with the same
		// text description.
		MediaSession session = getMediaSession(rcvAddress);
		if (session != null) {
			final MediaEvent event = createMediaEvent(
					4,
					session.getId(), session.getProperty(
							"media.session.placeid"),
					new StringBuilder("rcvAddress=").append(rcvAddress)
							.append(" previousSSRC=").append(previousSSRC)
							.append(" newSSRC=").append(newSSRC).toString(), -1);
			sendMediaEvent(event);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.ibm.collaboration.realtime.
	 * multimedia.video.gips.KeyFrameRequestListener
	 * #keyFrameRequestReceived(com.ibm.collaboration.realtime.multimedia.video.
	 * gips.KeyFrameRequest)
	 */
	public void keyFrameRequestReceived(KeyFrameRequest request) {
		try {
			// Maps the request's channel through its transport and address to a session, as
			// vadDetection does for audio. Event 105 with the request's SSRC is sent only when the
			// session's keyframelistener.enabled flag is set. Failures are logged at WARNING and
			// are not passed back to the caller of the callback.
			GIPSVideoChannel gipsVideoChannel = request.getChannel();
			GIPSVideoTransport gipsVideoTransport = (gipsVideoChannel != null
					? gipsVideoChannel.getTransport() : null);
			InetSocketAddress msAddress = (gipsVideoTransport != null
					? gipsVideoTransport.getInetSocketAddress() : null);
			MediaSession session = (msAddress != null
					? getMediaSession(msAddress) : null);
			if (LOGGER.isLoggable(Level.FINE)) {
				LOGGER.logp(Level.FINE, CNAME, "keyFrameRequestReceived",
						new StringBuffer().append("gipsVideoChannel=")
								.append(gipsVideoChannel).append(" session id=")
								.append(
										session != null ? session.getId() : null)
								.toString());
			}
			if ((session != null) && (gipsVideoChannel != null) && session
					.getBoolean(
							"keyframelistener.enabled")) {
				sendMediaEvent(
						createMediaEvent(
								105,
								session.getId(),
								session.getProperty(
										"media.session.placeid"),
								String.valueOf(request.getSsrc()), -1));
			}
		} catch (Throwable t) {
			LOGGER.logp(Level.WARNING, CNAME, "keyFrameRequestReceived",
					t.toString(), t);
		}
	}

	private GIPSCodec getReceiveGIPSCodec(MediaSession session,
			URI receiveStreamURI) {
		GIPSCodec clone = null;

		// Get codec information
		String mediaEncoding = getMediaEncoding(receiveStreamURI);

		// The codec registered for the encoding is passed through getClone and then configured.
		// Its payload type comes from the receive side of the URI, and a bit rate of -1 from the
		// URI keeps the codec's own rate.
		clone = GIPSCodec.getClone(GIPSCodec.getCodec(mediaEncoding));

		// Use the receive payload type
		clone.setPayloadType(getReceivePayload(receiveStreamURI));

		// Set the receive bit rate
		int rate = getBitrate(receiveStreamURI);
		if (rate != -1) {
			clone.setRate(rate);
		}

		return clone;
	}

	/**
	 * Returns a gips video codec clone for receive.
	 * @param session the media session.
	 * @param receiveStreamURI the receive RTPMAP URI.
	 * @param gipsVideoCodec the local video codec to clone.
	 * @return the receive GIPS video codec.
	 * @throws CloneNotSupportedException if the gips video codec can't be
	 * cloned.
	 */
	private GIPSVideoCodec getReceiveGIPSVideoCodec(MediaSession session,
			URI receiveStreamURI, GIPSVideoCodec gipsVideoCodec)
					throws CloneNotSupportedException {
		/* Clone the VideoCodec */
		GIPSVideoCodec clone = GIPSVideoCodec.getClone(gipsVideoCodec);
		String mediaEncoding = getMediaEncoding(receiveStreamURI);
		// H264 reception is set to 1920 by 1080 at level 51 whatever size is being sent, while
		// other encodings keep the sent codec's size. The receive payload type from the URI then
		// replaces the send payload type.
		if (mediaEncoding.equalsIgnoreCase("H264")) {
			clone.setWidth(1920);
			clone.setHeight(1080);
			clone.setLevel(51);
		}
		/* Use the receive payload type */
		clone.setRtpPayloadType(getReceivePayload(receiveStreamURI));
		return clone;
	}

	private GIPSCodec getSendGIPSCodec(MediaSession session,
			URI sendStreamURI) {
		GIPSCodec clone = null;

		// Get codec information
		String mediaEncoding = getMediaEncoding(sendStreamURI);
		// Built the same way as the receive codec, but with the URI's codec payload type, the one
		// used for sending.
		int codecPayload = getCodecPayload(sendStreamURI);

		clone = GIPSCodec.getClone(GIPSCodec.getCodec(mediaEncoding));
		clone.setPayloadType(codecPayload);

		// Set the send bit rate
		int rate = getBitrate(sendStreamURI);
		if (rate != -1) {
			clone.setRate(rate);
		}

		return clone;
	}

	/**
	 * Returns a collection of GIPS video codecs.
	 * @param session the media session.
	 * @param sendStreamURI the RTPMAP URI.
	 * @return the gips video codecs.
	 * @throws MediaException if the video codecs cannot be determined.
	 */
	private List<GIPSVideoCodec> getGIPSVideoCodecs(MediaSession session,
			URI sendStreamURI) throws MediaException {
		// The video attributes array carries the resolution string at index 0 and the maximum bit
		// rate as an Integer at index 1. These narrow the local codec list before the
		// encoding-specific filtering.
		List<GIPSVideoCodec> gipsVideoCodecs = new ArrayList<GIPSVideoCodec>();

		// Get codec information
		String mediaEncoding = getMediaEncoding(sendStreamURI);
		Object[] videoAttributes = getVideoAttributes(session, sendStreamURI);
		String videoResolution = (String) videoAttributes[0];
		int maxVideoBitRate = ((Integer) videoAttributes[1]).intValue();

		// Get the most restrictive subset of codecs
		List localCodecs = GIPSVideoCodec.getGIPSVideoCodecs(mediaEncoding,
				videoResolution,
				maxVideoBitRate,
				-1,
				-1);

		// H264 keeps only codecs whose MIME type is H264 and whose level is at most the remote
		// maximum level. Each kept codec is given the remote parameter sets, packetization mode
		// and payload type. Example: a maximum level of 31 with local levels 13, 30, 31 and 40
		// keeps the first three. Any encoding other than H264 or H263 returns an empty list.
		if (mediaEncoding.equalsIgnoreCase("H264")) {
			// Collect the matching H264 codecs
			GIPSVideoCodec gipsVideoCodec = null;
			int payloadType = getCodecPayload(sendStreamURI);
			int maxLevel = getH264MaxLevel(sendStreamURI);
			int packetizationMode = SessionDescription
					.getPacketizationMode(sendStreamURI);
			String spropParameterSets = SessionDescription
					.getSpropParameterSets(sendStreamURI);
			for (int i = 0; i < localCodecs.size(); i++) {
				gipsVideoCodec = (GIPSVideoCodec) localCodecs.get(i);

				// Restrict H264 level
				if (gipsVideoCodec.getRtpPayloadMime().equalsIgnoreCase("H264")
						&& (gipsVideoCodec.getLevel() <= maxLevel)) {

					// Set the configuration parameters
					gipsVideoCodec.setConfigurationParameters(spropParameterSets);

					// Set packetization mode
					if ((packetizationMode == 0)
							|| (packetizationMode == 1)) {
						// A packetization mode other than 0 or 1 throws, which aborts the whole
						// list instead of skipping one codec.
						gipsVideoCodec.setPacketizationMode(packetizationMode);
					} else {
						throw new IllegalArgumentException(
								new StringBuilder(
										"unsupported packetization_mode=")
												.append(packetizationMode)
												.toString());
					}

					// Set the RTP payload type
					gipsVideoCodec.setRtpPayloadType(payloadType);

					// Add the subset codec
					gipsVideoCodecs.add(gipsVideoCodec);
				}
			}

			if (LOGGER.isLoggable(Level.FINE)) {
				LOGGER.logp(Level.FINE, CNAME, "getGIPSVideoCodecs",
						new StringBuffer()
								.append("session id=")
								.append(session != null
										? session.getId() : null)
								.append(" sendStreamURI=")
								.append(sendStreamURI)
								.append(" encoding=")
								.append(mediaEncoding)
								.append(" videoResolution=")
								.append(videoResolution)
								.append(" maxVideoBitRate=")
								.append(maxVideoBitRate)
								.append(" maxLevel=")
								.append(maxLevel)
								.append(" subset=")
								.append(gipsVideoCodecs.size() > 0 ? gipsVideoCodecs
										.get(0) : null)
								.toString());
			}
		} else if (mediaEncoding.equalsIgnoreCase("H263")) {
			// Collect all codecs
			GIPSVideoCodec gipsVideoCodec = null;
			// H263 codecs are taken as returned, with no level filter and no payload or
			// packetization changes.
			for (int i = 0; i < localCodecs.size(); i++) {
				gipsVideoCodec = (GIPSVideoCodec) localCodecs.get(i);
				gipsVideoCodecs.add(gipsVideoCodec);
			}

			if (LOGGER.isLoggable(Level.FINE)) {
				LOGGER.logp(Level.FINE, CNAME, "getGIPSVideoCodecs",
						new StringBuffer()
								.append("session id=")
								.append(session != null
										? session.getId() : null)
								.append(" sendStreamURI=")
								.append(sendStreamURI)
								.append(" encoding=")
								.append(mediaEncoding)
								.append(" videoResolution=")
								.append(videoResolution)
								.append(" maxVideoBitRate=")
								.append(maxVideoBitRate)
								.append(" subset=")
								.append(gipsVideoCodecs.size() > 0 ? gipsVideoCodecs
										.get(0) : null)
								.toString());
			}
		}

		// Return the collection of gips video codecs
		return gipsVideoCodecs;
	}

	/**
	 * Returns the gips audio channel for the media session.
	 * @param session the media session.
	 * @param sendStreamURI the audio send stream URI.
	 * @return the gips audio channel.
	 * @throws MediaException if the gips audio channel cannot be instantiated.
	 */
	private GIPSChannel getGIPSChannel(MediaSession session,
			URI sendStreamURI) throws MediaException {
		// Get the audio stream
		return (GIPSChannel) getAudioStream(session,
				sendStreamURI);
	}

	private GIPSChannel[] getGIPSChannels(MediaSession session)
			throws MediaException {
		// Returns the live audio channels in the session's key order and never returns null; a
		// null session gives an empty array. Terminated channels found while scanning are removed
		// from the session as a side effect.
		ArrayList<GIPSChannel> list = new ArrayList<GIPSChannel>(2);
		if (session != null) {
			List<String> mediaStreamKeys = session.getMediaStreamKeys();
			for (int i = 0; i < mediaStreamKeys.size(); i++) {
				Object mediaStream = session
						.getMediaStream(mediaStreamKeys.get(i));
				if (mediaStream instanceof GIPSChannel) {
					GIPSChannel gipsChannel = (GIPSChannel) mediaStream;
					if (!gipsChannel.isTerminated()) {
						list.add(gipsChannel);
					} else {
						session.removeMediaStream(gipsChannel);
					}
				}
			}
		}
		return list
				.toArray(new GIPSChannel[list.size()]);
	}

	/**
	 * Returns the gips video channel for the media session.
	 * @param session the media session.
	 * @param sendStreamURI the video send stream URI.
	 * @return the gips video channel.
	 * @throws MediaException if the gips video channel cannot be instantiated.
	 */
	private GIPSVideoChannel getGIPSVideoChannel(MediaSession session,
			URI sendStreamURI) throws MediaException {
		// Get the video stream
		return (GIPSVideoChannel) getVideoStream(
				session, sendStreamURI);
	}

	private GIPSVideoChannel[] getGIPSVideoChannels(MediaSession session)
			throws MediaException {
		// Video counterpart of getGIPSChannels, with the same ordering, pruning and empty-array
		// rules.
		ArrayList<GIPSVideoChannel> list = new ArrayList<GIPSVideoChannel>(2);
		if (session != null) {
			List<String> mediaStreamKeys = session.getMediaStreamKeys();
			for (int i = 0; i < mediaStreamKeys.size(); i++) {
				Object mediaStream = session
						.getMediaStream(mediaStreamKeys.get(i));
				if (mediaStream instanceof GIPSVideoChannel) {
					GIPSVideoChannel gipsVideoChannel = (GIPSVideoChannel) mediaStream;
					if (!gipsVideoChannel.isTerminated()) {
						list.add(gipsVideoChannel);
					} else {
						session.removeMediaStream(gipsVideoChannel);
					}
				}
			}
		}
		return list
				.toArray(new GIPSVideoChannel[list.size()]);
	}

	private Object getMediaStream(MediaSession session, URI sendStreamURI) {
		Object mediaStream = null;

		// A cached key matches only when host, port, media type, transport and encoding all agree,
		// with text fields compared without regard to case, and the first match in key order wins.
		// Any exception, such as one from a URI with no host, is logged at SEVERE and gives null.
		try {
			String host = sendStreamURI.getHost();
			int port = sendStreamURI.getPort();
			String mediaType = getMediaType(sendStreamURI);
			String transport = getMediaTransport(sendStreamURI);
			String encoding = getMediaEncoding(sendStreamURI);

			// Search the cache
			List<String> mediaStreamKeys = session.getMediaStreamKeys();
			for (int i = 0; i < mediaStreamKeys.size(); i++) {
				String key = mediaStreamKeys.get(i);
				URI uri = URI.create(key);

				String cHost = uri.getHost();
				int cPort = uri.getPort();
				String cMediaType = getMediaType(uri);
				String cTransport = getMediaTransport(uri);
				String cEncoding = getMediaEncoding(uri);

				if (host.equalsIgnoreCase(cHost) && (port == cPort)
						&& mediaType.equalsIgnoreCase(cMediaType)
						&& transport.equalsIgnoreCase(cTransport)
						&& encoding.equalsIgnoreCase(cEncoding)) {

					mediaStream = session.getMediaStream(key);
					if (LOGGER.isLoggable(Level.FINE)) {
						LOGGER.logp(Level.FINE, CNAME, "getMediaStream",
								new StringBuilder(
										"located cached media stream session id=")
												.append(session.getId()).append(
														" audioState=")
												.append(session.getAudioState())
												.append(" videoState=")
												.append(session.getVideoState())
												.append(" sendStreamURI=")
												.append(sendStreamURI).append(
														" mediaStream=")
												.append(mediaStream).toString());
					}

					break;
				}
			}
		} catch (Throwable t) {
			LOGGER.logp(Level.SEVERE, CNAME, "getMediaStream", t.toString(), t);
		}

		return mediaStream;
	}

	private void destroyMediaStream(MediaSession session, URI sendStreamURI,
			Object mediaStream) {
		// Teardown runs in this order: statistics are collected before anything stops, audio is
		// put on hold, the key is removed under the session lock, and then SRTP is disabled where
		// a policy is set and the channel is destroyed or its video stopped. The two try blocks
		// are separate, so a failure collecting stats or holding still lets removal and
		// destruction run.
		if (mediaStream != null) {
			try {
				// Collect statistics before destroying the media stream
				collectStats(mediaStream, session);

				// Put the media stream on hold
				pauseMediaStream(mediaStream, true);
			} catch (Throwable t) {
				LOGGER.logp(Level.FINE, CNAME, "destroyMediaStream",
						t.toString(), t);
			}

			try {
				synchronized (session) {
					session.removeMediaStream(sendStreamURI.toString());
				}

				if (mediaStream instanceof GIPSChannel) {
					GIPSChannel gipsChannel = (GIPSChannel) mediaStream;
					// An already terminated channel is only removed from the map; SRTP teardown
					// and destroy are skipped.
					if (!gipsChannel.isTerminated()) {
						if (gipsChannel.getSRTPReceivePolicy() != null) {
							gipsChannel.disableSRTPReceive();
						}

						if (gipsChannel.getSRTPSendPolicy() != null) {
							gipsChannel.disableSRTPSend();
						}

						gipsChannel.destroy();
					}
				} else if (mediaStream instanceof GIPSVideoChannel) {
					GIPSVideoChannel gipsVideoChannel = (GIPSVideoChannel) mediaStream;
					if (!gipsVideoChannel.isTerminated()) {
						if (gipsVideoChannel.getSRTPReceivePolicy() != null) {
							gipsVideoChannel.disableSRTPReceive();
						}

						if (gipsVideoChannel.getSRTPSendPolicy() != null) {
							gipsVideoChannel.disableSRTPSend();
						}

						// Video channels are ended through stopVideo instead of a destroy call.
						GIPSVideoUtil.stopVideo(gipsVideoChannel);
					}
				}

				if (LOGGER.isLoggable(Level.FINE)) {
					LOGGER.logp(Level.FINE, CNAME, "destroyMediaStream",
							new StringBuilder("destroyed sendStreamURI=")
									.append(sendStreamURI).append(
											" mediaStream=")
									.append(mediaStream).toString());
				}
			} catch (Throwable t) {
				LOGGER.logp(Level.FINE, CNAME, "destroyMediaStream",
						t.toString(), t);
			}
		} else {
			// With no stream, the key is not removed, and the call is only logged.
			if (LOGGER.isLoggable(Level.FINE)) {
				LOGGER.logp(Level.FINE, CNAME, "destroyMediaStream", new StringBuilder(
										"unable to destroy sendStreamURI=")
												.append(sendStreamURI)
												.append(" mediaStream=")
												.append(mediaStream)
												.toString());
			}
		}
	}

	/**
	 * Collect the media stream statistics.
	 * @param mediaStream the media stream.
	 * @param session the media session.
	 */
	private void collectStats(Object mediaStream, MediaSession session) {
		try {
			Object stats = null;
			// Stats are stored under one session key per medium, so a later stream of the same
			// kind overwrites them. Every failure is caught and logged at FINE, so collecting
			// stats cannot stop the destruction that calls this.
			if (mediaStream instanceof GIPSChannel) {
				GIPSChannel gipsChannel = (GIPSChannel) mediaStream;
				stats = gipsChannel.getCallStats();
				session.put("media.session.audio.stats", stats);
			} else if (mediaStream instanceof GIPSVideoChannel) {
				GIPSVideoChannel gipsVideoChannel = (GIPSVideoChannel) mediaStream;
				stats = gipsVideoChannel.getVideoCallStatistics();
				session.put("media.session.video.stats", stats);
			}

			if (LOGGER.isLoggable(Level.FINE)) {
				LOGGER.logp(Level.FINE, CNAME, "collectStats",
						new StringBuilder("session id=").append(session.getId())
								.append(" stats=").append(stats).toString());
			}
		} catch (Throwable t) {
			LOGGER.logp(Level.FINE, CNAME, "collectStats", t.toString(), t);
		}
	}

	/**
	 * Returns the ICE session adapter for the media session.
	 * @param session the media session.
	 * @return the interactive connectivity establishment session adapter.
	 */
	private IceSessionAdapter getICESessionAdapter(MediaSession session) {
		IceSessionAdapter msAdapter = null;
		// Returns null when ICE is disabled for the session, even if an adapter was stored
		// earlier. Callers treat null as ICE being off.
		if (session.getBoolean("media.session.ice.enabled")) {
			msAdapter = (IceSessionAdapter) session.get(
					MEDIA_SESSION_ICE_ADAPTER);
		}

		return msAdapter;
	}

	/**
	 * Creates an ICE session adapter for the media session and stores it in
	 * the session.
	 * @param session the media session.
	 * @return the interactive connectivity establishment session adapter.
	 */
	private IceSessionAdapter createICESessionAdapter(MediaSession session) {
		IceSessionAdapter msAdapter = null;

		Properties iceProperties = new Properties();

		// Copy the ICE and TURN settings from the session
		String stringValue = session.getProperty(
				"media.session.ice.rto");
		if (stringValue != null) {
			iceProperties.setProperty("ice.rto", stringValue);
		}

		stringValue = session.getProperty("media.session.ice.rc");
		if (stringValue != null) {
			iceProperties.setProperty("ice.rc", stringValue);
		}

		stringValue = session.getProperty("media.session.ice.rm");
		if (stringValue != null) {
			iceProperties.setProperty("ice.rm", stringValue);
		}

		stringValue = session.getProperty(
				"media.session.turn.udp.host");
		if (stringValue != null) {
			iceProperties.setProperty("av.TurnServerUdpHost",
					stringValue);
		}

		stringValue = session.getProperty(
				"media.session.turn.udp.port");
		if (stringValue != null) {
			iceProperties.setProperty("av.TurnServerUdpPort",
					stringValue);
		}

		stringValue = session.getProperty(
				"media.session.turn.tcp.host");
		if (stringValue != null) {
			iceProperties.setProperty("av.TurnServerTcpHost",
					stringValue);
		}

		stringValue = session.getProperty(
				"media.session.turn.tcp.port");
		if (stringValue != null) {
			iceProperties.setProperty("av.TurnServerTcpPort",
					stringValue);
		}

		// Create the adapter
		boolean isOffer = (session.getRemoteSDP() == null);
		// This side is the offerer when the session holds no remote SDP yet. A TURN address is
		// built only when both the UDP host and port are set, and a non-numeric port makes
		// Integer.parseInt throw NumberFormatException out of this method.
		InetSocketAddress turnServerAddr = null;
		String serverHost = iceProperties.getProperty(
				"av.TurnServerUdpHost");
		String serverPort = iceProperties.getProperty(
				"av.TurnServerUdpPort");
		if ((serverPort != null) && (serverHost != null)) {
			turnServerAddr = new InetSocketAddress(serverHost,
					Integer.parseInt(serverPort));
		}
		String publicHostIpAddress = session
				.getProperty("media.session.address");
		// stunServerAddr is resolved from the session's media.session.address property with port
		// 0. InetSocketAddress resolves a host name here, getAddress returns null when resolution
		// fails, and a missing property makes the constructor throw IllegalArgumentException.
		InetAddress stunServerAddr = new InetSocketAddress(
				publicHostIpAddress, 0).getAddress();
		msAdapter = new IceSessionAdapter(session.getId(),
				isOffer, turnServerAddr, stunServerAddr, iceProperties,
				createICEListener(session));
		// Storing the adapter replaces any earlier one for the session, which is how a restart in
		// getICEAttributes takes effect. The logger's own level becomes the adapter trace level,
		// and that level is null when it is inherited.
		session.put(MEDIA_SESSION_ICE_ADAPTER, msAdapter);

		// Update adapter trace level
		msAdapter.setTraceLevel(LOGGER.getLevel());

		return msAdapter;
	}

	/**
	 * Start the ICE session for the media stream.
	 * @param session the media session.
	 * @param sendStreamURI the ice stream URI.
	 * @param mediaStream the ice media stream.
	 * @throws MediaException if ICE cannot be initialized.
	 */
	private void startICESession(MediaSession session, URI sendStreamURI,
			Object mediaStream) throws MediaException {
		IceSessionAdapter msAdapter = getICESessionAdapter(session);
		SessionDescription remoteSDP = session.getRemoteSDP();
		// Does nothing unless ICE is enabled for the session and a remote SDP exists.
		if ((msAdapter != null) && (remoteSDP != null)) {
			long start = System.currentTimeMillis();

			// Get the remote SDP
			String offeredSDP = remoteSDP.toString();

			// Collect the streams to receive new packets
			List iceStreams = new ArrayList(2);
			// The stream is handed to the adapter to receive packets, and for video the session's
			// first live audio channel is handed over with it.
			iceStreams.add(mediaStream);
			if (mediaStream instanceof GIPSVideoChannel) {
				GIPSChannel[] gipsChannels = getGIPSChannels(session);
				if (gipsChannels.length > 0) {
					iceStreams.add(gipsChannels[0]);
				}
			}
			msAdapter.addICEListener(iceStreams);

			// Set the remote SDP for the ICE session
			String[] mediaDescription = remoteSDP.getMediaDescription(
					getMediaType(sendStreamURI),
					getMediaTransport(sendStreamURI));
			Integer mediaType = remoteSDP.getICEMediaType(mediaDescription);
			boolean isLiteOnly = msAdapter.isLite(offeredSDP);
			// The remote SDP is given to the adapter only when it has a media description for this
			// stream's type and transport and that description is not declined. Lite mode is
			// judged on the whole offered SDP.
			if (mediaDescription != null) {
				if (!remoteSDP.isMediaDescriptionDeclined(mediaDescription)) {
					msAdapter.setRemoteSDP(offeredSDP, mediaType, isLiteOnly);
				}
			}

			if (LOGGER.isLoggable(Level.FINE)) {
				LOGGER.logp(Level.FINE, CNAME, "startICESession",
						new StringBuffer().append("session id=")
								.append(session.getId()).append(
										" [ICE] start session elapsed time=")
								.append(System.currentTimeMillis() - start)
								.append(
										" mediaType=")
								.append(mediaType)
								.append(" sendStreamURI=").append(sendStreamURI)
								.append(" mediaStream=")
								.append(mediaStream).append(" msa=")
								.append(msAdapter.toString()).append(
										" remoteSDP=")
								.append(remoteSDP)
								.toString());
			}
		}
	}

	/**
	 * Stop the ICE session for the media stream.
	 * @param session the media session.
	 * @param sendStreamURI the ice stream URI.
	 * @param mediaStream the ice media stream.
	 * @param iceSuccess whether ICE was successful.
	 * @throws MediaException if ICE cannot be destroyed.
	 */
	private void stopICESession(MediaSession session, URI sendStreamURI,
			Object mediaStream, boolean iceSuccess) throws MediaException {
		IceSessionAdapter msAdapter = getICESessionAdapter(session);
		// The stop is logged whenever ICE is enabled, but action is taken only when ICE did not
		// succeed. In that case the ICE session for this media type is closed and the stream is
		// unregistered from packet delivery; with iceSuccess true the adapter is left as it is.
		if (session.getBoolean("media.session.ice.enabled")) {
			if (LOGGER.isLoggable(Level.FINE)) {
				LOGGER.logp(Level.FINE, CNAME, "stopICESession",
						new StringBuffer()
								.append("session id=")
								.append(session.getId())
								.append(" [ICE] sendStreamURI=")
								.append(sendStreamURI)
								.append(" mediaStream=")
								.append(mediaStream)
								.append(" negotiated=")
								.append(iceSuccess)
								.append(" msa=")
								.append(msAdapter)
								.toString());
			}
		}

		if ((msAdapter != null) && !iceSuccess) {
			int mediaType = getICEMediaType(sendStreamURI);

			// Close the ICE media stream
			msAdapter.closeSession(new int[] { mediaType });

			// Remove stream from receiving incoming packets
			if (mediaStream != null) {
				msAdapter.removeICEListener(Arrays.asList(mediaStream));
			}

			if (LOGGER.isLoggable(Level.FINE)) {
				LOGGER.logp(Level.FINE, CNAME, "stopICESession",
						new StringBuffer()
								.append("session id=")
								.append(session.getId())
								.append(" [ICE] stopped session mediaType=")
								.append(mediaType)
								.append(" sendStreamURI=")
								.append(sendStreamURI)
								.append(" mediaStream=")
								.append(mediaStream)
								.append(" msa=")
								.append(msAdapter.toString())
								.toString());
			}
		}
	}

	private Object getICEMediaStream(MediaSession session, URI sendStreamURI) {
		// Ignores host and port and returns the first cached stream with the same media type,
		// transport and encoding. A cached stream is thus found even when the send URI's host or
		// port differs from the cached key. Returns null when nothing matches.
		Object mediaStream = null;

		// Get information about the send stream
		String mediaType = getMediaType(sendStreamURI);
		String transport = getMediaTransport(sendStreamURI);
		String encoding = getMediaEncoding(sendStreamURI);

		// Search the media stream cache
		List<String> mediaStreamKeys = session.getMediaStreamKeys();
		for (int i = 0; i < mediaStreamKeys.size(); i++) {
			String key = mediaStreamKeys.get(i);

			// Get information about a media stream entry
			URI uri = URI.create(key);
			String cMediaType = getMediaType(uri);
			String cTransport = getMediaTransport(uri);
			String cEncoding = getMediaEncoding(uri);

			// Return the cached media stream
			if (mediaType.equalsIgnoreCase(cMediaType)
					&& transport.equalsIgnoreCase(cTransport)
					&& encoding.equalsIgnoreCase(cEncoding)) {
				mediaStream = session.getMediaStream(key);
				if (LOGGER.isLoggable(Level.FINE)) {
					LOGGER.logp(Level.FINE, CNAME, "getICEMediaStream",
							new StringBuffer().append("session id=")
									.append(session.getId())
									.append(" [ICE] located ")
									.append(mediaType)
									.append(" stream session id=")
									.append(session.getId())
									.append(" sendStreamURI=")
									.append(sendStreamURI).append(
											" mediaStream=")
									.append(mediaStream)
									.toString());
				}
				break;
			}
		}

		return mediaStream;
	}

	private IceSessionAdapter.Listener createICEListener(
			final MediaSession session) {
		// The listener keeps the session it was created for. A negotiation failure sends event 110
		// with the localized check_client_media_manager_logs text bound to an empty argument, and
		// getMediaStreams always returns an empty list.
		return new IceSessionAdapter.Listener() {

			/*
			 * (non-Javadoc)
			 * @see com.ibm.collaboration.realtime.multimedia.ice.util.IceSessionAdapter$
			 * Listener#
			 * mediaSessionNegotiationFailed(int)
			 */
			public void mediaSessionNegotiationFailed(int mediaType) {
				// Log the failure
				if (LOGGER.isLoggable(Level.FINE)) {
					LOGGER.logp(Level.FINE, CNAME, "mediaSessionNegotiationFailed",
							new StringBuffer().append("session id=")
									.append(session.getId())
									.append(" [ICE] session failed type=")
									.append(mediaType)
									.append("\nlocalSDP=")
									.append(session.getLocalSDP())
									.append("\nremoteSDP=")
									.append(session.getRemoteSDP())
									.toString());
				}

				// Notify media event listeners of the failure
				String msg = NLS.bind(
						Messages.check_client_media_manager_logs, "");
				MediaEvent event = createMediaEvent(
						110,
						session.getId(),
						session.getProperty("media.session.placeid"),
						msg, -1);
				sendMediaEvent(event);
			}

			/*
			 * (non-Javadoc)
			 * @see com.ibm.collaboration.realtime.multimedia.ice.util.IceSessionAdapter$
			 * Listener#
			 * mediaSessionReadyToUse(int, boolean)
			 */
			public void mediaSessionReadyToUse(int mediaType,
					boolean sendReInvite) {
				// Log the state of the ICE session
				if (LOGGER.isLoggable(Level.FINE)) {
					LOGGER.logp(Level.FINE, CNAME, "mediaSessionReadyToUse",
							new StringBuffer().append("session id=")
									.append(session.getId())
									.append(" [ICE] session ready type=")
									.append(mediaType)
									.append(" sendReINVITE=")
									.append(sendReInvite)
									.toString());
				}

				// Check whether a re-invite is necessary
				SessionDescription remoteSDP = session.getRemoteSDP();
				// The ready media is video over RTP/AVP or RTP/SAVP.
				boolean isVideoMediaType = (mediaType == SessionDescription.ICE_VIDEO_TRANSPORT_RTP_AVP)
						|| (mediaType == SessionDescription.ICE_VIDEO_TRANSPORT_RTP_SAVP);
				// Example: audio becoming ready with sendReInvite true while the remote SDP has
				// active video sends neither event. Video becoming ready with sendReInvite true
				// always sends 113, with true as its value.
				boolean hasActiveVideoStream = (remoteSDP != null
						? remoteSDP.hasActiveMediaType("video") : false);
				// A re-invite (113) is sent when one is asked for and the media is video or
				// there is no active video; when none is asked for, 114 is sent.
				if (sendReInvite && (isVideoMediaType || !hasActiveVideoStream)) {
					MediaEvent event = createMediaEvent(
							113,
							session.getId(),
							session.getProperty("media.session.placeid"),
							isVideoMediaType, -1);
					sendMediaEvent(event);
				} else {
					if (!sendReInvite) {
						MediaEvent event = createMediaEvent(
								114,
								session.getId(),
								session.getProperty("media.session.placeid"),
								isVideoMediaType, -1);
						sendMediaEvent(event);
					}
				}
			}

			/*
			 * (non-Javadoc)
			 * @see com.ibm.collaboration.realtime.multimedia.ice.util.IceSessionAdapter$
			 * Listener#getMediaStreams()
			 */
			public List getMediaStreams() {
				return Collections.EMPTY_LIST;
			}
		};
	}

	/*
	 * Called when video is received on a transport address.
	 */
	public void videoReceived(final InetSocketAddress rcvAddress,
			final long ssrc, byte[] bytes, int length) {
		if (LOGGER.isLoggable(Level.FINEST)) {
			LOGGER.logp(Level.FINEST, CNAME, "videoReceived",
					new StringBuilder("rcvAddress=").append(rcvAddress)
							.append(" ssrc=").append(ssrc).append(" len=")
							.append(length).toString());
		}

		// Send the media receive event
		MediaSession session = getMediaSession(rcvAddress);
		// Mirrors audioReceived: a positive length sends event code 1 with the bytes, and
		// otherwise code 111 is sent; unmatched addresses are dropped.
		if (session != null) {
			final MediaEvent event = createMediaEvent(
					(length > 0 ? 1 : 111),
					session.getId(), session.getProperty(
							"media.session.placeid"),
					bytes, length);
			sendMediaEvent(event);
		}
	}

	/*
	 * Called when received video packets overflow.
	 */
	public void videoPacketsOverflowed(InetSocketAddress rcvAddress,
			final long ssrc, final int index) {
		if (LOGGER.isLoggable(Level.FINEST)) {
			LOGGER.logp(Level.FINEST, CNAME, "videoPacketsOverflowed",
					new StringBuilder("rcvAddress=").append(rcvAddress)
							.append(" ssrc=").append(ssrc)
							.append(" overflow index=").append(index).toString());
		}

		// Send the video packets overflowed event
		MediaSession session = getMediaSession(rcvAddress);
		// The overflow index is sent as the event value, with 0 as its length. Unmatched addresses
		// are dropped.
		if (session != null) {
			final MediaEvent event = createMediaEvent(
					5,
					session.getId(), session.getProperty(
							"media.session.placeid"),
					index, 0);
			sendMediaEvent(event);
		}
	}

	/*
	 * Called when an RTP datagram packet has been sent.
	 */
	public void sentRTPDatagramPacket(InetSocketAddress rcvAddress,
			final long ssrc, byte[] bytes, int length) {
		if (LOGGER.isLoggable(Level.FINEST)) {
			LOGGER.logp(Level.FINEST, CNAME, "sentRTPDatagramPacket",
					new StringBuilder("rcvAddress=").append(rcvAddress)
							.append(" ssrc=").append(ssrc).append(" len=")
							.append(length).toString());
		}

		// Send the RTP datagram sent event
		MediaSession session = getMediaSession(rcvAddress);
		// Sent packets are matched to a session by the address argument as well and are reported
		// with event code 2 and the packet bytes.
		if (session != null) {
			final MediaEvent event = createMediaEvent(
					2, session.getId(),
					session.getProperty("media.session.placeid"),
					bytes, length);
			sendMediaEvent(event);
		}
	}

	private void notifyLocalAudioListeners(boolean playback,
			short[] audioSamples, short[] vadDecision, int numSamples,
			int bitsPerSample, boolean stereo) {
		// Iterates the shared list under its lock, so addListener and removeListener on another
		// thread wait until every listener has been called.
		synchronized (localListeners) {
			// Playback data goes to speakerDataReceived and recorded data goes to
			// microphoneDataSent. An Exception from one listener is logged at FINE and the loop
			// continues with the next listener; an Error is not caught.
			for (int i = 0; i < localListeners.size(); i++) {
				LocalMediaEventListener localMediaEventListener = localListeners
						.get(i);
				try {
					// Call the listener data callback method
					if (playback) {
						localMediaEventListener
								.speakerDataReceived(audioSamples, vadDecision,
										numSamples, bitsPerSample, stereo);
					} else {
						localMediaEventListener
								.microphoneDataSent(audioSamples, vadDecision,
										numSamples, bitsPerSample, stereo);
					}
				} catch (Exception e) {
					LOGGER.logp(Level.FINE, CNAME, "notifyLocalAudioListeners",
							e.getLocalizedMessage(), e);
				}
			}
		}
	}

	/**
	 * Defines the audio monitoring for local mic and local speaker.
	 */
	public class MediaMgrAudioMonitoringListener implements AudioMonitoringListener {

		/* (non-Javadoc)
		 * @see com.ibm.collaboration.realtime.
		 * multimedia.phonegrid.internal.gips
		 * .AudioMonitoringListener
		 * #processPlayback(short[], short[], int,
		 * int, boolean) */
		public void processPlayback(short[] audioSamples, short[] vadDecision,
				int numSamples, int bitsPerSample, boolean stereo) {
			// Speaker output is forwarded to local listeners as playback data.
			notifyLocalAudioListeners(true, audioSamples, vadDecision,
					numSamples, bitsPerSample, stereo);
		}

		/*
		 * (non-Javadoc) see
		 * com.ibm.collaboration.realtime.multimedia.phonegrid
		 * .internal.gips
		 * .AudioMonitoringListener
		 * #processRecording(short[], short[], int,
		 * int, boolean)
		 */
		public void processRecording(short[] audioSamples, short[] vadDecision,
				int numSamples, int bitsPerSample, boolean stereo) {
			// Microphone input is forwarded to local listeners as recorded data.
			notifyLocalAudioListeners(false, audioSamples, vadDecision,
					numSamples, bitsPerSample, stereo);
		}
	}
}
