/*
 * Round-trips the node list, service list, veto list, cluster settings and service state XML
 * formats, and feeds their parsers malformed documents. assertFails runs a parse, expects an
 * ArtesException, and searches the string form of that exception and each of its causes for the
 * expected text, so the text may sit at any depth of the chain. The node and nodeList helpers
 * build inputs with fixed cluster, context and timestamp values. A parallel test checks that
 * separate NodeListFormat instances give the same result when parsing the same text concurrently.
 */
package com.peldato.artes.ihas.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.peldato.artes.ArtesException;
import com.peldato.artes.ihas.ClusterService;
import com.peldato.artes.ihas.ServiceState;
import com.peldato.artes.ihas.StartupVeto;
import com.peldato.artes.ihas.lookup.LookupClusterService;
import com.peldato.util.platform.ClusterNode;
import com.peldato.util.platform.ListenEndpoint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;

/**
 * Round trips of the cluster's XML formats, and the errors their parsers report.
 */
public class XmlFormatsTest {

   /**
    * Prepended to handwritten inputs. The ping output is expected to start with it, followed by
    * CRLF.
    */
   private static final String HEAD = "<?xml version=\"1.0\"?>";
   /** Whole seconds, since the node list writes lastUpdate to the second. */
   private static final long LAST_UPDATE = 1700000000000L;

   /**
    * Unlike Runnable, run may throw checked exceptions, so lambdas can call parse directly.
    */
   private interface Parse {
      void run() throws Exception;
   }

   /** Asserts that the parse fails with an ArtesException whose causes tell the expected text. */
   private static void assertFails(String expected, Parse parse) throws Exception {
      try {
         parse.run();
         // fail throws an AssertionError, which the catch below does not take, so a parse that
         // succeeds fails the test.
         fail("no error for: " + expected);
      } catch (ArtesException e) {
         StringBuilder messages = new StringBuilder();
         // Collects every throwable from outermost to innermost, for example "X: outer | Y: inner
         // | ".
         for (Throwable t = e; t != null; t = t.getCause()) {
            messages.append(t).append(" | ");
         }
         assertTrue(messages.toString(), messages.indexOf(expected) >= 0);
      }
   }

   private static ClusterNode node(String host, String nodeId, ListenEndpoint... endpoints) {
      // Every node is in cluster "prod" with context "/ctx" and the same LAST_UPDATE.
      return new ClusterNode("prod", host, Arrays.asList(endpoints), "/ctx", nodeId, LAST_UPDATE);
   }

   @Test
   public void nodeListRoundTrip() throws Exception {
      ClusterNode b = node("b.example.org", "n2", new ListenEndpoint("10.0.0.2", (short) 8, 8080, false));
      // Node a has two plain ports on one address, given as 8080 then 80, plus a secure port and
      // an IPv6 endpoint. Node b comes first in the input to show the sorting.
      ClusterNode a = node("a.example.org", "n1", new ListenEndpoint("10.0.0.1", (short) 16, 8080, false),
            new ListenEndpoint("10.0.0.1", (short) 16, 80, false), new ListenEndpoint("10.0.0.1", (short) 16, 8443, true),
            new ListenEndpoint("fe80::1", (short) 64, 8080, false));
      NodeListFormat format = new NodeListFormat();
      String xml = format.format(Arrays.asList(b, a), "prod", RestfulFormatType.machine);
      // One ip attribute per address and prefix, with the plain ports written in ascending order
      // as "80,8080" although 8080 was given first.
      assertTrue(xml, xml.contains("ip=\"10.0.0.1/16\" httpPorts=\"80,8080\" httpsPorts=\"8443\""));

      List<ClusterNode> nodes = format.parse(xml);
      assertEquals(2, nodes.size());
      // sorted by host name
      ClusterNode first = nodes.get(0);
      assertEquals("prod", first.getClusterName());
      assertEquals("a.example.org", first.getCanonicalHostName());
      assertEquals("n1", first.getNodeId());
      assertEquals("/ctx", first.getContext());
      assertEquals(LAST_UPDATE, first.getLastUpdate());
      assertEquals("n2", nodes.get(1).getNodeId());
      StringBuilder endpoints = new StringBuilder();
      for (ListenEndpoint e : first.getListenEndpoints()) {
         endpoints.append(e.getIpAddress()).append('/').append(e.getPrefix()).append(':').append(e.getPort())
               .append(e.isSecure() ? "s" : "").append(e.isIpv6() ? "v6" : "").append(' ');
      }
      // The parsed order is 80, 8080, then the secure 8443, then the IPv6 endpoint, which isIpv6
      // flags.
      assertEquals("10.0.0.1/16:80 10.0.0.1/16:8080 10.0.0.1/16:8443s fe80::1/64:8080v6 ", endpoints.toString());
      assertEquals("[http://a.example.org:80/ctx, http://a.example.org:8080/ctx]",
            first.getHttpHostnameUrls().toString());
      assertEquals("[https://a.example.org:8443/ctx]", first.getHttpsHostnameUrls().toString());

      // the ping type names the cluster only
      String ping = format.format(Arrays.asList(a), "prod", RestfulFormatType.ping);
      // Ping output holds only the cluster element, so parsing it yields no nodes.
      assertEquals(HEAD + "\r\n<cluster name=\"prod\"/>", ping);
      assertEquals(0, format.parse(ping).size());
   }

