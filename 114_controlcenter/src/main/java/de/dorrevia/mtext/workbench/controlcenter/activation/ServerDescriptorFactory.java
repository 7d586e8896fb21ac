package de.dorrevia.mtext.workbench.controlcenter.activation;

import de.dorrevia.mtext.loginproviderutil.LoginProviderUtil;
import de.dorrevia.mtext.oidc.OIDCConfiguration;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.util.dom.DOMUtils;
import de.dorrevia.mtext.util.misc.PasswordEncryptor;
import de.dorrevia.mtext.workbench.common.IServerSpecificPropertyContext;
import de.dorrevia.mtext.workbench.common.PropertyContext;
import de.dorrevia.mtext.workbench.controlcenter.ControlCenterPlugin;
import de.dorrevia.tools.xml.config.ui.nodeeditor.impl.ComponentsTableNodeEditor;
import de.dorrevia.util.context.ContextException;
import de.dorrevia.util.seriem.SerieMContext;

import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Utility class parsing server configurations provided as XML element data as
 * read from a <code>Reader</code> and using them to build up a server
 * description object containing the property set of the server.
 */
public class ServerDescriptorFactory {
    public static final String HANDLER_PREFIX = "handler";
    public static final String HANDLER_DELIMITER = ";";

    private static final String PARSING_ERROR = "Error parsing server connection configuration.";

    public static class ConfigurationParserException extends Exception {
        public ConfigurationParserException(String message, Throwable cause) {
            super(message, cause);
        }

        public ConfigurationParserException(String message) {
            super(message);
        }
    }

    /**
     * The default server type that is used for activation.
     */
    private String mDefaults;

    /**
     * Parses the XML configuration data provided by the specified reader and
     * creates a <code>ServerDescriptor</code> filled with the respective
     * parameter values.
     * 
     * @param data reader providing access to the configuration data
     * @return server description containing the parameters contained in the
     *         data XML data
     */
    public ServerDescriptor getConfiguration(Reader data) throws ConfigurationParserException,
            ContextException {

        // 1. Create a DOM tree filled with the server configuration data.
        Document dom = getDOMDocumentFromReader(data);

        // 2. Iterate through the tree and fill the server descriptor
        ServerDescriptor result = new ServerDescriptor(SerieMContext.getInstance());
        PropertyContext context = result.getPropertyContext();
        // The root element is taken directly, so a leading comment or processing instruction is
        // skipped.
        processConfiguration(dom.getDocumentElement(), context, result);

        return result;
    }

    /**
     * Creates a DOM tree from the XML serialization data provided by the
     * specified <code>Reader</code>.
     * 
     * @param data reader providing the XML data
     * @return DOM tree for the data
     * @throws ConfigurationParserException thrown if an error occurs during the
     *             creation of the DOM tree
     */
    private Document getDOMDocumentFromReader(Reader data) throws ConfigurationParserException {
        Document document = null;
        try {
            DocumentBuilder builder = DOMUtils.newDocumentBuilder();
            document = builder.parse(new InputSource(data));
        } catch (ParserConfigurationException ex) {
            ControlCenterPlugin.logError(getClass(), PARSING_ERROR, ex);
            throw new ConfigurationParserException(PARSING_ERROR, ex);
        } catch (IOException ioEx) {
            ControlCenterPlugin.logError(getClass(), PARSING_ERROR, ioEx);
            throw new ConfigurationParserException(PARSING_ERROR, ioEx);
        } catch (Exception ioEx) {
            ControlCenterPlugin.logError(getClass(), PARSING_ERROR, ioEx);
            throw new ConfigurationParserException(PARSING_ERROR, ioEx);
        }

        // The result is never null, because every failure path throws.
        return document;
    }

