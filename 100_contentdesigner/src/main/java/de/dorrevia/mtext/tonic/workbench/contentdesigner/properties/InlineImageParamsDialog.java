/*
 * Shows a two-column table editor for a list of inline image parameters, each a name plus an
 * expression, inside a status dialog whose OK button follows validation. The constructor wraps the
 * incoming parameters in mutable row objects held in mValues, and that list is the table viewer's
 * input. Toolbar add/delete and cell edits change mValues and then refresh the viewer and re-run
 * validation. When OK is pressed, computeResult turns the rows into a fresh list of
 * InlineImageParam, which getDialogResult hands back.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.properties;

import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.dom.style.proptypes.InlineImageParam;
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

public class InlineImageParamsDialog extends SelectionStatusDialog implements IResultDialog
{
	/**
	 * Row object for the table viewer. Each setter replaces the whole wrapped InlineImageParam
	 * with a new one that keeps the other field, so the row's identity in mValues and the viewer
	 * stays fixed while its value changes.
	 */
	private class InlineImageParamObject
	{
		private InlineImageParamObject(InlineImageParam inlineImageParam)
		{
			mInlineImageParam = inlineImageParam;
		}

		public String getName()
		{
			return mInlineImageParam.getName();
		}

		public String getExpression()
		{
			return mInlineImageParam.getExpression();
		}
		
		public void setName(String name)
		{
			// Keeps the existing Script object and changes only the name.
			mInlineImageParam = new InlineImageParam(name, mInlineImageParam.getExpressionScript());
		}
		
		public void setExpression(String expression)
		{
			// Parses the edited text with Script.fromString, so the stored expression is always
			// rebuilt from the cell text.
			mInlineImageParam =
				new InlineImageParam(mInlineImageParam.getName(), Script.fromString(expression));
		}
		
		private InlineImageParam mInlineImageParam;
	}

	/**
	 * Serves as both content provider and label provider for the table, so a single instance is
	 * installed in both roles.
	 */
	private class InlineImageParamsContentLabelProvider implements IStructuredContentProvider,
		ITableLabelProvider
	{
		/**
		 * @see IBaseLabelProvider#addListener(ILabelProviderListener)
		 */
		public void addListener(ILabelProviderListener listener)
		{
		}

		/**
		 * @see IBaseLabelProvider#dispose()
		 */
		public void dispose()
		{
		}

		/**
		 * @see IBaseLabelProvider#isLabelProperty(Object, String)
		 */
		public boolean isLabelProperty(Object element, String property)
		{
			return false;
		}

		/**
		 * @see IBaseLabelProvider#removeListener(ILabelProviderListener)
		 */
		public void removeListener(ILabelProviderListener listener)
		{
		}

		/**
		 * @see ITableLabelProvider#getColumnImage(Object, int)
		 */
		public Image getColumnImage(Object element, int columnIndex)
		{
			return null;
		}

		/**
		 * @see ITableLabelProvider#getColumnText(Object, int)
		 */
		public String getColumnText(Object element, int columnIndex)
		{
			InlineImageParamObject param = (InlineImageParamObject)element;
			// Column 0 is the name. Every other index falls through to the expression, which
			// covers column 1.
			if (columnIndex == 0)
				return param.getName();
			else
				return param.getExpression();
		}

		/**
		 * @see IContentProvider#inputChanged(Viewer, Object, Object)
		 */
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
		{
		}

		/**
		 * @see IStructuredContentProvider#getElements(Object)
		 */
		public Object[] getElements(Object inputElement)
		{
			// The input is always mValues, set in createDialogArea, so its current order is the
			// row order.
			List list = (List)inputElement;
			return list.toArray();
		}
	}

	public InlineImageParamsDialog(Shell parentShell, List<InlineImageParam> currentValues, AbstractObject parentObject)
	{
		super(parentShell);

		setTitle(Messages.getString("InlineImageParamsDialog.Title")); //$NON-NLS-1$

		// A null list leaves the table empty. Each entry is wrapped around a new InlineImageParam
		// built from its name and a new Script made from its expression script.
		if (currentValues != null)
		{
			for (InlineImageParam param : currentValues)
			{
				mValues.add(new InlineImageParamObject(new InlineImageParam(param.getName(), new Script(param.getExpressionScript()))));
			}
		}

		mParentModel = parentObject;

		setStatusLineAboveButtons(true);
	}

	/**
	 * Stays null until computeResult has run, so it is still null when the dialog is cancelled.
	 */
	public Object getDialogResult()
	{
		return mResult;
	}

	/**
	 * Called by the SelectionStatusDialog framework when OK is pressed. It collects each row's
	 * current InlineImageParam in table order.
	 */
	protected void computeResult()
	{
		mResult = new ArrayList<InlineImageParam>();
		for (InlineImageParamObject o : mValues)
		{
			mResult.add(o.mInlineImageParam);
		}
	}

	/**
	 * Builds a fixed-size area holding a toolbar with add and delete buttons above the table.
	 * Columns and cell editors are created before the providers and input are set, so the viewer's
	 * editing support is ready before any rows are shown.
	 */
	protected Control createDialogArea(Composite parent)
	{
		Composite composite = (Composite)super.createDialogArea(parent);
		Composite main = new Composite(composite, SWT.NONE);

		GridData gridData = new GridData(GridData.FILL, GridData.FILL, true, true);
		gridData.widthHint = 550;
		gridData.heightHint = 400;
		main.setLayoutData(gridData);
		GridLayout gridLayout = new GridLayout(1, false);
		SWTUtils.resetMarginsGridLayout(gridLayout);
		main.setLayout(gridLayout);

		// Toolbar
		Composite toolbarComposite = new Composite(main, SWT.NONE);
		toolbarComposite.setLayoutData(new GridData(GridData.FILL, GridData.BEGINNING, true, false));
		GridLayout layout = new GridLayout(4, false);
		toolbarComposite.setLayout(layout);

		ToolBar toolbar = new ToolBar(toolbarComposite, SWT.FLAT);
		GridData layoutData = new GridData(GridData.BEGINNING, GridData.FILL, false, true);
		toolbar.setLayoutData(layoutData);
		mAddItem = new ToolItem(toolbar, SWT.FLAT);
		mAddItem.setImage(ContentDesignerPlugin.getImage("icons/add.gif")); //$NON-NLS-1$

		mAddItem.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent event)
			{
				insertTableItem();
			}
		});

		mDeleteItem = new ToolItem(toolbar, SWT.FLAT);
		mDeleteItem.setImage(ContentDesignerPlugin.getImage("icons/delete.gif")); //$NON-NLS-1$
		mDeleteItem.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent event)
			{
				deleteTableItem();
			}
		});

		mTableViewer =
			new TableViewer(main, 
				SWT.FULL_SELECTION | SWT.MULTI | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);

		Table table = mTableViewer.getTable();
		table.setLayoutData(new GridData(GridData.FILL_BOTH));

		// Any selection change re-evaluates the delete button and the OK status.
		mTableViewer.addSelectionChangedListener(new ISelectionChangedListener()
		{
			public void selectionChanged(SelectionChangedEvent event)
			{
				updateToolItems();
			}
		});

		createTableColumns();
		SWTUtils.adjustMinimumTableRowHeight(table);

		InlineImageParamsContentLabelProvider contentProvider =
			new InlineImageParamsContentLabelProvider();

		mTableViewer.setContentProvider(contentProvider);
		mTableViewer.setLabelProvider(contentProvider);
		mTableViewer.setInput(mValues);
		table.setFocus();
		return composite;
	}

	/**
	 * The expression column uses a data-node editor built for mParentModel with the table as its
	 * parent. Traverse handling is switched on for it, which matters together with the tabbing
	 * flags set in attachCellEditors.
	 */
	private DataNodeDialogObjectPropertyEditor createExpressionEditor()
	{
		DataNodePropertyDescriptorFactory factory =
			new DataNodePropertyDescriptorFactory(null, true);
		DataNodeDialogObjectPropertyEditor cellEditor =
			factory.createDataNodeDefPropertyEditor(mParentModel, mTableViewer.getTable(), null);
		cellEditor.setHandleTraverseEvents(true);
		
		return cellEditor;
	}

	/**
	 * Delete is enabled only while at least one row is selected.
	 */
	protected void updateToolItems()
	{
		// Löschen
		mDeleteItem.setEnabled(!mTableViewer.getSelection().isEmpty());

		updateOKStatus();
	}

	/**
	 * An OK status carries an empty message. An error status carries the validation message, so
	 * the status line shows the text and the dialog framework disables OK.
	 */
	protected void updateOKStatus()
	{
		String error = validateParams();
		Status status;
		if (error == null)
		{
			status = new Status(IStatus.OK, "org.eclipse.ui", 0, "", null); //$NON-NLS-1$ //$NON-NLS-2$
		}
		else
		{
			status = new Status(IStatus.ERROR, "org.eclipse.ui", IStatus.ERROR, error, null); //$NON-NLS-1$
		}

		updateStatus(status);
	}

	/**
	 * Returns the first problem in row order, and within a row an empty name wins over an empty
	 * expression. For example, rows ("a", "") and ("", "x") yield the empty-expression message
	 * from the first row. An empty list is valid and returns null.
	 */
	private String validateParams()
	{
		// Prüfen, ob alle Einträge Namen und Ausdruck haben
		for (InlineImageParamObject param : mValues)
		{
			if (Utils.isEmpty(param.getName()))
				return Messages.getString("InlineImageParamsDialog.ErrEmptyName"); //$NON-NLS-1$
			
			if (Utils.isEmpty(param.getExpression()))
				return Messages.getString("InlineImageParamsDialog.ErrEmptyExpression"); //$NON-NLS-1$
		}
		
		return null;
	}

	/**
	 * Removes only the parameter returned by getSelectedElement, which is the first selected row
	 * holding a row object. The viewer is then refreshed from mValues.
	 */
	protected void deleteTableItem()
	{
		InlineImageParamObject selectedParam = getSelectedElement();
		if (selectedParam != null)
		{
			mValues.remove(selectedParam);
			mTableViewer.refresh();
		}

		updateToolItems();
	}

	/**
	 * Cell editors, column properties and columns are matched by index: index 0 is the
	 * TextCellEditor and NAME_PROPERTY for the name, index 1 is the expression editor and
	 * EXPRESSION_PROPERTY. Every cell is editable. TableViewerEditor adds tab movement across
	 * cells and into neighbouring rows, plus keyboard activation.
	 */
	private void attachCellEditors()
	{
		mTableViewer.setCellModifier(new ICellModifier()
		{
			public boolean canModify(Object element, String property)
			{
				return true;
			}

			// Receives the row object itself, while modify below receives the TableItem and has to
			// unwrap it via getData.
			public Object getValue(Object element, String property)
			{
				if (NAME_PROPERTY.equals(property))
					return ((InlineImageParamObject)element).getName();
				else
					return ((InlineImageParamObject)element).getExpression();
			}

			public void modify(Object element, String property, Object value)
			{
				InlineImageParamObject param = (InlineImageParamObject)((TableItem)element).getData();
				// Any property other than NAME_PROPERTY is treated as the expression.
				if (NAME_PROPERTY.equals(property))
					param.setName(value.toString());
				else
					param.setExpression(value.toString());

				// Refreshing the single row redraws its labels. updateToolItems then re-validates,
				// so filling in an empty field can enable OK.
				mTableViewer.refresh(param);

				updateToolItems();
			}
		});

		mTableViewer.setCellEditors(new CellEditor[] {
			new TextCellEditor(mTableViewer.getTable(), SWT.NONE),
			createExpressionEditor() });

		mTableViewer.setColumnProperties(new String[] {NAME_PROPERTY, EXPRESSION_PROPERTY});

		TableViewerEditor.create(
			mTableViewer, createFocusCellManager(), createEditorActivationStrategy(), 
			ColumnViewerEditor.TABBING_HORIZONTAL | ColumnViewerEditor.TABBING_MOVE_TO_ROW_NEIGHBOR 
				| ColumnViewerEditor.KEYBOARD_ACTIVATION);
	}

	private TableViewerFocusCellManager createFocusCellManager()
	{
		return new TableViewerFocusCellManager(mTableViewer,
			new FocusCellOwnerDrawHighlighter(mTableViewer));
	}

	/**
	 * Returns the data of the first selected item that is a row object, or null if nothing
	 * matching is selected.
	 */
	protected InlineImageParamObject getSelectedElement()
	{
		TableItem[] items = mTableViewer.getTable().getSelection();
		if (items != null)
		{
			for (TableItem ti : items)
			{
				if (ti.getData() instanceof InlineImageParamObject)
					return (InlineImageParamObject)ti.getData();
			}
			return null;
		}
		else
		{
			return null;
		}
	}

	private ColumnViewerEditorActivationStrategy createEditorActivationStrategy()
	{
		ColumnViewerEditorActivationStrategy actSupport = new ColumnViewerEditorActivationStrategy(mTableViewer)
		{
			// Double clicks and other keys return false. PROGRAMMATIC is needed so that
			// editElement in insertTableItem can open an editor.
			protected boolean isEditorActivationEvent(ColumnViewerEditorActivationEvent event)
			{
				// Bearbeitung bei Traversierung, Mausklick, ENTER/F2 oder programmatisch starten
				if (event.eventType == ColumnViewerEditorActivationEvent.PROGRAMMATIC
					|| event.eventType == ColumnViewerEditorActivationEvent.TRAVERSAL
					|| (event.eventType == ColumnViewerEditorActivationEvent.KEY_PRESSED
						&& (event.keyCode == SWT.CR || event.keyCode == SWT.F2))
					|| event.eventType == ColumnViewerEditorActivationEvent.MOUSE_CLICK_SELECTION)
					return true;
				return false;
			}
		};

		actSupport.setEnableEditorActivationWithKeyboard(true);
		return actSupport;
	}

	/**
	 * Appends a row with an empty name and an empty expression, then opens the name cell editor on
	 * it right away. Until the row is filled in, validation reports an empty name.
	 */
	protected void insertTableItem()
	{
		InlineImageParamObject inlineImageParamDef = new InlineImageParamObject(new InlineImageParam("", Script.fromString(""))); //$NON-NLS-1$ //$NON-NLS-2$
		mValues.add(inlineImageParamDef);
		mTableViewer.refresh();
		mTableViewer.editElement(inlineImageParamDef, 0);
	}

	/**
	 * Column widths of 150 and 350 fit inside the 550-pixel width hint of the dialog area. Cell
	 * editors are attached only after both columns exist.
	 */
	private void createTableColumns()
	{
		Table table = mTableViewer.getTable();

		TableColumn column = new TableColumn(table, SWT.NONE);
		column.setText(Messages.getString("InlineImageParamsDialog.NameTitle")); //$NON-NLS-1$
		column.setWidth(150);

		column = new TableColumn(table, SWT.NONE);
		column.setText(Messages.getString("InlineImageParamsDialog.ExpressionTitle")); //$NON-NLS-1$
		column.setWidth(350);

		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		attachCellEditors();
	}

	private static final String NAME_PROPERTY = "NAME"; //$NON-NLS-1$

	private static final String EXPRESSION_PROPERTY = "EXPRESSION"; //$NON-NLS-1$

	/**
	 * Shared by reference with the table viewer as its input. Every change to this list must be
	 * followed by a viewer refresh.
	 */
	private List<InlineImageParamObject> mValues = new ArrayList<InlineImageParamObject>();
	private List<InlineImageParam> mResult;
	private ToolItem mAddItem;
	private ToolItem mDeleteItem;
	private TableViewer mTableViewer;
	private AbstractObject mParentModel;
	protected boolean mEditorButtonFocused;
}
