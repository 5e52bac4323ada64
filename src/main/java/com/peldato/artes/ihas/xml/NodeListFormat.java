/*
 * Writes a collection of cluster nodes as cluster XML and reads that XML back into a list of
 * ClusterNode. format sorts a copy of the nodes by cluster name and host, and addCluster opens a
 * host element whenever the host name differs from the previous node's. addNode then writes each
 * node with its endpoints grouped by IP address, IPv4 groups first, and addEndpoint joins each
 * group's ports into http and https lists. parse runs a SAX handler that tracks the open tags on a
 * stack, keeps the cluster, host and node attributes in fields, and builds a ClusterNode each time
 * a node element closes.
 */
package com.peldato.artes.ihas.xml;

import com.peldato.artes.ArtesException;
import com.peldato.util.platform.ClusterNode;
import com.peldato.util.platform.ListenEndpoint;

import java.io.InputStream;
import java.io.Serializable;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EmptyStackException;
import java.util.List;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.Stack;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * XML String format and parse the cluster node structure to use the cluster RESTful interface.
 */
public class NodeListFormat {

   /**
    * Shared by format and the parse handler. The pattern has no zone, so the default time zone
    * applies in both directions. Milliseconds are dropped, so a value parsed back can be up to 999
    * ms lower. SimpleDateFormat is not synchronized, so every use holds the format's lock.
    */
   public static final SimpleDateFormat LAST_UPDATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

   /**
    * Parse the xml stream into a node list.
    * 
    * @throws ArtesException
    *            if the xml contains any error.
    */
   public List<ClusterNode> parse(InputStream stream) throws ArtesException {
      InputSource is = new InputSource(stream);
      return parse(is);
   }

   /**
    * Parse the xml string into a node list.
    * 
    * @throws ArtesException
    *            if the xml string contains any error.
    */
   public List<ClusterNode> parse(String source) throws ArtesException {
      InputSource is = new InputSource(new StringReader(source));
      return parse(is);
   }

   private List<ClusterNode> parse(InputSource is) throws ArtesException {
      List<ClusterNode> result = new ArrayList<ClusterNode>();

      // Every failure, including a SAXException thrown by the handler, is wrapped into one
      // ArtesException, and the nodes gathered so far are dropped.
      try {
         SAXParserFactory factory = SAXParserFactory.newInstance();
         // do not resolve external entities or load external DTDs
         factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
         factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
         factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

         SAXParser parser = factory.newSAXParser();

         // The handler appends to result each time a node element closes.
         parser.parse(is, new NodeListHandler(result));
      } catch (Exception e) {
         throw new ArtesException("Exception while parsing XML", e);
      }

      return result;
   }

   /**
    * Sorts the cluster nodes and turns them into an xml string depending on the xml restful type
    * to use.
    * 
    * @param clusterNodes
    *           nodes to format, must not be null
    * @param clusterName
    *           for the cluster xml attribute
    * @param nodeFormatType
    *           xml format type to use
    * @return xml string
    */
   public String format(Collection<ClusterNode> clusterNodes, String clusterName, RestfulFormatType nodeFormatType) {
      if (clusterNodes == null) {
         throw new IllegalArgumentException("clusternodes null");
      }

      StringBuilder result = new StringBuilder();

      result.append(XmlFormatConstants.XML_HEADER);
      result.append(XmlFormatConstants.CR_LF);

      // Sorting a copy leaves the caller's collection untouched; Collections.sort is stable, so
      // nodes on the same host keep their input order.
      List<ClusterNode> nodes = new ArrayList<ClusterNode>(clusterNodes);
      Collections.sort(nodes, new NodeListComparator());
      addCluster(result, nodes, nodeFormatType, clusterName);

      return result.toString();
   }

