package com.peldato.artes.imon.jmx;

import com.peldato.util.logging.LogHandler;
import com.peldato.util.logging.LogLevel;
import com.peldato.util.management.ManagementTools;
import com.peldato.util.system.SysParameter;

import java.lang.management.ClassLoadingMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.management.InstanceAlreadyExistsException;
import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * <b>
 * Process MBean for the ArtesJMX agent providing java process statistics
 * </b><br/>
 */
@SuppressWarnings("restriction")
public class Process implements ProcessMBean {

   private SysParameter sysParameter;
   private String mainClass;
   private static final MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
   private static ObjectName objectName;
   private OperatingSystemMXBean osBean;
   private RuntimeMXBean runtimeBean;
   private ThreadMXBean threadBean;
   private MemoryMXBean memoryBean;
   private ClassLoadingMXBean classloadingBean;
   private SortedSet<UsageMeasure> usageMeasures;
   private double lastProcessUsage;
   private int nrOfCpus;
   private Locale locale;
   private String[] args;
   private String[] bootClassPath;
   private String[] classPath;
   private String[] environment;
   private long pid;
   private String startingType;
   private long maxFileDescriptorCount;

   /**
    * Create a Process with java process statistics
    * 
    * @param startingType of the process
    * @param mainClass of the process
    */
   public Process(int startingType, String mainClass) {
      // Measures are ordered by uptime only, so the set holds at most one measure per uptime
      // millisecond; see MeasureComparator.
      usageMeasures = new TreeSet<UsageMeasure>(new MeasureComparator());
      // The default locale is captured once, so later changes to it are not seen by getCountry and
      // getLanguage.
      locale = Locale.getDefault();
      pid = -1L;
      this.maxFileDescriptorCount = -1L;
      this.mainClass = mainClass;
      this.sysParameter = new SysParameter();
      osBean = ManagementFactory.getOperatingSystemMXBean();
      runtimeBean = ManagementFactory.getRuntimeMXBean();
      threadBean = ManagementFactory.getThreadMXBean();
      memoryBean = ManagementFactory.getMemoryMXBean();
      classloadingBean = ManagementFactory.getClassLoadingMXBean();
      // Without both beans, the argument, path and environment arrays stay null and pid stays -1.
      if (runtimeBean != null && osBean != null) {
         long uptime = runtimeBean.getUptime();
         long processCpuTime = 0L;
         long value = getProcessCpuTime();
         if (value >= 0L) {
            processCpuTime = value;
         }
         // Seeds the history so the first usage calculation has a baseline. An unreadable CPU time
         // counts as 0 here.
         usageMeasures.add(new UsageMeasure(uptime, processCpuTime));
         nrOfCpus = osBean.getAvailableProcessors();
         List<String> argsList = runtimeBean.getInputArguments();
         args = argsList.toArray(new String[argsList.size()]);
         try {
            bootClassPath = getStringArrayOfPathString(runtimeBean.getBootClassPath());
         }
         catch (UnsupportedOperationException uoex) {
            bootClassPath = new String[] { "unsupported_by_this_JVM" };
         }
         classPath = getStringArrayOfPathString(runtimeBean.getClassPath());
         environment = getStringArrayOfEnvironment();
         pid = sysParameter.getPid();
      }
      // Codes 1, 2 and 3 map to a label; any other value falls back to "Java Application".
      switch (startingType) {
      case 1:
         this.startingType = "Java Application";
         break;
      case 2:
         this.startingType = "Java Applet";
         break;
      case 3:
         this.startingType = "Java Webstart";
         break;
      default:
         this.startingType = "Java Application";
      }
      // maxFileDescriptorCount keeps -1 unless osBean implements the Unix MXBean. It is read once
      // here, unlike the open count.
      if (osBean != null) {
         try {
            // try access to proprietary API via reflection,
            // using this code has the advantage that
            // the code runs even if there this API is removed
            Class unixOperationSystemClazz = Class.forName("com.sun.management.UnixOperatingSystemMXBean");
            Method mGetMaxFileDescriptorCount =
                  unixOperationSystemClazz.getMethod("getMaxFileDescriptorCount");
            maxFileDescriptorCount = (Long) mGetMaxFileDescriptorCount.invoke(osBean);
         }
         catch (Exception e) {
            // just ignore
         }
      }
   }

