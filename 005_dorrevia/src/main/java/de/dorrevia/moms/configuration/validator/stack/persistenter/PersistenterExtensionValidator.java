/*
 * Checks one stack extension's DOM configuration and keeps the resulting settings for later
 * queries. configure and validateConfiguration unmarshal the single PersistenterConfiguration
 * child element with Castor, check doIfFileExists, nameOfResource, event, groupName and the
 * file-name parts, and record every problem as an InvalidConfigurationInfo. The validation pass
 * also fills instance state: the configuration object, the group-name cache, the resource-scope
 * result and three parameter-name lists. The getters read that state afterwards, so they give
 * meaningful answers only after a validation run has unmarshalled a configuration. configure
 * differs only in turning any collected error into a ConfigurationException.
 */
package de.dorrevia.moms.configuration.validator.stack.persistenter;

import de.dorrevia.moms.castor.CastorMappingFactory;
import de.dorrevia.moms.configuration.ConfigurationException;
import de.dorrevia.moms.configuration.extension.api.event.ResourceScopeExtensionConfiguration;
import de.dorrevia.moms.configuration.extension.api.event.ResourceScopeExtensionConfigurationValidator;
import de.dorrevia.moms.configuration.extension.api.event.StackEvent;
import de.dorrevia.moms.configuration.extension.api.stack.ResourceScope;
import de.dorrevia.moms.configuration.extension.api.stack.StackEventExtension;
import de.dorrevia.moms.configuration.extension.api.stack.StackExtensionConfigurationValidator;
import de.dorrevia.moms.configuration.extension.stack.persistenter.model.PersistenterConfiguration;
import de.dorrevia.moms.configuration.model.Configuration;
import de.dorrevia.moms.configuration.model.ExtensionConfiguration;
import de.dorrevia.moms.configuration.model.stack.CommonStackExtensionConfiguration;
import de.dorrevia.moms.configuration.model.stack.Stack;
import de.dorrevia.moms.configuration.validator.InvalidConfigurationInfo;
import de.dorrevia.moms.configuration.validator.InvalidConfigurationInfo.Severity;
import de.dorrevia.moms.configuration.validator.Messages;
import de.dorrevia.moms.configuration.validator.NodeResolver;
import de.dorrevia.moms.configuration.validator.ParameterValidator;
import de.dorrevia.moms.configuration.validator.PrintingParameterValidator;
import de.dorrevia.moms.configuration.validator.stack.archive.BasicArchiveValidator;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.transform.URIResolver;

import org.exolab.castor.xml.Unmarshaller;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Validates the Persistenter extension configuration
 */
public class PersistenterExtensionValidator implements StackExtensionConfigurationValidator {
    /**
     * Attribute names handed to NodeResolver.resolveNode, so that each reported error points at
     * the offending attribute of the unmarshalled configuration.
     */
    private static String ATTR_TYPE_OF_FILE = "typeOfFile";
    private static String ATTR_NAME_OF_RESOURCE = "nameOfResource";
    private static String ATTR_NAME_OF_DO_IF_FILE_EXIST = "doIfFileExists";

    /**
     * Attribute names used the same way to locate errors about the event and the group name.
     */
    private static String ATTR_EVENT = "event";
    private static String ATTR_GROUP_NAME = "groupName";

    /** Parent info */
    private String parentInfo;

    /**
     * object for the Persistenter configuration (filled by castor)
     */
    private PersistenterConfiguration persistenterConfiguration;

    /**
     * Taken from ResourceScopeExtensionConfigurationValidator during validation, and only when a
     * StackEvent can be created. Otherwise it keeps its earlier value, which is null on a fresh
     * instance.
     */
    private ResourceScopeExtensionConfiguration resourceScopeExtensionConfiguration;


    /** NodeResolver for the Configuration */
    private NodeResolver nodeResolver;

    /** Collected errors and warnings */
    private Collection<InvalidConfigurationInfo> invalidConfigurationInfos;

    /** Check helper for the special parameterValidator */
    private ParameterValidator parameterValidator;

    /** List of M/OMS parameter names for result selection */
    private List<String> listOfRequestedMomsParameterNames = new ArrayList<String>();
    /** List of Runtime parameter names for result selection */
    private List<String> listOfRequestedParameterNamesFromExtensionContext = new ArrayList<String>();

    /** List of default names of stored parameter, which already exist in the configuration - default */
    private List<String> listOfStoredParameterNamesInExtensionContext =
            Arrays.asList(new String[] {
                    "RuntimeFilenamePersistenter",
                    "ArchiveDate" });