    /**
     * Processes a <code>configuration</code> element of server configuration
     * XML data.
     * 
     * @param node the node representing the configuration
     * @param context containing the properties of the server
     * @param descriptor server descriptor to fill with properties
     */
    private void processConfiguration(Node node, PropertyContext context, ServerDescriptor descriptor) {
        // get the attributes of the configuration node and retrieve server name
        NamedNodeMap confMap = node.getAttributes();
        // A configuration without a name attribute fails with a NullPointerException on the next
        // line.
        Node nameAttr = confMap.getNamedItem("name"); //$NON-NLS-1$
        String descriptorName = nameAttr.getNodeValue();
        descriptor.setName(descriptorName);

        // clear remnants of previous properties
        descriptor.setUseSSO(false);
        descriptor.setLoginProvider(null);
        mDefaults = null;

        // Resets the MTEXT/CS login provider properties so that an update does not keep them from
        // the previous parse. A loginProvider element later in the loop replaces this empty set.
        context.setProperties(new String[] { "MTEXT", "CS" }, new Properties());

        NodeList list = node.getChildNodes();
        // Children are handled in document order. A repeated element overwrites the result of the
        // earlier one, and unknown names are ignored.
        for (int i = 0; i < list.getLength(); i++) {
            Node child = list.item(i);
            String childName = child.getNodeName();

            if ("description".equals(childName)) { //$NON-NLS-1$
                processDescription(child, context, descriptor);
            } else if ("mtextclient".equals(childName)) { //$NON-NLS-1$
                processMTextClient(child, context, descriptor);
            } else if ("loginProvider".equals(childName)) { //$NON-NLS-1$ 
                processLoginProvider(child, context, descriptor);
            } else if ("oidcSettings".equals(childName)) { //$NON-NLS-1$
                processOidcSettings(child, context, descriptor);
            }
        }

        // mDefaults is an instance field that only a "defaults" element writes. If this
        // configuration has none, the server type is null. This must run after the loop, because
        // the mtextclient branch sets the field inside it.
        descriptor.setServerType(mDefaults);
    }

    private void processLoginProvider(Node loginProviderNode, PropertyContext context, ServerDescriptor descriptor) {
        String text = loginProviderNode.getTextContent();
        if (!StringUtilities.isEmpty(text)) {
            Properties loginProviderProps = LoginProviderUtil.getLoginProviderProps(new Properties(), text);
            context.setProperties(new String[] { "MTEXT", "CS" }, loginProviderProps);
        }
        // The text is stored even when it is empty, but properties are only derived from non-empty
        // text, so MTEXT/CS then stays empty.
        descriptor.setLoginProvider(text);
    }

    /**
     * Processes the oidc settings of the server configuration.
     * 
     * @param node the "oidcSettings" element containing OIDC property settings
     * @param context given context
     * @param descriptor server descriptor to fill with properties
     */
    private void processOidcSettings(Node node, PropertyContext context, ServerDescriptor descriptor) {
        NodeList list = node.getChildNodes();
        Properties oidcProperties = new Properties();
        for (int i = 0; i < list.getLength(); i++) {
            Node child = list.item(i);
            String childName = child.getNodeName();
            String value = null;
            // Only the first child's value is read. An element with no children or an element-only
            // child gives null and is skipped. Text that is split by a comment or CDATA section
            // yields only its first part.
            if (child.getFirstChild() != null) {
                value = child.getFirstChild().getNodeValue();
            }

            if (value != null) {
                // Element names match their property keys one to one. Unlisted children are
                // dropped.
                switch (childName) {
                    case "useOidc":
                        oidcProperties.put("useOidc", value);
                        // Use-SSO is decided by document order. A components list inside
                        // mtextclient can switch it on, and a later oidcSettings useOidc that is
                        // anything but "true" (case-insensitive) switches it off again.
                        descriptor.setUseSSO(Boolean.parseBoolean(value));
                        break;
                    case "clientId":
                        oidcProperties.put("clientId", value);
                        break;
                    case "secret":
                        oidcProperties.put("secret", value);
                        break;
                    case "endpointUri":
                        oidcProperties.put("endpointUri", value);
                        break;
                    case "scope":
                        oidcProperties.put("scope", value);
                        break;
                    case "tokenUri":
                        oidcProperties.put("tokenUri", value);
                        break;
                    case "redirectUri":
                        oidcProperties.put("redirectUri", value);
                        break;
                    case "accessCode":
                        oidcProperties.put("accessCode", value);
                        break;
                }
            }
        }
        // This is written even when empty, so it always replaces the OIDC settings of an earlier
        // parse.
        context.setProperties(OIDCConfiguration.SERVER_CONNECTOR_CONFIG_PATH, oidcProperties);
    }

