package com.peldato.artes.ihap;

import com.peldato.artes.ihas.LookupException;

/**
 * Entry point for remote service proxies; LocatorFactory creates a new instance once
 * isInitialized() returns false.
 */
public interface IhapLocator {

	/**
	 * Looks up the cluster node that offers a service that implements the given
	 * interface.
	 * 
	 * @param interfaceClass interface that checked service should implement! Call remote services
	 *          via the returned object!
	 */
	< T > T lookup( final Class< T > interfaceClass ) throws LookupException;

	/**
	 * Looks up the cluster node that offers a service that implements the given
	 * interface.
	 * 
	 * @param interfaceClass interface that checked service should implement! Call remote services
	 *          via the returned object!
	 */
	< T > T lookup( final Class< T > interfaceClass, final String resourceId ) throws LookupException;

	/**
	 * Register a new {@link CallListener} to monitor remote calls
	 */
	void registerCallListener( final CallListener listener );

	String getClusterName();

	int getNrOfClusterNodes();

	/**
	 * A false result makes LocatorFactory.getLocator replace this locator.
	 */
	boolean isInitialized();

	boolean isShutdownInProgress();

	void resetClusterNodes();

	void shutdown();

}
