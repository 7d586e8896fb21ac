/*
 * Parses configuration XML into the Castor-bound Configuration model and puts the parameters of a
 * bundled system configuration in front of the user's own parameters. Both load paths unmarshal
 * with the shared unmarshaller from CastorMappingFactory. The stream path first parses the XML
 * into a DOM and strips namespaces from it. The system configuration is parsed once and cached in
 * a volatile static field, using a double-checked synchronized loader. serializeSelect and
 * loadSelect convert a Select to UTF-8 bytes and back.
 */
package de.dorrevia.moms.configuration;

import de.dorrevia.moms.castor.CastorMappingFactory;
import de.dorrevia.moms.configuration.model.Configuration;
import de.dorrevia.moms.configuration.model.Parameter;
import de.dorrevia.moms.configuration.model.select.InCondition;
import de.dorrevia.moms.configuration.model.select.Select;
import de.dorrevia.xmlutil.XMLUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.Unmarshaller;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Configuration parser for MOMS.
 * 
 * It builds the object model for configuration of the MOMS from XML using Castor.<br>
 * 
 */
public class ConfigurationParser {
  private static final String SYSTEM_PARAMETER_CONFIGURATION = "/de/dorrevia/moms/configuration/system-parameter-conf.xml";

  private static final String XML_ENCODING = "UTF-8";

  /**
   * Shared by all instances and set only by _loadSystemParameterConfiguration after a successful
   * load. Nothing here clears it.
   */
  private static volatile Configuration systemParameterConfiguration;

  public Configuration loadMomsConfigurationFromDomNode(DOMforConfigurationParser dom) throws ConfigurationException {

    // This local variable shadows the static cache field of the same name.
    Configuration systemParameterConfiguration = loadSystemParameterConfiguration();
    Configuration userConfiguration = (Configuration) unmarshallFromDomNode(dom);

    // Changes userConfiguration in place, so the returned object holds the system parameters first
    // and the user parameters after them.
    mergeSystemAndUserConfiguration(systemParameterConfiguration, userConfiguration);

    return userConfiguration;
  }

  public Configuration loadMomsConfigurationFromStream(InputStream in) throws ConfigurationException {
    Configuration systemParameterConfiguration = loadSystemParameterConfiguration();
    // The stream is parsed to an element, and loadUserConfigurationFromDomNode strips namespace
    // prefixes from it before unmarshalling.
    Configuration userConfiguration = loadUserConfigurationFromDomNode(getConfigurationAsElement(in));

    mergeSystemAndUserConfiguration(systemParameterConfiguration, userConfiguration);

    return userConfiguration;
  }

  public Configuration loadUserConfigurationFromDomNode(Node node) throws ConfigurationException {
    // Stripping changes the given node itself, so the caller's DOM loses its prefixes and default
    // xmlns attributes.
    return (Configuration) unmarshallFromDomNode(DOMforConfigurationParser.stripNamespaceFromConf(node));
  }

  public de.dorrevia.moms.configuration.model.Node unmarshallFromDomNode(DOMforConfigurationParser dom)
      throws ConfigurationException {
    de.dorrevia.moms.configuration.model.Node conf = null;

    try {
      // Unmarshall using castor data binding
      Unmarshaller unmarshaller = CastorMappingFactory.getConfigurationUnmarshaller();
      // Which model type comes back depends on the root element and the mapping. A wrong cast
      // throws ClassCastException, which the catch below also wraps.
      conf = (de.dorrevia.moms.configuration.model.Node) unmarshaller.unmarshal(dom.getRoot());
    }
    catch (Exception e) {
      throw new ConfigurationException("Loading of configuration model object failed: " + e.getMessage(), e);
    }

    return conf;
  }

  /**
   * Returns only the document element. Any parse failure is rethrown as ConfigurationException.
   */
  public static Element getConfigurationAsElement(InputStream in) throws ConfigurationException {
    try {
      Document document = XMLUtils.readDocument(in);
      return document.getDocumentElement();
    }
    catch (Exception e) {
      throw new ConfigurationException("Error parsing configuration XML.", e);
    }
  }

  public static Configuration loadSystemParameterConfiguration() throws ConfigurationException {
    // Fast path without locking. Only callers that arrive before the cache is set go on to the
    // synchronized loader.
    if (systemParameterConfiguration != null) {
      return systemParameterConfiguration;
    }

    return _loadSystemParameterConfiguration();
  }