    /**
     * Processes the client configuration of the server.
     * 
     * @param node the "mtextclient" element containing client configuration
     *            settings
     * @param context given context
     * @param descriptor server descriptor to fill with properties
     */
    private void processMTextClient(Node node, PropertyContext context, ServerDescriptor descriptor) {
        NodeList list = node.getChildNodes();
        Properties props = new Properties();
        for (int i = 0; i < list.getLength(); i++) {
            Node child = list.item(i);
            String childName = child.getNodeName();

            if ("defaults".equals(childName)) { //$NON-NLS-1$
                // The same text becomes both the defaults and the J2EEServer property, and it is
                // also the server type set at the end of processConfiguration.
                mDefaults = child.getTextContent();
                props.put("defaults", mDefaults); //$NON-NLS-1$
                props.put("J2EEServer", mDefaults); //$NON-NLS-1$

                // This runs before any later communication sibling is handled, and that sibling
                // writes through getServerSpecificPropertyContext.
                context.ensureServerSpecificPropertyContext(mDefaults);
            } else if ("communication".equals(childName)) { //$NON-NLS-1$
                processCommunication(child, context, descriptor);
            }
        }

        // Both property paths receive the same Properties object.
        context.setProperties(new String[] { "MTextClient" }, props); //$NON-NLS-1$
        context.setProperties(new String[] { "MTextServer" }, props); //$NON-NLS-1$
    }

    /**
     * Values are arrays so that one XML element can fill several property keys. Each entry
     * currently maps to the identically named key.
     */
    private static final HashMap<String, String[]> COMMUNICATION_NODE_PROPERTIES =
            new HashMap<String, String[]>();
    static {
        COMMUNICATION_NODE_PROPERTIES.put("providerUrl", new String[] { "providerUrl" });
        COMMUNICATION_NODE_PROPERTIES.put("namingUrl", new String[] { "namingUrl" });
        COMMUNICATION_NODE_PROPERTIES.put("initialContextFactory", new String[] {
                "initialContextFactory" });
        COMMUNICATION_NODE_PROPERTIES.put("jnp.partitionName", new String[] { "jnp.partitionName" });
        COMMUNICATION_NODE_PROPERTIES.put("java.naming.security.principal", new String[] { "java.naming.security.principal" });
        COMMUNICATION_NODE_PROPERTIES.put("java.naming.security.credentials", new String[] { "java.naming.security.credentials" });
        COMMUNICATION_NODE_PROPERTIES.put("java.messaging.security.principal", new String[] { "java.messaging.security.principal" });
        COMMUNICATION_NODE_PROPERTIES.put("java.messaging.security.credentials", new String[] { "java.messaging.security.credentials" });
        COMMUNICATION_NODE_PROPERTIES.put("earName", new String[] { "earName" });
        COMMUNICATION_NODE_PROPERTIES.put("applicationName", new String[] { "applicationName" });
        COMMUNICATION_NODE_PROPERTIES.put("ejbClientProperties", new String[] { "ejbClientProperties" });
    }

    /**
     * Mapping of XML node values to MTextClientProperties for web services
     * properties.
     * Values refer to actual properties to set.
     */
    private static final HashMap<String, String> WS_COMMUNICATION_NODE_PROPERTIES = new HashMap<String, String>();
    static {
        WS_COMMUNICATION_NODE_PROPERTIES.put("wsdlHost", "MTextServiceWSDLHost");
        WS_COMMUNICATION_NODE_PROPERTIES.put("wsdlPath", "MTextServiceWSDLPath");
        WS_COMMUNICATION_NODE_PROPERTIES.put("namespace", "MTextServiceNamespaceUrl");
        // Handler entries use HANDLER_PREFIX as their key rather than a fixed property name.
        WS_COMMUNICATION_NODE_PROPERTIES.put("handlers", HANDLER_PREFIX);
    }

    /**
     * Mapping of XML node values to MTextClientProperties for REST service
     * properties.
     * Values refer to actual properties to set.
     */
    private static final HashMap<String, String> REST_COMMUNICATION_NODE_PROPERTIES = new HashMap<String, String>();
    static {
        REST_COMMUNICATION_NODE_PROPERTIES.put("Url", "Url");
        REST_COMMUNICATION_NODE_PROPERTIES.put("components", "ComponentClass");
    }

    /**
     * Returns wether the property denoted by the specified key is encrypted.
     * 
     * @param key property key
     * @return flag indicating that the property is encrypted
     */
    private boolean isEncrypted(String key) {
        // Only this key is decoded. All other keys, including java.messaging.security.credentials,
        // are stored as written.
        return "java.naming.security.credentials".equals(key);
    }

    /**
     * Sets the value of the specified node for the denoted property in brackets.
     * 
     * @param props properties to fill
     * @param key key of property to set
     * @param node node from which to read the value
     */
    private void setPropertyValue(Properties props, String key, Node node) {
        String value = node.getTextContent();
        // Missing or empty text leaves the key out of the properties entirely rather than storing
        // an empty string.
        if (value != null && value.length() > 0) {
            if (isEncrypted(key)) {
                value = PasswordEncryptor.decode(value);
            }

            props.put(key, value);
        }
    }

