/*
 * Runs calls through the locator against a two-node StandInCluster that hosts Echo, with system
 * properties choosing failover, load balancing or the multiplexing locator. setUp starts the nodes
 * and sets the node URL, a temp dir and a time scale. Each test sets its mode properties before
 * its first LocatorFactory.getLocator call. tearDown shuts down a locator if one was made, stops
 * the cluster and clears every listed property. Per-node request counts for PATH show which node
 * served each call.
 */
package com.peldato.artes.ihas.failover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.peldato.artes.ihap.LocatorFactory;
import com.peldato.artes.ihap.MultiplexingLocator;
import com.peldato.artes.ihas.ServiceDescription;
import com.peldato.stub.StandInCluster;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Failover, load balancing and multiplexing over two stand-in nodes.
 */
public class FailoverTest {

	@ServiceDescription(urlContext = "/test", serviceName = "/echo")
	public interface EchoService {
		String echo(String text);

		void fail();
	}

	public static class Echo implements EchoService {
		public String echo(String text) {
			return text;
		}

		public void fail() {
			throw new IllegalStateException("refused");
		}
	}

	/**
	 * The annotation's urlContext followed by its serviceName; request counts are looked up under
	 * this path.
	 */
	private static final String PATH = "/test/echo";
	/**
	 * Every property a test may set; tearDown clears all of them so no mode leaks into the next
	 * test.
	 */
	private static final String[] SETTINGS = { "itac.artes.clusternodes", "itac.artes.tempdir", "itac.artes.millispersecond",
			"itac.artes.ihas.failover", "itac.artes.ihas.loadbalancing", "itac.artes.ihas.balancing.interval",
			"itac.artes.ihap.locator.classname" };

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private StandInCluster cluster;

	@Before
	public void setUp() throws Exception {
		cluster = new StandInCluster("alpha");
		cluster.addNode(0);
		cluster.addNode(0);
		cluster.host(new Echo());
		// Only node 0 is named, yet the tests expect calls to reach node 1 as well.
		System.setProperty("itac.artes.clusternodes", cluster.getNode(0).getUrl().toString());
		System.setProperty("itac.artes.tempdir", temp.getRoot().getPath());
		System.setProperty("itac.artes.millispersecond", "20");
	}

	@After
	public void tearDown() {
		if (LocatorFactory.isLocatorInitialized()) {
			LocatorFactory.getLocator().shutdown();
		}
		cluster.stop();
		for (String setting : SETTINGS) {
			System.clearProperty(setting);
		}
	}

	private long calls(int node) {
		return cluster.getNode(node).getRequestCount(PATH);
	}

	@Test
	public void callGoesToTheOtherNodeWhenTheServingNodeStops() throws Exception {
		System.setProperty("itac.artes.ihas.failover", "true");
		EchoService echo = LocatorFactory.getLocator().lookup(EchoService.class);
		assertEquals("a", echo.echo("a"));
		// The first call reached one node; node 0 is taken as serving if its count is 1, otherwise
		// node 1.
		int serving = calls(0) == 1 ? 0 : 1;
		cluster.getNode(serving).stop();

		assertEquals("b", echo.echo("b"));
		// The retry after the stop must have landed on the remaining node.
		assertEquals(1, calls(1 - serving));
	}

	@Test
	public void serviceExceptionIsNotRetried() throws Exception {
		System.setProperty("itac.artes.ihas.failover", "true");
		EchoService echo = LocatorFactory.getLocator().lookup(EchoService.class);
		try {
			echo.fail();
			fail();
		} catch (IllegalStateException expected) {
			assertEquals("refused", expected.getMessage());
		}
		// A single request across both nodes: the service's own exception is passed back to the
		// caller without a retry.
		assertEquals(1, calls(0) + calls(1));
	}

	@Test
	public void loadBalancingMovesCallsAfterTheInterval() throws Exception {
		System.setProperty("itac.artes.ihas.loadbalancing", "true");
		System.setProperty("itac.artes.ihas.balancing.interval", "1");
		EchoService echo = LocatorFactory.getLocator().lookup(EchoService.class);
		echo.echo("a");
		int first = calls(0) == 1 ? 0 : 1;
		// Waits past the one-unit interval under the time scale set in setUp, so the next call may
		// be moved.
		Thread.sleep(60);

		echo.echo("b");
		assertEquals(1, calls(1 - first));
	}

	@Test
	public void multiplexingSpreadsCallsAndGoesOnWhenANodeStops() throws Exception {
		System.setProperty("itac.artes.ihap.locator.classname", MultiplexingLocator.class.getName());
		MultiplexingLocator locator = (MultiplexingLocator) LocatorFactory.getLocator();
		locator.addMultiplexingService(EchoService.class);
		EchoService echo = locator.lookup(EchoService.class);
		for (int i = 0; i < 4; i++) {
			echo.echo("x" + i);
		}
		// Four calls are expected to split evenly, two per node.
		assertEquals(2, calls(0));
		assertEquals(2, calls(1));

		cluster.getNode(0).stop();
		for (int i = 0; i < 3; i++) {
			assertEquals("y" + i, echo.echo("y" + i));
		}
		// Two earlier calls plus three after node 0 stopped.
		assertEquals(5, calls(1));
	}
}
