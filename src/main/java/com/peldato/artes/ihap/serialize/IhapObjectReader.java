/*
 * Decodes one IHAP stream: the constructor reads the protocol type byte and sets up either a Java
 * ObjectInputStream (BINARY_HASH) or a DataInputStream (BINARY_FIELD) over a byte-counting
 * wrapper. For BINARY_FIELD, readValue goes to readField, which reads a tag byte and hands off to
 * helpers for text, enums, arrays, collections, maps, embedded Java serialization, application
 * objects and back-references, recursing for nested values. Two per-stream lists grow as the
 * stream is read, one of class and field names and one of created application objects. Later
 * numbers index into these lists, so values must be read in exactly the order they were written.
 */
package com.peldato.artes.ihap.serialize;

import com.peldato.artes.ihap.util.StringCopyManager;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.StreamCorruptedException;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reads the values of one IHAP stream written by {@link IhapObjectWriter}. Classes are resolved
 * with the thread's context class loader, falling back to this class's loader. BINARY_FIELD
 * objects are created without calling a constructor of their class; fields the class doesn't have
 * are skipped, fields the stream doesn't carry keep their defaults.
 */
public class IhapObjectReader {

	/**
	 * Serialization constructors per class, shared by every reader and filled the first time
	 * newInstance meets a class.
	 */
	private static final Map< Class< ? >, Constructor< ? > > CONSTRUCTORS = new ConcurrentHashMap< Class< ? >, Constructor< ? > >();

	/**
	 * Every byte reaches the decoders through this counter, including the protocol type byte read
	 * in the constructor.
	 */
	private final Counter counter;
	private final ProtocolType type;
	/**
	 * The protocol type sets exactly one of data and objects; in points at whichever is set, so
	 * the plain read methods work for both types.
	 */
	private final DataInputStream data;
	private final ObjectInputStream objects;
	private final DataInput in;
	/**
	 * Names in the order their text first arrived; a later reference to a name is its index here.
	 */
	private final List< String > names = new ArrayList< String >();
	/**
	 * Objects built by readObject in creation order; a REF tag carries an index into this list.
	 */
	private final List< Object > handles = new ArrayList< Object >();

	public IhapObjectReader( final InputStream is ) throws IOException {
		this.counter = new Counter( is );
		// An empty stream gives -1 here and an unknown byte gives a number past the enum, and both
		// are rejected; byte 1, for example, selects BINARY_FIELD.
		final int t = this.counter.read();
		if (t < 0 || t >= ProtocolType.values().length) {
			throw new StreamCorruptedException( "Unknown IHAP protocol type " + t );
		}
		this.type = ProtocolType.values()[ t ];
		if (this.type == ProtocolType.BINARY_HASH) {
			this.data = null;
			// The ObjectInputStream constructor reads its stream header at once, so this blocks
			// until the writer's header has arrived.
			this.objects = new ContextObjectInputStream( this.counter );
			this.in = this.objects;
		} else {
			this.data = new DataInputStream( this.counter );
			this.objects = null;
			this.in = this.data;
		}
	}

	public ProtocolType getProtocolType() {
		return this.type;
	}

	public int readByte() throws IOException {
		// The byte comes back sign-extended, in the range -128 to 127.
		return this.in.readByte();
	}

	public int readInt() throws IOException {
		return this.in.readInt();
	}

	public String readString() throws IOException {
		// Modified UTF-8 with a two-byte length, matching writeString on the writer.
		return this.in.readUTF();
	}

	public Object readValue() throws IOException {
		try {
			return this.objects != null ? this.objects.readObject() : readField();
		} catch (final ClassNotFoundException e) {
			// Either decoder's ClassNotFoundException surfaces as InvalidClassException, so
			// callers only deal with IOException.
			throw new InvalidClassException( e.getMessage(), "class not found" );
		}
	}

	/**
	 * Bytes read from the underlying stream so far.
	 */
	public int getByteCount() {
		return this.counter.count;
	}

