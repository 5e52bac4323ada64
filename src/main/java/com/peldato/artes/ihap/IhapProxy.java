/*
 * Sends a proxied method call as an HTTP POST and decodes the reply. doInvoke serializes the
 * method and arguments with IhapOutputStream, gzip-compressed when a setting asks for it. It runs
 * the POST through RemoteCall, which can ping the server while waiting, maps non-OK statuses to
 * HttpException or CommunicationException, and reads the reply with IhapInputStream. Fault replies
 * turn into thrown exceptions. A success returns its value and, for methods marked AuthToken,
 * updates a bearer token held statically and so shared by all instances. Listener timing hooks
 * bracket the write, wait and read phases.
 */
package com.peldato.artes.ihap;

import com.peldato.artes.ArtesSettings;
import com.peldato.artes.ihap.http.HttpConnectionMgr;
import com.peldato.artes.ihap.http.HttpException;
import com.peldato.artes.ihap.http.HttpMethod;
import com.peldato.artes.ihap.http.HttpStatusCode;
import com.peldato.artes.ihap.serialize.ProtocolType;
import com.peldato.artes.ihas.failover.ForceFailoverException;
import com.peldato.util.logging.LogHandler;
import com.peldato.util.logging.LogLevel;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Implementation of {@link AbstractProxy} for the IHAP protocol over HTTP.
 */
class IhapProxy extends AbstractProxy {

	private static boolean debugIsSet;
	/**
	 * Read from settings once, by the first instance constructed; later instances reuse the value.
	 */
	private static boolean _debug;

	/**
	 * Static, so a token stored after one instance's call is sent with every instance's later
	 * POSTs until a reset clears it.
	 */
	private static String authorizationHeader = null;

	/**
	 * True selects the BINARY_HASH protocol and false BINARY_FIELD; the two-argument constructor
	 * passes true.
	 */
	private final boolean strictCompatibility;

	IhapProxy( final String url, final List< CallListener > callListeners ) {
		this( url, callListeners, true );
	}

	IhapProxy( final String url, final List< CallListener > callListeners, final boolean strictCompatibility ) {
		super( url, callListeners );
		this.strictCompatibility = strictCompatibility;

		// If reading the setting throws, debugIsSet is already true, so _debug stays false for
		// every later instance.
		try {
			if (!debugIsSet) {
				debugIsSet = true;
				_debug =  Boolean.parseBoolean(ArtesSettings.getProperty( "itac.artes.ihap.debug", "false" )) ;
			}
		} catch (final Exception e) {
		}
	}

	@Override
	public Class< ? > getCommuncationExceptionClass() {
		return ArtesRemoteException.class;
	}

