package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.VariableName;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

/**
 * MText -SUB syntax element.
 */
public class AtomSubSyntax extends AtomSetSyntax
{

  /**
   * Constructor.
   * 
   * @param parent
   *          the parent syntax element
   * @param snippet
   *          the source that has this command
   * @param variableName
   *          variable name options
   * @param expression
   *          content of this command
   */
  public AtomSubSyntax(final ISyntaxElement parent, final ISourceSnippet snippet,
      final VariableName variableName, final String expression)
  {
    // No command code is passed here, so this element takes the one AtomSetSyntax supplies. It
    // adds no fields or behaviour of its own.
    super(parent, snippet, variableName, expression);
  }

}
