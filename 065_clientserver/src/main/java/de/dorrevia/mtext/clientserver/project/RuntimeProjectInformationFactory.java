/*
 * Supplies the base factory with the client-server classes: RuntimeProjectInformation for a
 * project name, and TemplateImpl, DataBindingImpl and TemplateFolder for a project name plus
 * expression. Because each of these classes implements StreamParserReadWrite, the objects built
 * here can be sent through a StreamParser.
 */
package de.dorrevia.mtext.clientserver.project;

import de.dorrevia.mtext.docstore.model.project.RuntimeProjectInformationBase;
import de.dorrevia.mtext.docstore.model.project.RuntimeProjectInformationFactoryBase;
import de.dorrevia.mtext.docstore.model.project.TemplateBase;
import de.dorrevia.mtext.docstore.model.project.TemplateFolderBase;

/**
 * Factory for the creation of RuntimeProjectInformation related objects.
 */
public class RuntimeProjectInformationFactory extends
		RuntimeProjectInformationFactoryBase
{
	@Override
	protected RuntimeProjectInformationBase createRuntimeProjectInformation(
			String projectName)
	{
		RuntimeProjectInformation info = new RuntimeProjectInformation(
				projectName);
		return info;
	}

	@Override
	protected TemplateBase createTemplate(String projectName,
			String expression, boolean isOnlineTemplate)
	{
		return new TemplateImpl(projectName, expression, isOnlineTemplate);
	}

	@Override
	protected TemplateBase createDataBinding(String projectName,
			String expression, boolean isOnlineTemplate)
	{
		// A data binding is built from the same arguments as a template; only its class, and so
		// its resource type, differs.
		return new DataBindingImpl(projectName, expression, isOnlineTemplate);
	}

	@Override
	protected TemplateFolderBase createTemplateFolder(String projectName,
			String expression)
	{
		return new TemplateFolder(projectName, expression);
	}
}
