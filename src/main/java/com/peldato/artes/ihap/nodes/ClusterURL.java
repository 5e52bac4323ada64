/*
 * Pairs a cluster node with the URL currently used to reach it; equality and hashing look only at
 * that URL's text, so two instances for different nodes with the same URL count as equal.
 */
package com.peldato.artes.ihap.nodes;

import com.peldato.util.platform.ClusterNode;

import java.net.URL;

public class ClusterURL {

    private final ClusterNode clusterNode;
    private URL activeURL;
    private boolean hostnameURL;

    public ClusterURL(ClusterNode clusterNode, URL activeURL) {
        this.clusterNode = clusterNode;
        this.activeURL = activeURL;
    }

    public URL getActiveURL() {
        return activeURL;
    }

    public ClusterNode getClusterNode() {
        return clusterNode;
    }

    public boolean isHostnameURL() {
        return hostnameURL;
    }

    public void setActiveURL(URL activeURL) {
        this.activeURL = activeURL;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final ClusterURL other = (ClusterURL) obj;
        // Compares string forms instead of calling URL.equals, which can resolve host names; two
        // null URLs are equal, one null is not.
        if (this.activeURL != other.activeURL && (this.activeURL == null || other.activeURL == null || !this.activeURL.toString().equals(other.activeURL.toString()))) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 5;
        // Uses the same string as equals so equal objects hash alike; a null URL gives 97 * 5 =
        // 485.
        hash = 97 * hash + (this.activeURL != null ? this.activeURL.toString().hashCode() : 0);
        return hash;
    }

    @Override
    public String toString() {
        return activeURL.toString();
    }

}
