/*
 * Edits a tab stop list through a modal dialog that shows one table row per stop, with columns for
 * type, position and underline style. The dialog copies the incoming stops into a working list,
 * and that same list is the table viewer's input. The add button, the remove button and the cell
 * modifier all change that list and then refresh the viewer. On OK, the list is wrapped in a new
 * TabStopList, or null when it is empty, and openDialogBox stores it as the editor value. Combo
 * indices depend on the order in which the name lists are filled in the constructor.
 */
package de.dorrevia.mtext.workbench.common.property;

import de.dorrevia.mtext.editor.model.Constants;
import de.dorrevia.mtext.editor.model.TabStop;
import de.dorrevia.mtext.editor.model.UnderlineStyle;
import de.dorrevia.mtext.editor.model.UnitValue;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.Messages;
import de.dorrevia.mtext.workbench.common.syntax.TabStopList;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * Property cell editor whose value is a TabStopList or null; the list is edited only through the
 * dialog opened by openDialogBox.
 */
public class TabStopListCellEditor extends DeletableDialogCellEditor
{

    public TabStopListCellEditor(Composite parent)
    {
        super(parent);
    }

    public TabStopListCellEditor(Composite parent, int style)
    {
        super(parent, style);
    }

    /**
     * Expects the current value to be a TabStopList or null; null opens an empty table. On OK the
     * result is stored with doSetValue and also returned. On cancel it returns null and leaves the
     * value alone.
     */
    protected Object openDialogBox(Control cellEditorWindow)
    {
        Object value = getValue();

        TabStopListCellEditorDialog dialog = new TabStopListCellEditorDialog(cellEditorWindow.getShell(),
                (TabStopList) value);

        if (dialog.open() == Window.OK)
        {
            doSetValue(dialog.getResult());
            return dialog.getResult();
        }

        return null;
    }

    /**
     * The dialog works on its own list of stops until the user presses OK.
     */
    private class TabStopListCellEditorDialog extends Dialog
    {

        /**
         * Each edit replaces an entry in this list with a new TabStop instead of changing the stop
         * in place, and the viewer reads its rows straight from this list.
         */
        private List<TabStop> mInput;

        private TableViewer mViewer;

        private final String COLUMN_PROPERTY_TYPE = "TYPE"; //$NON-NLS-1$

        private final String COLUMN_PROPERTY_POSITION = "POSITION"; //$NON-NLS-1$

        private final String COLUMN_PROPERTY_UNDERLINE = "UNDERLINE"; //$NON-NLS-1$

        /**
         * Type given to stops created by the add button.
         */
        private final TabStop.Type DEFAULT_TABSTOP_TYPE = TabStop.LEFT;

        /**
         * Maps each type to the label shown in the type column.
         */
        private final Map<TabStop.Type, String> mTabStopNames = new HashMap<TabStop.Type, String>();

        /**
         * Combo items for the type editor, in insertion order, so combo index i is element i of
         * this list.
         */
        private final ArrayList<String> mTabStopNameList = new ArrayList<String>();

        private final Map<UnderlineStyle, String> mUnderlineStyleNames = new HashMap<UnderlineStyle, String>();

        private final ArrayList<String> mUnderlineStyleNameList = new ArrayList<String>();

        /**
         * Index of the selected table row, or -1 when none. Removing a row uses this index.
         */
        private int selectedRow = -1;

        /**
         * Kept as a field because the table's selection listener enables and disables it.
         */
        Button removeButton;

        /**
         * Copies the stops one by one, so adding or removing rows never changes the caller's
         * TabStopList.
         */
        protected TabStopListCellEditorDialog(Shell parentShell, TabStopList tabStopList)
        {
            super(parentShell);
            setShellStyle(SWT.CLOSE | SWT.MAX | SWT.MIN | SWT.RESIZE | SWT.APPLICATION_MODAL);

            if (tabStopList != null)
            {
                mInput = new ArrayList<TabStop>(tabStopList.getCount());

                for (int i = 0; i < tabStopList.getCount(); i++)
                {
                    TabStop ts = tabStopList.get(i);
                    mInput.add(ts);
                }
            }
            else
            {
                mInput = new ArrayList<TabStop>(0);
            }

            // These four calls set the type combo order: LEFT at index 0 through DECIMAL at index
            // 3. The cell modifier converts index to type with getId() - 1 and fromId(index + 1),
            // so this order has to match those ids.
            addName(mTabStopNames, mTabStopNameList, TabStop.LEFT, Messages.getString("TabStopType.Left"));
            addName(mTabStopNames, mTabStopNameList, TabStop.RIGHT, Messages.getString("TabStopType.Right"));
            addName(mTabStopNames, mTabStopNameList, TabStop.CENTERED, Messages.getString("TabStopType.Centered"));
            addName(mTabStopNames, mTabStopNameList, TabStop.DECIMAL, Messages.getString("TabStopType.Decimal"));

            // Filling in values() order makes each combo index equal the style's ordinal, which
            // getValue returns and modify indexes back into values().
            for (UnderlineStyle underline : UnderlineStyle.values())
            {
                addName(mUnderlineStyleNames, mUnderlineStyleNameList, underline,
                    Messages.getString("UnderlineStyle." + underline));
            }
        }

