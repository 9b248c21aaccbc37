/*
 * Builds an Authorization header value from a server's Digest challenge. It parses the name=value
 * pairs into a map keyed by lower-case name and rejects challenges it can't answer. It then hashes
 * the credentials with MD5 and appends the response and the echoed fields. With qop auth, a fresh
 * client nonce and the nonce count 00000001 are used.
 */
package com.garnelio.settings.provision;

import android.text.TextUtils;

import com.garnelio.settings.provision.digest.BasicNameValuePair;
import com.garnelio.settings.provision.digest.NameValuePair;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers an HTTP Digest challenge (RFC 2617) for a GET, with MD5 and qop "auth" or no qop.
 */
public class DigestAuthenticateUtil {

	/**
	 * Name, equals, then either a double-quoted value that may hold backslash escapes (group 2) or
	 * a bare token up to whitespace or a comma (group 3); the commas between pairs are skipped by
	 * find.
	 */
	private static final Pattern PARAM = Pattern
			.compile("([\\w-]+)\\s*=\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^\\s,]+))");
	private static final String NC = "00000001";

	/**
	 * wwwAuthenticate is the server's header value, e.g. Digest realm="r", nonce="n", qop="auth".
	 * Returns the Authorization header to send, or null when the challenge can't be answered (no
	 * user or password, no realm or nonce, another algorithm, or a qop without "auth").
	 */
	public static NameValuePair getDigestNamePair(String wwwAuthenticate, String uriPath,
			String user, String pass) {
		if (TextUtils.isEmpty(user) || pass == null) {
			return null;
		}
		Map<String, String> params = new HashMap<String, String>();
		Matcher m = PARAM.matcher(wwwAuthenticate.replaceFirst("^\\s*Digest\\s*", ""));
		while (m.find()) {
			// Undoes backslash escapes, so the quoted text a\"b yields a"b.
			String value = m.group(2) != null ? m.group(2).replaceAll("\\\\(.)", "$1") : m.group(3);
			// Names are lower-cased so Realm and realm match; a repeated name keeps its last
			// value.
			params.put(m.group(1).toLowerCase(Locale.US), value);
		}
		String realm = params.get("realm");
		String nonce = params.get("nonce");
		String algorithm = params.get("algorithm");
		String qop = params.get("qop");
		if (realm == null || nonce == null) {
			return null;
		}
		if (algorithm != null && !algorithm.equalsIgnoreCase("MD5")) {
			return null;
		}
		boolean useQop = false;
		if (qop != null) {
			// qop may offer several options, e.g. "auth,auth-int", which selects auth.
			for (String option : qop.split(",")) {
				if (option.trim().equals("auth")) {
					useQop = true;
				}
			}
			if (!useQop) {
				return null;
			}
		}
		String uri = TextUtils.isEmpty(uriPath) ? "/" : uriPath;

		String ha1 = md5(user + ":" + realm + ":" + pass);
		// The method in HA2 is fixed to GET, so the header answers only a GET of this uri.
		String ha2 = md5("GET:" + uri);
		StringBuilder header = new StringBuilder("Digest username=\"").append(user)
				.append("\", realm=\"").append(realm)
				.append("\", nonce=\"").append(nonce)
				.append("\", uri=\"").append(uri).append('"');
		if (useQop) {
			String cnonce = newCnonce();
			// The qop response is MD5 of HA1:nonce:nc:cnonce:auth:HA2.
			header.append(", response=\"")
					.append(md5(ha1 + ":" + nonce + ":" + NC + ":" + cnonce + ":auth:" + ha2))
					.append("\", qop=auth, nc=").append(NC)
					.append(", cnonce=\"").append(cnonce).append('"');
		} else {
			header.append(", response=\"").append(md5(ha1 + ":" + nonce + ":" + ha2)).append('"');
		}
		if (algorithm != null) {
			header.append(", algorithm=").append(algorithm);
		}
		if (params.get("opaque") != null) {
			header.append(", opaque=\"").append(params.get("opaque")).append('"');
		}
		return new BasicNameValuePair("Authorization", header.toString());
	}

	private static String newCnonce() {
		byte[] bytes = new byte[8];
		// 8 random bytes give a 16-character hex cnonce.
		new SecureRandom().nextBytes(bytes);
		return toHex(bytes);
	}

	private static String md5(String text) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			return toHex(digest.digest(text.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform is required to provide MD5, so this is not expected.
			throw new IllegalStateException(e);
		}
	}

	private static String toHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			// The mask keeps negative bytes to two digits: byte -1 prints ff.
			sb.append(String.format(Locale.US, "%02x", b & 0xff));
		}
		return sb.toString();
	}
}
