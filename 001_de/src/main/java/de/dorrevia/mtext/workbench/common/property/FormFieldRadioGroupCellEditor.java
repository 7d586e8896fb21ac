/*
 * Edits a radio-group property of a form field as a read-only drop-down of group labels, plus a
 * dialog button for adding and removing groups and editing their alternate names. Labels come from
 * the EditableRadioGroupLabelsProvider that a subclass returns from getLabelsProvider.
 * createContents must run first, because it stores that provider and builds the combo that the
 * other methods use. Picking an entry stores its index in mSelection and passes the label text to
 * doSetValue, which a subclass can override to convert it to a stored value. The group dialog
 * works on its own array, which is replaced on each add or remove and written back to the provider
 * on OK, after which the combo reloads its labels if groups changed.
 */
package de.dorrevia.mtext.workbench.common.property;

import de.dorrevia.mtext.format.extensions.iforms.components.FormComponent;
import de.dorrevia.mtext.format.extensions.iforms.components.RadioGroup;
import de.dorrevia.mtext.workbench.common.Messages;

import java.text.MessageFormat;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.StatusDialog;
import org.eclipse.jface.viewers.DialogCellEditor;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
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
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

public abstract class FormFieldRadioGroupCellEditor extends DialogCellEditor
{
	private CCombo mCombo;
    /**
     * Index of the chosen label in mItems and in the combo; stays null until a value is set or
     * picked.
     */
    private Integer mSelection;
    
	private EditableRadioGroupLabelsProvider mLabelsProvider;
	/**
	 * Groups shown in the dialog table. Every add or remove replaces this array, and it reaches
	 * the provider only when the dialog closes with OK.
	 */
	private RadioGroup[] mGroups;
	/**
	 * Labels last read from the provider. Entry i is also combo item i, so a combo index can index
	 * this array directly.
	 */
	private String[] mItems;
	/**
	 * Selected row of the group table, shared by the dialog's listeners and openDialogBox. It is
	 * seeded from mSelection when the dialog opens and is null when no row is selected.
	 */
	private Integer mTableSelection;
	
	public FormFieldRadioGroupCellEditor(Composite parent, int style)
	{
		super(parent, style);
	}

	/**
	 * Builds the combo only when the subclass supplies a labels provider; without one it falls
	 * back to the plain DialogCellEditor contents.
	 */
	protected Control createContents(Composite cell)
	{
		mLabelsProvider = getLabelsProvider();
		if (mLabelsProvider != null) {
	        mCombo = new CCombo(cell, SWT.LEFT | SWT.READ_ONLY);
	        mCombo.setFont(cell.getFont());
	        
	        populateComboBoxItems();
	        mCombo.addKeyListener(new KeyAdapter() {
	            public void keyPressed(KeyEvent e) {
	                // Forwarding key presses lets the standard cell editor handling of Escape and
	                // Return cancel or apply the edit.
	                keyReleaseOccured(e);
	            }
	        });
	        mCombo.addSelectionListener(new SelectionAdapter() {
	            public void widgetSelected(SelectionEvent event) {
	                if (mCombo.isFocusControl()) {
	                    mSelection = mCombo.getSelectionIndex();
	                    // The stored value is the label text, not the index. For example, picking
	                    // the second entry passes mItems[1] to doSetValue.
	                    doSetValue(mItems[mSelection]);
	                }
	            }
	        });
	        
	        mCombo.addTraverseListener(new TraverseListener() {
	            public void keyTraversed(TraverseEvent e) {
	                // Cancels Escape and Return traversal, so those keys stay with the combo and
	                // reach the key listener instead of moving focus out of the cell.
	                if (e.detail == SWT.TRAVERSE_ESCAPE || e.detail == SWT.TRAVERSE_RETURN)
	                    e.doit = false;
	            }
	        });		
	        
	        mCombo.addFocusListener(getComboFocusListener());
	        
	        return mCombo;
		}
		
		return super.createContents(cell);
	}
	
