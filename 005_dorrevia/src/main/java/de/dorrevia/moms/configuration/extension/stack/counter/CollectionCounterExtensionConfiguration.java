/*
 * Holds the settings of a counter that is reset at the start of a collection. It builds the map
 * from resource scope to runtime parameter names out of two flags and the inherited parameter
 * name. The map is empty unless resource scopes are enabled and the reset flag is set. When both
 * hold, it has one collection scope bound to the counter's runtime parameter name.
 */
package de.dorrevia.moms.configuration.extension.stack.counter;

import de.dorrevia.moms.configuration.extension.api.event.ResourceScopeBuilder;
import de.dorrevia.moms.configuration.extension.api.stack.ResourceScope;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

public class CollectionCounterExtensionConfiguration extends CounterExtensionConfiguration {

	/**
	 * Defaults to true, so once setUseResourceScopes(true) is called a collection scope is
	 * produced unless reset is switched off.
	 */
	private boolean resetCountAtCollectionStart = true;
    
	private boolean useResourceScopes;

	public boolean isResetPageCountAtCollectionStart() {
		return resetCountAtCollectionStart;
	}

	public void setResetCountAtCollectionStart(boolean _resetCountAtCollectionStart) {
		resetCountAtCollectionStart = _resetCountAtCollectionStart;
	}

    public final Map<ResourceScope,Set<String>> getScopesOfRuntimeParameters() {
    	if (!useResourceScopes) {
    		return Collections.EMPTY_MAP;
    	}
    	
    	if(!this.isResetPageCountAtCollectionStart()) {
    	    return Collections.EMPTY_MAP;
    	}

    	return new ResourceScopeBuilder()
                .addCollectionScope()
                .addResourceName(this.getCounterRuntimeParameterName())
                .build();
    }

	public void setUseResourceScopes(boolean useResourceScopes) {
		this.useResourceScopes = useResourceScopes;
	}
    
}
