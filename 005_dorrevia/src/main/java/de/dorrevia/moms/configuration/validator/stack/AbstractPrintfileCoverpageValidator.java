/*
 * Reads and validates the coverpage settings of a stack print-file extension from a DOM element
 * into a PrintfileCoverpageConfiguration held by the instance. validateConfiguration stores the
 * caller's resolver, parameter validator and error collection in fields and parses the position,
 * stopping when it is NONE. Otherwise it delegates the page template to
 * PageTemplateNameTypeValidator before reading the end-page template, the repeat counts with their
 * types, the place-holder child elements and the page group name. The URI resolver and validator
 * cache must be set through their setters before validation, since they are only passed on. Most
 * interface queries delegate to the filled configuration, and a static helper writes part of a
 * configuration back into a Castor AnyNode.
 */
package de.dorrevia.moms.configuration.validator.stack;

import de.dorrevia.moms.configuration.ConfigurationException;
import de.dorrevia.moms.configuration.extension.api.ValidatorCache;
import de.dorrevia.moms.configuration.extension.api.dynval.DynamicValueValidator;
import de.dorrevia.moms.configuration.extension.api.stack.StackExtensionConfigurationValidator;
import de.dorrevia.moms.configuration.extension.stack.PageTemplateNameTypeConfiguration;
import de.dorrevia.moms.configuration.extension.stack.PlaceHolderParameter;
import de.dorrevia.moms.configuration.extension.stack.PlaceHolderParameter.ExtensionType;
import de.dorrevia.moms.configuration.extension.stack.PrintfileCoverpageConfiguration;
import de.dorrevia.moms.configuration.extension.stack.PrintfileCoverpageConfiguration.Position;
import de.dorrevia.moms.configuration.extension.stack.PrintfileCoverpageConfiguration.RepeatCountType;
import de.dorrevia.moms.configuration.model.Configuration;
import de.dorrevia.moms.configuration.model.ExtensionConfiguration;
import de.dorrevia.moms.configuration.model.stack.CommonStackExtensionConfiguration;
import de.dorrevia.moms.configuration.model.stack.Stack;
import de.dorrevia.moms.configuration.validator.InvalidConfigurationInfo;
import de.dorrevia.moms.configuration.validator.Messages;
import de.dorrevia.moms.configuration.validator.NodeResolver;
import de.dorrevia.moms.configuration.validator.ParameterValidator;
import de.dorrevia.moms.configuration.validator.PrintingParameterValidator;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.transform.URIResolver;

