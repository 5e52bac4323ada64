/*
 * Runs one client session against the monitor service. It reads the cluster name and node count
 * from the locator, registers a bean type with one attribute, sends one value for it, asks for a
 * pending command, then releases the client and shuts the locator down. The single header object
 * built first is passed unchanged to each of the four monitor calls.
 */
import com.peldato.artes.ihap.IhapLocator;
import com.peldato.artes.ihap.LocatorFactory;
import com.peldato.artes.imon.domain.MonitorService;
import com.peldato.artes.imon.domain.entity.AgentAttribute;
import com.peldato.artes.imon.domain.entity.AgentAttributeInfo;
import com.peldato.artes.imon.domain.entity.AgentDescriptor;
import com.peldato.artes.imon.domain.entity.AgentMBeanInfo;
import com.peldato.artes.imon.domain.entity.Command;
import com.peldato.artes.imon.domain.entity.Header;
import com.peldato.artes.imon.domain.entity.SendDeltaResult;
import com.peldato.artes.imon.jmx.convert.AgentDataFactory;
import com.peldato.artes.imon.jmx.convert.AgentTypeFactory;
import com.peldato.util.management.ManagementTools;

/**
 * Connects to the cluster named by itac.artes.clusternodes, looks the monitor service up and
 * sends it one bean with one value.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		IhapLocator locator = LocatorFactory.getLocator();
		System.out.println("Cluster " + locator.getClusterName() + " with " + locator.getNrOfClusterNodes() + " node(s)");

		MonitorService monitor = locator.lookup(MonitorService.class);
		Header header = new Header(locator.getClusterName(), "localhost", "example", 1, System.currentTimeMillis());
		String objectName = ManagementTools.createTypeObjectName("Example");
		// The attribute's type text and the value sent further down are both built from the int
		// 42.
		AgentAttributeInfo counter = new AgentAttributeInfo("Counter", AgentTypeFactory.create(42).toString(), true, false, false,
				new AgentDescriptor());
		monitor.registerMXBean(header, objectName, new AgentMBeanInfo(
				Example.class.getName(), new AgentAttributeInfo[] { counter }, null, null, null, new AgentDescriptor()));

		SendDeltaResult[] results = monitor.sendDelta(header, new String[] { objectName },
				new AgentAttribute[][] { { new AgentAttribute(0, AgentDataFactory.create(42)) } });
		System.out.println("Delta sent, " + results.length + " result(s)");

		Command command = monitor.getCommand(header);
		// getCommand may answer null, which is printed as none.
		System.out.println("Command: " + (command == null ? "none" : command.command));

		// The client is released under the same header before the locator itself is shut down.
		monitor.releaseClient(header);
		locator.shutdown();
	}
}
