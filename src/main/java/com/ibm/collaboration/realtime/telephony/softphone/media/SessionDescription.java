package com.ibm.collaboration.realtime.telephony.softphone.media;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A session description (RFC 4566): the session-level lines and one line list per media
 * description, parsed from and printed to SDP text. A media description is handed out as its
 * lines, the "m=" line first.
 */
public class SessionDescription {
	/** ICE media type of audio over RTP/AVP. */
	public static final int ICE_AUDIO_TRANSPORT_RTP_AVP = 1;
	/** ICE media type of audio over RTP/SAVP. */
	public static final int ICE_AUDIO_TRANSPORT_RTP_SAVP = 2;
	/** ICE media type of video over RTP/AVP. */
	public static final int ICE_VIDEO_TRANSPORT_RTP_AVP = 4;
	/** ICE media type of video over RTP/SAVP. */
	public static final int ICE_VIDEO_TRANSPORT_RTP_SAVP = 8;
	/** The static payload types (RFC 3551) a peer may use without an rtpmap. */
	private static final Map<String, String> STATIC_PAYLOADS = new HashMap<String, String>();
	static {
		// Only these four static types are known; any other payload type needs an rtpmap line, or
		// getRtpmap returns null.
		STATIC_PAYLOADS.put("0", "PCMU/8000");
		STATIC_PAYLOADS.put("8", "PCMA/8000");
		STATIC_PAYLOADS.put("13", "CN/8000");
		STATIC_PAYLOADS.put("34", "H263/90000");
	}
	/** The session-level lines. */
	private final List<String> sessionLines = new ArrayList<String>();
	/** The lines of each media description. */
	private final List<List<String>> mediaDescriptions = new ArrayList<List<String>>();

	/** Creates an empty session description. */
	public SessionDescription() {
	}

	/**
	 * Parses SDP text.
	 * @param sdp the SDP text.
	 */
	public SessionDescription(String sdp) {
		// Both CRLF and LF line ends are accepted. Lines are trimmed, blank lines are dropped, and
		// toString always writes CRLF.
		for (String line : sdp.split("\r?\n")) {
			if (line.trim().length() > 0) {
				addLine(line.trim());
			}
		}
	}

	/**
	 * Adds a line; an "m=" line starts a new media description, and other lines go to the last
	 * one, or to the session level before the first.
	 * @param line the line.
	 */
	public void addLine(String line) {
		// Because an "m=" line opens a new list, element 0 of a media description is always its
		// "m=" line, which getFields relies on.
		if (line.startsWith("m=")) {
			mediaDescriptions.add(new ArrayList<String>());
		}
		(mediaDescriptions.isEmpty() ? sessionLines
				: mediaDescriptions.get(mediaDescriptions.size() - 1)).add(line);
	}

	/**
	 * @return the media descriptions in order.
	 */
	public List<String[]> getMediaDescriptions() {
		// Fresh arrays are built on every call, so changes to them do not alter this description.
		List<String[]> list = new ArrayList<String[]>();
		for (List<String> lines : mediaDescriptions) {
			list.add(lines.toArray(new String[lines.size()]));
		}
		return list;
	}

	/**
	 * @param mediaType the media type, e.g. "audio".
	 * @param transport the transport, e.g. "RTP/AVP".
	 * @return the first media description of this type and transport, or null.
	 */
	public String[] getMediaDescription(String mediaType, String transport) {
		for (String[] mediaDescription : getMediaDescriptions()) {
			String[] fields = getFields(mediaDescription);
			// Comparison ignores case. An "m=" line with fewer than three fields throws
			// ArrayIndexOutOfBoundsException here.
			if (fields[0].equalsIgnoreCase(mediaType)
					&& fields[2].equalsIgnoreCase(transport)) {
				return mediaDescription;
			}
		}
		return null;
	}

	/**
	 * @param mediaDescription a media description, or null.
	 * @return its ICE_* media type, or null.
	 */
	public Integer getICEMediaType(String[] mediaDescription) {
		Integer mediaType = null;
		if (mediaDescription != null) {
			String[] fields = getFields(mediaDescription);
			mediaType = getICEMediaType(fields[0], fields[2]);
		}
		return mediaType;
	}

