/*
 * Builds the "general" tab of a data definition dialog, where a data node or parameter gets its
 * name, type, optional subtype, flags, description and script. A top-level parameter also gets a
 * data model reference and a data binding. Widgets are created in createPageContent and filled
 * from getDefinition(). Edits run the dialog's validation listener, which calls validateInputs.
 * When the dialog is confirmed, setupBuilder copies the widget state into a definition builder.
 * The page keeps some state across these calls: the loaded referenced model, whether the data
 * source name was set explicitly, and a reset flag. The reset flag keeps the data-source tab and
 * the constant-data tab from clearing each other in a loop.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.data;

import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.tonic.data.AbstractDataNodeDef;
import de.dorrevia.mtext.tonic.data.DataNodeDef;
import de.dorrevia.mtext.tonic.data.DataNodeSubtype;
import de.dorrevia.mtext.tonic.data.DataNodeSubtypes;
import de.dorrevia.mtext.tonic.data.DataType;
import de.dorrevia.mtext.tonic.data.ParamDef;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoaderException;
import de.dorrevia.mtext.tonic.serialize.ResourceLoaderContext;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ContentDesignerPlugin;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;
import de.dorrevia.mtext.util.dom.DataModelNodeNameMatcher;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;
import de.dorrevia.mtext.workbench.common.dialogs.ResourceTypeFileDialogFilter;
import de.dorrevia.mtext.workbench.common.dialogs.WorkspaceFileDialog;
import de.dorrevia.mtext.workbench.common.provider.PathUtil;
import de.dorrevia.mtext.workbench.common.swt.FileSelectionChangeListener;
import de.dorrevia.mtext.workbench.common.swt.FileSelectionEntry;
import de.dorrevia.mtext.workbench.common.swt.SWTUtils;
import de.dorrevia.mtext.workbench.common.util.DialogUtils;
import de.dorrevia.mtext.workbench.common.util.FileUtils;
import de.dorrevia.mtext.workbench.common.util.WorkspaceResourceUtils;
import de.dorrevia.mtext.workbench.datamapping.util.DataMappingUtils;
import de.dorrevia.mtext.workbench.datamapping.util.DataSourceSelectionEntry;

import java.util.ArrayList;
import java.util.Arrays;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

/**
 * Uses the inherited mDialog, mFormToolkit and mDialogValidationListener throughout; several
 * widget fields stay null unless the dialog is in the matching mode (parameter, top-level
 * parameter, top node), so every use of them is null-checked or guarded by the same mode test.
 */
public class GeneralDataDefDialogPage extends AbstractDataDefDialogPage {
    private Text mName;
    private Text mDesc;
    private Text mDataModel;
    private Text mScript;
    private Combo mType;
    private Combo mSubtype;
    private Button mMultiple;
    private Button mSearchable;
    private Button mHidden;
    /**
     * Definition loaded from the data model named in mDataModel, or null when no model is
     * referenced or loading failed; while it is set, type, subtype and searchable are disabled and
     * the dialog hides its other tabs.
     */
    private DataNodeDef mRefDataNodeDef;

    private DataSourceSelectionEntry mDataSource;
    private FileSelectionEntry mMapping;
    private FileSelectionEntry mConstantDataSource;
    private Composite mButtonsComposite;
    private Label mSeparator;
    private Composite mParent;
    /**
     * Becomes true once the user or the stored definition supplies a data source; from then on,
     * renaming the parameter no longer overwrites the data source field.
     */
    private boolean mExplicitDataSource;
    private DataDefDialog.IDataDefNameValidator mNameValidator;

    private Button mProvidedCheckbox;
    private Button mOptionalCheckbox;
    private Button mRequiresJvm;
    /**
     * Mirrors whether the last validation returned the dialog's OK status; it gates the script
     * link and the Ctrl+Enter shortcut, which both close the dialog.
     */
    private boolean mIsStatusOk = false;
    private Link mLink;
    private DataNodeSubtypes mSubtypes;

    private Button mPublished;

    /**
     * Raised only while resetDataTab or resetConstantDataTab clears entries, so the text modify
     * listeners skip their own cross-tab reset during that time.
     */
    private boolean mReset = false;

    public GeneralDataDefDialogPage(CTabFolder parent, DataDefDialog dialog, DataDefDialog.IDataDefNameValidator nameValidator) {
        super(parent, dialog);
        mNameValidator = nameValidator;
        // Before any validation has run, the script link starts enabled only when getElementId()
        // returns non-null.
        mIsStatusOk = getElementId() != null;
    }

