package de.dorrevia.moms.configuration.validator.stack.file.attribute;

import de.dorrevia.moms.castor.CastorMappingFactory;
import de.dorrevia.moms.configuration.AnyNodeToElement;
import de.dorrevia.moms.configuration.ConfigurationException;
import de.dorrevia.moms.configuration.extension.api.stack.StackExtensionConfigurationValidator;
import de.dorrevia.moms.configuration.extension.stack.archive.model.BasicArchiveConfiguration;
import de.dorrevia.moms.configuration.extension.stack.file.attribute.model.AttributeFileConfiguration;
import de.dorrevia.moms.configuration.extension.stack.file.model.BasicFileConfiguration;
import de.dorrevia.moms.configuration.model.Configuration;
import de.dorrevia.moms.configuration.model.ExtensionConfiguration;
import de.dorrevia.moms.configuration.model.stack.CommonStackExtensionConfiguration;
import de.dorrevia.moms.configuration.model.stack.Stack;
import de.dorrevia.moms.configuration.validator.InvalidConfigurationInfo;
import de.dorrevia.moms.configuration.validator.Messages;
import de.dorrevia.moms.configuration.validator.NodeResolver;
import de.dorrevia.moms.configuration.validator.ParameterValidator;
import de.dorrevia.moms.configuration.validator.PrintingParameterValidator;
import de.dorrevia.moms.configuration.validator.stack.archive.BasicArchiveValidator;
import de.dorrevia.moms.configuration.validator.stack.file.BasicFileValidator;

import java.io.Serializable;
import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.xml.transform.URIResolver;

import org.exolab.castor.xml.Unmarshaller;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Validator for AttributeFileExtension (or AttributeFileConfiguration).
 */
