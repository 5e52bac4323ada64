/*
 * Encodes the values of one IHAP stream for IhapObjectReader: the constructor writes the protocol
 * type byte and then sets up either a Java ObjectOutputStream or a buffered DataOutputStream over
 * a byte-counting wrapper. For BINARY_FIELD, writeValue goes to writeField, which picks an
 * encoding by the value's class and recurses into elements, map entries, array items and object
 * fields. For each stream, a name table shortens repeated class and field names, and an identity
 * map turns repeated application objects into back-references. The reader uses the tag constants,
 * PRIMITIVES, indexOf and fields, so both sides rely on one shared table of encodings.
 */
package com.peldato.artes.ihap.serialize;

import com.peldato.artes.ihap.util.StringCopyManager;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Writes the values of one IHAP stream. The first byte is the protocol type. BINARY_HASH writes
 * everything after it with one ObjectOutputStream. BINARY_FIELD writes each value as a tag byte
 * and its data: JDK values in a plain encoding of their own, application objects as class name,
 * field count and (field name, value) pairs. Class and field names go out once as text and
 * afterwards as their number in the stream's StringCopyManager.
 */
public class IhapObjectWriter {

	/**
	 * Tag values read back by IhapObjectReader; BOOLEAN plus the eight primitive indexes take 2 to
	 * 9, so the next free tag is 10.
	 */
	static final int NULL = 0;
	static final int STRING = 1;
	/** Boxes and primitives: BOOLEAN + index in {@link #PRIMITIVES}. */
	static final int BOOLEAN = 2;
	static final int DATE = 10;
	static final int BIG_DECIMAL = 11;
	static final int BIG_INTEGER = 12;
	static final int ENUM = 13;
	static final int ARRAY = 14;
	static final int COLLECTION = 15;
	static final int MAP = 16;
	/** Java serialization of one value: Throwables and other Serializable java.* classes. */
	static final int SERIAL = 17;
	static final int OBJECT = 18;
	/** An application object written before in the same stream, as its number. */
	static final int REF = 19;

	/**
	 * The index order is shared with BOXES, writePrimitive and the reader's readPrimitive, and all
	 * of them must stay aligned.
	 */
	static final Class< ? >[] PRIMITIVES = { boolean.class, byte.class, short.class, char.class, int.class, long.class, float.class, double.class };
	private static final Class< ? >[] BOXES = { Boolean.class, Byte.class, Short.class, Character.class, Integer.class, Long.class, Float.class, Double.class };

	/**
	 * Field maps per class, shared by all writers and by IhapObjectReader through fields().
	 */
	private static final Map< Class< ? >, Map< String, Field > > FIELDS = new ConcurrentHashMap< Class< ? >, Map< String, Field > >();

	private final Counter counter;
	private final DataOutputStream data;
	private final ObjectOutputStream objects;
	private final DataOutput out;
	/**
	 * Per-stream numbering of class, enum and field names.
	 */
	private final StringCopyManager names = new StringCopyManager();
	/**
	 * Keyed by identity, so objects that are equal but distinct are written separately; the value
	 * is the order in which each object was first written.
	 */
	private final Map< Object, Integer > handles = new IdentityHashMap< Object, Integer >();

	public IhapObjectWriter( final OutputStream os, final ProtocolType type ) throws IOException {
		this.counter = new Counter( os );
		// Written straight to the counter before any other stream exists, so the reader can read
		// it before choosing its decoder.
		this.counter.write( type.ordinal() );
		if (type == ProtocolType.BINARY_HASH) {
			this.data = null;
			// The ObjectOutputStream constructor writes its stream header at once.
			this.objects = new ObjectOutputStream( this.counter );
			this.out = this.objects;
		} else {
			// Buffered, so bytes reach the counter only when the buffer fills or flush is called.
			this.data = new DataOutputStream( new BufferedOutputStream( this.counter ) );
			this.objects = null;
			this.out = this.data;
		}
	}

	public void writeByte( final int b ) throws IOException {
		this.out.writeByte( b );
	}

	public void writeInt( final int i ) throws IOException {
		this.out.writeInt( i );
	}

	/**
	 * Writes a short non-null text such as a method or type name.
	 */
	public void writeString( final String s ) throws IOException {
		// writeUTF fails with UTFDataFormatException for text longer than 65535 encoded bytes.
		this.out.writeUTF( s );
	}

