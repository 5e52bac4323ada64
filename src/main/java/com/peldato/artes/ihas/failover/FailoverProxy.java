package com.peldato.artes.ihas.failover;

import com.peldato.artes.ArtesSettings;
import com.peldato.artes.ihap.AbstractLocator;
import com.peldato.artes.ihap.CommunicationException;
import com.peldato.artes.ihap.MonitorReflectionHelper;
import com.peldato.artes.ihas.LookupException;
import com.peldato.util.logging.LogHandler;
import com.peldato.util.logging.LogLevel;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Client side invocation handler that wraps the protocol proxy of one service. A call that fails
 * with a {@link ForceFailoverException} renews the lookup and is tried again on the node the new
 * lookup gives. With load balancing on, the lookup is also renewed once the balancing interval has
 * passed.
 */
public class FailoverProxy implements InvocationHandler, FailoverProxyMBean {
	/**
	 * Total attempts per call including the first.
	 */
	private static final int MAX_NUMBER_CALL_ATTEMPTS = 3;

	private final AbstractLocator locator;
	private final String serviceName;
	private final Class<?> api;
	private Object delegate;
	private long lastResolveTime;

	private FailoverProxy(AbstractLocator locator, Object delegate, Class<?> api, String serviceName) {
		this.locator = locator;
		this.delegate = delegate;
		this.api = api;
		this.serviceName = serviceName;
		this.lastResolveTime = System.nanoTime();
	}

	/**
	 * Creates a failover proxy for the given protocol proxy and registers it as an MBean.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T createFailoverProxy(AbstractLocator locator, T delegate, Class<T> api, String serviceName) {
		FailoverProxy invocationHandler = new FailoverProxy(locator, delegate, api, serviceName);
		MonitorReflectionHelper.registerProxyMBean(invocationHandler);
		return (T) Proxy.newProxyInstance(FailoverProxy.class.getClassLoader(), new Class[] { api }, invocationHandler);
	}

	@Override
	public String getName() {
		return serviceName;
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		// basic methods are answered locally without a remote call
		if (method.getName().equals("hashCode") && (args == null || args.length == 0)) {
			return serviceName.hashCode();
		} else if (method.getName().equals("equals") && args != null && args.length == 1) {
			return args[0] != null && Proxy.isProxyClass(args[0].getClass())
					&& Proxy.getInvocationHandler(args[0]) == this;
		} else if (method.getName().equals("toString") && (args == null || args.length == 0)) {
			return "[" + getClass().getSimpleName() + " " + serviceName + "]";
		}

		ForceFailoverException firstForceFailoverException = null;
		for (int attempt = 1; ; attempt++) {
			Object target;
			synchronized (this) {
				if (firstForceFailoverException != null || isLookupRefresh()) {
					renewLookup();
				}
				target = delegate;
			}
			try {
				return method.invoke(target, args);
			} catch (InvocationTargetException ite) {
				if (!(ite.getTargetException() instanceof ForceFailoverException)) {
					throw ite.getTargetException();
				}
				if (firstForceFailoverException == null) {
					firstForceFailoverException = (ForceFailoverException) ite.getTargetException();
				}
				if (attempt >= MAX_NUMBER_CALL_ATTEMPTS) {
					throw new CommunicationException("Remote call of service " + serviceName
							+ " failed. Number of retries exceeded.", firstForceFailoverException);
				}
				LogHandler.log("ARTES", LogLevel.WARN, "Call failed with " + ite.getTargetException().getMessage() + ". Retry!");
			}
		}
	}

	/**
	 * Renews the looked up delegate, taking the delegate of the new failover proxy.
	 */
	private void renewLookup() {
		LogHandler.log("ARTES", LogLevel.DEBUG, "Renew lookup for service " + api.getSimpleName());
		try {
			Object newProxy = locator.lookup(api, serviceName);
			InvocationHandler handler = Proxy.getInvocationHandler(newProxy);
			delegate = handler instanceof FailoverProxy ? ((FailoverProxy) handler).delegate : newProxy;
			lastResolveTime = System.nanoTime();
		} catch (LookupException le) {
			throw new CommunicationException("Lookup renewal failed for service " + serviceName + ".", le);
		}
	}

	/**
	 * True when load balancing is on, the locator is initialized and not shutting down, and the
	 * last lookup is older than the balancing interval.
	 */
	private boolean isLookupRefresh() {
		if (!ArtesSettings.isLoadBalancingOn() || !locator.isInitialized() || locator.isShutdownInProgress()) {
			return false;
		}
		int balancingInterval = 300;
		try {
			balancingInterval = Integer.parseInt(ArtesSettings.getProperty("itac.artes.ihas.balancing.interval"));
		} catch (Exception e) {
			LogHandler.log("ARTES", LogLevel.INFO, "Property 'itac.artes.ihas.balancing.interval' invalid. Use default (300)");
		}
		long resolveAge = (System.nanoTime() - lastResolveTime) / 1000000;
		return resolveAge >= balancingInterval * ArtesSettings.getMillisPerSecond();
	}
}
