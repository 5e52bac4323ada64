package com.peldato.artes.imon.attribute;

import java.io.Serializable;

/**
 * The internal identifier of each monitored JMX attribute in a monitoring
 * domain.
 * <p>
 * Each constant carries a refresh interval factor and a flag telling whether
 * the attribute holds an array of values.
 */
public enum AttributeKey implements Serializable {

	// database pool attributes
	POOL_DB_EW_NAME,
	POOL_DB_EW_DRIVER,
	POOL_DB_EW_CONNECT,
	POOL_DB_EW_TRACE,
	POOL_DB_EW_TYPE,
	POOL_DB_EW_MAX_CONNECTIONS,
	POOL_DB_EW_CURRENT_CONNECTIONS,
	POOL_DB_ERP_NAME,
	POOL_DB_ERP_DRIVER,
	POOL_DB_ERP_CONNECT,
	POOL_DB_ERP_TRACE,
	POOL_DB_ERP_TYPE,
	POOL_DB_ERP_MAX_CONNECTIONS,
	POOL_DB_ERP_CURRENT_CONNECTIONS,
	POOL_DB_EXTERP_NAME,
	POOL_DB_EXTERP_DRIVER,
	POOL_DB_EXTERP_CONNECT,
	POOL_DB_EXTERP_TRACE,
	POOL_DB_EXTERP_TYPE,
	POOL_DB_EXTERP_MAX_CONNECTIONS,
	POOL_DB_EXTERP_CURRENT_CONNECTIONS,
	// unchangeable attributes
	HOST_NAME,
	HOST_DOMAIN_NAME,
	HOST_OS_NAME,
	HOST_OS_VERSION,
	HOST_NUM_OF_CPUS,
	HOST_CPU_ARCHITECTURE,
	HOST_TOTAL_PHYS_MEM,
	// changeable attributes (updated several times)
	HOST_FREE_PHYS_MEM(1),
	HOST_COMMITTED_MEM(1),
	HOST_TOTAL_SWAP_SPACE,
	HOST_FREE_SWAP_SPACE(1),
	HOST_BOOT_TIME_MILLIS,
	HOST_CURRENT_TIME_MILLIS(1),
	HOST_SYSTEM_LOAD(1),
	HOST_CPU_USAGE(1),
	HOST_NUM_RUNNING_PROCESSES(1),
	HOST_INTERFACE_NAME,
	HOST_IPADDRESSES(1, true),
	HOST_NETMASK(1, true),
	HOST_BROADCAST(1, true),
	/**
	 * Array keys with factor 0, unlike the other host array keys, which use 1.
	 */
	HOST_MACADDRESSES(0, true),
	HOST_TOTAL_DISK_SPACE(0, true),
	HOST_FREE_DISK_SPACE(1, true),
	// unchangeable attributes
	PROC_PID,
	PROC_START_TIME_MILLIS,
	// changeable attributes (updated several times)
	PROC_END_TIME_MILLIS(1),
	PROC_NUM_THREADS(1),
	PROC_CPU_USAGE(1),
	// unchangeable attributes
	JVM_NAME,
	JVM_VENDOR,
	JVM_VERSION,
	// changeable attributes (updated several times)
	JVM_NUM_PEAK_THREADS(1),
	JVM_NUM_TOTAL_THREADS_STARTET(1),
	JVM_MAX_HEAP_MEM,
	JVM_FREE_HEAP_MEM(1),
	JVM_COMMITTED_MEM(1),
	JVM_NUM_CURRENT_LOADED_CLASSES(1),
	JVM_NUM_PEAK_LOADED_CLASSES(1),
	// JVM startup parameter (Runtime MBean)
	JVM_ARGS,
	JVM_CLASSPATH,
	JVM_BOOT_CLASSPATH,
	JVM_TIMEZONE,
	JVM_CHARSET,
	// Application start parameter (Runtime MBean)
	JVM_MAINCLASS,
	JVM_USERID,
	JVM_WORKDIR,
	JVM_STARTING_TYPE,
	JVM_FILE_DESCRIPTOR_MAX,
	JVM_FILE_DESCRIPTOR_OPEN,
	// Launcher info and filter rules
	LAUNCHER_LAYER,
	LAUNCHER_LIBDIR,
	LAUNCHER_INCLUDE,
	LAUNCHER_EXCLUDE,
	// ARTES specific information
	ARTES_CLUSTERNAME,
	ARTES_APPID,
	ARTES_INSTANCE_NO,
	ARTES_APPTYPE_NAME,
	ARTES_BOUND_SERVICES(1, true),
	ARTES_RESOLVED_SERVICES(1, true);

	/**
	 * Set once per constant; 0 unless given, and only 0 or 1 appear in this enum.
	 */
	private final int refreshIntervalFactor;
	/**
	 * True only for keys declared with a second argument of true, such as the address, disk and
	 * service lists.
	 */
	private final boolean isArray;

	/**
	 * Used by constants declared without arguments: factor 0, single value.
	 */
	AttributeKey() {
		this(0, false);
	}
	
	/**
	 * Single-valued constant with the given factor.
	 */
	AttributeKey(final int refreshIntervalFactor) {
		this(refreshIntervalFactor, false);
	}
	
	/**
	 * Java serializes enum constants by name, so renaming or removing a constant breaks reading
	 * streams written earlier.
	 */
	AttributeKey(final int refreshIntervalFactor, final boolean isArray) {
		this.refreshIntervalFactor = refreshIntervalFactor;
		this.isArray = isArray;
	}
	
	public int getRefreshIntervalFactor() {
		return refreshIntervalFactor;
	}
	
	public boolean isArray() {
		return isArray;
	}

}