   private void addCluster(StringBuilder result, Collection<ClusterNode> clusterNodes,
         RestfulFormatType nodeFormatType, String clusterName) {
      result.append(XmlFormatConstants.START_TAG).append(XmlFormatConstants.TAG_CLUSTER);
      XmlFormatHelper.addAttributeValue(result, XmlFormatConstants.ATT_NAME, clusterName);

      // clusterNodes is never null when called from format, which checks it first; a ping writes
      // no nodes even when there are some.
      if (nodeFormatType == RestfulFormatType.ping || clusterNodes == null || clusterNodes.size() <= 0) {
         // ping type and null or empty cluster
         result.append(XmlFormatConstants.SLASH);
      } else {
         // human, machine type and node list greater than 0
         result.append(XmlFormatConstants.END_TAG);
         result.append(XmlFormatConstants.CR_LF);
         // Holds the previous node's host name; null marks the first node.
         String host = null;

         for (ClusterNode clusterNode : clusterNodes) {
            // A change of host closes the previous host element before the next one opens.
            if (host != null && !host.equals(clusterNode.getCanonicalHostName())) {
               result.append(XmlFormatConstants.START_TAG).append(XmlFormatConstants.SLASH).append(XmlFormatConstants.TAG_HOST).append(XmlFormatConstants.END_TAG);
               result.append(XmlFormatConstants.CR_LF);
            }

            // Opens a host element for the first node and after every change, so the load type
            // written is the one of the first node of each host.
            if (host == null || !host.equals(clusterNode.getCanonicalHostName())) {
               result.append(XmlFormatConstants.START_TAG).append(XmlFormatConstants.TAG_HOST);
               XmlFormatHelper.addAttributeValue(result, XmlFormatConstants.ATT_NAME,
                     clusterNode.getCanonicalHostName());
               if (nodeFormatType == RestfulFormatType.human && clusterNode.getLoad() != null) {
                  XmlFormatHelper.addAttributeValue(result, XmlFormatConstants.ATT_LOADTYPE, clusterNode.getLoad()
                        .getType().name());
               }
               result.append(XmlFormatConstants.END_TAG);
               result.append(XmlFormatConstants.CR_LF);
            }

            host = clusterNode.getCanonicalHostName();
            addNode(result, clusterNode, nodeFormatType);
         }

         // The last host is closed after the loop, since no later change closes it.
         result.append(XmlFormatConstants.START_TAG).append(XmlFormatConstants.SLASH).append(XmlFormatConstants.TAG_HOST).append(XmlFormatConstants.END_TAG);
         result.append(XmlFormatConstants.CR_LF);

         result.append(XmlFormatConstants.START_TAG).append(XmlFormatConstants.SLASH).append(XmlFormatConstants.TAG_CLUSTER);
      }

      // Both branches leave the cluster tag open, so this closes either the self-closed tag or the
      // end tag.
      result.append(XmlFormatConstants.END_TAG);
   }