  private static synchronized Configuration _loadSystemParameterConfiguration() throws ConfigurationException {
    // Checks again after taking the lock, because another thread may have finished loading while
    // this one waited.
    if (systemParameterConfiguration != null) {
      return systemParameterConfiguration;
    }

    InputStream inputStream = ConfigurationParser.class.getResourceAsStream(SYSTEM_PARAMETER_CONFIGURATION);

    try {
      // Unmarshall using castor data binding
      Unmarshaller unmarshaller = CastorMappingFactory.getConfigurationUnmarshaller();
      // The field is assigned only when unmarshalling succeeds, so a failed load is tried again on
      // the next call.
      return systemParameterConfiguration = (Configuration) unmarshaller.unmarshal(getConfigurationAsElement(inputStream));
    }
    catch (Exception e) {
      throw new ConfigurationException("Loading of system configuration failed: " + e.getMessage(), e);
    }
    finally {
      try {
        // A close error is ignored, because the result or exception has already been decided.
        inputStream.close();
      }
      catch (IOException e) {}
    }
  }

  public static List<Parameter> getSystemParameters() throws ConfigurationException {
    return loadSystemParameterConfiguration().getParameters();
  }

  private static void mergeSystemAndUserConfiguration(Configuration systemParameterConfiguration,
      Configuration userConfiguration) {
    // The list is sized for both sources. For example, 3 system and 2 user parameters give a list
    // of 5, with the 3 system ones first.
    List<Parameter> allParameters = new ArrayList<Parameter>(systemParameterConfiguration.getParameters().size()
        + userConfiguration.getParameters().size());
    allParameters.addAll(systemParameterConfiguration.getParameters());
    allParameters.addAll(userConfiguration.getParameters());
    // The cached system configuration's list is not changed, but its Parameter objects are now
    // also referenced from the user configuration.
    userConfiguration.setParameters(allParameters);
  }

  private static String getStringFromReader(Reader in) throws IOException {
    StringBuffer sb = new StringBuffer();
    int i;

    while ((i = in.read()) != -1) {
      sb.append((char) i);
    }

    return sb.toString();
  }

  /**
   * Marshals into memory through an XML stream writer over a UTF-8 writer and returns the written
   * bytes.
   */
  public byte[] serializeSelect(Select select) throws ConfigurationException {
    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
    Writer writer;
    try {
      // Java platforms must support UTF-8, so this catch only satisfies the checked exception.
      writer = new OutputStreamWriter(byteArrayOutputStream, XML_ENCODING);
    }
    catch (UnsupportedEncodingException e) {
      throw new ConfigurationException("Error creating OutputStreamWriter with charset " + XML_ENCODING + ".", e);
    }

    try {
      // Marshall using castor data binding
      Marshaller marshaller = CastorMappingFactory.getConfigurationMarshaller();
      marshaller.setXmlStreamWriter(XMLUtils.createXMLStreamWriter(writer));
      marshaller.marshal(select);
      byte[] bytes = byteArrayOutputStream.toByteArray();
      return bytes;
    }
    catch (Exception e) {
      throw new ConfigurationException("Error marshalling Select.", e);
    }
    finally {
      try {
        // Closing the writer also closes the in-memory stream, and close errors are ignored.
        writer.close();
      }
      catch (Exception e) {}
    }
  }

  /**
   * Parses the bytes into a DOM without stripping namespaces, then casts the result to Select.
   * Bytes whose root maps to another type end in a ConfigurationException.
   */
  public Select loadSelect(byte[] bytes) throws Exception {
    ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytes);

    try {
      // Unmarshall using castor data binding
      Unmarshaller unmarshaller = CastorMappingFactory.getConfigurationUnmarshaller();
      return (Select) unmarshaller.unmarshal(ConfigurationParser.getConfigurationAsElement(byteArrayInputStream));
    }
    catch (Exception e) {
      throw new ConfigurationException("Error unmarshalling Select.", e);
    }
  }

  /**
   * Demonstrates a round trip: builds a Select with one InCondition, serializes and prints it,
   * then loads it back and prints it.
   */
  public static void main(String[] args) {
    try {
      Select select = new Select();
      InCondition inCondition = new InCondition();
      inCondition.setParameterName("KW_SPLIT_ID");
      inCondition.getValues().add("188966");
      select.getConditions().add(inCondition);

      ConfigurationParser configurationParser = new ConfigurationParser();
      byte[] _select = configurationParser.serializeSelect(select);
      System.out.println(new String(_select));

      select = configurationParser.loadSelect(_select);
      System.out.println(select.toString());
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }
}
