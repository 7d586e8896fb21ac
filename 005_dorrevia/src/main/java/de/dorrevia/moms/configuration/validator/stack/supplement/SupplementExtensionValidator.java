/*
 * Validates the XML element of a supplement stack extension and builds a
 * SupplementExtensionConfiguration from it, collecting each problem as an InvalidConfigurationInfo
 * rather than stopping at the first one. validateConfiguration first lets the event base class
 * read the configured events into a fresh configuration. It then reads the document position,
 * insert rule and sheet-count attributes, and passes each Supplement child to validateSupplement,
 * which parses that supplement's attributes and placeholder parameters. configure wraps one such
 * run and turns any error into a ConfigurationException. The getters that report needed events,
 * parameters and resources read the configuration and resource list filled during validation, so
 * they expect validateConfiguration to have run first.
 */
package de.dorrevia.moms.configuration.validator.stack.supplement;

import de.dorrevia.moms.MtextUrls;
import de.dorrevia.moms.configuration.ConfigurationException;
import de.dorrevia.moms.configuration.extension.api.dynval.DynamicValueValidator;
import de.dorrevia.moms.configuration.extension.api.event.AbstractEventExtensionValidator;
import de.dorrevia.moms.configuration.extension.api.event.Event;
import de.dorrevia.moms.configuration.extension.api.event.EventExtensionConfiguration;
import de.dorrevia.moms.configuration.extension.api.event.StackEvent;
import de.dorrevia.moms.configuration.extension.api.stack.ResourceScope;
import de.dorrevia.moms.configuration.extension.api.stack.StackExtensionConfigurationValidator;
import de.dorrevia.moms.configuration.extension.api.stack.UriResolverConfig;
import de.dorrevia.moms.configuration.extension.stack.PlaceHolderParameter;
import de.dorrevia.moms.configuration.extension.stack.supplement.InsertMode;
import de.dorrevia.moms.configuration.extension.stack.supplement.InsertRule;
import de.dorrevia.moms.configuration.extension.stack.supplement.SupplementConfiguration;
import de.dorrevia.moms.configuration.extension.stack.supplement.SupplementExtensionConfiguration;
import de.dorrevia.moms.configuration.model.Configuration;
import de.dorrevia.moms.configuration.model.ExtensionConfiguration;
import de.dorrevia.moms.configuration.model.stack.CommonStackExtensionConfiguration;
import de.dorrevia.moms.configuration.model.stack.Stack;
import de.dorrevia.moms.configuration.util.TwosidedMap;
import de.dorrevia.moms.configuration.validator.InvalidConfigurationInfo;
import de.dorrevia.moms.configuration.validator.Messages;
import de.dorrevia.moms.configuration.validator.NodeResolver;
import de.dorrevia.moms.configuration.validator.ParameterValidator;
import de.dorrevia.moms.configuration.validator.PrintingParameterValidator;
import de.dorrevia.moms.configuration.validator.stack.PlaceHolderParameterValidator;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.exolab.castor.types.AnyNode;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * An instance keeps the results of its latest validation run: the built configuration and the
 * requested resource names are replaced on every validateConfiguration call, and the getters below
 * read them.
 */
