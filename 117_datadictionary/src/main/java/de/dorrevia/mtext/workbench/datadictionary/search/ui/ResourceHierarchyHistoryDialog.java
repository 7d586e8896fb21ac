/*
 * Shows the resource hierarchy history entries in a multi-select table, lets the user delete
 * entries and returns the selection as the dialog result. createDialogArea builds the table and a
 * Remove button, and create then applies any initial selection. Each selection change calls
 * validateDialogState, which enables Remove for one or more selected entries and OK only for
 * exactly one. Removal edits the caller's list in place, so deletions stay even when the dialog is
 * cancelled.
 */
package de.dorrevia.mtext.workbench.datadictionary.search.ui;

import de.dorrevia.mtext.workbench.datadictionary.Messages;

import java.util.List;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.search.internal.ui.util.SWTUtil;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.dialogs.SelectionDialog;

/**
 * Dialog that contains a resource hierarchy history.
 */
public class ResourceHierarchyHistoryDialog extends SelectionDialog
{
    /**
     * The caller's list, held by reference; doRemoveSelection removes entries from it directly.
     */
    private final List<ResourceHierarchyView.HistoryEntry> mEntries;

    private TableViewer mViewer;
    private Button mRemoveButton;

    /** Fixed width of the dialog. */
    private static final int WIDTH_IN_CHARACTERS = 55;

    public ResourceHierarchyHistoryDialog(Shell parentShell, List<ResourceHierarchyView.HistoryEntry> entries)
    {
        super(parentShell);
        mEntries = entries;
        setTitle(Messages.getString("ResourceHierarchyHistoryDialog_Title"));
        setMessage(Messages.getString("ResourceHierarchyHistoryDialog_SelectItemMessageLabel"));
    }

    @Override
    protected Control createDialogArea(Composite container)
    {
        Composite ancestor = (Composite) super.createDialogArea(container);

        // The message area is created first, so it sits above the table.
        createMessageArea(ancestor);

        Composite parent = new Composite(ancestor, SWT.NONE);
        GridLayout layout = new GridLayout();
        // Two columns: the table on the left and the Remove button on the right.
        layout.numColumns = 2;
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        parent.setLayout(layout);
        parent.setLayoutData(new GridData(GridData.FILL_BOTH));

        // SWT.MULTI lets Remove delete several entries at once, while OK still needs exactly one.
        mViewer = new TableViewer(parent,
                SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.FULL_SELECTION);
        mViewer.setContentProvider(new ArrayContentProvider());
        Table table = mViewer.getTable();
        table.addMouseListener(new MouseAdapter()
        {
            // A double-click commits the current selection directly, but only when exactly one
            // entry is selected.
            public void mouseDoubleClick(MouseEvent e)
            {
                if (((IStructuredSelection) mViewer.getSelection()).size() == 1)
                {
                    okPressed();
                }
            }
        });
        GridData gd = new GridData(GridData.FILL_BOTH);
        // The table is sized to 15 rows of text and WIDTH_IN_CHARACTERS characters.
        gd.heightHint = convertHeightInCharsToPixels(15);
        gd.widthHint = convertWidthInCharsToPixels(WIDTH_IN_CHARACTERS);
        table.setLayoutData(gd);

        mRemoveButton = new Button(parent, SWT.PUSH);
        mRemoveButton.setText(Messages.getString("ResourceHierarchyHistoryDialog_RemoveButton"));
        mRemoveButton.addSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent event)
            {
                doRemoveSelection();
            }
        });
        // The button stays in the top-left corner of its cell instead of stretching with the
        // table.
        mRemoveButton.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
        SWTUtil.setButtonDimensionHint(mRemoveButton);

        mViewer.addSelectionChangedListener(new ISelectionChangedListener()
        {
            public void selectionChanged(SelectionChangedEvent event)
            {
                validateDialogState();
            }
        });

        applyDialogFont(ancestor);

        // ArrayContentProvider shows the list's elements in list order.
        mViewer.setInput(mEntries);

        table.setFocus();

        return ancestor;
    }

    @Override
    public void create()
    {
        // super.create builds the button bar. The initial selection and validation come after it,
        // so the OK button exists by then.
        super.create();

        List initialSelection = getInitialElementSelections();
        if (initialSelection != null)
        {
            mViewer.setSelection(new StructuredSelection(initialSelection));
        }

        validateDialogState();
    }

    /**
     * Validate the state of the OK button according to the current selection.
     */
    protected final void validateDialogState()
    {
        IStructuredSelection sel = (IStructuredSelection) mViewer.getSelection();
        int elementsSelected = sel.toList().size();
        mRemoveButton.setEnabled(elementsSelected > 0);
        Button okButton = getOkButton();
        // The OK button can be null if this runs before the button bar is created, so it is
        // checked first.
        if (okButton != null)
        {
            okButton.setEnabled(elementsSelected == 1);
        }
    }

    /**
     * Remove current selected items (if multiple items are displayed)
     */
    protected void doRemoveSelection()
    {
        IStructuredSelection sel = (IStructuredSelection) mViewer.getSelection();
        List selItems = sel.toList();
        // Each item is removed from both the list and the viewer, which keeps the two in step.
        for (Object item : selItems)
        {
            mEntries.remove(item);
            mViewer.remove(item);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.dialogs.Dialog#okPressed()
     */
    protected void okPressed()
    {
        ISelection selection = mViewer.getSelection();
        if (selection instanceof IStructuredSelection)
        {
            // The result is the whole selection list.
            setResult(((IStructuredSelection) mViewer.getSelection()).toList());
        }
        // The result is set before super.okPressed closes the dialog with OK.
        super.okPressed();
    }
}
