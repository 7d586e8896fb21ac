/*
 * Reports to the search tree which workbench resource types count as model and as template for
 * this designer: the Tonic model type and the Tonic template type.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner;

import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;
import de.dorrevia.mtext.workbench.searchtree.IResourceTypeProvider;

public class TonicContentDesignerResourceTypeProvider implements IResourceTypeProvider
{
	@Override
	public WorkbenchResourceType getModelResourceType()
	{
		return WorkbenchResourceType.TONIC_MODEL;
	}

	@Override
	public WorkbenchResourceType getTemplateResourceType()
	{
		return WorkbenchResourceType.TONIC_TEMPLATE;
	}
}
