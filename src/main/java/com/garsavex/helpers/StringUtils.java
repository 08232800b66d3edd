package com.garsavex.helpers;

import android.util.Patterns;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.Iterator;

public class StringUtils {

	/**
	 * Upper-cases a leading letter, e.g. "name" becomes "Name"; null and "" are returned as
	 * they are.
	 */
	public static String capitalize(String string) {
		if (string != null && string.length() != 0) {
			char[] chars = string.toCharArray();
			if (Character.isLetter(chars[0])) {
				chars[0] = Character.toUpperCase(chars[0]);
			}
			string = String.valueOf(chars);
		}
		return string;
	}

	public static boolean isEmptyString(String string) {
		return string == null || string.length() == 0;
	}

	/**
	 * The elements as String.valueOf gives them, with delimiter between two of them.
	 */
	public static String joinList(Collection<?> list, String delimiter) {
		StringBuilder sb = new StringBuilder();
		Iterator<?> iter = list.iterator();
		while (iter.hasNext()) {
			sb.append(String.valueOf(iter.next()));
			if (iter.hasNext()) {
				sb.append(delimiter);
			}
		}
		return sb.toString();
	}

	/**
	 * The digest of the UTF-8 bytes of text, as upper-case hex with leading zeros (32 characters
	 * for MD5).
	 */
	public static String digest(String text, String algorithm) throws NoSuchAlgorithmException {
		MessageDigest md = MessageDigest.getInstance(algorithm);
		byte[] bytes = md.digest(text.getBytes(Charset.forName("UTF-8")));
		return String.format("%0" + (bytes.length << 1) + "X", new BigInteger(1, bytes));
	}

	/**
	 * The decoded value of the first query parameter called name, or null when the url has none.
	 */
	public static String getUrlParameterByName(String url, String name) {
		int queryStart = url.indexOf('?');
		if (queryStart < 0) {
			return null;
		}
		String query = url.substring(queryStart + 1);
		int fragmentStart = query.indexOf('#');
		if (fragmentStart >= 0) {
			query = query.substring(0, fragmentStart);
		}
		for (String parameter : query.split("&")) {
			int separator = parameter.indexOf('=');
			String key = separator < 0 ? parameter : parameter.substring(0, separator);
			if (key.equals(name)) {
				try {
					return separator < 0 ? "" : URLDecoder.decode(parameter.substring(separator + 1), "UTF-8");
				} catch (UnsupportedEncodingException e) {
					return parameter.substring(separator + 1);
				}
			}
		}
		return null;
	}

	public static String htmlReplaceLineBreaks(String text) {
		return text.replace("\n", "<br/>");
	}

	public static boolean isEmailAddressValid(String email) {
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	public static boolean isInteger(String string) {
		try {
			Integer.parseInt(string);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * The int in string, or defaultValue when string holds none (null included).
	 */
	public static int parseInt(String string, int defaultValue) {
		try {
			return Integer.parseInt(string);
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/**
	 * Puts https:// (or http:// when https is false) in place of the custom scheme that starts
	 * url; customSchema may be given with or without its "://".
	 */
	public static String replaceCustomURLSchema(String url, String customSchema, boolean https) {
		String schema = customSchema.endsWith("://") ? customSchema : customSchema + "://";
		String replacement = https ? "https://" : "http://";
		return url.startsWith(schema) ? replacement + url.substring(schema.length()) : url;
	}
}
