/*
 * Keeps a model file's description in a persistent resource property. prepare remembers the file
 * and resets the reused metadata parser, each line goes to the parser, and finish stores the
 * parsed description. Because the parser is shared across files, prepare must run before the lines
 * of each file.
 */
package de.dorrevia.mtext.workbench.datadictionary.indexer;

import de.dorrevia.mtext.util.misc.ModelMetadataParser;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;
import de.dorrevia.mtext.workbench.common.nature.MTextCompiler;

import java.io.IOException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;

/** Extracts model properties */
public class ModelPropertiesHandler extends AbstractLineSourceHandler implements SourceParserHandler
	{

	private IFile                   mSource;
	private ModelMetadataParser     mModelParser = new ModelMetadataParser(ModelMetadataParser.ParsingOption.FULL);

	@Override
	public boolean canHandle(IFile source, MTextCompiler.ChangeType changeType)
		{
		return WorkbenchResourceType.MODEL.equals(WorkbenchResourceType.getResourceType(source));
		}

	@Override
	public void handleLine(String line, int lineNumber, int lineOffset, int lineLength)
		{
		mModelParser.parseLine(line);
		}

	@Override
	public void prepare(IFile source) throws CoreException
		{
		mSource = source;
		mModelParser.reset();
		}

	@Override
	public void finish() throws CoreException, IOException
		{
		String previous = mSource.getPersistentProperty(CommonPlugin.DESCRIPTION_QUALIFIED_NAME);
		String description = mModelParser.getDescription();
		// The property is written only when it changes. A missing stored value always triggers a
		// write, even when the parsed description is null as well.
		if (previous == null || !previous.equals(description))
			mSource.setPersistentProperty(CommonPlugin.DESCRIPTION_QUALIFIED_NAME, description);
		}

	}
