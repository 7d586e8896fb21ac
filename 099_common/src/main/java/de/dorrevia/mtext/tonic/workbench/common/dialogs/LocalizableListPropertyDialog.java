/*
 * Edits a list of Localizable values in a one-column table with Add and Remove buttons and a
 * status line, working on a new DefaultItemList built from the given values. Cell edits go through
 * a LocalizablePropertyCellEditor created for the project; a changed value replaces the old
 * element at the same position. OK is enabled only while the first entry has a non-empty value,
 * and getResult returns the list only after a change, else null. While a cell editor is active, OK
 * commits the edit and closing cancels it, both keeping the dialog open. Size and position are
 * kept in a workbench settings section.
 */
package de.dorrevia.mtext.tonic.workbench.common.dialogs;

import de.dorrevia.mtext.tonic.data.Localizable;
import de.dorrevia.mtext.tonic.dom.element.DefaultItemList;
import de.dorrevia.mtext.tonic.workbench.common.Messages;
import de.dorrevia.mtext.tonic.workbench.common.properties.LocalizablePropertyCellEditor;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.workbench.common.property.ICellEditorFactory;
import de.dorrevia.mtext.workbench.common.property.IResultDialog;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.action.StatusLineManager;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.viewers.BaseLabelProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.internal.WorkbenchPlugin;

/**
 * A dialog used for editing a list of localizable strings.
 */
public class LocalizableListPropertyDialog extends Dialog implements IResultDialog
{
	private static final String LOCALIZABLE_PROPERTY = "Localizable";

	private boolean mChanged = false;
	private DefaultItemList<Localizable> mValues;
	private TableViewerEx mTableViewer;
	private StatusLineManager mStatusLine;
	private ICellEditorFactory mCellEditorFactory;

	/**
	 * Creates a new object for the given parameters.
	 * 
	 * @param parentShell the parent shell
	 * @param currentProject the current project the dialog is used in, may be <b>null</b>
	 * @param values the list of {@link Localizable} objects used as dialog content
	 * @throws CoreException
	 */
	public LocalizableListPropertyDialog(Shell parentShell, final IProject currentProject, DefaultItemList<Localizable> values) throws CoreException
	{
		super(parentShell);
		// The dialog works only on this list; getResult hands it back.
		mValues = new DefaultItemList<Localizable>(values);
		// The factory captures the project; the editor itself is created later, in
		// createDialogArea, once the table exists.
		mCellEditorFactory = new ICellEditorFactory(){
			@Override
			public CellEditor createCellEditor(Composite parent)
			{
				return new LocalizablePropertyCellEditor(parent, currentProject);
			}
		};
	}

	@Override
	protected int getDialogBoundsStrategy()
	{
		return DIALOG_PERSISTLOCATION | DIALOG_PERSISTSIZE;
	}

	@Override
	protected IDialogSettings getDialogBoundsSettings()
	{
		IDialogSettings workbenchSettings = WorkbenchPlugin.getDefault().getDialogSettings();
		// The section name contains the runtime simple class name, so a subclass keeps its own
		// bounds.
		String sectionName = "de.dorrevia.mtext.tonic.workbench.common." + getClass().getSimpleName();
		IDialogSettings section = workbenchSettings.getSection(sectionName);
		// On first use the section does not exist yet and is created.
		if (section == null)
			section = workbenchSettings.addNewSection(sectionName);
		
		return section;
	}	

	private static class TableViewerEx extends TableViewer
	{
		public TableViewerEx(Composite parent, int style)
		{
			super(parent, style);
		}
	}

