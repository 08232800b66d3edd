package com.garsavex.helpers;

/**
 * Standard Base64 (RFC 2045 alphabet, with padding) on top of android.util.Base64.
 */
public class Base64 {

	// Encodes without line breaks.
	public static String encode(byte[] source) {
		return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
	}

	// Line breaks and other white space in the text are skipped.
	public static byte[] decode(String s) throws Base64DecoderException {
		try {
			return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			throw new Base64DecoderException("bad Base64 input", e);
		}
	}
}
