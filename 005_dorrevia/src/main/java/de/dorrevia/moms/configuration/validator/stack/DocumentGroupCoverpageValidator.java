/*
 * Checks the XML element of a grouping extension that adds a group or document coverpage, and
 * fills a DocumentGroupCoverpageConfiguration with what it finds. The stack then asks this object
 * about parameters, resources and scheduling, and each answer is read from that configuration.
 * validateConfiguration must run before any query method, because it sets the typed configuration
 * field the queries read. Errors go into the caller's collection rather than being thrown. Only
 * event type 2 reports any parameters or STACK_MCJ resources.
 */
package de.dorrevia.moms.configuration.validator.stack;

import de.dorrevia.moms.configuration.extension.api.dynval.DynamicValueValidator;
import de.dorrevia.moms.configuration.extension.api.event.ResourceScopeExtensionConfiguration;
import de.dorrevia.moms.configuration.extension.api.stack.ResourceScope;
import de.dorrevia.moms.configuration.extension.stack.DocumentGroupCoverpageConfiguration;
import de.dorrevia.moms.configuration.extension.stack.PageTemplateNameTypeConfiguration;
import de.dorrevia.moms.configuration.extension.stack.PlaceHolderParameter;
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
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Gruppierungsextension zum Erstellen eines Groupcoverpages oder eines Documentcoverpages.
 */
public class DocumentGroupCoverpageValidator extends GroupingExtensionValidator {

    public static final String EXTENSION_CLASS_NAME = "de.dorrevia.moms.server.stack.extension.extensions.DocumentGroupCoverpage";
    public static final String ATTR_POSITION = "position";
    public static final String ATTR_CALC_ADD_SHEETS_ONLY = "calculateAdditionalSheetsOnly";

    /**
     * Refers to the same object as the inherited groupingExtensionConfiguration, typed so that
     * coverpage-specific setters can be used.
     */
    private DocumentGroupCoverpageConfiguration documentGroupCoverpageConfiguration;

