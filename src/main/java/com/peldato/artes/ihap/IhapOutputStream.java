/*
 * Encodes a method call onto the given stream in the protocol type fixed at construction: the
 * method name, the count and names of its parameter types, then one value per parameter. Each call
 * starts a new IhapObjectWriter, so getByteCounter covers the header size plus the last call only.
 * flush and close push that writer first, then the underlying stream.
 */
package com.peldato.artes.ihap;

import com.peldato.artes.ihap.serialize.IhapObjectWriter;
import com.peldato.artes.ihap.serialize.ProtocolType;
import com.peldato.util.logging.LogHandler;
import com.peldato.util.logging.LogLevel;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * Writes one IHAP call: protocol type, method name, parameter type names, arguments.
 */
public class IhapOutputStream {
	private final OutputStream out;
	private final int headerSize;
	private final ProtocolType protocolType;
	private IhapObjectWriter writer;
	private boolean debug;

	public IhapOutputStream( final OutputStream out, final int headerSize, final ProtocolType protocolType ) {
		this.out = out;
		this.headerSize = headerSize;
		this.protocolType = protocolType;
	}

	public void setDebug( final boolean debug ) {
		this.debug = debug;
	}

	public void call( final Method method, final Object[] args ) throws IOException {
		this.writer = new IhapObjectWriter( this.out, this.protocolType );
		// The parameter types written are the declared ones of the method, not the runtime classes
		// of the arguments.
		final Class< ? >[] types = method.getParameterTypes();
		this.writer.writeString( method.getName() );
		this.writer.writeInt( types.length );
		for (final Class< ? > type : types) {
			this.writer.writeString( type.getName() );
		}
		// Loops over the declared count, so args needs at least types.length entries; a shorter
		// array throws ArrayIndexOutOfBoundsException, while a method with no parameters never
		// touches args.
		for (int i = 0; i < types.length; i++) {
			this.writer.writeValue( args[ i ] );
		}
		this.writer.flush();
		if (this.debug) {
			LogHandler.log( "ARTES", LogLevel.DEBUG, "IHAP " + this.protocolType + " call written: " + method.getName() + Arrays.toString( types )
					+ " with " + Arrays.deepToString( args ) + ", " + getByteCounter() + " bytes" );
		}
	}

	public void flush() throws IOException {
		// Before any call there is no writer, and only the raw stream is flushed.
		if (this.writer != null) {
			this.writer.flush();
		}
		this.out.flush();
	}

	public void close() throws IOException {
		// Flushes first so buffered call bytes reach the stream before it is closed.
		flush();
		this.out.close();
	}

	/**
	 * Header size given to the constructor plus the body bytes written.
	 */
	public int getByteCounter() {
		return this.headerSize + (this.writer == null ? 0 : this.writer.getByteCount());
	}
}
