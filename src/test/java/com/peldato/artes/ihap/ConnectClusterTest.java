/*
 * Runs LocatorFactory against a StandInCluster named "alpha", with only its first node's URL
 * configured through itac.artes.clusternodes. setUp shortens the locator's timing with System
 * properties. tearDown shuts down any factory locator, stops the cluster and clears the
 * properties, so each test starts without a locator. The tests check what the locator learns from
 * node lists, from the nodes file in the shared temp folder and from management passes. Background
 * work is awaited by polling, either for a condition or for a thread name to disappear.
 */
package com.peldato.artes.ihap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.peldato.artes.ArtesSettings;
import com.peldato.stub.StandInCluster;
import com.peldato.stub.StandInNode;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Connecting to a cluster through LocatorFactory, against the stand-in cluster.
 */
public class ConnectClusterTest {

    /** The nodes file's name is fixed once per JVM, so all tests share one temp folder. */
    @ClassRule
    public static TemporaryFolder temp = new TemporaryFolder();

    private StandInCluster cluster;

    @Before
    public void setUp() throws Exception {
        cluster = new StandInCluster("alpha");
        cluster.addNode(0);
        // Only this node is configured; nodes added later are expected to be learned from the node
        // lists the cluster returns.
        System.setProperty("itac.artes.clusternodes", cluster.getNode(0).getUrl().toString());
        System.setProperty("itac.artes.tempdir", temp.getRoot().getPath());
        System.setProperty("itac.artes.millispersecond", "20");
        // A base of 1 lets management passes repeat within a test; tests that want only the first
        // pass raise it before getLocator.
        System.setProperty("itac.artes.interval.base", "1");
    }

    @After
    public void tearDown() {
        // Guarded so tearDown doesn't make a locator just to shut it down; getLocator creates one
        // on demand.
        if (LocatorFactory.isLocatorInitialized()) {
            LocatorFactory.getLocator().shutdown();
        }
        cluster.stop();
        System.clearProperty("itac.artes.clusternodes");
        System.clearProperty("itac.artes.tempdir");
        System.clearProperty("itac.artes.millispersecond");
        System.clearProperty("itac.artes.interval.base");
    }

    @Test
    public void connectsAndWritesTheNodesFile() throws Exception {
        // Added before getLocator but never configured, so the count of 2 has to come from the
        // first node's node list.
        StandInNode second = cluster.addNode(0);
        IhapLocator locator = LocatorFactory.getLocator();
        assertEquals("alpha", locator.getClusterName());
        assertEquals(2, locator.getNrOfClusterNodes());

        // The folder is shared by all tests, so files are filtered by prefix; exactly one nodes
        // file is expected, the one getNodesFile names.
        File[] files = temp.getRoot().listFiles((dir, name) -> name.startsWith(".nodes_artes_"));
        assertEquals(1, files.length);
        assertEquals(LocatorFactory.getNodesFile().getAbsoluteFile(), files[0].getAbsoluteFile());
        String content = new String(Files.readAllBytes(files[0].toPath()), "UTF-8");
        // The file content is the failure message, so a failing run shows what was written.
        assertTrue(content, content.contains(cluster.getNode(0).getNodeId()) && content.contains(second.getNodeId()));
    }

    @Test
    public void takesTheNodesFromTheFileWhenNoNodeAnswers() throws Exception {
        cluster.addNode(0);
        // The first locator writes both nodes into the nodes file.
        assertEquals(2, LocatorFactory.getLocator().getNrOfClusterNodes());
        LocatorFactory.getLocator().shutdown();
        // With the cluster stopped no node answers, so the new locator's two nodes and its cluster
        // name are expected from the file written before.
        cluster.stop();

        IhapLocator locator = LocatorFactory.getLocator();
        assertEquals(2, locator.getNrOfClusterNodes());
        assertEquals("alpha", locator.getClusterName());
    }

    @Test
    public void takesTheNodesFromTheFileWhenNoUrlIsSet() throws Exception {
        cluster.addNode(0);
        assertEquals(2, LocatorFactory.getLocator().getNrOfClusterNodes());
        LocatorFactory.getLocator().shutdown();
        // Without any configured URL the new locator is expected to read the file the previous
        // locator wrote.
        System.clearProperty("itac.artes.clusternodes");

        IhapLocator locator = LocatorFactory.getLocator();
        assertEquals(2, locator.getNrOfClusterNodes());
        assertEquals("alpha", locator.getClusterName());
    }