    /** List of const parameter names for result selection */
    private List<String> listOfDefinedConstParameterNames = new ArrayList<String>();

    /** Cache for castor unmarshaller */
    private Unmarshaller unmarshaller = null;

    /** The cache for group names */
    private List<String> groupNames = new ArrayList<String>(1);

    /**
     * {@inheritDoc}
     */
    public void configure(Element _element, ParameterValidator _parameterValidator, Stack _stack, String _extensionClassName,
            CommonStackExtensionConfiguration _commonStackExtensionConfiguration) throws ConfigurationException {
        // The label built from the simple extension class name and the stack name prefixes every
        // message. validateConfiguration keeps it here because this path passes a null
        // ExtensionConfiguration.
        parentInfo = MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"), ExtensionConfiguration
                .getExtensionSimpleClassName(_extensionClassName), _stack.getName());

        // A private list is used so that only problems from this call decide whether configure
        // fails. Warnings in it never cause the exception.
        final Collection<InvalidConfigurationInfo> _invalidConfigurationInfoTmp = new ArrayList<InvalidConfigurationInfo>();

        // Null is passed for the extension configuration, the printing validator and the
        // configuration, so validateConfiguration keeps the parentInfo set just above.
        validateConfiguration(_element, new NodeResolver(), null, _parameterValidator, null, _invalidConfigurationInfoTmp, _stack, null);

