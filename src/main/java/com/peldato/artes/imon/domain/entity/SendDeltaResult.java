/*
 * A serializable per-object result that pairs a client object name with an int code.
 */
package com.peldato.artes.imon.domain.entity;

import java.io.Serializable;

public final class SendDeltaResult implements Serializable {
	
	public String clientObjectName;
	public int code;
	
	public SendDeltaResult() {}

	public SendDeltaResult(String _clientObjectName, int _code){
		clientObjectName = _clientObjectName;
		code = _code;
	}

}
