/*
 * Reads regression-tool settings from a workbench configuration and fills a Configuration.Builder
 * with them. A Source is first turned into a DOM Document, taken directly from a DOMSource or
 * normalized from a StreamSource. parse then looks for the first regression-tool element and
 * copies path formats, a fixed date and destinations into the builder, but only where the
 * builder's value is still null, so values set before parsing win. A missing references path
 * format gets the localized default. Every setting taken is noted in one StringBuilder that is
 * logged once at the end.
 */
package de.dorrevia.mtext.util.regressiontool;

import de.dorrevia.logging.Level;
import de.dorrevia.logging.Log;
import de.dorrevia.logging.LogFactory;
import de.dorrevia.mtext.util.LocalizatorUtil;
import de.dorrevia.mtext.util.dom.DOMUtils;
import de.dorrevia.mtext.util.misc.DefaultContextFactory;
import de.dorrevia.util.context.Context;
import de.dorrevia.util.context.ContextException;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.ResourceBundle;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Parses the configuration elements of a Regression Tool configuration file.
 * 
 *
 */
public class RegressionToolConfigurationParser
{
  private static final Log LOG = LogFactory.getLog(RegressionToolConfigurationParser.class);
  
  /**
   * The bundle name is built from this package plus RegressionToolConfigurationParserRes, so it
   * resolves to the ListResourceBundle of that name in the same package; its keys drive
   * localizePathFormat.
   */
  private static ResourceBundle res = ResourceBundle.getBundle(RegressionToolConfigurationParser.class.getPackage().getName() + ".RegressionToolConfigurationParserRes");  

  private static final String[] DEFAULT_MTEXT_CONTEXT_SECTION_PATH = { "MTextConfigParams" };

  private static final String ELEMENT_NAME__REGRESSION_TOOL = "regression-tool";
  private static final String ELEMENT_NAME__TESTCASE = "testcase";
  private static final String ELEMENT_NAME__DESTINATION = "regression-tool-destination";
  private static final String ELEMENT_NAME__DATETIME = "regression-tool-date";

  private static final String ATTRIBUTE_NAME__PATH_FORMAT = "path-format";
  private static final String ATTRIBUTE_NAME__REFERENCES_PATH_FORMAT = "references-path-format";


  @SuppressWarnings("unused")
  private RegressionToolConfigurationParser()
  {
    // Prevent instantiation.
  }


  /**
   * Only DOMSource and StreamSource are accepted; a DOMSource must hold a Document node, or the
   * cast fails with ClassCastException.
   */
  private static Document createDocument(Source configuration) throws ConfigurationException
  {
    Document document = null;

    try
    {
      if(configuration instanceof DOMSource)
      {
        document = (Document)((DOMSource)configuration).getNode();
      }
      else if(configuration instanceof StreamSource)
      {
        StreamSource source = (StreamSource)configuration;
  
        Context context = DefaultContextFactory.getInstance();
        document = DOMUtils.normalizeConfigurationDocument(source, context, DEFAULT_MTEXT_CONTEXT_SECTION_PATH, null, true);        
      }
      else
      {
        // IllegalArgumentException is not among the caught types, so it leaves this method
        // unwrapped instead of becoming a ConfigurationException.
        throw new IllegalArgumentException("Unsupported configuration source class: " + configuration.getClass());
      }
    }
    catch(SAXException | IOException | TransformerConfigurationException | ContextException e)
    {
      // Read, parse, transformer and context failures all surface to callers as the one checked
      // ConfigurationException.
      throw new ConfigurationException("Error reading workbench configuration.", e);
    }
    
    return document;
  }
  
  
  /**
   * Parses the given configuration for regression tool configuration properties.
   * 
   * @param workbenchConfiguration The regression test tool configuration source.
   * @param configuration The configuration to be filled with the parsed properties.
   * @param logger The test logger to be used to log the found properties.
   * 
   * @return True if the regression tool configuration element was found.
   * @throws ConfigurationException if the configuration is invalid.
   */
  public static boolean parse(Source workbenchConfiguration, Configuration.Builder configuration, IRegressionTestLogger logger) throws ConfigurationException
  {
    return parse(createDocument(workbenchConfiguration), configuration, logger);   
  }


