/*
 * Models a table cell command as a composite whose opening and closing atoms are children. The
 * constructor moves the opening atom's snippet into the composite. childAdded and childRemoved
 * keep both atom fields in step with the child list after the superclass has handled each change.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.util.source.ISourceCode;
import de.dorrevia.mtext.util.source.ISyntaxElement;

//-----------------------------------------------------------------------------
/** Implements the syntax definition for a table cell command {<...;> or {><...;>.
 *
 */
public class TableCellSyntax extends ComplexMTextSyntax
  {
  private AtomTableCellSyntax mCell;
  
  private AtomTableCellEndSyntax mCellEnd;
  
  //---------------------------------------------------------------------------
  public TableCellSyntax (ISyntaxElement parent, ISourceCode sourceCode, AtomTableCellSyntax tableCell)
    {
    super(parent, sourceCode);
    
    // The constructor does not add the atom as a child, so mCell stays null until the atom is
    // added later.
    transferSnippet(tableCell);
    }
  
  //---------------------------------------------------------------------------
  @Override
  protected void childAdded(ISyntaxElement command)
    {
    super.childAdded(command);

    if (command instanceof AtomTableCellSyntax)
      mCell = (AtomTableCellSyntax)command;
    else if (command instanceof AtomTableCellEndSyntax)
      mCellEnd = (AtomTableCellEndSyntax)command;
    }

  //---------------------------------------------------------------------------
  @Override
  protected void childRemoved(ISyntaxElement command)
    {
    super.childRemoved(command);
    
    // Removal is matched by identity, so only the exact instance held in a field is cleared.
    if (command == mCell)
      mCell = null;
    else if (command == mCellEnd)
      mCellEnd = null;
    }

  }
