/*
 * Writes values with IhapObjectWriter into an in-memory buffer and reads them back with
 * IhapObjectReader. The write helper sends any number of values through one writer and flushes it,
 * read decodes the first value, and indexOf finds UTF-8 text in the raw stream so tests can
 * inspect or patch it. The tests cover plain, collection, array, domain and exception values under
 * every ProtocolType. They also cover shared references and constructorless objects under
 * BINARY_FIELD, field mismatch after a class rename in the stream, the serialVersionUID check
 * under BINARY_HASH, and StringCopyManager numbering after a remove.
 */
package com.peldato.artes.ihap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.peldato.artes.ihap.serialize.IhapObjectReader;
import com.peldato.artes.ihap.serialize.IhapObjectWriter;
import com.peldato.artes.ihap.serialize.ProtocolType;
import com.peldato.artes.ihap.util.StringCopyManager;
import com.peldato.artes.imon.domain.entity.AgentAttribute;
import com.peldato.artes.imon.domain.entity.Header;
import com.peldato.artes.imon.jmx.convert.AgentSimpleData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Values written and read back through the ihap.serialize classes under both protocol types.
 */
public class SerializeTest {

	/**
	 * Has no no-argument constructor, final fields, a transient field with an initializer and a
	 * link to its own type, so reading it back shows whether a constructor or initializer ran and
	 * whether a cycle is rebuilt.
	 */
	static class NoDefault {
		final int a;
		final String b;
		transient int skipped = 7;
		NoDefault next;

		NoDefault( final int a, final String b ) {
			this.a = a;
			this.b = b;
		}
	}

	/** Two versions of one class; the test renames ShapeA to ShapeB in the stream. */
	static class ShapeA {
		int kept;
		/**
		 * Has no counterpart in ShapeB, so after the rename the reader must pass over this value.
		 */
		String extra;
	}

	static class ShapeB {
		int kept;
		/**
		 * The test expects null after reading, so neither this initializer nor any stream value
		 * sets it.
		 */
		String missing = "set by the constructor";
	}

	/**
	 * Its serialVersionUID bytes are edited in the BINARY_HASH stream to force a mismatch.
	 */
	static class Versioned implements Serializable {
		private static final long serialVersionUID = 1L;
		int value;
	}

	/**
	 * All values go through one writer in order. The flush comes before toByteArray so nothing the
	 * writer still holds is left out of the returned array.
	 */
	private static byte[] write( final ProtocolType type, final Object... values ) throws IOException {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final IhapObjectWriter writer = new IhapObjectWriter( bytes, type );
		for (final Object value : values) {
			writer.writeValue( value );
		}
		writer.flush();
		return bytes.toByteArray();
	}

	/**
	 * Decodes only the first value; any bytes after it are ignored.
	 */
	private static Object read( final byte[] bytes ) throws IOException {
		return new IhapObjectReader( new ByteArrayInputStream( bytes ) ).readValue();
	}

	/**
	 * Compares the pattern at every offset where it still fits, returning the first match or -1;
	 * for example, "ab" in the bytes of "xab" is found at 1.
	 */
	private static int indexOf( final byte[] bytes, final String text ) {
		final byte[] pattern = text.getBytes( StandardCharsets.UTF_8 );
		for (int i = 0; i + pattern.length <= bytes.length; i++) {
			if (Arrays.equals( pattern, Arrays.copyOfRange( bytes, i, i + pattern.length ) )) {
				return i;
			}
		}
		return -1;
	}

