// Stand-in for the cluster's monitor service, which can't be had: written for the tests and the example.
package com.peldato.stub;

import com.peldato.artes.imon.domain.MonitorService;
import com.peldato.artes.imon.domain.entity.AgentAttribute;
import com.peldato.artes.imon.domain.entity.AgentAttributeInfo;
import com.peldato.artes.imon.domain.entity.AgentMBeanInfo;
import com.peldato.artes.imon.domain.entity.Command;
import com.peldato.artes.imon.domain.entity.Header;
import com.peldato.artes.imon.domain.entity.SendDeltaResult;
import com.peldato.artes.imon.IMonitoringConstants;
import com.peldato.artes.imon.jmx.convert.AgentTypeFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Keeps the bean infos each client registered (the domain name of registerMXBean being the bean's
 * object name), turns the deltas back into JMX values and hands out queued commands.
 */
public class StandInMonitorService implements MonitorService {

    /** Client (Header.toString()) to object name to registered info. */
    private final Map<String, Map<String, AgentMBeanInfo>> clients = new HashMap<String, Map<String, AgentMBeanInfo>>();
    private final Map<String, Map<String, Object>> values = new HashMap<String, Map<String, Object>>();
    private final Set<String> skipped = new TreeSet<String>();
    private final LinkedList<Command> commands = new LinkedList<Command>();
    private int releasedClients;

    public synchronized void releaseClient(Header clientInfo) {
        clients.remove(clientInfo.toString());
        releasedClients++;
        System.out.println("monitor: released " + clientInfo);
    }

    public synchronized void registerMXBean(Header clientInfo, String domainName, AgentMBeanInfo mbeanInfo) {
        Map<String, AgentMBeanInfo> beans = clients.get(clientInfo.toString());
        if (beans == null) {
            beans = new HashMap<String, AgentMBeanInfo>();
            clients.put(clientInfo.toString(), beans);
        }
        beans.put(domainName, mbeanInfo);
        System.out.println("monitor: registered " + domainName + " (" + mbeanInfo.attributes.length + " attributes)");
    }

    public synchronized void unregisterMXBean(Header clientInfo, String objectName) {
        Map<String, AgentMBeanInfo> beans = clients.get(clientInfo.toString());
        if (beans != null) {
            beans.remove(objectName);
        }
        System.out.println("monitor: unregistered " + objectName);
    }

    public synchronized SendDeltaResult[] sendDelta(Header clientInfo, String[] objectNames, AgentAttribute[][] deltas) {
        Map<String, AgentMBeanInfo> beans = clients.get(clientInfo.toString());
        List<SendDeltaResult> results = new ArrayList<SendDeltaResult>();
        for (int i = 0; i < objectNames.length; i++) {
            AgentMBeanInfo info = beans == null ? null : beans.get(objectNames[i]);
            if (info == null || skipped.contains(objectNames[i])) {
                results.add(new SendDeltaResult(objectNames[i], info == null ? IMonitoringConstants.RESULT_BEAN_NOT_REGISTERED
                        : IMonitoringConstants.RESULT_SKIP_BEAN));
                continue;
            }
            Map<String, Object> beanValues = values.get(objectNames[i]);
            if (beanValues == null) {
                beanValues = new HashMap<String, Object>();
                values.put(objectNames[i], beanValues);
            }
            for (AgentAttribute delta : deltas[i]) {
                AgentAttributeInfo attribute = info.attributes[delta.index];
                Object value = delta.value.getJmxValue(AgentTypeFactory.parse(attribute.type).getOpenType());
                beanValues.put(attribute.name, value);
                System.out.println("monitor: " + objectNames[i] + " " + attribute.name + " = "
                        + Arrays.deepToString(new Object[] { value }));
            }
        }
        return results.toArray(new SendDeltaResult[results.size()]);
    }

    public synchronized Command getCommand(Header clientInfo) {
        return commands.poll();
    }

    /** Hands the command to the next getCommand of any client. */
    public synchronized void queueCommand(Command command) {
        commands.add(command);
    }

    /** Object name to attribute name to the JMX value rebuilt from the deltas received. */
    public synchronized Map<String, Map<String, Object>> getValues() {
        Map<String, Map<String, Object>> copy = new HashMap<String, Map<String, Object>>();
        for (Map.Entry<String, Map<String, Object>> entry : values.entrySet()) {
            copy.put(entry.getKey(), new HashMap<String, Object>(entry.getValue()));
        }
        return copy;
    }

    /** The object names registered by the clients not released. */
    public synchronized Set<String> getRegisteredBeans() {
        Set<String> result = new TreeSet<String>();
        for (Map<String, AgentMBeanInfo> beans : clients.values()) {
            result.addAll(beans.keySet());
        }
        return result;
    }

    public synchronized int getReleasedClients() {
        return releasedClients;
    }

    /** Forgets the bean for every client, so its next delta answers RESULT_BEAN_NOT_REGISTERED. */
    public synchronized void forgetBean(String objectName) {
        for (Map<String, AgentMBeanInfo> beans : clients.values()) {
            beans.remove(objectName);
        }
    }

    /** Answers RESULT_SKIP_BEAN to every later delta of the bean. */
    public synchronized void skipBean(String objectName) {
        skipped.add(objectName);
    }
}