	private Object readField() throws IOException, ClassNotFoundException {
		// The tag is one signed byte whose values are the constants of IhapObjectWriter, so the
		// two classes must change together.
		final int tag = this.data.readByte();
		switch (tag) {
			case IhapObjectWriter.NULL:
				return null;
			case IhapObjectWriter.STRING:
				return readText();
			case IhapObjectWriter.DATE:
				return new Date( this.data.readLong() );
			case IhapObjectWriter.BIG_DECIMAL:
				return new BigDecimal( readText() );
			case IhapObjectWriter.BIG_INTEGER:
				return new BigInteger( readText() );
			case IhapObjectWriter.ENUM:
				// The enum's class name comes first, then the constant name, both through the name
				// table.
				return readEnum( classFor( readName() ), readName() );
			case IhapObjectWriter.ARRAY:
				// The name is the array's own class name, such as "[I" or "[Ljava.lang.String;",
				// and the element type is taken from it.
				return readArray( classFor( readName() ).getComponentType() );
			case IhapObjectWriter.COLLECTION: {
				final Collection< Object > collection = newCollection( readName() );
				// The count comes first, and each element is a tagged value of its own, added in
				// stream order.
				for (int i = this.data.readInt(); i > 0; i--) {
					collection.add( readField() );
				}
				return collection;
			}
			case IhapObjectWriter.MAP: {
				final Map< Object, Object > map = newMap( readName() );
				for (int i = this.data.readInt(); i > 0; i--) {
					// Key and value alternate for each entry, each read as a tagged value.
					map.put( readField(), readField() );
				}
				return map;
			}
			case IhapObjectWriter.SERIAL: {
				// A length-prefixed block holding a complete Java serialization stream, decoded by
				// a fresh stream that resolves classes the same way as the outer one.
				final byte[] bytes = new byte[ this.data.readInt() ];
				this.data.readFully( bytes );
				return new ContextObjectInputStream( new ByteArrayInputStream( bytes ) ).readObject();
			}
			case IhapObjectWriter.OBJECT:
				return readObject( classFor( readName() ) );
			case IhapObjectWriter.REF: {
				// The number must name an object already created in this stream; readObject
				// registers an object before reading its fields, so a field can refer back to an
				// object that is still being filled.
				final int handle = this.data.readInt();
				if (handle < 0 || handle >= this.handles.size()) {
					throw new StreamCorruptedException( "Unknown object reference " + handle );
				}
				return this.handles.get( handle );
			}
			default:
				// Tags from BOOLEAN up to BOOLEAN plus eight, that is 2 to 9, are boxed
				// primitives: tag 6, for example, is index 4 and is read as an int.
				if (tag >= IhapObjectWriter.BOOLEAN && tag < IhapObjectWriter.BOOLEAN + IhapObjectWriter.PRIMITIVES.length) {
					return readPrimitive( tag - IhapObjectWriter.BOOLEAN );
				}
				throw new StreamCorruptedException( "Unknown value tag " + tag );
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Object readEnum( final Class< ? > cls, final String name ) throws InvalidClassException {
		try {
			// The raw cast is what Enum.valueOf needs for a class known only at run time; an
			// unknown constant name becomes InvalidClassException.
			return Enum.valueOf( (Class) cls, name );
		} catch (final IllegalArgumentException e) {
			throw new InvalidClassException( cls.getName(), "no enum constant " + name );
		}
	}

	private Object readArray( final Class< ? > component ) throws IOException, ClassNotFoundException {
		final int length = this.data.readInt();
		final Object array = Array.newInstance( component, length );
		// A byte array arrives as one block of raw bytes, matching the writer's single write.
		if (array instanceof byte[]) {
			this.data.readFully( (byte[]) array );
			return array;
		}
		// Elements of a primitive array carry no tag, so an int[] of length 3 is three readInt
		// calls and twelve bytes; any other element type is read as a tagged value.
		final int primitive = IhapObjectWriter.indexOf( IhapObjectWriter.PRIMITIVES, component );
		for (int i = 0; i < length; i++) {
			final Object element = primitive >= 0 ? readPrimitive( primitive ) : readField();
			try {
				// Array.set checks the element against the component type, and a mismatch becomes
				// InvalidClassException.
				Array.set( array, i, element );
			} catch (final IllegalArgumentException e) {
				throw new InvalidClassException( component.getName(), "array element " + element );
			}
		}
		return array;
	}

	private Object readObject( final Class< ? > cls ) throws IOException, ClassNotFoundException {
		final Object result = newInstance( cls );
		// Registering before the fields keeps the handle numbers in the writer's order and lets
		// REF values inside the fields resolve to this object.
		this.handles.add( result );
		final Map< String, Field > fields = IhapObjectWriter.fields( cls );
		// The value is read even when the class has no field of that name, so the stream stays in
		// step; such pairs are dropped.
		for (int i = this.data.readInt(); i > 0; i--) {
			final String name = readName();
			final Object value = readField();
			final Field field = fields.get( name );
			if (field != null) {
				try {
					// fields() has already made the field accessible; a boxed value is unboxed for
					// a primitive field, and null or a wrong type there ends in
					// InvalidClassException.
					field.set( result, value );
				} catch (final Exception e) {
					throw new InvalidClassException( cls.getName(), "field " + name + " can't take " + value );
				}
			}
		}
		return result;
	}

	private Object readPrimitive( final int index ) throws IOException {
		// Index order is that of PRIMITIVES, from 0 for boolean to 7 for double; any other index
		// reads a double.
		switch (index) {
			case 0:
				return this.data.readBoolean();
			case 1:
				return this.data.readByte();
			case 2:
				return this.data.readShort();
			case 3:
				return this.data.readChar();
			case 4:
				return this.data.readInt();
			case 5:
				return this.data.readLong();
			case 6:
				return this.data.readFloat();
			default:
				return this.data.readDouble();
		}
	}

	private String readText() throws IOException {
		// A four-byte length followed by UTF-8 bytes, so unlike readUTF there is no 65535-byte
		// limit.
		final byte[] bytes = new byte[ this.data.readInt() ];
		this.data.readFully( bytes );
		return new String( bytes, StandardCharsets.UTF_8 );
	}

	private String readName() throws IOException {
		final int id = this.data.readInt();
		// The NULL marker means a name not seen before whose text follows; it is appended to
		// names, and later occurrences arrive as its index.
		if (id == StringCopyManager.NULL) {
			final String name = this.data.readUTF();
			this.names.add( name );
			return name;
		}
		if (id < 0 || id >= this.names.size()) {
			throw new StreamCorruptedException( "Unknown name number " + id );
		}
		return this.names.get( id );
	}

	@SuppressWarnings("unchecked")
	private static Collection< Object > newCollection( final String name ) {
		// cls is kept outside the try so that, when the class can't be instantiated, the fallback
		// can still choose by its interfaces; for example, the class behind
		// Collections.unmodifiableSet has no public no-argument constructor and is rebuilt as a
		// HashSet.
		Class< ? > cls = null;
		try {
			cls = classFor( name );
			final Object result = cls.getConstructor().newInstance();
			if (result instanceof Collection) {
				return (Collection< Object >) result;
			}
		} catch (final Exception e) {
			// not to be rebuilt as such: fall back below
		}
		// Sets become HashSets and queues that aren't lists become LinkedLists; everything else,
		// including a class name that can't be resolved, becomes an ArrayList.
		if (cls != null && Set.class.isAssignableFrom( cls )) {
			return new HashSet< Object >();
		} else if (cls != null && Queue.class.isAssignableFrom( cls ) && !List.class.isAssignableFrom( cls )) {
			return new LinkedList< Object >();
		}
		return new ArrayList< Object >();
	}

	@SuppressWarnings("unchecked")
	private static Map< Object, Object > newMap( final String name ) {
		try {
			final Object result = classFor( name ).getConstructor().newInstance();
			if (result instanceof Map) {
				return (Map< Object, Object >) result;
			}
		} catch (final Exception e) {
			// not to be rebuilt as such: fall back below
		}
		// A map class that can't be resolved or built with a public no-argument constructor is
		// rebuilt as a LinkedHashMap, which keeps the stream's entry order.
		return new LinkedHashMap< Object, Object >();
	}

	/**
	 * Creates an instance without running a constructor of the class (only Object's), like Java
	 * serialization does.
	 */
	private static Object newInstance( final Class< ? > cls ) throws InvalidClassException {
		try {
			Constructor< ? > constructor = CONSTRUCTORS.get( cls );
			if (constructor == null) {
				// The ReflectionFactory is reached by reflection. Its serialization constructor
				// allocates cls but runs only Object's constructor, so field initializers and
				// constructor bodies of cls don't run, and fields absent from the stream hold the
				// JVM defaults of 0, false or null.
				final Class< ? > factoryClass = Class.forName( "sun.reflect.ReflectionFactory" );
				final Object factory = factoryClass.getMethod( "getReflectionFactory" ).invoke( null );
				final Method create = factoryClass.getMethod( "newConstructorForSerialization", Class.class, Constructor.class );
				constructor = (Constructor< ? >) create.invoke( factory, cls, Object.class.getDeclaredConstructor() );
				constructor.setAccessible( true );
				// Cached per class, so the reflective lookup runs once per class.
				CONSTRUCTORS.put( cls, constructor );
			}
			return constructor.newInstance();
		} catch (final Exception e) {
			// Any failure on the way, including a missing factory, is reported as
			// InvalidClassException.
			throw new InvalidClassException( cls.getName(), "unable to create an instance: " + e );
		}
	}

	static Class< ? > classFor( final String name ) throws ClassNotFoundException {
		final ClassLoader context = Thread.currentThread().getContextClassLoader();
		if (context != null) {
			try {
				// Passing false resolves the class without running its static initializers.
				return Class.forName( name, false, context );
			} catch (final ClassNotFoundException e) {
				// try the default loader below
			}
		}
		// Also reached when the thread has no context class loader.
		return Class.forName( name, false, IhapObjectReader.class.getClassLoader() );
	}

	/**
	 * Resolves classes with the thread's context class loader first.
	 */
	private static final class ContextObjectInputStream extends ObjectInputStream {
		ContextObjectInputStream( final InputStream in ) throws IOException {
			super( in );
		}

		@Override
		protected Class< ? > resolveClass( final ObjectStreamClass desc ) throws IOException, ClassNotFoundException {
			try {
				// Names that classFor can't find, such as primitive type names like "int", go to
				// ObjectInputStream's own resolution.
				return classFor( desc.getName() );
			} catch (final ClassNotFoundException e) {
				return super.resolveClass( desc );
			}
		}
	}

	/**
	 * Counts the bytes delivered to the decoders: single reads count only real bytes and not end
	 * of stream, bulk reads count what they return, and skips count the skipped amount.
	 */
	private static final class Counter extends FilterInputStream {
		private int count;

		Counter( final InputStream in ) {
			super( in );
		}

		@Override
		public int read() throws IOException {
			final int b = this.in.read();
			if (b >= 0) {
				this.count++;
			}
			return b;
		}

		@Override
		public int read( final byte[] b, final int off, final int len ) throws IOException {
			final int n = this.in.read( b, off, len );
			if (n > 0) {
				this.count += n;
			}
			return n;
		}

		@Override
		public long skip( final long n ) throws IOException {
			final long skipped = this.in.skip( n );
			this.count += (int) skipped;
			return skipped;
		}
	}
}