   /**
    * Returns the process CPU time in nanoseconds, or -1 when neither the com.sun nor the IBM bean
    * method can be called on osBean. getProcessCpuUsage relies on the nanosecond unit.
    */
   private long getProcessCpuTime() {
      long result = -1;
      try {
         Class operatingSystemMXBeanClazz = Class.forName("com.sun.management.OperatingSystemMXBean");
         Method mGetProcessCpuTime = operatingSystemMXBeanClazz.getMethod("getProcessCpuTime");
         result = (Long) mGetProcessCpuTime.invoke(osBean);
      }
      catch (Exception ex) {
         try {
            // try IBM JVM
            Class operatingSystemMXBeanClazz =
                  Class.forName("com.ibm.lang.management.OperatingSystemMXBeanImpl");
            Method mGetProcessCpuTime = operatingSystemMXBeanClazz.getMethod("getProcessCpuTimeByNS");
            result = (Long) mGetProcessCpuTime.invoke(osBean);
         }
         catch (Exception ex1) {
            ex1.getCause();
         }
      }

      return result;
   }

   /**
    * Register this service as an MBean
    * @param startingType of the process
    * @param mainClass of the process
    * @throws JMException if something schew is happen
   */
   public static void registerAsMXBean(int startingType, String mainClass) throws JMException {
      // A new instance is built on every call, but it is registered only if no MBean holds the
      // name yet. A concurrent registration in between surfaces as InstanceAlreadyExistsException
      // and is only logged.
      Process bean = new Process(startingType, mainClass);
      try {
         if (!mbs.isRegistered(getObjectName())) {
            mbs.registerMBean(bean, getObjectName());
         }
      }
      catch (InstanceAlreadyExistsException iaee) {
         LogHandler.log("PERF", LogLevel.WARN,
                        "Problem while register bean: " + iaee.getMessage());
      }
   }

   /**
    * unregister the bean
    * 
    * @throws JMException
    */
   public static void unregister() throws JMException {
      try {
         if (mbs.isRegistered(getObjectName())) {
            mbs.unregisterMBean(getObjectName());
         }
      }
      catch (Exception e) {
         LogHandler.log("PERF", LogLevel.DEBUG, "Problem while unregister bean: " + e.getMessage());
      }
   }

   /**
    * get the object name of this MBean
    * @return the objectname where the artesJmx-agent register this MBean
    */
   public static ObjectName getObjectName() {
      try {
         // The name is created once and cached for all callers. If creation fails it stays null
         // and the next call tries again.
         if (objectName == null) {
            objectName = new ObjectName(ManagementTools.createObjectName());
         }
      }
      catch (JMException jme) {
         LogHandler.log("PERF", LogLevel.WARN,
                        "Problem while create new ObjectName: " + jme.getMessage());
      }
      return objectName;
   }

   /**
    * sets the objectname on another value for all services of the agent
    * cann be used by an external application to access the JMX statistic-data 
    * @param value the objectname to register the agent
    */
   public static void setObjectName(String value) {
      try {
         // This only works before the first getObjectName call or registration. After that the
         // name is fixed and an IllegalStateException is thrown, which the JMException handler
         // does not catch.
         if (objectName != null) {
            throw new IllegalStateException("ObjectName is set already");
         }
         objectName = new ObjectName(value);
      }
      catch (JMException jme) {
         LogHandler.log("PERF", LogLevel.WARN,
                        "Problem while create new ObjectName: " + jme.getMessage());
      }
   }

   /**
    * return the startarguments
    * @return the startarguments
    */
   @Override
   public String[] getArgs() {
      return args;
   }

   /**
    * JVM bootclass path
    * @return the bootclasspath
    */
   @Override
   public String[] getBootClasspath() {
      return bootClassPath;
   }

   /**
    * Get the used character set of the running jvm
    * @see java.nio.charset.Charset for valid values
    * @return the character set of the java process
    */
   @Override
   public String getCharSet() {
      return System.getProperty("file.encoding");
   }

   /**
    * Get the country of the java process
    * @return the country identifier
    */
   @Override
   public String getCountry() {
      return locale.getCountry();
   }

   /**
    * Get the language of the java process
    * @return the language identifier
    */
   @Override
   public String getLanguage() {
      return locale.getLanguage();
   }

   /**
    * Get the classpath of the java process
    * @return the classpath
    */
   @Override
   public String[] getClasspath() {
      return classPath;
   }

   /**
    * returns the committed memory of the process (java.lang.management)
    * @return the committed memory of the process
    */
   @Override
   public long getCommittedMem() {
      long result = -1;
      if (memoryBean != null) {
         // Heap only; non-heap memory is not included.
         result = memoryBean.getHeapMemoryUsage().getCommitted();
      }
      return result;
   }

   /**
    * get the maximum heapsize (maps to parameter -Xmx)
    * @return the maximum heapsize of the java process
    */
   @Override
   public long getMaxHeapSize() {
      return Runtime.getRuntime().maxMemory();
   }

   /**
    * get the current heapsize 
    * @return the current heapsize of the java process
    */
   @Override
   public long getCurrentHeapSize() {
      return Runtime.getRuntime().totalMemory();
   }

