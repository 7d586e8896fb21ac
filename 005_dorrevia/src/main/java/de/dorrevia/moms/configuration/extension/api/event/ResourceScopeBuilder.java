package de.dorrevia.moms.configuration.extension.api.event;

import de.dorrevia.moms.configuration.extension.api.stack.ResourceScope;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Builds a map of scope and resource names
 */
public class ResourceScopeBuilder {

    /**
     * Null until the first scope is added and reset to null by build, so each build hands out its
     * own map.
     */
    private Map<ResourceScope, Set<String>> scopesResourceNames;
    /**
     * Set of the most recently added scope; addResourceName appends to this set.
     */
    private Set<String> resourceNames;
    
    /**
     * Adds the document scope
     * @return this
     */
    public ResourceScopeBuilder addDocumentScope(){
        checkCreateNewResourceNamesSet(ResourceScope.DOCUMENT);
        return this;
    }
    
    /**
     * Adds the collection scope
     * @return this
     */
    public ResourceScopeBuilder addCollectionScope(){
        checkCreateNewResourceNamesSet(ResourceScope.COLLECTION);
        return this;
    }
    
    /**
     * Adds a group scope with the given group name
     * @param groupName group scope name
     * @return this
     */
    public ResourceScopeBuilder addGroupScope(final String groupName){
        checkCreateNewResourceNamesSet(ResourceScope.get(ResourceScope.ScopeName.GROUP, groupName));
        return this;
    }
    
    /**
     * Adds a resources names to previously added scope
     * @param resourceName resource name
     * @return this
     * @throws IllegalStateException if no scope was added before
     */
    public ResourceScopeBuilder addResourceName(final String resourceName){
        if(resourceNames == null){
            throw new IllegalStateException("No scope was added before adding a resource name.");
        }
        
        resourceNames.add(resourceName);
        return this;
    }
    
    /**
     * Builds a map of all added scopes and their resource names
     * @return map with scopes and their resource names
     */
    public Map<ResourceScope, Set<String>> build(){
        if(scopesResourceNames == null){
            return Collections.EMPTY_MAP;
        }
        
        // The map is handed over and both fields cleared, so later calls start a new map
        // instead of changing the returned one. Example:
        // addDocumentScope().addResourceName("a").build() gives {DOCUMENT=[a]}, and a second
        // build() right after returns an empty map.
        final Map<ResourceScope, Set<String>> ret = scopesResourceNames;
        scopesResourceNames = null;
        resourceNames = null;
        
        return ret;
    }
    
    private void checkCreateNewResourceNamesSet(final ResourceScope resourceScope){
        if(scopesResourceNames == null){
            scopesResourceNames = new HashMap<>();
            // a set left over from a previous build must not be reused
            resourceNames = null;
        }else{
            // Adding a scope that already exists reuses its set, so names accumulate instead of
            // replacing earlier ones.
            resourceNames = scopesResourceNames.get(resourceScope);
        }
        
        if(resourceNames == null){
            resourceNames = new HashSet<>();
            
            scopesResourceNames.put(resourceScope, resourceNames);
        }
    }
}