	@Override
	public Object doInvoke( final Method method, final Object[] args, final CallInfo callInfo ) throws Throwable {

		Object result = null;

		final HttpConnectionMgr httpConnMgr = HttpConnectionMgr.getInstance();
		final HttpMethod post = httpConnMgr.createMethod( "POST", this.getUrl() );
		if ( authorizationHeader != null ) {
			post.setRequestHeader( "Authorization", authorizationHeader );
		}
		try {
			// On monitoring threads, trace lines are written only when monitoring debug is on.
			final boolean doTraceLog = ArtesSettings.isMonitoringDebugOn() || !MonitorReflectionHelper.isMonitoringThread();
			if (doTraceLog) {
				LogHandler.log( "ARTES", LogLevel.TRACE, "Start HTTP POST at: " + this.getUrl() );
			}

			// write data to remote
			IhapOutputStream stream = null;
			try {
				startWriteTime( callInfo );
				// Compression is read from settings on each call, so it can change between calls;
				// a compressed body is announced with a gzip Content-Encoding header.
				if (Boolean.parseBoolean( ArtesSettings.getProperty( "itac.artes.ihap.compressed", "false" ) )) {
					// compression is activated -> add request header line 
					post.setRequestHeader( "Content-Encoding", "gzip" );
					stream = new IhapOutputStream( new GZIPOutputStream( post.getOutputStream() ), calcRequestHeaderSize(),
							this.strictCompatibility ? ProtocolType.BINARY_HASH
									: ProtocolType.BINARY_FIELD );	 
				}else{
					stream = new IhapOutputStream( post.getOutputStream(), calcRequestHeaderSize(),
							this.strictCompatibility ? ProtocolType.BINARY_HASH
									: ProtocolType.BINARY_FIELD );
				}
				
				stream.setDebug( _debug );
				// The body is flushed and closed before the POST is executed further down.
				stream.call( method, args );
				stream.flush();
				stream.close();
			} catch (final IOException ioe) {
				// A write failure surfaces as ForceFailoverException, not as an IOException.
				throw new ForceFailoverException( "Error during write operation", ioe );
			} finally {
				if (stream != null) {
					// Sent bytes are recorded even when writing stopped partway.
					callInfo.setSentBytes( stream.getByteCounter() );
				}
				endWriteTime( callInfo );
			}
			if (doTraceLog) {
				LogHandler.log( "ARTES", LogLevel.TRACE, "HTTP POST submitted." );
			}

			// read reply from remote
			startRemoteWaitTime( callInfo );
			// If execute throws, endRemoteWaitTime is skipped here and runs only in the finally
			// block.
			final RemoteCall remoteCall = new RemoteCall( post );
			final HttpStatusCode code = remoteCall.execute();
			endRemoteWaitTime( callInfo );

			if (doTraceLog) {
				LogHandler.log( "ARTES", LogLevel.TRACE, "HTTP POST status code: " + code.name());
			}

			if (!code.equals( HttpStatusCode.SC_OK )) {
				// Repeatable codes and WebSEAL-intercepted 500 replies raise HttpException
				// carrying the code; every other non-OK status becomes CommunicationException with
				// the response message.
				if (code.isCallRepeatable()) {
					throw new HttpException( post.getResponseMessage(), code );
				} else if (forceWebSEALFailover( code, post )) {
					// WebSEAL intercepted the call - this cannot be retried, but the request 
					// also was not processed by the real server. We can continue with failover
					throw new HttpException( post.getResponseMessage() + " (WebSEAL detected)", code );
				}
				throw new CommunicationException( post.getResponseMessage() );
			}

			startReadTime( callInfo );
			IhapInputStream iis;
			GZIPInputStream gzipReply = null;
			final String encoding = post.getResponseHeader( "Content-Encoding" );
			
			// The encoding name is compared ignoring case, so gzip and GZIP both select
			// decompression.
			if ( encoding != null && "GZIP".equalsIgnoreCase( encoding  )) {
				gzipReply = new GZIPInputStream( new BufferedInputStream( post.getInputStream() ), 500 );
				iis = new IhapInputStream( gzipReply, post.getHeaderSize() );						
				
			}else {
				iis = new IhapInputStream( new BufferedInputStream( post.getInputStream(), 500 ), post.getHeaderSize() );
			}
			
			iis.setDebug( _debug );
			final IhapReply reply = iis.readReply();
			if (gzipReply != null) {
				// Frees the inflater now instead of at garbage collection.
				gzipReply.close();
			}
			endReadTime( callInfo );

			if (doTraceLog) {
				LogHandler.log( "ARTES", LogLevel.TRACE, "HTTP POST complete. Reply received." );
			}

			callInfo.setReceivedBytes( iis.getByteCounter() );

			// Any reply that is not a success is cast to IhapFaultReply.
			if (!(reply instanceof IhapSuccessReply)) {
				final IhapFaultReply fault = (IhapFaultReply) reply;
				// NoSuchMethodException faults rethrow their exception cast to
				// ArtesRemoteException, and ProtocolException faults become IhapProtocolException.
				// Other faults throw ArtesRemoteException when no exception came back, and wrap a
				// remote CommunicationException or IhapProtocolException in ArtesRemoteException.
				// Any other exception is rethrown as it is.
				switch (fault.getFaultCode()) {
					case NoSuchMethodException:
						throw (ArtesRemoteException) fault.getException();
					case ProtocolException:
						throw new IhapProtocolException( fault.getMessage(), fault.getException() );
					default:
						if (fault.getException() == null) {
							throw new ArtesRemoteException( fault.getMessage() );
						} else if ((fault.getException() instanceof CommunicationException) || (fault.getException() instanceof IhapProtocolException)) {
							throw new ArtesRemoteException( fault.getMessage(), fault.getException() );
						}
						throw fault.getException();
				}
			}

			result = ((IhapSuccessReply) reply).getReturnValue();
			// The token is updated only after a successful reply.
			setAuthorizationHeader(method, result);
		} catch (final IOException e) {
			// IOExceptions from executing the POST, the WebSEAL check or reading the reply become
			// CommunicationException.
			throw new CommunicationException( e );
		} finally {
			// On normal paths these run again after the calls above, so listeners can get a finish
			// event twice, or one without a start when an early step failed.
			endWriteTime( callInfo );
			endReadTime( callInfo );
			endRemoteWaitTime( callInfo );

			// The connection is released on every path, thrown faults included.
			post.releaseConnection();
		}
		return result;
	}

