/*
 * Validates the XML for a JavaScript marking command and fills a JavaScriptCommandConfiguration
 * that is later handed out through getConfigurationObject. validateConfiguration runs the
 * inherited command validation first, then passes the element to a
 * JavaScriptBaseConfigurationValidator, with this object as its attribute resolver, and stores the
 * resulting base configuration. It then reads the ParametersToRead and ResourcesToRead sections,
 * appending accepted names to lists on the configuration. Problems are never thrown; each one is
 * added to the caller's invalidConfigurationInfos collection, tagged with the parent info captured
 * during that run. The getters below return those same live lists, so they only hold data after
 * validateConfiguration has run.
 */
package de.dorrevia.moms.configuration.validator.stack.marking.commands;

import de.dorrevia.moms.configuration.extension.jsextension.JavaScriptBaseConfiguration;
import de.dorrevia.moms.configuration.extension.stack.marking.commands.JavaScriptCommandConfiguration;
import de.dorrevia.moms.configuration.model.Configuration;
import de.dorrevia.moms.configuration.model.ExtensionConfiguration;
import de.dorrevia.moms.configuration.model.stack.Stack;
import de.dorrevia.moms.configuration.validator.InvalidConfigurationInfo;
import de.dorrevia.moms.configuration.validator.Messages;
import de.dorrevia.moms.configuration.validator.NodeResolver;
import de.dorrevia.moms.configuration.validator.ParameterValidator;
import de.dorrevia.moms.configuration.validator.PrintingParameterValidator;
import de.dorrevia.moms.configuration.validator.jsextension.JavaScriptBaseConfigurationValidator;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * <p>
 * Validator for {@link JavaScriptCommandConfiguration}.
 * </p>
 */
