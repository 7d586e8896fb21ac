/*
 * Dialog for editing a list of UserData name/expression pairs in a two-column table. The
 * constructor rebuilds the caller's entries into UserDataObject wrappers (mValues), and that list
 * is the table input. Cell edits swap each wrapper's UserData, and the add and delete tool items
 * change mValues and refresh the viewer. After each change the status is re-validated and shows an
 * error for the first row with an empty name or expression. Only pressing OK runs computeResult,
 * so getDialogResult is null after Cancel. Names are chosen from localized descriptions of the
 * OmsPostProcessorContextConstants values and stored as the constant names.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.properties;

import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.dom.oms.UserData;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.workbench.common.properties.DataNodeDialogObjectPropertyEditor;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ContentDesignerPlugin;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractObject;
import de.dorrevia.mtext.workbench.common.property.EditableComboBoxCellEditor;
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
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerEditor;
import org.eclipse.jface.viewers.TableViewerFocusCellManager;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.SelectionStatusDialog;

public class UserDataDialog extends SelectionStatusDialog implements IResultDialog
{
    /**
     * Column property keys. attachCellEditors registers them in column order, so the cell modifier
     * receives NAME_PROPERTY for column 0 and EXPRESSION_PROPERTY for column 1.
     */
    private static final String NAME_PROPERTY = "NAME";
    private static final String EXPRESSION_PROPERTY = "EXPRESSION";

    /**
     * Each value's name is a name the user can store. Message keys for its description
     * (loadOmsParams) and for its value-constraint hint (the cell modifier) are derived from that
     * name.
     */
    enum OmsPostProcessorContextConstants {
        CONFIDENTIAL,
        ISTACK_THROW_EXCEPTION;
    }
    
    /**
     * Editable row wrapper. The UserData is never changed in place: each setter swaps in a new
     * UserData that keeps the other field.
     */
    private class UserDataObject
    {
        private UserData mUserData;

        private UserDataObject(UserData def)
        {
            mUserData = def;
        }
        
        public String getName()
        {
            return mUserData.getName();
        }
        
        public String getExpression()
        {
            return mUserData.getExpression();
        }
        
        public void setName(String name)
        {
            // Reuses the existing expression Script object and replaces only the name.
            mUserData = new UserData(name, mUserData.getExpressionScript());
        }
        
        public void setExpression(String expression)
        {
            // Parses the edited text into a new Script and keeps the current name.
            mUserData = new UserData(mUserData.getName(), Script.fromString(expression));
        }
    }

    /**
     * One object serves as both the content provider and the table label provider. Its listener
     * and lifecycle methods do nothing, and no property change triggers relabelling.
     */
    private class UserDataContentLabelProvider implements IStructuredContentProvider, ITableLabelProvider
    {
        public void addListener(ILabelProviderListener listener)
        {
        }

        public void dispose()
        {
        }

        public boolean isLabelProperty(Object element, String property)
        {
            return false;
        }

        public void removeListener(ILabelProviderListener listener)
        {
        }

        public Image getColumnImage(Object element, int columnIndex)
        {
            return null;
        }

        public String getColumnText(Object element, int columnIndex)
        {
            UserDataObject param = (UserDataObject) element;
            // Column 0 shows the name, and any other column index shows the expression.
            return columnIndex == 0 ? param.getName() : param.getExpression();
        }

        public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
        {
        }

        public Object[] getElements(Object inputElement)
        {
            // The only input ever set is mValues, so this returns a snapshot array of the current
            // wrappers in list order.
            return ((List) inputElement).toArray();
        }
    }

    /**
     * Working copy shown in the table. Its changes reach the caller only through computeResult.
     */
    private List<UserDataObject> mValues = new ArrayList<UserDataObject>();
    /**
     * Stays null until OK triggers computeResult.
     */
    private List<UserData> mResult;
    private ToolItem mAddItem;
    private ToolItem mDeleteItem;
    private TableViewer mTableViewer;
    private AbstractObject mParentModel;
    protected boolean mEditorButtonFocused;
    /**
     * Parallel arrays filled by loadOmsParams: description i belongs to constant i, and
     * getUserDataConstant relies on that pairing.
     */
    private String[] mUserDataConstants;
    private String[] mUserDataConstantsDescriptions;
    /**
     * Hint line below the table. It is set when an expression cell's editor reads its value and
     * cleared on every applied edit.
     */
    private Label mInfoLabel;

    public UserDataDialog(Shell parent, List<UserData> params, AbstractObject parentObject)
    {
        super(parent);
        setTitle(Messages.getString("UserDataDialog.Title")); 
        for (UserData param : params) 
            mValues.add(new UserDataObject(new UserData(param.getName(), new Script(param.getExpressionScript()))));
        mParentModel = parentObject;
        setStatusLineAboveButtons(true);
        // Runs in the constructor so that both arrays exist before the dialog area and the name
        // editor read them.
        loadOmsParams();
    }

	private void loadOmsParams() {
		List<String> constants = new ArrayList<String>();
        List<String> descriptions = new ArrayList<String>();
		for (OmsPostProcessorContextConstants omsPostProcessorContextConstant : OmsPostProcessorContextConstants.values()) {
			constants.add(omsPostProcessorContextConstant.toString());
			// Example: for CONFIDENTIAL the key looked up is
			// UserDataDialog.UserDataConstantsDescription.CONFIDENTIAL, and the enum's declaration
			// order fixes the array order.
			String description = Messages.getString("UserDataDialog.UserDataConstantsDescription." + omsPostProcessorContextConstant);
			descriptions.add(description);
		}
		mUserDataConstants = constants.toArray(new String[0]);
        mUserDataConstantsDescriptions = descriptions.toArray(new String[0]);
	}

    public Object getDialogResult()
    {
        return mResult;
    }

    /**
     * SelectionStatusDialog calls this when OK is pressed, before closing. It collects each
     * wrapper's current UserData in table order into a fresh list.
     */
    protected void computeResult()
    {
        mResult = new ArrayList<UserData>();
        for (UserDataObject o : mValues)
            mResult.add(o.mUserData);
    }

    protected Control createDialogArea(Composite parent)
    {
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
        mAddItem.setImage(ContentDesignerPlugin.getImage("icons/add.gif")); //$NON-NLS-1$
        mAddItem.addSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent e)
            {
                insertTableItem();
            }
        });

        mDeleteItem = new ToolItem(toolbar, SWT.FLAT);
        mDeleteItem.setImage(ContentDesignerPlugin.getImage("icons/delete.gif")); //$NON-NLS-1$
        mDeleteItem.addSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent e)
            {
                deleteTableItem();
            }
        });

        // MULTI allows several rows to be selected, but deleteTableItem removes only the first
        // selected row.
        mTableViewer = new TableViewer(main, SWT.BORDER | SWT.FULL_SELECTION | SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);
        Table table = mTableViewer.getTable();
        table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        // Columns and cell editors are attached before providers and input are set. The cell
        // modifier touches mInfoLabel only during editing, after this method has returned, so it
        // does not matter that the label is created further down.
        createTableColumns();
        SWTUtils.adjustMinimumTableRowHeight(table);

        UserDataContentLabelProvider provider = new UserDataContentLabelProvider();
        mTableViewer.setContentProvider(provider);
        mTableViewer.setLabelProvider(provider);
        // The viewer holds mValues itself, so adding or removing wrappers needs only a refresh,
        // not a new input.
        mTableViewer.setInput(mValues);

        table.setFocus();

        // for value constraint hints of the edited entry
        Composite hintArea = new Composite(main, SWT.NONE);
        GridData layoutData2 = new GridData(SWT.FILL, SWT.CENTER, true, false);
        hintArea.setLayoutData(layoutData2);
        hintArea.setLayout(new GridLayout(1, false));


        mInfoLabel = new Label(hintArea, SWT.NONE);
        mInfoLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

        return composite;
    }

    private DataNodeDialogObjectPropertyEditor createExpressionEditor()
    {
        // Reuses the data-node property editor for the expression column, bound to the parent
        // model with the table as its parent control.
        DataNodePropertyDescriptorFactory factory = new DataNodePropertyDescriptorFactory(null, false);
        DataNodeDialogObjectPropertyEditor editor = factory.createDataNodeDefPropertyEditor(mParentModel, mTableViewer.getTable(), null);
        editor.setHandleTraverseEvents(true);

        return editor;
    }
    
    /**
     * Reverse lookup from combo text to a constant. Text equal to a description yields the
     * constant at the same index, and any other text, such as a hand-typed name, is returned
     * unchanged. Example: choosing the CONFIDENTIAL description gives "CONFIDENTIAL", and typing
     * "foo" gives "foo".
     */
    public String getUserDataConstant(String text)
    {
        for (int i = 0; i < mUserDataConstantsDescriptions.length; i++)
            if (mUserDataConstantsDescriptions[i].equals(text))
                return mUserDataConstants[i];
        
        return text;
    }

    private CellEditor createParamNameEditor()
    {
        // The combo lists the localized descriptions, not the constant names.
        EditableComboBoxCellEditor.ValueProvider values = new EditableComboBoxCellEditor.ValueProvider() {
            public String[] values()
            {
                return mUserDataConstantsDescriptions;
            }};

        final EditableComboBoxCellEditor editor = new EditableComboBoxCellEditor(mTableViewer.getTable(), SWT.NONE, values) {
            // Maps the shown description back to its constant, so the cell modifier stores the
            // constant name rather than the description.
            @Override
            protected Object doGetValue()
            {
                String text = ((CCombo) getControl()).getText();
                return getUserDataConstant(text);
            }
        };
        
        ((CCombo) editor.getControl()).addSelectionListener(new SelectionListener()
        {
            // Choosing an entry from the list sets the editor value to the mapped constant at
            // once, without waiting for the edit to be applied.
            public void widgetSelected(SelectionEvent e)
            {
                CCombo cCombo = (CCombo) editor.getControl();
                String text = cCombo.getText();
                String userDataConstant = getUserDataConstant(text);
                editor.setValue(userDataConstant);
            }

            public void widgetDefaultSelected(SelectionEvent e)
            {
            }
        });
        
        return editor;
    }

    protected void updateToolItems()
    {
        // Delete is enabled only while the table has a selection. Every add, delete or edit also
        // re-validates.
        mDeleteItem.setEnabled(!mTableViewer.getSelection().isEmpty());
        updateOKStatus();
    }

    /**
     * A validation message becomes an ERROR status, which SelectionStatusDialog shows in the
     * status line above the buttons and uses to disable OK. No message gives an OK status with
     * empty text.
     */
    protected void updateOKStatus()
    {
        String message = validateParams();
        IStatus status;
        if (message == null)
            status = new Status(IStatus.OK, PlatformUI.PLUGIN_ID, IStatus.OK, "", null); //$NON-NLS-1$ //$NON-NLS-2$
        else
            status = new Status(IStatus.ERROR, PlatformUI.PLUGIN_ID, IStatus.ERROR, message, null);

        updateStatus(status);
    }

    private String validateParams()
    {
        // Checks rows in order and reports only the first problem, testing the name before the
        // expression; an empty list is valid. Example: rows (A, x) and ("", y) give the empty-name
        // message.
        for (UserDataObject def: mValues)
        {
            if (Utils.isEmpty(def.getName()))
                return Messages.getString("UserDataDialog.ErrEmptyName"); //$NON-NLS-1$
                    
            if (Utils.isEmpty(def.getExpression()))
                return Messages.getString("UserDataDialog.ErrEmptyExpression"); //$NON-NLS-1$

        }

        return null;
    }

    protected void deleteTableItem()
    {
        // Acts on the first selected wrapper only. With nothing selected, the list is left alone
        // and only the tool items and status are updated.
        UserDataObject param = getSelectedElement();
        if (param != null)
        {
            mValues.remove(param);
            mTableViewer.refresh();
        }

        updateToolItems();
    }

    private void attachCellEditors()
    {
        // Every cell of every row is editable.
        mTableViewer.setCellModifier(new ICellModifier()
        {
            public boolean canModify(Object element, String property)
            {
                return true;
            }

            public Object getValue(Object element, String property)
            {
                if (NAME_PROPERTY.equals(property))
                    return ((UserDataObject) element).getName();
                else 
                {
                    // The viewer reads the expression value when that cell's editor opens. The
                    // hint label then shows the constraint message keyed by this row's name, and
                    // rows with an empty or null name leave the label as it is.
                    UserDataObject param = (UserDataObject) element;
                    if (param.getName() != null && !param.getName().isEmpty())
                    {
                        String string = Messages.getString("UserDataDialog.UserDataConstantsValueConstraint." + param.getName());
                        mInfoLabel.setText(string);
                    }
                    return ((UserDataObject) element).getExpression();
                }
            }

            public void modify(Object element, String property, Object value)
            {
                // Clears any hint set by getValue once an edit is applied.
                mInfoLabel.setText("");
                // JFace passes the table item here rather than the element, so the wrapper is
                // taken from the item's data.
                UserDataObject param = (UserDataObject) ((TableItem) element).getData();
                if (NAME_PROPERTY.equals(property))
                    param.setName(value.toString());
                else
                    param.setExpression(value.toString());

                // Re-validates with the new value before the row is redrawn, so the status and the
                // Delete state match the table.
                updateToolItems();
                mTableViewer.refresh(param);
            }
        });

        mTableViewer.setCellEditors(new CellEditor[] {
            createParamNameEditor(), 
            createExpressionEditor()
            });

        mTableViewer.setColumnProperties(new String[] { 
            NAME_PROPERTY, 
            EXPRESSION_PROPERTY 
            });

        // Routes editor activation through the focus-cell manager and the activation strategy
        // built below.
        TableViewerEditor.create(mTableViewer, createFocusCellManager(), createEditorActivationStrategy(), 50);
    }

    private TableViewerFocusCellManager createFocusCellManager()
    {
        // Highlights the focused cell so that keyboard movement between cells is visible.
        return new TableViewerFocusCellManager(mTableViewer, new FocusCellOwnerDrawHighlighter(mTableViewer));
    }
    
    /**
     * Returns the first selected item whose data is a UserDataObject, or null when nothing
     * suitable is selected.
     */
    protected UserDataObject getSelectedElement()
    {
        TableItem[] selection = mTableViewer.getTable().getSelection();
        if (selection != null)
        {
            for (TableItem ti: selection)
                if (ti.getData() instanceof UserDataObject)
                    return (UserDataObject) ti.getData();
        }
        
        return null;
    }

    private ColumnViewerEditorActivationStrategy createEditorActivationStrategy()
    {
        ColumnViewerEditorActivationStrategy actSupport = new ColumnViewerEditorActivationStrategy(mTableViewer)
        {
            @SuppressWarnings("restriction")
            protected boolean isEditorActivationEvent(ColumnViewerEditorActivationEvent event)
            {
                // Activation is accepted for the listed event types and for key presses of Enter
                // or F2; every other event leaves the cell in view mode.
                if (event.eventType == 5
                        || event.eventType == 2
                        || (event.eventType == 1 && (event.keyCode == SWT.CR || event.keyCode == SWT.F2))
                        || event.eventType == 4)
                    return true;

                return false;
            }
        };

        // Keyboard activation must be enabled, or the Enter/F2 case above never reaches the
        // strategy.
        actSupport.setEnableEditorActivationWithKeyboard(true);
        
        return actSupport;
    }

    protected void insertTableItem()
    {
        // A new row starts with an empty name and expression, so validation at once reports the
        // empty-name error until the user fills the row in.
        UserDataObject userData = new UserDataObject(new UserData("", Script.fromString("")));
        mValues.add(userData);
        mTableViewer.refresh();
        updateToolItems();
        // Opens the name editor of the new row at once. The row must already be in the refreshed
        // viewer for this to work.
        mTableViewer.editElement(userData, 0);
    }

    private void createTableColumns()
    {
        Table table = mTableViewer.getTable();
        TableColumn column = new TableColumn(table, SWT.NONE);
        column.setText(Messages.getString("UserDataDialog.NameTitle")); //$NON-NLS-1$
        column.setWidth(150);

        column = new TableColumn(table, SWT.NONE);
        column.setText(Messages.getString("UserDataDialog.ExpressionTitle")); //$NON-NLS-1$
        column.setWidth(350);

        table.setHeaderVisible(true);
        table.setLinesVisible(true);

        // Attached only after both columns exist, because the editors and column properties map to
        // columns by index.
        attachCellEditors();
    }
}