    /**
     * Selects the combo entry for an Integer index. Any other value, null included, leaves
     * mSelection and the combo unchanged.
     */
    protected void updateContents(Object value) {
        if (value != null && value instanceof Integer) {
            mSelection = (Integer)value;
            mCombo.select(mSelection);
        }
    }
    
    /**
     * Rebuilds the combo from the provider's current labels in order, so combo indices match
     * mItems, and marks the value valid. It does nothing until createContents has set both the
     * combo and the provider.
     */
    private void populateComboBoxItems() {
        if (mCombo == null || mLabelsProvider == null)
            return;
        
        mItems = mLabelsProvider.getLabels();
        mCombo.removeAll();
        for (int i = 0; i < mItems.length; i++) {
            mCombo.add(mItems[i], i);
        }
        
        setValueValid(true);
    }
	
    /**
     * Validates the current index through isCorrect and records the result. On failure it fills
     * the error message placeholder with the selected label, or with the combo text when the index
     * lies outside mItems. The apply event fires in either case.
     */
    void applyEditorValueAndDeactivate() {
        Object newValue = mSelection;
        
        markDirty();
        boolean isValid = isCorrect(newValue);
        setValueValid(isValid);
        
        if (!isValid) {            
        	if (mItems.length > 0 && (mSelection.intValue() >= 0 && mSelection.intValue() < mItems.length)) {
        		setErrorMessage(MessageFormat.format(getErrorMessage(), (Object[])new String[] { mItems[mSelection.intValue()] } ));
        	} else {
        		setErrorMessage(MessageFormat.format(getErrorMessage(), (Object[])new String[] { mCombo.getText() } ));
        	}
        }
        
        fireApplyEditorValue();
    }
    
    /**
     * Opens the group dialog with the current index as its preselected row. On OK it reloads the
     * combo if groups were added or removed, then returns the combo label at the row left
     * selected, which DialogCellEditor applies. For example, with row 1 selected and items A, B, C
     * it returns B. Cancel or no selection gives null, which keeps the current value.
     */
    protected Object openDialogBox(Control cellEditorWindow)
    {
    	FormFieldGroupDialog dialog = new FormFieldGroupDialog(cellEditorWindow.getShell());
    	mTableSelection = mSelection;
    	if (dialog.open() == FormFieldGroupDialog.OK) {
        	if (dialog.getGroupsModified())
        		populateComboBoxItems();
        	
        	if (mTableSelection != null && mTableSelection.intValue() > -1) {
        		return mCombo.getItem(mTableSelection);
        	}
    	}
    	
    	return null;
    }

    /**
     * Modal dialog listing the provider's radio groups in a two-column table of name and alternate
     * name, with add and remove buttons. Added and removed groups reach the provider only through
     * okPressed.
     */
    class FormFieldGroupDialog extends Dialog
    {
    	private static final String NAME_COLUMN_PROPERTY = "name";
    	private static final String ALTERNATE_NAME_COLUMN_PROPERTY = "altName";
    	
    	private TableViewer groupsTable;
    	/**
    	 * Set by addItem and removeItem only; editing an alternate name does not set it.
    	 */
    	private boolean groupsModified = false;
    	
    	protected FormFieldGroupDialog(Shell parentShell) {
			super(parentShell);
		}
    	
