/*
 * Builds the validation tab of the data definition dialog and edits a single DataNodeValidation
 * held in mValidation. createPageContent first fills mValidation, either from the definition, from
 * the selected subtype's validation, or as a new instance. It then builds the controls, whose
 * listeners write each change straight back into that object. The shared mLoading and
 * mInitializing flags stop listeners from writing back while the code itself sets control text or
 * rebuilds controls. Changing the validation type disposes the detail controls and creates new
 * ones for the data node, list, pattern or constraint case. validateInputs checks the edited
 * values, and setupBuilder passes them to the definition builder unless they are inherited from
 * the subtype.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.data;

import de.dorrevia.mtext.tonic.data.AbstractDataNodeDef;
import de.dorrevia.mtext.tonic.data.DataType;
import de.dorrevia.mtext.tonic.data.Localizable;
import de.dorrevia.mtext.tonic.data.Translation;
import de.dorrevia.mtext.tonic.data.utils.DataUtils;
import de.dorrevia.mtext.tonic.data.validation.DataNodeValidation;
import de.dorrevia.mtext.tonic.data.validation.DataNodeValidation.DataNodeFieldType;
import de.dorrevia.mtext.tonic.data.validation.DataNodeValidation.ValidationOperator;
import de.dorrevia.mtext.tonic.data.validation.DataNodeValidation.ValidationType;
import de.dorrevia.mtext.tonic.data.validation.ValidationValue;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.workbench.common.dialogs.LocalizableTranslationPropertyDialog;
import de.dorrevia.mtext.tonic.workbench.common.dialogs.model.AbstractDataNodeDialogObject;
import de.dorrevia.mtext.tonic.workbench.common.dialogs.model.DataNodeDialogObjectContainer;
import de.dorrevia.mtext.tonic.workbench.common.dialogs.model.DataNodeDialogObjectUtils;
import de.dorrevia.mtext.tonic.workbench.common.properties.DataNodeDialogObjectFilter;
import de.dorrevia.mtext.tonic.workbench.common.properties.DataNodeSelectionDialog;
import de.dorrevia.mtext.tonic.workbench.common.properties.DataNodeSelectionDialogPage;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ContentDesignerPlugin;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.resource.ResourceHelper;
import de.dorrevia.mtext.workbench.common.swt.SWTUtils;
import de.dorrevia.mtext.workbench.common.swt.SystemColor;

import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.commands.ActionHandler;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.ICellEditorListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.contexts.IContextActivation;
import org.eclipse.ui.contexts.IContextService;
import org.eclipse.ui.handlers.IHandlerActivation;
import org.eclipse.ui.handlers.IHandlerService;

/**
 * A tab page of the data definition dialog. Most edits act on mValidation at once, while the rest
 * of the dialog reads the result only through validateInputs and setupBuilder.
 */
public class ValidationDataDefDialogPage extends AbstractDataDefDialogPage
{
    /**
     * Command ids for the five list actions. activateHandlers binds each ActionHandler under its
     * action's id, so key bindings declared for these ids reach the actions only while the list
     * table has focus.
     */
    public static final String ADD_ACTION_ID = "de.dorrevia.mtext.workbench.tonic.contentdesigner.data.listValues.add";
    
    public static final String REMOVE_ACTION_ID = "de.dorrevia.mtext.workbench.tonic.contentdesigner.data.listValues.remove";
    
    public static final String EDIT_ACTION_ID = "de.dorrevia.mtext.workbench.tonic.contentdesigner.data.listValues.edit";
    
    public static final String UP_ACTION_ID = "de.dorrevia.mtext.workbench.tonic.contentdesigner.data.listValues.up";
    
    public static final String DOWN_ACTION_ID = "de.dorrevia.mtext.workbench.tonic.contentdesigner.data.listValues.down";
    
    /**
     * Context id activated while the list values table has focus and deactivated when it loses
     * focus or when the detail controls are disposed.
     */
    public static final String LIST_VALUES_CONTEXT = "de.dorrevia.mtext.workbench.tonic.contentdesigner.data.listValuesContext";
    
    /**
     * The only vertical scroller of the page. Its content composite is the root walked by
     * disableAllControls, and layoutValidationComposite recomputes its minimum height whenever
     * detail controls appear or disappear.
     */
    private ScrolledComposite mScrolledComposite;
    
    // the validation object that is edited by the user
    private DataNodeValidation mValidation;
    
    /**
     * Read-only combo whose item order matches the array returned by
     * DataNodeValidation.getAllowedDialogFields, so a selection index can be mapped straight back
     * to a DataNodeFieldType.
     */
    private Combo mInputFieldType;
    
    private Text mInputFieldLabel;
    
    private Text mValidationError;
    
    private Label mValidationErrorLabel;
    
    private Button mValidationErrorButton;
    
    /**
     * Read-only combo for the validation type. Its items are built by getAllowedValueItems in the
     * same order as getAllowedValidationTypes, and selecting one rebuilds the detail controls.
     */
    private Combo mAllowedValues;
    
    private Button mAllowEmptyValue;
    
    // the controls created depending on the selected validation type and operator
    private List<Control> mValidationDetails;
    
    private Combo mOperator;
    
    private Text mDataNodeName;
    
    private Button mSelectDatamodelNode;
    
    private Text mPattern;
    
    private Button mEditPattern;
    
    private Label mMinimumLabel;
    
    /**
     * Guards initializeValidation so that rebuilding the page keeps the edits in mValidation.
     * setInitialized(false) makes the next build read the definition or subtype again.
     */
    private boolean mInitialized;
    
    /**
     * A Text for number, text length and other types, or a DateTime for DATE and TIME, as created
     * by createValueControl. Code that casts it must match the current validation type.
     */
    private Control mMinimumValue;
    
    /**
     * Checkbox that stores a CurrentDateTimeValue instead of a fixed date. It is created for every
     * constraint type but updateDetails shows it only for DATE and TIME.
     */
    private Button mMinimumCurrentDateValue;
    
    /**
     * Button that hands the validation script to the script editor. It is enabled only when the
     * General tab supplies a variable name.
     */
    private Button mUseScriptBrowseButton;
    
    // the labels and entry fields for the values (may be hidden in special cases)
    private Label mMaximumLabel;
    
    private Control mMaximumValue;
    
    private Button mMaximumCurrentDateValue;
    
    /**
     * Two-column holders that place each value control next to its current date/time checkbox.
     * They are added to mValidationDetails, so they are disposed on each type change.
     */
    private Composite mMinimumValueParent;
    
    private Composite mMaximumValueParent;
    
    // the table for entering list values
    private Table mValidationListValuesTable;
    
    private ToolItem mValidationListButtonAdd;
    
    private ToolItem mValidationListButtonRemove;
    
    private ToolItem mValidationListButtonUp;
    
    private ToolItem mValidationListButtonDown;
    
    // the actions and context for the list buttons
    protected AbstractValidationListAction mValidationListActionAdd;
    
    protected AbstractValidationListAction mValidationListActionRemove;
    
    protected AbstractValidationListAction mValidationListActionEdit;
    
    protected AbstractValidationListAction mValidationListActionUp;
    
    protected AbstractValidationListAction mValidationListActionDown;
    
    protected IContextActivation mValidationListValuesContext;
    
    /**
     * Activation tokens returned by the handler service while the list table has focus.
     * deactivateHandlers releases and clears them.
     */
    private List<IHandlerActivation> mHandlerActivations;
    
    /**
     * Handlers of the list actions that are currently registered. activateHandlers activates every
     * entry, so disposeOldValidationDetails must unregister them before a new list composite
     * registers fresh ones.
     */
    private List<ActionHandler> mHandlers;
    
    /**
     * Created lazily by initEditor for in-place editing of list cells and disposed in
     * disposeOldValidationDetails before the table goes away.
     */
    private TableEditor mValidationListTableEditor;
    
    /**
     * Marks duplicate entries in the list values table. validateInputs asks it for duplicates, so
     * checkDuplicates must run after every change to the list.
     */
    private TableDuplicateChecker mValidationListValuesChecker;
    
    private Composite mAllowedValuesParent;
    
    // set while controls are created or replaced to suppress validation and placeholder updates
    protected boolean mInitializing;
    
    /**
     * Fonts derived once from a text control's font to show placeholders in italic and user text
     * in regular style. The dispose listener in createPageContent releases both.
     */
    private Font mItalicFont;
    
    private Font mRegularFont;
    
    private Text mScript;
    
    /**
     * Present only when the dialog has a subtype. When checked, all other controls are disabled
     * and setupBuilder leaves the builder's validation untouched.
     */
    private Button mInheritedFromSubtype;
    
    /**
     * Enabled state of each control as it was before disableAllControls ran, used by
     * restoreStatesOfAllControls to undo exactly that call.
     */
    private Map<Control, Boolean> mControlsOriginalStates;
    
    /**
     * One-shot request to start with the inherit-from-subtype checkbox selected. The finally block
     * of createPageContent resets it after one build.
     */
    private boolean mForceSubtypeSelection = false;
    
    public ValidationDataDefDialogPage(CTabFolder parent, DataDefDialog dialog)
    {
        super(parent, dialog);
    }
    
    @Override
    protected Composite createPageContent(Composite parent)
    {
        // init must run first because the detail creation and handler registration below add to
        // the lists it allocates. initializeValidation must run before any control is built, since
        // every control reads its first value from mValidation.
        init();
        initializeValidation();
        Composite main = mFormToolkit.createComposite(parent, SWT.NULL);
        GridLayout layout = new GridLayout(1, false);
        main.setLayout(layout);
        main.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        
        // The italic and regular fonts are created lazily by getItalicFont and getRegularFont and
        // are owned by this page. Setting the fields to null lets a rebuilt page create fresh
        // fonts instead of reusing disposed ones.
        main.addDisposeListener(e ->
        {
            if (mItalicFont != null)
            {
                ResourceHelper.destroyFont(mItalicFont);
                mItalicFont = null;
            }
            
            if (mRegularFont != null)
            {
                ResourceHelper.destroyFont(mRegularFont);
                mRegularFont = null;
            }
        });
        
        mScrolledComposite = new ScrolledComposite(main, SWT.V_SCROLL | SWT.NONE);
        mScrolledComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        mScrolledComposite.setExpandHorizontal(true);
        mScrolledComposite.setExpandVertical(true); // make sure that height of scrolled composite is adjusted when entries are added or removed
        
        Composite composite = mFormToolkit.createComposite(mScrolledComposite, SWT.NULL);
        mScrolledComposite.setContent(composite);
        
        layout = new GridLayout(3, false);
        SWTUtils.resetMarginsGridLayout(layout);
        composite.setLayout(layout);
        
        // The inherit checkbox only makes sense when a subtype exists. Otherwise the field stays
        // null, and setupBuilder and disableAllControls test for that.
        if (isSubtypeSelected())
        {
            mInheritedFromSubtype = mFormToolkit.createButton(composite, Messages.getString("ValidationDataDefDialogPage.InheritedFromSubtype"),
                    SWT.CHECK);
            GridData layoutData = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false);
            mInheritedFromSubtype.setLayoutData(layoutData);
            layoutData.horizontalSpan = 3;
            mInheritedFromSubtype.addSelectionListener(new SelectionAdapter()
            {
                @Override
                public void widgetSelected(SelectionEvent e)
                {
                    enableOrDisableControls(mInheritedFromSubtype.getSelection());
                }
            });
            // && binds tighter than ||, so the box starts checked when a subtype exists and the
            // definition has no validation value of its own, or when a forced selection was
            // requested. For example, with a subtype set and a definition that carries its own
            // validation value, the box starts unchecked unless setSubtypeForceSelection(true) was
            // called before this build.
            mInheritedFromSubtype.setSelection(isSubtypeSelected() && noValidationInDefinition() || mForceSubtypeSelection
                    ? true
                    : false);
        }
        else
        {
            mInheritedFromSubtype = null;
        }
        
        DataType dataType = mDialog.getDataType();
        