   @Test
   public void nodeListsParseInParallel() throws Exception {
      // A one-node machine document shared unchanged by all tasks.
      final String xml = new NodeListFormat().format(
            Arrays.asList(node("a", "n1", new ListenEndpoint("10.0.0.1", (short) 8, 80, false))), "prod", RestfulFormatType.machine);
      List<Callable<Object>> parses = new ArrayList<Callable<Object>>();
      for (int i = 0; i < 4; i++) {
         // Each of the four tasks parses 300 times with its own NodeListFormat, and every parse
         // must give the same lastUpdate.
         parses.add(() -> {
            for (int j = 0; j < 300; j++) {
               assertEquals(LAST_UPDATE, new NodeListFormat().parse(xml).get(0).getLastUpdate());
            }
            return null;
         });
      }
      ExecutorService pool = Executors.newFixedThreadPool(4);
      try {
         for (Future<Object> parse : pool.invokeAll(parses)) {
            // get rethrows a task's assertion failure wrapped in ExecutionException, which fails
            // the test.
            parse.get();
         }
      } finally {
         // Placed in finally so the pool's threads end even when a get throws.
         pool.shutdown();
      }
   }

   /**
    * One cluster, host, node and endpoint. The arguments go inside the node and endpoint tags, so
    * each error case changes only those attributes.
    */
   private static String nodeList(String nodeAttributes, String endpointAttributes) {
      return HEAD + "<cluster name=\"c\"><host name=\"h\"><node context=\"/x\" nodeId=\"n\" " + nodeAttributes
            + "><endpoint " + endpointAttributes + "/></node></host></cluster>";
   }