	/**
	 * A method marked AuthToken with reset true clears the header. Otherwise a non-null result is
	 * searched, and a token found there is stored as Bearer plus the token; a null result leaves
	 * the header unchanged.
	 */
	private void setAuthorizationHeader( Method method, Object resultValue ) {
		if ( method.isAnnotationPresent( AuthToken.class ) ) {
			if ( method.getAnnotation( AuthToken.class ).reset() ) {
				authorizationHeader = null;
				LogHandler.log( "ARTES", LogLevel.INFO, "Authorization header reset." );	
			} else if ( resultValue != null ) {
				try {
					String authToken = findAuthToken( resultValue, resultValue.getClass() );
					if ( authToken != null ) {
						authorizationHeader = "Bearer " + authToken;
						LogHandler.log( "ARTES", LogLevel.INFO, "Authorization header set." );
					} else {
						LogHandler.log( "ARTES", LogLevel.WARN, "No authorization token found in result of annotated method " + method.getName() );
					}
				} catch ( IllegalAccessException iae ) {
					LogHandler.log( "ARTES", LogLevel.ERROR, "Error during search of authorization token in result of annotated method " + method.getName(), iae );
				}
			}
		}
	}

	private String findAuthToken( Object obj, Class clazz ) throws IllegalAccessException {
		if ( obj != null && clazz != null ) {
			Field[] fields = clazz.getDeclaredFields();
			for ( Field field : fields ) {
				if ( field.isAnnotationPresent( AuthToken.class ) ) {
					// Access is opened only for the read and closed again right after it.
					field.setAccessible( true );
					Object fieldValue = field.get( obj );
					field.setAccessible( false );
					if ( fieldValue != null ) {
						if ( fieldValue instanceof String ) {
							return (String)fieldValue;
						} else {
							return findAuthToken( fieldValue, fieldValue.getClass() );
						}
					} else {
						return null;
					}
				}
			}
			for ( Field field : fields ) {
				if ( !field.getType().isPrimitive() ) {
					field.setAccessible( true );
					Object fieldValue = field.get( obj );
					field.setAccessible( false );
					if ( fieldValue != null ) {
						Class fieldType = fieldValue.getClass();
						if ( fieldType.isAnnotationPresent( AuthToken.class ) ) {
							String fieldToken =  findAuthToken( fieldValue, fieldValue.getClass() );
							if ( fieldToken != null ) {
								return fieldToken;
							}
						}
					}
				}
			}
			return findAuthToken( obj, clazz.getSuperclass() );
		}
		return null;
	}

	private int calcRequestHeaderSize() {
		// Estimated request header length: the fixed template's character count plus the URL
		// length, so a 30-character URL adds 30.
		int result = "POST /1.1  reqnr:   User-Agent: Java/1.x.x_uu  Host:   Accept: text/html, image/gif, image/jpeg, *; q=.2, */*; q= 2  Connection: keep-alive  Content-type: application/x-www-form-urlencoded  Content-Length:      ".length();
		result += this.getUrl().length();
		return result;
	}

