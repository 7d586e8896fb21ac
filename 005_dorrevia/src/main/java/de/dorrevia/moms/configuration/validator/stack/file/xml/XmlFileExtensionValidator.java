/*
 * Checks the configuration of an XML-file stack extension and collects each finding as an
 * InvalidConfigurationInfo instead of throwing on the first one. validateConfiguration turns the
 * DOM element into an XmlFileConfiguration through a cached Castor unmarshaller. It then checks
 * charset, file-exists handling, creation mode and line break, then the namespace section, then
 * the root and its element tree recursively, and last the file name parts. The namespace pass must
 * run before the element pass, because the root and element checks read the namespace map and
 * default-namespace flag it leaves in fields. While walking element values and attributes the
 * validator records the MOMS, runtime and constant parameter names they use, and the getters later
 * report these names and the unmarshalled settings to the caller.
 */
package de.dorrevia.moms.configuration.validator.stack.file.xml;

import de.dorrevia.moms.castor.CastorMappingFactory;
import de.dorrevia.moms.configuration.ConfigurationException;
import de.dorrevia.moms.configuration.extension.api.stack.StackExtensionConfigurationValidator;
import de.dorrevia.moms.configuration.extension.stack.archive.model.BasicArchiveConfiguration;
import de.dorrevia.moms.configuration.extension.stack.archive.model.PartOfFileName;
import de.dorrevia.moms.configuration.extension.stack.file.model.BasicFileConfiguration;
import de.dorrevia.moms.configuration.extension.stack.file.xml.model.XmlFileConfiguration;
import de.dorrevia.moms.configuration.extension.stack.file.xml.model.XmlFileElement;
import de.dorrevia.moms.configuration.extension.stack.file.xml.model.XmlFileNameSpace;
import de.dorrevia.moms.configuration.model.Configuration;
import de.dorrevia.moms.configuration.model.ExtensionConfiguration;
import de.dorrevia.moms.configuration.model.Parameter;
import de.dorrevia.moms.configuration.model.stack.CommonStackExtensionConfiguration;
import de.dorrevia.moms.configuration.model.stack.Stack;
import de.dorrevia.moms.configuration.validator.InvalidConfigurationInfo;
import de.dorrevia.moms.configuration.validator.Messages;
import de.dorrevia.moms.configuration.validator.NodeResolver;
import de.dorrevia.moms.configuration.validator.ParameterValidator;
import de.dorrevia.moms.configuration.validator.PrintingParameterValidator;
import de.dorrevia.moms.configuration.validator.stack.archive.BasicArchiveValidator;

import java.io.Serializable;
import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.transform.URIResolver;

import org.dom4j.Namespace;
import org.exolab.castor.xml.Unmarshaller;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Validates the configuration for the XML file stack extension.
 */
public class XmlFileExtensionValidator implements StackExtensionConfigurationValidator {

    /**
     * Attribute names as they appear in the configuration markup. Each is handed to
     * nodeResolver.resolveNode together with the model object that owns it, so that a finding can
     * point at the exact attribute it concerns rather than only at the element. The same constant
     * is reused for a missing value and for an invalid value of that attribute, so both kinds of
     * finding resolve to the same place.
     */
    private static String ATTR_NAME_OF_CHARSET = "charset";

    private static String ATTR_NAME_OF_NAMESPACE_PREFIX = "prefix";

    private static String ATTR_NAME_OF_NAMESPACE_URI = "namespace";

    private static String ATTR_NAME_OF_NAMESPACE_DEFAULT = "default-namespace";

    private static String ATTR_NAME_OF_ROOT = "root-name";

    private static String ATTR_NAME_OF_NAMESPACE_ROOT = "root-namespace";

    private static String ATTR_NAME_OF_ELEMENT_NAMESPACE = "element-namespace";

    private static String ATTR_NAME_OF_ELEMENT_NAME = "element-name";

    private static String ATTR_NAME_OF_ELEMENT_OCCURRENCE = "element-occurrence";

    private static String ATTR_NAME_OF_PARAMETER = "parameter-name";

    private static String ATTR_FORMAT_VALUE = "format-value";

    private static String ATTR_DATA_TYPE = "data-type";

    private static String ATTR_LOCALE_INPUT = "locale-input";

    private static String ATTR_DATA_FORMAT_INPUT = "data-format-input";

    private static String ATTR_LOCALE_OUTPUT = "locale-output";

    private static String ATTR_DATA_FORMAT_OUTPUT = "data-format-output";

    private static String ATTR_USE_DEFAULT = "use-default";

    private static String ATTR_DEFAULT_VALUE = "default-value";

    private static String ATTR_TYPE_OF_PARAMETER = "parameter-type";

    private static String ATTR_NAME_OF_DO_IF_FILE_EXIST = "doIfFileExists";

    private static String ATTR_NAME_OF_CREATION_MODE = "creationMode";

    private static String ATTR_NAME_OF_LINEBREAK = "lineBreak";

    /**
     * String with information for the original configuration which is validated
     * (startup application).
     */
    private String parentInfo;

    /**
     * The XML Configuration Element.
     */
    private XmlFileConfiguration xmlFileConfiguration;

    /**
     * For calculating the xpath.
     */
    private NodeResolver nodeResolver;

    /**
     * List of invalidConfigurationInfos for adding validation errors.
     */
    private Collection<InvalidConfigurationInfo> invalidConfigurationInfos;

    /**
     * Used to look up the configured MOMS parameters.
     */
    private ParameterValidator parameterValidator;

    /*
     * Names of the requested MOMS and runtime parameters and of the defined
     * constant parameters.
     */
    private List<String> listOfRequestedMomsParameterNames = new ArrayList<String>();

    /**
     * Runtime parameter names found in element values and attributes, including names given as
     * runtime default values. A contains check before each add keeps every name at most once.
     * getParameterNamesOfRequestedParameters hands these names out for event type 2 in every
     * creation mode. Entries are only ever added, never removed.
     */
    private List<String> listOfRequestedRuntimeParameterNamesForAttributes = new ArrayList<String>();

    /**
     * Runtime parameter names for the file name. Within this class the list is only handed to
     * BasicArchiveValidator.validateAllFileNameParts and read by
     * getParameterNamesOfRequestedParameters. That method reports it for event type 5 in
     * each-doc-collection mode and for event type 2 in any other mode.
     */
    private List<String> listOfRequestedRuntimeParameterNamesForFilename = new ArrayList<String>();

    /**
     * Fixed names that getParametersNamesOfStoredParameters returns for every event type.
     * Arrays.asList gives a fixed-size list backed by the array, so a caller that tries to add or
     * remove entries gets UnsupportedOperationException, while replacing an element with set would
     * change what every later caller sees.
     */
    private List<String> listOfStoredParameterNamesInExtensionContext = Arrays.asList(new String[] {
            "RuntimeDate",
            "ArchiveDate",
            "RuntimeFilenameXml",
            "CurrentDocCollectionNr" });

    /**
     * Constant parameter names, collected from the parameter name of constant-typed values and
     * attributes and from default values whose default type is constant. Duplicates are skipped by
     * a contains check. The same list is also passed to the file name validation, so names from
     * the element tree and from the file name end up in one collection.
     */
    private List<String> listOfDefinedConstParameterNames = new ArrayList<String>();

    /**
     * Declared namespaces keyed by prefix, plus the default namespace under
     * XmlFileConfiguration.KEY_OF_DEFAULT_NAMESPACE. The root and element checks only use
     * containsKey and size on it, so a root or element namespace must name a declared prefix
     * rather than a URI. validateAllNamespaces replaces the whole map, and only when the
     * configuration has a namespace section.
     */
    private Map<String, Namespace> mapOfNamespaces = new HashMap<String, Namespace>();

    /**
     * True when validateAllNamespaces found a non-empty default namespace. check4RecursivCall
     * reads it: an element without a namespace is reported when the map holds declared prefixes
     * but no default namespace exists. On a new instance, and when no namespace section exists, it
     * stays false.
     */
    private boolean existDefaultNamespace;

    /**
     * Created on first use by getUnmarshaller and reused for every later unmarshalling on this
     * instance. It stays null until a creation succeeds, so a failed creation is retried on the
     * next call instead of being remembered.
     */
    private Unmarshaller unmarshaller = null;

    /**
     * Validates standalone and throws when the collected findings contain errors. It uses a fresh
     * NodeResolver and a fresh result list, and passes null for the extension configuration. As a
     * result validateConfiguration keeps the context text built here instead of replacing it with
     * a configured extension name. Findings are not returned in any other way: the caller sees
     * either normal completion or a ConfigurationException whose message carries the errors.
     */
    public void configure(
            Element _element,
            ParameterValidator _parameterValidator,
            Stack _stack,
            String _extensionClassName,
            CommonStackExtensionConfiguration _commonStackExtensionConfiguration)
            throws ConfigurationException {
        // The context names the extension by the simple name derived from its class name and the
        // stack by its name. This text is the first argument of every InvalidConfigurationInfo
        // created during the run, so all messages carry it.
        parentInfo = MessageFormat.format(
                Messages.getString("StackValidator.stackAndExtensionName"),
                ExtensionConfiguration.getExtensionSimpleClassName(_extensionClassName),
                _stack.getName());

        // The printing validator and the overall configuration are passed as null here. The null
        // extension configuration is what preserves the context text assigned just above.
        validateConfiguration(_element, new NodeResolver(), null, _parameterValidator, null,
                new ArrayList<InvalidConfigurationInfo>(), _stack, null);

        // The check reads the invalidConfigurationInfos field rather than a local reference. It
        // sees the list created in the call above because validateConfiguration assigns its
        // collection argument to the field before doing any other work.
        if (InvalidConfigurationInfo.doInvalidConfigurationInfoContainError(invalidConfigurationInfos)) {
            // The exception message combines the context text with the error findings as rendered
            // by InvalidConfigurationInfo.getErrors, so one exception reports every collected
            // error at once.
            throw new ConfigurationException(MessageFormat.format(
                    Messages.getString("XmlFileExtensionValidator.throwConfigurationException"),
                    parentInfo, InvalidConfigurationInfo.getErrors(invalidConfigurationInfos)));
        }
    }

