package com.ibm.collaboration.realtime.telephony.softphone.media;

import com.ibm.collaboration.realtime.telephony.softphone.util.Util;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;

/**
 * An SDES crypto attribute (RFC 4568): the crypto suite, the inline key and the session
 * parameters, with the SRTP policy values the engine takes for the suite. The ST_FIPS and
 * ST_RC2 suites are the host's key-only ciphers.
 */
public class CryptoPolicy {
	/** The suites this policy knows. */
	private static final List<String> SUITES = Arrays.asList(new String[] {
			"AES_CM_128_HMAC_SHA1_80", "AES_CM_128_HMAC_SHA1_32", "ST_FIPS",
			"ST_RC2" });
	/** The random source of new keys. */
	private static final SecureRandom RANDOM = new SecureRandom();
	/** The master key and salt length of the AES counter mode suites. */
	private static final int KEY_LENGTH = 30;
	/** The crypto suite. */
	private final String cryptoSuite;
	/** The base64 master key and salt. */
	private final String key;
	/** The session parameters, or null. */
	private String sessionParams;

	/**
	 * Creates a policy with a new random key.
	 * @param cryptoSuite the crypto suite.
	 * @param sessionParams the session parameters, or null.
	 */
	public CryptoPolicy(String cryptoSuite, String sessionParams) {
		// Thirty random bytes are the AES_CM_128 master key (16 bytes) and master salt (14 bytes)
		// joined, which base64-encodes to 40 characters. Every suite gets a key of this length.
		byte[] bytes = new byte[KEY_LENGTH];
		RANDOM.nextBytes(bytes);
		this.cryptoSuite = cryptoSuite;
		this.key = Util.base64_encode(bytes);
		this.sessionParams = sessionParams;
	}

	/**
	 * Creates a policy from a secure description.
	 * @param secureDescription "suite inline:key[|lifetime][|mki] [session params]".
	 */
	public CryptoPolicy(String secureDescription) {
		// The split is capped at three fields so that session parameters keep their inner spaces.
		// Input with fewer than two fields throws ArrayIndexOutOfBoundsException at fields[1].
		String[] fields = secureDescription.trim().split("\\s+", 3);
		cryptoSuite = fields[0];
		// This drops the "inline:" prefix, and anything after the first '|' (lifetime and MKI).
		// For example, "inline:KEY|2^20|1:4" gives "KEY". Without a ':', indexOf gives -1, so the
		// whole field is kept.
		key = fields[1].substring(fields[1].indexOf(':') + 1).split("\\|")[0];
		sessionParams = (fields.length > 2 ? fields[2] : null);
	}

	/**
	 * @param suite a crypto suite.
	 * @return whether this policy knows the suite.
	 */
	public static boolean isSupported(String suite) {
		return SUITES.contains(suite);
	}

	/**
	 * @return the secure description: "suite inline:key [session params]".
	 */
	public String getSecureDescription() {
		// Lifetime and MKI are never written back; the description carries only the suite, key and
		// session parameters.
		StringBuilder description = new StringBuilder(cryptoSuite)
				.append(" inline:").append(key);
		if (sessionParams != null) {
			description.append(' ').append(sessionParams);
		}
		return description.toString();
	}

	/**
	 * The suite and key stay fixed, but the session parameters may change; later descriptions show
	 * the latest value.
	 */
	public void setSessionParams(String sessionParams) {
		this.sessionParams = sessionParams;
	}

	public String getCryptoSuite() {
		return cryptoSuite;
	}

	public String getKey() {
		return key;
	}

	/**
	 * @return 1 (AES counter mode) for the AES suites, otherwise 0.
	 */
	public int getCipherType() {
		// The ST_FIPS and ST_RC2 suites give 0.
		return (cryptoSuite.startsWith("AES_CM_128") ? 1 : 0);
	}

	public int getCipherKeyLength() {
		return KEY_LENGTH;
	}

	/**
	 * @return 3 (HMAC-SHA1).
	 */
	public int getAuthType() {
		return 3;
	}

	public int getAuthKeyLength() {
		return 20;
	}

	public int getAuthTagLength() {
		// Only a "_32" suffix gives a 4-byte (32-bit) tag; every other suite, the ST ones
		// included, gets 10 bytes (80 bits).
		return (cryptoSuite.endsWith("_32") ? 4 : 10);
	}

	/**
	 * @return 3 (confidentiality and authentication).
	 */
	public int getSecurity() {
		return 3;
	}

	public String toString() {
		return getSecureDescription();
	}
}