import org.exolab.castor.types.AnyNode;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public abstract class AbstractPrintfileCoverpageValidator implements StackExtensionConfigurationValidator
{
    protected static final String ATTR_END_PAGE_TEMPLATE_NAME = "endPageTemplate";
    protected static final String ATTR_PAGE_REPEAT_COUNT = "pageRepeatCount";
    protected static final String ATTR_PAGE_REPEAT_COUNT_TYPE = "pageRepeatCountType";
    protected static final String ATTR_POSITION = "coverpagePosition";
    protected static final String ATTR_END_PAGE_REPEAT_COUNT = "endPageRepeatCount";
    protected static final String ATTR_END_PAGE_REPEAT_COUNT_TYPE = "endPageRepeatCountType";

    /**
     * These three fields are overwritten on each validateConfiguration call, so the place-holder
     * helper reports with the caller's instances. configure also reads the error collection
     * through the field after validation.
     */
    protected NodeResolver nodeResolver;
    protected ParameterValidator parameterValidator;
    protected Collection<InvalidConfigurationInfo> invalidConfigurationInfos;
    /**
     * Label of extension and stack put on every reported problem. configure sets it from the class
     * name, and validateConfiguration replaces it when an ExtensionConfiguration is given.
     */
    protected String parentInfo;
    /**
     * Passed unchanged to PageTemplateNameTypeValidator; it is null unless setURIResolver was
     * called before validation.
     */
    protected URIResolver uriResolver;
    /**
     * Also only passed on to PageTemplateNameTypeValidator; it is null unless setValidatorCache
     * ran first.
     */
    protected ValidatorCache validatorCache;

    /**
     * Created on the first validateConfiguration call and reused afterwards. The delegating
     * getters such as canRunParallel dereference it, so they fail with a NullPointerException if
     * called earlier.
     */
    protected PrintfileCoverpageConfiguration printfileCoverpageConfiguration;

    public void configure(Element element, ParameterValidator parameterValidator, Stack stack, String extensionClassName)
        throws ConfigurationException
    {
        parentInfo = MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"),
            new Object[] {ExtensionConfiguration.getExtensionSimpleClassName(extensionClassName), stack.getName()});
        // The new list is not kept in a local variable. validateConfiguration stores it in the
        // invalidConfigurationInfos field, which the check below reads, so that assignment has to
        // come before any early return there.
        validateConfiguration(element, new NodeResolver(), null, parameterValidator, null, new ArrayList<InvalidConfigurationInfo>(), stack, null);

        // Throws when an error was collected, with the extension label and the error texts filled
        // into the message.
        if (InvalidConfigurationInfo.doInvalidConfigurationInfoContainError(invalidConfigurationInfos))
            throw new ConfigurationException(MessageFormat.format(Messages.getString("PrintfileCoverpageValidator.throwConfigurationException"),
                new Object[] {parentInfo, InvalidConfigurationInfo.getErrors(invalidConfigurationInfos)}));
    }

    public void validateConfiguration( Element element,  NodeResolver nodeResolver,  ExtensionConfiguration extensionConfiguration,
        ParameterValidator parameterValidator, PrintingParameterValidator printingParameterValidator, Collection<InvalidConfigurationInfo> invalidConfigurationInfos, Stack stack, final Configuration configuration)
    {
        // Reusing an existing object means a repeated call lays new values over earlier ones;
        // anything this call does not set keeps what an earlier call stored.
        if (printfileCoverpageConfiguration == null)
            printfileCoverpageConfiguration = new PrintfileCoverpageConfiguration();

        // Assigned before the null-element return so that configure always finds the collection of
        // this run.
        this.invalidConfigurationInfos = invalidConfigurationInfos;
        this.nodeResolver = nodeResolver;
        this.parameterValidator = parameterValidator;

        // When an ExtensionConfiguration is supplied, its name replaces the class-name label in
        // all messages of this run.
        if (extensionConfiguration != null)
            parentInfo = MessageFormat.format(Messages.getString("StackValidator.stackAndExtensionName"),
                new Object[] {extensionConfiguration.getName(), stack.getName()});

        if (element == null)
        {
            // A missing element is reported as an error located at the extension configuration
            // node, and the configuration keeps its earlier or default values.
            invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR,
                Messages.getString("noConfigurationElementPassed"), nodeResolver.resolveNode(extensionConfiguration, null)));
            return;
        }

        // DOM getAttribute returns an empty string for an absent attribute, so an empty value
        // leaves the position unchanged. A value that the positions table rejects with
        // IllegalArgumentException is reported as an error instead of ending validation.
        String attributeValue = element.getAttribute(ATTR_POSITION);
        if (attributeValue != null && !attributeValue.equals(""))
        {
            try
            {
                printfileCoverpageConfiguration.setPosition(PrintfileCoverpageConfiguration.positions.getT(attributeValue));
            }
            catch (IllegalArgumentException e)
            {
                invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR,
                    MessageFormat.format(Messages.getString("PrintfileCoverpageValidator.invalidPositionAttribute"),
                        new Object[] {attributeValue}), nodeResolver.resolveElement(element, ATTR_POSITION)));
            }
        }

        // With position NONE, the template, repeat counts, place holders and page group are not
        // read at all, so problems in those attributes go unreported.
        if (printfileCoverpageConfiguration.getPosition() == Position.NONE)
            return; 

        // Validates the page template name and its type into the same configuration, using the
        // resolver and cache set before this call.
        PageTemplateNameTypeValidator.validate(element, printfileCoverpageConfiguration, nodeResolver, invalidConfigurationInfos, parentInfo,
            uriResolver, validatorCache);

        // An absent attribute arrives as an empty string and is turned into null, so later code
        // only has to test for null, as getParameterNamesOfRequestedParameters does.
        printfileCoverpageConfiguration.setEndPageTemplateName(element.getAttribute(ATTR_END_PAGE_TEMPLATE_NAME));
        if (printfileCoverpageConfiguration.getEndPageTemplateName() != null && printfileCoverpageConfiguration.getEndPageTemplateName().equals(""))
            printfileCoverpageConfiguration.setEndPageTemplateName(null);

        // Read before the count so that the CONSTANT check below sees this element's type. valueOf
        // needs the exact constant name, so a value in other letter case is reported and the
        // previous type is kept.
        attributeValue = element.getAttribute(ATTR_PAGE_REPEAT_COUNT_TYPE);
        if (attributeValue != null && attributeValue.length() > 0)
        {
            try
            {
                RepeatCountType type = RepeatCountType.valueOf(attributeValue);
                printfileCoverpageConfiguration.setPageRepeatCountType(type);
            }
            catch (IllegalArgumentException ilex)
            {
                invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR,
                    MessageFormat.format(Messages.getString("PrintfileCoverpageValidator.invalidRepeatCountType"), new Object[] {attributeValue}),
                    nodeResolver.resolveElement(element, ATTR_PAGE_REPEAT_COUNT_TYPE)));
            }
        }

        // The raw text is always kept as the count name, and only a CONSTANT type also parses it.
        // A negative number is turned into a NumberFormatException to share the error path: "3"
        // sets 3, while "-1" or "abc" add an error and leave the count unchanged.
        attributeValue = element.getAttribute(ATTR_PAGE_REPEAT_COUNT);
        if (attributeValue != null && !attributeValue.equals(""))
        {
            printfileCoverpageConfiguration.setPageRepeatCountName(attributeValue);

            if (printfileCoverpageConfiguration.getPageRepeatCountType() == RepeatCountType.CONSTANT)
            {
                try
                {
                    int i = Integer.parseInt(attributeValue);
                    if (i < 0)
                        throw new NumberFormatException();
                    printfileCoverpageConfiguration.setPageRepeatCount(i);
                }
                catch (NumberFormatException e)
                {
                    invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR,
                        MessageFormat.format(Messages.getString("PrintfileCoverpageValidator.invalidPageTemplateRepeatCountAttribute"),
                            new Object[] {attributeValue}), nodeResolver.resolveElement(element, ATTR_PAGE_REPEAT_COUNT)));
                }
            }
        }

        // Same rules as the page repeat count type, applied to the end page, and read before the
        // end-page count for the same reason.
        attributeValue = element.getAttribute(ATTR_END_PAGE_REPEAT_COUNT_TYPE);
        if (attributeValue != null && attributeValue.length() > 0)
        {
            try
            {
                RepeatCountType type = RepeatCountType.valueOf(attributeValue);
                printfileCoverpageConfiguration.setEndPageRepeatCountType(type);
            }
            catch (IllegalArgumentException ilex)
            {
                invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR, MessageFormat.format(
                    Messages.getString("PrintfileCoverpageValidator.invalidRepeatCountType"), new Object[] {attributeValue}), nodeResolver
                    .resolveElement(element, ATTR_END_PAGE_REPEAT_COUNT_TYPE)));
            }
        }

        // Same handling as the page repeat count: the name is always kept, and the text is parsed
        // and range-checked only for a CONSTANT end-page type.
        attributeValue = element.getAttribute(ATTR_END_PAGE_REPEAT_COUNT);
        if (attributeValue != null && !attributeValue.equals(""))
        {
            printfileCoverpageConfiguration.setEndPageRepeatCountName(attributeValue);
            if (printfileCoverpageConfiguration.getEndPageRepeatCountType() == RepeatCountType.CONSTANT)
            {
                try
                {
                    int i = Integer.parseInt(attributeValue);
                    if (i < 0)
                        throw new NumberFormatException();
                    printfileCoverpageConfiguration.setEndPageRepeatCount(i);
                }
                catch (NumberFormatException e)
                {
                    invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR,
                        MessageFormat.format(Messages.getString("PrintfileCoverpageValidator.invalidEndPageTemplateRepeatCountAttribute"),
                            new Object[] {attributeValue}), nodeResolver.resolveElement(element, ATTR_END_PAGE_REPEAT_COUNT)));
                }
            }
        }

        // Runs after the resolver, parameter validator and collection fields are assigned, since
        // each place-holder validator is built from them.
        getPlaceHolderParametersFromDOMElement(element);

        // The page group name is stored as the lookup returns it, without further checks.
        printfileCoverpageConfiguration.setPageGroupName(DynamicValueValidator.getElementAttribute(element, "pageGroupName"));
    }

    public PrintfileCoverpageConfiguration getPrintfileCoverpageConfiguration()
    {
        return this.printfileCoverpageConfiguration;
    }

    private void getPlaceHolderParametersFromDOMElement(Element element)
    {
        // Counts all child nodes, including text and comment nodes; only element children named
        // PlaceHolderParameter, in any letter case, are handled.
        int documentParameterLength = element.getChildNodes().getLength();
        for (int i = 0; i < documentParameterLength; i++)
        {
            Node node = element.getChildNodes().item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equalsIgnoreCase("PlaceHolderParameter"))
            {
                Element configelement = (Element)node;
                // The place-holder validator reports its own problems into the shared collection.
                // Its resulting parameter is added without checking whether errors were collected.
                PlaceHolderParameterValidator placeHolderParameterValidator = new PlaceHolderParameterValidator(parentInfo, configelement,
                    nodeResolver, invalidConfigurationInfos, parameterValidator, ExtensionType.STACK_COVERPAGE);
                printfileCoverpageConfiguration.addPlaceHolderParameter(placeHolderParameterValidator.getPlaceHolderParameter());
            }
        }
    }

    public List<String> getKeyNamesOfRequestedUserData(int eventType)
    {
        return null;
    }

    public List<String> getKeyNamesOfStoredUserData(int eventType)
    {
        return null;
    }

    /**
     * Event types 2 and 3 share the repeat-count names, and type 3 stops there. Type 2 also adds
     * the runtime place holders and, when the template name type is a runtime parameter, the page
     * and end-page template names. Any other type gets an empty list, never null. Example: event 3
     * with a RUNTIME_PARAMETER page count named copies and a CONSTANT end count yields [copies].
     */
    public List<String> getParameterNamesOfRequestedParameters(int eventType)
    {
        List<String> parameterNames = new ArrayList<String>();
        switch (eventType)
        {
        case 2:
        case 3:
            // Named parameter values
            if (RepeatCountType.RUNTIME_PARAMETER.equals(printfileCoverpageConfiguration.getPageRepeatCountType())
                && printfileCoverpageConfiguration.getPageRepeatCountName() != null)
                parameterNames.add(printfileCoverpageConfiguration.getPageRepeatCountName());
            // The end-page count name is added under the same rule as the page count name: the
            // type must be RUNTIME_PARAMETER and the name non-null.
            if (RepeatCountType.RUNTIME_PARAMETER.equals(printfileCoverpageConfiguration.getEndPageRepeatCountType())
                && printfileCoverpageConfiguration.getEndPageRepeatCountName() != null)
                parameterNames.add(printfileCoverpageConfiguration.getEndPageRepeatCountName());

            // Type 3 breaks here, so its list never contains place-holder or template names.
            if (eventType == 3)
                break;

            // Only place holders whose type is RUNTIME_PARAMETER contribute, each with its stored
            // name or value text.
            for (PlaceHolderParameter placeHolderParameter : printfileCoverpageConfiguration.getPlaceHolderParameters())
                if (PlaceHolderParameter.Type.RUNTIME_PARAMETER.equals(placeHolderParameter.getParameterType()))
                    parameterNames.add(placeHolderParameter.getParameterNameOrValue());

            // Both template names count as runtime parameter names only under this type. A null
            // end-page name, such as one left absent and turned into null during validation, is
            // skipped.
            if (PageTemplateNameTypeConfiguration.PageTemplateNameType.RUNTIME_PARAMETER.equals(printfileCoverpageConfiguration.getPageTemplateNameType()))
            {
                if (printfileCoverpageConfiguration.getPageTemplateName() != null)
                    parameterNames.add(printfileCoverpageConfiguration.getPageTemplateName());
                if (printfileCoverpageConfiguration.getEndPageTemplateName() != null)
                    parameterNames.add(printfileCoverpageConfiguration.getEndPageTemplateName());
            }
            break;
        }
        return parameterNames;
    }

    public List<String> getParametersNamesOfStoredParameters(int eventType)
    {
        return null;
    }

    public List<String> getResourceNamesOfPersistentStoredResources(int eventType)
    {
        return null;
    }

    /**
     * The getters from here on read the configuration created in validateConfiguration, so they
     * require that call first.
     */
    public boolean canRunParallel()
    {
        return printfileCoverpageConfiguration.canRunParallel();
    }

    public boolean executeInNewPass()
    {
        return printfileCoverpageConfiguration.executeInNewPass();
    }

    public boolean executeNextExtensionInNewPass()
    {
        return printfileCoverpageConfiguration.executeNextExtensionInNewPass();
    }

    public int[] getEventsToCall()
    {
        return printfileCoverpageConfiguration.getEventsToCall();
    }

    /**
     * Returns the live configuration object itself, not a copy made here.
     */
    public Serializable getConfigurationObject()
    {
        return printfileCoverpageConfiguration;
    }

    public List<String> getDocumentParametersToSelect()
    {
        return printfileCoverpageConfiguration.getDocumentParametersToSelect();
    }

    public List<String> getGroupChangeCausingSortParameterNames()
    {
        return null;
    }

    public void setCommonStackExtensionConfigurations(List<CommonStackExtensionConfiguration> commonStackExtensionConfigurations)
    {
        // No implementation
    }

    /**
     * Must be called before validateConfiguration for the page template check to receive a
     * resolver.
     */
    public void setURIResolver(URIResolver resolver)
    {
        uriResolver = resolver;
    }

    /**
     * Like the URI resolver, this must be set before validation to reach
     * PageTemplateNameTypeValidator.
     */
    public void setValidatorCache(ValidatorCache validatorCache)
    {
        this.validatorCache = validatorCache;
    }

    public List<String> getGroupNames()
    {
        return null;
    }

    public Collection<String> getGroupNamesForGroupStartEvents()
    {
        return null;
    }

    public Collection<String> getGroupNamesForGroupEndEvents()
    {
        return null;
    }

    public List<String> getMomsParametersToUpdate(int eventType)
    {
        return null;
    }
    
    public List<String> getCollectFileParametersToUpdate(int eventType)
    {
        return null;
    }

    public List<String> getStackRunParametersToUpdate(int eventType)
    {
        return null;
    }

    public final void setName(final String name)
    {
    }

    /**
     * Writes the position in every case, and the page template with its place-holder parameters
     * only when a page template name is set. The end page, repeat counts and page group are not
     * written.
     */
    public static void addStackCoverpageConfigurationToAnyNode(AnyNode node,
        PrintfileCoverpageConfiguration printfileCoverpageRendererConfiguration)
    {
        // Uses the enum's toString form of the position as the attribute value under the same
        // attribute name that validation reads.
        node.addAttribute(new AnyNode(Node.ATTRIBUTE_NODE, ATTR_POSITION, null, null, printfileCoverpageRendererConfiguration.getPosition().toString()));
        if (printfileCoverpageRendererConfiguration.getPageTemplateName() != null)
        {
            node.addAttribute(new AnyNode(Node.ATTRIBUTE_NODE, "pageTemplate", null, null, printfileCoverpageRendererConfiguration.getPageTemplateName()));
            PlaceHolderParameterValidator.addPlaceHolderParameters(node, printfileCoverpageRendererConfiguration.getPlaceHolderParameters());
        }
    }
    
    /**
     * Ignores the argument: this validator reports no group names, and getGroupNames returns null.
     */
    public void setGroupName(String name)
    {
    }

}
