/*
 * Reaches the platform MBean server and the monitoring agent, host and process classes only
 * through reflection, so this helper names none of those types at compile time. The first call to
 * isMonitoringSupported runs getMonitorClassesAndObjects, which loads the classes once and caches
 * the Method handles and the MBean server in static fields. Each public wrapper checks
 * isMonitoringSupported before it invokes a cached handle, so it does nothing, or returns a
 * default, when resolution failed. Most wrappers log failures and return normally; registerMBean,
 * unregisterMBean and createObjectName pass exceptions to the caller.
 */
package com.peldato.artes.ihap;

import com.peldato.artes.ArtesSettings;
import com.peldato.artes.ihas.failover.FailoverProxyMBean;
import com.peldato.util.logging.LogHandler;
import com.peldato.util.management.ManagementTools;
import com.peldato.util.system.SysParameter;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Set;

public class MonitorReflectionHelper {

	// Helper class to allow usage of the monitoring functionality via reflection. This helps making imon an optional component.
	private static Object objectMBS;
	private static Method methodRegisterMBean;
	private static Method methodUnregisterMBean;
	private static Method methodQueryNames;
	/**
	 * ObjectName built once from ManagementTools.createObjectName("Artes") and shared by
	 * registerLocatorMBean and unregisterLocatorMBean.
	 */
	private static Object locatorObjectName;

	/**
	 * Stays null when resolution fails, and that null is what makes isMonitoringSupported return
	 * false.
	 */
	private static Class monitorAgentClass;
	private static Method isMonitoringThreadMethod;
	private static Method startAgentMethod;
	private static Method shutdownMethod;
	private static Method sendMeasuresMethod;
	private static Method initAgentMethod;
	private static Method getNrOfManagedObjectsMethod;
	private static Method getNrOfSkippedObjectsMethod;
	private static Method flushDeltasMethod;
	
	private static Class hostClass;
	private static Method registerHostAsMXBeanMethod;
	private static Method unregisterHostAsMXBeanMethod;

	private static Class processClass;
	private static Method registerProcessAsMXBeanMethod;
	private static Method unregisterProcessAsMXBeanMethod;

	private static Class monitorServiceClass;
	
	/**
	 * Set to true before resolution starts, so a failed resolution is never retried and the helper
	 * stays unsupported for the rest of the run.
	 */
	private static boolean isClassResolved = false;

	
	/**
	 * Returns true only when resolution set monitorAgentClass; the first call does the reflective
	 * loading.
	 */
	public static boolean isMonitoringSupported() {
		boolean result = false;
		if (getMonitorClassesAndObjects() != null) {
			result = true;
		}
		return result;
	}

	public static boolean isMonitoringThread() {
		boolean result = false;
		if (isMonitoringSupported()) {
			try { 
				// The receiver is null because the method is invoked as static; a null return
				// fails the unboxing cast, which is caught, and false is returned.
				result = (Boolean) isMonitoringThreadMethod.invoke(null);
			} catch (Throwable t) {
				LogHandler.error("Error in " + MonitorReflectionHelper.class.getSimpleName(), t);
			}
		}
		return result;
	}

	public static void startAgent(IhapLocator locator) {
		if (isMonitoringSupported()) {
			try { 
				Object monitorService = locator.lookup(monitorServiceClass);

				Boolean isMonitoringOnObj = ArtesSettings.isMonitoringOn();
				Long millisPerSecondObj = ArtesSettings.getMillisPerSecond();
				Boolean isMonitoringDebugOnObj = ArtesSettings.isMonitoringDebugOn();					
				String clusterName = locator.getClusterName();
				String appId = ArtesSettings.getAppId();

				// Reflection unboxes the Boolean and Long settings into the boolean and long
				// parameters; a null setting makes invoke throw IllegalArgumentException, which
				// the last catch logs.
				startAgentMethod.invoke(null, monitorService, isMonitoringOnObj, millisPerSecondObj, isMonitoringDebugOnObj, clusterName, appId);

			} catch (InvocationTargetException ite) {
				Throwable target = ite.getTargetException();
				// The exception class is matched by simple name because javax.management types are
				// not referenced directly; InstanceAlreadyExistsException is not logged, so a
				// repeated start produces no error.
				if (!target.getClass().getSimpleName().equals("InstanceAlreadyExistsException")) {					
					LogHandler.error("Error in " + monitorAgentClass.getName(), target);
				}
			} catch (Throwable t) {
				LogHandler.error("Error in " + MonitorReflectionHelper.class.getName(), t);
			}
		}		
	}

