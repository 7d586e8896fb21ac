/*
 * Reports no model resource type and DOCUMENT_DATA_BINDING as the template resource type.
 */
package de.dorrevia.mtext.workbench.templatedesigner;

import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;
import de.dorrevia.mtext.workbench.searchtree.IResourceTypeProvider;

public class TemplateDesignerResourceTypeProvider implements IResourceTypeProvider {

	public WorkbenchResourceType getModelResourceType() {
		// Null means no model type, so callers must handle it.
		return null;
	}

	public WorkbenchResourceType getTemplateResourceType() {
		return WorkbenchResourceType.DOCUMENT_DATA_BINDING;
	}

}
