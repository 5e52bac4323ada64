package com.peldato.artes.ihas.multiplex;

import com.peldato.artes.ArtesSettings;
import com.peldato.artes.ihap.AbstractProxy;
import com.peldato.artes.ihap.CommunicationException;
import com.peldato.artes.ihap.MonitorReflectionHelper;
import com.peldato.artes.ihap.MultiplexingLocator;
import com.peldato.artes.ihas.LookupException;
import com.peldato.artes.ihas.failover.ForceFailoverException;
import com.peldato.util.logging.LogHandler;
import com.peldato.util.logging.LogLevel;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;

/**
 * Client side invocation handler of the IMS that supports simple multiplexing of remote calls to
 * a set of service instantiations. A new instance provides the protocol implementation of the
 * {@link InvocationHandler}. Each call is passed to one of the referenced service instantiations in
 * turn; on a forced failover the call is retried with the next one.
 * 
 */
public class MultiplexingProxy implements InvocationHandler {
	/**
	 * Total attempts per call including the first, so a forced failover is retried at most twice.
	 */
	private static final int MAX_NUMBER_CALL_ATTEMPTS = 3;
	
	private final MultiplexingLocator locator;
	private final String serviceName;
	private List<Object> delegates;
	private Class<?> communicationExceptionClass;
	private Class<?> api; 
	private int callCounter;
	private long lastResolveTime;
	
	private MultiplexingProxy(MultiplexingLocator locator, List<Object> delegates, Class<?> api, String serviceName) {
		this.locator = locator;
		this.delegates = delegates;
		this.lastResolveTime = System.nanoTime();
		// Delegates must be a non-empty list of proxies backed by AbstractProxy; the first one's
		// communication exception class is used for all of them.
		AbstractProxy handler = (AbstractProxy)Proxy.getInvocationHandler(delegates.get(0));		
		this.communicationExceptionClass = handler.getCommuncationExceptionClass();
		this.api = api;
		this.serviceName = serviceName;
	}

	/**
	 * Creates a new multiplexing proxy for the given delegates.
	 * 
	 * @param locator the locator used to renew the lookup of the delegates
	 * @param delegates the service instantiations to which the communication is multiplexed
	 * @param api the service interface to support call multiplexing
	 * @param serviceName the name of the service
	 * @return the proxy for the given api that can be cast to the specific api implementation
	 */
	@SuppressWarnings("unchecked")
	public static <T> T createMultiplexingProxy(MultiplexingLocator locator, List<Object> delegates, Class<T> api, String serviceName) {
					
		LogHandler.log("ARTES", LogLevel.INFO, "Multiplexing calls for service " + serviceName);
					
		MultiplexingProxy invocationHandler = new MultiplexingProxy(locator, delegates, api, serviceName);
		return (T)Proxy.newProxyInstance(MultiplexingProxy.class.getClassLoader(), new Class[]{api} , invocationHandler);
	}	
	
