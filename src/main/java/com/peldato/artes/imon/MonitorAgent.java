/*
 * Mirrors the MBeans of the project's JMX domain to a MonitorService. A single agent, created by
 * startAgent, runs loop on a daemon thread. Each turn, loop drains the service's commands into a
 * priority queue and runs them. Once the interval is due, it calls pass, which unregisters
 * vanished beans, registers new ones through register, collects changed attribute values in
 * pending via measure and ships them with send. The maps beans, pending and skipped are shared
 * with command handling and the static entry points, so the methods that change them hold the
 * agent's lock.
 */
package com.peldato.artes.imon;

import com.peldato.artes.ArtesSettings;
import com.peldato.artes.imon.domain.AgentCommand;
import com.peldato.artes.imon.domain.MonitorService;
import com.peldato.artes.imon.domain.entity.AgentAttribute;
import com.peldato.artes.imon.domain.entity.AgentAttributeInfo;
import com.peldato.artes.imon.domain.entity.AgentConstructorInfo;
import com.peldato.artes.imon.domain.entity.AgentDescriptor;
import com.peldato.artes.imon.domain.entity.AgentMBeanInfo;
import com.peldato.artes.imon.domain.entity.AgentNotificationInfo;
import com.peldato.artes.imon.domain.entity.AgentOperationInfo;
import com.peldato.artes.imon.domain.entity.AgentParameterInfo;
import com.peldato.artes.imon.domain.entity.Command;
import com.peldato.artes.imon.domain.entity.Header;
import com.peldato.artes.imon.domain.entity.SendDeltaResult;
import com.peldato.artes.imon.jmx.convert.AgentData;
import com.peldato.artes.imon.jmx.convert.AgentDataFactory;
import com.peldato.artes.imon.jmx.convert.AgentTypeFactory;
import com.peldato.artes.imon.statistic.ArtesCallStatistic;
import com.peldato.util.annotation.MBeanDescriptor;
import com.peldato.util.logging.LogHandler;
import com.peldato.util.logging.LogLevel;
import com.peldato.util.management.ManagementTools;
import com.peldato.util.system.SysParameter;

import java.lang.management.ManagementFactory;
import java.lang.reflect.AnnotatedElement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.PriorityBlockingQueue;

import javax.management.Attribute;
import javax.management.JMException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanConstructorInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.openmbean.SimpleType;

/**
 * Sends the MBeans of the project's JMX domain to the monitor service: each pass registers the
 * beans that are new, unregisters those that are gone and sends the attribute values that changed.
 * Between passes it fetches the service's commands and runs them by priority, once a second.
 */
public class MonitorAgent implements MonitorAgentMBean {

	private static final MBeanServer MBS = ManagementFactory.getPlatformMBeanServer();
	private static final String NAME = ManagementTools.createTypeObjectName("MonitorAgent");
	/** Stands for a value never sent, so that every first value counts as changed. */
	private static final Object NOT_SENT = new Object();

	/**
	 * At most one agent is reachable here; startAgent sets it and shutdown takes and clears it,
	 * both under the class lock.
	 */
	private static MonitorAgent agent;
	/**
	 * Volatile because isMonitoringThread and shutdown read it from threads other than the one
	 * that set it.
	 */
	private static volatile Thread thread;
	private static volatile boolean debug;

