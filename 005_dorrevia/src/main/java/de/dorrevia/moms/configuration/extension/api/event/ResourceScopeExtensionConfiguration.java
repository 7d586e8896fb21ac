/*
 * Collects, per resource scope, three separate name sets: user data keys, runtime parameter names
 * and resource names. Names come in one at a time or merged from other scope maps, and every path
 * ends in the static helper, which creates a scope's set the first time that scope is seen.
 * Resource names may pass through a filter that drops names. A separate static map, built once,
 * holds the name "STACK_MCJ" under the document scope.
 */
package de.dorrevia.moms.configuration.extension.api.event;

import de.dorrevia.moms.configuration.extension.api.stack.ResourceScope;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

public class ResourceScopeExtensionConfiguration implements Serializable {
    
    private Map<ResourceScope, Set<String>> scopesUserDataKeys;
    private Map<ResourceScope, Set<String>> scopesRuntimeParameterNames;
    private Map<ResourceScope, Set<String>> scopesResourceNames;
    
    /**
     * This field is shared by all instances and is read without a lock, so it is volatile. That
     * way a thread that sees it non-null also sees the finished map.
     */
    private static volatile Map<ResourceScope, Set<String>> stackMcjScope;
    
    
    public static Map<ResourceScope, Set<String>> getStackMcjScope(){
        // lazily creates the document scope holding the "STACK_MCJ" resource
        if(stackMcjScope == null){
            // Double-checked locking: the second null test inside the lock stops two threads that
            // both passed the first test from building the map twice.
            synchronized (ResourceScopeExtensionConfiguration.class) {
                if(stackMcjScope == null){
                    final Map<ResourceScope, Set<String>> _stackMcjScope = new HashMap<>();
                    final Set<String> resourceNames = new HashSet<>();
                    resourceNames.add("STACK_MCJ");
                    _stackMcjScope.put(ResourceScope.DOCUMENT, resourceNames);
                    // The map is filled in a local variable first and only then published. Other
                    // threads therefore never see it half-built. Every caller gets this same
                    // instance.
                    stackMcjScope = _stackMcjScope;
                }
            }
        }
        
        return stackMcjScope;
    }
    
    /**
     * All three maps start empty, so the getters never return null.
     */
    public ResourceScopeExtensionConfiguration(){
        
        this.scopesUserDataKeys = new HashMap<>();
        this.scopesRuntimeParameterNames = new HashMap<>();
        this.scopesResourceNames = new HashMap<>();
    }

    
    public void addToScopesResourceNamesMap(final ResourceScope scope, final String resourceName){
        addToScopesResourceNamesMap(scope, resourceName, null);
    }
    
    /**
     * A null filter keeps every name. Otherwise a name for which the filter returns true is
     * skipped.
     */
    public void addToScopesResourceNamesMap(final ResourceScope scope, final String resourceName,
            final Predicate<String> filter){
        
        addToScopesResourceOrParameterNamesMap(scopesResourceNames, scope, resourceName, filter);
    }
    
    public void addToScopesRuntimeParameterNamesMap(final ResourceScope scope, final String parameterName){
        addToScopesResourceOrParameterNamesMap(scopesRuntimeParameterNames, scope, parameterName, null);
    }
    
    public void addToScopesUserDataKeysMap(final ResourceScope scope, final String parameterName){
        addToScopesResourceOrParameterNamesMap(scopesUserDataKeys, scope, parameterName, null);
    }
    
    /**
     * Each scope and name of the given map is added one by one. Names already present in the
     * target are kept, so repeated merges only grow the sets.
     */
    public void addExtensionsScopesOfResources(final Map<ResourceScope, Set<String>> scopesResourceNames){
        addToScopesResourceOrParameterNamesMap(this.scopesResourceNames, scopesResourceNames, null);
    }
    
    public void addExtensionsScopesOfRuntimeParameters(final Map<ResourceScope, Set<String>> scopesRuntimeParameterNames){
        addToScopesResourceOrParameterNamesMap(this.scopesRuntimeParameterNames, scopesRuntimeParameterNames, null);
    }
    
    public void addExtensionsScopesOfUserDataKeys(final Map<ResourceScope, Set<String>> scopesUserDataKeys){
        addToScopesResourceOrParameterNamesMap(this.scopesUserDataKeys, scopesUserDataKeys, null);
    }
    
    private void addToScopesResourceOrParameterNamesMap(final Map<ResourceScope, Set<String>> target, 
            final Map<ResourceScope, Set<String>> source, final Predicate<String> filter){
        
        // A null or empty source leaves the target unchanged.
        if(source == null || source.isEmpty()){
            return;
        }
                
        source.forEach((scope, resourceNames) -> {
            resourceNames.forEach(resourceName -> {
                addToScopesResourceOrParameterNamesMap(target, scope, resourceName, filter);
            });
        });
    }
    
    public static void addToScopesResourceOrParameterNamesMap(final Map<ResourceScope, Set<String>> target, 
            final ResourceScope scope, final String resourceName, final Predicate<String> filter){
        
        // The filter acts as an exclusion test: true means the name is not added.
        if(filter != null && filter.test(resourceName)){
            return;
        }
        
        // The set for a scope is created on first use. For example, adding "a" and then "b" to the
        // collection scope of an empty map gives {COLLECTION=[a, b]}.
        Set<String> scopeTargetResourceNames = target.get(scope);
        if(scopeTargetResourceNames == null){
            scopeTargetResourceNames = new HashSet<>();
            
            target.put(scope, scopeTargetResourceNames);
        }

        if(!scopeTargetResourceNames.contains(resourceName)){
            scopeTargetResourceNames.add(resourceName);
        }
    }
    
    
    // getter 

    public Map<ResourceScope, Set<String>> getScopesUserDataKeys() {
        // The getters return the live maps, so later additions show up in a map a caller already
        // holds.
        return scopesUserDataKeys;
    }

    public Map<ResourceScope, Set<String>> getScopesRuntimeParameterNames() {
        return scopesRuntimeParameterNames;
    }
    
    public Map<ResourceScope, Set<String>> getScopesResourceNames() {
        return scopesResourceNames;
    }
}
