package com.peldato.artes.management;

/**
 * What a cluster service is: its name and how it may be used.
 */
public interface ClusterServiceInfo {

    String getServiceName();

    boolean isVetoable();

    boolean isParallizable();
}
