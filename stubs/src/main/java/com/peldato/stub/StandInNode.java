// Stand-in for the cluster server, which can't be had: written for the tests and the example.
package com.peldato.stub;

import com.peldato.artes.ihas.ClusterService;
import com.peldato.artes.ihas.ServiceDescription;
import com.peldato.artes.ihas.ServiceState;
import com.peldato.artes.ihas.StartupVeto;
import com.peldato.artes.ihas.lookup.LookupClusterService;
import com.peldato.artes.ihas.xml.ClusterSettingsFormat;
import com.peldato.artes.ihas.xml.NodeListFormat;
import com.peldato.artes.ihas.xml.RestfulFormatType;
import com.peldato.artes.ihas.xml.ServiceListFormat;
import com.peldato.artes.ihas.xml.ServiceStateFormat;
import com.peldato.artes.ihas.xml.VetoListFormat;
import com.peldato.util.platform.ClusterNode;
import com.peldato.util.platform.ListenEndpoint;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * One node of a {@link StandInCluster}: an HttpServer on 127.0.0.1 per endpoint port, advertising
 * the canonical host "localhost" and context "", that answers the cluster's HTTP interface from
 * its real state.
 */
public class StandInNode {

    private final StandInCluster cluster;
    private final int port;
    private final String nodeId;
    /** Endpoint port to its server; null while that endpoint is stopped. */
    private final Map<Integer, HttpServer> servers = new TreeMap<Integer, HttpServer>();
    private final Map<String, Hosted> services = new ConcurrentHashMap<String, Hosted>();
    private final List<StartupVeto> vetos = new CopyOnWriteArrayList<StartupVeto>();
    private volatile String clusterName;

    /** A hosted service object with its state and counts. */
    private static class Hosted {
        final Object service;
        final Class<?> api;
        final long started = System.currentTimeMillis();
        volatile ServiceState state = ServiceState.REGISTERED;
        final AtomicLong requests = new AtomicLong();
        final AtomicLong failures = new AtomicLong();

        Hosted(Object service) {
            this.service = service;
            this.api = annotatedInterface(service);
        }
    }

    StandInNode(StandInCluster cluster, int port) throws IOException {
        this.cluster = cluster;
        this.port = addEndpoint(port);
        this.nodeId = "node-" + this.port;
    }

