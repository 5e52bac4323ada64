/*
 * An abstract InvocationHandler that backs dynamic proxies for remote service interfaces. The
 * constructor splits the URL into host and port, and createProxy derives a context path from the
 * URL and the interface's ServiceDescription annotation before building a proxy whose every call
 * arrives at invoke. invoke answers equals, hashCode and toString locally from the URL. For all
 * other methods it brackets the subclass's doInvoke with startCall and finishCall on the listener
 * list. Subclasses report the write, remote-wait and read phases through the protected hooks, and
 * every loop over the listeners locks the list.
 */
package com.peldato.artes.ihap;

import com.peldato.artes.ihas.ServiceDescription;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

public abstract class AbstractProxy implements InvocationHandler {
	private String url;
	/**
	 * Set by createProxy from the interface it is given; a later createProxy on the same handler
	 * replaces it for every proxy that handler serves.
	 */
	private String context;
	private String remoteHost;
	/**
	 * Stays -1 when a parsed URL names no port, as java.net.URL reports it, and 0 when the URL
	 * could not be parsed, because the fallback sets only the host.
	 */
	private int remotePort;

	/**
	 * Kept as the caller's list, not a copy, so listeners added to that list later also receive
	 * events.
	 */
	private final List< CallListener > callListeners;

	protected AbstractProxy( final String url, final List< CallListener > callListeners ) {
		this.url = url;
		this.callListeners = callListeners;

		try {
			final URL remoteUrl = new URL( url );
			this.remoteHost = remoteUrl.getHost();
			this.remotePort = remoteUrl.getPort();
		} catch (final MalformedURLException mue) {
			// Reached when java.net.URL rejects the string, for example for an unknown protocol;
			// the host is then cut out by hand.
			this.remoteHost = detectHostName( url );
		}
	}

	private String detectHostName( final String _url ) {
		String result = _url;
		final int posSlashSlash = result.indexOf( "//" );
		// Without "//" the whole string is returned unchanged.
		if (posSlashSlash >= 0) {
			final int posColon = result.indexOf( ":", posSlashSlash + 2 );
			// Without a path the host part runs to the end of the string.
			final int posSlash = (result + "/").indexOf( "/", posSlashSlash + 2 );
			if ((posColon >= posSlashSlash) && (posColon < posSlash)) {
				result = result.substring( posSlashSlash + 2, posColon );
			} else if (posSlash > posSlashSlash) {
				result = result.substring( posSlashSlash + 2, posSlash );
			}
		}
		return result;
	}

	private < T > String detectContext( final Class< T > interfaceClass ) {
		String result = "";
		final String _url = this.url;
		final int posSlashSlash = _url.indexOf( "//" );
		if (posSlashSlash >= 0) {
			final int posSlash = _url.indexOf( "/", posSlashSlash + 2 );
			if (posSlash > posSlashSlash) {
				final String destination = _url.substring( posSlash );
				final ServiceDescription desc = interfaceClass.getAnnotation( ServiceDescription.class );
				if (desc == null) {
					// the interface is not annotated - assume we are on the top level already; a path of
					// one segment has no context
					final int nextSlashPos = destination.indexOf( "/", 1 );
					result = nextSlashPos < 0 ? "" : destination.substring( 0, nextSlashPos );
				} else {
					// no context when the URL doesn't hold the described service path
					final int servicePos = destination.indexOf( desc.urlContext() + desc.serviceName() );
					result = servicePos < 0 ? "" : destination.substring( 0, servicePos );
				}
			}
		}
		return result;
	}

	/**
	 * Creates a dynamic proxy for a given interface
	 * 
	 * @param interfaceClass The service interface for which a proxy is to be created
	 * @return The dynamic proxy which implements the given interface
	 */
	protected < T > T createProxy( final Class< T > interfaceClass ) {
		// The context is fixed before the proxy exists, because each call through the proxy copies
		// this field into its CallInfo.
		this.context = detectContext( interfaceClass );
		ClassLoader cl = interfaceClass.getClassLoader();
		// Interfaces loaded by the bootstrap loader report a null loader, so the system loader is
		// used instead.
		if (null == cl) {
			cl = ClassLoader.getSystemClassLoader();
		}
		@SuppressWarnings("unchecked")
		final T proxy = (T) Proxy.newProxyInstance( cl, new Class[] { interfaceClass }, this );

		return proxy;
	}

