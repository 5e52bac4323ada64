/*
 * Maps numeric HTTP status codes to constants through a lookup table filled once when the enum
 * loads. fromCode answers SC_UNKNOWN for any code not in the table, for example 418. Each constant
 * also carries its reason phrase for getDescription. isCallRepeatable marks only the gateway and
 * unavailable codes as ones whose request may be sent again.
 */
package com.peldato.artes.ihap.http;

import java.util.HashMap;
import java.util.Map;

/**
 * The HTTP status codes a server answers with. A code not listed maps to SC_UNKNOWN.
 */
public enum HttpStatusCode {
	SC_CONTINUE( 100, "Continue" ),
	SC_SWITCHING_PROTOCOLS( 101, "Switching Protocols" ),
	SC_OK( 200, "OK" ),
	SC_CREATED( 201, "Created" ),
	SC_ACCEPTED( 202, "Accepted" ),
	SC_NON_AUTHORITATIVE_INFORMATION( 203, "Non Authoritative Information" ),
	SC_NO_CONTENT( 204, "No Content" ),
	SC_RESET_CONTENT( 205, "Reset Content" ),
	SC_PARTIAL_CONTENT( 206, "Partial Content" ),
	SC_MULTIPLE_CHOICES( 300, "Multiple Choices" ),
	SC_MOVED_PERMANENTLY( 301, "Moved Permanently" ),
	SC_MOVED_TEMPORARILY( 302, "Moved Temporarily" ),
	SC_SEE_OTHER( 303, "See Other" ),
	SC_NOT_MODIFIED( 304, "Not Modified" ),
	SC_USE_PROXY( 305, "Use Proxy" ),
	SC_TEMPORARY_REDIRECT( 307, "Temporary Redirect" ),
	SC_BAD_REQUEST( 400, "Bad Request" ),
	SC_UNAUTHORIZED( 401, "Unauthorized" ),
	SC_PAYMENT_REQUIRED( 402, "Payment Required" ),
	SC_FORBIDDEN( 403, "Forbidden" ),
	SC_NOT_FOUND( 404, "Not Found" ),
	SC_METHOD_NOT_ALLOWED( 405, "Method Not Allowed" ),
	SC_NOT_ACCEPTABLE( 406, "Not Acceptable" ),
	SC_PROXY_AUTHENTICATION_REQUIRED( 407, "Proxy Authentication Required" ),
	SC_REQUEST_TIMEOUT( 408, "Request Timeout" ),
	SC_CONFLICT( 409, "Conflict" ),
	SC_GONE( 410, "Gone" ),
	SC_LENGTH_REQUIRED( 411, "Length Required" ),
	SC_PRECONDITION_FAILED( 412, "Precondition Failed" ),
	SC_REQUEST_TOO_LONG( 413, "Request Entity Too Large" ),
	SC_REQUEST_URI_TOO_LONG( 414, "Request-URI Too Long" ),
	SC_UNSUPPORTED_MEDIA_TYPE( 415, "Unsupported Media Type" ),
	SC_INTERNAL_SERVER_ERROR( 500, "Internal Server Error" ),
	SC_NOT_IMPLEMENTED( 501, "Not Implemented" ),
	SC_BAD_GATEWAY( 502, "Bad Gateway" ),
	SC_SERVICE_UNAVAILABLE( 503, "Service Unavailable" ),
	SC_GATEWAY_TIMEOUT( 504, "Gateway Timeout" ),
	SC_HTTP_VERSION_NOT_SUPPORTED( 505, "HTTP Version Not Supported" ),
	/**
	 * Its code -1 is also put in the table, so fromCode(-1) returns this constant directly.
	 */
	SC_UNKNOWN( -1, "Unknown Status Code" );

	/**
	 * Filled in the static block below, because an enum constructor may not use this static field:
	 * the constants are created before the field is initialized.
	 */
	private static final Map< Integer, HttpStatusCode > BY_CODE = new HashMap< Integer, HttpStatusCode >();

	static {
		for (final HttpStatusCode code : values()) {
			// Every code is unique among the constants, so no entry overwrites another.
			BY_CODE.put( code.code, code );
		}
	}

	private final int code;
	private final String description;

	private HttpStatusCode( final int code, final String description ) {
		this.code = code;
		this.description = description;
	}

	public int getCode() {
		return this.code;
	}

	public String getDescription() {
		// Puts the number in front of the phrase, so SC_NOT_FOUND gives "404 Not Found".
		return this.code + " " + this.description;
	}

	/**
	 * True where the server surely did not process the request, so it may be sent again.
	 */
	public boolean isCallRepeatable() {
		// Only 502, 503 and 504 count; 500 and every other code give false, since the server may
		// have run the request.
		return this == SC_BAD_GATEWAY || this == SC_SERVICE_UNAVAILABLE || this == SC_GATEWAY_TIMEOUT;
	}

	public static HttpStatusCode fromCode( final int code ) {
		// A code missing from the table gives null, which is replaced by SC_UNKNOWN.
		final HttpStatusCode result = BY_CODE.get( code );
		return result == null ? SC_UNKNOWN : result;
	}
}
