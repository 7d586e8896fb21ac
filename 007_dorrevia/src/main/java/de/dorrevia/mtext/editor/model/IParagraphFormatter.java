package de.dorrevia.mtext.editor.model;

import java.util.Collection;

public interface IParagraphFormatter
{
   /**
    * Return the line breaks for a given line
    */
   int[] getLineBreaks(int lineNumber);

   int getColumnAt(int pos);

   int getTableRowHeight(int rowNumber);

   /**
    * Adds into the collection given by the caller instead of returning one. The collection is raw,
    * so nothing checks its element type.
    */
   void getUsedTabstops(int row, Collection tabstops);

}