   /**
    * Current usage of the heapsize of the jvm
    * @return Current total heapsize minus the free heapsize the jvm
    */
   @Override
   public long getUsedHeapSize() {
      // Used heap is allocated minus free, e.g. 512 MB total with 200 MB free gives 312 MB.
      return getCurrentHeapSize() - Runtime.getRuntime().freeMemory();
   }

   /**
    * Get the jvm-specific identificationstring of the java virtual machine
    * @return the vm name
    */
   @Override
   public String getJvmName() {
      String result = "unknown";
      if (runtimeBean != null) {
         result = runtimeBean.getVmName();
      }
      return result;
   }

   /**
    * returns the vendor of the java virtual machine
    * @return the JVM vendor
    */
   @Override
   public String getJvmVendor() {
      String result = "unknown";
      if (runtimeBean != null) {
         result = runtimeBean.getVmVendor();
      }
      return result;
   }

   /**
    * returns the version of the java virtual machine
    * @return the JVM version
    */
   @Override
   public String getJvmVersion() {
      return System.getProperty("java.version", "unknown");
   }

   /**
    * provides the mainclass of the java process
    * @return mainclass
    */
   @Override
   public String getMainClass() {
      return mainClass;
   }

   /**
    * Current number of loaded classes
    * @return number of loaded classes
    */
   @Override
   public int getNrOfCurrentLoadedClasses() {
      int result = -1;
      if (classloadingBean != null) {
         result = classloadingBean.getLoadedClassCount();
      }
      return result;
   }

   /**
    * Number of currently totally loaded classes
    * @return totally number of loaded classes
    */
   @Override
   public long getNrOfTotalLoadedClasses() {
      long result = -1L;
      if (classloadingBean != null) {
         result = classloadingBean.getTotalLoadedClassCount();
      }
      return result;
   }

   /**
    * nr of maximally running threads of the javaprocess
    */
   @Override
   public int getNrOfPeakThreads() {
      int result = -1;
      if (threadBean != null) {
         result = threadBean.getPeakThreadCount();
      }
      return result;
   }

   /**
    * currently running threads in the jvm
    * @return number of currently running threads
    */
   @Override
   public int getNrOfThreads() {
      int result = -1;
      if (threadBean != null) {
         result = threadBean.getThreadCount();
      }
      return result;
   }

   /**
    * total number of threads started in the jvm
    * @return number of started threads since process-start
    */
   @Override
   public long getNrOfTotalThreadsStarted() {
      long result = -1L;
      if (threadBean != null) {
         result = threadBean.getTotalStartedThreadCount();
      }
      return result;
   }

   /**
    * get the processid
    * @return current process id
    */
   @Override
   public long getPid() {
      return pid;
   }

   /**
    * returns the cpu usage of the currenct process, (min 0.0, max 99.0)
    * @return calculated cpu usage for the process
    */
   @Override
   public synchronized double getProcessCpuUsage() {
      // Returns -1 without the beans. If the CPU time cannot be read, the previous value is
      // returned unchanged.
      double result = -1;
      if (osBean != null && runtimeBean != null) {
         long value = getProcessCpuTime();
         if (value >= 0L) {
            UsageMeasure measure = new UsageMeasure(runtimeBean.getUptime(), value);
            // These are the measures strictly older than now minus two seconds. The newest of them
            // is the baseline, so the interval is always at least two seconds. The comparator
            // ignores the probe's cpuTime.
            SortedSet<UsageMeasure> lastMeasures =
                  usageMeasures.headSet(new UsageMeasure(measure.uptime - 2000L, 0L));
            if (lastMeasures.size() > 0) {
               UsageMeasure lastMeasure = lastMeasures.last();
               long elapsedCpu = measure.cpuTime - lastMeasure.cpuTime;
               long elapsedTime = measure.uptime - lastMeasure.uptime;
               // CPU time is in nanoseconds and uptime in milliseconds, so dividing by elapsedTime
               // * 10000 * nrOfCpus yields a percentage of all CPUs. Example: 3,000,000,000 ns
               // over 3000 ms on 2 CPUs gives 3e9 / (3000 * 10000 * 2) = 50.0. The result is
               // capped at 99.
               lastProcessUsage =
                     Math.abs(Math.min(99D, elapsedCpu / (elapsedTime * 10000D * nrOfCpus)));
               // Measures older than four seconds are dropped so the history stays small. The view
               // is copied first because removeAll may iterate the view while removing from its
               // backing set, which fails with ConcurrentModificationException.
               SortedSet<UsageMeasure> removeMeasures =
                     usageMeasures.headSet(new UsageMeasure(measure.uptime - 4000L, 0L));
               usageMeasures.removeAll(new ArrayList<UsageMeasure>(removeMeasures));
            }
            else {
               // No measure is two seconds old yet, so the previous value is kept, or 0 is
               // reported before any history exists.
               if (usageMeasures.isEmpty()) {
                  lastProcessUsage = 0;
               }
            }
            // A measure with the same uptime as a stored one counts as a duplicate and is not
            // added.
            usageMeasures.add(measure);
         }
         result = lastProcessUsage;
      }
      return result;
   }

