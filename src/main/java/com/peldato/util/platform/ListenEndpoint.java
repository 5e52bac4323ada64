package com.peldato.util.platform;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.util.Comparator;

/**
 * An address and port a node listens on, plain or secure. An address with a colon is IPv6.
 */
public class ListenEndpoint {

    private final String ipAddress;
    private final short prefix;
    private final int port;
    private final boolean secure;
    private final boolean ipv6;

    /**
     * @param ip
     *            the numeric address, IPv6 without brackets
     * @param prefix
     *            the network prefix length of the address
     * @throws MalformedURLException
     *             if the address is empty or the port is outside 1..65535
     */
    public ListenEndpoint(String ip, short prefix, int port, boolean secure) throws MalformedURLException {
        if (ip == null || ip.length() == 0) {
            throw new MalformedURLException("Invalid address '" + ip + "'");
        }
        if (port <= 0 || port > 65535) {
            throw new MalformedURLException("Invalid port " + port);
        }
        this.ipAddress = ip;
        this.prefix = prefix;
        this.port = port;
        this.secure = secure;
        this.ipv6 = ip.indexOf(':') >= 0;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public short getPrefix() {
        return prefix;
    }

    public int getPort() {
        return port;
    }

    public boolean isSecure() {
        return secure;
    }

    public boolean isIpv6() {
        return ipv6;
    }

    /**
     * Orders IPv4 before IPv6, then by address, plain before secure, then by port. Endpoints that
     * differ only in the prefix compare equal.
     */
    public static class ListenEndpointComparator implements Comparator<ListenEndpoint>, Serializable {

        private static final long serialVersionUID = 1L;

        public int compare(ListenEndpoint o1, ListenEndpoint o2) {
            if (o1.ipv6 != o2.ipv6) {
                return o1.ipv6 ? 1 : -1;
            }
            int result = o1.ipAddress.compareTo(o2.ipAddress);
            if (result != 0) {
                return result;
            }
            if (o1.secure != o2.secure) {
                return o1.secure ? 1 : -1;
            }
            return o1.port < o2.port ? -1 : (o1.port > o2.port ? 1 : 0);
        }
    }
}
