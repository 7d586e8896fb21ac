/*
 * Project information for the client-server side: it creates client-side template roots and model
 * search tree factories, and moves its data through a StreamParser. Reading and writing handle the
 * same fields in the same order (name, description, icon, project type, then the template root's
 * own content), so the two methods must stay in step.
 */
package de.dorrevia.mtext.clientserver.project;

import de.dorrevia.mtext.clientserver.StreamParser;
import de.dorrevia.mtext.clientserver.StreamParserException;
import de.dorrevia.mtext.clientserver.StreamParserReadWrite;
import de.dorrevia.mtext.docstore.model.ProjectType;
import de.dorrevia.mtext.docstore.model.project.RuntimeProjectInformationBase;
import de.dorrevia.mtext.docstore.model.project.SearchTreeFactoryBase;
import de.dorrevia.mtext.docstore.model.project.TemplateRootBase;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.resource.ResourceType;

import java.util.Locale;

public class RuntimeProjectInformation extends RuntimeProjectInformationBase
		implements StreamParserReadWrite
{
	public RuntimeProjectInformation()
	{
		// Leaves the name null; readFromStreamParser can set it afterwards.
		this(null);
	}

	public RuntimeProjectInformation(String projectName)
	{
		super(projectName);
	}

	@Override
	protected TemplateRootBase createTemplateRoot(String projectName)
	{
		return new TemplateRoot(projectName);
	}

	@Override
	protected SearchTreeFactoryBase createModelSearchTreeFactory(
			IResourceProvider resourceProvider, String[] roles, Locale locale,
			ResourceType resourceType)
	{
		// The roles, locale and resource type pass through unchanged, so the tree is built from
		// ModelSearchTreeFolder and ModelResource nodes.
		return new ModelSearchTreeFactory(resourceProvider, roles, locale,
				resourceType);
	}

	@Override
	public void readFromStreamParser(StreamParser streamParser)
			throws StreamParserException
	{
		setName(streamParser.readStringData());
		setDescription(streamParser.readStringData());
		setIcon(streamParser.readStringData());
		String projectType = streamParser.readStringData();
		// A null type string leaves the project type as it was; an unknown name makes
		// ProjectType.valueOf throw IllegalArgumentException.
		if (projectType != null){
			setProjectType(ProjectType.valueOf(projectType));
		}
		((StreamParserReadWrite) getTemplateRoot())
				.readFromStreamParser(streamParser);
	}

	@Override
	public void writeToStreamParser(StreamParser streamParser)
			throws StreamParserException
	{
		streamParser.writeStringData(getName());
		streamParser.writeStringData(getDescription());
		streamParser.writeStringData(getIcon());
		// Writes the enum constant's name, which readFromStreamParser turns back into the constant
		// with ProjectType.valueOf.
		streamParser.writeStringData(getProjectType().name());
		((StreamParserReadWrite) getTemplateRoot())
				.writeToStreamParser(streamParser);
	}
}
