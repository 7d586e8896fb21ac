/*
 * An SWT composite listing the data sources of one DataBindingDefinition in a single-column table,
 * with a name field and Add, Change and Remove buttons. The binding is fixed at construction, and
 * reload rebuilds the table from it and selects the first source. Selecting a row copies its name
 * into the field and reports that source, or null, to the DataSourceSelectionListeners. Add,
 * Change and Remove modify the binding and the table, then pass the binding to the
 * DataBindingModifiedListeners. The static createRowPanel helper is shared with
 * DataMappingListEditor for its row layouts.
 */
package de.dorrevia.mtext.workbench.databinding.wizard;

import de.dorrevia.mtext.format.dataprovider.DataBindingDefinition;
import de.dorrevia.mtext.format.dataprovider.DataBindingDefinition.DataSourceDefinition;
import de.dorrevia.mtext.workbench.databinding.Messages;

import java.util.ArrayList;
import java.util.Iterator;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

public class DataSourceListEditor extends Composite {

    /**
     * Receives the newly selected source, or null when the table has no selection.
     */
    public interface DataSourceSelectionListener {

        public void dataSourceSelected(DataSourceDefinition dataSource);

    }

    private final ArrayList<DataSourceSelectionListener> mSelectionListeners = 
                            new ArrayList<DataSourceSelectionListener>();

	private Table mDataSourceTable;
    private Action mAddAction;
    private Action mRemoveAction;
    /**
     * Binding whose sources are added, renamed and removed in place.
     */
    private final DataBindingDefinition mDataBinding;
    private Text mNameEdit;
	private Action mChangeAction;
    private final ArrayList<DataBindingModifiedListener> mModifyListeners = 
                            new ArrayList<DataBindingModifiedListener>();
    
    public DataSourceListEditor(Composite parent, int style,
            DataBindingDefinition dataBinding) {
        super(parent, style);
        
        mDataBinding = dataBinding;
        
        GridLayout layout = new GridLayout();
        setLayout(layout);
        layout.numColumns = 1;
        layout.verticalSpacing = 0;

        mDataSourceTable = createDataSourceTable(this);
        GridData layoutData = new GridData(SWT.FILL, 
                SWT.NONE, true, false);
        layoutData.heightHint = 120;
        mDataSourceTable.setLayoutData(layoutData);

        createDataSourceEdit(this);
    }

