/*
 * Groups a table's children and keeps references to its start and end atoms, updated by childAdded
 * and childRemoved in the same way a row does. Row and column counts live on the start atom. The
 * getters report 0 when no start atom is present, and the setters first create a default start
 * atom if there is none, so they have one to change.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.Constants;
import de.dorrevia.mtext.editor.model.UnitValue;
import de.dorrevia.mtext.util.source.ISourceCode;
import de.dorrevia.mtext.util.source.ISyntaxElement;

public class TableSyntax extends ComplexMTextSyntax
{
   private AtomTableSyntax mTableStart;
   private AtomTableEndSyntax mTableEnd;

   public TableSyntax(ISyntaxElement parent, ISourceCode sourceCode,
         AtomTableSyntax tableStart)
   {
      super(parent, sourceCode);
      transferSnippet(tableStart);
   }

   @Override
   protected void childAdded(ISyntaxElement command)
   {
      super.childAdded(command);

      if (command instanceof AtomTableSyntax)
      {
         mTableStart = (AtomTableSyntax) command;
      }
      else if (command instanceof AtomTableEndSyntax)
      {
         mTableEnd = (AtomTableEndSyntax) command;
      }
   }

   @Override
   protected void childRemoved(ISyntaxElement command)
   {
      super.childRemoved(command);

      if (command == mTableStart)
      {
         mTableStart = null;
      }
      else if (command == mTableEnd)
      {
         mTableEnd = null;
      }
   }

   public int getColumns()
   {
      return mTableStart == null ? 0 : mTableStart.getColumns();
   }

   /**
    * Creates a 1x1 start atom with zero width values and default vertical insets. setColumns and
    * setRows use mTableStart right after this, so they rely on the new atom, given this as parent,
    * arriving through childAdded.
    */
   private void ensureTableStart()
   {
      if (mTableStart == null)
      {
         new AtomTableSyntax(this, null, null,
            1, 1, new UnitValue(0.0, UnitValue.INTERNAL),
            new UnitValue(Constants.DEFAULT_TABLE_INSET_VERTICAL, UnitValue.INTERNAL),
            new UnitValue(Constants.DEFAULT_TABLE_INSET_VERTICAL, UnitValue.INTERNAL),
            new UnitValues(new UnitValue[]{new UnitValue(0.0, UnitValue.INTERNAL)}), null, null,
            null, null, null, null, null, null, null, null, null, null, null);
      }
   }


   public void setColumns(int columns)
   {
      ensureTableStart();
      mTableStart.setColumns(columns);
   }

   public int getRows()
   {
      return mTableStart == null ? 0 : mTableStart.getRows();
   }

   public void setRows(int rows)
   {
      ensureTableStart();
      mTableStart.setRows(rows);
   }
}
