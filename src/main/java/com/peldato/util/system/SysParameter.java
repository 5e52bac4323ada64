package com.peldato.util.system;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.net.InetAddress;
import java.util.Locale;

/**
 * Facts about the running JVM and its host.
 */
public class SysParameter {

    /** The host name is looked up once, because a name lookup can take long. */
    private static volatile String canonicalHostName;

    public String getCurrentWorkingDirectory() {
        return System.getProperty("user.dir");
    }

    /**
     * @return the process id taken from the runtime name "pid@host", or -1 if it has another form
     */
    public long getPid() {
        String name = ManagementFactory.getRuntimeMXBean().getName();
        int at = name.indexOf('@');
        try {
            return Long.parseLong(at > 0 ? name.substring(0, at) : name);
        } catch (NumberFormatException e) {
            return -1L;
        }
    }

    /**
     * @return the canonical name of the local host, or "localhost" if it can't be found
     */
    public String getJavaCanonicalHostName() {
        if (canonicalHostName == null) {
            try {
                canonicalHostName = InetAddress.getLocalHost().getCanonicalHostName();
            } catch (Exception e) {
                canonicalHostName = "localhost";
            }
        }
        return canonicalHostName;
    }

    /**
     * @return the canonical host name after its first dot, or null if the name has no domain part
     *         or is an address
     */
    public String getJavaDomainName() {
        String host = getJavaCanonicalHostName();
        int dot = host.indexOf('.');
        if (dot < 0 || host.matches("[0-9.]+") || host.indexOf(':') >= 0) {
            return null;
        }
        return host.substring(dot + 1);
    }

    /**
     * @return the physical memory of the host in bytes, or -1 if the JVM doesn't tell
     */
    public long getTotalPhysicalMemory() {
        OperatingSystemMXBean osBean = ManagementFactory.getOperatingSystemMXBean();
        try {
            Class<?> clazz = Class.forName("com.sun.management.OperatingSystemMXBean");
            return (Long) clazz.getMethod("getTotalPhysicalMemorySize").invoke(osBean);
        } catch (Exception e) {
            return -1L;
        }
    }

    public long getJavaMaxMemory() {
        return Runtime.getRuntime().maxMemory();
    }

    public long getJavaTotalMemory() {
        return Runtime.getRuntime().totalMemory();
    }

    public String getJavaHome() {
        return System.getProperty("java.home");
    }

    public String getJavaLocaleString() {
        return Locale.getDefault().toString();
    }

    /**
     * @return 3 under web start, 2 in a browser plug-in (applet), else 1 (application)
     */
    public int getJavaStartingType() {
        if (System.getProperty("javawebstart.version") != null) {
            return 3;
        }
        if (System.getProperty("browser") != null) {
            return 2;
        }
        return 1;
    }

    /**
     * @return the first token of the launch command, or null if the JVM doesn't tell
     */
    public String getMainClassName() {
        String command = System.getProperty("sun.java.command");
        if (command == null || command.trim().length() == 0) {
            return null;
        }
        return command.trim().split("\\s+")[0];
    }
}
