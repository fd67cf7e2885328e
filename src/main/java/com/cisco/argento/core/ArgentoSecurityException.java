package com.cisco.argento.core;

/**
 * Thrown by the handlers to block the intercepted call.
 */
public class ArgentoSecurityException extends SecurityException {

	public ArgentoSecurityException(String message) {
		super(message);
	}
}
