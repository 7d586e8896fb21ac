/*
 * Edits a list of tenant name strings in a one-column table. Every name is wrapped in a mutable
 * TenantsObject held in mValues, which is also the viewer's input. The add tool item appends an
 * empty entry and opens its cell editor. The delete tool item removes the first selected entry.
 * Edits are trimmed and stored through the cell modifier. Each change calls updateOKStatus, which
 * validates all names and sets the dialog status. When OK is pressed, computeResult copies the
 * names into mResult, which getDialogResult returns; before that, mResult is null.
 */
package de.dorrevia.mtext.workbench.common.dialogs;

import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.property.IResultDialog;
import de.dorrevia.mtext.workbench.common.swt.SWTUtils;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnViewerEditor;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationEvent;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationStrategy;
import org.eclipse.jface.viewers.FocusCellOwnerDrawHighlighter;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerEditor;
import org.eclipse.jface.viewers.TableViewerFocusCellManager;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.dialogs.SelectionStatusDialog;

/**
 * Dialog for tenant selection.
 * 
 */
public class TenantSelectionDialog extends SelectionStatusDialog implements IResultDialog {

	/**
	 * Column property that links the single column to the cell modifier; getValue and modify act
	 * only for this name.
	 */
	private static final String TENANT_PROPERTY = "TENANT";

	/**
	 * Mutable holder, so a row's name can change in place while the viewer keeps the same element.
	 */
	private class TenantsObject {
		private String mTenant;

		private TenantsObject(String tenant) {
			mTenant = tenant;
		}

		public String getTenant() {
			return mTenant;
		}

		/**
		 * @param value the value to set
		 */
		public void setTenant(String value) {
			this.mTenant = value;
		}

	}

	/**
	 * Supplies both rows and their text: the input is the mValues list, and each row shows its
	 * tenant name.
	 */
	private class TenantContentLabelProvider implements IStructuredContentProvider, ITableLabelProvider {

		@Override
		public void addListener(ILabelProviderListener listener) {

		}

		@Override
		public void dispose() {

		}

		@Override
		public boolean isLabelProperty(Object element, String property) {
			return false;
		}

		@Override
		public void removeListener(ILabelProviderListener listener) {

		}

		@Override
		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		@Override
		public String getColumnText(Object element, int columnIndex) {
			TenantsObject tenantObject = (TenantsObject) element;
			return tenantObject.getTenant();
		}

		@Override
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {

		}

		@SuppressWarnings("unchecked")
		@Override
		public Object[] getElements(Object inputElement) {
			return ((List<TenantsObject>) inputElement).toArray();
		}

	}

	private List<TenantsObject> mValues = new ArrayList<TenantsObject>();
	private List<String> mResult;

	private ToolItem mAddItem;
	private ToolItem mDeleteItem;
	private TableViewer mTableViewer;
	protected boolean mEditorButtonFocused;

	/**
	 * The tenants list must not be null; each name is wrapped in a new TenantsObject.
	 */
	public TenantSelectionDialog(Shell parent, List<String> tenants) {
		super(parent);
		setTitle("Tenants");
		for (String tenant : tenants) {
			mValues.add(new TenantsObject(tenant));
		}
		setStatusLineAboveButtons(true);
	}

	@Override
	public Object getDialogResult() {
		return mResult;
	}

