package com.peldato.artes.ihap;

/**
 * A reply carrying the return value of the service method.
 */
public class IhapSuccessReply extends IhapReply {
	private final Object returnValue;

	public IhapSuccessReply( final Object returnValue ) {
		this.returnValue = returnValue;
	}

	public Object getReturnValue() {
		return this.returnValue;
	}
}
