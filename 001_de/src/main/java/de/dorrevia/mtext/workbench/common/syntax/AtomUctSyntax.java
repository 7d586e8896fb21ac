/*
 * Declares the UCT command as an arithmetic syntax element on one variable; parent, snippet,
 * MTextCommand.UCT and the variable go straight to AbstractArithmeticSyntax.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.editor.model.VariableName;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

public class AtomUctSyntax extends AbstractArithmeticSyntax {

    public AtomUctSyntax(ISyntaxElement parent, ISourceSnippet snippet, VariableName variableName) {
        super(parent, snippet, MTextCommand.UCT, variableName);
    }

}