   private void addNode(StringBuilder result, ClusterNode clusterNode, RestfulFormatType nodeFormatType) {
      result.append(XmlFormatConstants.START_TAG).append(XmlFormatConstants.TAG_NODE);

      XmlFormatHelper.addAttributeValue(result, XmlFormatConstants.ATT_CONTEXT, clusterNode.getContext());
      XmlFormatHelper.addAttributeValue(result, XmlFormatConstants.ATT_NODEID, clusterNode.getNodeId());
      // new Date takes the epoch milliseconds from getLastUpdate.
      synchronized (LAST_UPDATE_FORMAT) {
         XmlFormatHelper.addAttributeValue(result, XmlFormatConstants.ATT_LAST_UPDATE,
               LAST_UPDATE_FORMAT.format(new Date(clusterNode.getLastUpdate())));
      }

      // Only the human format carries the load value, and only when the node has a load.
      if (nodeFormatType == RestfulFormatType.human && clusterNode.getLoad() != null) {
         // The load format is a shared static constant, so it is locked while in use, like the
         // date format.
         synchronized (XmlFormatConstants.LOAD_FORMAT) {
            XmlFormatHelper.addAttributeValue(result, XmlFormatConstants.ATT_LOAD, XmlFormatConstants.LOAD_FORMAT
                  .format(clusterNode.getLoad().getValue()));
         }
      }
      result.append(XmlFormatConstants.END_TAG);
      result.append(XmlFormatConstants.CR_LF);

      // consolidate ipv4 endpoints
      SortedMap<String, List<ListenEndpoint>> consolidateMapIpv4 = new TreeMap<String, List<ListenEndpoint>>();
      // Groups endpoints by address; the TreeMap orders the groups by the address text, so the
      // output is the same for the same endpoints.
      for (ListenEndpoint endpoint : clusterNode.getListenEndpoints()) {
         // only ipv4 endpoints here
         if (endpoint.isIpv6()) {
            continue;
         }

         String key = endpoint.getIpAddress();
         List<ListenEndpoint> value = consolidateMapIpv4.get(key);
         if (value == null) {
            value = new ArrayList<ListenEndpoint>();
         }
         value.add(endpoint);
         consolidateMapIpv4.put(key, value);
      }

      for (String ip : consolidateMapIpv4.keySet()) {
         addEndpoint(result, consolidateMapIpv4.get(ip));
      }

      // consolidate ipv6 endpoints
      SortedMap<String, List<ListenEndpoint>> consolidateMapIpv6 = new TreeMap<String, List<ListenEndpoint>>();
      // A second pass over the same endpoints, so every IPv6 group follows all IPv4 groups.
      for (ListenEndpoint endpoint : clusterNode.getListenEndpoints()) {
         // only ipv6 endpoints here
         if (!endpoint.isIpv6()) {
            continue;
         }

         String key = endpoint.getIpAddress();
         List<ListenEndpoint> value = consolidateMapIpv6.get(key);
         if (value == null) {
            value = new ArrayList<ListenEndpoint>();
         }
         value.add(endpoint);
         consolidateMapIpv6.put(key, value);
      }

      for (String ip : consolidateMapIpv6.keySet()) {
         addEndpoint(result, consolidateMapIpv6.get(ip));
      }

      result.append(XmlFormatConstants.START_TAG).append(XmlFormatConstants.SLASH).append(XmlFormatConstants.TAG_NODE).append(XmlFormatConstants.END_TAG);
      result.append(XmlFormatConstants.CR_LF);
   }

   /**
    * add xml string to result with consolidated list of ListenEndpoints.
    */
   private void addEndpoint(StringBuilder result, List<ListenEndpoint> consolidateList) {
      result.append(XmlFormatConstants.START_TAG).append(XmlFormatConstants.TAG_ENDPOINT);
      // Each group list is created for an endpoint that is added to it, so it is never empty here;
      // the first entry's prefix stands for the whole group.
      String ip = consolidateList.get(0).getIpAddress();
      short prefix = consolidateList.get(0).getPrefix();
      StringBuilder sb = new StringBuilder();
      sb.append(ip);
      sb.append("/");
      sb.append(prefix);
      XmlFormatHelper.addAttributeValue(result, XmlFormatConstants.ATT_IP, sb.toString());

      // Ports are split by isSecure into http and https lists, each sorted ascending.
      List<Integer> httpPorts = new ArrayList<Integer>();
      List<Integer> httpsPorts = new ArrayList<Integer>();
      for (ListenEndpoint endpoint : consolidateList) {
         Integer port = endpoint.getPort();
         if (endpoint.isSecure()) {
            httpsPorts.add(port);
         } else {
            httpPorts.add(port);
         }
      }
      Collections.sort(httpPorts);
      Collections.sort(httpsPorts);

      sb = new StringBuilder();
      // SEPARATOR goes only between entries; an empty list gives an empty attribute, whose single
      // empty piece parse skips.
      boolean first = true;
      for (Integer port : httpPorts) {
         if (first) {
            first = false;
         } else {
            sb.append(XmlFormatConstants.SEPARATOR);
         }
         sb.append(port);
      }
      XmlFormatHelper.addAttributeValue(result, XmlFormatConstants.ATT_HTTPPORTS, sb.toString());

      sb = new StringBuilder();
      first = true;
      for (Integer port : httpsPorts) {
         if (first) {
            first = false;
         } else {
            sb.append(XmlFormatConstants.SEPARATOR);
         }
         sb.append(port);
      }
      XmlFormatHelper.addAttributeValue(result, XmlFormatConstants.ATT_HTTPSPORTS, sb.toString());
      // The endpoint element is self-closed, as it has no children.
      result.append(XmlFormatConstants.SLASH).append(XmlFormatConstants.END_TAG);
      result.append(XmlFormatConstants.CR_LF);
   }

