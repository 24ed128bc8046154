/*
 * Stand-in for the decoder exception of the Android licensing library's Base64 helper.
 */
package com.android.vending.licensing.util;

public class Base64DecoderException extends Exception {
	private static final long serialVersionUID = 1L;

	public Base64DecoderException(String message) {
		super(message);
	}
}
