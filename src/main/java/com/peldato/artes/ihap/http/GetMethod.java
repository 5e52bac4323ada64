/*
 * Turns the connection into a GET request; a null connection is passed on unchanged and nothing is
 * set on it.
 */
package com.peldato.artes.ihap.http;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * HTTP GET without a request body.
 */
public class GetMethod extends HttpMethod {

	public GetMethod( final HttpURLConnection connection ) throws IOException {
		super( connection );
		if (connection != null) {
			connection.setRequestMethod( "GET" );
		}
	}
}