   private static class NodeListHandler extends DefaultHandler {
      private List<ClusterNode> clusterNodes;
      /**
       * Names of the open elements; peek gives the parent of the element now starting.
       */
      private Stack<String> tags;
      /**
       * The cluster, host and node attributes are held here until the node element closes and is
       * built from them.
       */
      private String clusterName;
      private String hostname;
      private String context;
      private SortedSet<ListenEndpoint> endpointsSortedSet;
      private String nodeId;
      /**
       * -1 until the first node element sets it.
       */
      private long lastUpdate = -1L;

      public NodeListHandler(List<ClusterNode> clusterNodes) {
         this.clusterNodes = clusterNodes;
         tags = new Stack<String>();
      }

      @Override
      public void startDocument() throws SAXException {
      }

      @Override
      public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
         // Only the four known tags get past this check; any other tag stops parsing.
         if (!qName.equals(XmlFormatConstants.TAG_CLUSTER) && !qName.equals(XmlFormatConstants.TAG_HOST)
               && !qName.equals(XmlFormatConstants.TAG_NODE) && !qName.equals(XmlFormatConstants.TAG_ENDPOINT)) {
            throw new SAXException("Unexpected tag '" + qName + "'");
         }

         String parentTag = null;
         try {
            // An empty stack throws EmptyStackException, which marks the root element and is
            // handled below.
            parentTag = tags.peek();
            // Each tag is accepted only under its own parent: host in cluster, node in host,
            // endpoint in node.
            if (qName.equals(XmlFormatConstants.TAG_HOST) && parentTag.equals(XmlFormatConstants.TAG_CLUSTER)) {
               this.hostname = attributes.getValue(XmlFormatConstants.ATT_NAME);
            } else if (qName.equals(XmlFormatConstants.TAG_NODE) && parentTag.equals(XmlFormatConstants.TAG_HOST)) {
               context = attributes.getValue(XmlFormatConstants.ATT_CONTEXT);
               nodeId = attributes.getValue(XmlFormatConstants.ATT_NODEID);

               String lastUpdateString = attributes.getValue(XmlFormatConstants.ATT_LAST_UPDATE);
               try {
                  synchronized (LAST_UPDATE_FORMAT) {
                     lastUpdate = LAST_UPDATE_FORMAT.parse(lastUpdateString).getTime();
                  }
               } catch (ParseException pe) {
                  throw new SAXException("XML attribute 'lastUpdate=" + lastUpdateString
                        + "' value can't be parsed", pe);
               }
               // A fresh set collects each node's endpoints; the comparator sets the final order
               // and drops entries that compare equal.
               endpointsSortedSet = new TreeSet<ListenEndpoint>(
                     LISTEN_ENDPOINT_COMPARATOR);
            } else if (qName.equals(XmlFormatConstants.TAG_ENDPOINT) && parentTag.equals(XmlFormatConstants.TAG_NODE)) {
               String ipWithPrefix = attributes.getValue(XmlFormatConstants.ATT_IP);
               String[] ipWithPrefixParts = ipWithPrefix.split("/");

               if (ipWithPrefixParts.length != 2) {
                  throw new SAXException("XML attribute 'ip=" + ipWithPrefix
                        + "' is not in the form 'ipAddress/prefix'");
               }
               String ip = ipWithPrefixParts[0];
               short prefix;

               try {
                  // The prefix must fit a short and must not be negative; a negative value is sent
                  // through the NumberFormatException path so both cases give the same message.
                  prefix = Short.parseShort(ipWithPrefixParts[1]);
                  if (prefix < 0) {
                     throw new NumberFormatException();
                  }
               } catch (NumberFormatException nfex) {
                  throw new SAXException("XML attribute 'ip=" + ipWithPrefix
                        + "' in the format 'ipAddress/prefix' does not have a valid prefix", nfex);
               }

               // add for http ports
               String[] httpPorts = attributes.getValue(XmlFormatConstants.ATT_HTTPPORTS).split(XmlFormatConstants.SEPARATOR);
               // Empty pieces are skipped, so an empty httpPorts attribute adds no endpoints;
               // every other piece must be a positive int.
               for (String portString : httpPorts) {
                  if (portString.length() > 0) {
                     int port;
                     try {
                        port = Integer.parseInt(portString);
                        if (port <= 0) {
                           throw new NumberFormatException();
                        }
                        // Each port becomes its own endpoint with secure false; the constructor
                        // can throw MalformedURLException, which is caught below.
                        endpointsSortedSet.add(new ListenEndpoint(ip, prefix, port, false));
                     } catch (NumberFormatException nfex) {
                        throw new SAXException("XML attribute 'httpPort=" + portString
                              + "' is not parsable to a valid positive integer", nfex);
                     } catch (MalformedURLException muex) {
                        throw new SAXException("XML attributes 'ip=" + ipWithPrefix
                              + "' and 'httpPort=" + portString
                              + "' can't be used to create an URL", muex);
                     }
                  }
               }

               // add for https ports
               String[] httpsPorts = attributes.getValue(XmlFormatConstants.ATT_HTTPSPORTS).split(XmlFormatConstants.SEPARATOR);
               // Same as for the http ports, but each endpoint is created with secure true.
               for (String portString : httpsPorts) {
                  if (portString.length() > 0) {
                     int port;
                     try {
                        port = Integer.parseInt(portString);
                        if (port <= 0) {
                           throw new NumberFormatException();
                        }
                        endpointsSortedSet.add(new ListenEndpoint(ip, prefix, port, true));
                     } catch (NumberFormatException nfex) {
                        throw new SAXException("XML attribute 'httpsPort="
                              + portString + "' is not parsable to a valid positive integer", nfex);
                     } catch (MalformedURLException muex) {
                        throw new SAXException("XML attributes 'ip=" + ipWithPrefix
                              + "' and 'httpsPort=" + portString
                              + "' can't be used to create an URL", muex);
                     }
                  }
               }
            } else {
               // A known tag under the wrong parent, such as a node directly inside cluster, is
               // rejected.
               throw new SAXException("Unexpected tag '" + qName + "'");
            }
         } catch (EmptyStackException ese) {
            // With no open element only cluster may start; its name is kept for every node built
            // later.
            if (!qName.equals(XmlFormatConstants.TAG_CLUSTER)) {
               throw new SAXException("Unexpected tag '" + qName + "'");
            }
            this.clusterName = attributes.getValue(XmlFormatConstants.ATT_NAME);
         }

