/*
 * Validates the XML configuration of an attachment-extraction stack extension and builds its
 * configuration model as it goes. configure or validateConfiguration stores the element, resolver,
 * parameter validator, stack and message list in fields, then runs three passes in order. The
 * first reads the base settings on the root element: resource parameter, its type, the event and
 * the group name. The second handles each ExtractionConfiguration or ListExtractionConfiguration
 * descendant, and the third checks resource scopes over the resource names collected. Each problem
 * is appended as an InvalidConfigurationInfo rather than stopping the run, and parameters,
 * resources and group names are registered through inherited methods under the chosen event and
 * group name.
 */
package de.dorrevia.moms.configuration.validator.stack.mfd;

import de.dorrevia.moms.configuration.ConfigurationException;
import de.dorrevia.moms.configuration.extension.api.event.ResourceScopeExtensionConfiguration;
import de.dorrevia.moms.configuration.extension.api.event.ResourceScopeExtensionConfigurationValidator;
import de.dorrevia.moms.configuration.extension.api.event.StackEvent;
import de.dorrevia.moms.configuration.extension.api.stack.AbstractStackExtensionConfigurationValidator;
import de.dorrevia.moms.configuration.extension.api.stack.ResourceScope;
import de.dorrevia.moms.configuration.extension.api.stack.StackEventExtension;
import de.dorrevia.moms.configuration.extension.stack.mfd.ExtractionConfiguration;
import de.dorrevia.moms.configuration.extension.stack.mfd.MfdAttachmentExtractorConfiguration;
import de.dorrevia.moms.configuration.extension.stack.mfd.ParameterInfo;
import de.dorrevia.moms.configuration.model.Configuration;
import de.dorrevia.moms.configuration.model.ExtensionConfiguration;
import de.dorrevia.moms.configuration.model.stack.Stack;
import de.dorrevia.moms.configuration.validator.InvalidConfigurationInfo;
import de.dorrevia.moms.configuration.validator.Messages;
import de.dorrevia.moms.configuration.validator.NodeResolver;
import de.dorrevia.moms.configuration.validator.ParameterValidator;
import de.dorrevia.moms.configuration.validator.PrintingParameterValidator;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The model built here is read back through the getters at the end; getEventsToCall reports the
 * single event chosen in the base settings, so a validation pass must have run before it is
 * called.
 */
public class MfdAttachmentExtractorValidator extends AbstractStackExtensionConfigurationValidator {

    // XML attribute and element names
    private final String XML_ATTR_MFD_RESOURCE_PARAMETER_TYPE = "mfdResourceParameterType";
    private final String XML_ATTR_MFD_RESOURCE_PARAMETER = "mfdResourceParameter";
    private final String XML_ATTR_EVENT = "event";
    private final String XML_ATTR_GROUP_NAME = "groupName";
    private final String XML_ELEMENT_EXTRACTION_CONFIGURATION = "ExtractionConfiguration";
    private final String XML_ELEMENT_LIST_EXTRACTION_CONFIGURATION = "ListExtractionConfiguration";

    private final String EXTRACTION_TAG_NAME = "ExtractionConfiguration";
    private final String LIST_EXTRACTION_TAG_NAME = "ListExtractionConfiguration";

    /**
     * Attributes read from each extraction element; as everywhere in this class, an absent
     * attribute and a blank one are treated the same, see getElementAttribute.
     */
    private final String XML_ATTR_EXTRACTION_ID = "extractionID";
    private final String XML_ATTR_ATTACHMENT_PARAMETER_TYPE = "attachmentParameterType";
    private final String XML_ATTR_ATTACHMENT_PARAMETER = "attachmentParameter";
    private final String XML_ATTR_RESOURCE_NAME = "resourceName";
    private final String XML_ATTR_STORE_PERSISTENT = "storePersistent";

    // property for storing the extension configuration model
    private MfdAttachmentExtractorConfiguration mfdAttachmentExtractorExtensionConfiguration;

    /**
     * Assigned only when a stack event can be formed and at least one extraction has a resource
     * name; otherwise this method never sets it.
     */
    private ResourceScopeExtensionConfiguration resourceScopeExtensionConfiguration;

