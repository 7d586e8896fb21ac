/*
 * Reads a stack's marking configuration from XML, merges in values from a matching common stack
 * extension configuration, checks every marking and exposes the result as a serializable object.
 * validateConfiguration stores the caller's issue collection, node resolver, stack and
 * configuration in fields. It then unmarshals the MarkingConfiguration element with Castor,
 * inherits offsets and markings from the common configuration, shifts positions by the offsets and
 * validates each marking. Findings are appended to the shared issue collection; only configure
 * turns collected errors into an exception. setName and setCommonStackExtensionConfigurations must
 * run before validation for a common configuration to take part, and the per-event getters report,
 * for event type 2 only, the parameters and resources gathered from page positions and command
 * extension validators.
 */
package de.dorrevia.moms.configuration.validator.stack.marking;

import de.dorrevia.moms.castor.CastorMappingFactory;
import de.dorrevia.moms.configuration.AnyNodeToElement;
import de.dorrevia.moms.configuration.ConfigurationException;
import de.dorrevia.moms.configuration.extension.api.ValidatorCache;
import de.dorrevia.moms.configuration.extension.api.event.ResourceScopeExtensionConfiguration;
import de.dorrevia.moms.configuration.extension.api.stack.ResourceScope;
import de.dorrevia.moms.configuration.extension.api.stack.StackExtensionConfigurationValidator;
import de.dorrevia.moms.configuration.extension.stack.marking.model.Marking;
import de.dorrevia.moms.configuration.extension.stack.marking.model.MarkingConfiguration;
import de.dorrevia.moms.configuration.extension.stack.marking.model.MarkingFormat;
import de.dorrevia.moms.configuration.model.Configuration;
import de.dorrevia.moms.configuration.model.ExtensionConfiguration;
import de.dorrevia.moms.configuration.model.stack.CommonStackExtensionConfiguration;
import de.dorrevia.moms.configuration.model.stack.Stack;
import de.dorrevia.moms.configuration.util.pageposition.PagePositionConfiguration;
import de.dorrevia.moms.configuration.validator.ConfigurationValidator;
import de.dorrevia.moms.configuration.validator.InvalidConfigurationInfo;
import de.dorrevia.moms.configuration.validator.Messages;
import de.dorrevia.moms.configuration.validator.NodeResolver;
import de.dorrevia.moms.configuration.validator.ParameterValidator;
import de.dorrevia.moms.configuration.validator.PrintingParameterValidator;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.transform.URIResolver;