	/**
	 * Edit area with the name field on a one-column row and the three buttons on a three-column
	 * row below it.
	 */
	private Composite createDataSourceEdit(Composite parent) {
	    Composite result = new Composite(parent, SWT.NONE);
	    GridData layoutData = new GridData(GridData.FILL_HORIZONTAL); 
	    result.setLayoutData(layoutData);
	    
	    GridLayout layout = new GridLayout();
	    result.setLayout(layout);
	    layout.numColumns = 1;
	    layout.verticalSpacing = 1;
	    layout.marginWidth = 0;
	    
	    Composite row1 = createRowPanel(result, 1);
	    layoutData = new GridData(GridData.FILL_HORIZONTAL); 
	    row1.setLayoutData(layoutData);
	    
	    mNameEdit = new Text(row1, SWT.BORDER | SWT.SINGLE);
	    mNameEdit.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent e) {
                checkActionState();
            }
        });
	    layoutData = new GridData(GridData.FILL_HORIZONTAL); 
	    mNameEdit.setLayoutData(layoutData);
	    
	    Composite row2 = createRowPanel(result, 3);
	    
	    createAddButton(row2);
	    createChangeButton(row2);
	    createRemoveButton(row2);
		
	    return result;
	}

	private void createRemoveButton(Composite result) {
	    mRemoveAction = new Action() {
	        @Override
            public void run() {
	            int sel = mDataSourceTable.getSelectionIndex();
	            if (sel > -1) {
	                removeDataSource(sel);
	            }
	        }
	    };
	    mRemoveAction.setText(Messages.getString("DataSourceListEditor.REMOVE_ACTION_TITLE")); //$NON-NLS-1$
	    ActionContributionItem contribution = new ActionContributionItem(mRemoveAction);
	    contribution.fill(result);
	    mRemoveAction.setEnabled(false);
	}

	private void createAddButton(Composite result) {
	    mAddAction = new Action() {
	        @Override
            public void run() {
	            // The non-empty name is checked again at run time, in addition to the button's
	            // enablement.
	            if (mNameEdit.getText().length() > 0) {
	                addDataSource(mNameEdit.getText());
	            }
	        }
	    };
	    mAddAction.setEnabled(false);
	    mAddAction.setText(Messages.getString("DataSourceListEditor.ADD_ACTION_TITLE")); //$NON-NLS-1$
	    ActionContributionItem contribution = new ActionContributionItem(mAddAction);
	    contribution.fill(result);
	}

	private void createChangeButton(Composite result) {
	    mChangeAction = new Action() {
            @Override
            public void run() {
                if (mNameEdit.getText().length() > 0 && 
                        mDataSourceTable.getSelectionIndex() > -1) {
                    changeDataSourceName(mNameEdit.getText());
                }
            }
        };
        mChangeAction.setEnabled(false);
        mChangeAction.setText(Messages.getString("DataSourceListEditor.CHANGE_ACTION_TITLE")); //$NON-NLS-1$
        ActionContributionItem contribution = new ActionContributionItem(mChangeAction);
        contribution.fill(result);
    }

    /**
     * Looks the source up in the binding by the row's text instead of reading the row data, so row
     * text must stay equal to the source name. A negative index yields null.
     */
    private DataSourceDefinition getDataSource(int index) {
	    if (index < 0) {
	        return null;
	    }
	    TableItem item = mDataSourceTable.getItem(index);
	    return mDataBinding.getDataSource(item.getText());
	}

    /**
     * Removes by name; the row is removed only when the binding reports success, but the selection
     * update and notification run either way. The same index stays selected if a row still exists
     * there, otherwise the previous one is selected. Example: with 3 rows, removing index 2
     * selects 1 and removing index 0 selects the new 0.
     */
    private void removeDataSource(int index) {
        TableItem item = mDataSourceTable.getItem(index);
    	if (mDataBinding.removeDataSource(item.getText())) {
    		mDataSourceTable.remove(index);
    	} 
        if (index < mDataSourceTable.getItemCount()) {
            mDataSourceTable.select(index);
        } else if (index > 0) {
            mDataSourceTable.select(index - 1);
        }
        editSelectedEntry();
        fireModified();
    }

    /**
     * Creates the source with a null second argument and appends an unselected row. Button states
     * are then re-evaluated against the binding, which now contains the new source.
     */
    private void addDataSource(String value) {
        DataSourceDefinition dataSource = new DataSourceDefinition(value, null);
        mDataBinding.addDataSource(dataSource);
        createItem(dataSource);
        checkActionState();
        fireModified();
    }

    private void createItem(DataSourceDefinition value) {
        TableItem item = new TableItem(mDataSourceTable, SWT.NONE);
        item.setText(value.getName());
        item.setData(value);
    }

    /**
     * Single left-aligned column that starts at 80 pixels and cannot be resized by the user. The
     * resize listener stretches it to the table's inner width.
     */
    private Table createDataSourceTable(Composite parent) {
        Table result = new Table(parent, SWT.FULL_SELECTION | SWT.BORDER | SWT.V_SCROLL
                | SWT.H_SCROLL | SWT.SINGLE);

        final TableColumn col = new TableColumn(result, SWT.LEFT);
        col.setText(Messages.getString("DataSourceListEditor.DATA_COLUMN_TITLE")); //$NON-NLS-1$
        col.setWidth(80);
        col.setResizable(false);
        result.setHeaderVisible(true);
        result.addControlListener(new ControlAdapter() {
            @Override
            public void controlResized(ControlEvent e) {
                // Example: with a bounds width of 200, a border of 2 and a grid line width of 1,
                // the column becomes 200 - 4 - 2 = 194.
                col.setWidth(result.getBounds().width - 2 * result.getBorderWidth() - 2 * result.getGridLineWidth());
            }
        });

        result.addSelectionListener(new SelectionListener() {
            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
                widgetSelected(e);
            }
            @Override
            public void widgetSelected(SelectionEvent e) {
                editSelectedEntry();
            }
            
        });
        
        return result;
    }

    /**
     * The name field is filled from the row data, while the source passed to listeners is looked
     * up again by name through getDataSource. With no selection, the field is cleared and
     * listeners receive null.
     */
    private void editSelectedEntry() {
        int selectionIndex = mDataSourceTable.getSelectionIndex();
        if (selectionIndex > -1) {
            TableItem it = mDataSourceTable.getItem(selectionIndex);
            DataSourceDefinition entry = (DataSourceDefinition)it.getData();
            mNameEdit.setText(entry.getName());
            
            fireDataSourceSelected(getDataSource(selectionIndex));
            
        } else {
            mNameEdit.setText(""); //$NON-NLS-1$
            mChangeAction.setEnabled(false);
            
            fireDataSourceSelected(null);
        }
        checkActionState();
    }

    private void fireDataSourceSelected(DataSourceDefinition dataSource) {
        int cnt = mSelectionListeners.size();
        for (int i = 0; i < cnt; ++i) {
            mSelectionListeners.get(i).dataSourceSelected(dataSource);
        }
    }

    public void addSelectionListener(DataSourceSelectionListener listener) {
        mSelectionListeners.add(listener);
    }
    
    public void removeSelectionListener(DataSourceSelectionListener listener) {
        mSelectionListeners.remove(listener);
    }
    
    /**
     * SWT's programmatic setSelection fires no selection event, so editSelectedEntry is called
     * explicitly. It runs even when the table is empty, so listeners always learn the first source
     * or null.
     */
    public void reload() {
        mDataSourceTable.removeAll();
        Iterator<DataSourceDefinition> it = mDataBinding.getDataSources();
        while (it.hasNext()) {
            createItem(it.next());
        }
        if (mDataSourceTable.getItemCount() > 0) {
            mDataSourceTable.setSelection(0);
        }
        editSelectedEntry();
    }

    /**
     * Renames through the binding and then updates the row text, so later getDataSource lookups by
     * row text still find the source.
     */
    private void changeDataSourceName(String name) {
        int idx = mDataSourceTable.getSelectionIndex();
        if (idx > -1) {
            TableItem item = mDataSourceTable.getItem(idx);
            DataSourceDefinition data = (DataSourceDefinition)item.getData();
            mDataBinding.setDataSourceName(data, name);
            item.setText(name);
            checkActionState();
            fireModified();
        }
    }

    /**
     * A name is usable only if it is non-empty and findDataSource returns null for it. Add needs a
     * usable name, Change also needs a selection, and Remove needs only a selection. Example: with
     * sources "a" and "b", typing "a" disables Add and Change, while typing "c" with "b" selected
     * enables all three.
     */
    private void checkActionState() {
        String text = mNameEdit.getText();
        boolean enabled = false;
        if (text.length() > 0) {
            enabled = mDataBinding.findDataSource(text) == null;
        }
        mAddAction.setEnabled(enabled);
        boolean hasSelection = mDataSourceTable.getSelectionIndex() > -1;
        mChangeAction.setEnabled(enabled && hasSelection);
        mRemoveAction.setEnabled(hasSelection);
    }
    
    public void addDataBindingModifiedListener(DataBindingModifiedListener listener) {
        mModifyListeners.add(listener);
    }

    public void removeDataBindingModifiedListener(DataBindingModifiedListener listener) {
        mModifyListeners.remove(listener);
    }

    /**
     * Each listener receives the binding object itself, not a copy.
     */
    private void fireModified() {
        int cnt = mModifyListeners.size();
        for (int i = 0; i < cnt; ++i) {
            mModifyListeners.get(i).dataBindingModified(mDataBinding);
        }
    }
    
    
    /**
     * Package-private helper, also used by DataMappingListEditor. It builds a borderless row with
     * the given column count, zero margins and 1-pixel vertical spacing. Callers set the row's
     * layout data themselves.
     */
    static Composite createRowPanel(Composite parent, int columns) {
        Composite row = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.numColumns = columns;
        layout.verticalSpacing = 1;
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        row.setLayout(layout);
        return row;
    }

}
