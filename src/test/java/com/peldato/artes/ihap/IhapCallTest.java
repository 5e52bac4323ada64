/*
 * Runs IHAP calls through the locator and IhapProxy against a StandInCluster "test" with one node
 * hosting CalcImpl under three paths. calcAt adds an HTTP server of the test's own whose status,
 * delay and body come from the request path. The nested types give calls particular arguments and
 * results: a token field, an argument that can't be deserialized, a class without a no-arg
 * constructor. tearDown shuts down the locator, stops the cluster and the test's server, and
 * clears every property a test may set.
 */
package com.peldato.artes.ihap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.peldato.artes.ihap.http.HttpConnectionMgr;
import com.peldato.artes.ihap.http.HttpException;
import com.peldato.artes.ihas.LookupException;
import com.peldato.artes.ihas.ServiceDescription;
import com.peldato.artes.ihas.ServiceState;
import com.peldato.artes.ihas.StartupVeto;
import com.peldato.artes.imon.domain.entity.Header;
import com.peldato.stub.StandInCluster;
import com.peldato.stub.StandInNode;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * IHAP calls through LocatorFactory, the locator, IhapProxy and the stand-in cluster; HTTP answers
 * the stand-in doesn't give come from a small server of the test's own.
 */
public class IhapCallTest {

	/**
	 * Declared by Calc.fail; the tests expect it to reach the caller with its message.
	 */
	public static class CalcException extends Exception {
		private static final long serialVersionUID = 1L;

		public CalcException( final String message ) {
			super( message );
		}
	}

	public static class Session implements Serializable {
		private static final long serialVersionUID = 1L;
		/**
		 * Marks the field that, once login returns a Session, authTokenIsSentUntilReset expects to
		 * be sent as the authorization.
		 */
		@AuthToken
		String token;
	}

	/** An argument the server can't read. */
	public static class Unreadable implements Serializable {
		private static final long serialVersionUID = 1L;

		/**
		 * Throws on every deserialization, so the receiving side can never read this argument;
		 * faultsReachTheCaller looks for the message "refused".
		 */
		private void readObject( final ObjectInputStream in ) throws IOException {
			throw new InvalidObjectException( "refused" );
		}
	}

	/** Travels field by field: no no-arg constructor. */
	public static class Pair {
		final String name;
		final Header header;

		Pair( final String name, final Header header ) {
			this.name = name;
			this.header = header;
		}
	}

	/**
	 * urlContext and serviceName together give "/test/calc", a path hosted in setUp.
	 */
	@ServiceDescription(urlContext = "/test", serviceName = "/calc")
	public interface Calc {
		int add( int a, int b );

		String add( String a, String b );

		Object echo( Object value );

		/**
		 * CalcImpl sleeps the given time and returns 1, or -1 if interrupted.
		 */
		int slow( long millis );

		void fail( String message ) throws CalcException;

		/**
		 * The returned Session supplies the token; logout's reset = true is expected to stop it
		 * being sent.
		 */
		@AuthToken
		Session login( String user );

		@AuthToken(reset = true)
		void logout();

		String whoAmI();
	}

	/**
	 * callsUnderBothProtocolTypes sends values through this interface that it doesn't send through
	 * Calc.
	 */
	@ServiceDescription(urlContext = "/test", serviceName = "/loose", strictCompatibility = false)
	public interface Loose {
		Object echo( Object value );
	}

	/** Calc as a newer client sees it, with a method the hosted service lacks. */
	@ServiceDescription(urlContext = "/test", serviceName = "/calc")
	public interface CalcPlus extends Calc {
		/**
		 * CalcImpl doesn't implement it, so the call reaches the server for a method it lacks.
		 */
		int missing();
	}

	/** No service description: looked up by an explicit name. */
	public interface PlainCalc {
		int add( int a, int b );
	}

	/**
	 * No node hosts "/test/nowhere", so lookup is expected to fail.
	 */
	@ServiceDescription(urlContext = "/test", serviceName = "/nowhere")
	public interface Unhosted {
		void nothing();
	}

	/**
	 * Implements Calc and Loose, and its add also matches PlainCalc, so one class serves all three
	 * hosted paths.
	 */
	public static class CalcImpl implements Calc, Loose {
		public int add( final int a, final int b ) {
			return a + b;
		}

		public String add( final String a, final String b ) {
			return a + b;
		}

		public Object echo( final Object value ) {
			return value;
		}

