/*
 * Rewrites a variable definition file so that its first name="..." attribute matches the variable
 * name derived from the file itself. prepare resets the per-file state, works out the expected
 * name from the file and registers the file's variable with the index. handleLine splits the text
 * at the first name attribute into a part before and a part after it. finish compares the two
 * names in data dictionary form and, when they differ ignoring case, writes the file back with the
 * expected name inserted. Lines are rejoined with the system line separator, so a rewrite also
 * changes the file's line endings to that separator.
 */
package de.dorrevia.mtext.workbench.datadictionary.indexer;

import de.dorrevia.mtext.editor.model.Constants;
import de.dorrevia.mtext.editor.model.VariableName;
import de.dorrevia.mtext.workbench.common.nature.MTextCompiler;
import de.dorrevia.mtext.workbench.datadictionary.DataDictionary;
import de.dorrevia.mtext.workbench.datadictionary.api.VariableFactory;
import de.dorrevia.mtext.workbench.datadictionary.api.VariableFactoryException;
import de.dorrevia.mtext.workbench.datadictionary.variableindex.VariableIndex;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;

/**
 * Keeps the name attribute of a variable definition in line with the variable name of its file.
 * 
 *
 */
public class VariableDefinitionHandler extends AbstractLineSourceHandler implements SourceParserHandler
	{
	//-----------------------------------------------------------------------------------------------------------------------
	private IFile                   mSource;
	
	/**
	 * Holds all text up to, but not including, the first name=" that has a closing quote on its
	 * line.
	 */
	private String mBeforeContents = "";
	
	/**
	 * Holds the text from the closing quote of the name to the end of the file.
	 */
	private String mAfterContents = "";
	
	private VariableName mVarName = null;
	
	/**
	 * Once set, every later line goes to mAfterContents without being searched.
	 */
	private boolean mNameFound = false;
	
	/**
	 * The name expected from the file; it may be null, in which case finish writes nothing.
	 */
	private VariableName mTrueName = null;
	
	private VariableIndex mVariableIndex;
	//-----------------------------------------------------------------------------------------------------------------------
	public VariableDefinitionHandler(VariableIndex index)
		{
		mVariableIndex = index;
		}
	//-----------------------------------------------------------------------------------------------------------------------
	@Override
	public void prepare(IFile source)
		{
		mSource = source;
		mAfterContents = "";
		mBeforeContents = "";
		mVarName = null;
		mNameFound = false;
		mTrueName = DataDictionary.getDefault().getVariableName(source);
		try
        	{
        	// If no variable base can be built, the file is not registered with the index, but its
        	// lines are still processed.
        	mVariableIndex.prepareAddVariable(VariableFactory.getVariableBase(source));        	
        	}
        catch (VariableFactoryException ex)
        	{
        	}
		}
	//-----------------------------------------------------------------------------------------------------------------------
	
	/**
	 * Splits the contents at the first <code>name="</code> attribute and extracts the variable name.<br>
	 * The <code>mBeforeContents</code> value holds everything before <code>name="</code><br>
	 * The <code>mAfterContents</code> value holds everything from the closing quote of the name on
	 */
	@Override
	public void handleLine(String line, int lineNumber, int lineOffset, int lineLength)
		{
		String crlf = Constants.getSystemLineSeparator();
		
		if(!mNameFound) 
			{
			// The limit of 2 splits only at the first name=" on the line; any later occurrence
			// stays inside split[1].
			String[] split = line.split("name=\"", 2);
			
			if(split.length > 1) 
				{
				mBeforeContents += split[0];
					
					
				int varEndIndex = split[1].indexOf("\"");
					
				// With no closing quote on this line, the whole line goes to the before text and
				// the search continues on the next line.
				if(varEndIndex < 0) 
					{
					mBeforeContents += "name=\"" + split[1] + crlf;
					return;
					}
					
				String varName = split[1].substring(0,varEndIndex);
								
				// The ".var" suffix lets the bare attribute value go through the same file-name
				// based lookup as the file's own name.
				mVarName = DataDictionary.getDefault().getVariableName(varName + ".var");
					
				mNameFound = true;
					
				// Starting the substring at the quote keeps that quote, so finish only needs to
				// add name=" and the new name in front of it. For example, `<v name="A" x="1">`
				// gives the before text `<v `, the name A and the after text `" x="1">` followed
				// by the separator.
				mAfterContents = split[1].substring(varEndIndex) + crlf;
				} 
			else 
					mBeforeContents += line + crlf;
			}		
		else 
			mAfterContents += line + crlf;
		}
	
	/**
	 * Replaces original name="*var" name of the opened file with the true name of <code>mTrueName</code>
	 */
	@Override
	public void finish() throws CoreException, IOException
    	{
		// Nothing is written unless a name attribute was found and the file itself yields a name.
		if(mVarName != null && mTrueName != null) 
			{	
			String trueName = DataDictionary.getDefault().getDataDictionaryVariableName(mTrueName);
			String varName = DataDictionary.getDefault().getDataDictionaryVariableName(mVarName);
    		
			// The comparison ignores case, so a name that differs only in case is left unchanged.
			if(! trueName.equalsIgnoreCase(varName)) 
				{
				String newFile = mBeforeContents + "name=\"" + trueName + mAfterContents;
				// The text is encoded in the file's own charset.
				ByteArrayInputStream bais = new ByteArrayInputStream(newFile.getBytes(mSource.getCharset()));
				// With force true the contents are written even when the resource is out of sync
				// with the file system; keepHistory true keeps the previous contents in local
				// history.
				mSource.setContents(bais, true, true, null);
				bais.close();
				} 
			}
    	}
	
	@Override
	public boolean canHandle(IFile source, MTextCompiler.ChangeType changeType)
		{
		return DataDictionary.getDefault().isVariableDefinition(source);
		}
	//-----------------------------------------------------------------------------------------------------------------------
	}