  /**
   * Parses the given configuration for regression tool configuration properties.
   * 
   * @param document The regression test tool configuration document.
   * @param configuration The configuration to be filled with the parsed properties.
   * @param logger The test logger to be used to log the found properties.
   * 
   * @return True if the regression tool configuration element was found.
   * @throws ConfigurationException if the configuration is invalid.
   */
  public static boolean parse(Document document, Configuration.Builder configuration, IRegressionTestLogger logger) throws ConfigurationException
  {
    Element element = document.getDocumentElement();

    // getElementsByTagName matches descendants at any depth in document order; only the first
    // regression-tool element is used, and further ones are ignored.
    NodeList elementListRegressionTool = element.getElementsByTagName(ELEMENT_NAME__REGRESSION_TOOL);

    if(elementListRegressionTool.getLength() > 0)
    {
      StringBuilder logBuilder = null;

      Element elementRegressionTool = (Element)elementListRegressionTool.item(0);

      NodeList elementListTestcase = elementRegressionTool.getElementsByTagName(ELEMENT_NAME__TESTCASE);
      
      if(elementListTestcase.getLength() > 0)
      {
        Element elementTestcase = (Element)elementListTestcase.item(0);
        
        // hasAttribute is checked first because getAttribute alone cannot tell a missing attribute
        // apart from one that is present.
        if(elementTestcase.hasAttribute(ATTRIBUTE_NAME__PATH_FORMAT))
        {
          String pathFormat = elementTestcase.getAttribute(ATTRIBUTE_NAME__PATH_FORMAT);
                    
          // A path format already set on the builder is kept and the attribute is ignored, so
          // caller settings override the file.
          if(configuration.getPathFormat() == null && pathFormat != null)
          {
            configuration.setPathFormat(pathFormat);
            
            if(logger != null)
            {
              logBuilder = new StringBuilder();
              logBuilder.append("Using path format definition: ");
              logBuilder.append(pathFormat);
              logBuilder.append("\n");            
            }
          }
        }
        
        if(elementTestcase.hasAttribute(ATTRIBUTE_NAME__REFERENCES_PATH_FORMAT))
        {
          String referencesPathFormat = elementTestcase.getAttribute(ATTRIBUTE_NAME__REFERENCES_PATH_FORMAT);
                    
          if(configuration.getReferencesPathFormat() == null && referencesPathFormat != null)
          {
            configuration.setReferencesPathFormat(referencesPathFormat);
            
            if(logger != null)
            {
              // logBuilder is created lazily and only when a logger exists, so it is non-null
              // exactly when something was recorded for logging.
              if(logBuilder == null)
              {
                logBuilder = new StringBuilder();
              }
              logBuilder.append("Using references path format definition: ");
              logBuilder.append(referencesPathFormat);
              logBuilder.append("\n");            
            }
          }
        }
        
      }
    
      // The default applies whenever regression-tool exists, even with no testcase element; the
      // plain path format gets no default here and can stay null.
      if(configuration.getReferencesPathFormat() == null)
      {
        // Replaces the bundle key text ReferenceDocuments inside DEFAULT_REFERENCES_PATH_FORMAT
        // with the stripped bundle value.
        String defaultLocalizedReferencesPathFormat = localizePathFormat(Configuration.DEFAULT_REFERENCES_PATH_FORMAT);
        configuration.setReferencesPathFormat(defaultLocalizedReferencesPathFormat);
        
        if(logger != null)
        {
          if(logBuilder == null)
          {
            logBuilder = new StringBuilder();
          }
          logBuilder.append("Using default references path format definition: ");
          logBuilder.append(defaultLocalizedReferencesPathFormat);
          logBuilder.append("\n");  
        }
      }

      NodeList elementListDateTime = elementRegressionTool.getElementsByTagName(ELEMENT_NAME__DATETIME);

      if(elementListDateTime.getLength() > 0)
      {
        // Only the first date element is read; getTextContent includes any whitespace around the
        // value.
        String dateTime = elementListDateTime.item(0).getTextContent();

        if(configuration.getFixedDate() == null && dateTime != null)
        {
          try
          {
            // A new SimpleDateFormat per call avoids sharing that non-thread-safe class; the text
            // is read in the JVM default time zone, and DateFormat.parse ignores characters after
            // a successful match.
            Date date = new SimpleDateFormat(Configuration.DATETIME_FORMAT).parse(dateTime);
            configuration.setFixedDate(date);

            if(logger != null)
            {
              if(logBuilder == null)
              {
                logBuilder = new StringBuilder();
              }

              logBuilder.append("Using fixed date: ");
              logBuilder.append(dateTime);
              logBuilder.append("\n");
            }
          }
          catch(ParseException e)
          {
            // setFixedDate comes after parse, so on this error the builder keeps no fixed date.
            throw new ConfigurationException("Unsupported datetime format: " + dateTime, e);
          }
        }
      }

      NodeList destinationList = elementRegressionTool.getElementsByTagName(ELEMENT_NAME__DESTINATION);

      int length = destinationList.getLength();

      // Destinations are taken all together and only when the builder has none; with zero matching
      // elements the builder's value stays null.
      if(configuration.getDestinations() == null && length > 0)
      {
        if(logger != null)
        {
          if(logBuilder == null)
          {
            logBuilder = new StringBuilder();
          }

          logBuilder.append("Using destinations:\n");
        }

        String[] destinations = new String[length];

        for(int i = 0; i < length; i++)
        {
          // Each destination is the element's full text content, kept in document order, so
          // duplicates are kept as well.
          destinations[i] = destinationList.item(i).getTextContent();

          if(logBuilder != null)
          {
            logBuilder.append(destinations[i]);
            logBuilder.append("\n");
          }
        }

        configuration.setDestinations(destinations);
      }

      if(logBuilder != null && logger != null)
      {
        logger.logAndPrintInfo(LOG, "Regression tool configuration in mtext.conf.xml was found on server.");
        // The collected lines go out in one entry at WARN level, after the headline message at
        // info level.
        logger.log(LOG, Level.WARN, logBuilder.toString());
      }

      // Returns true whenever a regression-tool element exists, even if the builder already held
      // every value and nothing was taken.
      return true;
    }

    // Without a regression-tool element the builder is left untouched, including no default
    // references path format.
    return false;
  }


  @SuppressWarnings("serial")
  public static class ConfigurationException extends Exception
  {
    public ConfigurationException(String message, Throwable cause)
    {
      super(message, cause);
    }

    public ConfigurationException(String message)
    {
      super(message);
    }
  }
  
  
  /**
   * For each bundle key, String.replace swaps every literal occurrence, not a regex match, for the
   * value returned by stripTranslatePrefix; text without any key comes back unchanged.
   */
  public static String localizePathFormat(String pathFormat)
  {
    String basePathFormat = pathFormat;
    
    for(String key : res.keySet())
    {
        basePathFormat = basePathFormat.replace(key, LocalizatorUtil.stripTranslatePrefix(res.getString(key)));        
    }
    
    return basePathFormat;
  }
  
}