    @Override
    protected Composite createPageContent(Composite parent) {

        // Subtypes are loaded once per page instance; if loading yields null, areSubtypesAvailable
        // is false and no subtype row or combo is created.
        if (mSubtypes == null) {
            mSubtypes = DataNodeSubtypes.loadSubtypes();
        }

        AbstractDataNodeDef definition = getDefinition();

        mParent = mFormToolkit.createComposite(parent, SWT.NONE);
        GridLayout layout = new GridLayout(3, false);

        mParent.setLayout(layout);
        GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
        mParent.setLayoutData(layoutData);

        createLabel(mParent, Messages.getString("GeneralDataDefDialogPage.NameLabel"), GridData.CENTER); //$NON-NLS-1$

        // A missing definition or a null name shows an empty field, which validation then reports
        // as an error.
        String name = definition != null && definition.getName() != null ? definition.getName() : ""; //$NON-NLS-1$
        mName = mFormToolkit.createText(mParent, name, SWT.BORDER | SWT.SINGLE);

        layoutData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
        layoutData.horizontalSpan = 2;
        mName.setLayoutData(layoutData);
        // On every keystroke in the name, the derived data source name is refreshed (only for
        // top-level parameters without an explicit source), the dialog updates its validation tab
        // placeholders, and validation reruns.
        mName.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                updateDataSourceName();
                mDialog.updateValidationTabPlaceholders();
                mDialogValidationListener.executeValidation();
            }
        });

        // The data model row is created before the type combo, so mRefDataNodeDef is already
        // loaded when updateDetailsVisibility runs at the end of this method.
        createDataModelText(mParent);

        if (mDialog.isParamDef()) {
            ParamDef paramDef = (ParamDef) getDefinition();

            // The provided checkbox exists only for nested parameters; setupBuilder treats a null
            // mProvidedCheckbox as false.
            if (!mDialog.isTopLevelParamDef()) {
                createLabel(mParent, Messages.getString("GeneralDataDefDialogPage.ProvidedParameterLabel"), GridData.CENTER);
                mProvidedCheckbox = mFormToolkit.createButton(mParent, Messages.getString("GeneralDataDefDialogPage.ProvidedParameterDescription"), SWT.CHECK);
                layoutData = new GridData(SWT.BEGINNING, SWT.BEGINNING, true, false);
                layoutData.horizontalSpan = 2;
                mProvidedCheckbox.setLayoutData(layoutData);

                if (paramDef != null) {
                    mProvidedCheckbox.setSelection(paramDef.isProvided());
                }
            }

            createLabel(mParent, Messages.getString("GeneralDataDefDialogPage.OptionalParameterLabel"), GridData.CENTER);

            mOptionalCheckbox = mFormToolkit.createButton(mParent, "", SWT.CHECK);
            layoutData = new GridData(SWT.BEGINNING, SWT.BEGINNING, true, false);
            layoutData.horizontalSpan = 2;
            mOptionalCheckbox.setLayoutData(layoutData);

            // The effective value depends on whether the parameter is top-level; a new parameter
            // starts from the same default that setupBuilder later compares against to decide
            // whether to store null.
            if (paramDef != null) {
                mOptionalCheckbox.setSelection(paramDef.getOptionalEffectiveValue(mDialog.isTopLevelParamDef()));
            } else {
                mOptionalCheckbox.setSelection(ParamDef.getOptionalDefaultValue(mDialog.isTopLevelParamDef()));
            }
        }

        mSeparator = mFormToolkit.createSeparator(mParent, SWT.HORIZONTAL);
        layoutData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
        layoutData.horizontalSpan = 3;
        mSeparator.setLayoutData(layoutData);

        createLabel(mParent, Messages.getString("GeneralDataDefDialogPage.TypeLabel"), GridData.CENTER);
        mType = new Combo(mParent, SWT.READ_ONLY);
        layoutData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
        mType.setLayoutData(layoutData);

        // Combo items follow DataType.values() order, so a combo index equals the enum ordinal;
        // getDataType, the initial select below and the listener all rely on this one-to-one
        // mapping.
        final DataType[] types = DataType.values();
        String[] items = new String[types.length];
        int index = 0;
        for (DataType type : types) {
            items[index] = Messages.getString("DataType." + type.name());
            ++index;
        }
        mType.setItems(items);
        // A new definition starts at index 0, the first DataType constant.
        mType.select(definition != null ? definition.getDataType().ordinal() : 0);
        mType.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // getSelectionIndex returns -1 when nothing is selected, in which case no subtype
                // refill and no change event happen.
                int selection = mType.getSelectionIndex();

                if (selection != -1) {
                    DataType type = types[selection];
                    if (areSubtypesAvailable()) {
                        // Passing null as the selection refills the subtype list for the new type
                        // without reselecting a previous subtype name.
                        fillSubtypes(type, null);
                    }
                    mDialog.fireDataTypeChanged(type);
                }
            }
        });

        // The buttons composite fills the third column of the type row, to the right of the combo.
        createButtons(mParent);

        if (areSubtypesAvailable()) {

            createLabel(mParent, Messages.getString("GeneralDataDefDialogPage.SubtypeLabel"), GridData.CENTER);
            mSubtype = new Combo(mParent, SWT.READ_ONLY);
            layoutData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
            layoutData.horizontalSpan = 2;
            mSubtype.setLayoutData(layoutData);
            mSubtype.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    // The blank first item has no matching subtype, so whatever findSubtypeByName
                    // returns for "" is forwarded as the selection.
                    DataNodeSubtype selectedSubtype = mSubtypes.findSubtypeByName(mSubtype.getText());
                    mDialog.fireDataSubtypeChanged(selectedSubtype);
                }
            });
            // Fills the subtypes for the current type and reselects the stored subtype name; if
            // the type combo has no selection, index 0 is used.
            fillSubtypes(types[mType.getSelectionIndex() != -1 ? mType.getSelectionIndex() : 0], definition != null ? definition.getSubtypeName() : null);
        }

        createLabel(mParent, Messages.getString("GeneralDataDefDialogPage.DescLabel"), GridData.BEGINNING);
        String desc = definition != null && definition.getDescription() != null ? definition.getDescription() : ""; //$NON-NLS-1$
        mDesc = mFormToolkit.createText(mParent, desc, SWT.BORDER | SWT.MULTI);
        layoutData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
        layoutData.horizontalSpan = 2;
        layoutData.heightHint = 40;
        mDesc.setLayoutData(layoutData);

        Composite scriptLinkComposite = mFormToolkit.createComposite(mParent);
        layout = new GridLayout(1, false);
        layout.marginTop = 0;
        layout.marginLeft = 0;
        scriptLinkComposite.setLayout(layout);
        layoutData = new GridData(SWT.BEGINNING, SWT.FILL, false, true);
        scriptLinkComposite.setLayoutData(layoutData);
        // The link closes the dialog and opens the script editor, so it is enabled only while
        // validation passes.
        mLink = new Link(scriptLinkComposite, 1);

        mLink.setEnabled(mIsStatusOk);
        mLink.setForeground(mDesc.getForeground());
        mLink.setBackground(mDesc.getBackground());
        mLink.setText("<a>" + Messages.getString("GeneralDataDefDialogPage.ScriptLabel") + "</a>"); //$NON-NLS-1$ //$NON-NLS-2$

        mLink.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Validation is rerun first because mIsStatusOk may be stale relative to the
                // latest edits.
                validateInputs();

                if (mIsStatusOk) {
                    // The dialog is confirmed before the script editor is activated, so the editor
                    // works with the saved definition.
                    mDialog.okPressed();
                    activateScriptEditor();
                }
            }
        });

        Composite scriptComposite = mFormToolkit.createComposite(mParent);
        GridLayout scriptCompositeLayout = new GridLayout(1, false);
        scriptCompositeLayout.marginWidth = 0;
        scriptCompositeLayout.marginHeight = 0;
        scriptComposite.setLayout(scriptCompositeLayout);
        layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
        layoutData.horizontalSpan = 2;
        scriptComposite.setLayoutData(layoutData);

        String script = definition != null && definition.getScript() != null ? definition.getScript() : ""; //$NON-NLS-1$
        mScript = mFormToolkit.createText(scriptComposite, script, SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER | SWT.MULTI);

        // Ctrl+Enter confirms the dialog and opens the script editor
        mScript.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                // The state mask must equal CTRL exactly, so Ctrl+Shift+Enter or Ctrl+Alt+Enter do
                // not trigger it; the keypad Enter key reports SWT.KEYPAD_CR and is not matched
                // either.
                if (e.stateMask == SWT.CTRL && e.keyCode == SWT.CR) {
                    validateInputs();

                    if (mIsStatusOk) {
                        mDialog.okPressed();
                        activateScriptEditor();
                    }
                }
            }
        });
        layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
        mScript.setLayoutData(layoutData);

        // The JVM checkbox is shown only while a script exists; the listener keeps that in sync as
        // the script text changes.
        mScript.addModifyListener(event -> updateRequiresJvm());

        mRequiresJvm = mFormToolkit.createButton(scriptComposite, Messages.getString("GeneralDataDefDialogPage.RequiresJvm"), SWT.CHECK);
        layoutData = new GridData(SWT.BEGINNING, GridData.END, false, false);
        mRequiresJvm.setLayoutData(layoutData);

        // Called once explicitly because the modify listener fires only on later edits, not for
        // the initial script text.
        updateRequiresJvm();

        // The stored flag is applied even if the checkbox is currently hidden; setupBuilder
        // ignores the selection while it is hidden.
        mRequiresJvm.setSelection(definition != null ? definition.isRequiresJVM() : false);

        if (mDialog.isTopLevelParamDef()) {
            // Only top-level parameters get the data binding section, so mDataSource, mMapping and
            // mConstantDataSource stay null in all other modes.
            createBindingDefComposite(mParent);
        }

        mFormToolkit.adapt(mParent);

        updateDetailsVisibility();
        // Fills the data source with the parameter's node name when no explicit source was set,
        // e.g. a parameter named "customer" gets "customer".
        updateDataSourceName();

        mName.setFocus();

        return mParent;
    }

    private void updateRequiresJvm() {
        // An empty script hides the checkbox; any non-empty text, even whitespace, shows it.
        boolean visible = !mScript.getText().isEmpty();

        mRequiresJvm.setVisible(visible);
        ((GridData)mRequiresJvm.getLayoutData()).exclude = !visible;

        mRequiresJvm.getParent().layout();
    }

    /**
     * Adds a full-width separator and a tab folder with a data source tab and a constant data tab;
     * the data source tab is selected initially.
     */
    private void createBindingDefComposite(Composite parent) {
        Label label = mFormToolkit.createSeparator(parent, SWT.HORIZONTAL);
        GridData layoutData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
        layoutData.horizontalSpan = 3;
        label.setLayoutData(layoutData);

        CTabFolder dataSourceTabFolder = new CTabFolder(parent, SWT.TOP | SWT.BORDER);

        GridData tabFolderLayoutData = new GridData(SWT.FILL, SWT.FILL, true, false, 3, 1);
        dataSourceTabFolder.setLayoutData(tabFolderLayoutData);

        CTabItem dataTab = createDataTab(dataSourceTabFolder);
        createConstantDataTab(dataSourceTabFolder);
        dataSourceTabFolder.setSelection(dataTab);
    }

    private CTabItem createDataTab(CTabFolder dataSourceTabFolder) {
        CTabItem dataSourceTabItem = new CTabItem(dataSourceTabFolder, SWT.BORDER | SWT.CENTER);
        dataSourceTabItem.setText(Messages.getString("GeneralDataDefDialogPage.DataSourceTabLabel"));

        Composite composite = mFormToolkit.createComposite(dataSourceTabFolder, SWT.NONE);
        composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        composite.setLayout(new GridLayout());
        dataSourceTabItem.setControl(composite);

        // The anonymous subclass makes the entry browse relative to this page's project.
        mDataSource = new DataSourceSelectionEntry(composite, SWT.BORDER, mFormToolkit,
                Messages.getString("GeneralDataDefDialogPage.DataSourceLabel"), "", ".datasource") {
            @Override
            protected IProject getProject() {
                return GeneralDataDefDialogPage.this.getProject();
            }
        };

        // Picking a data source clears the constant data tab, marks the source as explicit and
        // revalidates, because a binding uses either a data source or constant data.
        mDataSource.setFileSelectionChangeListener(new FileSelectionChangeListener() {
            public void fileSelectionChanged(boolean fromDialog) {
                resetConstantDataTab();
                mExplicitDataSource = true;
                mDialogValidationListener.executeValidation();
            }
        });

        // Typing also marks the source explicit, but a clear done by resetDataTab skips the
        // cross-tab reset.
        mDataSource.getTextWidget().addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                if (!mReset) {
                    resetConstantDataTab();
                }
                mExplicitDataSource = true;
            }
        });

        mDataSource.getTextButtonCompositeLayoutData().horizontalSpan = 2;

        AbstractDataNodeDef definition = getDefinition();
        if (definition instanceof ParamDef) {
            // The stored definition reference wins; when it is empty, the plain data source name
            // is used instead.
            String dataSource = ((ParamDef) definition).getDataSourceDefinitionRef();

            if (Utils.isEmpty(dataSource)) {
                dataSource = ((ParamDef) definition).getDataSourceName();
            }

            if (!Utils.isEmpty(dataSource)) {
                mDataSource.setDefaultEditValue(dataSource);
                mExplicitDataSource = true;
            } else {
                // With neither value stored, the field starts with the name derived from the
                // parameter name and stays implicit.
                updateDataSourceName();
            }
        }

        // Selection history is stored per project under the "DataSourceSelection" key, which the
        // constant data entry shares.
        IDialogSettings dialogSettings =
                DialogUtils.getDialogSettings("DataSourceSelection", getProject(), ContentDesignerPlugin.getDefault().getDialogSettings());

        mDataSource.setDialogSettings(dialogSettings);

        mMapping = new FileSelectionEntry(composite, SWT.BORDER, mFormToolkit,
                Messages.getString("GeneralDataDefDialogPage.MappingLabel"), "", ".mapping", false) {
            @Override
            protected ResourceTypeFileDialogFilter createResourceTypeFileDialogFilter() {
                // Only simple and XSLT mappings are offered in the browse dialog.
                return new ResourceTypeFileDialogFilter(GeneralDataDefDialogPage.this.getProject(), new WorkbenchResourceType[]{WorkbenchResourceType.SIMPLE_MAPPING, WorkbenchResourceType.XSLT_MAPPING});
            }
        };

        // Choosing a mapping implies data-source binding, so the constant data tab is cleared.
        mMapping.setFileSelectionChangeListener(new FileSelectionChangeListener() {
            public void fileSelectionChanged(boolean fromDialog) {
                resetConstantDataTab();
                mDialogValidationListener.executeValidation();
            }
        });

        mMapping.getTextWidget().addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                if (!mReset) {
                    resetConstantDataTab();
                }
            }
        });

        mMapping.getTextButtonCompositeLayoutData().horizontalSpan = 2;

        if (definition instanceof ParamDef) {
            String dataMapping = ((ParamDef) definition).getDataMappingRef();
            if (dataMapping != null) {
                mMapping.setDefaultEditValue(dataMapping);
            }
        }

        final Text textWidget = mMapping.getTextWidget();

        // The mapping field is read-only; Delete on a non-empty field is the only way to clear it
        // by keyboard, and validation reruns afterwards.
        textWidget.setEditable(false);
        textWidget.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                if (textWidget.getText().length() > 0) {
                    if (e.keyCode == SWT.DEL) {
                        textWidget.setText("");
                        mDialogValidationListener.executeValidation();
                    }
                }
            }
        });

        dialogSettings = DialogUtils.getDialogSettings("DataMappingSelection", getProject(), ContentDesignerPlugin.getDefault().getDialogSettings());
        mMapping.setDialogSettings(dialogSettings);

        return dataSourceTabItem;
    }

    private CTabItem createConstantDataTab(CTabFolder dataSourceTabFolder) {
        CTabItem dataSourceTabItem = new CTabItem(dataSourceTabFolder, SWT.BORDER | SWT.CENTER);
        dataSourceTabItem.setText(Messages.getString("GeneralDataDefDialogPage.ConstantDataSourceTabLabel"));

        Composite composite = mFormToolkit.createComposite(dataSourceTabFolder, SWT.NONE);
        composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        composite.setLayout(new GridLayout());
        dataSourceTabItem.setControl(composite);

        mConstantDataSource = new FileSelectionEntry(composite, SWT.BORDER, mFormToolkit,
                Messages.getString("GeneralDataDefDialogPage.ConstantDataSourceLabel"), "", ".xml", false) {
            @Override
            protected ResourceTypeFileDialogFilter createResourceTypeFileDialogFilter() {
                // JSON, XML and CSV files are offered as constant data.
                return new ResourceTypeFileDialogFilter(GeneralDataDefDialogPage.this.getProject(), new WorkbenchResourceType[]{WorkbenchResourceType.JSON_FILE, WorkbenchResourceType.XML_FILE,
                        WorkbenchResourceType.CSV_FILE});
            }
        };

        // Choosing constant data clears the data source and mapping entries, so only one binding
        // kind stays filled.
        mConstantDataSource.setFileSelectionChangeListener(new FileSelectionChangeListener() {
            public void fileSelectionChanged(boolean fromDialog) {
                resetDataTab();
                mDialogValidationListener.executeValidation();
            }
        });

        mConstantDataSource.getTextWidget().addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                if (!mReset) {
                    resetDataTab();
                }
            }
        });

        mConstantDataSource.getTextWidget().addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
            }
        });

        mConstantDataSource.getTextButtonCompositeLayoutData().horizontalSpan = 2;

        AbstractDataNodeDef definition = getDefinition();
        if (definition instanceof ParamDef) {
            String constantData = ((ParamDef) definition).getConstantDataRef();

            // An empty reference is normalised to "", so the field is filled only with a non-empty
            // stored value.
            if (Utils.isEmpty(constantData)) {
                constantData = "";
            }

            if (!Utils.isEmpty(constantData)) {
                mConstantDataSource.setDefaultEditValue(constantData);
            } else {
                // With no constant data stored, the data source field gets its default name
                // derived from the parameter.
                updateDataSourceName();
            }
        }

        IDialogSettings dialogSettings =
                DialogUtils.getDialogSettings("DataSourceSelection", getProject(), ContentDesignerPlugin.getDefault().getDialogSettings());

        mConstantDataSource.setDialogSettings(dialogSettings);

        return dataSourceTabItem;
    }

    /**
     * Clears the data source and mapping entries; the finally block resets mReset even if an entry
     * throws, so later user edits still trigger the cross-tab reset.
     */
    private void resetDataTab(){
        try {
            mReset = true;
            if (mDataSource != null) {
                mDataSource.setDefaultEditValue("");
            }
            if (mMapping != null) {
                mMapping.setDefaultEditValue("");
            }
        }finally {
            mReset = false;
        }
    }
    /**
     * Clears the constant data entry, guarded by mReset in the same way as resetDataTab.
     */
    private void resetConstantDataTab(){
        try {
            mReset = true;
            if (mConstantDataSource != null) {
                mConstantDataSource.setDefaultEditValue("");
            }
        }finally {
            mReset = false;
        }
   }
    /**
     * Create the buttons Multiple (not for top-level parameters), Searchable, Hidden and, for top nodes
     * that are no parameters, Published.
     * 
     * @param parent The parent composite of the buttons.
     */
    private void createButtons(Composite parent) {
        final AbstractDataNodeDef definition = getDefinition();
        // Four columns leave room for up to four checkboxes in one row.
        mButtonsComposite = mFormToolkit.createComposite(parent);
        GridLayout layout = new GridLayout(4, false);
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        mButtonsComposite.setLayout(layout);
        mButtonsComposite.setLayoutData(new GridData(GridData.END, GridData.CENTER, false, false));

        // Multiple button is not added to top-level parameters
        if (isUsedMultiple()) {
            mMultiple = mFormToolkit.createButton(mButtonsComposite, Messages.getString("GeneralDataDefDialogPage.Multiple"), SWT.CHECK);
            final GridData multipleLayoutData = new GridData(GridData.END, SWT.BEGINNING, false, false);
            multipleLayoutData.horizontalIndent = 10;
            mMultiple.setLayoutData(multipleLayoutData);
            // A new definition starts as single-valued; the same null-safe pattern applies to
            // Searchable and Hidden below.
            mMultiple.setSelection(definition != null && definition.isMultiple());
        }

        mSearchable = mFormToolkit.createButton(mButtonsComposite, Messages.getString("GeneralDataDefDialogPage.Searchable"), SWT.CHECK);
        GridData layoutData = new GridData(GridData.END, GridData.CENTER, false, false);
        mSearchable.setLayoutData(layoutData);

        mSearchable.setSelection(definition != null && definition.isSearchable());

        mHidden = mFormToolkit.createButton(mButtonsComposite, Messages.getString("GeneralDataDefDialogPage.Hidden"), SWT.CHECK);
        layoutData = new GridData(GridData.END, GridData.CENTER, false, false);
        mHidden.setLayoutData(layoutData);

        mHidden.setSelection(definition != null && definition.isHidden());

        // Published exists only for top nodes that are not parameters; setupBuilder writes it only
        // when the field is non-null and the builder is a DataNodeDef.Builder.
        if (mDialog.isTopNode() && !mDialog.isParamDef()) {
            mPublished = mFormToolkit.createButton(mButtonsComposite, Messages.getString("GeneralDataDefDialogPage.Published"), SWT.CHECK);
            layoutData = new GridData(GridData.END, GridData.CENTER, false, false);
            mPublished.setLayoutData(layoutData);

            if (definition instanceof DataNodeDef){
                mPublished.setSelection(((DataNodeDef)definition).isPublished());
            }
        }
    }

    private void createDataModelText(Composite parent) {
        createLabel(parent, Messages.getString("GeneralDataDefDialogPage.DataModelLabel"), GridData.CENTER); //$NON-NLS-1$

        Composite composite = mFormToolkit.createComposite(parent, SWT.NONE);
        GridLayout layout = new GridLayout(2, false);
        SWTUtils.resetMarginsGridLayout(layout);
        composite.setLayout(layout);
        GridData layoutData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
        layoutData.horizontalSpan = 2;
        composite.setLayoutData(layoutData);

        final AbstractDataNodeDef definition = getDefinition();
        // The referenced model is loaded before the text is created, so type and searchable
        // enablement reflect the stored reference from the start.
        String ref = definition != null && definition.getRef() != null ? definition.getRef() : ""; //$NON-NLS-1$
        loadReferencedDataModel(ref);

        mDataModel = mFormToolkit.createText(composite, ref, SWT.BORDER);
        layoutData = new GridData(SWT.FILL, SWT.CENTER, true, false);
        mDataModel.setLayoutData(layoutData);
        // The field is read-only; Delete on a non-empty field removes the reference, shows the
        // dialog's other tabs again, clears the loaded model and re-enables type and searchable.
        mDataModel.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                if (mDataModel.getText().length() > 0) {
                    if (e.keyCode == SWT.DEL) {
                        mDataModel.setText("");
                        mDialog.updateTabsVisibility(true);
                        mRefDataNodeDef = null; 
                        updateDetailsVisibility();
                        mDialogValidationListener.executeValidation();
                    }
                }
            }
        });
        mDataModel.setEditable(false);

        final Button browseButton = mFormToolkit.createButton(composite, "", SWT.NONE);
        final Image browseButtonImage = CommonPlugin.getImage("icons/browsebutton_12x12.gif"); //$NON-NLS-1$
        browseButton.setImage(browseButtonImage);
        browseButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // The current reference is turned into a workspace path with the data model
                // extension added, to serve as the dialog's initial selection.
                String fileName = PathUtil.toWorkspacePath(mDataModel.getText());
                fileName = DataMappingUtils.addDataModelExtension(fileName);

                ResourceTypeFileDialogFilter filter = new ResourceTypeFileDialogFilter(getProject(), WorkbenchResourceType.DATA_MODEL);

                WorkspaceFileDialog fileSelectionDialog = new WorkspaceFileDialog(browseButton.getShell(), filter, fileName, false, false);
                fileSelectionDialog.setTitle(Messages.getString("GeneralDataDefDialogPage.BrowseDataModelTitle"));

                IDialogSettings dialogSettings =
                        DialogUtils.getDialogSettings("DataModelSelection", getProject(), ContentDesignerPlugin.getDefault().getDialogSettings());

                DialogUtils.loadDialogSettings(dialogSettings, fileSelectionDialog);
                try {
                    if (fileSelectionDialog.open() == Window.OK) {
                        Object[] selection = fileSelectionDialog.getResult();
                        // Only a single file selection is accepted; anything else leaves the
                        // reference unchanged.
                        if (selection.length == 1 && selection[0] instanceof IFile) {
                            final String modelName =
                                    fixPath(new Path(fileSelectionDialog.getResourceFileName(false, false)), "datamodel");

                            // The model is loaded before the text changes, so updateTabsVisibility
                            // can show the other tabs only when loading produced no definition.
                            loadReferencedDataModel(modelName);
                            mDataModel.setText(modelName);
                            mDialog.updateTabsVisibility(mRefDataNodeDef == null);
                            updateDetailsVisibility();
                            mDialogValidationListener.executeValidation();
                        }
                    }
                } finally {
                    // The dialog settings are saved in finally, so the browse history is kept even
                    // when the dialog is cancelled or loading fails.
                    DialogUtils.saveDialogSettings(dialogSettings, fileSelectionDialog);
                }
            }
        });

        layoutData = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false);
        browseButton.setLayoutData(layoutData);
    }

    private void loadReferencedDataModel(String ref) {
        // An empty reference clears the model; a non-empty one with no registered loader leaves
        // the previous value unchanged.
        if (!Utils.isEmpty(ref)) {
            ResourceLoaderContext loader = (ResourceLoaderContext) ContextRegistry.getInstance().get(ResourceLoaderContext.class);
            if (loader != null) {
                try {
                    // The loader is asked for the resource with a null first argument, and its
                    // DataNodeDef representation is kept.
                    mRefDataNodeDef = (DataNodeDef) loader.loadResource(null, DocumentName.fromPath(ref)).getRepresentation(DataNodeDef.DATA_NODE_DEF);
                } catch (ResourceLoaderException e) {
                    mRefDataNodeDef = null;
                } catch (RuntimeException e) {
                    mRefDataNodeDef = null;
                    
                    if (e.getCause() instanceof ResourceLoaderException) {
                        CommonPlugin.errorMessage(this.getClass(), Messages.getString("ContentDesigner.ErrorMsgTitle"),
                                Messages.getString("ContentDesignerGraphicalEditor.ErrorInfoText"));

                        mRefDataNodeDef = null;
                    }
                    
                    throw e;
                }
            }
        } else {
            mRefDataNodeDef = null;
        }
    }

    /**
     * Must run after createPageContent, since mType and mSearchable are dereferenced without
     * checks.
     */
    public void updateDetailsVisibility() {
        // Type and subtype are disabled for a top-level parameter or while a referenced model
        // supplies the structure, e.g. a nested parameter with no reference keeps them enabled.
        final boolean enabledType = (!mDialog.isParamDef() || !mDialog.isTopLevelParamDef()) && mRefDataNodeDef == null;

        mType.setEnabled(enabledType);
        if (mSubtype != null) {
            mSubtype.setEnabled(enabledType);
        }

        // Searchable is editable only for non-parameter nodes without a referenced model.
        boolean enabledSearchable = !mDialog.isParamDef() && mRefDataNodeDef == null;
        mSearchable.setEnabled(enabledSearchable);
    }

    /**
     * Adds the extension if the name has none and returns the reference of the data model: absolute paths
     * are looked up in the workspace, relative ones in the current project and otherwise resolved by the
     * workbench resource provider ("" if that fails).
     */
    private String fixPath(String dataModelFile, String extension) {
        final IPath path = new Path(dataModelFile);
        return fixPath(path, extension);
    }

    private String fixPath(IPath path, String extension) {
        // The extension is added only when none is present, e.g. "models/order" becomes
        // "models/order.datamodel" while "x.xml" keeps ".xml".
        if (path.getFileExtension() == null) {
            path = path.addFileExtension(extension);
        }

        if (path.isAbsolute()) {
            // Absolute paths resolve against the workspace root; if no member exists, the path
            // itself is converted.
            final IFile file = (IFile) ResourcesPlugin.getWorkspace().getRoot().findMember(path);
            return PathUtil.toMTextPath(file != null ? file.getFullPath() : path, true);
        } else {
            final IProject project = getProject();
            // Relative paths are looked up in the page's project first and fall back to name
            // resolution by the workbench resource provider.
            final IFile file = (IFile) project.findMember(path);

            if (file != null) {
                return PathUtil.toMTextPath(file.getFullPath(), true);
            } else {
                final IResourceProvider resourceProvider = CommonPlugin.getWorkbenchResourceProvider();
                final de.dorrevia.mtext.resource.DocumentName resourceName = DocumentName.fromPath(PathUtil.toMTextPath(path));
                try {
                    final de.dorrevia.mtext.resource.DocumentName absoluteName =
                            resourceProvider.resolveResourceName(FolderName.fromProjectName(project.getName(), true), resourceName, ResourceType.fromFilename(resourceName
                                    .getName()));

                    return absoluteName.toReference();
                } catch (ProviderException e) {
                    // A name the provider cannot resolve yields "", which setupBuilder stores as
                    // the reference.
                    return "";
                }
            }
        }
    }

    @Override
    protected String getPageName() {
        return Messages.getString("GeneralDataDefDialogPage.name");
    }

    public DataType getDataType() {
        if (mType != null && mType.getSelectionIndex() != -1) {
            // Relies on the combo items matching DataType.values() order; without a combo or
            // selection, TEXT is returned.
            return DataType.values()[mType.getSelectionIndex()];
        }

        return DataType.TEXT;
    }

    @Override
    public void setupBuilder(AbstractDataNodeDef.Builder builder) throws SerializationException {
        // The name is the sanitized node name, not the raw text; validation only warns when they
        // differ.
        String name = getVariableName();
        // Existing children are copied only when no data model is referenced, because a referenced
        // model defines the structure itself.
        boolean copyPreviousChildren = true;

        AbstractDataNodeDef definition = getDefinition();

        builder.setName(name);

        if (mDataModel != null && !Utils.isEmpty(mDataModel.getText())) {
            String path = fixPath(mDataModel.getText(), "datamodel");
            builder.setRef(path);
            copyPreviousChildren = false;
        } else {
            builder.setDataType(getDataType());
            // The blank subtype item yields "", not null; null is written only when no subtype
            // combo exists.
            builder.setSubtypeName(mSubtype != null ? mSubtype.getText() : null);
        }

        builder.setHidden(mHidden.getSelection());
        // Top-level parameters have no Multiple checkbox and are always single-valued.
        builder.setMultiple(isUsedMultiple() ? mMultiple.getSelection() : false);
        builder.setSearchable(mSearchable.getSelection());

        if (builder instanceof DataNodeDef.Builder && mPublished != null){
            ((DataNodeDef.Builder)builder).setPublished(mPublished.getSelection());
        }

        builder.setDescription(mDesc.getText());
        builder.setScript(mScript.getText());

        // A checked but hidden checkbox (empty script) does not request a JVM.
        builder.setRequiresJVM(mRequiresJvm.getVisible() && mRequiresJvm.getSelection());

        if (builder instanceof ParamDef.Builder) {
            final ParamDef.Builder paramDefBuilder = (ParamDef.Builder) builder;

            if (mDataSource != null) {
                String dsName = mDataSource.getText();

                // For a resource path, the name is taken from the file name via
                // FileUtils.extractFilenameWithoutExt and the path is kept as the definition
                // reference; a plain name is stored only when it differs from the node name, so
                // the default derived name is not written.
                if (WorkspaceResourceUtils.isValidResourcePath(dsName, null)) {
                    paramDefBuilder.setDataSourceName(FileUtils.extractFilenameWithoutExt(dsName));
                    paramDefBuilder.setDataSourceDefinitionRef(dsName);
                }
                else if (!name.equals(dsName)) {
                    paramDefBuilder.setDataSourceName(dsName);
                }

                // The mapping is written whenever the data source entry exists, even if it is
                // empty.
                paramDefBuilder.setDataMappingRef(mMapping.getText());
            }

            if (mConstantDataSource != null) {
                String dsName = mConstantDataSource.getText();
                paramDefBuilder.setConstantDataRef(dsName);
            }

            paramDefBuilder.setProvided(mProvidedCheckbox != null && mProvidedCheckbox.getSelection());

            // Storing null keeps the default implicit, e.g. when the checkbox equals
            // getOptionalDefaultValue for this parameter level, null is stored; only a deviating
            // value is written.
            if (mOptionalCheckbox.getSelection() == ParamDef.getOptionalDefaultValue(mDialog.isTopLevelParamDef())) {
                // null stands for the default value
                paramDefBuilder.setOptional(null);
            } else {
                paramDefBuilder.setOptional(mOptionalCheckbox.getSelection());
            }

        }

        if (definition != null && copyPreviousChildren) {
            for (DataNodeDef child : definition.getChildren()) {
                builder.addChild(child);
            }
        }
    }

    public DataNodeDef getRefDataNodeDef() {
        return mRefDataNodeDef;
    }

    @Override
    public Status validateInputs() {
        Status status = internalValidateInputs();

        // The status is compared by identity with OK_STATUS, so warnings also count as not OK and
        // disable the link and Ctrl+Enter.
        mIsStatusOk = status == DataDefDialog.OK_STATUS;
        if (mLink.getEnabled() != mIsStatusOk) {
            mLink.setEnabled(mIsStatusOk);
        }

        return status;
    }

    private Status internalValidateInputs() {
        // Checks run in order and stop at the first problem: empty name, then a duplicate name,
        // then a name that needs sanitizing, then the data binding.
        String newName = mName.getText();

        if (newName.isEmpty()) {
            return DataDefDialog.getErrorStatus(Messages.getString("GeneralDataDefDialogPage.validationMessageEmptyName")); //$NON-NLS-1$
        }

        final AbstractDataNodeDef definition = getDefinition();
        // The duplicate check is skipped when an existing definition keeps its name, so it cannot
        // collide with itself.
        if (definition == null || !newName.equals(definition.getName())) {
            if (mNameValidator != null && !mNameValidator.validate(newName)) {
                return DataDefDialog.getErrorStatus(Messages.getString("GeneralDataDefDialogPage.validationMessageExistsName")); //$NON-NLS-1$
            }
        }

        String sanitizedName = DataModelNodeNameMatcher.toDataModelNodeName(newName);
        // A name with characters the node name rules reject produces a warning that suggests the
        // sanitized form.
        if (!sanitizedName.equals(newName)) {
            return new Status(IStatus.WARNING, PlatformUI.PLUGIN_ID, IStatus.OK,
                    Messages.format("GeneralDataDefDialogPage.validationMessageInvalidName", sanitizedName), null); //$NON-NLS-1$
        }

        return validateDataBinding();
    }

    private Status validateDataBinding() {
        // A top-level parameter needs a data model and either a data source or constant data;
        // other nodes always pass this check.
        if (mDialog.isTopLevelParamDef()) {
            String dataModelName = mDataModel.getText();
            if (Utils.isEmpty(dataModelName)) {
                return DataDefDialog.getErrorStatus(Messages.getString("GeneralDataDefDialogPage.EmptyDataModel"));
            }

            String dataSourceName = mDataSource.getText();
            String constantData = mConstantDataSource.getText();
            if (Utils.isEmpty(dataSourceName) && Utils.isEmpty(constantData)) {
                return DataDefDialog.getErrorStatus(Messages.getString("GeneralDataDefDialogPage.EmptyDataSource"));
            }
        }

        return DataDefDialog.OK_STATUS;
    }

    private void updateDataSourceName() {
        if (mDialog.isTopLevelParamDef()) {
            // Runs only for top-level parameters whose data source is still implicit, so a chosen
            // source is never overwritten by renaming.
            if (!mExplicitDataSource) {
                String paramName = getVariableName();

                mDataSource.setDefaultEditValue(paramName);
                mExplicitDataSource = false;
            }
        }
    }

    public String getVariableName() {
        // Converts the raw name text into a valid data model node name, which setupBuilder and the
        // default data source name both use.
        return DataModelNodeNameMatcher.toDataModelNodeName(mName.getText());
    }

    private boolean isUsedMultiple() {
        return !mDialog.isTopLevelParamDef();
    }

    private boolean areSubtypesAvailable() {
        if (mSubtypes != null) {
            return true;
        }

        return false;
    }

    private String[] getSubtypes(DataType type) {
        var result = new ArrayList<String>();

        // The leading empty item lets the user pick no subtype.
        result.add("");

        if (mSubtypes != null) {
            // For example, a type with subtypes "A" and "B" yields the items "", "A" and "B".
            mSubtypes.findSubtypesByType(type).forEach(c -> result.add(c.getName()));
        }

        return result.toArray(new String[0]);
    }

    private void fillSubtypes(DataType type, String selected) {
        var subtypes = getSubtypes(type);

        mSubtype.setItems(subtypes);

        if (selected != null) {
            // indexOf gives -1 when the stored name is not offered for this type, and the combo
            // ignores that out-of-range index.
            mSubtype.select(Arrays.asList(subtypes).indexOf(selected));
        }
    }

}
