package com.peldato.artes.imon.jmx;

import com.peldato.artes.imon.IAgentPropertyNames;
import com.peldato.util.logging.LogHandler;
import com.peldato.util.logging.LogLevel;
import com.peldato.util.management.ManagementTools;
import com.peldato.util.system.SysParameter;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.management.openmbean.TabularData;
import javax.management.openmbean.TabularDataSupport;
import javax.management.openmbean.TabularType;

/**
 * Implementation of the Host MBean. It delivers some interesting parameters from the system itself.
 */
public class Host implements HostMBean {
	private SysParameter sysParameter = new SysParameter();

	private static MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();

	private static ObjectName objectName;

	private OperatingSystemMXBean osBean = ManagementFactory.getOperatingSystemMXBean();

	private String hostName;

	private String domainName;

	/**
	 * Holds the value read at construction; stays 0 when no operating system bean is available.
	 */
	private int nrOfCpus;

	/**
	 * Reads the processor count once, so later changes to the processors available to the VM are
	 * not reflected.
	 */
	public Host() {
		super();
		if (osBean != null) {
			nrOfCpus = osBean.getAvailableProcessors();
		}
	}

	/**
	 * register the MBean
	 * 
	 * @throws JMException
	 *             in case of exceptions from the JMX framework
	 */
	public static void registerAsMXBean() throws JMException {
		// A failed registration is logged at WARN and not rethrown. When the name is already
		// registered, the call does nothing and the new instance is discarded.
		Host bean = new Host();
		try {
			if (!mbs.isRegistered(getObjectName())) {
				mbs.registerMBean(bean, getObjectName());
			}
		} catch (Exception e) {
			LogHandler.log("PERF", LogLevel.WARN, "Problem while register host bean: " + e.getMessage());
		}
	}

	/**
	 * unregister the MBean
	 * 
	 * @throws JMException
	 *             in case of exceptions from the JMX framework
	 */
	public static void unregister() throws JMException {
		try {
			if (mbs.isRegistered(getObjectName())) {
				mbs.unregisterMBean(getObjectName());
			}
		} catch (Exception e) {
			LogHandler.log("PERF", LogLevel.DEBUG, "Problem while unregister host bean: " + e.getMessage());
		}
	}

	/**
	 * sets the object name
	 * 
	 * @param value
	 *            the new object name
	 */
	static public void setObjectName(String value) {
		try {
			// Must run before the first getObjectName or register call, because those fill in the
			// default name. A second call throws IllegalStateException, which this catch does not
			// handle. An invalid name is only logged, leaving the field null so the default is
			// used later.
			if (objectName != null) {
				throw new IllegalStateException("ObjectName is set already");
			}
			objectName = new ObjectName(value);
		} catch (JMException jme) {
			LogHandler.log("PERF", LogLevel.WARN,
					"Problem while create new ObjectName '" + value + "': " + jme.getMessage());
		}
	}

	/**
	 * Creates and returns the canonical object name to register the MBean in the platform MBeanServer.
	 * 
	 * @return the canonical object name
	 */
	static public ObjectName getObjectName() {
		try {
			// Builds the default name lazily and keeps it for all later calls.
			if (objectName == null) {
				objectName = new ObjectName(ManagementTools.createTypeObjectName("Host"));
			}
		} catch (JMException jme) {
			LogHandler.log("PERF", LogLevel.WARN, "Problem while create new ObjectName: " + jme.getMessage());
		}
		return objectName;
	}

	@Override
	/**
	 * the committed physical memory in the system
	 * 
	 * @return the committed physical memory in bytes or -1, if it is not returnable
	 */
	public long getCommittedPhysMem() {
		long result = -1;

		if (osBean != null) {
			// Query committed virtual memory
			try {
				// Looked up by reflection so this class loads on VMs without the vendor classes.
				// The HotSpot interface is tried first, then the IBM implementation class. The
				// figure reported is the process's committed virtual memory size. If both lookups
				// fail, -1 is kept.
				Class operatingSystemMXBeanClazz = Class.forName("com.sun.management.OperatingSystemMXBean");
				Method mGetCommittedVirtualMemorySize = operatingSystemMXBeanClazz.getMethod("getCommittedVirtualMemorySize");
				result = (Long) mGetCommittedVirtualMemorySize.invoke(osBean);
			} catch (Exception ex) {
				try {
					Class operatingSystemMXBeanClazz = Class.forName("com.ibm.lang.management.OperatingSystemMXBeanImpl");
					Method mGetProcessVirtualMemorySize = operatingSystemMXBeanClazz.getMethod("getProcessVirtualMemorySize");
					result = (Long) mGetProcessVirtualMemorySize.invoke(osBean);
				} catch (Exception ex1) {
					// The result of this call is discarded; the method still returns -1.
					ex1.getCause();
				}
			}
		}
		return result;
	}

