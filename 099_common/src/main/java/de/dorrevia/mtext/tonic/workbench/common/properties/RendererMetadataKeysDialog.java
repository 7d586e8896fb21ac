package de.dorrevia.mtext.tonic.workbench.common.properties;

import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.data.ScriptType;
import de.dorrevia.mtext.tonic.dom.oms.Key;
import de.dorrevia.mtext.tonic.dom.oms.KeyScope;
import de.dorrevia.mtext.tonic.dom.part.ForEach;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.workbench.common.Messages;
import de.dorrevia.mtext.tonic.workbench.common.TonicCommonPlugin;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.workbench.common.property.IResultDialog;
import de.dorrevia.mtext.workbench.common.swt.SWTUtils;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationEvent;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationStrategy;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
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
 * Edits the renderer metadata keys as table rows on copies of the given keys; getDialogResult
 * stays null until OK is pressed.
 */
public class RendererMetadataKeysDialog extends SelectionStatusDialog implements IResultDialog<List<Key>> {

	/**
	 * These property names must match the column order in setColumnProperties and the column
	 * indices in getColumnText.
	 */
	private static final String NAME_PROPERTY = "FROM";
	private static final String SCOPE_PROPERTY = "SCOPE";
	private static final String EXPRESSION_PROPERTY = "EXPRESSION";
	private static final String FOREACH_PROPERTY = "FOREACH";
	private static final String IGNORE_WHEN_EMPTY_PROPERTY = "IGNORE_WHEN_EMPTY";

	/**
	 * Wraps a Key, which each setter replaces with a new Key; getKey therefore returns a different
	 * instance after every edit.
	 */
	protected class KeyObject {
		private Key mKey;

		public KeyObject(Key def) {
			mKey = def;
		}

		public String getName() {
			return getKey().getName();
		}

		public String getExpression() {
			return getKey().getExpression();
		}

		public KeyScope getScope() {
			return getKey().getScope();
		}

		public String getForEach() {
			// Shows the for-each script text, or null when the key has no ForEach.
			return mKey.getForEach() != null ? mKey.getForEach().getScript() : null;
		}

		public Boolean getIgnoreWhenEmpty() {
			return mKey.getIgnoreWhenEmpty();
		}

		public void setExpression(String expression) {
			mKey = new Key(getKey().getNameScript(), getKey().getScope(), Script.fromString(expression),
					getKey().getForEach(), getKey().getIgnoreWhenEmpty());
		}

		public void setName(Script name) {
			mKey = new Key(name, getKey().getScope(), getKey().getExpressionScript(), getKey().getForEach(),
					getKey().getIgnoreWhenEmpty());
		}

		public void setScope(KeyScope scope) {
			mKey = new Key(getKey().getNameScript(), scope, getKey().getExpressionScript(), getKey().getForEach(),
					getKey().getIgnoreWhenEmpty());
		}

		public void setForEach(String forEach) {
			ForEach.builder().setScript(forEach).build();
			mKey = new Key(mKey.getNameScript(), mKey.getScope(), mKey.getExpressionScript(),
					ForEach.builder().setScript(forEach).build(), getKey().getIgnoreWhenEmpty());
		}

		public void setIgnoreWhenEmpty(Boolean ignoreWhenEmpty) {
			mKey = new Key(getKey().getNameScript(), getKey().getScope(), getKey().getExpressionScript(),
					getKey().getForEach(), ignoreWhenEmpty);
		}

		public Key getKey() {
			return mKey;
		}
	}

	protected class KeyContentLabelProvider implements IStructuredContentProvider, ITableLabelProvider {

		public KeyContentLabelProvider() {
			super();
		}

		public void addListener(ILabelProviderListener listener) {
		}

		public void dispose() {
		}

		public boolean isLabelProperty(Object element, String property) {
			return false;
		}

