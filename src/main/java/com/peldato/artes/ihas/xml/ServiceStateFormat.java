package com.peldato.artes.ihas.xml;

import com.peldato.artes.ArtesException;
import com.peldato.artes.ihas.ServiceState;

import java.io.InputStream;
import java.io.StringReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * <p>
 *	This class describes the serialization format for a service state
 * </p>
 * <pre>
 * 	&lt;?xml version="1.0"&gt;
 *  &lt;service state="[state name]" [api="[api classname]"] [started="[start date]"] [requests="[nr of requests]"] [failures="[nr of failures]"]/&gt;
 * </pre>
 *
 */
public class ServiceStateFormat {
	/**
	 * Formats in the JVM's default time zone and writes no zone marker, so readers in another zone
	 * see local wall-clock time. Not thread-safe, so every use holds its lock.
	 */
	static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * @param stream the input stream
	 * @return the service state
	 * @throws ArtesException
	 */
	public ServiceState parse(InputStream stream) throws ArtesException {
		InputSource is = new InputSource(stream);
		return parse(is);		
	}
	
	/**
	 * @param source the XML source
	 * @return the service state
	 * @throws ArtesException
	 */
	public ServiceState parse(String source) throws ArtesException {
		InputSource is = new InputSource(new StringReader(source));
		return parse(is);
	}

	/*
	 * The internal parse helper method
	 */
	private ServiceState parse(InputSource is) throws ArtesException {
		// Returned unchanged when the document has no state attribute.
		ServiceState result = ServiceState.INACTIVE;
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// Do not resolve external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser parser = factory.newSAXParser();
			ServiceStateHandler handler = new ServiceStateHandler();
			parser.parse(is, handler);
			result = handler.state;
		} catch (Exception e) {
			throw new ArtesException("Unable to parse list of cluster service infos", e);
		}
		return result;
	}

	/**
	 * @param state the service state
	 * @param nodeFormatType the format type for the nodes
	 * @return the result XML string
	 */
	public String format(ServiceState state, Class businessAPI, long started, long nrOfRequests, long nrOfFailures, RestfulFormatType nodeFormatType) {
		StringBuilder result = new StringBuilder();
		result.append(XmlFormatConstants.XML_HEADER).append(XmlFormatConstants.CR_LF);
		result.append(XmlFormatConstants.START_TAG);
		result.append(XmlFormatConstants.TAG_SERVICE);
		// The state is always written; API, start time and counters only in human format.
		XmlFormatHelper.addAttributeValue(result, XmlFormatConstants.ATT_STATE, state.name());
		if (nodeFormatType == RestfulFormatType.human) {
			XmlFormatHelper.addAttributeValue(result, XmlFormatConstants.ATT_API, businessAPI != null ? businessAPI.getName() : "");
			// started is in epoch milliseconds; 0 or a negative value means "not started" and is
			// written as an empty string.
			synchronized (ServiceStateFormat.DATE_FORMAT) {
				XmlFormatHelper.addAttributeValue(result, XmlFormatConstants.ATT_STARTED, started > 0 ? ServiceStateFormat.DATE_FORMAT.format(new Date(started)): "");
			}
			XmlFormatHelper.addAttributeValue(result, XmlFormatConstants.ATT_REQUESTS, String.valueOf(nrOfRequests));
			XmlFormatHelper.addAttributeValue(result, XmlFormatConstants.ATT_FAILURES, String.valueOf(nrOfFailures));
		}
		result.append(XmlFormatConstants.SLASH).append(XmlFormatConstants.END_TAG);
		return result.toString();
	}
	
	/*
	 * A private helper class. 
	 */
	private class ServiceStateHandler extends DefaultHandler {
		private ServiceState state = ServiceState.INACTIVE;
		/* 
		 * Handle service tag
		 */
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			// Any other element, including a wrapping root, makes the parse fail. If service
			// elements are nested, the last state attribute wins.
			if (qName.equals(XmlFormatConstants.TAG_SERVICE)) {
				String value = attributes.getValue(XmlFormatConstants.ATT_STATE);
				if (value != null) {
					// valueOf matches the enum name exactly, including case; an unknown name
					// throws and the parse fails.
					state = ServiceState.valueOf(value);
				}
			}
			else {
				throw new SAXException("Unexpected tag '" + qName + "'");
			}
		}
	}
}
