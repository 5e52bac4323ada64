package com.peldato.artes.ihas.xml;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Fields of an interface are implicitly public, static and final. The values are the names on the
 * wire, so changing one breaks reading documents from nodes that use the old name.
 */
public interface XmlFormatConstants {
	/** The IP type V4 value */
	String IP_TYPE_V4 = "ipv4";
	/** The IP type V6 value */
	String IP_TYPE_V6 = "ipv6";
	/* The string constants for the serialisation */
	String START_TAG = "<";
	/**
	 * The tag pieces are concatenated by hand; no XML writer is involved.
	 */
	String END_TAG = ">";
	String SLASH = "/";
	String SPACE = " ";
	String EQUAL = "=";
	String QUOTE = "\"";
	/**
	 * Also used as the regex in String.split; "," has no special meaning there, but a value such
	 * as "|" or "." would change how lists are split.
	 */
	String SEPARATOR = ",";
	/**
	 * Written between elements; XML parsers read it as ignorable whitespace.
	 */
	String CR_LF = "\r\n";
	/**
	 * US symbols force a '.' decimal separator, so nodes with different default locales write and
	 * read loads alike: 1.2 is "1.20". A single instance is shared by every user of the interface;
	 * DecimalFormat is not thread-safe, so every use holds its lock.
	 */
	final DecimalFormat LOAD_FORMAT = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));
	/** The XML header **/
	String XML_HEADER = "<?xml version=\"1.0\"?>";
	/**  The Tag for the cluster **/
	String TAG_CLUSTER = "cluster";
	/** The TAG for a host **/
	String TAG_HOST = "host";
	/** The TAG for a node **/
	String TAG_NODE="node";
	/** The TAG for an endpoint **/
	String TAG_ENDPOINT = "endpoint";
	String TAG_ALT = "alt";
	/** The tag for a list of services */
	String TAG_SERVICES = "services";
	/** The tag for an service */
	String TAG_SERVICE = "service";
	/** The tag for a list of settings */
	String TAG_SETTINGS = "settings";
	/** The tag for a setting */
	String TAG_SETTING = "setting";
	/** The tag for a list of vetos */
	String TAG_VETOS = "vetos";
	/** The tag for a veto */
	String TAG_VETO = "veto";
	
	/* The attribute constants*/
	/** The attribute for the cluster name */
	String ATT_CLUSTERNAME = "clusterName";
	/** The attribute for the host name */
	String ATT_HOST = "host";
	/** The attribute for the canonical host name */
	String ATT_CANONICAL_HOST = "canonicalHost";
	/** The attribute for the host ports */
	String ATT_HTTPPORTS = "httpPorts";
	/** The attribute for the host ports */
	String ATT_HTTPSPORTS = "httpsPorts";
	/** The attribute for the context */
	String ATT_CONTEXT = "context";
	/** The attribute for the node id */
	String ATT_NODEID = "nodeId";
	/** The attribute for the load value */
	String ATT_LOAD = "load";
	/** The attribute for the load type value */
	String ATT_LOADTYPE = "loadtype";
	/** The attribute for the last update time */
	String ATT_LAST_UPDATE = "lastUpdate";
	/** The attribute for the IP infos */
	String ATT_IP = "ip";
	/** The attribute for the name */
	String ATT_NAME = "name";
	/** The attribute for the rank */
	String ATT_RANK = "rank";
	/** The attribute for the service state */
	String ATT_STATE = "state";
	/** The attribute for the business API */
	String ATT_API = "api";
	/** The attribute for the description */
	String ATT_DESCRIPTION = "description";
	/** The attribute for a hint */
	String ATT_HINT = "hint";
	/** The attribute for the service start time */
	String ATT_STARTED = "started";
	/** The attribute for the number of requests */
	String ATT_REQUESTS = "requests";
	/** The attribute for the number of failures */
	String ATT_FAILURES = "failures";
	/** The attribute for the fully qualified host name */
	String ATT_FQHOST = "fqhostname";
	/** The attribute for the configuration address */
	String ATT_CONFADDRESS = "confAddress";
	/** The attribute for the platform name */
	String ATT_PLATFORM_NAME = "platform";
	/** The attribute for the platform version */
	String ATT_PLATFORM_VERSION = "platformVersion";
	/** The attribute for the platform instance directory */
	String ATT_PLATFORM_INSTANCEDIR = "platformInstanceDir";
	/** The attribute for the OS name */
	String ATT_OS_NAME = "osName";
	/** The attribute for the OS version */
	String ATT_OS_VERSION = "osVersion";
	/** The attribute for the OS architecture */
	String ATT_OS_ARCH = "osArch";
	/** The attribute for the Java vendor */
	String ATT_JAVA_VENDOR = "javaVendor";
	/** The attribute for the Java VM name */
	String ATT_JAVA_VM_NAME = "javaVmName";
	/** The attribute for the Java runtime version */
	String ATT_JAVA_RUNTIME_VERSION = "javaRuntimeVersion";
	/** The attribute for the Java home directory */
	String ATT_JAVA_HOME = "javaHome";
	/** The attribute for the Java temp directory */
	String ATT_JAVA_TEMPDIR = "javaTempDir";
	/** The attribute for the timezone */
	String ATT_TIMEZONE = "timeZone";
	/** The attribute for the running user */
	String ATT_USERNAME = "userName";
	/** The attribute for the lang variable */
	String ATT_LANG = "lang";
	/** The attribute for the time */
	String ATT_TIME = "time";
	/** The attribute for the machine physical memory */
	String ATT_TOTAL_PHYS_SYS_MEM = "totalPhysicalSystemMemory";
	/** The attribute for the committed virtual memory of the Java process */
	String ATT_COMMITTED_VIRT_JVM_MEM = "committedVirtJVMMem";
	/** The attribute for the total memory of the Java process */
	String ATT_TOTAL_JVM_MEM = "totalJVMMem";
	/** The attribute for the maximum memory of the Java process */
	String ATT_MAX_JVM_MEM = "maxJVMMem";
	/** The attribute for the platform setup name */
	String ATT_PLATFORM_SETUPNAME = "platformSetupName";
	/** The attribute for the platform cluster name */
	String ATT_PLATFORM_CLUSTERNAME = "platformClusterName";
	/** The attribute for the application name */
	String ATT_ITAC_APP_NAME = "applicationName";
	/** The attribute for the application version */
	String ATT_ITAC_APP_VERSION = "applicationVersion";
	/** The attribute for the application build time */
	String ATT_ITAC_APP_BUILD_TIME = "applicationBuildTime";
	/** The attribute for the platform application id */
	String ATT_APPID = "appId";
	/** The attribute for the application start time */
	String ATT_ITAC_APP_START_TIME = "applicationStartTime";
	/** The attribute for the PID */
	String ATT_PID = "pid";
	/** The attribute for the JVM start time */
	String ATT_PROCESS_START_TIME = "processStartTime";
	/** The attribute for a value */
	String ATT_VALUE = "value";
	/** The attribute for the DCache multicast address */
	String ATT_DCACHE_MULTICAST_ADDRESS = "DCacheMulticastAddress";
	/** The attribute for the DCache multicast port */
	String ATT_DCACHE_MULTICAST_PORT = "DCacheMulticastPort";
	/** The attribute for the DCache multicast scope */
	String ATT_DCACHE_MULTICAST_SCOPE = "DCacheMulticastScope";
	/** The attribute for the DCache try to connect to these peers */
	String ATT_DCACHE_MANUAL_PEERS = "DCacheManualPeers";
	/** The attribute for the DCache listener port used in manual peer mode */
	String ATT_DCACHE_MANUAL_LISTENER_PORT = "DCacheManuaListenerPort";
}
