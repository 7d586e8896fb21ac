/*
 * Tracks the row-start and row-end atoms among a table row's children. childAdded records each
 * atom by type, and childRemoved clears a field only when the removed child is the one recorded,
 * so a later atom of the same type replaces the earlier reference. The constructor passes the
 * starting atom's snippet over through transferSnippet.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.util.source.ISourceCode;
import de.dorrevia.mtext.util.source.ISyntaxElement;

public class TableRowSyntax extends ComplexMTextSyntax
{
   private AtomTableRowSyntax mRowStart;
   private AtomTableRowEndSyntax mRowEnd;

   public TableRowSyntax(ISyntaxElement parent, ISourceCode sourceCode, AtomTableRowSyntax rowStart)
   {
      super(parent, sourceCode);
      transferSnippet(rowStart);
   }

   @Override
   protected void childAdded(ISyntaxElement command)
   {
      super.childAdded(command);

      if (command instanceof AtomTableRowSyntax)
      {
         mRowStart = (AtomTableRowSyntax) command;
      }
      else if (command instanceof AtomTableRowEndSyntax)
      {
         mRowEnd = (AtomTableRowEndSyntax) command;
      }
   }

   @Override
   protected void childRemoved(ISyntaxElement command)
   {
      super.childRemoved(command);

      if (command == mRowStart)
      {
         mRowStart = null;
      }
      else if (command == mRowEnd)
      {
         mRowEnd = null;
      }
   }
}