	/**
	 * returns the processor architecture
	 * 
	 * @return a text string with the compressed processor name
	 */
	public String getCpuArchitecture() {
		String result = "unknown";
		if (osBean != null) {
			result = osBean.getArch();
		}
		return result;
	}

	/**
	 * returns the current system time of the host
	 * 
	 * @return the current time
	 */
	public java.util.Date getCurrentTime() {
		return new java.util.Date(System.currentTimeMillis());
	}

	@Override
	/**
	 * the domain of the system
	 * 
	 * @return the domain name string
	 */
	public String getDomainName() {
		// Cached after the first non-null answer; a null answer is queried again on the next call.
		if (domainName == null) {
			domainName = sysParameter.getJavaDomainName();
		}
		return domainName;
	}

	@Override
	/**
	 * the used physical memory in the system. Usually it is the overall memory minus the free memory
	 * 
	 * @return the used physical memory in bytes or -1, if it is not returnable
	 */
	public long getUsedPhysMem() {
		long result = -1;

		if (osBean != null) {
			try {
				// Used memory is total minus free, for example 16 GiB total and 4 GiB free gives
				// 12 GiB. If either figure is -1, the result is -1.
				long totalMem = getTotalPhysMem();
				long freeMem = -1;
				try {
					Class operatingSystemMXBeanClazz = Class.forName("com.sun.management.OperatingSystemMXBean");
					Method mGetFreePhysicalMemorySize = operatingSystemMXBeanClazz.getMethod("getFreePhysicalMemorySize");
					freeMem = (Long) mGetFreePhysicalMemorySize.invoke(osBean);
				} catch (Exception ex) {
					try {
						Class operatingSystemMXBeanClazz = Class.forName("com.ibm.lang.management.OperatingSystemMXBeanImpl");
						Method mGetFreePhysicalMemorySize = operatingSystemMXBeanClazz.getMethod("getFreePhysicalMemorySize");
						freeMem = (Long) mGetFreePhysicalMemorySize.invoke(osBean);
					} catch (Exception ex1) {
						ex1.getCause();
					}
				}

				if (totalMem != -1 && freeMem != -1) {
					result = totalMem - freeMem;
				} else {
					result = -1;
				}
			} catch (Exception e) {
				LogHandler.log("PERF", LogLevel.WARN, "Problem while querying FreePhysicalMemorySize: " + e.getMessage());
			}
		}
		return result;
	}

	@Override
	/**
	 * the used swap space in the system. Usually it is the overall swap space minus the free swap space
	 * 
	 * @return the used swap space in bytes or -1, if it is not returnable
	 */
	public long getUsedSwapSpace() {
		long result = -1;

		if (osBean != null) {
			try {
				long totalSwap = getTotalSwapSpace();
				long freeSwap = -1;
				try {
					// There is no IBM fallback here, so on other VMs freeSwap stays -1 and the
					// result is -1.
					Class operatingSystemMXBeanClazz = Class.forName("com.sun.management.OperatingSystemMXBean");
					Method mGetFreeSwapSpaceSize = operatingSystemMXBeanClazz.getMethod("getFreeSwapSpaceSize");
					freeSwap = (Long) mGetFreeSwapSpaceSize.invoke(osBean);
				} catch (Exception e) {
					// nothing to handle
				}

				if (totalSwap != -1 && freeSwap != -1) {
					result = totalSwap - freeSwap;
				} else {
					result = -1;
				}
			} catch (Exception e) {
				LogHandler.log("PERF", LogLevel.WARN, "Problem while querying FreeSwapSpaceSize: " + e.getMessage());
			}
		}
		return result;
	}

	/**
	 * returns the host name
	 * 
	 * @return a text string with the host name
	 */
	public String getHostName() {
		// The first answer is cached, including "unknown" after a lookup failure, so later calls
		// never retry.
		if (hostName == null) {
			hostName = "unknown";
			try {
				InetAddress localInetAddress = InetAddress.getLocalHost();
				if (localInetAddress != null) {
					hostName = localInetAddress.getHostName();
				}
			} catch (UnknownHostException uhe) {
				LogHandler.log("PERF", LogLevel.WARN, "Problem while querying local hostname: " + uhe.getMessage());
			}
		}
		return hostName;
	}

