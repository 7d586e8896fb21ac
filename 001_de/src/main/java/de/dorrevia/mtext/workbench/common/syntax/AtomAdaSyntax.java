package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.editor.model.VariableName;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

/**
 * Syntax element for ADA command.
 * <p>
 *
 */
public class AtomAdaSyntax extends AbstractArithmeticSyntax
{
   /**
    * Constructor.
    * @param parent parent
    * @param snippet MText snippet
    * @param targetVar target variable
    */
   public AtomAdaSyntax(ISyntaxElement parent, ISourceSnippet snippet,
         VariableName targetVar)
   {
      // Uses the ADA operation code with a target variable only. Unlike ADD and SET, there is no
      // expression.
      super(parent, snippet, MTextCommand.ADA, targetVar);
   }
}
