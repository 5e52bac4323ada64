/*
 * Collects call statistics in the background through a lazily created singleton. Callers hand
 * TransactionInfo objects to addTransaction, which appends them to a shared list. A consumer
 * thread takes them from that list one at a time and passes them to ArtesCallStatisticImpl, and an
 * updater thread calls cleanStatistics about once a second. During init the impl is also
 * registered as an MBean. shutdown deactivates the impl, unregisters it, sets the flag that ends
 * both thread loops and clears the singleton, so the next getInstance builds a new instance with
 * new threads.
 */
package com.peldato.artes.imon.statistic;

import com.peldato.artes.ihap.MonitorReflectionHelper;
import com.peldato.util.logging.LogHandler;
import com.peldato.util.logging.LogLevel;
import com.peldato.util.management.ManagementTools;
import com.peldato.util.monitoring.TransactionInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The Transactionstatistic collects statistic informations from the transactions
 * that are added to it.
 *
 */
public class ArtesCallStatistic
{
    /**
     * Computed once per class load and used both for the MBean registration and as the name passed
     * with every transaction.
     */
    private static String OBJECT_NAME = ManagementTools.createObjectName("Artes", "CallStatistics");
    protected static ArtesCallStatistic instance = null;
    
    /**
     * Unbounded queue between callers and the consumer thread; every access is synchronized on the
     * list itself.
     */
    private final List<TransactionInfo> newTransactions = new ArrayList<TransactionInfo>();
    private Object objectName;
    private ArtesCallStatisticImpl impl;
    private ConsumerThread ct;
    private UpdaterThread ut;
    /**
     * Volatile so that both worker threads see the flag that shutdown sets from another thread.
     */
    private volatile boolean isShutdown = false;

    protected ArtesCallStatistic()
    {
    	impl = new ArtesCallStatisticImpl();
    	impl.init();
    }

    public static ArtesCallStatistic getInstance()
    {
        synchronized (ArtesCallStatistic.class)
        {
            if (instance == null)
            {
                instance = new ArtesCallStatistic();
                // init runs while the class lock is held, so concurrent first callers start only
                // one pair of threads.
                instance.init();
            }
            return instance;
        }
    }

    public static synchronized void shutdown()
    {
    	if (instance == null) return;
    	// Deactivating first makes addTransaction drop new items and makes the consumer discard
    	// anything it still takes.
    	instance.impl.setActive(false);
    	
    	try
    	{
    		MonitorReflectionHelper.unregisterMBean(instance.objectName);
    	}
    	catch (Throwable th)
    	{
    	}
    	
    	instance.isShutdown = true;
    	// The old threads end on their own by reading isShutdown, so clearing the reference does
    	// not wait for them.
    	instance = null;
    }
    
    /**
     * Initializes the statistics for use.
     */
    void init()
    {
        try
        {
        	impl.setActive(true);
            ct = new ConsumerThread();
            ct.start();
            ut = new UpdaterThread();
            ut.start();
        }
        catch (Throwable th)
        {
        	LogHandler.log("PERF", LogLevel.ERROR, "Error while starting statistic: ", th);
        }

        // Kept in its own try so that a failure while starting the threads does not stop the MBean
        // registration; registration errors are ignored.
        try
        {
        	objectName = MonitorReflectionHelper.createObjectName(OBJECT_NAME);
        	MonitorReflectionHelper.registerMBean(impl, objectName);
        }
        catch (Throwable th)
        {
        }
    }

    public void addTransaction(TransactionInfo info)
    {
    	// While inactive, items are dropped instead of being queued, so the list does not grow
    	// during a pause.
    	if (!impl.isActive()) return;
    	
        synchronized (newTransactions)
        {
            newTransactions.add(info);
            // Wakes the consumer from its timed wait so the item is processed without the 100 ms
            // delay.
            newTransactions.notify();
        }
    }
    
    public void startStatistic()
    {
    	impl.setActive(true);
    }

    public void stopStatistic()
    {
    	impl.setActive(false);
    }
    
    public void removeIntervalGrouping(String interval)
    {
    	impl.removeIntervalGrouping(interval);
    }

    public void addIntervalGrouping(String interval)
    {
    	// A grouping is added only if it is not already present.
    	if (!impl.containsIntervalGrouping(interval))
    	{
    		impl.addIntervalGrouping(interval);
    	}
    }
    
    private class ConsumerThread extends Thread
    {
        private ConsumerThread()
        {
        	super("StatisticConsumer");
        }

        @Override
        public void run()
        {
            while (!isShutdown)
            {
                try
                {
                    TransactionInfo nextInfo = null;
                    synchronized (newTransactions)
                    {
                        if (newTransactions.size() == 0)
                        {
                            try
                            {
                            	// The wait is bounded, so the loop rechecks isShutdown at least
                            	// every 100 ms even when no notify arrives.
                            	newTransactions.wait(100);
                            }
                            catch (InterruptedException e)
                            {
                            }
                        }
                        if (newTransactions.size() > 0)
                        {
                            // Takes the oldest item (first in, first out), one item per loop pass.
                            nextInfo = newTransactions.remove(0);
                        }
                    }
                    
                    if (impl.isActive())
                    {
                        if (nextInfo != null)
                        	impl.addTransaction(nextInfo, OBJECT_NAME);
                    }
                }
                catch (Throwable th)
                {
                	LogHandler.log("PERF", LogLevel.ERROR, "Error while processing statistic item: ", th);
                }
            }
        }
    }
    
    private class UpdaterThread extends Thread
    {
    	private UpdaterThread()
    	{
    		super("StatisticUpdater");
    	}
    	
    	@Override
    	public void run()
    	{
    		while (!isShutdown)
    		{
    			try
    			{
    				if (impl.isActive()) impl.cleanStatistics();
    				// Paces cleaning to roughly once a second; an interrupt only cuts the pause
    				// short, and the loop keeps going until isShutdown is set.
    				Thread.sleep(1000);
    			}
    			catch (InterruptedException e)
    			{
    			}
    			catch (Throwable th)
    			{
    				LogHandler.log("PERF", LogLevel.ERROR, "Error while cleaning statistic item: ", th);
    			}
    		}
    	}
    }
}
