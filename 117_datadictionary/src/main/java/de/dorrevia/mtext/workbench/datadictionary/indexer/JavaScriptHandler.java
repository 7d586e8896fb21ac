/*
 * Indexes JavaScript files as plain lines instead of through XML: isXMLBased reports false and no
 * SAX handler is supplied. handleLine wraps each non-null line with its number, offset and length
 * and passes it to the inherited JavaScript reference scan.
 */
package de.dorrevia.mtext.workbench.datadictionary.indexer;

import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;
import de.dorrevia.mtext.workbench.common.nature.MTextCompiler;

import org.eclipse.core.resources.IFile;
import org.xml.sax.helpers.DefaultHandler;

public class JavaScriptHandler extends AbstractContentSourceHandler implements SourceParserHandler
{

	public JavaScriptHandler(AbstractModelDependenciesHandler dependencyIndexer)
	{
		super(dependencyIndexer);
	}

	@Override
	public boolean canHandle(IFile source, MTextCompiler.ChangeType changeType)
	{
		WorkbenchResourceType resourceType = WorkbenchResourceType.getResourceType(source);
		return WorkbenchResourceType.JAVASCRIPT_FILE.equals(resourceType);
	}

	@Override
	public void handleLine(String contentLine, int lineNumber, int linePosition, int lineLength)
	{
		// A null line adds nothing.
		if (contentLine == null)
		{
			return;
		}
		LineInfo lineInfo = new LineInfo(contentLine, lineNumber, linePosition, lineLength);
		addJavascriptReference(lineInfo, contentLine);
	}

	@Override
	public boolean isXMLBased()
	{
		return false;
	}

	@Override
	public DefaultHandler getXMLHandler()
	{
		return null;
	}

}