	/**
	 * Implementation of the java.lang.reflect.InvocationHandler interface.
	 * All method calls on a dynamic proxy that was created by this class will be delegated to this method.
	 */
	public final Object invoke( final Object proxy, final Method method, final Object[] args ) throws Throwable {

		Object result = null;
		final CallInfo callInfo = new CallInfo( this.url, this.context, this.remoteHost, this.remotePort, method, args );
		Exception raisedException = null;

		final String methodName = method.getName();

		// Two proxies are equal when both have an AbstractProxy handler with equal URLs, even if
		// they implement different interfaces; anything else, null included, is unequal.
		if (methodName.equals( "equals" ) && (args != null) && (args.length == 1) && method.getParameterTypes()[ 0 ].equals( Object.class )) {
			final Object value = args[ 0 ];
			if ((value != null) && Proxy.isProxyClass( value.getClass() ) && (Proxy.getInvocationHandler( value ) instanceof AbstractProxy)) {
				final AbstractProxy handler = (AbstractProxy) Proxy.getInvocationHandler( value );
				return getUrl().equals( handler.getUrl() );
			}
			return Boolean.FALSE;
		} else if (methodName.equals( "hashCode" ) && ((args == null) || (args.length == 0))) {
			// Hashing the URL keeps hashCode consistent with the URL-based equals above.
			return getUrl().hashCode();
		} else if (methodName.equals( "toString" ) && ((args == null) || (args.length == 0))) {
			return "[" + getClass().getSimpleName() + " " + getUrl() + "]";
		}

		// Only remote calls reach the listeners. Only Exceptions are recorded; an Error leaves
		// raisedException null in finishCall.
		preInvoke( callInfo );
		try {
			result = doInvoke( method, args, callInfo );

		} catch (final Exception e) {
			raisedException = e;
			throw e;
		} finally {
			postInvoke( callInfo, result, raisedException );
		}

		return result;
	}

	public abstract Class< ? > getCommuncationExceptionClass();

	/**
	 * implement this in sub classes
	 */
	protected abstract Object doInvoke( final Method method, final Object[] args, final CallInfo callInfo ) throws Throwable;

	public String getUrl() {
		return this.url;
	}

	public String getRemoteHost() {
		return this.remoteHost;
	}

	/**
	 * Listener callbacks run while the list lock is held, so a slow listener delays every other
	 * call that uses the same list.
	 */
	private void preInvoke( final CallInfo callInfo ) {
		synchronized (this.callListeners) {
			for (final CallListener callListener : this.callListeners) {
				callListener.startCall( callInfo );
			}
		}
	}

	private void postInvoke( final CallInfo callInfo, final Object result, final Exception raisedException ) {
		synchronized (this.callListeners) {
			for (final CallListener callListener : this.callListeners) {
				callListener.finishCall( callInfo, result, raisedException );
			}
		}
	}

	/**
	 * Subclasses call these hooks to mark the remote wait, write and read phases of a call; each
	 * notifies the listeners in list order.
	 */
	protected final void startRemoteWaitTime( final CallInfo callInfo ) {
		synchronized (this.callListeners) {
			for (final CallListener callListener : this.callListeners) {
				callListener.startRemoteWaiting( callInfo );
			}
		}
	}

	protected final void endRemoteWaitTime( final CallInfo callInfo ) {
		synchronized (this.callListeners) {
			for (final CallListener callListener : this.callListeners) {
				callListener.finishRemoteWaiting( callInfo );
			}
		}
	}

	protected final void startWriteTime( final CallInfo callInfo ) {
		synchronized (this.callListeners) {
			for (final CallListener callListener : this.callListeners) {
				callListener.startWriteRequest( callInfo );
			}
		}
	}

	protected final void endWriteTime( final CallInfo callInfo ) {
		synchronized (this.callListeners) {
			for (final CallListener callListener : this.callListeners) {
				callListener.finishWriteRequest( callInfo );
			}
		}
	}

	protected final void startReadTime( final CallInfo callInfo ) {
		synchronized (this.callListeners) {
			for (final CallListener callListener : this.callListeners) {
				callListener.startReadResponse( callInfo );
			}
		}
	}

	protected final void endReadTime( final CallInfo callInfo ) {
		synchronized (this.callListeners) {
			for (final CallListener callListener : this.callListeners) {
				callListener.finishReadResponse( callInfo );
			}
		}
	}
}
