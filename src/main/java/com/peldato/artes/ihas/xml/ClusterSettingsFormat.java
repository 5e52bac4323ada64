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

      result.append("<?xml version=\"1.0\"?>");
      // Each line up to the last setting ends with CRLF. The closing tag does not.
      result.append("\r\n");
      result.append("<").append("settings").append(">");
      result.append("\r\n");

      // Sorting the keys gives a stable output order. Keys must be Strings, since any other key
      // fails the cast with ClassCastException.
      for (Object key : new TreeSet<Object>(settings.keySet())) {
         createSetting(result, (String) key, settings.getProperty((String) key));
      }

      result.append("<").append("/").append("settings").append(">");

      return result.toString();
   }

   private void createSetting(StringBuilder result, String key, String value) {
      result.append("<").append("setting");
      XmlFormatHelper.addAttributeValue(result, "name", key);
      XmlFormatHelper.addAttributeValue(result, "value", value);
      result.append("/").append(">");
      result.append("\r\n");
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

   /**
    * Any failure, including the SAXExceptions raised by the handler, surfaces as ArtesException,
    * and no partial settings are returned.
    */
   private Properties parse(InputSource is) throws ArtesException {
      Properties result = new Properties();

      try {
         SAXParserFactory factory = SAXParserFactory.newInstance();
         // do not resolve external entities or load external DTDs
         factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
         factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
         factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
         SAXParser parser = factory.newSAXParser();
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
       * True only until the first element is read, and that element must be the root "settings".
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

         if (start) {
            start = false;
            if (!qName.equals("settings")) {
               throw new SAXException("Missing tag 'settings'");
            }
            return;
         }

         // Every later element must be "setting" with both name and value. Nesting is not checked,
         // and a repeated name overwrites the earlier value.
         if (!qName.equals("setting")) {
            throw new SAXException("Unexpected tag " + "'" + qName + "'");
         }

         String key = attributes.getValue("name");
         if (key == null) {
            throw new SAXException("Missing attribute 'name'");
         }

         String value = attributes.getValue("value");
         if (value == null) {
            throw new SAXException("Missing attribute 'value'");
         }

         settings.setProperty(key, value);
      }
   }
}
