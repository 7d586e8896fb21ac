/*
 * Converts configuration model objects to and from XML with Castor, using a mapping file loaded
 * from the classpath. The serialize methods and deserializeObject use a marshaller or unmarshaller
 * built once in the static block and cached by mapping path. The three DOM-element readers build a
 * fresh unmarshaller on each call instead. Every failure, including a missing cache entry or a
 * null result, reaches the caller as an ExtensionException wrapping the cause. Cached instances
 * keep their writer, class and root settings between calls, so each use sets them first.
 */
package de.dorrevia.mtext.workbench.markingdesigner.utils;

import de.dorrevia.extension.ExtensionException;
import de.dorrevia.moms.configuration.extension.stack.docmodifier.model.DocumentModifierExtensionConfiguration;
import de.dorrevia.moms.configuration.extension.stack.docmodifier.model.ImageExtensionConfiguration;
import de.dorrevia.moms.configuration.extension.stack.marking.model.Command;
import de.dorrevia.moms.configuration.extension.stack.marking.model.MarkingConfiguration;
import de.dorrevia.moms.configuration.model.Configuration;
import de.dorrevia.moms.configuration.model.stack.ExtensionPackReference;
import de.dorrevia.mtext.workbench.common.CommonPlugin;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import org.exolab.castor.mapping.Mapping;
import org.exolab.castor.mapping.MappingException;
import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.Unmarshaller;
import org.exolab.castor.xml.XMLContext;
import org.exolab.castor.xml.XercesXMLSerializerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ObjectMarshaller
{
  /**
   * All four mapping paths are the same string, so every cache lookup in this class resolves to
   * the single entry stored under it.
   */
  public static final String MOMS_CONFIGURATION_MAPPING =
    "/de/dorrevia/moms/castor/mappings/configuration-castor-mapping.xml";
  public static final String MARKING_EXTENSION_MAPPING =
    "/de/dorrevia/moms/castor/mappings/configuration-castor-mapping.xml";
  public static final String IMAGE_EXTENSION_MAPPING =
    "/de/dorrevia/moms/castor/mappings/configuration-castor-mapping.xml";
  public static final String DOCUMENT_MODIFIER_EXTENSION_MAPPING =
    "/de/dorrevia/moms/castor/mappings/configuration-castor-mapping.xml";
  
  public final static String MOMS_CONFIGURATION_NAMESPACE_URI
    = "http://www.dorrevia.de/moms/conf";
  public final static String MARKING_CONFIGURATION_NAMESPACE_URI
    = "http://www.dorrevia.de/moms/ext/stack/marking";
  public final static String IMAGE_CONFIGURATION_NAMESPACE_URI
    = "http://www.dorrevia.de/moms/ext/stack/imageExtension";
  public final static String DOCUMENT_MODIFIER_CONFIGURATION_NAMESPACE_URI
    = "http://www.dorrevia.de/moms/ext/stack/documentModifierExtension";

  /** Name of the marking configuration element in the config stream */
  private static String ELEMENT_NAME_MARKINGCONFIGURATION = "MarkingConfiguration";
  /** Name of the image extension configuration element in the config stream */
  private static String ELEMENT_NAME_IMAGECONFIGURATION = "ImageExtensionConfiguration";
  /** Name of the document modifier extension configuration element in the config stream */
  private static String ELEMENT_NAME_DOCMODIFIERCONFIGURATION = "DocumentModifierExtensionConfiguration";
  /*
   * container of cached mapping url's as keys and the associated marshaller 
   */
  private static Map<String, Marshaller> MARSHALLER_MAP;

  /*
   * container of cached mapping url's as keys and the associated unmarshaller 
   */
  private static Map<String, Unmarshaller> UNMARSHALLER_MAP;

  /*
   * static block holds the initialization of the hashmaps holding the 
   * (un)marshaller
   */
  static
  {
    // The maps are filled once at class load; if creating an instance throws, the error is only
    // logged and the map may lack the entry, so later calls with that path fail with a "No
    // marshaller/unmarshaller defined" ExtensionException rather than at load time.
    MARSHALLER_MAP = new HashMap<String, Marshaller>();
    UNMARSHALLER_MAP = new HashMap<String, Unmarshaller>();

    try
    {
      MARSHALLER_MAP.put(MOMS_CONFIGURATION_MAPPING, createMarshaller(MOMS_CONFIGURATION_MAPPING));
      MARSHALLER_MAP.put(MOMS_CONFIGURATION_MAPPING, createMarshaller(MOMS_CONFIGURATION_MAPPING));
      MARSHALLER_MAP.put(MOMS_CONFIGURATION_MAPPING, createMarshaller(MOMS_CONFIGURATION_MAPPING));
      MARSHALLER_MAP.put(MOMS_CONFIGURATION_MAPPING, createMarshaller(MOMS_CONFIGURATION_MAPPING));
    }
    catch (Exception e)
    {
      CommonPlugin.logError(ObjectMarshaller.class, "Error creating marshallers");
    }

    // Unmarshallers are created in a separate try, so a failure on the writing side does not stop
    // the reading side from being set up.
    try
    {
      UNMARSHALLER_MAP.put(MOMS_CONFIGURATION_MAPPING, createUnmarshaller(MOMS_CONFIGURATION_MAPPING));
      UNMARSHALLER_MAP.put(MOMS_CONFIGURATION_MAPPING, createUnmarshaller(MOMS_CONFIGURATION_MAPPING));
      UNMARSHALLER_MAP.put(MOMS_CONFIGURATION_MAPPING, createUnmarshaller(MOMS_CONFIGURATION_MAPPING));
      UNMARSHALLER_MAP.put(MOMS_CONFIGURATION_MAPPING, createUnmarshaller(MOMS_CONFIGURATION_MAPPING));
    }
    catch (Exception e)
    {
      CommonPlugin.logError(ObjectMarshaller.class, "Error creating unmarshallers");
    }
  }
  
  private static Marshaller createMarshaller(String mappingUrl) throws MappingException, IOException
  {
    Mapping mapping = new Mapping();
    // The leading slash makes getResource resolve the path from the classpath root rather than
    // from this class's package.
    mapping.loadMapping(ObjectMarshaller.class.getResource(mappingUrl));

    XMLContext context = new XMLContext();
    context.addMapping(mapping);
    // Castor's default serializer is the JDK's internal Xerces, which Java 17 does not export.
    context.setProperty("org.exolab.castor.xml.serializer.factory", XercesXMLSerializerFactory.class.getName());

    Marshaller marshaller = context.createMarshaller();
    // Validation is off, and namespaces are not suppressed, so the namespace declarations from the
    // mapping are written to the output.
    marshaller.setValidation(false);
    marshaller.setSuppressNamespaces(false);

    return marshaller;
  }
  
  private static Unmarshaller createUnmarshaller(String mappingUrl) throws MappingException, IOException
  {
    Mapping mapping = new Mapping();
    // Same mapping setup as createMarshaller but without the serializer factory, which only
    // matters when writing XML.
    mapping.loadMapping(ObjectMarshaller.class.getResource(mappingUrl));
    
    XMLContext context = new XMLContext();
    context.addMapping(mapping);
    
    Unmarshaller unmarshaller = context.createUnmarshaller();
    unmarshaller.setValidation(false);
    
    return unmarshaller;
  }
  
  public static MarkingConfiguration deserializeMarkingConfiguration(Element element)
    throws ExtensionException
  {
    // getElementsByTagName matches descendants at any depth, not only direct children, and never
    // the element itself; exactly one match is required.
    NodeList nodeList = element.getElementsByTagName(ELEMENT_NAME_MARKINGCONFIGURATION);    
    
    if (nodeList.getLength() != 1)
    {
      throw new ExtensionException("Element does contain zero or more than one child " +
                                   "element " + ELEMENT_NAME_MARKINGCONFIGURATION +
                                   " (element: [" + element.toString() + "].");
    }
    // From here on, error messages describe the matched element rather than the one passed in.
    element = (Element)nodeList.item(0);
    
    try {
      Mapping mapping = new Mapping();
      mapping.loadMapping(ObjectMarshaller.class.getResource(MARKING_EXTENSION_MAPPING));
  
      // A new Unmarshaller is built from the mapping on each call instead of taking the cached
      // one, so this path shares no state between calls.
      Unmarshaller unmarshaller = new Unmarshaller(mapping);
      unmarshaller.setValidation(false);
  
      MarkingConfiguration markingConfiguration = (MarkingConfiguration) unmarshaller.unmarshal(element);
  
      // This check sits inside the try, so its ExtensionException is caught below and rethrown
      // wrapped in the "Error getting..." message.
      if (markingConfiguration == null) {
        throw new ExtensionException("No MarkingConfiguration present in DOM Element [" +
            element.toString() + "].");
      }
      
      return markingConfiguration;
      
    } catch (Exception e) {
      throw new ExtensionException("Error getting Marking configuration from DOM element [" +
                                   element.toString() + "].", e);
    }
  }
  
  public static String serializeMarkingConfiguration(MarkingConfiguration markingConfiguration)
    throws ExtensionException
  {
    return serializeObject(markingConfiguration, MARKING_EXTENSION_MAPPING);
  }
  
  public static ImageExtensionConfiguration deserializeImageConfiguration(Element element)
    throws ExtensionException
  {
    // Same steps as deserializeMarkingConfiguration, applied to the single image extension
    // element.
    NodeList nodeList = element.getElementsByTagName(ELEMENT_NAME_IMAGECONFIGURATION);    
    
    if (nodeList.getLength() != 1)
    {
      throw new ExtensionException("Element does contain zero or more than one child " +
                                   "element " + ELEMENT_NAME_IMAGECONFIGURATION +
                                   " (element: [" + element.toString() + "].");
    }
    element = (Element)nodeList.item(0);
    
    try {
      Mapping mapping = new Mapping();
      mapping.loadMapping(ObjectMarshaller.class.getResource(IMAGE_EXTENSION_MAPPING));

      Unmarshaller unmarshaller = new Unmarshaller(mapping);
      unmarshaller.setValidation(false);

      ImageExtensionConfiguration imageConfiguration = (ImageExtensionConfiguration) unmarshaller.unmarshal(element);

      if (imageConfiguration == null) {
        throw new ExtensionException("No Image extension configuration present in DOM Element [" +
            element.toString() + "].");
      }
      
      return imageConfiguration;
      
    } catch (Exception e) {
      throw new ExtensionException("Error getting Image extension configuration from DOM element [" +
                                   element.toString() + "].", e);
    }
  }
  
  public static DocumentModifierExtensionConfiguration deserializeDocModifierConfiguration(Element element)
  throws ExtensionException
  {
    // Same steps as deserializeMarkingConfiguration, applied to the single document modifier
    // element.
    NodeList nodeList = element.getElementsByTagName(ELEMENT_NAME_DOCMODIFIERCONFIGURATION);    
  
    if (nodeList.getLength() != 1)
    {
      throw new ExtensionException("Element does contain zero or more than one child " +
                                   "element " + ELEMENT_NAME_DOCMODIFIERCONFIGURATION +
                                   " (element: [" + element.toString() + "].");
    }
    element = (Element)nodeList.item(0);
  
    try {
      Mapping mapping = new Mapping();
      mapping.loadMapping(ObjectMarshaller.class.getResource(DOCUMENT_MODIFIER_EXTENSION_MAPPING));
  
      Unmarshaller unmarshaller = new Unmarshaller(mapping);
      unmarshaller.setValidation(false);
  
      DocumentModifierExtensionConfiguration docModifierConfiguration = (DocumentModifierExtensionConfiguration) unmarshaller.unmarshal(element);
  
      if (docModifierConfiguration == null) {
        throw new ExtensionException("No document modifier extension configuration present in DOM Element [" +
            element.toString() + "].");
      }
      
      return docModifierConfiguration;
      
    } catch (Exception e) {
      throw new ExtensionException("Error getting document modifier extension configuration from DOM element [" +
                                   element.toString() + "].", e);
    }
  }
  
  public static String serializeImageConfiguration(ImageExtensionConfiguration imageConfiguration)
    throws ExtensionException
  {
    return serializeObject(imageConfiguration, IMAGE_EXTENSION_MAPPING);
  }
  
  public static String serializeDocModifierConfiguration(DocumentModifierExtensionConfiguration docModifierConfiguration)
    throws ExtensionException
  {
    return serializeObject(docModifierConfiguration, DOCUMENT_MODIFIER_EXTENSION_MAPPING);
  }

  public static Command deserializeCommand(String input)
  throws ExtensionException
  {
    // Delegates with a null root, so no earlier object is filled and the result is built from the
    // XML alone.
    return deserializeCommand(input, null);
  }

  public static Command deserializeCommand(String input, Command root)
  throws ExtensionException
  {
    // All Command reading goes through the cached unmarshaller for the configuration mapping.
    return (Command)deserializeObject(input, Command.class, root, MOMS_CONFIGURATION_MAPPING);
  }

  public static String serializeCommand(Command command)
  throws ExtensionException
  {
    return serializeObject(command, MOMS_CONFIGURATION_MAPPING);
  }
  
  /**
   * Extracts a configuration from a string as in resources available.
   * 
   * @param input
   * @throws ExtensionException
   */
  public static Configuration deserializeConfiguration(String input)
  throws ExtensionException
  {
    // Whole configurations, commands and extension pack references all share the configuration
    // mapping and its cached marshaller and unmarshaller.
    return (Configuration)deserializeObject(input, Configuration.class, null, MOMS_CONFIGURATION_MAPPING);
  }

  /**
   * Returns the string representation of resources available.
   *
   * @param configuration
   * @throws ExtensionException
   */
  public static String serializeConfiguration(Configuration configuration)
  throws ExtensionException
  {
    return serializeObject(configuration, MOMS_CONFIGURATION_MAPPING);
  }
  
  
  public static String serializeExtPackReference(ExtensionPackReference reference)
    throws ExtensionException
  {
    return serializeObject(reference, MOMS_CONFIGURATION_MAPPING);
  }


  /**
   * Generic method for serializing an object into a string. 
   * 
   * @param object
   * @param mappingUrl
   * @throws ExtensionException
   */
  public static String serializeObject(Object object, String mappingUrl)
    throws ExtensionException
  {
    try
    {
      // The cached marshaller is shared, so a new StringWriter is set on it on every call before
      // marshal, and the returned text is what Castor wrote into that writer.
      Marshaller marshaller = MARSHALLER_MAP.get(mappingUrl);
      if (marshaller == null)
      {
        // Thrown inside the try, so it reaches the caller wrapped in the "Error serializing"
        // exception.
        throw new ExtensionException("No marshaller defined for given mappingUrl");
      }

      //-- initialize marshaller
      StringWriter writer = new StringWriter();
      marshaller.setWriter(writer);

      //-- marshal the object
      marshaller.marshal(object);

      return writer.toString();
    }
    catch (Exception e)
    {
      throw new ExtensionException("Error serializing " + object.getClass().getName() + ".", e);
    }
  }

  /**
   * Generic method for deserializing an object from a string.
   * If root is not null it is used as root object for the deserialization. 
   *
   * @param input
   * @param objectClass
   * @param root
   * @param mappingUrl
   * @throws ExtensionException
   */
  public static Object deserializeObject(String input, Class objectClass, Object root, String mappingUrl)
    throws ExtensionException
  {
    try
    {
      // The shared unmarshaller keeps the class and root object set by the latest call, so both
      // are set before every unmarshal, as done here.
      Unmarshaller unmarshaller = UNMARSHALLER_MAP.get(mappingUrl);
      if (unmarshaller == null)
      {
        throw new ExtensionException("No unmarshaller defined for given mappingUrl");
      }

      StringReader reader = new StringReader(input);

      //-- use the given class to deserialize the object from the reader
      unmarshaller.setClass(objectClass);
      // Setting the root every time, even to null, keeps an object given to an earlier call from
      // being used as the target of this one.
      unmarshaller.setObject(root);
      
      Object result = unmarshaller.unmarshal(reader);

      // A null result becomes an exception here and is then wrapped again by the catch below, with
      // the input string in both messages.
      if (result == null) {
        throw new ExtensionException("No " + objectClass.getName() + " serialized in the input string [" +
                                     input + "].");
      }

      return result;
    }
    catch (Exception e)
    {
      throw new ExtensionException("Error getting " + objectClass.getName() + " from the input string [" +
                                   input + "].", e);
    }    
  }  
}
