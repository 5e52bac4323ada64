// Stand-in for the cluster server, which can't be had: written for the tests and the example.
package com.peldato.stub;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A cluster of {@link StandInNode}s on loopback. The nodes share the cluster name, the node list
 * and the cluster settings; each node keeps its own services, states, counts and vetos.
 */
public class StandInCluster {

    /** Authorization header of the IHAP request being handled on this thread. */
    static final ThreadLocal<String> AUTHORIZATION = new ThreadLocal<String>();

    private final String name;
    private final List<StandInNode> nodes = new CopyOnWriteArrayList<StandInNode>();
    /** Services hosted on every node, also on nodes added later. */
    private final Map<String, Object> hosted = new LinkedHashMap<String, Object>();
    private final Properties settings = new Properties();

    public StandInCluster(String clusterName) {
        this.name = clusterName;
    }

    /**
     * Starts a new node on the given port (0 takes a free one) with the services hosted so far.
     */
    public synchronized StandInNode addNode(int port) throws IOException {
        StandInNode node = new StandInNode(this, port);
        for (Map.Entry<String, Object> entry : hosted.entrySet()) {
            node.host(entry.getKey(), entry.getValue());
        }
        nodes.add(node);
        return node;
    }

    public List<StandInNode> getNodes() {
        return Collections.unmodifiableList(nodes);
    }

    public StandInNode getNode(int i) {
        return nodes.get(i);
    }

    /** Hosts the service on every node under the path of its interface's @ServiceDescription. */
    public void host(Object service) {
        host(StandInNode.pathOf(service), service);
    }

    public synchronized void host(String path, Object service) {
        hosted.put(path, service);
        for (StandInNode node : nodes) {
            node.host(path, service);
        }
    }

    /** Sets a cluster setting, served at /artes/settings. */
    public void setSetting(String name, String value) {
        settings.setProperty(name, value);
    }

    public void stop() {
        for (StandInNode node : nodes) {
            node.stop();
        }
    }

    /** The Authorization header of the IHAP request handled on this thread, null if none. */
    public static String currentAuthorization() {
        return AUTHORIZATION.get();
    }

    String getName() {
        return name;
    }

    Properties getSettings() {
        return (Properties) settings.clone();
    }

    /**
     * Starts a cluster "standin" with one node per port given, hosts the monitor service stand-in
     * on every node, prints the node URLs and runs until killed.
     */
    public static void main(String[] ports) throws Exception {
        StandInCluster cluster = new StandInCluster("standin");
        cluster.host(new StandInMonitorService());
        for (String port : ports) {
            System.out.println(cluster.addNode(Integer.parseInt(port.trim())).getUrl());
        }
        Thread.currentThread().join();
    }
}
