/*
 * Unchecked exception with an optional message and cause; each constructor hands its arguments
 * straight to RuntimeException.
 */
package com.cyvivel;

/**
 * Being a RuntimeException, methods may throw it without declaring it.
 */
public class ValidationException extends RuntimeException {
	private static final long serialVersionUID = -922236539358176883L;

	public ValidationException() {
        super();
    }

	public ValidationException(String message) {
		super(message);
    }

	public ValidationException(final Throwable cause) {
		super(cause);
	}

	public ValidationException(String message, final Throwable cause) {
		super(message, cause);
	}
}
