/*
 * Lets the user edit a page-numbers property made of a comma-separated list of fixed page numbers
 * and a table of start/interval pairs. load copies and sorts the incoming value and builds the
 * text, so it must run before the dialog is opened, because createDialogArea binds the table to
 * that copy. The text field and the table buttons then change the copy, and each keystroke
 * revalidates the text and updates the dialog status. After OK, saveValue parses the text back
 * into the fixed numbers and returns the edited copy.
 */
package de.dorrevia.mtext.workbench.markingdesigner.dialogs;

import de.dorrevia.moms.configuration.util.pageposition.StartAndInterval;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.workbench.markingdesigner.Messages;
import de.dorrevia.mtext.workbench.markingdesigner.model.property.PageNumbersPropertyValue;

import java.util.Collections;
import java.util.Comparator;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.viewers.BaseLabelProvider;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.SelectionStatusDialog;

public class PageNumbersDialog extends SelectionStatusDialog
{
    /**
     * The comma separated page numbers as text string.
     */
    private Text mFixPageNumbersText;

    /**
     * The comma separated page numbers.
     */
    private String mFixPageNumbers = "";

    /**
     * The internal value this dialog is working on.
     */
    private PageNumbersPropertyValue mValue;

    /**
     * The table viewer containing all intervals.
     */
    private TableViewer mIntervalTable;

    /**
     * The insert button.
     */
    private Button mInsertButton;

    /**
     * The edit button.
     */
    private Button mEditButton;

    /**
     * The delete button.
     */
    private Button mDeleteButton;

    /**
     * The currently selected objects.
     */
    private Object[] mSelection;

    /**
     * This class provides the table labels.
     */
    private class TableLabelProvider extends BaseLabelProvider
            implements ITableLabelProvider
    {
        public Image getColumnImage(Object element, int columnIndex)
        {
            return null;
        }

        public String getColumnText(Object element, int columnIndex)
        {
            // Column 0 shows the start page and column 1 the interval, matching the two columns
            // that createTableColumns adds in that order.
            switch (columnIndex)
            {
            case 0:
                return ((Integer)((StartAndInterval)element).
                        getStart()).toString();
            case 1:
                return ((Integer)((StartAndInterval)element).
                        getInterval()).toString();
            default:
                return null;
            }
        }

    };

    /**
     * Create a new dialog with the given parent.
     *
     * @param parent the parent for the dialog.
     */
    public PageNumbersDialog(Shell parent)
    {
        super(parent);
        setTitle(Messages.getString("PageNumbersDialog.Title"));
    }

    /**
     * Left empty: callers get the edited value from saveValue, not from the dialog's result array.
     */
    @Override
    protected void computeResult()
    {
    }

    /**
     * Load the object containing the source value.
     *
     *
     * @param value the object containing the property to load.
     */
    public void load(PageNumbersPropertyValue value)
    {
        if (value != null)
        {
            // The dialog edits the object returned by clone(), and that same object is what
            // saveValue hands back.
            mValue = value.clone();
            // Fixed numbers are sorted ascending before the text is built, so for example 9, 1, 4
            // are shown as "1, 4, 9".
            Collections.sort(mValue.getFixNumbers());
            for (Integer i : mValue.getFixNumbers())
            {
                // Adds a separator only before the second and later numbers, so the text has no
                // leading comma.
                if (mFixPageNumbers.length() > 0) mFixPageNumbers += ", ";
                mFixPageNumbers += "" + i;
            }
        }
        // Intervals are ordered by start page and then by interval, for example (5,3), (7,1),
        // (5,2) becomes (5,2), (5,3), (7,1).
        Collections.sort(mValue.getIntervals(), new Comparator<StartAndInterval>()
        {
            public int compare(StartAndInterval o1, StartAndInterval o2)
            {
                // Comparing boxed values with compareTo avoids the overflow that subtracting large
                // ints could cause.
                int ret = Integer.valueOf(o1.getStart()).compareTo(
                        Integer.valueOf(o2.getStart()));
                if (ret == 0)
                {
                    ret = Integer.valueOf(o1.getInterval()).compareTo(
                            Integer.valueOf(o2.getInterval()));
                }
                return ret;
            }
        });
    }

