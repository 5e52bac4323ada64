/*
 * The serializable identity of a monitored client process: cluster, host, application id, process
 * id and start time.
 */
package com.peldato.artes.imon.domain.entity;

import java.io.Serializable;

public final class Header implements Serializable {

    public String clusterName;
    public String hostname;
    public String appid;
    public long pid;
    public long starttime;

    public Header() {
    }

    public Header(final String _clusterName, final String _hostname, final String _appid, final long _pid, final long _starttime) {
        clusterName = _clusterName;
        hostname = _hostname;
        appid = _appid;
        pid = _pid;
        starttime = _starttime;
    }

    /**
     * Joins the five fields with '-'. For example, cluster c1, host h, appid a, pid 42 and
     * starttime 1000 give "c1-h-a-42-1000".
     */
    @Override
    public String toString() {
 	   return clusterName + '-' + hostname  + '-' + appid + '-' + pid + '-' + starttime;
    }
}
