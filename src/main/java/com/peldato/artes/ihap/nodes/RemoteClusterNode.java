package com.peldato.artes.ihap.nodes;

import com.peldato.util.logging.LogHandler;
import com.peldato.util.logging.LogLevel;
import com.peldato.util.platform.ClusterNode;
import com.peldato.util.platform.ListenEndpoint;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A cluster node as the client uses it: the URL it currently talks to and when it last answered.
 * The current URL starts as the first hostname URL of the node's security, else its first IP URL;
 * it is null only for a node without an endpoint of that security.
 */
public class RemoteClusterNode {

    private final ClusterNode clusterNode;
    private final boolean secure;
    private final boolean ipv6;
    private volatile URL currentUrl;
    private volatile boolean currentUrlIsAHostnameUrl;
    private volatile long lastAccess;

    RemoteClusterNode(ClusterNode clusterNode, boolean secure, boolean ipv6) {
        this.clusterNode = clusterNode;
        this.secure = secure;
        this.ipv6 = ipv6;
        List<URL> urls = getHostnameUrls();
        currentUrlIsAHostnameUrl = !urls.isEmpty();
        if (urls.isEmpty()) {
            urls = getIPUrls(secure, ipv6);
        }
        currentUrl = urls.isEmpty() ? null : urls.get(0);
    }

    /**
     * Takes over the current URL and last access of the node this one replaces.
     */
    void takeOver(RemoteClusterNode old) {
        if (old.currentUrl != null) {
            currentUrl = old.currentUrl;
            currentUrlIsAHostnameUrl = old.currentUrlIsAHostnameUrl;
        }
        lastAccess = old.lastAccess;
    }

    public ClusterNode getClusterNode() {
        return clusterNode;
    }

    public URL getCurrentUrl() {
        return currentUrl;
    }

    public void setCurrentUrl(URL currentUrl) {
        this.currentUrl = currentUrl;
    }

    public void setLastAccess(long lastAccess) {
        this.lastAccess = lastAccess;
    }

    public boolean isCurrentUrlIsAHostnameUrl() {
        return currentUrlIsAHostnameUrl;
    }

    public void setCurrentUrlIsAHostnameUrl(boolean currentUrlIsAHostnameUrl) {
        this.currentUrlIsAHostnameUrl = currentUrlIsAHostnameUrl;
    }

    public boolean isSecure() {
        return secure;
    }

    /**
     * @return http(s)://address:port/context for each endpoint of the given security, IPv6 ones
     *         (in brackets) only if ipv6 is true; without duplicates, in endpoint order
     */
    public List<URL> getIPUrls(boolean secure, boolean ipv6) {
        Map<String, URL> urls = new LinkedHashMap<String, URL>();
        String context = clusterNode.getContext() == null ? "" : clusterNode.getContext();
        for (ListenEndpoint endpoint : clusterNode.getListenEndpoints()) {
            if (endpoint.isSecure() != secure || (endpoint.isIpv6() && !ipv6)) {
                continue;
            }
            String host = endpoint.isIpv6() ? "[" + endpoint.getIpAddress() + "]" : endpoint.getIpAddress();
            String url = (secure ? "https://" : "http://") + host + ":" + endpoint.getPort() + context;
            add(urls, url);
        }
        return new ArrayList<URL>(urls.values());
    }

    /**
     * @return the current URL first, then the hostname and IP URLs of the node's security
     */
    List<URL> getAllUrls() {
        Map<String, URL> urls = new LinkedHashMap<String, URL>();
        if (currentUrl != null) {
            urls.put(currentUrl.toString(), currentUrl);
        }
        for (URL url : getHostnameUrls()) {
            urls.put(url.toString(), url);
        }
        for (URL url : getIPUrls(secure, ipv6)) {
            urls.put(url.toString(), url);
        }
        return new ArrayList<URL>(urls.values());
    }

    private List<URL> getHostnameUrls() {
        return secure ? clusterNode.getHttpsHostnameUrls() : clusterNode.getHttpHostnameUrls();
    }

    private static void add(Map<String, URL> urls, String url) {
        if (!urls.containsKey(url)) {
            try {
                urls.put(url, new URL(url));
            } catch (MalformedURLException e) {
                LogHandler.log("ARTES", LogLevel.WARN, "Invalid node URL '" + url + "' skipped");
            }
        }
    }
}
