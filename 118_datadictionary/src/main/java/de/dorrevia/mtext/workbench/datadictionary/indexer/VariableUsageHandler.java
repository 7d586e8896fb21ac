/*
 * Records in the variable index where variables are used in MText source files. prepare marks the
 * file's earlier entries for removal. After that, each line containing '*' is scanned, and every
 * variable name found is added as an occurrence with its line number and file offset. Lines
 * starting with '.' are commands: they go through a syntax parser first, and if the parser reports
 * a description, that line is not scanned. canHandle takes MText sources for every change type
 * except AFFECTION.
 */
package de.dorrevia.mtext.workbench.datadictionary.indexer;

import de.dorrevia.mtext.editor.model.AbstractMTextDocumentSyntaxHandler;
import de.dorrevia.mtext.editor.model.EditSet;
import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.editor.model.MTextDocumentSyntaxParser;
import de.dorrevia.mtext.editor.model.MTextFormatException;
import de.dorrevia.mtext.editor.model.NotImplementedException;
import de.dorrevia.mtext.workbench.common.nature.MTextCompiler;
import de.dorrevia.mtext.workbench.datadictionary.DataDictionary;
import de.dorrevia.mtext.workbench.datadictionary.variableindex.VariableIndex;

import java.io.IOException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;

/**
 * Handle the usages of MTEXT variables
 *
 */
public class VariableUsageHandler extends AbstractLineSourceHandler implements SourceParserHandler
	{
	//-----------------------------------------------------------------------------------------------------------------------
	private static class SyntaxHandler extends AbstractMTextDocumentSyntaxHandler
		{
		/**
		 * The flag is true after reset and becomes false only when the parser reports a
		 * description.
		 */
		private boolean mHandleLine;

		@Override
		public NotImplementedException notImplemented(MTextCommand command, String method)
			{
			return null;
			}

		@Override
		public String resolveVariables(MTextCommand command, String line) throws MTextFormatException
			{
			// Variable references are returned as written, without being resolved.
			return line;
			}

		void reset()
			{
			mHandleLine = true;
			}

		@Override
		public void handleDescription(String description) throws MTextFormatException
			{
			mHandleLine = false;
			}

		public boolean isHandleLine()
			{
			return mHandleLine;
			}
		}
	//-----------------------------------------------------------------------------------------------------------------------
	private IFile						  mSource;
	private VariableIndex				  mVariableIndex;
	/**
	 * The parser and its handler are created once and reused for every line and every file.
	 */
	private final MTextDocumentSyntaxParser mSyntaxParser;
	private final SyntaxHandler				mSyntaxHandler;
	//-----------------------------------------------------------------------------------------------------------------------
	public VariableUsageHandler(VariableIndex index)
		{
		mVariableIndex = index;
		mSyntaxHandler = new SyntaxHandler();
		mSyntaxParser = new MTextDocumentSyntaxParser(mSyntaxHandler);
		}
	//-----------------------------------------------------------------------------------------------------------------------
	@Override
	public void prepare(IFile source) throws CoreException
		{
		mSource = source;
		// Earlier occurrences of this file are marked for removal before the new ones are added.
		mVariableIndex.prepareRemoveFile(source);
		}
	//-----------------------------------------------------------------------------------------------------------------------
	@Override
	public void handleLine(final String line, final int lineNumber, int lineOffset, int lineLength)
		{
		// Lines without a '*' are skipped without any parsing.
		int nextVar = line.indexOf('*');
		if (nextVar > -1)
			{
			boolean handle = true;
			if (line.startsWith("."))
				{
				// The flag is reset before each command, so a description on one line does not
				// suppress scanning of later lines.
				mSyntaxHandler.reset();
				MTextCommand cmd = MTextCommand.getCommand(line);
				try
					{
					mSyntaxParser.parseCommand(cmd, line);
					} 
                catch (MTextFormatException e)
                    {
                    // malformed commands are still scanned for variables
                    }
				handle = mSyntaxHandler.isHandleLine();
				}

			if (handle)
				nextVar = EditSet.resolveVariableNames(line, new EditSet.VariableNameAction()
					{
					// Called once for each variable name the scan finds in the line, with its
					// position within that line.
					@Override
					public void execute(String name, int linePosition)
						{
						// The recorded offset is the file offset of the line, as the reader gives it
						// whatever the line terminator, plus the position within the line.
						mVariableIndex.prepareAddVariableOccurrence(mSource, name, lineNumber, lineOffset + linePosition);
						}
					});
			}
		}
	//-----------------------------------------------------------------------------------------------------------------------
	@Override
	public void finish() throws CoreException, IOException
    	{
    	}
	//-----------------------------------------------------------------------------------------------------------------------
	@Override
	public boolean canHandle(IFile source, MTextCompiler.ChangeType changeType)
		{
		// For example, an MText source changed by any change type other than AFFECTION is handled,
		// while an AFFECTION change is never handled, whatever the file.
		if (!MTextCompiler.ChangeType.AFFECTION.equals(changeType))
			if (DataDictionary.getDefault().isMTextSource(source))
				return true;
		return false;
		}
	//-----------------------------------------------------------------------------------------------------------------------
	}
