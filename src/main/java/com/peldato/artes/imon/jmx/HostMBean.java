package com.peldato.artes.imon.jmx;

import com.peldato.util.annotation.MBeanDescriptor;

import java.util.Date;

import javax.management.openmbean.TabularData;

/**
 * MBean interface for host related values. Makes following available:<br>
 * <ul>
 * <li>hostName - the hostname of the system
 * <li>domainName - the IP domain name of the system
 * <li>OsName - name of the operating system
 * <li>OsVersion - version of the operating system
 * <li>NrOfCpus - number of active processors in the system
 * <li>CpuArchitecture - name of the processor architecture
 * <li>CurrentTime - current system time
 * <li>SystemLoad - current system load
 * <li>TotalPhysMem - total physical memory in the system in bytes
 * <li>UsedPhysMem - used physical memory in the system in bytes
 * <li>CommittedPhysMem - committed physical memory in the system in bytes
 * <li>TotalSwapSpace - total swap space in the system in bytes
 * <li>UsedSwapSpace - used swap space in the system in bytes
 * <li>NetworkInterface - network interface informations of the system
 * <li>Volume - volume informations of the system
 * </ul>
 */
public interface HostMBean {
	/**
	 * As a standard MBean, JMX attribute names come from these getter names, for example
	 * getNrOfCpus becomes NrOfCpus.
	 */
	@MBeanDescriptor(description = "the hostname of the system")
	String getHostName();

	@MBeanDescriptor(description = "the IP domain name of the system")
	String getDomainName();

	@MBeanDescriptor(description = "name of the operating system")
	String getOsName();

	@MBeanDescriptor(description = "version of the operating system")
	String getOsVersion();

	@MBeanDescriptor(description = "number of active processors in the system")
	int getNrOfCpus();

	@MBeanDescriptor(description = "name of the processor architecture")
	String getCpuArchitecture();

	/**
	 * The memory and swap figures are -1 when the running VM does not expose them. Used values are
	 * also -1 when either total or free is unknown.
	 */
	@MBeanDescriptor(description = "total physical memory in the system", units = "bytes", metricType = "gauge")
	long getTotalPhysMem();

	@MBeanDescriptor(description = "used physical memory in the system", units = "bytes", metricType = "gauge")
	long getUsedPhysMem();

	@MBeanDescriptor(description = "committed physical memory in the system", units = "bytes", metricType = "gauge")
	long getCommittedPhysMem();

	@MBeanDescriptor(description = "total swap space in the system", units = "bytes", metricType = "gauge")
	long getTotalSwapSpace();

	@MBeanDescriptor(description = "used swap space in the system", units = "bytes", metricType = "gauge")
	long getUsedSwapSpace();

	@MBeanDescriptor(description = "current system time", units = "Date")
	Date getCurrentTime();

	/**
	 * Negative when the platform gives no load average.
	 */
	@MBeanDescriptor(description = "current system load", units = "load factor", metricType = "gauge")
	double getSystemLoad();

	/**
	 * Null when the table type cannot be built. Only IPv4 addresses are listed, one row each.
	 */
	@MBeanDescriptor(description = "network interface informations of the system")
	TabularData getNetworkInterfaces();

	/**
	 * Null when the table type cannot be built. Without the drives property, only C:\ and D:\ are
	 * listed when present.
	 */
	@MBeanDescriptor(description = "volume informations of the system")
	TabularData getVolumes();
}
