/*
 * Turns activation and repository synchronization notifications into small XML documents and back.
 * Each document has one empty element whose name gives the kind of notification and whose
 * attributes carry its data. The serialize methods build the attributes and pass a start and end
 * element to an XmlSerializer, whose close returns the bytes. parse runs a transformer over those
 * bytes into the SAX Handler, which picks the ActivationNotification subclass by element name.
 * Synchronization notifications reuse the base class with empty package name and version.
 */
package de.dorrevia.mtext.clientserver.notifications;

import de.dorrevia.mtext.util.dom.DOMUtils;
import de.dorrevia.notifications.client.XmlSerializer;

import java.io.ByteArrayInputStream;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Serializes notification data as XML sent between activation server and
 * tauClient.
 */
public class ActivationNotificationParser
{
    /**
     * Attribute type strings; activationEnd marks its result as xs:boolean, while
     * synchronizationEnd uses CDATA, and the Handler ignores types when reading.
     */
    private static final String XS_BOOLEAN_TYPE = "xs:boolean";
    private static final String CDATA_TYPE = "CDATA";
    /**
     * Element and attribute names are shared by the serializers and the Handler; renaming one on
     * only one side makes parse return a missing or incomplete notification.
     */
    private static final String ACTIVATION_END_ELEMENT = "activationEnd";
    private static final String STATUS_ATTRIBUTE = "status";
    private static final String RESULT_ATTRIBUTE = "result";
    private static final String ACTIVATION_START_ELEMENT = "activationStart";
    private static final String PACKAGE_VERSION_ATTRIBUTE = "packageVersion";
    private static final String PACKAGE_NAME_ATTRIBUTE = "packageName";
    private static final String PACKAGE_RECEIVED_ELEMENT = "packageReceived";
    private static final String SYNCHRONIZATION_PATH_ATTRIBUTE = "synchronizationPath";
    private static final String SYNCHRONIZATION_START_ELEMENT = "synchronizationStart";
    private static final String SYNCHRONIZATION_END_ELEMENT = "synchronizationEnd";

    public static byte[] serializeActivationStart(String packageName, String packageVersion)
        throws TransformerConfigurationException, SAXException
    {
        // A new serializer per call; close ends the document and returns its bytes, so one helper
        // serves only one notification.
        XmlSerializer helper = new XmlSerializer();
        AttributesImpl atts = new AttributesImpl();
        // Namespace is empty and local name equals qualified name, because the Handler matches
        // elements by local name only.
        atts.addAttribute("", PACKAGE_NAME_ATTRIBUTE, PACKAGE_NAME_ATTRIBUTE, CDATA_TYPE, packageName);
        atts.addAttribute("", PACKAGE_VERSION_ATTRIBUTE, PACKAGE_VERSION_ATTRIBUTE, CDATA_TYPE, packageVersion);
        helper.startElement("", ACTIVATION_START_ELEMENT, ACTIVATION_START_ELEMENT, atts);
        helper.endElement("", ACTIVATION_START_ELEMENT, ACTIVATION_START_ELEMENT);
        return helper.close();
    }

    public static byte[] serializeActivationEnd(String packageName, String packageVersion, boolean result, String status)
        throws TransformerConfigurationException, SAXException
    {
        XmlSerializer helper = new XmlSerializer();
        AttributesImpl atts = new AttributesImpl();
        atts.addAttribute("", PACKAGE_NAME_ATTRIBUTE, PACKAGE_NAME_ATTRIBUTE, CDATA_TYPE, packageName);
        atts.addAttribute("", PACKAGE_VERSION_ATTRIBUTE, PACKAGE_VERSION_ATTRIBUTE, CDATA_TYPE, packageVersion);
        // Boolean.toString gives "true" or "false", which Boolean.parseBoolean in the Handler
        // reads back; any other text would read as false.
        atts.addAttribute("", RESULT_ATTRIBUTE, RESULT_ATTRIBUTE, XS_BOOLEAN_TYPE, Boolean.toString(result));
        atts.addAttribute("", STATUS_ATTRIBUTE, STATUS_ATTRIBUTE, CDATA_TYPE, status);
        helper.startElement("", ACTIVATION_END_ELEMENT, ACTIVATION_END_ELEMENT, atts);
        helper.endElement("", ACTIVATION_END_ELEMENT, ACTIVATION_END_ELEMENT);
        return helper.close();
    }    
        
