package com.peldato.artes.ihas.failover;

/**
 * Raised when a call surely did not reach the service, so it may be repeated on another node.
 */
public class ForceFailoverException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ForceFailoverException( final String message ) {
		super( message );
	}

	public ForceFailoverException( final String message, final Throwable cause ) {
		super( message, cause );
	}
}
