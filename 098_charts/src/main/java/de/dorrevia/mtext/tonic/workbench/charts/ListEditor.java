/*
 * Edits the values of a static chart data row in a one-column SWT table, with a string or number
 * converter chosen from the row's type. Every edit (cell edit, add, remove, move) reads the
 * current row back from the table's data and builds a new value list. It wraps that list in a new
 * row of the same kind through the converter and passes the original and modified rows to the
 * provider. It then updates the table items in place to match. Buttons and popup menu entries are
 * enabled from the current selection by updateActionStates, which needs both the buttons and the
 * menu items to exist.
 */
package de.dorrevia.mtext.tonic.workbench.charts;

import de.dorrevia.mtext.tonic.charts.AbstractDataRow;
import de.dorrevia.mtext.tonic.charts.AbstractStaticDataRow;
import de.dorrevia.mtext.tonic.charts.DataSeries;
import de.dorrevia.mtext.tonic.charts.NumberDataRow;
import de.dorrevia.mtext.tonic.charts.StringDataRow;
import de.dorrevia.mtext.tonic.data.Localizable;
import de.dorrevia.mtext.tonic.data.format.AbstractValueFormat;
import de.dorrevia.mtext.tonic.data.format.NumberValueFormat;
import de.dorrevia.mtext.tonic.data.format.TextValueFormat;

import java.awt.event.KeyEvent;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * ListEditor contains a list of values which can be added to a {@link AbstractStaticDataRow}.
 */
