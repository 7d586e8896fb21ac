/*
 * An SWT composite that shows and edits the mappings of one data source. It has a two-column table
 * of name and path, a name field, a path field with a Browse button, and Add, Change and Remove
 * buttons. setData loads the source's mappings into the table and enables the fields. Selecting a
 * row copies its name and path into the fields, and every text change re-evaluates which buttons
 * are enabled. Add, Change and Remove update both the data source object and the table, then pass
 * the source to the registered DataBindingModifiedListeners through dataSourceModified. The Browse
 * dialog filters by the project stored through setProject.
 */
package de.dorrevia.mtext.workbench.databinding.wizard;

import de.dorrevia.mtext.format.dataprovider.DataBindingDefinition;
import de.dorrevia.mtext.format.dataprovider.DataBindingDefinition.DataMappingDefinition;
import de.dorrevia.mtext.format.dataprovider.DataBindingDefinition.DataSourceDefinition;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.InvalidFolderNameException;
import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;
import de.dorrevia.mtext.workbench.common.dialogs.ResourceTypeFileDialogFilter;
import de.dorrevia.mtext.workbench.common.dialogs.WorkspaceFileDialog;
import de.dorrevia.mtext.workbench.databinding.Messages;

import java.util.ArrayList;
import java.util.Iterator;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.window.Window;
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

public class DataMappingListEditor extends Composite {

    private Table mDataMappingTable;
    private Action mAddAction;
    private Action mChangeAction;
    private Action mRemoveAction;
    /**
     * Source being edited; it stays null until setData receives a non-null value. While it is
     * null, checkActionState keeps every button disabled.
     */
    private DataBindingDefinition.DataSourceDefinition mData;
	private Text mNameEdit;
	private Text mPathEdit;
    private Action mBrowseAction;
    private IProject mProject;

    /**
     * Listeners notified after each add, change or remove, in the order they were registered.
     */
    private final ArrayList<DataBindingModifiedListener> mListeners = new ArrayList<DataBindingModifiedListener>();
    
    public DataMappingListEditor(Composite parent, int style) {
        super(parent, style);

        GridLayout layout = new GridLayout();
        setLayout(layout);
        layout.numColumns = 1;
        layout.verticalSpacing = 0;

        mDataMappingTable = createDataMappingTable(this);
        GridData layoutData = new GridData(SWT.FILL, 
                SWT.NONE, true, false);
        layoutData.heightHint = 120;
        mDataMappingTable.setLayoutData(layoutData);

        createMappingEdit(this);
    }

    /**
     * Add needs a loaded source, a non-empty name and a non-empty path that DocumentName.fromPath
     * accepts without throwing InvalidFolderNameException. Change needs the same plus a selected
     * row. Remove needs only a loaded source and a selection. Example: with the name "orders", an
     * empty path and row 0 selected, only Remove is enabled.
     */
    private void checkActionState() {
        boolean makeEnabled = false;
        if (mData != null) {
            String name = mNameEdit.getText();
            String path = mPathEdit.getText();
            if (name.length() > 0 && path.length() > 0) {
		        try {
                    // The parsed name is discarded; the call serves only as a path validity check.
                    DocumentName.fromPath(path);
		            makeEnabled = true;
		        } catch (InvalidFolderNameException e) {
		            // nothing to do
		        }
            }
        }
        mAddAction.setEnabled(makeEnabled);
        
        int selectionIndex = mDataMappingTable.getSelectionIndex();
        mChangeAction.setEnabled(makeEnabled && selectionIndex > -1);
        mRemoveAction.setEnabled(mData != null && selectionIndex > -1);
    }
    
	/**
	 * Builds the edit area under the table. The first row places the name field and the path panel
	 * side by side in two columns, and the second row holds the three buttons in three columns.
	 */
	private Composite createMappingEdit(Composite parent) {
	    Composite result = new Composite(parent, SWT.NONE);
	    GridData layoutData = new GridData(GridData.FILL_HORIZONTAL); 
	    result.setLayoutData(layoutData);
	    
	    GridLayout layout = new GridLayout();
	    result.setLayout(layout);
	    layout.numColumns = 1;
	    layout.verticalSpacing = 1;
	    layout.marginHeight = 5;
	    layout.marginWidth = 0;
	    
	    Composite row1 = DataSourceListEditor.createRowPanel(result, 2);
	    layoutData = new GridData(GridData.FILL_HORIZONTAL); 
	    row1.setLayoutData(layoutData);
	    
	    createNameEdit(row1);
	    createPathEdit(row1);
	    
	    Composite row2 = DataSourceListEditor.createRowPanel(result, 3);
	    
	    createAddButton(row2);
	    createChangeButton(row2);
	    createRemoveButton(row2);
	    
	    return result;
	}

	private void createRemoveButton(Composite result) {
	    mRemoveAction = new Action() {
	        @Override
            public void run() {
	            removeSelectedMapping();
	        }
	    };
	    mRemoveAction.setText(Messages.getString("DataMappingListEditor.REMOVE_ACTION_TITLE")); //$NON-NLS-1$
	    ActionContributionItem contribution = new ActionContributionItem(mRemoveAction);
	    contribution.fill(result);
	    mRemoveAction.setEnabled(false);
	}

