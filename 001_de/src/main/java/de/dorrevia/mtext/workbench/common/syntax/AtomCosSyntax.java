package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.editor.model.VariableName;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

/**
 * Syntax element that represents the ".COS" command.
 *
 */
public class AtomCosSyntax extends AbstractArithmeticSyntax {

	/**
	 * Creates this element with the passed values.
	 * 
	 * @param parent the parent syntax element
	 * @param snippet the source snippet to use
	 * @param targetVariable the target variable
	 */
	public AtomCosSyntax(ISyntaxElement parent, ISourceSnippet snippet, VariableName targetVariable) {
		// State, line generation and properties all come from AbstractArithmeticSyntax. This class
		// only fixes the command to COS.
		super(parent, snippet, MTextCommand.COS, targetVariable);
	}
}