public class ListEditor
    extends Composite
{
    /**
     * Converters are used to convert between typed values and {@link String}s.
     */
    interface ValueConverter<T>
    {
        /**
         * fromEditor turns cell text into the stored value and toEditor turns a stored value back
         * into cell text; updateRowValue runs both in a row, so cell text is normalized on commit.
         */
        public T fromEditor(String value);
        public String toEditor(T value);

        /**
         * Builds a new row of the converter's own kind from the original name and format; each
         * implementation casts the format, so it must be the matching subclass.
         */
        public AbstractStaticDataRow createModified(Localizable name, List<T> data, AbstractValueFormat<T> format);
    }

    /**
     * Represents the text values in a {@link StringDataRow}.
     */
    private static class StringValueConverter
        implements ValueConverter<String>
    {
        @Override
        public String fromEditor(String value)
        {
            return value;
        }

        @Override
        public String toEditor(String value)
        {
            return value;
        }

        @Override
        public AbstractStaticDataRow createModified(Localizable name, List<String> data, AbstractValueFormat<String> format)
        {
            // The format is cast to TextValueFormat, so a ClassCastException would follow if a
            // string row carried another format type; the last constructor argument is passed as
            // null.
            return new StringDataRow(name, data, (TextValueFormat)format, null);
        }
    }

    /**
     * Represents the numerical values in a {@link NumberDataRow}.
     */
    private static class NumberValueConverter
        implements ValueConverter<Number>
    {
        /**
         * Shared by parsing and formatting so that both use the same locale symbols.
         */
        private final DecimalFormat mFormat;

        public NumberValueConverter()
        {
            mFormat = new DecimalFormat();
            // Without this the default pattern keeps only three fraction digits, so 1.23456 would
            // be shown and stored back as 1.235.
            mFormat.setMaximumFractionDigits(Integer.MAX_VALUE);
        }

        @Override
        public Number fromEditor(String value)
        {
            // Empty text yields Long 0, which is also the initial value addRowValue gives a new
            // numeric row.
            if(value.length() == 0)
            {
                return 0L;
            }

            try
            {
                // DecimalFormat.parse returns a Long when the number fits and a Double otherwise,
                // and it reads only a leading number, so "12abc" gives 12 while "abc" throws
                // ParseException.
                return mFormat.parse(value);
            }
            catch(ParseException e)
            {
                // Unparseable input falls back to zero.
            }

            return 0L;
        }

        @Override
        public String toEditor(Number value)
        {
            // Uses the default locale and keeps all fraction digits, so 1.23456 shows as
            // "1.23456", and saving that cell stores the same value.
            return mFormat.format(value);
        }

        @Override
        public AbstractStaticDataRow createModified(Localizable name, List<Number> data, AbstractValueFormat<Number> format)
        {
            // The format is cast to NumberValueFormat, so the original row must carry that format
            // type.
            return new NumberDataRow(name, data, (NumberValueFormat)format, null);
        }
    }

    /**
     * Interface implemented by an edited data provider.
     */
    public interface ListEditorDataProvider
    {
        /**
         * Receives the row before and after an edit; every caller here ignores the returned
         * series.
         */
        public DataSeries updateDataRow(AbstractDataRow original, AbstractDataRow modified);
    }

    /**
     * Fixed once in the constructor; it decides how every cell is parsed, displayed and rebuilt
     * into a row.
     */
    private final ValueConverter mValueConverter;
    private Table mTable;
    private TableEditor mTableEditor;
    private ListEditorDataProvider mProvider;
    private Button mButtonRemove;
    private Button mButtonMoveUp;
    private Button mButtonMoveDown;
    /**
     * The menu items are null until createPopupMenu runs, so updateActionStates must not be called
     * before it.
     */
    private MenuItem mMenuRemove;
    private MenuItem mMenuMoveUp;
    private MenuItem mMenuMoveDown;
    private MenuItem mMenuRename;

    /**
     * The parent layout is expected to be a GridLayout, since this composite sets GridData
     * spanning two columns.
     */
    public ListEditor(ListEditorDataProvider provider, FormToolkit toolkit, Composite parent, AbstractStaticDataRow data)
    {
        super(parent, SWT.NONE);
        toolkit.adapt(this);

        GridLayout gl = new GridLayout(2, false);
        setLayout(gl);
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 2;
        setLayoutData(gd);

        // Only string and number rows are accepted; any other row type throws
        // IllegalArgumentException.
        if(data instanceof StringDataRow)
        {
            mValueConverter = new StringValueConverter();
        }
        else
        if(data instanceof NumberDataRow)
        {
            mValueConverter = new NumberValueConverter();
        }
        else
        {
            throw new IllegalArgumentException("Unexpected data row type " + data.getClass().getName());
        }

        mProvider = provider;
        // The converter must be assigned before this call because createValueListTable uses it to
        // render each initial value.
        mTable = createValueListTable(provider, toolkit, this, data.getData());
        // The row ends up on both this composite and the table; every edit handler reads it back
        // from the table.
        setData(data);
    }

    /**
     * Overridden for passing the value to the table.
     */
    @Override
    public void setData(Object data)
    {
        super.setData(data);
        // Keeps the table's data in step, so a row set later by a caller becomes the base of the
        // next edit.
        mTable.setData(data);
    }

    /**
     * Override the dispose method for disposing internal components.
     */
    @Override
    public void dispose()
    {
        // Disposes the grandchildren of child composites, such as the buttons, then the children
        // themselves, before the composite's own disposal.
        for(Control w : getChildren())
        {
            if(w instanceof Composite)
            {
                for(Control c : ((Composite)w).getChildren())
                {
                    c.dispose();
                }
            }
            w.dispose();
        }
        super.dispose();
    }

    private Table createValueListTable(ListEditorDataProvider provider, FormToolkit toolkit, Composite parent, Object[] values)
    {
        // SINGLE selection lets getSelectionIndex identify the one row that all actions work on.
        Table table = toolkit.createTable(parent, SWT.SINGLE | SWT.FULL_SELECTION | SWT.HIDE_SELECTION);
        GridData ld = new GridData(GridData.FILL_HORIZONTAL);
        // heightHint is derived just below from the table's computed size for a height hint of 20,
        // while minimumHeight keeps the table at least 60 pixels high.
        ld.minimumHeight = 60;
        table.setLayoutData(ld);

        // Use the computed table height as height hint.
        Point computeSize = table.computeSize(SWT.DEFAULT, 20);
        ld.heightHint = computeSize.y;

        // There is a single column; its width follows the table's client area through the resize
        // listener registered further down.
        final TableColumn column = new TableColumn(table, SWT.NONE);
        for(int i = 0; i < values.length; i++)
        {
            TableItem item = new TableItem(table, SWT.NONE);
            item.setText(new String[] { mValueConverter.toEditor(values[i]) });
        }

        // A single TableEditor is shared by all cell edits, so createCellEditor can find and
        // dispose any editor still open.
        mTableEditor = new TableEditor (table);
        mTableEditor.horizontalAlignment = SWT.LEFT;
        mTableEditor.grabHorizontal = true;
        mTableEditor.minimumWidth = 50;

        // Open a cell editor for the item under a double click.
        table.addListener (SWT.MouseDoubleClick, event ->
        {
            Rectangle clientArea = table.getClientArea ();
            Point pt = new Point (event.x, event.y);
            // Scans rows from the first visible one downwards and opens the editor on the first
            // row whose column-0 bounds contain the click point.
            int index = table.getTopIndex ();
            while (index < table.getItemCount ())
            {
                boolean visible = false;
                final TableItem item = table.getItem (index);
                Rectangle rect = item.getBounds (0);
                if (rect.contains (pt))
                {
                    createCellEditor (provider, table, mTableEditor, item);
                    return;
                }
                if (!visible && rect.intersects (clientArea))
                {
                  visible = true;
                }
                // Stops scanning at the first row that does not intersect the client area, so rows
                // below the visible area are never tested.
                if (!visible) return;
                index++;
            }
        });

        table.addListener (SWT.KeyDown, event ->
        {
            // F2 edits the selected row, Insert adds a row after the selection, and Delete removes
            // the selected row; F2 and Delete do nothing without a selection.
            if(event.keyCode == SWT.F2 && table.getSelectionIndex() > -1)
            {
                TableItem item = table.getItem(table.getSelectionIndex());
                createCellEditor(provider, table, mTableEditor, item);
            }
            else
            if(event.keyCode == SWT.INSERT)
            {
                addRowValue(provider, table, mTableEditor);
            }
            else
            if(event.keyCode == SWT.DEL && table.getSelectionIndex() > -1)
            {
                removeRowValue(provider, table);
            }
        });

        // Create the button row on the right side of the table.
        Composite rButtonComp = toolkit.createComposite(parent);
        GridLayout buttonLayout = new GridLayout();
        buttonLayout.marginHeight = 0;

        rButtonComp.setLayout(buttonLayout);
        GridData buttonData = new GridData(GridData.FILL_VERTICAL);
        rButtonComp.setLayoutData(buttonData);

        // Move up and move down sit in a vertical button column to the right of the table.
        mButtonMoveUp = toolkit.createButton(rButtonComp, Messages.getString("ListEditor.MOVE_UP_LABEL"), SWT.PUSH);
        mButtonMoveUp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        mButtonMoveUp.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                changeRowItemPosition(provider, table, true);
            }
        });

        mButtonMoveDown = toolkit.createButton(rButtonComp, Messages.getString("ListEditor.MOVE_DOWN_LABEL"), SWT.PUSH);
        mButtonMoveDown.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        mButtonMoveDown.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                changeRowItemPosition(provider, table, false);
            }
        });

        // Create the button row at the bottom of the list.
        Composite lButtonComp = toolkit.createComposite(parent);
        GridLayout listButtonLayout = new GridLayout(2, false);
        listButtonLayout.marginWidth = 0;
        lButtonComp.setLayout(listButtonLayout);
        GridData listButtonData = new GridData(GridData.FILL_HORIZONTAL);
        lButtonComp.setLayoutData(listButtonData);

        // The add button is not kept in a field because adding is always allowed and
        // updateActionStates never changes it.
        Button buttonAdd = toolkit.createButton(lButtonComp, Messages.getString("ListEditor.ADD_LABEL"), SWT.PUSH);
        buttonAdd.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                addRowValue(provider, table, mTableEditor);
            }
        });

        mButtonRemove = toolkit.createButton(lButtonComp, Messages.getString("ListEditor.REMOVE_LABEL"), SWT.PUSH);
        mButtonRemove.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                removeRowValue(provider, table);
            }
        });

        // The menu items must exist before updateActionStates runs below, because it enables them.
        createPopupMenu(provider, table, mTableEditor);

        // Keeps the only column as wide as the table's client area, so the text fills the row.
        table.addControlListener(ControlListener.controlResizedAdapter(e -> column.setWidth(table.getClientArea().width)));

        table.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                updateActionStates(table);
            }
        });
        // With no selection yet, only the add action stays enabled.
        updateActionStates(table);
        return table;
    }

    private void updateActionStates(Table table)
    {
        // For example, with 3 items and index 0 selected, remove and move down are enabled and
        // move up is not; with index 2 selected, move down is disabled; with -1 all three are
        // disabled.
        int selectionIndex = table.getSelectionIndex();
        mButtonRemove.setEnabled(selectionIndex > -1);
        mButtonMoveUp.setEnabled(selectionIndex > 0);
        mButtonMoveDown.setEnabled(selectionIndex > -1 && selectionIndex < table.getItemCount()-1);

        mMenuRemove.setEnabled(mButtonRemove.getEnabled());
        mMenuMoveUp.setEnabled(mButtonMoveUp.getEnabled());
        mMenuMoveDown.setEnabled(mButtonMoveDown.getEnabled());
        // Rename shares the remove state because both only need a selected row.
        mMenuRename.setEnabled(mButtonRemove.getEnabled());
    }

    private void createPopupMenu(ListEditorDataProvider provider, Table table, TableEditor editor)
    {
        Menu menu = new Menu(table);
        table.setMenu(menu);

        MenuItem menuAdd = new MenuItem(menu, SWT.NONE);
        // The tab-separated suffix shows the key name as accelerator text; the keys themselves are
        // handled by the table's KeyDown listener.
        menuAdd.setText(Messages.getString("ListEditor.ADD_LABEL") + "\t" + KeyEvent.getKeyText(KeyEvent.VK_INSERT));
        menuAdd.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                addRowValue(provider, table, editor);
            }
        });
        mMenuRemove = new MenuItem(menu, SWT.NONE);
        mMenuRemove.setText(Messages.getString("ListEditor.REMOVE_LABEL") + "\t" + KeyEvent.getKeyText(KeyEvent.VK_DELETE));
        mMenuRemove.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                removeRowValue(provider, table);
            }
        });
        mMenuMoveUp = new MenuItem(menu, SWT.NONE);
        mMenuMoveUp.setText(Messages.getString("ListEditor.MOVE_UP_LABEL"));
        mMenuMoveUp.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                changeRowItemPosition(provider, table, true);
            }
        });
        mMenuMoveDown = new MenuItem(menu, SWT.NONE);
        mMenuMoveDown.setText(Messages.getString("ListEditor.MOVE_DOWN_LABEL"));
        mMenuMoveDown.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                changeRowItemPosition(provider, table, false);
            }
        });
        mMenuRename = new MenuItem(menu, SWT.NONE);
        mMenuRename.setText(Messages.getString("ListEditor.RENAME_LABEL") + "\t" + KeyEvent.getKeyText(KeyEvent.VK_F2));
        mMenuRename.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                // Runs only while the item is enabled, which updateActionStates ties to a
                // selection existing, so the index is valid here.
                createCellEditor(provider, table, editor, table.getItem(table.getSelectionIndex()));
            }
        });
    }

    private Text createCellEditor(ListEditorDataProvider provider, Table table, TableEditor editor, TableItem item)
    {
        // Closes any previous cell editor first so that only one Text control is open at a time.
        if(editor.getEditor() != null)
        {
            editor.getEditor().dispose();
        }

        Text newEditor = new Text(table, SWT.NONE);
        newEditor.setText(item.getText(0));
        Listener textListener = evt ->
        {
            switch(evt.type)
            {
                // Losing focus commits the typed text.
                case SWT.FocusOut:
                    updateRowValue(provider, table, item, newEditor.getText());
                    newEditor.dispose();
                    break;
                case SWT.Traverse:
                    switch(evt.detail)
                    {
                        // Return commits and then falls through to the dispose step; Escape only
                        // disposes, so the typed text is discarded.
                        case SWT.TRAVERSE_RETURN:
                            updateRowValue(provider, table, item, newEditor.getText());
                            // FALL THROUGH

                        case SWT.TRAVERSE_ESCAPE:
                            newEditor.dispose();
                            // Cancels the traversal so the key press does not also move focus or
                            // trigger a default button.
                            evt.doit = false;
                    }
                    break;
            }
        };

        // The text starts fully selected, so typing replaces the old value.
        newEditor.selectAll();
        newEditor.setFocus();
        newEditor.addListener(SWT.FocusOut, textListener);
        newEditor.addListener(SWT.Traverse, textListener);
        // Places the Text over column 0 of the item; the editor then tracks that cell's bounds.
        editor.setEditor(newEditor, item, 0);
        return newEditor;
    }

    /**
     * Needs a selected row with a neighbour in the chosen direction; the buttons and menu items
     * are enabled only then.
     */
    private void changeRowItemPosition(ListEditorDataProvider provider, Table table, boolean moveUp)
    {
        AbstractStaticDataRow original = (AbstractStaticDataRow)table.getData();
        int index = table.getSelectionIndex();

        Object[] rows = original.getData();
        List newData = new ArrayList(rows.length);
        Object moved = null;
        for(int i = 0; i < rows.length; i++)
        {
            Object object = rows[i];
            if(i != index)
            {
                newData.add(object);
            }
            else
            {
                moved = object;
            }
        }

        // Example: values [a, b, c] with index 1 moving up give [a, c] after removal, then b is
        // inserted at 0, giving [b, a, c].
        int newIndex = moveUp ? index-1 : index+1;
        newData.add(newIndex, moved);

        AbstractStaticDataRow modified = mValueConverter.createModified(original.getName(), newData, original.getFormat());
        provider.updateDataRow(original, modified);

        // The table row is removed and recreated at the new position with the same text, so the
        // table stays in step with the provider's row.
        TableItem item = table.getItem(index);
        String value = item.getText();
        table.remove(index);

        TableItem movedItem = new TableItem(table, SWT.NONE, newIndex);
        movedItem.setText(new String[] { value } );
        // Moving the selection with the row lets repeated moves carry the same value further.
        table.setSelection(newIndex);
        updateActionStates(table);
    }

    /**
     * Rebuilds the row with the edited value at the item's position and writes the converted value
     * back into the cell.
     */
    private void updateRowValue(ListEditorDataProvider provider, Table table, TableItem item, String value)
    {
        AbstractStaticDataRow original = (AbstractStaticDataRow)table.getData();
        int index = table.indexOf(item);

        Object newValue = mValueConverter.fromEditor(value);

        // Shows the value as it will be stored; for a number row "abc" becomes 0 and the cell
        // shows "0".
        item.setText(0, mValueConverter.toEditor(newValue));

        List data = new ArrayList();
        Object[] originalData = original.getData();
        for(int i = 0; i < originalData.length; i++)
        {
            if(i == index)
            {
                data.add(newValue);
            }
            else
            {
                data.add(originalData[i]);
            }
        }

        AbstractStaticDataRow modified = mValueConverter.createModified(original.getName(), data, original.getFormat());
        provider.updateDataRow(original, modified);
   }

    private void addRowValue(ListEditorDataProvider provider, Table table, TableEditor editor)
    {
        AbstractStaticDataRow original = (AbstractStaticDataRow)table.getData();
        // Inserts just after the selection; with no selection the index is -1 + 1 = 0, so the new
        // row goes to the top.
        int index = table.getSelectionIndex() + 1;

        TableItem item = new TableItem(table, SWT.NONE, index);
        // The empty string converts to "" for text rows and to 0 for number rows.
        Object newValue = mValueConverter.fromEditor("");
        item.setText(new String[] { mValueConverter.toEditor(newValue) } );

        List data = new ArrayList();
        for(Object value : original.getData())
        {
            data.add(value);
        }

        data.add(index, newValue);

        AbstractStaticDataRow modified = mValueConverter.createModified(original.getName(), data, original.getFormat());
        provider.updateDataRow(original, modified);

        // Opens an editor on the new row at once, so the user can type its value.
        createCellEditor(provider, table, editor, item);
        table.setSelection(index);
        updateActionStates(table);
    }

    private void removeRowValue(ListEditorDataProvider provider, Table table)
    {
        AbstractStaticDataRow original = (AbstractStaticDataRow)table.getData();
        int index = table.getSelectionIndex();
        // Returns without any change when nothing is selected.
        if(index <= -1 || index >= table.getItemCount())
        {
            return;
        }

        List data = new ArrayList();
        Object[] originalData = original.getData();
        for(int i = 0; i < originalData.length; i++)
        {
            if(i != index)
            {
                data.add(originalData[i]);
            }
        }

        AbstractStaticDataRow modified = mValueConverter.createModified(original.getName(), data, original.getFormat());
        provider.updateDataRow(original, modified);

        // Keeps a nearby row selected: removing index 2 of 3 selects the new last row, index 1,
        // and removing index 0 selects the row that moved into index 0.
        table.remove(index);
        int remaining = table.getItemCount();
        if(index < remaining)
        {
            table.setSelection(index);
        }
        else
        if(remaining > 0)
        {
            table.setSelection(index - 1);
        }
        updateActionStates(table);
    }

    /**
     * Called after creation for automatically activating the first editor fields.
     */
    public void initEditing()
    {
        int itemCount = mTable.getItemCount();
        if(itemCount > 0)
        {
            mTable.setSelection(itemCount - 1);
        }
        else
        {
            addRowValue(mProvider, mTable, mTableEditor);
        }
        updateActionStates(mTable);
    }
}
