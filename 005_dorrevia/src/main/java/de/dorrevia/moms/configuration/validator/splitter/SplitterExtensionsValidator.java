/*
 * Validates one list of splitter extensions by creating a configuration validator for each
 * extension through CustomerClassLoader, letting it check the extension's XML configuration, and
 * then asking it which events it handles and which resources, user-data keys and MOMS parameters
 * it stores, requests or updates. All the work runs inside the constructor, which appends its
 * findings to the caller's collection of InvalidConfigurationInfo entries; the object keeps no
 * other result. An extension is dropped before the cross-extension checks if its validator cannot
 * be created, its configuration yields an error, or its event list is unusable. The later passes
 * share three name sets that grow as the events are replayed in order, so an extension may only
 * request what is already available at that point.
 */
package de.dorrevia.moms.configuration.validator.splitter;

import de.dorrevia.moms.configuration.AnyNodeToElement;
import de.dorrevia.moms.configuration.ConfigurationException;
import de.dorrevia.moms.configuration.extension.api.SplitterExtensionConfigurationValidator;
import de.dorrevia.moms.configuration.extension.api.ValidatorCache;
import de.dorrevia.moms.configuration.model.ExtensionConfiguration;
import de.dorrevia.moms.configuration.model.Parameter;
import de.dorrevia.moms.configuration.model.splitter.SplitterExtension;
import de.dorrevia.moms.configuration.validator.ConfigurationValidator;
import de.dorrevia.moms.configuration.validator.InvalidConfigurationInfo;
import de.dorrevia.moms.configuration.validator.Messages;
import de.dorrevia.moms.configuration.validator.NodeResolver;
import de.dorrevia.moms.configuration.validator.ParameterValidator;
import de.dorrevia.moms.customerclassloader.CustomerClassLoader;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.transform.URIResolver;

import org.w3c.dom.Element;

public class SplitterExtensionsValidator {

    /**
     * Bundles an extension that passed the per-extension checks with its validator instance and
     * its validated event list; only these bundles take part in the resource and parameter passes.
     */
    private class SplitterExtensionStruct {
        private SplitterExtension splitterExtension;
        private SplitterExtensionConfigurationValidator validator;
        /**
         * Is never empty and holds only values 0 to 3, because validateEventTypes returns null
         * instead of any other array.
         */
        private int[] eventsToCall;
    }

    /**
     * Keeps the configuration order of the extensions. Within one event, resources stored by
     * earlier extensions are visible to the requests of later ones.
     */
    private List<SplitterExtensionStruct> splitterExtensionStructs = new ArrayList<SplitterExtensionStruct>();
    /**
     * Owned by the caller and shared with other validators; entries are only appended here, never
     * removed.
     */
    private Collection<InvalidConfigurationInfo> invalidConfigurationInfos;
    private NodeResolver nodeResolver;

    /**
     * Names of resources that later requests may use. They are seeded in
     * validateResourcesAtEvents, grow as each event is replayed, and are never cleared.
     */
    private Set<String> resourceNamesOfPersistentStoredResources = new HashSet<String>();
    private Set<String> resourceNamesOfTransientPutResources = new HashSet<String>();
    /**
     * Unlike the resource sets, this set starts empty. A key requested at START can therefore only
     * come from an extension earlier in the list that handles START, or from the requester itself.
     */
    private Set<String> keyNamesOfStoredUserData = new HashSet<String>();

