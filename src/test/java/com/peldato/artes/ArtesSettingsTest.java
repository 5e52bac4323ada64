/*
 * Checks how ArtesSettings resolves each setting when several sources hold it. The test first
 * feeds cluster settings through UPDATE_SERVER_SETTINGS from a local HTTP server. It then writes
 * an artes.properties file into a temp folder, points itac.artes.propdir at it and sets a System
 * property. Finally it reads settings that each come from a different source. tearDown clears both
 * System properties and stops the server, because System properties outlive a test in the same
 * JVM.
 */
package com.peldato.artes;

import static org.junit.Assert.assertEquals;

import com.peldato.artes.ihap.AbstractLocator;
import com.peldato.artes.ihap.AbstractProxy;
import com.peldato.artes.ihas.xml.ClusterSettingsFormat;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The order of the settings' sources: System property, then artes.properties, then the cluster's
 * settings, then the default.
 */
public class ArtesSettingsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Created inside the test, so tearDown stops it only if the test got that far.
     */
    private HttpServer server;

    @After
    public void tearDown() {
        System.clearProperty("itac.artes.propdir");
        System.clearProperty("itac.artes.appid");
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void systemPropertyOverFileOverClusterOverDefault() throws Exception {
        // Final and mutable on purpose: the handler formats it again on every request, so clearing
        // it later changes what the second update pass receives.
        final Properties cluster = new Properties();
        cluster.setProperty("itac.artes.appid", "cluster");
        cluster.setProperty("itac.artes.apptype", "cluster");
        cluster.setProperty("itac.artes.connection.timeout", "7");
        // Port 0 lets the system pick a free port; the real port is read back from getAddress
        // below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only paths under "/up/artes/settings" have a handler; each request gets the current
        // cluster properties, formatted by ClusterSettingsFormat as UTF-8, with status 200 and the
        // exact body length.
        server.createContext("/up/artes/settings", exchange -> {
            byte[] body = new ClusterSettingsFormat().format(cluster).getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // the first node doesn't answer (404), so the settings come from the second
        final List<URL> nodeUrls = Arrays.asList(new URL(base + "/down"), new URL(base + "/up"));
        // Only the node list matters here; the proxy factory returns null.
        AbstractLocator locator = new AbstractLocator() {
            @Override
            protected <T> AbstractProxy getAbstractProxy(String serviceUrl, boolean strictCompatibility) {
                return null;
            }

            @Override
            public List<URL> getCurrentClusterNodeUrls() {
                return nodeUrls;
            }
        };
        // Loads the cluster's appid, apptype and timeout 7 before the file and the System property
        // exist.
        ArtesSettings.UPDATE_SERVER_SETTINGS.execute(locator);

        File dir = folder.getRoot();
        Properties file = new Properties();
        file.setProperty("itac.artes.appid", "file");
        file.setProperty("itac.artes.apptype", "file");
        // Surrounding spaces, an entry that isn't a URL and an empty entry; only the two real URLs
        // are expected back, trimmed.
        file.setProperty("itac.artes.clusternodes", " http://a:1 ,no url, ,http://b:2");
        OutputStream out = new FileOutputStream(new File(dir, "artes.properties"));
        file.store(out, null);
        out.close();
        System.setProperty("itac.artes.propdir", dir.getAbsolutePath());
        System.setProperty("itac.artes.appid", "system");

        // appid is in all three sources and the System property wins. apptype is in the file and
        // the cluster, and the file wins. The connection timeout is only in the cluster and gives
        // 7. The read timeout is in none and gives the default 30.
        assertEquals("system", ArtesSettings.getAppId());
        assertEquals("file", ArtesSettings.getAppType());
        assertEquals(7, ArtesSettings.getConnectionTimeOut());
        assertEquals(30, ArtesSettings.getConnectionReadTimeOut());
        assertEquals(Arrays.asList("http://a:1", "http://b:2"), toStrings(ArtesSettings.getDefaultClusterNodeURLs()));

        // Removing the System property makes the file's value visible again at the next get.
        System.clearProperty("itac.artes.appid");
        assertEquals("file", ArtesSettings.getAppId());

        // the next pass replaces the cluster's settings
        cluster.clear();
        // With the cluster properties now empty, the timeout falls back to the default 30 instead
        // of keeping 7.
        ArtesSettings.UPDATE_SERVER_SETTINGS.execute(locator);
        assertEquals(30, ArtesSettings.getConnectionTimeOut());
    }

    /**
     * Comparing strings avoids URL.equals, which may resolve host names.
     */
    private static List<String> toStrings(List<URL> urls) {
        String[] result = new String[urls.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = urls.get(i).toString();
        }
        return Arrays.asList(result);
    }
}