        protected Control createDialogArea(Composite parent)
        {
        	getShell().setText(Messages.getString("FormFieldRadioGroupCellEditor.Manage_groups")); //$NON-NLS-1$
            Composite comp = (Composite)super.createDialogArea(parent);
            
            Label listLabel = new Label(comp, SWT.NONE);
            listLabel.setText(Messages.getString("FormFieldRadioGroupCellEditor.Defined_groups")); //$NON-NLS-1$
            
            groupsTable = new TableViewer(comp, SWT.BORDER | SWT.FULL_SELECTION);
            final Table table = groupsTable.getTable();
            GridData gd = new GridData(GridData.FILL_BOTH);
            gd.heightHint = 100;
            table.setLayoutData(gd);
            final TableColumn nameColumn = new TableColumn(table, SWT.LEFT);
            final TableColumn alternateNameColumn = new TableColumn(table, SWT.LEFT);
            
            nameColumn.setText(Messages.getString("FormFieldRadioGroupCellEditor.Group_name_column")); //$NON-NLS-1$
            nameColumn.setWidth(200);
            alternateNameColumn.setText(Messages.getString("FormFieldRadioGroupCellEditor.Group_alternate_name_column")); //$NON-NLS-1$
            alternateNameColumn.setWidth(200);
            table.setHeaderVisible(true);
            
            Composite buttonComp = new Composite(comp, SWT.NONE);
            buttonComp.setLayout(new GridLayout(2, true));
            buttonComp.setLayoutData(new GridData());
            
            final Button addButton = new Button(buttonComp, SWT.PUSH);
            addButton.setText(Messages.getString("FormFieldRadioGroupCellEditor.Add_group_button")); //$NON-NLS-1$
            addButton.setLayoutData(new GridData());
            
            final Button removeButton = new Button(buttonComp, SWT.PUSH);
            removeButton.setText(Messages.getString("FormFieldRadioGroupCellEditor.Remove_group_button")); //$NON-NLS-1$
            // Stays disabled until a row is selected, either by the user or by the preselection at
            // the end of this method.
            removeButton.setEnabled(false);
            removeButton.setLayoutData(new GridData());
            
            addButton.addSelectionListener(new SelectionAdapter() {
            	public void widgetSelected(SelectionEvent e) {
            		NewGroupDialog dialog = new NewGroupDialog(getShell());
            		if (dialog.open() == Dialog.OK) {
            			addItem(dialog.getResult());
            		}
            	}
            });
            
            removeButton.addSelectionListener(new SelectionAdapter() {
            	public void widgetSelected(SelectionEvent e) {
            		// After removal, the same index points at the following group. If the last row
            		// was removed, the index moves back one: removing row 2 of 3 leaves rows 0 and
            		// 1 and selects row 1.
            		removeItem(mTableSelection);
            		if (mGroups.length > 0) {
            			if (mTableSelection >= mGroups.length)
            				mTableSelection--;
            			
            			table.select(mTableSelection);
            		} else {
            			// No groups are left, so there is nothing to select or remove.
            			mTableSelection = null;
            			removeButton.setEnabled(false);
            		}
            	}
            });
            
            TextCellEditor cellEditor = new TextCellEditor(table);            
            groupsTable.setColumnProperties(new String[] { NAME_COLUMN_PROPERTY, ALTERNATE_NAME_COLUMN_PROPERTY });
            // Only the second column gets an editor, so the name column stays read-only.
            groupsTable.setCellEditors(new TextCellEditor[] { null, cellEditor });
            groupsTable.setCellModifier(new ICellModifier() {
                // JFace passes the TableItem here but the element itself to getValue and
                // canModify, hence the different casts. The new text goes straight into the
                // RadioGroup object, and the refresh shows it.
                public void modify(Object element, String property, Object value) {
                	if (property.equals(ALTERNATE_NAME_COLUMN_PROPERTY)) {
                		RadioGroup group = (RadioGroup)((TableItem)element).getData();
                		group.setAlternateName(value.toString());
                		groupsTable.refresh();
                	}
                }
                
                public Object getValue(Object element, String property) {                	
                	if (property.equals(ALTERNATE_NAME_COLUMN_PROPERTY)) {
                		final RadioGroup group = (RadioGroup)element;
                		return group.getAlternateName();
                	}
                	
                	return null;
                }
                
                public boolean canModify(Object item, String property) {
                	return property.equals(ALTERNATE_NAME_COLUMN_PROPERTY);
                }
            });            
            
            table.addSelectionListener(new SelectionListener() {
				public void widgetSelected(SelectionEvent e) {
					// An index of -1 means the selection was cleared, which disables the remove
					// button.
					mTableSelection = table.getSelectionIndex();
					removeButton.setEnabled(mTableSelection > -1);                			
				}
				
				public void widgetDefaultSelected(SelectionEvent e) {
				}
            });
            
            groupsTable.setContentProvider(new IStructuredContentProvider() {
				public void inputChanged(Viewer v, Object oldInput, Object newInput) {
				}

				public void dispose() {
				}

				// Only a RadioGroup array is accepted as input; anything else shows an empty
				// table.
				public Object[] getElements(Object inputElement) {
					if (inputElement instanceof RadioGroup[])
						return (RadioGroup[])inputElement;
					
					return new Object[0];
				}
            });

            groupsTable.setLabelProvider(new ITableLabelProvider() {
				public void removeListener(ILabelProviderListener listener) {
				}

				public boolean isLabelProperty(Object element, String property) {
					return false;
				}

				public void dispose() {}

				public void addListener(ILabelProviderListener listener) {}

				// Column 0 shows the group name and column 1 the alternate name, matching the
				// order in which the columns were created.
				public String getColumnText(Object element, int columnIndex) {
					final RadioGroup group = (RadioGroup) element;
					switch (columnIndex) {
					case 0:
						return group.getName();
					case 1:
						return group.getAlternateName();
					default:
						return null;
					}
				}

				public Image getColumnImage(Object element, int columnIndex) {
					return null;
				}            	
            });
            
            // Reads the groups afresh each time the dialog area is built, so add and remove
            // changes from a cancelled dialog are not carried over.
            mGroups = mLabelsProvider.getRadioGroups();
            groupsTable.setInput(mGroups);
            
            // Preselects the row whose index equals mTableSelection, which was copied from the
            // editor's current index.
            if (mTableSelection != null) {
                table.select(mTableSelection);
                removeButton.setEnabled(true);
            }
            
            return comp;
        }
        
