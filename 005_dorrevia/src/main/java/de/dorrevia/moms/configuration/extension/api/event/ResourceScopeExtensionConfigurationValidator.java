/*
 * Reads the scope settings of one configuration XML element and records the names they apply to in
 * its own ResourceScopeExtensionConfiguration. Each public validate method takes the same two
 * steps. First the "scope-name" attribute is parsed into a ScopeName; then a concrete
 * ResourceScope is resolved from it, using the event type for DEFAULT_FOR_EVENT and a group name
 * for GROUP. A null from either step stops the method before any name is registered. Errors are
 * appended to the caller's collection and point at the "scope-name" attribute of the element.
 */
package de.dorrevia.moms.configuration.extension.api.event;

import de.dorrevia.moms.configuration.extension.api.dynval.DynamicValueValidator;
import de.dorrevia.moms.configuration.extension.api.stack.ResourceScope;
import de.dorrevia.moms.configuration.extension.api.stack.ResourceScope.ScopeName;
import de.dorrevia.moms.configuration.model.stack.Stack;
import de.dorrevia.moms.configuration.validator.InvalidConfigurationInfo;
import de.dorrevia.moms.configuration.validator.InvalidConfigurationInfo.Severity;
import de.dorrevia.moms.configuration.validator.Messages;
import de.dorrevia.moms.configuration.validator.NodeResolver;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.w3c.dom.Element;

public class ResourceScopeExtensionConfigurationValidator {
    
    /**
     * These are the XML attribute names read from the configured element. The group attribute is
     * only consulted when the scope resolves to GROUP.
     */
    public static final String XML_ATTR_NAME_SCOPE_NAME = "scope-name";
    public static final String XML_ATTR_NAME_GROUP_NAME = "scope-group-name";
    
    /**
     * A missing attribute means false. Boolean.parseBoolean yields true only for "true", ignoring
     * case, so any other text also gives false.
     */
    public static boolean isUseResourceScope(final Element element){
        final String attributeValue = DynamicValueValidator.getElementAttribute(element, "use-resource-scopes");
        
        if(attributeValue == null){
            return false;
        }
        
        return Boolean.parseBoolean(attributeValue);
    }
    
    
    /**
     * This collection is owned by the caller and shared with it. Every validation error is added
     * here instead of being thrown.
     */
    private Collection<InvalidConfigurationInfo> invalidConfigurationInfos;
    
    /**
     * This is created empty per validator and filled by the validate methods. Callers read it
     * afterwards through the getter.
     */
    private ResourceScopeExtensionConfiguration resourceScopeExtensionConfiguration;
    
    private Element elementWithNodeId;
    
    private Stack stack;
    
    
    public ResourceScopeExtensionConfigurationValidator(final Collection<InvalidConfigurationInfo> invalidConfigurationInfos,
            final Element elementWithNodeId, final Stack stack){
        
        this.resourceScopeExtensionConfiguration = new ResourceScopeExtensionConfiguration();
        this.invalidConfigurationInfos = invalidConfigurationInfos;
        this.elementWithNodeId = elementWithNodeId;
        this.stack = stack;
    }
    
    public ResourceScopeExtensionConfiguration getResourceScopeExtensionConfiguration() {
        return resourceScopeExtensionConfiguration;
    }
    
    /**
     * The attribute must match the enum constant name exactly. Unlike the validation path, an
     * unknown value here yields false and records no error.
     */
    public boolean isResourceScopeNameDefaultForEvent(final Element element){
        final String attributeValue = DynamicValueValidator.getElementAttribute(element, XML_ATTR_NAME_SCOPE_NAME);
        if(attributeValue == null){
            return false;
        }
        
        try{
            return ScopeName.DEFAULT_FOR_EVENT.equals(ScopeName.valueOf(attributeValue));
        }catch(Exception e){
            return false;
        }
    }
    
