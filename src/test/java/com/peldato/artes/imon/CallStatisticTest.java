package com.peldato.artes.imon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.peldato.artes.ihap.IhapLocator;
import com.peldato.artes.ihap.LocatorFactory;
import com.peldato.artes.ihas.ServiceDescription;
import com.peldato.artes.imon.statistic.ArtesCallStatistic;
import com.peldato.stub.StandInCluster;
import com.peldato.util.management.ManagementTools;
import com.peldato.util.monitoring.CompletionType;
import com.peldato.util.monitoring.Direction;
import com.peldato.util.monitoring.TransactionInfo;

import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.TabularData;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class CallStatisticTest {

    @ServiceDescription(urlContext = "/artes", serviceName = "/test/echo")
    public interface Echo {
        String echo(String text);

        void fail();
    }

    public static class EchoService implements Echo {
        public String echo(String text) {
            return text;
        }

        public void fail() {
            // Gives the exception count, and the test expects the proxy to rethrow it as an
            // IllegalStateException.
            throw new IllegalStateException("failed on purpose");
        }
    }

    /**
     * Every test reads the statistics through this server, by the object name built in
     * startCluster.
     */
    private static final MBeanServer MBS = ManagementFactory.getPlatformMBeanServer();
    private static ObjectName statistics;
    private static StandInCluster cluster;
    private static IhapLocator locator;
    private static Echo echo;

    @BeforeClass
    public static void startCluster() throws Exception {
        statistics = new ObjectName(ManagementTools.createObjectName("Artes", "CallStatistics"));
        System.setProperty("itac.artes.tempdir", Files.createTempDirectory("imon").toString());
        cluster = new StandInCluster("test");
        cluster.addNode(0);
        cluster.host(new EchoService());
        // The locator reads the node URL from this property, so it must be set before getLocator
        // is called.
        System.setProperty("itac.artes.clusternodes", cluster.getNode(0).getUrl().toString());
        locator = LocatorFactory.getLocator();
        echo = locator.lookup(Echo.class);
    }

    @AfterClass
    public static void stopCluster() {
        // The locator is shut down before the cluster it talks to is stopped.
        locator.shutdown();
        cluster.stop();
        System.clearProperty("itac.artes.clusternodes");
        System.clearProperty("itac.artes.tempdir");
    }

    /** Starts every test with fresh statistics. */
    @Before
    public void freshStatistics() {
        // The first getInstance ensures there is an instance for shutdown to end; the second
        // getInstance starts one with empty counts, so earlier tests' calls don't show up.
        ArtesCallStatistic.getInstance();
        ArtesCallStatistic.shutdown();
        ArtesCallStatistic.getInstance();
    }

    @Test
    public void callsShowUpPerGroup() throws Exception {
        echo.echo("a");
        echo.echo("b");
        try {
            echo.fail();
            fail("exception expected");
        } catch (IllegalStateException expected) {
        }
        // Waits for the row of the last call made before reading the table.
        Map<String, CompositeData> rows = awaitRow("*|interface,method|Echo,fail");
        // The rows are checked for the "*" interval and for the "60" interval, and both must have
        // seen all three calls.
        for (String interval : new String[] { "*", "60" }) {
            // The direction row sums every outgoing call: two echoes plus one fail gives 3 calls
            // and 1 exception.
            assertCounts(rows.get(interval + "|direction|OUT"), 3, 1);
            assertCounts(rows.get(interval + "|interface,method|Echo,echo"), 2, 0);
            assertCounts(rows.get(interval + "|interface,method|Echo,fail"), 1, 1);
        }
        CompositeData row = rows.get("*|interface,method|Echo,echo");
        // Only the echo row is checked for byte counts and for the min ≤ avg ≤ max order of
        // durations.
        assertTrue((Long) row.get("sentBytes") > 0 && (Long) row.get("receivedBytes") > 0);
        assertTrue((Double) row.get("minDuration") <= (Double) row.get("avgDuration"));
        assertTrue((Double) row.get("avgDuration") <= (Double) row.get("maxDuration"));
    }

    @Test
    public void addedIntervalAppearsAndRemovedGoes() throws Exception {
        // "300" is not among the default intervals, which the later check shows include "60".
        ArtesCallStatistic.getInstance().addIntervalGrouping("300");
        echo.echo("a");
        assertCounts(awaitRow("300|direction|OUT").get("300|direction|OUT"), 1, 0);
        ArtesCallStatistic.getInstance().removeIntervalGrouping("300");
        // After removal its rows are gone, while the default interval's rows remain.
        assertFalse(rows().containsKey("300|direction|OUT"));
        assertTrue(rows().containsKey("60|direction|OUT"));
    }

    @Test
    public void figureLeavesItsIntervalAfterClean() throws Exception {
        echo.echo("a");
        awaitRow("60|direction|OUT");
        // With one millisecond per second, the "60" interval spans 60 ms, so after the 100 ms
        // sleep the figure lies outside it when the clean runs, while "*" keeps it; the finally
        // block restores the default for later tests.
        System.setProperty("itac.artes.millispersecond", "1");
        try {
            Thread.sleep(100);
            // cleanStatistics takes no arguments, hence the null parameters and signature.
            MBS.invoke(statistics, "cleanStatistics", null, null);
        } finally {
            System.clearProperty("itac.artes.millispersecond");
        }
        Map<String, CompositeData> rows = rows();
        assertFalse(rows.containsKey("60|direction|OUT"));
        assertCounts(rows.get("*|direction|OUT"), 1, 0);
    }

    @Test
    public void stoppedStatisticTakesNothing() throws Exception {
        ArtesCallStatistic.getInstance().stopStatistic();
        echo.echo("a");
        // A fixed sleep stands in for polling, since the expected result is that no row ever
        // appears.
        Thread.sleep(300);
        assertTrue(rows().isEmpty());
    }

    @Test
    public void locatorShutdownEndsTheStatisticAndANewLocatorCountsAgain() throws Exception {
        echo.echo("a");
        locator.shutdown();
        // Every thread whose name starts with "Statistic" must end within 2 s of the locator
        // shutdown.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("Statistic")) {
                thread.join(2000);
                assertFalse(thread.getName(), thread.isAlive());
            }
        }
        assertFalse(MBS.isRegistered(statistics));

        // The new locator and proxy replace the static fields, so later tests and stopCluster use
        // them.
        locator = LocatorFactory.getLocator();
        echo = locator.lookup(Echo.class);
        echo.echo("b");
        // The count is 1, not 2: the call made before the shutdown does not carry over to the new
        // statistic.
        assertCounts(awaitRow("*|direction|OUT").get("*|direction|OUT"), 1, 0);
    }

    @Test
    public void phaseEndsOnlyAfterAStartAndOnce() throws Exception {
        // Works on a TransactionInfo directly, with no remote call involved.
        TransactionInfo info = new TransactionInfo(Direction.OUT, "/artes", "Echo", "echo", "localhost", 1, 0, 0);
        info.endWriteTime();
        // Ending a write phase that never started leaves the write time at -1.
        assertEquals(-1, info.getWriteTime(), 0);
        info.startReadTime();
        info.endReadTime();
        info.endRequest(CompletionType.REPLY);
        double read = info.getReadTime();
        double total = info.getDuration();
        Thread.sleep(5);
        // A second end of the read phase and of the request, after 5 ms, must change neither the
        // times nor the first completion type.
        info.endReadTime();
        info.endRequest(CompletionType.EXCEPTION);
        assertEquals(read, info.getReadTime(), 0);
        assertEquals(total, info.getDuration(), 0);
        assertEquals(CompletionType.REPLY, info.getCompletionType());
    }

    /**
     * The expected longs are boxed to Long, so the row's items must be Long for equals to hold.
     */
    private static void assertCounts(CompositeData row, long calls, long exceptions) {
        assertNotNull(row);
        assertEquals(calls, row.get("calls"));
        assertEquals(exceptions, row.get("exceptions"));
    }

    /** The statistics bean's rows by "interval|category|key". */
    private static Map<String, CompositeData> rows() throws Exception {
        Map<String, CompositeData> rows = new HashMap<String, CompositeData>();
        for (Object row : ((TabularData) MBS.getAttribute(statistics, "Statistics")).values()) {
            CompositeData data = (CompositeData) row;
            // Keys look like "60|direction|OUT" or "*|interface,method|Echo,echo".
            rows.put(data.get("interval") + "|" + data.get("category") + "|" + data.get("key"), data);
        }
        return rows;
    }

    /** Waits for the statistics consumer to count the call. */
    private static Map<String, CompositeData> awaitRow(String row) throws Exception {
        // Polls up to 100 times at 20 ms, about 2 s. It returns the rows even if the one awaited
        // never appears, and then assertNotNull in assertCounts reports the miss.
        for (int i = 0; i < 100 && !rows().containsKey(row); i++) {
            Thread.sleep(20);
        }
        return rows();
    }
}