	public static void shutdown() {
		if (isMonitoringSupported()) {
			try {
				Boolean isMonitoringDebugOnObj = ArtesSettings.isMonitoringDebugOn();					
				shutdownMethod.invoke(null, isMonitoringDebugOnObj);							
			} catch (InvocationTargetException ite) {
				Throwable target = ite.getTargetException();
				// InstanceNotFoundException is not logged, so shutting down when nothing is
				// registered stays quiet.
				if (!target.getClass().getSimpleName().equals("InstanceNotFoundException")) {					
					LogHandler.error("Error in " + monitorAgentClass.getName(), target);
				}
			} catch (Throwable t) {
				LogHandler.error("Error in " + MonitorReflectionHelper.class.getName(), t);
			}
		}		
	}

	public static Object getMonitorAgentInstance() {
		Object result = null;
		if (isMonitoringSupported()) {
			try { 
				// Needs an accessible no-argument constructor; on failure the error is logged and
				// null is returned.
				result =  monitorAgentClass.newInstance();
			} catch (Throwable t) {
				LogHandler.error("Error in " + MonitorReflectionHelper.class.getName(), t);
			}				
		}
		return result;
	}
	
	public static void sendMeasures(Object instance, String objectNameString) {
		if (isMonitoringSupported()) {
			try { 
				// The instance must be a MonitorAgent, such as one from getMonitorAgentInstance;
				// any other object makes invoke throw, and the error is logged.
				sendMeasuresMethod.invoke(instance, objectNameString);
			} catch (Throwable t) {
				LogHandler.error("Error in " + MonitorReflectionHelper.class.getName(), t);
			}
		}
	}

	public static void initAgent(Object instance, Object monitorService) {
		if (isMonitoringSupported()) {
			try { 
				initAgentMethod.invoke(instance, monitorService, ArtesSettings.getMillisPerSecond());
			} catch (Throwable t) {
				LogHandler.error("Error in " + MonitorReflectionHelper.class.getName(), t);
			}
		}
	}

	public static int getNrOfManagedObjects(Object instance) {
		// 0 is returned both when monitoring is unsupported and when the call fails, so callers
		// cannot tell those cases from a real count of zero.
		int result = 0;
		if (isMonitoringSupported()) {
			try { 
				result = (Integer) getNrOfManagedObjectsMethod.invoke(instance);
			} catch (Throwable t) {
				LogHandler.error("Error in " + MonitorReflectionHelper.class.getName(), t);
			}
		}
		return result;
	}

	public static int getNrOfSkippedObjects(Object instance) {
		int result = 0;
		if (isMonitoringSupported()) {
			try { 
				result = (Integer) getNrOfSkippedObjectsMethod.invoke(instance);
			} catch (Throwable t) {
				LogHandler.error("Error in " + MonitorReflectionHelper.class.getName(), t);
			}
		}
		return result;
	}

	public static void flushDeltas() {
		if (isMonitoringSupported()) {
			try { 
				Boolean isMonitoringDebugOnObj = ArtesSettings.isMonitoringDebugOn();					
				flushDeltasMethod.invoke(null, isMonitoringDebugOnObj);
			} catch (Throwable t) {
				LogHandler.error("Error in " + MonitorReflectionHelper.class.getName(), t);
			}
		}
	}

	public static void registerLocatorMBean(AbstractLocatorMBean abstractLocatorMBean) {
		if (isMonitoringSupported()) {
			try { 
				// Always uses the fixed locatorObjectName, so a second registration raises
				// InstanceAlreadyExistsException, which is not logged.
				methodRegisterMBean.invoke(objectMBS, abstractLocatorMBean, locatorObjectName);					
			} catch (InvocationTargetException ite) {
				Throwable target = ite.getTargetException();
				if (!target.getClass().getSimpleName().equals("InstanceAlreadyExistsException")) {					
					LogHandler.error("Error in " + monitorAgentClass.getName(), target);
				}
			} catch (Throwable t) {
				LogHandler.error("Error in " + MonitorReflectionHelper.class.getName(), t);
			}
		}
	}

