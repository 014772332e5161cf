/*
 * Unchecked exception that the cloud code uses to report failures, carrying a message, a cause or
 * both.
 */
package com.zentera.aws.core;

public class CloudException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public CloudException(String message) {
		super(message);
	}

	public CloudException(String message, Throwable cause) {
		super(message, cause);
	}

	public CloudException(Throwable cause) {
		super(cause);
	}
}
