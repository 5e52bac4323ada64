package com.peldato.artes.imon.statistic;

import com.peldato.util.annotation.MBeanDescriptor;

import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.TabularData;

/**
 * MBean interface of the call statistics: one row per interval group, category group and key.
 */
@MBeanDescriptor(description = "Statistics of the remote calls made by this process")
public interface ArtesCallStatisticImplMBean {

	/**
	 * Rows of interval ("*" since start, else seconds), category (e.g. "interface,method"), key
	 * (e.g. "EchoService,echo"), calls, exceptions, min/avg/maxDuration (ms), sent/receivedBytes.
	 */
	@MBeanDescriptor(description = "calls, exceptions, durations and bytes per interval and category group")
	TabularData getStatistics() throws OpenDataException;

	@MBeanDescriptor(description = "whether finished calls are counted")
	boolean isActive();

	void setActive(boolean active);

	void cleanStatistics();

	void addIntervalGrouping(String interval);

	void removeIntervalGrouping(String interval);

	boolean containsIntervalGrouping(String interval);
}
