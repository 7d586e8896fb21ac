/*
 * Represents a whole table footer as a composite that brackets its content with a start atom and
 * an end atom. The snippet of the start atom is taken over by the composite when it is built. The
 * two atom fields follow the children: childAdded sets them and childRemoved clears them, each
 * after delegating to the superclass.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.util.source.ISourceCode;
import de.dorrevia.mtext.util.source.ISyntaxElement;

//-----------------------------------------------------------------------------
/** Implements the syntax definition for a complete table footer {<@F;>...{<@/F;>.
 *
 */
public class TableFooterSyntax extends ComplexMTextSyntax
  {
  private AtomTableFooterSyntax mFooterStart;
  
  private AtomTableFooterEndSyntax mFooterEnd;

  //---------------------------------------------------------------------------
  public TableFooterSyntax (ISyntaxElement parent, ISourceCode sourceCode, AtomTableFooterSyntax tableFooter)
    {
    super(parent, sourceCode);
    
    // Only the snippet is transferred here; mFooterStart is set once the start atom arrives
    // through childAdded.
    transferSnippet(tableFooter);
    }

  //---------------------------------------------------------------------------
  @Override
  protected void childAdded(ISyntaxElement command)
    {
    super.childAdded(command);
    
    // A later start or end atom replaces the reference held in the matching field.
    if (command instanceof AtomTableFooterSyntax)
      mFooterStart = (AtomTableFooterSyntax)command;
    else if (command instanceof AtomTableFooterEndSyntax)
      mFooterEnd = (AtomTableFooterEndSyntax)command;
    }
  
  //---------------------------------------------------------------------------
  @Override
  protected void childRemoved(ISyntaxElement command)
    {
    super.childRemoved(command);
    
    // The comparison is by reference, so removing a different footer atom leaves both fields as
    // they are.
    if (command == mFooterStart)
      mFooterStart = null;
    else if (command == mFooterEnd)
      mFooterEnd = null;
    }
  
  }
