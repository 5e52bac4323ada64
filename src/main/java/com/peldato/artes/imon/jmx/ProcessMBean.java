package com.peldato.artes.imon.jmx;

import com.peldato.util.annotation.MBeanDescriptor;

import java.util.Date;

/**
 * <p>
 * <b>
 * MBean interface for process statistics
 * </b><br/>
 * </p>
 */
public interface ProcessMBean {
   /**
    * the java processid
    * 
    * @return the java processid
    */
   @MBeanDescriptor(description = "id of the process")
   long getPid();

   /**
    * returns the start time of the process
    * 
    * @return the start time of the process
    */
   @MBeanDescriptor(description = "process start time", units = "Date")
   Date getProcessStartTime();

   /**
    * returns the current process uptime in milliseconds
    * 
    * @return the current uptime of the java process in milliseconds
    */
   @MBeanDescriptor(description = "how long the process runs, since it was started",
         units = "milliseconds", metricType = "counter")
   long getProcessUptimeMillis();

   /**
    * returns the current threadlevel of the process
    * 
    * @return the current threadlevel
    */
   @MBeanDescriptor(description = "current number of active threads of the process",
         metricType = "counter")
   int getNrOfThreads();

   /**
    * @return the cpu usage of the process in per cent value
    */
   @MBeanDescriptor(description = "current number of active threads of the process",
         metricType = "counter")
   double getProcessCpuUsage();

   /**
    * name of the jvm
    * 
    * @return the jvmname
    */
   @MBeanDescriptor(description = "name of the java virtual machine")
   String getJvmName();

   /**
    * jvm vendor
    */
   @MBeanDescriptor(description = "vendor of the java virtual machine")
   String getJvmVendor();

   /**
    * jvmversion, see java.version
    * 
    * @return the version of the jvm
    */
   @MBeanDescriptor(description = "version of the java virtual machine")
   String getJvmVersion();

   /**
    * nr of threads at peaktime
    * 
    * @return nr of threads at peaktime
    */
   @MBeanDescriptor(
         description = "maximum number of parallel active threads since the process was started",
         metricType = "counter")
   int getNrOfPeakThreads();

   /**
    * the total number of threads started in the jvm
    * 
    * @return the total number of threads started in the jvm
    */
   @MBeanDescriptor(
         description = "total number of started threads since the process was started",
         metricType = "counter")
   long getNrOfTotalThreadsStarted();

   /**
    * the maximum heap size of the jvm (see -Xmx parameter)
    * 
    * @return the maximum heap size of the jvm
    */
   @MBeanDescriptor(description = "maximum heap size (-Xmx parameter)", units = "bytes",
         metricType = "gauge")
   long getMaxHeapSize();

   /**
    * the current heap size of the jvm
    * 
    * @return the current heap size of the jvm
    */
   @MBeanDescriptor(description = "current heap size", units = "bytes", metricType = "gauge")
   long getCurrentHeapSize();

   /**
    * the used (in use) heapsize by the jvm
    * 
    * @return the used heapsize
    */
   @MBeanDescriptor(description = "used heap size", units = "bytes", metricType = "gauge")
   long getUsedHeapSize();

   /**
    * the actual committed memory by the jmv (heapcommitted by the os)
    * 
    * @return the actual
    */
   @MBeanDescriptor(
         description = "actual committed memory of jvm (heap committed memory from the OS)",
         units = "bytes", metricType = "gauge")
   long getCommittedMem();

   /**
    * current number of loaded classes
    * 
    * @return current number of loaded classes
    */
   @MBeanDescriptor(description = "number of actual loaded classes of the process",
         metricType = "counter")
   int getNrOfCurrentLoadedClasses();

   /**
    * current number of total loaded classes
    * 
    * @return current number of total loaded classes
    */
   @MBeanDescriptor(
         description = "total number of loaded classes since the process was started",
         metricType = "counter")
   long getNrOfTotalLoadedClasses();

   /**
    * the start arguments of the jvm
    * 
    * @return the start arguments
    */
   @MBeanDescriptor(description = "start arguments of the jvm")
   String[] getArgs();

   /**
    * the classpath
    * 
    * @return the classpath
    */
   @MBeanDescriptor(description = "classpath of the jvm")
   String[] getClasspath();

   /**
    * the bootclasspath
    * 
    * @return the bootclasspath
    */
   @MBeanDescriptor(description = "bootclasspath of the jvm")
   String[] getBootClasspath();

   /**
    * current timezone
    * 
    * @return the current timezone
    */
   @MBeanDescriptor(description = "timezone of the process")
   String getTimeZone();

   /**
    * the character set
    * 
    * @return the character set
    */
   @MBeanDescriptor(description = "character set of the process")
   String getCharSet();

   /**
    * the country of the user
    * 
    * @return the country of the user
    */
   @MBeanDescriptor(description = "country identifier")
   String getCountry();

   /**
    * the language of the user
    * 
    * @return the language of the user
    */
   @MBeanDescriptor(description = "language identifier")
   String getLanguage();

   /**
    * the java mainclass
    * 
    * @return the java mainclass
    */
   @MBeanDescriptor(description = "java main class of the process")
   String getMainClass();

   /**
    * @return the userid
    */
   @MBeanDescriptor(description = "the userid for the process")
   String getUserId();

   /**
    * @return the currently working directory of the process (e.g. user.dir)
    */
   @MBeanDescriptor(description = "the working directory of the process")
   String getWorkingDirectory();

   /**
    * @return the native starting type of the java process
    */
   @MBeanDescriptor(description = "start type of the java process")
   String getStartingType();

   /**
    * get the maximum number of file descriptors (could be unsupported by the JVM)
    * @return max number of file descriptors, or -1 of not supported by the JVM
    */
   @MBeanDescriptor(description = "maximum allowed open file descriptors for the process",
         metricType = "counter")
   long getMaxFileDescriptorCount();

   /**
    * get the open file descriptors (could be unsupported by the JVM)
    * @return number of open file descriptors, or -1 of not supported by the JVM
    */
   @MBeanDescriptor(description = "currentopen file descriptors for the process",
         metricType = "counter")
   long getOpenFileDescriptorCount();

   /**
    * returns the current process environment variables 
    * @return environment array:, each value is covered by x=y 
    */
   @MBeanDescriptor(description = "current process environment settings")
   String[] getEnvironment();

}
