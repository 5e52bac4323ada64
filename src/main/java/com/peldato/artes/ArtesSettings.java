package com.peldato.artes;

import com.peldato.artes.ihap.AbstractLocator;
import com.peldato.artes.ihap.IManagementJob;
import com.peldato.artes.ihap.IhapLocator;
import com.peldato.artes.ihap.http.HttpConnectionMgr;
import com.peldato.artes.ihas.xml.ClusterSettingsFormat;
import com.peldato.util.logging.LogHandler;
import com.peldato.util.logging.LogLevel;
import com.peldato.util.system.SysParameter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The settings of the library. Each one is looked up when asked for: first as System property,
 * then in the file artes.properties in the properties directory (read again when it changes), then
 * in the settings the cluster hands out, which UPDATE_SERVER_SETTINGS fetches.
 */
public final class ArtesSettings {

    private static final String PROPERTIES_FILE = "artes.properties";

    private static volatile Properties clusterSettings = new Properties();

    private static Properties fileSettings = new Properties();
    private static File loadedFile;
    private static long loadedModified;
    private static long loadedLength;

    /**
     * Fetches the cluster settings from the first current node URL that answers and replaces the
     * held ones with them. Failures are logged, and the held settings then stay.
     */
    public static final IManagementJob UPDATE_SERVER_SETTINGS = new IManagementJob() {
        public void execute(IhapLocator locator) {
            for (URL url : ((AbstractLocator) locator).getCurrentClusterNodeUrls()) {
                try {
                    String response = HttpConnectionMgr.getInstance().doGetRequest(url + "/artes/settings",
                            getConnectionReadTimeOut());
                    clusterSettings = new ClusterSettingsFormat().parse(response);
                    return;
                } catch (Exception e) {
                    LogHandler.log("ARTES", LogLevel.WARN, "Unable to get cluster settings from '" + url + "': " + e);
                }
            }
            LogHandler.log("ARTES", LogLevel.WARN, "No cluster node handed out its settings");
        }
    };

    private ArtesSettings() {
    }

    /**
     * @return the value of the setting, or null if no source has it
     */
    public static String getProperty(String name) {
        String value = System.getProperty(name);
        if (value == null) {
            value = getFileSettings().getProperty(name);
        }
        if (value == null) {
            value = clusterSettings.getProperty(name);
        }
        return value;
    }

    /**
     * @return the value of the setting, or defaultValue if no source has it
     */
    public static String getProperty(String name, String defaultValue) {
        String value = getProperty(name);
        return value == null ? defaultValue : value;
    }

    /**
     * Reads artes.properties again when its path, time or length changed. A missing file gives no
     * settings.
     */
    private static synchronized Properties getFileSettings() {
        File file = new File(getPropDir(), PROPERTIES_FILE);
        long modified = file.lastModified();
        long length = file.length();
        if (!file.equals(loadedFile) || modified != loadedModified || length != loadedLength) {
            Properties properties = new Properties();
            if (file.isFile()) {
                InputStream in = null;
                try {
                    in = new FileInputStream(file);
                    properties.load(in);
                } catch (IOException e) {
                    LogHandler.log("ARTES", LogLevel.WARN, "Unable to read " + file.getAbsolutePath(), e);
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }
            fileSettings = properties;
            loadedFile = file;
            loadedModified = modified;
            loadedLength = length;
        }
        return fileSettings;
    }

    public static long getLong(String name, long defaultValue) {
        String value = getProperty(name);
        if (value != null) {
            try {
                return Long.parseLong(value.trim());
            } catch (NumberFormatException e) {
                LogHandler.log("ARTES", LogLevel.WARN, "Setting '" + name + "=" + value + "' is no number, "
                        + defaultValue + " used");
            }
        }
        return defaultValue;
    }

    private static boolean getBoolean(String name) {
        return Boolean.parseBoolean(getProperty(name, "false").trim());
    }

    /**
     * @return the URLs of itac.artes.clusternodes, a comma separated list; bad URLs are logged and
     *         skipped
     */
    public static List<URL> getDefaultClusterNodeURLs() {
        List<URL> result = new ArrayList<URL>();
        for (String part : getProperty("itac.artes.clusternodes", "").split(",")) {
            String url = part.trim();
            if (url.length() > 0) {
                try {
                    result.add(new URL(url));
                } catch (MalformedURLException e) {
                    LogHandler.log("ARTES", LogLevel.WARN, "Invalid cluster node URL '" + url + "' skipped");
                }
            }
        }
        return result;
    }

    public static File getTempDir() {
        return new File(getProperty("itac.artes.tempdir", System.getProperty("java.io.tmpdir")));
    }

    /**
     * @return the directory of artes.properties, from the System property itac.artes.propdir only
     *         (default: the working directory)
     */
    public static File getPropDir() {
        return new File(System.getProperty("itac.artes.propdir", System.getProperty("user.dir")));
    }

    public static String getAppId() {
        return getProperty("itac.artes.appid", "artes");
    }

    public static String getAppType() {
        return getProperty("itac.artes.apptype", "");
    }

    /**
     * @return the process id of this JVM, or -1 if unknown
     */
    public static long getPid() {
        return new SysParameter().getPid();
    }

    /**
     * @return the length of a "second" in milliseconds; all timeouts and intervals are counted in it
     */
    public static long getMillisPerSecond() {
        return getLong("itac.artes.millispersecond", 1000L);
    }

    /**
     * @return the connection timeout in seconds
     */
    public static int getConnectionTimeOut() {
        return (int) getLong("itac.artes.connection.timeout", 30L);
    }

    /**
     * @return the read timeout in seconds
     */
    public static int getConnectionReadTimeOut() {
        return (int) getLong("itac.artes.connection.readtimeout", 30L);
    }

    public static boolean isFailoverOn() {
        return getBoolean("itac.artes.ihas.failover");
    }

    public static boolean isLoadBalancingOn() {
        return getBoolean("itac.artes.ihas.loadbalancing");
    }

    public static boolean isAliveCheckOn() {
        return getBoolean("itac.artes.ihap.alivecheck");
    }

    public static boolean isMonitoringOn() {
        return getBoolean("itac.artes.imon.monitoring");
    }

    public static boolean isMonitoringDebugOn() {
        return getBoolean("itac.artes.imon.debug");
    }

    public static boolean isMonitoringAliveCheckOn() {
        return getBoolean("itac.artes.imon.alivecheck");
    }

    public static boolean isNoGroupAndNat() {
        return getBoolean("itac.artes.nogroupnat");
    }

    public static boolean isIpv6() {
        return getBoolean("itac.artes.ipv6");
    }

    public static boolean isSecure() {
        return getBoolean("itac.artes.secure");
    }
}
