/*
 * Checks, while a template is compiled, that every uses command names a data model known to the
 * template's data binding, and records each failure as an error marker. compile runs first: it
 * resets the error list and, only when the template names a data binding file, loads that file
 * into a helper and creates a parser. parseCommand is then called for each command; only USES
 * commands are parsed and validated. finish writes the collected errors as markers on the file and
 * disposes the helper.
 */
package de.dorrevia.mtext.workbench.templatedesigner.editor;

import de.dorrevia.mtext.editor.model.AbstractMTextDocumentSyntaxHandler;
import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.editor.model.MTextDocumentSyntaxParser;
import de.dorrevia.mtext.editor.model.MTextFormatException;
import de.dorrevia.mtext.editor.model.UsesInstance;
import de.dorrevia.mtext.editor.model.VariableName;
import de.dorrevia.mtext.editor.model.WithAlias;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.nature.MTextModelCompilerExtension;
import de.dorrevia.mtext.workbench.common.property.TemplateProperties;
import de.dorrevia.mtext.workbench.common.provider.PathUtil;
import de.dorrevia.mtext.workbench.common.syntax.UsesData;
import de.dorrevia.mtext.workbench.common.util.ErrorMarkerInfo;
import de.dorrevia.mtext.workbench.common.util.MTextCompilerUtils;
import de.dorrevia.mtext.workbench.datamapping.util.DataBindingHelper;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;

public class TemplateCompilerExtension implements MTextModelCompilerExtension
{
    private ArrayList<ErrorMarkerInfo> mErrors;
    private DataBindingHelper mHelper = null;
    private CheckUsesHandler mCheckUsesHandler;
    private MTextDocumentSyntaxParser mSyntaxParser;
    private IFile mFile;

    ///////////////////////////////////////////////////////////////////////////////////////
    // private classes
    ///////////////////////////////////////////////////////////////////////////////////////
    
	private static class CheckUsesHandler extends AbstractMTextDocumentSyntaxHandler
	{
	    /**
	     * Overwritten on each handleUses call, so it holds the uses data of the most recently
	     * parsed uses command.
	     */
	    private UsesData mUses;

	    public String resolveVariables(MTextCommand command, String line) throws MTextFormatException
	    {
	    	// Returns the line unchanged, so variables are not substituted before the uses command
	    	// is parsed.
	    	return line;
	    }
	    
	    public void handleUses(String name, String path, VariableName providerAlias, UsesInstance kind, List<WithAlias> withAliases)
		{
			mUses = new UsesData(name, path, providerAlias, kind);
		}
	}

	///////////////////////////////////////////////////////////////////////////////////////
	// public methods 
	///////////////////////////////////////////////////////////////////////////////////////
	
	public void compile(IFile file)
	{
		mFile = file;

	    String fileName = TemplateProperties.getDataBindingFileName(file);
		// A new list for each compile, so the markers written in finish cover only this file's
		// run.
		mErrors = new ArrayList<ErrorMarkerInfo>();
		
		if (!StringUtilities.isEmpty(fileName))
		{
			// The binding name may be absolute in the workspace or relative to the template's
			// project; the next branch picks the workspace root or the project to match.
			fileName = PathUtil.toWorkspacePath(fileName, true);
			
			Path path = new Path(fileName);
			IFile dbFile = null; 
			if (path.isAbsolute())
				dbFile = (IFile)ResourcesPlugin.getWorkspace().getRoot().findMember(path);
			else
				dbFile = (IFile)file.getProject().findMember(path);
			
			// Created only when a binding file is named; parseCommand and finish rely on this to
			// tell whether validation applies.
			mHelper = new DataBindingHelper(false);
			mHelper.loadFromFile(dbFile);

			mCheckUsesHandler = new CheckUsesHandler();
			mSyntaxParser = new MTextDocumentSyntaxParser(mCheckUsesHandler);
		}
	}

	private void validateDataModel(UsesData uses, ArrayList<ErrorMarkerInfo> errors, String line, int lineNr, int lineOffset)
    {
	    /**
	     * check if we have a data model
	     */
	    VariableName inputProvider = uses.getProvider();
	    if (inputProvider==null)    
	    	return;
	    
	    String alias = inputProvider.toViewString();
	    // Locates the provider name in the line so the marker underlines it. For example, with the
	    // name at index 12, length 8 and a lineOffset of 400, the marker spans 412 to 420. If the
	    // name is not found, the marker covers 0 to 0.
	    int startPos = line.indexOf(inputProvider.getName());
	    int endPos;
	    if (startPos==-1)
	    {
	    	startPos = 0;
	    	endPos = 0;
	    }
	    else
	    {
	    	startPos += lineOffset;
	    	endPos = startPos+inputProvider.getName().length();
	    }
	    
	    // The second argument is true only for REQUIRED uses; a null message means the alias is
	    // valid and no marker is added.
	    String message = mHelper.validateDataModelAlias(alias, UsesInstance.REQUIRED.equals(uses.getKind()));
	    if (message != null)
	    {
		    errors.add(new ErrorMarkerInfo(lineNr, startPos, endPos, message, MTextCompilerUtils.SEVERITY_ERROR));
	    }
    }

	public void parseCommand(MTextCommand command, int lineNumber, int lineOffset, String line)
	{
		/**
		 * only interested in uses commands 
		 */
		if (mSyntaxParser!=null && MTextCommand.USES.equals(command))
		{
			mSyntaxParser.parseCommand(command, line);
	    
			// Reads the handler's field right after parsing, so it sees the data that parseCommand
			// just produced.
			validateDataModel(mCheckUsesHandler.mUses, mErrors, line, lineNumber, lineOffset);
		}
	}

	public void finish()
    {
		try
        {
	        MTextCompilerUtils.updateErrorMarkers(mFile, mErrors, "de.dorrevia.mtext.workbench.templatedesigner.templateDataModelError");
        }
        catch(CoreException e)
        {
        	CommonPlugin.logError(getClass(), "Error updating markers.", e);
        }
		
		// Non-null only when compile created a helper; dropping the helper, parser and handler
		// leaves the next file's compile to build its own.
		if (mHelper!=null)
		{
			mHelper.dispose();
			mHelper = null;
			mSyntaxParser = null;
			mCheckUsesHandler = null;
		}
    }
}