	/**
	 * @param mediaDescription a media description.
	 * @return whether its port is 0.
	 */
	public boolean isMediaDescriptionDeclined(String[] mediaDescription) {
		// Only the exact port field "0" counts as declined.
		return getFields(mediaDescription)[1].equals("0");
	}

	/**
	 * @param mediaType the media type.
	 * @return whether a media description of this type is neither declined nor inactive.
	 */
	public boolean hasActiveMediaType(String mediaType) {
		for (String[] mediaDescription : getMediaDescriptions()) {
			if (getFields(mediaDescription)[0].equalsIgnoreCase(mediaType)
					&& !isMediaDescriptionDeclined(mediaDescription)
					&& !getDirection(mediaDescription).equals("inactive")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @param mediaDescription a media description.
	 * @return the connection address of the media, or else of the session.
	 */
	public String getConnectionAddress(String[] mediaDescription) {
		String connection = null;
		// At the media level, the last "c=" line wins.
		for (String line : mediaDescription) {
			if (line.startsWith("c=")) {
				connection = line;
			}
		}
		// The loop stops at the first session-level "c=" line, and is skipped when the media has
		// its own.
		for (int i = 0; (connection == null) && (i < sessionLines.size()); i++) {
			if (sessionLines.get(i).startsWith("c=")) {
				connection = sessionLines.get(i);
			}
		}
		// c=IN IP4 <address>[/ttl]
		return connection.substring(2).split(" ")[2].split("/")[0];
	}

	/**
	 * @param mediaDescription a media description.
	 * @return its direction attribute, or else the session's, or else "sendrecv".
	 */
	public String getDirection(String[] mediaDescription) {
		// Media-level lines are searched before session-level ones; within a level, the first
		// direction attribute wins.
		String[][] levels = { mediaDescription,
				sessionLines.toArray(new String[sessionLines.size()]) };
		for (String[] lines : levels) {
			for (String line : lines) {
				if (line.equals("a=sendrecv") || line.equals("a=sendonly")
						|| line.equals("a=recvonly") || line.equals("a=inactive")) {
					return line.substring(2);
				}
			}
		}
		// RFC 4566 makes sendrecv the default when no direction attribute is present.
		return "sendrecv";
	}

	/**
	 * @param mediaDescription a media description.
	 * @return the fields of its "m=" line: media, port, transport and formats.
	 */
	public static String[] getFields(String[] mediaDescription) {
		// For example, "m=audio 49170 RTP/AVP 0 8" gives ["audio", "49170", "RTP/AVP", "0", "8"].
		return mediaDescription[0].substring(2).trim().split("\\s+");
	}

	/**
	 * @param mediaDescription a media description.
	 * @param name the attribute name.
	 * @return the values of the "a=name:value" lines; "" for a flag "a=name".
	 */
	public static List<String> getAttributes(String[] mediaDescription,
			String name) {
		List<String> values = new ArrayList<String>();
		for (String line : mediaDescription) {
			// An exact match is a flag, giving "". Requiring ':' after the name keeps "a=rtpmapx"
			// from matching "rtpmap". The offset name.length() + 3 skips "a=" and ':'.
			if (line.equals("a=" + name)) {
				values.add("");
			} else if (line.startsWith("a=" + name + ":")) {
				values.add(line.substring(name.length() + 3).trim());
			}
		}
		return values;
	}

	/**
	 * @param mediaDescription a media description.
	 * @param name the attribute name.
	 * @return the value of the first "a=name" line, or null.
	 */
	public static String getAttribute(String[] mediaDescription, String name) {
		List<String> values = getAttributes(mediaDescription, name);
		return (values.isEmpty() ? null : values.get(0));
	}

	/**
	 * @param mediaDescription a media description.
	 * @param format a payload type.
	 * @return its "encoding/clock rate[/channels]", from the rtpmap or the static payload types,
	 * or null.
	 */
	public static String getRtpmap(String[] mediaDescription, String format) {
		String rtpmap = getFormatAttribute(mediaDescription, "rtpmap", format);
		// An rtpmap line in the description overrides the static table.
		return (rtpmap != null ? rtpmap : STATIC_PAYLOADS.get(format));
	}

	/**
	 * @param mediaDescription a media description.
	 * @param format a payload type.
	 * @return its format parameters, or null.
	 */
	public static String getFmtp(String[] mediaDescription, String format) {
		return getFormatAttribute(mediaDescription, "fmtp", format);
	}

	/**
	 * @param fmtp format parameters "name=value;name=value", or null.
	 * @param name the parameter name.
	 * @return the parameter value, or null.
	 */
	public static String getFmtpParameter(String fmtp, String name) {
		if (fmtp != null) {
			// Parameters without '=' are skipped, and the first name match wins, ignoring case.
			// For example, "packetization-mode=1; x=2" with "packetization-mode" gives "1".
			for (String parameter : fmtp.split(";")) {
				int index = parameter.indexOf('=');
				if ((index != -1)
						&& parameter.substring(0, index).trim().equalsIgnoreCase(name)) {
					return parameter.substring(index + 1).trim();
				}
			}
		}
		return null;
	}

	/**
	 * @param rtpmap "encoding/clock rate".
	 * @return the static payload type of it, or null.
	 */
	public static String getStaticPayload(String rtpmap) {
		for (Map.Entry<String, String> entry : STATIC_PAYLOADS.entrySet()) {
			// The match ignores case: "pcmu/8000" gives "0". Values are distinct, so the HashMap's
			// iteration order does not matter.
			if (entry.getValue().equalsIgnoreCase(rtpmap)) {
				return entry.getKey();
			}
		}
		return null;
	}

	/**
	 * @param mediaType "audio" or "video".
	 * @param transport "RTP/AVP" or "RTP/SAVP".
	 * @return the ICE_* media type, or null.
	 */
	public static Integer getICEMediaType(String mediaType, String transport) {
		// This relies on each SAVP constant being twice its AVP one: audio over RTP/SAVP is 1 * 2
		// = 2, and video is 4 * 2 = 8. An unknown media type stays 0, and so does an unknown
		// transport; both give null.
		int type = (mediaType.equalsIgnoreCase("audio") ? ICE_AUDIO_TRANSPORT_RTP_AVP
				: mediaType.equalsIgnoreCase("video") ? ICE_VIDEO_TRANSPORT_RTP_AVP
						: 0);
		if (transport.equalsIgnoreCase("RTP/SAVP")) {
			type *= 2;
		} else if (!transport.equalsIgnoreCase("RTP/AVP")) {
			type = 0;
		}
		return (type != 0 ? Integer.valueOf(type) : null);
	}

	/**
	 * @param uri a send stream URI.
	 * @return its H.264 packetization mode; 0 when absent.
	 */
	public static int getPacketizationMode(URI uri) {
		String value = getParameter(uri, "packetization-mode");
		// A non-numeric value throws NumberFormatException.
		return (value != null ? Integer.parseInt(value) : 0);
	}

	/**
	 * @param uri a send stream URI.
	 * @return its H.264 sprop-parameter-sets, or null.
	 */
	public static String getSpropParameterSets(URI uri) {
		return getParameter(uri, "sprop-parameter-sets");
	}

	/**
	 * @param uri a send stream URI.
	 * @param name a query parameter name.
	 * @return the parameter value, or null.
	 */
	static String getParameter(URI uri, String name) {
		// The raw query keeps values percent-encoded. Name matching is case-sensitive here, unlike
		// getFmtpParameter.
		String query = uri.getRawQuery();
		if (query != null) {
			for (String parameter : query.split("&")) {
				int index = parameter.indexOf('=');
				if ((index != -1) && parameter.substring(0, index).equals(name)) {
					return parameter.substring(index + 1);
				}
			}
		}
		return null;
	}

	/**
	 * Returns the value after the format of the first "a=name:format value" line.
	 */
	private static String getFormatAttribute(String[] mediaDescription,
			String name, String format) {
		for (String value : getAttributes(mediaDescription, name)) {
			// The format must be followed by a space, so format "9" does not match "96
			// H264/90000". Format "96" gives "H264/90000".
			if (value.startsWith(format + " ")) {
				return value.substring(format.length() + 1).trim();
			}
		}
		return null;
	}

	public String toString() {
		StringBuilder sdp = new StringBuilder();
		// Session lines come first, then each media description in order, every line ended with
		// CRLF as SDP requires.
		for (String line : sessionLines) {
			sdp.append(line).append("\r\n");
		}
		for (List<String> lines : mediaDescriptions) {
			for (String line : lines) {
				sdp.append(line).append("\r\n");
			}
		}
		return sdp.toString();
	}
}