		public int slow( final long millis ) {
			try {
				Thread.sleep( millis );
			} catch (final InterruptedException e) {
				return -1;
			}
			return 1;
		}

		public void fail( final String message ) throws CalcException {
			throw new CalcException( message );
		}

		public Session login( final String user ) {
			final Session session = new Session();
			session.token = "token-" + user;
			return session;
		}

		public void logout() {
		}

		public String whoAmI() {
			// Returns the authorization StandInCluster saw for the current request, null when none
			// was sent.
			return StandInCluster.currentAuthorization();
		}
	}

	/**
	 * tearDown clears each of these, so no test's setting leaks into the next test.
	 */
	private static final String[] PROPERTIES = { "itac.artes.clusternodes", "itac.artes.tempdir", "itac.artes.ihap.compressed", "itac.artes.ihap.alivecheck",
			"itac.artes.millispersecond", "itac.artes.connection.timeout" };

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private StandInCluster cluster;
	private StandInNode node;
	private HttpServer server;

	@Before
	public void startCluster() throws IOException {
		this.cluster = new StandInCluster( "test" );
		this.node = this.cluster.addNode( 0 );
		this.cluster.host( "/test/calc", new CalcImpl() );
		this.cluster.host( "/test/loose", new CalcImpl() );
		// Hosts PlainCalc's service, which has no description and is looked up by this name.
		this.cluster.host( "/plain", new CalcImpl() );
		System.setProperty( "itac.artes.clusternodes", this.node.getUrl().toString() );
		System.setProperty( "itac.artes.tempdir", this.temp.getRoot().getPath() );
	}

	@After
	public void stopCluster() {
		if (LocatorFactory.isLocatorInitialized()) {
			LocatorFactory.getLocator().shutdown();
		}
		this.cluster.stop();
		if (this.server != null) {
			this.server.stop( 0 );
			((java.util.concurrent.ExecutorService) this.server.getExecutor()).shutdownNow();
		}
		for (final String property : PROPERTIES) {
			System.clearProperty( property );
		}
	}

	/**
	 * A proxy for Calc at a server of the test's own that answers "/<code>..." with that HTTP
	 * code and body, and pings after a second.
	 */
	private Calc calcAt( final String codeAndBody ) throws IOException {
		// One server per test, made on first use and shared by all calcAt calls.
		if (this.server == null) {
			this.server = HttpServer.create( new InetSocketAddress( "127.0.0.1", 0 ), 0 );
			this.server.setExecutor( Executors.newCachedThreadPool() );
			this.server.createContext( "/", exchange -> {
				// A path such as "/502/0/x/test/calc" splits into "", "502", "0", "x", "test",
				// "calc": parts[1] is the status, parts[2] the delay in ms, parts[3] the body.
				final String[] parts = exchange.getRequestURI().getPath().split( "/" );
				try {
					// GET requests always wait 1 s; other requests wait the delay from the path.
					Thread.sleep( "GET".equals( exchange.getRequestMethod() ) ? 1000 : Long.parseLong( parts[ 2 ] ) );
				} catch (final InterruptedException e) {
					return;
				}
				final byte[] body = parts[ 3 ].getBytes( "UTF-8" );
				exchange.sendResponseHeaders( Integer.parseInt( parts[ 1 ] ), body.length );
				final OutputStream out = exchange.getResponseBody();
				out.write( body );
				out.close();
			} );
			this.server.start();
		}
		final String url = "http://127.0.0.1:" + this.server.getAddress().getPort() + "/" + codeAndBody + "/test/calc";
		// Built directly with an empty listener list, without the locator or the cluster.
		return new IhapProxy( url, new ArrayList< CallListener >() ).createProxy( Calc.class );
	}