    /**
     * Processes a <code>communication</code> element of server configuration
     * data.
     * 
     * @param node the node representing the communication node
     * @param context container for properties
     * @param descriptor server descriptor to fill with properties
     */
    private void processCommunication(Node node, PropertyContext context, ServerDescriptor descriptor) {
        Properties jndiProps = new Properties();
        Properties restProps = new Properties();
        // JNDI and REST properties are collected separately from the same children. A name listed
        // in both maps would be stored in both sets.
        NodeList list = node.getChildNodes();
        for (int i = 0; i < list.getLength(); i++) {
            Node child = list.item(i);
            String childName = child.getNodeName();

            if (COMMUNICATION_NODE_PROPERTIES.containsKey(childName)) {
                String[] mappedProps = COMMUNICATION_NODE_PROPERTIES.get(childName);
                for (String prop : mappedProps) {
                    setPropertyValue(jndiProps, prop, child);
                }
            }
            if (REST_COMMUNICATION_NODE_PROPERTIES.containsKey(childName)) {
                // Components do not map to a single key. Each resolved component gets its own key,
                // plus a chain entry listing those keys.
                if (childName.equals("components")) {
                    setComponentsProperties(restProps, child, childName, descriptor);
                } else {
                    setPropertyValue(restProps, REST_COMMUNICATION_NODE_PROPERTIES.get(childName), child);
                }
            }
        }

        IServerSpecificPropertyContext serverSpecificPropertyContext =
                context.getServerSpecificPropertyContext();
        serverSpecificPropertyContext.updateSystemProperties();

        serverSpecificPropertyContext.setContextProperties(jndiProps, restProps);

    }

    /**
     * Sets the component class key values into the given {@code Properties}
     * and enables SSO on the descriptor if any component is configured.
     * 
     * @param restProps properties to set
     * @param child child node to process
     * @param childName name of child node to process
     * @param descriptor server descriptor to fill with properties
     */
    private void setComponentsProperties(Properties restProps, Node child, String childName,
            ServerDescriptor descriptor) {
        String key = REST_COMMUNICATION_NODE_PROPERTIES.get(childName);
        String values = child.getTextContent();
        List<ComponentsTableNodeEditor.Component> handlers =
                ComponentsTableNodeEditor.Component.resolveFromNodeString(values);

        StringBuilder handlerChainValue = new StringBuilder();
        for (ComponentsTableNodeEditor.Component h : handlers) {
            String handlerKey = h.getIndexWithPrefix(key);
            // For two resolved components the chain holds their two keys joined by one comma, in
            // resolution order, with no trailing comma.
            if (handlerChainValue.length() > 0) {
                handlerChainValue.append(",");
            }
            handlerChainValue.append(handlerKey);

            restProps.put(handlerKey, h.getValue());
        }

        // This only ever turns SSO on. An empty component list leaves both the flag and the
        // ComponentClassChain entry untouched.
        if (handlerChainValue.length() > 0) {
            restProps.put("ComponentClassChain", handlerChainValue.toString());
            descriptor.setUseSSO(true);
        }
    }

    /**
     * Processes the <code>description</code> element stored in the specified
     * node.
     * 
     * @param descriptionNode node containing the description node
     * @param context container for properties
     * @param descriptor server descriptor to fill with properties
     */
    private void processDescription(Node descriptionNode, PropertyContext context,
            ServerDescriptor descriptor) {
        String text = descriptionNode.getTextContent();
        descriptor.setDescription(text);
    }

	/**
	 * Updates an existing configuration used within the server configuration
	 * editor.
	 * 
	 * @param descriptor server descriptor that is to be updated
	 * @param data reader providing access to the configuration data
	 */
	public void updateConfiguration(ServerDescriptor descriptor, Reader data) throws ConfigurationParserException,
			ContextException {
		// A null descriptor is ignored silently, and the reader is then never read.
		if (descriptor != null) {
			Document dom = getDOMDocumentFromReader(data);
			PropertyContext context = descriptor.getPropertyContext();
			// This reuses the descriptor's own property context, so reset and reparse work on the
			// existing descriptor in place.
			processConfiguration(dom.getDocumentElement(), context, descriptor);
		}
	}
}