	/**
	 * Identifies this process in every call to the service; startAgent fills in clusterName and
	 * appid after construction, before the thread starts.
	 */
	private final Header header;
	private MonitorService service;
	/**
	 * Length of one second in milliseconds; it scales both the interval between passes and the
	 * loop's sleep, so a smaller value speeds the whole agent up.
	 */
	private long millisPerSecond;
	/** Seconds between passes. */
	private volatile long interval;
	/**
	 * Set at the start of every pass, so passes run by commands or flushDeltas also delay the next
	 * timed pass.
	 */
	private long lastPass;
	/**
	 * The loop's only exit condition; shutdown clears it before interrupting the thread.
	 */
	private volatile boolean running;
	/** Beans registered with the service, by canonical object name. */
	private final Map<String, Bean> beans = new HashMap<String, Bean>();
	/** Deltas not sent yet: object name, attribute index, attribute. */
	private final Map<String, Map<Integer, AgentAttribute>> pending = new LinkedHashMap<String, Map<Integer, AgentAttribute>>();
	/**
	 * Names the service answered with RESULT_SKIP_BEAN; measure never registers them again until
	 * RESET_BEANS clears the set.
	 */
	private final Set<String> skipped = new LinkedHashSet<String>();
	/**
	 * Higher priority runs first and equal priorities run oldest timestamp first: priorities 5 and
	 * 2 give 5 then 2, and two commands of priority 5 stamped 100 and 200 run 100 first.
	 */
	private final PriorityBlockingQueue<Command> commands = new PriorityBlockingQueue<Command>(11,
			(a, b) -> a.priority != b.priority ? b.priority - a.priority : Long.compare(a.timestamp, b.timestamp));
	/**
	 * Last command taken from the queue, kept only for the management getters.
	 */
	private volatile Command command;

	public MonitorAgent() {
		// The cluster name starts as null and the app id is overwritten by startAgent.
		header = new Header(null, new SysParameter().getJavaCanonicalHostName(), ArtesSettings.getAppId(),
				ArtesSettings.getPid(), ManagementFactory.getRuntimeMXBean().getStartTime());
	}

	/**
	 * Starts the one agent on a thread of its own and registers its bean; throws
	 * InstanceAlreadyExistsException while an agent runs.
	 */
	public static synchronized void startAgent(MonitorService service, boolean monitoringOn, long millisPerSecond,
			boolean monitoringDebugOn, String clusterName, String appId) throws JMException {
		// With monitoring off, no bean is registered and no thread is started, so a later shutdown
		// finds no agent.
		if (!monitoringOn) {
			return;
		}
		final MonitorAgent newAgent = new MonitorAgent();
		newAgent.initAgent(service, millisPerSecond);
		newAgent.header.clusterName = clusterName;
		newAgent.header.appid = appId;
		// Registration throws InstanceAlreadyExistsException while an earlier agent's bean is
		// registered, before any static field changes, so the running agent is left as it was.
		MBS.registerMBean(newAgent, new ObjectName(NAME));
		debug = monitoringDebugOn;
		agent = newAgent;
		// Must be true before the thread starts, or loop would end on its first check.
		newAgent.running = true;
		Thread newThread = new Thread(() -> newAgent.loop(), "MonitorAgent");
		// A daemon thread does not keep the JVM alive if shutdown is never called.
		newThread.setDaemon(true);
		thread = newThread;
		newThread.start();
	}

	/**
	 * Stops the agent's thread, sends what is pending, releases the client, ends the call statistic
	 * and unregisters the agent's bean.
	 */
	public static void shutdown(boolean monitoringDebugOn) throws JMException, InterruptedException {
		MonitorAgent oldAgent;
		synchronized (MonitorAgent.class) {
			// Taking and clearing the agent under the class lock makes a second shutdown see null
			// and only end the statistic.
			oldAgent = agent;
			agent = null;
		}
		if (oldAgent == null) {
			ArtesCallStatistic.shutdown();
			return;
		}
		debug = monitoringDebugOn;
		// running is cleared before the interrupt so that the loop, woken from its sleep, ends
		// instead of going round again.
		oldAgent.running = false;
		thread.interrupt();
		// Waiting for the loop to end means the final pass below runs alone and nothing is sent
		// after releaseClient.
		thread.join();
		thread = null;
		try {
			// This last pass sends the deltas gathered since the previous one; a failure here or
			// in releaseClient is only logged, so the bean is still unregistered.
			oldAgent.pass();
			oldAgent.service.releaseClient(oldAgent.header);
		} catch (Exception e) {
			LogHandler.log("PERF", LogLevel.WARN, "Monitor agent could not release its client", e);
		}
		// after the agent's last calls, which the statistic counts
		ArtesCallStatistic.shutdown();
		MBS.unregisterMBean(new ObjectName(NAME));
	}