	@Override
	protected void computeResult() {
		// Builds a fresh list on each call, in table order, including names that failed
		// validation.
		mResult = new ArrayList<String>();
		for (TenantsObject o : mValues) {
			mResult.add(o.mTenant);
		}
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		Composite main = new Composite(composite, SWT.NONE);
		GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
		layoutData.widthHint = 550;
		layoutData.heightHint = 400;
		main.setLayoutData(layoutData);
		GridLayout layout = new GridLayout(1, false);
		SWTUtils.resetMarginsGridLayout(layout);
		main.setLayout(layout);

		Composite toolbarComposite = new Composite(main, SWT.NONE);
		toolbarComposite.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		toolbarComposite.setLayout(new GridLayout(4, false));

		ToolBar toolbar = new ToolBar(toolbarComposite, SWT.FLAT);
		toolbar.setLayoutData(new GridData(SWT.BEGINNING, SWT.FILL, false, true));
		mAddItem = new ToolItem(toolbar, SWT.FLAT);
		mAddItem.setImage(CommonPlugin.getImage("icons/add.gif"));
		mAddItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				insertTableItem();
			}
		});

		mDeleteItem = new ToolItem(toolbar, SWT.FLAT);
		mDeleteItem.setImage(CommonPlugin.getImage("icons/delete.gif"));
		mDeleteItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				deleteTableItem();
			}
		});

		mTableViewer = new TableViewer(main, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.FULL_SELECTION);

		Table table = mTableViewer.getTable();
		table.setLayoutData(new GridData(GridData.FILL_BOTH));
		mTableViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				updateToolItems();
			}
		});
		createTableColumns();
		
		SWTUtils.adjustMinimumTableRowHeight(table);
		
		TenantContentLabelProvider provider = new TenantContentLabelProvider();
		mTableViewer.setContentProvider(provider);
		mTableViewer.setLabelProvider(provider);
		mTableViewer.setInput(mValues);
		table.setFocus();
		return composite;
	}

	protected void updateToolItems() {
		// Delete is enabled only while a row is selected; the status is then revalidated.
		mDeleteItem.setEnabled(!mTableViewer.getSelection().isEmpty());

		updateOKStatus();
	}

	protected void updateOKStatus() {
		String message = validateParams();

		final Status status;
		if (message == null) {
			// An ERROR status disables the OK button of this status dialog, so a single invalid
			// name blocks OK.
			status = new Status(IStatus.OK, "org.eclipse.ui", IStatus.OK, "", null);
		} else
			status = new Status(IStatus.ERROR, "org.eclipse.ui", IStatus.ERROR, message, null);
		updateStatus(status);
	}

	/**
	 * Returns the first problem found, or null if all names are valid. Null names are skipped.
	 * Example: an entry edited to " a b " is stored as "a b" and reports illegal characters.
	 */
	private String validateParams() {
		for (TenantsObject tenant : mValues) {
			if (tenant.getTenant() != null && tenant.getTenant().isEmpty()) {
				return "Value cannot be empty";
			}
			if (tenant.getTenant() != null && (tenant.getTenant().contains("[") || tenant.getTenant().contains("]") || tenant.getTenant().contains(" "))) {
				return "Illegal characters in tenant name";
			}
		}
		return null;
	}

	/**
	 * Removes only the first selected entry, even when several rows are selected. The list removes
	 * by identity, because TenantsObject keeps Object equality.
	 */
	protected void deleteTableItem() {
		TenantsObject selected = getSelectedElement();
		if (selected != null) {
			mValues.remove(selected);
			mTableViewer.refresh();
		}

		updateToolItems();
	}

	private void attachCellEditors() {
		mTableViewer.setCellModifier(new ICellModifier() {
			public boolean canModify(Object element, String property) {
				return true;
			}

			public Object getValue(Object element, String property) {

				if (TENANT_PROPERTY.equals(property))
					return ((TenantsObject) element).getTenant() != null ? ((TenantsObject) element).getTenant() : "";

				return null;
			}

			public void modify(Object element, String property, Object value) {
				// JFace passes the TableItem rather than the element here, so the TenantsObject is
				// read from its data.
				TenantsObject tenantObj = (TenantsObject) ((TableItem) element).getData();
				if (TENANT_PROPERTY.equals(property)) {
					// Trimming means leading and trailing spaces never reach validation; only
					// inner spaces are rejected there.
					tenantObj.setTenant(value.toString().trim());
				}
				mTableViewer.refresh(tenantObj);
				updateToolItems();

			}
		});

		// One text editor, matching the single column created in createTableColumns.
		mTableViewer.setCellEditors(new CellEditor[] { new TextCellEditor(mTableViewer.getTable()) });
		mTableViewer.setColumnProperties(new String[] { TENANT_PROPERTY });

		// Tab moves the editor to neighbouring rows, and editing can also be started from the
		// keyboard.
		TableViewerEditor.create(mTableViewer, createFocusCellManager(), createEditorActivationStrategy(),
				ColumnViewerEditor.TABBING_MOVE_TO_ROW_NEIGHBOR | ColumnViewerEditor.TABBING_VERTICAL
						| ColumnViewerEditor.KEYBOARD_ACTIVATION);
	}

	private TableViewerFocusCellManager createFocusCellManager() {
		return new TableViewerFocusCellManager(mTableViewer, new FocusCellOwnerDrawHighlighter(mTableViewer));
	}

	/**
	 * Returns the first selected row holding a TenantsObject, or null if no row is selected.
	 */
	protected TenantsObject getSelectedElement() {
		TableItem[] selection = mTableViewer.getTable().getSelection();
		if (selection != null)
			for (TableItem ti : selection) {
				if (ti.getData() instanceof TenantsObject)
					return (TenantsObject) ti.getData();
			}
		else
			return null;
		return null;
	}

	private ColumnViewerEditorActivationStrategy createEditorActivationStrategy() {
		ColumnViewerEditorActivationStrategy actSupport = new ColumnViewerEditorActivationStrategy(mTableViewer) {

			@Override
			protected boolean isEditorActivationEvent(ColumnViewerEditorActivationEvent event) {
				// Editing starts on tab traversal, a mouse click, Enter or F2, or a call from
				// code. The last case is needed for editElement in insertTableItem.
				if (event.eventType == ColumnViewerEditorActivationEvent.TRAVERSAL) {
					return true;
				} else if (event.eventType == ColumnViewerEditorActivationEvent.MOUSE_CLICK_SELECTION) {
					return true;
				} else if (event.eventType == ColumnViewerEditorActivationEvent.KEY_PRESSED && (event.keyCode == SWT.CR || event.keyCode == SWT.F2)) {
					return true;
				} else if (event.eventType == ColumnViewerEditorActivationEvent.PROGRAMMATIC) {

					return true;
				}
				return false;
			}

		};
		actSupport.setEnableEditorActivationWithKeyboard(true);
		return actSupport;
	}

	protected void insertTableItem() {

		// The new empty name fails validation, so OK stays disabled until the user enters a value.
		TenantsObject targetParamDef = new TenantsObject("");
		mValues.add(targetParamDef);

		mTableViewer.refresh();
		updateOKStatus();

		// Opens the editor on the new row right away; this works through the PROGRAMMATIC
		// activation case.
		mTableViewer.editElement(targetParamDef, 0);
	}

	private void createTableColumns() {
		Table table = mTableViewer.getTable();

		TableColumn column = new TableColumn(table, SWT.NONE);
		column.setText("Tenant");
		column.setWidth(150);

		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		// Runs after the column exists, so the cell editors and column property apply to it.
		attachCellEditors();
	}

}
