/*
 * Stand-in for the Base64 helper of the Android licensing library, which is not served by any
 * registry. It hands on to java.util.Base64; only its encoder and decoder are used here.
 */
package com.android.vending.licensing.util;

public class Base64 {
	public static String encode(byte[] source) {
		return java.util.Base64.getEncoder().encodeToString(source);
	}

	public static byte[] decode(String s) throws Base64DecoderException {
		try {
			// Skips non-Base64 characters, which the licensing library's decoder rejects with
			// Base64DecoderException.
			return java.util.Base64.getMimeDecoder().decode(s);
		} catch (IllegalArgumentException e) {
			throw new Base64DecoderException(e.getMessage());
		}
	}
}