	/**
	 * returns true, when the call shall be repeated against another URL, because it was
	 * obviously traffic from WebSEAL. In that case we are stuck with an HTTP Error
	 * Code 500
	 */
	private boolean forceWebSEALFailover( final HttpStatusCode code, final HttpMethod post ) throws IOException {
		// Only a 500 status is checked. A Server header containing webseal in any case decides
		// first. Otherwise the whole response body is read, each byte taken as one char, and
		// searched for the same word.
		boolean result = false;

		// check if WebSEAL intercepted an ITAC protocol response
		if (code.equals( HttpStatusCode.SC_INTERNAL_SERVER_ERROR )) {
			// try to find WebSEAL header
			final String serverHeader = post.getResponseHeader( "server" );
			result = (serverHeader != null) && (serverHeader.toLowerCase().indexOf( "webseal" ) >= 0);
			if (!result) {
				// try to find WebSEAL in returned HTML text
				final StringBuilder htmlResponse = new StringBuilder();
				int b;
				final BufferedInputStream bis = new BufferedInputStream( post.getInputStream(), 500 );
				while ((b = bis.read()) != -1) {
					htmlResponse.append( (char) b );
				}
				result = htmlResponse.toString().toLowerCase().indexOf( "webseal" ) >= 0;
			}
		}

		return result;
	}

	/**
	 * Thread used to execute an HTTP POST request and check alive status of HTTP server
	 * in parallel
	 */
	private static class RemoteCall extends Thread {
		/**
		 * Runs post.execute on its own thread while the calling thread waits on SYNC in
		 * readTimeOut slices and pings the server after each slice that ends unfinished.
		 */
		private final Object SYNC = new Object();
		private boolean isFinished = false;
		private final HttpMethod post;
		private final String url;
		private HttpStatusCode result = null;
		private IOException exceptionResult = null;
		private long readTimeOut;

		private RemoteCall( final HttpMethod post ) {
			this.post = post;
			this.url = post.getURL().toString();
			// Timeout in milliseconds: a connection timeout of 30 with 1000 millis per second
			// gives 30000 ms per wait.
			this.readTimeOut = ArtesSettings.getConnectionTimeOut() * ArtesSettings.getMillisPerSecond();
		}

		@Override
		public void run() {
			try {
				this.result = this.post.execute();
			} catch (final IOException ioe) {
				this.exceptionResult = ioe;
			}

			synchronized (this.SYNC) {
				// Setting the flag under SYNC and notifying wakes a waiting caller before its
				// timeout expires.
				this.isFinished = true;
				this.SYNC.notify();
			}
		}

		private HttpStatusCode execute() throws IOException {
			// The alive check runs only when enabled, and on monitoring threads only if monitoring
			// alive checks are on as well.
			if (ArtesSettings.isAliveCheckOn() && (!MonitorReflectionHelper.isMonitoringThread() || ArtesSettings.isMonitoringAliveCheckOn())) {
				this.start();

				final String pingUrl = this.url + "?type=ping";
				while (true) {
					synchronized (this.SYNC) {
						// isFinished is tested under the lock before each wait, so a finish that
						// happened earlier is not missed.
						if (this.isFinished) {
							break;
						}

						try {
							// An interrupt is ignored and the loop goes on; an early return from
							// wait leads only to a recheck or an extra ping.
							this.SYNC.wait( this.readTimeOut );
						} catch (final InterruptedException e) {
						}

						if (!this.isFinished) {
							try {
								final HttpMethod httpGet = HttpConnectionMgr.getInstance().createMethod( "GET", pingUrl );
								try {
									httpGet.setReadTimeOut( (int) this.readTimeOut );
									// A ping that returns, whatever its status, counts as alive,
									// and the loop waits another slice.
									httpGet.execute();
								} finally {
									httpGet.releaseConnection();
								}
								LogHandler.log( "ARTES", LogLevel.TRACE, "HTTP ALIVE check at " + this.url + " successful" );
							} catch (final IOException ioe) {
								LogHandler.log( "ARTES", LogLevel.WARN, "HTTP ALIVE check at " + this.url + " failed: ", ioe );
								// The worker thread is not stopped here; waiting ends, and the
								// outcome below depends on what the worker has set by then.
								this.post.markConnectionAsUnusable();
								break;
							}
						}
					}
				}

				// two possibilities:
				// - a result was found
				// - alive check continuously failed and the HTTP POST was cancelled
				if (this.result != null) {
					return this.result;
				} else if (this.exceptionResult != null) {
					throw this.exceptionResult;
				} else {
					throw new IOException( "HTTP POST cancelled because of failing alive check" );
				}
			} else {
				// Without the alive check the POST runs on the calling thread and no thread is
				// started.
				return this.post.execute();
			}
		}
	}
}
