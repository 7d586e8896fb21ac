/*
 * Builds and drives the validation page for one data node subtype: a scrolled form whose
 * dialog-field, label, error-message, allowed-values and script controls read from and write to
 * the subtype's DataModelNodeValidation. The detail area under the allowed-values combo is rebuilt
 * whenever the validation type changes, giving a node picker, an editable list table, a pattern
 * field, or an operator with minimum and maximum controls. Model edits go through the editor's
 * operations object followed by changed(), while translatable texts go through a locale-aware
 * resource bundle helper. The mLoading flag is set while widgets are filled from the model so
 * their listeners do not write back, and the list table's commands are bound to handlers only
 * while that table has focus.
 */
package de.dorrevia.mtext.workbench.datamapping.editors.subtypes;

import de.dorrevia.mtext.format.datamapping.DataModelNode;
import de.dorrevia.mtext.format.datamapping.DataModelNodeValidation;
import de.dorrevia.mtext.format.datamapping.DataNodeSubtype;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.property.ResourceBundleStringPropertyCellEditor;
import de.dorrevia.mtext.workbench.common.property.ResourceBundleStringPropertyDialog;
import de.dorrevia.mtext.workbench.common.resource.ResourceHelper;
import de.dorrevia.mtext.workbench.common.swt.SWTUtils;
import de.dorrevia.mtext.workbench.common.swt.SystemColor;
import de.dorrevia.mtext.workbench.common.util.DataModelValidationResourceBundleHelper;
import de.dorrevia.mtext.workbench.datamapping.DataMappingPlugin;
import de.dorrevia.mtext.workbench.datamapping.Messages;
import de.dorrevia.mtext.workbench.datamapping.dialogs.MetadataSelectionDialog;
import de.dorrevia.mtext.workbench.datamapping.editors.datamodel.DataModelTreeContentProvider;
import de.dorrevia.mtext.workbench.datamapping.editors.datamodel.TableDuplicateChecker;

import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.commands.ActionHandler;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.viewers.ICellEditorListener;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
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
import org.eclipse.ui.contexts.IContextActivation;
import org.eclipse.ui.contexts.IContextService;
import org.eclipse.ui.dialogs.ISelectionStatusValidator;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.handlers.IHandlerActivation;
import org.eclipse.ui.handlers.IHandlerService;

/**
 * Owns every widget it creates; the script editor helper is released in dispose, and the
 * type-specific detail widgets with their list handlers are released in
 * disposeOldValidationDetails.
 */
public class DataNodeSubtypeDetailValidation extends Composite {

	private FormToolkit mFormToolkit;
	private DataNodeSubtype mSubtype;

	private ScrolledComposite mValidationScrolledComposite;
	private Composite mValidationComposite;

	private Combo mValidationDialogField;
	private Text mValidationDialogFieldLabel;
	private Button mValidationLabelButton;
	private Label mValidationErrorLabel;

	private DataNodeSubtypesEditor mEditor;
	private Text mValidationErrorMessage;

	private Button mValidationErrorButton;
	private Combo mValidationAllowedValues;
	private Button mValidationAllowEmptyValue;
	private DataModelValidationResourceBundleHelper mValidationResourceHelper;

	/**
	 * Widgets of the current validation type's detail area; disposeOldValidationDetails disposes
	 * and clears them, so any new detail control must be added here or it would remain after a
	 * type change.
	 */
	private List<Control> mValidationDetails = new ArrayList<Control>();

	private Text mValidationDataModelNodeName;
	private Button mSelectDatamodelNode;

	private Text mValidationPattern;
	/**
	 * Guard that is set while the pattern text is written programmatically or while the pattern's
	 * second modify listener runs, so that listener neither handles those writes nor reenters
	 * itself.
	 */
	private boolean mValidationPatternProcess = false;
	private Button mValidationPatternBtn;

	private Combo mValidationOperatorCombo;
	private Control mMinimumValue;
	private Control mMaximumValue;
	private Button mMinimumCurrentDateValue;
	private Button mMaximinCurrentDateValue;
	private Label mMinimumLabel;
	private Label mMaximumLabel;

	/**
	 * Created lazily by initEditor and disposed whenever the detail area is rebuilt; it holds at
	 * most one in-place cell editor at a time.
	 */
	private TableEditor mValidationListTableEditor;
	/**
	 * List table actions; each exposes one ActionHandler that registerHandler keeps in mHandlers
	 * and activateHandlers binds under the action's definition ID.
	 */
	protected AbstractValidationListAction mValidationListActionAdd;
	protected AbstractValidationListAction mValidationListActionRemove;
	protected AbstractValidationListAction mValidationListActionEdit;
	protected AbstractValidationListAction mValidationListActionUp;
	protected AbstractValidationListAction mValidationListActionDown;

	private Table mValidationListValuesTable;
	private TableDuplicateChecker mValidationListValuesChecker;
	private IContextActivation mValidationListValuesContext;
	private Font mItalicFont;
	/**
	 * Activations returned by the handler service while the list table has focus;
	 * deactivateHandlers undoes and clears them.
	 */
	private List<IHandlerActivation> mHandlerActivations = new ArrayList<IHandlerActivation>();
	private Font mRegularFont;

	/**
	 * Command IDs used as action definition IDs of the list actions; LIST_VALUES_PAGE is the
	 * context activated while the list table has focus.
	 */
	public final static String ADD_ACTION_ID = "de.dorrevia.mtext.workbench.datamodeleditor.listValues.add";
	public final static String EDIT_ACTION_ID = "de.dorrevia.mtext.workbench.datamodeleditor.listValues.edit";
	public final static String LIST_VALUES_PAGE = "de.dorrevia.mtext.workbench.datamodeleditor.listValuesPage";
	public final static String REMOVE_ACTION_ID = "de.dorrevia.mtext.workbench.datamodeleditor.listValues.remove";
	public final static String UP_ACTION_ID = "de.dorrevia.mtext.workbench.datamodeleditor.listValues.up";
	public final static String DOWN_ACTION_ID = "de.dorrevia.mtext.workbench.datamodeleditor.listValues.down";
	/**
	 * Handlers that are registered, whether or not they are currently active; activateHandlers
	 * walks this list.
	 */
	private List<ActionHandler> mHandlers = new ArrayList<ActionHandler>();
	private ToolItem mValidationListButtonAdd;
	private ToolItem mValidationListButtonRemove;
	private ToolItem mValidationListButtonUp;
	private ToolItem mValidationListButtonDown;

	/**
	 * Symbols of the default locale taken at construction; only the grouping separator is read, by
	 * removeGroupingSeparator.
	 */
	private final DecimalFormatSymbols mDecimalSymbols = new DecimalFormatSymbols();
	/**
	 * Translation IDs already used by list values; 0 means no ID and is never added, and getNewID
	 * both reads and extends the set.
	 */
	private Set<Integer> mUsedTranslationKeys = new HashSet<Integer>();

	private DataNodeSubtypesEditorOperations mOperations;

	/* script editor */
	private SubtypeScriptEditorHelper mScriptEditor;
	/**
	 * True while widgets are filled from the model; listeners that write to the model check it and
	 * do nothing while it is set.
	 */
	private boolean mLoading;

	public DataNodeSubtypeDetailValidation(Composite parent, FormToolkit formToolkit, DataNodeSubtype subtype,
			DataNodeSubtypesEditor editor) {
		super(parent, SWT.NONE);

		this.mFormToolkit = formToolkit;
		this.mFormToolkit.adapt(this);

		this.mSubtype = subtype;
		this.mEditor = editor;
		this.mOperations = mEditor.getOperations();

		final GridLayout layout = new GridLayout(1, false);
		layout.verticalSpacing = 10;
		layout.marginHeight = 10;
		layout.horizontalSpacing = 10;
		layout.marginWidth = 10;
		setLayout(layout);
		setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// init runs with mLoading set so listeners fired by the initial setText calls do not write
		// back; the finally block clears the flag even if building the page throws.
		mLoading = true;
		try {
			init();
		} finally {
			mLoading = false;
		}
	}