    public SplitterExtensionsValidator(List<SplitterExtension> splitterExtensions,
                                       Collection<InvalidConfigurationInfo> invalidConfigurationInfos,
                                       NodeResolver nodeResolver,
                                       ParameterValidator parameterValidator, URIResolver uriResolver, ValidatorCache validatorCache) {
        this.invalidConfigurationInfos = invalidConfigurationInfos;
        this.nodeResolver = nodeResolver;
        this.nodeResolver = nodeResolver;

        // Per extension: create its validator, inject the optional URI resolver and cache, let it
        // check the configuration element, then verify its event list. A failure at any step skips
        // the extension.
        for (SplitterExtension splitterExtension : splitterExtensions) {
            SplitterExtensionConfigurationValidator validator = loadSplitterExtensionConfigurationValidator(splitterExtension);
            if (validator == null) {
                continue;
            }

            // Both injections are optional; a null resolver or cache is simply not passed on to
            // the validator.
            if (uriResolver != null) {
                validator.setURIResolver(uriResolver);
            }
            if (validatorCache != null) {
                validator.setValidatorCache(validatorCache);
            }

            Element extensionConfiguration = getElementFromExtensionConfiguration(splitterExtension);
            // A fresh list isolates this extension's findings, so the error check below reacts
            // only to them, while all of them still reach the shared collection.
            Collection<InvalidConfigurationInfo> newInvalidConfigurationInfos = new ArrayList<InvalidConfigurationInfo>();
            validator.validateConfiguration(extensionConfiguration,
                                            nodeResolver,
                                            splitterExtension,
                                            parameterValidator,
                                            newInvalidConfigurationInfos);
            invalidConfigurationInfos.addAll(newInvalidConfigurationInfos);

            // An extension whose own configuration has errors is left out of the resource and
            // parameter checks. This avoids follow-up messages built on a broken configuration.
            if (InvalidConfigurationInfo.doInvalidConfigurationInfoContainError(newInvalidConfigurationInfos)) {
                continue;
            }

            int[] eventTypes = validateEventTypes(splitterExtension, validator);
            if (eventTypes == null) {
                continue;
            }

            SplitterExtensionStruct splitterExtensionStruct = new SplitterExtensionStruct();
            splitterExtensionStruct.splitterExtension = splitterExtension;
            splitterExtensionStruct.validator = validator;
            splitterExtensionStruct.eventsToCall = eventTypes;

            splitterExtensionStructs.add(splitterExtensionStruct);
        }

        // Both passes see only the extensions that survived the loop above, so a rejected
        // extension gets no resource or parameter messages.
        validateResourcesAtEvents();
        validateExtensionsMomsParametersToUpdate(parameterValidator);

    }

    /**
     * Checks parameter updates for each surviving extension independently; unlike the resource
     * pass, no state carries over from one extension to the next.
     */
    private void validateExtensionsMomsParametersToUpdate(ParameterValidator parameterValidator) {
        for (SplitterExtensionStruct splitterExtensionStruct : splitterExtensionStructs) {
            validateExtensionsMomsParametersToUpdate(splitterExtensionStruct, parameterValidator);
        }
    }

    private void validateExtensionsMomsParametersToUpdate(SplitterExtensionStruct splitterExtensionStruct,
                                                          ParameterValidator parameterValidator) {
        int[] eventTypes = splitterExtensionStruct.eventsToCall;
        if (eventTypes == null) {
            return;
        }

        // For each event the extension handles, this fetches the MOMS parameter names it intends
        // to write. A null or empty list means there is nothing to check.
        for (int eventType : eventTypes) {
            List<String> momsParametersToUpdate = splitterExtensionStruct.validator.getMomsParametersToUpdate(eventType);
            if (momsParametersToUpdate == null || momsParametersToUpdate.size() < 1) {
                continue;
            }

            // MOMS-Parameter koennen bei START und END nicht geschrieben werden
            if (eventType == 0 ||
                eventType == 1) {
                // One error is raised per offending event, and that event's parameter names are
                // not looked up. For example, an extension updating parameters at events {0, 2}
                // gets one error for START, and only event 2's names are checked.
                invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                        MessageFormat.format(Messages.getString("SplitterValidator.extensionName"), splitterExtensionStruct.splitterExtension.getName()),
                        InvalidConfigurationInfo.Severity.ERROR,
                        MessageFormat.format(Messages.getString("SplitterValidator.splitterExtWritesMomsParameterAtEvent"), getEventTypeString(eventType)),
                        nodeResolver.resolveNode(splitterExtensionStruct.splitterExtension, null)
                ));
                continue;
            }


