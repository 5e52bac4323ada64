/*
 * Decodes one reply from the given stream into an IhapSuccessReply or an IhapFaultReply. Unknown
 * reply kinds, unknown fault codes and non-Throwable exceptions are rejected with
 * StreamCorruptedException. Each readReply opens a fresh IhapObjectReader, so getByteCounter
 * reports the header size fixed at construction plus the bytes of the latest reply only.
 */
package com.peldato.artes.ihap;

import com.peldato.artes.ihap.serialize.IhapObjectReader;
import com.peldato.util.logging.LogHandler;
import com.peldato.util.logging.LogLevel;

import java.io.IOException;
import java.io.InputStream;
import java.io.StreamCorruptedException;

/**
 * Reads one IHAP reply: protocol type, then success and return value, or fault, fault code,
 * message and exception.
 */
public class IhapInputStream {
	private final InputStream in;
	private final int headerSize;
	private IhapObjectReader reader;
	private boolean debug;

	public IhapInputStream( final InputStream in, final int headerSize ) {
		this.in = in;
		this.headerSize = headerSize;
	}

	public void setDebug( final boolean debug ) {
		this.debug = debug;
	}

	public IhapReply readReply() throws IOException {
		// A new reader per reply restarts the byte count; before the first reply, getByteCounter
		// returns just headerSize.
		this.reader = new IhapObjectReader( this.in );
		final int kind = this.reader.readByte();
		final IhapReply reply;
		if (kind == IhapReply.SUCCESS) {
			final Object value = this.reader.readValue();
			reply = new IhapSuccessReply( value );
			if (this.debug) {
				LogHandler.log( "ARTES", LogLevel.DEBUG, "IHAP reply read: success " + value + ", " + getByteCounter() + " bytes" );
			}
		} else if (kind == IhapReply.FAULT) {
			final int code = this.reader.readByte();
			// The byte is a FaultCode ordinal; with three codes only 0 to 2 pass, so for example 3
			// throws.
			if (code < 0 || code >= IhapFaultReply.FaultCode.values().length) {
				throw new StreamCorruptedException( "Unknown IHAP fault code " + code );
			}
			final Object message = this.reader.readValue();
			final Object exception = this.reader.readValue();
			// A null exception passes through as null; any other non-Throwable value is treated as
			// a corrupt stream.
			if (exception != null && !(exception instanceof Throwable)) {
				throw new StreamCorruptedException( "IHAP fault without exception: " + exception );
			}
			// The message is turned into text with toString, keeping null as null.
			reply = new IhapFaultReply( IhapFaultReply.FaultCode.values()[ code ], message == null ? null : message.toString(), (Throwable) exception );
			if (this.debug) {
				LogHandler.log( "ARTES", LogLevel.DEBUG, "IHAP reply read: fault " + IhapFaultReply.FaultCode.values()[ code ] + " " + message + ", " + exception + ", "
						+ getByteCounter() + " bytes" );
			}
		} else {
			throw new StreamCorruptedException( "Unknown IHAP reply kind " + kind );
		}
		return reply;
	}

	/**
	 * Header size given to the constructor plus the body bytes read.
	 */
	public int getByteCounter() {
		return this.headerSize + (this.reader == null ? 0 : this.reader.getByteCount());
	}
}
