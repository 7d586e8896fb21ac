/*
 * Marks table rows whose text in one column repeats. checkDuplicates scans all rows, puts the
 * duplicate icon on every row that shares its value with another row, clears the image on every
 * other row, and records whether any duplicate exists. A hover listener added in the constructor
 * shows a tooltip naming the value of any row that carries an image. Nothing here reacts to edits,
 * so checkDuplicates has to be called again after row texts change.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.data;

import de.dorrevia.mtext.tonic.workbench.contentdesigner.ContentDesignerPlugin;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;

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

    /**
     * Index of the column whose text is compared; the one-argument constructor uses 0.
     */
    private final int mCheckedColumn;

    private boolean mHasTableDuplicates;

    public TableDuplicateChecker(Table table)
    {
        this(table, 0);
        mHasTableDuplicates = false;
    }

    public TableDuplicateChecker(final Table table, int checkedColumn)
    {
        mTable = table;
        mCheckedColumn = checkedColumn;

        // add tooltip to duplicate values
        table.addMouseTrackListener(new MouseTrackAdapter()
        {
            // Last tooltip set, so the tooltip is changed only when the hovered row needs a
            // different one. Hovering over a row without an image yields a null hint, which clears
            // a previous tooltip; hovering outside any row changes nothing.
            String mLastHint;

            @Override
            public void mouseHover(MouseEvent e)
            {
                TableItem item = mTable.getItem(new Point(e.x, e.y));
                if (item != null)
                {
                    String hint = null;
                    // The presence of an image is treated as the duplicate marker.
                    if (item.getImage() != null)
                    {
                        hint = MessageFormat.format(
                            Messages.getString("TableDuplicateChecker.DuplicateValueHint"),
                            item.getText(mCheckedColumn));
                    }
                    if ((mLastHint == null && hint != null)
                        || (mLastHint != null && !mLastHint.equals(hint)))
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
            // The map holds the last row seen for each value. With three equal rows, the second
            // row adds the first and second to the set and the third adds the second and third, so
            // all three end up marked.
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
                // The icon is fetched at most once per call, and only when at least one duplicate
                // exists.
                if (duplicateIcon == null)
                    duplicateIcon = ContentDesignerPlugin.getImage("icons/duplicate.gif");
                it.setImage(duplicateIcon);
            }
            else
            {
                it.setImage((Image) null);
            }
        }
        mHasTableDuplicates = !duplicates.isEmpty();
    }

    public boolean hasTableDuplicates()
    {
        return mHasTableDuplicates;
    }
}