    // Validation meta data
    private Collection<InvalidConfigurationInfo> invalidConfigurationInfos;
    /**
     * Set by validateConfiguration and read by the private helpers, which therefore only work
     * after that method has stored them; parentInfo prefixes every message with the extension and
     * stack names.
     */
    private String parentInfo;
    private NodeResolver nodeResolver;
    private Element elementWithNodeId;
    private ParameterValidator parameterValidator;
    private Configuration configuration;
    private Stack stack;

    /**
     * Ids and first-seen resource names across all extraction elements handled by this instance,
     * used to detect repeats; the shown code only ever adds to them.
     */
    private List<String> extractionIds = new ArrayList<>();
    private List<String> uniqueResourceNames = new ArrayList<>();

    public void configure(Element configurationElement, ParameterValidator parameterValidator, Stack stack, String extensionClassName, Configuration configuration) throws
            ConfigurationException {

        // configure has no ExtensionConfiguration object, so the label is built from the simple
        // class name; passing null below keeps validateConfiguration from overwriting it.
        this.parentInfo = MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"),
                ExtensionConfiguration.getExtensionSimpleClassName(extensionClassName), stack.getName());

        invalidConfigurationInfos = new ArrayList<>();
        // A fresh NodeResolver and no printing validator are used; every finding of all three
        // passes ends up in this one list.
        validateConfiguration(configurationElement, new NodeResolver(), null, parameterValidator, null,
                invalidConfigurationInfos, stack, configuration);

        // Only ERROR entries cause the exception; WARNING entries, such as a reused resource name,
        // pass. The list checked here is the one passed in above, which is also held in the
        // field.
        if (InvalidConfigurationInfo.doInvalidConfigurationInfoContainError(invalidConfigurationInfos))
            throw new ConfigurationException(MessageFormat.format(Messages
                    .getString("InterpreterExtensionValidator.throwConfigurationException"), this.parentInfo,
                    InvalidConfigurationInfo.getErrors(invalidConfigurationInfos)));