	@Override
	protected Control createDialogArea(Composite parent)
	{
		getShell().setText(Messages.getString("LocalizableListPropertyDialog.Title"));
		Composite result = (Composite)super.createDialogArea(parent);
		result.setLayout(new GridLayout(2, false));

		mTableViewer = new TableViewerEx(result, SWT.FULL_SELECTION | SWT.BORDER);

		final Table table = mTableViewer.getTable();
		table.addKeyListener(new KeyAdapter()
		{
			@Override
			public void keyPressed(KeyEvent e)
			{
				// F2 opens the editor on the first selected element, but not while an edit is
				// already running.
				if (!mTableViewer.isCellEditorActive() && e.keyCode == SWT.F2)
				{
					IStructuredSelection sel = (IStructuredSelection)mTableViewer.getSelection();
					if (!sel.isEmpty())
						mTableViewer.editElement(sel.getFirstElement(), 0);
				}
			}
		});

		TableColumn localizableColumn = new TableColumn(table, SWT.NONE);
		localizableColumn.setWidth(290);

		GridData tableLayoutData = new GridData(GridData.FILL_HORIZONTAL | GridData.FILL_VERTICAL);
		tableLayoutData.heightHint = 300;
		table.setLayoutData(tableLayoutData);
		table.setHeaderVisible(false);
		table.setEnabled(true);

		// One property name for the single column; the cell modifier and cell editor array follow
		// the same column order.
		mTableViewer.setColumnProperties(new String[]{LOCALIZABLE_PROPERTY});
		mTableViewer.setContentProvider(new IStructuredContentProvider()
		{
			@Override
			public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
			{
			}

			@Override
			public void dispose()
			{
			}

			@Override
			public Object[] getElements(Object inputElement)
			{
				// Elements are read from mValues on every refresh; the input object is not used.
				return mValues.getList().toArray(new Localizable[mValues.size()]);
			}
		});

		mTableViewer.setLabelProvider(new LocalizableTableLabelProvider());

		mTableViewer.setCellModifier(new ICellModifier()
		{
			@Override
			public void modify(Object obj, String property, Object value)
			{
				// The viewer may pass the TableItem rather than its data.
				if (obj instanceof TableItem)
					obj = ((TableItem)obj).getData();

				Localizable oldValue = (Localizable)obj;
				Localizable newValue = (Localizable)value;
				// Re-entering an equal value changes nothing and does not set mChanged.
				if (!newValue.equals(oldValue))
				{
					// Removing and inserting at the found index keeps the entry's position in the
					// list.
					int index = mValues.indexOf(oldValue);
					mValues.remove(index);
					mValues.add(index, newValue);
					mTableViewer.refresh();
					// The edited entry may be the first one, which decides whether OK is enabled.
					validateDialog();
					mChanged = true;
				}
			}

			@Override
			public Object getValue(Object obj, String property)
			{
				if (obj instanceof Localizable)
					return obj;
				else
					return null;
			}

			@Override
			public boolean canModify(Object obj, String property)
			{
				// Every cell is editable.
				return true;
			}
		});

		CellEditor cellEditor = mCellEditorFactory.createCellEditor(table);
		mTableViewer.setCellEditors(new CellEditor[]{cellEditor});		mTableViewer.setInput(mValues);

		Composite buttonComp = new Composite(result, SWT.NULL);
		GridLayout gl = new GridLayout();
		gl.marginHeight = 0;
		buttonComp.setLayout(gl);
		buttonComp.setLayoutData(new GridData(SWT.FILL, SWT.TOP,
			true, false));

		Button addButton = new Button(buttonComp, SWT.PUSH);
		GridData buttonData = new GridData(GridData.FILL_HORIZONTAL);
		addButton.setLayoutData(buttonData);
		addButton.setText(Messages.getString("LocalizableListPropertyDialog.AddButtonLabel"));
		addButton.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				// The new empty entry goes to the end, and editing starts on it at once.
				Localizable newElement = new Localizable("", (Iterable)null);
				mValues.add(newElement);
				mTableViewer.refresh();
				mTableViewer.editElement(newElement, 0);
				mChanged = true;
			}
		});

		final Button removeButton = new Button(buttonComp, SWT.PUSH);
		removeButton.setText(Messages.getString("LocalizableListPropertyDialog.RemoveButtonLabel"));
		removeButton.setLayoutData(buttonData);
		removeButton.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				// Only the first selected element is removed; the selection listener below keeps
				// the button disabled while nothing is selected.
				mValues.remove((Localizable)mTableViewer.getStructuredSelection().getFirstElement());
				mTableViewer.refresh();
				validateDialog();
				mChanged = true;
			}
		});

		mTableViewer.addSelectionChangedListener(new ISelectionChangedListener()
		{
			@Override
			public void selectionChanged(SelectionChangedEvent event)
			{
				removeButton.setEnabled(!mTableViewer.getSelection().isEmpty());
			}
		});

		mStatusLine = new StatusLineManager();
		Control sl = mStatusLine.createControl(result);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 2;
		sl.setLayoutData(gd);

		// Selecting the first entry fires the listener above, so Remove is enabled and F2 works
		// right away.
		if (mValues.size() > 0)
			mTableViewer.setSelection(new StructuredSelection(mValues.get(0)));

		return result;
	}

	@Override
	protected Control createContents(Composite parent)
	{
		Control createContents = super.createContents(parent);
		// Validation runs here because the OK button exists only after super.createContents has
		// built the button bar.
		validateDialog();
		return createContents;
	}

	private void validateDialog()
	{
		// Only the first entry counts, e.g. ["", "abc"] disables OK, while ["abc", ""] enables it.
		getButton(IDialogConstants.OK_ID).setEnabled(mValues.size() > 0 && !StringUtilities.isEmpty(mValues.get(0).getValue()));
	}

	public DefaultItemList<Localizable> getResult()
	{
		// Null tells the caller nothing was changed.
		return mChanged ? mValues : null;
	}
	
	@Override
	public Object getDialogResult()
	{
		return getResult();
	}	

	private class LocalizableTableLabelProvider extends BaseLabelProvider implements ITableLabelProvider
	{
		@Override
		public Image getColumnImage(Object element, int columnIndex)
		{
			return null;
		}

		@Override
		public String getColumnText(Object element, int columnIndex)
		{
			// The single column shows the localizable's value as plain text.
			Localizable value = (Localizable)element;
			return value.getValue();
		}
	}
	
	@Override
	protected void okPressed()
	{
		// OK during an edit applies the value and keeps the dialog open; a second OK closes it.
		if (mTableViewer.isCellEditorActive())
		{
			mTableViewer.applyEditorValue();
			mTableViewer.getControl().setFocus();
			return;
		}
		
		super.okPressed();
	}
	
	@Override
	protected boolean canHandleShellCloseEvent()
	{
		// Returning false keeps the dialog open, so Escape first cancels the cell edit only.
		if (mTableViewer.isCellEditorActive())
		{
			mTableViewer.cancelEditing();
			mTableViewer.getControl().setFocus();
			return false;
		}
		
		return super.canHandleShellCloseEvent();
	}	
	
	@Override
	protected boolean isResizable()
	{
		return true;
	}	
}