   @Test
   public void nodeListErrors() throws Exception {
      final NodeListFormat format = new NodeListFormat();
      // Valid node and port attributes, so each case below varies only the attribute under test.
      final String okNode = "lastUpdate=\"2024-01-02 03:04:05\"";
      final String okPorts = "httpPorts=\"80\" httpsPorts=\"\"";
      // A host as the root, an unknown child of cluster, and a node directly under cluster without
      // a host are each rejected.
      assertFails("Unexpected tag 'host'", () -> format.parse(HEAD + "<host name=\"h\"/>"));
      assertFails("Unexpected tag 'machine'", () -> format.parse(HEAD + "<cluster name=\"c\"><machine/></cluster>"));
      assertFails("Unexpected tag 'node'", () -> format.parse(HEAD + "<cluster name=\"c\"><node/></cluster>"));
      assertFails("'lastUpdate=yesterday' value can't be parsed",
            () -> format.parse(nodeList("lastUpdate=\"yesterday\"", "ip=\"10.0.0.1/8\" " + okPorts)));
      assertFails("'ip=10.0.0.1' is not in the form 'ipAddress/prefix'",
            () -> format.parse(nodeList(okNode, "ip=\"10.0.0.1\" " + okPorts)));
      // A negative prefix is refused.
      assertFails("does not have a valid prefix", () -> format.parse(nodeList(okNode, "ip=\"10.0.0.1/-1\" " + okPorts)));
      // One bad entry in a port list fails the whole list; 0 counts as not positive.
      assertFails("'httpPort=0' is not parsable to a valid positive integer",
            () -> format.parse(nodeList(okNode, "ip=\"10.0.0.1/8\" httpPorts=\"80,0\" httpsPorts=\"\"")));
      assertFails("'httpsPort=x' is not parsable",
            () -> format.parse(nodeList(okNode, "ip=\"10.0.0.1/8\" httpPorts=\"\" httpsPorts=\"x\"")));
      // An empty address and the port 70000 are both expected to fail as URL errors.
      assertFails("can't be used to create an URL",
            () -> format.parse(nodeList(okNode, "ip=\"/8\" " + okPorts)));
      assertFails("can't be used to create an URL",
            () -> format.parse(nodeList(okNode, "ip=\"10.0.0.1/8\" httpPorts=\"\" httpsPorts=\"70000\"")));
   }

   @Test
   public void serviceListRoundTrip() throws Exception {
      ClusterNode nodeA = node("a", "n1", new ListenEndpoint("10.0.0.1", (short) 8, 80, false));
      ClusterNode nodeB = node("b", "n2", new ListenEndpoint("10.0.0.2", (short) 8, 80, false));
      List<LookupClusterService> services = new ArrayList<LookupClusterService>();
      services.add(new LookupClusterService(new ClusterService("/svc", "n2"), nodeB));
      // The null entry is skipped in both the XML and the summary.
      services.add(null);
      services.add(new LookupClusterService(new ClusterService("/svc", "n1"), nodeA));
      ServiceListFormat format = new ServiceListFormat();
      StringBuilder summary = new StringBuilder();

      String machine = format.format(services, "prod", RestfulFormatType.machine, summary);
      // Each node id is appended in list order with a leading space and comma separators: n2
      // first, then n1.
      assertEquals(" n2, n1", summary.toString());
      // Parse keeps document order and takes the service path from its first argument.
      assertEquals(Arrays.asList(new ClusterService("/svc", "n2"), new ClusterService("/svc", "n1")),
            format.parse("/svc", machine));

      // the human type names each service, which wins over the name the caller passes
      String human = format.format(services, "prod", RestfulFormatType.human, new StringBuilder());
      assertTrue(human, human.contains("clusterName=\"prod\"") && human.contains("host=\"b\" context=\"/ctx\""));
      assertEquals(Arrays.asList(new ClusterService("/svc", "n2"), new ClusterService("/svc", "n1")),
            format.parse("/other", human));

      // the rank orders, not the document order
      String ranked = HEAD + "<services><service rank=\"2\" nodeId=\"n2\"/><service rank=\"1\" nodeId=\"n1\"/></services>";
      assertEquals(Arrays.asList(new ClusterService("/s", "n1"), new ClusterService("/s", "n2")),
            format.parse("/s", ranked));
   }

   @Test
   public void serviceListErrors() throws Exception {
      final ServiceListFormat format = new ServiceListFormat();
      assertFails("Missing tag 'services'", () -> format.parse("/s", HEAD + "<service rank=\"0\" nodeId=\"n\"/>"));
      assertFails("Unexpected tag 'node'", () -> format.parse("/s", HEAD + "<services><node/></services>"));
      // A service without rank fails with NumberFormatException somewhere in the cause chain.
      assertFails("NumberFormatException", () -> format.parse("/s", HEAD + "<services><service nodeId=\"n\"/></services>"));
   }