	public void writeValue( final Object value ) throws IOException {
		if (this.objects != null) {
			this.objects.writeObject( value );
		} else {
			writeField( value );
		}
	}

	/**
	 * Both DataOutputStream and ObjectOutputStream are OutputStreams, so the cast holds; flushing
	 * pushes buffered bytes through the counter, which is needed before the count is read or
	 * before the other side can see the data.
	 */
	public void flush() throws IOException {
		((OutputStream) this.out).flush();
	}

	/**
	 * Bytes written to the underlying stream so far (complete after flush).
	 */
	public int getByteCount() {
		return this.counter.count;
	}

	private void writeField( final Object value ) throws IOException {
		if (value == null) {
			this.data.writeByte( NULL );
			return;
		}
		// The branches below are checked in order, and that order decides the encoding: an
		// ArrayList is Serializable and in java.*, but the Collection branch comes first, so it is
		// written element by element; a java.sql.Timestamp is not exactly Date, so it falls
		// through to SERIAL.
		final Class< ? > cls = value.getClass();
		// BOXES holds exact classes, so only the eight box types match.
		final int box = indexOf( BOXES, cls );
		if (value instanceof String) {
			this.data.writeByte( STRING );
			writeText( (String) value );
		} else if (box >= 0) {
			this.data.writeByte( BOOLEAN + box );
			writePrimitive( box, value );
		} else if (cls == Date.class) {
			this.data.writeByte( DATE );
			this.data.writeLong( ((Date) value).getTime() );
		} else if (cls == BigDecimal.class || cls == BigInteger.class) {
			this.data.writeByte( cls == BigDecimal.class ? BIG_DECIMAL : BIG_INTEGER );
			writeText( value.toString() );
		} else if (value instanceof Enum) {
			this.data.writeByte( ENUM );
			// getDeclaringClass is used rather than getClass because a constant with its own body
			// is an anonymous subclass, and the reader needs the enum type for Enum.valueOf.
			writeName( ((Enum< ? >) value).getDeclaringClass().getName() );
			writeName( ((Enum< ? >) value).name() );
		} else if (cls.isArray()) {
			writeArray( value, cls );
		} else if (value instanceof Collection) {
			this.data.writeByte( COLLECTION );
			writeName( cls.getName() );
			// The reader adds exactly this many elements.
			this.data.writeInt( ((Collection< ? >) value).size() );
			for (final Object element : (Collection< ? >) value) {
				writeField( element );
			}
		} else if (value instanceof Map) {
			this.data.writeByte( MAP );
			writeName( cls.getName() );
			this.data.writeInt( ((Map< ?, ? >) value).size() );
			for (final Map.Entry< ?, ? > entry : ((Map< ?, ? >) value).entrySet()) {
				writeField( entry.getKey() );
				writeField( entry.getValue() );
			}
		} else if (value instanceof Throwable || (value instanceof Serializable && (cls.getName().startsWith( "java." ) || cls.getName().startsWith( "javax." )))) {
			// The value is serialized into a buffer first because its length must go out before
			// its bytes; each SERIAL value is a complete serialization stream with its own header.
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			final ObjectOutputStream oos = new ObjectOutputStream( bytes );
			oos.writeObject( value );
			oos.close();
			this.data.writeByte( SERIAL );
			this.data.writeInt( bytes.size() );
			bytes.writeTo( this.data );
		} else {
			writeObject( value, cls );
		}
	}

	private void writeArray( final Object array, final Class< ? > cls ) throws IOException {
		this.data.writeByte( ARRAY );
		// The array's class name, such as "[I", lets the reader recover the component type.
		writeName( cls.getName() );
		final int length = Array.getLength( array );
		this.data.writeInt( length );
		// Primitive elements go out without tags: new int[]{ 1, 2 } is tag 14, the name, length 2
		// and eight bytes of ints.
		final int primitive = indexOf( PRIMITIVES, cls.getComponentType() );
		if (array instanceof byte[]) {
			this.data.write( (byte[]) array );
		} else {
			for (int i = 0; i < length; i++) {
				if (primitive >= 0) {
					writePrimitive( primitive, Array.get( array, i ) );
				} else {
					writeField( Array.get( array, i ) );
				}
			}
		}
	}

