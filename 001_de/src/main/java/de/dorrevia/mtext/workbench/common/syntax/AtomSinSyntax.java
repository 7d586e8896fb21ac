/*
 * Models the M-Text .SIN command as an arithmetic syntax element built from a variable name alone,
 * with everything else inherited.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.editor.model.VariableName;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

public class AtomSinSyntax extends AbstractArithmeticSyntax {

	// ******************************************************************************
	// Constructors
	// ******************************************************************************

	public AtomSinSyntax(ISyntaxElement parent, ISourceSnippet snippet,
            VariableName variableName) {
        // Unlike the set syntax, no expression is passed; SIN is the only value this class adds.
        super(parent, snippet, MTextCommand.SIN, variableName);
	}
	
}
