package com.peldato.artes.ihap.http;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * HTTP POST carrying its request number in the "reqnr" header.
 */
public class PostMethod extends HttpMethod {

	public PostMethod( final HttpURLConnection connection, final long requestNr ) throws IOException {
		super( connection );
		if (connection != null) {
			connection.setRequestMethod( "POST" );
			connection.setDoOutput( true );
			// Streamed, so getOutputStream() opens the connection and drops a pooled one the server
			// has closed: a node that is down fails while the request is written.
			connection.setChunkedStreamingMode( 0 );
			connection.setRequestProperty( "reqnr", String.valueOf( requestNr ) );
		}
	}
}
