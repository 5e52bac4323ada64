package com.peldato.artes.ihas.xml;

import com.peldato.util.platform.BalancingType;
import com.peldato.util.platform.LoadMeasure;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.xml.sax.SAXException;

public class XmlFormatHelper {
	/**
	 * Appends an attribute with its value to the result
	 */
	public static void addAttributeValue(StringBuilder result, String attributeName, String value) {
		// The value is escaped but the attribute name is not, so names must already be valid XML
		// names. A null value gives the text "null".
		result.append(XmlFormatConstants.SPACE)
			.append(attributeName)
			.append(XmlFormatConstants.EQUAL)
			.append(XmlFormatConstants.QUOTE)
			.append(escapeAttributeValue(value))
			.append(XmlFormatConstants.QUOTE);
	}
	
	/**
	 * Appends an attribute with a separated list of values to the result
	 */
	static void addAttributeValue(StringBuilder result, String attributeName, List<?> values) {
		// List values are not escaped, so they must not contain quotes, '<', '&' or the separator.
		// An empty list gives an empty attribute value.
		result.append(XmlFormatConstants.SPACE)
			.append(attributeName)
			.append(XmlFormatConstants.EQUAL)
			.append(XmlFormatConstants.QUOTE);
		for (int i=0; i<values.size(); i++) {
			if (i>0) {
				result.append(XmlFormatConstants.SEPARATOR);
			}
			Object value = values.get(i);
			// getHostAddress gives the bare numeric address; toString would give
			// "hostname/address".
			if (value instanceof InetAddress) {
				result.append(((InetAddress) value).getHostAddress());
			}
			else {
				result.append(value);
			}
		}
		result.append(XmlFormatConstants.QUOTE);
	}	
	
	/*
	 * Escapes the characters that are not allowed inside a quoted attribute value
	 */
	private static String escapeAttributeValue(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder escaped = new StringBuilder(value.length());
		for (char c : value.toCharArray()) {
			switch (c) {
				// Apostrophes are left as they are, because values are always enclosed in double
				// quotes.
				case '&': escaped.append("&amp;"); break;
				case '<': escaped.append("&lt;"); break;
				case '>': escaped.append("&gt;"); break;
				case '"': escaped.append("&quot;"); break;
				default: escaped.append(c);
			}
		}
		return escaped.toString();
	}
	
	/*
	 * This method creates a string list value from a sep string
	 */
	static List<String> createStringListFromSepString(String value) {
		List<String> result = new ArrayList<String>();
		if (value != null && value.length() > 0) {
			// split drops trailing empty strings: "a,,b," gives [a, "", b]. The list from
			// Arrays.asList is fixed-size, while empty input gives a modifiable list.
			result = Arrays.asList(value.split(XmlFormatConstants.SEPARATOR));
		}
		return result;
	}
	
	/*
	 * This method creates an integer list value from a sep string
	 */
	static List<Integer> createIntegerListFromSepString(String value) {
		// value must not be null. Empty parts are skipped: "80,,443," gives [80, 443]. " 80"
		// throws a NumberFormatException.
		String[] parts = value.split(XmlFormatConstants.SEPARATOR);
		ArrayList<Integer> result = new ArrayList<Integer>();
		for (String part : parts) {
			if (!part.equals("")) {
				result.add(Integer.parseInt(part));
			}
		}
		return result;
	}

	/*
	 * This helper method creates a load measure
	 */
	static LoadMeasure createLoadMeasure(String value, String type) throws SAXException {
		LoadMeasure result = null;
		// With either attribute missing there is no load measure, and no error.
		if (value != null && type != null) {
			try {
				// DecimalFormat.parse ignores trailing text, so "0.5x" gives 0.5. Only input that
				// does not start with a number throws.
				double loadValue;
				synchronized (XmlFormatConstants.LOAD_FORMAT) {
					loadValue = XmlFormatConstants.LOAD_FORMAT.parse(value).doubleValue();
				}
				BalancingType loadType = BalancingType.valueOf(type);
				result = new LoadMeasure(loadValue, loadType);
			}
			catch (Exception e) {
				throw new SAXException("Invalid load value or balancing type", e);
			}
		}
		return result;
	}
}