    /**
     * Validates the parameters as they should be used for resources and parameters at the same time.
     */
    public void validateResourceAndRuntimeParameterScopeConfiguration(final NodeResolver nodeResolver, 
            final String parentInfo, final Element element, final Event event,
            final Collection<String> runtimeParameterNames, final Collection<String>... resourceNameLists){
        
        // One list gathers every name, used only in error messages. The other keeps just the
        // resource names for registration. For example, parameters [p] with lists [r1] and [r2]
        // give [p, r1, r2] and [r1, r2].
        final List<String> allRuntimeParameterAndResourceNames = new ArrayList<>();
        final List<String> allResourceNames = new ArrayList<>();
        
        if(runtimeParameterNames != null){
            runtimeParameterNames.forEach(name -> allRuntimeParameterAndResourceNames.add(name));
        }
        
        if(resourceNameLists != null){
            Arrays.stream(resourceNameLists).forEach(names -> {
                names.forEach(name -> {
                    allRuntimeParameterAndResourceNames.add(name);
                    allResourceNames.add(name);
                });
            });
        }
        
        final String[] _allRuntimeParameterAndResourceNames = allRuntimeParameterAndResourceNames.toArray(
                new String[allRuntimeParameterAndResourceNames.size()]);
        
        // A missing scope-name attribute returns null without an error, so nothing is registered
        // for this element.
        final ScopeName scopeName = validateResourceAndRuntimeParameterScopName(nodeResolver, parentInfo, element,
                _allRuntimeParameterAndResourceNames);
        if(scopeName == null){
            return;
        }
        
        final ResourceScope resourceScope = validateResourceAndRuntimeParameterGroupScopeConfiguration(
                nodeResolver, parentInfo, element, scopeName, event, _allRuntimeParameterAndResourceNames);
        if(resourceScope == null){
            return;
        }
        
        // Both kinds of names go under the same resolved scope. Parameters go to the runtime
        // parameter map and resources to the resource map.
        if(runtimeParameterNames != null){
            runtimeParameterNames.forEach(parameterName -> {
                resourceScopeExtensionConfiguration.addToScopesRuntimeParameterNamesMap(resourceScope, parameterName);
            });
        }
        
        allResourceNames.forEach(resourceName -> {
            resourceScopeExtensionConfiguration.addToScopesResourceNamesMap(resourceScope, resourceName);
        });
    }
    
    /**
     * Validates the parameters as they should be used for resources.
     */
    public void validateResourceScopeConfiguration(final NodeResolver nodeResolver, 
            final String parentInfo, final Element element, final Event event, final String... resourceNames){
        
        // The same two-step resolution is used, but every given name is registered as a resource.
        final ScopeName scopeName = validateResourceAndRuntimeParameterScopName(nodeResolver, parentInfo, element, resourceNames);
        if(scopeName == null){
            return;
        }
        
        final ResourceScope resourceScope = validateResourceAndRuntimeParameterGroupScopeConfiguration(
                nodeResolver, parentInfo, element, scopeName, event, resourceNames);
        if(resourceScope == null){
            return;
        }
        
        Arrays.stream(resourceNames).forEach(resourceName -> {
            resourceScopeExtensionConfiguration.addToScopesResourceNamesMap(resourceScope, resourceName);
        });
    }
    
    /**
     * Validates the parameters as they should be used for parameters.
     */
    public void validateRuntimeParameterScopeConfiguration(final NodeResolver nodeResolver, 
            final String parentInfo, final Element element, final Event event, final String... parameterNames){
        
        // The same two-step resolution is used, but every given name is registered as a runtime
        // parameter.
        final ScopeName scopeName = validateResourceAndRuntimeParameterScopName(nodeResolver, parentInfo, element, parameterNames);
        if(scopeName == null){
            return;
        }
        
        final ResourceScope resourceScope = validateResourceAndRuntimeParameterGroupScopeConfiguration(
                nodeResolver, parentInfo, element, scopeName, event, parameterNames);
        if(resourceScope == null){
            return;
        }
        
        Arrays.stream(parameterNames).forEach(parameterName -> {
            resourceScopeExtensionConfiguration.addToScopesRuntimeParameterNamesMap(resourceScope, parameterName);
        });
    }
    