    /**
     * Save the modified input value.
     *
     * @return the new value, the listener should set into the property.
     */
    public Object saveValue()
    {
        // The fixed numbers are rebuilt entirely from the current text, so numbers removed from
        // the text disappear from the value.
        mValue.getFixNumbers().clear();
        // Each comma-separated token is trimmed and parsed, and a token that does not parse is
        // silently skipped. For example, "3, x, 7" and "3,,7" both yield [3, 7]. Range checks are
        // not repeated here; they happen through validatePageNumbers and the status.
        for (String s : mFixPageNumbers.split(","))
        {
            Integer number;
            try
            {
                number = Integer.valueOf(s.trim());
            }
            catch (NumberFormatException e)
            {
                number = null;
            }
            if (number != null)
            {
                mValue.getFixNumbers().add(number);
            }
        }
        return mValue;
    }

    @Override
    protected Control createDialogArea(Composite parent)
    {
        Composite c = (Composite) super.createDialogArea(parent);

        GridData data = (GridData) c.getLayoutData();
        // The size hints give the dialog area a starting size of 350 by 300; the cast assumes the
        // superclass composite uses GridData.
        data.widthHint = 350;
        data.heightHint = 300;

        Label l = new Label(c, SWT.NONE);
        l.setText(Messages.getString("PageNumbersDialog.CommaSeparatedNumbers"));

        mFixPageNumbersText = new Text(c, SWT.BORDER);
        mFixPageNumbersText.setText(mFixPageNumbers);
        mFixPageNumbersText.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING,
                true, false));
        mFixPageNumbersText.addModifyListener(new ModifyListener()
        {
            public void modifyText(ModifyEvent e)
            {
                mFixPageNumbers = mFixPageNumbersText.getText();
                // Revalidates on every keystroke, so the status and OK button follow the text as
                // it is typed.
                updateOKStatus();
            }
        });

        l = new Label(c, SWT.NONE);
        l.setText(Messages.getString("PageNumbersDialog.PageIntervals"));

        // MULTI allows several rows to be selected, which deleteSelected uses to remove many
        // intervals at once; edit stays limited to one row.
        mIntervalTable = new TableViewer(c, SWT.BORDER | SWT.MULTI);

        Table table = mIntervalTable.getTable();
        table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        createTableColumns(table);

        mIntervalTable.setContentProvider(new IStructuredContentProvider()
        {
            public void inputChanged(Viewer viewer, Object oldInput,
                    Object newInput)
            {
            }

            public void dispose()
            {
            }

            public Object[] getElements(Object inputElement)
            {
                // Returns the live interval objects, so changes made to them in place by
                // editSelected show after a refresh.
                return ((PageNumbersPropertyValue) inputElement).getIntervals()
                        .toArray();
            }
        });

        mIntervalTable.setLabelProvider(new TableLabelProvider());
        mIntervalTable.addSelectionChangedListener(new ISelectionChangedListener()
                {
                    public void selectionChanged(SelectionChangedEvent event)
                    {
                        treeSelectionChanged();
                    }
                });
        mIntervalTable.addDoubleClickListener(new IDoubleClickListener()
        {
            public void doubleClick(DoubleClickEvent event)
            {
                ISelection sel = event.getSelection();
                if (sel instanceof IStructuredSelection)
                {
                    // editSelected reads mSelection, which the selection listener has already
                    // updated for the clicked row.
                    editSelected();
                }
            }
        });
        // Requires load to have set mValue before the dialog area is created.
        mIntervalTable.setInput(mValue);

        createButtonsComposite(c);
        
        return c;
    }
    
    private void treeSelectionChanged()
    {
        IStructuredSelection sel = (IStructuredSelection) mIntervalTable.getSelection();
        mSelection = sel.toArray();
        // Edit needs exactly one row, while delete works for one or more rows.
        mEditButton.setEnabled(mSelection.length == 1);
        mDeleteButton.setEnabled(mSelection.length > 0);        
    }
    

    /**
     * Create the buttons.
     */
    private void createButtonsComposite(Composite parent)
    {
        Composite c = new Composite(parent, SWT.NONE);
        c.setLayoutData(new GridData(SWT.FILL, GridData.END, true, false));
        c.setLayout(new GridLayout(3, false));

        mInsertButton = new Button(c, SWT.PUSH);
        mInsertButton.setText(Messages.getString("PageNumbersDialog.button_insert"));
        // Insert is always enabled, since adding an interval does not depend on the selection.
        mInsertButton.setEnabled(true);
        mInsertButton.addSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent e)
            {
                insert();
            }
        });

        mEditButton = new Button(c, SWT.PUSH);
        mEditButton.setText(Messages.getString("PageNumbersDialog.button_edit"));
        mEditButton.setEnabled(false);
        mEditButton.addSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent e)
            {
                editSelected();
            }
        });

        mDeleteButton = new Button(c, SWT.PUSH);
        mDeleteButton.setText(Messages.getString("PageNumbersDialog.button_delete"));
        mDeleteButton.setEnabled(false);
        mDeleteButton.addSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent e)
            {
                deleteSelected();
            }
        });
    }

    /**
     * Delete the selected items.
     */
    protected void deleteSelected()
    {
        // Each selected interval is removed from the value's list by object equality, and the
        // refresh then redraws the table from that list.
        for (Object o : mSelection)
        {
            if (o instanceof StartAndInterval)
            {
                mValue.getIntervals().remove(o);
            }
        }
        mIntervalTable.refresh();
    }

    /**
     * Edit the selected item.
     */
    protected void editSelected()
    {
        // The guard lets a double-click with zero or several rows selected do nothing.
        if (mSelection != null && mSelection.length == 1 &&
            mSelection[0] instanceof StartAndInterval)
        {
            StartAndInterval interval = (StartAndInterval) mSelection[0];
            IntervalDialog dlg = new IntervalDialog(getShell());
            dlg.loadContent(interval.getStart(), interval.getInterval());
            if (dlg.open() == Window.OK)
            {
                // Updates the existing StartAndInterval in place, so the row keeps its position
                // until the next load re-sorts the list.
                interval.setStart(dlg.getFirstPage());
                interval.setInterval(dlg.getNextPageInterval());
                mIntervalTable.refresh();
            }
        }
    }

    /**
     * Add a new interval item.
     */
    protected void insert()
    {
        IntervalDialog dlg = new IntervalDialog(getShell());
        if (dlg.open() == Window.OK)
        {
            // New intervals are added at the end of the list and stay unsorted until the value is
            // loaded again.
            mValue.getIntervals().add(new StartAndInterval(dlg.getFirstPage(),
                    dlg.getNextPageInterval()));
            mIntervalTable.refresh();
        }
    }

    /**
     * Create the table columns.
     *
     * @param table the table to create the columns in.
     */
    private void createTableColumns(Table table)
    {
        TableColumn column = new TableColumn(table, SWT.NONE);
        column.setText(Messages.getString("PageNumbersDialog.Start"));
        column.setWidth(150);
        column = new TableColumn(table, SWT.NONE);
        column.setText(Messages.getString("PageNumbersDialog.Interval"));
        column.setWidth(150);
        table.setHeaderVisible(true);
        table.setLinesVisible(true);
    }

    /**
     * Update the ok button according to the page numbers.
     */
    protected void updateOKStatus()
    {
        if (!validatePageNumbers())
        {
            // An ERROR status shows the message and, through SelectionStatusDialog, disables the
            // OK button.
            updateStatus(new Status(IStatus.ERROR, "org.eclipse.ui", IStatus.ERROR,
                    Messages.getString("PageNumbersDialog.InvalidPageNumbers"), null));
        }
        else
        {
            updateStatus(new Status(IStatus.OK, "org.eclipse.ui", IStatus.OK, "", null));
        }
    }

    /**
     * Check if the page numbers are valid.
     *
     * @return true, if the numbers are valid.
     */
    private boolean validatePageNumbers()
    {
        for (String s : mFixPageNumbers.split(","))
        {
            s = s.trim();
            // Blank tokens are accepted, so "", "1,,3" and a trailing comma all pass validation.
            if (!StringUtilities.isEmpty(s))
            {
                try
                {
                    // Only positive whole numbers are valid. For example "0", "-2", "a" and a
                    // value too large for int all make the text invalid, the last one through
                    // NumberFormatException.
                    if (Integer.valueOf(s).intValue() <= 0)
                    {
                        return false;
                    }
                }
                catch (NumberFormatException e)
                {
                    return false;
                }
            }
        }
        return true;
    }
}
