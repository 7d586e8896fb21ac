/*
 * Represents a whole table header as a composite bracketed by a start atom and an end atom. On
 * construction the start atom's snippet is moved into the composite. Afterwards the child hooks
 * keep the two atom fields matching the current children, with the superclass always notified
 * first.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.util.source.ISourceCode;
import de.dorrevia.mtext.util.source.ISyntaxElement;

//-----------------------------------------------------------------------------
/** Implements the syntax definition for a complete table header {<@H;>...{<@/H;>.
 *
 */
public class TableHeaderSyntax extends ComplexMTextSyntax
  {
  private AtomTableHeaderSyntax mHeaderStart;
  
  private AtomTableHeaderEndSyntax mHeaderEnd;

  //---------------------------------------------------------------------------
  public TableHeaderSyntax (ISyntaxElement parent, ISourceCode sourceCode, AtomTableHeaderSyntax tableHeader)
    {
    super(parent, sourceCode);
    
    // The start atom is not added as a child here, so mHeaderStart remains null until childAdded
    // receives it.
    transferSnippet(tableHeader);
    }

  //---------------------------------------------------------------------------
  @Override
  protected void childAdded(ISyntaxElement command)
    {
    super.childAdded(command);
    
    // Each newly added start or end atom overwrites the reference kept for its kind.
    if (command instanceof AtomTableHeaderSyntax)
      mHeaderStart = (AtomTableHeaderSyntax)command;
    else if (command instanceof AtomTableHeaderEndSyntax)
      mHeaderEnd = (AtomTableHeaderEndSyntax)command;
    }
  
  //---------------------------------------------------------------------------
  @Override
  protected void childRemoved(ISyntaxElement command)
    {
    super.childRemoved(command);
    
    // Fields are cleared only when the removed child is the very instance they hold.
    if (command == mHeaderStart)
      mHeaderStart = null;
    else if (command == mHeaderEnd)
      mHeaderEnd = null;
    }

  }
