package com.peldato.artes.ihap.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * One HTTP request over one HttpURLConnection. The connection is null for a URL whose scheme gives
 * no HttpURLConnection; then the setters do nothing and every request or response access throws
 * IOException.
 */
public abstract class HttpMethod {
	protected final HttpURLConnection connection;
	private InputStream inputStream;

	protected HttpMethod( final HttpURLConnection connection ) {
		this.connection = connection;
	}

	private HttpURLConnection getConnection() throws IOException {
		if (this.connection == null) {
			throw new IOException( "No HTTP connection (bad URL)" );
		}
		return this.connection;
	}

	public void setRequestHeader( final String name, final String value ) {
		if (this.connection != null) {
			this.connection.setRequestProperty( name, value );
		}
	}

	/**
	 * Connect timeout in milliseconds.
	 */
	public void setTimeOut( final int millis ) {
		if (this.connection != null) {
			this.connection.setConnectTimeout( millis );
		}
	}

	public void setReadTimeOut( final int millis ) {
		if (this.connection != null) {
			this.connection.setReadTimeout( millis );
		}
	}

	/**
	 * Opens the connection and returns the stream for the request body.
	 */
	public OutputStream getOutputStream() throws IOException {
		return getConnection().getOutputStream();
	}

	/**
	 * Sends the request (if not yet done) and reads the status of the response.
	 */
	public HttpStatusCode execute() throws IOException {
		return HttpStatusCode.fromCode( getConnection().getResponseCode() );
	}

	public String getResponseMessage() throws IOException {
		return getConnection().getResponseMessage();
	}

	/**
	 * @return the value of the response header, the name matched case-insensitively, or null
	 */
	public String getResponseHeader( final String name ) throws IOException {
		return getConnection().getHeaderField( name );
	}

	/**
	 * The response body; for an error status the error stream.
	 */
	public InputStream getInputStream() throws IOException {
		if (this.inputStream == null) {
			try {
				this.inputStream = getConnection().getInputStream();
			} catch (final IOException e) {
				this.inputStream = getConnection().getErrorStream();
				if (this.inputStream == null) {
					throw e;
				}
			}
		}
		return this.inputStream;
	}

	/**
	 * Byte size of the response's status line and header lines.
	 */
	public int getHeaderSize() throws IOException {
		final String statusLine = getConnection().getHeaderField( 0 );
		int result = statusLine == null ? 0 : statusLine.length() + 2;
		for (final Map.Entry< String, List< String > > header : getConnection().getHeaderFields().entrySet()) {
			if (header.getKey() != null) {
				for (final String value : header.getValue()) {
					result += header.getKey().length() + 2 + value.length() + 2;
				}
			}
		}
		return result;
	}

	public URL getURL() {
		return this.connection == null ? null : this.connection.getURL();
	}

	/**
	 * Closes the response body so the connection can be reused; a connection whose body was never
	 * taken is closed.
	 */
	public void releaseConnection() {
		if (this.connection == null) {
			return;
		}
		if (this.inputStream != null) {
			try {
				this.inputStream.close();
			} catch (final IOException e) {
				this.connection.disconnect();
			}
		} else {
			this.connection.disconnect();
		}
	}

	/**
	 * Closes the connection, so a request blocked on it in another thread fails.
	 */
	public void markConnectionAsUnusable() {
		if (this.connection != null) {
			this.connection.disconnect();
		}
	}
}