	@Test
	public void valuesCarryUnderBothTypes() throws IOException {
		// The null element checks that nulls inside a collection survive.
		final List< Object > list = new ArrayList< Object >( Arrays.asList( "a", 1, null ) );
		final TreeMap< String, Object > map = new TreeMap< String, Object >();
		map.put( "k", 1 );
		map.put( "l", new LinkedList< Object >( Arrays.asList( 'x', 2L ) ) );
		// The values cover every boxed primitive, non-ASCII text, an enum, a BigDecimal whose
		// scale 2 must survive because equals compares scale, a BigInteger beyond long, nested and
		// null-holding arrays, and immutable collections.
		final Object[] values = { null, true, (byte) -1, (short) 2, 'c', 3, 4L, 5.5f, 6.25d, "text \u00e4\u20ac", TimeUnit.SECONDS,
				new Date( 123456789L ), new BigDecimal( "1.50" ), new BigInteger( "123456789012345678901234567890" ), new int[][] { { 1 }, { 2, 3 } },
				new byte[] { 1, 2, 3 }, new String[][] { { "a", null } }, new double[] { 0.5 }, list, map, Collections.singleton( "s" ),
				Arrays.asList( 1, 2 ), Collections.singletonMap( TimeUnit.DAYS, "q" ) };
		for (final ProtocolType type : ProtocolType.values()) {
			for (final Object value : values) {
				final Object back = read( write( type, value ) );
				// deepEquals compares arrays element by element, whereas equals on arrays would
				// compare identity and fail.
				assertTrue( type + ": " + value + " came back as " + back, Objects.deepEquals( value, back ) );
			}
			final Header header = new Header( "c1", "h1", "app", 42, 1000 );
			assertEquals( header.toString(), read( write( type, header ) ).toString() );

			// A two-dimensional array with a null element and two AgentSimpleData value kinds:
			// long and String.
			final AgentAttribute[][] attributes = { { new AgentAttribute( 1, new AgentSimpleData( 17L ) ) }, { null, new AgentAttribute( 2, new AgentSimpleData( "v" ) ) } };
			// The cast to Object makes the array one varargs value; without it, each row would be
			// written as a separate value.
			final AgentAttribute[][] back = (AgentAttribute[][]) read( write( type, (Object) attributes ) );
			assertEquals( 2, back[ 1 ][ 1 ].index );
			assertEquals( 17L, ((AgentSimpleData) back[ 0 ][ 0 ].value).getValue() );
			assertEquals( "v", ((AgentSimpleData) back[ 1 ][ 1 ].value).getValue() );
			assertNull( back[ 1 ][ 0 ] );

			// The exception's concrete class and message must both come back.
			final Throwable thrown = (Throwable) read( write( type, new IllegalStateException( "boom" ) ) );
			assertEquals( "boom", thrown.getMessage() );
			assertEquals( IllegalStateException.class, thrown.getClass() );
		}
		// BINARY_FIELD: a collection is rebuilt as its class; class and field names go out once
		assertEquals( LinkedList.class, ((TreeMap< ?, ? >) read( write( ProtocolType.BINARY_FIELD, map ) )).get( "l" ).getClass() );
		final byte[] twoHeaders = write( ProtocolType.BINARY_FIELD, Arrays.asList( new Header(), new Header() ) );
		final int first = indexOf( twoHeaders, "clusterName" );
		assertTrue( first > 0 );
		// Searching from one byte past the first hit skips exactly that occurrence, so -1 shows
		// that the second Header did not write the field name again.
		assertEquals( -1, indexOf( Arrays.copyOfRange( twoHeaders, first + 1, twoHeaders.length ), "clusterName" ) );
	}

	@Test
	public void nameNumbersSurviveTheRemovalOfACollidingName() {
		// "Aa" and "BB" share a hash code, so "BB" lies in the slot after "Aa"
		final StringCopyManager names = new StringCopyManager();
		names.put( "Aa" );
		names.put( "BB" );
		// Removing "Aa" returns its number 0. The next lines expect "BB" to be found and still
		// numbered 1, with put returning that number instead of adding it again.
		assertEquals( 0, names.remove( "Aa" ) );
		assertEquals( 1, names.get( "BB" ) );
		assertEquals( 1, names.put( "BB" ) );
		assertEquals( 1, names.size() );
	}

	@Test
	public void fieldObjectsNeedNoConstructorAndKeepReferences() throws IOException {
		final NoDefault value = new NoDefault( 5, "five" );
		// The self-link makes a cycle, and the array holds the same object twice.
		value.next = value;
		final NoDefault[] pair = { value, value };
		final NoDefault[] back = (NoDefault[]) read( write( ProtocolType.BINARY_FIELD, (Object) pair ) );
		assertEquals( 5, back[ 0 ].a );
		assertEquals( "five", back[ 0 ].b );
		// 0 rather than the initializer's 7: the transient field was not written, and no
		// initializer ran.
		assertEquals( 0, back[ 0 ].skipped );
		assertSame( back[ 0 ], back[ 0 ].next );
		// Both slots and the self-link must resolve to the single object that was read.
		assertSame( back[ 0 ], back[ 1 ] );
	}

	@Test
	public void fieldReaderSkipsUnknownAndKeepsMissingFields() throws IOException {
		final ShapeA a = new ShapeA();
		a.kept = 5;
		a.extra = "only in A";
		final byte[] bytes = write( ProtocolType.BINARY_FIELD, a );
		// Points at the last character of ShapeA's name in the stream. Writing 'B' there turns it
		// into ShapeB's name, which has the same length.
		final int at = indexOf( bytes, ShapeA.class.getName() ) + ShapeA.class.getName().length() - 1;
		bytes[ at ] = 'B';
		final ShapeB b = (ShapeB) read( bytes );
		assertEquals( 5, b.kept );
		assertNull( b.missing );
	}

	@Test
	public void hashRefusesOtherSerialVersionUID() throws IOException {
		final Versioned v = new Versioned();
		v.value = 3;
		final byte[] bytes = write( ProtocolType.BINARY_HASH, v );
		assertEquals( 3, ((Versioned) read( bytes )).value );
		// the class descriptor: name, then the 8 bytes of the serialVersionUID (1L)
		final int suid = indexOf( bytes, Versioned.class.getName() ) + Versioned.class.getName().length();
		assertEquals( 1, bytes[ suid + 7 ] );
		// The stream now claims serialVersionUID 2, which differs from the local class's 1L.
		bytes[ suid + 7 ] = 2;
		try {
			read( bytes );
			fail( "class with another serialVersionUID accepted" );
		} catch (final InvalidClassException e) {
			assertTrue( e.getMessage(), e.getMessage().contains( "serialVersionUID" ) );
		}
	}
}
