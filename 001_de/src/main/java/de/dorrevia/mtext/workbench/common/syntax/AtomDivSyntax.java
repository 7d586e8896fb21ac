/*
 * Represents a .DIV line built from a variable name and an expression; storage, rendering and
 * property handling are inherited from AbstractSetSyntax, and this class only supplies the DIV
 * command.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.editor.model.VariableName;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

/**
 * Syntax .DIV &lt;variable&gt;,&lt;expression&gt;<br>
 */

public class AtomDivSyntax extends AbstractSetSyntax
{
	public AtomDivSyntax(ISyntaxElement parent, ISourceSnippet snippet, VariableName variableName, String expression)
	{
		super(parent, snippet, MTextCommand.DIV, variableName, expression);
	}
}
