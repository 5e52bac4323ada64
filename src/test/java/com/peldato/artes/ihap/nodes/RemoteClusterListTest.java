/*
 * Checks which URLs RemoteClusterList derives from ClusterNode endpoints under its two constructor
 * flags, and what replaceNodes keeps. The assertions show that the first flag selects secure
 * endpoints and the second admits IPv6 addresses. For each node, hostname URLs come before IP
 * URLs, and the current URL is hostname-based by default. A node whose id survives a replacement
 * keeps the current URL chosen for it.
 */
package com.peldato.artes.ihap.nodes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.peldato.util.platform.ClusterNode;
import com.peldato.util.platform.ListenEndpoint;

import java.net.URL;
import java.util.Arrays;

import org.junit.Test;

/**
 * Which URLs the client uses for the cluster's nodes, and what a node list replacement keeps.
 */
public class RemoteClusterListTest {

    private static ClusterNode node(String host, String nodeId, ListenEndpoint... endpoints) {
        // Fixed cluster "c", context "/ctx" and last update 0; only host, id and endpoints vary.
        return new ClusterNode("c", host, Arrays.asList(endpoints), "/ctx", nodeId, 0L);
    }

    private final ClusterNode a;
    private final ClusterNode b;

    public RemoteClusterListTest() throws Exception {
        // Node a has a plain and a secure IPv4 endpoint and a plain IPv6 one; node b has a single
        // plain endpoint.
        a = node("a", "n1", new ListenEndpoint("10.0.0.1", (short) 8, 80, false),
                new ListenEndpoint("10.0.0.1", (short) 8, 443, true), new ListenEndpoint("fe80::1", (short) 64, 80, false));
        b = node("b", "n2", new ListenEndpoint("10.0.0.2", (short) 8, 81, false));
    }

    @Test
    public void urlsFollowSecurityAndIpv6() throws Exception {
        RemoteClusterList plain = new RemoteClusterList(false, false);
        plain.replaceNodes(Arrays.asList(a, b));
        assertEquals("[http://a:80/ctx, http://b:81/ctx]", plain.getCurrentUrls().toString());
        assertEquals("[http://a:80/ctx, http://10.0.0.1:80/ctx, http://b:81/ctx, http://10.0.0.2:81/ctx]",
                plain.getAllUrls().toString());
        // A URL built from an IP address maps back to its node, and an unknown address gives null.
        assertSame(plain.getById("n2"), plain.getNodeForUrl(new URL("http://10.0.0.2:81/ctx")));
        assertNull(plain.getNodeForUrl(new URL("http://10.0.0.3:81/ctx")));

        RemoteClusterList ipv6 = new RemoteClusterList(false, true);
        ipv6.replaceNodes(Arrays.asList(a));
        // The IPv6 address appears in brackets, and only because the second flag is true.
        assertEquals("[http://a:80/ctx, http://10.0.0.1:80/ctx, http://[fe80::1]:80/ctx]", ipv6.getAllUrls().toString());

        // a node without a secure endpoint has no URL in a secure list
        RemoteClusterList secure = new RemoteClusterList(true, false);
        secure.replaceNodes(Arrays.asList(a, b));
        assertEquals("[https://a:443/ctx]", secure.getCurrentUrls().toString());
        assertEquals("[https://a:443/ctx, https://10.0.0.1:443/ctx]", secure.getAllUrls().toString());
        assertEquals("[]", secure.getAllUrlsForNodeId("n2").toString());
    }

    @Test
    public void replaceKeepsCurrentUrlOfStayingNodes() throws Exception {
        RemoteClusterList list = new RemoteClusterList(false, false);
        list.replaceNodes(Arrays.asList(a, b));
        RemoteClusterNode first = list.getById("n1");
        // n1's current URL is switched to its IP URL before the replacement.
        first.setCurrentUrl(new URL("http://10.0.0.1:80/ctx"));
        first.setCurrentUrlIsAHostnameUrl(false);

        ClusterNode c = node("c", "n3", new ListenEndpoint("10.0.0.3", (short) 8, 82, false));
        // n1 is rebuilt as a new ClusterNode with the same endpoints, so what is kept depends on
        // the node id, not on object identity.
        list.replaceNodes(Arrays.asList(node("a", "n1", a.getListenEndpoints().toArray(new ListenEndpoint[0])), c));
        assertEquals(2, list.size());
        assertNull(list.getById("n2"));
        // The current IP URL now comes first in n1's list.
        assertEquals("[http://10.0.0.1:80/ctx, http://a:80/ctx]", list.getAllUrlsForNodeId("n1").toString());
        assertEquals(false, list.getById("n1").isCurrentUrlIsAHostnameUrl());
        assertEquals("[http://10.0.0.1:80/ctx, http://c:82/ctx]", list.getCurrentUrls().toString());
    }
}
