/*
 * The shared base of templates and data bindings: it serializes a template through a StreamParser
 * and exposes its metadata through the public API. The read order must match the write order:
 * name, online flag, project, title, description, icon, image.
 */
package de.dorrevia.mtext.clientserver.project;

import de.dorrevia.mtext.api.CommonTemplate;
import de.dorrevia.mtext.api.ResourceMetadata;
import de.dorrevia.mtext.clientserver.StreamParser;
import de.dorrevia.mtext.clientserver.StreamParserException;
import de.dorrevia.mtext.clientserver.StreamParserReadWrite;
import de.dorrevia.mtext.docstore.model.project.TemplateBase;
import de.dorrevia.mtext.editor.common.IDocumentTemplate;
import de.dorrevia.mtext.format.dataprovider.ResourceMetadataImpl;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;

public class TemplateBaseImpl extends TemplateBase implements
		StreamParserReadWrite, IDocumentTemplate, CommonTemplate
{

	public TemplateBaseImpl()
	{
		// No project and no expression, with the online flag true; readFromStreamParser can fill
		// the fields in afterwards.
		super(null, null, true);
	}

	public TemplateBaseImpl(String projectName, String expression,
			boolean isOnlineTemplate)
	{
		super(projectName, expression, isOnlineTemplate);
	}

	@Override
	public void readFromStreamParser(StreamParser streamParser)
			throws StreamParserException
	{
		// The name is rebuilt from the full-name string that writeToStreamParser writes, and most
		// fields are set directly, with only title and description going through setters.
		mName = new DocumentName(streamParser.readStringData());
		mOnlineTemplate = streamParser.readBooleanData();
		// The project is written as getProjectName and turned back into a folder name with
		// FolderName.fromProjectName.
		mProject = FolderName.fromProjectName(streamParser.readStringData());
		setTitle(streamParser.readStringData());
		setDescription(streamParser.readStringData());
		mIcon = streamParser.readStringData();
		mImage = streamParser.readStringData();
	}

	@Override
	public void writeToStreamParser(StreamParser streamParser)
			throws StreamParserException
	{
		streamParser.writeStringData(mName.getFullName());
		streamParser.writeBooleanData(mOnlineTemplate);
		streamParser.writeStringData(getProjectName());
		streamParser.writeStringData(getTitle());
		streamParser.writeStringData(getDescription());
		streamParser.writeStringData(mIcon);
		streamParser.writeStringData(mImage);
	}

	public ResourceMetadata getMetadata()
	{
		return new ResourceMetadataImpl(_getMetadata());
	}

	public ResourceMetadata getMetadata(boolean copyAll)
	{
		// Returns the same wrapping as getMetadata(), whatever copyAll is.
		return new ResourceMetadataImpl(_getMetadata());
	}
}