        /**
         * The raw Map lets one helper fill both the type map and the underline map. Each call adds
         * to the map and the list together, keeping label lookup and combo position in step.
         */
        @SuppressWarnings("unchecked")
        private void addName(@SuppressWarnings("rawtypes") Map map, List<String> list, Object key, String value)
        {
            map.put(key, value);
            list.add(value);
        }

        /**
         * Sets the minimum height after super.create has sized the shell: a packed size of 400 by
         * 280 becomes 400 by 350, while 400 by 500 is kept.
         */
        public void create()
        {
            super.create();
            getShell().setText(Messages.getString("TabStopListCellEditor.editor_dialog_title")); //$NON-NLS-1$

            Point size = getShell().getSize();
            if (size.y < 350)
            {
                getShell().setSize(size.x, 350);
            }
        }

        @Override
        protected Control createDialogArea(Composite parent)
        {
            Composite comp = new Composite(parent, SWT.NONE);
            comp.setLayout(new GridLayout());
            comp.setLayoutData(new GridData(GridData.FILL_BOTH));

            createTable(comp);
            createButtons(comp);

            return comp;
        }

        /**
         * Column order 0, 1, 2 must match the cell editor array, the column property array and the
         * indices in getColumnText.
         */
        private void createTable(Composite parent)
        {

            Composite comp = new Composite(parent, SWT.NONE);
            comp.setLayout(new GridLayout());
            comp.setLayoutData(new GridData(GridData.FILL_BOTH));

            mViewer = new TableViewer(comp, SWT.FULL_SELECTION);
            final Table table = mViewer.getTable();
            table.setLayoutData(new GridData(GridData.FILL_BOTH));

            TableColumn col1 = new TableColumn(table, SWT.NONE);
            col1.setWidth(150);
            col1.setText(Messages.getString("TabStopListCellEditor.tab_stop_type_table_column_label")); //$NON-NLS-1$

            TableColumn col2 = new TableColumn(table, SWT.NONE);
            col2.setWidth(70);
            col2.setText(Messages.getString("TabStopListCellEditor.tab_stop_position_table_column_label")); //$NON-NLS-1$

            TableColumn col3 = new TableColumn(table, SWT.NONE);
            col3.setWidth(120);
            col3.setText(Messages.getString("TabStopListCellEditor.UNDERLINE_COLUMN_TITLE")); //$NON-NLS-1$

            table.setHeaderVisible(true);

            table.addSelectionListener(new SelectionListener()
            {
                public void widgetDefaultSelected(SelectionEvent e)
                {
                    // empty
                }

                // getSelectionIndex gives -1 when no row is selected, which disables removal.
                public void widgetSelected(SelectionEvent e)
                {
                    selectedRow = table.getSelectionIndex();
                    if (selectedRow < 0)
                    {
                        removeButton.setEnabled(false);
                    }
                    else
                    {
                        removeButton.setEnabled(true);
                    }
                }
            });

            // Editors, modifier and column properties are all attached before setInput, so the
            // first rendering can already be edited.
            mViewer.setCellEditors(createCellEditors());
            mViewer.setCellModifier(new TabStopCellModifier());
            mViewer.setContentProvider(new TabStopListTableContentProvider());
            mViewer.setLabelProvider(new TabStopListTableLabelProvider());
            mViewer.setColumnProperties(new String[] { COLUMN_PROPERTY_TYPE, COLUMN_PROPERTY_POSITION,
                    COLUMN_PROPERTY_UNDERLINE });
            // The viewer holds the list itself, not a copy, so a change to mInput followed by
            // refresh is enough to update the table.
            mViewer.setInput(mInput);
        }