    	private boolean getGroupsModified() {
			return groupsModified;
		}

		/**
		 * Appends the group at the end of a copy one longer than mGroups and shows the new array.
		 */
		private void addItem(RadioGroup group) {
    		final RadioGroup[] mNewItems = new RadioGroup[mGroups.length + 1];
            System.arraycopy(mGroups, 0, mNewItems, 0, mGroups.length);
            mNewItems[mGroups.length] = group;
            mGroups = mNewItems;
            
            refreshGroups();
            groupsModified = true;
    	}
    	
    	// copies all groups except the one at the given index
    	private void removeItem(int index) {
    		// Walks the shorter array with i while j reads from mGroups and skips index once. For
    		// example, removing index 1 from [a, b, c] gives [a, c].
    		final RadioGroup[] mNewItems = new RadioGroup[mGroups.length - 1];
    		int j = 0;
    		for (int i = 0; i < mNewItems.length; i++) {
    			if (i == index) {
    				j++;
    			}
    			
    			mNewItems[i] = mGroups[j];
    			j++;
    		}
    		
    		mGroups = mNewItems;
    		
    		refreshGroups();
    		groupsModified = true;
    	}
    	
    	private void refreshGroups() {
    		// Setting the input again makes the viewer reread its elements from the new array.
    		groupsTable.setInput(mGroups);
    	}

    	@Override
        protected void okPressed() {
            // Hands the edited array to the provider before the dialog closes, so openDialogBox
            // sees the new labels when it repopulates the combo.
            mLabelsProvider.setRadioGroups(mGroups);
            super.okPressed();
        }

        protected boolean isResizable() {
            return true;
        }
    }
    
    @Override
    protected void doSetFocus()
    {
        // Marks the editor as focused, which stops the combo's focus listener from applying the
        // value when focus moves.
        mFocused = true;
        mCombo.setFocus();
    }
    
    /**
     * Replaces the base cell editor's focus-loss handling by giving focus back to the combo.
     */
    protected void focusLost() 
    {
        mCombo.setFocus();
    }
    
