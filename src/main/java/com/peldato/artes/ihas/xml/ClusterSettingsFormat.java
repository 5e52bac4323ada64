/*
 * Turns a Properties object into a settings XML document and reads such a document back. format
 * writes one self-closing setting element per key, with name and value attributes, inside a
 * settings root. parse hands a string or stream to a SAX parser whose handler writes each pair
 * into a new Properties object. Any parse failure, including a wrong root or a missing attribute,
 * reaches the caller as an ArtesException.
 */
package com.peldato.artes.ihas.xml;

import com.peldato.artes.ArtesException;

import java.io.InputStream;
import java.io.StringReader;
import java.util.Properties;
import java.util.TreeSet;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Format cluster settings as XML string and parse cluster settings from XML string.
 */
public class ClusterSettingsFormat {

   /**
    * Format settings as xml.
    */
   public String format(Properties settings) {
      StringBuilder result = new StringBuilder();

      result.append(XmlFormatConstants.XML_HEADER);
      result.append(XmlFormatConstants.CR_LF);
      result.append(XmlFormatConstants.START_TAG).append(XmlFormatConstants.TAG_SETTINGS).append(XmlFormatConstants.END_TAG);
      result.append(XmlFormatConstants.CR_LF);

      // The TreeSet sorts the keys so the same settings always give the same text; each key is
      // cast to String, so all keys must be strings.
      for (Object key : new TreeSet<Object>(settings.keySet())) {
         createSetting(result, (String) key, settings.getProperty((String) key));
      }

      result.append(XmlFormatConstants.START_TAG).append(XmlFormatConstants.SLASH).append(XmlFormatConstants.TAG_SETTINGS).append(XmlFormatConstants.END_TAG);

      return result.toString();
   }

   private void createSetting(StringBuilder result, String key, String value) {
      result.append(XmlFormatConstants.START_TAG).append(XmlFormatConstants.TAG_SETTING);
      XmlFormatHelper.addAttributeValue(result, XmlFormatConstants.ATT_NAME, key);
      XmlFormatHelper.addAttributeValue(result, XmlFormatConstants.ATT_VALUE, value);
      result.append(XmlFormatConstants.SLASH).append(XmlFormatConstants.END_TAG);
      result.append(XmlFormatConstants.CR_LF);
   }

   /**
    * Parse settings from XML InputStream.
    */
   public Properties parse(InputStream stream) throws ArtesException {
      InputSource is = new InputSource(stream);
      return parse(is);
   }

   /**
    * Parse settings from XML String.
    */
   public Properties parse(String source) throws ArtesException {
      InputSource is = new InputSource(new StringReader(source));
      return parse(is);
   }

   private Properties parse(InputSource is) throws ArtesException {
      Properties result = new Properties();

      // Factory setup, parser and handler errors are all caught here, so callers only see
      // ArtesException.
      try {
         SAXParserFactory factory = SAXParserFactory.newInstance();
         // do not resolve external entities or load external DTDs
         factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
         factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
         factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
         SAXParser parser = factory.newSAXParser();
         // The handler fills result in place; on failure the entries read so far are dropped,
         // because the exception replaces the return.
         parser.parse(is, new SettingsHandler(result));
      } catch (Exception e) {
         throw new ArtesException("Unable to parse domain settings", e);
      }

      return result;
   }

   // Sax Parser
   private static class SettingsHandler extends DefaultHandler {

      private Properties settings = null;
      /**
       * True only until the first element arrives, so the root is checked once.
       */
      private boolean start = false;

      SettingsHandler(Properties settings) {
         this.settings = settings;
      }

      @Override
      public void startDocument() throws SAXException {
         start = true;
      }

      @Override
      public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {

         // The first element must be the settings root; it has no data and nothing is stored for
         // it.
         if (start) {
            start = false;
            if (!qName.equals(XmlFormatConstants.TAG_SETTINGS)) {
               throw new SAXException("Missing tag 'settings'");
            }
            return;
         }

         // Every later element, at any depth, must be a setting; nesting is not checked, and text
         // content is ignored by DefaultHandler.
         if (!qName.equals(XmlFormatConstants.TAG_SETTING)) {
            throw new SAXException("Unexpected tag '" + qName + "'");
         }

         String key = attributes.getValue(XmlFormatConstants.ATT_NAME);
         if (key == null) {
            throw new SAXException("Missing attribute 'name'");
         }

         String value = attributes.getValue(XmlFormatConstants.ATT_VALUE);
         if (value == null) {
            throw new SAXException("Missing attribute 'value'");
         }

         // A repeated name overwrites the earlier value, because setProperty replaces it.
         settings.setProperty(key, value);
      }
   }
}
