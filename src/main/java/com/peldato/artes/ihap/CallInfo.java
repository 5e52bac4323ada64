/*
 * Holds the fixed facts of one remote call (target URL, context, remote host and port, the invoked
 * method and its arguments) plus the sent and received byte counts, which are set after
 * construction.
 */
package com.peldato.artes.ihap;

import java.lang.reflect.Method;

/**
 * Describes one remote call for the call listeners. Equality is identity, so each call is a key
 * of its own.
 */
public class CallInfo {
	private final String url;
	private final String context;
	private final String remoteHost;
	private final int remotePort;
	private final Method method;
	private final Object[] args;
	/**
	 * Volatile, so a count set by one thread is seen by any other thread that reads it.
	 */
	private volatile int sentBytes;
	private volatile int receivedBytes;

	public CallInfo( final String url, final String context, final String remoteHost, final int remotePort, final Method method, final Object[] args ) {
		this.url = url;
		this.context = context;
		this.remoteHost = remoteHost;
		this.remotePort = remotePort;
		this.method = method;
		this.args = args;
	}

	public String getUrl() {
		return this.url;
	}

	public String getContext() {
		return this.context;
	}

	public String getRemoteHost() {
		return this.remoteHost;
	}

	public int getRemotePort() {
		return this.remotePort;
	}

	public Method getMethod() {
		return this.method;
	}

	/**
	 * Returns the caller's array itself, not a copy, so changes made through it show in this
	 * object.
	 */
	public Object[] getArgs() {
		return this.args;
	}

	public int getSentBytes() {
		return this.sentBytes;
	}

	public void setSentBytes( final int sentBytes ) {
		this.sentBytes = sentBytes;
	}

	public int getReceivedBytes() {
		return this.receivedBytes;
	}

	public void setReceivedBytes( final int receivedBytes ) {
		this.receivedBytes = receivedBytes;
	}
}