   /**
    * returns the start timestamp of the process
    * @return starttime of the process
    */
   @Override
   public Date getProcessStartTime() {
      return new Date(runtimeBean.getStartTime());
   }

   /**
    * provides the current uptime of the process in milliseconds
    * @return current uptime
    */
   @Override
   public long getProcessUptimeMillis() {
      long result = -1L;
      if (runtimeBean != null) {
         result = runtimeBean.getUptime();
      }
      return result;
   }

   /**
    * return the current timezone of the process
    * @return the current timezone
    */
   @Override
   public String getTimeZone() {
      return System.getProperty("user.timezone");
   }

   /**
    * return the userid of the current user who started this java process
    * @return the current userid
    */
   @Override
   public String getUserId() {
      return System.getProperty("user.name");
   }

   /**
    * return the current directory of the java process
    * @return the current working directory
    */
   @Override
   public String getWorkingDirectory() {
      return System.getProperty("user.dir");
   }

   /**
    * get the start type of the java virtual machine
    * @return the current starting information of the process
    */
   @Override
   public String getStartingType() {
      return startingType;
   }

   /**
    * get the maximum number of file descriptors (could be unsupported by the JVM)
    * @return max number of file descriptors, or -1 of not supported by the JVM
    */
   @Override
   public long getMaxFileDescriptorCount() {
      return maxFileDescriptorCount;
   }

   /**
    * get the open file descriptors (could be unsupported by the JVM)
    * @return number of open file descriptors, or -1 of not supported by the JVM
    */
   @Override
   public long getOpenFileDescriptorCount() {
      // Read on every call, unlike the maximum; stays -1 when the Unix MXBean method cannot be
      // called.
      long result = -1;
      if (osBean != null) {
         try {
            // try access to proprietary API via reflection,
            // using this code has the advantage that
            // the code runs even if there this API is removed
            Class unixOperationSystemClazz = Class.forName("com.sun.management.UnixOperatingSystemMXBean");
            Method mGetOpenFileDescriptorCount =
                  unixOperationSystemClazz.getMethod("getOpenFileDescriptorCount");
            result = (Long) mGetOpenFileDescriptorCount.invoke(osBean);
         }
         catch (Exception e) {
            // just ignore
         }
      }
      return result;
   }

   /**
    * returns the current process environment variables 
    * @return environment array:, each value is covered by x=y 
    */
   @Override
   public String[] getEnvironment() {
      return environment;
   }

   /**
    * creates a string array with all environment settings
    * @return the environment settings as an array
    */
   private String[] getStringArrayOfEnvironment() {
      Map<String, String> envMap = System.getenv();
      List<String> resultList = new ArrayList<String>(envMap.size());
      for (String name : envMap.keySet()) {
         // Entries with an empty name are skipped. Each entry becomes name=value, and the list is
         // sorted by that string.
         if (name != null && name.length() > 0) {
            StringBuilder sb = new StringBuilder();
            sb.append(name).append("=").append(envMap.get(name));
            resultList.add(sb.toString());
         }
      }
      Collections.sort(resultList);
      return resultList.toArray(new String[resultList.size()]);
   }

   /**
    * 
    * @param value the string to split into parts
    * @return the splitted content in an array
    */
   private String[] getStringArrayOfPathString(String value) {
      String[] result = new String[0];
      // Null yields an empty array. split takes a regular expression and drops trailing empty
      // parts, so "a:b:" with ":" gives two elements.
      if (value != null) {
         result = value.split(System.getProperty("path.separator"));
      }
      return result;
   }

   /**
    * Internal class for the cpu-measure history
    * 
    */
   private static class UsageMeasure {
      private long uptime;
      private long cpuTime;

      private UsageMeasure(long uptime, long cpuTime) {
         this.uptime = uptime;
         this.cpuTime = cpuTime;
      }
   }

   /**
    * comparator for the sorting of the measure entries history
    * @see {@link Comparator}
    * 
    */
   private static class MeasureComparator implements Comparator<UsageMeasure> {
      @Override
      public int compare(UsageMeasure o1, UsageMeasure o2) {
         // Only uptime is compared, so measures with equal uptime are equal for the TreeSet
         // regardless of cpuTime.
         int result = 0;
         if (o1.uptime < o2.uptime) {
            result = -1;
         }
         else if (o1.uptime > o2.uptime) {
            result = 1;
         }
         return result;
      }
   }
}
