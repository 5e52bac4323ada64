package com.peldato.artes.management;

/**
 * Where a cluster service runs: the id of its node.
 */
public interface ClusterServiceNode {

    String getNodeId();
}
