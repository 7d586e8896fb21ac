package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.editor.model.VariableName;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

/** Class represents the <code>.EXP</code> command.
  */
public class AtomExpSyntax extends AbstractArithmeticSyntax {

    // /////////////////////////////////////////////////////////////////////////////
    // Constructors
    // /////////////////////////////////////////////////////////////////////////////

    /** Constructor.
      * @param parent The parent.
      * @param snippet The snippet.
      *      This parameter can be <code>null</code>
     * @param variableName the variable name.
     *      This parameter can be <code>null</code>
      */
    public AtomExpSyntax(
            final ISyntaxElement parent,
            final ISourceSnippet snippet,
            final VariableName variableName)
    {
        // All state and line generation come from AbstractArithmeticSyntax. This class only binds
        // the EXP command to the variable name, which may be null.
        super(parent, snippet, MTextCommand.EXP, variableName);
    }
}
