package com.garsavex.helpers;

/**
 * Thrown when a text is not valid Base64.
 */
public class Base64DecoderException extends Exception {

	private static final long serialVersionUID = 4271062455207463546L;

	public Base64DecoderException(String message, Throwable cause) {
		super(message, cause);
	}
}
