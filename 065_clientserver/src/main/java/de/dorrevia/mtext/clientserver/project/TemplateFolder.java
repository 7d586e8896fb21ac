/*
 * A template folder for the client-server side whose subfolders and templates are kept in
 * parseable lists, so a whole folder tree can be written to and read from a StreamParser
 * recursively. Templates and data bindings share one list, and getTemplates and getDataBindings
 * filter it by interface through SelectiveIterator. Serialization writes the subfolders, then the
 * templates, then the project name, name, description, icon and image, and reading takes them back
 * in the same order.
 */
package de.dorrevia.mtext.clientserver.project;

import de.dorrevia.mtext.api.DataBindingTemplate;
import de.dorrevia.mtext.api.DocumentTemplate;
import de.dorrevia.mtext.api.DocumentTemplateFolder;
import de.dorrevia.mtext.clientserver.ParseableClassList;
import de.dorrevia.mtext.clientserver.ParseableList;
import de.dorrevia.mtext.clientserver.StreamParser;
import de.dorrevia.mtext.clientserver.StreamParserException;
import de.dorrevia.mtext.clientserver.StreamParserReadWrite;
import de.dorrevia.mtext.docstore.model.project.TemplateBase;
import de.dorrevia.mtext.docstore.model.project.TemplateFolderBase;
import de.dorrevia.mtext.editor.common.IDocumentTemplateFolder;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * @see de.dorrevia.mtext.docstore.model.project.TemplateFolderBase
 */

public class TemplateFolder extends TemplateFolderBase implements

		StreamParserReadWrite, DocumentTemplateFolder,

		IDocumentTemplateFolder
{
	public TemplateFolder()
	{
		// An empty folder like this is what createItemInstance hands to the parser for each
		// subfolder in the stream.
		this(null, null);
	}

	public TemplateFolder(String projectName, String name)
	{
		super(projectName, name);
	}

	@Override
	protected ArrayList<TemplateFolderBase> createTemplateFolderList()
	{
		// The anonymous subclass tells ParseableList to create a fresh TemplateFolder for each
		// entry; the raw ArrayList variable lets a list of TemplateFolder be returned as
		// ArrayList<TemplateFolderBase>.
		ArrayList result = new ParseableList<TemplateFolder>()
		{
			public TemplateFolder createItemInstance()
			{
				return new TemplateFolder();
			}
		};

		return result;
	}

	@Override
	protected ArrayList<TemplateBase> createTemplateList()
	{
		// Templates and data bindings both go into this single list.
		ArrayList result = new ParseableClassList();
		return result;
	}

	public Iterator getTemplates()
	{
		// Walks the shared mTemplates list and yields only the elements that are DocumentTemplate
		// instances.
		return new SelectiveIterator(mTemplates, DocumentTemplate.class);
	}

	@Override
	public Iterator getDataBindings()
	{
		// Same list as getTemplates, filtered to DataBindingTemplate instances instead.
		return new SelectiveIterator(mTemplates, DataBindingTemplate.class);
	}

	public Iterator<DocumentTemplateFolder> getTemplateFolders()
	{
		// Returns the list's own iterator, so unlike the filtered ones it visits every subfolder.
		return mTemplateFolders.iterator();
	}

	@Override
	public void readFromStreamParser(StreamParser streamParser)
			throws StreamParserException
	{
		((StreamParserReadWrite) mTemplateFolders)
				.readFromStreamParser(streamParser);
		((StreamParserReadWrite) mTemplates).readFromStreamParser(streamParser);

		// The project name goes straight into the field, while the name and the other values go
		// through setters.
		mProjectName = streamParser.readStringData();
		setName(streamParser.readStringData());
		setDescription(streamParser.readStringData());
		setIcon(streamParser.readStringData());
		setImage(streamParser.readStringData());
	}

	@Override
	public void writeToStreamParser(StreamParser streamParser)
			throws StreamParserException
	{
		((StreamParserReadWrite) mTemplateFolders)
				.writeToStreamParser(streamParser);
		((StreamParserReadWrite) mTemplates).writeToStreamParser(streamParser);

		streamParser.writeStringData(mProjectName);
		streamParser.writeStringData(getName());
		streamParser.writeStringData(getDescription());
		streamParser.writeStringData(getIcon());
		streamParser.writeStringData(getImage());
	}
}
