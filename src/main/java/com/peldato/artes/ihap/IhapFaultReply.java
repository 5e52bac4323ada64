package com.peldato.artes.ihap;

/**
 * A reply telling why the call did not succeed. On the wire: fault code (its ordinal), message and
 * exception.
 */
public class IhapFaultReply extends IhapReply {

	public enum FaultCode {
		/** No such method on the service; the exception is an ArtesRemoteException. */
		NoSuchMethodException,
		/** The request could not be read. */
		ProtocolException,
		/** The service method threw the exception. */
		ServiceException
	}

	private final FaultCode faultCode;
	private final String message;
	private final Throwable exception;

	public IhapFaultReply( final FaultCode faultCode, final String message, final Throwable exception ) {
		this.faultCode = faultCode;
		this.message = message;
		this.exception = exception;
	}

	public FaultCode getFaultCode() {
		return this.faultCode;
	}

	public String getMessage() {
		return this.message;
	}

	public Throwable getException() {
		return this.exception;
	}
}
