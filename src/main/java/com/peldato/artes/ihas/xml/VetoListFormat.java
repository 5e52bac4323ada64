package com.peldato.artes.ihas.xml;

import com.peldato.artes.ArtesException;
import com.peldato.artes.ihas.StartupVeto;

import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This class describes the serialization format for startup vetos
 * 
 * <pre>
 * 	&lt;?xml version="1.0"&gt;
 *  &lt;vetos&gt;
 *   	&lt;veto name="[vetoName]" description="[description]" hint="[hint]" /&gt;
 *     ...
 *   &lt;/vetos&gt;
 * </pre>
 */
public class VetoListFormat {
	
	/**
	 * @param source the XML source
	 * @return the list of startup vetos
	 * @throws ArtesException
	 */
	public List<StartupVeto> parse(String source) throws ArtesException {
		InputSource is = new InputSource(new StringReader(source));
		return parse(is);
	}
	
	/**
	 * @param stream the input stream
	 * @return the list of startup vetos
	 * @throws ArtesException
	 */
	public List<StartupVeto> parse(InputStream stream) throws ArtesException {
		InputSource is = new InputSource(stream);
		return parse(is);
	}	
	
	/*
	 * Internal parse method
	 */
	private List<StartupVeto> parse(InputSource is) throws ArtesException {
		// The handler adds each veto as soon as it is read, but an exception in the middle means
		// the list is never returned.
		List<StartupVeto> result = new ArrayList<StartupVeto>();
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// Do not resolve external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser parser = factory.newSAXParser();
			parser.parse(is, new StartupVetoListHandler(result));
		} catch (Exception e) {
			throw new ArtesException("Unable to parse list of cluster services", e);
		}
		return result;
	}
	
	/**
	 * @param vetos the list of startup vetos
	 * @return the XML representation of a veto list
	 */
	public String format(List<StartupVeto> vetos) {
		StringBuilder result = new StringBuilder();
		result.append(XmlFormatConstants.XML_HEADER).append(XmlFormatConstants.CR_LF);
		createVetos(result, vetos);
		return result.toString();
	}


	/* Do the final work */
	private void createVetos(StringBuilder result, List<StartupVeto> vetos) {
		result.append(XmlFormatConstants.START_TAG);
		result.append(XmlFormatConstants.TAG_VETOS);
		result.append(XmlFormatConstants.END_TAG);
		result.append(XmlFormatConstants.CR_LF);
		
		// Iterate through list of vetos and render
		for (StartupVeto startupVeto : vetos) {
			// Null entries are skipped, and the list itself must not be null.
			if (startupVeto == null) {
				continue;
			}
			createVeto(result, startupVeto);
		}
		// Close outer tag
		result.append(XmlFormatConstants.START_TAG).append(XmlFormatConstants.SLASH).append(XmlFormatConstants.TAG_VETOS).append(XmlFormatConstants.END_TAG);
	}

	/*
	 * This privat method serializes a startup veto into a XML string fragment
	 */
	private void createVeto(StringBuilder result, StartupVeto veto) {
		result.append(XmlFormatConstants.START_TAG);
		result.append(XmlFormatConstants.TAG_VETO);
		// Values are escaped by the helper. A null value is written as the text null, which parse
		// reads back as that string.
		XmlFormatHelper.addAttributeValue(result, XmlFormatConstants.ATT_NAME, veto.getName());
		XmlFormatHelper.addAttributeValue(result, XmlFormatConstants.ATT_DESCRIPTION, veto.getDescription());
		XmlFormatHelper.addAttributeValue(result, XmlFormatConstants.ATT_HINT, veto.getHint());
		result.append(XmlFormatConstants.SLASH).append(XmlFormatConstants.END_TAG);
		result.append(XmlFormatConstants.CR_LF);
	}

	/*
	 * This helper class realizes the SAX handler for the veto list
	 */
	private static class StartupVetoListHandler extends DefaultHandler {
		private final List<StartupVeto> vetos;
		private boolean start = false;
		
		StartupVetoListHandler(List<StartupVeto> vetos) {
			super();
			this.vetos = vetos;
		}
		@Override
		public void startDocument() throws SAXException {
			start = true;
		}
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			// The start flag is true only until the first element, which must be the vetos root.
			if (start) {
				start = false;
				if (!qName.equals(XmlFormatConstants.TAG_VETOS)) {
					throw new SAXException("Missing tag '" + XmlFormatConstants.TAG_VETOS + "'");
				}
			}
			else {
				// Any later element, at any depth, must be a veto element.
				if (!qName.equals(XmlFormatConstants.TAG_VETO)) {
					throw new SAXException("Unexpected tag '" + qName + "'");
				}
				// Missing attributes come through as null and are passed to the StartupVeto as
				// they are.
				String name = attributes.getValue(XmlFormatConstants.ATT_NAME);
				String description = attributes.getValue(XmlFormatConstants.ATT_DESCRIPTION);
				String hint = attributes.getValue(XmlFormatConstants.ATT_HINT);
				StartupVeto newVeto = new StartupVeto(name, description, hint);
				// Vetos keep their document order; there is no ranking here.
				vetos.add(newVeto);
			}
		}
	}
}
