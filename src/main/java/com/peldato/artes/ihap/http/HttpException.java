package com.peldato.artes.ihap.http;

import com.peldato.artes.ihas.failover.ForceFailoverException;

/**
 * An HTTP answer showing that the call did not reach the service; it leads to a failover retry.
 */
public class HttpException extends ForceFailoverException {

	private static final long serialVersionUID = 1L;

	private final HttpStatusCode statusCode;

	public HttpException( final String message, final HttpStatusCode statusCode ) {
		super( message );
		this.statusCode = statusCode;
	}

	public HttpStatusCode getStatusCode() {
		return this.statusCode;
	}
}