	@Override
	public Object invoke(Object proxy, Method method, Object[] args)	throws Throwable {
		Object returnValue = null;
		
		long startTime = System.nanoTime();
		StringBuilder sb = new StringBuilder();
		sb.append(api.getName()).append(".").append(method.getName()).append("()");
		String callName = sb.toString();
		// Calls from monitoring threads are traced only when monitoring debug is on.
		boolean doTraceLog = ArtesSettings.isMonitoringDebugOn() || !MonitorReflectionHelper.isMonitoringThread();		
		
		if (doTraceLog) LogHandler.log("PERF", LogLevel.DEBUG, callName + ": entry");
		
		String url = null;
		
		//support for failover
		int attempt = 0;
		ForceFailoverException firstForceFailoverException=null;
		try {
			long localResolveTimestamp = 0L;
			do {
				attempt++;
				try {
					// basic methods e.g. hashCode() or toString() are answered locally
					// without a remote call (to avoid timeout on every service call) 
					if (method.getName().equals("hashCode")) {
						returnValue = api.getName().hashCode();
					} else if (method.getName().equals("equals")) {
						// equal only to the api name  
						returnValue = api.getName().equals(args[0]);
					} else if (method.getName().equals("toString"))  {
						returnValue = api.getName();
					} else {
						// select the next delegate in turn, renewing the lookup if needed
						Object delegate = null;
						synchronized(serviceName) {
							callCounter++;
							// The counter is bumped before selection, so with several delegates
							// the first call uses index 1. A retry renews the list once attempts
							// exceed the delegate count and no other thread has renewed since this
							// call read the timestamp; with two delegates that is attempt 3.
							if (((attempt > delegates.size())&&(localResolveTimestamp == lastResolveTime)) || isLookupRefresh() ) {
								renewLookup();
								callCounter = 0;
								lastResolveTime = System.nanoTime();
							}
							// Round-robin wrap: with three delegates the indices run 1, 2, 0, 1.
							if (callCounter >= delegates.size()) {
								callCounter = 0;
							}
							// Remembered so a later attempt can tell whether the list was already
							// renewed.
							localResolveTimestamp = lastResolveTime;
							delegate = delegates.get(callCounter);
						}
						url = ((AbstractProxy)Proxy.getInvocationHandler(delegate)).getUrl();
						returnValue = method.invoke(delegate, args);
						//no retry loop needed -> prohibit iterations
						return returnValue;
					}
				} catch (InvocationTargetException ite) {
					//throw CommunicationException
					if (communicationExceptionClass.isAssignableFrom(ite.getTargetException().getClass())) {
						// Communication failures are not retried; the message names the delegate
						// URL and the cause keeps the target exception.
						throw new CommunicationException("Remote call failed at " + url, ite.getTargetException());
					} else if (ite.getTargetException() instanceof ForceFailoverException) {
						if (attempt >= MAX_NUMBER_CALL_ATTEMPTS) {
							// The cause is the first failover exception, not the last one.
							throw new CommunicationException("Remote call failed at " + url + ". Number of retries exceeded.",firstForceFailoverException);
						} else {
							if (attempt == 1) {
								firstForceFailoverException=(ForceFailoverException)ite.getTargetException();
							}
							LogHandler.log("ARTES", LogLevel.WARN, "Call failed with " + ite.getTargetException().getMessage() + ". Retry!");
						}
					} else {
						// Other exceptions reach the caller unwrapped, as thrown by the service.
						throw ite.getTargetException();
					}
				}
			} while (attempt < MAX_NUMBER_CALL_ATTEMPTS); 
		} finally {
			// Nanoseconds to milliseconds, truncated: 2,500,000 ns gives 2 ms.
			long duration = (System.nanoTime() - startTime) / 1000000;
			
			if (doTraceLog) LogHandler.log("PERF", LogLevel.DEBUG, callName + ": exit (" + duration + " ms)");
		}
		
		return returnValue;
	}

	/**
	 * Renews the looked up delegates.
	 */
	synchronized void renewLookup() {
		LogHandler.log("ARTES", LogLevel.DEBUG, "Renew lookup for service " + api.getSimpleName());
		
		String failureMsg = "Lookup renewal failed for service " + serviceName + ".";
		
		try {
			Object newDelegate = locator.lookup(api, serviceName);
			
			MultiplexingProxy newProxy = (MultiplexingProxy)Proxy.getInvocationHandler(newDelegate);
			
			// The lookup must return a MultiplexingProxy; only its delegate list is taken over,
			// while counter and timestamp are reset by the caller.
			this.delegates = newProxy.delegates;
			
		} catch (LookupException le) {
			// A failed lookup reaches the caller as a CommunicationException.
			throw new CommunicationException(failureMsg, le);
		}
	}

	/**
	 * Returns if a specific lookup refresh is needed by evaluating following conditions.
	 * <ul>
	 * <li>Load balancing is activated.</li>
	 * <li>Locator is initialized and shutdown is not in progress.</li>
	 * <li>Last lookup renewal is returned for a specific service for more than the specified load balancing interval ago.</li>
	 * </ul>
	 * 
	 * @return true if a specific lookup refresh is needed and false otherwise 
	 */
	boolean isLookupRefresh() {
		boolean result = ArtesSettings.isLoadBalancingOn() && locator.isInitialized() && !locator.isShutdownInProgress();

		synchronized (serviceName) {
			if (result && lastResolveTime > 0) {
				long resolveAge = (System.nanoTime() - lastResolveTime) / 1000000;
				
				int balancingInterval = 300;
				try {
					balancingInterval = Integer.parseInt(ArtesSettings.getProperty("itac.artes.ihas.balancing.interval"));
				} catch (Exception e) {
					LogHandler.log("ARTES", LogLevel.INFO, "Property 'itac.artes.ihas.balancing.interval' invalid. Use default (300)");
				}
				// Interval is in seconds: with 1000 millis per second the default 300 means 300000
				// ms since the last renewal.
				result = result && (resolveAge >= (balancingInterval * ArtesSettings.getMillisPerSecond()));
			} else {
				result = false;
			}
		}
		
		return result;
	}

}
