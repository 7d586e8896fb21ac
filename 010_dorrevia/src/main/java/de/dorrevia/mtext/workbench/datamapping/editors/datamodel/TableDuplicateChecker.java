/*
 * Marks table rows whose text in one column matches another row's with a duplicate icon, and shows
 * a hover tooltip naming the repeated value. Icons change only when checkDuplicates runs, so it
 * must be called after the table contents change; the tooltip reads only a row's image and
 * therefore reflects the last check.
 */
package de.dorrevia.mtext.workbench.datamapping.editors.datamodel;

import de.dorrevia.mtext.workbench.datamapping.DataMappingPlugin;
import de.dorrevia.mtext.workbench.datamapping.Messages;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.HashSet;

import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

public class TableDuplicateChecker
{
   private final Table mTable;
   
   private final int mCheckedColumn;
   
   public TableDuplicateChecker(Table table)
   {
      // Checks column 0 by default.
      this(table, 0);
   }
   
   public TableDuplicateChecker(Table table,final int checkedColumn)
   {
      mTable = table;
      mCheckedColumn = checkedColumn;
      mTable.addMouseTrackListener(new MouseTrackAdapter()
      {
         // Tooltip last set, so setToolTipText runs only when the hint changes.
         String mLastHint;
         
         public void mouseHover(MouseEvent e)
         {
            TableItem item = mTable.getItem(new Point(e.x, e.y));
            if (item != null)
            {
               // Hovering a row without an image yields a null hint, which clears the tooltip;
               // hovering empty space leaves it unchanged.
               String hint = null;
               if (item.getImage() != null)
               {
                  hint = MessageFormat.format(Messages.getString("TableDuplicateChecker.DuplicateValueHint"),item.getText(checkedColumn));
               }
               if (mLastHint == null && hint != null || mLastHint != null && !mLastHint.equals(hint))
               {
                  mTable.setToolTipText(hint);
                  mLastHint = hint;
               }
            }
         }
      });
   }
   
   public void checkDuplicates()
   {
      int cnt = mTable.getItemCount();
      HashMap<String, TableItem> values = new HashMap<String, TableItem>();
      HashSet<TableItem> duplicates = new HashSet<TableItem>();
      for (int i = 0; i < cnt; i++)
      {
         TableItem it = mTable.getItem(i);
         String value = it.getText(mCheckedColumn);
         // The map keeps the latest row for each value, so equal values chain together. For "a",
         // "b", "a", "a", the third row flags rows 1 and 3, and the fourth flags rows 3 and 4.
         TableItem prev = values.get(value);
         if (prev != null)
         {
            duplicates.add(prev);
            duplicates.add(it);
         }
         values.put(value, it);
      }
      Image duplicateIcon = null;
      for (int i = 0; i < cnt; i++)
      {
         TableItem it = mTable.getItem(i);
         if (duplicates.contains(it))
         {
            if (duplicateIcon == null)
            {
               // The icon is fetched at most once per call, and only if there is a duplicate.
               duplicateIcon = DataMappingPlugin.getImage("icons/duplicate.gif");
            }
            it.setImage(duplicateIcon);
         }
         else
         {
            // Clears icons left from an earlier check on rows that are no longer duplicates.
            it.setImage((Image) null);
         }
      }
   }
}
