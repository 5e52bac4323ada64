package com.peldato.util.platform;

import com.peldato.util.logging.LogHandler;
import com.peldato.util.logging.LogLevel;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A node of a cluster: its host, the endpoints it listens on and the URL context it serves under.
 */
public class ClusterNode {

    private final String clusterName;
    private final String canonicalHostName;
    private final List<ListenEndpoint> listenEndpoints;
    private final String context;
    private final String nodeId;
    private final long lastUpdate;

    /**
     * @param lastUpdate
     *            time of the node's last update in milliseconds since the epoch
     */
    public ClusterNode(String clusterName, String hostname, List<ListenEndpoint> listenEndpoints, String context,
            String nodeId, long lastUpdate) {
        this.clusterName = clusterName;
        this.canonicalHostName = hostname;
        this.listenEndpoints = Collections.unmodifiableList(new ArrayList<ListenEndpoint>(listenEndpoints));
        this.context = context;
        this.nodeId = nodeId;
        this.lastUpdate = lastUpdate;
    }

    public String getClusterName() {
        return clusterName;
    }

    public String getCanonicalHostName() {
        return canonicalHostName;
    }

    public String getNodeId() {
        return nodeId;
    }

    public String getContext() {
        return context;
    }

    public long getLastUpdate() {
        return lastUpdate;
    }

    /**
     * The node lists carry no load of a node, so there is none.
     *
     * @return null
     */
    public LoadMeasure getLoad() {
        return null;
    }

    public List<ListenEndpoint> getListenEndpoints() {
        return listenEndpoints;
    }

    /**
     * @return http://host:port/context for each plain endpoint port, without duplicates, in
     *         endpoint order
     */
    public List<URL> getHttpHostnameUrls() {
        return getHostnameUrls(false);
    }

    /**
     * @return https://host:port/context for each secure endpoint port, without duplicates, in
     *         endpoint order
     */
    public List<URL> getHttpsHostnameUrls() {
        return getHostnameUrls(true);
    }

    private List<URL> getHostnameUrls(boolean secure) {
        Map<String, URL> urls = new LinkedHashMap<String, URL>();
        for (ListenEndpoint endpoint : listenEndpoints) {
            if (endpoint.isSecure() != secure) {
                continue;
            }
            String url = (secure ? "https://" : "http://") + canonicalHostName + ":" + endpoint.getPort()
                    + (context == null ? "" : context);
            if (!urls.containsKey(url)) {
                try {
                    urls.put(url, new URL(url));
                } catch (MalformedURLException e) {
                    LogHandler.log("ARTES", LogLevel.WARN, "Invalid node URL '" + url + "' skipped");
                }
            }
        }
        return new ArrayList<URL>(urls.values());
    }
}
