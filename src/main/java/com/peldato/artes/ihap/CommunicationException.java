package com.peldato.artes.ihap;

/**
 * The remote call failed on its way to or from the service.
 */
public class CommunicationException extends ArtesRemoteException {

	private static final long serialVersionUID = 1L;

	public CommunicationException( final String message ) {
		super( message );
	}

	public CommunicationException( final Throwable cause ) {
		super( String.valueOf( cause ), cause );
	}

	public CommunicationException( final String message, final Throwable cause ) {
		super( message, cause );
	}
}