	@Test
	public void lookupFindsServiceOrTellsWhy() throws Exception {
		final IhapLocator locator = LocatorFactory.getLocator();
		assertEquals( 5, locator.lookup( Calc.class ).add( 2, 3 ) );
		assertEquals( 3, locator.lookup( PlainCalc.class, "/plain" ).add( 1, 2 ) );

		// The veto is expected in the lookup failure's message as "NoDatabase: database not
		// reachable".
		this.node.addVeto( new StartupVeto( "NoDatabase", "database not reachable", "start it" ) );
		try {
			locator.lookup( Unhosted.class );
			fail( "service no node offers was found" );
		} catch (final LookupException e) {
			assertTrue( e.getMessage(), e.getMessage().contains( "not found" ) && e.getMessage().contains( "NoDatabase: database not reachable" ) );
		}
		// A service that is only ACTIVE is expected to be refused as "not reachable".
		this.node.setState( "/test/loose", ServiceState.ACTIVE );
		try {
			locator.lookup( Loose.class );
			fail( "service that is only ACTIVE was found" );
		} catch (final LookupException e) {
			assertTrue( e.getMessage(), e.getMessage().contains( "not reachable" ) );
		}
		// Each row holds the interface, the name and the word the message must contain; a null
		// interface and an empty name are both expected as LookupException.
		for (final Object[] bad : new Object[][] { { null, "/test/calc", "interfaceClass" }, { Calc.class, "", "serviceName" } }) {
			try {
				locator.lookup( (Class< ? >) bad[ 0 ], (String) bad[ 1 ] );
				fail( "lookup with bad " + bad[ 2 ] );
			} catch (final LookupException e) {
				assertTrue( e.getMessage(), e.getMessage().contains( (String) bad[ 2 ] ) );
			}
		}
	}

	@Test
	public void callsUnderBothProtocolTypes() throws Exception {
		final IhapLocator locator = LocatorFactory.getLocator();
		final Calc calc = locator.lookup( Calc.class );
		assertEquals( 7, calc.add( 3, 4 ) );
		assertEquals( "ab", calc.add( "a", "b" ) );
		final Header header = new Header( "c", "h", "a", 1, 2 );
		assertEquals( header.toString(), calc.echo( header ).toString() );
		// null is expected to travel both ways as null.
		assertNull( calc.echo( null ) );

		// Pair has no no-arg constructor; through Loose both of its fields are expected back.
		final Pair pair = (Pair) locator.lookup( Loose.class ).echo( new Pair( "p", header ) );
		assertEquals( "p", pair.name );
		assertEquals( header.toString(), pair.header.toString() );
		assertEquals( Arrays.asList( 1L, "x" ), locator.lookup( Loose.class ).echo( Arrays.asList( 1L, "x" ) ) );
		// Counts the two echo calls through Loose; the lookups add nothing to it.
		assertEquals( 2, this.node.getRequestCount( "/test/loose" ) );
	}

	@Test
	public void callListenersSeeEveryPhase() throws Exception {
		final List< String > events = Collections.synchronizedList( new ArrayList< String >() );
		// A one-element array, so the anonymous listener can store the last CallInfo.
		final CallInfo[] last = new CallInfo[ 1 ];
		final IhapLocator locator = LocatorFactory.getLocator();
		locator.registerCallListener( new CallListener() {
			public void startCall( final CallInfo info ) {
				events.add( "start " + info.getMethod().getName() );
			}

			public void finishCall( final CallInfo info, final Object result, final Throwable e ) {
				last[ 0 ] = info;
				events.add( "finish " + result + " " + (e == null ? null : e.getClass().getSimpleName()) );
			}

			public void startRemoteWaiting( final CallInfo info ) {
				events.add( "wait" );
			}

			public void finishRemoteWaiting( final CallInfo info ) {
			}

			public void startWriteRequest( final CallInfo info ) {
				events.add( "write" );
			}

			public void finishWriteRequest( final CallInfo info ) {
			}

			public void startReadResponse( final CallInfo info ) {
				events.add( "read" );
			}

			public void finishReadResponse( final CallInfo info ) {
			}
		} );
		final Calc calc = locator.lookup( Calc.class );
		calc.add( 1, 2 );
		// The expected order for one call is start, write, wait, read, then finish with result 3
		// and no exception; the other finish callbacks add no events.
		assertEquals( Arrays.asList( "start add", "write", "wait", "read", "finish 3 null" ), events );
		assertTrue( last[ 0 ].getSentBytes() > 0 && last[ 0 ].getReceivedBytes() > 0 );
		events.clear();
		try {
			calc.fail( "no" );
		} catch (final CalcException e) {
			// On a service exception finishCall gets a null result and the CalcException.
			assertEquals( "finish null CalcException", events.get( events.size() - 1 ) );
		}
		// answered locally: no call for the listeners
		events.clear();
		// toString is also expected to name the service path.
		assertTrue( calc.equals( calc ) && calc.toString().contains( "/test/calc" ) && calc.hashCode() != 0 );
		assertEquals( Collections.emptyList(), events );
	}