    @Test
    public void resetReloadsTheListAndShutdownEndsTheLocator() throws Exception {
        // only the first management pass runs
        System.setProperty("itac.artes.interval.base", "100000");
        IhapLocator locator = LocatorFactory.getLocator();
        // Waits for the first list refresh to end, so the node added next can't slip into it.
        await("first node list refresh ends", () -> !isThreadAlive("UpdateNodesList"));
        cluster.addNode(0);
        // Still 1: with the long interval no pass runs, until resetClusterNodes reloads the list.
        assertEquals(1, locator.getNrOfClusterNodes());
        locator.resetClusterNodes();
        assertEquals(2, locator.getNrOfClusterNodes());

        locator.shutdown();
        // Polled rather than checked once, so the test doesn't depend on whether shutdown waits
        // for the thread; the name is matched exactly as spelled.
        await("management thread ends", () -> !isThreadAlive("LocatorManagmentThread"));
        assertFalse(LocatorFactory.isLocatorInitialized());
        // After shutdown the factory hands out a new locator.
        assertNotSame(locator, LocatorFactory.getLocator());
    }

    @Test
    public void managementPassTakesClusterSettingsAndNewNodes() throws Exception {
        IhapLocator locator = LocatorFactory.getLocator();
        assertEquals(1, locator.getNrOfClusterNodes());
        // A later management pass is expected to bring both the setting and the new node. await
        // checks ArtesSettings, the locator's throttle limit seen through AbstractLocatorMBean,
        // and the node count together.
        cluster.setSetting("itac.artes.throttle.limit", "7");
        cluster.addNode(0);
        await("setting and node arrive", () -> "7".equals(ArtesSettings.getProperty("itac.artes.throttle.limit"))
                && ((AbstractLocatorMBean) locator).getThrottleLimit() == 7 && locator.getNrOfClusterNodes() == 2);
    }

    @Test
    public void leavesOutTheNodesOfAnotherCluster() throws Exception {
        System.setProperty("itac.artes.interval.base", "100000");
        cluster.addNode(0);
        IhapLocator locator = LocatorFactory.getLocator();
        await("first node list refresh ends", () -> !isThreadAlive("UpdateNodesList"));
        StandInNode other = cluster.addNode(0);
        // Added after the first refresh ended, so the locator doesn't know it; renamed so it
        // answers for another cluster.
        other.setClusterName("beta");

        // the only configured node now answers for cluster "beta": its list is not taken
        System.setProperty("itac.artes.clusternodes", other.getUrl().toString());
        locator.resetClusterNodes();
        // The locator keeps its cluster name and its two earlier nodes; the loop checks that no
        // URL uses the "beta" node's port.
        assertEquals("alpha", locator.getClusterName());
        assertEquals(2, locator.getNrOfClusterNodes());
        for (URL url : ((AbstractLocator) locator).getCurrentClusterNodeUrls()) {
            assertTrue(url.toString(), url.getPort() != other.getUrl().getPort());
        }
    }

    @Test
    public void keepsTheNodesWhenTheFirstNodeAnswersForAnotherCluster() throws Exception {
        cluster.addNode(0);
        IhapLocator locator = LocatorFactory.getLocator();
        assertEquals(2, locator.getNrOfClusterNodes());
        assertTrue(LocatorFactory.getNodesFile().delete());

        // the first node's list now holds only itself, under "beta": the second node's list is taken
        cluster.getNode(0).setClusterName("beta");
        // Needs a management pass, which the base interval of 1 from setUp allows.
        await("the second node's list is taken", () -> locator.getNrOfClusterNodes() == 1);
    }

    @Test
    public void shutdownEndsWhenTheIntervalIsNoNumber() throws Exception {
        System.setProperty("itac.artes.interval.base", "often");
        // not the factory's own locator, so tearDown doesn't wait for it too
        Thread shutdown = new Thread(LocatorFactory.createLocator()::shutdown);
        // Daemon, so a shutdown that hangs can't keep the JVM alive; join waits at most 5 s.
        shutdown.setDaemon(true);
        shutdown.start();
        shutdown.join(5000);
        assertFalse("shutdown still waits for the management thread", shutdown.isAlive());
    }

    @Test
    public void nodeMovesToAnotherOfItsUrlsThatAnswers() throws Exception {
        StandInNode node = cluster.getNode(0);
        // The node gets a second endpoint; its port is kept to work out which URL should remain.
        int second = node.addEndpoint(0);
        final AbstractLocator locator = (AbstractLocator) LocatorFactory.getLocator();
        URL before = locator.getCurrentClusterNodeUrls().get(0);
        assertEquals("localhost", before.getHost());

        node.stopEndpoint(before.getPort());
        // The expected URL is the endpoint still running: if the locator used the second endpoint,
        // the remaining one is the node's original port, otherwise the second.
        final String expected = "http://localhost:" + (before.getPort() == second ? node.getUrl().getPort() : second);
        await("node moves to " + expected, () -> locator.getCurrentClusterNodeUrls().get(0).toString().equals(expected));
    }

    /**
     * Searches all live threads by name, since the locator's threads aren't reachable from the
     * test.
     */
    private static boolean isThreadAlive(String name) {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals(name) && thread.isAlive()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks the condition every 20 ms and fails with the description after about 5 s; exceptions
     * from the condition end the test.
     */
    private static void await(String what, Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 5000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                fail("Timed out: " + what);
            }
            Thread.sleep(20);
        }
    }
}
