package com.peldato.artes.ihap;

/**
 * The server could not read the IHAP request.
 */
public class IhapProtocolException extends ArtesRemoteException {

	private static final long serialVersionUID = 1L;

	public IhapProtocolException( final String message, final Throwable cause ) {
		super( message, cause );
	}
}