	@Test
	public void faultsReachTheCaller() throws Exception {
		final IhapLocator locator = LocatorFactory.getLocator();
		try {
			locator.lookup( Calc.class ).fail( "service said no" );
			fail( "no service exception" );
		} catch (final CalcException e) {
			assertEquals( "service said no", e.getMessage() );
		}
		try {
			// Expected as ArtesRemoteException naming the method the server lacks.
			locator.lookup( CalcPlus.class ).missing();
			fail( "unknown method called" );
		} catch (final ArtesRemoteException e) {
			assertTrue( e.getMessage(), e.getMessage().contains( "missing" ) );
		}
		try {
			// The server's readObject failure is expected back as IhapProtocolException carrying
			// "refused".
			locator.lookup( Calc.class ).echo( new Unreadable() );
			fail( "unreadable request answered" );
		} catch (final IhapProtocolException e) {
			assertTrue( e.getMessage(), e.getMessage().contains( "refused" ) );
		}
		// All three faults are expected to count as failures of "/test/calc" at the node.
		assertEquals( 3, this.node.getFailureCount( "/test/calc" ) );
	}

	@Test
	public void httpErrorsForceFailoverOnlyWhenTheCallSurelyFailed() throws Exception {
		// "webseal" is the marker IhapProxy looks for in a 500 answer of an intercepting server
		for (final String answer : new String[] { "502/0/x", "503/0/x", "504/0/x", "500/0/intercepted-by-webseal" }) {
			try {
				calcAt( answer ).add( 1, 1 );
				fail( answer + " passed" );
			} catch (final HttpException e) {
				assertEquals( answer.substring( 0, 3 ), String.valueOf( e.getStatusCode().getCode() ) );
			}
		}
		try {
			// Java has no handler for the scheme "nohttp", so the URL can't be built and the
			// message names the scheme.
			HttpConnectionMgr.getInstance().doGetRequest( "nohttp://127.0.0.1/x" );
			fail( "request to a malformed URL passed" );
		} catch (final MalformedURLException e) {
			assertTrue( e.getMessage(), e.getMessage().contains( "nohttp" ) );
		}
		// A 500 without the marker, a 404 and a 299 are expected as CommunicationException.
		for (final String answer : new String[] { "500/0/plain", "404/0/x", "299/0/x" }) {
			try {
				calcAt( answer ).add( 1, 1 );
				fail( answer + " passed" );
			} catch (final CommunicationException e) {
				// expected: not repeatable, so no failover
			}
		}
	}

	@Test
	public void compressedCallsRoundTrip() throws Exception {
		// Set before this test's first getLocator.
		System.setProperty( "itac.artes.ihap.compressed", "true" );
		// 20000 equal characters give a large body that compresses well.
		final char[] text = new char[ 20000 ];
		Arrays.fill( text, 'z' );
		assertEquals( new String( text ), LocatorFactory.getLocator().lookup( Calc.class ).echo( new String( text ) ) );
		assertEquals( "12", LocatorFactory.getLocator().lookup( Loose.class ).echo( "12" ) );
	}

	@Test
	public void aliveCheckKeepsSlowCallsAndCancelsDeadOnes() throws Exception {
		System.setProperty( "itac.artes.ihap.alivecheck", "true" );
		System.setProperty( "itac.artes.millispersecond", "50" );
		System.setProperty( "itac.artes.connection.timeout", "1" );
		// A slow call to a node that answers is expected to finish normally with 1.
		assertEquals( 1, LocatorFactory.getLocator().lookup( Calc.class ).slow( 400 ) );

		// the test's server answers the call after 5 s and each ping after 1 s, far past the 50 ms
		final long start = System.currentTimeMillis();
		try {
			calcAt( "200/5000/x" ).add( 1, 1 );
			fail( "call to a server that doesn't answer pings passed" );
		} catch (final CommunicationException e) {
			// Expected to fail well before the call's 5 s delay ends, so the alive check cut it
			// short.
			assertTrue( System.currentTimeMillis() - start < 3000 );
		}
	}

	@Test
	public void authTokenIsSentUntilReset() throws Exception {
		final Calc calc = LocatorFactory.getLocator().lookup( Calc.class );
		calc.login( "bob" );
		// login returned a Session whose token "token-bob" is expected to be sent with the "Bearer
		// " prefix.
		assertEquals( "Bearer token-bob", calc.whoAmI() );
		calc.logout();
		// After logout, whose annotation has reset = true, no authorization is expected.
		assertNull( calc.whoAmI() );
	}
}