	private void createAddButton(Composite result) {
	    mAddAction = new Action() {
	        @Override
            public void run() {
	            // The field texts are read when the action runs, not when the button is created.
	            addMapping(mNameEdit.getText(), mPathEdit.getText());
	        }
	    };
	    mAddAction.setEnabled(false);
	    mAddAction.setText(Messages.getString("DataMappingListEditor.ADD_ACTION_TITLE")); //$NON-NLS-1$
	    ActionContributionItem contribution = new ActionContributionItem(mAddAction);
	    contribution.fill(result);
	}

	private void createChangeButton(Composite result) {
	    mChangeAction = new Action() {
	        @Override
            public void run() {
	            changeSelectedMapping(mNameEdit.getText(), mPathEdit.getText());
	        }
	    };
	    mChangeAction.setEnabled(false);
	    mChangeAction.setText(Messages.getString("DataMappingListEditor.CHANGE_ACTION_TITLE")); //$NON-NLS-1$
	    ActionContributionItem contribution = new ActionContributionItem(mChangeAction);
	    contribution.fill(result);
	}

	/**
	 * Does nothing without a selection. The row's visible text is updated first. The name then
	 * goes through mData.setMappingName, while the URL is set directly on the mapping object held
	 * as the row's data.
	 */
	private void changeSelectedMapping(String name, String path) {
        int selectedIndex = mDataMappingTable.getSelectionIndex();
        if (selectedIndex > -1) {
            TableItem it = mDataMappingTable.getItem(selectedIndex);
            it.setText(0, name);
            it.setText(1, path);
            DataMappingDefinition mapping = (DataMappingDefinition)it.getData();
            mData.setMappingName(mapping, name);
            mapping.setMappingUrl(path);
            fireModified();
        }
	    
	}

