package com.peldato.artes.ihap;

/**
 * Base of the exceptions a remote call raises besides the service's own ones.
 */
public class ArtesRemoteException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ArtesRemoteException( final String message ) {
		super( message );
	}

	public ArtesRemoteException( final String message, final Throwable cause ) {
		super( message, cause );
	}
}