public class AttributeFileExtensionValidator implements
		StackExtensionConfigurationValidator {

    /** Details string of the actual aspect to be shown to the user. */
    private String parentInfo;

	/** Configuration attributes with the same name */
    private static String ATTR_NAME_OF_CHARSET = "charset";
    /**
     * These names are passed to nodeResolver.resolveNode to point a message at the offending
     * attribute.
     */
    private static String ATTR_TYPE_OF_FILE = "typeOfFile";
	private static String ATTR_NAME_OF_DO_IF_FILE_EXIST = "doIfFileExists";
	private static String ATTR_NAME_OF_CREATION_MODE = "creationMode";

    /** Configuration attributes with changing names */
    private static String ATTR_NAME_OF_TYPE_SEP = "stringOrAscii";
    /**
     * Messages about typeOfAssign are resolved against stringOrAscii and those about assignChar
     * against separatorChar, so these names differ from the getter names.
     */
    private static String ATTR_NAME_OF_SEP_CHAR = "separatorChar";

    private static String ATTR_NAME_OF_LINEBREAK = "lineBreak";

    /**
     * Holds the last successfully unmarshalled configuration. The getters below read it, so they
     * depend on a prior validation.
     */
    private AttributeFileConfiguration attributeFileConfiguration;

    private NodeResolver nodeResolver;

    private Collection<InvalidConfigurationInfo> invalidConfigurationInfos;

    private ParameterValidator parameterValidator;

	/** Common part for all AttributeFileExtensions */
	private CommonStackExtensionConfiguration commonStackExtensionConfiguration;
    private BasicArchiveConfiguration basicArchiveConfiguration = null;

    // Define the list of requested M/OMS-parameters.
    private List<String> listOfRequestedMomsParameterNames = new ArrayList<String>();

    // Define the list of requested runtime-parameters.
    private List<String> listOfRequestedRuntimeParameterNamesForAttributes = new ArrayList<String>();
    /**
     * These lists, like the M/OMS and const lists, are handed to BasicFileValidator and
     * BasicArchiveValidator and never cleared in this class. Names from an earlier
     * validateConfiguration call on the same instance therefore remain.
     */
    private List<String> listOfRequestedRuntimeParameterNamesForFilename = new ArrayList<String>();
    private List<String> listOfRequestedRuntimeParameterNamesForHeader = new ArrayList<String>();;
    private List<String> listOfRequestedRuntimeParameterNamesForFooter = new ArrayList<String>();;

    // Define the List of stored-parameters.
    private List<String> listOfStoredParameterNamesInExtensionContext = Arrays.asList("RuntimeDate",
                                                                                      "ArchiveDate",
                                                                                      "RuntimeFilenameAttr",
                                                                                      "CurrentDocCollectionNr");

    // List of parameters which are defined in the 'aspectdefaults'.
    private List<String> listOfDefinedConstParameterNames = new ArrayList<String>();

    private Unmarshaller unmarshaller = null;


    public AttributeFileExtensionValidator() {
        super();
    }


    /**
	 * Configures the extension.<br>
	 * Validates the extension configuration while creating a new extension
	 * instance.
	 * 
	 * @param _element
	 *            extension configuration as a DOM-element
	 * @param _parameterValidator
	 *            the mandatory parameter validator
	 * @param _stack
	 *            the concerning stack
	 * @param _extensionClassName
	 *            name of the extension to be validated
	 * @param _commonStackExtensionConfiguration
	 *            the common server stack related extension configuration
	 * @throws ConfigurationException
	 *             in case of malformed XML in {@code _element}
	 */
	public void configure(Element _element,
                          ParameterValidator _parameterValidator,
                          Stack _stack,
                          String _extensionClassName,
                          CommonStackExtensionConfiguration _commonStackExtensionConfiguration) throws ConfigurationException {
		parentInfo = MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"), ExtensionConfiguration.getExtensionSimpleClassName(_extensionClassName), _stack.getName());
        // Set before validating because getCommonArchiveAspects reads this field. It replaces any
        // entry chosen earlier by setCommonStackExtensionConfigurations.
        commonStackExtensionConfiguration = _commonStackExtensionConfiguration;
        // no special template needed
		validateConfiguration(_element, new NodeResolver(), null, _parameterValidator, null, new ArrayList<InvalidConfigurationInfo>(), _stack, null);
		// check and throw an exception if we found errors
		if (InvalidConfigurationInfo.doInvalidConfigurationInfoContainError(invalidConfigurationInfos)) {
			// invalidConfigurationInfos now refers to the list created in the call above, because
			// validateConfiguration stores its argument in the field first.
			throw new ConfigurationException(MessageFormat.format(Messages.getString("AttributeFileExtensionValidator.throwConfigurationException"), parentInfo, InvalidConfigurationInfo.getErrors(invalidConfigurationInfos)));
		}
	}

    /**
     * Records every problem in _invalidConfigurationInfos instead of throwing. Missing or invalid
     * values are errors, and the ASCII character check also adds an INFO entry with the resolved
     * character.
     */
    public void validateConfiguration(Element _element,
                                      NodeResolver _nodeResolver,
                                      ExtensionConfiguration _extensionConfiguration,
                                      ParameterValidator _parameterValidator,
                                      PrintingParameterValidator printingParameterValidator,
                                      Collection<InvalidConfigurationInfo> _invalidConfigurationInfos,
                                      Stack _stack,
                                      Configuration configuration) {
        String value;

        // The helper methods read these fields rather than parameters, so they must be set before
        // anything else. configure relies on this to read back the list it passed in.
        invalidConfigurationInfos = _invalidConfigurationInfos;
        nodeResolver = _nodeResolver;
        parameterValidator = _parameterValidator;
        if (_extensionConfiguration != null) {
            parentInfo = MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"), _extensionConfiguration.getName(), _stack.getName());
        }

        // Checked before the element, so a duplicate common archive configuration stops validation
        // at once. The entry carries a null parent info, and the configuration object keeps its
        // previous value.
        if (multipleCommonExtensionConfigurationsFound) {
            invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                    null, InvalidConfigurationInfo.Severity.ERROR, MessageFormat.format(
                    Messages.getString("AspectValidator.multipleCommonStackExtensionConfigurationsFound"), "de.dorrevia.moms.server.stack.extension.extensions.archive.BasicArchiveExtension"),
                    nodeResolver.resolveNode(_extensionConfiguration, null)));
            return;
        }

        // _element is the XML-Node which gets validated
        if (_element == null) {
            invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                    parentInfo, InvalidConfigurationInfo.Severity.ERROR, MessageFormat.format(
                    Messages.getString("StackValidator.stackExtNoConfiguration"), getClass().getName()),
                    nodeResolver.resolveNode(_extensionConfiguration, null)));
            return;
        }

        try {
            // The current field value only supplies the type. On failure the field keeps what it
            // held before, which is null on a fresh instance.
            attributeFileConfiguration = getObjectFromDomElement(attributeFileConfiguration, _element, "AttributeFileConfiguration");
        } catch (Exception e) {
            invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                    parentInfo, InvalidConfigurationInfo.Severity.ERROR,
                    MessageFormat.format(Messages.getString("AttributeFileExtensionValidator.notPossibleToGetConfigObjectViaCastor"),	e.toString()),
                    nodeResolver.resolveElement(_element, "AttributeFileConfiguration")));
            return;
        }

        // One catch covers all checks below. The first unexpected exception records a single error
        // and skips the rest, while entries added before it stay in the list.
        try {
            /********************************************************************************************************************************
            *  Do the same validation as in the BasicFileExtensionValidator                                                                 *
            *********************************************************************************************************************************/
            // validate if the DO_IF_FILE_EXIST is set and valid
			value = attributeFileConfiguration.getDoIfFileExists();
			// Null and empty are treated alike for every required value below.
			if ((value == null) || (value.equals(""))) {
				invalidConfigurationInfos.add(new InvalidConfigurationInfo(
						parentInfo,
						InvalidConfigurationInfo.Severity.ERROR,
						MessageFormat.format(Messages
								.getString("BasicFileExtensionValidator.notSetDoIfFileExist"), ""), nodeResolver.resolveNode(attributeFileConfiguration, ATTR_NAME_OF_DO_IF_FILE_EXIST)));
			} else if (!BasicFileConfiguration.VALID_VALUES_FOR_DO_IF_FILE_EXIST.contains(value)) {
				invalidConfigurationInfos.add(new InvalidConfigurationInfo(
						parentInfo,
						InvalidConfigurationInfo.Severity.ERROR,
						MessageFormat
								.format(Messages
										.getString("BasicFileExtensionValidator.invalidDoIfFileExist"),
										value,
										BasicFileConfiguration.VALID_VALUES_FOR_DO_IF_FILE_EXIST), nodeResolver.resolveNode(attributeFileConfiguration, ATTR_NAME_OF_DO_IF_FILE_EXIST)));
			}

			// validate if the 'typeOfFile' is set
			value = attributeFileConfiguration.getTypeOfFile();
			if ((value == null) || (value.equals(""))) {
				invalidConfigurationInfos.add(new InvalidConfigurationInfo(
						parentInfo,
						InvalidConfigurationInfo.Severity.ERROR,
						MessageFormat.format(Messages
								.getString("BasicFileExtensionValidator.notSetTypeOfFile"), ""), nodeResolver.resolveNode(attributeFileConfiguration, ATTR_TYPE_OF_FILE)));
			}

            /********************************************************************************************************************************
             * Do custom validation for AttributeFileExtension                                                                              *
             *********************************************************************************************************************************/

            // validate the 'typeOfAssign'
            value = attributeFileConfiguration.getTypeOfAssign();
            boolean typeOfAssignIsValid = false;
            if ((value == null) || (value.equals(""))) {
                invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                        parentInfo,
                        InvalidConfigurationInfo.Severity.ERROR,
                        MessageFormat.format(Messages
                                .getString("AttributeFileExtensionValidator.notSetTypeOfAssignChar"), ""), nodeResolver.resolveNode(attributeFileConfiguration, ATTR_NAME_OF_TYPE_SEP)));
            } else if (!AttributeFileConfiguration.VALID_VALUES_TYPE_SEP_CHAR.contains(value)) {
                invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                        parentInfo,
                        InvalidConfigurationInfo.Severity.ERROR,
                        MessageFormat
                                .format(Messages
                                                .getString("AttributeFileExtensionValidator.invalidTypeOfAssignChar"),
                                        value,
                                        AttributeFileConfiguration.VALID_VALUES_TYPE_SEP_CHAR),
                        nodeResolver.resolveNode(attributeFileConfiguration, ATTR_NAME_OF_TYPE_SEP)));
            } else {
                // Set only when the type is present and in the allowed list, so the ASCII
                // conversion below never runs on an unchecked type.
                typeOfAssignIsValid = true;
            }

            // Validate the 'assignChar'
            value = attributeFileConfiguration.getAssignChar();
            if ((value == null) || (value.equals(""))) {
                invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                        parentInfo,
                        InvalidConfigurationInfo.Severity.ERROR,
                        MessageFormat.format(Messages
                                .getString("AttributeFileExtensionValidator.notSetAssignChar"), ""), nodeResolver.resolveNode(attributeFileConfiguration, ATTR_NAME_OF_SEP_CHAR)));
            } else {
                // if typeOfAssignChar is valid and set to 'ascii', validate the set value
                if ( (typeOfAssignIsValid) &&
                     (attributeFileConfiguration.getTypeOfAssign().equalsIgnoreCase(AttributeFileConfiguration.TYPE_SEP_CHAR_ASCII))) {
                    // Only the ASCII type is converted; for any other valid type the character is
                    // accepted as soon as it is non-empty. The allowed-list check above is
                    // case-sensitive, while the ASCII comparison ignores case.
                    try {
                        int asciiCode = Integer.parseInt(value);
                        if (asciiCode < Character.MIN_VALUE || asciiCode > Character.MAX_VALUE) {
                            throw new IllegalArgumentException(value);
                        }
                        String result = new String(new char[] { (char) asciiCode });
                        // log to the user
                        invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                                parentInfo,
                                InvalidConfigurationInfo.Severity.INFO,
                                MessageFormat.format(Messages
                                        .getString("AttributeFileExtensionValidator.infoCharOfGivenAsciiCode"), value, result), nodeResolver.resolveNode(attributeFileConfiguration, ATTR_NAME_OF_SEP_CHAR)));
                    } catch (Exception e) {
                        invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                                parentInfo,
                                InvalidConfigurationInfo.Severity.ERROR,
                                MessageFormat
                                        .format(Messages
                                                .getString("AttributeFileExtensionValidator.notPossibleToGetCharOfGivenAsciiCode"),
                                                value),
                                nodeResolver.resolveNode(attributeFileConfiguration, ATTR_NAME_OF_SEP_CHAR)));
                    }
                }
            }

            /********************************************************************************************************************************
             * Do the same validation as in the BasicFileExtensionValidator (2)                                                             *
            *********************************************************************************************************************************/

            // validate the 'charSet'
            value = attributeFileConfiguration.getCharset();
            // Charset.isSupported throws IllegalCharsetNameException for a syntactically illegal
            // name, such as one containing a space. Such a name is reported as an unsupported
            // charset, and the checks after this one still run.
            if ((value == null) || (value.equals(""))) {
                invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                        parentInfo,
                        InvalidConfigurationInfo.Severity.ERROR,
                        MessageFormat.format(Messages
                                .getString("BasicFileExtensionValidator.notSetCharset"), ""), nodeResolver.resolveNode(attributeFileConfiguration, ATTR_NAME_OF_CHARSET)));
            } else if (!BasicArchiveValidator.isSupportedCharset(value)) {
                // concatenate all charsets to one string
                String validCharsets = concatenateArrayToOneString(Charset.availableCharsets().keySet().toArray(new String[Charset.availableCharsets().size()]), ", ", false);
                // Charset.availableCharsets() returns a sorted map, so the message lists the
                // supported names in that order, joined with ", " and without quotes.
                invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                        parentInfo,
                        InvalidConfigurationInfo.Severity.ERROR,
                        MessageFormat.format(Messages
                                        .getString("BasicFileExtensionValidator.invalidCharset"), value, validCharsets),
                        nodeResolver.resolveNode(attributeFileConfiguration, ATTR_NAME_OF_CHARSET)));
            }

            // validate the 'creationMode'
            value = attributeFileConfiguration.getCreationMode();
            if ((value == null) || (value.equals(""))) {
                invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                        parentInfo,
                        InvalidConfigurationInfo.Severity.ERROR,
                        MessageFormat.format(Messages
                                .getString("BasicFileExtensionValidator.notSetCreationMode"), ""), nodeResolver.resolveNode(attributeFileConfiguration, ATTR_NAME_OF_CREATION_MODE)));
            } else {
                // we add the other available creation modes as well
                List<String> basicAndAdditionCreationModes = new ArrayList<String>();
                    // The creation mode must be in the union of the basic modes and the ones only
                    // this extension adds. The check is case-sensitive, while
                    // getParameterNamesOfRequestedParameters compares modes ignoring case.
                    basicAndAdditionCreationModes.addAll(BasicFileConfiguration.VALID_VALUES_CREATION_MODES);
                    basicAndAdditionCreationModes.addAll(AttributeFileConfiguration.ADD_VALID_VALUES_CREATION_MODES);
                if (!basicAndAdditionCreationModes.contains(value)) {
                    invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                            parentInfo,
                            InvalidConfigurationInfo.Severity.ERROR,
                            MessageFormat.format(Messages
                                            .getString("BasicFileExtensionValidator.invalidCreationMode"),
                                    value,
                                    basicAndAdditionCreationModes),
                            nodeResolver.resolveNode(attributeFileConfiguration, ATTR_NAME_OF_CREATION_MODE)));
                }
            }

            // validate the 'lineBreak'
            value = attributeFileConfiguration.getLineBreak();
            if ((value == null) || (value.equals(""))) {
                invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                        parentInfo,
                        InvalidConfigurationInfo.Severity.ERROR,
                        MessageFormat
                                .format(Messages
                                        .getString("BasicFileExtensionValidator.notSetLineBreak"),
                                "")
                        , nodeResolver.resolveNode(attributeFileConfiguration, ATTR_NAME_OF_LINEBREAK)));
            } else if (!BasicFileConfiguration.VALID_CRLF_ARRAY.contains(value)) {
                invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                        parentInfo,
                        InvalidConfigurationInfo.Severity.ERROR,
                        MessageFormat
                                .format(Messages
                                                .getString("BasicFileExtensionValidator.invalidLineBreak"),
                                        value,
                                        BasicFileConfiguration.VALID_CRLF_ARRAY),
                        nodeResolver.resolveNode(attributeFileConfiguration, ATTR_NAME_OF_LINEBREAK)));
            }

            /********************************************************************************************************************************
             * Get the AttributeAspects and validate them                                                                                   *
             *********************************************************************************************************************************/
            // Get the common part
            boolean commonArchiveAspectsExist = getCommonArchiveAspects(_extensionConfiguration);
            // basicArchiveConfiguration is loaded by the call above and used for the aspects, so
            // they are checked only when the common part was read. The file name and framing
            // checks run either way, and framing then receives a basicArchiveConfiguration that is
            // still null on a fresh instance.
            if (commonArchiveAspectsExist) {
                // validate the AttributeAspects
                validateAttributeAspects(_element);
            }

            validateFileNameConfiguration(_element);

            validateFramingConfiguration(_element);
        } catch (Exception e) {
            invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                    parentInfo, InvalidConfigurationInfo.Severity.ERROR,
                    MessageFormat.format(Messages
                                    .getString("BasicFileExtensionValidator.notPossibleToExecuteTheValidation"),
                            e.toString()), nodeResolver.resolveNode(attributeFileConfiguration, "AttributeFileConfiguration")));
        }
    }

    /**
     * Validates the attribute aspects against the common archive configuration, so it may run only
     * after getCommonArchiveAspects has succeeded. The attributes runtime list passed on here is
     * the one getParameterNamesOfRequestedParameters later returns per event.
     */
    private void validateAttributeAspects(Element _element) {
        // getAttributeFileContentRoot() is dereferenced without a check. If it is null, the
        // NullPointerException is recorded by the catch in validateConfiguration. A missing aspect
        // root is only a warning.
        if (attributeFileConfiguration.getAttributeFileContentRoot().getFileAspectRoot() == null) {
            invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.WARNING,
                    Messages.getString("AttributeFileExtensionValidator.warningNoAttributeAspectsDefined"),
                    nodeResolver.resolveNode(attributeFileConfiguration, null)));
        } else {
            // Validate all aspects from a given list.
            BasicFileValidator.validateAllFileAspects(basicArchiveConfiguration,
                    _element,
                    invalidConfigurationInfos,
                    nodeResolver,
                    parentInfo,
                    parameterValidator,
                    BasicFileConfiguration.MAP_OF_DATATYPE_LIST,
                    attributeFileConfiguration
                            .getAttributeFileContentRoot().getFileAspectRoot()
                            .getListOfFileBasicAspects(),
                    attributeFileConfiguration
                            .getAttributeFileContentRoot().getFileAspectRoot()
                            .getListOfFileBasicAspectsDefault(),
                    listOfRequestedMomsParameterNames,
                    listOfRequestedRuntimeParameterNamesForAttributes,
                    listOfDefinedConstParameterNames,
                    attributeFileConfiguration);
        }
    }


    /**
     * Get the common archive aspects from the common part of the
     * stack-extension.
     *
     * @param _extensionConfiguration
     *          the Extension configuration from the stackxml.
     * @return
     *          true, if the common part exists and could be read, in all
     *          other cases false.
     */
    private boolean getCommonArchiveAspects(ExtensionConfiguration _extensionConfiguration) {
        boolean commonPartExist = false;
        try {
            Element commonStackExtensionConfigurationElement = getCommonStackExtensionConfiguration();
            // A missing common configuration is an error, not a warning, and makes the caller skip
            // the attribute aspects.
            if (commonStackExtensionConfigurationElement == null) {
                invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
                        InvalidConfigurationInfo.Severity.ERROR, MessageFormat.format(
                        Messages.getString("AspectValidator.errorNoCommonAspectsDefined"), ""), nodeResolver.resolveNode(_extensionConfiguration, null)));
                commonPartExist = false;
            } else {
                basicArchiveConfiguration = getObjectFromDomElement(
                        basicArchiveConfiguration,
                        commonStackExtensionConfigurationElement,
                        "BasicArchiveConfiguration");
                commonPartExist = true;
            }
        } catch (ConfigurationException e) {
            e.printStackTrace();
            // A ConfigurationException without a message is reported by its simple class name.
            invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR,
                    MessageFormat.format(
                            Messages.getString("AttributeFileExtensionValidator.throwConfigurationException"),
                            parentInfo,
                            (e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage())),
                    nodeResolver.resolveNode(_extensionConfiguration, null)));
        }
        return commonPartExist;
    }

	/**
	 * Returns null when no common configuration was set by configure or
	 * setCommonStackExtensionConfigurations. Conversion failures come back as
	 * ConfigurationException.
	 */
	private Element getCommonStackExtensionConfiguration()
			throws ConfigurationException {
        if (commonStackExtensionConfiguration == null) {
            return null;
        }

        return AnyNodeToElement
                .getElement(commonStackExtensionConfiguration
                        .getExtensionConfiguration());
	}

    private void validateFramingConfiguration(Element _element) {
        // The part with FramingRoot is optional
        if (attributeFileConfiguration.getAttributeFileContentRoot().getFramingRoot() != null) {
            BasicFileValidator.validateFramingConfiguration(
                    basicArchiveConfiguration,
                    _element,
                    invalidConfigurationInfos,
                    nodeResolver,
                    parentInfo,
                    parameterValidator,
                    BasicFileConfiguration.MAP_OF_DATATYPE_LIST,
                    attributeFileConfiguration.getAttributeFileContentRoot().getFramingRoot(),
                    listOfRequestedMomsParameterNames,
                    listOfRequestedRuntimeParameterNamesForHeader,
                    listOfRequestedRuntimeParameterNamesForFooter,
                    listOfDefinedConstParameterNames);
        }
    }


    /**
     * A FileName with at least one part, default or not, is enough. Parts are checked against the
     * archive datatype map, while aspects and framing use the file datatype map.
     */
    private void validateFileNameConfiguration(Element _element) {
        if (attributeFileConfiguration.getFileName() == null) {
            invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
                    InvalidConfigurationInfo.Severity.ERROR,
                    Messages.getString("BasicFileExtensionValidator.FileName.errorNoFileNameDefined"),
                    nodeResolver.resolveNode(attributeFileConfiguration, null)));
        } else if ( (attributeFileConfiguration.getFileName().getPartOfFileName().size() <= 0) &&
                (attributeFileConfiguration.getFileName().getPartOfFileNameDefault().size() <= 0) ) {
            invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
                    InvalidConfigurationInfo.Severity.ERROR,
                    Messages.getString("BasicFileExtensionValidator.FileName.errorNoFileNameDefined"),
                    nodeResolver.resolveNode(attributeFileConfiguration, null)));
        } else {
            // Validate all filename parts
            BasicArchiveValidator.validateAllFileNameParts(
                    _element,
                    invalidConfigurationInfos,
                    nodeResolver,
                    parentInfo,
                    parameterValidator,
                    BasicArchiveConfiguration.MAP_OF_DATATYPE_LIST,
                    attributeFileConfiguration.getFileName().getPartOfFileName(),
                    attributeFileConfiguration.getFileName().getPartOfFileNameDefault(),
                    listOfRequestedMomsParameterNames,
                    listOfRequestedRuntimeParameterNamesForFilename,
                    listOfDefinedConstParameterNames);
        }
    }


    public Serializable getConfigurationObject() {
        return attributeFileConfiguration;
    }

    public List<String> getDocumentParametersToSelect() {
        // Null stands for no requested parameter. Otherwise the internal list itself is returned,
        // so changes made by the caller affect this validator.
        if (listOfRequestedMomsParameterNames.size() == 0) {
            // return null, if there is no requested parameter
            return null;
        } else {
            return listOfRequestedMomsParameterNames;
        }
    }

    public List<String> getKeyNamesOfRequestedUserData(int _eventType) {
        // We do not need some logic. The list always returns the names for all sets of parameters. There exist no list
        // which can behave differently on different events.
        return null;
    }

    public List<String> getKeyNamesOfStoredUserData(int _eventType) {
        // We do not need some logic. The list always returns the names for all sets of parameters. There exist no list
        // which can behave differently on different events.
        return null;
    }

    /**
     * Return the runtime parameter names which are requested by this extension.
     *
     * Here we implement the logic that extensions can have different events to
     * be called. For each event, the different parameter names should be found.
     *
     * @param _eventType
     *            type of event this extension is called.
     *
     * @return names of the parameters which will be requested from the
     *         extension, or null, if the creation mode is not set.
     */
    public List<String> getParameterNamesOfRequestedParameters(int _eventType) {
        // If the creation mode is not set, it is not possible to return any parameter names.
        if (attributeFileConfiguration.getCreationMode() == null) {
            return null;
        }

        // The check above needs a configuration object; before one has been unmarshalled it throws
        // NullPointerException. An unknown mode or an unlisted event yields an empty list, never
        // null. A name requested by several parts appears once per part.
        List<String> runtimeParameterNames = new ArrayList<String>();

        // Depending on the creation mode and the event type, the correct set of parameter names is returned.
        if (attributeFileConfiguration.getCreationMode().equalsIgnoreCase(BasicFileConfiguration.CREATION_MODE_EACH_DOC_COLLECTION)) {
            // The collection mode splits the parts across events 2 and 5, while the two other
            // modes request all four lists on a single event.
            if (_eventType == 2) {
                runtimeParameterNames.addAll(listOfRequestedRuntimeParameterNamesForAttributes);
                runtimeParameterNames.addAll(listOfRequestedRuntimeParameterNamesForHeader);
            } else if (_eventType == 5) {
                runtimeParameterNames.addAll(listOfRequestedRuntimeParameterNamesForFilename);
                runtimeParameterNames.addAll(listOfRequestedRuntimeParameterNamesForFooter);
            }
        } else if (attributeFileConfiguration.getCreationMode().equalsIgnoreCase(BasicFileConfiguration.CREATION_MODE_EACH_DOC)) {
            if (_eventType == 2) {
                runtimeParameterNames.addAll(listOfRequestedRuntimeParameterNamesForFilename);
                runtimeParameterNames.addAll(listOfRequestedRuntimeParameterNamesForAttributes);
                runtimeParameterNames.addAll(listOfRequestedRuntimeParameterNamesForFooter);
                runtimeParameterNames.addAll(listOfRequestedRuntimeParameterNamesForHeader);
            }
        } else if (attributeFileConfiguration.getCreationMode().equalsIgnoreCase(AttributeFileConfiguration.CREATION_MODE_END_OF_EACH_DOC_COLLECTION)) {
            if (_eventType == 5) {
                runtimeParameterNames.addAll(listOfRequestedRuntimeParameterNamesForFilename);
                runtimeParameterNames.addAll(listOfRequestedRuntimeParameterNamesForAttributes);
                runtimeParameterNames.addAll(listOfRequestedRuntimeParameterNamesForFooter);
                runtimeParameterNames.addAll(listOfRequestedRuntimeParameterNamesForHeader);
            }
        }
        return runtimeParameterNames;
    }

    public List<String> getParametersNamesOfStoredParameters(int _eventType) {
        // The same list is returned for every event. Arrays.asList gives a fixed-size list, so
        // adding to it throws UnsupportedOperationException.
        return listOfStoredParameterNamesInExtensionContext;
    }

    public List<String> getResourceNamesOfRequestedResources(int _eventType) {
        // We do not need some logic. The list always returns the names for all resources.
        return null;
    }

    public List<String> getResourceNamesOfTransientPutResources(int _eventType) {
        // We do not need some logic. The list always returns the names for all resources.
        return null;
    }

    public List<String> getResourceNamesOfPersistentStoredResources(int _eventType) {
        // We do not need some logic. The list always returns the names for all resources.
        return null;
    }

    /**
     * Delegates with the configured creation mode, so it needs a configuration object from an
     * earlier validation. The same holds for getEventsToCall.
     */
    public boolean canRunParallel() {
        // Return if parallel runs are permitted or not, depending on the creation mode
        return attributeFileConfiguration.getCanRunParallel(attributeFileConfiguration.getCreationMode());
    }

    public boolean executeInNewPass() {
        return attributeFileConfiguration.getExecuteInNewPass();
    }

    /**
     * Defines if the execution of the next extension should be called in a new pass
     * @return true for call in a new pass, false otherwise
     */
    public boolean executeNextExtensionInNewPass(){
        return attributeFileConfiguration.getExecuteNextExtensionInNewPass();
    }

    public int[] getEventsToCall() {
        // Return an array with the events which are relevant for this extension. The creation mode from the user
        // configuration is taken into account
        return attributeFileConfiguration.getEventsToCall(attributeFileConfiguration.getCreationMode());
    }


    public List<String> getGroupChangeCausingSortParameterNames() {
        return null;
    }

    /**
     * Set by setCommonStackExtensionConfigurations and checked first in validateConfiguration.
     */
    private boolean multipleCommonExtensionConfigurationsFound = false;

    public void setCommonStackExtensionConfigurations(List<CommonStackExtensionConfiguration> commonStackExtensionConfigurations) {
        for (CommonStackExtensionConfiguration commonStackExtensionConfiguration: commonStackExtensionConfigurations) {
            // Only the BasicArchiveExtension entry counts, and the first match is kept. Any
            // further match sets the flag, as does a match after configure has already set the
            // field. The flag is never cleared and makes validateConfiguration fail at once. A
            // null list or null class name throws NullPointerException.
            if (commonStackExtensionConfiguration.getClassName()
                    .equals("de.dorrevia.moms.server.stack.extension.extensions.archive.BasicArchiveExtension")) {
                if (this.commonStackExtensionConfiguration != null) {
                    multipleCommonExtensionConfigurationsFound = true;
                } else {
                    this.commonStackExtensionConfiguration = commonStackExtensionConfiguration;
                }
            }
        }
    }

    public void setURIResolver(URIResolver resolver) {

    }

    public final void setName(String name) {

    }

    public void setGroupName(String name) {

    }

    public List<String> getGroupNames() {
        return null;
    }

    public Collection<String> getGroupNamesForGroupStartEvents() {
        return null;
    }

    public Collection<String> getGroupNamesForGroupEndEvents() {
        return null;
    }

    public List<String> getMomsParametersToUpdate(int eventType) {
        return null;
    }

    public List<String> getCollectFileParametersToUpdate(int eventType) {
        return null;
    }

    public List<String> getStackRunParametersToUpdate(int eventType) {
        return null;
    }

    /**
     * Gets the configuration object from a DOM element via Castor.
     * 
     * @param _requestedObject
     *            an object of the expected type
     * @param _element
     *            DOM element
     * @param _tagNameOfElement
     *            TagNameOfThe OBject to search from {@code _element}
     * @return the unmarshalled object, never null
     * 
     * @throws ConfigurationException
     *             if the {@code _element} contains anything else than exactly
     *             one the searched tag
     */
    private final <T> T getObjectFromDomElement(T _requestedObject,
                                                Element _element,
                                                String _tagNameOfElement) throws ConfigurationException {

        // _requestedObject is never read; it only fixes T. The cast of the unmarshal result is
        // unchecked, so a result of the wrong type only fails where the caller assigns it, and
        // validateConfiguration's catch then reports it.
        T _localObjectFromDomElement = null;
        String logMsg = null;
        boolean logToConsole = false;

        // getElementsByTagName matches descendants at any depth, not only direct children. A
        // nested element with the same tag name therefore also counts toward the exactly-one rule
        // and can trigger the too-many error.
        NodeList nodeList = _element.getElementsByTagName(_tagNameOfElement);

        int lengthOfNodeList = nodeList.getLength();

        // Zero matches and several matches are rejected separately, so the message can give the
        // count.
        if (lengthOfNodeList != 1) {

            if (lengthOfNodeList == 0) {
                logMsg = "Element [" + _element.toString()
                        + "] does contain zero child element " + _tagNameOfElement
                        + ".";
                if (logToConsole) {
                    System.err.println(logMsg);
                }
                throw new ConfigurationException(logMsg);
            }

            // it must be more than one
            logMsg = "Element [" + _element.toString()
                    + "] does contain too much ('" + lengthOfNodeList
                    + "') child elements, but it should contain only one "
                    + "child-element.";
            if (logToConsole) {
                System.err.println(logMsg);
            }
            throw new ConfigurationException(logMsg);
        }

        // From here on _element is the matched node, so the messages below name it rather than the
        // container.
        _element = (Element) nodeList.item(0);
        try {
            Unmarshaller unmarshaller = getUnmarshaller(_element, logToConsole);

            _localObjectFromDomElement = (T)unmarshaller.unmarshal(_element);
            if (_localObjectFromDomElement == null) {
                logMsg = "No" + _tagNameOfElement + " present in DOM Element ["
                        + _element.toString() + "].";
                if (logToConsole) {
                    System.err.println(logMsg);
                }
                throw new ConfigurationException(logMsg);
            }
        } catch (Exception e) {
            // This catch also wraps the ConfigurationException thrown for a null unmarshal result.
            // That case reaches the caller with the "Error getting" prefix and the first exception
            // as cause.
            logMsg = "Error getting " + _tagNameOfElement
                    + " from DOM element [" + _element.toString() + "]. Error: "
                    + e.toString();
            if (logToConsole) {
                System.err.println(logMsg);
            }
            throw new ConfigurationException(logMsg, e);
        }
        return _localObjectFromDomElement;
    }

    /**
     * Gets unmarshaller.
     * 
     * @param _element
     *            DOM element
     * @param _logToConsole
     *            if true print the exceptions to the console
     * @return an {@link Unmarshaller}, never null
     * @throws ConfigurationException
     *             if it is not possible to create an {@link Unmarshaller}
     */
    private Unmarshaller getUnmarshaller(Element _element,
                                         boolean _logToConsole)
            throws ConfigurationException {
        String logMsg = null;
        Unmarshaller localUnmarshaller = null;
        // The unmarshaller is built once and kept in the field. If creation fails, the field stays
        // null and the next call tries again. The ignore settings let Castor skip elements and
        // attributes its mapping does not know instead of failing.
        if (unmarshaller == null) {
            try {
                localUnmarshaller = CastorMappingFactory
                        .getConfigurationUnmarshaller();
                localUnmarshaller.setIgnoreExtraElements(true);
                localUnmarshaller.setIgnoreExtraAttributes(true);
                unmarshaller = localUnmarshaller;
            } catch (Exception e) {
                logMsg = "Error it was not possible to create a Unmarshaller."
                        + " Error: " + e.toString();
                if (_logToConsole) {
                    System.err.println(logMsg);
                }
                throw new ConfigurationException(logMsg, e);
            }
        }
        return unmarshaller;
    }

    /**
     * Return an one string with all string values from the array,
     * concatenated to the results-string, separated with a given string.<br>
     * If _surroundValuesWithSingleQuote is true, every value is surrounded
     * with a '(single quote).
     *
     * @param _stringArray
     *            The String-Array which is concatenated to one String.
     * @param _separator
     *            This string is written between the each concatenated value from the array, as separation.
     * @param _surroundValuesWithSingleQuote
     *            if the values should get surrounded with a single quote.
     * @return
     *          the concatenates string, separated with the separator.
     */
    private String concatenateArrayToOneString(String[] _stringArray, String _separator, boolean _surroundValuesWithSingleQuote) {
        StringBuffer stringBuffer = new StringBuffer();
        for (int i = 0; i < _stringArray.length; i++) {
            if (_surroundValuesWithSingleQuote) {
                String singleQuote = "'";
                stringBuffer.append(singleQuote + _stringArray[i] + singleQuote);
            } else {
                stringBuffer.append(_stringArray[i]);
            }
            // The separator goes only between values. {"UTF-8", "US-ASCII"} with ", " gives
            // "UTF-8, US-ASCII", or "'UTF-8', 'US-ASCII'" when quoting. An empty array gives an
            // empty string.
            if ((i + 1) != _stringArray.length) {
                stringBuffer.append(_separator);
            }
        }

        return stringBuffer.toString();
    }


    private void printLists() {
        // list the M/OMS-Parameter
        System.out.println("M/OMS-Parameter: ");
        System.out.println("================");
        for (int i = 0; i < listOfRequestedMomsParameterNames.size(); i++) {
            System.out.println("Nr." + (i+1) + ": " + listOfRequestedMomsParameterNames.get(i));
        }

        // list the Runtime parameter
        System.out.println("");
        System.out.println("Runtime-Parameter: ");
        System.out.println("==================");
        for (int i = 0; i < listOfRequestedRuntimeParameterNamesForAttributes.size(); i++) {
            System.out.println("Nr." + (i+1) + ": " + listOfRequestedRuntimeParameterNamesForAttributes.get(i));
        }

        // list the Const parameter
        System.out.println("");
        System.out.println("Const-Parameter: ");
        System.out.println("================");
        for (int i = 0; i < listOfDefinedConstParameterNames.size(); i++) {
            System.out.println("Nr." + (i+1) + ": " + listOfDefinedConstParameterNames.get(i));
        }
    }
}