	private void writeObject( final Object value, final Class< ? > cls ) throws IOException {
		// Only values that reach writeObject are tracked, not strings, collections, maps or
		// arrays; a repeat goes out as REF with its first number, so shared references and cycles
		// keep their shape.
		final Integer handle = this.handles.get( value );
		if (handle != null) {
			this.data.writeByte( REF );
			this.data.writeInt( handle );
			return;
		}
		// Registered before the fields are written, so a field that leads back to this value
		// writes a REF instead of recursing without end; numbers run 0, 1, 2 in first-write order,
		// matching the reader's list.
		this.handles.put( value, this.handles.size() );
		this.data.writeByte( OBJECT );
		writeName( cls.getName() );
		final Map< String, Field > fields = fields( cls );
		// Every field in the map is written, null ones as NULL; the reader matches fields by name,
		// so their order doesn't matter.
		this.data.writeInt( fields.size() );
		for (final Field field : fields.values()) {
			writeName( field.getName() );
			try {
				writeField( field.get( value ) );
			} catch (final IllegalAccessException e) {
				throw new IOException( "Unable to read field " + field, e );
			}
		}
	}

	private void writePrimitive( final int index, final Object value ) throws IOException {
		// Both callers pass the box of the type at this index, since Array.get on a primitive
		// array returns boxes.
		switch (index) {
			case 0:
				this.data.writeBoolean( (Boolean) value );
				break;
			case 1:
				this.data.writeByte( (Byte) value );
				break;
			case 2:
				this.data.writeShort( (Short) value );
				break;
			case 3:
				this.data.writeChar( (Character) value );
				break;
			case 4:
				this.data.writeInt( (Integer) value );
				break;
			case 5:
				this.data.writeLong( (Long) value );
				break;
			case 6:
				this.data.writeFloat( (Float) value );
				break;
			default:
				this.data.writeDouble( (Double) value );
		}
	}

	private void writeText( final String s ) throws IOException {
		// UTF-8 bytes after a four-byte length, rather than writeUTF, so strings longer than 65535
		// encoded bytes can be written.
		final byte[] bytes = s.getBytes( StandardCharsets.UTF_8 );
		this.data.writeInt( bytes.length );
		this.data.write( bytes );
	}

	/**
	 * A new name goes out as -1 and its text, a known one as its number.
	 */
	private void writeName( final String name ) throws IOException {
		// put returns the StringCopyManager.NULL marker for a name it hasn't seen, and only then
		// does the text follow.
		final int id = this.names.put( name );
		this.data.writeInt( id );
		if (id == StringCopyManager.NULL) {
			this.data.writeUTF( name );
		}
	}

	static int indexOf( final Class< ? >[] classes, final Class< ? > cls ) {
		for (int i = 0; i < classes.length; i++) {
			// Compared with ==, so only the exact class matches.
			if (classes[ i ] == cls) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The non-static, non-transient fields of the class and its superclasses by name; a subclass
	 * field hides a superclass field of the same name.
	 */
	static Map< String, Field > fields( final Class< ? > cls ) throws NotSerializableException {
		Map< String, Field > result = FIELDS.get( cls );
		if (result == null) {
			result = new LinkedHashMap< String, Field >();
			// Walks from cls up to, but not including, Object, subclass first, so the containsKey
			// check lets a subclass field hide a superclass field of the same name.
			for (Class< ? > c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
				for (final Field field : c.getDeclaredFields()) {
					final int mod = field.getModifiers();
					if (!Modifier.isStatic( mod ) && !Modifier.isTransient( mod ) && !result.containsKey( field.getName() )) {
						try {
							// setAccessible can throw a runtime exception, for example for
							// module-protected JDK classes, and that is reported as
							// NotSerializableException.
							field.setAccessible( true );
						} catch (final RuntimeException e) {
							throw new NotSerializableException( cls.getName() + ": field " + field.getName() + " not accessible" );
						}
						result.put( field.getName(), field );
					}
				}
			}
			// Cached, so the reflection runs once per class.
			FIELDS.put( cls, result );
		}
		return result;
	}

	/**
	 * Counts the bytes passed to the target: one for each single write and len for each bulk
	 * write; FilterOutputStream's write(byte[]) goes through the bulk method, so those bytes are
	 * counted once.
	 */
	private static final class Counter extends FilterOutputStream {
		private int count;

		Counter( final OutputStream out ) {
			super( out );
		}

		@Override
		public void write( final int b ) throws IOException {
			this.out.write( b );
			this.count++;
		}

		@Override
		public void write( final byte[] b, final int off, final int len ) throws IOException {
			this.out.write( b, off, len );
			this.count += len;
		}
	}
}
