/*
 * Unchecked exception whose constructors pass the message and cause straight to RuntimeException,
 * so callers need not declare it.
 */
package com.dallenia.nwd.common;

public class NetwiseRuntimeException extends RuntimeException {

	public NetwiseRuntimeException() {
		super();
	}

	public NetwiseRuntimeException(String message) {
		super(message);
	}

	public NetwiseRuntimeException(Throwable throwable) {
		super(throwable);
	}

	public NetwiseRuntimeException(String message, Throwable throwable) {
		super(message, throwable);
	}

}
