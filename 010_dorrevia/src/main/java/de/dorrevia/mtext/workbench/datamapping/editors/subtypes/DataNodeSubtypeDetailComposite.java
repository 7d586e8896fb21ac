/*
 * Builds the detail panel for one data node subtype as a bottom-tabbed folder with General, Format
 * and Validation tabs, and sends user edits back through the editor's operations object. The
 * constructor stores the subtype, toolkit and editor. initialize() then creates the tabs and the
 * General widgets, and loadSubtype() fills them from the model. The Format and Validation contents
 * are separate composites that are disposed and rebuilt on load and again whenever the data type
 * changes, so they follow the subtype's current type. The mLoading flag is shared between
 * loadSubtype() and the description listener so that programmatic text updates are not recorded as
 * edits.
 */
package de.dorrevia.mtext.workbench.datamapping.editors.subtypes;

import de.dorrevia.mtext.format.datamapping.DataModelNode;
import de.dorrevia.mtext.format.datamapping.DataNodeSubtype;
import de.dorrevia.mtext.workbench.common.swt.SWTUtils;
import de.dorrevia.mtext.workbench.datamapping.Messages;

import java.util.Arrays;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class DataNodeSubtypeDetailComposite extends Composite
{
    private DataNodeSubtype mDataNodeSubtype;
    private CTabFolder mTabFolder;
    private FormToolkit mFormToolkit;
    private CTabItem mGeneralTab;
    private CTabItem mFormatTab;
    private CTabItem mValidationTab;
    private Combo mDataType;
    private Text mDescription;
    private DataNodeSubtypesEditor mEditor;
    private DataNodeSubtypeDetailFormat mFormatComposite;
    private DataNodeSubtypeDetailValidation mValidationComposite;
    /**
     * True only while loadSubtype() copies model values into the widgets; the description listener
     * checks it so that setting the initial text does not call changeDescription.
     */
    private boolean mLoading = false;

    public DataNodeSubtypeDetailComposite(Composite parent, DataNodeSubtype dataNodeSubtype, FormToolkit formToolkit, DataNodeSubtypesEditor editor)
    {
        super(parent, SWT.NONE);
        mFormToolkit = formToolkit;
        mDataNodeSubtype = dataNodeSubtype;
        mEditor = editor;
        initialize();
    }

    private void initialize()
    {
        GridLayout layout = new GridLayout();
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        setLayout(layout);
        setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
        // SWT.BOTTOM puts the tab headers below the content area.
        mTabFolder = new CTabFolder(this, SWT.BOTTOM | SWT.BORDER);
        mFormToolkit.adapt(mTabFolder);
        mTabFolder.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
        
        mGeneralTab = new CTabItem(mTabFolder, SWT.NONE);
        // Each tab gets its own plain composite with a one-column GridLayout; the General tab
        // fills it immediately, while the Format and Validation composites are attached later in
        // loadSubtype().
        mGeneralTab.setControl(createTabControl(mTabFolder));
        mGeneralTab.setText(Messages.getString("LeafNodeDetailsComposite.GENERAL_TAB"));
        Composite parent = (Composite)mGeneralTab.getControl();
        createGeneralTabContent(parent);

        mFormatTab = new CTabItem(mTabFolder, SWT.NONE);
        mFormatTab.setControl(createTabControl(mTabFolder));
        mFormatTab.setText(Messages.getString("LeafNodeDetailsComposite.FORMAT_TAB"));
        
        mValidationTab = new CTabItem(mTabFolder, SWT.NONE);
        mValidationTab.setControl(createTabControl(mTabFolder));
        mValidationTab.setText(Messages.getString("LeafNodeDetailsComposite.VALIDATION_TAB"));
        parent = (Composite)mValidationTab.getControl();
        
        // Index 0 is the General tab, the first item added.
        mTabFolder.setSelection(0);

        // Must run after createGeneralTabContent, since it dereferences mDataType and
        // mDescription, which are created there.
        loadSubtype();
    }

    private void loadSubtype()
    {
        mLoading = true;
        // The combo items were built in enum declaration order, so the position of the model's
        // type in values() is also its combo index. If the type is not among the values, indexOf
        // gives -1, which Combo.select ignores, leaving the earlier default of index 0.
        // Combo.select sends no selection event, so this line does not trigger changeDataType.
        mDataType.select(Arrays.asList(DataModelNode.DataModelNodeDataType.values()).indexOf(mDataNodeSubtype.getDataType()));
        // A null description leaves the field at its initial empty string.
        if (mDataNodeSubtype.getDescription() != null)
        {
            mDescription.setText(mDataNodeSubtype.getDescription());
        }
        // Built here rather than in initialize so the format and validation editors are created
        // from the subtype just loaded, while mLoading is still true.
        createFormatTabContent();
        createValidationTabContent();
        mLoading = false;
    }

    private void createFormatTabContent()
    {
        // Disposing the previous composite first keeps only one child in the tab; otherwise a data
        // type change would stack a second editor under the old one.
        if (mFormatComposite != null)
        {
            mFormatComposite.dispose();
        }
        mFormatComposite = new DataNodeSubtypeDetailFormat((Composite)mFormatTab.getControl(), mFormToolkit, mDataNodeSubtype, mEditor);
    }

    private void createValidationTabContent()
    {
        if (mValidationComposite != null)
        {
            mValidationComposite.dispose();
        }
        mValidationComposite = new DataNodeSubtypeDetailValidation((Composite)mValidationTab.getControl(), mFormToolkit, mDataNodeSubtype, mEditor);
    }

    private void createGeneralTabContent(Composite parent)
    {
        Composite composite = createTabContentComposite(parent, 2);
        Label label = mFormToolkit.createLabel(composite, Messages.getString("LeafNodeDetailsComposite.LABEL_NODE_TYPE"));
        GridData layoutData = new GridData(SWT.BEGINNING, GridData.CENTER, false, false);
        label.setLayoutData(layoutData);
        mDataType = SWTUtils.createCombo(composite, mFormToolkit, SWT.READ_ONLY);
        layoutData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
        mDataType.setLayoutData(layoutData);
        // Kept final so the selection listener below can map the chosen combo index back to the
        // enum constant with types[selection].
        final de.dorrevia.mtext.format.datamapping.DataModelNode.DataModelNodeDataType[] types = de.dorrevia.mtext.format.datamapping.DataModelNode.DataModelNodeDataType.values();
        String items[] = new String[types.length];
        int index = 0;
        for (DataModelNode.DataModelNodeDataType type : types)
        {
            // Each label is looked up by the key prefix plus the constant name, so a constant FOO
            // uses the key DataModelNodeDataType.FOO.
            items[index] = Messages.getString("DataModelNodeDataType." + type.name());
            index++;
        }
        mDataType.setItems(items);
        // Default selection, overwritten by loadSubtype when the model's type is found.
        mDataType.select(0);
        mDataType.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                int selection = mDataType.getSelectionIndex();
                // -1 means nothing is selected; in that case the model and the tabs are left
                // untouched.
                if (selection != -1)
                {
                    // The type change goes through the editor's operations first. The Format and
                    // Validation tabs are then rebuilt to match the new type, and the parent is
                    // laid out with the changed and all flags set so the new controls get sized.
                    mEditor.getOperations().changeDataType(mDataNodeSubtype, types[selection]);
                    createFormatTabContent();
                    createValidationTabContent();
                    getParent().layout(true, true);
                }
            }
        });

        label = mFormToolkit.createLabel(composite, Messages.getString("LeafNodeDetailsComposite.LABEL_NODE_DESCRIPTION"));
        layoutData = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false);
        label.setLayoutData(layoutData);
        mDescription = mFormToolkit.createText(composite, "", SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);
        layoutData = new GridData(GridData.FILL, GridData.FILL, true, true);
        mDescription.setLayoutData(layoutData);
        mDescription.addModifyListener(new ModifyListener()
        {
            public void modifyText(ModifyEvent e)
            {
                // Skipped while loading so only user typing reaches the operations object; each
                // modification produces one changeDescription call carrying the full text.
                if (!mLoading)
                {
                    mEditor.getOperations().changeDescription(mDataNodeSubtype, mDescription.getText());
                }
            }
        });
    }

    private Control createTabControl(Composite parent)
    {
        Composite composite = mFormToolkit.createComposite(parent, SWT.NONE);
        composite.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
        composite.setLayout(new GridLayout());
        return composite;
    }

    /**
     * Used for the General tab with two columns, so each label sits to the left of its control,
     * with 10-pixel margins and spacing.
     */
    private Composite createTabContentComposite(Composite parent, int columns) 
    {
        Composite composite = mFormToolkit.createComposite(parent, SWT.NONE);
        {
            GridLayout layout = new GridLayout(columns, false);
            layout.verticalSpacing = 10;
            layout.marginHeight = 10;
            layout.horizontalSpacing = 10;
            layout.marginWidth = 10;
            composite.setLayout(layout);
        }
        composite.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
        return composite;
    }

    @Override
    public void dispose()
    {
        // The tab composites are disposed and their fields nulled before the widget itself, so a
        // repeated dispose call finds null and skips them.
        if (mFormatComposite != null)
        {
            mFormatComposite.dispose();
            mFormatComposite = null;
        }
        if (mValidationComposite != null)
        {
            mValidationComposite.dispose();
            mValidationComposite = null;
        }
        super.dispose();
    }
}
