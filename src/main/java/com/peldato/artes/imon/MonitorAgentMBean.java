/*
 * Declares the read-only management attributes of the monitor agent: the pending command queue
 * size, the counts of managed and skipped objects, the names of skipped objects, and the name and
 * timestamp of the current command. Each getter's descriptor annotation supplies the text shown to
 * management clients.
 */
package com.peldato.artes.imon;

import com.peldato.util.annotation.MBeanDescriptor;

import java.util.Date;

@MBeanDescriptor(description="Monitor agent states", remoteBean = false)
public interface MonitorAgentMBean 
{
	// Defining some mbean attributes
	@MBeanDescriptor(description = "Returns the size of commands waiting for executing")
	public int getCommandQueueSize();

	@MBeanDescriptor(description = "Returns the number of managed objects (beans)")
	public int getNrOfManagedObjects();

	/**
	 * Skipped objects are counted here and are not passed to the monitor service.
	 */
	@MBeanDescriptor(description = "Returns the number of objects (beans) that will skipped (not transfered to monitor service)")
	public int getNrOfSkippedObjects();

	@MBeanDescriptor(description = "Returns the names of skipped objects (beans)")
	public String[] getSkippedObjects();
	
	@MBeanDescriptor(description = "Returns the timestamp of actual command")
	public Date getCommandTimestamp();
	
	@MBeanDescriptor(description = "Returns the actual command name")
	public String getCommandName();
}