            for (String parameterName : momsParametersToUpdate) {
                // A name unknown to the ParameterValidator is an error. The loop continues so that
                // every bad name in the list is reported.
                Parameter parameter = parameterValidator.getParameter(parameterName);
                if (parameter == null) {
                    invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                            MessageFormat.format(Messages.getString("SplitterValidator.extensionName"), splitterExtensionStruct.splitterExtension.getName()),
                            InvalidConfigurationInfo.Severity.ERROR,
                            MessageFormat.format(Messages.getString("SplitterValidator.splitterExtNeedsUnknownDokumentParameter"), parameterName),
                            nodeResolver.resolveNode(splitterExtensionStruct.splitterExtension, null)
                    ));
                    continue;
                }

                // Only parameters that are both system parameters and not editable are rejected; a
                // non-system parameter or an editable system parameter passes.
                if (parameter.getSystem() && !parameter.isEditable()) {
                    invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                            MessageFormat.format(Messages.getString("SplitterValidator.extensionName"), splitterExtensionStruct.splitterExtension.getName()),
                            InvalidConfigurationInfo.Severity.ERROR,
                            MessageFormat.format(Messages.getString("SplitterValidator.splitterExtWritesReadonlyMomsParameter"), parameterName),
                            nodeResolver.resolveNode(splitterExtensionStruct.splitterExtension, null)
                    ));
                }
            }
        }
    }

    /**
     * Replays the events in the order START, START_DOCUMENT, END_DOCUMENT, END, growing the
     * available sets as it goes. The sets never shrink, so anything stored at an earlier event
     * counts as available at every later one.
     */
    private void validateResourcesAtEvents() {
        // These two names are available from the start, in both sets.
        resourceNamesOfPersistentStoredResources.add("ORIG_DOC");
        resourceNamesOfPersistentStoredResources.add("ORIG_MCJ");

        resourceNamesOfTransientPutResources.addAll(resourceNamesOfPersistentStoredResources);

        validateResourcesAtEvent(0);

        // SPLITTER_MCJ becomes available only after START. An extension requesting it at START
        // gets an error, while one requesting it at START_DOCUMENT does not.
        resourceNamesOfPersistentStoredResources.add("SPLITTER_MCJ");
        resourceNamesOfTransientPutResources.add("SPLITTER_MCJ");

        validateResourcesAtEvent(2);
        validateResourcesAtEvent(3);
        validateResourcesAtEvent(1);
    }

    /**
     * Extensions are visited in list order. Each one's stored and put names for this event are
     * added before its own requests are checked, so it may request what it stores itself at the
     * same event, and later extensions see what earlier ones added.
     */
    private void validateResourcesAtEvent(int eventType) {
        for (SplitterExtensionStruct splitterExtensionStruct : splitterExtensionStructs) {
            if (!doCallExtensionForEvent(splitterExtensionStruct.eventsToCall, eventType)) {
                continue;
            }

            // A null list from the validator means there is nothing to add.
            List<String> names = splitterExtensionStruct.validator.getResourceNamesOfPersistentStoredResources(eventType);
            if (names != null) {
                resourceNamesOfPersistentStoredResources.addAll(names);
            }

            names = splitterExtensionStruct.validator.getResourceNamesOfTransientPutResources(eventType);
            if (names != null) {
                resourceNamesOfTransientPutResources.addAll(names);
            }

            names = splitterExtensionStruct.validator.getKeyNamesOfStoredUserData(eventType);
            if (names != null) {
                keyNamesOfStoredUserData.addAll(names);
            }

            validateRequestedResources(splitterExtensionStruct, eventType);

        }
    }

    /**
     * A requested resource passes if it is in either the persistent or the transient set, while
     * user-data keys are looked up only in the stored user-data set. Every missing name gets its
     * own error that names the event.
     */
    private void validateRequestedResources(SplitterExtensionStruct splitterExtensionStruct, int eventType) {
        List<String> names = splitterExtensionStruct.validator.getResourceNamesOfRequestedResources(eventType);
        if (names != null) {
            for (String name : names) {
                if (!resourceNamesOfPersistentStoredResources.contains(name) &&
                        !resourceNamesOfTransientPutResources.contains(name)) {
                    invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                            MessageFormat.format(Messages.getString("SplitterValidator.extensionName"), splitterExtensionStruct.splitterExtension.getName()),
                            InvalidConfigurationInfo.Severity.ERROR,
                            MessageFormat.format(Messages.getString("SplitterValidator.resourceNotAvaiable"), name, getEventTypeString(eventType)),
                            nodeResolver.resolveNode(splitterExtensionStruct.splitterExtension, null)
                    ));
                }
            }
        }
        names = splitterExtensionStruct.validator.getKeyNamesOfRequestedUserData(eventType);
        if (names != null) {
            for (String name : names) {
                if (!keyNamesOfStoredUserData.contains(name)) {
                    invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                            MessageFormat.format(Messages.getString("SplitterValidator.extensionName"), splitterExtensionStruct.splitterExtension.getName()),
                            InvalidConfigurationInfo.Severity.ERROR,
                            MessageFormat.format(Messages.getString("SplitterValidator.userDataNotAvaiable"), name, getEventTypeString(eventType)),
                            nodeResolver.resolveNode(splitterExtensionStruct.splitterExtension, null)
                    ));
                }
            }
        }
    }

    /**
     * Linear membership test on the validated list. The list is non-null for every bundle, since
     * only arrays returned by validateEventTypes are stored.
     */
    private boolean doCallExtensionForEvent(int[] eventTypesToCall, int eventType) {
        for (int e : eventTypesToCall) {
            if (e == eventType) {
                return true;
            }
        }
        return false;
    }

    /**
     * Resolves the validator class name in three steps: the name set on the configuration, then
     * the mapping ConfigurationValidator gives for the extension class, then the extension class
     * name with "Validator" appended, so x.Ext becomes x.ExtValidator. Returns null when no
     * validator can be obtained.
     */
    private SplitterExtensionConfigurationValidator loadSplitterExtensionConfigurationValidator(ExtensionConfiguration
                                                                                                        extensionConfiguration) {
        // Without an extension class name none of the fallbacks can work, so this is reported as
        // an error and the extension is skipped.
        if (extensionConfiguration.getClassName() == null || extensionConfiguration.getClassName().equals("")) {
            invalidConfigurationInfos.add(new InvalidConfigurationInfo(null,
                                                                       InvalidConfigurationInfo.Severity.ERROR,
                                                                       Messages.getString("SplitterValidator.splitterExtConfigExtensionClassNameEmpty"),
                                                                       nodeResolver.resolveNode(extensionConfiguration, "validatorClassName")
            ));
            return null;
        }

        String validatorClassName = extensionConfiguration.getValidatorClassName();
        if (validatorClassName == null || validatorClassName.equals("")) {
            validatorClassName =
            ConfigurationValidator.getExtensionValidatorClassNameByExtensionClassName(extensionConfiguration.getClassName());
            if (validatorClassName == null || validatorClassName.equals("")) {
                // The suffixed name is used only if that class can be loaded. If loading throws,
                // the extension is skipped and no entry is added.
                try {
                    validatorClassName = extensionConfiguration.getClassName() + "Validator";
                    CustomerClassLoader.get().loadClass(validatorClassName);
                } catch (Exception ex) {
                    return null;
                }
            }
            // Writes the resolved name back onto the configuration model, so later messages that
            // read getValidatorClassName show the name actually used.
            extensionConfiguration.setValidatorClassName(validatorClassName);
        }

        try {

            // Any exception from instantiation or from the cast becomes an error entry. It carries
            // the class name, the exception type, and the message, or the notAvailable text when
            // the message is null.
            return (SplitterExtensionConfigurationValidator)(CustomerClassLoader.get().createClassInstance(
                    validatorClassName));
        } catch (Exception e) {
            invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                    MessageFormat.format(Messages.getString("SplitterValidator.extensionName"), extensionConfiguration.getName()),
                    InvalidConfigurationInfo.Severity.ERROR,
                    MessageFormat.format(Messages.getString("SplitterValidator.splitterExtConfigValidatorLoadFailed"), validatorClassName, e.getClass().getName(), e.getMessage() == null ? Messages.getString("notAvailable") : e.getMessage()),
                    nodeResolver.resolveNode(extensionConfiguration, "validatorClassName")
            ));
            return null;
        }
    }

    /**
     * Returns null both when the extension has no configuration and when conversion fails. Only
     * the failure is reported, and the caller still passes the null element to the validator.
     */
    private Element getElementFromExtensionConfiguration(SplitterExtension splitterExtension) {
        Object extensionConfiguration = splitterExtension.getExtensionConfiguration();
        if (extensionConfiguration == null) {
            return null;
        }

        try {
            return AnyNodeToElement.getElement(extensionConfiguration);
        }
        catch (ConfigurationException e) {
            invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                    MessageFormat.format(Messages.getString("SplitterValidator.extensionName"), splitterExtension.getName()),
                    InvalidConfigurationInfo.Severity.ERROR,
                    MessageFormat.format(Messages.getString("SplitterValidator.splitterExtInvalidConfiguration"), splitterExtension.getName(), e.getClass().getName(), e.getMessage() == null ? Messages.getString("notAvailable") : e.getMessage()),
                    nodeResolver.resolveNode(splitterExtension, null)
            ));
            return null;
        }
    }

    /**
     * Returns the validator's event list only if it is non-empty and every value is 0 to 3. For
     * example, {2, 3} is returned as is, while {2, 5} reports 5 as unknown and returns null, which
     * drops the extension. Only the first unknown value is reported.
     */
    private int[] validateEventTypes(SplitterExtension splitterExtension,
                                     SplitterExtensionConfigurationValidator validator) {
        int[] events = validator.getEventsToCall();
        if (events == null || events.length == 0) {
            invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                    MessageFormat.format(Messages.getString("SplitterValidator.extensionName"), splitterExtension.getName()),
                    InvalidConfigurationInfo.Severity.ERROR,
                    MessageFormat.format(Messages.getString("SplitterValidator.splitterExtConfigValidatorNoEvents"), splitterExtension.getValidatorClassName()),
                    nodeResolver.resolveNode(splitterExtension, "validatorClassName")
            ));
            return null;
        }

        for (int eventType : events) {
            switch (eventType) {
                case 0:
                case 1:
                case 2:
                case 3:
                    break;
                default:
                    invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                        MessageFormat.format(Messages.getString("SplitterValidator.extensionName"), splitterExtension.getName()),
                        InvalidConfigurationInfo.Severity.ERROR,
                        MessageFormat.format(Messages.getString("SplitterValidator.splitterExtConfigValidatorEventTypeUnknown"), splitterExtension.getValidatorClassName(), eventType),
                        nodeResolver.resolveNode(splitterExtension, "validatorClassName")
                    ));
                    return null;
            }
        }

        return events;
    }

    /**
     * Maps event numbers to the names used in messages. Any other value yields a descriptive text
     * instead of throwing, so 7 gives "Unknown event type 7".
     */
    public static String getEventTypeString(int eventType) {
        switch (eventType) {
            case 0:
                return "START";
            case 1:
                return "END";
            case 2:
                return "START_DOCUMENT";
            case 3:
                return "END_DOCUMENT";
            default:
                return "Unknown event type " + eventType;
        }

    }

}
