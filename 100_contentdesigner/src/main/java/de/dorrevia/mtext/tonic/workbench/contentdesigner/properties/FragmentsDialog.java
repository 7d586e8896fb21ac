/*
 * Lets the user edit a list of fragment strings in a one-column table with add and delete buttons.
 * The incoming strings are wrapped in mutable row objects held in mValues. That list is both the
 * table's input and the list that the buttons and the cell editor change in place. Each selection
 * change and each cell edit re-validates the rows, and OK is disabled while any row is empty.
 * Pressing OK copies the row texts, in table order, into a new string list that getDialogResult
 * returns.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.properties;

import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.workbench.common.properties.DataNodeDialogObjectPropertyEditor;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ContentDesignerPlugin;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractObject;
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
import org.eclipse.jface.viewers.FocusCellHighlighter;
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

public class FragmentsDialog extends SelectionStatusDialog implements IResultDialog {

	/**
	 * Column property name that ties the single cell editor to the fragment text in the cell
	 * modifier.
	 */
	private static final String FRAGMENT_PROPERTY = "FRAGMENT";

	/**
	 * Mutable row wrapper. Because it keeps identity equality, two rows with the same text stay
	 * separate table elements and can be edited or removed one at a time.
	 */
	private class FragmentObject {
		private String mFragment;

		private FragmentObject(String fragment) {
			mFragment = fragment;
		}

		public String getFragment() {
			return mFragment;
		}


		public void setFragment(String fragment) {
			mFragment = fragment;
		}
	}

	/**
	 * Acts as both content provider and table label provider: the input list becomes the rows, and
	 * the one column shows each row's fragment text.
	 */
	private class FragmentContentLabelProvider implements IStructuredContentProvider, ITableLabelProvider {

		@Override
		public void addListener(ILabelProviderListener listener) {
			// NOOP
		}

		@Override
		public void dispose() {
			// NOOP
		}

		@Override
		public boolean isLabelProperty(Object element, String property) {
			return false;
		}

		@Override
		public void removeListener(ILabelProviderListener listener) {
			// NOOP
		}

		@Override
		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		@Override
		public String getColumnText(Object element, int columnIndex) {
			// The column index is ignored because the table has only one column.
			FragmentObject param = (FragmentObject) element;
			return param.getFragment();
		}

		@Override
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			// NOOP
		}

		@Override
		public Object[] getElements(Object inputElement) {
			// The input is mValues, the only value passed to setInput in createDialogArea.
			List<FragmentObject> list = (List<FragmentObject>) inputElement;
			return list.toArray();
		}
	}

	/**
	 * Row objects in table order; they are the table's input and the source of the result.
	 */
	private List<FragmentObject> mValues;
	/**
	 * Stays null until computeResult runs on OK, so a cancelled dialog returns null from
	 * getDialogResult.
	 */
	private List<String> mResult;
	private ToolItem mAddItem;
	private ToolItem mDeleteItem;
	private TableViewer mTableViewer;
	/**
	 * Model handed to the fragment cell editor when it is created.
	 */
	private AbstractObject mParentModel;

	protected boolean mEditorButtonFocused;

	public FragmentsDialog(Shell parent, List<String> fragments, AbstractObject parentObject) {
		super(parent);
		setTitle(Messages.getString("FragmentsDialog.Title")); //$NON-NLS-1$

		mValues = new ArrayList<FragmentObject>();

		// fragments must not be null. Each string becomes its own row, duplicates included.
		for (String fragment : fragments) {
			mValues.add(new FragmentObject(fragment));
		}

		mParentModel = parentObject;

		setStatusLineAboveButtons(true);
	}

	@Override
	public Object getDialogResult() {
		return mResult;
	}

	@Override
	protected void computeResult() {
		// SelectionStatusDialog calls this when OK is pressed. A fresh list is built on each call,
		// in row order.
		mResult = new ArrayList<String>();
		for (var o : mValues) {
			mResult.add(o.mFragment);
		}
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);

		Composite main = new Composite(composite, SWT.NONE);
		GridData layoutData = new GridData(GridData.FILL, GridData.FILL, true, true);
		// These size hints give the table area an initial size of about 550 by 400 pixels.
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
		mAddItem.setImage(ContentDesignerPlugin.getImage("icons/add.gif"));
		mAddItem.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				insertTableItem();
			}
		});
		mDeleteItem = new ToolItem(toolbar, SWT.FLAT);
		mDeleteItem.setImage(ContentDesignerPlugin.getImage("icons/delete.gif"));
		mDeleteItem.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				deleteTableItem();
			}
		});

		mTableViewer = new TableViewer(main, SWT.BORDER | SWT.MULTI | SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL);
		Table table = mTableViewer.getTable();
		table.setLayoutData(new GridData(GridData.FILL_BOTH));
		// Selection changes drive both the delete button's enabled state and re-validation.
		mTableViewer.addSelectionChangedListener(new ISelectionChangedListener() {

			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				updateToolItems();
			}
		});

		// The column and its cell editor are set up before the providers and input, because the
		// label provider is queried per column.
		createTableColumns();
		SWTUtils.adjustMinimumTableRowHeight(table);

		FragmentContentLabelProvider provider = new FragmentContentLabelProvider();
		mTableViewer.setContentProvider(provider);
		mTableViewer.setLabelProvider(provider);
		// The viewer holds mValues itself, so adding to or removing from mValues, followed by
		// refresh(), updates the table.
		mTableViewer.setInput(mValues);

		table.setFocus();

		return composite;
	}

	protected void updateToolItems() {
		// Delete is enabled only while a row is selected.
		mDeleteItem.setEnabled(!mTableViewer.getSelection().isEmpty());

		updateOKStatus();
	}

	protected void updateOKStatus() {
		String message = validateParams();

		IStatus status;
		// A null message means the rows are valid. An ERROR status makes SelectionStatusDialog
		// disable OK and show the message in the status line above the buttons.
		if (message == null) {
			status = new Status(IStatus.OK, "org.eclipse.ui", 0, "", null);
		} else {
			status = new Status(IStatus.ERROR, "org.eclipse.ui", IStatus.ERROR, message, null);
		}
		updateStatus(status);
	}

	private String validateParams() {
		for (FragmentObject def : mValues) {
			// The first empty fragment ends the check, so one message covers any number of empty
			// rows.
			if (Utils.isEmpty(def.getFragment())) {
				return Messages.getString("FragmentsDialog.ErrEmptyName");
			}
		}

		return null;
	}

	protected void deleteTableItem() {
		// When several rows are selected, only the first selected fragment row is removed.
		FragmentObject param = getSelectedElement();
		if (param != null) {
			mValues.remove(param);
			mTableViewer.refresh();
		}
		updateToolItems();
	}

	private void attachCellEditors() {
		mTableViewer.setCellModifier(new ICellModifier() {

			@Override
			public boolean canModify(Object element, String property) {
				return true;
			}

			@Override
			public Object getValue(Object element, String property) {
				if (FRAGMENT_PROPERTY.equals(property)) {
					FragmentObject fragmentParam = (FragmentObject) element;
					return fragmentParam.getFragment();
				}
				return null;
			}

			@Override
			public void modify(Object element, String property, Object value) {
				// Unlike getValue, modify receives the table item, so the row object is taken from
				// the item's data.
				TableItem item = (TableItem) element;
				FragmentObject fragmentObject = (FragmentObject) item.getData();

				if (FRAGMENT_PROPERTY.equals(property)) {
					fragmentObject.setFragment(value.toString());
				}

				// Refreshing only this row redraws its text. updateToolItems then rechecks for
				// empty fragments, which enables or disables OK.
				mTableViewer.refresh(fragmentObject);

				updateToolItems();
			}
		});

		// Index 0 of the editors and of the column properties matches the single column.
		mTableViewer.setCellEditors(new CellEditor[] { createExpressionEditor() });
		mTableViewer.setColumnProperties(new String[] { FRAGMENT_PROPERTY });

		// Tab moves editing across cells and on to neighbouring rows. Keyboard activation lets
		// editing start from the keys accepted in createEditorActivationStrategy.
		TableViewerEditor.create(mTableViewer, createFocusCellManager(), createEditorActivationStrategy(),
				ColumnViewerEditor.TABBING_MOVE_TO_ROW_NEIGHBOR | ColumnViewerEditor.TABBING_HORIZONTAL | ColumnViewerEditor.KEYBOARD_ACTIVATION);

	}

	private DataNodeDialogObjectPropertyEditor createExpressionEditor() {
		// The fragment cell editor is a data-node dialog editor built for mParentModel and
		// parented on the table.
		DataNodePropertyDescriptorFactory factory = new DataNodePropertyDescriptorFactory(null, false);
		DataNodeDialogObjectPropertyEditor editor = factory.createDataNodeDefPropertyEditor(mParentModel, mTableViewer.getTable(), null);
		// The editor handles traverse events itself, to match the tabbing configured in
		// attachCellEditors.
		editor.setHandleTraverseEvents(true);
		return editor;
	}

	private TableViewerFocusCellManager createFocusCellManager() {
		// define the strategy how a cell can be focused
		FocusCellHighlighter focusCellHighlighter = new FocusCellOwnerDrawHighlighter(mTableViewer);
		TableViewerFocusCellManager focusCellManager = new TableViewerFocusCellManager(mTableViewer, focusCellHighlighter);
		return focusCellManager;
	}

	protected FragmentObject getSelectedElement() {
		TableItem[] selection = mTableViewer.getTable().getSelection();
		if (selection != null) {
			for (TableItem ti : selection) {
				if (ti.getData() instanceof FragmentObject) {
					return (FragmentObject) ti.getData();
				}
			}
			return null;
		}
		return null;
	}

	private ColumnViewerEditorActivationStrategy createEditorActivationStrategy() {
		/*
		 * Editing starts on traversal, on a single mouse click, on the return
		 * or F2 key and when activated programmatically.
		 */
		ColumnViewerEditorActivationStrategy actSupport = new ColumnViewerEditorActivationStrategy(mTableViewer) {
			@Override
			protected boolean isEditorActivationEvent(ColumnViewerEditorActivationEvent event) {
				if ((event.eventType == ColumnViewerEditorActivationEvent.TRAVERSAL) || (event.eventType == ColumnViewerEditorActivationEvent.MOUSE_CLICK_SELECTION)
						|| ((event.eventType == ColumnViewerEditorActivationEvent.KEY_PRESSED) && ((event.keyCode == SWT.CR)
								|| (event.keyCode == SWT.F2))) || (event.eventType == ColumnViewerEditorActivationEvent.PROGRAMMATIC)) {
						return true;
				}
				return false;
			}
		};
		// Without this, the KEY_PRESSED case above would never be offered to
		// isEditorActivationEvent.
		actSupport.setEnableEditorActivationWithKeyboard(true);
		return actSupport;
	}

	protected void insertTableItem() {
		// A new row starts empty, so it fails validation until text is entered.
		FragmentObject targetParamDef = new FragmentObject("");
		mValues.add(targetParamDef);
		mTableViewer.refresh();
		// Opens the editor on the new row's only column straight away.
		mTableViewer.editElement(targetParamDef, 0);
	}

	private void createTableColumns() {
		Table table = mTableViewer.getTable();

		// the only column holds the fragment
		TableColumn column = new TableColumn(table, SWT.NONE);
		column.setText(Messages.getString("FragmentsDialog.FragmentTitle"));
		// The column starts 200 pixels wide, while the table fills the dialog area.
		column.setWidth(200);

		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		// Cell editors are attached here, after the column they edit exists.
		attachCellEditors();
	}
}
