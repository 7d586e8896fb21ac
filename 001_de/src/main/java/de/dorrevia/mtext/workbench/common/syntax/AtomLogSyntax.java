/*
 * Binds the LOG command to the shared arithmetic base; the line text and the variable handling
 * come from AbstractArithmeticSyntax.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.editor.model.VariableName;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

public class AtomLogSyntax extends AbstractArithmeticSyntax
{
    public AtomLogSyntax(ISyntaxElement parent, ISourceSnippet snippet, VariableName variableName)
    {
        super(parent, snippet, MTextCommand.LOG, variableName);
    }
}
