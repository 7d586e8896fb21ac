package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.editor.model.VariableName;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

/**
 * MText -SQR syntax element.
 */
public class AtomSqrSyntax extends AbstractArithmeticSyntax
{
  /**
   * Constructor.
   * 
   * @param parent
   *          the parent syntax element
   * @param snippet
   *          the source that has this command
   * @param variableName
   *          field value
   */
  public AtomSqrSyntax(final ISyntaxElement parent, final ISourceSnippet snippet,
      final VariableName variableName)
  {
    // SQR has no fields of its own. Everything except the command code comes from
    // AbstractArithmeticSyntax.
    super(parent, snippet, MTextCommand.SQR, variableName);
  }
}