		public void removeListener(ILabelProviderListener listener) {
		}

		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		/**
		 * The indices 0 to 4 follow the column order in createTableColumns: name, scope,
		 * expression, for-each, ignore-when-empty.
		 */
		public String getColumnText(Object element, int columnIndex) {
			KeyObject key = (KeyObject) element;

			switch (columnIndex) {
			case 0:
				return key.getName();

			case 1:

				// The label key is built from the enum name, so each KeyScope constant needs a
				// matching message entry.
				return key.getScope() != null
						? Messages.getString("RendererMetadataKeysDialog.KeyScope" + key.getScope().name())
						: "";

			case 2:
				return key.getExpression();

			case 3:
				return key.getForEach();

			case 4:
				// A null flag shows as an empty cell, not as false.
				return key.getIgnoreWhenEmpty() != null
						? key.getIgnoreWhenEmpty() ? Messages.getString("EnumStyleValue.BOOLEAN.TRUE")
								: Messages.getString("EnumStyleValue.BOOLEAN.FALSE")
						: "";

			default:
				return "";
			}
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}

		public Object[] getElements(Object inputElement) {
			// The input must be a List, which setInput(mValues) provides.
			return ((List<?>) inputElement).toArray();
		}
	}

	private List<KeyObject> mValues = new ArrayList<>();

	private List<Key> mResult;

	private ToolItem mAddItem;

	private ToolItem mDeleteItem;

	protected TableViewer mTableViewer;

	protected boolean mEditorButtonFocused;

	public RendererMetadataKeysDialog(Shell parent, List<Key> keys) {
		super(parent);

		setTitle(Messages.getString("RendererMetadataKeysDialog.Title"));
		for (Key key : keys) {
			// Create an new instance, so we do not update the original keys when we change the
			// members here.
			mValues.add(new KeyObject(new Key(key.getNameScript() != null ? new Script(key.getNameScript()) : null,
					key.getScope(),
					key.getExpressionScript() != null ? new Script(key.getExpressionScript()) : null, key.getForEach(),
					key.getIgnoreWhenEmpty())));
		}
		// Name and expression scripts get new Script instances, while the ForEach and the flag are
		// passed on as they are.
		setStatusLineAboveButtons(true);
	}

	@Override
	public List<Key> getDialogResult() {
		return mResult;
	}

	/**
	 * SelectionStatusDialog calls this when OK is pressed, so the result reflects the rows in
	 * table order at that moment.
	 */
	protected void computeResult() {
		mResult = new ArrayList<>();
		for (KeyObject o : mValues) {
			mResult.add(o.getKey());
		}
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);

		// Create the contents.
		Composite main = new Composite(composite, SWT.NONE);
		GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
		layoutData.widthHint = 700;
		layoutData.heightHint = 400;
		main.setLayoutData(layoutData);
		GridLayout layout = new GridLayout(1, false);
		SWTUtils.resetMarginsGridLayout(layout);
		main.setLayout(layout);

		// Create a composite that acts as a parent for the toolbar.
		Composite toolbarComposite = new Composite(main, SWT.NONE);
		toolbarComposite.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		toolbarComposite.setLayout(new GridLayout(4, false));

