/*
 * Holds a .LEN command: a variable name and an expression, both handed to AbstractSetSyntax
 * together with MTextCommand.LEN, which does all the work.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.editor.model.VariableName;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

public class AtomLenSyntax extends AbstractSetSyntax
{
   public AtomLenSyntax(ISyntaxElement parent, ISourceSnippet snippet,
                        VariableName variableName, String expression)
   {
      super(parent, snippet, MTextCommand.LEN, variableName, expression);
   }
}
