package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.editor.model.VariableName;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

/**
 * Syntax element for DSC GUI VARIABLE.
 */
public class AtomDscGuiVariable extends AbstractSetSyntax
{
  public AtomDscGuiVariable(ISyntaxElement parent, ISourceSnippet snippet, VariableName variableName, String expression)
  {
    super(parent, snippet, MTextCommand.DSC, variableName, expression);
  }

  String generateLine()
  {
    // Unlike the other atoms, there is no isEmpty check, so a line is always produced. The name
    // and the expression are joined by a comma with no space.
    StringBuffer line = new StringBuffer(".DSC GUI VARIABLE ");
    line.append(getVariableName().toMTextString());
    line.append(",");
    line.append(getExpression());
    return line.toString();
  }


  /**
   * Get the description.
   * @return returns the description.
   */
  public String getDescription()
  {
    // The description is stored as the expression, so setting one replaces the other.
    return getExpression();
  }

  /**
   * Set the description.
   * @param value the new description
   */
  public void setDescription(String value)
  {
    setExpression(value);
  }
}