	/**
	 * Sends the running agent's pending deltas now.
	 */
	public static void flushDeltas(boolean monitoringDebugOn) throws Exception {
		debug = monitoringDebugOn;
		// Reads the static field once so that a concurrent shutdown cannot turn it null between
		// the check and the call.
		MonitorAgent current = agent;
		if (current != null) {
			current.pass();
		}
	}

	public static boolean isMonitoringThread() {
		return Thread.currentThread() == thread;
	}

	public void initAgent(MonitorService service, long millisPerSecond) {
		this.service = service;
		this.millisPerSecond = millisPerSecond;
		// Throws NumberFormatException if the property is not a whole number.
		interval = Long.parseLong(ArtesSettings.getProperty(IAgentPropertyNames.PROP_AGENT_SAMPLERATE,
				String.valueOf(IMonitoringConstants.DEFAULT_INTERVAL)));
	}

	/**
	 * Registers the bean with the service if needed and sends its changed values.
	 */
	public synchronized void sendMeasures(String objectName) throws Exception {
		// Works even when no timed pass is due. A bean in skipped is not registered here either,
		// and send also flushes deltas other beans left pending.
		measure(Collections.singleton(new ObjectName(objectName)));
		send();
	}

	/**
	 * Commands are fetched on every turn, about once a second; passes run only when the interval
	 * has elapsed, and a failure in either step is logged without ending the loop.
	 */
	private void loop() {
		while (running) {
			try {
				runCommands();
			} catch (Exception e) {
				LogHandler.log("PERF", LogLevel.DEBUG, "Monitor agent could not fetch commands", e);
			}
			try {
				// With interval 60 and 1000 ms per second, a pass runs once 60000 ms have passed
				// since lastPass; because lastPass starts at 0, the first turn always passes.
				if (running && System.currentTimeMillis() - lastPass >= interval * millisPerSecond) {
					pass();
				}
			} catch (Exception e) {
				LogHandler.log("PERF", LogLevel.WARN, "Monitor agent pass failed", e);
			}
			try {
				// Sleeps at least 1 ms so a zero setting cannot make the loop spin. The interrupt
				// from shutdown is swallowed here and the running flag is checked next.
				Thread.sleep(Math.max(1, millisPerSecond));
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Unregisters the beans that are gone, registers new ones and sends the changed values.
	 */
	private synchronized void pass() throws Exception {
		lastPass = System.currentTimeMillis();
		// The query covers the whole domain, including this agent's own bean.
		Set<ObjectName> names = MBS.queryNames(new ObjectName(ManagementTools.DOMAIN + ":*"), null);
		for (Iterator<String> it = beans.keySet().iterator(); it.hasNext();) {
			String key = it.next();
			// ObjectName equality compares canonical names, so rebuilding the name from its
			// canonical key matches the queried name.
			if (!names.contains(new ObjectName(key))) {
				it.remove();
				// Drops the gone bean's unsent deltas so send never names a bean the service was
				// just told to unregister.
				pending.remove(key);
				service.unregisterMXBean(header, key);
				log("unregistered " + key);
			}
		}
		measure(names);
		send();
	}

	private void measure(Collection<ObjectName> names) {
		for (ObjectName name : names) {
			String key = name.getCanonicalName();
			try {
				Bean bean = beans.get(key);
				// An unknown name is registered on first sight unless the service asked to skip
				// it; register returns null for beans marked remoteBean = false, and those are
				// looked up again on every pass.
				if (bean == null && !skipped.contains(key)) {
					bean = register(name);
				}
				if (bean == null) {
					continue;
				}
				List<String> attributeNames = Arrays.asList(bean.names);
				for (Attribute attribute : MBS.getAttributes(name, bean.names).asList()) {
					int index = attributeNames.indexOf(attribute.getName());
					// Wrapping both values in one-element arrays lets deepEquals handle null and
					// compare array values by content. NOT_SENT equals nothing, so the first
					// reading of every attribute is a delta.
					if (!Arrays.deepEquals(new Object[] { bean.last[index] }, new Object[] { attribute.getValue() })) {
						bean.last[index] = attribute.getValue();
						Map<Integer, AgentAttribute> deltas = pending.get(key);
						if (deltas == null) {
							// A TreeMap keeps each bean's deltas in attribute-index order, and a
							// second change of the same attribute before send replaces the first.
							deltas = new TreeMap<Integer, AgentAttribute>();
							pending.put(key, deltas);
						}
						deltas.put(index, new AgentAttribute(index, AgentDataFactory.create(attribute.getValue())));
					}
				}
			} catch (Exception e) {
				// A failing bean is only logged and the others are still measured; if register
				// failed, the name is not in beans and is tried again on the next pass.
				LogHandler.log("PERF", LogLevel.WARN, "Monitor agent could not measure " + key, e);
			}
		}
	}

	/**
	 * Registers the bean with the service unless its MBean interface says remoteBean = false.
	 *
	 * @return the registered bean, or null
	 */
	private Bean register(ObjectName name) throws Exception {
		MBeanInfo info = MBS.getMBeanInfo(name);
		// The descriptor field interfaceClassName names the bean's management interface; without
		// it, no type or getter annotations are read.
		Object interfaceName = info.getDescriptor().getFieldValue("interfaceClassName");
		Class<?> mbeanInterface = interfaceName == null ? null
				: Class.forName((String) interfaceName, false, MBS.getClassLoaderFor(name));
		MBeanDescriptor typeDescriptor = mbeanInterface == null ? null : mbeanInterface.getAnnotation(MBeanDescriptor.class);
		if (typeDescriptor != null && !typeDescriptor.remoteBean()) {
			return null;
		}
		List<AgentAttributeInfo> attributes = new ArrayList<AgentAttributeInfo>();
		for (MBeanAttributeInfo a : info.getAttributes()) {
			try {
				String type = AgentTypeFactory.create(name, a).toString();
				AnnotatedElement getter = null;
				if (mbeanInterface != null && a.isReadable()) {
					// The getter name follows the JMX convention, for example isActive for a
					// boolean is-attribute Active, so its @MBeanDescriptor becomes the attribute's
					// descriptor.
					getter = mbeanInterface.getMethod((a.isIs() ? "is" : "get") + a.getName());
				}
				attributes.add(new AgentAttributeInfo(a.getName(), type, a.isReadable(), a.isWritable(), a.isIs(),
						descriptor(getter)));
			} catch (IllegalArgumentException e) {
				LogHandler.log("PERF", LogLevel.DEBUG, "Attribute " + a.getName() + " of " + name + " left out: " + e.getMessage());
			}
		}
		AgentOperationInfo[] operations = new AgentOperationInfo[info.getOperations().length];
		for (int i = 0; i < operations.length; i++) {
			MBeanOperationInfo o = info.getOperations()[i];
			// Operations, constructors and notifications are sent without descriptors.
			operations[i] = new AgentOperationInfo(o.getName(), parameters(o.getSignature()), o.getReturnType(), o.getImpact(), null);
		}
		AgentConstructorInfo[] constructors = new AgentConstructorInfo[info.getConstructors().length];
		for (int i = 0; i < constructors.length; i++) {
			MBeanConstructorInfo c = info.getConstructors()[i];
			constructors[i] = new AgentConstructorInfo(c.getName(), parameters(c.getSignature()), null);
		}
		AgentNotificationInfo[] notifications = new AgentNotificationInfo[info.getNotifications().length];
		for (int i = 0; i < notifications.length; i++) {
			MBeanNotificationInfo n = info.getNotifications()[i];
			notifications[i] = new AgentNotificationInfo(n.getNotifTypes(), n.getName(), null);
		}
		AgentMBeanInfo agentInfo = new AgentMBeanInfo(info.getClassName(),
				attributes.toArray(new AgentAttributeInfo[attributes.size()]), constructors, operations, notifications,
				descriptor(mbeanInterface));
		// The service takes the bean's object name as its domain name.
		service.registerMXBean(header, name.getCanonicalName(), agentInfo);
		log("registered " + name.getCanonicalName());
		Bean bean = new Bean(agentInfo);
		// Recorded only after the service accepted the registration, so a failed registerMXBean
		// leaves the name unknown and it is retried.
		beans.put(name.getCanonicalName(), bean);
		return bean;
	}

	private static AgentParameterInfo[] parameters(MBeanParameterInfo[] signature) {
		// Parameter descriptors are always null.
		AgentParameterInfo[] result = new AgentParameterInfo[signature.length];
		for (int i = 0; i < signature.length; i++) {
			result[i] = new AgentParameterInfo(signature[i].getName(), signature[i].getType(), null);
		}
		return result;
	}

	/**
	 * @return description, units and metric type of the element's @MBeanDescriptor, or null
	 */
	private static AgentDescriptor descriptor(AnnotatedElement element) {
		// A null element, such as a missing interface or getter, gives no descriptor.
		MBeanDescriptor d = element == null ? null : element.getAnnotation(MBeanDescriptor.class);
		if (d == null) {
			return null;
		}
		return new AgentDescriptor(new String[] { "description", "units", "metricType" }, new AgentData[] {
				AgentDataFactory.create(d.description()), AgentDataFactory.create(d.units()),
				AgentDataFactory.create(d.metricType()) });
	}

	/**
	 * Sends the pending deltas; a bean answered RESULT_BEAN_NOT_REGISTERED is registered again on
	 * the next pass, one answered RESULT_SKIP_BEAN is not sent any more.
	 */
	private synchronized void send() {
		if (pending.isEmpty()) {
			return;
		}
		// names and values are parallel arrays: values[i] holds the deltas of names[i] in index
		// order.
		String[] names = pending.keySet().toArray(new String[pending.size()]);
		AgentAttribute[][] values = new AgentAttribute[names.length][];
		for (int i = 0; i < names.length; i++) {
			values[i] = pending.get(names[i]).values().toArray(new AgentAttribute[0]);
			log("sending " + values[i].length + " values of " + names[i]);
		}
		// If sendDelta throws, the clear below is skipped and the deltas stay pending for the next
		// send.
		SendDeltaResult[] results = service.sendDelta(header, names, values);
		pending.clear();
		for (SendDeltaResult result : results == null ? new SendDeltaResult[0] : results) {
			// Every bean named in an answer is dropped from beans, so the next measure registers
			// it again unless it was just added to skipped.
			beans.remove(result.clientObjectName);
			if (result.code == IMonitoringConstants.RESULT_SKIP_BEAN) {
				skipped.add(result.clientObjectName);
			}
			log("answer " + result.code + " for " + result.clientObjectName);
		}
	}

	private void runCommands() throws Exception {
		// Fetches until the service returns null or a command with an empty name, then runs the
		// whole batch in priority order.
		for (Command c = service.getCommand(header); c != null && c.command != null && c.command.length() > 0; c = service.getCommand(header)) {
			commands.add(c);
		}
		for (Command c = commands.poll(); c != null; c = commands.poll()) {
			command = c;
			log("command " + c.command + " for " + c.objectName);
			try {
				// A failing command is logged and the rest of the batch still runs.
				execute(c);
			} catch (Exception e) {
				LogHandler.log("PERF", LogLevel.WARN, "Monitor agent command " + c.command + " failed", e);
			}
		}
	}

	private void execute(Command c) throws Exception {
		// A null parameter list counts as empty.
		AgentAttribute[] parameters = c.parameter == null ? new AgentAttribute[0] : c.parameter;
		if (!AgentCommand.isAgentCommand(c)) {
			ObjectName name = new ObjectName(c.objectName);
			Object[] args = new Object[parameters.length];
			for (AgentAttribute p : parameters) {
				// Each parameter carries its position, so arguments are placed by index rather
				// than by arrival order.
				args[p.index] = p.value.getJmxValue(null);
			}
			String[] signature = null;
			// The signature is taken from an operation with the command's name and argument count.
			// If several match, the last one wins; if none matches, the signature stays null.
			for (MBeanOperationInfo o : MBS.getMBeanInfo(name).getOperations()) {
				if (o.getName().equals(c.command) && o.getSignature().length == args.length) {
					signature = new String[args.length];
					for (int i = 0; i < args.length; i++) {
						signature[i] = o.getSignature()[i].getType();
					}
				}
			}
			log("result of " + c.command + ": " + MBS.invoke(name, c.command, args, signature));
			return;
		}
		// RESET_BEANS falls through into DO_MEASURE, so the pass that follows registers every bean
		// again.
		switch (AgentCommand.valueOf(c)) {
		case RESET_BEANS:
			synchronized (this) {
				beans.clear();
				skipped.clear();
			}
			// registers every bean anew at once
		case DO_MEASURE:
			pass();
			break;
		case SET_INTERVAL:
			// The first parameter is read as a long and becomes the number of seconds between
			// passes from the next loop turn on.
			interval = Long.parseLong(String.valueOf(parameters[0].value.getJmxValue(SimpleType.LONG)));
			break;
		case SET_ATTRIBUTES:
			ObjectName name = new ObjectName(c.objectName);
			AgentMBeanInfo info;
			synchronized (this) {
				info = beans.get(name.getCanonicalName()).info;
			}
			for (AgentAttribute p : parameters) {
				// p.index points into the attribute list sent at registration, and each value is
				// converted with that attribute's declared open type.
				AgentAttributeInfo a = info.attributes[p.index];
				MBS.setAttribute(name, new Attribute(a.name, p.value.getJmxValue(AgentTypeFactory.parse(a.type).getOpenType())));
			}
			break;
		}
	}

	private static void log(String message) {
		// Debug mode raises the agent's own messages from DEBUG to INFO so they show at default
		// log levels.
		LogHandler.log("PERF", debug ? LogLevel.INFO : LogLevel.DEBUG, "Monitor agent: " + message);
	}

	/**
	 * Not synchronized, since PriorityBlockingQueue is safe to read from other threads.
	 */
	public int getCommandQueueSize() {
		return commands.size();
	}

	public synchronized int getNrOfManagedObjects() {
		return beans.size();
	}

	public synchronized int getNrOfSkippedObjects() {
		return skipped.size();
	}

	public synchronized String[] getSkippedObjects() {
		return skipped.toArray(new String[skipped.size()]);
	}

	public Date getCommandTimestamp() {
		// Reads the volatile field once so the null check and the timestamp come from the same
		// command.
		Command c = command;
		return c == null ? null : new Date(c.timestamp);
	}

	public String getCommandName() {
		Command c = command;
		return c == null ? null : c.command;
	}

	/** A bean registered with the service and the values last measured. */
	private static class Bean {
		private final AgentMBeanInfo info;
		private final String[] names;
		private final Object[] last;

		private Bean(AgentMBeanInfo info) {
			this.info = info;
			// names, last and info.attributes share one index per attribute, which lets measure
			// look up a value's slot by its attribute name.
			names = new String[info.attributes.length];
			for (int i = 0; i < names.length; i++) {
				names[i] = info.attributes[i].name;
			}
			last = new Object[names.length];
			// Filling with NOT_SENT makes the first measurement send every attribute.
			Arrays.fill(last, NOT_SENT);
		}
	}
}
