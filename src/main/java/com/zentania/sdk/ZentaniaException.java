package com.zentania.sdk;

/**
 * A misuse of the SDK by the app.
 */
public class ZentaniaException extends RuntimeException {

	public ZentaniaException(String message) {
		super(message);
	}
}