import org.exolab.castor.xml.Unmarshaller;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MarkingExtensionValidator implements StackExtensionConfigurationValidator {
    private static final String XML_ATTR_NAME_PARENTMARKINGNAME = "parentMarkingName";

    private static final String XML_ATTR_NAME_INHERITALLMARKINGS = "inheritAllMarkings";

    /**
     * Label of extension and stack put on every issue; set in configure from the simple class name
     * and replaced in validateConfiguration when an extension configuration is passed.
     */
    private String parentInfo;

    /**
     * Chosen by setCommonStackExtensionConfigurations; while null, no inheritance from a common
     * configuration takes place.
     */
    private CommonStackExtensionConfiguration commonStackExtensionConfiguration;

    /**
     * Result of the last successful read and merge, wrapped by getConfigurationObject; a failed
     * read leaves the earlier value, or null, in place.
     */
    private MarkingConfiguration stackMarkingConfiguration;

    /**
     * Collection owned by the caller of validateConfiguration; this class only appends to it.
     */
    private Collection<InvalidConfigurationInfo> invalidConfigurationInfos;

    private NodeResolver nodeResolver;
    private URIResolver uriResolver;

    private Stack stack;
    private Configuration configuration;

    /**
     * One list shared by every CommandExtensionValidatorManagerImpl created per marking; the
     * per-event getters collect their names from the validators it holds.
     */
    private List<CommandExtensionValidator> commandExtensionValidators = new ArrayList<CommandExtensionValidator>();

    private String name;

    /**
     * Filled with page parameter names by validateDynamicPagePositions and also handed to each
     * MarkingValidator; it is never cleared here, so repeated validation appends again.
     */
    private List<String> requestedRuntimeParameters = new ArrayList<String>();

    protected ValidatorCache validatorCache;

    /**
     * Standalone validation: labels issues with the simple extension class name, validates into a
     * fresh list with a new NodeResolver and no printing validator, and throws one
     * ConfigurationException listing all errors; warnings alone do not throw.
     */
    public void configure(Element element, ParameterValidator parameterValidator, Stack stack, String extensionClassName,
                          Configuration configuration) throws ConfigurationException {
        parentInfo = MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"),
                                          new Object[]{ExtensionConfiguration.getExtensionSimpleClassName(extensionClassName),
                                                       stack.getName()});

        // The new list becomes the invalidConfigurationInfos field inside validateConfiguration,
        // which is why the error check below reads the field rather than a local.
        validateConfiguration(element, new NodeResolver(), null, parameterValidator, null, new ArrayList<InvalidConfigurationInfo>(),
                              stack, configuration);

        if (InvalidConfigurationInfo.doInvalidConfigurationInfoContainError(invalidConfigurationInfos)) {
            throw new ConfigurationException(MessageFormat.format(Messages.getString("MarkingExtensionValidator.throwConfigurationException"),
                                                                  parentInfo,
                                                                  InvalidConfigurationInfo.getErrors(invalidConfigurationInfos)));
        }
    }

    /**
     * Reads, merges and checks the marking configuration, reporting every problem through the
     * given collection instead of throwing. A null stack returns at once without storing any
     * state.
     */
    public void validateConfiguration(Element element, NodeResolver nodeResolver, ExtensionConfiguration extensionConfiguration,
                                      ParameterValidator parameterValidator, PrintingParameterValidator printingParameterValidator,
                                      Collection<InvalidConfigurationInfo> invalidConfigurationInfos, Stack stack,
                                      Configuration configuration) {
        if (stack == null) {
            return;
        }

        // Kept in fields so the helper methods can append issues and resolve nodes without taking
        // them as arguments.
        this.invalidConfigurationInfos = invalidConfigurationInfos;
        this.nodeResolver = nodeResolver;
        this.stack = stack;
        this.configuration = configuration;

        if (extensionConfiguration != null) {
            parentInfo =
                    MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"),
                                         new Object[]{extensionConfiguration.getName(), stack.getName()});
        }

        // Without an element there is nothing to unmarshal, so one error is recorded and no
        // marking is checked.
        if (element == null) {
            invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR,
                                                                       MessageFormat.format(Messages.getString("StackValidator.stackExtNoConfiguration"),
                                                                                            new Object[]{((Object)this).getClass()
                                                                                                                    .getName()}),
                                                                       nodeResolver.resolveNode(extensionConfiguration, null)));
            return;
        }

        try {
            // Fetched first because the merge needs it; it is null when no common configuration
            // was selected.
            Element commonStackExtensionConfigurationElement = getCommonStackExtensionConfiguration();

            stackMarkingConfiguration =
                    getMarkingConfiguration(element, commonStackExtensionConfigurationElement);
        } catch (ConfigurationException e) {
            // When the helper can turn the exception into issues, those are used; otherwise one
            // generic error is added, using the exception's simple class name when its message is
            // null.
            if (ConfigurationValidator.createInvalidConfigurationInfoFromMarshalException(e, invalidConfigurationInfos,
                                                                                          nodeResolver.resolveNode(extensionConfiguration,
                                                                                                                   null), parentInfo)) {
                return;
            }

            invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR,
                                                                       MessageFormat.format(Messages.getString("MarkingExtensionValidator.errorReadingConfiguration"),
                                                                                            new Object[]{e.getMessage() == null ? ((Object)e).getClass()
                                                                                                                                             .getSimpleName() :
                                                                                                         e.getMessage()}),
                                                                       nodeResolver.resolveNode(extensionConfiguration, null)));
            return;
        }

        // Reached only after the configuration was read and merged without an exception.
        validateAllMarkings(parameterValidator);
    }

    /**
     * Warns when the marking list is null or empty and stops on null. Each name that repeats an
     * earlier one is an error at its name attribute; for names A, B, A only the third marking is
     * reported. Unnamed markings skip the uniqueness check but are still validated.
     */
    private void validateAllMarkings(ParameterValidator parameterValidator) {
        if (stackMarkingConfiguration.getMarkings() == null || stackMarkingConfiguration.getMarkings().size() == 0) {
            invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.WARNING,
                                                                       Messages.getString("MarkingExtensionValidator.noMarkingsDefined"),
                                                                       this.nodeResolver.resolveNode(stackMarkingConfiguration, null)));
        }

        if (stackMarkingConfiguration.getMarkings() == null) {
            return;
        }

        Set<String> markingNames = new HashSet<String>();

        for (Marking marking : stackMarkingConfiguration.getMarkings()) {
            if (marking.getName() != null && !marking.getName().equals("")) {
                if (markingNames.contains(marking.getName())) {
                    invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
                                                                               InvalidConfigurationInfo.Severity.ERROR,
                                                                               MessageFormat.format(Messages.getString("MarkingExtensionValidator.markingNameNotUnique"),
                                                                                                    new Object[]{marking.getName()}),
                                                                               this.nodeResolver.resolveNode(marking, "name")));
                } else {
                    markingNames.add(marking.getName());
                }
            }

            // A new validator and command manager per marking, yet all share the issue collection,
            // the runtime parameter list and the command validator list.
            MarkingValidator markingValidator =
                    new MarkingValidator(this.invalidConfigurationInfos, this.nodeResolver, parentInfo, stack,
                                         requestedRuntimeParameters,
                                         new CommandExtensionValidatorManagerImpl(invalidConfigurationInfos, nodeResolver,
                                                                                  parameterValidator, commandExtensionValidators,
                                                                                  stack, configuration, uriResolver, validatorCache));

            markingValidator.validateMarking(marking);
            // Runs after the marking check and only records the page parameter name for later
            // reporting.
            validateDynamicPagePositions(marking, parameterValidator);
        }
    }

    /**
     * Records the pages parameter name when the marking's page position configuration has an
     * active one; two markings using the same name add it twice.
     */
    private void validateDynamicPagePositions(Marking marking, ParameterValidator parameterValidator) {
        PagePositionConfiguration ppc = marking.getPagePositionConfiguration();
        if (ppc != null && ppc.hasActivePagesParameterName()) {
            this.requestedRuntimeParameters.add(ppc.getPagesParameterName());
        }
    }

    /**
     * Serializable holder for the merged configuration; the private constructor means
     * getConfigurationObject is the only place that creates it.
     */
    public static class MarkingExtensionConfiguration implements Serializable {
        private MarkingExtensionConfiguration(MarkingConfiguration stackMarkingConfiguration) {
            this.stackMarkingConfiguration = stackMarkingConfiguration;
        }

        private static final long serialVersionUID = 1L;
        private MarkingConfiguration stackMarkingConfiguration;

        public MarkingConfiguration getStackMarkingConfiguration() {
            return stackMarkingConfiguration;
        }
    }

    /**
     * Wraps the current field, so the holder contains null if no configuration was read.
     */
    public Serializable getConfigurationObject() {
        return new MarkingExtensionConfiguration(stackMarkingConfiguration);
    }

    /**
     * Order matters: offsets are inherited first, then all common markings may be added, then
     * stack markings inherit from same-named common markings, then from their parent markings, and
     * offsets are applied last. This method uses the issue collection, node resolver and label
     * fields, so these must already be set, as validateConfiguration does before calling it.
     */
    public MarkingConfiguration getMarkingConfiguration(Element element, Element commonStackExtensionConfigurationElement)
            throws ConfigurationException {
        MarkingConfiguration stackMarkingConfiguration = getMarkingConfiguration(element);

        if (commonStackExtensionConfigurationElement != null) {
            MarkingConfiguration commonMarkingConfiguration = getMarkingConfiguration(commonStackExtensionConfigurationElement);

            inheritPositionOffsets(stackMarkingConfiguration, commonMarkingConfiguration);

            if (stackMarkingConfiguration.getInheritAllMarkings()) {
                inhertAllCommonMarkings(stackMarkingConfiguration, commonMarkingConfiguration);
            }

            inheritStackMarkingConfigurationFromCommonMarkingConfiguration(stackMarkingConfiguration, commonMarkingConfiguration);
            inheritStackMarkingConfigurationFromParentMarkings(stackMarkingConfiguration, commonMarkingConfiguration);
        } else if (stackMarkingConfiguration.getInheritAllMarkings()) {
            invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR,
                                                                       Messages.getString("MarkingExtension.inheritAllCommonMarkingsNoCommonMarkings"),
                                                                       this.nodeResolver.resolveNode(stackMarkingConfiguration,
                                                                                                     XML_ATTR_NAME_INHERITALLMARKINGS)));
        }

        // Runs after inheritance so offsets taken from the common configuration count and markings
        // added from it are shifted too.
        setPositionOffsets(stackMarkingConfiguration);

        return stackMarkingConfiguration;
    }

    /**
     * Adds the landscape offset to every landscape dynamic page location and the portrait offset
     * to every portrait one, in place. With landscape offset (10, -5), a location at (100, 200)
     * becomes (110, 195). Calling it twice on the same objects shifts twice.
     */
    private void setPositionOffsets(MarkingConfiguration markingConfiguration) {
        if (markingConfiguration.getPositionOffsetLandscape() == null &&
            markingConfiguration.getPositionOffsetPortrait() == null) {
            return;
        }

        // Starting at zero lets one orientation be shifted while the absent other adds nothing.
        int lX = 0;
        int lY = 0;
        int pX = 0;
        int pY = 0;

        if (markingConfiguration.getPositionOffsetLandscape() != null) {
            lX += markingConfiguration.getPositionOffsetLandscape().getX();
            lY += markingConfiguration.getPositionOffsetLandscape().getY();
        }

        if (markingConfiguration.getPositionOffsetPortrait() != null) {
            pX += markingConfiguration.getPositionOffsetPortrait().getX();
            pY += markingConfiguration.getPositionOffsetPortrait().getY();
        }

        if (markingConfiguration.getMarkings() == null) {
            return;
        }

        for (Marking marking : markingConfiguration.getMarkings()) {
            for (MarkingFormat markingFormat : marking.getMarkingFormats()) {
                if (markingFormat.getDynamicPageOperationLocationLandscape() != null) {
                    markingFormat.getDynamicPageOperationLocationLandscape().setPositionX(markingFormat
                                                                                                  .getDynamicPageOperationLocationLandscape()
                                                                                                  .getPositionX() + lX);
                    markingFormat.getDynamicPageOperationLocationLandscape().setPositionY(markingFormat
                                                                                                  .getDynamicPageOperationLocationLandscape()
                                                                                                  .getPositionY() + lY);
                }
                if (markingFormat.getDynamicPageOperationLocationPortrait() != null) {
                    markingFormat.getDynamicPageOperationLocationPortrait().setPositionX(markingFormat
                                                                                                  .getDynamicPageOperationLocationPortrait()
                                                                                                  .getPositionX() + pX);
                    markingFormat.getDynamicPageOperationLocationPortrait().setPositionY(markingFormat
                                                                                                  .getDynamicPageOperationLocationPortrait()
                                                                                                  .getPositionY() + pY);
                }
            }
        }
    }

    /**
     * Each orientation is taken from the common configuration only when the stack sets none; a
     * stack value always wins, and the inherited offset object is shared, not copied.
     */
    private void inheritPositionOffsets(MarkingConfiguration stackMarkingConfiguration,
                                        MarkingConfiguration commonMarkingConfiguration) {
        if (stackMarkingConfiguration.getPositionOffsetLandscape() == null) {
            stackMarkingConfiguration.setPositionOffsetLandscape(commonMarkingConfiguration.getPositionOffsetLandscape());
        }

        if (stackMarkingConfiguration.getPositionOffsetPortrait() == null) {
            stackMarkingConfiguration.setPositionOffsetPortrait(commonMarkingConfiguration.getPositionOffsetPortrait());
        }
    }

    /**
     * Every stack marking whose name equals a common marking's name calls inherit with that
     * marking; unnamed markings or names without a match are left unchanged.
     */
    private void inheritStackMarkingConfigurationFromCommonMarkingConfiguration(MarkingConfiguration stackMarkingConfiguration,
                                                                                MarkingConfiguration commonMarkingConfiguration) {
        if (stackMarkingConfiguration.getMarkings() == null) {
            return;
        }

        for (int i = 0; i < stackMarkingConfiguration.getMarkings().size(); i++) {
            Marking stackMarking = stackMarkingConfiguration.getMarkings().get(i);

            Marking commonMarking = getMarkingFromMarkingConfigurationByName(stackMarking.getName(),
                                                                             commonMarkingConfiguration);

            if (commonMarking != null) {
                stackMarking.inherit(commonMarking);
            }
        }
    }

    /**
     * Appends to the stack list each named common marking whose name is neither a stack marking
     * name nor a parent name used by any stack or common marking. With stack marking A (parent P)
     * and common markings A, P, C (parent P) and D, only C and D are added.
     */
    private void inhertAllCommonMarkings(MarkingConfiguration stackMarkingConfiguration,
                                         MarkingConfiguration commonMarkingConfiguration) {
        if (stackMarkingConfiguration.getMarkings() == null) {
            return;
        }

        // collect the names of stack markings and of all parent markings
        Set<String> markingNamesNotToInherit = new HashSet<String>();

        for (Marking stackMarking : stackMarkingConfiguration.getMarkings()) {
            if (stackMarking.getName() != null) {
                markingNamesNotToInherit.add(stackMarking.getName());
            }

            if (stackMarking.getParentMarkingName() != null) {
                markingNamesNotToInherit.add(stackMarking.getParentMarkingName());
            }
        }

        // Parents of common markings are excluded too, so a common marking serving only as a
        // parent is not added as a marking of its own.
        for (Marking commonMarking : commonMarkingConfiguration.getMarkings()) {
            if (commonMarking.getParentMarkingName() != null) {
                markingNamesNotToInherit.add(commonMarking.getParentMarkingName());
            }
        }

        for (Marking commonMarking : commonMarkingConfiguration.getMarkings()) {
            if (commonMarking.getName() != null) {
                // common markings already configured in the stack or used as parent marking are not added
                if (!markingNamesNotToInherit.contains(commonMarking.getName())) {
                    // The common marking object itself is added, so later inheritance steps and
                    // offset shifts change it directly.
                    stackMarkingConfiguration.getMarkings().add(commonMarking);
                }
            }
        }
    }

    /**
     * Each stack marking with a non-empty parent name inherits from the marking of that name,
     * looked up only in the common configuration; a missing parent is an error at the
     * parentMarkingName attribute. This runs after same-name inheritance.
     */
    private void inheritStackMarkingConfigurationFromParentMarkings(MarkingConfiguration stackMarkingConfiguration,
                                                                    MarkingConfiguration commonMarkingConfiguration) {
        if (stackMarkingConfiguration.getMarkings() == null) {
            return;
        }

        for (int i = 0; i < stackMarkingConfiguration.getMarkings().size(); i++) {
            Marking stackMarking = stackMarkingConfiguration.getMarkings().get(i);

            String parentMarkingName = stackMarking.getParentMarkingName();

            if (parentMarkingName != null && !parentMarkingName.equals("")) {
                Marking parentMarking = getMarkingFromMarkingConfigurationByName(parentMarkingName, commonMarkingConfiguration);

                if (parentMarking == null) {
                    invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR,
                                                                               MessageFormat.format(Messages.getString("MarkingExtensionValidator.parentMarkingNotFound"),
                                                                                                    new Object[]{parentMarkingName}),
                                                                               this.nodeResolver
                                                                                       .resolveNode(stackMarking,
                                                                                                    XML_ATTR_NAME_PARENTMARKINGNAME)));
                } else {
                    stackMarking.inherit(parentMarking);
                }
            }
        }
    }

    /**
     * First match wins. A null name never matches and yields null. Markings without a name in the
     * searched configuration never match.
     */
    private Marking getMarkingFromMarkingConfigurationByName(String name, MarkingConfiguration markingConfiguration) {
        for (int i = 0; i < markingConfiguration.getMarkings().size(); i++) {
            if (name != null && name.equals(markingConfiguration.getMarkings().get(i).getName())) {
                return markingConfiguration.getMarkings().get(i);
            }
        }

        return null;
    }

    private static final String ELEMENT_NAME_MARKINGCONFIGURATION = "MarkingConfiguration";

    /**
     * getElementsByTagName searches all descendants, so exactly one MarkingConfiguration element
     * anywhere below the given element is required; zero or several throw before unmarshalling.
     */
    private MarkingConfiguration getMarkingConfiguration(Element element) throws ConfigurationException {
        NodeList nodeList = element.getElementsByTagName(ELEMENT_NAME_MARKINGCONFIGURATION);

        if (nodeList.getLength() != 1) {
            throw new ConfigurationException("Element does contain zero or more than one child element " +
                                             ELEMENT_NAME_MARKINGCONFIGURATION + " (element: [" + element.toString() + "].");
        }

        element = (Element)nodeList.item(0);

        // Any exception in here, including the null-result exception thrown below, is rewrapped as
        // a generic ConfigurationException with the original as cause.
        try {
            // The Castor unmarshaller is created on first use and reused for every later read by
            // this instance.
            if (unmarshaller == null) {
                unmarshaller = CastorMappingFactory.getConfigurationUnmarshaller();
            }

            MarkingConfiguration markingConfiguration = (MarkingConfiguration)unmarshaller.unmarshal(element);

            if (markingConfiguration == null) {
                throw new ConfigurationException("No " + ELEMENT_NAME_MARKINGCONFIGURATION + " present in DOM Element [" +
                                                 element.toString() + "].");
            }

            return markingConfiguration;
        } catch (Exception e) {
            throw new ConfigurationException("Error getting Marking configuration from DOM element.", e);
        }
    }

    /**
     * Lazily created by getMarkingConfiguration and kept per instance.
     */
    private Unmarshaller unmarshaller;

    /**
     * Returns null when no common configuration was selected; otherwise converts its stored
     * extension configuration node to a DOM Element.
     */
    private Element getCommonStackExtensionConfiguration() throws ConfigurationException {
        if (commonStackExtensionConfiguration == null) {
            return null;
        }

        return AnyNodeToElement.getElement(commonStackExtensionConfiguration.getExtensionConfiguration());
    }

    /**
     * Fixed scheduling flags: this extension may run in parallel and neither it nor the next
     * extension asks for a new pass.
     */
    public boolean canRunParallel() {
        return true;
    }

    public boolean executeInNewPass() {
        return false;
    }

    public boolean executeNextExtensionInNewPass() {
        return false;
    }

    /**
     * Only event type 2 is registered, and each per-event getter below returns null for any other
     * type.
     */
    public int[] getEventsToCall() {
        int[] intArr = {2};
        return intArr;
    }

    /**
     * Joins the requested user data keys of every command extension validator in list order,
     * skipping null lists and keeping duplicates; the following getters build their lists the same
     * way.
     */
    public List<String> getKeyNamesOfRequestedUserData(int eventType) {
        if (eventType != 2) {
            return null;
        }

        List<String> list = new ArrayList<String>();

        for (CommandExtensionValidator commandExtensionValidator : commandExtensionValidators) {
            List<String> _list = commandExtensionValidator.getKeyNamesOfRequestedUserData();

            if (_list != null) {
                list.addAll(_list);
            }
        }

        return list;
    }

    public List<String> getKeyNamesOfStoredUserData(int eventType) {
        if (eventType != 2) {
            return null;
        }

        List<String> list = new ArrayList<String>();

        for (CommandExtensionValidator commandExtensionValidator : commandExtensionValidators) {
            List<String> _list = commandExtensionValidator.getKeyNamesOfStoredUserData();

            if (_list != null) {
                list.addAll(_list);
            }
        }

        return list;
    }

    /**
     * Page parameter names recorded during marking validation come first, then those of the
     * command extension validators.
     */
    public List<String> getParameterNamesOfRequestedParameters(int eventType) {
        if (eventType != 2) {
            return null;
        }

        List<String> list = new ArrayList<String>();

        if (requestedRuntimeParameters.size() > 0) {
            list.addAll(requestedRuntimeParameters);
        }

        for (CommandExtensionValidator commandExtensionValidator : commandExtensionValidators) {
            List<String> _list = commandExtensionValidator.getParameterNamesOfRequestedParameters();

            if (_list != null) {
                list.addAll(_list);
            }
        }

        return list;
    }

    public List<String> getParametersNamesOfStoredParameters(int eventType) {
        if (eventType != 2) {
            return null;
        }

        List<String> list = new ArrayList<String>();

        for (CommandExtensionValidator commandExtensionValidator : commandExtensionValidators) {
            List<String> _list = commandExtensionValidator.getParametersNamesOfStoredParameters();

            if (_list != null) {
                list.addAll(_list);
            }
        }

        return list;
    }

    public List<String> getMomsParametersToUpdate(int eventType) {
        if (eventType != 2) {
            return null;
        }

        List<String> list = new ArrayList<String>();

        for (CommandExtensionValidator commandExtensionValidator : commandExtensionValidators) {
            List<String> _list = commandExtensionValidator.getMomsParametersToUpdate();

            if (_list != null) {
                list.addAll(_list);
            }
        }

        return list;
    }

    /**
     * Always starts with the fixed STACK_MCJ resource name, then adds the command extension
     * validators' names.
     */
    public List<String> getResourceNamesOfRequestedResources(int eventType) {
        if (eventType != 2) {
            return null;
        }

        List<String> list = new ArrayList<String>();

        list.add("STACK_MCJ");

        for (CommandExtensionValidator commandExtensionValidator : commandExtensionValidators) {
            List<String> _list = commandExtensionValidator.getResourceNamesOfRequestedResources();

            if (_list != null) {
                list.addAll(_list);
            }
        }

        return list;
    }

    public List<String> getResourceNamesOfPersistentStoredResources(int eventType) {
        if (eventType != 2) {
            return null;
        }

        List<String> list = new ArrayList<String>();

        for (CommandExtensionValidator commandExtensionValidator : commandExtensionValidators) {
            List<String> _list = commandExtensionValidator.getResourceNamesOfPersistentStoredResources();

            if (_list != null) {
                list.addAll(_list);
            }
        }

        return list;
    }

    /**
     * The same fixed STACK_MCJ name leads the transient put resources, matching the requested
     * resources above.
     */
    public List<String> getResourceNamesOfTransientPutResources(int eventType) {
        if (eventType != 2) {
            return null;
        }

        List<String> list = new ArrayList<String>();

        list.add("STACK_MCJ");

        for (CommandExtensionValidator commandExtensionValidator : commandExtensionValidators) {
            List<String> _list = commandExtensionValidator.getResourceNamesOfTransientPutResources();

            if (_list != null) {
                list.addAll(_list);
            }
        }

        return list;
    }

    /**
     * No document parameters, sort parameters, groups or run parameters to update are declared;
     * these getters return null, not empty lists.
     */
    public List<String> getDocumentParametersToSelect() {
        return null;
    }

    public List<String> getGroupChangeCausingSortParameterNames() {
        return null;
    }

    /**
     * Picks the first entry whose class name is the marking extension class and whose name equals
     * this validator's name, so setName must be called first; with a null name nothing matches. A
     * null list keeps any earlier selection.
     */
    public void setCommonStackExtensionConfigurations(List<CommonStackExtensionConfiguration> commonStackExtensionConfigurations) {
        if (commonStackExtensionConfigurations == null) {
            return;
        }

        for (CommonStackExtensionConfiguration commonStackExtensionConfiguration : commonStackExtensionConfigurations) {
            if (commonStackExtensionConfiguration.getClassName()
                                                 .equals("de.dorrevia.moms.server.stack.extension.extensions.marking.MarkingExtension")) {
                if (commonStackExtensionConfiguration.getName().equals(name)) {
                    this.commonStackExtensionConfiguration = commonStackExtensionConfiguration;
                    break;
                }
            }
        }
    }

    /**
     * Stored and passed to every command manager created during validation.
     */
    public void setURIResolver(URIResolver resolver) {
        this.uriResolver = resolver;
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

    public List<String> getCollectFileParametersToUpdate(int eventType) {
        return null;
    }

    public List<String> getStackRunParametersToUpdate(int eventType) {
        return null;
    }

    public final void setName(String name) {
        this.name = name;
    }

    /**
     * The group name is ignored.
     */
    public void setGroupName(String name) {
    }

    /**
     * Passed to every command manager created during validation.
     */
    public void setValidatorCache(ValidatorCache validatorCache) {
        this.validatorCache = validatorCache;
    }

    /**
     * Resource scopes come from the shared helper for the fixed STACK_MCJ resource this extension
     * requests and puts.
     */
    @Override
    public Map<ResourceScope, Set<String>> getScopesOfResources() {
        return ResourceScopeExtensionConfiguration.getStackMcjScope();
    }

}
