/*
 * Edits a list of target parameter definitions in a three-column table of name, expression and
 * for-each, and hands back the edited list as the dialog result. The constructor wraps each
 * incoming definition in a mutable TargetParamDefObject holding a new TargetParamDef, and those
 * wrappers in mValues are the table's input. Cell edits go through the cell modifier, whose
 * setters replace the wrapped definition, and every edit or selection change revalidates and
 * updates the status line. mSelectedObject is shared state: the cell modifier records the row
 * being edited so that ChildrenOfForEachDataNodeFilter can limit the name editor's data-node
 * choices to children of that row's for-each path. computeResult then collects the wrapped
 * definitions into mResult, which getDialogResult returns.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.properties;

import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.data.ScriptType;
import de.dorrevia.mtext.tonic.dom.oms.TargetParamDef;
import de.dorrevia.mtext.tonic.dom.part.ForEach;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.workbench.common.dialogs.model.AbstractDataNodeDialogObject;
import de.dorrevia.mtext.tonic.workbench.common.dialogs.model.DataNodeDialogObjectContainer;
import de.dorrevia.mtext.tonic.workbench.common.properties.DataNodeDialogObjectFilter;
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

public class TargetParamsDialog extends AbstractOutputTargetPropertyEditor
		implements IResultDialog {
	/**
	 * Row last handed to the cell modifier's getValue, which is the row whose editor is opening;
	 * it stays null until the first edit, and while it is null the for-each filter rejects every
	 * node.
	 */
	private Object mSelectedObject;
	/**
	 * Column property keys; their order in setColumnProperties must match the column order and the
	 * cell editor array.
	 */
	private static final String NAME_PROPERTY = "NAME";
	private static final String EXPRESSION_PROPERTY = "EXPRESSION";
	private static final String FOREACH_PROPERTY = "FOREACH";

	/**
	 * Mutable row wrapper; each setter builds a new TargetParamDef that carries over the two
	 * unchanged parts, so a wrapper always refers to its latest definition.
	 */
	private class TargetParamDefObject {
		private TargetParamDef mTargetParamDef;

		private TargetParamDefObject(TargetParamDef def) {
			mTargetParamDef = def;
		}

		public String getName() {
			return mTargetParamDef.getName();
		}

		public String getExpression() {
			return mTargetParamDef.getExpression();
		}

		/**
		 * Yields null when the definition has no ForEach; both the label provider and the filter
		 * accept null here.
		 */
		public String getForEach() {
			return mTargetParamDef.getForEach() != null ? mTargetParamDef
					.getForEach().getScript() : null;
		}

		/**
		 * Takes a Script rather than a String because modify decides whether the name becomes a
		 * STRING-typed script.
		 */
		public void setName(Script name) {
			mTargetParamDef = new TargetParamDef(name,
					mTargetParamDef.getExpressionScript(),
					mTargetParamDef.getForEach());
		}

		public void setExpression(String expression) {
			mTargetParamDef = new TargetParamDef(
					mTargetParamDef.getNameScript(), Script
							.fromString(expression),
					mTargetParamDef.getForEach());
		}

		/**
		 * An edit to an empty text still creates a ForEach with an empty script rather than null;
		 * the filter treats the empty and null cases alike.
		 */
		public void setForEach(String forEach) {
			mTargetParamDef = new TargetParamDef(
					mTargetParamDef.getNameScript(),
					mTargetParamDef.getExpressionScript(),
					(ForEach) ForEach.builder().setScript(forEach).build());
		}

	}

	/**
	 * One object serves as both content and label provider; because its listener methods do
	 * nothing, rows change on screen only through explicit refresh calls.
	 */
	private class TargetParamsContentLabelProvider implements
			IStructuredContentProvider, ITableLabelProvider {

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
			TargetParamDefObject param = (TargetParamDefObject) element;
			// Column indexes 0 to 2 follow the order in createTableColumns; any other index shows
			// an empty string.
			switch (columnIndex) {
			case 0:
				return param.getName();
			case 1:
				return param.getExpression();
			case 2:
				return param.getForEach();
			}
			return "";
		}

		@Override
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}

		@Override
		public Object[] getElements(Object inputElement) {
			// The input is mValues itself; the returned array is a snapshot, so the viewer must be
			// refreshed after the list changes.
			return ((List) inputElement).toArray();
		}
	}

	/**
	 * Backing list and table input; insertTableItem and deleteTableItem change it directly.
	 */
	private List<TargetParamDefObject> mValues = new ArrayList<TargetParamDefObject>();
	/**
	 * Stays null until computeResult runs.
	 */
	private List<TargetParamDef> mResult;
	private ToolItem mAddItem;
	private ToolItem mDeleteItem;
	private TableViewer mTableViewer;
	private AbstractObject mParentModel;
	
	protected boolean mEditorButtonFocused;
	
	public TargetParamsDialog(Shell parent, List<TargetParamDef> params,
			AbstractObject parentObject) {
		super(parent);
		setTitle(Messages.getString("TargetParamsDialog.Title"));
		// params must not be null; each row gets its own TargetParamDef with Script objects built
		// from the originals, and the ForEach instance is reused.
		for(TargetParamDef param  : params) {
			mValues.add(new TargetParamDefObject(new TargetParamDef( new Script(param.getNameScript()),
					new Script(param.getExpressionScript()), param.getForEach())));
		}
		mParentModel = parentObject;
		setStatusLineAboveButtons(true);
	}

	@Override
	public Object getDialogResult() {
		return mResult;
	}

	/**
	 * Rebuilds the result on every call from the current wrappers, in table order.
	 */
	@Override
	protected void computeResult() {
		mResult = new ArrayList<TargetParamDef>();
		for (TargetParamDefObject o : mValues) 
			mResult.add(o.mTargetParamDef);		
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);

		Composite main = new Composite(composite, SWT.NONE);
		GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
		// Size hints give the dialog an initial area of 550 by 400 pixels.
		layoutData.widthHint = 550;
		layoutData.heightHint = 400;
		main.setLayoutData(layoutData);
		GridLayout layout = new GridLayout(1, false);
		SWTUtils.resetMarginsGridLayout(layout);
		main.setLayout(layout);

		Composite toolbarComposite = new Composite(main, SWT.NONE);
		toolbarComposite.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true,
				false));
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

		// SWT.MULTI allows several rows to be selected, but deletion removes only the first
		// selected row.
		mTableViewer = new TableViewer(main, SWT.MULTI | SWT.H_SCROLL
				| SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.BORDER);
		Table table = mTableViewer.getTable();
		table.setLayoutData(new GridData(GridData.FILL_BOTH));
		mTableViewer.addSelectionChangedListener(new ISelectionChangedListener() {

			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				updateToolItems();
			}
		});
		// Columns are created and cell editors attached before the input is set, so editing is
		// ready as soon as rows appear.
		createTableColumns();
		SWTUtils.adjustMinimumTableRowHeight(table);

		TargetParamsContentLabelProvider provider = new TargetParamsContentLabelProvider();
		mTableViewer.setContentProvider(provider);
		mTableViewer.setLabelProvider(provider);
		mTableViewer.setInput(mValues);

		table.setFocus();
		return composite;
	}

	/**
	 * A null filter, as used for the expression column, offers data nodes without restriction; the
	 * editor is told to handle traverse events itself.
	 */
	protected DataNodeDialogObjectPropertyEditor createDataNodeSelectionEditor(
			DataNodeDialogObjectFilter filter) {
		DataNodePropertyDescriptorFactory factory = new DataNodePropertyDescriptorFactory(
				filter, false);
		DataNodeDialogObjectPropertyEditor editor = factory
				.createDataNodeDefPropertyEditor(mParentModel,
						mTableViewer.getTable(), null);
		editor.setHandleTraverseEvents(true);
		return editor;
	}

	/**
	 * The filter reads mSelectedObject when it runs, so the nodes offered depend on the row whose
	 * editor is opening.
	 */
	@Override
	protected DataNodeDialogObjectContainer getDataNodeDialogObjects() {
		DataNodePropertyDescriptorFactory factory = new DataNodePropertyDescriptorFactory(
				new ChildrenOfForEachDataNodeFilter(), false);
		return factory.findDataNodeDialogObjects(mParentModel);
	}

	private CellEditor createParamNameEditor() {
		// The container is fetched each time the editor asks for it, so it always reflects the
		// current mSelectedObject.
		IconTextComboDialogCellEditor.IconTextComboDialogModelManager modelManager = new IconTextComboDialogCellEditor.IconTextComboDialogModelManager() {
			@Override
			public DataNodeDialogObjectContainer getDataNodeObjectsContainer() {
				return getDataNodeDialogObjects();
			}
		};
		return new IconTextComboDialogCellEditor(mTableViewer.getTable(), mOmsParams,
				null, SWT.NONE, modelManager) {
			@Override
			protected Object doGetValue() {
				Object value = super.doGetValue();
				// A plain string that the inherited canUseStringScript accepts is wrapped in
				// single quotes, so abc comes back as 'abc'; modify's getNameScript then trims the
				// quotes to check the value again and keeps the quoted text in a STRING script.
				if (value instanceof String && TargetParamsDialog.this.canUseStringScript((String) value)) 
					value = '\'' + (String) value +'\'';
				return value;
			}
		};
	}

	/**
	 * Runs after selection changes, deletions and edits: delete is enabled only while a row is
	 * selected, and validation runs again.
	 */
	protected void updateToolItems() {
		mDeleteItem.setEnabled(!mTableViewer.getSelection().isEmpty());
		updateOKStatus();
	}

	protected void updateOKStatus() {
		String message = validateParams();
		Status status;
		// A null message means the rows are valid; the OK status carries an empty message.
		if (message == null) {
			status = new Status(IStatus.OK, "org.eclipse.ui", IStatus.OK, "",
					null);
		} else {
			status = new Status(IStatus.ERROR, "org.eclipse.ui", IStatus.ERROR,
					message, null);
		}
		updateStatus(status);
	}

	/**
	 * Checks rows in table order and stops at the first failure, testing the name before the
	 * expression, so an empty expression in row one is reported ahead of an empty name in row two;
	 * for-each is never checked, and an empty list is valid.
	 */
	private String validateParams() {
		for (TargetParamDefObject def : mValues) {
			if (Utils.isEmpty(def.getName()))
				return Messages.getString("TargetParamsDialog.ErrEmptyName");
			if (Utils.isEmpty(def.getExpression()))
				return Messages
						.getString("TargetParamsDialog.ErrEmptyExpression");
		}
		return null;
	}

	/**
	 * With nothing selected, only the toolbar state and status are refreshed.
	 */
	protected void deleteTableItem() {
		TargetParamDefObject param = getSelectedElement();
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
				// Must be recorded here, before the name editor lists its choices, because the
				// for-each filter reads it.
				mSelectedObject = element;
				if (NAME_PROPERTY.equals(property))
					return ((TargetParamDefObject) element).getName();
				else if (EXPRESSION_PROPERTY.equals(property))
					return ((TargetParamDefObject) element).getExpression();
				else
					return ((TargetParamDefObject) element).getForEach();
			}

			@Override
			public void modify(Object element, String property, Object value) {
				// modify receives the TableItem rather than the element, so the wrapper is taken
				// from its data.
				TargetParamDefObject param = (TargetParamDefObject) ((TableItem) element)
						.getData();
				if (NAME_PROPERTY.equals(property)) 
					param.setName(getNameScript(value.toString()));
				else if (EXPRESSION_PROPERTY.equals(property))
					param.setExpression(value.toString());
				else
					param.setForEach(value.toString());
				// Refreshes only the edited row, then revalidates so the status line tracks the
				// change.
				mTableViewer.refresh(param);
				updateToolItems();
			}
			
			// The quote-free value decides the type, but the original text, quotes included,
			// becomes the STRING script; otherwise the text is parsed with Script.fromString.
			private Script getNameScript(String value) {
				return canUseStringScript(Utils.trimScriptQuotes(value)) ? new Script(value, null, ScriptType.STRING) : 
					Script.fromString(value.toString());
			}
		});
		// Editors in column order: name combo, expression node selector with no filter, and
		// for-each node selector with a multiple-data-node filter.
		mTableViewer.setCellEditors(new CellEditor[] {
				createParamNameEditor(),
				createDataNodeSelectionEditor(null),
				createDataNodeSelectionEditor(DataNodeDialogObjectFilter
						.createMultipleDataNodeFilter()) });
		mTableViewer.setColumnProperties(new String[] { NAME_PROPERTY,
				EXPRESSION_PROPERTY, FOREACH_PROPERTY });

		TableViewerEditor.create(mTableViewer, createFocusCellManager(),
				createEditorActivationStrategy(), 50);
	}

	private TableViewerFocusCellManager createFocusCellManager() {
		return new TableViewerFocusCellManager(mTableViewer,
				new FocusCellOwnerDrawHighlighter(mTableViewer));
	}

	/**
	 * Returns the first selected item whose data is a row wrapper, or null when no such item is
	 * selected.
	 */
	protected TargetParamDefObject getSelectedElement() {
		TableItem[] selection = mTableViewer.getTable().getSelection();
		if (selection != null) {
			for (TableItem ti : selection) {
				if (ti.getData() instanceof TargetParamDefObject)
					return (TargetParamDefObject) ti.getData();
			}
		}
		return null;
	}

	private ColumnViewerEditorActivationStrategy createEditorActivationStrategy() {
		ColumnViewerEditorActivationStrategy actSupport = new ColumnViewerEditorActivationStrategy(
				mTableViewer) {
			@Override
			protected boolean isEditorActivationEvent(
					ColumnViewerEditorActivationEvent event) {
				// event type 1 only activates the editor with Enter or F2
				if (event.eventType == 5
						|| event.eventType == 2
						|| (event.eventType == 1 && (event.keyCode == SWT.CR || event.keyCode == SWT.F2))
						|| event.eventType == 4)
					return true;
				// Any event not listed above, including keys other than Enter and F2, leaves the
				// cell unedited.
				return false;
			}
		};
		actSupport.setEnableEditorActivationWithKeyboard(true);
		return actSupport;
	}

	/**
	 * New rows start with an empty name and expression and no for-each; the viewer is refreshed
	 * before editElement so that the new element has a table item and the name editor can open on
	 * it.
	 */
	protected void insertTableItem() {
		TargetParamDefObject targetParamDef = new TargetParamDefObject(
				new TargetParamDef(Script.fromString(""),
						Script.fromString(""), null));
		mValues.add(targetParamDef);

		mTableViewer.refresh();
		mTableViewer.editElement(targetParamDef, 0);
	}

	private void createTableColumns() {
		Table table = mTableViewer.getTable();

		TableColumn column = new TableColumn(table, SWT.NONE);
		column.setText(Messages.getString("TargetParamsDialog.NameTitle"));
		// Widths of 150, 200 and 200 pixels fill most of the 550-pixel width hint.
		column.setWidth(150);

		column = new TableColumn(table, SWT.NONE);
		column.setText(Messages.getString("TargetParamsDialog.ExpressionTitle"));
		column.setWidth(200);

		column = new TableColumn(table, SWT.NONE);
		column.setText(Messages.getString("TargetParamsDialog.ForEachTitle"));
		column.setWidth(200);

		table.setHeaderVisible(true);
		table.setLinesVisible(true);

		// Editors are attached last, once all three columns exist for them to bind to.
		attachCellEditors();
	}

	/**
	 * Accepts a node only when the edited row has a non-empty for-each and the node path starts
	 * with that path plus a dot; with for-each order.items, order.items.price passes, but
	 * order.items itself and order.itemsX.a do not.
	 */
	private class ChildrenOfForEachDataNodeFilter extends
			DataNodeDialogObjectFilter {
		@Override
		public boolean accept(AbstractDataNodeDialogObject node) {

			String childPath = node.getPath();
			String forEach = "";
			if (mSelectedObject != null)
				forEach = ((TargetParamDefObject) mSelectedObject).getForEach();
			if (forEach == null || forEach.isEmpty()
					|| !childPath.startsWith(forEach + "."))
				return false;
			return true;
		}
	}

}