        // mLoading stays set for the whole build, so select and setText calls below do not write
        // partly built state back into mValidation. The finally block clears it together with the
        // one-shot force flag.
        mLoading = true;
        try
        {
            Label label = createLabel(composite, Messages.getString("ValidationDataDefDialogPage.InputType"), SWT.CENTER);
            mInputFieldType = new Combo(composite, SWT.READ_ONLY);
            GridData layoutData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
            layoutData.horizontalSpan = 2;
            final DataNodeFieldType[] allowedDialogFields = DataNodeValidation.getAllowedDialogFields(dataType);
            String[] items = new String[allowedDialogFields.length];
            int index = 0;
            for (DataNodeFieldType type : allowedDialogFields)
            {
                items[index] = Messages.getString("DataNodeFieldType." + type.name());
                index++;
            }
            mInputFieldType.addSelectionListener(new SelectionAdapter()
            {
                @Override
                public void widgetSelected(SelectionEvent e)
                {
                    // Selection events raised while loading are ignored, and index -1 means
                    // nothing is selected, so only a real user choice changes the dialog field.
                    if (!mLoading)
                    {
                        int selection = mInputFieldType.getSelectionIndex();
                        if (selection != -1)
                        {
                            DataNodeFieldType fieldType = allowedDialogFields[selection];
                            mValidation.setDialogField(fieldType);
                        }
                    }
                }
            });
            mInputFieldType.setItems(items);
            // If the current dialog field is not among the allowed ones, indexOf yields -1, which
            // Combo.select ignores, so the combo shows no selection.
            mInputFieldType.select(Arrays.asList(allowedDialogFields)
                    .indexOf(mValidation.getDialogField(dataType)));
            mInputFieldType.setLayoutData(layoutData);
            
            label = createLabel(composite, Messages.getString("ValidationDataDefDialogPage.InputLabel"), SWT.CENTER);
            Localizable validationLabel = mValidation.getLabel();
            mInputFieldLabel = mFormToolkit.createText(composite, validationLabel != null && validationLabel.getValue() != null
                    ? validationLabel.getValue()
                    : "", SWT.SINGLE | SWT.BORDER);
            layoutData = new GridData(SWT.FILL, SWT.CENTER, true, false);
            mInputFieldLabel.setLayoutData(layoutData);
            mInputFieldLabel.addFocusListener(new FocusListener()
            {
                @Override
                public void focusLost(FocusEvent e)
                {
                    setDialogFieldLabel(mValidation, false, false);
                }
                
                @Override
                public void focusGained(FocusEvent e)
                {
                    // An empty model label means the field currently shows the gray italic
                    // variable-name placeholder. Clearing it on focus lets the user type from an
                    // empty field. Setting mLoading keeps updateValidationLabel from storing the
                    // cleared text.
                    if (mValidation.getLabel() == null || StringUtilities.isEmpty(mValidation.getLabel()
                            .getValue()))
                    {
                        mLoading = true;
                        try
                        {
                            mInputFieldLabel.setText("");
                            modifyFontStyle(mInputFieldLabel, false);
                            mInputFieldLabel.setForeground(SystemColor.WIDGET_FOREGROUND);
                        }
                        finally
                        {
                            mLoading = false;
                        }
                    }
                }
                
            });
            // Each keystroke rebuilds the label and also refreshes the error placeholder, because
            // the default error message is built from the label.
            mInputFieldLabel.addModifyListener(new ModifyListener()
            {
                
                @Override
                public void modifyText(ModifyEvent e)
                {
                    updateValidationLabel();
                }
            });
            Button browseButton = mFormToolkit.createButton(composite, "", SWT.NONE);
            final Image browseButtonImage = getBrowseButtonImage();
            browseButton.setImage(browseButtonImage);
            browseButton.addSelectionListener(new SelectionAdapter()
            {
                @Override
                public void widgetSelected(SelectionEvent e)
                {
                    // getLocalizableValue hands the translation dialog an empty Localizable when
                    // no label exists yet, so the dialog always receives an object.
                    LocalizableTranslationPropertyDialog dialog = new LocalizableTranslationPropertyDialog(mDialog.getShell(), mDialog.getProject(),
                            getLocalizableValue(mValidation.getLabel()), false, null);
                    
                    int result = dialog.open();
                    if (result == Dialog.OK)
                    {
                        // The previous flag value is restored instead of false, so a selection
                        // made while the page is still loading leaves mLoading set.
                        boolean loading = mLoading;
                        try
                        {
                            mLoading = true;
                            
                            Localizable loc = dialog.getResult();
                            mValidation.setLabel(loc);
                            mInputFieldLabel.setText(loc.getValue());
                            // Called with focused false so an empty result still falls back to the
                            // variable-name placeholder, and with needUpdateControlText true so
                            // the text and font match the stored label.
                            setDialogFieldLabel(mValidation, false, true);
                            setValidationErrorMessagePlaceholder(mValidation);
                        }
                        finally
                        {
                            mLoading = loading;
                        }
                    }
                    super.widgetSelected(e);
                }
            });
            layoutData = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false);
            browseButton.setLayoutData(layoutData);
            