    /** The node's IP URL on its first port, {@code http://127.0.0.1:<port>}. */
    public URL getUrl() {
        try {
            return new URL("http://127.0.0.1:" + port);
        } catch (MalformedURLException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getNodeId() {
        return nodeId;
    }

    /** Hosts the service under urlContext + serviceName of its interface's @ServiceDescription. */
    public void host(Object service) {
        host(pathOf(service), service);
    }

    public void host(String path, Object service) {
        services.put(path, new Hosted(service));
    }

    public void setState(String path, ServiceState state) {
        hosted(path).state = state;
    }

    public long getRequestCount(String path) {
        return hosted(path).requests.get();
    }

    public long getFailureCount(String path) {
        return hosted(path).failures.get();
    }

    public void addVeto(StartupVeto veto) {
        vetos.add(veto);
    }

    /** Lets the node advertise another cluster name than its cluster's. */
    public void setClusterName(String clusterName) {
        this.clusterName = clusterName;
    }

    /**
     * Listens on one more endpoint port (0 takes a free one) and returns it, so the node has
     * further URLs.
     */
    public synchronized int addEndpoint(int endpointPort) throws IOException {
        HttpServer server = bind(endpointPort);
        int bound = server.getAddress().getPort();
        servers.put(bound, server);
        return bound;
    }

    /** Stops one endpoint port; connections to it are refused until start(). */
    public synchronized void stopEndpoint(int endpointPort) {
        HttpServer server = servers.put(endpointPort, null);
        if (server != null) {
            server.stop(0);
            ((ExecutorService) server.getExecutor()).shutdown();
        }
    }

    /** Stops every endpoint of the node. */
    public synchronized void stop() {
        for (Integer p : new ArrayList<Integer>(servers.keySet())) {
            stopEndpoint(p);
        }
    }

    /** Binds the stopped endpoints again on their ports. */
    public synchronized void start() throws IOException {
        for (Map.Entry<Integer, HttpServer> entry : servers.entrySet()) {
            if (entry.getValue() == null) {
                entry.setValue(bind(entry.getKey()));
            }
        }
    }

    public synchronized boolean isRunning() {
        for (HttpServer server : servers.values()) {
            if (server != null) {
                return true;
            }
        }
        return false;
    }

    String getClusterName() {
        return clusterName != null ? clusterName : cluster.getName();
    }

    /** The node as the node list shows it, with all its endpoint ports. */
    synchronized ClusterNode toClusterNode() {
        List<ListenEndpoint> endpoints = new ArrayList<ListenEndpoint>();
        try {
            for (Integer p : servers.keySet()) {
                endpoints.add(new ListenEndpoint("127.0.0.1", (short) 8, p, false));
            }
        } catch (MalformedURLException e) {
            throw new IllegalStateException(e);
        }
        return new ClusterNode(getClusterName(), "localhost", endpoints, "", nodeId, System.currentTimeMillis());
    }

    static String pathOf(Object service) {
        Class<?> api = annotatedInterface(service);
        if (api == null) {
            throw new IllegalArgumentException(service.getClass().getName() + " has no interface with a @ServiceDescription");
        }
        ServiceDescription description = api.getAnnotation(ServiceDescription.class);
        return description.urlContext() + description.serviceName();
    }

    private static Class<?> annotatedInterface(Object service) {
        for (Class<?> c = service.getClass(); c != null; c = c.getSuperclass()) {
            for (Class<?> i : c.getInterfaces()) {
                if (i.isAnnotationPresent(ServiceDescription.class)) {
                    return i;
                }
            }
        }
        return null;
    }

    private Hosted hosted(String path) {
        Hosted hosted = services.get(path);
        if (hosted == null) {
            throw new IllegalArgumentException("Nothing hosted at " + path);
        }
        return hosted;
    }

    private HttpServer bind(int endpointPort) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), endpointPort), 50);
        server.createContext("/", this::answer);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    /** Answers one request of the cluster's HTTP interface. */
    private void answer(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            RestfulFormatType type = RestfulFormatType.parse(query.get("type"));
            Hosted hosted = services.get(path);
            String body = null;
            if ("POST".equals(exchange.getRequestMethod())) {
                if (hosted != null) {
                    call(exchange, hosted);
                    return;
                }
            } else if (path.equals("/artes/nodes")) {
                body = nodes(type);
            } else if (path.equals("/artes/lookup")) {
                body = lookup(query.get("service"), type);
            } else if (path.equals("/artes/vetos")) {
                body = new VetoListFormat().format(new ArrayList<StartupVeto>(vetos));
            } else if (path.equals("/artes/settings")) {
                body = new ClusterSettingsFormat().format(cluster.getSettings());
            } else if (hosted != null) {
                body = new ServiceStateFormat().format(hosted.state, hosted.api, hosted.started,
                        hosted.requests.get(), hosted.failures.get(), type);
            }
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
                send(exchange, body.getBytes("UTF-8"));
            }
        } finally {
            exchange.close();
        }
    }

    /** The running nodes of this node's cluster name, under that name. */
    private String nodes(RestfulFormatType type) {
        List<ClusterNode> list = new ArrayList<ClusterNode>();
        for (StandInNode node : cluster.getNodes()) {
            if (node.isRunning() && node.getClusterName().equals(getClusterName())) {
                list.add(node.toClusterNode());
            }
        }
        return new NodeListFormat().format(list, getClusterName(), type);
    }

    /**
     * The running nodes of this cluster that host the service, empty if this node doesn't; the
     * node that served the service least comes first, so a renewed lookup balances the load.
     */
    private String lookup(final String service, RestfulFormatType type) {
        List<StandInNode> hosts = new ArrayList<StandInNode>();
        if (service != null && services.containsKey(service)) {
            for (StandInNode node : cluster.getNodes()) {
                if (node.isRunning() && node.getClusterName().equals(getClusterName())
                        && node.services.containsKey(service)) {
                    hosts.add(node);
                }
            }
        }
        Collections.sort(hosts, new Comparator<StandInNode>() {
            public int compare(StandInNode a, StandInNode b) {
                return Long.compare(a.getRequestCount(service), b.getRequestCount(service));
            }
        });
        List<LookupClusterService> found = new ArrayList<LookupClusterService>();
        for (StandInNode node : hosts) {
            found.add(new LookupClusterService(new ClusterService(service, node.nodeId), node.toClusterNode()));
        }
        return new ServiceListFormat().format(found, getClusterName(), type, new StringBuilder());
    }

    /** One IHAP call, gzip in both directions when the request says so. */
    private void call(HttpExchange exchange, Hosted hosted) throws IOException {
        boolean gzip = "gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"));
        InputStream in = gzip ? new GZIPInputStream(exchange.getRequestBody()) : exchange.getRequestBody();
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        OutputStream out = gzip ? new GZIPOutputStream(reply) : reply;
        hosted.requests.incrementAndGet();
        boolean success = false;
        StandInCluster.AUTHORIZATION.set(exchange.getRequestHeaders().getFirst("Authorization"));
        try {
            success = IhapCallHandler.handle(hosted.service, in, headerSize(exchange), out);
            out.close();
        } catch (IOException e) {
            exchange.sendResponseHeaders(500, -1);
            return;
        } finally {
            StandInCluster.AUTHORIZATION.remove();
            if (!success) {
                hosted.failures.incrementAndGet();
            }
        }
        if (gzip) {
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        send(exchange, reply.toByteArray());
    }

    private static void send(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
    }

    /** Byte size of the request line and header lines. */
    private static int headerSize(HttpExchange exchange) {
        int size = exchange.getRequestMethod().length() + exchange.getRequestURI().toString().length() + 13;
        for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
            for (String value : header.getValue()) {
                size += header.getKey().length() + value.length() + 4;
            }
        }
        return size + 2;
    }

    private static Map<String, String> query(String rawQuery) throws IOException {
        Map<String, String> result = new HashMap<String, String>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    result.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                            URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return result;
    }
}
