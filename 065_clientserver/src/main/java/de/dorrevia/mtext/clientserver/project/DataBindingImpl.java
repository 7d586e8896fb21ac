/*
 * A template whose resource type is document data binding; everything else, including stream
 * serialization, comes from TemplateBaseImpl.
 */
package de.dorrevia.mtext.clientserver.project;

import de.dorrevia.mtext.api.DataBindingTemplate;
import de.dorrevia.mtext.resource.ResourceType;

public class DataBindingImpl extends TemplateBaseImpl implements
		DataBindingTemplate
{
	public DataBindingImpl()
	{
		super();
	}
	
	public DataBindingImpl(String projectName, String expression,
			boolean onlineTemplate)
	{
		super(projectName, expression, onlineTemplate);
	}

	@Override
	public ResourceType getResourceType()
	{
		return ResourceType.DOCUMENT_DATA_BINDING;
	}
}