            mValidationErrorLabel = createLabel(composite, Messages.getString("ValidationDataDefDialogPage.ValidationError"), SWT.CENTER);
            Localizable errorMessage = mValidation.getErrorMessage();
            mValidationError = mFormToolkit.createText(composite, errorMessage != null && errorMessage.getValue() != null
                    ? errorMessage.getValue()
                    : "", SWT.MULTI | SWT.BORDER | SWT.V_SCROLL | SWT.WRAP);
            layoutData = new GridData(SWT.FILL, SWT.CENTER, true, false);
            layoutData.horizontalSpan = 1;
            // Fixed height of about two or three lines for the multi-line error message field, so
            // the wrapped placeholder text stays readable without taking the whole page.
            layoutData.heightHint = 40;
            mValidationError.setLayoutData(layoutData);
            mValidationError.addFocusListener(new FocusListener()
            {
                @Override
                public void focusLost(FocusEvent e)
                {
                    // When focus leaves, an empty error message is replaced again by the generated
                    // default message in gray italic.
                    setValidationErrorMessagePlaceholder(mValidation, false);
                }
                
                @Override
                public void focusGained(FocusEvent e)
                {
                    // Same as the label field: the placeholder is removed on focus only when the
                    // model holds no error message. mLoading prevents updateErrorMessage from
                    // saving the cleared text.
                    if (mValidation.getErrorMessage() == null || StringUtilities.isEmpty(mValidation.getErrorMessage()
                            .getValue()))
                    {
                        mLoading = true;
                        try
                        {
                            mValidationError.setText("");
                            modifyFontStyle(mValidationError, false);
                            mValidationError.setForeground(SystemColor.WIDGET_FOREGROUND);
                        }
                        finally
                        {
                            mLoading = false;
                        }
                        
                    }
                }
            });
            mValidationError.addModifyListener(new ModifyListener()
            {
                
                @Override
                public void modifyText(ModifyEvent e)
                {
                    updateErrorMessage();
                }
            });
            mValidationErrorButton = mFormToolkit.createButton(composite, "", SWT.NONE);
            mValidationErrorButton.setImage(browseButtonImage);
            mValidationErrorButton.addSelectionListener(new SelectionAdapter()
            {
                @Override
                public void widgetSelected(SelectionEvent e)
                {
                    LocalizableTranslationPropertyDialog dialog = new LocalizableTranslationPropertyDialog(mDialog.getShell(), mDialog.getProject(),
                            getLocalizableValue(mValidation.getErrorMessage()), false, null);
                    
                    int result = dialog.open();
                    if (result == Dialog.OK)
                    {
                        boolean loading = mLoading;
                        try
                        {
                            mLoading = true;
                            
                            Localizable loc = dialog.getResult();
                            mValidation.setErrorMessage(loc);
                            mValidationError.setText(loc.getValue());
                            setValidationErrorMessagePlaceholder(mValidation);
                        }
                        finally
                        {
                            mLoading = loading;
                        }
                    }
                    super.widgetSelected(e);
                }
            });
            layoutData = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false);
            mValidationErrorButton.setLayoutData(layoutData);
            label = mFormToolkit.createSeparator(composite, SWT.HORIZONTAL);
            layoutData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
            layoutData.horizontalSpan = 3;
            label.setLayoutData(layoutData);
            
            // Script mode is chosen by whether the validation already carries a non-empty script,
            // not by a separate flag.
            boolean scriptVisible = !Utils.isEmpty(mValidation.getScript());
            Button useScriptButton = mFormToolkit.createButton(composite, Messages.getString("FormatDataDefDialogPage.UseScript"), SWT.CHECK);
            layoutData = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false);
            layoutData.horizontalSpan = 2;
            useScriptButton.setLayoutData(layoutData);
            useScriptButton.setSelection(scriptVisible);
            
            mUseScriptBrowseButton = mFormToolkit.createButton(composite, "", SWT.NONE);
            mUseScriptBrowseButton.setToolTipText(Messages.getString("ValidationDataDefDialogPage.EditInScriptEditor"));
            mUseScriptBrowseButton.setImage(browseButtonImage);
            layoutData = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false);
            mUseScriptBrowseButton.setLayoutData(layoutData);
            mUseScriptBrowseButton.addSelectionListener(new SelectionAdapter()
            {
                @Override
                public void widgetSelected(SelectionEvent e)
                {
                    // After passing the "VALIDATION_PROPERTY" key to activateScriptEditor, the
                    // dialog's OK handling runs, so the current edits are applied before the
                    // script is edited elsewhere.
                    activateScriptEditor("VALIDATION_PROPERTY");
                    mDialog.okPressed();
                }
            });
            
            // getVariableName falls back to a fixed message when the General tab has no name, and
            // isVariableNameEmpty detects that fallback. updatePlaceholders refreshes this state
            // when the name changes.
            mUseScriptBrowseButton.setEnabled(!isVariableNameEmpty());
            
            Composite scriptComposite = mFormToolkit.createComposite(composite);
            GridLayout scriptCompositeLayout = new GridLayout(1, false);
            scriptCompositeLayout.marginWidth = 0;
            scriptCompositeLayout.marginHeight = 0;
            scriptComposite.setLayout(scriptCompositeLayout);
            layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
            layoutData.horizontalSpan = 3;
            scriptComposite.setLayoutData(layoutData);
            mScript = mFormToolkit.createText(scriptComposite, mValidation.getScript(), SWT.MULTI | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
            layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
            mScript.setLayoutData(layoutData);
            mScript.addModifyListener(new ModifyListener()
            {
                
                @Override
                public void modifyText(ModifyEvent e)
                {
                    updateScript();
                }
            });
            
            // Holds the allowed value combo and every detail control. It is hidden while script
            // mode is on, because a script and a declarative validation are shown as alternatives.
            Composite validationParent = mFormToolkit.createComposite(composite);
            layoutData = new GridData(SWT.FILL, SWT.FILL, true, false);
            layoutData.horizontalSpan = 3;
            validationParent.setLayoutData(layoutData);
            validationParent.setLayout(new GridLayout(3, false));
            
            useScriptButton.addSelectionListener(new SelectionAdapter()
            {
                @Override
                public void widgetSelected(SelectionEvent e)
                {
                    if (!mLoading)
                    {
                        Button btnScriptE = (Button) e.widget;
                        boolean selection = btnScriptE.getSelection();
                        updateValidationErrMsgControlsVisibility(!selection);
                        updateValidationScriptControlsVisibility(selection, scriptComposite, validationParent);
                        // Unchecking stores an empty script, so the next page build, which tests
                        // for a non-empty script, starts in declarative mode. Checking again
                        // restores whatever text is still in the script field.
                        if (!selection)
                        {
                            mValidation.setScript("");
                        }
                        else
                        {
                            mValidation.setScript(mScript.getText());
                        }
                    }
                }
            });
            
            // The initial visibility is applied once here. Later changes come only from the
            // checkbox listener above.
            updateValidationErrMsgControlsVisibility(!scriptVisible);
            updateValidationScriptControlsVisibility(scriptVisible, scriptComposite, validationParent);
            
            label = createLabel(validationParent, Messages.getString("ValidationDataDefDialogPage.AllowedValue"), GridData.CENTER);
            mAllowedValuesParent = mFormToolkit.createComposite(validationParent);
            layout = new GridLayout(2, false);
            SWTUtils.resetMarginsGridLayout(layout);
            mAllowedValuesParent.setLayout(layout);
            layoutData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
            layoutData.horizontalSpan = 2;
            mAllowedValuesParent.setLayoutData(layoutData);
            mAllowedValues = new Combo(mAllowedValuesParent, SWT.READ_ONLY);
            // Validation types and combo items share one order. The selection listener relies on
            // this when it indexes the array by selection index.
            final ValidationType[] allowedValidationTypes = DataNodeValidation.getAllowedValidationTypes(dataType);
            items = getAllowedValueItems(dataType, allowedValidationTypes);
            mAllowedValues.setItems(items);
            mAllowedValues.addSelectionListener(new SelectionAdapter()
            {
                @Override
                public void widgetSelected(SelectionEvent e)
                {
                    int selection = mAllowedValues.getSelectionIndex();
                    if (selection != -1)
                    {
                        ValidationType type = allowedValidationTypes[selection];
                        mValidation.setValidationType(type);
                        // mInitializing is set while new detail controls are created and filled,
                        // so their modify listeners neither refresh the placeholder nor run dialog
                        // validation for each programmatic setText. Validation then runs once for
                        // the finished state.
                        boolean temp = mInitializing;
                        mInitializing = true;
                        try
                        {
                            createValidationDetails(validationParent);
                            setValidationErrorMessagePlaceholder(mValidation);
                        }
                        finally
                        {
                            mInitializing = temp;
                        }
                        mDialogValidationListener.executeValidation();
                    }
                }
            });
            if (mValidation != null)
            {
                mAllowedValues.select(Arrays.asList(allowedValidationTypes)
                        .indexOf(mValidation.getValidationType()));
            }
            layoutData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
            mAllowedValues.setLayoutData(layoutData);
            mAllowEmptyValue = mFormToolkit.createButton(mAllowedValuesParent,
                    Messages.getString("ValidationDataDefDialogPage.AllowEmptyValue"), SWT.CHECK);
            layoutData = new GridData(SWT.BEGINNING, SWT.CENTER, false, false);
            layoutData.horizontalIndent = 5;
            mAllowEmptyValue.setLayoutData(layoutData);
            if (mValidation != null)
            {
                mAllowEmptyValue.setSelection(mValidation.isEmptyValueAllowed());
            }
            // Whether empty input is allowed is part of the default error message, so the
            // placeholder is refreshed right after the flag is stored.
            mAllowEmptyValue.addSelectionListener(new SelectionAdapter()
            {
                @Override
                public void widgetSelected(SelectionEvent e)
                {
                    mValidation.setEmptyValueAllowed(mAllowEmptyValue.getSelection());
                    setValidationErrorMessagePlaceholder(mValidation);
                }
            });
            // The details for the loaded type are built last, after the combos they depend on
            // exist.
            createValidationDetails(validationParent);
            // update min height because content might have been extended
            mScrolledComposite.setMinHeight(composite.computeSize(SWT.DEFAULT, SWT.DEFAULT, true).y);
            // Lays out the whole page so the scrolled content takes its final size before
            // placeholders are styled.
            parent.layout(true, true);
            
            // Placeholders are applied only after all fields exist. The disable step comes last
            // because disableAllControls walks every child of the scrolled composite and records
            // its current enabled state.
            setDialogFieldLabel(mValidation, false, true);
            setValidationErrorMessagePlaceholder(mValidation);
            enableOrDisableControls(isSubtypeSelected() && noValidationInDefinition() || mForceSubtypeSelection);
        }
        finally
        {
            mForceSubtypeSelection = false;
            mLoading = false;
        }
        
        return main;
    }
    
    /**
     * True when there is no definition at all or the definition carries no validation value, which
     * means the subtype's validation would apply.
     */
    private boolean noValidationInDefinition()
    {
        return mDialog.getDefinition() != null ? mDialog.getDefinition()
                .getValidationValue() == null : true;
    }
    
    /**
     * true disables every control except the inherit checkbox and records their states. false puts
     * back the recorded states instead of enabling everything.
     */
    private void enableOrDisableControls(boolean disabled)
    {
        if (disabled)
        {
            disableAllControls();
        }
        else
        {
            restoreStatesOfAllControls();
        }
    }
    
    private boolean isSubtypeSelected()
    {
        if (mDialog.getSubtype() != null)
        {
            return true;
        }
        return false;
    }
    
    /**
     * Setting exclude on the GridData stops GridLayout from reserving space for the hidden error
     * label, field and button, so the rows below move up.
     */
    private void updateValidationErrMsgControlsVisibility(boolean visible)
    {
        mValidationError.setVisible(visible);
        ((GridData) mValidationError.getLayoutData()).exclude = !visible;
        mValidationErrorLabel.setVisible(visible);
        ((GridData) mValidationErrorLabel.getLayoutData()).exclude = !visible;
        mValidationErrorButton.setVisible(visible);
        ((GridData) mValidationErrorButton.getLayoutData()).exclude = !visible;
    }
    
    /**
     * The script composite and the declarative validation controls are mutually exclusive: one is
     * visible and the other is excluded from layout. The parent is laid out again so the change
     * shows at once.
     */
    private void updateValidationScriptControlsVisibility(boolean visible, Composite scriptComposite, Composite validationParent)
    {
        mUseScriptBrowseButton.setVisible(visible);
        scriptComposite.setVisible(visible);
        ((GridData) scriptComposite.getLayoutData()).exclude = !visible;
        validationParent.setVisible(!visible);
        ((GridData) validationParent.getLayoutData()).exclude = visible;
        scriptComposite.getParent()
                .layout(true, true);
    }
    
    /**
     * Allocates the lists that detail creation and handler registration add to. It is called at
     * the start of each createPageContent, so a rebuilt page starts with empty lists.
     */
    private void init()
    {
        mValidationDetails = new ArrayList<Control>();
        mHandlerActivations = new ArrayList<IHandlerActivation>();
        mHandlers = new ArrayList<ActionHandler>();
    }
    
    /**
     * Replaces the label's main value with the field text but keeps the previous translations. For
     * example, a label with German and French translations keeps them when the user retypes the
     * base text.
     */
    private void updateValidationLabel()
    {
        if (!mLoading)
        {
            Localizable validationLabel = mValidation.getLabel();
            Iterable<Translation> translations = null;
            if (validationLabel != null)
            {
                translations = validationLabel.getTranslations();
            }
            mValidation.setLabel(new Localizable(mInputFieldLabel.getText(), translations));
            setDialogFieldLabel(mValidation, true, false);
            setValidationErrorMessagePlaceholder(mValidation);
        }
    }
    
    /**
     * Update the label control according to the edited validation. If no label can be found and the control is not focused, a default label
     * depending on the variable name is shown.
     * 
     * @param validation
     *                       the validation that contains the input field label
     * @param focused
     *                       a flag that indicates whether the label control currently has the focus (and is probably edited).
     * @param needUpdateControlText
     *                       a flag that indicates whether the control text needs to be updated
     */
    private void setDialogFieldLabel(DataNodeValidation validation, boolean focused, boolean needUpdateControlText)
    {
        // The label is read from mValidation, and the validation parameter is not consulted.
        // Cases: empty and unfocused shows the variable name in gray italic; empty and focused
        // leaves the text alone in regular style; non-empty rewrites the text only when
        // needUpdateControlText is set and always uses regular style.
        boolean isLoading = mLoading;
        String label = "";
        if (mValidation.getLabel() != null && mValidation.getLabel()
                .getValue() != null)
        {
            label = mValidation.getLabel()
                    .getValue();
        }
        boolean defaultLabel = false;
        if (StringUtilities.isEmpty(label))
        {
            if (!focused)
            {
                mLoading = true;
                try
                {
                    // Shows the variable name as a placeholder. mLoading keeps the modify listener
                    // from storing it as the real label.
                    mInputFieldLabel.setText(getVariableName());
                }
                finally
                {
                    mLoading = isLoading;
                }
                defaultLabel = true;
            }
        }
        else
        {
            mLoading = true;
            try
            {
                if (needUpdateControlText)
                {
                    mInputFieldLabel.setText(label);
                }
            }
            finally
            {
                mLoading = isLoading;
            }
        }
        if (defaultLabel && !focused)
        {
            mInputFieldLabel.setForeground(SystemColor.WIDGET_DARK_SHADOW);
            modifyFontStyle(mInputFieldLabel, true);
        }
        else
        {
            mInputFieldLabel.setForeground(SystemColor.WIDGET_FOREGROUND);
            modifyFontStyle(mInputFieldLabel, false);
        }
    }
    
    /**
     * Script text is copied into the model only for edits made by the user. Programmatic setText
     * calls during loading are skipped.
     */
    private void updateScript()
    {
        if (!mLoading)
        {
            mValidation.setScript(mScript.getText());
        }
    }
    
    /**
     * Keeps the existing translations while replacing the base text. Unlike updateValidationLabel,
     * it does not refresh any placeholder.
     */
    private void updateErrorMessage()
    {
        if (!mLoading)
        {
            Localizable errorMessage = mValidation.getErrorMessage();
            Iterable<Translation> translations = null;
            if (errorMessage != null)
            {
                translations = errorMessage.getTranslations();
            }
            mValidation.setErrorMessage(new Localizable(mValidationError.getText(), translations));
        }
    }
    
    /**
     * Check if a placeholder for the validation error message needs to be rendered. The method performs several steps:
     * <ul>
     * <li>check if a validation error message exists and if it is empty</li>
     * <li>check if no label has been defined yet which is used to generate the placeholder for the validation message
     * <li>if no error message exists or if it is empty, take a default message that combines the label (or the variable name) and the validation (see
     * {@link DataNodeValidation#getDefaultErrorMessage})
     * <li>set the validation message to the text field and apply a special style
     * <li>set a special background color to the text field
     * </ul>
     * This method handles validation errors only; it does neither handle error and information messages for the page. Placeholders are rendered in a
     * gray italic font.
     * 
     * @param validation
     *                       the validation used to create the default error message
     */
    private void setValidationErrorMessagePlaceholder(DataNodeValidation validation)
    {
        setValidationErrorMessagePlaceholder(validation, true);
    }
    
    /**
     * Check if a placeholder for the validation error message needs to be rendered. The method performs several steps:
     * <ul>
     * <li>check if a validation error message exists and if it is empty</li>
     * <li>check if no label has been defined yet which is used to generate the placeholder for the validation message
     * <li>if no error message exists or if it is empty, take a default message that combines the label (or the variable name) and the validation (see
     * {@link DataNodeValidation#getDefaultErrorMessage})
     * <li>set the validation message to the text field and apply a special style
     * <li>set a special background color to the text field
     * </ul>
     * This method handles validation errors only; it does neither handle error and information messages for the page. Placeholders are rendered in a
     * gray italic font.
     * 
     * @param validation
     *                                   the validation used to create the default error message
     * @param needUpdateControlText
     *                                   currently not evaluated
     */
    private void setValidationErrorMessagePlaceholder(DataNodeValidation validation, boolean needUpdateControlText)
    {
        // The placeholder text is written with mLoading set, so updateErrorMessage does not save
        // the generated text, and the model error message stays empty. For example, with no
        // message, no label and the variable name "amount", the default message built from
        // "amount" and the data type is shown in gray italic.
        boolean isLoading = mLoading;
        String errorMessage = "";
        String variableName = "";
        if (mValidation.getErrorMessage() != null && mValidation.getErrorMessage()
                .getValue() != null)
        {
            errorMessage = mValidation.getErrorMessage()
                    .getValue();
        }
        if (mValidation.getLabel() != null && mValidation.getLabel()
                .getValue() != null)
        {
            variableName = mValidation.getLabel()
                    .getValue();
        }
        boolean defaultMessage = false;
        mLoading = true;
        try
        {
            if (StringUtilities.isEmpty(errorMessage))
            {
                // Fallback order for the name used in the default message: the input label, then
                // the General tab's variable name, then the fixed empty-name message that
                // getVariableName returns.
                variableName = StringUtilities.isEmpty(variableName) ? getVariableName() : variableName;
                String defaultErrorMessage = validation.getDefaultErrorMessage(variableName == null ? "" : variableName, mDialog.getDataType(),
                        null, null, null, null);
                mValidationError.setText(defaultErrorMessage == null ? "" : defaultErrorMessage);
                defaultMessage = true;
            }
        }
        finally
        {
            mLoading = isLoading;
        }
        // Gray italic marks generated text and regular foreground marks user text. The white
        // background is reset in both cases.
        if (defaultMessage)
        {
            mValidationError.setForeground(SystemColor.WIDGET_DARK_SHADOW);
        }
        else
        {
            mValidationError.setForeground(SystemColor.WIDGET_FOREGROUND);
        }
        modifyFontStyle(mValidationError, defaultMessage);
        mValidationError.setBackground(SystemColor.WHITE);
    }
    
    /**
     * Looks through the sibling tabs of the folder for the General page and returns its variable
     * name. An empty name, or a missing General tab, yields the fixed message text instead.
     */
    private String getVariableName()
    {
        String name = Messages.getString("ValidationDataDefDialogPage.ValidationErrorMessageEmptyName");
        for (CTabItem tabItem : getParent().getItems())
        {
            if (tabItem instanceof GeneralDataDefDialogPage)
            {
                GeneralDataDefDialogPage generalDialogPage = (GeneralDataDefDialogPage) tabItem;
                String variableName = "";
                variableName = generalDialogPage.getVariableName();
                return variableName.isEmpty() ? name : variableName;
            }
        }
        return name;
    }
    
    /**
     * Detects the fallback by comparing with the same message text getVariableName returns. A real
     * variable name equal to that text would also count as empty.
     */
    private boolean isVariableNameEmpty()
    {
        String name = Messages.getString("ValidationDataDefDialogPage.ValidationErrorMessageEmptyName");
        return name.equals(getVariableName());
    }
    
    /**
     * Built once from whichever font is passed on the first call. Later calls return the cached
     * font and ignore the argument.
     */
    private Font getItalicFont(Font font)
    {
        if (mItalicFont == null)
        {
            FontData[] fontData = font.getFontData();
            for (FontData data : fontData)
            {
                int style = data.getStyle();
                data.setStyle(style | SWT.ITALIC);
            }
            mItalicFont = ResourceHelper.getFont(font.getDevice(), fontData);
        }
        return mItalicFont;
    }
    
    /**
     * Counterpart of getItalicFont that clears the italic bit instead of setting it. It is
     * likewise cached after the first call.
     */
    private Font getRegularFont(Font font)
    {
        if (mRegularFont == null)
        {
            FontData[] fontData = font.getFontData();
            for (FontData data : fontData)
            {
                int style = data.getStyle();
                data.setStyle(style & ~SWT.ITALIC);
            }
            mRegularFont = ResourceHelper.getFont(font.getDevice(), fontData);
        }
        return mRegularFont;
    }
    
    /**
     * Placeholder styling toggles only the italic style. The colors are set by the callers.
     */
    private void modifyFontStyle(Text text, boolean italic)
    {
        Font font = text.getFont();
        text.setFont(italic ? getItalicFont(font) : getRegularFont(font));
    }
    
    /**
     * The subtype's validation is used when a subtype is selected and the definition has none of
     * its own, otherwise the definition's. When neither gives one, a new empty validation is
     * created, so mValidation is never null afterwards.
     */
    private void initializeValidation()
    {
        if (!mInitialized)
        {
            AbstractDataNodeDef definition = mDialog.getDefinition();
            
            DataNodeValidation validation = null;
            if (mDialog.getSubtype() != null && (definition == null || definition.getValidationValue() == null))
            {
                validation = mDialog.getSubtype()
                        .getValidation();
            }
            else if (definition != null)
            {
                validation = definition.getValidation();
            }
            
            if (validation == null)
            {
                // we have no validation information so we create a new validation for the dialog
                mValidation = new DataNodeValidation();
            }
            else
            {
                // we have validation information, so we need to clone it to be edited here
                mValidation = validation.clone();
            }
            mInitialized = true;
        }
    }
    
    /**
     * Return an image used for a button that allows labels, messages, and values of lists to be translated.
     * 
     * @return the image for a browse button
     */
    protected Image getBrowseButtonImage()
    {
        // Shared icon from the common plugin, used by all translation and browse buttons of this
        // page.
        Image browseButtonImage = CommonPlugin.getImage("icons/browsebutton_12x12.gif");
        return browseButtonImage;
    }
    
    /**
     * Get the labels that will be used for the combo box to enter validation types.
     * 
     * @param dataType
     *                                     the data type of the current data definition
     * @param allowedValidationTypes
     *                                     the allowed validation types for the given data type
     * @return the labels for the validation types
     */
    protected String[] getAllowedValueItems(DataType dataType, ValidationType[] allowedValidationTypes)
    {
        // Builds labels in the same order as allowedValidationTypes, since the combo maps indexes
        // back to types. ANY_VALUE gets a literal label for TEXT, NUMBER, DATETIME and BOOLEAN.
        // Every other entry uses the message key "ValidationType." plus the enum name.
        String[] items;
        items = new String[allowedValidationTypes.length];
        int index = 0;
        for (ValidationType type : allowedValidationTypes)
        {
            if (ValidationType.ANY_VALUE.equals(type))
            {
                switch (dataType)
                {
                    case TEXT:
                        items[index] = "";
                        break;
                    case NUMBER:
                        items[index] = "";
                        break;
                    case DATETIME:
                        items[index] = "";
                        break;
                    case BOOLEAN:
                        items[index] = "";
                        break;
                    default:
                        items[index] = Messages.getString("ValidationType." + type.name());
                        break;
                }
            }
            else
            {
                items[index] = Messages.getString("ValidationType." + type.name());
            }
            index++;
        }
        return items;
    }
    
    /**
     * Create the controls for the details of the current validation type (data node, list, pattern or constraint), fill them with the current values
     * and add their listeners. All prior validation details controls will be disposed.
     * 
     * @param parent the parent composite for the validation details
     */
    protected void createValidationDetails(Composite parent)
    {
        // remove the controls of the previous validation type first
        disposeOldValidationDetails();
        // The old detail controls are disposed first, so the parent is laid out before new
        // controls are added to its three-column grid.
        parent.layout();
        
        ValidationType type = mValidation.getValidationType();
        Image browseButtonImage = getBrowseButtonImage();
        // ANY_VALUE has no detail controls. Only the scrolled height is updated, which shrinks the
        // page after a type with details is removed.
        if (ValidationType.ANY_VALUE.equals(type))
        {
            // no input fields to create for this type
            layoutValidationComposite(parent);
            return;
        }
        if (ValidationType.DATA_NODE.equals(type))
        {
            Label label = createLabel(parent, Messages.getString("ValidationDataDefDialogPage.DataNode"), GridData.CENTER);
            mValidationDetails.add(label);
            mDataNodeName = mFormToolkit.createText(parent, "", SWT.SINGLE | SWT.BORDER);
            if (mValidation != null)
            {
                mDataNodeName.setText(Utils.isEmpty(mValidation.getDataNodePath()) ? "" : mValidation.getDataNodePath());
            }
            GridData layoutData = new GridData(SWT.FILL, SWT.CENTER, true, false);
            mDataNodeName.setLayoutData(layoutData);
            mValidationDetails.add(mDataNodeName);
            mDataNodeName.addModifyListener(new ModifyListener()
            {
                @Override
                public void modifyText(ModifyEvent e)
                {
                    // An empty text is stored as null rather than as an empty path, so the model
                    // keeps no blank data node path.
                    mValidation.setDataNodePath(Utils.isEmpty(mDataNodeName.getText()) ? null
                            : mDataNodeName.getText());
                }
            });
            mSelectDatamodelNode = mFormToolkit.createButton(parent, "", SWT.NONE);
            mValidationDetails.add(mSelectDatamodelNode);
            layoutData = new GridData(SWT.BEGINNING, SWT.CENTER, false, false);
            mSelectDatamodelNode.setLayoutData(layoutData);
            mSelectDatamodelNode.setImage(browseButtonImage);
            mSelectDatamodelNode.addSelectionListener(new SelectionAdapter()
            {
                @Override
                public void widgetSelected(SelectionEvent e)
                {
                    // The dialog returns paths without the leading root definition, through the
                    // converter in createDataNodeDefDialog. Setting the text triggers the modify
                    // listener, which stores the path.
                    DataNodeSelectionDialog dlg = createDataNodeDefDialog();
                    int code = dlg.open();
                    if (code == Dialog.OK)
                    {
                        List<String> result = dlg.getResultList();
                        if (Utils.isNotEmpty(result))
                        {
                            // Only the first result is used, which fits the single selection
                            // passed to the dialog.
                            String nodePath = result.get(0);
                            mDataNodeName.setText(nodePath != null ? nodePath : "");
                        }
                    }
                }
            });
        }
        else if (ValidationType.LIST.equals(type))
        {
            Label label = createLabel(parent, Messages.getString("ValidationDataDefDialogPage.ListItems"), GridData.BEGINNING);
            mValidationDetails.add(label);
            createValidationListComposite(parent);
        }
        else if (ValidationType.PATTERN.equals(type))
        {
            Label label = createLabel(parent, Messages.getString("ValidationDataDefDialogPage.TestPattern"), GridData.CENTER);
            mValidationDetails.add(label);
            // create details for pattern
            int style = SWT.SINGLE;
            // The pattern is kept as the Localizable in the first validation value. Any other or
            // missing values give an empty pattern field.
            ValidationValue[] values = mValidation._getValues();
            String pattern = values != null && values.length > 0 ? ((Localizable) values[0].getValue()).getValue()
                    : null;
            mPattern = mFormToolkit.createText(parent, pattern == null ? "" : pattern, style);
            mPattern.addModifyListener(new ModifyListener()
            {
                @Override
                public void modifyText(ModifyEvent e)
                {
                    updatePattern();
                }
            });
            GridData layoutData = new GridData(SWT.FILL, SWT.CENTER, true, false);
            mPattern.setLayoutData(layoutData);
            mValidationDetails.add(mPattern);
            mEditPattern = mFormToolkit.createButton(parent, "", SWT.NONE);
            mEditPattern.setImage(browseButtonImage);
            layoutData = new GridData(SWT.RIGHT, SWT.CENTER, false, false);
            mEditPattern.setLayoutData(layoutData);
            mValidationDetails.add(mEditPattern);
            mEditPattern.addSelectionListener(new SelectionAdapter()
            {
                @Override
                public void widgetSelected(SelectionEvent e)
                {
                    editValidationPattern();
                }
            });
        }
        else
        {
            // constraint with operator and minimum/maximum values
            Label label = createLabel(parent, Messages.getString("ValidationDataDefDialogPage.Constraint"), GridData.CENTER);
            mValidationDetails.add(label);
            mOperator = new Combo(parent, SWT.READ_ONLY);
            GridData layoutData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
            layoutData.horizontalSpan = 2;
            mOperator.setLayoutData(layoutData);
            mValidationDetails.add(mOperator);
            // Allowed operators depend on the constraint type. Combo item order again matches the
            // array, and getOperatorItems builds the labels.
            final ValidationOperator[] allowedOperators = DataNodeValidation.getAllowedValidationOperators(type);
            String[] items = getOperatorItems(type, allowedOperators);
            mOperator.setItems(items);
            mOperator.addSelectionListener(new SelectionAdapter()
            {
                @Override
                public void widgetSelected(SelectionEvent e)
                {
                    int selection = mOperator.getSelectionIndex();
                    if (selection != -1)
                    {
                        ValidationOperator operator = allowedOperators[selection];
                        mValidation.setValidationOperator(operator);
                        boolean temp = mInitializing;
                        mInitializing = true;
                        try
                        {
                            // update the value fields that might have been changed
                            initializeValueControl(mMinimumValue, mMinimumCurrentDateValue, false);
                            initializeValueControl(mMaximumValue, mMaximumCurrentDateValue, true);
                            updateDetails(parent);
                            setValidationErrorMessagePlaceholder(mValidation);
                        }
                        finally
                        {
                            mInitializing = temp;
                        }
                        mDialogValidationListener.executeValidation();
                    }
                }
            });
            mOperator.select(Arrays.asList(allowedOperators)
                    .indexOf(mValidation.getValidationOperator()));
            
            mMinimumLabel = createLabel(parent, Messages.getString("ValidationDataDefDialogPage.Minimum"), GridData.CENTER);
            mValidationDetails.add(mMinimumLabel);
            mMinimumValueParent = mFormToolkit.createComposite(parent);
            GridLayout layout = new GridLayout(2, false);
            SWTUtils.resetMarginsGridLayout(layout);
            mMinimumValueParent.setLayout(layout);
            layoutData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
            mMinimumValueParent.setLayoutData(layoutData);
            mValidationDetails.add(mMinimumValueParent);
            layoutData.horizontalSpan = 2;
            mMinimumValue = createValueControl(mMinimumValueParent, false);
            layoutData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
            mMinimumValue.setLayoutData(layoutData);
            mValidationDetails.add(mMinimumValue);
            // The label depends on whether the type is DATE. For non-date types the checkbox still
            // exists but stays hidden.
            String currentDataTimeStr = Messages
                    .getString(DataNodeValidation.ValidationType.DATE.equals(type) ? "ValidationDataDefDialogPage.CurrentDate" : "ValidationDataDefDialogPage.CurrentTime");
            mMinimumCurrentDateValue = mFormToolkit.createButton(mMinimumValueParent, currentDataTimeStr, SWT.CHECK);
            layoutData = new GridData(SWT.BEGINNING, SWT.CENTER, false, false);
            mMinimumCurrentDateValue.setLayoutData(layoutData);
            mValidationDetails.add(mMinimumCurrentDateValue);
            mMinimumCurrentDateValue.addSelectionListener(new SelectionAdapter()
            {
                @Override
                public void widgetSelected(SelectionEvent e)
                {
                    // A checked box disables the date control and stores a CurrentDateTimeValue as
                    // the minimum. Unchecking stores the date the control shows. The cast holds
                    // because the box is visible only for DATE and TIME, whose value control is a
                    // DateTime.
                    mMinimumValue.setEnabled(!mMinimumCurrentDateValue.getSelection());
                    if (mMinimumCurrentDateValue.getSelection())
                    {
                        // then save the current date time type to mValidation
                        saveValidationValues(new DataNodeValidation.CurrentDateTimeValue(), false);
                    }
                    else
                    {
                        handleDateTimeValueSelected(false, (DateTime) mMinimumValue);
                    }
                }
            });
            // Called after the checkbox exists, because initializeValueControl also sets the
            // checkbox from the stored value.
            initializeValueControl(mMinimumValue, mMinimumCurrentDateValue, false);
            
            mMaximumLabel = createLabel(parent, Messages.getString("ValidationDataDefDialogPage.Maximum"), GridData.CENTER);
            mValidationDetails.add(mMaximumLabel);
            mMaximumValueParent = mFormToolkit.createComposite(parent);
            layout = new GridLayout(2, false);
            SWTUtils.resetMarginsGridLayout(layout);
            mMaximumValueParent.setLayout(layout);
            layoutData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
            mMaximumValueParent.setLayoutData(layoutData);
            mValidationDetails.add(mMaximumValueParent);
            layoutData.horizontalSpan = 2;
            mMaximumValue = createValueControl(mMaximumValueParent, true);
            layoutData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
            mMaximumValue.setLayoutData(layoutData);
            mValidationDetails.add(mMaximumValue);
            mMaximumCurrentDateValue = mFormToolkit.createButton(mMaximumValueParent, currentDataTimeStr, SWT.CHECK);
            layoutData = new GridData(SWT.BEGINNING, SWT.CENTER, false, false);
            mMaximumCurrentDateValue.setLayoutData(layoutData);
            mValidationDetails.add(mMaximumCurrentDateValue);
            mMaximumCurrentDateValue.addSelectionListener(new SelectionAdapter()
            {
                @Override
                public void widgetSelected(SelectionEvent e)
                {
                    // Mirrors the minimum checkbox but writes index 1 of the validation values.
                    mMaximumValue.setEnabled(!mMaximumCurrentDateValue.getSelection());
                    if (mMaximumCurrentDateValue.getSelection())
                    {
                        // then save the current date time type to mValidation
                        saveValidationValues(new DataNodeValidation.CurrentDateTimeValue(), true);
                    }
                    else
                    {
                        handleDateTimeValueSelected(true, (DateTime) mMaximumValue);
                    }
                }
            });
            initializeValueControl(mMaximumValue, mMaximumCurrentDateValue, true);
            
            // Hides the controls that the current operator does not need. It runs after both value
            // rows exist because it touches all of them.
            updateDetails(parent);
        }
        layoutValidationComposite(parent);
    }
    
    /**
     * Create a dialog for selecting data nodes. The dialog shows the data nodes of the root definition and their subnodes in a hierarchical
     * structure. To do this, the method generates DataNodeDialogObjects from the root definition that are then passed to the dialog.
     * 
     * @return the dialog for the data node selection
     */
    protected DataNodeSelectionDialog createDataNodeDefDialog()
    {
        // Without a root definition, both the container and the converter stay null and the dialog
        // opens without a tree.
        DataNodeDialogObjectContainer container = null;
        DataNodeSelectionDialogPage.ValueConverter valueConverter = null;
        final AbstractDataNodeDef rootDefinition = mDialog.getRootDefinition();
        if (rootDefinition != null)
        {
            container = DataNodeDialogObjectUtils.createDialogObjectTreeFromDefinitions(Collections.singletonList(rootDefinition));
            DataNodeDialogObjectUtils.sort(container);
            valueConverter = new DataNodeSelectionDialogPage.ValueConverter()
            {
                @Override
                public String convertInitValue(String value)
                {
                    if (Utils.isNotEmpty(value))
                    {
                        // Converts a stored relative path into the dialog's absolute form. For
                        // example, with root "Order", "customer.name" becomes
                        // "$Order.customer.name", and an empty value becomes null.
                        return '$' + rootDefinition.getName() + '.' + value;
                    }
                    return null;
                }

                @Override
                public String convertDialogResult(String value, AbstractDataNodeDialogObject dialogObject)
                {
                    if (Utils.isNotEmpty(value))
                    {
                        String rootDefinitionName = rootDefinition.getName();
                        // Drops the first character and then the root name with its dot. For
                        // example, with root "Order", "$Order.customer.name" becomes
                        // "customer.name", while "$Order" alone becomes an empty string because
                        // the name fills the whole remainder.
                        value = value.substring(1);
                        if (value.startsWith(rootDefinitionName))
                        {
                            // then remove the name of the root definition
                            return value.substring(rootDefinitionName.length() < value.length() ? rootDefinitionName.length() + 1 : rootDefinitionName.length());
                        }
                        return value;
                    }
                    return null;
                }
            };
        }
        DataNodeSelectionDialog dlg = new DataNodeSelectionDialog(mDialog.getShell(), container,
                DataNodeDialogObjectFilter.createMultipleDataNodeFilter(), false, valueConverter);
        dlg.initValue(mValidation.getDataNodePath());
        return dlg;
    }
    
    protected void updatePattern()
    {
        if (!mLoading)
        {
            // Translations survive only when the values hold exactly one Localizable, as after an
            // earlier pattern edit. Leftovers from another type, such as a minimum and maximum
            // pair, are replaced without translations.
            ValidationValue[] validationValues = mValidation._getValues();
            Localizable pattern = null;
            if (validationValues != null && validationValues.length == 1 && validationValues[0].getValue() instanceof Localizable)
            {
                pattern = (Localizable) validationValues[0].getValue();
            }
            
            ValidationValue[] newValidationValues = { new ValidationValue(new Localizable(mPattern.getText(), pattern == null ? null
                    : pattern.getTranslations())) };
            mValidation.setValidationValues(newValidationValues);
            mDialogValidationListener.executeValidation();
        }
    }
    
    /**
     * Update the detail controls need for the current type and operator values. Show only the controls that are needed for the current type and operator.
     */
    protected void updateDetails(Composite parent)
    {
        // Worked cases: DATE with BETWEEN shows the minimum and maximum rows, each with a
        // current-date checkbox and a value span of 1. WHOLE_NUMBER with any single-value operator
        // shows only the minimum row, labelled as value, with a span of 2. ANY hides both rows.
        ValidationType type = mValidation.getValidationType();
        boolean currentVisible = DataNodeValidation.ValidationType.DATE.equals(type) || DataNodeValidation.ValidationType.TIME.equals(type);
        
        ValidationOperator operator = mValidation.getValidationOperator();
        boolean minimumVisible = !ValidationOperator.ANY.equals(operator);
        
        boolean maximumVisible = ValidationOperator.BETWEEN.equals(operator) || ValidationOperator.NOT_BETWEEN.equals(operator);
        
        boolean currentDateVisible = minimumVisible & currentVisible;
        makeControlVisible(mMinimumLabel, minimumVisible, 1);
        makeControlVisible(mMinimumValue, minimumVisible, currentDateVisible ? 1 : 2);
        makeControlVisible(mMinimumCurrentDateValue, currentDateVisible, 1);
        
        ValidationValue[] values = mValidation._getValues();
        // A stored CurrentDateTimeValue keeps the matching DateTime disabled. A missing value
        // leaves it enabled so a date can be picked.
        boolean minimumEnabled = values != null && values.length > 0 ? !(values[0].getValue() instanceof DataNodeValidation.CurrentDateTimeValue)
                : true;
        mMinimumValue.setEnabled(minimumEnabled);
        
        boolean maximumEnabled = values != null && values.length > 1 && values[1] != null
                ? !(values[1].getValue() instanceof DataNodeValidation.CurrentDateTimeValue)
                : true;
        mMaximumValue.setEnabled(maximumEnabled);
        
        currentDateVisible = maximumVisible & currentVisible;
        makeControlVisible(mMaximumLabel, maximumVisible, 1);
        makeControlVisible(mMaximumValue, maximumVisible, currentDateVisible ? 1 : 2);
        makeControlVisible(mMaximumCurrentDateValue, currentDateVisible, 1);
        
        // With only one value in use, the first row is labelled as a plain value rather than as a
        // minimum.
        if (maximumVisible)
        {
            mMinimumLabel.setText(Messages.getString("ValidationDataDefDialogPage.Minimum"));
        }
        else
        {
            mMinimumLabel.setText(Messages.getString("ValidationDataDefDialogPage.Value"));
        }
        
        mMinimumLabel.getParent()
                .layout();
        layoutValidationComposite(parent);
    }
    
    /**
     * Makes the given control visible/hidden, taking care of the exclude property when using a GridLayout.
     * 
     * @param control
     *               The control to change visibility of
     * @param visible
     *               The new visibility
     * @param horizontalSpan
     *               The new horizontal span of LayoutData
     */
    private void makeControlVisible(Control control, boolean visible, int horizontalSpan)
    {
        // The span is changed together with visibility, because a hidden current-date checkbox
        // frees its grid cell, and the value control then fills both columns.
        Object layoutData = control.getLayoutData();
        control.setVisible(visible);
        if (layoutData instanceof GridData)
        {
            ((GridData) layoutData).exclude = !visible;
            ((GridData) layoutData).horizontalSpan = horizontalSpan;
        }
    }
    
    private void layoutValidationComposite(Composite composite)
    {
        // The scroller's minimum height is recomputed from its whole content, so a vertical
        // scrollbar appears as soon as new detail rows no longer fit.
        composite.layout(true, true);
        // set minimum height for the scrolled composite
        int height = ((Composite) mScrolledComposite.getContent()).computeSize(SWT.DEFAULT, SWT.DEFAULT).y;
        mScrolledComposite.setMinHeight(height);
    }
    
    /**
     * Called for editing the validation pattern.
     */
    protected void editValidationPattern()
    {
        Localizable value = null;
        if (mValidation._getValues() != null)
        {
            // Takes the first value as the pattern's Localizable, as createValidationDetails does.
            // A null value array gives an empty Localizable to the dialog.
            value = (Localizable) mValidation._getValues()[0].getValue();
        }
        LocalizableTranslationPropertyDialog dialog = new LocalizableTranslationPropertyDialog(mDialog.getShell(), mDialog.getProject(), getLocalizableValue(value),
                false, null);
        
        int result = dialog.open();
        if (result == Dialog.OK)
        {
            // mLoading is set while the text is updated, so the modify listener's updatePattern
            // does not write and validate a second time after the values set here.
            boolean loading = mLoading;
            try
            {
                mLoading = true;
                
                Localizable loc = dialog.getResult();
                ValidationValue patternValidationValue = new ValidationValue(loc);
                ValidationValue[] newValidationArray = { patternValidationValue };
                mValidation.setValidationValues(newValidationArray);
                mPattern.setText(loc.getValue());
                mDialogValidationListener.executeValidation();
            }
            finally
            {
                mLoading = loading;
            }
        }
    }
    
    /**
     * The tool buttons are created before the table, and creating them also creates and registers
     * the add, remove, up and down actions. The edit action has no button and is reached only
     * through its command id or a double-click.
     */
    private void createValidationListComposite(Composite parent)
    {
        Composite composite = mFormToolkit.createComposite(parent);
        GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
        layoutData.horizontalSpan = 2;
        composite.setLayoutData(layoutData);
        mValidationDetails.add(composite);
        GridLayout layout = new GridLayout();
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        composite.setLayout(layout);
        ToolBar toolBar = new ToolBar(composite, SWT.FLAT);
        toolBar.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
        createButtonAdd(toolBar);
        createButtonRemove(toolBar);
        new ToolItem(toolBar, SWT.SEPARATOR);
        createUpDownButtons(toolBar);
        mValidationDetails.add(toolBar);
        
        mValidationListActionEdit = new EditValidationListAction();
        registerHandler(mValidationListActionEdit.getActionHandler());
        
        mValidationListValuesTable = new Table(composite, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL | SWT.FULL_SELECTION);
        GridData tableLayoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
        // The minimum height is taken from the table while it is still empty, so a short list
        // still shows the header and some blank space.
        Point s = mValidationListValuesTable.computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
        tableLayoutData.minimumHeight = s.y;
        mValidationListValuesTable.setLayoutData(tableLayoutData);
        TableColumn column = new TableColumn(mValidationListValuesTable, SWT.NONE);
        column.setText(Messages.getString("ValidationDataDefDialogPage.List.Column.Values"));
        column.setWidth(150);
        column = new TableColumn(mValidationListValuesTable, SWT.NONE);
        column.setText(Messages.getString("ValidationDataDefDialogPage.List.Column.Description"));
        column.setWidth(150);
        mValidationListValuesTable.setHeaderVisible(true);
        mValidationListValuesTable.setLinesVisible(true);
        mValidationDetails.add(mValidationListValuesTable);
        // The checker is created before loadValidationListValues, which ends by marking
        // duplicates.
        mValidationListValuesChecker = new TableDuplicateChecker(mValidationListValuesTable);
        
        mValidationListValuesTable.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                updateListActions();
            }
        });
        // Walks the rows from the top visible index and opens the editor for column 0 or 1 under
        // the pointer. The scan stops at the first row that no longer intersects the client area,
        // so a click below the last visible row does nothing.
        mValidationListValuesTable.addListener(SWT.MouseDoubleClick, new Listener()
        {
            @Override
            public void handleEvent(Event event)
            {
                Rectangle clientArea = mValidationListValuesTable.getClientArea();
                Point pt = new Point(event.x, event.y);
                int index = mValidationListValuesTable.getTopIndex();
                while (index < mValidationListValuesTable.getItemCount())
                {
                    boolean visible = false;
                    final TableItem item = mValidationListValuesTable.getItem(index);
                    if (item != null)
                    {
                        if (item.getBounds(0)
                                .contains(pt))
                        {
                            editTableItem(item, mValidation, 0);
                            return;
                        }
                        else if (item.getBounds(1)
                                .contains(pt))
                        {
                            editTableItem(item, mValidation, 1);
                            return;
                        }
                        if (!visible && item.getBounds()
                                .intersects(clientArea))
                        {
                            visible = true;
                        }
                    }
                    if (!visible)
                    {
                        return;
                    }
                    else
                    {
                        index++;
                    }
                }
            }
        });
        // The list context and command handlers are active only while the table has focus, so the
        // list key bindings do not fire elsewhere in the dialog.
        mValidationListValuesTable.addFocusListener(new FocusListener()
        {
            @Override
            public void focusLost(FocusEvent e)
            {
                deactivateContext();
                deactivateHandlers();
                updateListActions();
            }
            
            @Override
            public void focusGained(FocusEvent e)
            {
                // An older activation is dropped first, so repeated focus events never stack
                // context activations.
                deactivateContext();
                IContextService contextService = PlatformUI.getWorkbench()
                        .getService(IContextService.class);
                mValidationListValuesContext = contextService.activateContext(LIST_VALUES_CONTEXT);
                activateHandlers();
                updateListActions();
            }
            
            private void deactivateContext()
            {
                if (mValidationListValuesContext != null)
                {
                    mValidationListValuesContext.getContextService()
                            .deactivateContext(mValidationListValuesContext);
                    mValidationListValuesContext = null;
                }
            }
        });
        SWTUtils.adjustMinimumTableRowHeight(mValidationListValuesTable);
        loadValidationListValues(mValidation);
    }
    
    /**
     * Rebuilds all rows from the validation values. Localizable and Number values fill column 0,
     * and other types leave it blank. Each item's data is the ValidationValue, which
     * saveListValues later collects back in row order.
     */
    private void loadValidationListValues(DataNodeValidation validation)
    {
        mValidationListValuesTable.removeAll();
        ValidationValue[] values = validation._getValues();
        if (values == null || values.length == 0)
        {
            return;
        }
        for (ValidationValue value : values)
        {
            TableItem item = new TableItem(mValidationListValuesTable, SWT.NONE);
            Object val = value.getValue();
            if (val == null)
            {
                item.setText(0, "");
            }
            else if (val instanceof Localizable)
            {
                String valueString = ((Localizable) val).getValue();
                item.setText(0, valueString == null ? "" : valueString);
                
            }
            else if (val instanceof Number)
            {
                // Numbers are shown without grouping separators, so a Long 1234567 appears as
                // 1234567, which is text the numeric cell editor accepts again.
                String numberString = numberToString((Number) val);
                item.setText(0, numberString);
            }
            Localizable description = value.getDescription();
            String descriptionString = description != null ? description.getValue() : null;
            item.setText(1, descriptionString == null ? "" : descriptionString);
            item.setData(value);
        }
        mValidationListValuesChecker.checkDuplicates();
    }
    
    /**
     * Get the labels that will be used for the combo box to enter validation operators.
     * 
     * @param type
     *                                     the validation types
     * @param allowedOperators
     *                                     the allowed validation operators for the given type
     * @return the labels for the validation operators
     */
    protected String[] getOperatorItems(ValidationType type, ValidationOperator[] allowedOperators)
    {
        // Builds operator labels in the same order as allowedOperators. For ANY on the four listed
        // constraint types a literal label replaces the message lookup, while other cases use
        // "ValidationOperator." plus the enum name.
        String[] items;
        items = new String[allowedOperators.length];
        int index = 0;
        for (ValidationOperator operator : allowedOperators)
        {
            if (ValidationOperator.ANY.equals(operator))
            {
                switch (type)
                {
                    case WHOLE_NUMBER:
                        items[index] = "";
                        break;
                    case DECIMAL_NUMBER:
                        items[index] = "";
                        break;
                    case DATE:
                        items[index] = "";
                        break;
                    case TIME:
                        items[index] = "";
                        break;
                    default:
                        items[index] = Messages.getString("ValidationOperator." + operator.name());
                }
            }
            else
            {
                items[index] = Messages.getString("ValidationOperator." + operator.name());
            }
            index++;
        }
        return items;
    }
    
    /**
     * Tears down in dependency order: first the table editor, then the list context and active
     * handlers, then the registered handlers of all list actions, so the next list composite
     * starts with a clean handler list. The tracked controls are disposed last and the list is
     * cleared.
     */
    private void disposeOldValidationDetails()
    {
        if (mValidationListTableEditor != null)
        {
            mValidationListTableEditor.dispose();
            mValidationListTableEditor = null;
        }
        if (mValidationListValuesContext != null)
        {
            IContextService contextService = PlatformUI.getWorkbench()
                    .getService(IContextService.class);
            contextService.deactivateContext(mValidationListValuesContext);
            mValidationListValuesContext = null;
        }
        deactivateHandlers();
        if (mValidationListActionAdd != null)
        {
            unregisterHandler(mValidationListActionAdd.getActionHandler());
        }
        if (mValidationListActionRemove != null)
        {
            unregisterHandler(mValidationListActionRemove.getActionHandler());
        }
        if (mValidationListActionEdit != null)
        {
            unregisterHandler(mValidationListActionEdit.getActionHandler());
        }
        if (mValidationListActionUp != null)
        {
            unregisterHandler(mValidationListActionUp.getActionHandler());
        }
        if (mValidationListActionDown != null)
        {
            unregisterHandler(mValidationListActionDown.getActionHandler());
        }
        if (mValidationDetails != null)
        {
            for (Control control : mValidationDetails)
            {
                control.dispose();
            }
            mValidationDetails.clear();
        }
    }
    
    @Override
    protected String getPageName()
    {
        return Messages.getString("ValidationDataDefDialogPage.name");
    }
    
    /**
     * Set the edited validation to the builder unless it is inherited from the subtype. Values without content are removed from the validation
     * before.
     */
    @Override
    public void setupBuilder(AbstractDataNodeDef.Builder builder) throws SerializationException
    {
        // When the inherit checkbox is checked, nothing is set, so the builder keeps the
        // validation that comes from the subtype.
        if (mInheritedFromSubtype != null && mInheritedFromSubtype.getSelection())
        {
            return;
        }
        prepareValidation(mValidation);
        builder.setValidation(mValidation);
    }
    
    /**
     * Perform some preparational tasks before the validation object is used for editing the resulting data definition. Remove all values without
     * content from the validation list.
     * 
     * @param validation
     *                       validation containing the data validation settings
     */
    private void prepareValidation(DataNodeValidation validation)
    {
        // Removes null entries and entries whose value is null, which shortens the array. For
        // example, [5, null entry, value null] becomes [5].
        if (validation._getValues() == null)
        {
            return;
        }
        List<ValidationValue> preparedValues = new ArrayList<ValidationValue>();
        for (ValidationValue validationValue : validation._getValues())
        {
            if (null != validationValue && null != validationValue.getValue())
            {
                preparedValues.add(validationValue);
            }
        }
        validation.setValidationValues(preparedValues.toArray(new ValidationValue[preparedValues.size()]));
    }
    
    /**
     * Initialize the minimum and maximum value entry fields when loading the data definition values. No listeners are added in this method.
     * 
     * @param control
     *                                     the value control
     * @param currentDateValue
     *                                     the button used for selecting the current date/time
     * @param maxValueControl
     *                                     whether the field for entering maximum values is initialized
     */
    protected void initializeValueControl(Control control, Button currentDateValue, boolean maxValueControl)
    {
        // Index 0 holds the minimum or single value and index 1 the maximum, so the maximum
        // control reads values[1] only when the array has two elements.
        ValidationType type = mValidation.getValidationType();
        ValidationValue[] values = mValidation._getValues();
        int index = maxValueControl ? 1 : 0;
        ValidationValue value = values != null && values.length > index ? values[index] : null;
        switch (type)
        {
            case WHOLE_NUMBER:
            case DECIMAL_NUMBER:
            case TEXT_LENGTH:
                Text numberControl = (Text) control;
                boolean isDecimal = type.equals(ValidationType.DECIMAL_NUMBER);
                Number number = null;
                if (value != null)
                {
                    if (value.getValue() instanceof Number)
                    {
                        number = (Number) value.getValue();
                    }
                }
                // Decimals are formatted for the dialog's language. Whole numbers and text lengths
                // are shown through intValue, so 12.0 displays as 12.
                numberControl.setText(number == null ? ""
                        : (isDecimal ? DataUtils.formatForInputField(number, getLanguage())
                                : String.valueOf(number.intValue())));
                break;
            case DATE:
            case TIME:

                boolean isDate = type.equals(ValidationType.DATE);
                DateTime dateTime = (DateTime) control;
                if (value != null && value.getValue() instanceof Date)
                {
                    Calendar cal = Calendar.getInstance();
                    cal.setTime((Date) value.getValue());
                    if (isDate)
                    {
                        dateTime.setDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
                    }
                    else
                    {
                        dateTime.setTime(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
                    }
                }
                else
                {
                    // With no stored date, the control's displayed date or time is stored as the
                    // value, but only when this control is in use: not for ANY, and for the
                    // maximum control only with BETWEEN or NOT_BETWEEN. This way a visible date
                    // never leaves the value empty.
                    ValidationOperator currentOperator = mValidation.getValidationOperator();
                    if (!currentOperator.equals(DataNodeValidation.ValidationOperator.ANY) && (!maxValueControl
                            || currentOperator.equals(DataNodeValidation.ValidationOperator.BETWEEN)
                                    || currentOperator.equals(DataNodeValidation.ValidationOperator.NOT_BETWEEN)))
                    {
                        handleDateTimeValueSelected(maxValueControl, dateTime);
                    }
                }
                // The checkbox and the enabled state follow whether the stored value is the
                // current date/time marker. Without a stored value the control stays editable.
                if (value != null && currentDateValue != null)
                {
                    currentDateValue.setSelection(value.getValue() instanceof DataNodeValidation.CurrentDateTimeValue);
                    dateTime.setEnabled(!(value.getValue() instanceof DataNodeValidation.CurrentDateTimeValue));
                }
                else
                {
                    dateTime.setEnabled(true);
                }
                break;

            default:
                // Other types use a plain Text and show only String values. Anything else is shown
                // as empty.
                Text textControl = (Text) control;
                textControl.setText(value != null && value.getValue() instanceof String ? (String) value.getValue() : "");
                break;
        }
    }
    
    /**
     * Create a control for entering the minimum and maximum validation values.
     * 
     * @param parent
     *                                     the parent composite
     * @param maxValueControl
     *                                     whether the field for entering maximum values is created
     * @return a text field to enter the values
     */
    protected Control createValueControl(Composite parent, boolean maxValueControl)
    {
        final ValidationType type = mValidation.getValidationType();
        switch (type)
        {
            case WHOLE_NUMBER:
            case DECIMAL_NUMBER:
            case TEXT_LENGTH:
                final Text numberControl = new Text(parent, SWT.SINGLE | SWT.BORDER);
                final boolean isDecimal = type.equals(ValidationType.DECIMAL_NUMBER);
                numberControl.addVerifyListener(new VerifyListener()
                {
                    @Override
                    public void verifyText(VerifyEvent e)
                    {
                        // Text length rejects a minus sign, and only DECIMAL_NUMBER accepts a
                        // decimal separator. Whole numbers accept a leading minus.
                        doVerifyText(e, !type.equals(ValidationType.TEXT_LENGTH), isDecimal);
                    }
                });
                numberControl.addModifyListener(new ModifyListener()
                {
                    @Override
                    public void modifyText(ModifyEvent e)
                    {
                        if (!mLoading)
                        {
                            String s = numberControl.getText();
                            
                            // Parses with the dialog language. Unparseable text such as "-" is
                            // stored as a null Double or Long, so validateInputs later reports the
                            // missing value.
                            Object obj = DataUtils.parseFromInputField(s, DataType.NUMBER, getLanguage());
                            
                            if (isDecimal)
                            {
                                Double d = obj instanceof Number ? Double.valueOf(((Number) obj).doubleValue())
                                        : null;
                                saveValidationValues(d, maxValueControl);
                            }
                            else
                            {
                                Long l = obj instanceof Number ? Long.valueOf(((Number) obj).longValue()) : null;
                                saveValidationValues(l, maxValueControl);
                            }
                            if (!mInitializing)
                            {
                                mDialogValidationListener.executeValidation();
                            }
                        }
                    }
                });
                return numberControl;
            case DATE:
            case TIME:
                final boolean isDate = type.equals(ValidationType.DATE);
                // DATE and TIME get a drop-down DateTime in the matching mode. Every selection
                // stores the value at once through handleDateTimeValueSelected.
                final DateTime dateTime = new DateTime(parent, SWT.BORDER | (isDate ? SWT.DATE : SWT.TIME) | SWT.DROP_DOWN);
                dateTime.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
                dateTime.addSelectionListener(new SelectionAdapter()
                {
                    @Override
                    public void widgetSelected(SelectionEvent e)
                    {
                        handleDateTimeValueSelected(maxValueControl, dateTime);
                    }
                });
                return dateTime;
                
            default:
                final Text textControl = new Text(parent, SWT.SINGLE | SWT.BORDER);
                textControl.addModifyListener(new ModifyListener()
                {
                    @Override
                    public void modifyText(ModifyEvent e)
                    {
                        if (!mLoading)
                        {
                            saveValidationValues(textControl.getText(), maxValueControl);
                            if (!mInitializing)
                            {
                                mDialogValidationListener.executeValidation();
                            }
                        }
                    }
                });
                return textControl;
        }
    }
    
    /**
     * Verify the text entered in inputFieldText. Allows intermittent articulation of negative and fractional numbers.
     * 
     * @param e
     * @param allowNegative
     * @param allowDecimal
     */
    protected void doVerifyText(VerifyEvent e, boolean allowNegative, boolean allowDecimal)
    {
        // SWTUtils.verifyText derives the text checked for this event, and the event is cancelled
        // when verifyNumberText rejects it.
        String verifyText = SWTUtils.verifyText(e);
        
        e.doit = verifyNumberText(verifyText, allowNegative, allowDecimal);
    }
    
    protected boolean verifyNumberText(String text, boolean allowNegative, boolean allowDecimal)
    {
        // Uses the default locale's minus sign and decimal separator. For example, with '.' as
        // separator, "-12.5" passes with both flags set, "1-2" fails because the minus is not
        // first, and "1.2.3" fails at the second separator. The character codes 127 and 8 are
        // accepted like digits.
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        
        boolean decimalSeparatorProcessed = false;
        boolean result = true;
        for (int i = 0, size = text.length(); i < size && result; ++i)
        {
            char c = text.charAt(i);
            if (!result)
            {
                break;
            }
            if (c == symbols.getMinusSign())
            {
                // Allow a '-' at the start of the string
                result &= allowNegative && i == 0;
            }
            else if (c == symbols.getDecimalSeparator())
            {
                result &= allowDecimal && !decimalSeparatorProcessed;
                // If need be adjust for '-'
                if (result && text.startsWith(String.valueOf(symbols.getMinusSign())))
                {
                    // After a leading minus, the separator needs at least one digit before it. For
                    // example, "-0.5" passes at i = 2, while "-.5" fails at i = 1.
                    result &= i > 1;
                }
                decimalSeparatorProcessed = true;
            }
            else
            {
                result &= ('0' <= c && c <= '9' || c == 127 || c == 8);
            }
        }
        return result;
    }
    
    /**
     * Store the validation value, place them at the correct position depending on whether it has been defined as minimum or maximum value.
     * 
     * @param o
     *                                     the object, e.g. a localizable or a date
     * @param maxValueControl
     *                                     whether the field for entering maximum values is initialized
     */
    protected void saveValidationValues(Object o, boolean maxValueControl)
    {
        // Always stores a two-element array and keeps the other slot's old entry. For example,
        // saving a maximum of 10 over [5] gives [5, 10], and saving a minimum over null values
        // gives [minimum, null].
        ValidationValue[] oldValues = mValidation._getValues();
        ValidationValue[] result = new ValidationValue[2];
        int index = maxValueControl ? 1 : 0;
        int remainingIndex = maxValueControl ? 0 : 1;
        result[index] = new ValidationValue(o);
        ValidationValue remainingValue = oldValues != null && oldValues.length > remainingIndex ? oldValues[remainingIndex] : null;
        result[remainingIndex] = remainingValue;
        mValidation.setValidationValues(result);
        // The placeholder is skipped while controls are being rebuilt. The caller that set
        // mInitializing refreshes it once afterwards.
        if (!mInitializing)
        {
            setValidationErrorMessagePlaceholder(mValidation);
        }
    }
    
    private void handleDateTimeValueSelected(boolean maxValueControl, DateTime dateTime)
    {
        // we need to check with type was selected to get the right value
        ValidationType type = mValidation.getValidationType();
        Calendar cal = Calendar.getInstance();
        if (DataNodeValidation.ValidationType.DATE.equals(type))
        {
            cal.set(dateTime.getYear(), dateTime.getMonth(), dateTime.getDay(), 0, 0, 0);
        }
        else
        {
            cal.set(0, 0, 0, dateTime.getHours(), dateTime.getMinutes(), dateTime.getSeconds());
        }
        saveValidationValues(cal.getTime(), maxValueControl);
    }
    
    /**
     * Returns an empty Localizable with no translations in place of null, for the translation
     * dialogs, which expect an object.
     */
    private Localizable getLocalizableValue(Localizable localizable)
    {
        if (localizable != null)
        {
            return localizable;
        }
        return new Localizable("", new Translation[0]);
    }
    
    /**
     * Opens an in-place editor for one cell. The translation cell editor is used for descriptions
     * and for values of TEXT definitions, and a plain Text for other value cells. Both write into
     * the item's ValidationValue and end with saveListValues.
     */
    private void editTableItem(final TableItem tableItem, final DataNodeValidation validation, final int index)
    {
        mValidationListValuesTable.showItem(tableItem);
        // initEditor disposes any editor still open, so at most one cell is edited at a time. It
        // runs before the null-data check below.
        initEditor();
        String text = tableItem.getText(index);
        final ValidationValue value = (ValidationValue) tableItem.getData();
        if (value == null)
        {
            return;
        }
        Control newEditor;
        if (DataType.TEXT.equals(mDialog.getDataType()) || index == 1)
        {
            DataDefDialogValidationCellEditor cellEditor = new DataDefDialogValidationCellEditor(mValidationListValuesTable, mDialog, (ValidationValue) tableItem.getData(), index);
            cellEditor.setValue(text);
            cellEditor.setDialogChangeValueListener(new IDialogChangeValueListener()
            {
                @Override
                public void valueChanged(Localizable newValue)
                {
                    ValidationValue tableItemValue = (ValidationValue) tableItem.getData();
                    if (index == 1)
                    {
                        tableItemValue.setDescription(newValue);
                    }
                    else
                    {
                        tableItemValue.setValue(newValue);
                    }
                    tableItem.setText(index, newValue.getValue());
                    
                }
            });
            
            cellEditor.addListener(new ICellEditorListener()
            {
                @Override
                public void cancelEditor()
                {
                }
                
                @Override
                public void applyEditorValue()
                {
                    // The whole list is stored, with duplicate marking and validation, only when
                    // the editor reports a change. Cancelling keeps the live updates made while
                    // typing.
                    if (cellEditor.isDirty())
                    {
                        saveListValues(validation);
                    }
                }
                
                @Override
                public void editorValueChanged(boolean oldValidState, boolean newValidState)
                {
                    // Every change in the editor is mirrored into the row and the model at once,
                    // keeping existing translations. For column 0 the value is rebuilt only for
                    // TEXT definitions, which are the only ones with Localizable values here.
                    String currentVal = cellEditor.getDisplayValue();
                    tableItem.setText(index, currentVal);
                    ValidationValue data = (ValidationValue) tableItem.getData();
                    Object validationValue = data.getValue();
                    Localizable description = data.getDescription();
                    if (index == 0)
                    {
                        if (DataType.TEXT.equals(mDialog.getDataType()))
                        {
                            validationValue = new Localizable(currentVal, validationValue == null ? null : ((Localizable) validationValue).getTranslations());
                            data.setValue(validationValue);
                        }
                    }
                    else
                    {
                        description = new Localizable(currentVal, description == null ? null : description.getTranslations());
                        data.setDescription(description);
                    }
                }
            });
            
            newEditor = cellEditor.getControl();
        }
        else
        {
            final Text newEditorText = new Text(mValidationListValuesTable, SWT.BORDER);
            // The value before editing is kept for Escape, because the verify listener below
            // changes the model on every keystroke.
            final Object originalValue = value.getValue();
            // Grouping separators are removed first, because the number verifier accepts only
            // digits, a minus sign and the decimal separator. For example, "1,234" becomes "1234".
            String editedText = removeGroupingSeparator(text);
            newEditorText.setText(editedText);
            newEditorText.addVerifyListener(new VerifyListener()
            {
                @Override
                public void verifyText(VerifyEvent e)
                {
                    // Only NUMBER values in column 0 are restricted. All other text is accepted as
                    // typed.
                    if (index == 0 && mDialog.getDataType().equals(DataType.NUMBER))
                    {
                        doVerifyText(e, true, true);
                    }
                    else
                    {
                        e.doit = true;
                    }
                    if (e.doit)
                    {
                        // Each accepted keystroke sets the item text and the parsed number at
                        // once. Text that does not parse, such as a lone "-", stores null until
                        // the edit is committed.
                        tableItem.setText(SWTUtils.verifyText(e));
                        if (tableItem.getData() instanceof ValidationValue)
                        {
                            ValidationValue validationValue = (ValidationValue) tableItem.getData();
                            validationValue.setValue(stringToNumber(tableItem.getText()));
                        }
                    }
                }
            });
            Listener textListener = new Listener()
            {
                @Override
                public void handleEvent(final Event e)
                {
                    switch (e.type)
                    {
                        // Focus loss, Return and Tab commit the edit. Escape restores the original
                        // text and value and disposes the editor, without calling saveListValues.
                        case SWT.FocusOut:
                            updateValueControl();
                            break;
                        case SWT.Traverse:
                            switch (e.detail)
                            {
                                case SWT.TRAVERSE_ESCAPE:
                                    // The focus listener is removed first, because disposing the
                                    // editor moves focus away, and the FocusOut handler would
                                    // otherwise commit the text being discarded.
                                    newEditorText.removeListener(SWT.FocusOut, this);
                                    tableItem.setText(index, text);
                                    value.setValue(originalValue);
                                    closeEditor();
                                    return;
                                case SWT.TRAVERSE_RETURN:
                                    updateValueControl();
                                    return;
                                case SWT.TRAVERSE_TAB_PREVIOUS:
                                case SWT.TRAVERSE_TAB_NEXT:
                                    updateValueControl();
                                    return;
                                default:
                                    return;
                            }
                        default:
                            break;
                    }
                }
                
                // For NUMBER the text is parsed and the row is shown in normalized form. For
                // example, "1234.50" becomes 1234.5, and text that does not parse, such as "abc",
                // is kept as a String. Other data types store the raw text.
                private void updateValueControl()
                {
                    String newText = newEditorText.getText();
                    tableItem.setText(index, newText);
                    Object data = tableItem.getData();
                    if (data instanceof ValidationValue)
                    {
                        ValidationValue validationValue = (ValidationValue) data;
                        if (DataType.NUMBER.equals(mDialog.getDataType()))
                        {
                            modifyNumberValue(newText, validationValue);
                            Object newValue = validationValue.getValue();
                            if (newValue instanceof Number)
                            {
                                String newNumberText = numberToString((Number) newValue);
                                tableItem.setText(index, newNumberText);
                            }
                        }
                        else
                        {
                            validationValue.setValue(newText);
                        }
                    }
                    saveListValues(validation);
                    closeEditor();
                }
                
                // The table is checked because the editor can lose focus while the page is being
                // torn down. In that case no selection or action update may touch the disposed
                // table.
                private void closeEditor()
                {
                    newEditorText.dispose();
                    if (!mValidationListValuesTable.isDisposed())
                    {
                        mValidationListValuesTable.setSelection(tableItem);
                        updateListActions();
                    }
                }
            };
            newEditorText.addListener(SWT.FocusOut, textListener);
            newEditorText.addListener(SWT.Traverse, textListener);
            
            newEditorText.selectAll();
            newEditorText.setFocus();
            
            newEditor = newEditorText;
        }
        
        // Places the editor over the cell. The TableEditor settings from initEditor make it fill
        // the column width and keep it at least 50 pixels wide.
        mValidationListTableEditor.setEditor(newEditor, tableItem, index);
        newEditor.setFocus();
    }
    
    private void initEditor()
    {
        // The TableEditor is created once per list composite with left alignment and a 50 pixel
        // minimum width.
        if (mValidationListTableEditor == null)
        {
            mValidationListTableEditor = new TableEditor(mValidationListValuesTable);
            mValidationListTableEditor.horizontalAlignment = SWT.LEFT;
            mValidationListTableEditor.grabHorizontal = true;
            mValidationListTableEditor.minimumWidth = 50;
        }
        // clean up any previous editor control
        Control oldEditor = mValidationListTableEditor.getEditor();
        if (oldEditor != null)
        {
            oldEditor.dispose();
        }
    }
    
    private void setValidationListValuesTableSelection(TableItem item)
    {
        mValidationListValuesTable.setSelection(item);
        mValidationListValuesTable.redraw();
        updateListActions();
    }
    
    /**
     * Remove needs any selection, edit needs exactly one row, and up and down use canMove. Tool
     * items and command actions are updated together so buttons and key bindings agree.
     */
    protected void updateListActions()
    {
        // adjust action enablements
        boolean removeEnabled = !mValidationListValuesTable.isDisposed() && mValidationListValuesTable.getSelectionCount() > 0;
        mValidationListActionRemove.setEnabled(removeEnabled);
        mValidationListButtonRemove.setEnabled(removeEnabled);
        boolean editEnabled = !mValidationListValuesTable.isDisposed() && mValidationListValuesTable.getSelectionCount() == 1;
        mValidationListActionEdit.setEnabled(editEnabled);
        boolean moveUpEnabled = ((UpDownValidationListAction) mValidationListActionUp).canMove();
        mValidationListButtonUp.setEnabled(moveUpEnabled);
        mValidationListActionUp.setEnabled(moveUpEnabled);
        boolean moveDownEnabled = ((UpDownValidationListAction) mValidationListActionDown).canMove();
        mValidationListButtonDown.setEnabled(moveDownEnabled);
        mValidationListActionDown.setEnabled(moveDownEnabled);
    }
    
    /**
     * The listener reads the field when clicked, so creating the action right after the tool item
     * is enough. Registering its handler lets focus on the table activate it.
     */
    private void createButtonAdd(ToolBar toolBar)
    {
        mValidationListButtonAdd = new ToolItem(toolBar, SWT.FLAT);
        mValidationListButtonAdd.setImage(ContentDesignerPlugin.getImage("icons/add.gif"));
        mValidationListButtonAdd.setToolTipText(Messages.getString("ValidationDataDefDialogPage.List.TooltipAdd"));
        mValidationListButtonAdd.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                mValidationListActionAdd.run();
                
            }
        });
        mValidationListActionAdd = new AddValidationListAction();
        registerHandler(mValidationListActionAdd.getActionHandler());
    }
    
    private void createButtonRemove(ToolBar toolBar)
    {
        mValidationListButtonRemove = new ToolItem(toolBar, SWT.FLAT);
        mValidationListButtonRemove.setImage(ContentDesignerPlugin.getImage("icons/delete.gif"));
        mValidationListButtonRemove.setToolTipText(Messages.getString("ValidationDataDefDialogPage.List.TooltipRemove"));
        mValidationListButtonRemove.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                mValidationListActionRemove.run();
            }
        });
        
        mValidationListActionRemove = new RemoveValidationListAction();
        registerHandler(mValidationListActionRemove.getActionHandler());
    }
    
    private void createUpDownButtons(ToolBar toolBar)
    {
        mValidationListButtonUp = new ToolItem(toolBar, SWT.FLAT);
        mValidationListButtonUp.setImage(ContentDesignerPlugin.getImage("icons/up.gif"));
        mValidationListButtonUp.setToolTipText(Messages.getString("ValidationDataDefDialogPage.List.TooltipUp"));
        mValidationListButtonUp.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                mValidationListActionUp.run();
            }
        });
        
        mValidationListActionUp = new UpDownValidationListAction(true);
        registerHandler(mValidationListActionUp.getActionHandler());
        
        mValidationListButtonDown = new ToolItem(toolBar, SWT.FLAT);
        mValidationListButtonDown.setImage(ContentDesignerPlugin.getImage("icons/down.gif"));
        mValidationListButtonDown.setToolTipText(Messages.getString("ValidationDataDefDialogPage.List.TooltipDown"));
        mValidationListButtonDown.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                mValidationListActionDown.run();
            }
        });
        
        mValidationListActionDown = new UpDownValidationListAction(false);
        registerHandler(mValidationListActionDown.getActionHandler());
    }
    
    /**
     * Rebuilds the value array from the rows in display order, so reordering and removal reach the
     * model. The placeholder, duplicate marks and dialog validation are then refreshed.
     */
    protected void saveListValues(DataNodeValidation validation)
    {
        ValidationValue[] values = new ValidationValue[mValidationListValuesTable.getItemCount()];
        for (int i = 0; i < mValidationListValuesTable.getItemCount(); i++)
        {
            TableItem item = mValidationListValuesTable.getItem(i);
            ValidationValue vv = (ValidationValue) item.getData();
            values[i] = vv;
        }
        changeValidationValues(validation, values);
        
        setValidationErrorMessagePlaceholder(validation);
        
        // Mark value list if duplicate entry
        mValidationListValuesChecker.checkDuplicates();
        
        mDialogValidationListener.executeValidation();
    }
    
    /**
     * Set the list of values for validation. Nothing is done if no validation is given.
     * 
     * @param validation the validation to work on
     * @param values     the values that will belong to the current validation
     */
    public void changeValidationValues(DataNodeValidation validation, ValidationValue[] values)
    {
        // The array is stored as given, including entries with null values. prepareValidation
        // removes those only when the builder is set up.
        if (validation == null)
        {
            return;
        }
        validation.setValidationValues(values);
    }
    
    /**
     * Each handler is activated under its action's definition id, and the tokens are kept so
     * deactivateHandlers can release exactly these.
     */
    protected void activateHandlers()
    {
        IHandlerService handlerService = PlatformUI.getWorkbench()
                .getService(IHandlerService.class);
        for (ActionHandler handler : mHandlers)
        {
            mHandlerActivations.add(handlerService.activateHandler(handler.getAction()
                    .getActionDefinitionId(), handler));
        }
    }
    
    /**
     * A null check is needed because disposeOldValidationDetails can run before the lists exist.
     */
    protected void deactivateHandlers()
    {
        IHandlerService handlerService = PlatformUI.getWorkbench()
                .getService(IHandlerService.class);
        if (mHandlerActivations != null)
        {
            for (IHandlerActivation handlerActivation : mHandlerActivations)
            {
                handlerService.deactivateHandler(handlerActivation);
            }
            mHandlerActivations.clear();
        }
    }
    
    /**
     * Registration only records the handler. It is activated when the list table gains focus.
     */
    protected void registerHandler(ActionHandler handler)
    {
        mHandlers.add(handler);
    }
    
    protected void unregisterHandler(ActionHandler handler)
    {
        mHandlers.remove(handler);
    }
    
    /**
     * Uses the default locale's grouping separator, the same locale used by numberToString and
     * stringToNumber. For example, "1,234,567" becomes "1234567".
     */
    private String removeGroupingSeparator(String value)
    {
        char sep = java.text.DecimalFormatSymbols.getInstance().getGroupingSeparator();
        int pos = value.indexOf(sep);
        if (pos < 0)
        {
            return value;
        }
        StringBuilder result = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);
            if (c != sep)
            {
                result.append(c);
            }
        }
        return result.toString();
    }
    
    /**
     * Text that does not parse is kept as a String rather than dropped, so the cell keeps what was
     * typed.
     */
    protected void modifyNumberValue(String s, ValidationValue vv)
    {
        Number number = stringToNumber(s);
        if (number != null)
        {
            vv.setValue(number);
        }
        else
        {
            vv.setValue(s);
        }
    }
    
    /**
     * 
     * Convert from a "canonical form" string to a number using the default locale.
     * 
     * @param s
     * 
     * @return a Long, Double or, if unsuccessful, null
     */
    protected Number stringToNumber(String s)
    {
        // The whole string must be consumed. For example, "12" gives 12, while "12abc" stops at
        // index 2 and gives null, and so does an empty string.
        ParsePosition p = new ParsePosition(0);
        Number number = NumberFormat.getInstance()
                .parse(s, p);
        Number result;
        if (number == null || p.getErrorIndex() != -1 || p.getIndex() != s.length())
        {
            result = null;
        }
        else
        {
            result = number;
        }
        return result;
    }
    
    private String numberToString(Number val)
    {
        String result;
        if (val instanceof Long)
        {
            // For example, the Long 1234567 is formatted as "1,234,567" in an English locale and
            // returned as "1234567" after the grouping separators are removed.
            result = NumberFormat.getInstance()
                    .format(((Long) val).longValue());
        }
        else if (val instanceof Double)
        {
            NumberFormat format = NumberFormat.getInstance();
            // Raising the fraction digit limit keeps the default format's limit of three fraction
            // digits from rounding, so 0.12345 stays 0.12345 instead of becoming 0.123.
            format.setMaximumFractionDigits(Integer.MAX_VALUE);
            result = format.format(((Double) val).doubleValue());
        }
        else
        {
            result = val.toString();
        }
        return removeGroupingSeparator(result);
    }
    
    @Override
    public Status validateInputs()
    {
        // Checks in this order and returns the first error. Constraint types need a minimum and
        // maximum for BETWEEN and NOT_BETWEEN, or a single value for the other operators except
        // ANY. PATTERN needs a non-empty pattern. LIST needs at least one entry, no empty entry
        // and no duplicates. Other types always pass.
        Status status = DataDefDialog.OK_STATUS;
        
        List<DataNodeValidation.ValidationType> inputTypesToValidate = Arrays.asList(new DataNodeValidation.ValidationType[] { DataNodeValidation.ValidationType.WHOLE_NUMBER,
                DataNodeValidation.ValidationType.DECIMAL_NUMBER, DataNodeValidation.ValidationType.TEXT_LENGTH });
        ValidationType validationType = mValidation.getValidationType();
        ValidationOperator validationOperator = mValidation.getValidationOperator();
        ValidationValue[] values = mValidation._getValues();
        if (inputTypesToValidate.contains(validationType))
        {
            if (!ValidationOperator.ANY.equals(validationOperator))
            {
                if (ValidationOperator.BETWEEN.equals(validationOperator) || ValidationOperator.NOT_BETWEEN.equals(validationOperator))
                {
                    if (values == null)
                    {
                        status = DataDefDialog.getErrorStatus(Messages.getString("ValidationDataDefDialogPage.validationMessageMinMax"));
                        return status;
                    } else if (values.length == 2)
                    {
                        if (!validationValueHasValue(values[0], false))
                        {
                            status = DataDefDialog.getErrorStatus(Messages.getString("ValidationDataDefDialogPage.validationMessageMin"));
                            return status;
                        }
                        if (!validationValueHasValue(values[1], false))
                        {
                            status = DataDefDialog.getErrorStatus(Messages.getString("ValidationDataDefDialogPage.validationMessageMax"));
                            return status;
                        }
                    }
                }
                else if (values == null || !validationValueHasValue(values[0], false))
                {
                    status = DataDefDialog.getErrorStatus(Messages.getString("ValidationDataDefDialogPage.validationMessageValue"));
                    return status;
                }
            }
        }
        else if (DataNodeValidation.ValidationType.PATTERN.equals(validationType))
        {
            if (values == null || !validationValueHasValue(values[0], false))
            {
                status = DataDefDialog.getErrorStatus(Messages.getString("ValidationDataDefDialogPage.validationMessagePattern"));
                return status;
            }
        }
        else if (DataNodeValidation.ValidationType.LIST.equals(validationType))
        {
            if (values == null || values.length == 0)
            {
                status = DataDefDialog.getErrorStatus(Messages.getString("ValidationDataDefDialogPage.validationMessageList"));
                return status;
            }
            for (ValidationValue validationValue : values)
            {
                if (!validationValueHasValue(validationValue, false))
                {
                    status = DataDefDialog.getErrorStatus(Messages.getString("ValidationDataDefDialogPage.validationMessageListEmptyValue"));
                    return status;
                }
            }
            // The duplicate check relies on the marks set by the last checkDuplicates call in
            // loadValidationListValues or saveListValues.
            if (mValidationListValuesChecker.hasTableDuplicates())
            {
                status = DataDefDialog.getErrorStatus(Messages.getString("ValidationDataDefDialogPage.validationMessageListDuplicateValue"));
                return status;
            }
        }
        return status;
    }
    
    private void restoreStatesOfAllControls()
    {
        // Restores each recorded control to its earlier state. Without a prior disable call there
        // is nothing to undo.
        if (mControlsOriginalStates != null)
        {
            mControlsOriginalStates.forEach((k, v) -> k.setEnabled(v));
        }
    }
    
    private void disableAllControls()
    {
        if (mControlsOriginalStates == null)
        {
            mControlsOriginalStates = new HashMap<Control, Boolean>();
        }
        // The map is cleared before recording, so it reflects only the controls of the current
        // page build.
        mControlsOriginalStates.clear();
        disableAllControls(mScrolledComposite);
    }
    
    private void disableAllControls(Composite composite)
    {
        for (Control c : composite.getChildren())
        {
            if (c instanceof Composite)
            {
                disableAllControls((Composite) c);
            }
            // The inherit checkbox, the scrolled composite and its direct content composite stay
            // enabled. Disabling the content composite would also block the checkbox.
            if (c != mInheritedFromSubtype && c.getParent() != mScrolledComposite && c != mScrolledComposite)
            {
                mControlsOriginalStates.put(c, c.getEnabled());
                c.setEnabled(false);
            }
        }
    }
    
    /**
     * Null entries and null values count as missing. Every call in this class passes false for
     * enableEmptyValue, so an empty Localizable also counts as missing, while numbers, dates and
     * strings count as present.
     */
    private boolean validationValueHasValue(ValidationValue validationValue, boolean enableEmptyValue)
    {
        if (validationValue == null)
        {
            return false;
        }
        
        Object validationValueValue = validationValue.getValue();
        if (validationValueValue == null)
        {
            return false;
        }
        
        if (validationValueValue instanceof Localizable)
        {
            return enableEmptyValue || !(((Localizable) validationValueValue).getValue().isEmpty()) ? true : false;
        }
        
        return true;
    }
    
    public void setInitialized(boolean initialized)
    {
        mInitialized = initialized;
    }
    
    /**
     * Refreshes the label and error placeholders and the script button after the variable name on
     * the General tab has changed.
     */
    public void updatePlaceholders()
    {
        setDialogFieldLabel(mValidation, false, false);
        setValidationErrorMessagePlaceholder(mValidation);
        mUseScriptBrowseButton.setEnabled(!isVariableNameEmpty());
    }
    
    @Override
    public void recreatePageContent()
    {
        // The validation is reset to ANY_VALUE with no operator and no values, so the rebuilt page
        // starts without constraint details. Old recorded control states are dropped because the
        // controls they refer to are about to be disposed.
        mValidation.setValidationType(DataNodeValidation.ValidationType.ANY_VALUE);
        mValidation.setValidationOperator(null);
        mValidation.setValidationValues(null);
        if (mControlsOriginalStates != null)
        {
            mControlsOriginalStates.clear();
        }
        super.recreatePageContent();
    }
    
    /**
     * Read only by the next createPageContent, which checks the inherit box and disables the
     * controls, then resets the flag.
     */
    public void setSubtypeForceSelection(boolean force)
    {
        mForceSubtypeSelection = force;
    }
    
    /**
     * Base of the list actions. It creates one ActionHandler per action and reuses it, so
     * registerHandler and unregisterHandler work with the same instance that activateHandlers
     * later binds.
     */
    protected class AbstractValidationListAction extends Action
    {
        private ActionHandler mActionHandler;
        
        public ActionHandler getActionHandler()
        {
            if (mActionHandler == null)
            {
                mActionHandler = new ActionHandler(this);
            }
            return mActionHandler;
        }
    }
    
    protected class AddValidationListAction extends AbstractValidationListAction
    {
        public AddValidationListAction()
        {
            setActionDefinitionId(ADD_ACTION_ID);
        }
        
        @Override
        public void run()
        {
            // A row with a null value is added and saved at once, so the model contains the new
            // entry even before it is edited. Until a value is entered, validateInputs reports an
            // empty list value.
            initEditor();
            TableItem item = new TableItem(mValidationListValuesTable, SWT.NONE);
            item.setData(new ValidationValue(null));
            final DataNodeValidation validation = mValidation;
            saveListValues(validation);
            setValidationListValuesTableSelection(item);
            editTableItem(item, validation, 0);
        }
    }
    
    protected class RemoveValidationListAction extends AbstractValidationListAction
    {
        public RemoveValidationListAction()
        {
            setActionDefinitionId(REMOVE_ACTION_ID);
        }
        
        @Override
        public void run()
        {
            if (mValidationListValuesTable.getSelectionCount() > 0)
            {
                initEditor();
                // The first selected index decides the new selection after removal. For example,
                // removing the last of five rows at index 4 leaves four rows and selects index 3,
                // and removing the only row leaves no selection.
                int selectionIndex = mValidationListValuesTable.getSelectionIndex();
                mValidationListValuesTable.remove(mValidationListValuesTable.getSelectionIndices());
                final DataNodeValidation validation = mValidation;
                saveListValues(validation);
                int itemsLength = mValidationListValuesTable.getItems().length;
                int newSelectionIndex;
                if (selectionIndex < itemsLength)
                {
                    newSelectionIndex = selectionIndex;
                }
                else
                {
                    newSelectionIndex = itemsLength - 1;
                }
                if (newSelectionIndex >= 0)
                {
                    mValidationListValuesTable.setSelection(newSelectionIndex);
                }
                updateListActions();
            }
        }
    }
    
    protected class EditValidationListAction extends AbstractValidationListAction
    {
        public EditValidationListAction()
        {
            setActionDefinitionId(EDIT_ACTION_ID);
        }
        
        @Override
        public void run()
        {
            // Only a single selection opens an editor, always in the value column.
            if (mValidationListValuesTable.getSelectionCount() == 1)
            {
                TableItem tableItem = mValidationListValuesTable.getSelection()[0];
                editTableItem(tableItem, mValidation, 0);
            }
        }
    }
    
    protected class UpDownValidationListAction extends AbstractValidationListAction
    {
        private boolean mUp;
        
        public UpDownValidationListAction(boolean up)
        {
            mUp = up;
            setActionDefinitionId(up ? UP_ACTION_ID : DOWN_ACTION_ID);
        }
        
        @Override
        public void run()
        {
            if (canMove())
            {
                int idx = mValidationListValuesTable.getSelectionIndex();
                TableItem oldItem = mValidationListValuesTable.getItem(idx);
                // The copy is inserted before disposing the original, so moving down must skip two
                // positions. For example, moving row 1 down inserts at 3, and removing row 1 then
                // leaves the copy at index 2.
                int toIdx = mUp ? idx - 1 : idx + 2;
                TableItem newItem = new TableItem(mValidationListValuesTable, SWT.NONE, toIdx);
                copyItem(oldItem, newItem);
                oldItem.dispose();
                mValidationListValuesTable.deselectAll();
                mValidationListValuesTable.select(mValidationListValuesTable.indexOf(newItem));
                
                DataNodeValidation validation = mValidation;
                saveListValues(validation);
                updateListActions();
            }
        }
        
        /**
         * Copies the text of every column and the same ValidationValue, so the moved row keeps its
         * model object.
         */
        private void copyItem(TableItem src, TableItem target)
        {
            for (int i = 0; i < mValidationListValuesTable.getColumnCount(); i++)
            {
                target.setText(i, src.getText(i));
            }
            target.setData(src.getData());
        }
        
        private boolean canMove()
        {
            // Needs a single selection that is not already at the edge. For example, with three
            // rows, index 0 cannot move up and index 2 cannot move down.
            boolean result = !mValidationListValuesTable.isDisposed() && mValidationListValuesTable.getSelectionCount() == 1;
            int selectionIndex = mValidationListValuesTable.getSelectionIndex();
            return result && (mUp ? selectionIndex > 0 : selectionIndex < mValidationListValuesTable.getItemCount() - 1);
        }
    }
}
