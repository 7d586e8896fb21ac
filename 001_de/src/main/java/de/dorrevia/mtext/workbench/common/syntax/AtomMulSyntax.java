package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.editor.model.VariableName;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

/**
 * Represents a .MUL command.
 */
public class AtomMulSyntax extends AbstractSetSyntax {

    /**
     * Creates the AtomMulSyntax instance.
     * 
     * @param parent Parent element
     * @param snippet Snippet that refers to this syntax element
     * @param variableName Variable name
     * @param expression Expression
     */
    public AtomMulSyntax(ISyntaxElement parent,
                         ISourceSnippet snippet,
                         VariableName variableName,
                         String expression) {
        // Everything except the MUL command is handled by AbstractSetSyntax, which receives the
        // variable and expression unchanged.
        super(parent, snippet, MTextCommand.MUL, variableName, expression);
    }
}
