/*
 * Reads the regression tool settings from a configuration document into a Configuration.Builder. A
 * Source is first turned into a DOM Document: a DOMSource is used as is, and a StreamSource is
 * normalized against the default context. parse then reads the first regression-tool element and
 * copies the path format, references path format, fixed date and destinations into the builder,
 * but only values the builder does not already hold. When a logger is given, every value taken is
 * collected into one text that is logged once at the end.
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

public class RegressionToolConfigurationParser
{
    private static final Log LOG = LogFactory.getLog(RegressionToolConfigurationParser.class);

    /**
     * localizePathFormat looks for each key of this bundle in a path format and replaces it with
     * the localized text.
     */
    private static ResourceBundle res = ResourceBundle.getBundle("de.dorrevia.mtext.util.regressiontool.RegressionToolConfigurationParserRes");

    /**
     * Section path passed to DOMUtils.normalizeConfigurationDocument when a stream source is read.
     */
    private static final String[] DEFAULT_MTEXT_CONTEXT_SECTION_PATH = new String[] { "MTextConfigParams" };

    private static final String ELEMENT_NAME__REGRESSION_TOOL = "regression-tool";
    private static final String ELEMENT_NAME__TESTCASE = "testcase";
    private static final String ELEMENT_NAME__DESTINATION = "regression-tool-destination";
    private static final String ELEMENT_NAME__DATETIME = "regression-tool-date";

    private static final String ATTRIBUTE_NAME__PATH_FORMAT = "path-format";
    private static final String ATTRIBUTE_NAME__REFERENCES_PATH_FORMAT = "references-path-format";

    private RegressionToolConfigurationParser()
    {
    }

    /**
     * Wraps failures to read the configuration, and a fixed date that cannot be parsed.
     */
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
     * Any Source other than DOMSource or StreamSource gets an IllegalArgumentException, which is
     * not wrapped; errors from reading or the context become ConfigurationException.
     */
    private static Document createDocument(Source configuration) throws ConfigurationException
    {
        try
        {
            Document document;

            if (configuration instanceof DOMSource)
            {
                // The DOMSource must hold a Document node, since the node is cast directly.
                document = (Document) ((DOMSource) configuration).getNode();
            }
            else
            {
                if (configuration instanceof StreamSource)
                {
                    final StreamSource source = (StreamSource) configuration;
                    Context context = DefaultContextFactory.getInstance();

                    document = DOMUtils.normalizeConfigurationDocument(source, context,
                            RegressionToolConfigurationParser.DEFAULT_MTEXT_CONTEXT_SECTION_PATH, null, true);
                }
                else
                {
                    throw new IllegalArgumentException(
                            "Unsupported configuration source class: " + configuration.getClass());
                }
            }

            return document;
        }
        catch (SAXException | IOException | TransformerConfigurationException | ContextException e)
        {
            throw new ConfigurationException("Error reading workbench configuration.", e);
        }
    }

    /**
     * Builds the document from the source and delegates, returning the same found flag.
     */
    public static boolean parse(Source workbenchConfiguration, Configuration.Builder configuration,
            IRegressionTestLogger logger) throws ConfigurationException
    {
        return parse(createDocument(workbenchConfiguration), configuration, logger);
    }

    /**
     * Returns false and leaves the builder untouched when there is no regression-tool element,
     * otherwise true. Values already set in the builder take precedence over the document, so
     * settings made before the call are kept.
     */
    public static boolean parse(Document document, Configuration.Builder configuration, IRegressionTestLogger logger)
            throws ConfigurationException
    {
        Element element = document.getDocumentElement();

        // getElementsByTagName searches all descendants, not only direct children, and only the
        // first match is used.
        NodeList elementListRegressionTool = element.getElementsByTagName(ELEMENT_NAME__REGRESSION_TOOL);

        boolean result;

        if (0 < elementListRegressionTool.getLength())
        {
            result = true;

            // Created lazily by whichever step first has something to log, and only when a logger
            // was given; it stays null otherwise.
            StringBuilder logBuilder = null;

            Element elementRegressionTool = (Element) elementListRegressionTool.item(0);

            NodeList elementListTestcase = elementRegressionTool.getElementsByTagName(ELEMENT_NAME__TESTCASE);

            if (0 < elementListTestcase.getLength())
            {
                Element elementTestcase = (Element) elementListTestcase.item(0);

                if (elementTestcase.hasAttribute(ATTRIBUTE_NAME__PATH_FORMAT))
                {
                    // hasAttribute has been checked, so an attribute that is present but empty is
                    // still taken as the path format.
                    String pathFormat = elementTestcase.getAttribute(ATTRIBUTE_NAME__PATH_FORMAT);

                    if ((configuration.getPathFormat() == null) && (pathFormat != null))
                    {
                        configuration.setPathFormat(pathFormat);

                        if (logger != null)
                        {
                            logBuilder = new StringBuilder();
                            logBuilder.append("Using path format definition: ");
                            logBuilder.append(pathFormat);
                            logBuilder.append("\n");
                        }
                    }
                }

                if (elementTestcase.hasAttribute(ATTRIBUTE_NAME__REFERENCES_PATH_FORMAT))
                {
                    String referencesPathFormat = elementTestcase.getAttribute(ATTRIBUTE_NAME__REFERENCES_PATH_FORMAT);

                    if ((configuration.getReferencesPathFormat() == null) && (referencesPathFormat != null))
                    {
                        configuration.setReferencesPathFormat(referencesPathFormat);

                        if (logger != null)
                        {
                            if (logBuilder == null)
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

            // Runs whether or not a testcase element supplied a value, so the references path
            // format is set after any call that finds a regression-tool element.
            if (configuration.getReferencesPathFormat() == null)
            {
                // The ${...} placeholders survive localization; ${testCase} still matches the
                // "testcase" value later, because formatPath lower-cases keys before looking them
                // up.
                String defaultLocalizedReferencesPathFormat = localizePathFormat(
                        "${project}/ReferenceDocuments/${destination}/${templatefolder}/${template}_${testCase}.${extension}");
                configuration.setReferencesPathFormat(defaultLocalizedReferencesPathFormat);
                if (logger != null)
                {
                    if (logBuilder == null)
                    {
                        logBuilder = new StringBuilder();
                    }
                    logBuilder.append("Using default references path format definition: ");
                    logBuilder.append(defaultLocalizedReferencesPathFormat);
                    logBuilder.append("\n");
                }
            }

            NodeList elementListDateTime = elementRegressionTool.getElementsByTagName(ELEMENT_NAME__DATETIME);

            if (0 < elementListDateTime.getLength())
            {
                // Only the text of the first regression-tool-date element is used.
                String dateTime = elementListDateTime.item(0).getTextContent();

                if ((configuration.getFixedDate() == null) && (dateTime != null))
                {
                    try
                    {
                        // Expects a date, the letter T and a time with seconds. It is read in the
                        // JVM default time zone, and any text after the seconds is ignored by
                        // parse(String).
                        Date date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(dateTime);
                        configuration.setFixedDate(date);

                        if (logger != null)
                        {
                            if (logBuilder == null)
                            {
                                logBuilder = new StringBuilder();
                            }

                            logBuilder.append("Using fixed date: ");
                            logBuilder.append(dateTime);
                            logBuilder.append("\n");
                        }
                    }
                    catch (ParseException e)
                    {
                        // Only reached when the builder had no fixed date yet; a bad date then
                        // aborts the whole parse.
                        throw new ConfigurationException("Unsupported datetime format: " + dateTime, e);
                    }
                }
            }

            NodeList destinationList = elementRegressionTool.getElementsByTagName(ELEMENT_NAME__DESTINATION);
            int length = destinationList.getLength();

            // Destinations are taken all or nothing: only when the builder has none, and then from
            // every regression-tool-destination element in document order.
            if ((configuration.getDestinations() == null) && (0 < length))
            {
                if (logger != null)
                {
                    if (logBuilder == null)
                    {
                        logBuilder = new StringBuilder();
                    }

                    logBuilder.append("Using destinations:\n");
                }

                String[] destinations = new String[length];

                for (int i = 0; i < length; i++)
                {
                    destinations[i] = destinationList.item(i).getTextContent();

                    // Non-null here only when a logger was given, because every place that creates
                    // logBuilder checks the logger first.
                    if (logBuilder != null)
                    {
                        logBuilder.append(destinations[i]);
                        logBuilder.append("\n");
                    }
                }

                configuration.setDestinations(destinations);
            }

            // Nothing is logged when no value was taken from the document and none was defaulted.
            if ((logBuilder != null) && (logger != null))
            {
                logger.logAndPrintInfo(LOG,
                        "Regression tool configuration in mtext.conf.xml was found on server.");
                // All collected settings go out as one message at WARN level.
                logger.log(LOG, Level.WARN, logBuilder.toString());
            }
        }
        else
        {
            result = false;
        }

        return result;
    }

    /**
     * Replaces every occurrence of each bundle key with the bundle value after its translate
     * prefix is stripped, applying keys in the order of res.keySet().
     */
    public static String localizePathFormat(String pathFormat)
    {
        for (String key : res.keySet())
        {
            pathFormat = pathFormat.replace(key, LocalizatorUtil.stripTranslatePrefix(res.getString(key)));
        }
        return pathFormat;
    }
}