    private FocusListener mComboFocusListener;
    
    /**
     * Creates the listener once and reuses it. Its focusLost applies the value only while mFocused
     * is false; focusGained and doSetFocus both set it to true.
     */
    private FocusListener getComboFocusListener() 
    {
        if (mComboFocusListener == null) {
            mComboFocusListener = new FocusAdapter() {
                public void focusLost(FocusEvent e) {
                    if (!mFocused) {
                        applyEditorValueAndDeactivate();
                    }
                }
                public void focusGained(FocusEvent e) {
                    mFocused = true;
                    super.focusGained(e);
                }
            };
        }
        return mComboFocusListener;
    }
    
    private boolean mFocused;
    
    /**
     * Supplies the labels and radio groups. createContents calls it once and stores the result for
     * all later use.
     */
    public abstract EditableRadioGroupLabelsProvider getLabelsProvider();
    
    /**
     * Asks for a new group's name and alternate name. OK starts disabled and is enabled only after
     * the trimmed name passes FormComponent.isValidFieldName.
     */
    private class NewGroupDialog extends StatusDialog
    {
            /**
             * Trimmed field texts, updated on every change. altName stays null if its field is
             * never edited.
             */
            private String name = null;
            private String altName;
            
            protected NewGroupDialog(Shell parentShell)
            {
                    super(parentShell);
                    setHelpAvailable(false);
            }
            
            protected boolean isResizable()
            {
                    return true;
            }
            
            protected Control createDialogArea(Composite parent)
            {
                    getShell().setText(Messages.getString("FormFieldRadioGroupCellEditor.Create_group_button")); //$NON-NLS-1$
                    Composite comp = (Composite)super.createDialogArea(parent);
                    ((GridLayout)comp.getLayout()).numColumns = 2;
                    GridData gd;
                    
                    Label nameLabel = new Label(comp, SWT.NONE);
                    nameLabel.setText(Messages.getString("FormFieldRadioGroupCellEditor.Group_name_label")); //$NON-NLS-1$
                    gd = new GridData(GridData.FILL_HORIZONTAL);
                    gd.widthHint = 150;
                    
                    final Text nameText = new Text(comp, SWT.BORDER | SWT.SINGLE);
                    nameText.setLayoutData(gd);
                                        
                    Label altNameLabel = new Label(comp, SWT.NONE);
                    altNameLabel.setText(Messages.getString("FormFieldRadioGroupCellEditor.Group_alternate_name_label")); //$NON-NLS-1$
                    final Text altNameText = new Text(comp, SWT.BORDER | SWT.SINGLE);
                    altNameText.setLayoutData(gd);
                    
                    nameText.addModifyListener(new ModifyListener() {

						public void modifyText(ModifyEvent e) {
							name = nameText.getText().trim();
							validateDialog();                			
						}
                    });

                    altNameText.addModifyListener(new ModifyListener() {

						public void modifyText(ModifyEvent e) {
							altName = altNameText.getText().trim();
						}
                    });
                    
                    return comp;
            }

            protected Control createButtonBar(Composite parent)
            {
                    Control ctrl = super.createButtonBar(parent);
                    // Disabled until validateDialog reports a valid name, because no name has been
                    // entered yet.
                    getButton(OK).setEnabled(false);
                    
                    return ctrl;
            }

            private void validateDialog()
            {
                    // An error status shows the message and disables OK; OK_STATUS clears the
                    // message and enables OK again.
                    if (!FormComponent.isValidFieldName(name))
                    	updateStatus(new Status(IStatus.ERROR, 
                                "de.dorrevia.mtext.workbench.common", //$NON-NLS-1$
                                Messages.getString("FormFieldRadioGroupCellEditor.Invalid_radiogroup_name"))); //$NON-NLS-1$
                    else 
                    	updateStatus(Status.OK_STATUS);
            }
            
            public RadioGroup getResult()
            {
                    return new RadioGroup(name, altName, null, null);
            }    
    }   
}