    /**
     * ScopeName.valueOf is case-sensitive. Any text that is not an exact constant name adds an
     * error listing the affected names and returns null.
     */
    private ScopeName validateResourceAndRuntimeParameterScopName(final NodeResolver nodeResolver, 
            final String parentInfo, final Element element, final String... resourceNames){
        
        final String attributeValue = DynamicValueValidator.getElementAttribute(element, XML_ATTR_NAME_SCOPE_NAME);
        if(attributeValue == null){
            return null;
        }

        try{
            return ScopeName.valueOf(attributeValue);
        }catch(Exception e){
            invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, Severity.ERROR,
                    MessageFormat.format(Messages.getString("ResourceScopeValidator.illegalScopeName"),
                            attributeValue, Arrays.toString(resourceNames)),
                    nodeResolver.resolveElement(element, XML_ATTR_NAME_SCOPE_NAME, elementWithNodeId)));
            return null;
        }
    }
    
    /**
     * Returns null both after recording an error and, for some event types, with no error at all.
     * Either way the caller registers nothing.
     */
    private ResourceScope validateResourceAndRuntimeParameterGroupScopeConfiguration(final NodeResolver nodeResolver, 
            final String parentInfo, final Element element, final ScopeName _scopeName, final Event event,
            final String... resourceNames) {
    
        ScopeName scopeName = null;
        String groupName = null;
        // For DEFAULT_FOR_EVENT the scope comes from the event type, so an event is required.
        // Without one an error is recorded.
        if(_scopeName == ScopeName.DEFAULT_FOR_EVENT){
            if(event == null){
                invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, Severity.ERROR,
                        MessageFormat.format(Messages.getString("ResourceScopeValidator.eventForDefaultScopeNotSet"),
                                Arrays.toString(resourceNames)),
                        nodeResolver.resolveElement(element, XML_ATTR_NAME_SCOPE_NAME, elementWithNodeId)));
                return null;
            }

            // Types 0 and 1 fall through to the same branch, as do 2 and 3, 4 and 5, and 7 and 8.
            switch (event.getEventType()) {
                case 0:

                case 1:

                    // For these types no scope is chosen when the stack allows fewer than one
                    // parallel stack and the document collection size is limited. Otherwise they
                    // map to COLLECTION.
                    if(stack.getMaxParallelStacks() < 1 && stack.isDocumentCollectionSizeLimited()){
                        return null;
                    }

                    scopeName = ScopeName.COLLECTION;
                    break;

                case 2:

                case 3:

                    scopeName = ScopeName.DOCUMENT;
                    break;

                case 4:

                case 5:

                    scopeName = ScopeName.COLLECTION;
                    break;

                // Types 6 and 9 give no scope and no error.
                case 6:
                    return null;

                case 7:

                case 8:
                    scopeName = ScopeName.GROUP;

                    // Only a StackEvent can supply the group name. Any other event of these types
                    // ends with the "group name not set" error.
                    if(event instanceof StackEvent){
                        groupName = ((StackEvent)event).getGroupName();
                    }
                    if(groupName == null){
                        invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, Severity.ERROR,
                                MessageFormat.format(Messages.getString("ResourceScopeValidator.groupEventForDefaultScopeGroupNameNotSet"),
                                Arrays.toString(resourceNames)),
                                nodeResolver.resolveElement(element, XML_ATTR_NAME_SCOPE_NAME, elementWithNodeId)));
                        return null;
                    }
                    break;

                case 9:
                    return null;

                // Unknown event types throw instead of recording an error, so the caller sees an
                // exception.
                default:
                    throw new IllegalArgumentException("Event type "+event+" not supported.");
            }
        }else{
            scopeName = _scopeName;
        }

        // Every scope except GROUP is looked up by name alone.
        if(scopeName != ScopeName.GROUP){
            return ResourceScope.get(scopeName);
        }

        if(groupName != null){
            // group name taken from the stack event for the default scope
            return ResourceScope.get(scopeName, groupName);
        }

        // An explicitly configured GROUP scope takes its name from the "scope-group-name"
        // attribute. For example, scope-name="GROUP" with scope-group-name="g1" yields
        // ResourceScope.get(GROUP, "g1"). If the attribute is missing, an error is recorded.
        groupName = DynamicValueValidator.getElementAttribute(element, XML_ATTR_NAME_GROUP_NAME);

        if(groupName == null){
            invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, Severity.ERROR,
                    MessageFormat.format(Messages.getString("ResourceScopeValidator.groupNameNotSet"),
                            Arrays.toString(resourceNames)),
                    nodeResolver.resolveElement(element, XML_ATTR_NAME_SCOPE_NAME, elementWithNodeId)));
            return null;
        }

        return ResourceScope.get(scopeName, groupName);
    }
}
