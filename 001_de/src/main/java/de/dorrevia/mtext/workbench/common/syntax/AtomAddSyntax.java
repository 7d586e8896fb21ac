package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.editor.model.VariableName;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

/**
 * Syntax element for ADD command.
 * <p>
 *
 */
public class AtomAddSyntax extends AbstractSetSyntax
{
   /**
    * Constructor.
    * <p>
    * @param parent parent node
    * @param snippet MText snippet
    * @param targetVar target variable
    * @param expression arithmetic expression
    */
   public AtomAddSyntax(ISyntaxElement parent, ISourceSnippet snippet,
         VariableName targetVar, String expression)
   {
      // The line is built by AbstractSetSyntax.generateLine from the ADD operation code, the
      // target variable and the expression.
      super(parent, snippet, MTextCommand.ADD, targetVar, expression);
   }
}