	public static void registerProxyMBean(FailoverProxyMBean proxyMBean) {		
		if (isMonitoringSupported()) {
			try { 
				// Names go under "Artes"/"Services" with the proxy name, the same pattern that
				// unregisterAllProxyMBeans queries with a "*" wildcard.
				String oNameString = ManagementTools.createObjectName("Artes", "Services", proxyMBean.getName());				

				Class clazzObjectName = Class.forName("javax.management.ObjectName");
				Constructor constructorObjectName = clazzObjectName.getConstructor(String.class);
				Object objectName = constructorObjectName.newInstance(oNameString);

				methodRegisterMBean.invoke(objectMBS, proxyMBean, objectName);
			} catch (InvocationTargetException ite) {
				Throwable target = ite.getTargetException();
				if (!target.getClass().getSimpleName().equals("InstanceAlreadyExistsException")) {					
					LogHandler.error("Error in " + monitorAgentClass.getName(), target);
				}
			} catch (Throwable t) {
				LogHandler.error("Error in " + MonitorReflectionHelper.class.getName(), t);
			}
		}
	}

	public static void registerHostMBean() {
		if (isMonitoringSupported()) {
			try { 
				registerHostAsMXBeanMethod.invoke(null);
			} catch (Throwable t) {
				LogHandler.error("Error in " + MonitorReflectionHelper.class.getName(), t);
			}
		}
	}

	public static void unregisterHostMBean() {
		if (isMonitoringSupported()) {
			try { 
				unregisterHostAsMXBeanMethod.invoke(null);
			} catch (Throwable t) {
				LogHandler.error("Error in " + MonitorReflectionHelper.class.getName(), t);
			}
		}
	}
    
	public static void registerProcessMBean() {
		if (isMonitoringSupported()) {
			try {
				SysParameter sysParameter = new SysParameter();
				// The arguments must fit registerAsMXBean(int, String) as resolved in
				// getMonitorClassesAndObjects.
				registerProcessAsMXBeanMethod.invoke(null, sysParameter.getJavaStartingType(), sysParameter.getMainClassName());
			} catch (Throwable t) {
				LogHandler.error("Error in " + MonitorReflectionHelper.class.getName(), t);
			}
		}
	}

	public static void unregisterProcessMBean() {
		if (isMonitoringSupported()) {
			try { 
				unregisterProcessAsMXBeanMethod.invoke(null);
			} catch (Throwable t) {
				LogHandler.error("Error in " + MonitorReflectionHelper.class.getName(), t);
			}
		}
	}
   
	public static void unregisterLocatorMBean() {
		if (isMonitoringSupported()) {
			try { 
				methodUnregisterMBean.invoke(objectMBS, locatorObjectName);
			} catch (InvocationTargetException ite) {
				Throwable target = ite.getTargetException();
				if (!target.getClass().getSimpleName().equals("InstanceNotFoundException")) {					
					LogHandler.error("Error during unregister", target);
				}
			} catch (Throwable t) {
				LogHandler.error("Error in " + MonitorReflectionHelper.class.getName(), t);
			}
		}
	}

	@SuppressWarnings("unchecked")
	public static void unregisterAllProxyMBeans() {
		if (isMonitoringSupported()) {
			try { 
				String queryString = ManagementTools.createObjectName("Artes", "Services", "*");
				Object queryObjectName = createObjectName(queryString);

				// A null QueryExp means names are filtered only by the wildcard ObjectName
				// pattern.
				Set objectNames = (Set) methodQueryNames.invoke(objectMBS, queryObjectName, null);
				Iterator it = objectNames.iterator();
				// The first unregister that throws ends the loop, and names later in the set stay
				// registered; InstanceNotFoundException is not logged.
				while (it.hasNext()) {
					Object objectName = it.next();
					methodUnregisterMBean.invoke(objectMBS, objectName);
				}				
			} catch (InvocationTargetException ite) {
				Throwable target = ite.getTargetException();
				if (!target.getClass().getSimpleName().equals("InstanceNotFoundException")) {					
					LogHandler.error("Error during unregister", target);
				}
			} catch (Throwable t) {
				LogHandler.error("Error in " + MonitorReflectionHelper.class.getName(), t);
			}
		}
	}
	
	/**
	 * Registers the bean under the ObjectName given; throws what the MBean server throws.
	 */
	public static void registerMBean(Object bean, Object objectName) throws Exception {
		// Does nothing when monitoring is unsupported; because the call goes through reflection,
		// an exception from the server arrives wrapped in InvocationTargetException.
		if (isMonitoringSupported()) {
			methodRegisterMBean.invoke(objectMBS, bean, objectName);
		}
	}

