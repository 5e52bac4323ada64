package com.peldato.artes.ihap;

/**
 * Management view of a locator.
 */
public interface AbstractLocatorMBean {

	int getThrottleLimit();

	String getClusterName();

	String getAppType();

	String getAppId();

	int getNrOfNodes();

	void resetClusterNodes();
}
