package com.peldato.artes.ihas.xml;

import com.peldato.artes.ArtesException;
import com.peldato.artes.ihas.ClusterService;
import com.peldato.artes.ihas.lookup.LookupClusterService;

import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This class describes the serialization format for a list of services
 * 
 * <pre>
 * 	<?xml version="1.0">
 *  <services [clusterName="[clustername]"]>
 *   	<service [name="[serviceName]"] rank="[rank]" nodeId="[nodeId]" [host="[host]" context="[context]"]/>
 *     ...
 *   </services>
 * </pre>
 */
public class ServiceListFormat {
	
	/**
	 * @param serviceName the name of the service
	 * @param source the XML source
	 * @return the list of services
	 * @throws ArtesException
	 */
	public List<ClusterService> parse(String serviceName, String source) throws ArtesException {
		// The string is read through a character reader, so any encoding named in the XML
		// declaration is not used to decode it.
		InputSource is = new InputSource(new StringReader(source));
		return parse(serviceName, is);
	}
	
	/**
	 * @param serviceName the name of the service
	 * @param stream the input stream
	 * @return the list of services
	 * @throws ArtesException
	 */
	public List<ClusterService> parse(String serviceName, InputStream stream) throws ArtesException {
		// Bytes are decoded by the parser from the BOM or the encoding in the XML declaration.
		InputSource is = new InputSource(stream);
		return parse(serviceName, is);
	}	
	
	/*
	 * Internal parse method
	 */
	private List<ClusterService> parse(String serviceName, InputSource is) throws ArtesException {
		// Filled by the handler only when the document ends, so a failed parse never returns a
		// partial list.
		List<ClusterService> result = new ArrayList<ClusterService>();
		try {
			// setFeature throws if the parser implementation does not support a feature; that is
			// caught below, so every parse then fails.
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// Do not resolve external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			// Both must be off: with only general entities disabled, parameter entities could
			// still pull in external declarations.
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser parser = factory.newSAXParser();
			parser.parse(is, new ServiceListHandler(serviceName, result));
		} catch (Exception e) {
			// Also wraps a missing or non-numeric rank, which fails in Integer.parseInt inside the
			// handler.
			throw new ArtesException("Unable to parse list of cluster services", e);
		}
		return result;
	}
	
	/**
	 * @param services the list of services
	 * @param clusterName the name of the cluster if the format type is human -> only used for webserver pages
	 * @param nodeFormatType the format type for the nodes
	 * @param summary the summary of all cluster services and its balancing information
	 * @return the XML representation of a service list
	 */
	public String format(List<LookupClusterService> services, String clusterName, RestfulFormatType nodeFormatType, StringBuilder summary) {
		StringBuilder result = new StringBuilder();
		result.append(XmlFormatConstants.XML_HEADER).append(XmlFormatConstants.CR_LF);
		createServices(result, services, nodeFormatType, clusterName, summary);
		return result.toString();
	}


	/* Do the final work */
	private void createServices(StringBuilder result, List<LookupClusterService> services, 
			RestfulFormatType nodeFormatType, final String clusterName, StringBuilder summary) {
		result.append(XmlFormatConstants.START_TAG);
		result.append(XmlFormatConstants.TAG_SERVICES);
		// nodeFormatType must not be null; equals on it throws a NullPointerException otherwise.
		if (nodeFormatType.equals(RestfulFormatType.human)) {
			XmlFormatHelper.addAttributeValue(result, XmlFormatConstants.ATT_CLUSTERNAME, clusterName);
		}
		result.append(XmlFormatConstants.END_TAG);
		result.append(XmlFormatConstants.CR_LF);
		
		// Counts only non-null entries, so ranks have no gaps: [a, null, b] gives a rank 0 and b
		// rank 1.
		int i =0;
		// Iterate through list of services and render
		for (LookupClusterService clusterService : services) {
			if (clusterService == null) {
				continue;
			}
			// The rank is the output position, and parse sorts by it, so the list order survives a
			// format/parse round trip.
			createService(result, clusterService, i++, nodeFormatType, summary);
		}
		// Close outer tag
		result.append(XmlFormatConstants.START_TAG).append(XmlFormatConstants.SLASH).append(XmlFormatConstants.TAG_SERVICES).append(XmlFormatConstants.END_TAG);
	}
	