    public static byte[] serializeActivationPackageReceived(String packageName, String packageVersion)
        throws TransformerConfigurationException, SAXException
    {
        XmlSerializer helper = new XmlSerializer();
        AttributesImpl atts = new AttributesImpl();
        atts.addAttribute("", PACKAGE_NAME_ATTRIBUTE, PACKAGE_NAME_ATTRIBUTE, CDATA_TYPE, packageName);
        atts.addAttribute("", PACKAGE_VERSION_ATTRIBUTE, PACKAGE_VERSION_ATTRIBUTE, CDATA_TYPE, packageVersion);
        helper.startElement("", PACKAGE_RECEIVED_ELEMENT, PACKAGE_RECEIVED_ELEMENT, atts);
        helper.endElement("", PACKAGE_RECEIVED_ELEMENT, PACKAGE_RECEIVED_ELEMENT);        
        return helper.close();
    }    
    
    /**
     * Serializes the repository synchronization start notification.
     * 
     * @param path
     *        Path to the repository.
     * @return A byte array.
     * @throws TransformerConfigurationException
     * @throws SAXException
     */
    public static byte[] serializeRepositorySynchronizationStart(String path)
        throws TransformerConfigurationException, SAXException
    {
        XmlSerializer helper = new XmlSerializer();
        AttributesImpl atts = new AttributesImpl();
        atts.addAttribute("", SYNCHRONIZATION_PATH_ATTRIBUTE, SYNCHRONIZATION_PATH_ATTRIBUTE, CDATA_TYPE, path);
        helper.startElement("", SYNCHRONIZATION_START_ELEMENT, SYNCHRONIZATION_START_ELEMENT, atts);
        helper.endElement("", SYNCHRONIZATION_START_ELEMENT, SYNCHRONIZATION_START_ELEMENT);        
        return helper.close();
    }    
        
    /**
     * Serializes the repository synchronization end notification.
     * 
     * @param path
     *        Path to the repository.
     * @param result
     *        {@code true} on successful synchronization operation, {code false}
     *        otherwise.
     * @return A byte array.
     * @throws TransformerConfigurationException
     * @throws SAXException
     */
    public static byte[] serializeRepositorySynchronizationEnd(String path, boolean result)
        throws TransformerConfigurationException, SAXException
    {
        XmlSerializer helper = new XmlSerializer();
        AttributesImpl atts = new AttributesImpl();
        atts.addAttribute("", SYNCHRONIZATION_PATH_ATTRIBUTE, SYNCHRONIZATION_PATH_ATTRIBUTE, CDATA_TYPE, path);
        // Written with CDATA type here instead of xs:boolean; reading is unaffected because only
        // the value text is parsed.
        atts.addAttribute("", RESULT_ATTRIBUTE, RESULT_ATTRIBUTE, CDATA_TYPE, Boolean.toString(result));
        helper.startElement("", SYNCHRONIZATION_END_ELEMENT, SYNCHRONIZATION_END_ELEMENT, atts);
        helper.endElement("", SYNCHRONIZATION_END_ELEMENT, SYNCHRONIZATION_END_ELEMENT);        
        return helper.close();
    }
        
    public static ActivationNotification parse(byte[] data)
        throws TransformerException
    {
        // The transformer reads the XML bytes and delivers them as SAX events to the Handler,
        // which keeps the notification it builds.
        Transformer transformer = DOMUtils.newTransformer();
        Handler handler = new Handler();
        transformer.transform(new StreamSource(new ByteArrayInputStream(data)), new SAXResult(handler));
        // Null if the document holds none of the five known elements; if it holds several, the
        // last one seen wins.
        ActivationNotification result = handler.getResult();
        return result;
    }

    /**
     * Common base for every parsed notification; callers tell the kinds apart with instanceof on
     * the subclasses below.
     */
    public static abstract class ActivationNotification
    {
        private final String mPackageName;
        private final String mPackageVersion;

        public ActivationNotification(String packageName, String packageVersion)
        {
            mPackageName = packageName;
            mPackageVersion = packageVersion;
        }

        public String getPackageName()
        {
            return mPackageName;
        }

        public String getPackageVersion()
        {
            return mPackageVersion;
        }
    }
    