         // Pushed only after every check passes, so the stack mirrors the open elements.
         tags.push(qName);
      }

      @Override
      public void endElement(String uri, String localName, String qName) throws SAXException {
         tags.pop();

         // Built when the node closes, after all its endpoint children are read; the set is copied
         // into a list in comparator order.
         if (qName.equals(XmlFormatConstants.TAG_NODE)) {
            ClusterNode clusterNode = new ClusterNode(clusterName, hostname, new ArrayList<ListenEndpoint>(
                  endpointsSortedSet), context, nodeId, lastUpdate);
            clusterNodes.add(clusterNode);
         }
      }

      @Override
      public void endDocument() throws SAXException {
         super.endDocument();
      }
   }

   /**
    * One comparator instance is shared by every handler's endpoint sets.
    */
   private static final ListenEndpoint.ListenEndpointComparator LISTEN_ENDPOINT_COMPARATOR = new ListenEndpoint.ListenEndpointComparator();

   /**
    * Orders by cluster name, then by canonical host name; nodes on the same host compare as 0.
    */
   private static class NodeListComparator implements Comparator<ClusterNode>, Serializable {
      public int compare(ClusterNode o1, ClusterNode o2) {
         int result = o1.getClusterName().compareTo(o2.getClusterName());

         if (result != 0) {
            return result;
         }

         result = o1.getCanonicalHostName().compareTo(o2.getCanonicalHostName());

         if (result != 0) {
            return result;
         }

         return 0;
      }
   }
}