	/**
	 * returns the number of (active) processors in the system
	 * 
	 * @return the number of processors
	 */
	public int getNrOfCpus() {
		return nrOfCpus;
	}

	/**
	 * returns the name of the operating system
	 * 
	 * @return the name of the operating system
	 */
	public String getOsName() {
		return System.getProperty("os.name");
	}

	/**
	 * returns the version of the operating system
	 * 
	 * @return the version of the operating system
	 */
	public String getOsVersion() {
		return System.getProperty("os.version");
	}

	/**
	 * the current system load (defined in javadoc of java.lang.management.OperatingSystemMXBean
	 * 
	 * @return the current system load
	 */
	public double getSystemLoad() {
		double result = -1;
		if (osBean != null) {
			// Negative when the platform cannot supply a load average.
			result = osBean.getSystemLoadAverage();
		}
		return result;
	}

	@Override
	/**
	 * the total physical memory in the system
	 * 
	 * @return the total physical memory in bytes or -1, if it is not returnable
	 */
	public long getTotalPhysMem() {
		long result = -1;

		if (osBean != null) {
			// Query physical memory
			try {
				Class operatingSystemMXBeanClazz = Class.forName("com.sun.management.OperatingSystemMXBean");
				Method mGetTotalPhysicalMemorySize = operatingSystemMXBeanClazz.getMethod("getTotalPhysicalMemorySize");
				result = (Long) mGetTotalPhysicalMemorySize.invoke(osBean);
			} catch (Exception ex) {
				try {
					Class operatingSystemMXBeanClazz = Class.forName("com.ibm.lang.management.OperatingSystemMXBeanImpl");
					Method mGetTotalPhysicalMemory = operatingSystemMXBeanClazz.getMethod("getTotalPhysicalMemory");
					result = (Long) mGetTotalPhysicalMemory.invoke(osBean);
				} catch (Exception ex1) {
					ex1.getCause();
				}
			}

		}
		return result;
	}

	/**
	 * total swap space in the system
	 * 
	 * @return the swap space in bytes or -1, if it is not returnable
	 */
	public long getTotalSwapSpace() {
		long result = -1;

		if (osBean != null) {
			// Query swap space
			try {
				// Only the HotSpot interface is tried; otherwise the result is -1.
				Class operatingSystemMXBeanClazz = Class.forName("com.sun.management.OperatingSystemMXBean");
				Method mGetTotalSwapSpaceSize = operatingSystemMXBeanClazz.getMethod("getTotalSwapSpaceSize");
				result = (Long) mGetTotalSwapSpaceSize.invoke(osBean);
			} catch (Exception e) {
				// nothing to handle
			}
		}
		return result;
	}

