package com.peldato.artes.ihap;

/**
 * The answer to one IHAP call. On the wire it starts, after the protocol type, with
 * {@link #SUCCESS} or {@link #FAULT}.
 */
public abstract class IhapReply {
	public static final int SUCCESS = 0;
	public static final int FAULT = 1;
}