	/*
	 * This privat method serializes a cluster service into a XML string fragment
	 */
	private void createService(StringBuilder result, LookupClusterService clusterService, int rank,   
			RestfulFormatType nodeFormatType, StringBuilder summary) {
		result.append(XmlFormatConstants.START_TAG);
		result.append(XmlFormatConstants.TAG_SERVICE);
		if (nodeFormatType == RestfulFormatType.human) {
			XmlFormatHelper.addAttributeValue(result, XmlFormatConstants.ATT_NAME, clusterService.getClusterService().getServiceName());
		}
		XmlFormatHelper.addAttributeValue(result, XmlFormatConstants.ATT_RANK, String.valueOf(rank));
		XmlFormatHelper.addAttributeValue(result, XmlFormatConstants.ATT_NODEID, clusterService.getClusterService().getNodeId());
		// The first entry gets a leading space, later ones ", ", e.g. " n1 (0.50 <type>), n2". A
		// summary passed in non-empty is continued with ", ".
		if (summary.length() > 0) {
			summary.append(", ");
		}
		else {
			summary.append(" ");
		}
		summary.append(clusterService.getClusterService().getNodeId());
		if (clusterService.getClusterNode().getLoad() != null) {
			summary.append(" (");
			// Two decimals with a '.' separator whatever the default locale: 0.5 becomes "0.50".
			synchronized (XmlFormatConstants.LOAD_FORMAT) {
				summary.append(XmlFormatConstants.LOAD_FORMAT.format(clusterService.getClusterNode().getLoad().getValue()));
			}
			summary.append(" ");
			summary.append(clusterService.getClusterNode().getLoad().getType().name());
			summary.append(")");
		}
		if (nodeFormatType == RestfulFormatType.human) {
			// Host and context are written only in human format; parse ignores them.
			String hostname = clusterService.getClusterNode().getCanonicalHostName();
			String context = clusterService.getClusterNode().getContext();
			XmlFormatHelper.addAttributeValue(result, XmlFormatConstants.ATT_HOST, hostname);
			XmlFormatHelper.addAttributeValue(result, XmlFormatConstants.ATT_CONTEXT, context);
		}
		result.append(XmlFormatConstants.SLASH).append(XmlFormatConstants.END_TAG);
		result.append(XmlFormatConstants.CR_LF);
	}

	/*
	 * This helper class realizes the SAX handler for the service list handler
	 */
	private static class ServiceListHandler extends DefaultHandler {
		private ClusterService actService = null;
		private String serviceName;
		private final List<ClusterService> services;
		private final List<RankedClusterService> rankedClusterServices = new ArrayList<RankedClusterService>();
		private int actRank = 0;
		private boolean start = false;
		
		ServiceListHandler(String serviceName, List<ClusterService> services) {
			super();
			this.serviceName = serviceName;
			this.services = services;
		}
		@Override
		public void startDocument() throws SAXException {
			start = true;
		}
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			if (start) {
				start = false;
				// Only the first element is checked against the root name; every later element, at
				// any depth, must be a service element.
				if (!qName.equals(XmlFormatConstants.TAG_SERVICES)) {
					throw new SAXException("Missing tag '" + XmlFormatConstants.TAG_SERVICES + "'");
				}
			}
			else {
				if (!qName.equals(XmlFormatConstants.TAG_SERVICE)) {
					throw new SAXException("Unexpected tag '" + qName + "'");
				}
				// The rank attribute is required; parseInt(null) throws a NumberFormatException
				// and the whole parse fails.
				actRank = Integer.parseInt(attributes.getValue(XmlFormatConstants.ATT_RANK));
				String nodeId = attributes.getValue(XmlFormatConstants.ATT_NODEID);
				String xmlServiceName = attributes.getValue(XmlFormatConstants.ATT_NAME);
				if (xmlServiceName != null) {
					// The name is kept for later elements: after name="a", a following element
					// without a name also gets "a", not the name the caller passed.
					serviceName = xmlServiceName;
				}
				actService = new ClusterService(serviceName, nodeId);	
			}
		}
		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			// Closing the root element does not match here, so only service elements are
			// collected.
			if (qName.equals(XmlFormatConstants.TAG_SERVICE) && actService != null) {
				// Collect the service with its rank, sorting is done at the end of the document
				rankedClusterServices.add(new RankedClusterService(actRank, actService));
			}
		}
		@Override
		public void endDocument() throws SAXException {
			super.endDocument();
			// Now our services are sorted by its rank
			Collections.sort(rankedClusterServices);
			for (RankedClusterService rankedClusterService : rankedClusterServices) {
				services.add(rankedClusterService.clusterService);
			}
		}
	}
	
	/*
	 * Internal helper class
	 */
	private static class RankedClusterService implements Comparable<RankedClusterService> {
		private int rank = 0;
		private ClusterService clusterService = null;

		private RankedClusterService(int rank, ClusterService clusterService) {
			super();
			this.rank = rank;
			this.clusterService = clusterService;
		}
		/* (non-Javadoc)
		 * @see java.lang.Comparable#compareTo(java.lang.Object)
		 */
		@Override
		public int compareTo(RankedClusterService o) {
			// Compares instead of subtracting, so extreme ranks such as Integer.MIN_VALUE cannot
			// overflow into the wrong sign.
			if (rank < o.rank) {
				return -1;
			}
			if (rank > o.rank) {
				return 1;
			}
			return 0;
		}
	}
}
