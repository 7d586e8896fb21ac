/*
 * Holds a runtime parameter name for the collection, an optional one per document, and a default
 * paper source flag. On request it turns the two names into resource scopes.
 * getScopesOfRuntimeParameters reads both names, so they should be set before it is called with
 * scopes switched on.
 */
package de.dorrevia.moms.configuration.extension.papersource;

import de.dorrevia.moms.configuration.extension.api.event.ResourceScopeBuilder;
import de.dorrevia.moms.configuration.extension.api.stack.ResourceScope;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

public class PaperSourceCounterExtensionConfiguration implements Serializable {

	private static final long serialVersionUID = 1L;

	private String runtimeParameterName;
	private String runtimeParameterNamePerDocument;
	private boolean useDefaultPaperSource;
	/**
	 * Has no getter; it only gates getScopesOfRuntimeParameters and is false by default.
	 */
	private boolean useResourceScopes;

	public String getRuntimeParameterName() {
		return runtimeParameterName;
	}

	public void setRuntimeParameterName(String runtimeParameterName) {
		this.runtimeParameterName = runtimeParameterName;
	}

	public String getRuntimeParameterNamePerDocument() {
		return runtimeParameterNamePerDocument;
	}

	public void setRuntimeParameterNamePerDocument(String runtimeParameterNamePerDocument) {
		this.runtimeParameterNamePerDocument = runtimeParameterNamePerDocument;
	}

	public boolean isUseDefaultPaperSource() {
		return useDefaultPaperSource;
	}

	public void setUseDefaultPaperSource(boolean useDefaultPaperSource) {
		this.useDefaultPaperSource = useDefaultPaperSource;
	}

	public Map<ResourceScope, Set<String>> getScopesOfRuntimeParameters() {
		// With scopes off, the shared immutable empty map comes back, so callers must not add to
		// the result.
		if (!useResourceScopes) {
			return Collections.EMPTY_MAP;
		}
		ResourceScopeBuilder resourceScopeBuilder = new ResourceScopeBuilder().addCollectionScope()
				.addResourceName(getRuntimeParameterName());
		// A document scope joins the collection scope only when a per-document name is set. With
		// "pages" and a null per-document name, the map holds just the collection scope for
		// "pages".
		if (getRuntimeParameterNamePerDocument() != null) {
			resourceScopeBuilder.addDocumentScope().addResourceName(getRuntimeParameterNamePerDocument());
		}
		return resourceScopeBuilder.build();
	}

	public void setUseResourceScopes(boolean useResourceScopes) {
		this.useResourceScopes = useResourceScopes;
	}
}