        // Any entry of ERROR severity aborts configuration, and the message lists all of the
        // errors.
        if (InvalidConfigurationInfo.doInvalidConfigurationInfoContainError(_invalidConfigurationInfoTmp)) {
            throw new ConfigurationException(MessageFormat.format(
                    Messages.getString("PersistenterExtensionValidator.throwConfigurationException"), parentInfo,
                    InvalidConfigurationInfo.getErrors(_invalidConfigurationInfoTmp)));
        }
    }

    /**
     * {@inheritDoc}
     */
    public void validateConfiguration(Element _element, NodeResolver _nodeResolver, ExtensionConfiguration _extensionConfiguration,
            ParameterValidator _parameterValidator, PrintingParameterValidator printingParameterValidator,
            Collection<InvalidConfigurationInfo> _invalidConfigurationInfos, Stack _stack, Configuration configuration) {

        // These three values become shared state for the helper methods, so each call overwrites
        // whatever the previous call left behind.
        invalidConfigurationInfos = _invalidConfigurationInfos;
        nodeResolver = _nodeResolver;
        parameterValidator = _parameterValidator;

        // Only a non-null extension configuration replaces the label. Otherwise the label from
        // configure or from an earlier call stays in use.
        if (_extensionConfiguration != null) {
            parentInfo = MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"), _extensionConfiguration
                    .getName(), _stack.getName());
        }

        // Without an element nothing can be checked, so one error is recorded and the method
        // returns before any field is unmarshalled.
        if (_element == null) {
            invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, Severity.ERROR, MessageFormat.format(Messages
                    .getString("StackValidator.stackExtNoConfiguration"), this.getClass().getName()), nodeResolver.resolveNode(
                    _extensionConfiguration, null)));
            return;
        }

        // The unmarshalled object replaces the field. On failure the method returns early, so no
        // later check runs against a stale or null configuration.
        try {
            persistenterConfiguration = getObjectFromDomElement(persistenterConfiguration, _element, "PersistenterConfiguration");
        } catch (final Exception e) {
            invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, Severity.ERROR, MessageFormat.format(
                    Messages.getString("PersistenterExtensionValidator.notPossibleToGetConfigObjectViaCastor"), e.toString()),
                    nodeResolver.resolveElement(_element, "PersistenterConfiguration")));
            return;
        }

        // All remaining checks share one catch block. An unexpected exception adds one error but
        // keeps the errors that were already recorded.
        try {
            // validation of doIfFileExist
            String value = persistenterConfiguration.getDoIfFileExists();

            // A null or empty value is an error, and so is any value outside
            // VALID_VALUES_FOR_DO_IF_FILE_EXIST. The comparison is exact, with no trimming and no
            // case folding.
            if ((value != null) && !value.equals("")) {
                if (!PersistenterConfiguration.VALID_VALUES_FOR_DO_IF_FILE_EXIST.contains(value)) {
                    invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
                            Severity.ERROR, MessageFormat.format(Messages
                                    .getString("PersistenterExtensionValidator.invalidDoIfFileExist"), value,
                                    PersistenterConfiguration.VALID_VALUES_FOR_DO_IF_FILE_EXIST), nodeResolver
                                    .resolveNode(persistenterConfiguration, ATTR_NAME_OF_DO_IF_FILE_EXIST)));
                }
            } else {
                // The extra attribute name and flag are passed only for the "not set" case, and
                // the same applies to nameOfResource and groupName below.
                invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, Severity.ERROR, MessageFormat.format(
                        Messages.getString("PersistenterExtensionValidator.notSetDoIfFileExist"), ""), nodeResolver
                        .resolveNode(persistenterConfiguration, ATTR_NAME_OF_DO_IF_FILE_EXIST),
                        ATTR_NAME_OF_DO_IF_FILE_EXIST, true));
            }

            // validation of nameOfResource

            value = persistenterConfiguration.getNameOfResource();

            // Only null or the empty string is rejected here, so a name of blanks such as "  "
            // passes.
            if ((value == null) || (value.length() < 1)) {
                invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, Severity.ERROR, MessageFormat.format(
                        Messages.getString("PersistenterExtensionValidator.notSetNameOfResource"), value), nodeResolver
                        .resolveNode(persistenterConfiguration, ATTR_NAME_OF_RESOURCE), ATTR_NAME_OF_RESOURCE, true));
            }

            // validation of event
            int eventType;
            // A null or blank event is skipped without an error, and in that case eventType is
            // left as the configuration already holds it.
            value = persistenterConfiguration.getEvent();

            if ((value != null) && (value.trim().length() > 0)) {
                // Surrounding blanks are removed before the lookup, so " x " is looked up as "x".
                value = value.trim();
                // Check whether the configured event is a legal event

                try {
                    // The looked-up code is written back into the configuration, and every later
                    // step that reads getEventType uses it.
                    Integer eventTmp = StackEventExtension.types.getT(value);
                    persistenterConfiguration.setEventType(eventTmp);
                } catch (IllegalArgumentException e) {
                    // An IllegalArgumentException from the lookup is reported as an illegal event
                    // type, and validation goes on with the other checks.
                    invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, Severity.ERROR, MessageFormat.format(
                            Messages.getString("EventExtensionValidator.illegalEventType"), value), nodeResolver.resolveNode(
                            persistenterConfiguration, ATTR_EVENT)));
                }
            }


            // Validate groupName (required for the group event types 7 and 8)
            eventType = persistenterConfiguration.getEventType();
            // A group name is required only for event types 7 and 8. For any other type the
            // groupName value is not checked here.
            if ((eventType == 7) || (eventType == 8)) {
                value = persistenterConfiguration.getGroupName();

                // Null and empty give the same error. A blank name such as " " is accepted and
                // cached.
                if (value == null) {
                    invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, Severity.ERROR, MessageFormat.format(
                            Messages.getString("EventExtensionValidator.noGroupNamesSet"), persistenterConfiguration.getEvent()),
                            nodeResolver.resolveNode(persistenterConfiguration, ATTR_GROUP_NAME), ATTR_GROUP_NAME, true));
                } else if (value.length() == 0) {
                    invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, Severity.ERROR, MessageFormat.format(
                            Messages.getString("EventExtensionValidator.noGroupNamesSet"), persistenterConfiguration.getEvent()),
                            nodeResolver.resolveNode(persistenterConfiguration, ATTR_GROUP_NAME), ATTR_GROUP_NAME, true));
                } else {
                    // The list is never cleared, so validating the same instance twice caches the
                    // same name twice.
                    groupNames.add(value);
                }
            }

            // validate file name (part of filename + default part of filename = part of filename to be joined)
            validateFileNameConfiguration(_element);

            // Get scope of runtime parameters (if available)
            StackEvent stackEvent = StackEvent.tryCreate(persistenterConfiguration.getEventType(),persistenterConfiguration.getGroupName());
            // tryCreate may return null. In that case no scope validation takes place and
            // getScopesOfRuntimeParameters later reports an empty map.
            if (stackEvent != null){
                // The scope validator adds its findings to the same shared error collection.
                ResourceScopeExtensionConfigurationValidator resourceScopeExtensionConfigurationValidator = new ResourceScopeExtensionConfigurationValidator(invalidConfigurationInfos,_element,_stack);
                // The literal is the runtime parameter whose scope is checked. It is also the
                // first name in listOfStoredParameterNamesInExtensionContext.
                resourceScopeExtensionConfigurationValidator.validateRuntimeParameterScopeConfiguration(nodeResolver,parentInfo,_element,stackEvent,"RuntimeFilenamePersistenter");
                this.resourceScopeExtensionConfiguration = resourceScopeExtensionConfigurationValidator.getResourceScopeExtensionConfiguration();
            }
        } catch (final Exception e) {
            // resolveNode receives the configuration object, which is non-null at this point
            // because the unmarshalling step returned early on failure.
            invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, Severity.ERROR, MessageFormat.format(
                    Messages.getString("PersistenterExtensionValidator.notPossibleToExecuteTheValidation"), e.toString()), nodeResolver
                    .resolveNode(persistenterConfiguration, "PersistenterConfiguration")));
        }
    }

    /**
     * validation of filename configuration
     */
    private void validateFileNameConfiguration(Element _element) {
        // A missing FileName element and a FileName with neither partOfFileName nor
        // partOfFileNameDefault entries produce the same error message.
        if (persistenterConfiguration.getFileName() == null) {
            invalidConfigurationInfos
                    .add(new InvalidConfigurationInfo(
                            parentInfo,
                            Severity.ERROR,
                            Messages
                                    .getString("PersistenterExtensionValidator.FileName.errorNoFileNameDefined"),
                            nodeResolver.resolveNode(persistenterConfiguration, null)));
        } else if ((persistenterConfiguration.getFileName().getPartOfFileName().size() <= 0)
                && (persistenterConfiguration.getFileName().getPartOfFileNameDefault().size() <= 0)) {
            // The parts are delegated only when at least one list has entries, so
            // BasicArchiveValidator never receives two empty lists.
            invalidConfigurationInfos
                    .add(new InvalidConfigurationInfo(
                            parentInfo,
                            Severity.ERROR,
                            Messages
                                    .getString("PersistenterExtensionValidator.FileName.errorNoFileNameDefined"),
                            nodeResolver.resolveNode(persistenterConfiguration, null)));
        } else {
            // validate all file name parts and collect the referenced parameter names
            BasicArchiveValidator.validateAllFileNameParts(_element,
                    invalidConfigurationInfos, nodeResolver, parentInfo, parameterValidator,
                    PersistenterConfiguration.MAP_OF_DATATYPE_LIST, persistenterConfiguration.getFileName()
                            .getPartOfFileName(), persistenterConfiguration.getFileName()
                            .getPartOfFileNameDefault(), listOfRequestedMomsParameterNames,
                    listOfRequestedParameterNamesFromExtensionContext,
                    listOfDefinedConstParameterNames);
        }
    }

    /**
     * {@inheritDoc}
     */
    public Serializable getConfigurationObject() {
        // Returns null on a fresh instance until validateConfiguration has unmarshalled a
        // configuration.
        return persistenterConfiguration;
    }

    /**
     * {@inheritDoc}
     */
    public List<String> getDocumentParametersToSelect() {
        // An empty list is reported as null, so callers see null rather than an empty list when
        // nothing was collected.
        if (listOfRequestedMomsParameterNames.size() == 0) {
            return null;
        } else {
            return listOfRequestedMomsParameterNames;
        }
    }

    /**
     * {@inheritDoc}
     */
    public List<String> getGroupChangeCausingSortParameterNames() {
        // This extension reports no such names, and the same holds for the other methods that
        // simply return null.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public List<String> getKeyNamesOfRequestedUserData(int _eventType) {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public List<String> getKeyNamesOfStoredUserData(int _eventType) {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public List<String> getParameterNamesOfRequestedParameters(int _eventType) {
        // One copy of the runtime parameter names is appended for each matching entry in
        // eventsToCall. For example, eventsToCall {3, 3} with event type 3 and names [a] gives [a,
        // a].
        List<String> returnList = new ArrayList<String>();

        for (int i = 0; i < persistenterConfiguration.getEventsToCall().length; i++) {
            int loopEventType = persistenterConfiguration.getEventsToCall()[i];

            if (loopEventType == _eventType) {
                if (listOfRequestedParameterNamesFromExtensionContext != null) {
                    returnList.addAll(listOfRequestedParameterNamesFromExtensionContext);
                }
            }
        }

        // No matching event, or no names collected, gives null rather than an empty list.
        if (returnList.size() == 0) {
            return null;
        } else {
            return returnList;
        }
    }

    /**
     * {@inheritDoc}
     */
    public List<String> getParametersNamesOfStoredParameters(int _eventType) {
        // The same fixed two-name list is returned for every event type. Arrays.asList gives a
        // fixed-size list, so a caller that adds or removes entries gets an
        // UnsupportedOperationException.
        return listOfStoredParameterNamesInExtensionContext;
    }

    /**
     * {@inheritDoc}
     */
    public List<String> getResourceNamesOfPersistentStoredResources(int _eventType) {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public List<String> getResourceNamesOfRequestedResources(int _eventType) {
        // nameOfResource is added once per matching entry in eventsToCall, and a duplicate entry
        // repeats it.
        List<String> returnList = new ArrayList<String>();

        for (int i = 0; i < persistenterConfiguration.getEventsToCall().length; i++) {
            int loopEventType = persistenterConfiguration.getEventsToCall()[i];

            if (loopEventType == _eventType) {
                 returnList.add(persistenterConfiguration.getNameOfResource());
            }
        }

        // An event type that is not listed in eventsToCall yields null.
        if (returnList.size() == 0) {
            return null;
        } else {
            return returnList;
        }
    }

    /**
     * {@inheritDoc}
     */
    public List<String> getResourceNamesOfTransientPutResources(int _eventType) {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public void setCommonStackExtensionConfigurations(List<CommonStackExtensionConfiguration> commonStackExtensionConfigurations) {
        // Implementation not needed
    }

    /**
     * {@inheritDoc}
     */
    public boolean canRunParallel() {
        // Reports that this extension may run in parallel with other extensions.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    public boolean executeInNewPass() {
        // Neither this extension nor the next one asks for a separate pass.
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public boolean executeNextExtensionInNewPass() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public int[] getEventsToCall() {
        // The array comes from the unmarshalled configuration, so it reflects the most recent
        // successful validation.
        return persistenterConfiguration.getEventsToCall();
    }

    /**
     * Generisches Verfahren, um ein Datenobjekt aus einer Dom-Struktur zu casten (gibt das Objekt zurück)
     * 
     * @param _requestedObject - Objekt dass dann den DOM-Inhalt enthält
     * @param _element - ursprungs DOM
     * @param _tagNameOfElement - tag in dem sich das Objekt befinden soll
     * @return - gibt das Ergebnis des Castings zurück
     * @throws ConfigurationException - wenn das Casting gescheitert ist
     */
    private final <T> T getObjectFromDomElement(final T _requestedObject, Element _element,
                                                  final String _tagNameOfElement) throws ConfigurationException {
        // The first argument only fixes the result type T, and the cast at the unmarshal step is
        // unchecked.
        T _localObjectFromDomElement = null;
        final boolean logToConsole = false;

        // getElementsByTagName searches all descendants in document order and excludes the element
        // itself, so the tag must appear below the given element.
        final NodeList nodeList = _element.getElementsByTagName(_tagNameOfElement);

        final int lengthOfNodeList = nodeList.getLength();
        // Exactly one match is required. Zero matches and two or more matches each throw a
        // ConfigurationException with its own message.
        if (lengthOfNodeList != 1) {
            if (lengthOfNodeList == 0) {
                final String logMsg = "Element [" + _element.toString() + "] does contain zero child element " + _tagNameOfElement + ".";
                if (logToConsole) System.err.println(logMsg);
                throw new ConfigurationException(logMsg);
            } else {
                final String logMsg = "Element [" + _element.toString() + "] does contain too much ('" + lengthOfNodeList + "')" +
                        " child elements, but it should contain only one child-element.";
                if (logToConsole) System.err.println(logMsg);
                throw new ConfigurationException(logMsg);
            }
        }
        // The parameter is reassigned to the single match, so unmarshalling and the error texts
        // below refer to the child element.
        _element = (Element) nodeList.item(0);

        // This catch also receives the ConfigurationException thrown for a null result, so that
        // case reaches the caller wrapped in a second message.
        try {
            // Because logToConsole is a constant false, the messages only travel inside the thrown
            // exceptions.
            final Unmarshaller unmarshaller = getUnmarshaller(_element, logToConsole);
            _localObjectFromDomElement = (T) unmarshaller.unmarshal(_element);
            if (_localObjectFromDomElement == null) {
                final String logMsg = "No" + _tagNameOfElement + " present in DOM Element [" + _element.toString() + "].";
                if (logToConsole) System.err.println(logMsg);
                throw new ConfigurationException(logMsg);
            }
            return _localObjectFromDomElement;

        } catch (final Exception e) {
            final String logMsg = "Error getting " + _tagNameOfElement + " from DOM element [" + _element.toString() + "]." +
                    " Error: " + e.toString();
            if (logToConsole) System.err.println(logMsg);
            throw new ConfigurationException(logMsg, e);
        }
    }


    /**
     * Returns an Unmarshaller or creates one if there exists no so far
     * @param _element - the element for which the Unmarshaller will be used (just important to log errors)
     * @param _logToConsole - shall the errors also be printed to the console?
     * @return - the Unmarshaller object
     * @throws ConfigurationException - in case of an error creating the new Unmarshaller Object
     */
    private Unmarshaller getUnmarshaller(Element _element, boolean _logToConsole) throws ConfigurationException {
        // The unmarshaller is created lazily and cached per instance, so repeated validations
        // reuse it.
        String logMsg = null;
        // bind DOM document into an object tree
        if (unmarshaller == null) {
            try {
                Unmarshaller localUnmarshaller;
                localUnmarshaller = CastorMappingFactory.getConfigurationUnmarshaller();


                // Extra elements and attributes are ignored, so XML content that the mapping does
                // not know about does not make unmarshalling fail.
                localUnmarshaller.setIgnoreExtraElements(true);
                localUnmarshaller.setIgnoreExtraAttributes(true);
                // The field is assigned only after setup succeeds. After a failure it stays null,
                // and the next call tries again.
                unmarshaller = localUnmarshaller;
            } catch (final Exception e) {
                // The cause is kept in the thrown ConfigurationException.
                logMsg = "Error it was not possible to create a Unmarshaller. Error: " + e.toString();
                if (_logToConsole) System.err.println(logMsg);
                throw new ConfigurationException(logMsg, e);
            }
        }
        return unmarshaller;
    }

    /**
     * Prints the collected parameter lists to the console (for debugging)
     */
    private void printLists() {
        // Each list is printed under its own heading, numbering the entries from 1, for example
        // "Nr.1: name".
        System.out.println("M/OMS-Parameter: ");
        System.out.println("================");
        for (int i = 0; i < listOfRequestedMomsParameterNames.size(); i++) {
            System.out.println("Nr." + (i + 1) + ": " + listOfRequestedMomsParameterNames.get(i));
        }

        System.out.println("");

        System.out.println("Runtime-Parameter: ");
        System.out.println("==================");
        for (int i = 0; i < listOfRequestedParameterNamesFromExtensionContext.size(); i++) {
            System.out.println("Nr." + (i + 1) + ": " + listOfRequestedParameterNamesFromExtensionContext.get(i));
        }

        System.out.println("");

        System.out.println("Const-Parameter: ");
        System.out.println("================");
        for (int i = 0; i < listOfDefinedConstParameterNames.size(); i++) {
            System.out.println("Nr." + (i + 1) + ": " + listOfDefinedConstParameterNames.get(i));
        }
    }

    /**
     * {@inheritDoc}
     */
    public void setURIResolver(URIResolver resolver) {
        // Implementation not needed
    }

    /**
     * Returns the live cache filled during validation, so its contents change if the instance is
     * validated again.
     */
    public Collection<String> getGroupNames() {
        return groupNames;
    }

    /**
     * This extension reports no group names for group start events.
     */
    public Collection<String> getGroupNamesForGroupStartEvents() {
        return null;
    }

    /**
     * The same applies to group end events.
     */
    public Collection<String> getGroupNamesForGroupEndEvents() {
        return null;
    }

    /**
     * No parameters are reported as needing an update, and the same holds for the two methods that
     * follow.
     */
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
     * Both setters ignore their argument.
     */
    public final void setName(String name) {
    }

    public void setGroupName(String name) {
    }

    /**
     * When no StackEvent was created during validation, Collections.EMPTY_MAP is returned. This
     * raw, immutable map rejects any change a caller attempts.
     */
    public Map<ResourceScope, Set<String>> getScopesOfRuntimeParameters() {
        if(this.resourceScopeExtensionConfiguration != null){
            return this.resourceScopeExtensionConfiguration.getScopesRuntimeParameterNames();
        }else {
            return Collections.EMPTY_MAP;
        }
    }



    /**
     * Stays null until a validation run has created a StackEvent and run the scope validator.
     */
    public ResourceScopeExtensionConfiguration getResourceScopeExtensionConfiguration() {
        return this.resourceScopeExtensionConfiguration;
    }
}