	public static void unregisterMBean(Object objectName) throws Exception {
		if (isMonitoringSupported()) {
			methodUnregisterMBean.invoke(objectMBS, objectName);
		}
	}

	/**
	 * Does not check isMonitoringSupported; a malformed name surfaces as InvocationTargetException
	 * wrapping the ObjectName constructor's exception.
	 */
	public static Object createObjectName(String oNameString) throws ClassNotFoundException, NoSuchMethodException, InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {				
		Class clazzObjectName = Class.forName("javax.management.ObjectName");
		Constructor constructorObjectName = clazzObjectName.getConstructor(String.class);
		return constructorObjectName.newInstance(oNameString);
	}
	
	/**
	 * Synchronized so that threads making the first call at the same moment resolve only once;
	 * later calls return the cached class.
	 */
	private static synchronized Class getMonitorClassesAndObjects() {
		if (!isClassResolved) {
			isClassResolved = true;
			try {

				Class clazzManagementFactory = Class.forName("java.lang.management.ManagementFactory");						
				Method methodGetPlatformMBeanServer = clazzManagementFactory.getMethod("getPlatformMBeanServer");
				objectMBS = methodGetPlatformMBeanServer.invoke(null);

				Class clazzMBS = Class.forName("javax.management.MBeanServer");						
				Class clazzObjectName = Class.forName("javax.management.ObjectName");						
				Class clazzQueryExp = Class.forName("javax.management.QueryExp");						

				// Parameter types must match the MBeanServer signatures exactly, so the ObjectName
				// and QueryExp classes are loaded first.
				methodRegisterMBean = clazzMBS.getMethod("registerMBean", new Class[] {Object.class, clazzObjectName});
				methodUnregisterMBean = clazzMBS.getMethod("unregisterMBean", clazzObjectName);
				methodQueryNames = clazzMBS.getMethod("queryNames", clazzObjectName, clazzQueryExp);
				
				// The locator ObjectName is built before the monitoring classes load, so it can
				// exist even when monitoring ends up unsupported.
				String oNameString = ManagementTools.createObjectName("Artes");
				locatorObjectName = createObjectName(oNameString);

				monitorAgentClass = Class.forName("com.peldato.artes.imon.MonitorAgent");

				monitorServiceClass = Class.forName("com.peldato.artes.imon.domain.MonitorService");
				
				isMonitoringThreadMethod = monitorAgentClass.getDeclaredMethod("isMonitoringThread");
				
				// Primitive types here must match MonitorAgent's declared parameters exactly, or
				// getDeclaredMethod throws and resolution fails.
				startAgentMethod = monitorAgentClass.getDeclaredMethod("startAgent", new Class[] {monitorServiceClass, boolean.class, long.class, boolean.class, String.class, String.class});
				shutdownMethod = monitorAgentClass.getDeclaredMethod("shutdown", new Class[] {boolean.class});
				sendMeasuresMethod = monitorAgentClass.getDeclaredMethod("sendMeasures", new  Class[] {String.class});
				initAgentMethod = monitorAgentClass.getDeclaredMethod("initAgent", new Class[] {monitorServiceClass, long.class});
				getNrOfManagedObjectsMethod = monitorAgentClass.getDeclaredMethod("getNrOfManagedObjects");
				getNrOfSkippedObjectsMethod = monitorAgentClass.getDeclaredMethod("getNrOfSkippedObjects");
				flushDeltasMethod = monitorAgentClass.getDeclaredMethod("flushDeltas", new  Class[] {boolean.class});
				
				hostClass = Class.forName("com.peldato.artes.imon.jmx.Host");
				registerHostAsMXBeanMethod = hostClass.getDeclaredMethod("registerAsMXBean");
				unregisterHostAsMXBeanMethod = hostClass.getDeclaredMethod("unregister");
				
				processClass = Class.forName("com.peldato.artes.imon.jmx.Process");
				registerProcessAsMXBeanMethod = processClass.getDeclaredMethod("registerAsMXBean", new Class[] {int.class, String.class});
				unregisterProcessAsMXBeanMethod = processClass.getDeclaredMethod("unregister");

			} catch (Throwable t) {
				// Only monitorAgentClass is reset, and fields set earlier keep their values; every
				// wrapper checks isMonitoringSupported first, so those values are not used.
				monitorAgentClass = null;
			}
		}
		return monitorAgentClass;
	}
}