    /**
     * Entry point used inside a larger configuration check. Every finding is appended to the
     * caller's collection and nothing is thrown. It returns early in two cases: a null element
     * yields one ERROR, and a failed unmarshalling yields one ERROR with the exception text.
     * Otherwise each file-level setting is checked independently, so one bad value does not hide
     * the others. Any exception raised by the later checks ends the run with a single ERROR
     * carrying that exception's text, and findings already added stay in the collection.
     */
    @Override
    public void validateConfiguration(
            Element _element,
            NodeResolver _nodeResolver,
            ExtensionConfiguration _extensionConfiguration,
            ParameterValidator _parameterValidator,
            PrintingParameterValidator printingParameterValidator,
            Collection<InvalidConfigurationInfo> _invalidConfigurationInfos,
            Stack _stack,
            Configuration configuration) {
        // These fields are rebound on each call, and every private helper reads them instead of
        // taking parameters. They must therefore be set before any check runs, and findings always
        // go to the collection of the most recent caller.
        invalidConfigurationInfos = _invalidConfigurationInfos;
        nodeResolver = _nodeResolver;
        parameterValidator = _parameterValidator;

        // With an extension configuration, the message context uses its configured name in place
        // of the class-derived name. Without one, as on the path from configure, the context built
        // earlier stays in place.
        if (_extensionConfiguration != null) {
            parentInfo = MessageFormat.format(
                    Messages.getString("StackValidator.stackAndExtensionName"),
                    _extensionConfiguration.getName(),
                    _stack.getName());
        }

        // With no element there is nothing to unmarshal. The finding is located at the extension
        // configuration node, with no attribute name, and the method stops, leaving
        // xmlFileConfiguration as it was before the call.
        if (_element == null) {
            invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                    parentInfo,
                    InvalidConfigurationInfo.Severity.ERROR,
                    MessageFormat.format(
                            Messages.getString("StackValidator.stackExtNoConfiguration"),
                            getClass().getName()),
                    nodeResolver.resolveNode(_extensionConfiguration, null)));
            return;
        }

        /*
         * Using Castor to get a configuration object from the DOM structure.
         */
        try {
            // getObjectFromDomElement requires exactly one descendant named XmlFileConfiguration
            // under the element. Zero matches, several matches or an unmarshalling failure all
            // throw. The generic cast inside is unchecked, so an object of another class also
            // fails here, at the assignment to the field, and lands in the catch below.
            xmlFileConfiguration = getObjectFromDomElement(
                    xmlFileConfiguration, _element, "XmlFileConfiguration");
        } catch (Exception e) {
            // When unmarshalling fails the assignment does not happen, so xmlFileConfiguration
            // keeps its earlier value, possibly null. The method returns because every later check
            // dereferences that object. The location is resolved from the DOM element and the tag
            // name, since no model object exists yet.
            invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                    parentInfo,
                    InvalidConfigurationInfo.Severity.ERROR,
                    MessageFormat.format(
                            Messages.getString("XmlFileExtensionValidator.notPossibleToGetConfigObjectViaCastor"),
                            e.toString()),
                    nodeResolver.resolveElement(_element, "XmlFileConfiguration")));
            return;
        }

        // All remaining checks share one try. A runtime exception from the nested calls, for
        // instance a NullPointerException if getXmlFileContentRoot() returned null
        // (validateAllNamespaces dereferences it first), is turned into one ERROR by the catch at
        // the end, after the findings of the checks that already ran.
        try {
            String value;
            value = xmlFileConfiguration.getCharset();
            // null and the empty string are treated alike as not set, and the message gets an
            // empty argument. A charset that is set is then checked for support, and the two cases
            // produce different messages at the same charset attribute.
            if ((value == null) || value.equals("")) {
                invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                        parentInfo,
                        InvalidConfigurationInfo.Severity.ERROR,
                        MessageFormat.format(
                                Messages.getString("BasicFileExtensionValidator.notSetCharset"),
                                ""),
                        nodeResolver.resolveNode(xmlFileConfiguration,
                                ATTR_NAME_OF_CHARSET)));
            } else {
                // Charset.isSupported throws IllegalCharsetNameException for a syntactically
                // illegal name, such as one containing a space. Such a name is reported as an
                // unsupported charset, and the remaining checks still run.
                if (!BasicArchiveValidator.isSupportedCharset(value)) {
                    // The message lists every charset name the JVM knows, in the sorted key order
                    // of Charset.availableCharsets(), joined by comma and space without quotes.
                    // For example, three names A, B and C become A, B, C. availableCharsets() is
                    // evaluated a second time only to size the target array.
                    String validCharsets = concatenateArrayToOneString(Charset
                            .availableCharsets()
                            .keySet()
                            .toArray(new String[Charset.availableCharsets().size()]),
                            ", ", false);
                    invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                            parentInfo,
                            InvalidConfigurationInfo.Severity.ERROR,
                            MessageFormat
                                    .format(Messages
                                            .getString("BasicFileExtensionValidator.invalidCharset"),
                                            value,
                                            validCharsets),
                            nodeResolver.resolveNode(xmlFileConfiguration,
                                    ATTR_NAME_OF_CHARSET)));
                }
            }

            // This follows the same pattern as the charset check. A value that is not set is one
            // error, and a set value outside
            // BasicFileConfiguration.VALID_VALUES_FOR_DO_IF_FILE_EXIST is another. The message
            // includes that collection so the user sees the allowed values, and both findings
            // resolve to the doIfFileExists attribute.
            value = xmlFileConfiguration.getDoIfFileExists();
            if ((value == null) || value.equals("")) {
                invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                        parentInfo,
                        InvalidConfigurationInfo.Severity.ERROR,
                        MessageFormat.format(
                                Messages.getString("BasicFileExtensionValidator.notSetDoIfFileExist"),
                                ""),
                        nodeResolver.resolveNode(xmlFileConfiguration,
                                ATTR_NAME_OF_DO_IF_FILE_EXIST)));
            } else {
                if (!BasicFileConfiguration.VALID_VALUES_FOR_DO_IF_FILE_EXIST
                        .contains(value)) {
                    invalidConfigurationInfos
                            .add(new InvalidConfigurationInfo(
                                    parentInfo,
                                    InvalidConfigurationInfo.Severity.ERROR,
                                    MessageFormat
                                            .format(Messages
                                                    .getString("BasicFileExtensionValidator.invalidDoIfFileExist"),
                                                    value,
                                                    BasicFileConfiguration.VALID_VALUES_FOR_DO_IF_FILE_EXIST),
                                    nodeResolver
                                            .resolveNode(xmlFileConfiguration,
                                                    ATTR_NAME_OF_DO_IF_FILE_EXIST)));
                }
            }

            // The creation mode checked here also drives getParameterNamesOfRequestedParameters
            // and canRunParallel. Both read it again from the configuration object after
            // validation, so a value rejected here still reaches them unchanged.
            value = xmlFileConfiguration.getCreationMode();
            if ((value == null) || value.equals("")) {
                invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                        parentInfo,
                        InvalidConfigurationInfo.Severity.ERROR,
                        MessageFormat.format(
                                Messages.getString("BasicFileExtensionValidator.notSetCreationMode"),
                                ""),
                        nodeResolver.resolveNode(xmlFileConfiguration,
                                ATTR_NAME_OF_CREATION_MODE)));
            } else {
                if (!BasicFileConfiguration.VALID_VALUES_CREATION_MODES
                        .contains(value)) {
                    // An unknown creation mode is reported with the rejected value and the full
                    // collection of valid modes, located at the creationMode attribute. Validation
                    // continues with the line break.
                    invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                            parentInfo,
                            InvalidConfigurationInfo.Severity.ERROR,
                            MessageFormat
                                    .format(Messages
                                            .getString("BasicFileExtensionValidator.invalidCreationMode"),
                                            value,
                                            BasicFileConfiguration.VALID_VALUES_CREATION_MODES),
                            nodeResolver.resolveNode(xmlFileConfiguration,
                                    ATTR_NAME_OF_CREATION_MODE)));
                }
            }

            // The line break is required and must be in BasicFileConfiguration.VALID_CRLF_ARRAY. A
            // missing value and an unknown value give different messages at the same lineBreak
            // attribute. After this check the namespace, root and file name passes run in that
            // order.
            value = xmlFileConfiguration.getLineBreak();
            if ((value == null) || value.equals("")) {
                invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                        parentInfo,
                        InvalidConfigurationInfo.Severity.ERROR,
                        MessageFormat.format(
                                Messages.getString("BasicFileExtensionValidator.notSetLineBreak"),
                                ""),
                        nodeResolver.resolveNode(xmlFileConfiguration,
                                ATTR_NAME_OF_LINEBREAK)));
            } else {
                if (!BasicFileConfiguration.VALID_CRLF_ARRAY.contains(value)) {
                    invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                            parentInfo,
                            InvalidConfigurationInfo.Severity.ERROR,
                            MessageFormat
                                    .format(Messages
                                            .getString("BasicFileExtensionValidator.invalidLineBreak"),
                                            value,
                                            BasicFileConfiguration.VALID_CRLF_ARRAY),
                            nodeResolver.resolveNode(xmlFileConfiguration,
                                    ATTR_NAME_OF_LINEBREAK)));
                }
            }

            /*
             * - Check for valid namsespaces
             */
            validateAllNamespaces(_element);

            /*
             * - Check for valid root element
             */
            validateXmlElementRoot(_element);

            /*
             * - Check for valid xml file name
             */
            validateXmlFileNameConfiguration(_element);
        } catch (Exception e) {
            // Reached for any Exception from the checks above, including one thrown halfway
            // through the element tree. Findings added before the exception remain in the
            // collection. The finding is located at the configuration object as a whole, because
            // the failing attribute is not known here.
            invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                    parentInfo,
                    InvalidConfigurationInfo.Severity.ERROR,
                    MessageFormat.format(
                            Messages.getString("XmlFileExtensionValidator.notPossibleToExecuteTheValidation"),
                            e.toString()),
                    nodeResolver.resolveNode(xmlFileConfiguration,
                            "XmlFileConfiguration")));
            return;
        }
    }

    /**
     * Checks the content root and starts the recursive walk over its elements. It relies on
     * validateAllNamespaces having run, because the root namespace is accepted only as a key of
     * mapOfNamespaces. Each top-level element is first screened by check4RecursivCall, and only
     * elements that pass are descended into. The values, attributes and children of a rejected
     * element are then not checked at all, so correcting one error can reveal further ones on the
     * next run.
     */
    private void validateXmlElementRoot(Element _element) {
        String nameOfRoot = this.xmlFileConfiguration.getXmlFileContentRoot().getRootName();
        // A missing root name is reported but does not stop the method. Later messages in this
        // method receive the name as found, null or empty.
        if (nameOfRoot == null || nameOfRoot.equals("")) {
            invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                    parentInfo,
                    InvalidConfigurationInfo.Severity.ERROR,
                    MessageFormat.format(
                            Messages.getString("XmlFileExtensionValidator.Root.NotSetName"),
                            ""),
                    nodeResolver.resolveNode(this.xmlFileConfiguration.getXmlFileContentRoot(),
                            ATTR_NAME_OF_ROOT)));
        }

        // The root namespace is optional; only a non-empty value is checked.
        String namespaceOfRoot = this.xmlFileConfiguration.getXmlFileContentRoot()
                .getRootNamespace();
        // A non-empty root namespace must equal a declared prefix, or the default key, in
        // mapOfNamespaces. A URI written here is therefore reported even if it was declared.
        // Example: with prefix ns declared for some URI, root-namespace ns passes, while the URI
        // text itself does not.
        if ((namespaceOfRoot != null && !namespaceOfRoot.equals(""))
                && !mapOfNamespaces.containsKey(namespaceOfRoot)) {
            invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                    parentInfo,
                    InvalidConfigurationInfo.Severity.ERROR,
                    MessageFormat.format(
                            Messages.getString("XmlFileExtensionValidator.Root.NotDefinedInNamespaceSection"),
                            nameOfRoot, namespaceOfRoot), nodeResolver.resolveNode(
                            this.xmlFileConfiguration.getXmlFileContentRoot(),
                            ATTR_NAME_OF_NAMESPACE_ROOT)));
        }

        // A root without child elements is an error whether the list is null or empty. The loop
        // over the elements runs only in the else branch, that is for a non-empty list.
        if (this.xmlFileConfiguration.getXmlFileContentRoot()
                .getListOfXmlFileElements() == null
                || this.xmlFileConfiguration.getXmlFileContentRoot()
                        .getListOfXmlFileElements()
                        .size() <= 0) {
            invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                    parentInfo,
                    InvalidConfigurationInfo.Severity.ERROR,
                    MessageFormat.format(
                            Messages.getString("XmlFileExtensionValidator.Root.NotDefinedXmlElements"),
                            nameOfRoot), nodeResolver.resolveNode(this.xmlFileConfiguration
                            .getXmlFileContentRoot(), ATTR_NAME_OF_NAMESPACE_ROOT)));
        } else {//check xmlElements
            XmlFileElement loopXmlFileElement;
            for (int i = 0; i < this.xmlFileConfiguration.getXmlFileContentRoot()
                    .getListOfXmlFileElements()
                    .size(); ++i) {
                // The list is read again through the getter chain for each index; nothing in the
                // walk modifies it, so index and size stay consistent.
                loopXmlFileElement = this.xmlFileConfiguration
                        .getXmlFileContentRoot()
                        .getListOfXmlFileElements()
                        .get(i);
                // The root name is passed as the parent name, so messages about a top-level
                // element can say under which element it sits. Each top-level element starts the
                // recursion at depth 0.
                boolean startValidation = check4RecursivCall(loopXmlFileElement, nameOfRoot,
                        _element);
                if (startValidation) validateXmlElements(0, loopXmlFileElement, nameOfRoot, _element);
            }

        }
    }

    /**
     * Builds the prefix map in a local map and assigns it to mapOfNamespaces only at the end, so
     * the field is replaced in one step. The whole namespace section is optional. When the section
     * is missing, mapOfNamespaces and existDefaultNamespace keep their earlier values, which on a
     * new instance are an empty map and false. Entries are checked in list order; the first valid
     * entry for a prefix wins, and later entries with that prefix are reported.
     */
    private void validateAllNamespaces(Element _element) {
        Map<String, Namespace> localMapOfNamespaces = new HashMap<String, Namespace>();
        Map<String, String> localMapOfNamespacesUri = new HashMap<String, String>();
        XmlFileNameSpace loopXmlFileNameSpace = null;
        Namespace loopNamespace = null;
        String loopNamespacePrefix = null;
        String loopNamespaceUri = null;
        boolean valid = false;

        if (this.xmlFileConfiguration.getXmlFileContentRoot().getXmlFileNameSpaces() != null) {//namespaces are optional
            //validate prefix and uri -> both must be defined
            if (this.xmlFileConfiguration.getXmlFileContentRoot()
                    .getXmlFileNameSpaces()
                    .getListOfXmlFileNameSpaces() != null) {
                // The list of entries is optional inside the section: when it is null, only the
                // default namespace below is examined.
                for (int i = 0; i < this.xmlFileConfiguration.getXmlFileContentRoot()
                        .getXmlFileNameSpaces()
                        .getListOfXmlFileNameSpaces()
                        .size(); ++i) {
                    // valid is reset for each entry and becomes true only when both the prefix and
                    // the URI are non-empty. Only such entries can enter the map.
                    valid = false;
                    loopXmlFileNameSpace = this.xmlFileConfiguration
                            .getXmlFileContentRoot()
                            .getXmlFileNameSpaces()
                            .getListOfXmlFileNameSpaces()
                            .get(i);
                    loopNamespacePrefix = loopXmlFileNameSpace.getPrefix();
                    loopNamespaceUri = loopXmlFileNameSpace.getNamespace();
                    // The URI is checked only when a prefix exists, so an entry missing both
                    // reports just the missing prefix. The URI, possibly null, is used as the
                    // message argument so the user can find the entry.
                    if (loopNamespacePrefix == null || loopNamespacePrefix.equals("")) {
                        invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                                parentInfo,
                                InvalidConfigurationInfo.Severity.ERROR,
                                MessageFormat.format(
                                        Messages.getString("XmlFileExtensionValidator.Namespace.NotSetPrefix"),
                                        loopNamespaceUri),
                                nodeResolver.resolveNode(loopXmlFileNameSpace,
                                        ATTR_NAME_OF_NAMESPACE_PREFIX)));
                    } else {
                        // With a prefix but no URI, the finding names the prefix and points at the
                        // namespace attribute of that entry.
                        if (loopNamespaceUri == null || loopNamespaceUri.equals("")) {
                            invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                                    parentInfo,
                                    InvalidConfigurationInfo.Severity.ERROR,
                                    MessageFormat.format(
                                            Messages.getString("XmlFileExtensionValidator.Namespace.NotSetUri"),
                                            loopNamespacePrefix),
                                    nodeResolver.resolveNode(loopXmlFileNameSpace,
                                            ATTR_NAME_OF_NAMESPACE_URI)));
                        } else {
                            valid = true;
                        }
                    }
                    if (valid) {
                        // A repeated prefix is an error at the later entry, and the first mapping
                        // is kept. Two different prefixes bound to the same URI are not reported.
                        if (localMapOfNamespaces.containsKey(loopNamespacePrefix)) {
                            invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                                    parentInfo,
                                    InvalidConfigurationInfo.Severity.ERROR,
                                    MessageFormat.format(
                                            Messages.getString("XmlFileExtensionValidator.Namespace.prefixDuplicated"),
                                            loopNamespacePrefix),
                                    nodeResolver.resolveNode(loopXmlFileNameSpace,
                                            ATTR_NAME_OF_NAMESPACE_PREFIX)));
                        } else {
                            // dom4j's Namespace.get returns a Namespace for the prefix and URI
                            // pair. The element checks in this class only test the map's keys and
                            // size, so the stored object matters to them only through its prefix
                            // key.
                            loopNamespace = Namespace.get(loopNamespacePrefix, loopNamespaceUri);
                            localMapOfNamespaces.put(loopNamespacePrefix, loopNamespace);
                            localMapOfNamespacesUri.put(loopNamespaceUri, loopNamespacePrefix);
                        }
                    }
                }
            }

            //validate default namespace
            if (this.xmlFileConfiguration.getXmlFileContentRoot()
                    .getXmlFileNameSpaces()
                    .getDefaultNamespace() != null
                    && this.xmlFileConfiguration.getXmlFileContentRoot()
                            .getXmlFileNameSpaces()
                            .getDefaultNamespace()
                            .length() > 0) {
                // dom4j's Namespace.get with only a URI gives a namespace with an empty prefix. It
                // is stored under the reserved key, so the map counts as non-empty and a root or
                // element naming that key as its namespace passes the lookup.
                localMapOfNamespaces
                        .put(XmlFileConfiguration.KEY_OF_DEFAULT_NAMESPACE, Namespace
                                .get(this.xmlFileConfiguration.getXmlFileContentRoot()
                                        .getXmlFileNameSpaces()
                                        .getDefaultNamespace()));
                existDefaultNamespace = true;
            } else {
                // A missing default namespace is only INFO, not an error. Its effect appears later
                // in check4RecursivCall, where an element without a namespace is reported when
                // prefixes were declared but no default exists.
                invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                        parentInfo,
                        InvalidConfigurationInfo.Severity.INFO,
                        MessageFormat.format(
                                Messages.getString("XmlFileExtensionValidator.Namespace.noDefault"),
                                ""),
                        nodeResolver
                                .resolveNode(
                                        this.xmlFileConfiguration.getXmlFileContentRoot()
                                                .getXmlFileNameSpaces(),
                                        ATTR_NAME_OF_NAMESPACE_DEFAULT)));
                existDefaultNamespace = false;
            }
            // The field is replaced even when entries were reported, so the valid prefixes remain
            // usable by the root and element checks that follow.
            mapOfNamespaces = localMapOfNamespaces;
        }
    }

    /**
     * A file name must exist and have at least one part, among either the regular parts or the
     * default parts; one message covers both the missing and the empty case. Only then are the
     * parts handed to BasicArchiveValidator.validateAllFileNameParts. That call also receives this
     * validator's message context, node resolver, parameter validator, the XML data-type map and
     * the three name lists, so it works on the same collections the element walk uses.
     */
    private void validateXmlFileNameConfiguration(Element _element) {
        if (xmlFileConfiguration.getFileName() == null) {
            invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                    parentInfo,
                    InvalidConfigurationInfo.Severity.ERROR,
                    Messages.getString("XmlFileExtensionValidator.FileName.errorNoXmlFileNameDefined"),
                    nodeResolver.resolveNode(this.xmlFileConfiguration, null)));
        } else if (xmlFileConfiguration.getFileName().getPartOfFileName().size() <= 0
                && xmlFileConfiguration.getFileName().getPartOfFileNameDefault().size() <= 0) {
            // Both part lists empty counts the same as no file name element, so a file name with
            // only an empty structure is rejected with the same message and location.
            invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                    parentInfo,
                    InvalidConfigurationInfo.Severity.ERROR,
                    Messages.getString("XmlFileExtensionValidator.FileName.errorNoXmlFileNameDefined"),
                    nodeResolver.resolveNode(this.xmlFileConfiguration, null)));
        } else {
            // XmlFileConfiguration.MAP_OF_DATATYPE_LIST is passed so the file name parts use the
            // same data-type lists as element values and attributes.
            BasicArchiveValidator.validateAllFileNameParts(
                    _element,
                    invalidConfigurationInfos,
                    nodeResolver,
                    parentInfo,
                    parameterValidator,
                    XmlFileConfiguration.MAP_OF_DATATYPE_LIST,
                    xmlFileConfiguration.getFileName().getPartOfFileName(),
                    xmlFileConfiguration.getFileName().getPartOfFileNameDefault(),
                    listOfRequestedMomsParameterNames,
                    listOfRequestedRuntimeParameterNamesForFilename,
                    listOfDefinedConstParameterNames);
        }
    }

    /**
     * Returns the unmarshalled configuration. It is null until the first successful unmarshalling
     * on this instance; a later failed attempt leaves the previous object in place.
     */
    public Serializable getConfigurationObject() {
        return xmlFileConfiguration;
    }

    /**
     * Returns the MOMS parameter names gathered while validating, or null rather than an empty
     * list when there are none. The field itself is returned, so validation run later on this
     * instance changes the list the caller already holds.
     */
    @Override
    public List<String> getDocumentParametersToSelect() {
        if (listOfRequestedMomsParameterNames.size() == 0) {
            return null;
        }
        return listOfRequestedMomsParameterNames;
    }

    /**
     * This validator requests no sort parameters, user data or resources. The getters for them
     * return null rather than empty lists, so callers must handle null.
     */
    @Override
    public List<String> getGroupChangeCausingSortParameterNames() {
        return null;
    }

    @Override
    public List<String> getKeyNamesOfRequestedUserData(int _eventType) {
        return null;
    }

    @Override
    public List<String> getKeyNamesOfStoredUserData(int _eventType) {
        return null;
    }

    /**
     * Chooses runtime names by creation mode and event type, and returns null when no creation
     * mode is set. In each-doc-collection mode, compared ignoring case, event type 2 gets the
     * attribute names and event type 5 the file name names. In any other mode event type 2 gets
     * the file name names followed by the attribute names. Any other event type yields an empty
     * list, not null.
     */
    @Override
    public List<String> getParameterNamesOfRequestedParameters(int _eventType) {
        if (xmlFileConfiguration.getCreationMode() == null) {
            return null;
        }
        // A new list is built on every call, so callers may change the result without touching the
        // validator's lists.
        List<String> runtimeParameterNames = new ArrayList<String>();
        if (xmlFileConfiguration.getCreationMode().equalsIgnoreCase(
                BasicFileConfiguration.CREATION_MODE_EACH_DOC_COLLECTION)) {
            if (_eventType == 2) {
                runtimeParameterNames.addAll(listOfRequestedRuntimeParameterNamesForAttributes);
            } else if (_eventType == 5) {
                runtimeParameterNames.addAll(listOfRequestedRuntimeParameterNamesForFilename);
            }
        } else {
            // The two lists are concatenated without removing duplicates. Example: file name list
            // [A] and attribute list [B, A] give [A, B, A] for event type 2.
            if (_eventType == 2) {
                runtimeParameterNames.addAll(listOfRequestedRuntimeParameterNamesForFilename);
                runtimeParameterNames.addAll(listOfRequestedRuntimeParameterNamesForAttributes);
            }
        }
        return runtimeParameterNames;
    }

    @Override
    public List<String> getParametersNamesOfStoredParameters(int _eventType) {
        return listOfStoredParameterNamesInExtensionContext;
    }

    @Override
    public List<String> getResourceNamesOfPersistentStoredResources(int _eventType) {
        return null;
    }

    @Override
    public List<String> getResourceNamesOfRequestedResources(int _eventType) {
        return null;
    }

    @Override
    public List<String> getResourceNamesOfTransientPutResources(int _eventType) {
        return null;
    }

    /**
     * The body is empty; common stack extension configurations have no effect on this validator.
     */
    @Override
    public void setCommonStackExtensionConfigurations(
            List<CommonStackExtensionConfiguration> commonStackExtensionConfigurations) {
    }

    /**
     * Delegates to the configuration and passes its creation mode as the argument. Like the other
     * delegating getters below, it needs xmlFileConfiguration to have been set by a successful
     * validateConfiguration; before that the field is null and the call throws
     * NullPointerException.
     */
    @Override
    public boolean canRunParallel() {
        return xmlFileConfiguration.getCanRunParallel(xmlFileConfiguration.getCreationMode());
    }

    /**
     * executeInNewPass, executeNextExtensionInNewPass and getEventsToCall pass the configuration's
     * settings through unchanged.
     */
    @Override
    public boolean executeInNewPass() {
        return xmlFileConfiguration.getExecuteInNewPass();
    }

    @Override
    public boolean executeNextExtensionInNewPass() {
        return xmlFileConfiguration.getExecuteNextExtensionInNewPass();
    }

    @Override
    public int[] getEventsToCall() {
        return xmlFileConfiguration.getEventsToCall();
    }

    /**
     * Get one child node of the given DOM Element, through using Castor. The
     * element containing the childnode to get is no way changed.
     * 
     * @param _requestedObject Instance of the object to get.
     * @param _element The DOM Element containing the childnode to get.
     * @param _tagNameOfElement The childnode to get.
     * @return Instance of the object.
     * @throws ConfigurationException if the child node is missing, ambiguous or cannot be unmarshalled
     */
    private final <T> T getObjectFromDomElement(T _requestedObject, Element _element,
            String _tagNameOfElement) throws ConfigurationException {
        T _localObjectFromDomElement = null;

        boolean logToConsole = false;

        // getElementsByTagName searches all descendants in document order, not only direct
        // children, and matches the tag name literally. A same-named element nested deeper
        // therefore also counts toward the total.
        NodeList nodeList = _element.getElementsByTagName(_tagNameOfElement);

        int lengthOfNodeList = nodeList.getLength();
        // Exactly one match is required. Zero matches and more than one are both configuration
        // errors, thrown with different messages; these include the element's toString() and, in
        // the second case, the count.
        if (lengthOfNodeList != 1) {
            if (lengthOfNodeList == 0) {
                String logMsg = "Element [" + _element.toString() + "] does contain zero child "
                        + "element " + _tagNameOfElement + ".";
                if (logToConsole) {
                    System.err.println(logMsg);
                }
                throw new ConfigurationException(logMsg);
            } else {
                String logMsg = "Element [" + _element.toString() + "] does contain too much "
                        + "('" + lengthOfNodeList + "') child elements, but it should contain only "
                        + "one child-element.";
                if (logToConsole) {
                    System.err.println(logMsg);
                }
                throw new ConfigurationException(logMsg);
            }
        }

        // Now we are ready to use Castor to do the work of going from the DOM
        // to the object invocation tree
        _element = (Element) nodeList.item(0);

        try {
            // The local variable shadows the field of the same name. getUnmarshaller fills the
            // field on first use and returns the cached instance afterwards.
            Unmarshaller unmarshaller = getUnmarshaller(_element, logToConsole);
            // The raw result is cast to T without a runtime check. Because of erasure, the real
            // type check happens at the caller's assignment.
            _localObjectFromDomElement = (T) unmarshaller.unmarshal(_element);
            // A null result is turned into an exception. It is thrown inside the try, so it is
            // caught just below and wrapped again, and the caller sees the Error getting message
            // with this text inside.
            if (_localObjectFromDomElement == null) {
                String logMsg = "No" + _tagNameOfElement + " present in DOM Element ["
                        + _element.toString() + "].";
                if (logToConsole) {
                    System.err.println(logMsg);
                }
                throw new ConfigurationException(logMsg);
            }
        } catch (Exception e) {
            // Every failure from the unmarshaller or from the null check ends here and is rethrown
            // as ConfigurationException with the cause attached. The element named in the message
            // is now the matched child, not the element originally passed in.
            String logMsg = "Error getting " + _tagNameOfElement + " from DOM element ["
                    + _element.toString() + "]. Error: " + e.toString();
            if (logToConsole) {
                System.err.println(logMsg);
            }
            throw new ConfigurationException(logMsg, e);
        }

        return _localObjectFromDomElement;
    }

    /**
     * Creates the Castor unmarshaller from CastorMappingFactory once and caches it in the field.
     * Extra elements and attributes are ignored, so markup that the mapping does not describe is
     * skipped instead of failing the unmarshal. The field is assigned only after both settings
     * succeed; if creation fails it stays null, the cause is wrapped in a ConfigurationException,
     * and the next call tries again.
     */
    private Unmarshaller getUnmarshaller(Element _element, boolean _logToConsole)
            throws ConfigurationException {
        String logMsg = null;

        if (unmarshaller == null) {
            try {
                Unmarshaller localUnmarshaller = CastorMappingFactory.getConfigurationUnmarshaller();
                localUnmarshaller.setIgnoreExtraElements(true);
                localUnmarshaller.setIgnoreExtraAttributes(true);
                unmarshaller = localUnmarshaller;
            } catch (Exception e) {
                logMsg = "Error it was not possible to create a Unmarshaller. Error: "
                        + e.toString();
                if (_logToConsole) {
                    System.err.println(logMsg);
                }
                throw new ConfigurationException(logMsg, e);
            }

        }

        return unmarshaller;
    }

    /**
     * Joins the strings with the separator between neighbours, with none before the first or after
     * the last. Example: [a, b, c] with separator comma-space gives a, b, c, or 'a', 'b', 'c' when
     * quoting is on. An empty array gives the empty string, a single entry gets no separator, and
     * a null entry appears as the text null.
     */
    private String concatenateArrayToOneString(
            String[] _stringArray,
            String _separator,
            boolean _surroundValuesWithSingleQuote) {
        StringBuffer stringBuffer = new StringBuffer();
        for (int i = 0; i < _stringArray.length; ++i) {
            if (_surroundValuesWithSingleQuote) {
                String singleQuote = "'";
                stringBuffer.append(singleQuote + _stringArray[i] + singleQuote);
            } else {
                stringBuffer.append(_stringArray[i]);
            }

            if ((i + 1) != _stringArray.length) {
                stringBuffer.append(_separator);
            }
        }
        return stringBuffer.toString();
    }

    /**
     * Validates one element that has already passed check4RecursivCall. It checks the element's
     * text value, when present, with the value messages, then each attribute with the attribute
     * messages, then its children depth-first. Both values and attributes go through
     * validateXmlElement, and the boolean argument selects the message set and a few
     * attribute-only rules. A child that fails screening is skipped together with its whole
     * subtree, while its siblings are still processed.
     */
    private void validateXmlElements(
            int _deep,
            XmlFileElement _xmlFileElementLoop,
            String _nameOfParent,
            Element _element) {

        // startValidation is overwritten for each child by check4RecursivCall before it is read.
        boolean startValidation = true;

        //validate Element with value
        if (_xmlFileElementLoop.getXmlFileElementValue() != null) {
            // The element value is modelled as a PartOfFileName, the same type as a file name
            // part, so its parameter type, default and format settings go through the same method
            // as attributes.
            PartOfFileName helpElementValue = _xmlFileElementLoop.getXmlFileElementValue();
            validateXmlElement(_xmlFileElementLoop, helpElementValue, _nameOfParent, false,
                    _element);
        }

        //validate attribute with value
        if (_xmlFileElementLoop.getListOfXmlFileElementAttributes() != null) {
            // An empty attribute list is treated like a missing one, and nothing is checked for
            // attributes.
            if (_xmlFileElementLoop.getListOfXmlFileElementAttributes().size() > 0) {
                PartOfFileName helpElementValue;
                for (int i = 0; i < _xmlFileElementLoop.getListOfXmlFileElementAttributes().size(); ++i) {
                    helpElementValue = _xmlFileElementLoop
                            .getListOfXmlFileElementAttributes()
                            .get(i);
                    // Each attribute is validated independently and all of them are visited, so
                    // one faulty attribute does not hide problems in the next.
                    validateXmlElement(_xmlFileElementLoop, helpElementValue, _nameOfParent, true,
                            _element);
                }
            }
        }

        //start recursivly again if more childs are available
        if (_xmlFileElementLoop.getListOfXmlFileElements() != null) {
            if (_xmlFileElementLoop.getListOfXmlFileElements().size() > 0) {
                // Children receive this element's depth plus one; top-level elements start at 0.
                int deepCounter = _deep;
                deepCounter = deepCounter + 1;
                XmlFileElement loopXmlFileElement;
                for (int i = 0; i < _xmlFileElementLoop.getListOfXmlFileElements().size(); ++i) {//go through all child elements
                    loopXmlFileElement = _xmlFileElementLoop
                            .getListOfXmlFileElements()
                            .get(i);
                    // A child's parent name is this element's name, so messages about the child
                    // can identify where it sits. A child rejected here does not stop the loop
                    // over its siblings.
                    startValidation = check4RecursivCall(loopXmlFileElement, _xmlFileElementLoop
                            .getElementName(), _element);
                    if (startValidation) validateXmlElements(deepCounter, loopXmlFileElement,
                            _xmlFileElementLoop.getElementName(), _element);
                } /*end for loop*/
            } /*end if size>0*/
            else {
                int deepCounter = 0;
            }
        } else {
            int deepCounter = 0;
        }
    }

    /**
     * Screens one element before the walk descends into it, and returns whether it should. A
     * missing name, an undeclared namespace prefix, or a missing or unknown occurrence each add an
     * error and make the result false. All three are checked even after one fails, so every such
     * problem on the element is reported at once. The missing-default case reports an error but
     * leaves the result true.
     */
    private boolean check4RecursivCall(
            XmlFileElement _loopXmlFileElement,
            String _nameOfParent,
            Element _element) {
        boolean stateOfCheck = true;

        //check the element name
        //must be defined
        if (_loopXmlFileElement.getElementName() == null
                || _loopXmlFileElement.getElementName().equals("")) {
            // The parent name is the only identifier the message can give, because this element
            // has no name.
            invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                    parentInfo,
                    InvalidConfigurationInfo.Severity.ERROR,
                    MessageFormat.format(
                            Messages.getString("XmlFileExtensionValidator.Element.NotSetName"),
                            _nameOfParent), nodeResolver.resolveNode(_loopXmlFileElement,
                            ATTR_NAME_OF_ELEMENT_NAME)));
            stateOfCheck = false;
        }

        //Check the Namespace
        //have to be defined in the namepsace section
        if (_loopXmlFileElement.getElementNamespace() != null
                && !_loopXmlFileElement.getElementNamespace().equals("")) {
            // The namespace must be a key of mapOfNamespaces, that is a declared prefix or the
            // default key. This check therefore depends on validateAllNamespaces having filled the
            // map first.
            if (!mapOfNamespaces.containsKey(_loopXmlFileElement.getElementNamespace())) {
                invalidConfigurationInfos
                        .add(new InvalidConfigurationInfo(
                                parentInfo,
                                InvalidConfigurationInfo.Severity.ERROR,
                                MessageFormat
                                        .format(
                                                Messages.getString("XmlFileExtensionValidator.Element.NotDefinedInNamespaceSection"),
                                                _loopXmlFileElement.getElementName(),
                                                _loopXmlFileElement.getElementNamespace()),
                                nodeResolver.resolveNode(_loopXmlFileElement,
                                        ATTR_NAME_OF_ELEMENT_NAMESPACE)));
                stateOfCheck = false;
            }
        } else if (mapOfNamespaces.size() != 0 && !existDefaultNamespace) {
            // An element without a namespace is reported only when the map is non-empty and no
            // default namespace exists, meaning prefixes were declared but none applies to
            // unqualified elements. With no namespace section at all, or with a default namespace,
            // unqualified elements pass. This error does not change the result, so the element is
            // still descended into.
            invalidConfigurationInfos
                    .add(new InvalidConfigurationInfo(
                            parentInfo,
                            InvalidConfigurationInfo.Severity.ERROR,
                            MessageFormat
                                    .format(
                                            Messages.getString("XmlFileExtensionValidator.Element.NoDefaultNamespaceButAlternativAndPrefixEmpty"),
                                            _loopXmlFileElement.getElementName()),
                            nodeResolver.resolveNode(_loopXmlFileElement,
                                    ATTR_NAME_OF_ELEMENT_NAMESPACE)));
        }

        //check the occurrence of the element
        //must be defined and one of the valid occurrence values
        if (_loopXmlFileElement.getElementOccurrence() == null
                || _loopXmlFileElement.getElementOccurrence().equals("")) {
            // The occurrence is required; when it is missing, the element's name is used in the
            // message and the descent is blocked.
            invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
                    InvalidConfigurationInfo.Severity.ERROR, MessageFormat.format(Messages
                            .getString("XmlFileExtensionValidator.Element.NotSetOccurrence"),
                            _loopXmlFileElement.getElementName()), nodeResolver.resolveNode(
                            _loopXmlFileElement, ATTR_NAME_OF_ELEMENT_OCCURRENCE)));
            stateOfCheck = false;
        } else {
            // Any non-empty occurrence outside
            // BasicFileConfiguration.VALID_VALUES_FOR_ELEMENT_OCCURRENCE is rejected, and the
            // message lists the allowed values next to the rejected one.
            if (!BasicFileConfiguration.VALID_VALUES_FOR_ELEMENT_OCCURRENCE
                    .contains(_loopXmlFileElement.getElementOccurrence())) {
                invalidConfigurationInfos
                        .add(new InvalidConfigurationInfo(
                                parentInfo,
                                InvalidConfigurationInfo.Severity.ERROR,
                                MessageFormat
                                        .format(
                                                Messages.getString("XmlFileExtensionValidator.Element.InvalidOccurrence"),
                                                _loopXmlFileElement.getElementName(),
                                                _loopXmlFileElement.getElementOccurrence(),
                                                BasicFileConfiguration.VALID_VALUES_FOR_ELEMENT_OCCURRENCE),
                                nodeResolver.resolveNode(_loopXmlFileElement,
                                        ATTR_NAME_OF_ELEMENT_OCCURRENCE)));
                stateOfCheck = false;
            }
        }

        return stateOfCheck;
    }

    /**
     * Looks up a list in BasicFileConfiguration.MAP_OF_DATATYPE_LIST and returns null when the key
     * is missing. The containsKey test comes first, so a key mapped to null also yields null.
     */
    private List<String> getListOfDataType(String _nameOfDataTypeList) {
        if (BasicFileConfiguration.MAP_OF_DATATYPE_LIST.containsKey(_nameOfDataTypeList)) {
            return BasicFileConfiguration.MAP_OF_DATATYPE_LIST.get(_nameOfDataTypeList);
        }
        return null;
    }

    /**
     * Looks in the given map first and falls back to BasicFileConfiguration's map, so
     * XmlFileConfiguration.MAP_OF_DATATYPE_LIST can override or add lists per key. Callers call
     * contains on the result directly, so each key they pass must exist in one of the two maps.
     * Otherwise a NullPointerException ends the run through validateConfiguration's catch.
     */
    private List<String> getListOfDataType(
            String _nameOfDataTypeList,
            Map<String, List<String>> _mapOfDataTypeList) {
        if (_mapOfDataTypeList.containsKey(_nameOfDataTypeList)) {
            return _mapOfDataTypeList.get(_nameOfDataTypeList);
        }
        return getListOfDataType(_nameOfDataTypeList);
    }

    /**
     * Checks one element value (_isAttr false) or one attribute (_isAttr true). The flag picks the
     * message texts, with arguments ordered to fit each one, and a few attribute-only rules. The
     * stages run in order: format flag, parameter type and name, use-default with its default
     * value, then the format settings, then a boolean default check. The first stages set
     * checkDataType, checkDataTypeBecauseDefault and dataTypeParameter, which decide whether and
     * how the format stage runs, and record each used parameter name once in the shared name
     * lists.
     */
    private void validateXmlElement(
            XmlFileElement _xmlFileElement,
            PartOfFileName _partOfFileName,
            String _nameOfParent,
            boolean _isAttr,
            Element _element) {

        Parameter helpParameter = null;
        Parameter helpParameterAsDefaultValue = null;
        String stringValue = null;
        boolean validBooleanFormatStringInput = false;
        boolean useDefaultAndDefaultValueNotNull = false;
        Boolean boolUseDefaultValue = false;
        String defaultValue = null;
        Boolean boolFormatValue = null;
        String formatStringInput = null;
        String formatStringOutput = null;
        // dataTypeParameter starts as the text not-set. The format stage needs one of the two
        // check flags, and each flag is set true only right after a real type was accepted, so the
        // placeholder never reaches the type lookups there.
        String dataTypeParameter = "not-set";
        boolean checkDataType = false;
        boolean checkDataTypeBecauseDefault = false;
        // XmlFileConfiguration's data-type lists take precedence over BasicFileConfiguration's
        // through the two-argument getListOfDataType.
        Map<String, List<String>> mapOfDataTypeList = XmlFileConfiguration.MAP_OF_DATATYPE_LIST;

        _xmlFileElement.getElementNamespace();

        boolFormatValue = _partOfFileName.getFormatValue();
        if (boolFormatValue == null) {
            if (_isAttr) {
                // For an attribute the message names both the parameter and the element. The value
                // variant below names only the element, because a value has no separate parameter
                // identifier in its message.
                invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                        parentInfo,
                        InvalidConfigurationInfo.Severity.ERROR,
                        MessageFormat.format(
                                Messages.getString("XmlFileExtensionValidator.Xml.Attribute.Formatting.notSetFlagFormatValue"),
                                _partOfFileName.getNameOfParameter(),
                                _xmlFileElement.getElementName()),
                        nodeResolver.resolveNode(_partOfFileName, ATTR_FORMAT_VALUE)));
            } else {
                invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                        parentInfo,
                        InvalidConfigurationInfo.Severity.ERROR,
                        MessageFormat
                                .format(
                                        Messages.getString("XmlFileExtensionValidator.Xml.Value.Formatting.notSetFlagFormatValue"),
                                        _xmlFileElement.getElementName()),
                        nodeResolver.resolveNode(_partOfFileName, ATTR_FORMAT_VALUE)));
            }
        }

        /* Work on the type of parameter attribute */
        String typeOfParameter = _partOfFileName.getTypeOfParameter();
        // A parameter type is required and must match, ignoring case, one of the MOMS, constant or
        // runtime keys of BasicArchiveConfiguration. For a missing or unknown type nothing else
        // about the parameter itself is checked and checkDataType stays false, but the use-default
        // checks below still run.
        if (typeOfParameter == null || typeOfParameter.equals("")) {//no type
            if (_isAttr) {
                invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                        parentInfo,
                        InvalidConfigurationInfo.Severity.ERROR,
                        MessageFormat
                                .format(
                                        Messages.getString("XmlFileExtensionValidator.Xml.Attribute.notSetParameterType"),
                                        _partOfFileName.getNameOfParameter()),
                        nodeResolver.resolveNode(_partOfFileName, ATTR_TYPE_OF_PARAMETER)));
            } else {
                invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                        parentInfo,
                        InvalidConfigurationInfo.Severity.ERROR,
                        MessageFormat
                                .format(
                                        Messages.getString("XmlFileExtensionValidator.Xml.Value.notSetParameterType"),
                                        _partOfFileName.getNameOfParameter()),
                        nodeResolver.resolveNode(_partOfFileName, ATTR_TYPE_OF_PARAMETER)));
            }

        } else if (!(typeOfParameter.equalsIgnoreCase(BasicArchiveConfiguration.KEY_OF_MOMS_PARAMETER)
                || typeOfParameter
                        .equalsIgnoreCase(BasicArchiveConfiguration.KEY_OF_CONST_PARAMETER) || typeOfParameter
                .equalsIgnoreCase(BasicArchiveConfiguration.KEY_OF_RUNTIME_PARAMETER))) {//invalid type
            // The invalid-type message lists
            // BasicArchiveConfiguration.VALID_KEYS_OF_PARAMETER_TYPES so the user sees the
            // accepted keys next to the rejected value.
            if (_isAttr) {
                invalidConfigurationInfos
                        .add(new InvalidConfigurationInfo(
                                parentInfo,
                                InvalidConfigurationInfo.Severity.ERROR,
                                MessageFormat
                                        .format(
                                                Messages.getString("XmlFileExtensionValidator.Xml.Attribute.invalidParameterType"),
                                                _partOfFileName.getNameOfParameter(),
                                                _xmlFileElement.getElementName(),
                                                typeOfParameter,
                                                BasicArchiveConfiguration.VALID_KEYS_OF_PARAMETER_TYPES),
                                nodeResolver.resolveNode(_partOfFileName, ATTR_TYPE_OF_PARAMETER)));
            } else {
                invalidConfigurationInfos
                        .add(new InvalidConfigurationInfo(
                                parentInfo,
                                InvalidConfigurationInfo.Severity.ERROR,
                                MessageFormat
                                        .format(
                                                Messages.getString("XmlFileExtensionValidator.Xml.Value.invalidParameterType"),
                                                _xmlFileElement.getElementName(),
                                                typeOfParameter,
                                                BasicArchiveConfiguration.VALID_KEYS_OF_PARAMETER_TYPES),
                                nodeResolver.resolveNode(_partOfFileName, ATTR_TYPE_OF_PARAMETER)));
            }

        } else {//valid type => next validations, depending on value of format flag + value which is expected
            // The name is read once here and used by the MOMS and runtime branches; the constant
            // branch reads it again.
            String parameterName = _partOfFileName.getNameOfParameter();

            // A MOMS parameter must exist in the parameter validator. Its data type comes from
            // that parameter's definition, not from the configuration entry, so a data-type
            // attribute on the entry is not consulted on this path.
            if (typeOfParameter
                    .equalsIgnoreCase(BasicArchiveConfiguration.KEY_OF_MOMS_PARAMETER)) {
                if (parameterName != null && !parameterName.equals("")) {
                    // getParameter returning null means the name is unknown. The name is still
                    // added to the requested MOMS names below.
                    helpParameter = parameterValidator.getParameter(parameterName);
                    if (helpParameter == null) {
                        if (_isAttr) {
                            invalidConfigurationInfos
                                    .add(new InvalidConfigurationInfo(
                                            parentInfo,
                                            InvalidConfigurationInfo.Severity.ERROR,
                                            MessageFormat
                                                    .format(
                                                            Messages.getString("XmlFileExtensionValidator.Xml.Attribute.Moms.invalidParameterNameDoesNotExist"),
                                                            parameterName,
                                                            _xmlFileElement.getElementName()),
                                            nodeResolver.resolveNode(_partOfFileName,
                                                    ATTR_NAME_OF_PARAMETER)));

                        } else {
                            invalidConfigurationInfos
                                    .add(new InvalidConfigurationInfo(
                                            parentInfo,
                                            InvalidConfigurationInfo.Severity.ERROR,
                                            MessageFormat
                                                    .format(
                                                            Messages.getString("XmlFileExtensionValidator.Xml.Value.Moms.invalidParameterNameDoesNotExist"),
                                                            _xmlFileElement.getElementName(),
                                                            parameterName),
                                            nodeResolver.resolveNode(_partOfFileName,
                                                    ATTR_NAME_OF_PARAMETER)));
                        }
                        checkDataType = false;

                    } else {
                        //validate DataType
                        dataTypeParameter = helpParameter.getType();
                        // A known MOMS parameter without a declared type is an error, and
                        // checkDataType keeps its initial false, so no format settings are checked
                        // for it.
                        if (dataTypeParameter == null || dataTypeParameter.equals("")) {
                            if (_isAttr) {
                                invalidConfigurationInfos
                                        .add(new InvalidConfigurationInfo(
                                                parentInfo,
                                                InvalidConfigurationInfo.Severity.ERROR,
                                                MessageFormat
                                                        .format(
                                                                Messages.getString("XmlFileExtensionValidator.Xml.Attribute.Moms.notSetDataTyp"),
                                                                helpParameter.getName(),
                                                                _xmlFileElement.getElementName()),
                                                nodeResolver.resolveNode(_partOfFileName,
                                                        ATTR_DATA_TYPE)));
                            } else {
                                invalidConfigurationInfos
                                        .add(new InvalidConfigurationInfo(
                                                parentInfo,
                                                InvalidConfigurationInfo.Severity.ERROR,
                                                MessageFormat
                                                        .format(
                                                                Messages.getString("XmlFileExtensionValidator.Xml.Value.Moms.notSetDataTyp"),
                                                                _xmlFileElement.getElementName(),
                                                                helpParameter.getName()),
                                                nodeResolver.resolveNode(_partOfFileName,
                                                        ATTR_DATA_TYPE)));
                            }

                        } else if (getListOfDataType("ALL_VALID_DATATYPES",
                                mapOfDataTypeList).contains(dataTypeParameter.toLowerCase())) {//valid list
                            // The declared type is lowercased before the lookup, so only entries
                            // written in lower case in ALL_VALID_DATATYPES can match. An accepted
                            // type enables the format stage through checkDataType and leaves
                            // dataTypeParameter holding the type as declared.
                            checkDataType = true;
                        } else {//invalid data type
                            // An unknown type blocks the format stage, and the message lists
                            // ALL_VALID_DATATYPES next to the rejected type.
                            checkDataType = false;
                            if (_isAttr) {
                                invalidConfigurationInfos
                                        .add(new InvalidConfigurationInfo(
                                                parentInfo,
                                                InvalidConfigurationInfo.Severity.ERROR,
                                                MessageFormat
                                                        .format(
                                                                Messages.getString("XmlFileExtensionValidator.Xml.Attribute.Moms.invalidDataTyp"),
                                                                helpParameter.getName(),
                                                                _xmlFileElement.getElementName(),
                                                                dataTypeParameter,
                                                                getListOfDataType("ALL_VALID_DATATYPES",
                                                                        mapOfDataTypeList)),
                                                nodeResolver.resolveNode(_partOfFileName,
                                                        ATTR_DATA_TYPE)));
                            } else {
                                invalidConfigurationInfos
                                        .add(new InvalidConfigurationInfo(
                                                parentInfo,
                                                InvalidConfigurationInfo.Severity.ERROR,
                                                MessageFormat
                                                        .format(
                                                                Messages.getString("XmlFileExtensionValidator.Xml.Value.Moms.invalidDataTyp"),
                                                                _xmlFileElement.getElementName(),
                                                                dataTypeParameter,
                                                                helpParameter.getName(),
                                                                getListOfDataType("ALL_VALID_DATATYPES",
                                                                        mapOfDataTypeList)),
                                                nodeResolver.resolveNode(_partOfFileName,
                                                        ATTR_DATA_TYPE)));
                            }

                        }
                    }
                    // Recorded once per name, whether or not the lookup succeeded, so
                    // getDocumentParametersToSelect asks for every MOMS name the configuration
                    // uses.
                    if (!listOfRequestedMomsParameterNames.contains(parameterName)) {//ad only once
                        listOfRequestedMomsParameterNames.add(parameterName);
                    }

                } else {//no defined Moms parameter name
                    // Without a name nothing can be looked up or recorded; only the missing name
                    // is reported, at the parameter-name attribute.
                    if (_isAttr) {
                        invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                                parentInfo,
                                InvalidConfigurationInfo.Severity.ERROR,
                                MessageFormat
                                        .format(
                                                Messages.getString("XmlFileExtensionValidator.Xml.Attribute.Moms.notSetParameterName"),
                                                _xmlFileElement.getElementName()),
                                nodeResolver.resolveNode(_partOfFileName, ATTR_NAME_OF_PARAMETER)));
                    } else {
                        invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                                parentInfo,
                                InvalidConfigurationInfo.Severity.ERROR,
                                MessageFormat
                                        .format(
                                                Messages.getString("XmlFileExtensionValidator.Xml.Value.Moms.notSetParameterName"),
                                                _xmlFileElement.getElementName()),
                                nodeResolver.resolveNode(_partOfFileName, ATTR_NAME_OF_PARAMETER)));
                    }
                    checkDataType = false;
                }
            } else if (typeOfParameter
                    .equalsIgnoreCase(BasicArchiveConfiguration.KEY_OF_RUNTIME_PARAMETER)) {
                // Runtime parameters are not looked up. Their data type is taken from the entry's
                // own data-type setting, and only when the format flag is true; with the flag
                // false no type is required and the format stage is skipped.
                if (parameterName != null && !parameterName.equals("")) {
                    if (boolFormatValue) {//validate Data type
                        //validate DataType
                        dataTypeParameter = _partOfFileName.getDataType();
                        if (dataTypeParameter == null || dataTypeParameter.equals("")) {
                            checkDataType = false;
                            if (_isAttr) {
                                invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                                        parentInfo,
                                        InvalidConfigurationInfo.Severity.ERROR,
                                        MessageFormat
                                                .format(
                                                        Messages.getString("XmlFileExtensionValidator.Xml.Attribute.Runtime.notSetDataTyp"),
                                                        parameterName,
                                                        _xmlFileElement.getElementName()),
                                        nodeResolver.resolveNode(_partOfFileName, ATTR_DATA_TYPE)));
                            } else {
                                invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                                        parentInfo,
                                        InvalidConfigurationInfo.Severity.ERROR,
                                        MessageFormat
                                                .format(
                                                        Messages.getString("XmlFileExtensionValidator.Xml.Value.Runtime.notSetDataTyp"),
                                                        _xmlFileElement.getElementName(),
                                                        parameterName),
                                        nodeResolver.resolveNode(_partOfFileName, ATTR_DATA_TYPE)));
                            }
                        } else if (getListOfDataType("ALL_VALID_DATATYPES",
                                mapOfDataTypeList).contains(dataTypeParameter.toLowerCase())) {//valid list
                            // As on the MOMS path, the type is lowercased before the lookup and an
                            // accepted type enables the format stage.
                            checkDataType = true;
                        } else {//invalid data type
                            checkDataType = false;
                            if (_isAttr) {
                                invalidConfigurationInfos
                                        .add(new InvalidConfigurationInfo(
                                                parentInfo,
                                                InvalidConfigurationInfo.Severity.ERROR,
                                                MessageFormat
                                                        .format(
                                                                Messages.getString("XmlFileExtensionValidator.Xml.Attribute.Runtime.invalidDataTyp"),
                                                                parameterName,
                                                                _xmlFileElement.getElementName(),
                                                                dataTypeParameter,
                                                                getListOfDataType("ALL_VALID_DATATYPES",
                                                                        mapOfDataTypeList)),
                                                nodeResolver.resolveNode(_partOfFileName,
                                                        ATTR_DATA_TYPE)));
                            } else {
                                invalidConfigurationInfos
                                        .add(new InvalidConfigurationInfo(
                                                parentInfo,
                                                InvalidConfigurationInfo.Severity.ERROR,
                                                MessageFormat
                                                        .format(
                                                                Messages.getString("XmlFileExtensionValidator.Xml.Value.Runtime.invalidDataTyp"),
                                                                _xmlFileElement.getElementName(),
                                                                dataTypeParameter,
                                                                parameterName,
                                                                getListOfDataType("ALL_VALID_DATATYPES",
                                                                        mapOfDataTypeList)),
                                                nodeResolver.resolveNode(_partOfFileName,
                                                        ATTR_DATA_TYPE)));
                            }
                        }
                    }

                    // Runtime names from values and attributes go into the attribute list,
                    // recorded even when the data type was missing or invalid.
                    // getParameterNamesOfRequestedParameters hands that list out for event type 2.
                    if (!listOfRequestedRuntimeParameterNamesForAttributes.contains(parameterName)) {//ad only once
                        listOfRequestedRuntimeParameterNamesForAttributes.add(parameterName);
                    }
                } else {//no name for runtime parameter
                    // A runtime entry without a name is not recorded in any list; the error points
                    // at the parameter-name attribute.
                    if (_isAttr) {
                        invalidConfigurationInfos
                                .add(new InvalidConfigurationInfo(
                                        parentInfo,
                                        InvalidConfigurationInfo.Severity.ERROR,
                                        MessageFormat
                                                .format(
                                                        Messages.getString("XmlFileExtensionValidator.Xml.Attribute.Runtime.notSetParameterName"),
                                                        _xmlFileElement.getElementName()),
                                        nodeResolver.resolveNode(_partOfFileName,
                                                ATTR_NAME_OF_PARAMETER)));
                    } else {
                        invalidConfigurationInfos
                                .add(new InvalidConfigurationInfo(
                                        parentInfo,
                                        InvalidConfigurationInfo.Severity.ERROR,
                                        MessageFormat
                                                .format(
                                                        Messages.getString("XmlFileExtensionValidator.Xml.Value.Runtime.notSetParameterName"),
                                                        _xmlFileElement.getElementName()),
                                        nodeResolver.resolveNode(_partOfFileName,
                                                ATTR_NAME_OF_PARAMETER)));
                    }
                    checkDataType = false;
                }

            } else if (typeOfParameter
                    .equalsIgnoreCase(BasicArchiveConfiguration.KEY_OF_CONST_PARAMETER)) {
                // A constant needs only a name here. The name is recorded once in the shared
                // constant list, which is also handed to the file name validation.
                parameterName = _partOfFileName.getNameOfParameter();
                if (parameterName != null && !parameterName.equals("")) {
                    if (!listOfDefinedConstParameterNames.contains(parameterName)) {//ad only once
                        listOfDefinedConstParameterNames.add(parameterName);
                    }
                } else {
                    if (_isAttr) {
                        invalidConfigurationInfos
                                .add(new InvalidConfigurationInfo(
                                        parentInfo,
                                        InvalidConfigurationInfo.Severity.ERROR,
                                        MessageFormat
                                                .format(
                                                        Messages.getString("XmlFileExtensionValidator.Xml.Attribute.Constant.notSetParameterName"),
                                                        _xmlFileElement.getElementName()),
                                        nodeResolver.resolveNode(_partOfFileName,
                                                ATTR_NAME_OF_PARAMETER)));
                    } else {
                        invalidConfigurationInfos
                                .add(new InvalidConfigurationInfo(
                                        parentInfo,
                                        InvalidConfigurationInfo.Severity.ERROR,
                                        MessageFormat
                                                .format(
                                                        Messages.getString("XmlFileExtensionValidator.Xml.Value.Constant.notSetValue"),
                                                        _xmlFileElement.getElementName()),
                                        nodeResolver.resolveNode(_partOfFileName,
                                                ATTR_NAME_OF_PARAMETER)));
                    }
                }

                // For an attribute the constant's value comes from default-value, and a null value
                // is an error even when use-default is false. An empty string is accepted here,
                // and element values skip this rule.
                if (_isAttr) {
                    defaultValue = _partOfFileName.getDefaultValue();
                    if ((defaultValue == null)) {
                        invalidConfigurationInfos
                                .add(new InvalidConfigurationInfo(
                                        parentInfo,
                                        InvalidConfigurationInfo.Severity.ERROR,
                                        MessageFormat
                                                .format(
                                                        Messages.getString("XmlFileExtensionValidator.Xml.Attribute.Constant.notSetValue"),
                                                        _partOfFileName.getNameOfParameter(),
                                                        _xmlFileElement.getElementName()),
                                        nodeResolver.resolveNode(_partOfFileName,
                                                ATTR_NAME_OF_PARAMETER)));
                    }
                }

                // Constants never enable the format stage through checkDataType; only a default
                // value can still enable it.
                checkDataType = false;
            }
        }// end validate type

        // use-default flag:
        //1. value == null ==> not defined, the user has to set it
        //2. value == true ==> the default value and its parameter type have to be defined
        //3. value == false ==> nothing has to be done

        boolUseDefaultValue = _partOfFileName.getUseDefaultValue();
        if (boolUseDefaultValue == null) {// 1.
            if (_isAttr) {
                invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                        parentInfo,
                        InvalidConfigurationInfo.Severity.ERROR,
                        MessageFormat
                                .format(
                                        Messages.getString("XmlFileExtensionValidator.Xml.Attribute.notSetUseDefault"),
                                        _xmlFileElement.getElementName(),
                                        _partOfFileName.getNameOfParameter()),
                        nodeResolver.resolveNode(_partOfFileName, ATTR_USE_DEFAULT)));
            } else {
                // A value without the use-default flag is reported, and no default is examined for
                // it, so neither the default's type nor its name is checked.
                invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                        parentInfo,
                        InvalidConfigurationInfo.Severity.ERROR,
                        MessageFormat
                                .format(
                                        Messages.getString("XmlFileExtensionValidator.Xml.Value.notSetUseDefault"),
                                        _xmlFileElement.getElementName()),
                        nodeResolver.resolveNode(_partOfFileName, ATTR_USE_DEFAULT)));
            }

        } else if (boolUseDefaultValue) {// 2.
            defaultValue = _partOfFileName.getDefaultValue();
            // Only null counts as missing; an empty default value passes this check and goes on to
            // the type check.
            if (defaultValue == null) {
                if (_isAttr) {
                    invalidConfigurationInfos
                            .add(new InvalidConfigurationInfo(
                                    parentInfo,
                                    InvalidConfigurationInfo.Severity.ERROR,
                                    MessageFormat
                                            .format(
                                                    Messages.getString("XmlFileExtensionValidator.Xml.Attribute.default.notSetDefaultValue"),
                                                    _xmlFileElement.getElementName(),
                                                    _partOfFileName.getNameOfParameter()),
                                    nodeResolver.resolveNode(_partOfFileName, ATTR_DEFAULT_VALUE)));
                } else {
                    invalidConfigurationInfos
                            .add(new InvalidConfigurationInfo(
                                    parentInfo,
                                    InvalidConfigurationInfo.Severity.ERROR,
                                    MessageFormat
                                            .format(
                                                    Messages.getString("XmlFileExtensionValidator.Xml.Value.default.notSetDefaultValue"),
                                                    _xmlFileElement.getElementName()),
                                    nodeResolver.resolveNode(_partOfFileName, ATTR_DEFAULT_VALUE)));
                }

                // Without a default value the boolean default check at the end cannot run.
                useDefaultAndDefaultValueNotNull = false;
            } else {
                // Set before the default's type is checked, so the boolean default check at the
                // end can still run when the default's type is empty or unknown.
                useDefaultAndDefaultValueNotNull = true;
                /*
                 * the type of the default parameter must be one of the valid kinds
                 * (Moms, runtime, constant)
                 */
                String typeOfParameterDefaultValue = _partOfFileName.getTypeOfDefaultParameter();
                // The default's own parameter type decides how the default value is read: for MOMS
                // and runtime it is a parameter name, and for a constant it is the value itself.
                if (typeOfParameterDefaultValue == null
                        || typeOfParameterDefaultValue.equals("")) {
                    // The attribute message includes the rejected type, the default value and the
                    // valid keys; the value message omits the parameter name and the type.
                    if (_isAttr) {
                        invalidConfigurationInfos
                                .add(new InvalidConfigurationInfo(
                                        parentInfo,
                                        InvalidConfigurationInfo.Severity.ERROR,
                                        MessageFormat
                                                .format(
                                                        Messages.getString("XmlFileExtensionValidator.Xml.Attribute.default.notSetParameterType"),
                                                        _partOfFileName.getNameOfParameter(),
                                                        _xmlFileElement.getElementName(),
                                                        typeOfParameterDefaultValue,
                                                        _partOfFileName.getDefaultValue(),
                                                        BasicArchiveConfiguration.VALID_KEYS_OF_PARAMETER_TYPES),
                                        nodeResolver
                                                .resolveNode(_partOfFileName, ATTR_TYPE_OF_PARAMETER)));
                    } else {
                        invalidConfigurationInfos
                                .add(new InvalidConfigurationInfo(
                                        parentInfo,
                                        InvalidConfigurationInfo.Severity.ERROR,
                                        MessageFormat
                                                .format(
                                                        Messages.getString("XmlFileExtensionValidator.Xml.Value.default.notSetParameterType"),
                                                        _xmlFileElement.getElementName(),
                                                        _partOfFileName.getDefaultValue(),
                                                        BasicArchiveConfiguration.VALID_KEYS_OF_PARAMETER_TYPES),
                                        nodeResolver
                                                .resolveNode(_partOfFileName, ATTR_TYPE_OF_PARAMETER)));
                    }
                } else if (!(typeOfParameterDefaultValue
                        .equalsIgnoreCase(BasicArchiveConfiguration.KEY_OF_MOMS_PARAMETER)
                        || typeOfParameterDefaultValue
                                .equalsIgnoreCase(BasicArchiveConfiguration.KEY_OF_CONST_PARAMETER) || typeOfParameterDefaultValue
                        .equalsIgnoreCase(BasicArchiveConfiguration.KEY_OF_RUNTIME_PARAMETER))) {//invalid type

                    // An unknown default type is reported with the default value and the valid
                    // keys, and no name is recorded for it.
                    if (_isAttr) {
                        invalidConfigurationInfos
                                .add(new InvalidConfigurationInfo(
                                        parentInfo,
                                        InvalidConfigurationInfo.Severity.ERROR,
                                        MessageFormat
                                                .format(
                                                        Messages.getString("XmlFileExtensionValidator.Xml.Attribute.default.invalidParameterType"),
                                                        _partOfFileName.getNameOfParameter(),
                                                        _xmlFileElement.getElementName(),
                                                        typeOfParameterDefaultValue,
                                                        _partOfFileName.getDefaultValue(),
                                                        BasicArchiveConfiguration.VALID_KEYS_OF_PARAMETER_TYPES),
                                        nodeResolver
                                                .resolveNode(_partOfFileName, ATTR_TYPE_OF_PARAMETER)));
                    } else {
                        invalidConfigurationInfos
                                .add(new InvalidConfigurationInfo(
                                        parentInfo,
                                        InvalidConfigurationInfo.Severity.ERROR,
                                        MessageFormat
                                                .format(
                                                        Messages.getString("XmlFileExtensionValidator.Xml.Value.default.invalidParameterType"),
                                                        _xmlFileElement.getElementName(),
                                                        typeOfParameterDefaultValue,
                                                        _partOfFileName.getDefaultValue(),
                                                        BasicArchiveConfiguration.VALID_KEYS_OF_PARAMETER_TYPES),
                                        nodeResolver
                                                .resolveNode(_partOfFileName, ATTR_TYPE_OF_PARAMETER)));
                    }

                } else {//valid type
                    String parameterNameAsDefaultValue = null;
                    if (typeOfParameterDefaultValue
                            .equalsIgnoreCase(BasicArchiveConfiguration.KEY_OF_MOMS_PARAMETER)) {
                        // The default value is taken as the name of a MOMS parameter and looked up
                        // like the main one. If the parameter exists and has a valid type, that
                        // type replaces dataTypeParameter, and the format stage then checks
                        // against it.
                        parameterNameAsDefaultValue = defaultValue;
                        if (parameterNameAsDefaultValue != null
                                && !parameterNameAsDefaultValue.equals("")) {
                            helpParameterAsDefaultValue = parameterValidator
                                    .getParameter(parameterNameAsDefaultValue);
                            // An unknown default name is still recorded in the requested MOMS
                            // names below, as for an unknown main name.
                            if (helpParameterAsDefaultValue == null) {
                                if (_isAttr) {
                                    invalidConfigurationInfos
                                            .add(new InvalidConfigurationInfo(
                                                    parentInfo,
                                                    InvalidConfigurationInfo.Severity.ERROR,
                                                    MessageFormat
                                                            .format(
                                                                    Messages.getString("XmlFileExtensionValidator.Xml.Attribute.Moms.default.invalidParameterNameDoesNotExist"),
                                                                    parameterNameAsDefaultValue,
                                                                    _xmlFileElement
                                                                            .getElementName()),
                                                    nodeResolver
                                                            .resolveNode(_partOfFileName, ATTR_NAME_OF_PARAMETER)));

                                } else {
                                    invalidConfigurationInfos
                                            .add(new InvalidConfigurationInfo(
                                                    parentInfo,
                                                    InvalidConfigurationInfo.Severity.ERROR,
                                                    MessageFormat
                                                            .format(
                                                                    Messages.getString("XmlFileExtensionValidator.Xml.Value.Moms.default.invalidParameterNameDoesNotExist"),
                                                                    _xmlFileElement
                                                                            .getElementName(),
                                                                    parameterNameAsDefaultValue),
                                                    nodeResolver
                                                            .resolveNode(_partOfFileName, ATTR_NAME_OF_PARAMETER)));
                                }
                                // A failed default lookup disables only the default-driven format
                                // check; checkDataType from the main parameter is left as it was.
                                checkDataTypeBecauseDefault = false;
                            } else {//validate DataTyp of this parameter
                                //validate DataType
                                dataTypeParameter = helpParameterAsDefaultValue.getType();
                                // A known default parameter without a declared type leaves
                                // dataTypeParameter empty or null and blocks the default-driven
                                // format check.
                                if (dataTypeParameter == null || dataTypeParameter.equals("")) {
                                    if (_isAttr) {
                                        invalidConfigurationInfos
                                                .add(new InvalidConfigurationInfo(
                                                        parentInfo,
                                                        InvalidConfigurationInfo.Severity.ERROR,
                                                        MessageFormat
                                                                .format(
                                                                        Messages.getString("XmlFileExtensionValidator.Xml.Attribute.Moms.default.notSetDataTyp"),
                                                                        helpParameterAsDefaultValue.getName(),
                                                                        _xmlFileElement
                                                                                .getElementName()),
                                                        nodeResolver
                                                                .resolveNode(_partOfFileName, ATTR_DATA_TYPE)));
                                    } else {
                                        invalidConfigurationInfos
                                                .add(new InvalidConfigurationInfo(
                                                        parentInfo,
                                                        InvalidConfigurationInfo.Severity.ERROR,
                                                        MessageFormat
                                                                .format(
                                                                        Messages.getString("XmlFileExtensionValidator.Xml.Value.Moms.default.notSetDataTyp"),
                                                                        _xmlFileElement
                                                                                .getElementName(),
                                                                        helpParameterAsDefaultValue.getName()),
                                                        nodeResolver
                                                                .resolveNode(_partOfFileName, ATTR_DATA_TYPE)));
                                    }

                                    checkDataTypeBecauseDefault = false;
                                } else if (getListOfDataType("ALL_VALID_DATATYPES",
                                        mapOfDataTypeList).contains(dataTypeParameter
                                        .toLowerCase())) {
                                    // checkDataTypeBecauseDefault lets the format stage run even
                                    // when the main parameter did not enable it, for example for a
                                    // constant attribute whose default is a MOMS parameter of a
                                    // formattable type.
                                    checkDataTypeBecauseDefault = true;
                                } else {
                                    if (_isAttr) {
                                        invalidConfigurationInfos
                                                .add(new InvalidConfigurationInfo(
                                                        parentInfo,
                                                        InvalidConfigurationInfo.Severity.ERROR,
                                                        MessageFormat
                                                                .format(
                                                                        Messages.getString("XmlFileExtensionValidator.Xml.Attribute.Moms.default.invalidDataTyp"),
                                                                        _partOfFileName
                                                                                .getNameOfParameter(),
                                                                        _xmlFileElement
                                                                                .getElementName(),
                                                                        dataTypeParameter,
                                                                        getListOfDataType("ALL_VALID_DATATYPES",
                                                                                mapOfDataTypeList)),
                                                        nodeResolver
                                                                .resolveNode(_partOfFileName, ATTR_DATA_TYPE)));
                                    } else {
                                        invalidConfigurationInfos
                                                .add(new InvalidConfigurationInfo(
                                                        parentInfo,
                                                        InvalidConfigurationInfo.Severity.ERROR,
                                                        MessageFormat
                                                                .format(
                                                                        Messages.getString("XmlFileExtensionValidator.Xml.Value.Moms.default.invalidDataTyp"),
                                                                        _xmlFileElement
                                                                                .getElementName(),
                                                                        dataTypeParameter,
                                                                        helpParameterAsDefaultValue
                                                                                .getName(),
                                                                        getListOfDataType("ALL_VALID_DATATYPES",
                                                                                mapOfDataTypeList)),
                                                        nodeResolver
                                                                .resolveNode(_partOfFileName, ATTR_DATA_TYPE)));
                                    }

                                    // An invalid type on the default parameter disables the
                                    // default-driven format check, and the message lists the valid
                                    // types.
                                    checkDataTypeBecauseDefault = false;
                                }
                            }
                            // The default's MOMS name is recorded like a main MOMS name, so it is
                            // selected with the document parameters.
                            if (!listOfRequestedMomsParameterNames
                                    .contains(parameterNameAsDefaultValue)) {//ad parameter only once
                                listOfRequestedMomsParameterNames.add(parameterNameAsDefaultValue);
                            }
                        } else {
                            // An empty default value typed as MOMS is reported as a missing
                            // parameter name. Nothing is recorded for it, and the default-driven
                            // format check stays off.
                            if (_isAttr) {
                                invalidConfigurationInfos
                                        .add(new InvalidConfigurationInfo(
                                                parentInfo,
                                                InvalidConfigurationInfo.Severity.ERROR,
                                                MessageFormat
                                                        .format(
                                                                Messages.getString("XmlFileExtensionValidator.Xml.Attribute.Moms.default.notSetParameterName"),
                                                                _partOfFileName.getNameOfParameter(),
                                                                _xmlFileElement.getElementName()),
                                                nodeResolver
                                                        .resolveNode(_partOfFileName, ATTR_NAME_OF_PARAMETER)));
                            } else {
                                invalidConfigurationInfos
                                        .add(new InvalidConfigurationInfo(
                                                parentInfo,
                                                InvalidConfigurationInfo.Severity.ERROR,
                                                MessageFormat
                                                        .format(
                                                                Messages.getString("XmlFileExtensionValidator.Xml.Value.Moms.default.notSetParameterName"),
                                                                _xmlFileElement.getElementName()),
                                                nodeResolver
                                                        .resolveNode(_partOfFileName, ATTR_NAME_OF_PARAMETER)));
                            }

                            checkDataTypeBecauseDefault = false;
                        }
                    } else if (typeOfParameterDefaultValue
                            .equalsIgnoreCase(BasicArchiveConfiguration.KEY_OF_RUNTIME_PARAMETER)) {
                        // For a runtime default the value names a runtime parameter. Its data type
                        // is again read from the entry's data-type setting, so a runtime main
                        // parameter and a runtime default share one type.
                        parameterNameAsDefaultValue = defaultValue;
                        if (parameterNameAsDefaultValue != null
                                && !parameterNameAsDefaultValue.equals("")) {
                            // With the format flag off, the default's name is still recorded below
                            // but no type is required.
                            if (boolFormatValue) {//validate DataType
                                dataTypeParameter = _partOfFileName.getDataType();
                                if (dataTypeParameter == null || dataTypeParameter.equals("")) {
                                    if (_isAttr) {
                                        invalidConfigurationInfos
                                                .add(new InvalidConfigurationInfo(
                                                        parentInfo,
                                                        InvalidConfigurationInfo.Severity.ERROR,
                                                        MessageFormat
                                                                .format(
                                                                        Messages.getString("XmlFileExtensionValidator.Xml.Attribute.Runtime.default.notSetDataTyp"),
                                                                        parameterNameAsDefaultValue,
                                                                        _xmlFileElement
                                                                                .getElementName()),
                                                        nodeResolver
                                                                .resolveNode(_partOfFileName, ATTR_DATA_TYPE)));
                                    } else {
                                        invalidConfigurationInfos
                                                .add(new InvalidConfigurationInfo(
                                                        parentInfo,
                                                        InvalidConfigurationInfo.Severity.ERROR,
                                                        MessageFormat
                                                                .format(
                                                                        Messages.getString("XmlFileExtensionValidator.Xml.Value.Runtime.default.notSetDataTyp"),
                                                                        _xmlFileElement
                                                                                .getElementName(),
                                                                        parameterNameAsDefaultValue),
                                                        nodeResolver
                                                                .resolveNode(_partOfFileName, ATTR_DATA_TYPE)));
                                    }
                                    checkDataTypeBecauseDefault = false;
                                } else if (getListOfDataType("ALL_VALID_DATATYPES",
                                        mapOfDataTypeList).contains(dataTypeParameter
                                        .toLowerCase())) {
                                    // An accepted type here enables the format stage with the same
                                    // dataTypeParameter the entry declares.
                                    checkDataTypeBecauseDefault = true;
                                } else {
                                    if (_isAttr) {
                                        invalidConfigurationInfos
                                                .add(new InvalidConfigurationInfo(
                                                        parentInfo,
                                                        InvalidConfigurationInfo.Severity.ERROR,
                                                        MessageFormat
                                                                .format(
                                                                        Messages.getString("XmlFileExtensionValidator.Xml.Attribute.Runtime.default.invalidDataTyp"),
                                                                        dataTypeParameter,
                                                                        getListOfDataType("ALL_VALID_DATATYPES",
                                                                                mapOfDataTypeList)),
                                                        nodeResolver
                                                                .resolveNode(_partOfFileName, ATTR_DATA_TYPE)));
                                    } else {
                                        invalidConfigurationInfos
                                                .add(new InvalidConfigurationInfo(
                                                        parentInfo,
                                                        InvalidConfigurationInfo.Severity.ERROR,
                                                        MessageFormat
                                                                .format(
                                                                        Messages.getString("XmlFileExtensionValidator.Xml.Value.Runtime.default.invalidDataTyp"),
                                                                        _xmlFileElement
                                                                                .getElementName(),
                                                                        dataTypeParameter,
                                                                        parameterNameAsDefaultValue,
                                                                        getListOfDataType("ALL_VALID_DATATYPES",
                                                                                mapOfDataTypeList)),
                                                        nodeResolver
                                                                .resolveNode(_partOfFileName, ATTR_DATA_TYPE)));
                                    }
                                    checkDataTypeBecauseDefault = false;
                                }
                            }

                            // Runtime default names join the same list as runtime main names, once
                            // each.
                            if (!listOfRequestedRuntimeParameterNamesForAttributes
                                    .contains(parameterNameAsDefaultValue)) {//ad parameter only once
                                listOfRequestedRuntimeParameterNamesForAttributes
                                        .add(parameterNameAsDefaultValue);
                            }
                        } else {
                            // An empty runtime default name is reported at the default-value
                            // attribute, where the name was expected.
                            checkDataTypeBecauseDefault = false;
                            if (_isAttr) {
                                invalidConfigurationInfos
                                        .add(new InvalidConfigurationInfo(
                                                parentInfo,
                                                InvalidConfigurationInfo.Severity.ERROR,
                                                MessageFormat
                                                        .format(
                                                                Messages.getString("XmlFileExtensionValidator.Xml.Attribute.Runtime.default.notSetParameterName"),
                                                                _xmlFileElement.getElementName()),
                                                nodeResolver
                                                        .resolveNode(_partOfFileName, ATTR_DEFAULT_VALUE)));
                            } else {
                                invalidConfigurationInfos
                                        .add(new InvalidConfigurationInfo(
                                                parentInfo,
                                                InvalidConfigurationInfo.Severity.ERROR,
                                                MessageFormat
                                                        .format(
                                                                Messages.getString("XmlFileExtensionValidator.Xml.Value.Runtime.default.notSetParameterName"),
                                                                _xmlFileElement.getElementName()),
                                                nodeResolver
                                                        .resolveNode(_partOfFileName, ATTR_DEFAULT_VALUE)));
                            }
                        }
                    } else if (typeOfParameterDefaultValue
                            .equalsIgnoreCase(BasicArchiveConfiguration.KEY_OF_CONST_PARAMETER)) {
                        if (defaultValue == null) {
                            if (_isAttr) {
                                invalidConfigurationInfos
                                        .add(new InvalidConfigurationInfo(
                                                parentInfo,
                                                InvalidConfigurationInfo.Severity.ERROR,
                                                MessageFormat
                                                        .format(
                                                                Messages.getString("XmlFileExtensionValidator.Xml.Attribute.Constant.default.notSetValueOfConstantParameter"),
                                                                _partOfFileName.getNameOfParameter(),
                                                                _xmlFileElement.getElementName()),
                                                nodeResolver
                                                        .resolveNode(_partOfFileName, ATTR_DATA_TYPE)));

                            } else {
                                invalidConfigurationInfos
                                        .add(new InvalidConfigurationInfo(
                                                parentInfo,
                                                InvalidConfigurationInfo.Severity.ERROR,
                                                MessageFormat
                                                        .format(
                                                                Messages.getString("XmlFileExtensionValidator.Xml.Value.Constant.default.notSetValueOfConstantParameter"),
                                                                _xmlFileElement.getElementName()),
                                                nodeResolver
                                                        .resolveNode(_partOfFileName, ATTR_DATA_TYPE)));
                            }
                        } else {
                            // The constant default's value text, not a parameter name, is what is
                            // added to the constant list.
                            if (!listOfDefinedConstParameterNames
                                    .contains(defaultValue)) {//ad parameter only once
                                listOfDefinedConstParameterNames.add(defaultValue);
                            }
                        }
                        checkDataTypeBecauseDefault = false;
                    }
                }

            }

        }

        //now data-format validation, as far as a data-format is defined
        /*
         * 1. validation of the locales *
         */
        if (boolFormatValue && checkDataType || (boolFormatValue && checkDataTypeBecauseDefault)) {//value

            // Format settings are checked only with the format flag on and a data type accepted by
            // the main parameter or by the default. The supported locales are turned into
            // LANGUAGE_COUNTRY strings in upper case. Locales without a country give a
            // three-character string such as en_ and are dropped. Example: the German locale for
            // Germany becomes de_DE, which is stored as DE_DE.
            Locale[] supportedLocales = Locale.getAvailableLocales();
            List<String> listOfLocaleStrings = new ArrayList<String>();
            String loopStringLocale;
            for (int i = 0; i < supportedLocales.length; ++i) {
                loopStringLocale = supportedLocales[i].getLanguage() + "_"
                        + supportedLocales[i].getCountry();
                if (loopStringLocale.length() > 3) listOfLocaleStrings.add(loopStringLocale
                        .toUpperCase());
            }

            // Locale input is optional. When it is set, it is compared case-insensitively by
            // upper-casing, so de_de and DE_DE both pass when that locale exists. The error
            // message lists every accepted locale string.
            stringValue = _partOfFileName.getLocaleInput();
            if ((stringValue != null) && !stringValue.equals("")) {
                if (!listOfLocaleStrings.contains(stringValue.toUpperCase())) {
                    if (_isAttr) {
                        invalidConfigurationInfos
                                .add(new InvalidConfigurationInfo(
                                        parentInfo,
                                        InvalidConfigurationInfo.Severity.ERROR,
                                        MessageFormat
                                                .format(
                                                        Messages.getString("XmlFileExtensionValidator.Xml.Attribute.Formatting.errorNotSupportedLocaleInput"),
                                                        _partOfFileName.getNameOfParameter(),
                                                        _xmlFileElement.getElementName(),
                                                        stringValue,
                                                        listOfLocaleStrings),
                                        nodeResolver
                                                .resolveNode(_partOfFileName, ATTR_LOCALE_INPUT)));
                    } else {
                        invalidConfigurationInfos
                                .add(new InvalidConfigurationInfo(
                                        parentInfo,
                                        InvalidConfigurationInfo.Severity.ERROR,
                                        MessageFormat
                                                .format(
                                                        Messages.getString("XmlFileExtensionValidator.Xml.Value.Formatting.errorNotSupportedLocaleInput"),
                                                        _xmlFileElement.getElementName(),
                                                        stringValue,
                                                        listOfLocaleStrings),
                                        nodeResolver
                                                .resolveNode(_partOfFileName, ATTR_LOCALE_INPUT)));
                    }
                }
            }

            // The output locale follows the same rule as the input locale, with its own message
            // and the locale-output attribute as location.
            stringValue = _partOfFileName.getLocaleOutput();
            if ((stringValue != null) && !stringValue.equals("")) {
                if (!listOfLocaleStrings.contains(stringValue.toUpperCase())) {
                    if (_isAttr) {
                        invalidConfigurationInfos
                                .add(new InvalidConfigurationInfo(
                                        parentInfo,
                                        InvalidConfigurationInfo.Severity.ERROR,
                                        MessageFormat
                                                .format(
                                                        Messages.getString("XmlFileExtensionValidator.Xml.Attribute.Formatting.errorNotSupportedLocaleOutput"),
                                                        _partOfFileName.getNameOfParameter(),
                                                        _xmlFileElement.getElementName(),
                                                        stringValue,
                                                        listOfLocaleStrings),
                                        nodeResolver
                                                .resolveNode(_partOfFileName, ATTR_LOCALE_OUTPUT)));
                    } else {
                        invalidConfigurationInfos
                                .add(new InvalidConfigurationInfo(
                                        parentInfo,
                                        InvalidConfigurationInfo.Severity.ERROR,
                                        MessageFormat
                                                .format(
                                                        Messages.getString("XmlFileExtensionValidator.Xml.Value.Formatting.errorNotSupportedLocaleOutput"),
                                                        _xmlFileElement.getElementName(),
                                                        stringValue,
                                                        listOfLocaleStrings),
                                        nodeResolver
                                                .resolveNode(_partOfFileName, ATTR_LOCALE_OUTPUT)));
                    }
                }
            }

            /*
             * 2. Validations for each data type *
             */
            if (getListOfDataType("ALL_DATATYPES_4_FORMATTING", mapOfDataTypeList).contains(
                    dataTypeParameter.toLowerCase())) {
                // Only types in ALL_DATATYPES_4_FORMATTING get format-string checks; other types
                // get the warning at the end. Input and output format strings are optional, and
                // each type checks only the directions handled below.
                formatStringInput = _partOfFileName.getDataFormatInput();
                formatStringOutput = _partOfFileName.getDataFormatOutput();

                if (getListOfDataType("DATATYPES_4_FORMATTING_DATE", mapOfDataTypeList).contains(
                        dataTypeParameter.toLowerCase())) {//input
                    // Date format strings are matched exactly, case included, against the input
                    // list and the output list separately.
                    if (formatStringInput != null && !formatStringInput.equals("")) {
                        if (!getListOfDataType("VALID_FORMAT_STRINGS_4_DATE_IN", mapOfDataTypeList).contains(
                                formatStringInput)) {
                            if (_isAttr) {
                                invalidConfigurationInfos
                                        .add(new InvalidConfigurationInfo(
                                                parentInfo,
                                                InvalidConfigurationInfo.Severity.ERROR,
                                                MessageFormat
                                                        .format(
                                                                Messages.getString("XmlFileExtensionValidator.Xml.Attribute.Formatting.date.errorInvalidFormatStringInput"),
                                                                _partOfFileName
                                                                        .getNameOfParameter(),
                                                                _xmlFileElement.getElementName(),
                                                                formatStringInput,
                                                                getListOfDataType("VALID_FORMAT_STRINGS_4_DATE_IN",
                                                                        mapOfDataTypeList)),
                                                nodeResolver
                                                        .resolveNode(_partOfFileName, ATTR_DATA_FORMAT_INPUT)));
                            } else {
                                invalidConfigurationInfos
                                        .add(new InvalidConfigurationInfo(
                                                parentInfo,
                                                InvalidConfigurationInfo.Severity.ERROR,
                                                MessageFormat
                                                        .format(
                                                                Messages.getString("XmlFileExtensionValidator.Xml.Value.Formatting.date.errorInvalidFormatStringInput"),
                                                                _xmlFileElement.getElementName(),
                                                                formatStringInput,
                                                                getListOfDataType("VALID_FORMAT_STRINGS_4_DATE_IN",
                                                                        mapOfDataTypeList)),
                                                nodeResolver
                                                        .resolveNode(_partOfFileName, ATTR_DATA_FORMAT_INPUT)));
                            }
                        }
                    }
                    // An empty or missing date output format is accepted without a message.
                    if (formatStringOutput != null && !formatStringOutput.equals("")) {//output
                        if (!getListOfDataType("VALID_FORMAT_STRINGS_4_DATE_OUT", mapOfDataTypeList).contains(
                                formatStringOutput)) {
                            if (_isAttr) {
                                invalidConfigurationInfos
                                        .add(new InvalidConfigurationInfo(
                                                parentInfo,
                                                InvalidConfigurationInfo.Severity.ERROR,
                                                MessageFormat
                                                        .format(
                                                                Messages.getString("XmlFileExtensionValidator.Xml.Attribute.Formatting.date.errorInvalidFormatStringOutput"),
                                                                _partOfFileName
                                                                        .getNameOfParameter(),
                                                                _xmlFileElement.getElementName(),
                                                                formatStringOutput,
                                                                getListOfDataType("VALID_FORMAT_STRINGS_4_DATE_OUT",
                                                                        mapOfDataTypeList)),
                                                nodeResolver
                                                        .resolveNode(_partOfFileName, ATTR_DATA_FORMAT_OUTPUT)));
                            } else {
                                invalidConfigurationInfos
                                        .add(new InvalidConfigurationInfo(
                                                parentInfo,
                                                InvalidConfigurationInfo.Severity.ERROR,
                                                MessageFormat
                                                        .format(
                                                                Messages.getString("XmlFileExtensionValidator.Xml.Value.Formatting.date.errorInvalidFormatStringOutput"),
                                                                _xmlFileElement.getElementName(),
                                                                formatStringOutput,
                                                                getListOfDataType("VALID_FORMAT_STRINGS_4_DATE_OUT",
                                                                        mapOfDataTypeList)),
                                                nodeResolver
                                                        .resolveNode(_partOfFileName, ATTR_DATA_FORMAT_OUTPUT)));
                            }
                        }
                    }
                } else if (getListOfDataType("DATATYPES_4_FORMATTING_STRING", mapOfDataTypeList).contains(
                        dataTypeParameter.toLowerCase())) {
                    // Strings check only the output format, against a list shared by both
                    // directions; an input format given for a string is not inspected.
                    if (formatStringOutput != null && !formatStringOutput.equals("")) {//output
                        if (!getListOfDataType(
                                "VALID_FORMAT_STRINGS_4_STRING_IN_OUT",
                                mapOfDataTypeList) //other validation here than in other date-formats
                                .contains(formatStringOutput)) {
                            if (_isAttr) {
                                invalidConfigurationInfos
                                        .add(new InvalidConfigurationInfo(
                                                parentInfo,
                                                InvalidConfigurationInfo.Severity.ERROR,
                                                MessageFormat
                                                        .format(
                                                                Messages.getString("XmlFileExtensionValidator.Xml.Attribute.Formatting.string.errorInvalidFormatStringOutput"),
                                                                _partOfFileName
                                                                        .getNameOfParameter(),
                                                                _xmlFileElement.getElementName(),
                                                                formatStringOutput,
                                                                getListOfDataType("VALID_FORMAT_STRINGS_4_STRING_IN_OUT",
                                                                        mapOfDataTypeList)),
                                                nodeResolver
                                                        .resolveNode(_partOfFileName, ATTR_DATA_FORMAT_OUTPUT)));
                            } else {
                                invalidConfigurationInfos
                                        .add(new InvalidConfigurationInfo(
                                                parentInfo,
                                                InvalidConfigurationInfo.Severity.ERROR,
                                                MessageFormat
                                                        .format(
                                                                Messages.getString("XmlFileExtensionValidator.Xml.Value.Formatting.string.errorInvalidFormatStringOutput"),
                                                                _xmlFileElement.getElementName(),
                                                                formatStringOutput,
                                                                getListOfDataType("VALID_FORMAT_STRINGS_4_STRING_IN_OUT",
                                                                        mapOfDataTypeList)),
                                                nodeResolver
                                                        .resolveNode(_partOfFileName, ATTR_DATA_FORMAT_OUTPUT)));
                            }
                        }
                    }
                } else if (getListOfDataType("DATATYPES_4_FORMATTING_BOOLEAN", mapOfDataTypeList).contains(
                        dataTypeParameter.toLowerCase())) {//input
                    // The boolean input format is lowercased before the lookup, so any casing
                    // passes when the lowercase form is listed. A match is remembered in
                    // validBooleanFormatStringInput for the default-value check at the end.
                    if (formatStringInput != null && !formatStringInput.equals("")) {
                        if (!getListOfDataType("VALID_FORMAT_STRINGS_4_BOOLEAN_IN", mapOfDataTypeList).contains(
                                formatStringInput.toLowerCase())) {
                            if (_isAttr) {
                                invalidConfigurationInfos
                                        .add(new InvalidConfigurationInfo(
                                                parentInfo,
                                                InvalidConfigurationInfo.Severity.ERROR,
                                                MessageFormat
                                                        .format(
                                                                Messages.getString("XmlFileExtensionValidator.Xml.Attribute.Formatting.boolean.errorInvalidFormatStringInput"),
                                                                _partOfFileName
                                                                        .getNameOfParameter(),
                                                                _xmlFileElement.getElementName(),
                                                                formatStringInput,
                                                                getListOfDataType("VALID_FORMAT_STRINGS_4_BOOLEAN_IN",
                                                                        mapOfDataTypeList)),
                                                nodeResolver
                                                        .resolveNode(_partOfFileName, ATTR_DATA_FORMAT_INPUT)));
                            } else {
                                invalidConfigurationInfos
                                        .add(new InvalidConfigurationInfo(
                                                parentInfo,
                                                InvalidConfigurationInfo.Severity.ERROR,
                                                MessageFormat
                                                        .format(
                                                                Messages.getString("XmlFileExtensionValidator.Xml.Value.Formatting.boolean.errorInvalidFormatStringInput"),
                                                                _xmlFileElement.getElementName(),
                                                                formatStringInput,
                                                                getListOfDataType("VALID_FORMAT_STRINGS_4_BOOLEAN_IN",
                                                                        mapOfDataTypeList)),
                                                nodeResolver
                                                        .resolveNode(_partOfFileName, ATTR_DATA_FORMAT_INPUT)));
                            }
                            // A rejected input format keeps the default-value check below from
                            // running.
                            validBooleanFormatStringInput = false;
                        } else {
                            validBooleanFormatStringInput = true;
                        }
                    }
                    // The boolean output format, by contrast, must match its list exactly, case
                    // included.
                    if (formatStringOutput != null && !formatStringOutput.equals("")) {//output
                        if (!getListOfDataType("VALID_FORMAT_STRINGS_4_BOOLEAN_OUT", mapOfDataTypeList).contains(
                                formatStringOutput)) {
                            if (_isAttr) {
                                invalidConfigurationInfos
                                        .add(new InvalidConfigurationInfo(
                                                parentInfo,
                                                InvalidConfigurationInfo.Severity.ERROR,
                                                MessageFormat
                                                        .format(
                                                                Messages.getString("XmlFileExtensionValidator.Xml.Attribute.Formatting.boolean.errorInvalidFormatStringOutput"),
                                                                _partOfFileName
                                                                        .getNameOfParameter(),
                                                                _xmlFileElement.getElementName(),
                                                                formatStringOutput,
                                                                getListOfDataType("VALID_FORMAT_STRINGS_4_BOOLEAN_OUT",
                                                                        mapOfDataTypeList)),
                                                nodeResolver
                                                        .resolveNode(_partOfFileName, ATTR_DATA_FORMAT_OUTPUT)));
                            } else {
                                invalidConfigurationInfos
                                        .add(new InvalidConfigurationInfo(
                                                parentInfo,
                                                InvalidConfigurationInfo.Severity.ERROR,
                                                MessageFormat
                                                        .format(
                                                                Messages.getString("XmlFileExtensionValidator.Xml.Value.Formatting.boolean.errorInvalidFormatStringOutput"),
                                                                _xmlFileElement.getElementName(),
                                                                formatStringOutput,
                                                                getListOfDataType("VALID_FORMAT_STRINGS_4_BOOLEAN_OUT",
                                                                        mapOfDataTypeList)),
                                                nodeResolver
                                                        .resolveNode(_partOfFileName, ATTR_DATA_FORMAT_OUTPUT)));
                            }
                        }
                    }
                } else if (getListOfDataType("DATATYPES_4_FORMATTING_INTEGER", mapOfDataTypeList).contains(
                        dataTypeParameter.toLowerCase())) {
                    // Integer input formats are compared lowercased, while the output check below
                    // requires an exact match.
                    if (formatStringInput != null && !formatStringInput.equals("")) {//input
                        if (!getListOfDataType("VALID_FORMAT_STRINGS_4_INTEGER_IN", mapOfDataTypeList).contains(
                                formatStringInput.toLowerCase())) {
                            if (_isAttr) {
                                invalidConfigurationInfos
                                        .add(new InvalidConfigurationInfo(
                                                parentInfo,
                                                InvalidConfigurationInfo.Severity.ERROR,
                                                MessageFormat
                                                        .format(
                                                                Messages.getString("XmlFileExtensionValidator.Xml.Attribute.Formatting.integer.errorInvalidFormatStringInput"),
                                                                _partOfFileName
                                                                        .getNameOfParameter(),
                                                                _xmlFileElement.getElementName(),
                                                                formatStringInput,
                                                                getListOfDataType("VALID_FORMAT_STRINGS_4_INTEGER_IN",
                                                                        mapOfDataTypeList)),
                                                nodeResolver
                                                        .resolveNode(_partOfFileName, ATTR_DATA_FORMAT_INPUT)));
                            } else {
                                invalidConfigurationInfos
                                        .add(new InvalidConfigurationInfo(
                                                parentInfo,
                                                InvalidConfigurationInfo.Severity.ERROR,
                                                MessageFormat
                                                        .format(
                                                                Messages.getString("XmlFileExtensionValidator.Xml.Value.Formatting.integer.errorInvalidFormatStringInput"),
                                                                _xmlFileElement.getElementName(),
                                                                formatStringInput,
                                                                getListOfDataType("VALID_FORMAT_STRINGS_4_INTEGER_IN",
                                                                        mapOfDataTypeList)),
                                                nodeResolver
                                                        .resolveNode(_partOfFileName, ATTR_DATA_FORMAT_INPUT)));
                            }
                        }
                    }
                    // The integer output format is matched exactly against
                    // VALID_FORMAT_STRINGS_4_INTEGER_OUT.
                    if (formatStringOutput != null && !formatStringOutput.equals("")) {//output
                        if (!getListOfDataType("VALID_FORMAT_STRINGS_4_INTEGER_OUT", mapOfDataTypeList).contains(
                                formatStringOutput)) {
                            if (_isAttr) {
                                invalidConfigurationInfos
                                        .add(new InvalidConfigurationInfo(
                                                parentInfo,
                                                InvalidConfigurationInfo.Severity.ERROR,
                                                MessageFormat
                                                        .format(
                                                                Messages.getString("XmlFileExtensionValidator.Xml.Attribute.Formatting.integer.errorInvalidFormatStringOutput"),
                                                                _partOfFileName
                                                                        .getNameOfParameter(),
                                                                _xmlFileElement.getElementName(),
                                                                formatStringOutput,
                                                                getListOfDataType("VALID_FORMAT_STRINGS_4_INTEGER_OUT",
                                                                        mapOfDataTypeList)),
                                                nodeResolver
                                                        .resolveNode(_partOfFileName, ATTR_DATA_FORMAT_OUTPUT)));
                            } else {
                                invalidConfigurationInfos
                                        .add(new InvalidConfigurationInfo(
                                                parentInfo,
                                                InvalidConfigurationInfo.Severity.ERROR,
                                                MessageFormat
                                                        .format(
                                                                Messages.getString("XmlFileExtensionValidator.Xml.Value.Formatting.integer.errorInvalidFormatStringOutput"),
                                                                _xmlFileElement.getElementName(),
                                                                formatStringOutput,
                                                                getListOfDataType("VALID_FORMAT_STRINGS_4_INTEGER_OUT",
                                                                        mapOfDataTypeList)),
                                                nodeResolver
                                                        .resolveNode(_partOfFileName, ATTR_DATA_FORMAT_OUTPUT)));
                            }
                        }
                    }
                } else if (getListOfDataType("DATATYPES_4_FORMATTING_FLOAT", mapOfDataTypeList).contains(
                        dataTypeParameter.toLowerCase())) {
                    //only validate output
                    if (formatStringOutput != null && !formatStringOutput.equals("")) {//output
                        // Float formats are checked for output only; an input format is not
                        // inspected.
                        if (!getListOfDataType("VALID_FORMAT_STRINGS_4_FLOAT_OUT", mapOfDataTypeList).contains(
                                formatStringOutput)) {
                            if (_isAttr) {
                                invalidConfigurationInfos
                                        .add(new InvalidConfigurationInfo(
                                                parentInfo,
                                                InvalidConfigurationInfo.Severity.ERROR,
                                                MessageFormat
                                                        .format(
                                                                Messages.getString("XmlFileExtensionValidator.Xml.Attribute.Formatting.float.errorInvalidFormatStringOutput"),
                                                                _partOfFileName
                                                                        .getNameOfParameter(),
                                                                _xmlFileElement.getElementName(),
                                                                formatStringOutput,
                                                                getListOfDataType("VALID_FORMAT_STRINGS_4_FLOAT_OUT",
                                                                        mapOfDataTypeList)),
                                                nodeResolver
                                                        .resolveNode(_partOfFileName, ATTR_DATA_FORMAT_OUTPUT)));
                            } else {
                                invalidConfigurationInfos
                                        .add(new InvalidConfigurationInfo(
                                                parentInfo,
                                                InvalidConfigurationInfo.Severity.ERROR,
                                                MessageFormat
                                                        .format(
                                                                Messages.getString("XmlFileExtensionValidator.Xml.Value.Formatting.float.errorInvalidFormatStringOutput"),
                                                                _xmlFileElement.getElementName(),
                                                                formatStringOutput,
                                                                getListOfDataType("VALID_FORMAT_STRINGS_4_FLOAT_OUT",
                                                                        mapOfDataTypeList)),
                                                nodeResolver
                                                        .resolveNode(_partOfFileName, ATTR_DATA_FORMAT_OUTPUT)));
                            }
                        }
                    }
                } else if (getListOfDataType("DATATYPES_4_FORMATTING_CURRENCY", mapOfDataTypeList).contains(
                        dataTypeParameter.toLowerCase())) {
                    //currency formatting is not supported, only a warning is reported
                    if (_isAttr) {
                        // Currency is in the formattable type list but only draws a WARNING rather
                        // than an ERROR, and no format string is checked for it.
                        invalidConfigurationInfos
                                .add(new InvalidConfigurationInfo(
                                        parentInfo,
                                        InvalidConfigurationInfo.Severity.WARNING,
                                        MessageFormat
                                                .format(
                                                        Messages.getString("XmlFileExtensionValidator.Xml.Attribute.Formatting.currency.notSupportedDataTypeCurrency"),
                                                        _partOfFileName.getNameOfParameter(),
                                                        _xmlFileElement.getElementName(),
                                                        dataTypeParameter),
                                        nodeResolver.resolveNode(_partOfFileName, ATTR_DATA_TYPE)));
                    } else {
                        // The value variant of the currency warning names the element and the data
                        // type only.
                        invalidConfigurationInfos
                                .add(new InvalidConfigurationInfo(
                                        parentInfo,
                                        InvalidConfigurationInfo.Severity.WARNING,
                                        MessageFormat
                                                .format(
                                                        Messages.getString("XmlFileExtensionValidator.Xml.Value.Formatting.currency.notSupportedDataTypeCurrency"),
                                                        _xmlFileElement.getElementName(),
                                                        dataTypeParameter),
                                        nodeResolver.resolveNode(_partOfFileName, ATTR_DATA_TYPE)));
                    }
                }

            } else {
                // A data type outside the formattable list, with the format flag set, draws a
                // WARNING that lists the formattable types.
                if (_isAttr) {
                    invalidConfigurationInfos
                            .add(new InvalidConfigurationInfo(
                                    parentInfo,
                                    InvalidConfigurationInfo.Severity.WARNING,
                                    MessageFormat
                                            .format(
                                                    Messages.getString("XmlFileExtensionValidator.Xml.Attribute.Formatting.notFormatableDataType"),
                                                    _partOfFileName.getNameOfParameter(),
                                                    _xmlFileElement.getElementName(),
                                                    dataTypeParameter,
                                                    getListOfDataType("ALL_DATATYPES_4_FORMATTING",
                                                            mapOfDataTypeList)),
                                    nodeResolver.resolveNode(_partOfFileName, ATTR_DATA_TYPE)));
                } else {
                    invalidConfigurationInfos
                            .add(new InvalidConfigurationInfo(
                                    parentInfo,
                                    InvalidConfigurationInfo.Severity.WARNING,
                                    MessageFormat
                                            .format(
                                                    Messages.getString("XmlFileExtensionValidator.Xml.Value.Formatting.notFormatableDataType"),
                                                    _xmlFileElement.getElementName(),
                                                    dataTypeParameter,
                                                    getListOfDataType("ALL_DATATYPES_4_FORMATTING",
                                                            mapOfDataTypeList)),
                                    nodeResolver.resolveNode(_partOfFileName, ATTR_DATA_TYPE)));
                }
            }
        }

        // check if the default value works with the boolean input format string
        if (useDefaultAndDefaultValueNotNull && validBooleanFormatStringInput
                && !BasicArchiveConfiguration.KEY_OF_MOMS_PARAMETER.equalsIgnoreCase(_partOfFileName.getTypeOfDefaultParameter())
                && !BasicArchiveConfiguration.KEY_OF_RUNTIME_PARAMETER.equalsIgnoreCase(_partOfFileName.getTypeOfDefaultParameter())) {
            // Runs only when a non-null default is used, the boolean input format was accepted,
            // and the default is not typed MOMS or runtime, so the default is a literal. The
            // format is split at its first slash into a true text and a false text, and the
            // default must equal one of them exactly. Example: an input format yes/no gives index
            // 3, true text yes and false text no; a default of maybe is reported, while yes
            // passes.
            int helpIntIn = formatStringInput.indexOf("/");
            String helpStrTrueIn = formatStringInput.substring(0, helpIntIn);
            String helptStrFalseIn = formatStringInput.substring(helpIntIn + 1);

            if (!defaultValue.equals(helpStrTrueIn) && !defaultValue.equals(helptStrFalseIn)) {//problem by working with default value
                // The message carries the format, the default and both halves, and points at the
                // data-type attribute.
                if (_isAttr) {
                    invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
                            InvalidConfigurationInfo.Severity.ERROR,
                            MessageFormat.format(Messages
                                    .getString("XmlFileExtensionValidator.Xml.Attribute.Formatting.boolean.defaultValueNotSuitableToFormatInputString"),
                                    _partOfFileName.getNameOfParameter(), _xmlFileElement
                                            .getElementName(), formatStringInput, defaultValue,
                                    helpStrTrueIn, helptStrFalseIn), nodeResolver.resolveNode(
                            _partOfFileName, ATTR_DATA_TYPE)));
                } else {
                    invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
                            InvalidConfigurationInfo.Severity.ERROR,
                            MessageFormat.format(Messages
                                    .getString("XmlFileExtensionValidator.Xml.Value.Formatting.boolean.defaultValueNotSuitableToFormatInputString"),
                                    _xmlFileElement.getElementName(), formatStringInput,
                                    defaultValue, helpStrTrueIn, helptStrFalseIn), nodeResolver
                                    .resolveNode(_partOfFileName, ATTR_DATA_TYPE)));
                }

            }
        }

    }

    /**
     * Validates a single attribute of an xml element.
     */
    private void validateXmlAttribute(
            XmlFileElement _xmlFileElement,
            PartOfFileName _partOfFileName,
            String _nameOfParent,
            Element _element) {

        // The locals mirror those of validateXmlElement and play the same roles. Here every
        // finding uses the Attribute message texts, since this method handles attributes only.
        Parameter helpParameter = null;
        Parameter helpParameterAsDefaultValue = null;
        String stringValue = null;
        boolean validBooleanFormatStringInput = false;
        boolean useDefaultAndDefaultValueNotNull = false;
        Boolean boolUseDefaultValue = false;
        String defaultValue = null;
        Boolean boolFormatValue = null;
        String formatStringInput = null;
        String formatStringOutput = null;
        String dataTypeParameter = "not-set";
        boolean checkDataType = false;
        boolean checkDataTypeBecauseDefault = false;
        Map<String, List<String>> mapOfDataTypeList = XmlFileConfiguration.MAP_OF_DATATYPE_LIST;

        _xmlFileElement.getElementNamespace();

        // As in validateXmlElement, a missing format flag is reported with the parameter and
        // element names at the format-value attribute.
        boolFormatValue = _partOfFileName.getFormatValue();
        if (boolFormatValue == null) {
            invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                    parentInfo,
                    InvalidConfigurationInfo.Severity.ERROR,
                    MessageFormat.format(
                            Messages.getString("XmlFileExtensionValidator.Xml.Attribute.Formatting.notSetFlagFormatValue"),
                            _partOfFileName.getNameOfParameter(),
                            _xmlFileElement.getElementName()),
                    nodeResolver.resolveNode(_partOfFileName, ATTR_FORMAT_VALUE)));
        }

        /* Work on the type of parameter attribute */
        String typeOfParameter = _partOfFileName.getTypeOfParameter();
        // A missing or unknown parameter type skips the parameter checks. The use-default checks
        // below still run.
        if (typeOfParameter == null || typeOfParameter.equals("")) {//no type
            invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                    parentInfo,
                    InvalidConfigurationInfo.Severity.ERROR,
                    MessageFormat.format(
                            Messages.getString("XmlFileExtensionValidator.Xml.Attribute.notSetParameterType"),
                            _partOfFileName.getNameOfParameter()),
                    nodeResolver.resolveNode(_partOfFileName, ATTR_TYPE_OF_PARAMETER)));

        } else if (!(typeOfParameter.equalsIgnoreCase(BasicArchiveConfiguration.KEY_OF_MOMS_PARAMETER)
                || typeOfParameter.equalsIgnoreCase(BasicArchiveConfiguration.KEY_OF_CONST_PARAMETER)
                || typeOfParameter.equalsIgnoreCase(BasicArchiveConfiguration.KEY_OF_RUNTIME_PARAMETER))) {//invalid type
            invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                    parentInfo,
                    InvalidConfigurationInfo.Severity.ERROR,
                    MessageFormat.format(
                            Messages.getString("XmlFileExtensionValidator.Xml.Attribute.invalidParameterType"),
                            _partOfFileName.getNameOfParameter(),
                            _xmlFileElement.getElementName(),
                            typeOfParameter,
                            BasicArchiveConfiguration.VALID_KEYS_OF_PARAMETER_TYPES),
                    nodeResolver.resolveNode(_partOfFileName, ATTR_TYPE_OF_PARAMETER)));

        } else {//valid type
            // The MOMS and runtime branches share this name; the constant branch reads it again.
            String parameterName = _partOfFileName.getNameOfParameter();

            if (typeOfParameter.equalsIgnoreCase(BasicArchiveConfiguration.KEY_OF_MOMS_PARAMETER)) {
                if (parameterName != null && !parameterName.equals("")) {
                    // An unknown MOMS name is reported, and the name is still recorded below.
                    helpParameter = parameterValidator.getParameter(parameterName);
                    if (helpParameter == null) {
                        invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                                parentInfo,
                                InvalidConfigurationInfo.Severity.ERROR,
                                MessageFormat.format(
                                        Messages.getString("XmlFileExtensionValidator.Xml.Attribute.Moms.invalidParameterNameDoesNotExist"),
                                        parameterName,
                                        _xmlFileElement.getElementName()),
                                nodeResolver.resolveNode(_partOfFileName, ATTR_NAME_OF_PARAMETER)));
                        checkDataType = false;
                    } else {
                        //validate DataType
                        dataTypeParameter = helpParameter.getType();
                        if (dataTypeParameter == null || dataTypeParameter.equals("")) {
                            invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                                    parentInfo,
                                    InvalidConfigurationInfo.Severity.ERROR,
                                    MessageFormat.format(
                                            Messages.getString("XmlFileExtensionValidator.Xml.Attribute.Moms.notSetDataTyp"),
                                            helpParameter.getName(),
                                            _xmlFileElement.getElementName()),
                                    nodeResolver.resolveNode(_partOfFileName, ATTR_DATA_TYPE)));
                        } else if (getListOfDataType("ALL_VALID_DATATYPES",
                                mapOfDataTypeList).contains(dataTypeParameter.toLowerCase())) {//valid list
                            // An accepted declared type of the MOMS parameter enables the format
                            // stage.
                            checkDataType = true;
                        } else {//invalid data type
                            checkDataType = false;
                            invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                                    parentInfo,
                                    InvalidConfigurationInfo.Severity.ERROR,
                                    MessageFormat.format(
                                            Messages.getString("XmlFileExtensionValidator.Xml.Attribute.Moms.invalidDataTyp"),
                                            helpParameter.getName(),
                                            _xmlFileElement.getElementName(),
                                            dataTypeParameter,
                                            getListOfDataType("ALL_VALID_DATATYPES", mapOfDataTypeList)),
                                    nodeResolver.resolveNode(_partOfFileName, ATTR_DATA_TYPE)));
                        }
                    }
                    // Each MOMS name is recorded once, known or not, in the list reported by
                    // getDocumentParametersToSelect.
                    if (!listOfRequestedMomsParameterNames.contains(parameterName)) {//ad only once
                        listOfRequestedMomsParameterNames.add(parameterName);
                    }
                } else {//no defined Moms parameter name
                    invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                            parentInfo,
                            InvalidConfigurationInfo.Severity.ERROR,
                            MessageFormat.format(
                                    Messages.getString("XmlFileExtensionValidator.Xml.Attribute.Moms.notSetParameterName"),
                                    _xmlFileElement.getElementName()),
                            nodeResolver.resolveNode(_partOfFileName, ATTR_NAME_OF_PARAMETER)));
                    checkDataType = false;
                }
            } else if (typeOfParameter.equalsIgnoreCase(BasicArchiveConfiguration.KEY_OF_RUNTIME_PARAMETER)) {
                if (parameterName != null && !parameterName.equals("")) {
                    // As for elements, a runtime parameter's type comes from the entry itself and
                    // is required only with the format flag on.
                    if (boolFormatValue) {//validate Data type
                        dataTypeParameter = _partOfFileName.getDataType();
                        if (dataTypeParameter == null || dataTypeParameter.equals("")) {
                            invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                                    parentInfo,
                                    InvalidConfigurationInfo.Severity.ERROR,
                                    MessageFormat.format(
                                            Messages.getString("XmlFileExtensionValidator.Xml.Attribute.Runtime.notSetDataTyp"),
                                            parameterName,
                                            _xmlFileElement.getElementName()),
                                    nodeResolver.resolveNode(_partOfFileName, ATTR_DATA_TYPE)));
                            checkDataType = false;
                        } else if (getListOfDataType("ALL_VALID_DATATYPES",
                                mapOfDataTypeList).contains(dataTypeParameter.toLowerCase())) {//valid list
                            checkDataType = true;
                        } else {//invalid data type
                            checkDataType = false;
                            invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                                    parentInfo,
                                    InvalidConfigurationInfo.Severity.ERROR,
                                    MessageFormat.format(
                                            Messages.getString("XmlFileExtensionValidator.Xml.Attribute.Runtime.invalidDataTyp"),
                                            parameterName,
                                            _xmlFileElement.getElementName(),
                                            dataTypeParameter,
                                            getListOfDataType("ALL_VALID_DATATYPES", mapOfDataTypeList)),
                                    nodeResolver.resolveNode(_partOfFileName, ATTR_DATA_TYPE)));
                        }
                    }
                    // Runtime names used by attributes are recorded once in the list reported for
                    // event type 2.
                    if (!listOfRequestedRuntimeParameterNamesForAttributes.contains(parameterName)) {//ad only once
                        listOfRequestedRuntimeParameterNamesForAttributes.add(parameterName);
                    }
                } else {//no name for runtime parameter
                    invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                            parentInfo,
                            InvalidConfigurationInfo.Severity.ERROR,
                            MessageFormat.format(
                                    Messages.getString("XmlFileExtensionValidator.Xml.Attribute.Runtime.notSetParameterName"),
                                    _xmlFileElement.getElementName()),
                            nodeResolver.resolveNode(_partOfFileName, ATTR_NAME_OF_PARAMETER)));
                    checkDataType = false;
                }
            } else if (typeOfParameter.equalsIgnoreCase(BasicArchiveConfiguration.KEY_OF_CONST_PARAMETER)) {
                parameterName = _partOfFileName.getNameOfParameter();
                if (parameterName != null && !parameterName.equals("")) {
                    // The constant's name enters the shared constant list once.
                    if (!listOfDefinedConstParameterNames.contains(parameterName)) {//ad only once
                        listOfDefinedConstParameterNames.add(parameterName);
                    }
                } else {
                    invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                            parentInfo,
                            InvalidConfigurationInfo.Severity.ERROR,
                            MessageFormat.format(
                                    Messages.getString("XmlFileExtensionValidator.Xml.Attribute.Constant.notSetParameterName"),
                                    _xmlFileElement.getElementName()),
                            nodeResolver.resolveNode(_partOfFileName, ATTR_NAME_OF_PARAMETER)));
                }
                // Unlike validateXmlElement, an empty constant value is reported here as well as a
                // missing one.
                defaultValue = _partOfFileName.getDefaultValue();
                if (defaultValue == null || defaultValue.equals("")) {
                    invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                            parentInfo,
                            InvalidConfigurationInfo.Severity.ERROR,
                            MessageFormat.format(
                                    Messages.getString("XmlFileExtensionValidator.Xml.Attribute.Constant.notSetValue"),
                                    _partOfFileName.getNameOfParameter(),
                                    _xmlFileElement.getElementName()),
                            nodeResolver.resolveNode(_partOfFileName, ATTR_NAME_OF_PARAMETER)));
                }
                checkDataType = false;
            }
        }// end validate type

        // A missing use-default flag is an error; true requires a default value, and false needs
        // nothing further.
        boolUseDefaultValue = _partOfFileName.getUseDefaultValue();
        if (boolUseDefaultValue == null) {
            invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                    parentInfo,
                    InvalidConfigurationInfo.Severity.ERROR,
                    MessageFormat.format(
                            Messages.getString("XmlFileExtensionValidator.Xml.Attribute.notSetUseDefault"),
                            _xmlFileElement.getElementName(),
                            _partOfFileName.getNameOfParameter()),
                    nodeResolver.resolveNode(_partOfFileName, ATTR_USE_DEFAULT)));
        } else if (boolUseDefaultValue) {
            defaultValue = _partOfFileName.getDefaultValue();
            if (defaultValue == null) {
                invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                        parentInfo,
                        InvalidConfigurationInfo.Severity.ERROR,
                        MessageFormat.format(
                                Messages.getString("XmlFileExtensionValidator.Xml.Attribute.default.notSetDefaultValue"),
                                _xmlFileElement.getElementName(),
                                _partOfFileName.getNameOfParameter()),
                        nodeResolver.resolveNode(_partOfFileName, ATTR_DEFAULT_VALUE)));
                useDefaultAndDefaultValueNotNull = false;
            } else {
                // Marked before the type check, so the boolean default check can still run when
                // the default's type is empty or unknown.
                useDefaultAndDefaultValueNotNull = true;
                String typeOfParameterDefaultValue = _partOfFileName.getTypeOfDefaultParameter();
                if (typeOfParameterDefaultValue == null || typeOfParameterDefaultValue.equals("")) {
                    invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                            parentInfo,
                            InvalidConfigurationInfo.Severity.ERROR,
                            MessageFormat.format(
                                    Messages.getString("XmlFileExtensionValidator.Xml.Attribute.default.notSetParameterType"),
                                    _partOfFileName.getNameOfParameter(),
                                    _xmlFileElement.getElementName(),
                                    typeOfParameterDefaultValue,
                                    _partOfFileName.getDefaultValue(),
                                    BasicArchiveConfiguration.VALID_KEYS_OF_PARAMETER_TYPES),
                            nodeResolver.resolveNode(_partOfFileName, ATTR_TYPE_OF_PARAMETER)));
                } else if (!(typeOfParameterDefaultValue.equalsIgnoreCase(BasicArchiveConfiguration.KEY_OF_MOMS_PARAMETER)
                        || typeOfParameterDefaultValue.equalsIgnoreCase(BasicArchiveConfiguration.KEY_OF_CONST_PARAMETER)
                        || typeOfParameterDefaultValue.equalsIgnoreCase(BasicArchiveConfiguration.KEY_OF_RUNTIME_PARAMETER))) {//invalid type
                    invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                            parentInfo,
                            InvalidConfigurationInfo.Severity.ERROR,
                            MessageFormat.format(
                                    Messages.getString("XmlFileExtensionValidator.Xml.Attribute.default.invalidParameterType"),
                                    _partOfFileName.getNameOfParameter(),
                                    _xmlFileElement.getElementName(),
                                    typeOfParameterDefaultValue,
                                    _partOfFileName.getDefaultValue(),
                                    BasicArchiveConfiguration.VALID_KEYS_OF_PARAMETER_TYPES),
                            nodeResolver.resolveNode(_partOfFileName, ATTR_TYPE_OF_PARAMETER)));
                } else {//valid type
                    String parameterNameAsDefaultValue = null;
                    // A MOMS default names a parameter that must exist in the parameter validator.
                    if (typeOfParameterDefaultValue.equalsIgnoreCase(BasicArchiveConfiguration.KEY_OF_MOMS_PARAMETER)) {
                        parameterNameAsDefaultValue = defaultValue;
                        if (parameterNameAsDefaultValue != null && !parameterNameAsDefaultValue.equals("")) {
                            // The lookup result decides whether the default can enable the format
                            // stage.
                            helpParameterAsDefaultValue = parameterValidator.getParameter(parameterNameAsDefaultValue);
                            if (helpParameterAsDefaultValue == null) {
                                checkDataTypeBecauseDefault = false;
                                invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                                        parentInfo,
                                        InvalidConfigurationInfo.Severity.ERROR,
                                        MessageFormat.format(
                                                Messages.getString("XmlFileExtensionValidator.Xml.Attribute.Moms.default.invalidParameterNameDoesNotExist"),
                                                parameterNameAsDefaultValue,
                                                _xmlFileElement.getElementName()),
                                        nodeResolver.resolveNode(_partOfFileName, ATTR_NAME_OF_PARAMETER)));
                            } else {
                                // The default MOMS parameter's own type replaces dataTypeParameter
                                // for the format stage.
                                dataTypeParameter = helpParameterAsDefaultValue.getType();
                                if (dataTypeParameter == null || dataTypeParameter.equals("")) {
                                    checkDataTypeBecauseDefault = false;
                                    invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                                            parentInfo,
                                            InvalidConfigurationInfo.Severity.ERROR,
                                            MessageFormat.format(
                                                    Messages.getString("XmlFileExtensionValidator.Xml.Attribute.Moms.default.notSetDataTyp"),
                                                    helpParameter.getName(),
                                                    _xmlFileElement.getElementName()),
                                            nodeResolver.resolveNode(_partOfFileName, ATTR_DATA_TYPE)));
                                } else if (getListOfDataType("ALL_VALID_DATATYPES",
                                        mapOfDataTypeList).contains(dataTypeParameter.toLowerCase())) {
                                    // An accepted type lets the format stage run on behalf of the
                                    // default.
                                    checkDataTypeBecauseDefault = true;
                                } else {
                                    checkDataTypeBecauseDefault = false;
                                    invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                                            parentInfo,
                                            InvalidConfigurationInfo.Severity.ERROR,
                                            MessageFormat.format(
                                                    Messages.getString("XmlFileExtensionValidator.Xml.Attribute.Moms.default.invalidDataTyp"),
                                                    _partOfFileName.getNameOfParameter(),
                                                    _xmlFileElement.getElementName(),
                                                    dataTypeParameter,
                                                    getListOfDataType("ALL_VALID_DATATYPES", mapOfDataTypeList)),
                                            nodeResolver.resolveNode(_partOfFileName, ATTR_DATA_TYPE)));
                                }
                            }
                            // The default's MOMS name is recorded once, like a main MOMS name.
                            if (!listOfRequestedMomsParameterNames.contains(parameterNameAsDefaultValue)) {//ad parameter only once
                                listOfRequestedMomsParameterNames.add(parameterNameAsDefaultValue);
                            }
                        } else {
                            checkDataTypeBecauseDefault = false;
                            invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                                    parentInfo,
                                    InvalidConfigurationInfo.Severity.ERROR,
                                    MessageFormat.format(
                                            Messages.getString("XmlFileExtensionValidator.Xml.Attribute.Moms.default.notSetParameterName"),
                                            _partOfFileName.getNameOfParameter(),
                                            _xmlFileElement.getElementName()),
                                    nodeResolver.resolveNode(_partOfFileName, ATTR_NAME_OF_PARAMETER)));
                        }
                    } else if (typeOfParameterDefaultValue.equalsIgnoreCase(BasicArchiveConfiguration.KEY_OF_RUNTIME_PARAMETER)) {
                        if (parameterNameAsDefaultValue != null && !parameterNameAsDefaultValue.equals("")) {
                            if (boolFormatValue) {//validate DataType
                                dataTypeParameter = _partOfFileName.getDataType();
                                if (dataTypeParameter == null || dataTypeParameter.equals("")) {
                                    checkDataTypeBecauseDefault = false;
                                    invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                                            parentInfo,
                                            InvalidConfigurationInfo.Severity.ERROR,
                                            MessageFormat.format(
                                                    Messages.getString("XmlFileExtensionValidator.Xml.Attribute.Runtime.default.notSetDataTyp"),
                                                    helpParameter.getName(),
                                                    _xmlFileElement.getElementName()),
                                            nodeResolver.resolveNode(_partOfFileName, ATTR_DATA_TYPE)));
                                } else if (getListOfDataType("ALL_VALID_DATATYPES",
                                        mapOfDataTypeList).contains(dataTypeParameter.toLowerCase())) {
                                    checkDataTypeBecauseDefault = true;
                                } else {
                                    checkDataTypeBecauseDefault = false;
                                    invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                                            parentInfo,
                                            InvalidConfigurationInfo.Severity.ERROR,
                                            MessageFormat.format(
                                                    Messages.getString("XmlFileExtensionValidator.Xml.Attribute.Runtime.default.invalidDataTyp"),
                                                    dataTypeParameter,
                                                    getListOfDataType("ALL_VALID_DATATYPES", mapOfDataTypeList)),
                                            nodeResolver.resolveNode(_partOfFileName, ATTR_DATA_TYPE)));
                                }
                            }
                            if (!listOfRequestedRuntimeParameterNamesForAttributes.contains(parameterNameAsDefaultValue)) {//ad parameter only once
                                listOfRequestedRuntimeParameterNamesForAttributes.add(parameterNameAsDefaultValue);
                            }
                        } else {
                            checkDataTypeBecauseDefault = false;
                            invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                                    parentInfo,
                                    InvalidConfigurationInfo.Severity.ERROR,
                                    MessageFormat.format(
                                            Messages.getString("XmlFileExtensionValidator.Xml.Attribute.Runtime.default.notSetParameterName"),
                                            _xmlFileElement.getElementName()),
                                    nodeResolver.resolveNode(_partOfFileName, ATTR_DEFAULT_VALUE)));
                        }
                    } else if (typeOfParameterDefaultValue.equalsIgnoreCase(BasicArchiveConfiguration.KEY_OF_CONST_PARAMETER)) {
                        if (parameterNameAsDefaultValue == null) {
                            invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                                    parentInfo,
                                    InvalidConfigurationInfo.Severity.ERROR,
                                    MessageFormat.format(
                                            Messages.getString("XmlFileExtensionValidator.Xml.Attribute.Constant.default.notSetValueOfConstantParameter"),
                                            _partOfFileName.getNameOfParameter(),
                                            _xmlFileElement.getElementName()),
                                    nodeResolver.resolveNode(_partOfFileName, ATTR_DATA_TYPE)));
                        } else if (!listOfDefinedConstParameterNames.contains(parameterNameAsDefaultValue)) {//ad parameter only once
                            listOfDefinedConstParameterNames.add(parameterNameAsDefaultValue);
                        }
                        checkDataTypeBecauseDefault = false;
                    }
                }
            }
        }

        //data-format validation, as far as a data-format is defined
        if (boolFormatValue && checkDataType || (boolFormatValue && checkDataTypeBecauseDefault)) {

            // The format stage here uses the same locale list as validateXmlElement:
            // LANGUAGE_COUNTRY in upper case, and entries without a country are dropped.
            Locale[] supportedLocales = Locale.getAvailableLocales();
            List<String> listOfLocaleStrings = new ArrayList<String>();
            String loopStringLocale;
            for (int i = 0; i < supportedLocales.length; ++i) {
                loopStringLocale = supportedLocales[i].getLanguage() + "_"
                        + supportedLocales[i].getCountry();
                if (loopStringLocale.length() > 3) listOfLocaleStrings.add(loopStringLocale
                        .toUpperCase());
            }

            // An optional input locale is compared after upper-casing; the message lists all
            // accepted locale strings.
            stringValue = _partOfFileName.getLocaleInput();
            if ((stringValue != null) && !stringValue.equals("")
                    && !listOfLocaleStrings.contains(stringValue.toUpperCase())) {
                invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                        parentInfo,
                        InvalidConfigurationInfo.Severity.ERROR,
                        MessageFormat.format(
                                Messages.getString("XmlFileExtensionValidator.Xml.Attribute.Formatting.errorNotSupportedLocaleInput"),
                                _partOfFileName.getNameOfParameter(),
                                _xmlFileElement.getElementName(),
                                stringValue,
                                listOfLocaleStrings),
                        nodeResolver.resolveNode(_partOfFileName, ATTR_LOCALE_INPUT)));
            }

            stringValue = _partOfFileName.getLocaleOutput();
            if ((stringValue != null) && !stringValue.equals("")
                    && !listOfLocaleStrings.contains(stringValue.toUpperCase())) {
                invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                        parentInfo,
                        InvalidConfigurationInfo.Severity.ERROR,
                        MessageFormat.format(
                                Messages.getString("XmlFileExtensionValidator.Xml.Attribute.Formatting.errorNotSupportedLocaleOutput"),
                                _partOfFileName.getNameOfParameter(),
                                _xmlFileElement.getElementName(),
                                stringValue,
                                listOfLocaleStrings),
                        nodeResolver.resolveNode(_partOfFileName, ATTR_LOCALE_INPUT)));
            }

            // Only formattable types get format-string checks; other types get the warning at the
            // end.
            if (getListOfDataType("ALL_DATATYPES_4_FORMATTING", mapOfDataTypeList).contains(
                    dataTypeParameter.toLowerCase())) {
                formatStringInput = _partOfFileName.getDataFormatInput();
                formatStringOutput = _partOfFileName.getDataFormatOutput();

                if (getListOfDataType("DATATYPES_4_FORMATTING_DATE", mapOfDataTypeList).contains(
                        dataTypeParameter.toLowerCase())) {
                    // The date input format must match VALID_FORMAT_STRINGS_4_DATE_IN exactly when
                    // it is set.
                    if (formatStringInput != null && !formatStringInput.equals("")
                            && !getListOfDataType("VALID_FORMAT_STRINGS_4_DATE_IN", mapOfDataTypeList)
                                    .contains(formatStringInput)) {
                        invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                                parentInfo,
                                InvalidConfigurationInfo.Severity.ERROR,
                                MessageFormat.format(
                                        Messages.getString("XmlFileExtensionValidator.Xml.Attribute.Formatting.date.errorInvalidFormatStringInput"),
                                        _partOfFileName.getNameOfParameter(),
                                        _xmlFileElement.getElementName(),
                                        formatStringInput,
                                        getListOfDataType("VALID_FORMAT_STRINGS_4_DATE_IN", mapOfDataTypeList)),
                                nodeResolver.resolveNode(_partOfFileName, ATTR_DATA_FORMAT_INPUT)));
                    }
                    if (formatStringOutput != null && !formatStringOutput.equals("")
                            && !getListOfDataType("VALID_FORMAT_STRINGS_4_DATE_OUT", mapOfDataTypeList)
                                    .contains(formatStringOutput)) {
                        invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                                parentInfo,
                                InvalidConfigurationInfo.Severity.ERROR,
                                MessageFormat.format(
                                        Messages.getString("XmlFileExtensionValidator.Xml.Attribute.Formatting.date.errorInvalidFormatStringOutput"),
                                        _partOfFileName.getNameOfParameter(),
                                        _xmlFileElement.getElementName(),
                                        formatStringOutput,
                                        getListOfDataType("VALID_FORMAT_STRINGS_4_DATE_IN", mapOfDataTypeList)),
                                nodeResolver.resolveNode(_partOfFileName, ATTR_DATA_FORMAT_OUTPUT)));
                    }
                } else if (getListOfDataType("DATATYPES_4_FORMATTING_STRING", mapOfDataTypeList).contains(
                        dataTypeParameter.toLowerCase())) {
                    // For strings only the output format is checked, against the list shared by
                    // both directions.
                    if (formatStringOutput != null && !formatStringOutput.equals("")
                            && !getListOfDataType("VALID_FORMAT_STRINGS_4_STRING_IN_OUT", mapOfDataTypeList)
                                    .contains(formatStringOutput)) {
                        invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                                parentInfo,
                                InvalidConfigurationInfo.Severity.ERROR,
                                MessageFormat.format(
                                        Messages.getString("XmlFileExtensionValidator.Xml.Attribute.Formatting.string.errorInvalidFormatStringOutput"),
                                        _partOfFileName.getNameOfParameter(),
                                        _xmlFileElement.getElementName(),
                                        formatStringOutput,
                                        getListOfDataType("VALID_FORMAT_STRINGS_4_STRING_IN_OUT", mapOfDataTypeList)),
                                nodeResolver.resolveNode(_partOfFileName, ATTR_DATA_FORMAT_OUTPUT)));
                    }
                } else if (getListOfDataType("DATATYPES_4_FORMATTING_BOOLEAN", mapOfDataTypeList).contains(
                        dataTypeParameter.toLowerCase())) {
                    // The boolean input format is compared lowercased, and a match enables the
                    // default check at the end.
                    if (formatStringInput != null && !formatStringInput.equals("")) {
                        if (!getListOfDataType("VALID_FORMAT_STRINGS_4_BOOLEAN_IN", mapOfDataTypeList).contains(
                                formatStringInput.toLowerCase())) {
                            invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                                    parentInfo,
                                    InvalidConfigurationInfo.Severity.ERROR,
                                    MessageFormat.format(
                                            Messages.getString("XmlFileExtensionValidator.Xml.Attribute.Formatting.boolean.errorInvalidFormatStringInput"),
                                            _partOfFileName.getNameOfParameter(),
                                            _xmlFileElement.getElementName(),
                                            formatStringInput,
                                            getListOfDataType("VALID_FORMAT_STRINGS_4_BOOLEAN_IN", mapOfDataTypeList)),
                                    nodeResolver.resolveNode(_partOfFileName, ATTR_DATA_FORMAT_INPUT)));
                            validBooleanFormatStringInput = false;
                        } else {
                            // A match here is the only way validBooleanFormatStringInput becomes
                            // true in this method.
                            validBooleanFormatStringInput = true;
                        }
                    }
                    if (formatStringOutput != null && !formatStringOutput.equals("")
                            && !getListOfDataType("VALID_FORMAT_STRINGS_4_BOOLEAN_OUT", mapOfDataTypeList)
                                    .contains(formatStringOutput)) {
                        invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                                parentInfo,
                                InvalidConfigurationInfo.Severity.ERROR,
                                MessageFormat.format(
                                        Messages.getString("XmlFileExtensionValidator.Xml.Attribute.Formatting.boolean.errorInvalidFormatStringOutput"),
                                        _partOfFileName.getNameOfParameter(),
                                        _xmlFileElement.getElementName(),
                                        formatStringOutput,
                                        getListOfDataType("VALID_FORMAT_STRINGS_4_BOOLEAN_OUT", mapOfDataTypeList)),
                                nodeResolver.resolveNode(_partOfFileName, ATTR_DATA_FORMAT_OUTPUT)));
                    }
                } else if (getListOfDataType("DATATYPES_4_FORMATTING_INTEGER", mapOfDataTypeList).contains(
                        dataTypeParameter.toLowerCase())) {
                    // The integer input format is lowercased before the lookup; the output check
                    // below is exact.
                    if (formatStringInput != null && !formatStringInput.equals("")
                            && !getListOfDataType("VALID_FORMAT_STRINGS_4_INTEGER_IN", mapOfDataTypeList)
                                    .contains(formatStringInput.toLowerCase())) {
                        invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                                parentInfo,
                                InvalidConfigurationInfo.Severity.ERROR,
                                MessageFormat.format(
                                        Messages.getString("XmlFileExtensionValidator.Xml.Attribute.Formatting.integer.errorInvalidFormatStringInput"),
                                        _partOfFileName.getNameOfParameter(),
                                        _xmlFileElement.getElementName(),
                                        formatStringInput,
                                        getListOfDataType("VALID_FORMAT_STRINGS_4_INTEGER_IN", mapOfDataTypeList)),
                                nodeResolver.resolveNode(_partOfFileName, ATTR_DATA_FORMAT_INPUT)));
                    }
                    if (formatStringOutput != null && !formatStringOutput.equals("")
                            && !getListOfDataType("VALID_FORMAT_STRINGS_4_INTEGER_OUT", mapOfDataTypeList)
                                    .contains(formatStringOutput)) {
                        invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                                parentInfo,
                                InvalidConfigurationInfo.Severity.ERROR,
                                MessageFormat.format(
                                        Messages.getString("XmlFileExtensionValidator.Xml.Attribute.Formatting.integer.errorInvalidFormatStringOutput"),
                                        _partOfFileName.getNameOfParameter(),
                                        _xmlFileElement.getElementName(),
                                        formatStringOutput,
                                        getListOfDataType("VALID_FORMAT_STRINGS_4_INTEGER_OUT", mapOfDataTypeList)),
                                nodeResolver.resolveNode(_partOfFileName, ATTR_DATA_FORMAT_OUTPUT)));
                    }
                } else if (getListOfDataType("DATATYPES_4_FORMATTING_FLOAT", mapOfDataTypeList).contains(
                        dataTypeParameter.toLowerCase())) {
                    // Float formats are checked for output only.
                    if (formatStringOutput != null && !formatStringOutput.equals("")
                            && !getListOfDataType("VALID_FORMAT_STRINGS_4_FLOAT_OUT", mapOfDataTypeList)
                                    .contains(formatStringOutput)) {
                        invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                                parentInfo,
                                InvalidConfigurationInfo.Severity.ERROR,
                                MessageFormat.format(
                                        Messages.getString("XmlFileExtensionValidator.Xml.Attribute.Formatting.float.errorInvalidFormatStringOutput"),
                                        _partOfFileName.getNameOfParameter(),
                                        _xmlFileElement.getElementName(),
                                        formatStringOutput,
                                        getListOfDataType("VALID_FORMAT_STRINGS_4_FLOAT_OUT", mapOfDataTypeList)),
                                nodeResolver.resolveNode(_partOfFileName, ATTR_DATA_FORMAT_OUTPUT)));
                    }
                } else if (getListOfDataType("DATATYPES_4_FORMATTING_CURRENCY", mapOfDataTypeList).contains(
                        dataTypeParameter.toLowerCase())) {
                    // Currency draws a WARNING and no format-string check.
                    invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                            parentInfo,
                            InvalidConfigurationInfo.Severity.WARNING,
                            MessageFormat.format(
                                    Messages.getString("XmlFileExtensionValidator.Xml.Attribute.Formatting.currency.notSupportedDataTypeCurrency"),
                                    _partOfFileName.getNameOfParameter(),
                                    _xmlFileElement.getElementName(),
                                    dataTypeParameter),
                            nodeResolver.resolveNode(_partOfFileName, ATTR_DATA_TYPE)));
                }
            } else {
                // The warning lists the formattable types next to the data type that has none.
                invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                        parentInfo,
                        InvalidConfigurationInfo.Severity.WARNING,
                        MessageFormat.format(
                                Messages.getString("XmlFileExtensionValidator.Xml.Attribute.Formatting.notFormatableDataType"),
                                _partOfFileName.getNameOfParameter(),
                                _xmlFileElement.getElementName(),
                                dataTypeParameter,
                                getListOfDataType("ALL_DATATYPES_4_FORMATTING", mapOfDataTypeList)),
                        nodeResolver.resolveNode(_partOfFileName, ATTR_DATA_TYPE)));
            }
        }

        // check if the default value works with the boolean input format string
        if (useDefaultAndDefaultValueNotNull && validBooleanFormatStringInput) {
            // Here any used non-null default is compared, whatever its parameter type. The input
            // format is split at its first slash, and the default must equal the true text or the
            // false text exactly; for yes/no, a default of no passes and maybe is reported.
            int helpIntIn = formatStringInput.indexOf("/");
            String helpStrTrueIn = formatStringInput.substring(0, helpIntIn);
            String helptStrFalseIn = formatStringInput.substring(helpIntIn + 1);

            if (!defaultValue.equals(helpStrTrueIn) && !defaultValue.equals(helptStrFalseIn)) {
                invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                        parentInfo,
                        InvalidConfigurationInfo.Severity.ERROR,
                        MessageFormat.format(
                                Messages.getString("XmlFileExtensionValidator.Xml.Attribute.Formatting.boolean.defaultValueNotSuitableToFormatInputString"),
                                _partOfFileName.getNameOfParameter(),
                                _xmlFileElement.getElementName(),
                                formatStringInput,
                                defaultValue,
                                helpStrTrueIn,
                                helptStrFalseIn),
                        nodeResolver.resolveNode(_partOfFileName, ATTR_DATA_TYPE)));
            }
        }
    }

    /**
     * The remaining interface methods have empty bodies or return null: this validator takes no
     * URI resolver, name or group and declares no parameters to update. setName is final, so
     * subclasses cannot change that.
     */
    @Override
    public void setURIResolver(URIResolver resolver) {
    }

    @Override
    public final void setName(String name) {
    }

    @Override
    public List<String> getGroupNames() {
        return null;
    }

    @Override
    public void setGroupName(String name) {
    }

    @Override
    public Collection<String> getGroupNamesForGroupStartEvents() {
        return null;
    }

    @Override
    public Collection<String> getGroupNamesForGroupEndEvents() {
        return null;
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

}