public class JavaScriptCommandValidator extends AbstractCommandExtensionValidator
        implements
            JavaScriptBaseConfigurationValidator.XmlAttriubteValueResolver {

    /**
     * XML element and attribute names for the parameter list; parameter-type must be either
     * M/OMS-Parameter or Runtime-Parameter, otherwise it is reported as illegal.
     */
    private static final String XML_ELEMENT_PARAMETERS_TO_READ = "ParametersToRead";
    private static final String XML_ELEMENT_PARAMETER = "Parameter";
    private static final String XML_ATTR_PARAMETER_NAME = "parameter-name";
    private static final String XML_ATTR_PARAMETER_TYPE = "parameter-type";

    /**
     * XML element and attribute names for the list of requested resources.
     */
    private static final String XML_ELEMENT_RESOURCES_TO_READ = "ResourcesToRead";
    private static final String XML_ELEMENT_RESOURCE = "Resource";
    private static final String XML_ATTR_RESOURCE_NAME = "resource-name";

    /**
     * Parent info of the command, copied from commandConfiguration after the superclass validation
     * and attached to every error this class records.
     */
    private String parentInfo;

    /**
     * Created lazily in validateConfiguration and kept across calls, so repeated validation on the
     * same instance appends to the same name lists.
     */
    protected JavaScriptCommandConfiguration javaScriptCommandConfiguration;

    @Override
    public Serializable getConfigurationObject() {
        return this.javaScriptCommandConfiguration;
    }

    @Override
    public void validateConfiguration(Element element, NodeResolver nodeResolver,
            ExtensionConfiguration extensionConfiguration, ParameterValidator parameterValidator,
            PrintingParameterValidator printingParameterValidator,
            Collection<InvalidConfigurationInfo> invalidConfigurationInfos, Stack stack,
            Configuration configuration) {

        // A configuration that is already present is reused rather than replaced.
        if (this.javaScriptCommandConfiguration == null) {
            this.javaScriptCommandConfiguration = new JavaScriptCommandConfiguration();
        }

        // The superclass validation runs before the null check, so it still runs when element is
        // null; only the JavaScript-specific steps are skipped then.
        super.validateConfiguration(element, nodeResolver, extensionConfiguration,
                parameterValidator, printingParameterValidator, invalidConfigurationInfos, stack,
                configuration);

        if (element == null) {
            return;
        }

        // Read only after the superclass validation has run.
        this.parentInfo = this.commandConfiguration.getParentInfo();

        // This object is passed as the attribute resolver, so the base validator can look up
        // attribute values through resovleAttributeValue, which also searches parent elements.
        JavaScriptBaseConfigurationValidator baseValidator = new JavaScriptBaseConfigurationValidator();
        baseValidator.validate(element, nodeResolver, extensionConfiguration,
                invalidConfigurationInfos, this.parentInfo, this.uriResolver, this.validatorCache,
                this);
        // The base configuration is stored before parameters and resources are read, and
        // setJavaScriptAsString depends on it being present.
        this.javaScriptCommandConfiguration
                .setJavaScriptBaseConfiguration(baseValidator.getJavaScriptBaseConfiguration());

        // Parameters to read
        validateParametersToRead(element, nodeResolver, extensionConfiguration, parameterValidator,
                printingParameterValidator, invalidConfigurationInfos, stack, configuration);
        // Resources to read
        validateResourcesToRead(element, nodeResolver, extensionConfiguration, parameterValidator,
                printingParameterValidator, invalidConfigurationInfos, stack, configuration);

    }

    /**
     * Reads the first ParametersToRead element and checks each Parameter inside it. If the name is
     * missing, the type is not checked. A Runtime-Parameter is accepted without any check. An
     * M/OMS-Parameter is accepted only if parameterValidator knows the name. Accepted names are
     * appended as given, so duplicates stay in the lists. For example, a name "copies" with type
     * M/OMS-Parameter that parameterValidator cannot find adds one error and is left out of the
     * lists.
     */
    private void validateParametersToRead(Element elementWithNodeId, NodeResolver nodeResolver,
            ExtensionConfiguration extensionConfiguration, ParameterValidator parameterValidator,
            PrintingParameterValidator printingParameterValidator,
            Collection<InvalidConfigurationInfo> invalidConfigurationInfos, Stack stack,
            Configuration configuration) {

        NodeList nodeList = null;

        // getElementsByTagName searches all descendants, not just direct children, and only the
        // first match in document order is used.
        nodeList = elementWithNodeId.getElementsByTagName(XML_ELEMENT_PARAMETERS_TO_READ);
        if (nodeList != null && nodeList.getLength() > 0) {
            Element parameters = (Element) nodeList.item(0);

            nodeList = parameters.getElementsByTagName(XML_ELEMENT_PARAMETER);
            if (nodeList != null) {
                for (int i = 0; i < nodeList.getLength(); i++) {
                    Element parameter = (Element) nodeList.item(i);

                    // getAttribute returns an empty string for an absent attribute, so the empty
                    // check covers a missing attribute as well as an empty one.
                    String name = parameter.getAttribute(XML_ATTR_PARAMETER_NAME);
                    if (name == null || name.length() == 0) {
                        invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                                this.parentInfo,
                                InvalidConfigurationInfo.Severity.ERROR,
                                Messages.getString("ParameterSetterValidator.parameterNameNotSet"),
                                nodeResolver.resolveElement(parameter, XML_ATTR_PARAMETER_NAME,
                                        elementWithNodeId), XML_ATTR_PARAMETER_NAME, true));
                    } else {
                        String type = parameter.getAttribute(XML_ATTR_PARAMETER_TYPE);
                        if (type == null || type.length() == 0) {
                            invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                                    this.parentInfo,
                                    InvalidConfigurationInfo.Severity.ERROR,
                                    Messages
                                            .getString("ParameterSetterValidator.parameterTypeNotSet"),
                                    nodeResolver.resolveElement(parameter, XML_ATTR_PARAMETER_TYPE,
                                            elementWithNodeId), XML_ATTR_PARAMETER_TYPE, true));
                        } else if (type.equals("M/OMS-Parameter")) {
                            // The name must resolve to a known parameter before it is added to the
                            // list of parameters to select.
                            if (parameterValidator.getParameter(name) != null) {
                                this.javaScriptCommandConfiguration.getMomsParametersToSelect()
                                        .add(name);
                            } else {
                                // The message is formatted with the name, and the error points at
                                // the parameter-type attribute.
                                invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                                        this.parentInfo,
                                        InvalidConfigurationInfo.Severity.ERROR,
                                        MessageFormat
                                                .format(Messages
                                                        .getString("EmailExtensionValidator.parameterNotExists"),
                                                        name), nodeResolver.resolveElement(
                                                parameter, XML_ATTR_PARAMETER_TYPE,
                                                elementWithNodeId)));
                            }
                        } else if (type.equals("Runtime-Parameter")) {
                            // Runtime parameters are added without checking whether they exist.
                            this.javaScriptCommandConfiguration.getRuntimeParametersToRequest()
                                    .add(name);
                        } else {
                            invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                                    this.parentInfo,
                                    InvalidConfigurationInfo.Severity.ERROR,
                                    Messages
                                            .getString("ParameterSetterValidator.illegalParameterType"),
                                    nodeResolver.resolveElement(parameter, XML_ATTR_PARAMETER_TYPE,
                                            elementWithNodeId)));
                        }
                    }
                }
            }
        }
    }

    /**
     * Works like validateParametersToRead, but only needs a resource-name for each Resource. Names
     * with a value are appended in document order without removing duplicates, and a missing or
     * empty name adds an error.
     */
    private void validateResourcesToRead(Element elementWithNodeId, NodeResolver nodeResolver,
            ExtensionConfiguration extensionConfiguration, ParameterValidator parameterValidator,
            PrintingParameterValidator printingParameterValidator,
            Collection<InvalidConfigurationInfo> invalidConfigurationInfos, Stack stack,
            Configuration configuration) {

        NodeList nodeList = null;

        // As with the parameters, only the first ResourcesToRead element anywhere below the
        // command element is read.
        nodeList = elementWithNodeId.getElementsByTagName(XML_ELEMENT_RESOURCES_TO_READ);
        if (nodeList != null && nodeList.getLength() > 0) {
            Element parameters = (Element) nodeList.item(0);

            nodeList = parameters.getElementsByTagName(XML_ELEMENT_RESOURCE);
            if (nodeList != null) {
                for (int i = 0; i < nodeList.getLength(); i++) {
                    Element parameter = (Element) nodeList.item(i);

                    String name = parameter.getAttribute(XML_ATTR_RESOURCE_NAME);
                    if (name == null || name.length() == 0) {
                        invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                                this.parentInfo,
                                InvalidConfigurationInfo.Severity.ERROR,
                                Messages.getString("ParameterSetterValidator.resourceNameNotSet"),
                                nodeResolver.resolveElement(parameter, XML_ATTR_RESOURCE_NAME,
                                        elementWithNodeId), XML_ATTR_RESOURCE_NAME, true));
                    } else {
                        this.javaScriptCommandConfiguration.getRequestedResourceNames().add(name);
                    }
                }
            }
        }
    }

    /**
     * Callback used by JavaScriptBaseConfigurationValidator; the attribute is taken from the
     * element itself or, failing that, from its parent elements.
     */
    @Override
    public String resovleAttributeValue(Element element, String attributeName) {
        return this.findAttributeInElementOrParentElements(element, attributeName);
    }

    /**
     * Empty method.
     */
    public void validateJavascript() {

    }

    /**
     * Stores the JavaScript as String.
     * 
     * @param bytes
     *            the JavaScript as bytes
     * @throws UnsupportedEncodingException
     *             to report an illegal charset definition
     */
    public void setJavaScriptAsString(byte[] bytes) throws UnsupportedEncodingException {

        // Requires that validateConfiguration has already stored the base configuration; otherwise
        // the lookup fails.
        JavaScriptBaseConfiguration base = this.javaScriptCommandConfiguration
                .getJavaScriptBaseConfiguration();

        String script;
        // When no charset is configured, the platform default charset decodes the bytes. An
        // unknown charset name causes UnsupportedEncodingException to be thrown to the caller.
        if (base.getCharSet() == null) {
            script = new String(bytes);
        } else {
            script = new String(bytes, base.getCharSet());
        }

        base.setJavaScript(script);
    }

    @Override
    public List<String> getDocumentParametersToSelect() {
        return this.javaScriptCommandConfiguration.getMomsParametersToSelect();
    }

    @Override
    public List<String> getParameterNamesOfRequestedParameters() {
        return this.javaScriptCommandConfiguration.getRuntimeParametersToRequest();
    }

    /**
     * Only event type 2 gets the runtime parameter list; every other value yields null.
     */
    public List<String> getParameterNamesOfRequestedParameters(int eventType) {
        if (eventType == 2) {
            return this.javaScriptCommandConfiguration.getRuntimeParametersToRequest();
        }

        return null;
    }

    @Override
    public List<String> getResourceNamesOfRequestedResources() {
        return this.javaScriptCommandConfiguration.getRequestedResourceNames();
    }

    /**
     * Only event type 2 gets the resource list; every other value yields null.
     */
    public List<String> getResourceNamesOfRequestedResources(int eventType) {
        if (eventType == 2) {
            return this.javaScriptCommandConfiguration.getRequestedResourceNames();
        }

        return null;
    }

}