public class SupplementExtensionValidator extends AbstractEventExtensionValidator implements
	StackExtensionConfigurationValidator {

    /** The extension configuration to fill. */
    private SupplementExtensionConfiguration supplementExtensionConfiguration;

    /** The parent info to use for validation messages. */
    private String parentInfo;

    /**
     * Resource names this extension asks for on every event it handles. Each validation run resets
     * it to STACK_MCJ, and validateSupplementResourceNames then appends one name per supplement
     * whose name type is RESORUCE_NAME.
     */
    private List<String> resourceNamesOfRequestedResources = new ArrayList<String>();

    // Name of XML configuration attributes or elements
    public static final String XML_ATTR_INSERT_RULE_MODE = "insertRule";
    /**
     * Read only when insertRule equals the INSERT_RULE_RUNTIME_PARAMETER constant name, and
     * required in that case.
     */
    public static final String XML_ATTR_INSERT_RULE_RUNTIMEPARAMETER_NAME = "rparaName";
    public static final String XML_ATTR_ALLOW_FIX_PAGEPOS_SHIFT = "allowFixPagePosShift";

    // nodes under Extension
    public static final String XML_ELEMENT_NAME_SUPPLEMENTS = "Supplements";
    public static final String XML_ELEMENT_NAME_SUPPLEMENT = "Supplement";

    // Supplements
    public static final String XML_ATTR_SUPPLEMENT_NAME = "name";
    public static final String XML_ATTR_SUPPLEMENT_RESOURCE_NAME = "resourceName";
    public static final String XML_ATTR_SUPPLEMENT_NAME_TYPE = "supplementNameType";
    public static final String XML_ATTR_SUPPLEMENT_NAME_IS_RUNTIME_PARAMETER_NAME = "supplementNameIsRuntimeParameterName";
    /**
     * Accepts absent, "false", "true" or the ANALYSE_AND_CACHE_PER_URL_OR_RESOURCE_NAME constant
     * name, compared case-sensitively; any other text is reported as an error.
     */
    public static final String XML_ATTR_CACHE_ANALYSIS_RESULT = "cacheAnalysisResult";
    public static final String XML_ATTR_SUPPLEMENT_FILE_TYPE = "supplementFileType";
    public static final String XML_ATTR_SUPPLEMENT_DUPLEX_MODE = "duplexMode";
    public static final String XML_ATTR_DESTINATION = "destination";
    /**
     * When this parses to true, validateConfiguration adds event type 3 to the events to call.
     */
    public static final String XML_ATTR_CALCULATE_ADDITIONAL_SHEETCOUNT = "calcAddSheets";
    public static final String XML_ATTR_ALLOW_OVERWRITE_PAPERSOURCE = "ovwrPaperSource";
    public static final String XML_ATTR_ALLOW_OVERWRITE_OUTPUTTRAY = "ovwrOuputTray";
    public static final String XML_ATTR_ALLOW_OVERWRITE_TURN_OVER_EDGE = "ovwrTurnOverEdge";
    public static final String XML_ATTR_PAPER_SOURCE = "paperSource";
    public static final String XML_ATTR_PAGE_GROUP_NAME = "pageGroupName";

    /**
     * Must be the exact name of a SupplementExtensionConfiguration.DocumentPosition constant.
     * Configuring it together with explicit events is reported as an error.
     */
    public static final String XML_ATTR_DOCUMENT_POSITION = "docpos";

    /**
     * Required, and must name a group of the stack, only when docpos is FIRST_DOCUMENT_OF_GROUP or
     * LAST_DOCUMENT_OF_GROUP.
     */
    public static final String XML_ATTR_GROUP_NAME = "group-name";

    /** The parsed insert rule. */
    private InsertRule insertRule;

    /**
     * Standalone entry point: validates into a local list and throws if that list holds any error.
     * Entries that are not errors stay in the local list and are not passed on.
     */
    public void configure(Element element, ParameterValidator runtimeParameterValidator,
	    Stack stack, String extensionSimpleClassName, Configuration configuration)
	    throws ConfigurationException {
	// Builds the message prefix from the extension's simple class name and the stack name.
	// validateConfiguration keeps this prefix because it is given a null extension configuration.
	parentInfo = MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"),
		ExtensionConfiguration.getExtensionSimpleClassName(extensionSimpleClassName),
		stack.getName());
	Collection<InvalidConfigurationInfo> invalidConfigurationInfos = new ArrayList<InvalidConfigurationInfo>();

	// A new NodeResolver is created for this run, and no printing parameter validator is supplied.
	validateConfiguration(element, new NodeResolver(), null, runtimeParameterValidator, null,
		invalidConfigurationInfos, stack, configuration);

	// Only ERROR entries abort the run; their texts are joined into the exception message.
	if (InvalidConfigurationInfo.doInvalidConfigurationInfoContainError(invalidConfigurationInfos)) {
	    throw new ConfigurationException(MessageFormat.format(
		    "Invalid configuration of extension {0}: {1}.", parentInfo, InvalidConfigurationInfo
			    .getErrors(invalidConfigurationInfos)));
	}
    }

    /**
     * Fills a new SupplementExtensionConfiguration from the extension element and appends every
     * problem found to invalidConfigurationInfos instead of throwing. Events, document position
     * and insert rule are processed before the supplements, because the supplement checks read the
     * insert mode set here.
     */
    @Override
    public void validateConfiguration(Element element, NodeResolver nodeResolver,
	    ExtensionConfiguration extensionConfiguration, ParameterValidator runtimeParameterValidator,
	    PrintingParameterValidator printingParameterValidator,
	    Collection<InvalidConfigurationInfo> invalidConfigurationInfos, Stack stack,
	    Configuration configuration) {
	// When called from configure, extensionConfiguration is null, so the prefix built there is
	// kept.
	if (extensionConfiguration != null) {
	    parentInfo = MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"),
		    extensionConfiguration.getName(), stack.getName());
	}

	// The same new object is stored in the inherited event configuration field and in the local
	// field, so the events read by the base class land in the configuration this class completes.
	this.eventExtensionConfiguration = supplementExtensionConfiguration = new SupplementExtensionConfiguration();

	// Must run before the docpos check, because that check tests whether the base class already
	// collected events.
	super.validate(element, nodeResolver, extensionConfiguration, runtimeParameterValidator,
		invalidConfigurationInfos, StackEvent.getEventFactory(), false);

	String sVal = DynamicValueValidator.getElementAttribute(element, XML_ATTR_DOCUMENT_POSITION);
	SupplementExtensionConfiguration.DocumentPosition documentPosition = null;
	if (sVal != null) {
	    try {
		// valueOf needs the exact, case-sensitive constant name. Any exception leaves
		// documentPosition null, so the code below then takes the "no document position" branch as
		// well.
		documentPosition = SupplementExtensionConfiguration.DocumentPosition.valueOf(sVal);
	    } catch (Exception e) {
		invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
			InvalidConfigurationInfo.Severity.ERROR, MessageFormat.format(Messages
				.getString("SupplementExtensionValidator.invalidDocumentPosition"), sVal),
			nodeResolver.resolveElement(element, XML_ATTR_DOCUMENT_POSITION)));
	    }
	}
	if (documentPosition != null) {
	    // Both explicit events and docpos is an error, but the position is still stored and the
	    // document event added, so the later checks keep going.
	    if (supplementExtensionConfiguration.getEventsToCall().size() > 0) {
		invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
			InvalidConfigurationInfo.Severity.ERROR, Messages
				.getString("SupplementExtensionValidator.eventsAndDocumentPositionsConfigured"),
			nodeResolver.resolveElement(element, XML_ATTR_DOCUMENT_POSITION)));
	    }
	    supplementExtensionConfiguration.setDocumentPosition(documentPosition);
	    // A document position always implies the document event, whatever events the base class
	    // read.
	    supplementExtensionConfiguration.addEventToCall(StackEvent.EVENT_TYPE_DOCUMENT);
	    if (documentPosition == SupplementExtensionConfiguration.DocumentPosition.FIRST_DOCUMENT_OF_GROUP
		    || documentPosition == SupplementExtensionConfiguration.DocumentPosition.LAST_DOCUMENT_OF_GROUP) {
		String groupName = DynamicValueValidator.getElementAttribute(element,
			XML_ATTR_GROUP_NAME);
		// The error is created with the attribute name and a true flag, unlike the group-existence
		// error below.
		if (groupName == null) {
		    invalidConfigurationInfos
			    .add(new InvalidConfigurationInfo(parentInfo,
				    InvalidConfigurationInfo.Severity.ERROR,
				    Messages.getString("ParameterSetterValidator.groupNameNotSet"),
				    nodeResolver.resolveElement(element, XML_ATTR_GROUP_NAME),
				    XML_ATTR_GROUP_NAME,
				    true));
		} else if (stack.getGroupByName(groupName) == null) {
		    invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
			    InvalidConfigurationInfo.Severity.ERROR, MessageFormat.format(Messages
				    .getString("StackValidator.groupChangeNotExists"), groupName,
				    stack.getName()), nodeResolver.resolveElement(element,
				    XML_ATTR_GROUP_NAME)));
		} else {
		    supplementExtensionConfiguration.setGroupName(groupName);
		}
	    }
	} else {
	    // With neither docpos nor any event, the extension would never be triggered, so this is an
	    // error.
	    if (supplementExtensionConfiguration.getEventsToCall().isEmpty()) {
		invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
			InvalidConfigurationInfo.Severity.ERROR, Messages
				.getString("SupplementExtensionValidator.noDocumentPositionConfigured"),
			nodeResolver.resolveElement(element, XML_ATTR_DOCUMENT_POSITION)));
	    }
	    
	}

	// insertRule is required and is interpreted in three ways, tried in order: an InsertMode
	// constant name, the INSERT_RULE_RUNTIME_PARAMETER constant name, or otherwise an insert rule
	// expression.
	sVal = DynamicValueValidator.getElementAttribute(element, XML_ATTR_INSERT_RULE_MODE);
	if (sVal == null) {
	    invalidConfigurationInfos
		    .add(new InvalidConfigurationInfo(parentInfo,
			    InvalidConfigurationInfo.Severity.ERROR,
			    Messages.getString("SupplementExtensionValidator.insertRuleModeNotSet"),
			    nodeResolver.resolveElement(element, XML_ATTR_INSERT_RULE_MODE)));
	} else {
	    try {
		// Only this branch sets an insert mode. The backpage checks in validateSupplement compare
		// against getInsertMode and so depend on this branch having run.
		InsertMode mode = InsertMode.valueOf(sVal);
		supplementExtensionConfiguration.setInsertMode(mode);
		supplementExtensionConfiguration
			.setInsertRuleMode(SupplementExtensionConfiguration.InsertRuleMode.INSERT_MODE);
	    } catch (IllegalArgumentException e) {
		// The text matched no InsertMode constant, so it is compared with the runtime-parameter
		// mode name before being treated as a rule expression.
		if (SupplementExtensionConfiguration.InsertRuleMode.INSERT_RULE_RUNTIME_PARAMETER
			.toString().equals(sVal)) {
		    supplementExtensionConfiguration
			    .setInsertRuleMode(SupplementExtensionConfiguration.InsertRuleMode.INSERT_RULE_RUNTIME_PARAMETER);
		    // In this mode the rule is read at run time from the parameter named by rparaName, and
		    // that name is stored in the shared rule-or-parameter field.
		    sVal = DynamicValueValidator.getElementAttribute(element,
			    XML_ATTR_INSERT_RULE_RUNTIMEPARAMETER_NAME);
		    if (sVal == null) {
			invalidConfigurationInfos
				.add(new InvalidConfigurationInfo(
					parentInfo,
					InvalidConfigurationInfo.Severity.ERROR,
					Messages.getString("SupplementExtensionValidator.insertRuleRuntimeParameterNameNotSet"),
					nodeResolver.resolveElement(element,
						XML_ATTR_INSERT_RULE_RUNTIMEPARAMETER_NAME),
					XML_ATTR_INSERT_RULE_RUNTIMEPARAMETER_NAME, true));
		    } else {
			supplementExtensionConfiguration.setInsertRuleOrRuntimeParameterName(sVal);
		    }
		} else {
		    try {
			// A rule that parses is kept in the insertRule field, and its raw text is stored in
			// the configuration.
			insertRule = new InsertRule(sVal);
			supplementExtensionConfiguration
				.setInsertRuleMode(SupplementExtensionConfiguration.InsertRuleMode.INSERT_RULE);
			supplementExtensionConfiguration.setInsertRuleOrRuntimeParameterName(sVal);
		    } catch (InsertRule.ParseException pe) {
			// When the parse exception carries no message, the text shown is the rule followed by
			// the exception class name, e.g. "x? ParseException".
			invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
				InvalidConfigurationInfo.Severity.ERROR, MessageFormat.format(Messages
					.getString("SupplementExtensionValidator.invalidInsertRule"),
					pe.getMessage() == null ? sVal + " "
						+ pe.getClass().getSimpleName() : pe.getMessage()),
				nodeResolver.resolveElement(element, XML_ATTR_INSERT_RULE_MODE)));
		    }
		}
	    }
	}

	sVal = DynamicValueValidator.getElementAttribute(element,
		XML_ATTR_CALCULATE_ADDITIONAL_SHEETCOUNT);
	if (sVal != null) {
	    // Boolean.parseBoolean yields true only for "true" in any letter case; any other text,
	    // such as "yes", becomes false.
	    supplementExtensionConfiguration.setCalculateAdditionalSheetCount(Boolean.parseBoolean(sVal));
	}

	// Reads the resulting setting, so a default in the configuration also counts when the
	// attribute is absent.
	if (supplementExtensionConfiguration.isCalculateAdditionalSheetCount()) {
	    supplementExtensionConfiguration.addEventToCall(StackEvent.getEvent(3));
	}

	sVal = DynamicValueValidator.getElementAttribute(element, XML_ATTR_ALLOW_FIX_PAGEPOS_SHIFT);
	if (sVal != null) {
	    supplementExtensionConfiguration.setAllowFixPagePositionShift(Boolean.parseBoolean(sVal));
	}

	// Resets the list on every run, so names from an earlier validation do not accumulate.
	resourceNamesOfRequestedResources = new ArrayList<String>();
	resourceNamesOfRequestedResources.add("STACK_MCJ");

	// getElementsByTagName searches all descendants, not only direct children, and only the first
	// Supplements element found is used.
	NodeList supplementsList = element.getElementsByTagName(XML_ELEMENT_NAME_SUPPLEMENTS);
	if (supplementsList == null || supplementsList.getLength() < 1) {
	    // A missing Supplements element is an error only in INSERT_MODE; in the two rule modes the
	    // extension may have no supplements.
	    if (supplementExtensionConfiguration.getInsertRuleMode() == SupplementExtensionConfiguration.InsertRuleMode.INSERT_MODE) {
		invalidConfigurationInfos.add(new InvalidConfigurationInfo(getParentInfo(),
			InvalidConfigurationInfo.Severity.ERROR, Messages
				.getString("SupplementExtensionValidator.noSupplements"), nodeResolver
				.resolveElement(element, null)));
	    }
	    // Returns without validating supplements, leaving the supplement list of the configuration
	    // empty.
	    return;
	}

	Element supplementsElement = (Element) supplementsList.item(0);
	// Inside Supplements a Supplement element is required whatever the insert rule mode is.
	supplementsList = supplementsElement.getElementsByTagName(XML_ELEMENT_NAME_SUPPLEMENT);
	if (supplementsList == null || supplementsList.getLength() < 1) {
	    invalidConfigurationInfos.add(new InvalidConfigurationInfo(getParentInfo(),
		    InvalidConfigurationInfo.Severity.ERROR, Messages
			    .getString("SupplementExtensionValidator.noSupplements"), nodeResolver
			    .resolveElement(supplementsElement, XML_ELEMENT_NAME_SUPPLEMENT,
				    NodeResolver.SubElementType.ELEMENT, null, element)));
	    return;
	}

	// Each supplement is validated independently, and errors from one do not stop the others.
	for (int i = 0; i < supplementsList.getLength(); i++) {
	    Element supplementElement = (Element) supplementsList.item(i);

	    validateSupplement(element, supplementElement, nodeResolver, extensionConfiguration,
		    runtimeParameterValidator, printingParameterValidator, invalidConfigurationInfos,
		    stack, configuration);
	}
    }

    /**
     * Builds one SupplementConfiguration and adds it to the extension configuration before parsing
     * its remaining attributes. Later errors are reported but the supplement stays in the list.
     * Only a missing or duplicate name makes it return early without adding anything.
     */
    private void validateSupplement(Element parentElement, Element element,
	    NodeResolver nodeResolver, ExtensionConfiguration extensionConfiguration,
	    ParameterValidator runtimeParameterValidator,
	    PrintingParameterValidator printingParameterValidator,
	    Collection<InvalidConfigurationInfo> invalidConfigurationInfos, Stack stack,
	    Configuration configuration) {
	String name = DynamicValueValidator.getElementAttribute(element, XML_ATTR_SUPPLEMENT_NAME);
	if (name == null) {
	    invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
		    InvalidConfigurationInfo.Severity.ERROR, Messages
			    .getString("SupplementExtensionValidator.supplementNameNotSet"),
		    nodeResolver.resolveElement(element, XML_ATTR_SUPPLEMENT_NAME, parentElement)));
	    // Without a name no SupplementConfiguration can be built, so none of the other attributes
	    // of this element are checked.
	    return;
	}
	SupplementConfiguration supplementConfiguration = new SupplementConfiguration(name);
	// The duplicate test relies on SupplementConfiguration's equals, applied to an object built
	// only from the name.
	if (supplementExtensionConfiguration.getSupplements().contains(supplementConfiguration)) {
	    invalidConfigurationInfos
		    .add(new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR,
			    MessageFormat.format(Messages
				    .getString("SupplementExtensionValidator.supplementNameNotUnique"),
				    supplementConfiguration.getName()), nodeResolver.resolveElement(element,
				    XML_ATTR_SUPPLEMENT_NAME, parentElement)));
	    return;

	} else {
	    // The supplement is added at this point, so the remaining attribute checks update a
	    // configuration that is already in the list.
	    supplementExtensionConfiguration.getSupplements().add(supplementConfiguration);
	}

	// PlaceHolderParameters of the supplement
	this.getPlaceHolderParametersFromDOMElement(element, supplementConfiguration);

	// The name type is required. It decides whether the resource-existence check and the
	// resource-name collection below apply.
	String sVal = DynamicValueValidator.getElementAttribute(element, XML_ATTR_SUPPLEMENT_NAME_TYPE);
	if (sVal == null) {
	    invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
		    InvalidConfigurationInfo.Severity.ERROR, Messages
			    .getString("SupplementExtensionValidator.supplementNameTypeNotSet"),
		    nodeResolver.resolveElement(element, XML_ATTR_SUPPLEMENT_NAME_TYPE, parentElement)));
	} else {
	    try {
		SupplementConfiguration.SupplementNameType type = SupplementConfiguration.SupplementNameType
			.valueOf(sVal);
		supplementConfiguration.setSupplementNameType(type);
	    } catch (IllegalArgumentException e) {
		invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
			InvalidConfigurationInfo.Severity.ERROR, Messages
				.getString("SupplementExtensionValidator.invalidSupplementNameType"),
			nodeResolver.resolveElement(element, XML_ATTR_SUPPLEMENT_NAME_TYPE, parentElement)));
	    }
	}

	// Optional; when it is absent, getResourceNameOrName falls back to the supplement name for
	// resource requests.
	sVal = DynamicValueValidator.getElementAttribute(element, XML_ATTR_SUPPLEMENT_RESOURCE_NAME);
	if (sVal != null) {
	    supplementConfiguration.setResourceName(sVal);
	}

	// Set before validateSupplementResourceNames, which reads this flag.
	sVal = DynamicValueValidator.getElementAttribute(element,
		XML_ATTR_SUPPLEMENT_NAME_IS_RUNTIME_PARAMETER_NAME);
	if (sVal != null) {
	    supplementConfiguration.setSupplementNameIsRuntimeParameterName(Boolean.parseBoolean(sVal));
	}

	// Must follow the name type and runtime-parameter settings above, because it reads both.
	validateSupplementResourceNames(supplementConfiguration, element, parentElement);

	// The existence check runs only for a fixed URL name with an explicit resource name, when the
	// global resolver setting asks for it, a URI resolver is present and the name is recognised by
	// MtextUrls.
	if (!supplementConfiguration.isSupplementNameIsRuntimeParameterName()
		&& supplementConfiguration.getSupplementNameType() == SupplementConfiguration.SupplementNameType.URL
		&& UriResolverConfig.getInstance().extensionsValidateResourceExistence
		&& supplementConfiguration.getResourceName() != null
		&& this.uriResolver != null
		&& MtextUrls.isMtextResourceNameOrUrl(supplementConfiguration.getResourceName())) {
	    try {
		// A false result from existsUrl is reported as a missing file, while an exception is
		// reported as a load error.
		if (!super.existsUrl(supplementConfiguration.getResourceName())) {
		    invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
			    InvalidConfigurationInfo.Severity.ERROR, MessageFormat.format(Messages
				    .getString("SupplementExtensionValidator.fileNotExists"),
				    supplementConfiguration.getResourceName()), nodeResolver
				    .resolveElement(element, XML_ATTR_SUPPLEMENT_RESOURCE_NAME)));
		}
	    } catch (Exception e) {
		// Uses the exception message, or the exception class name when the message is null.
		invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
			InvalidConfigurationInfo.Severity.ERROR, MessageFormat.format(Messages
				.getString("SupplementExtensionValidator.loadSupplementFileError"), e
				.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage()),
			nodeResolver.resolveElement(element, XML_ATTR_SUPPLEMENT_RESOURCE_NAME)));
	    }
	}

	sVal = DynamicValueValidator.getElementAttribute(element, XML_ATTR_CACHE_ANALYSIS_RESULT);
	// Unlike the Boolean attributes, this value is compared exactly, so "TRUE" falls through to
	// the error branch.
	if (sVal == null || sVal.equals("false")) {
	    supplementConfiguration
		    .setAnalysisResultCacheMode(SupplementConfiguration.AnalysisResultCacheMode.DONT_CHACHE_ANALYSE_EACH_TIME);
	} else if (sVal.equals("true")) {
	    supplementConfiguration
		    .setAnalysisResultCacheMode(SupplementConfiguration.AnalysisResultCacheMode.ANALYSE_ONE_TIME_AND_CACHE);
	} else if (sVal
		.equals(SupplementConfiguration.AnalysisResultCacheMode.ANALYSE_AND_CACHE_PER_URL_OR_RESOURCE_NAME
			.toString())) {
	    supplementConfiguration
		    .setAnalysisResultCacheMode(SupplementConfiguration.AnalysisResultCacheMode.ANALYSE_AND_CACHE_PER_URL_OR_RESOURCE_NAME);
	} else {
	    invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
		    InvalidConfigurationInfo.Severity.ERROR, Messages
			    .getString("SupplementExtensionValidator.invalidAnalysisResultCacheMode"),
		    nodeResolver.resolveElement(element, XML_ATTR_CACHE_ANALYSIS_RESULT, parentElement)));
	}

	// The file type is required. It drives the TIFF/PDF and MTX/MTXZ checks further down.
	sVal = DynamicValueValidator.getElementAttribute(element, XML_ATTR_SUPPLEMENT_FILE_TYPE);
	if (sVal == null) {
	    invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
		    InvalidConfigurationInfo.Severity.ERROR, Messages
			    .getString("SupplementExtensionValidator.supplementFileTypeNotSet"),
		    nodeResolver.resolveElement(element, XML_ATTR_SUPPLEMENT_FILE_TYPE, parentElement)));
	} else {
	    try {
		SupplementConfiguration.SupplementFileType type = SupplementConfiguration.SupplementFileType
			.valueOf(sVal);
		supplementConfiguration.setSupplementFileType(type);
	    } catch (IllegalArgumentException e) {
		invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
			InvalidConfigurationInfo.Severity.ERROR, Messages
				.getString("SupplementExtensionValidator.invalidSupplementFileType"),
			nodeResolver.resolveElement(element, XML_ATTR_SUPPLEMENT_FILE_TYPE, parentElement)));
	    }
	}

	// Optional here; the TIFF/PDF check below makes it required for those two file types.
	sVal = DynamicValueValidator.getElementAttribute(element, XML_ATTR_SUPPLEMENT_DUPLEX_MODE);
	if (sVal != null) {
	    try {
		SupplementConfiguration.DuplexMode duplexMode = SupplementConfiguration.DuplexMode
			.valueOf(sVal);
		supplementConfiguration.setDuplexMode(duplexMode);
	    } catch (IllegalArgumentException e) {
		invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
			InvalidConfigurationInfo.Severity.ERROR, Messages
				.getString("SupplementExtensionValidator.invalidDuplexMode"),
			nodeResolver.resolveElement(element, XML_ATTR_SUPPLEMENT_DUPLEX_MODE, parentElement)));
	    }
	}

	sVal = DynamicValueValidator.getElementAttribute(element, XML_ATTR_DESTINATION);
	if (sVal != null) {
	    supplementConfiguration.setDestination(sVal);
	}

	// TIFF and PDF supplements need a duplex mode and cannot take placeholder parameters.
	if (supplementConfiguration.getSupplementFileType() == SupplementConfiguration.SupplementFileType.TIFF
		|| supplementConfiguration.getSupplementFileType() == SupplementConfiguration.SupplementFileType.PDF) {
	    if (supplementConfiguration.getDuplexMode() == null) {
		invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
			InvalidConfigurationInfo.Severity.ERROR, Messages
				.getString("SupplementExtensionValidator.duplexModeNotSet"), nodeResolver
				.resolveElement(element, XML_ATTR_SUPPLEMENT_DUPLEX_MODE, parentElement),
			XML_ATTR_SUPPLEMENT_DUPLEX_MODE, true));
	    }

	    // Placeholders were collected before the file type was known, so they are rejected here
	    // after the fact.
	    if (supplementConfiguration.getPlaceHolderParameters().size() > 0) {
		invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
			InvalidConfigurationInfo.Severity.ERROR, MessageFormat.format(Messages
				.getString("SupplementExtensionValidator.supplementFileTypeDoesNotSupportPlaceHolders"),
				supplementConfiguration.getName(), supplementConfiguration
					.getSupplementFileType()), nodeResolver.resolveElement(element,
				XML_ATTR_SUPPLEMENT_FILE_TYPE, parentElement)));
	    }
	}

	// MTX and MTXZ supplements need a destination attribute.
	if ((supplementConfiguration.getSupplementFileType() == SupplementConfiguration.SupplementFileType.MTX || supplementConfiguration
		.getSupplementFileType() == SupplementConfiguration.SupplementFileType.MTXZ)
		&& supplementConfiguration.getDestination() == null) {
	    invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
		    InvalidConfigurationInfo.Severity.ERROR, Messages
			    .getString("SupplementExtensionValidator.destinationNotSet"), nodeResolver
			    .resolveElement(element, XML_ATTR_DESTINATION, parentElement),
		    XML_ATTR_DESTINATION, true));
	}

	// Parsed with Boolean.parseBoolean, so any text other than "true" in any case gives false.
	sVal = DynamicValueValidator.getElementAttribute(element, XML_ATTR_ALLOW_OVERWRITE_PAPERSOURCE);
	if (sVal != null) {
	    supplementConfiguration.setAllowOverwritePaperSource(Boolean.parseBoolean(sVal));
	}
	// With either empty-backpage insert mode, every supplement must allow its paper source to be
	// overwritten.
	if ((supplementExtensionConfiguration.getInsertMode() == InsertMode.INSERT_USING_EMPTY_BACKPAGES || supplementExtensionConfiguration
		.getInsertMode() == InsertMode.INSERT_USING_EMPTY_BACKPAGES_ONLY)
		&& !supplementConfiguration.isAllowOverwritePaperSource()) {
	    invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
		    InvalidConfigurationInfo.Severity.ERROR, MessageFormat.format(
			    Messages.getString("SupplementExtensionValidator.allowOverwritePaperSourceNotMatchInsertMode"),
			    supplementConfiguration.getName()), nodeResolver.resolveElement(element,
			    XML_ATTR_ALLOW_OVERWRITE_PAPERSOURCE, parentElement)));
	}

	// Same pattern as the paper source flag, applied to the output tray.
	sVal = DynamicValueValidator.getElementAttribute(element, XML_ATTR_ALLOW_OVERWRITE_OUTPUTTRAY);
	if (sVal != null) {
	    supplementConfiguration.setAllowOverwriteOutputTray(Boolean.parseBoolean(sVal));
	}
	// The empty-backpage insert modes also require the output tray to be overwritable.
	if ((supplementExtensionConfiguration.getInsertMode() == InsertMode.INSERT_USING_EMPTY_BACKPAGES || supplementExtensionConfiguration
		.getInsertMode() == InsertMode.INSERT_USING_EMPTY_BACKPAGES_ONLY)
		&& !supplementConfiguration.isAllowOverwriteOutputTray()) {
	    invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
		    InvalidConfigurationInfo.Severity.ERROR, MessageFormat.format(
			    Messages.getString("SupplementExtensionValidator.allowOverwriteOutputTrayNotMatchInsertMode"),
			    supplementConfiguration.getName()), nodeResolver.resolveElement(element,
			    XML_ATTR_ALLOW_OVERWRITE_OUTPUTTRAY, parentElement)));
	}

	// Same pattern again, for the turn-over edge.
	sVal = DynamicValueValidator.getElementAttribute(element, XML_ATTR_ALLOW_OVERWRITE_TURN_OVER_EDGE);
	if (sVal != null) {
	    supplementConfiguration.setAllowOverwriteTurnOverEdge(Boolean.parseBoolean(sVal));
	}
	// The third flag that the two empty-backpage insert modes require to be true.
	if ((supplementExtensionConfiguration.getInsertMode() == InsertMode.INSERT_USING_EMPTY_BACKPAGES || supplementExtensionConfiguration
		.getInsertMode() == InsertMode.INSERT_USING_EMPTY_BACKPAGES_ONLY)
		&& !supplementConfiguration.isAllowOverwriteTurnOverEdge()) {
	    invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
		    InvalidConfigurationInfo.Severity.ERROR, MessageFormat.format(
			    Messages.getString("SupplementExtensionValidator.allowOverwriteTurnOverEdgeNotMatchInsertMode"),
			    supplementConfiguration.getName()), nodeResolver.resolveElement(element,
			    XML_ATTR_ALLOW_OVERWRITE_TURN_OVER_EDGE, parentElement)));
	}

	// Stored as read, so a missing attribute sets null.
	supplementConfiguration
		.setPaperSource(DynamicValueValidator.getElementAttribute(element, XML_ATTR_PAPER_SOURCE));

	// Stored as read, so a missing attribute also sets null.
	supplementConfiguration.setPageGroupName(DynamicValueValidator.getElementAttribute(element,
		XML_ATTR_PAGE_GROUP_NAME));

    }

    /**
     * Collects the direct child elements named PlaceHolderParameter, compared case-insensitively,
     * into the supplement. It uses the inherited nodeResolver, invalidConfigurationInfos and
     * parameterValidator fields, not the validateConfiguration arguments.
     */
    private void getPlaceHolderParametersFromDOMElement(Element element,
	    SupplementConfiguration supplement) {
	// The child count is read once; the child list itself is fetched again on each pass.
	int documentParameterLength = element.getChildNodes().getLength();
	for (int i = 0; i < documentParameterLength; i++) {
	    Node n = element.getChildNodes().item(i);
	    // Text, comment and other non-element nodes are skipped, and nested descendants are not
	    // searched.
	    if (n.getNodeType() == Node.ELEMENT_NODE
		    && n.getNodeName().equalsIgnoreCase("PlaceHolderParameter")) {
		// The placeholder validator reports its own problems to the shared list, and its resulting
		// parameter is added whether or not it reported any.
		PlaceHolderParameterValidator placeHolderParameterValidator = new PlaceHolderParameterValidator(
			parentInfo, (Element) n, nodeResolver, invalidConfigurationInfos,
			parameterValidator, PlaceHolderParameter.ExtensionType.SUPPLEMENT);
		supplement.getPlaceHolderParameters().add(
			placeHolderParameterValidator.getPlaceHolderParameter());
	    }
	}
    }

    /**
     * Returns the events collected during validation, including the document event and event 3
     * when they were added there.
     */
    @Override
    public int[] getEventsToCall() {
	return supplementExtensionConfiguration.getIntEventsToCall();
    }

    /**
     * Gets the supplementExtensionConfiguration
     * 
     * @return the supplementExtensionConfiguration
     */
    public SupplementExtensionConfiguration getSupplementExtensionConfiguration() {
	// Null until validateConfiguration has run.
	return supplementExtensionConfiguration;
    }

    /**
     * Supplies the base class with the same message prefix used for the errors built here.
     */
    @Override
    protected String getParentInfo() {
	return parentInfo;
    }

    /**
     * Maps event numbers to their names in both directions. Event type 3 is not in this table; it
     * enters the events to call only through calcAddSheets.
     */
    @Override
    protected TwosidedMap<Integer, String> getPossibleEventTypes() {
	TwosidedMap<Integer, String> types = new TwosidedMap<Integer, String>(new Integer[] {
		new Integer(2),
		new Integer(4),
		new Integer(5),
		new Integer(7),
		new Integer(8) }, new String[] { "EVENT_TYPE_DOCUMENT",
		"EVENT_TYPE_DOCUMENT_COLLECTION_START", "EVENT_TYPE_DOCUMENT_COLLECTION_END",
		"EVENT_TYPE_GROUP_START", "EVENT_TYPE_GROUP_END" });
	return types;
    }

    @Override
    public List<String> getDocumentParametersToSelect() {
	return null;
    }

    @Override
    public List<String> getGroupChangeCausingSortParameterNames() {
	return null;
    }

    /**
     * Returns null for events this extension does not handle. For event 3 only sheet-count related
     * names are listed; for any other handled event, the rule parameter and every runtime
     * placeholder of all supplements are listed.
     */
    @Override
    public List<String> getParameterNamesOfRequestedParameters(int eventType) {
	// An empty list means the event is handled but needs no parameters; null means the event is
	// not handled.
	if (!isEventToCall(eventType)) {
	    return null;
	}
	List<String> parameterNames = new ArrayList<String>();
	// For event 3 the names are gathered per supplement. In runtime-parameter mode, two
	// supplements therefore yield the rule parameter name twice.
	if (eventType == 3) {
	    for (SupplementConfiguration supplement : supplementExtensionConfiguration
		    .getSupplements()) {
		// If event 3 is handled, this is normally true, because validateConfiguration added event
		// 3 from this setting.
		if (supplementExtensionConfiguration.isCalculateAdditionalSheetCount()) {
		    if (supplementExtensionConfiguration.getInsertRuleMode() == SupplementExtensionConfiguration.InsertRuleMode.INSERT_RULE_RUNTIME_PARAMETER) {
			parameterNames.add(supplementExtensionConfiguration
				.getInsertRuleOrRuntimeParameterName());
		    } else if (SupplementConfiguration.SupplementFileType.MTX == supplement
			    .getSupplementFileType()
			    || SupplementConfiguration.SupplementFileType.MTXZ == supplement
				    .getSupplementFileType()) {
			// Outside runtime-parameter mode, only MTX and MTXZ supplements contribute their
			// runtime placeholder names to event 3.
			addPlaceHolderParameterRuntimeParameterNames(supplement,
				parameterNames);
		    }
		}
	    }
	} else {
	    // For other events the rule parameter name is added once, before the placeholder names.
	    if (supplementExtensionConfiguration.getInsertRuleMode() == SupplementExtensionConfiguration.InsertRuleMode.INSERT_RULE_RUNTIME_PARAMETER) {
		parameterNames.add(supplementExtensionConfiguration
			.getInsertRuleOrRuntimeParameterName());
	    }
	    // Here placeholders of every file type are included, unlike the event 3 branch.
	    addPlaceHolderParameterRuntimeParameterNames(parameterNames);
	}
	return parameterNames;
    }

    /**
     * Appends the runtime placeholder names of all supplements, in supplement order.
     */
    private void addPlaceHolderParameterRuntimeParameterNames(List<String> parameterNames) {
	for (SupplementConfiguration supplement : supplementExtensionConfiguration
		.getSupplements()) {
	    addPlaceHolderParameterRuntimeParameterNames(supplement, parameterNames);
	}
    }

    private void addPlaceHolderParameterRuntimeParameterNames(SupplementConfiguration supplement,
	    List<String> parameterNames) {
	for (PlaceHolderParameter placeHolderParameter : supplement.getPlaceHolderParameters()) {
	    // Placeholders of other types carry a value instead of a parameter name, so they are not
	    // requested.
	    if (placeHolderParameter.getParameterType() == PlaceHolderParameter.Type.RUNTIME_PARAMETER) {
		parameterNames.add(placeHolderParameter.getParameterNameOrValue());
	    }
	}
    }

    @Override
    public List<String> getParametersNamesOfStoredParameters(int eventType) {
	return null;
    }

    /**
     * Every handled event gets the same list; the field object itself is returned, not a copy.
     */
    @Override
    public List<String> getResourceNamesOfRequestedResources(int eventType) {
	if (!isEventToCall(eventType)) {
	    return null;
	}
	return resourceNamesOfRequestedResources;
    }

    /**
     * Records the resource name of a supplement whose name type is RESORUCE_NAME, or adds an INFO
     * entry when that name only comes from a runtime parameter. Other name types add nothing. This
     * uses the inherited invalidConfigurationInfos and nodeResolver fields.
     */
    private void validateSupplementResourceNames(SupplementConfiguration supplementConfiguration,
	    Element element, Element parentElement) {
	if (supplementConfiguration.getSupplementNameType() == SupplementConfiguration.SupplementNameType.RESORUCE_NAME) {
	    if (supplementConfiguration.isSupplementNameIsRuntimeParameterName()) {
		// The actual resource is only known at run time, so the dependency cannot be declared;
		// this is INFO, not an error, and so does not make configure throw.
		invalidConfigurationInfos
			.add(new InvalidConfigurationInfo(
				parentInfo,
				InvalidConfigurationInfo.Severity.INFO,
				Messages.getString("SupplementExtensionValidator.resourceDepValidationNotPossibleSupplementNameIsRuntimeParameter"),
				nodeResolver.resolveElement(element,
					XML_ATTR_SUPPLEMENT_NAME_TYPE, parentElement)));
	    } else {
		// Adds the explicit resource name if one is set, otherwise the supplement name.
		resourceNamesOfRequestedResources.add(supplementConfiguration.getResourceNameOrName());
	    }
	}
    }

    /**
     * Linear scan of the collected events; there are few of them.
     */
    private boolean isEventToCall(int eventType) {
	for (int ev : supplementExtensionConfiguration.getIntEventsToCall()) {
	    if (eventType == ev) {
		return true;
	    }
	}
	return false;
    }

    /**
     * No structure information sub-elements are produced for this extension.
     */
    @Override
    protected void addSubElements(AnyNode structureInformationNode, Event eventType,
	    EventExtensionConfiguration structureNode) {
    }

    /**
     * Common stack extension configurations are ignored by this validator.
     */
    @Override
    public void setCommonStackExtensionConfigurations(
	    List<CommonStackExtensionConfiguration> commonStackExtensionConfigurations) {
    }

    /**
     * Declares that this extension may run in parallel with others.
     */
    @Override
    public boolean canRunParallel() {
	return true;
    }

    @Override
    public boolean executeInNewPass() {
	return false;
    }

    @Override
    public boolean executeNextExtensionInNewPass() {
	return false;
    }

    @Override
    protected void validateEventSubElements(Element extensionElement, Event event) {

    }

    @Override
    public List<String> getMomsParametersToUpdate(int eventType) {
	return null;
    }

    @Override
    public List<String> getCollectFileParametersToUpdate(int eventType) {
	return null;
    }

    @Override
    public List<String> getStackRunParametersToUpdate(int eventType) {
	return null;
    }

    /**
     * Final and empty, so the extension name cannot be set through this validator; the message
     * prefix comes from configure or validateConfiguration.
     */
    @Override
    public final void setName(String name) {
    }

    @Override
    public List<String> getKeyNamesOfRequestedUserData(int eventType) {
	return null;
    }

    @Override
    public List<String> getKeyNamesOfStoredUserData(int eventType) {
	return null;
    }

    @Override
    public List<String> getResourceNamesOfPersistentStoredResources(int eventType) {
	return null;
    }

    /**
     * Puts STACK_MCJ for every event type except 3, whether or not that event is handled, and
     * returns null for event 3.
     */
    @Override
    public List<String> getResourceNamesOfTransientPutResources(int eventType) {
	if (eventType != 3) {
	    return Arrays.asList(new String[]{"STACK_MCJ"});
	}
	return null;
    }
    
    /**
     * Empty; the group name used for the document position is stored in the configuration by
     * validateConfiguration instead.
     */
    @Override
    public void setGroupName(String groupName) {
    }

    /**
     * Delegates to the configuration, so it needs validateConfiguration to have run first.
     */
    @Override
    public Map<ResourceScope, Set<String>> getScopesOfResources() {
        return supplementExtensionConfiguration.getScopesOfResources();
    }
}