	private void init() {
		// Captured once; several listeners below use this variable rather than asking the subtype
		// again.
		final DataModelNodeValidation validation = mSubtype.getValidation();

		// Releases a script editor left from an earlier build, because updateScriptComposite
		// creates a new one only when this field is null.
		if (this.mScriptEditor != null) {
			this.mScriptEditor.dispose();
			this.mScriptEditor = null;
		}

		// Only vertical scrolling: the content stretches to the width, and its minimum height is
		// recomputed after layout changes so the scroll bar appears when the content no longer
		// fits.
		this.mValidationScrolledComposite = new ScrolledComposite(this, SWT.V_SCROLL);
		this.mValidationScrolledComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		this.mValidationScrolledComposite.setExpandHorizontal(true);
		this.mValidationScrolledComposite.setExpandVertical(true);

		mValidationComposite = mFormToolkit.createComposite(mValidationScrolledComposite, SWT.NONE);
		// Three columns: caption, input, and a "..." button for the translation dialog; rows
		// without a button span the input over two columns.
		final GridLayout layout = new GridLayout(3, false);
		layout.verticalSpacing = 10;
		layout.marginHeight = 10;
		layout.horizontalSpacing = 10;
		layout.marginWidth = 10;
		this.mValidationComposite.setLayout(layout);
		this.mValidationComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		mValidationScrolledComposite.setContent(mValidationComposite);

		/* dialog field */
		final Label dialogFieldLabel = mFormToolkit.createLabel(mValidationComposite,
				Messages.getString("LeafNodeDetailsComposite.VALIDATION_DIALOG_FIELD"));
		GridData layoutData = new GridData(SWT.BEGINNING, GridData.CENTER, false, false);
		dialogFieldLabel.setLayoutData(layoutData);

		this.mValidationDialogField = createCombo(mValidationComposite, SWT.READ_ONLY);
		layoutData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
		layoutData.horizontalSpan = 2;

		// One-element array holding the dialog-field types in combo order; the selection listener
		// indexes element 0, and the allowed-values listener replaces it when the validation type
		// changes, keeping items and types aligned.
		final DataModelNodeValidation.DataModelNodeFieldType[][] allowedDialogFields = { updateAllowedDialogFields(mSubtype
				.getDataType(), mSubtype.getValidation(), null) };

		mValidationDialogField.setLayoutData(layoutData);
		mValidationDialogField.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				// The combo index maps straight into the array, e.g. index 1 picks the second type
				// returned by updateAllowedDialogFields.
				if (!mLoading) {
					mOperations.changeValidationDialogField(validation, allowedDialogFields[0][mValidationDialogField
							.getSelectionIndex()]);
					mEditor.changed();
				}
			}
		});

		/* dialog field label */
		final Label dialogFieldLabelLabel = mFormToolkit.createLabel(mValidationComposite,
				Messages.getString("LeafNodeDetailsComposite.VALIDATION_DIALOG_FIELD_LABEL"));
		layoutData = new GridData(SWT.BEGINNING, GridData.CENTER, false, false);
		dialogFieldLabelLabel.setLayoutData(layoutData);

		this.mValidationDialogFieldLabel = mFormToolkit.createText(mValidationComposite, "", SWT.BORDER);
		layoutData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
		layoutData.horizontalSpan = 1;
		mValidationDialogFieldLabel.setLayoutData(layoutData);
		// Shows the stored label for the current locale, or the subtype name in grey italics when
		// no label is stored.
		setDialogFieldLabel(mSubtype.getValidation(), false, true);

		mValidationDialogFieldLabel.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(final ModifyEvent e) {
				// Stores the typed label for the helper's current locale, records it through the
				// operations object, then restyles without rewriting the field; the error message
				// is refreshed too because its default text is derived from the label.
				if (!mLoading) {
					DataModelValidationResourceBundleHelper helper = getValidationResourceBundleHelper();
					helper.setValidationLabel(mValidationDialogFieldLabel.getText(), helper.getCurrentLocale());
					mOperations.changeValidationDialogFieldLabel(mSubtype.getValidation(),
							mValidationDialogFieldLabel.getText());
					setDialogFieldLabel(mSubtype.getValidation(), true, false);
					setValidationErrorMessage(mSubtype.getValidation());
					mEditor.changed();
				}
			}
		});

		// While focused the field uses normal colour and font even if it shows the default name;
		// on focus loss the grey italic style returns when no label is stored.
		mValidationDialogFieldLabel.addFocusListener(new FocusListener() {
			public void focusLost(final FocusEvent e) {
				setDialogFieldLabel(mSubtype.getValidation(), false, false);

			}

			public void focusGained(final FocusEvent e) {
				setDialogFieldLabel(mSubtype.getValidation(), true, false);
			}
		});

		// Opens the translation dialog for the label key through editValidationLabel.
		this.mValidationLabelButton = mFormToolkit.createButton(mValidationComposite, "...", SWT.NONE);
		layoutData = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false);
		mValidationLabelButton.setLayoutData(layoutData);
		mValidationLabelButton.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetDefaultSelected(final SelectionEvent e) {
			}

			@Override
			public void widgetSelected(final SelectionEvent e) {
				editValidationLabel();
			}
		});

		/* error message */
		layoutData = new GridData(SWT.FILL, SWT.BEGINNING, false, false);
		this.mValidationErrorLabel = mFormToolkit.createLabel(mValidationComposite, Messages
				.getString("LeafNodeDetailsComposite.VALIDATION_ERROR_MESSAGE"), SWT.NONE);
		mValidationErrorLabel.setLayoutData(layoutData);

		int style = SWT.MULTI | SWT.V_SCROLL | SWT.WRAP | SWT.BORDER;
		// The error message field is read-only when no message is stored and the editor has a
		// current locale; the style is fixed at creation, so later changes to the message do not
		// alter it.
		if (StringUtilities.isEmpty(mSubtype.getValidation().getErrorMessage()) && mEditor != null
				&& mEditor.getCurrentLocale() != null) {
			style |= SWT.READ_ONLY;
		}

		this.mValidationErrorMessage = mFormToolkit.createText(mValidationComposite, "", style);

		layoutData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
		layoutData.horizontalSpan = 1;
		layoutData.heightHint = 40;
		mValidationErrorMessage.setLayoutData(layoutData);
		setValidationErrorMessage(mSubtype.getValidation());
		// Lets Tab and Shift+Tab move focus out of this multi-line field instead of inserting a
		// tab.
		mValidationErrorMessage.addTraverseListener(createTraverseListener());

		mValidationErrorMessage.addFocusListener(new FocusListener() {
			public void focusLost(final FocusEvent e) {
				setValidationErrorMessage(mSubtype.getValidation(), false);
			}

			public void focusGained(final FocusEvent e) {
				// When no message is stored the default text shown in the field is cleared on
				// focus gain, so the user starts from an empty field.
				if (StringUtilities.isEmpty(mSubtype.getValidation().getErrorMessage())) {
					mValidationErrorMessage.setText("");
				}
			}
		});
		mValidationErrorMessage.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(final ModifyEvent e) {
				// Stores the typed message for the current locale and through the operations
				// object; passing false keeps the typed text, and only an empty stored message
				// makes the field fall back to the default text.
				if (!mLoading) {
					DataModelValidationResourceBundleHelper helper = getValidationResourceBundleHelper();
					helper
							.setValidationErrorMessage(mValidationErrorMessage.getText(), helper.getCurrentLocale());
					mOperations.changeValidationErrorMessage(mSubtype.getValidation(), mValidationErrorMessage
							.getText());
					setValidationErrorMessage(mSubtype.getValidation(), false);
					mEditor.changed();
				}
			}
		});

		this.mValidationErrorButton = mFormToolkit.createButton(mValidationComposite, "...", SWT.NONE);
		layoutData = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false);
		mValidationErrorButton.setLayoutData(layoutData);
		mValidationErrorButton.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetDefaultSelected(final SelectionEvent e) {
			}

			@Override
			public void widgetSelected(final SelectionEvent e) {
				editValidationMessage();
			}
		});

		/* separator */
		Label separator = mFormToolkit.createSeparator(mValidationComposite, SWT.HORIZONTAL);
		layoutData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
		layoutData.horizontalSpan = 3;
		separator.setLayoutData(layoutData);

		// Script mode starts on when the validation already holds a non-empty script.
		final boolean scriptVisible = mSubtype.getValidation().getScript() != null
				&& mSubtype.getValidation().getScript().length() > 0;

		/* use script check box */
		final Button useScriptButton = mFormToolkit.createButton(mValidationComposite, Messages
				.getString("LeafNodeDetailsComposite.UseScript"), SWT.CHECK);
		layoutData = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false);
		layoutData.horizontalSpan = 3;
		useScriptButton.setLayoutData(layoutData);

		// Holds the script editor with a minimum height of 200 across all three columns;
		// updateScriptComposite shows it or excludes it from the layout.
		final Composite scriptEditorParent = mFormToolkit.createComposite(mValidationComposite);
		layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
		layoutData.minimumHeight = 200;
		layoutData.horizontalSpan = 3;
		scriptEditorParent.setLayoutData(layoutData);
		scriptEditorParent.setLayout(new GridLayout(2, false));

		Label label = mFormToolkit.createLabel(scriptEditorParent,
				Messages.getString("LeafNodeDetailsComposite.VALIDATION_SCRIPT_NOT_SUPPORTED"));
		// The notice is drawn at height 8; the font is created here, so the dispose listener frees
		// it together with the label.
		FontData[] fontDatas = label.getFont().getFontData();
		for (FontData fontData : fontDatas) {
			fontData.setHeight(8);
		}
		final Font f = new Font(null, fontDatas);
		label.setFont(f);
		label.addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(final DisposeEvent e) {
				f.dispose();
			}
		});
		layoutData = new GridData(SWT.RIGHT, GridData.CENTER, false, false);
		layoutData.horizontalSpan = 2;
		label.setLayoutData(layoutData);

		/* parent for validation controls */
		final Composite validationParent = mFormToolkit.createComposite(mValidationComposite);
		layoutData = new GridData(SWT.FILL, SWT.FILL, true, false);
		layoutData.horizontalSpan = 3;
		validationParent.setLayoutData(layoutData);
		validationParent.setLayout(new GridLayout(3, false));

		useScriptButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				// Turning script mode on hides the error-message row and the validation controls
				// and copies the script editor's document into the validation; turning it off
				// shows them again and stores an empty script.
				if (!mLoading) {
					Button btnScript = (Button) e.widget;
					boolean selection = btnScript.getSelection();
					updateValidationControlsVisibility(!selection);
					updateScriptComposite(DataNodeSubtypeDetailValidation.this, selection,
							DataModelNode.ScriptType.DATANODE_VALIDATION, validationParent, scriptEditorParent,
							useScriptButton);

					String script = "";
					if (selection) {
						IDocument document = mScriptEditor.getScriptEditor().getViewer().getDocument();
						if (document != null) {
							script = document.get();
						}
					}
					updateValidationScript(script);
					if (mSubtype.getValidation() != null) {
						mSubtype.getValidation().setScript(script);
					}
				}
			}
		});

		// Applies the initial script state with explicit calls; the first updateScriptComposite
		// call also creates and loads the script editor, since mScriptEditor is null at this
		// point.
		useScriptButton.setSelection(scriptVisible);
		updateValidationControlsVisibility(!scriptVisible);
		updateScriptComposite(this, scriptVisible, DataModelNode.ScriptType.DATANODE_VALIDATION, validationParent,
				scriptEditorParent, useScriptButton);

		/* allowed values */
		label = mFormToolkit.createLabel(validationParent, Messages
				.getString("LeafNodeDetailsComposite.VALIDATION_ALLOWED_VALUES"));
		layoutData = new GridData(SWT.BEGINNING, GridData.CENTER, false, false);
		label.setLayoutData(layoutData);

		this.mValidationAllowedValues = createCombo(validationParent, SWT.READ_ONLY);
		// Combo items follow the order of this array so a selection index maps back to a type;
		// ANY_VALUE gets a label chosen by the data type, e.g. ANY_NUMBER for NUMBER, and every
		// other type uses its own ValidationType key.
		final DataModelNodeValidation.ValidationType[] allowedValidationTypes = DataModelNodeValidation
				.getSubtypeValidationTypes(mSubtype.getDataType());
		final String[] items = new String[allowedValidationTypes.length];
		int index = 0;
		for (final DataModelNodeValidation.ValidationType type : allowedValidationTypes) {
			if (DataModelNodeValidation.ValidationType.ANY_VALUE.equals(type)) {
				switch (mSubtype.getDataType()) {
				case TEXT:
					items[index] = Messages.getString("ValidationType.ANY_TEXT");
					break;
				case NUMBER:
					items[index] = Messages.getString("ValidationType.ANY_NUMBER");
					break;
				case DATETIME:
					items[index] = Messages.getString("ValidationType.ANY_DATE_TIME");
					break;
				case BOOLEAN:
					items[index] = Messages.getString("ValidationType.ANY_LOGICAL_VALUE");
					break;
				default:
					items[index] = Messages.getString("ValidationType." + type.name());
					break;
				}
			} else {
				items[index] = Messages.getString("ValidationType." + type.name());
			}
			index++;
		}
		this.mValidationAllowedValues.setItems(items);
		this.mValidationAllowedValues.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				// The model change and message refresh are skipped while loading, but the
				// dialog-field list and the detail controls are rebuilt in every case, reading the
				// type back from the subtype's validation.
				final int selection = mValidationAllowedValues.getSelectionIndex();
				if (selection != -1) {
					final DataModelNodeValidation.ValidationType type = allowedValidationTypes[selection];
					if (!mLoading) {
						mOperations.changeValidationType(validation, type);
						setValidationErrorMessage(mSubtype.getValidation());
					}
					allowedDialogFields[0] = updateAllowedDialogFields(mSubtype.getDataType(), mSubtype.getValidation(), type);
					createValidationDetails(validationParent, mSubtype.getValidation());
				}
			}
		});

		// indexOf gives -1 when the stored type is not offered for this data type, and
		// Combo.select ignores out-of-range indices, so no item is selected then.
		this.mValidationAllowedValues.select(Arrays.asList(allowedValidationTypes).indexOf(
				mSubtype.getValidation().getValidationType()));
		layoutData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
		this.mValidationAllowedValues.setLayoutData(layoutData);

		/* allow empty values */
		this.mValidationAllowEmptyValue = mFormToolkit.createButton(validationParent, Messages
				.getString("LeafNodeDetailsComposite.VALIDATION_ALLOW_EMPTY_VALUES"), SWT.CHECK);
		layoutData = new GridData(SWT.BEGINNING, GridData.CENTER, false, false);
		layoutData.horizontalIndent = 5;
		mValidationAllowEmptyValue.setLayoutData(layoutData);
		mValidationAllowEmptyValue.setSelection(mSubtype.getValidation().isEmptyValueAllowed());
		mValidationAllowEmptyValue.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				if (!mLoading) {
					boolean selection = mValidationAllowEmptyValue.getSelection();
					// Records the flag and refreshes the error message, whose default text depends
					// on the validation.
					mOperations.changeValidationAllowEmptyValues(validation, selection);

					setValidationErrorMessage(mSubtype.getValidation());
				}
			}
		});

		// Builds the detail controls for the stored type, then sizes the scrolled area to the full
		// content height.
		createValidationDetails(validationParent, mSubtype.getValidation());

		mValidationScrolledComposite.setMinHeight(mValidationComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT, true).y);
		mFormToolkit.adapt(mValidationScrolledComposite);

		layout(true, true);
	}

	private Combo createCombo(final Composite parent, final int style) {
		return SWTUtils.createCombo(parent, mFormToolkit, style);
	}

	/**
	 * Fills the dialog-field combo for the data type and returns the types in combo order.
	 * COMBOBOX is removed when a type other than LIST, ANY_VALUE or DATAMODEL_NODE is passed; with
	 * null, as during init, nothing is removed. If the stored dialog field is not among those
	 * left, the first entry is selected and the validation's dialog field is reset to null.
	 */
	private DataModelNodeValidation.DataModelNodeFieldType[] updateAllowedDialogFields(
			final DataModelNode.DataModelNodeDataType dataType, final DataModelNodeValidation validation,
			final DataModelNodeValidation.ValidationType selectedType) {
		final List<DataModelNodeValidation.DataModelNodeFieldType> allowedDialogFields = DataModelNodeValidation
				.getAllowedDialogFields(dataType);
		if (selectedType != null && selectedType != DataModelNodeValidation.ValidationType.LIST
				&& selectedType != DataModelNodeValidation.ValidationType.ANY_VALUE
				&& selectedType != DataModelNodeValidation.ValidationType.DATAMODEL_NODE) {
			allowedDialogFields.remove(DataModelNodeValidation.DataModelNodeFieldType.COMBOBOX);
		}

		final String[] items = new String[allowedDialogFields.size()];
		int index = 0;
		for (final DataModelNodeValidation.DataModelNodeFieldType type : allowedDialogFields) {
			items[index] = Messages.getString("DataModelNodeFieldType." + type.name());
			index++;
		}
		mValidationDialogField.setItems(items);

		int indexOf = allowedDialogFields.indexOf(validation.getDialogField(dataType));
		if (indexOf == -1) {
			indexOf = 0;
			validation.setDialogField(null);
		}
		mValidationDialogField.select(indexOf);

		return allowedDialogFields.toArray(new DataModelNodeValidation.DataModelNodeFieldType[allowedDialogFields
				.size()]);
	}

	/**
	 * Shows the helper's label for the current locale. Without one, the subtype name is written
	 * with mLoading forced on so the modify listener does not store the name as a label, and the
	 * previous flag is restored. needUpdateControlText decides whether an existing label
	 * overwrites the field; grey italics mark only the default name while unfocused.
	 */
	private void setDialogFieldLabel(final DataModelNodeValidation validation, final boolean focused,
			boolean needUpdateControlText) {
		DataModelValidationResourceBundleHelper helper = getValidationResourceBundleHelper();
		String label = helper.getValidationLabel();
		boolean defaultLabel = false;
		if (StringUtilities.isEmpty(label)) {
			boolean isLoading = mLoading;
			mLoading = true;
			try {
				mValidationDialogFieldLabel.setText(mSubtype.getName());
			} finally {
				mLoading = isLoading;
			}
			defaultLabel = true;
		} else if (needUpdateControlText) {
			mValidationDialogFieldLabel.setText(label);
		}

		if (defaultLabel && !focused) {
			mValidationDialogFieldLabel.setForeground(SystemColor.WIDGET_DARK_SHADOW);
			modifyFontStyle(mValidationDialogFieldLabel, true);
		} else {
			mValidationDialogFieldLabel.setForeground(SystemColor.WIDGET_FOREGROUND);
			modifyFontStyle(mValidationDialogFieldLabel, false);
		}
	}

	/**
	 * Creates the helper on first use for the subtype and the editor's locale; later calls keep
	 * the same instance and only move it to the editor's current locale when that differs or the
	 * helper has none.
	 */
	private DataModelValidationResourceBundleHelper getValidationResourceBundleHelper() {
		if (mValidationResourceHelper == null) {
			mValidationResourceHelper = new DataModelValidationResourceBundleHelper(mSubtype, mEditor
					.getCurrentLocale());
		} else {
			Locale currentLocale = mValidationResourceHelper.getCurrentLocale();
			if (currentLocale == null || !currentLocale.equals(mEditor.getCurrentLocale())) {
				// if current language changed in central editor, we
				// update language in this helper
				mValidationResourceHelper.setCurrentLocale(mEditor.getCurrentLocale());
			}
		}
		return mValidationResourceHelper;
	}

	private void setValidationErrorMessage(final DataModelNodeValidation validation) {
		setValidationErrorMessage(validation, true);
	}

	/**
	 * Without a stored error message the field shows the label or, if that is empty too, the
	 * subtype name, in grey italics, written with mLoading set so it is not stored as a real
	 * message. With needUpdateControlText false an existing message is not rewritten, which keeps
	 * text being typed. The background is reset to white on every call.
	 */
	private void setValidationErrorMessage(final DataModelNodeValidation validation, boolean needUpdateControlText) {

		DataModelValidationResourceBundleHelper helper = getValidationResourceBundleHelper();

		String validationLabel = helper.getValidationLabel();
		String errorMessage = helper.getValidationErrorMessage();
		boolean defaultMessage = false;

		boolean isLoading = mLoading;
		mLoading = true;
		try {

			if (StringUtilities.isEmpty(errorMessage)) {
				String variableName = StringUtilities.isEmpty(validationLabel) ? mSubtype.getName() : validationLabel;
				mValidationErrorMessage.setText(variableName);
				defaultMessage = true;
			} else if (needUpdateControlText) {
				mValidationErrorMessage.setText(errorMessage);
			}
		} finally {
			mLoading = isLoading;
		}

		if (defaultMessage) {
			mValidationErrorMessage.setForeground(SystemColor.WIDGET_DARK_SHADOW);
		} else {
			mValidationErrorMessage.setForeground(SystemColor.WIDGET_FOREGROUND);
		}
		modifyFontStyle(mValidationErrorMessage, defaultMessage);

		mValidationErrorMessage.setBackground(SystemColor.WHITE);
	}

	/**
	 * Opens the translation dialog on the label's resource key with the current label; after OK
	 * the field is refilled from the helper and the editor is notified. A CoreException while
	 * creating the dialog is shown in an error dialog instead.
	 */
	private void editValidationLabel() {
		DataModelNodeValidation validation = mSubtype.getValidation();
		DataModelValidationResourceBundleHelper helper = getValidationResourceBundleHelper();

		try {
			ResourceBundleStringPropertyDialog dialog = new ResourceBundleStringPropertyDialog(getShell(), helper,
					helper.getOriginResourceName(), helper.getValidationLabelTranslationResKey(), helper
							.getValidationLabel(), false);
			if (dialog.open() == Window.OK) {
				setDialogFieldLabel(validation, false, true);
				mEditor.changed();
			}

		} catch (final CoreException e) {
			CommonPlugin.errorMessage(this.getClass(), getShell(), de.dorrevia.mtext.workbench.common.Messages
					.getString("ResourceBundleStringPropertyCellEditor.ERROR_MESSAGE_TITLE"), e
					.getLocalizedMessage(), e.getStatus());
		}
	}

	private TraverseListener createTraverseListener() {
		return new TraverseListener() {
			@Override
			public void keyTraversed(final TraverseEvent e) {
				if (e.detail == SWT.TRAVERSE_TAB_NEXT || e.detail == SWT.TRAVERSE_TAB_PREVIOUS) {
					e.doit = true;
				}
			}
		};
	}

	/**
	 * Same flow as editValidationLabel for the error message key; after OK the field is refilled,
	 * including its default text when the message is empty.
	 */
	private void editValidationMessage() {
		DataModelNodeValidation validation = mSubtype.getValidation();
		DataModelValidationResourceBundleHelper helper = getValidationResourceBundleHelper();

		try {
			ResourceBundleStringPropertyDialog dialog = new ResourceBundleStringPropertyDialog(getShell(), helper,
					helper.getOriginResourceName(), helper.getErrorMessageTranslationResKey(), helper
							.getValidationErrorMessage(), false);
			if (dialog.open() == Window.OK) {
				setValidationErrorMessage(validation);
				mEditor.changed();
			}

		} catch (final CoreException e) {
			CommonPlugin.errorMessage(this.getClass(), getShell(), de.dorrevia.mtext.workbench.common.Messages
					.getString("ResourceBundleStringPropertyCellEditor.ERROR_MESSAGE_TITLE"), e
					.getLocalizedMessage(), e.getStatus());
		}
	}

	/**
	 * Shows or hides the error-message caption, text and button together; exclude removes them
	 * from the grid so no empty row is left.
	 */
	private void updateValidationControlsVisibility(boolean visible) {
		mValidationErrorMessage.setVisible(visible);
		((GridData) mValidationErrorMessage.getLayoutData()).exclude = !visible;

		mValidationErrorButton.setVisible(visible);
		((GridData) mValidationErrorButton.getLayoutData()).exclude = !visible;

		mValidationErrorLabel.setVisible(visible);
		((GridData) mValidationErrorLabel.getLayoutData()).exclude = !visible;
	}

	/**
	 * Rebuilds the area below the allowed-values row for the current type: nothing for ANY_VALUE,
	 * a path field with picker for DATAMODEL_NODE, an editable table for LIST, a pattern field for
	 * PATTERN, and an operator combo with minimum and maximum controls for every other type. Old
	 * detail widgets and list handlers are released first, and each new widget is recorded in
	 * mValidationDetails.
	 */
	private void createValidationDetails(final Composite parent, final DataModelNodeValidation validation) {
		disposeOldValidationDetails();
		parent.layout();

		DataModelNodeValidation.ValidationType type = validation.getValidationType();
		if (DataModelNodeValidation.ValidationType.ANY_VALUE.equals(type)) {
			layoutValidationComposite();
			return;
		}

		if (DataModelNodeValidation.ValidationType.DATAMODEL_NODE.equals(type)) {
			final Label label = mFormToolkit.createLabel(parent, Messages.getString("LeafNodeDetailsComposite_VALIDATION_DATAMODELNODE"));
			GridData layoutData = new GridData(SWT.BEGINNING, GridData.CENTER, false, false);
			label.setLayoutData(layoutData);
			mValidationDetails.add(label);

			this.mValidationDataModelNodeName = mFormToolkit.createText(parent,
					StringUtilities.isEmpty(mSubtype.getValidation().getDataModelNodePath()) ? ""
							: validation.getDataModelNodePath(), SWT.SINGLE);
			layoutData = new GridData(SWT.FILL, GridData.CENTER, true, false);
			this.mValidationDataModelNodeName.setLayoutData(layoutData);
			this.mValidationDataModelNodeName.addModifyListener(new ModifyListener() {
				public void modifyText(final ModifyEvent e) {
					if (!mLoading) {
						// Typed paths are converted with getNodeValidationFromPath, then stored
						// both directly on the validation and through the operations object.
						String path = DataModelNodeValidation.getNodeValidationFromPath(mValidationDataModelNodeName
								.getText());
						validation.setDataModelNodePath(path);
						mOperations.changeValidationDataModelNodeName(validation, path);
						mEditor.changed();
					}
				}
			});
			mValidationDetails.add(mValidationDataModelNodeName);

			mSelectDatamodelNode = mFormToolkit.createButton(parent, "", SWT.NONE);
			mValidationDetails.add(mSelectDatamodelNode);

			layoutData = new GridData(SWT.BEGINNING, GridData.CENTER, false, false);
			mSelectDatamodelNode.setLayoutData(layoutData);
			mSelectDatamodelNode.setImage(DataMappingPlugin.getImage("icons/dots.gif"));
			mSelectDatamodelNode.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(final SelectionEvent e) {
					// Nothing changes when the dialog is cancelled or returns no node; the setText
					// below also fires the modify listener above, which stores the path again and
					// notifies the editor.
					final DataModelNode node = selectDataModelNode();
					if (node != null) {
						String path = DataModelNodeValidation.getNodeValidationFromPath(node.getPath());
						validation.setDataModelNodePath(path);
						mValidationDataModelNodeName.setText(path);
						mOperations.changeValidationDataModelNodeName(validation, path);
					}
				}
			});
		} else if (DataModelNodeValidation.ValidationType.LIST.equals(type)) {
			final Label label = mFormToolkit.createLabel(parent, Messages
					.getString("LeafNodeDetailsComposite.VALIDATION_ITEMS"));
			GridData layoutData = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false);
			layoutData.verticalIndent = 3;
			label.setLayoutData(layoutData);
			mValidationDetails.add(label);

			createValidationListComposite(parent, validation);
		} else if (DataModelNodeValidation.ValidationType.PATTERN.equals(type)) {
			final Label label = mFormToolkit.createLabel(parent, Messages
					.getString("LeafNodeDetailsComposite.VALIDATION_PATTERN"));
			GridData layoutData = new GridData(SWT.BEGINNING, GridData.CENTER, false, false);
			label.setLayoutData(layoutData);
			mValidationDetails.add(label);

			/* composite for text box */
			Composite composite = mFormToolkit.createComposite(parent, SWT.NONE);
			layoutData = new GridData(SWT.FILL, GridData.CENTER, true, false);
			layoutData.horizontalSpan = 2;
			composite.setLayoutData(layoutData);
			GridLayout layout = new GridLayout(2, false);
			layout.horizontalSpacing = 0;
			layout.verticalSpacing = 0;
			layout.marginWidth = 0;
			layout.marginHeight = 0;
			composite.setLayout(layout);
			mValidationDetails.add(composite);

			// The pattern is taken from the first value and expected to be a String; the field is
			// read-only when that pattern is empty and the editor has a current locale.
			int style = SWT.SINGLE;
			DataModelNodeValidation.ValidationValue[] values = validation.getValues();
			String pattern = (values != null && values.length > 0) ? (String) values[0].getValue() : null;
			if (StringUtilities.isEmpty(pattern) && mEditor.getCurrentLocale() != null) {
				style |= SWT.READ_ONLY;
			}

			this.mValidationPattern = mFormToolkit.createText(composite, "", style);

			// Stores the typed pattern for the helper's current locale and notifies the editor; it
			// is skipped while mLoading is set but not during setValidationPattern(String), which
			// only sets mValidationPatternProcess.
			this.mValidationPattern.addModifyListener(new ModifyListener() {
				public void modifyText(final ModifyEvent e) {
					if (!mLoading) {
						DataModelValidationResourceBundleHelper helper = getValidationResourceBundleHelper();

						helper
								.setValidationPattern(mValidationPattern.getText(), helper.getCurrentLocale());
						setValidationPattern(validation, false);
						mEditor.changed();
					}
				}
			});

			layoutData = new GridData(SWT.FILL, GridData.CENTER, true, false);
			this.mValidationPattern.setLayoutData(layoutData);
			mValidationDetails.add(mValidationPattern);

			// Stores the text as the pattern's default value through
			// editValidationPattern(String); the flag keeps it from handling programmatic writes
			// and from reentering if storing changes the field again.
			this.mValidationPattern.addModifyListener(new ModifyListener() {
				public void modifyText(final ModifyEvent e) {
					if (!mValidationPatternProcess) {
						mValidationPatternProcess = true;
						try {
							String text = mValidationPattern.getText();
							editValidationPattern(text);
						} finally {
							mValidationPatternProcess = false;
						}
					}
				}
			});

			// Fills the field from the helper through the guarded setter, so the second listener
			// does not treat the loaded pattern as a new default.
			setValidationPattern(validation, true);

			/* pattern button */
			this.mValidationPatternBtn = mFormToolkit.createButton(composite, "...", SWT.NONE);
			layoutData = new GridData(GridData.END, GridData.CENTER, false, false);
			mValidationPatternBtn.setLayoutData(layoutData);
			mValidationDetails.add(mValidationPatternBtn);

			mValidationPatternBtn.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(final SelectionEvent e) {
					editValidationPattern();
				}
			});
		} else {
			final Label label = mFormToolkit.createLabel(parent, Messages
					.getString("LeafNodeDetailsComposite.VALIDATION_DATA"));
			GridData layoutData = new GridData(SWT.BEGINNING, GridData.CENTER, false, false);
			label.setLayoutData(layoutData);
			mValidationDetails.add(label);

			this.mValidationOperatorCombo = createCombo(parent, SWT.READ_ONLY);
			layoutData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
			layoutData.horizontalSpan = 2;
			this.mValidationOperatorCombo.setLayoutData(layoutData);
			mValidationDetails.add(mValidationOperatorCombo);

			// Items follow the order of the allowed operators for this type; ANY gets a
			// type-specific label, e.g. AnyDate for DATE, and the other operators use their own
			// keys.
			final DataModelNodeValidation.ValidationOperator[] allowedOperators = DataModelNodeValidation
					.getAllowedValidationOperators(type);
			final String[] items = new String[allowedOperators.length];
			int index = 0;
			for (final DataModelNodeValidation.ValidationOperator operator : allowedOperators) {
				if (DataModelNodeValidation.ValidationOperator.ANY.equals(operator)) {
					switch (type) {
					case WHOLE_NUMBER:
						items[index] = Messages.getString("ValidationOperator.AnyWholeNumber");
						break;
					case DECIMAL_NUMBER:
						items[index] = Messages.getString("ValidationOperator.AnyDecimalNumber");
						break;
					case DATE:
						items[index] = Messages.getString("ValidationOperator.AnyDate");
						break;
					case TIME:
						items[index] = Messages.getString("ValidationOperator.AnyTime");
						break;
					default:
						items[index] = Messages.getString("ValidationOperator." + operator.name());
						break;
					}
				} else {
					items[index] = Messages.getString("ValidationOperator." + operator.name());
				}
				index++;
			}
			this.mValidationOperatorCombo.setItems(items);
			this.mValidationOperatorCombo.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(final SelectionEvent e) {
					// After an operator change the value controls are refilled from the stored
					// values, and updateDetails shows only the minimum, maximum and current-date
					// controls this operator needs.
					final int selection = mValidationOperatorCombo.getSelectionIndex();
					if (selection != -1) {
						final DataModelNodeValidation.ValidationOperator validationOperator = allowedOperators[selection];
						if (!mLoading) {
							mOperations.changeValidationOperator(validation, validationOperator);
							setValidationErrorMessage(validation);
						}
						initializeValueControl(mMinimumValue, mMinimumCurrentDateValue, validation, false);
						initializeValueControl(mMaximumValue, mMaximinCurrentDateValue, validation, true);
						updateDetails(validation);
					}
				}
			});
			mValidationOperatorCombo.select(Arrays.asList(allowedOperators).indexOf(
					validation.getValidationOperator()));

			mMinimumLabel = mFormToolkit.createLabel(parent, Messages
					.getString("LeafNodeDetailsComposite.VALIDATION_MINVALUE"));
			layoutData = new GridData(SWT.BEGINNING, GridData.CENTER, false, false);
			mMinimumLabel.setLayoutData(layoutData);
			mValidationDetails.add(mMinimumLabel);

			mMinimumValue = createValueControl(parent, validation, false);
			layoutData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
			mMinimumValue.setLayoutData(layoutData);
			mValidationDetails.add(mMinimumValue);

			// The checkbox reads as current date for DATE and as current time for any other type;
			// updateDetails shows it only for DATE and TIME.
			this.mMinimumCurrentDateValue = mFormToolkit.createButton(parent, Messages
					.getString(DataModelNodeValidation.ValidationType.DATE.equals(validation.getValidationType()) ? "LeafNodeDetailsComposite.VALIDATION_CURRENTDATEVALUE"
							: "LeafNodeDetailsComposite.VALIDATION_CURRENTTIMEVALUE"), SWT.CHECK);
			layoutData = new GridData(SWT.BEGINNING, GridData.CENTER, false, false);
			this.mMinimumCurrentDateValue.setLayoutData(layoutData);
			mValidationDetails.add(mMinimumCurrentDateValue);
			mMinimumCurrentDateValue.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(final SelectionEvent e) {
					// Checked stores a CurrentDateTimeValue as the minimum and disables the
					// picker; unchecked stores the picker's value again. The cast holds because
					// the checkbox is shown only for DATE and TIME, where createValueControl
					// returns a DateTime.
					mMinimumValue.setEnabled(!mMinimumCurrentDateValue.getSelection());
					if (mMinimumCurrentDateValue.getSelection()) {
						saveValidationValues(validation, new DataModelNodeValidation.CurrentDateTimeValue(), false);
					} else {
						handleDateTimeValueSelected(validation, false, (DateTime) mMinimumValue);
					}
				}
			});
			initializeValueControl(mMinimumValue, mMinimumCurrentDateValue, validation, false);

			mMaximumLabel = mFormToolkit.createLabel(parent, Messages
					.getString("LeafNodeDetailsComposite.VALIDATION_MAXVALUE"));
			layoutData = new GridData(SWT.BEGINNING, GridData.CENTER, false, false);
			mMaximumLabel.setLayoutData(layoutData);
			mValidationDetails.add(mMaximumLabel);

			mMaximumValue = createValueControl(parent, validation, true);
			layoutData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
			mMaximumValue.setLayoutData(layoutData);
			mValidationDetails.add(mMaximumValue);

			this.mMaximinCurrentDateValue = mFormToolkit.createButton(parent, Messages
					.getString(DataModelNodeValidation.ValidationType.DATE.equals(validation.getValidationType()) ? "LeafNodeDetailsComposite.VALIDATION_CURRENTDATEVALUE"
							: "LeafNodeDetailsComposite.VALIDATION_CURRENTTIMEVALUE"), SWT.CHECK);
			layoutData = new GridData(SWT.BEGINNING, GridData.CENTER, false, false);
			this.mMaximinCurrentDateValue.setLayoutData(layoutData);
			mValidationDetails.add(this.mMaximinCurrentDateValue);
			this.mMaximinCurrentDateValue.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(final SelectionEvent e) {
					// Same as the minimum checkbox, writing the maximum slot.
					mMaximumValue.setEnabled(!mMaximinCurrentDateValue.getSelection());
					if (mMaximinCurrentDateValue.getSelection()) {
						saveValidationValues(validation, new DataModelNodeValidation.CurrentDateTimeValue(), true);
					} else {
						handleDateTimeValueSelected(validation, true, (DateTime) mMaximumValue);
					}
				}
			});
			initializeValueControl(mMaximumValue, mMaximinCurrentDateValue, validation, true);
			updateDetails(validation);
		}

		layoutValidationComposite();
		parent.layout();
	}

	/**
	 * Swaps between the cached italic and regular fonts; both are derived from the control's font
	 * at the first call.
	 */
	private void modifyFontStyle(Text text, boolean italic) {
		Font font = text.getFont();
		text.setFont(italic ? getItalicFont(font) : getRegularFont(font));
	}

	/**
	 * Closes any open cell editor, drops the list context and handler activations, unregisters the
	 * list actions' handlers and disposes every recorded detail widget.
	 */
	protected void disposeOldValidationDetails() {
		if (this.mValidationListTableEditor != null) {
			this.mValidationListTableEditor.dispose();
			this.mValidationListTableEditor = null;
		}

		deactivateContext();
		deactivateHandlers();
		if (this.mValidationListActionAdd != null) {
			unregisterHandler(this.mValidationListActionAdd.getActionHandler());
		}
		if (this.mValidationListActionRemove != null) {
			unregisterHandler(this.mValidationListActionRemove.getActionHandler());
		}
		if (this.mValidationListActionEdit != null) {
			unregisterHandler(this.mValidationListActionEdit.getActionHandler());
		}
		if (this.mValidationListActionUp != null) {
			unregisterHandler(this.mValidationListActionUp.getActionHandler());
		}
		if (this.mValidationListActionDown != null) {
			unregisterHandler(this.mValidationListActionDown.getActionHandler());
		}

		for (Control ctrl : this.mValidationDetails) {
			ctrl.dispose();
		}
		this.mValidationDetails.clear();
	}

	/**
	 * Relayouts the content and sets the scrolled area's minimum height to the content's preferred
	 * height, so a vertical scroll bar appears once it no longer fits, then lays out the parent.
	 */
	private void layoutValidationComposite() {
		mValidationComposite.layout(true, true);
		int height = ((Composite) mValidationScrolledComposite.getContent()).computeSize(SWT.DEFAULT, SWT.DEFAULT).y;
		mValidationScrolledComposite.setMinHeight(height);
		getParent().layout(true, true);
	}

	/**
	 * Opens a single-selection tree dialog over the data model and returns the chosen node, or
	 * null when cancelled or nothing is chosen; the validator accepts a selection only when each
	 * object is a leaf DataModelNode.
	 */
	protected DataModelNode selectDataModelNode() {
		DataModelTreeContentProvider contentProvider = new DataModelTreeContentProvider();
		final MetadataSelectionDialog dlg = new MetadataSelectionDialog(getShell(), contentProvider, contentProvider);
		dlg.setAllowMultiple(false);
		dlg.setValidator(new ISelectionStatusValidator() {
			public IStatus validate(final Object[] selection) {
				for (final Object object : selection) {
					if (!(object instanceof DataModelNode) || !(((DataModelNode) object).isLeaf())) {
						return new Status(IStatus.ERROR, "org.eclipse.ui", IStatus.ERROR, "", null);
					}
				}
				return new Status(IStatus.OK, "org.eclipse.ui", IStatus.OK, "", null);
			}
		});
		final String title = Messages.getString("LeafNodeDetailsComposite_SELECT_DATAMODELNODE");
		dlg.setTitle(title);
		// A leaf is shown only if it is multiple, and a non-leaf node only if some descendant
		// passes this filter, found by recursing through the viewer's content provider; e.g. a
		// group whose leaves are all single-valued is hidden.
		dlg.addFilter(new ViewerFilter() {
			@Override
			public boolean select(final Viewer viewer, final Object parentElement, final Object element) {
				if (!(element instanceof DataModelNode)) {
					return false;
				}
				final DataModelNode dataModelNode = (DataModelNode) element;
				final boolean leaf = dataModelNode.isLeaf();
				final boolean multiple = dataModelNode.isMultiple();
				if (leaf) {
					boolean result = false;
					if (element instanceof DataModelNode) {
						result = leaf && multiple;
					}
					return result;
				}
				// get best content provider
				final ITreeContentProvider provider;
				final StructuredViewer sviewer = (StructuredViewer) viewer;
				if (sviewer != null) {
					provider = (ITreeContentProvider) sviewer.getContentProvider();
				} else {
					// Without a viewer the dialog's own content provider supplies the children.
					provider = contentProvider;
				}
				for (final Object child : provider.getChildren(element)) {
					if (select(viewer, element, child)) {
						return true;
					}
				}
				return false;
			}
		});
		if (dlg.open() == Window.OK) {
			final Object[] dlgResult = dlg.getResult();
			// An OK with an empty result also returns null.
			return (DataModelNode) (dlgResult.length > 0 ? dlgResult[0] : null);
		}
		return null;
	}

	/**
	 * Creates the composite containing the validation values
	 * 
	 * @param parent
	 *            the parent composite
	 * @param validation
	 *            the validation object
	 */
	private void createValidationListComposite(final Composite parent, final DataModelNodeValidation validation) {
		final Composite composite = mFormToolkit.createComposite(parent);
		GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
		layoutData.horizontalSpan = 2;
		composite.setLayoutData(layoutData);
		mValidationDetails.add(composite);

		GridLayout layout = new GridLayout();
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		composite.setLayout(layout);

		/* toolbar */
		final ToolBar toolBar = new ToolBar(composite, SWT.FLAT);
		toolBar.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
		
		createButtonAdd(toolBar);

		createButtonRemove(toolBar);

		/* separator */
		new ToolItem(toolBar, SWT.SEPARATOR);
		
		createUpDownButtons(toolBar);

		mValidationDetails.add(toolBar);

		this.mValidationListActionEdit = new EditValidationListAction();
		registerHandler(mValidationListActionEdit.getActionHandler());

		this.mValidationListValuesTable = mFormToolkit.createTable(composite, SWT.MULTI | SWT.FULL_SELECTION
				| SWT.BORDER | SWT.V_SCROLL);
		GridData tableLayoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
		// The empty table's preferred height becomes the minimum height so the header row stays
		// visible.
		Point s = mValidationListValuesTable.computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
		tableLayoutData.minimumHeight = s.y;
		mValidationListValuesTable.setLayoutData(tableLayoutData);

		TableColumn column = new TableColumn(mValidationListValuesTable, SWT.NULL);
		column.setText(Messages.getString("LeafNodeDetailsComposite.VALIDATION_VALUES_COLUMN"));
		column.setWidth(150);

		column = new TableColumn(mValidationListValuesTable, SWT.NULL);
		column.setText(Messages.getString("LeafNodeDetailsComposite.VALIDATION_DESCRIPTIONS_COLUMN"));
		column.setWidth(150);
		mValidationListValuesTable.setHeaderVisible(true);
		mValidationListValuesTable.setLinesVisible(true);
		mValidationDetails.add(mValidationListValuesTable);

		// Marks duplicate rows; rechecked after each load and each save of the list.
		mValidationListValuesChecker = new TableDuplicateChecker(mValidationListValuesTable);

		mValidationListValuesTable.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				updateListActions();
			}
		});
		// Finds the cell under the pointer by scanning rows from the top visible one, testing
		// column 0 before column 1; the scan stops at the first row that neither contains the
		// point nor intersects the client area, so only visible rows are tested.
		mValidationListValuesTable.addListener(SWT.MouseDoubleClick, new Listener() {
			@Override
			public void handleEvent(final Event event) {
				final Rectangle clientArea = mValidationListValuesTable.getClientArea();
				final Point pt = new Point(event.x, event.y);
				int index = mValidationListValuesTable.getTopIndex();
				while (index < mValidationListValuesTable.getItemCount()) {
					boolean visible = false;
					final TableItem item = mValidationListValuesTable.getItem(index);
					if (item != null) {
						Rectangle rect = item.getBounds(0);
						if (rect.contains(pt)) {
							editTableItem(item, validation, 0);
							return;
						} else {
							rect = item.getBounds(1);
							if (rect.contains(pt)) {
								editTableItem(item, validation, 1);
								return;
							}
						}
						if (!visible && item.getBounds().intersects(clientArea)) {
							visible = true;
						}
					}
					if (!visible) {
						return;
					}
					index++;
				}
			}
		});

		// List key bindings exist only while the table has focus: focus gain activates the
		// LIST_VALUES_PAGE context and every registered handler, focus loss removes both.
		mValidationListValuesTable.addFocusListener(new FocusListener() {
			public void focusLost(FocusEvent e) {
				deactivateContext();
				deactivateHandlers();
				updateListActions();
			}

			public void focusGained(FocusEvent e) {
				activateContext();
				activateHandlers();
				updateListActions();
			}
		});

		SWTUtils.adjustMinimumTableRowHeight(mValidationListValuesTable);

		loadValidationListValues(validation);
	}

	/**
	 * Moves the single selected row one place by inserting a copy and disposing the original, then
	 * saves the list in its new order and rebuilds the used translation IDs.
	 */
	protected class UpDownValidationListAction extends AbstractValidationListAction {
		private boolean mUp = false;

		public UpDownValidationListAction(boolean up) {
			mUp = up;
			setActionDefinitionId(up ? UP_ACTION_ID : DOWN_ACTION_ID);
		}

		@Override
		public void run() {
			if (canMove()) {
				final int idx = mValidationListValuesTable.getSelectionIndex();
				final TableItem oldItem = mValidationListValuesTable.getItem(idx);
				// The copy is inserted while the old row still occupies idx, so moving down needs
				// idx + 2. With rows A, B, C and B at idx 1, down inserts at 3 giving A, B, C, B'
				// and disposing B leaves A, C, B'; up inserts at 0 giving B', A, B, C and then B',
				// A, C.
				final int toIdx = mUp ? idx - 1 : idx + 2;
				final TableItem newItem = new TableItem(mValidationListValuesTable, SWT.NULL, toIdx);
				copyItem(oldItem, newItem);
				oldItem.dispose();
				mValidationListValuesTable.deselectAll();
				mValidationListValuesTable.select(mValidationListValuesTable.indexOf(newItem));
				final DataModelNodeValidation validation = mSubtype.getValidation();
				saveListValues(validation);
				readTranslationKeys(validation);
				updateListActions();
			}
		}

		/**
		 * Copies each column's text and the data object itself, so the new row holds the same
		 * ValidationValue instance.
		 */
		private void copyItem(final TableItem src, final TableItem target) {
			for (int i = 0; i < mValidationListValuesTable.getColumnCount(); i++) {
				target.setText(i, src.getText(i));
			}
			target.setData(src.getData());
		}

		/**
		 * True only with exactly one row selected that is not already first for up or last for
		 * down; with three rows, down is allowed at indices 0 and 1.
		 */
		private boolean canMove() {
			boolean result = !mValidationListValuesTable.isDisposed() && mValidationListValuesTable.getSelectionCount() == 1;
			final int selectionIndex = mValidationListValuesTable.getSelectionIndex();
			return result && (mUp ? selectionIndex > 0 : selectionIndex < mValidationListValuesTable.getItemCount() - 1);
		}

	}

	/**
	 * Closes any open cell editor, removes every selected row and saves; the selection then stays
	 * at the removed index or moves to the last row. With three rows, removing row 2 selects row
	 * 1, removing row 0 selects the former row 1, and removing the only row selects nothing.
	 */
	protected class RemoveValidationListAction extends AbstractValidationListAction {
		public RemoveValidationListAction() {
			setActionDefinitionId(REMOVE_ACTION_ID);
		}

		@Override
		public void run() {
			if (mValidationListValuesTable.getSelectionCount() > 0) {
				initEditor();
				final int selectionIndex = mValidationListValuesTable.getSelectionIndex();
				mValidationListValuesTable.remove(mValidationListValuesTable.getSelectionIndices());
				DataModelNodeValidation validation = mSubtype.getValidation();
				saveListValues(validation);
				readTranslationKeys(validation);

				final int itemsLength = mValidationListValuesTable.getItems().length;
				int newSelectionIndex;
				if (selectionIndex < itemsLength) {
					newSelectionIndex = selectionIndex;
				} else {
					newSelectionIndex = itemsLength - 1;
				}

				if (newSelectionIndex >= 0) {
					mValidationListValuesTable.setSelection(newSelectionIndex);
				}
				updateListActions();
			}
		}
	}

	/**
	 * Opens the column-0 editor for the single selected row.
	 */
	protected class EditValidationListAction extends AbstractValidationListAction {
		public EditValidationListAction() {
			setActionDefinitionId(EDIT_ACTION_ID);
		}

		@Override
		public void run() {
			if (mValidationListValuesTable.getSelectionCount() == 1) {
				final TableItem tableItem = mValidationListValuesTable.getSelection()[0];
				editTableItem(tableItem, mSubtype.getValidation(), 0);
			}
		}
	}

	/**
	 * Appends a row whose data is a new ValidationValue with a fresh translation ID, saves the
	 * list, selects the row and opens its column-0 editor at once.
	 */
	protected class AddValidationListAction extends AbstractValidationListAction {
		public AddValidationListAction() {
			setActionDefinitionId(ADD_ACTION_ID);
		}

		@Override
		public void run() {
			initEditor();
			TableItem item = new TableItem(mValidationListValuesTable, SWT.NULL);
			item.setData(new DataModelNodeValidation.ValidationValue(null, "", getNewID()));
			DataModelNodeValidation validation = mSubtype.getValidation();
			saveListValues(validation);
			setValidationListValuesTableSelection(item);
			editTableItem(item, validation, 0);
		}
	}

	/**
	 * Base for the list actions; getActionHandler creates the handler once, so registerHandler and
	 * unregisterHandler see the same instance.
	 */
	protected class AbstractValidationListAction extends Action {
		private ActionHandler mActionHandler;

		public ActionHandler getActionHandler() {
			if (mActionHandler == null) {
				mActionHandler = new ActionHandler(this);
			}
			return mActionHandler;
		}
	}

	/**
	 * Writes the pattern field with mValidationPatternProcess set, so the second modify listener
	 * skips this change; finally clears the flag even if setText throws.
	 */
	private void setValidationPattern(final String value) {
		mValidationPatternProcess = true;
		try {
			mValidationPattern.setText(value);
		} finally {
			mValidationPatternProcess = false;
		}
	}

	/**
	 * Reads the pattern for the helper's current locale and writes it into the field only when
	 * updateControl is true.
	 */
	private void setValidationPattern(final DataModelNodeValidation validation, boolean updateControl) {
		DataModelValidationResourceBundleHelper helper = getValidationResourceBundleHelper();
		String pattern = helper.getValidationPattern();
		if (updateControl) {
			setValidationPattern(pattern);
		}
	}

	/**
	 * The Pattern Button has been selected
	 */
	protected void editValidationPattern() {
		DataModelNodeValidation validation = mSubtype.getValidation();
		DataModelValidationResourceBundleHelper helper = getValidationResourceBundleHelper();
		try {
			ResourceBundleStringPropertyDialog dialog = new ResourceBundleStringPropertyDialog(getShell(), helper,
					helper.getOriginResourceName(), helper.getValidationPatternTranslationResKey(), helper
							.getValidationPattern(), false);
			if (dialog.open() == Window.OK) {
				setValidationPattern(validation, true);
			}

		} catch (final CoreException e) {
			CommonPlugin.errorMessage(this.getClass(), getShell(), de.dorrevia.mtext.workbench.common.Messages
					.getString("ResourceBundleStringPropertyCellEditor.ERROR_MESSAGE_TITLE"), e
					.getLocalizedMessage(), e.getStatus());
		}
	}

	/**
	 * Stores the text of the Pattern field as its new default value.
	 * 
	 * @param newDefaultValue
	 *            the new default value of the Pattern text field
	 */
	protected void editValidationPattern(final String newDefaultValue) {
		DataModelNodeValidation validation = mSubtype.getValidation();
		DataModelValidationResourceBundleHelper helper = getValidationResourceBundleHelper();
		try {
			ResourceBundleStringPropertyDialog dialog = new ResourceBundleStringPropertyDialog(getShell(), helper,
					helper.getOriginResourceName(), helper.getValidationPatternTranslationResKey(), helper
							.getValidationPattern(), false);
			dialog.setDefaultValue(newDefaultValue);
			dialog.storeProperties(null);
			setValidationPattern(validation, false);
			setValidationErrorMessage(validation);
		} catch (final CoreException e) {
			CommonPlugin.errorMessage(this.getClass(), getShell(), de.dorrevia.mtext.workbench.common.Messages
					.getString("ResourceBundleStringPropertyCellEditor.ERROR_MESSAGE_TITLE"), e
					.getLocalizedMessage(), e.getStatus());
		}
	}

	/**
	 * Initializes a value Control. <br>
	 * Detect the former value of this control (depending on the type) and set this value.
	 * 
	 * @param minimumValue
	 *            the control
	 * @param currentDateValue
	 *            The Checkbox-Button which allows the user to always set this value to the current date/time
	 * @param validation
	 *            the validation object
	 * @param maxValueControl
	 *            whether the control holds the maximum value
	 */
	protected void initializeValueControl(final Control minimumValue, final Button currentDateValue,
			final DataModelNodeValidation validation, boolean maxValueControl) {

		final DataModelNodeValidation.ValidationType type = validation.getValidationType();

		DataModelNodeValidation.ValidationValue[] values = validation.getValues();

		int index = maxValueControl ? 1 : 0;
		DataModelNodeValidation.ValidationValue value = values != null && values.length > index ? values[index]
				: null;

		switch (type) {
		case WHOLE_NUMBER:
		case DECIMAL_NUMBER:
		case TEXT_LENGTH:
			Text numberControl = (Text) minimumValue;
			boolean isDecimal = type.equals(DataModelNodeValidation.ValidationType.DECIMAL_NUMBER);

			Number number = null;
			if (value != null) {
				if (value.getValue() instanceof Number) {
					number = (Number) value.getValue();
				}
			}
			numberControl.setText(number == null ? "" : isDecimal ? numberToString(number) : String
					.valueOf(number.intValue()));
			break;

		case DATE:
		case TIME:
			boolean isDate = type.equals(DataModelNodeValidation.ValidationType.DATE);
			DateTime dateTime = (DateTime) minimumValue;
			if (value != null && value.getValue() instanceof Date) {
				final Calendar cal = Calendar.getInstance();
				cal.setTime((Date) value.getValue());
				if (isDate) {
					dateTime.setDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
				} else {
					dateTime.setTime(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
				}
			}
			if (value != null && currentDateValue != null) {
				currentDateValue.setSelection(value.getValue() instanceof DataModelNodeValidation.CurrentDateTimeValue);

				dateTime.setEnabled(!(value.getValue() instanceof DataModelNodeValidation.CurrentDateTimeValue));
			} else {
				dateTime.setEnabled(true);
			}
			break;

		default:
			final Text textControl = (Text) minimumValue;
			textControl.setText(value != null && value.getValue() instanceof String ? (String) value.getValue() : "");
		}
	}

	/**
	 * Update all Details depending on the current operator
	 * 
	 * @param validation
	 *            the current validation
	 */
	protected void updateDetails(final DataModelNodeValidation validation) {

		final DataModelNodeValidation.ValidationOperator op = validation.getValidationOperator();

		final DataModelNodeValidation.ValidationType type = validation.getValidationType();
		final boolean currentVisible = DataModelNodeValidation.ValidationType.DATE.equals(type)
				|| DataModelNodeValidation.ValidationType.TIME.equals(type);
		final boolean minimumVisible = !DataModelNodeValidation.ValidationOperator.ANY.equals(op);
		final boolean maximumVisible = DataModelNodeValidation.ValidationOperator.BETWEEN.equals(op)
				|| DataModelNodeValidation.ValidationOperator.NOT_BETWEEN.equals(op);
		makeControlVisible(mMinimumLabel, minimumVisible);
		makeControlVisible(mMinimumValue, minimumVisible);
		// Only hidden, not excluded, so its grid cell stays in the layout.
		mMinimumCurrentDateValue.setVisible(minimumVisible & currentVisible);

		DataModelNodeValidation.ValidationValue[] values = validation.getValues();
		boolean minimumEnabled = !(values != null && values.length > 0 && values[0] != null ? values[0].getValue() instanceof DataModelNodeValidation.CurrentDateTimeValue
				: false);
		mMinimumValue.setEnabled(minimumEnabled);

		boolean maximumEnabled = !(values != null && values.length > 1 && values[1] != null ? values[1].getValue() instanceof DataModelNodeValidation.CurrentDateTimeValue
				: false);
		mMaximumValue.setEnabled(maximumEnabled);
		makeControlVisible(mMaximumLabel, maximumVisible);
		makeControlVisible(mMaximumValue, maximumVisible);
		makeControlVisible(mMaximinCurrentDateValue, maximumVisible & currentVisible);

		if (maximumVisible) {
			mMinimumLabel.setText(Messages.getString("LeafNodeDetailsComposite.VALIDATION_MINVALUE"));
		} else {
			mMinimumLabel.setText(Messages.getString("LeafNodeDetailsComposite.VALIDATION_VALUE"));
		}
		mMinimumLabel.getParent().layout();

		layoutValidationComposite();
	}

	/**
	 * Creates the editor for one bound: a verified Text for number and text-length types, a
	 * DateTime picker for DATE and TIME, and a plain Text otherwise; each saves into slot 0 or 1
	 * through saveValidationValues as the user edits.
	 */
	protected Control createValueControl(final Composite parent, final DataModelNodeValidation validation, final boolean maxValueControl) {

		final DataModelNodeValidation.ValidationType type = validation.getValidationType();

		switch (type) {
		case WHOLE_NUMBER:
		case DECIMAL_NUMBER:
		case TEXT_LENGTH:
			final Text numberControl = mFormToolkit.createText(parent, "", SWT.SINGLE | SWT.BORDER);
			final boolean isDecimal = type.equals(DataModelNodeValidation.ValidationType.DECIMAL_NUMBER);
			numberControl.addVerifyListener(new VerifyListener() {
				public void verifyText(final VerifyEvent e) {
					// A minus sign is refused only for TEXT_LENGTH, and a decimal separator is
					// accepted only for DECIMAL_NUMBER.
					doVerifyText(e, !type.equals(DataModelNodeValidation.ValidationType.TEXT_LENGTH), isDecimal);
				}
			});
			numberControl.addModifyListener(new ModifyListener() {
				public void modifyText(final ModifyEvent e) {
					if (mLoading) {
						return;
					}
					// Decimal text is parsed with the default locale's NumberFormat and saved as a
					// Double, whole numbers with Long.valueOf; unparseable input such as an empty
					// field or a lone minus sign saves null.
					if (isDecimal) {
						Double d = null;
						String s = numberControl.getText();
						Number n = stringToNumber(s);
						if (n != null) {
							d = n.doubleValue();
						}
						saveValidationValues(validation, d, maxValueControl);
					} else {
						Long l;
						try {
							l = Long.valueOf(numberControl.getText());
						} catch (NumberFormatException e1) {
							l = null;
						}
						saveValidationValues(validation, l, maxValueControl);
					}
				}
			});
			return numberControl;
		case DATE:
		case TIME:
			final boolean isDate = type.equals(DataModelNodeValidation.ValidationType.DATE);

			final DateTime dateTime = new DateTime(parent, SWT.BORDER | (isDate ? SWT.DATE : SWT.TIME) | SWT.DROP_DOWN);
			mFormToolkit.adapt(dateTime);
			dateTime.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
			dateTime.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(final SelectionEvent e) {
					handleDateTimeValueSelected(validation, maxValueControl, dateTime);
				}
			});
			return dateTime;

		default:
			final Text textControl = mFormToolkit.createText(parent, "", SWT.SINGLE | SWT.BORDER);
			textControl.addModifyListener(new ModifyListener() {
				public void modifyText(final ModifyEvent e) {
					if (!mLoading) {
						saveValidationValues(validation, textControl.getText(), maxValueControl);
					}
				}
			});
			return textControl;
		}
	}

	/**
	 * Always saves a two-slot array: the edited bound goes to slot 1 for the maximum or 0 for the
	 * minimum, and the other slot keeps its old value or null. Old values [5] with a new maximum
	 * 10 give [5, 10]; no old values with a new minimum 3 give [3, null]. The error message is
	 * refreshed afterwards.
	 */
	protected void saveValidationValues(final DataModelNodeValidation validation, final Object o, final boolean maxValueControl) {

		final DataModelNodeValidation.ValidationValue[] oldValues = validation.getValues();

		final DataModelNodeValidation.ValidationValue[] result = new DataModelNodeValidation.ValidationValue[2];
		int index = maxValueControl ? 1 : 0;
		int remainingIndex = maxValueControl ? 0 : 1;

		result[index] = new DataModelNodeValidation.ValidationValue(o);

		DataModelNodeValidation.ValidationValue remainingValue = (oldValues != null && oldValues.length > remainingIndex) ? oldValues[remainingIndex]
				: null;
		result[remainingIndex] = remainingValue;

		mOperations.changeValidationValues(validation, result);
		setValidationErrorMessage(validation);
	}

	/**
	 * Builds a Date from the picker: DATE uses the picked day at 00:00:00, while TIME uses the
	 * picked hours, minutes and seconds with year, month and day fields set to zero, so only the
	 * time part carries meaning.
	 */
	private void handleDateTimeValueSelected(final DataModelNodeValidation validation, final boolean maxValueControl,
			final DateTime dateTime) {

		final Calendar cal = Calendar.getInstance();
		if (DataModelNodeValidation.ValidationType.DATE.equals(validation.getValidationType())) {
			cal.set(dateTime.getYear(), dateTime.getMonth(), dateTime.getDay(), 0, 0, 0);
		} else {
			cal.set(0, 0, 0, dateTime.getHours(), dateTime.getMinutes(), dateTime.getSeconds());
		}
		saveValidationValues(validation, cal.getTime(), maxValueControl);
	}

	/**
	 * Created once from the font passed on the first call with the italic bit added to each
	 * FontData; later calls return the cached font whatever font is passed.
	 */
	private Font getItalicFont(Font font) {
		if (mItalicFont == null) {
			FontData[] fontDatas = font.getFontData();
			for (FontData fontData : fontDatas) {
				int style = fontData.getStyle();
				fontData.setStyle(style | SWT.ITALIC);
			}
			mItalicFont = ResourceHelper.getFont(this, fontDatas);
		}
		return mItalicFont;
	}

	/**
	 * Created once like the italic font, with the italic bit cleared from each FontData.
	 */
	private Font getRegularFont(Font font) {
		if (mRegularFont == null) {
			FontData[] fontDatas = font.getFontData();
			for (FontData fontData : fontDatas) {
				int style = fontData.getStyle();
				fontData.setStyle(style & ~SWT.ITALIC);
			}
			mRegularFont = ResourceHelper.getFont(this, fontDatas);
		}
		return mRegularFont;
	}

	/**
	 * Deactivates the list context through the service that created it and forgets it, so a second
	 * call does nothing.
	 */
	private void deactivateContext() {
		if (mValidationListValuesContext != null) {
			mValidationListValuesContext.getContextService().deactivateContext(mValidationListValuesContext);
			mValidationListValuesContext = null;
		}
	}

	/**
	 * Undoes every stored activation through its own service and empties the list, so handlers
	 * stay registered but unbound.
	 */
	protected void deactivateHandlers() {
		for (final IHandlerActivation handlerActivation : mHandlerActivations) {
			handlerActivation.getHandlerService().deactivateHandler(handlerActivation);
		}
		mHandlerActivations.clear();
	}

	/**
	 * Removes the handler from the list that activateHandlers binds; activations already made are
	 * undone separately by deactivateHandlers.
	 */
	protected void unregisterHandler(final ActionHandler handler) {
		mHandlers.remove(handler);
	}

	/**
	 * The toolbar item and the command run the same action; the action is created after the
	 * listener, which reads the field only when clicked.
	 */
	private void createButtonAdd(final ToolBar toolBar) {
		mValidationListButtonAdd = new ToolItem(toolBar, SWT.FLAT);
		mValidationListButtonAdd.setImage(DataMappingPlugin.getImage("icons/add.gif"));
		mValidationListButtonAdd.setToolTipText(Messages.getString("DataModelPage.ADD"));
		mValidationListButtonAdd.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				mValidationListActionAdd.run();
			}
		});
		this.mValidationListActionAdd = new AddValidationListAction();
		registerHandler(mValidationListActionAdd.getActionHandler());
	}

	private void createButtonRemove(final ToolBar toolBar) {
		mValidationListButtonRemove = new ToolItem(toolBar, SWT.FLAT);
		mValidationListButtonRemove.setImage(DataMappingPlugin.getImage("icons/delete.gif"));
		mValidationListButtonRemove.setToolTipText(Messages.getString("DataModelPage.REMOVE"));
		mValidationListButtonRemove.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				mValidationListActionRemove.run();
			}
		});
		this.mValidationListActionRemove = new RemoveValidationListAction();
		registerHandler(mValidationListActionRemove.getActionHandler());
	}

	/**
	 * Up and down each get their own action instance, told apart by the direction flag.
	 */
	private void createUpDownButtons(final ToolBar toolBar) {
		// up
		mValidationListButtonUp = new ToolItem(toolBar, SWT.FLAT);
		mValidationListButtonUp.setImage(DataMappingPlugin.getImage("icons/up.gif"));
		mValidationListButtonUp.setToolTipText(Messages.getString("DataModelPage.UP"));
		mValidationListButtonUp.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				mValidationListActionUp.run();
			}
		});
		this.mValidationListActionUp = new UpDownValidationListAction(true);
		registerHandler(mValidationListActionUp.getActionHandler());
		
		// down
		mValidationListButtonDown = new ToolItem(toolBar, SWT.FLAT);
		mValidationListButtonDown.setImage(DataMappingPlugin.getImage("icons/down.gif"));
		mValidationListButtonDown.setToolTipText(Messages.getString("DataModelPage.DOWN"));
		mValidationListButtonDown.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				mValidationListActionDown.run();
			}
		});
		this.mValidationListActionDown = new UpDownValidationListAction(false);
		registerHandler(mValidationListActionDown.getActionHandler());
	}

	protected void registerHandler(final ActionHandler handler) {
		mHandlers.add(handler);
	}

	/**
	 * Remove needs at least one selected row, edit exactly one, and up and down follow canMove;
	 * the disposal check keeps the selection query off a disposed table.
	 */
	protected void updateListActions() {
		boolean removeEnabled = !mValidationListValuesTable.isDisposed()
				&& mValidationListValuesTable.getSelectionCount() > 0;
		mValidationListActionRemove.setEnabled(removeEnabled);
		mValidationListButtonRemove.setEnabled(removeEnabled);

		boolean editEnabled = !mValidationListValuesTable.isDisposed()
				&& mValidationListValuesTable.getSelectionCount() == 1;
		mValidationListActionEdit.setEnabled(editEnabled);

		boolean moveUpEnabled = ((UpDownValidationListAction) mValidationListActionUp).canMove();
		mValidationListButtonUp.setEnabled(moveUpEnabled);
		mValidationListActionUp.setEnabled(moveUpEnabled);

		boolean moveDownEnabled = ((UpDownValidationListAction) mValidationListActionDown).canMove();
		mValidationListButtonDown.setEnabled(moveDownEnabled);
		mValidationListActionDown.setEnabled(moveDownEnabled);
	}

	/**
	 * Creates the table editor once, left-aligned and stretched to the cell with a minimum width
	 * of 50, and disposes any control still open in it, so at most one cell editor exists.
	 */
	private void initEditor() {
		if (mValidationListTableEditor == null) {
			mValidationListTableEditor = new TableEditor(mValidationListValuesTable);
			mValidationListTableEditor.horizontalAlignment = SWT.LEFT;
			mValidationListTableEditor.grabHorizontal = true;
			mValidationListTableEditor.minimumWidth = 50;
		}

		Control oldEditor = mValidationListTableEditor.getEditor();
		if (oldEditor != null) {
			oldEditor.dispose();
		}
	}

	/**
	 * Opens an in-place editor on the given column of the row. Column 0 of a non-TEXT data type
	 * gets a plain Text; column 1, and both columns for TEXT, get a translation cell editor. Rows
	 * without a ValidationValue are ignored.
	 */
	private void editTableItem(final TableItem tableItem, final DataModelNodeValidation validation, final int index) {
		mValidationListValuesTable.showItem(tableItem);
		initEditor();

		Control newEditor = null;
		String text = tableItem.getText(index);
		final DataModelNodeValidation.ValidationValue value = (DataModelNodeValidation.ValidationValue) tableItem
				.getData();

		if (value == null) {
			return;
		}
		if (!DataModelNode.DataModelNodeDataType.TEXT.equals(mSubtype.getDataType()) && index != 1) {
			/* drop down field and numeric datatypes */
			final Text newEditorText = mFormToolkit.createText(mValidationListValuesTable, "", SWT.BORDER);
			newEditorText.addModifyListener(new ModifyListener() {
				public void modifyText(final ModifyEvent e) {
					// Mirrors every keystroke into the cell, so the row shows typed text before it
					// is committed.
					tableItem.setText(index, ((Text) e.getSource()).getText());
				}
			});

			// Grouping separators are stripped before editing, e.g. 1,234 becomes 1234 in a locale
			// grouping with a comma, so the number verifier accepts the text.
			String editedText = text;
			editedText = removeGroupingSeparator(editedText);
			newEditorText.setText(editedText);
			// Number verification applies only to column 0 of a NUMBER subtype; other input is let
			// through.
			newEditorText.addVerifyListener(new VerifyListener() {
				public void verifyText(final VerifyEvent e) {
					if (index == 0
							&& mSubtype.getDataType().equals(
									DataModelNode.DataModelNodeDataType.NUMBER)) {
						doVerifyText(e, true, true);
					} else {
						e.doit = true;
					}
				}
			});

			// Enter, Tab and focus loss commit the text; Escape closes without saving, though the
			// cell already shows the typed text through the mirroring listener.
			final Listener textListener = new Listener() {
				public void handleEvent(final Event e) {
					switch (e.type) {
					case SWT.FocusOut:
						updateValueControl();
						break;
					case SWT.Traverse:
						switch (e.detail) {
						case SWT.TRAVERSE_RETURN:
							updateValueControl();
							break;
						case SWT.TRAVERSE_ESCAPE:
							closeEditor();
							return;
						case SWT.TRAVERSE_TAB_NEXT:
						case SWT.TRAVERSE_TAB_PREVIOUS:
							updateValueControl();
							break;
						}
						break;
					}
				}

				// For NUMBER the text is parsed: a valid number rewrites the cell in normalized
				// form, e.g. 1234.50 becomes 1234.5 with a '.' decimal separator, and invalid text
				// is kept as a String value. The whole list is then saved and the editor closed.
				private void updateValueControl() {
					final String newText = newEditorText.getText();
					tableItem.setText(index, newText);
					final Object data = tableItem.getData();
					if (data instanceof DataModelNodeValidation.ValidationValue) {
						final DataModelNodeValidation.ValidationValue validationValue = (DataModelNodeValidation.ValidationValue) data;
						if (DataModelNode.DataModelNodeDataType.NUMBER.equals(mSubtype.getDataType())) {
							modifyNumberValue(newText, validationValue);
							final Object newValue = validationValue.getValue();
							if (newValue instanceof Number) {
								String newNumberText = numberToString((Number) newValue);
								tableItem.setText(index, newNumberText);
							}
						} else {
							validationValue.setValue(newText);
						}
					}
					saveListValues(validation);
					closeEditor();
				}

				// Disposes the text editor and, if the table still exists, reselects the row and
				// refreshes the action states.
				private void closeEditor() {
					newEditorText.dispose();
					if (!mValidationListValuesTable.isDisposed()) {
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
		} else {
			/* texteditor field */
			final DataModelValidationResourceBundleHelper helper = new DataModelValidationResourceBundleHelper(
					mSubtype, mEditor.getCurrentLocale());
			helper.setCurrentValueKey((index == 0) ? "__VAL_LI_VALUE__" : "__VAL_LI_DESC__");
			helper.setCurrentValidationValue(value);

			final ResourceBundleStringPropertyCellEditor descCellEditor = new ResourceBundleStringPropertyCellEditor(
					mValidationListValuesTable, helper.getOriginResourceName(), helper);

			descCellEditor.setEditable(!StringUtilities.isEmpty(helper.getDefaultLanguageValue())
					|| mEditor.getCurrentLocale() == null);
			descCellEditor.setValue(helper.getFreeTranslationResourceKey() + ";" + text);
			descCellEditor.addListener(new ICellEditorListener() {
				// Only a dirty editor writes: the helper is pointed at the key again, the new text
				// is stored for this row, shown in the cell and the list saved.
				public void applyEditorValue() {
					if (descCellEditor.isDirty()) {
						final String currentVal = descCellEditor.getDisplayValue();
						helper.setCurrentValueKey((index == 0) ? "__VAL_LI_VALUE__" : "__VAL_LI_DESC__");
						helper.setCurrentValidationValue(value);
						helper.getValueDesc();
						helper.setValue(currentVal);

						tableItem.setText(index, currentVal);
						saveListValues(validation);
					}
				}

				public void editorValueChanged(final boolean oldValidState, final boolean newValidState) {
					final String currentVal = descCellEditor.getDisplayValue();
					tableItem.setText(index, currentVal);
				}

				// Resets the editor to the stored translation when one exists.
				public void cancelEditor() {
					final String valueDesc = helper.getValueDesc();
					if (valueDesc != null) {
						descCellEditor.setValue(helper.getFreeTranslationResourceKey() + ";" + valueDesc);
					}
				}
			});
			newEditor = descCellEditor.getControl();
		}

		if (newEditor != null) {
			mValidationListTableEditor.setEditor(newEditor, tableItem, index);
			newEditor.setFocus();
		}
	}

	/**
	 * Stores a Number when the whole string parses in the default locale and the raw string
	 * otherwise, e.g. "12x" stays a String.
	 */
	protected void modifyNumberValue(final String s, final DataModelNodeValidation.ValidationValue vv) {
		final Number number = stringToNumber(s);
		if (number != null) {
			vv.setValue(number);
		} else {
			vv.setValue(s);
		}
	}

	/**
	 * Drops any earlier activation first, so only one context activation is held at a time.
	 */
	private void activateContext() {
		deactivateContext();
		final IContextService contextService = (IContextService) mEditor.getEditorPart().getSite().getService(
				IContextService.class);
		mValidationListValuesContext = contextService.activateContext(LIST_VALUES_PAGE);
	}

	/**
	 * Binds each registered handler under its action's definition ID and keeps the activations for
	 * deactivateHandlers.
	 */
	protected void activateHandlers() {
		final IHandlerService handlerService = (IHandlerService) mEditor.getEditorPart().getSite().getService(
				IHandlerService.class);
		for (final ActionHandler handler : mHandlers) {
			mHandlerActivations
					.add(handlerService.activateHandler(handler.getAction().getActionDefinitionId(), handler));
		}
	}

	/**
	 * Gives a value with ID 0 a fresh ID and returns its ID, so each loaded row ends with a
	 * non-zero one.
	 */
	private int forceId(final DataModelNodeValidation.ValidationValue val) {
		if (val.getID() == 0) {
			val.setID(getNewID());
		}
		return val.getID();
	}

	/**
	 * Refills the table from the validation; the used-ID set is rebuilt first so IDs handed out
	 * below do not collide with stored ones. Column 0 shows the translated value for TEXT, the
	 * string itself for other types and numbers through numberToString; column 1 always shows the
	 * translated description, and each row keeps its ValidationValue as data.
	 */
	private void loadValidationListValues(final DataModelNodeValidation validation) {

		DataModelValidationResourceBundleHelper helper = getValidationResourceBundleHelper();

		mValidationListValuesTable.removeAll();
		readTranslationKeys(validation);

		DataModelNodeValidation.ValidationValue[] values = validation.getValues();
		if (values == null || values.length == 0) {
			return;
		}
		for (DataModelNodeValidation.ValidationValue value : values) {
			final TableItem item = new TableItem(mValidationListValuesTable, SWT.NULL);
			final Object val = value.getValue();
			if (val == null) {
				if (DataModelNode.DataModelNodeDataType.TEXT.equals(mSubtype.getDataType())) {
					value.setID(getNewID());
				}
				item.setText(0, "");
			} else if (val instanceof String) {
				final String storedValue = (String) val;
				if (DataModelNode.DataModelNodeDataType.TEXT.equals(mSubtype.getDataType())) {
					helper.setCurrentValueKey("__VAL_LI_VALUE__");
					forceId(value);
					helper.setCurrentValidationValue(value);
					String translation = helper.getValueDesc();
					item.setText(0, translation == null ? "" : translation);
				} else {
					// setText without an index writes column 0.
					item.setText(storedValue);
				}
			} else if (val instanceof Number) {
				String numberString = numberToString((Number) val);
				item.setText(0, numberString);
			}
			helper.setCurrentValueKey("__VAL_LI_DESC__");
			forceId(value);
			helper.setCurrentValidationValue(value);
			String translation = helper.getValueDesc();
			item.setText(1, translation == null ? "" : translation);
			item.setData(value);
		}
		mValidationListValuesChecker.checkDuplicates();
	}

	/**
	 * Formats Long and Double with the default locale's NumberFormat and strips grouping
	 * separators; other Number types use toString. With ',' grouping, 1234567L gives 1234567, and
	 * the default format keeps at most three fraction digits, so 2.34567 gives 2.346.
	 */
	private String numberToString(final Number val) {
		String result;
		if (val instanceof Long) {
			result = NumberFormat.getInstance().format(((Long) val).longValue());
		} else if (val instanceof Double) {
			result = NumberFormat.getInstance().format(((Double) val).doubleValue());
		} else {
			result = val.toString();
		}
		return removeGroupingSeparator(result);
	}

	/**
	 * Hides or shows the control and, for grid data, excludes it from layout so hidden rows take
	 * no space.
	 */
	private void makeControlVisible(final Control control, final boolean visible) {
		Object layoutData = control.getLayoutData();
		control.setVisible(visible);
		if (layoutData instanceof GridData) {
			((GridData) layoutData).exclude = !visible;
		}
	}

	/**
	 * Checks the text returned by SWTUtils.verifyText for this event and vetoes the edit when
	 * verifyNumberText rejects it.
	 */
	protected void doVerifyText(final VerifyEvent e, final boolean allowNegative, final boolean allowDecimal) {
		String verifyText = SWTUtils.verifyText(e);
		e.doit = verifyNumberText(verifyText, allowNegative, allowDecimal);
	}

	/**
	 * Returns a Number only when the default-locale parser consumes the whole string; "12abc"
	 * stops at index 2 and gives null, as does an empty string.
	 */
	protected Number stringToNumber(final String s) {
		Number result;
		ParsePosition position = new ParsePosition(0);
		final Number number = NumberFormat.getInstance().parse(s, position);
		if (number == null || position.getErrorIndex() != -1 || position.getIndex() != s.length()) {
			result = null;
		} else {
			result = number;
		}
		return result;
	}

	/**
	 * Accepts digits, DEL (127) and backspace; a minus sign only at index 0 when negatives are
	 * allowed; one decimal separator when decimals are allowed, and after a leading minus only
	 * from index 2. With '-' and '.', "-1.5" passes, "-.5" fails and "1.2.3" fails at the second
	 * separator; empty text passes.
	 */
	protected boolean verifyNumberText(final String text, final boolean allowNegative, final boolean allowDecimal) {
		final DecimalFormatSymbols symbols = new DecimalFormatSymbols();
		char[] chars = text.toCharArray();
		boolean decimalSeparatorProcessed = false;
		boolean result = true;
		for (int i = 0, size = chars.length; i < size; i++) {
			char c = chars[i];
			if (!result) {
				break;
			}
			if (c == symbols.getMinusSign()) {
				result &= allowNegative && i == 0;
			} else {
				final char decimalSeparator = symbols.getDecimalSeparator();
				if (c == decimalSeparator) {
					result &= allowDecimal && !decimalSeparatorProcessed;
					if (result && text.startsWith(String.valueOf(symbols.getMinusSign()))) {
						result &= i > 1;
					}
					decimalSeparatorProcessed = true;
				} else {
					result &= '0' <= c && c <= '9' || c == 127 || c == '\b';
				}
			}
		}
		return result;
	}

	/**
	 * Save all values of the Validation List
	 * 
	 * @param validation
	 *            the validation
	 */
	protected void saveListValues(final DataModelNodeValidation validation) {
		final DataModelNodeValidation.ValidationValue[] values = new DataModelNodeValidation.ValidationValue[mValidationListValuesTable
				.getItemCount()];
		for (int i = 0; i < mValidationListValuesTable.getItemCount(); i++) {
			final TableItem item = mValidationListValuesTable.getItem(i);

			final DataModelNodeValidation.ValidationValue vv = ((DataModelNodeValidation.ValidationValue) item
					.getData()).clone();
			vv.setValue(item.getText());
			values[i] = vv;
		}
		mOperations.changeValidationValues(validation, values);

		setValidationErrorMessage(validation);
		mValidationListValuesChecker.checkDuplicates();
	}

	/**
	 * Drops every occurrence of the default locale's grouping separator, e.g. 1,234,567 becomes
	 * 1234567 with ',' grouping; text without it is returned as is.
	 */
	private String removeGroupingSeparator(final String value) {
		final char sep = mDecimalSymbols.getGroupingSeparator();
		int pos = value.indexOf(sep);
		String result;
		if (pos >= 0) {
			final StringBuilder s = new StringBuilder(value.length());
			char c;
			for (int i = 0; i < value.length(); i++) {
				c = value.charAt(i);
				if (c != sep) {
					s.append(c);
				}
			}
			result = s.toString();
		} else {
			result = value;
		}
		return result;
	}

	/**
	 * Read all translations-keys from the values into the set of used keys
	 * 
	 * @param validation
	 *            the validation
	 */
	private void readTranslationKeys(final DataModelNodeValidation validation) {
		mUsedTranslationKeys.clear();
		if (validation == null || validation.getValues() == null) {
			return;
		}
		for (final DataModelNodeValidation.ValidationValue value : validation.getValues()) {
			if (value.getID() != 0) {
				mUsedTranslationKeys.add(Integer.valueOf(value.getID()));
			}
		}
	}

	/**
	 * Return a new and free Translation-ID
	 * 
	 * @return a new and free Translation ID
	 */
	private int getNewID() {
		Integer i = 1;
		while (mUsedTranslationKeys.contains(new Integer(i))) {
			i = new Integer(i + 1);
		}
		mUsedTranslationKeys.add(i);
		return i.intValue();
	}

	/**
	 * Selects the given item and forces a repaint (that the Selection is shown imediately).
	 * 
	 * @param item
	 *            the item to be selected
	 */
	private void setValidationListValuesTableSelection(final TableItem item) {
		mValidationListValuesTable.setSelection(item);
		mValidationListValuesTable.redraw();
		updateListActions();
	}

	/**
	 * Stores the script and notifies the editor; nothing happens when the subtype has no
	 * validation.
	 */
	private void updateValidationScript(String script) {
		DataModelNodeValidation validation = mSubtype.getValidation();
		if (validation != null) {
			validation.setScript(script);
			mEditor.changed();
		}
	}

	/**
	 * Sets the checkbox, creates and loads the script editor on first call, then shows either the
	 * script area or the validation controls and excludes the hidden one from layout. While the
	 * script is shown, parent grabs the extra vertical space so the editor fills the page; the
	 * scrolled area's minimum height is recomputed at the end.
	 */
	private void updateScriptComposite(Composite parent, boolean scriptVisible, DataModelNode.ScriptType scriptType,
			Control formatParent, Composite scriptEditorParent, Button btnScript) {
		
		btnScript.setSelection(scriptVisible);

		if (mScriptEditor == null) {
			mScriptEditor = new SubtypeScriptEditorHelper(mEditor, scriptEditorParent, scriptType);
			mScriptEditor.doLoad(mSubtype);
		}

		((GridData) scriptEditorParent.getLayoutData()).exclude = !scriptVisible;
		scriptEditorParent.setVisible(scriptVisible);

		if (formatParent != null) {
			((GridData) formatParent.getLayoutData()).exclude = scriptVisible;
			formatParent.setVisible(!scriptVisible);
		}

		GridData layoutData = (GridData) parent.getLayoutData();
		layoutData.grabExcessVerticalSpace = scriptVisible;
		layoutData.verticalAlignment = scriptVisible ? SWT.FILL : SWT.BEGINNING;

		parent.getParent().layout(true, true);
		mValidationScrolledComposite.setMinHeight(mValidationScrolledComposite.getContent().computeSize(SWT.DEFAULT,
				SWT.DEFAULT, true).y);
	}

	/**
	 * Releases the script editor helper before the composite and its children are disposed.
	 */
	@Override
	public void dispose() {
		if (mScriptEditor != null) {
			mScriptEditor.dispose();
			mScriptEditor = null;
		}
		super.dispose();
	}

}
