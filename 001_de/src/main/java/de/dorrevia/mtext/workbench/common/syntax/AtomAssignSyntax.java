/*
 * Represents an ASSIGN command as a set-style syntax element. All storage and line generation come
 * from AbstractSetSyntax, and only the command constant is chosen here.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.editor.model.VariableName;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

public class AtomAssignSyntax extends AbstractSetSyntax
{
	public AtomAssignSyntax(ISyntaxElement parent, ISourceSnippet sourceSnippet, VariableName variableName, String value)
	{
		super(parent, sourceSnippet, MTextCommand.ASSIGN, variableName, value);
	}
}
