/*
 * A template whose resource type is TEMPLATE and which implements DocumentTemplate, so
 * TemplateFolder.getTemplates lists it; serialization comes from TemplateBaseImpl.
 */
package de.dorrevia.mtext.clientserver.project;

import de.dorrevia.mtext.api.DocumentTemplate;
import de.dorrevia.mtext.resource.ResourceType;

public class TemplateImpl extends TemplateBaseImpl implements DocumentTemplate
{
	public TemplateImpl()
	{
		super();
	}

	public TemplateImpl(String projectName, String expression,
			boolean onlineTemplate)
	{
		super(projectName, expression, onlineTemplate);
	}

	@Override
	public ResourceType getResourceType()
	{
		return ResourceType.TEMPLATE;
	}
}