        // Only the list is dropped after the check; the model and the resource-scope result stay
        // in their fields for the getters.
        invalidConfigurationInfos = null;
    }

    public void validateConfiguration(Element configurationElement, NodeResolver nodeResolver,
                                      ExtensionConfiguration extensionConfiguration, ParameterValidator parameterValidator,
                                      PrintingParameterValidator printingParameterValidator, Collection<InvalidConfigurationInfo> invalidConfigurationInfos,
                                      Stack stack, Configuration configuration) {

        // When a configuration object is given, its name replaces the label so messages name the
        // extension as configured.
        if (extensionConfiguration != null)
            this.parentInfo = MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"),
                    extensionConfiguration.getName(), stack.getName());

        // Without an element nothing can be read, so a single error is recorded against the
        // extension node and the method returns before any model is built.
        if (configurationElement == null) {
            invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR,
                    Messages.getString("noConfigurationElementPassed"),
                    nodeResolver.resolveNode(extensionConfiguration, null)));
            return;
        }

        // A new model per call keeps extraction entries from an earlier call out of this one.
        this.mfdAttachmentExtractorExtensionConfiguration = new MfdAttachmentExtractorConfiguration();

        this.elementWithNodeId = configurationElement;
        this.nodeResolver = nodeResolver;
        this.parameterValidator = parameterValidator;
        this.invalidConfigurationInfos = invalidConfigurationInfos;
        this.configuration = configuration;
        this.stack = stack;

        // Order matters: extractions register their parameters and resources under the event and
        // group name that the base settings store in the model, and the scope check needs the
        // resource names the extractions collect.
        validateExtensionBaseSettings();
        validateExtractions();

        validateResourceScopes(configurationElement);
    }

    private void validateResourceScopes(Element configurationElement) {

        // If tryCreate gives null for the stored event and group name, no scope check runs and the
        // scope field is not assigned.
        StackEvent stackEvent = StackEvent.tryCreate(mfdAttachmentExtractorExtensionConfiguration.getEvent(), mfdAttachmentExtractorExtensionConfiguration.getGroupName());
        if (stackEvent == null)
            return;

        // Only extractions with a resource name contribute; the array is not de-duplicated, so a
        // name used by two extractions appears twice.
        String[] resourceNames = mfdAttachmentExtractorExtensionConfiguration.getExtractionConfigurations().stream()
                .filter(extractionConfiguration -> extractionConfiguration.getResourceName() != null)
                .map(extractionConfiguration -> extractionConfiguration.getResourceName())
                .toArray(size -> new String[size]);

        // With no resource names the scope validator is never created and the scope field is not
        // assigned.
        if (resourceNames.length > 0) {
            ResourceScopeExtensionConfigurationValidator resourceScopeExtensionConfigurationValidator = new ResourceScopeExtensionConfigurationValidator(invalidConfigurationInfos,
                    configurationElement, stack);

            resourceScopeExtensionConfigurationValidator.validateResourceScopeConfiguration(nodeResolver, parentInfo, configurationElement, stackEvent, resourceNames);

            resourceScopeExtensionConfiguration = resourceScopeExtensionConfigurationValidator.getResourceScopeExtensionConfiguration();
        }
    }

    private void validateExtensionBaseSettings() {

        String value = null;

        // The ParameterInfo is attached to the model before it is filled, so the model holds it
        // even when its type or name is missing or invalid.
        ParameterInfo pinfo = new ParameterInfo();
        mfdAttachmentExtractorExtensionConfiguration.setMfdResourceParameter(pinfo);

        // Validate mfdResource
        value = getElementAttribute(elementWithNodeId, XML_ATTR_MFD_RESOURCE_PARAMETER_TYPE);
        // getElementAttribute returns null for an absent or blank attribute, so both give this
        // error; the trailing true argument is passed only for missing-attribute errors in this
        // class.
        if (value == null) {
            invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR,
                    Messages.getString("MfdAttachmentExtractorValidator.mfdResourceTypeNotSet"),
                    this.nodeResolver.resolveElement(elementWithNodeId, XML_ATTR_MFD_RESOURCE_PARAMETER_TYPE), XML_ATTR_MFD_RESOURCE_PARAMETER_TYPE, true));
        } else {
            // Matching is exact and case-sensitive after trimming: " OMS " becomes OMS, but "oms"
            // falls to default, records an error and leaves the type unset.
            switch (value) {
                case "OMS":
                    pinfo.setType(ParameterInfo.Type.OMS);
                    break;
                case "RUNTIME":
                    pinfo.setType(ParameterInfo.Type.RUNTIME);
                    break;
                case "CONSTANT":
                    pinfo.setType(ParameterInfo.Type.CONSTANT);
                    break;
                default:
                    invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR,
                            MessageFormat.format(Messages.getString("MfdAttachmentExtractorValidator.invalidMfdResourceType"), value),
                            this.nodeResolver.resolveElement(elementWithNodeId, XML_ATTR_MFD_RESOURCE_PARAMETER_TYPE)));
                    break;
            }
        }

        // Validate MFD Resource Parameter
        value = getElementAttribute(elementWithNodeId, XML_ATTR_MFD_RESOURCE_PARAMETER);
        if (value == null) {
            invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR,
                    Messages.getString("MfdAttachmentExtractorValidator.mfdResourceNotSet"),
                    this.nodeResolver.resolveElement(elementWithNodeId, XML_ATTR_MFD_RESOURCE_PARAMETER),
                    XML_ATTR_MFD_RESOURCE_PARAMETER, true));
        } else {

            // The name is stored whatever the type; only the OMS type is checked against the
            // parameter validator, so RUNTIME and CONSTANT names, and names with a missing or
            // invalid type, are kept as given.
            pinfo.setName(value);

            if (pinfo.getType() == ParameterInfo.Type.OMS) {
                if (parameterValidator.getParameter(value) == null)
                    this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(this.parentInfo, InvalidConfigurationInfo.Severity.ERROR,
                            MessageFormat.format(Messages.getString("EmailExtensionValidator.parameterNotExists"), value),
                            this.nodeResolver.resolveElement(this.elementWithNodeId, XML_ATTR_MFD_RESOURCE_PARAMETER)));
            }
        }

        // Validate Event and group name
        int event = -1;
        // An absent or blank event defaults to 2; a name listed in StackEventExtension.types is
        // mapped to its number; anything else records an error and leaves the event at -1, which
        // the later register calls treat as a reason to skip.
        value = getElementAttribute(this.elementWithNodeId, XML_ATTR_EVENT);
        if (value == null) {
            // default event when none is configured
            event = 2;
        } else if (StackEventExtension.types.getUs().contains(value)) {
            event = StackEventExtension.types.getT(value);
        } else {
            this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(this.parentInfo, InvalidConfigurationInfo.Severity.ERROR,
                    MessageFormat.format(Messages.getString("ParameterSetterValidator.invalidEvent"), value),
                    this.nodeResolver.resolveElement(this.elementWithNodeId, XML_ATTR_EVENT)));
        }

        // Stored even when it is -1, so getEventsToCall reports -1 after an invalid event.
        mfdAttachmentExtractorExtensionConfiguration.setEvent(event);

        // group events need a group name
        if ((event == 7) || (event == 8)) {
            // Only events 7 and 8 read groupName; for any other event the attribute is ignored and
            // the model's group name is never set here.
            value = getElementAttribute(elementWithNodeId, XML_ATTR_GROUP_NAME);
            if (value==null) {
                invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR,
                        Messages.getString("StackValidator.groupChangeNameNotSet"),
                        this.nodeResolver.resolveElement(elementWithNodeId, XML_ATTR_GROUP_NAME),
                        XML_ATTR_GROUP_NAME, true));
            } else {
                // Set before the lookup, so an unknown group name still lands in the model; only a
                // group the stack knows is registered.
                mfdAttachmentExtractorExtensionConfiguration.setGroupName(value);

                if (stack.getGroupByName(value) == null) {
                    invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR,
                            MessageFormat.format(Messages.getString("StackValidator.groupChangeNotExists"), value, stack.getName()),
                            this.nodeResolver.resolveElement(elementWithNodeId, XML_ATTR_GROUP_NAME)));
                } else {
                    registerGroupName(value, event);
                }
            }
        }

        // Runs once event and group are known; the method returns without registering when the
        // name, type or event is missing or invalid.
        this.registerRequestedResoureParameter(pinfo.getName(), pinfo.getType(), event, mfdAttachmentExtractorExtensionConfiguration.getGroupName());
    }

    private void validateExtractions() {

        // getElementsByTagName("*") returns every descendant element in document order, not only
        // direct children, so nested extraction elements are found as well.
        NodeList childNodes = elementWithNodeId.getElementsByTagName("*");

        // This error fires only when there are no descendant elements at all; descendants with
        // other tag names are skipped by the loop below without a message.
        if (childNodes == null || childNodes.getLength() == 0) {
            invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR,
                    Messages.getString("MfdAttachmentExtractorValidator.noExtractorsDefined"),
                    this.nodeResolver.resolveElement(elementWithNodeId, null)));
            return;
        }

        for (int i = 0; i < childNodes.getLength(); i++) {
            // The cast holds because the "*" query returns only element nodes.
            Element node = (Element) childNodes.item(i);
            final String tagName = node.getTagName();

            if (XML_ELEMENT_EXTRACTION_CONFIGURATION.equals(tagName)) {
                this.validateExtraction(node, false);
            } else if (XML_ELEMENT_LIST_EXTRACTION_CONFIGURATION.equals(tagName)) {
                this.validateExtraction(node, true);
            }
        }
    }

    private void validateExtraction(Element node, boolean listExtraction) {

        // The entry joins the model before validation, so it is kept even when its attributes are
        // wrong; the flag separates list extractions from single ones.
        ExtractionConfiguration ec = new ExtractionConfiguration(listExtraction);
        mfdAttachmentExtractorExtensionConfiguration.getExtractionConfigurations().add(ec);

        // Validate extraction id
        String attributeName = XML_ATTR_EXTRACTION_ID;

        String value = getElementAttribute(node, attributeName);
        if (value == null) {
            invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR,
                    Messages.getString("MfdAttachmentExtractorValidator.Extraction.extractionIdNotSet"),
                    this.nodeResolver.resolveElement(node, attributeName, this.elementWithNodeId), attributeName, true));
        } else {

            // A repeat is reported but still recorded and set: two elements with id "a" give one
            // error, on the second, and both entries carry "a".
            if (extractionIds.contains(value))
                invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR,
                        MessageFormat.format(Messages.getString("MfdAttachmentExtractorValidator.Extraction.extractionIdAlreadyExsits"), value),
                        this.nodeResolver.resolveElement(node, attributeName, this.elementWithNodeId)));

            extractionIds.add(value);
            ec.setExtractionId(value);
        }

        // Validate attachment parameter type
        ParameterInfo pinfo = new ParameterInfo();
        ec.setParameterInfo(pinfo);

        attributeName = XML_ATTR_ATTACHMENT_PARAMETER_TYPE;

        value = getElementAttribute(node, attributeName);
        if (value == null) {
            invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR,
                    Messages.getString("MfdAttachmentExtractorValidator.Extraction.attachmentParameterTypeNotSet"),
                    this.nodeResolver.resolveElement(node, attributeName, this.elementWithNodeId), attributeName, true));
        } else {
            // Same exact, case-sensitive matching as the resource parameter type; an unknown value
            // records an error and leaves the type unset.
            switch (value) {
                case "OMS":
                    pinfo.setType(ParameterInfo.Type.OMS);
                    break;
                case "RUNTIME":
                    pinfo.setType(ParameterInfo.Type.RUNTIME);
                    break;
                case "CONSTANT":
                    pinfo.setType(ParameterInfo.Type.CONSTANT);
                    break;
                default:
                    invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR,
                            MessageFormat.format(Messages.getString("MfdAttachmentExtractorValidator.Extraction.invalidAttachmentParameterType"), value),
                            this.nodeResolver.resolveElement(node, attributeName, this.elementWithNodeId)));
                    break;
            }
        }

        // Validate attachment parameter
        attributeName = XML_ATTR_ATTACHMENT_PARAMETER;

        value = getElementAttribute(node, attributeName);
        if (value == null) {
            // Only the message key differs between list and single extractions.
            String key = (!listExtraction)
                    ? "MfdAttachmentExtractorValidator.Extraction.attachmentParameterNotSet"
                    : "MfdAttachmentExtractorValidator.Extraction.attachmentListParameterNotSet";

            invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR,
                    Messages.getString(key), this.nodeResolver.resolveElement(node, attributeName, this.elementWithNodeId), attributeName, true));
        } else {

            // The type read above decides registration: OMS names must exist and are registered
            // for selection, RUNTIME names are registered as requested parameters under the
            // current event and group, and CONSTANT or unset types register nothing.
            ParameterInfo.Type type = pinfo.getType();
            pinfo.setName(value);

            if (type == ParameterInfo.Type.OMS) {
                if (parameterValidator.getParameter(value) == null) {
                    invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR,
                            MessageFormat.format(Messages.getString("EmailExtensionValidator.parameterNotExists"), value),
                            this.nodeResolver.resolveElement(node, attributeName, this.elementWithNodeId)));
                } else
                    this.registerOmsParameter(value);
            } else if (type == ParameterInfo.Type.RUNTIME)
                this.registerRuntimeParameter(value, mfdAttachmentExtractorExtensionConfiguration.getEvent(), mfdAttachmentExtractorExtensionConfiguration.getGroupName());
        }

        // Read resource persistence flag
        String strValue = getElementAttribute(node, XML_ATTR_STORE_PERSISTENT);
        // parseBoolean yields true only for "true" in any letter case; an absent attribute or a
        // value such as "yes" gives false.
        boolean persistentStore = Boolean.parseBoolean(strValue);

        ec.setStoreResourcePersistent(persistentStore);

        // Validate Resource Name
        attributeName = XML_ATTR_RESOURCE_NAME;

        value = getElementAttribute(node, attributeName);
        if (value == null) {
            invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR,
                    Messages.getString("MfdAttachmentExtractorValidator.Extraction.resourceNameNotSet"),
                    this.nodeResolver.resolveElement(node, attributeName, this.elementWithNodeId), attributeName, true));
        } else {

            ec.setResourceName(value);

            // The first extraction with a name registers it as a generated resource; later ones
            // keep the name in their own entry but register nothing, so their persistence flag has
            // no effect on the registration.
            if (uniqueResourceNames.contains(value)) {
                this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(this.parentInfo, InvalidConfigurationInfo.Severity.WARNING,
                        MessageFormat.format(Messages.getString("MfdAttachmentExtractorValidator.Extraction.resourceNameAlreadyInUse"), value),
                        this.nodeResolver.resolveElement(node, attributeName, this.elementWithNodeId)));
            } else {
                uniqueResourceNames.add(value);

                registerGeneratedResource(value, persistentStore, this.mfdAttachmentExtractorExtensionConfiguration.getEvent(),
                        this.mfdAttachmentExtractorExtensionConfiguration.getGroupName());
            }
        }
    }

    /**
     * Event 7 passes the name to addGroupNameForGroupStartEvent and 8 to
     * addGroupNameForGroupEndEvent; any other event registers nothing.
     */
    private void registerGroupName(String groupName, int event) {
        if (event == 7)
            this.addGroupNameForGroupStartEvent(groupName);
        else if (event == 8)
            this.addGroupNameForGroupEndEvent(groupName);
    }

    private void registerRequestedResoureParameter(String parameterName, ParameterInfo.Type type, int event, String groupName) {

        // Guards against incomplete base settings: an invalid type leaves the type unset and an
        // invalid event gives -1, and either one skips registration.
        if (parameterName == null || type == null || event < 0)
            return;

        switch (type) {
            case OMS:
                this.registerOmsParameter(parameterName);
                break;
            case RUNTIME:
                this.registerRuntimeParameter(parameterName, event, groupName);
                break;
            case CONSTANT:
                // A CONSTANT resource parameter is recorded as a requested resource name, not as a
                // parameter.
                this.addNameOfRequestedResources(parameterName, event, groupName);
                break;
        }
    }

    private void registerGeneratedResource(String parameterName, boolean persistent, int event, String groupName) {
        if (event < 0)
            return;
        // storePersistent decides which of the two inherited lists receives the name; an event of
        // -1 registers it in neither.
        if (persistent)
            this.addNameOfPersistentStoredResources(parameterName, event, groupName);
        else
            this.addNameOfTransientPutResources(parameterName, event, groupName);
    }

    private void registerRuntimeParameter(String name, int event, String groupName) {

        if (name == null || event < 0)
            return;

        this.addRequestedParameterName(name, event, groupName);
    }

    private void registerOmsParameter(String parameterName) {

        if (parameterName == null)
            return;

        // Names unknown to the parameter validator are skipped without a message; callers report
        // that case themselves, as both OMS checks above do.
        if (parameterValidator.getParameter(parameterName) == null)
            return;

        this.addMomsParameterToSelect(parameterName);
    }

    @Override
    public int[] getEventsToCall() {

        int[] result = new int[1];
        // One event per extension, read from the model; after an invalid event this reports -1.
        result[0] = mfdAttachmentExtractorExtensionConfiguration.getEvent();

        return result;
    }

    private static String getElementAttribute(Element elem, String attributeName) {

        String result = null;

        // Values are trimmed and an empty result counts as missing: " x " gives "x", while "   "
        // gives null, just like an absent attribute.
        NamedNodeMap atts = elem.getAttributes();
        Node att = atts.getNamedItem(attributeName);

        if (att != null) {
            String value = att.getNodeValue();
            if (value != null)
                value = value.trim();

            if (value != null && value.length() > 0)
                result = value;
        }

        return result;
    }

    public MfdAttachmentExtractorConfiguration getMfdAttachmentExtractorExtensionConfiguration() {
        return mfdAttachmentExtractorExtensionConfiguration;
    }

    public Map<ResourceScope, Set<String>> getScopesOfResources() {
        // The scope field is null when no scope check ran, and an empty map is returned in its
        // place.
        if (resourceScopeExtensionConfiguration != null)
            return resourceScopeExtensionConfiguration.getScopesResourceNames();
        return Collections.EMPTY_MAP;
    }

    public ResourceScopeExtensionConfiguration getResourceScopeExtensionConfiguration() {
        // May be null under the same conditions as in getScopesOfResources.
        return resourceScopeExtensionConfiguration;
    }

}
