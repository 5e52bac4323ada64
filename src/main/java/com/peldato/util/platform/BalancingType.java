package com.peldato.util.platform;

/**
 * What a node's load value measures. The name travels as the "loadtype" of the node lists.
 */
public enum BalancingType {
    CPU, MEMORY, REQUESTS
}
