package com.peldato.artes.imon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.peldato.artes.ihap.IhapLocator;
import com.peldato.artes.ihap.LocatorFactory;
import com.peldato.artes.imon.domain.AgentCommand;
import com.peldato.artes.imon.domain.entity.AgentAttribute;
import com.peldato.artes.imon.domain.entity.Command;
import com.peldato.artes.imon.domain.entity.CommandPriority;
import com.peldato.artes.imon.jmx.Host;
import com.peldato.artes.imon.jmx.Process;
import com.peldato.artes.imon.jmx.convert.AgentDataFactory;
import com.peldato.artes.imon.statistic.ArtesCallStatistic;
import com.peldato.stub.StandInCluster;
import com.peldato.stub.StandInMonitorService;
import com.peldato.util.management.ManagementTools;

import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Monitoring against the stand-in's monitor service; the tests run in name order, shutdown last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MonitoringTest {

    private static final MBeanServer MBS = ManagementFactory.getPlatformMBeanServer();
    /**
     * These object name strings are compared with the keys the service receives as bean names.
     */
    private static final String HOST = ManagementTools.createTypeObjectName("Host");
    private static final String PROCESS = ManagementTools.createObjectName();
    private static final String LOCATOR = ManagementTools.createObjectName("Artes");
    private static final String AGENT = ManagementTools.createTypeObjectName("MonitorAgent");
    private static final String STATISTICS = ManagementTools.createObjectName("Artes", "CallStatistics");
    private static StandInCluster cluster;
    private static StandInMonitorService monitor;
    private static IhapLocator locator;

    @BeforeClass
    public static void startCluster() throws Exception {
        System.setProperty("itac.artes.tempdir", Files.createTempDirectory("imon").toString());
        System.setProperty("itac.artes.imon.monitoring", "true");
        System.setProperty("itac.artes.millispersecond", "200");
        System.setProperty("itac.agent.samplerate", "1");
        cluster = new StandInCluster("test");
        cluster.addNode(0);
        monitor = new StandInMonitorService();
        cluster.host(monitor);
        System.setProperty("itac.artes.clusternodes", cluster.getNode(0).getUrl().toString());
        locator = LocatorFactory.getLocator();
    }

    @AfterClass
    public static void stopCluster() {
        cluster.stop();
        // The sample rate property has a different prefix, so it is cleared separately below.
        for (String name : new String[] { "clusternodes", "tempdir", "imon.monitoring", "millispersecond" }) {
            System.clearProperty("itac.artes." + name);
        }
        System.clearProperty("itac.agent.samplerate");
    }

    @Test
    public void test1BeansReachTheServiceWithRebuiltValues() throws Exception {
        for (String name : new String[] { HOST, PROCESS, LOCATOR, AGENT }) {
            assertTrue(name, MBS.isRegistered(new ObjectName(name)));
        }
        // The agent bean is not in the wait, because it is never sent to the service.
        await(() -> monitor.getValues().keySet().containsAll(Arrays.asList(HOST, PROCESS, LOCATOR)));
        Map<String, Map<String, Object>> values = monitor.getValues();
        assertEquals(MBS.getAttribute(Host.getObjectName(), "HostName"), values.get(HOST).get("HostName"));
        assertEquals(MBS.getAttribute(Process.getObjectName(), "Pid"), values.get(PROCESS).get("Pid"));
        assertEquals("test", values.get(LOCATOR).get("ClusterName"));
        // The agent's own bean is registered locally but never with the service.
        assertFalse(monitor.getRegisteredBeans().contains(AGENT));
    }

    @Test
    public void test2SetIntervalAndDoMeasureTakeEffect() throws Exception {
        await(() -> monitor.getValues().containsKey(PROCESS));
        // A one-hour interval stops regular sampling, so the process uptime must stay the same
        // over the next second.
        monitor.queueCommand(command(AgentCommand.SET_INTERVAL, 3600));
        await(() -> "*SET_INTERVAL".equals(MBS.getAttribute(new ObjectName(AGENT), "CommandName")));
        // Allows any send already in flight to arrive before the uptime is read.
        Thread.sleep(200);
        Object uptime = monitor.getValues().get(PROCESS).get("ProcessUptimeMillis");
        Thread.sleep(1000);
        assertEquals(uptime, monitor.getValues().get(PROCESS).get("ProcessUptimeMillis"));
        monitor.queueCommand(command(AgentCommand.DO_MEASURE, null));
        // DO_MEASURE forces a sample despite the long interval, so the uptime changes.
        await(() -> !uptime.equals(monitor.getValues().get(PROCESS).get("ProcessUptimeMillis")));
        // After the service forgets HOST, RESET_BEANS must make the agent register it again.
        monitor.forgetBean(HOST);
        monitor.queueCommand(command(AgentCommand.RESET_BEANS, null));
        await(() -> monitor.getRegisteredBeans().contains(HOST));
        // Restores an interval of 1, so later tests get regular samples again.
        monitor.queueCommand(command(AgentCommand.SET_INTERVAL, 1));
    }

    @Test
    public void test3ForgottenBeanIsRegisteredAgain() throws Exception {
        await(() -> monitor.getRegisteredBeans().contains(PROCESS));
        // The forgotten bean's next delta is answered RESULT_BEAN_NOT_REGISTERED, and the wait
        // expects the agent to register it again.
        monitor.forgetBean(PROCESS);
        assertFalse(monitor.getRegisteredBeans().contains(PROCESS));
        await(() -> monitor.getRegisteredBeans().contains(PROCESS));
    }

    @Test
    public void test4SetAttributesAndOperationCommands() throws Exception {
        // Creates the statistics bean so that the agent picks it up and registers it with the
        // service.
        ArtesCallStatistic.getInstance();
        ObjectName statistics = new ObjectName(STATISTICS);
        await(() -> monitor.getRegisteredBeans().contains(statistics.getCanonicalName()));
        MBeanAttributeInfo[] attributes = MBS.getMBeanInfo(statistics).getAttributes();
        int active = 0;
        // SET_ATTRIBUTES addresses an attribute by its index in the MBeanInfo, so this finds the
        // index of Active. Without such an attribute the loop runs past the array's end and
        // throws.
        while (!attributes[active].getName().equals("Active")) {
            active++;
        }
        Command set = command(AgentCommand.SET_ATTRIBUTES, null);
        set.objectName = statistics.getCanonicalName();
        set.parameter = new AgentAttribute[] { new AgentAttribute(active, AgentDataFactory.create(Boolean.FALSE)) };
        monitor.queueCommand(set);
        // An operation command named by its method, with its single argument "300" at index 0,
        // aimed at the same statistics bean.
        monitor.queueCommand(new Command("addIntervalGrouping", CommandPriority.NORMAL.ordinal(), 0,
                new AgentAttribute[] { new AgentAttribute(0, AgentDataFactory.create("300")) }, set.objectName));
        // Passes only when both queued commands have been applied.
        await(() -> MBS.getAttribute(statistics, "Active").equals(Boolean.FALSE)
                && (Boolean) MBS.invoke(statistics, "containsIntervalGrouping", new Object[] { "300" },
                        new String[] { String.class.getName() }));
    }

    @Test
    public void test5SkippedBeanIsNotSentAnyMore() throws Exception {
        // The agent lists the skipped bean in its SkippedObjects attribute once it has received
        // RESULT_SKIP_BEAN.
        monitor.skipBean(PROCESS);
        await(() -> Arrays.equals(new String[] { PROCESS }, (String[]) MBS.getAttribute(new ObjectName(AGENT), "SkippedObjects")));
        Object uptime = monitor.getValues().get(PROCESS).get("ProcessUptimeMillis");
        Thread.sleep(1000);
        // No new process values arrive after the skip.
        assertEquals(uptime, monitor.getValues().get(PROCESS).get("ProcessUptimeMillis"));
    }

    @Test
    public void test6ShutdownReleasesClientAndUnregistersBeans() throws Exception {
        await(() -> monitor.getRegisteredBeans().contains(HOST));
        locator.shutdown();
        for (String name : new String[] { HOST, PROCESS, LOCATOR, AGENT, STATISTICS }) {
            assertFalse(name, MBS.isRegistered(new ObjectName(name)));
        }
        // Exactly one client release reached the service, and releaseClient dropped that client's
        // beans, which leaves the registered set empty.
        assertEquals(1, monitor.getReleasedClients());
        assertTrue(monitor.getRegisteredBeans().isEmpty());
    }

    private static Command command(AgentCommand agentCommand, Object parameter) {
        // The command from AgentCommand gets a normal priority and the current time before it is
        // queued.
        Command command = agentCommand.getCommand();
        command.priority = CommandPriority.NORMAL.ordinal();
        command.timestamp = System.currentTimeMillis();
        if (parameter != null) {
            // A single argument at index 0, converted through AgentDataFactory.
            command.parameter = new AgentAttribute[] { new AgentAttribute(0, AgentDataFactory.create(parameter)) };
        }
        return command;
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        // Polls up to 100 times at 50 ms, about 5 s, then evaluates the condition once more so
        // that a timeout fails the test.
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.call());
    }
}