	/**
	 * returns the network interface information as TabularData
	 * 
	 * @return the TabularData objects that contains all informations about the network interfaces.
	 */
	@SuppressWarnings("restriction")
	public TabularData getNetworkInterfaces() {
		TabularData result = null;

		try {
			String[] attributes = {"Interface", "IPAddress", "Networkmask", "MACAddress"};

			CompositeType rowType = new CompositeType("interfaces", "network interface information", attributes, new String[] {
					"name of the interface", "IP address of the interface", "Network mask", "MAC address of the interface"}, new OpenType[] {
					SimpleType.STRING, SimpleType.STRING, SimpleType.STRING, SimpleType.STRING});

			// The index spans all four columns, so rows only need to differ in one column. An
			// identical row makes put throw, and the outer catch then returns the rows added so
			// far.
			TabularType tabularType = new TabularType("interfaceType", "network interface information", rowType, attributes);

			result = new TabularDataSupport(tabularType);

			for (Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces(); interfaces.hasMoreElements();) {
				NetworkInterface networkInterface = interfaces.nextElement();
				List<InterfaceAddress> interfaceAddresses = null;
				try {
					interfaceAddresses = networkInterface.getInterfaceAddresses();
				} catch (NullPointerException npex) {
					LogHandler.log("PERF", LogLevel.WARN,
							"NullPointerException while querying network interfaces: " + npex.getMessage());
					continue;
				}
				if (interfaceAddresses != null) {
					for (InterfaceAddress interfaceAddress : interfaceAddresses) {
						if (interfaceAddress != null) {
							// Adds one row per IPv4 address, so an interface with several
							// addresses gives several rows. IPv6 addresses are ignored.
							if (interfaceAddress.getAddress() instanceof Inet4Address) { // use only ipV4
								byte[] mac = networkInterface.getHardwareAddress();
								StringBuffer macAddress = new StringBuffer();
								// Each byte becomes two lowercase hex digits joined by colons. In
								// the masking expression, + binds tighter than &, so a negative
								// byte is masked with 255, for example -1 gives "ff". A null
								// hardware address gives an empty MAC string.
								for (int b = 0; mac != null && b < mac.length; b++) {
									if (macAddress.length() > 0) {
										macAddress.append(':');
									}
									// unsigned value of the byte
									macAddress.append(String.format("%02x", mac[b] & Byte.MAX_VALUE + (mac[b] < 0 ? Byte.MAX_VALUE + 1 : 0)));
								}
								if (networkInterface != null && interfaceAddress != null) {
									String ipAddress = interfaceAddress.getAddress() != null ? interfaceAddress.getAddress().getHostAddress() : "unknown";
									// build the dotted network mask from the prefix length
									int networkMaskPrefix = 0x80000000 >> interfaceAddress.getNetworkPrefixLength() - 1;
									StringBuffer networkMask = new StringBuffer();
									// Each pass takes the lowest octet and prepends it, so
									// 0xFFFFFF00 gives 255.255.255.0.
									for (int i = 0; i < 4; i++) {
										networkMask.insert(0, networkMaskPrefix & 0xff);
										if (i < 3) {
											networkMask.insert(0, ".");
										}
										networkMaskPrefix = networkMaskPrefix >>> 8;
									}
									Object[] values = {networkInterface.getName(), ipAddress, networkMask.toString(), macAddress.toString()};
									CompositeData value = new CompositeDataSupport(rowType, attributes, values);
									result.put(value);
								}
							}
						}
					}
				}
			}
		} catch (Exception ex) {
			// Returns null if building the table type failed; otherwise it returns the partly
			// filled table.
			LogHandler.log("PERF", LogLevel.ERROR, "Exception while querying network interfaces: ", ex);
		}

		return result;
	}

	/**
	 * returns the volume information as TabularData
	 * 
	 * @return the TabularData objects that contains all informations about the volumes.
	 */
	public TabularData getVolumes() {
		TabularData result = null;
		File[] rootList = new File[0];

		// Without the property, only the C:\ and D:\ roots are kept. If neither matches, as with
		// "/" on Unix, all roots are reported.
		if (System.getProperty(IAgentPropertyNames.PROP_AGENT_DRIVES) == null) {
			List<File> accepted = new ArrayList<File>();
			rootList = File.listRoots();
			if (rootList != null) {
				for (File file : rootList) {
					if (file != null && (file.toString().equalsIgnoreCase("c:\\") || file.toString().equalsIgnoreCase("d:\\"))) {
						accepted.add(file);
					}
				}
				if (accepted.size() > 0) {
					rootList = accepted.toArray(new File[accepted.size()]);
				}
			}
		} else {
			// The property lists paths separated by ';', one row per path.
			String[] parts = System.getProperty(IAgentPropertyNames.PROP_AGENT_DRIVES).split(";");
			rootList = new File[parts.length];
			for (int p = 0; rootList != null && p < rootList.length; p++) {
				rootList[p] = new File(parts[p]);
			}
		}

		try {
			String[] attributes = {"volumeName", "totalSpace", "usedSpace"};

			CompositeType rowType = new CompositeType("volume", "the spaces of the volume", attributes, new String[] {
					"name of the volume", "total space of the volume in bytes", "used space of the volume in bytes"}, new OpenType[] {
					SimpleType.STRING, SimpleType.LONG, SimpleType.LONG});

			TabularType tabularType = new TabularType("volumeType", "volume information", rowType, attributes);

			result = new TabularDataSupport(tabularType);

			for (int i = 0; rootList != null && i < rootList.length; i++) {
				long totalSpace = rootList[i].getTotalSpace();
				// Used space is total minus free. A path that names no partition reports 0 for
				// both.
				Object[] values = {rootList[i].toString(), totalSpace, totalSpace - rootList[i].getFreeSpace()};
				CompositeData value = new CompositeDataSupport(rowType, attributes, values);
				result.put(value);
			}
		} catch (OpenDataException odex) {
			LogHandler.log("PERF", LogLevel.ERROR, "Error while processing OpenMBean: ", odex);
		}
		return result;
	}
}