   @Test
   public void vetoListRoundTrip() throws Exception {
      // The description holds quotes, an ampersand and angle brackets, which must be escaped and
      // restored; the null entry is dropped.
      List<StartupVeto> vetos = Arrays.asList(new StartupVeto("db", "no \"db\" & <no> cache", "start it"),
            null, new StartupVeto("disk", "full", "clean up"));
      VetoListFormat format = new VetoListFormat();
      List<StartupVeto> parsed = format.parse(format.format(vetos));
      assertEquals(Arrays.asList(vetos.get(0), vetos.get(2)), parsed);
      assertEquals("no \"db\" & <no> cache", parsed.get(0).getDescription());
      // An empty list round-trips to an empty list, not to an error.
      assertEquals(Collections.emptyList(), format.parse(format.format(new ArrayList<StartupVeto>())));
   }

   @Test
   public void vetoListErrors() throws Exception {
      final VetoListFormat format = new VetoListFormat();
      assertFails("Missing tag 'vetos'", () -> format.parse(HEAD + "<veto name=\"a\"/>"));
      assertFails("Unexpected tag 'hint'", () -> format.parse(HEAD + "<vetos><veto name=\"a\"><hint/></veto></vetos>"));
   }

   @Test
   public void clusterSettingsRoundTrip() throws Exception {
      Properties settings = new Properties();
      settings.setProperty("itac.artes.ihas.failover", "true");
      // A value with XML special characters and an empty value must both survive the round trip.
      settings.setProperty("a.quoted", "say \"<hi>\" & bye");
      settings.setProperty("empty", "");
      ClusterSettingsFormat format = new ClusterSettingsFormat();
      String xml = format.format(settings);
      // sorted by name
      assertTrue(xml, xml.indexOf("a.quoted") < xml.indexOf("empty") && xml.indexOf("empty") < xml.indexOf("itac"));
      // Properties equality compares every key and value, so nothing is lost or added.
      assertEquals(settings, format.parse(xml));
      assertEquals(new Properties(), format.parse(format.format(new Properties())));
   }

   @Test
   public void clusterSettingsErrors() throws Exception {
      final ClusterSettingsFormat format = new ClusterSettingsFormat();
      assertFails("Missing tag 'settings'", () -> format.parse(HEAD + "<setting name=\"a\" value=\"b\"/>"));
      assertFails("Unexpected tag 'option'", () -> format.parse(HEAD + "<settings><option/></settings>"));
      assertFails("Missing attribute 'name'", () -> format.parse(HEAD + "<settings><setting value=\"b\"/></settings>"));
      assertFails("Missing attribute 'value'", () -> format.parse(HEAD + "<settings><setting name=\"a\"/></settings>"));
   }

   @Test
   public void serviceStateRoundTrip() throws Exception {
      ServiceStateFormat format = new ServiceStateFormat();
      for (ServiceState state : ServiceState.values()) {
         // Machine output with no class and zero counts still carries each state.
         assertEquals(state, format.parse(format.format(state, null, 0, 0, 0, RestfulFormatType.machine)));
      }
      // Human output names the API class and the request and failure counts, and it still parses
      // to its state.
      String human = format.format(ServiceState.ACTIVE, Runnable.class, LAST_UPDATE, 7, 2, RestfulFormatType.human);
      assertTrue(human, human.contains("api=\"java.lang.Runnable\"") && human.contains("requests=\"7\" failures=\"2\""));
      assertEquals(ServiceState.ACTIVE, format.parse(human));
      // without a state the service counts as inactive
      assertEquals(ServiceState.INACTIVE, format.parse(HEAD + "<service/>"));
   }

   @Test
   public void serviceStateErrors() throws Exception {
      final ServiceStateFormat format = new ServiceStateFormat();
      // An unknown state name is rejected, and the error chain mentions it.
      assertFails("RUNNING", () -> format.parse(HEAD + "<service state=\"RUNNING\"/>"));
      assertFails("Unexpected tag 'state'", () -> format.parse(HEAD + "<state/>"));
   }
}
