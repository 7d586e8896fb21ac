/*
 * Models the M-Text .SET command as a syntax element that adds no behavior of its own, handing the
 * command kind, variable name and expression to its base class.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.editor.model.VariableName;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

public class AtomSetSyntax extends AbstractSetSyntax {

	// ******************************************************************************
	// Constructors
	// ******************************************************************************

	public AtomSetSyntax(ISyntaxElement parent, ISourceSnippet snippet,
            VariableName variableName, String expression) {
        // Arguments pass through unchanged; SET is the only value this class supplies itself.
        super(parent, snippet, MTextCommand.SET, variableName, expression);
	}

}
