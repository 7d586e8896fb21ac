package de.dorrevia.moms.configuration.extension.stack.counter;

import de.dorrevia.moms.configuration.extension.api.event.ResourceScopeBuilder;
import de.dorrevia.moms.configuration.extension.api.stack.ResourceScope;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * Configuration of a document counter extension.
 */
public class DocumentCounterExtensionConfiguration extends CounterExtensionConfiguration {

    /**
     * Defaults to true, so a new configuration allows parallel execution until it is set
     * otherwise.
     */
    private boolean canRunParallel = true;

    private boolean useResourceScopes;

    /**
     * @return <code>true</code> if this extension can be executed parallel to others, <code>false</code> otherwise
     */
    public boolean canRunParallel() {
        return canRunParallel;
    }

    /**
     * <p>Setter for stack-specific canRunParallel parameter.</p>
     *
     * @param canRunParalles  whether this extension can be executed parallel to others
     */
    public void setCanRunParallel(boolean canRunParalles) {
        this.canRunParallel = canRunParalles;
    }

    /**
     * Unlike the collection counter, this depends only on the scope flag. When the flag is set,
     * the document scope maps to the runtime parameter name. Otherwise the shared immutable empty
     * map is returned.
     */
    public final Map<ResourceScope,Set<String>> getScopesOfRuntimeParameters() {
    	if (!useResourceScopes) {
    		return Collections.EMPTY_MAP;
    	}
    	
        return new ResourceScopeBuilder()
                .addDocumentScope()
                .addResourceName(this.getCounterRuntimeParameterName())
                .build();
    }

	public void setUseResourceScopes(boolean useResourceScopes) {
		this.useResourceScopes = useResourceScopes;
	}
}