    @Override
    public void validateConfiguration(Element element, NodeResolver nodeResolver,
            ExtensionConfiguration extensionConfiguration, ParameterValidator parameterValidator,
            PrintingParameterValidator printingParameterValidator,
            Collection<InvalidConfigurationInfo> invalidConfigurationInfos, Stack stack, Configuration config) {
        // An existing configuration is reused rather than replaced. A new one is created before
        // the parent validation runs, so that validation and this class write into the same
        // object.
        if (super.groupingExtensionConfiguration == null) {
            super.groupingExtensionConfiguration = new DocumentGroupCoverpageConfiguration();
        }

        // If a configuration was already set, it must be a DocumentGroupCoverpageConfiguration;
        // otherwise this cast throws a ClassCastException.
        documentGroupCoverpageConfiguration = (DocumentGroupCoverpageConfiguration) super.groupingExtensionConfiguration;

        // The parent grouping validation runs even for a null element; only the coverpage-specific
        // checks below are skipped then.
        super.validateConfiguration(element, nodeResolver, extensionConfiguration, parameterValidator,
                printingParameterValidator, invalidConfigurationInfos, stack, config);

        if (element == null) {
            return;
        }
        // parentInfo, uriResolver and validatorCache are inherited fields, not parameters of this
        // method.
        PageTemplateNameTypeValidator.validate(element, this.documentGroupCoverpageConfiguration, nodeResolver,
                invalidConfigurationInfos, parentInfo, uriResolver, validatorCache);

        // DOM getAttribute returns an empty string for a missing attribute, which matches neither
        // branch, so the position is effectively mandatory. The match ignores case, so "END" gives
        // Position.END, while "middle" reports an error and leaves the position unset.
        String value = element.getAttribute(ATTR_POSITION);
        if ("start".equalsIgnoreCase(value)) {
            this.documentGroupCoverpageConfiguration.setPosition(DocumentGroupCoverpageConfiguration.Position.START);
        } else if ("end".equalsIgnoreCase(value)) {
            this.documentGroupCoverpageConfiguration.setPosition(DocumentGroupCoverpageConfiguration.Position.END);
        } else {
            invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR, MessageFormat
                    .format(Messages.getString("DocumentGroupCoverpageValidator.invalidPositionAttribute"), value),
                    nodeResolver.resolveElement(element, ATTR_POSITION)));
        }

        // Optional attribute: if it is empty, the configuration's own value is kept. Only "true"
        // or "false" in any case is accepted; "yes" reports an error and sets nothing.
        value = element.getAttribute(ATTR_CALC_ADD_SHEETS_ONLY);
        if (value != null && !value.isEmpty()) {
            if (!value.equalsIgnoreCase(Boolean.TRUE.toString()) && !value.equalsIgnoreCase(Boolean.FALSE.toString())) {
                invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR,
                        Messages.getString("DocumentGroupCoverpageValidator.invalidCalculateAddSheetsAttribute"),
                        nodeResolver.resolveElement(element, ATTR_CALC_ADD_SHEETS_ONLY)));
            } else {
                this.documentGroupCoverpageConfiguration.setCalculateAdditionalSheetsOnly(Boolean.parseBoolean(value));
            }
        }

        // read the pagegroup name of the document group coverpage
        this.documentGroupCoverpageConfiguration
                .setPageGroupName(DynamicValueValidator.getElementAttribute(element, "pageGroupName"));

        // getting parameters
        this.getPlaceHolderParametersFromDOMElement(element);

    }

    /**
     * Extracts the parameters from the element belonging to this extension.
     * 
     * @param element
     *            The DOM-representation of this extension.
     */
    private void getPlaceHolderParametersFromDOMElement(Element element) {
        // Walks only the direct children of the element. Text and comment nodes are skipped, and
        // element names are matched without regard to case. nodeResolver,
        // invalidConfigurationInfos and parameterValidator here are inherited fields, because this
        // method receives only the element.
        int documentParameterLength = element.getChildNodes().getLength();
        for (int i = 0; i < documentParameterLength; i++) {
            Node node = element.getChildNodes().item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                if (node.getNodeName().equalsIgnoreCase("PlaceHolderParameter")) {
                    // The placeholder validator gets the shared error collection, so its findings
                    // go into the same list as this validator's.
                    PlaceHolderParameterValidator placeHolderParameterValidator = new PlaceHolderParameterValidator(
                            parentInfo, (Element) node, nodeResolver, invalidConfigurationInfos, parameterValidator,
                            PlaceHolderParameter.ExtensionType.GROUP_COVERPAGE);
                    // Parameters are added in document order, and each one found is added,
                    // including repeats.
                    this.documentGroupCoverpageConfiguration
                            .addPlaceHolderParameter(placeHolderParameterValidator.getPlaceHolderParameter());
                }

            }
        }
    }

    @Override
    public List<String> getDocumentParametersToSelect() {
        // Delegates to the configuration, so it throws a NullPointerException if
        // validateConfiguration has not run.
        return documentGroupCoverpageConfiguration.getDocumentParametersToSelect();
    }

    @Override
    public List<String> getKeyNamesOfRequestedUserData(int eventType) {
        // No user data is requested for any event; null is returned, not an empty list.
        return null;
    }

    @Override
    public List<String> getKeyNamesOfStoredUserData(int eventType) {
        return null;
    }

    @Override
    public List<String> getParameterNamesOfRequestedParameters(int eventType) {
        List<String> parameterNames = new ArrayList<String>();
        // Only event 2 collects names. For example, placeholders A (runtime) and B (constant) give
        // ["A"], plus the template name if it is typed as a runtime parameter.
        switch (eventType) {
        case 2:
            for (PlaceHolderParameter placeHolderParameter : documentGroupCoverpageConfiguration
                    .getPlaceHolderParameters()) {
                if (PlaceHolderParameter.Type.RUNTIME_PARAMETER.equals(placeHolderParameter.getParameterType())) {
                    parameterNames.add(placeHolderParameter.getParameterNameOrValue());
                }
            }
            break;
        default:
            // Other events return null here, so the page-template check below applies only to
            // event 2.
            return null;
        }

        // The template name is requested only when it is given as a runtime parameter and a name
        // is actually set.
        if (PageTemplateNameTypeConfiguration.PageTemplateNameType.RUNTIME_PARAMETER
                .equals(documentGroupCoverpageConfiguration.getPageTemplateNameType())
                && documentGroupCoverpageConfiguration.getPageTemplateName() != null) {
            parameterNames.add(documentGroupCoverpageConfiguration.getPageTemplateName());
        }
        return parameterNames;
    }

    @Override
    public List<String> getParametersNamesOfStoredParameters(int eventType) {
        return null;
    }

    @Override
    public List<String> getResourceNamesOfPersistentStoredResources(int eventType) {
        return null;
    }

    @Override
    public List<String> getResourceNamesOfRequestedResources(int eventType) {
        switch (eventType) {
        case 2:
            // For event 2 the STACK_MCJ resource is both requested and put back transiently (see
            // getResourceNamesOfTransientPutResources).
            return Arrays.asList("STACK_MCJ");
        default:
            return null;
        }
    }

    @Override
    public List<String> getResourceNamesOfTransientPutResources(int eventType) {
        switch (eventType) {
        case 2:
            return Arrays.asList("STACK_MCJ");
        default:
            return null;
        }
    }

    @Override
    public boolean canRunParallel() {
        // Scheduling answers come from the configuration filled during validation, not from fixed
        // values.
        return documentGroupCoverpageConfiguration.canRunParallel();
    }

    @Override
    public boolean executeInNewPass() {
        return documentGroupCoverpageConfiguration.executeInNewPass();
    }

    @Override
    public boolean executeNextExtensionInNewPass() {
        return documentGroupCoverpageConfiguration.executeNextExtensionInNewPass();
    }

    @Override
    public int[] getEventsToCall() {
        return documentGroupCoverpageConfiguration.getEventsToCall();
    }

    @Override
    public List<String> getMomsParametersToUpdate(int eventType) {
        return null;
    }

    @Override
    public Map<ResourceScope, Set<String>> getScopesOfResources() {
        // The resource scope is fixed to the STACK_MCJ scope, whatever was configured.
        return ResourceScopeExtensionConfiguration.getStackMcjScope();
    }

}
