package com.peldato.artes.ihas.failover;

/**
 * Management view of one failover proxy.
 */
public interface FailoverProxyMBean {

	/**
	 * Name of the service the proxy calls; it is the last part of the proxy's object name.
	 */
	String getName();
}
