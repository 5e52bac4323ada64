package com.peldato.artes.ihap.nodes;

import com.peldato.util.platform.ClusterNode;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The nodes of the cluster the client knows. replaceNodes swaps in a new list, so a caller may
 * iterate getNodes() while the list is replaced. URLs are compared by their text.
 */
public class RemoteClusterList {

    private final boolean secure;
    private final boolean ipv6;
    private volatile List<RemoteClusterNode> nodes = Collections.emptyList();

    /**
     * @param secure
     *            true to use the https URLs of the nodes
     * @param ipv6
     *            true to use IPv6 addresses too
     */
    public RemoteClusterList(boolean secure, boolean ipv6) {
        this.secure = secure;
        this.ipv6 = ipv6;
    }

    public int size() {
        return nodes.size();
    }

    /**
     * @return the nodes, unmodifiable
     */
    public List<RemoteClusterNode> getNodes() {
        return nodes;
    }

    /**
     * @return for each node its current URL first, then its other hostname and IP URLs
     */
    public List<URL> getAllUrls() {
        Map<String, URL> urls = new LinkedHashMap<String, URL>();
        for (RemoteClusterNode node : nodes) {
            for (URL url : node.getAllUrls()) {
                if (!urls.containsKey(url.toString())) {
                    urls.put(url.toString(), url);
                }
            }
        }
        return new ArrayList<URL>(urls.values());
    }

    /**
     * @return the current URL of each node that has one
     */
    public List<URL> getCurrentUrls() {
        List<URL> urls = new ArrayList<URL>();
        for (RemoteClusterNode node : nodes) {
            URL url = node.getCurrentUrl();
            if (url != null) {
                urls.add(url);
            }
        }
        return urls;
    }

    /**
     * @return the node one of whose URLs is the given one, or null
     */
    public RemoteClusterNode getNodeForUrl(URL url) {
        if (url == null) {
            return null;
        }
        String wanted = url.toString();
        for (RemoteClusterNode node : nodes) {
            for (URL nodeUrl : node.getAllUrls()) {
                if (nodeUrl.toString().equals(wanted)) {
                    return node;
                }
            }
        }
        return null;
    }

    /**
     * @return the node with the given id, or null
     */
    public RemoteClusterNode getById(String nodeId) {
        for (RemoteClusterNode node : nodes) {
            if (node.getClusterNode().getNodeId() != null && node.getClusterNode().getNodeId().equals(nodeId)) {
                return node;
            }
        }
        return null;
    }

    /**
     * @return all URLs of the node with the given id, its current URL first; empty for an unknown id
     */
    public List<URL> getAllUrlsForNodeId(String nodeId) {
        RemoteClusterNode node = getById(nodeId);
        return node == null ? new ArrayList<URL>() : node.getAllUrls();
    }

    /**
     * Replaces the nodes by the given ones. A node whose id was known keeps its current URL and
     * last access.
     */
    public void replaceNodes(List<ClusterNode> clusterNodes) {
        List<RemoteClusterNode> newNodes = new ArrayList<RemoteClusterNode>(clusterNodes.size());
        for (ClusterNode clusterNode : clusterNodes) {
            RemoteClusterNode node = new RemoteClusterNode(clusterNode, secure, ipv6);
            RemoteClusterNode old = getById(clusterNode.getNodeId());
            if (old != null) {
                node.takeOver(old);
            }
            newNodes.add(node);
        }
        nodes = Collections.unmodifiableList(newNodes);
    }
}