    public static class ActivationStartNotification extends ActivationNotification
    {
        public ActivationStartNotification(String packageName, String packageVersion)
        {
            super(packageName, packageVersion);
        }
    }
    
    public static class ActivationEndNotification extends ActivationNotification
    {
        private final boolean mResult;
        private final String mStatus;

        public ActivationEndNotification(String packageName, String packageVersion, boolean result, String status)
        {
            super(packageName, packageVersion);
            mResult = result;
            mStatus = status;
        }

        public boolean isResult()
        {
            return mResult;
        }

        public String getStatus()
        {
            return mStatus;
        }
    }
    
    public static class ActivationPackageReceivedNotification extends ActivationNotification
    {
        public ActivationPackageReceivedNotification(String packageName, String packageVersion)
        {
            super(packageName, packageVersion);
        }
    }

    public static class RepositorySynchronizationNotification extends ActivationNotification
    {
        private final String mPath;

        public RepositorySynchronizationNotification(String path)
        {
            // Synchronization notifications have no package, so name and version are empty strings
            // rather than null.
            super("", "");
            mPath = path;
        }

        public String getPath()
        {
            return mPath;
        }
    }

    /**
     * A repository synchronization start notification.
     */
    public static class RepositorySynchronizationStartNotification extends RepositorySynchronizationNotification
    {
        public RepositorySynchronizationStartNotification(String path)
        {
            super(path);
        }
    }

    /**
     * A repository synchronization end notification.
     */
    public static class RepositorySynchronizationEndNotification extends RepositorySynchronizationNotification
    {
        private final boolean mResult;

        public RepositorySynchronizationEndNotification(String path, boolean result)
        {
            super(path);
            mResult = result;
        }

        public boolean getResult()
        {
            return mResult;
        }
    }

    /**
     * Builds at most one notification from element attributes; text content, end tags and unknown
     * elements are ignored.
     */
    private static class Handler extends DefaultHandler
    {
        private ActivationNotification mResult;

        public ActivationNotification getResult()
        {
            return mResult;
        }

        @Override
        public void startElement(String uri, String localName, String name, Attributes attributes)
            throws SAXException
        {
            if (ACTIVATION_START_ELEMENT.equals(localName)) {
                // Attributes.getValue returns null for a missing attribute, so an absent name or
                // version becomes a null field.
                String packageName = attributes.getValue(PACKAGE_NAME_ATTRIBUTE);
                String packageVersion = attributes.getValue(PACKAGE_VERSION_ATTRIBUTE);
                mResult = new ActivationStartNotification(packageName, packageVersion);
            } else if (ACTIVATION_END_ELEMENT.equals(localName)) {
                String packageName = attributes.getValue(PACKAGE_NAME_ATTRIBUTE);
                String packageVersion = attributes.getValue(PACKAGE_VERSION_ATTRIBUTE);
                // A missing result attribute gives parseBoolean(null), which is false, so an
                // incomplete end notification reads as failed.
                boolean result = Boolean.parseBoolean(attributes.getValue(RESULT_ATTRIBUTE));
                String status = attributes.getValue(STATUS_ATTRIBUTE);
                mResult = new ActivationEndNotification(packageName, packageVersion, result, status);
            } else if (PACKAGE_RECEIVED_ELEMENT.equals(localName)) {
	        String packageName = attributes.getValue(PACKAGE_NAME_ATTRIBUTE);
                String packageVersion = attributes.getValue(PACKAGE_VERSION_ATTRIBUTE);
                mResult = new ActivationPackageReceivedNotification(packageName, packageVersion);
            } else if (SYNCHRONIZATION_START_ELEMENT.equals(localName)) {
                String path = attributes.getValue(SYNCHRONIZATION_PATH_ATTRIBUTE);
                mResult = new RepositorySynchronizationStartNotification(path);
            } else if (SYNCHRONIZATION_END_ELEMENT.equals(localName)) {
                String path = attributes.getValue(SYNCHRONIZATION_PATH_ATTRIBUTE);
                // Same rule as for activationEnd: a missing or unreadable result reads as false.
                boolean result = Boolean.parseBoolean(attributes.getValue(RESULT_ATTRIBUTE));
                mResult = new RepositorySynchronizationEndNotification(path, result);
            }
        }
    }
}