        private void createButtons(Composite parent)
        {
            Composite buttonsComp = new Composite(parent, SWT.NONE);
            buttonsComp.setLayout(new GridLayout(2, false));
            buttonsComp.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));

            createAddButton(buttonsComp);
            createRemoveButton(buttonsComp);
        }

        private void createAddButton(Composite parent)
        {
            final Button addButton = new Button(parent, SWT.PUSH);
            addButton.setText(Messages.getString("TabStopListCellEditor.add_tab_stop_button_label")); //$NON-NLS-1$
            addButton.setToolTipText(Messages.getString("TabStopListCellEditor.add_tab_stop_button_tooltip")); //$NON-NLS-1$
            addButton.addSelectionListener(new SelectionListener()
            {
                public void widgetDefaultSelected(SelectionEvent e)
                {
                    // empty
                }

                // Places the new stop one default tab width past the last stop in list order,
                // which is not necessarily the largest position. With an empty list it lands at
                // DEFAULT_TAB_WIDTH; if the last stop is at position p, the new one is at p +
                // DEFAULT_TAB_WIDTH.
                public void widgetSelected(SelectionEvent e)
                {
                    int cnt = mInput.size();
                    int left = Constants.DEFAULT_TAB_WIDTH;
                    if (cnt > 0)
                    {
                        left += mInput.get(cnt - 1).getPosition();
                    }
                    mInput.add(new TabStop(left, DEFAULT_TABSTOP_TYPE));
                    mViewer.refresh();
                }
            });
        }

        private void createRemoveButton(Composite parent)
        {
            removeButton = new Button(parent, SWT.PUSH);
            removeButton.setText(Messages.getString("TabStopListCellEditor.remove_tab_stop_button_label")); //$NON-NLS-1$
            removeButton.setToolTipText(Messages.getString("TabStopListCellEditor.remove_tab_stop_button_tooltip")); //$NON-NLS-1$

            // selectedRow is still -1 here, so the button starts disabled until a row is selected.
            removeButton.setEnabled(selectedRow >= 0);
            removeButton.addSelectionListener(new SelectionListener()
            {
                public void widgetDefaultSelected(SelectionEvent e)
                {
                    // empty
                }

                public void widgetSelected(SelectionEvent e)
                {
                    // The button is enabled only while selectedRow is at least 0, so this index
                    // names an existing row.
                    mInput.remove(selectedRow);
                    // the removed row is no longer selected
                    selectedRow = -1;
                    removeButton.setEnabled(false);
                    mViewer.refresh();
                }
            });
        }

        /**
         * An empty list yields null rather than an empty TabStopList, so removing every stop
         * clears the property value.
         */
        protected TabStopList getResult()
        {
            return mInput.isEmpty() ? null : new TabStopList(mInput);
        }

        /**
         * The array positions match the columns: type combo, position editor, underline combo. The
         * position editor's value reaches modify as a UnitValue.
         */
        private CellEditor[] createCellEditors()
        {
            // Both combos are read-only, so their values are always indices into their names.
            return new CellEditor[] {
                    new ComboBoxCellEditor(mViewer.getTable(), mTabStopNameList.toArray(new String[mTabStopNameList
                            .size()]), SWT.READ_ONLY),
                    new UnitValueCellEditor(mViewer.getTable()),
                    new ComboBoxCellEditor(mViewer.getTable(), mUnderlineStyleNameList
                            .toArray(new String[mUnderlineStyleNameList.size()]), SWT.READ_ONLY) };
        }

        private class TabStopListTableContentProvider implements IStructuredContentProvider
        {

            /**
             * Returns a snapshot array of the list for each refresh; input that is not a List
             * yields null.
             */
            @SuppressWarnings("unchecked")
            public Object[] getElements(Object inputElement)
            {
                if (inputElement instanceof List)
                {
                    List<TabStop> tsl = (List<TabStop>) inputElement;
                    TabStop[] elements = tsl.toArray(new TabStop[tsl.size()]);
                    return elements;
                }
                return null;
            }

            public void dispose()
            {
                // empty
            }

            public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
            {
                // empty
            }
        }

        private class TabStopListTableLabelProvider implements ITableLabelProvider
        {

            public Image getColumnImage(Object element, int columnIndex)
            {
                return null;
            }

            /**
             * Column 1 turns the stored position into a string, reads it in the internal unit and
             * formats it in centimetres. If parsing fails, the error is logged and control falls
             * through to return null, so the cell stays blank. Columns outside 0 to 2 also give
             * null.
             */
            public String getColumnText(Object element, int columnIndex)
            {
                if (element instanceof TabStop)
                {
                    TabStop ts = (TabStop) element;
                    switch (columnIndex)
                    {
                    case 0:
                        return mTabStopNames.get(ts.getType());
                    case 1:
                        try
                        {
                            String pos = String.valueOf(ts.getPosition());
                            UnitValue val = UnitValue.parse(pos, UnitValue.INTERNAL);
                            return val.toString(UnitValue.CM);
                        }
                        catch (ParseException e)
                        {
                            CommonPlugin.logError(this.getClass(), "Error parsing tab stop position", e); //$NON-NLS-1$
                        }
                        break;
                    case 2:
                        return mUnderlineStyleNames.get(ts.getUnderline());
                    }
                }
                return null;
            }

            public void addListener(ILabelProviderListener listener)
            {
                // empty
            }

            public void dispose()
            {
                // empty
            }

            /**
             * Returns false because labels are only redrawn through the full refresh that modify
             * performs.
             */
            public boolean isLabelProperty(Object element, String property)
            {
                return false;
            }

            public void removeListener(ILabelProviderListener listener)
            {
                // empty
            }
        }

        private class TabStopCellModifier implements ICellModifier
        {

            /**
             * Every column of every row can be edited.
             */
            public boolean canModify(Object element, String property)
            {
                return true;
            }

            /**
             * Returns whatever each column's editor expects: a combo index for type, the
             * centimetre string for position, and the ordinal for underline. A type whose id is 1
             * gives index 0, the first combo entry, LEFT.
             */
            public Object getValue(Object element, String property)
            {
                if (element instanceof TabStop)
                {
                    if (property.equals(COLUMN_PROPERTY_TYPE))
                    {
                        TabStop.Type type = ((TabStop) element).getType();
                        return type.getId() - 1;
                    }
                    else if (property.equals(COLUMN_PROPERTY_POSITION))
                    {
                        try
                        {
                            String pos = String.valueOf(((TabStop) element).getPosition());
                            UnitValue val = UnitValue.parse(pos, UnitValue.INTERNAL);
                            return val.toString(UnitValue.CM);
                        }
                        catch (ParseException e)
                        {
                            CommonPlugin.logError(this.getClass(), "Error parsing tab stop position", e); //$NON-NLS-1$
                        }
                    }
                    else if (COLUMN_PROPERTY_UNDERLINE.equals(property))
                    {
                        return ((TabStop) element).getUnderline().ordinal();
                    }
                }
                return null;
            }

            /**
             * The viewer passes the TableItem rather than the TabStop, so the stop is read from
             * its data. Each branch copies the two unchanged fields into a new TabStop.
             */
            public void modify(Object element, String property, Object value)
            {
                if (element instanceof TableItem)
                {
                    TableItem ti = (TableItem) element;
                    TabStop oldStop = (TabStop) ti.getData();
                    TabStop newStop = null;

                    if (property.equals(COLUMN_PROPERTY_TYPE))
                    {
                        // Undoes the getId() - 1 mapping: combo index 2 becomes id 3, the third
                        // type added in the constructor.
                        int newVal = (Integer) value + 1;
                        int position = oldStop.getPosition();
                        newStop = new TabStop(position, TabStop.Type.fromId(newVal), oldStop.getUnderline());
                    }
                    else if (property.equals(COLUMN_PROPERTY_POSITION))
                    {
                        // The position editor supplies a UnitValue, which goes straight into the
                        // TabStop constructor that takes one.
                        UnitValue val = (UnitValue) value;
                        UnitValue newVal = val;
                        newStop = new TabStop(newVal, oldStop.getType(), oldStop.getUnderline());
                    }
                    else if (COLUMN_PROPERTY_UNDERLINE.equals(property))
                    {
                        // The read-only combo yields an index into values().
                        UnderlineStyle newVal = UnderlineStyle.values()[(Integer) value];
                        newStop = new TabStop(oldStop.getPosition(), oldStop.getType(), newVal);
                    }

                    // The new stop is stored at the index of the edited item.
                    mInput.set(mViewer.getTable().indexOf(ti), newStop);

                    // Redraws every row, since isLabelProperty never requests partial label
                    // updates.
                    mViewer.refresh();
                }
            }
        }
    }
}