	/**
	 * Two-column panel holding a horizontally growing path field and the Browse button. The field
	 * starts disabled until setData gets a non-null source.
	 */
	private void createPathEdit(Composite parent) {
	    Composite result = DataSourceListEditor.createRowPanel(parent, 2);
	    GridData layoutData = new GridData(GridData.FILL_HORIZONTAL);
	    result.setLayoutData(layoutData);
	    
	    mPathEdit = new Text(result, SWT.BORDER | SWT.SINGLE);
	    layoutData = new GridData(GridData.FILL_HORIZONTAL);
	    mPathEdit.setLayoutData(layoutData);
	    mPathEdit.setEnabled(false);
	    mPathEdit.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent e) {
                checkActionState();
            }
        });
	    
        mBrowseAction = new Action() {
            @Override
            public void run() {
                browseMappingPath();
            }
        };
        mBrowseAction.setText(Messages.getString("DataMappingListEditor.BROWSE_ACTION_TITLE")); //$NON-NLS-1$
        ActionContributionItem contribution = new ActionContributionItem(mBrowseAction);
        contribution.fill(result);
	}

	/**
	 * Opens a workspace file dialog limited to simple and XSLT mapping resources of mProject,
	 * starting from the current path text. Only OK replaces the path, and that text change runs
	 * checkActionState through the modify listener.
	 */
	private void browseMappingPath() {
        ResourceTypeFileDialogFilter filter = new ResourceTypeFileDialogFilter(
                mProject, 
                new WorkbenchResourceType[] { 
                        WorkbenchResourceType.SIMPLE_MAPPING,
                        WorkbenchResourceType.XSLT_MAPPING });
        WorkspaceFileDialog dlg = new WorkspaceFileDialog(
                getShell(), 
                filter, 
                mPathEdit.getText(), 
                false, false);
        if (dlg.open() == Window.OK) {
            mPathEdit.setText(dlg.getResourceFileName());
        }
	}

	private void createNameEdit(Composite result) {
		mNameEdit = new Text(result, SWT.BORDER | SWT.SINGLE);
	    mNameEdit.setEnabled(false);
	    mNameEdit.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent e) {
                checkActionState();
            }
        });
	}

	/**
	 * Creates the mapping with a null third argument, adds it to the source and appends a row. The
	 * new row is not selected, so the fields keep their text.
	 */
	private void addMapping(String name, String path) {
        DataMappingDefinition mapping = new DataMappingDefinition(name, path, null);
        mData.addMapping(mapping);
        addTableEntry(mapping);
        fireModified();
	}

    /**
     * Column 0 shows the name and column 1 shows the URL. The mapping object is stored as row data
     * so change, remove and edit can get it back from the row.
     */
    private void addTableEntry(DataMappingDefinition mapping) {
        TableItem item = new TableItem(mDataMappingTable, SWT.NONE);
	    item.setText(0, mapping.getName());
	    item.setText(1, mapping.getMappingUrl());
	    item.setData(mapping);
    }

    /**
     * Removes the mapping from the source first, then removes the row. Selection moves to the
     * previous row, or to the new first row when row 0 was removed. Example: removing index 2 of 4
     * selects index 1, and removing index 0 of 3 selects the new index 0. Removing the only row
     * leaves no selection, so editSelectedEntry clears both fields.
     */
    private void removeSelectedMapping() {
        int selectedIndex = mDataMappingTable.getSelectionIndex();
        if (selectedIndex > -1) {
            TableItem item = mDataMappingTable.getItem(selectedIndex);
            DataMappingDefinition mapping = (DataMappingDefinition)item.getData();
            mData.removeMapping(mapping);
            mDataMappingTable.remove(selectedIndex);
            if (selectedIndex > 0) {
                mDataMappingTable.setSelection(selectedIndex - 1);
            } else if (mDataMappingTable.getItemCount() > 0) {
                mDataMappingTable.setSelection(0);
            }
            editSelectedEntry();
            fireModified();
        }
    }
    
    /**
     * Full-row, single-selection table with a visible header and two left-aligned columns, each
     * starting at 120 pixels.
     */
    private Table createDataMappingTable(Composite parent) {
        Table result = new Table(parent, SWT.FULL_SELECTION | SWT.BORDER | SWT.V_SCROLL
                | SWT.H_SCROLL | SWT.SINGLE);
        result.setHeaderVisible(true);
        final TableColumn col1 = new TableColumn(result, SWT.LEFT);
        col1.setText(Messages.getString("DataMappingListEditor.DATA_MAPPING_COLUMN")); //$NON-NLS-1$
        col1.setWidth(120);
        final TableColumn col2 = new TableColumn(result, SWT.LEFT);
        col2.setText(Messages.getString("DataMappingListEditor.PATH_MAPPING_COLUMN")); //$NON-NLS-1$
        col2.setWidth(120);

        result.addSelectionListener(new SelectionListener() {

            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
                // Double-click or Enter is handled the same way as a plain selection.
                widgetSelected(e);
            }
            @Override
            public void widgetSelected(SelectionEvent e) {
                editSelectedEntry();
            }
            
        });

        // If the table is resized then adjust size of second column so
        // that it always exactly spans the remaining width.
        result.addControlListener(new ControlAdapter() {

            @Override
            public void controlResized(ControlEvent e) {
                // Example: with a bounds width of 300, a border of 1, a grid line width of 0 and
                // col1 at 120, col2 becomes 300 - 2 - 0 - 120 = 178.
                col2.setWidth(result.getBounds().width - 2 * result.getBorderWidth()
                        - 2 * result.getGridLineWidth() - col1.getWidth());
            }
            
        });
        
        return result;
    }

    /**
     * Enables Remove from the selection alone, without the mData check that checkActionState
     * applies. Writing the fields fires their modify listeners, so checkActionState then runs as
     * well.
     */
    private void editSelectedEntry() {
        int selectionIndex = mDataMappingTable.getSelectionIndex();
        
        mRemoveAction.setEnabled(selectionIndex > -1);
        
        if (selectionIndex > -1) {
            TableItem it = mDataMappingTable.getItem(selectionIndex);
            DataMappingDefinition entry = (DataMappingDefinition)it.getData();
            mNameEdit.setText(entry.getName());
            mPathEdit.setText(entry.getMappingUrl());
        } else {
            mNameEdit.setText(""); //$NON-NLS-1$
            mPathEdit.setText(""); //$NON-NLS-1$
        }
    }

	/**
	 * Covariant override of Widget.getData; it returns the edited source rather than any widget
	 * data.
	 */
	@Override
	public DataSourceDefinition getData() {
		return mData;
	}

	/**
	 * Overloads Widget.setData(Object) rather than overriding it, so only a
	 * DataSourceDefinition-typed argument reaches this method. Passing null disables the fields
	 * and empties the table. Otherwise the table is rebuilt in the source's iterator order and the
	 * first row is selected and copied into the fields. SWT's programmatic setSelection sends no
	 * selection event, which is why editSelectedEntry is called explicitly.
	 */
	public void setData(DataSourceDefinition data) {
		mData = data;
		
		mNameEdit.setEnabled(data != null);
		mPathEdit.setEnabled(data != null);
		
		mDataMappingTable.removeAll();
		if (data != null) {
            Iterator<DataMappingDefinition> it = data.getMappings();
            while (it.hasNext()) {
                addTableEntry(it.next());
            }
        }
        
        if (mDataMappingTable.getItemCount() > 0) {
            mDataMappingTable.setSelection(0);
            editSelectedEntry();
        }

        checkActionState();
	}

    public IProject getProject() {
        return mProject;
    }

    public void setProject(IProject project) {
        mProject = project;
    }

    public void addDataBindingModifiedListener(DataBindingModifiedListener listener) {
        mListeners.add(listener);
    }

    public void removeDataBindingModifiedListener(DataBindingModifiedListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Passes the same mData object that was edited in place. The listener count is read once,
     * before the loop starts.
     */
    private void fireModified() {
        int cnt = mListeners.size();
        for (int i = 0; i < cnt; ++i) {
            mListeners.get(i).dataSourceModified(mData);
        }
    }

}