		// Create the toolbar.
		ToolBar toolbar = new ToolBar(toolbarComposite, SWT.FLAT);
		toolbar.setLayoutData(new GridData(SWT.BEGINNING, SWT.FILL, false, true));
		mAddItem = new ToolItem(toolbar, SWT.FLAT);
		mAddItem.setImage(TonicCommonPlugin.getImage("icons/insert.gif"));
		mAddItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				insertTableItem();
			}
		});
		mDeleteItem = new ToolItem(toolbar, SWT.FLAT);
		mDeleteItem.setImage(TonicCommonPlugin.getImage("icons/delete.gif"));
		mDeleteItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				deleteTableItem();
			}
		});

		mTableViewer = new TableViewer(main,
				SWT.MULTI | SWT.FULL_SELECTION | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		final Table table = mTableViewer.getTable();
		table.setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.FILL_VERTICAL));
		mTableViewer.addSelectionChangedListener(new ISelectionChangedListener() {

			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				updateToolItems();
			}
		});
		createTableColumns();
		SWTUtils.adjustMinimumTableRowHeight(table);

		KeyContentLabelProvider provider = new KeyContentLabelProvider();
		mTableViewer.setContentProvider(provider);
		mTableViewer.setLabelProvider(provider);
		// The viewer shows mValues directly, so rows added or removed in mValues appear after
		// refresh().
		mTableViewer.setInput(mValues);

		table.setFocus();

		return composite;
	}

	/**
	 * The class <tt>EnumComboBoxCellEditor</tt> is a cell editor for enumeration values of type <tt>T</tt>. In
	 * principle it works analogous to a <tt>ComboBoxCellEditor</tt>, but deals directly with values (of type
	 * <tt>T</tt>) and not with indexes of combo box entries.
	 */
	private class EnumComboBoxCellEditor<T extends Enum> extends ComboBoxCellEditor {
		/**
		 * Index i of the combo labels must describe mValues[i].
		 */
		private final T[] mValues;

		/**
		 * Constructor.
		 * 
		 * @param parent
		 *            the parent control
		 * @param values
		 *            the enumeration values
		 * @param labels
		 *            the labels to use in the combo box for the according value
		 */
		public EnumComboBoxCellEditor(Composite parent, T[] values, String[] labels) {
			super(parent, labels);
			mValues = values;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see org.eclipse.jface.viewers.ComboBoxCellEditor#doGetValue()
		 */
		@Override
		protected Object doGetValue() {
			Object value = super.doGetValue();
			// An index of -1 means nothing was chosen and maps to null; modify then leaves the
			// scope unchanged.
			int idx = ((Integer) value).intValue();
			return idx >= 0 ? mValues[idx] : null;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see org.eclipse.jface.viewers.ComboBoxCellEditor#doSetValue(java.lang.Object)
		 */
		@Override
		protected void doSetValue(Object value) {
			// A value not found in mValues, including null, leaves the combo with no selection.
			int indexOf = -1;
			for (int i = 0; i < mValues.length; ++i) {
				if (mValues[i].equals(value)) {
					indexOf = i;
					break;
				}
			}
			super.doSetValue(indexOf);
		}
	}

	/**
	 * Create the combo box cell editor for the key scope column.
	 * 
	 * @return the table cell editor.
	 */
	private CellEditor createScopeEditor() {
		// The labels must be in the same order as KeyScope.values(), because the editor maps combo
		// indices to that array by position.
		String[] scopes = { Messages.getString("RendererMetadataKeysDialog.KeyScope" + KeyScope.PAGE.name()),
				Messages.getString("RendererMetadataKeysDialog.KeyScope" + KeyScope.DOCUMENT.name()),
				Messages.getString("RendererMetadataKeysDialog.KeyScope" + KeyScope.JOB.name()) };

		@SuppressWarnings("unchecked")
		EnumComboBoxCellEditor editor = new EnumComboBoxCellEditor<>(mTableViewer.getTable(), KeyScope.values(),
				scopes);

		return editor;
	}

	private CellEditor createIgnoreWhenEmpty() {
		return new ComboBoxCellEditor(mTableViewer.getTable(),
				new String[] { Messages.getString("EnumStyleValue.BOOLEAN.TRUE"),
						Messages.getString("EnumStyleValue.BOOLEAN.FALSE") }) {
			@Override
			protected void doSetValue(Object value) {
				// True selects entry 0, false entry 1, and null or a non-Boolean selects nothing.
				int result = -1;
				if (value instanceof Boolean) {
					result = ((Boolean) value).booleanValue() ? 0 : 1;
				}
				super.doSetValue(result);
			}

			@Override
			protected Object doGetValue() {
				Integer integerValue = (Integer) super.doGetValue();
				// Index 0 reads as true; 1 and -1 (no selection) both read as false.
				return integerValue == 0;
			}
		};
	}

	/**
	 * Create the cell editor control for the given data node filter.
	 * 
	 * @param filter
	 *            the filter for the data node, may be <tt>null</tt>.
	 * @return the cell editor control.
	 */

	protected CellEditor createDataNodeSelectionEditor(DataNodeDialogObjectFilter filter) {
		return new TextCellEditor(mTableViewer.getTable());
	}

	/**
	 * Create the cell editor control for the name column.
	 * 
	 * @return the cell editor control.
	 */

	protected CellEditor createNameEditor() {
		// The edited name comes back quoted when it is a plain identifier, before modify turns it
		// into a Script.
		return new TextCellEditor(mTableViewer.getTable()) {
			@Override
			protected Object doGetValue() {
				Object value = super.doGetValue();

				return quoteEditedValue(value);
			}
		};
	}

	protected void updateToolItems() {
		mDeleteItem.setEnabled(!mTableViewer.getSelection().isEmpty());
	}

	/**
	 * Delete the selected parameter from the list and update the table and tool items.
	 */
	protected void deleteTableItem() {
		// With multiple selection only the first selected row is removed.
		KeyObject param = getSelectedElement();
		if (param != null) {
			mValues.remove(param);

			mTableViewer.refresh();
		}
		updateToolItems();
	}

	/**
	 * Attach all cell editors for all table colum.
	 */
	private void attachCellEditors() {
		// We create a cell modifier that publishes the property value/content of a table
		// row to the corresponding editor and vice versa.
		mTableViewer.setCellModifier(new ICellModifier() {
			@Override
			public boolean canModify(Object element, String property) {
				return true;
			}

			@Override
			public Object getValue(Object element, String property) {
				if (NAME_PROPERTY.equals(property)) {
					return ((KeyObject) element).getName();
				} else if (EXPRESSION_PROPERTY.equals(property)) {
					return ((KeyObject) element).getExpression();
				} else if (SCOPE_PROPERTY.equals(property)) {
					return ((KeyObject) element).getScope();
				} else if (FOREACH_PROPERTY.equals(property)) {
					return ((KeyObject) element).getForEach();
				} else if (IGNORE_WHEN_EMPTY_PROPERTY.equals(property)) {
					return ((KeyObject) element).getIgnoreWhenEmpty();
				}
				return null;
			}

			@Override
			public void modify(Object element, String property, Object value) {
				// For modify the viewer passes the TableItem rather than the element, so the
				// KeyObject is taken from its data.
				KeyObject key = (KeyObject) ((TableItem) element).getData();
				if (NAME_PROPERTY.equals(property)) {
					// For example, abc comes back from the editor as 'abc'; trimmed, it passes the
					// identifier check, so a STRING script is built from the edited value.
					key.setName(getNameScript(value.toString()));
				} else if (EXPRESSION_PROPERTY.equals(property)) {
					key.setExpression(value.toString());
				} else if (SCOPE_PROPERTY.equals(property)) {
					// A null scope comes from an empty combo selection and keeps the previous
					// scope.
					if (value != null) {
						key.setScope((KeyScope) value);
					}
				} else if (FOREACH_PROPERTY.equals(property)) {
					key.setForEach(value.toString());
				} else if (IGNORE_WHEN_EMPTY_PROPERTY.equals(property)) {
					key.setIgnoreWhenEmpty((Boolean) value);
				}

				mTableViewer.refresh(key);
				updateToolItems();
			}

			private Script getNameScript(String value) {
				// Anything that is not an identifier once the quotes are trimmed becomes a script
				// through Script.fromString.
				return canUseStringScript(Utils.trimScriptQuotes(value)) ? new Script(value, null, ScriptType.STRING)
						: Script.fromString(value.toString());
			}
		});
		// The editors are listed in column order: name, scope, expression, for-each,
		// ignore-when-empty.
		mTableViewer.setCellEditors(new CellEditor[] { createNameEditor(), createScopeEditor(),
				createDataNodeSelectionEditor(null), createDataNodeSelectionEditor(
						DataNodeDialogObjectFilter.createMultipleDataNodeFilter()),
				createIgnoreWhenEmpty()

		});
		// Now we attach all cell editors to the corresponding properties.
		mTableViewer.setColumnProperties(new String[] { NAME_PROPERTY, SCOPE_PROPERTY, EXPRESSION_PROPERTY,
				FOREACH_PROPERTY, IGNORE_WHEN_EMPTY_PROPERTY });
		TableViewerEditor.create(mTableViewer, createFocusCellManager(), createEditorActivationStrategy(), 50);
	}

	/**
	 * Create the focus cell manager which highlights the focused cell.
	 * 
	 * @return the focus cell manager.
	 */
	private TableViewerFocusCellManager createFocusCellManager() {
		return new TableViewerFocusCellManager(mTableViewer, new FocusCellOwnerDrawHighlighter(mTableViewer));
	}

	/**
	 * Return the selected element.
	 * 
	 * @return the selected <tt>KeyObject</tt> or <tt>null</tt> if no such element was selected.
	 */
	protected KeyObject getSelectedElement() {
		// This returns the first selected row holding a KeyObject, or null when nothing is
		// selected.
		TableItem[] selection = mTableViewer.getTable().getSelection();
		if (selection != null) {
			for (TableItem ti : selection) {
				if (ti.getData() instanceof KeyObject) {
					return (KeyObject) ti.getData();
				}
			}
		}
		return null;
	}

	/**
	 * Create the behavior, how the editor is temporarily activated/deactivated.
	 * 
	 * @return the editor activation strategy.
	 */
	private ColumnViewerEditorActivationStrategy createEditorActivationStrategy() {
		ColumnViewerEditorActivationStrategy actSupport = new ColumnViewerEditorActivationStrategy(mTableViewer) {
			@Override
			protected boolean isEditorActivationEvent(ColumnViewerEditorActivationEvent event) {
				if (event.eventType == 5
						|| event.eventType == 2
						|| (event.eventType == 1
								&& (event.keyCode == SWT.CR || event.keyCode == SWT.F2))
						|| event.eventType == 4) {
					return true;
				}
				return false;
			}
		};
		actSupport.setEnableEditorActivationWithKeyboard(true);
		return actSupport;
	}

	protected void insertTableItem() {
		// A new row starts with empty name and expression scripts, PAGE scope, and no for-each or
		// flag.
		KeyObject key = new KeyObject(new Key(Script.fromString(""), KeyScope.PAGE, Script.fromString(""), null, null));
		mValues.add(key);
		// The refresh must come before editElement so the new row has a table item to edit.
		mTableViewer.refresh();

		// Column 0 opens the name editor at once, so the new row is named first.
		mTableViewer.editElement(key, 0);
	}

	/**
	 * Creates the columns of the table for renderer meta keys settings.
	 */
	private void createTableColumns() {
		Table table = mTableViewer.getTable();
		TableColumn column = new TableColumn(table, SWT.NONE);
		column.setText(Messages.getString("RendererMetadataKeysDialog.NameTitle"));
		column.setWidth(150);
		column = new TableColumn(table, SWT.NONE);
		column.setText(Messages.getString("RendererMetadataKeysDialog.ScopeTitle"));
		column.setWidth(75);
		column = new TableColumn(table, SWT.NONE);
		column.setText(Messages.getString("RendererMetadataKeysDialog.ExpressionTitle"));
		column.setWidth(170);
		column = new TableColumn(table, SWT.NONE);
		column.setText(Messages.getString("RendererMetadataKeysDialog.ForEachTitle"));
		column.setWidth(160);
		column = new TableColumn(table, SWT.NONE);
		column.setText(Messages.getString("RendererMetadataKeysDialog.IgnoreWhenEmptyTitle"));
		column.setWidth(140);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);

		// Cell editors are attached only after all five columns exist, because they are matched by
		// position.
		attachCellEditors();
	}

	/**
	 * Check, if the given value may be handled in a <tt>StringScript</tt> because it is a valid name (at least for MTS
	 * code).
	 * 
	 * @param value
	 *            the value to check.
	 * @return <tt>true</tt>, if a <tt>StringScript</tt> should be used.
	 */
	private boolean canUseStringScript(String value) {
		return StringUtilities.isIdentifier(value);
	}

	/**
	 * Check, if the value edited should be an <tt>MTS</tt> pseudo string and if so, then quote it ('lahugla').
	 * 
	 * @param value
	 *            the edited value.
	 * @return the quoted value or the value as is, if a <tt>StringScript</tt> is not required.
	 */

	protected Object quoteEditedValue(Object value) {
		// Null, empty or non-identifier values are returned unchanged; for example, x1 becomes
		// 'x1'.
		if (value instanceof String && !Utils.isEmpty((String) value) && canUseStringScript((String) value)) {
			value = ("'" + value + "'");
		}
		return value;
	}
}
