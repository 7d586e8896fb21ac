/*
 * Builds an SWT form for editing a data node's input, output and edit value formats, and writes
 * each user change straight into the format objects passed to the constructor. initialize creates
 * the groups in order: an optional inherited-from-subtype checkbox, the input group, the output
 * group, the edit group and the example group. createFormatDetails lays out each group and hands
 * off to a builder for the data type (text, number, date/time or boolean). Every control listener
 * finds its target format through getFormat, changes it, and calls updateFormatingExample to
 * redraw the sample values. The shared mLoading flag stops listeners from writing back while
 * controls are filled by code. Validation, resize and edit-format-change callbacks let the hosting
 * dialog react, and validateInputs checks the edited formats.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.data;

import de.dorrevia.mtext.tonic.data.DataType;
import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.format.AbstractValueFormat;
import de.dorrevia.mtext.tonic.data.format.BooleanValueFormat;
import de.dorrevia.mtext.tonic.data.format.DataNodeFormatFactory;
import de.dorrevia.mtext.tonic.data.format.DataNodeValueFormatter;
import de.dorrevia.mtext.tonic.data.format.DataNodeValueParser;
import de.dorrevia.mtext.tonic.data.format.DateValueFormat;
import de.dorrevia.mtext.tonic.data.format.NumberValueFormat;
import de.dorrevia.mtext.tonic.data.format.NumberValueFormat.CurrencyFormatType;
import de.dorrevia.mtext.tonic.data.format.NumberValueFormat.NumberValueFormatType;
import de.dorrevia.mtext.tonic.data.format.TextValueFormat;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ContentDesignerPlugin;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.data.FormatDataDefDialogPage.ScriptType;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.swt.SWTUtils;

import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.eclipse.core.runtime.Status;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * There are no getters for the formats: callers keep their own references to the objects passed
 * in. The one exception is the edit format, which can be swapped or set to null; that change is
 * reported through EditFormatChangeListener.
 */
public class ValueFormatPropertiesComposite extends Composite {
	/**
	 * Called by the browse button beside a group's script checkbox, with the ScriptType of that
	 * group (input or output).
	 */
	public static interface BrowseScriptClickListener {
		void browseScriptClicked(ScriptType scriptType);
	}

	/**
	 * Supplies the data node name; the script browse buttons are enabled only while this name is
	 * non-empty (see isNameValid).
	 */
	public interface DataNodeNameProvider {
		String getName();
	}

	/**
	 * Notified each time the "use default edit format" checkbox changes mEditFormat; it receives
	 * null while the default is in use.
	 */
	public static interface EditFormatChangeListener {

		void editFormatChanged(AbstractValueFormat editFormat);

	}

	/**
	 * Passing a non-null instance switches the composite into extended editing mode, and its two
	 * flags are updated live by the input/output check buttons.
	 */
	public static class ValueFormatExtendedEditingSettings {
		public boolean hasInputFormat;
		public boolean hasOutputFormat;

		/**
		 * A false argument makes initialize uncheck the matching group button at the end of the
		 * build and disable that group's controls.
		 */
		public ValueFormatExtendedEditingSettings(boolean defaultInputFormat, boolean defaultOutputFormat) {
			hasInputFormat = defaultInputFormat;
			hasOutputFormat = defaultOutputFormat;
		}
	}

	/**
	 * Tags stored as widget data under NUMBER_OUTPUT_FORMAT_CONTROL_KEY, so that the shared
	 * handler modifyNumberFormatValue can tell which number property a control edits.
	 */
	private enum NUMBER_OUTPUT_FORMAT_CONTROL {
		useDefaultNumericSettings, decimalSeparator, thousandSeparator, fractionalDigits, leadingZeros, currencySymbol, currencyFormat;
	}

	/**
	 * Identifies which of the three formats a group edits; getFormat maps each constant to its
	 * field.
	 */
	private enum FormatType {
		OUTPUT_FORMAT, INPUT_FORMAT, EDIT_FORMAT;

		public boolean isOutput() {
			if (this == OUTPUT_FORMAT) {
				return true;
			}
			return false;
		}

		public boolean isInput() {
			if (this == INPUT_FORMAT) {
				return true;
			}
			return false;
		}

		public boolean isEdit() {
			if (this == EDIT_FORMAT) {
				return true;
			}
			return false;
		}

		/**
		 * EDIT_FORMAT yields null, which makes createFormatDetails build no script checkbox,
		 * browse button or script editor for the edit group.
		 */
		public ScriptType getScriptType() {
			if (isOutput()) {
				return ScriptType.OUTPUT_FORMAT;
			} else if (isInput()) {
				return ScriptType.INPUT_FORMAT;
			}
			return null;
		}
	}

	/**
	 * Sample string used for all three text examples.
	 */
	private static final String TEXT_VALUE = Messages.getString("ValueFormatPropertiesComposite.SampleText");

	/**
	 * Sample number that every number example formats.
	 */
	private static final Double NUMBER_VALUE = 1234.56;

	/**
	 * Margin between the date pattern field and its error icon; the icon is placed at the field's
	 * top-left corner.
	 */
	private static final int ERROR_ICON_BORDER_WIDTH = 2;
	public static final int ERROR_ICON_WIDTH = 7;
	private static final int ERROR_ICON_POSITION = SWT.TOP | SWT.LEFT;

	/**
	 * Widget data key under which number controls carry their NUMBER_OUTPUT_FORMAT_CONTROL tag.
	 */
	private static final String NUMBER_OUTPUT_FORMAT_CONTROL_KEY = "NUMBER_OUTPUT_FORMAT_CONTROL";

	private DataType mDataType;
	private FormToolkit mFormToolkit;
	private AbstractValueFormat mInputFormat;
	private AbstractValueFormat mOutputFormat;
	private AbstractValueFormat mEditFormat;
	/**
	 * Holds a format that can become the edit format. enableOrDisableEditFormat stashes the
	 * current edit format here and restores it later. The boolean, date and number builders also
	 * store here the default format they display, and the edit group is built last, so its value
	 * wins.
	 */
	private AbstractValueFormat mOldEditFormat;
	private Group mInputGroup;
	private Group mOutputGroup;
	private Group mExampleGroup;
	private Group mEditGroup;
	private Label mInputExampleLabel;
	private Label mOutputExampleLabel;
	private Label mEditExampleLabel;
	private Label mInputExample;
	private Label mOutputExample;
	private Label mEditExample;
	private ScrolledComposite mScrolledComposite;
	/**
	 * True while controls are filled by code. Listeners and modify* methods check it so that
	 * programmatic setText/select calls do not write back into the formats.
	 */
	private boolean mLoading;
	private IDialogValidationListener mValidationListener;
	private Language mLanguage;
	private boolean mShowInputFormat;
	private Button mInputScriptBrowseButton;
	private Button mOutputScriptBrowseButton;
	private Button mUseDefaultEditFormatButton;
	/**
	 * Script editor for the output format. It is created on demand by updateScriptComposite and
	 * reached through getNodeScriptEditor.
	 */
	private Text mNodeScriptEditor;
	private BrowseScriptClickListener mBrowseScriptClickListener;
	private DataNodeNameProvider mDataNodeNameProvider;
	private EditFormatChangeListener mEditFormatChangeListener;
	private Button mInheritedFromSubtype;
	/**
	 * Enabled state of each control taken just before disableAllControls turned it off;
	 * restoreStatesOfAllControls reapplies these values.
	 */
	private Map<Control, Boolean> mControlsOriginalStates = new HashMap<Control, Boolean>();
	private String mSubtype;
	/**
	 * Initial state of the inherited-from-subtype checkbox; it matters only when mSubtype is
	 * non-empty.
	 */
	private boolean mSubtypeInitiallySelected;
	private Listener mResizeListener;
	/**
	 * Null means normal mode; non-null means extended editing (see isExtendedEditing).
	 */
	private ValueFormatExtendedEditingSettings mExtendedEditingSettings;
	private Button mInputFormatButton;
	private SelectionAdapter mInputFormatButtonListener;
	private Button mOutputFormatButton;
	private SelectionAdapter mOutputFormatButtonListener;
	/**
	 * Script editor for the input format, kept apart from mNodeScriptEditor by
	 * setNodeScriptEditor.
	 */
	private Text mNodeScriptEditorInput;

	/**
	 * Convenience form with no browse/name/edit-format callbacks and no subtype, so no subtype
	 * checkbox and no extended editing.
	 */
	public ValueFormatPropertiesComposite(Composite parent, int style, DataType dataType, AbstractValueFormat inputFormat,
			AbstractValueFormat outputFormat, AbstractValueFormat editFormat, Language language, FormToolkit formToolkit,
			boolean showInputFormat) {
		this(parent, style, dataType, inputFormat, outputFormat, editFormat, language, formToolkit, showInputFormat, null, null,
				null, null, false);
	}

	public ValueFormatPropertiesComposite(Composite parent, int style, DataType dataType, AbstractValueFormat inputFormat,
			AbstractValueFormat outputFormat, AbstractValueFormat editFormat, Language language, FormToolkit formToolkit,
			boolean showInputFormat, BrowseScriptClickListener browseScriptClickListener,
			DataNodeNameProvider dataNodeNameProvider, EditFormatChangeListener editFormatChangeListener, String subtype,
			boolean subtypeSelected) {
		this(parent, style, dataType, inputFormat, outputFormat, editFormat, language, formToolkit, showInputFormat,
				browseScriptClickListener, dataNodeNameProvider, editFormatChangeListener, subtype, subtypeSelected, null);
	}

	/**
	 * All arguments are stored before initialize runs, because building the controls reads every
	 * one of them.
	 */
	public ValueFormatPropertiesComposite(Composite parent, int style, DataType dataType, AbstractValueFormat inputFormat,
			AbstractValueFormat outputFormat, AbstractValueFormat editFormat, Language language, FormToolkit formToolkit,
			boolean showInputFormat, BrowseScriptClickListener browseScriptClickListener,
			DataNodeNameProvider dataNodeNameProvider, EditFormatChangeListener editFormatChangeListener, String subtype,
			boolean subtypeSelected, ValueFormatExtendedEditingSettings extendedEditingSettings) {
		super(parent, style);
		mDataType = dataType;
		mFormToolkit = formToolkit;
		mInputFormat = inputFormat;
		mOutputFormat = outputFormat;
		mEditFormat = editFormat;
		mLanguage = language;
		mShowInputFormat = showInputFormat;
		mBrowseScriptClickListener = browseScriptClickListener;
		mDataNodeNameProvider = dataNodeNameProvider;
		mEditFormatChangeListener = editFormatChangeListener;
		mSubtype = subtype;
		mSubtypeInitiallySelected = subtypeSelected;
		mExtendedEditingSettings = extendedEditingSettings;
		initialize();
	}

	/**
	 * The whole build runs with mLoading set, so filling the controls does not trigger writes. The
	 * finally block clears the flag even if a builder throws.
	 */
	private void initialize() {
		mLoading = true;
		try {
			// The node name can change outside this composite, so the browse buttons are
			// re-evaluated each time the shell is activated.
			addListener(SWT.Activate, new Listener() {

				@Override
				public void handleEvent(Event event) {
					if (event.type == SWT.Activate) {
						updateScriptBrowseButtons();
					}
				}
			});

			GridLayout layout = new GridLayout(1, false);
			setLayout(layout);
			setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

			mScrolledComposite = new ScrolledComposite(this, SWT.V_SCROLL);
			mScrolledComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			mScrolledComposite.setExpandHorizontal(true);
			mScrolledComposite.setExpandVertical(true);

			// Places the format check buttons over the title area of their groups.
			Composite composite = new Composite(mScrolledComposite, SWT.NONE) {

				@Override
				public void layout(boolean changed, boolean all) {
					// The check buttons are excluded from the grid. After the normal layout, each
					// one is moved onto its group's top-left corner, 8 pixels in, where a group
					// title would sit. In extended mode the groups get no text, so the button
					// stands in the title's place.
					super.layout(changed, all);

					relocationButton(mInputFormatButton, mInputGroup);
					relocationButton(mOutputFormatButton, mOutputGroup);
				}

				private void relocationButton(Control control, Group group) {

					if (control == null) {
						return;
					}

					// The size is set by hand on every layout because GridLayout does not manage
					// the excluded button.
					Point size = control.computeSize(SWT.DEFAULT, SWT.DEFAULT);
					control.setSize(size);

					Point location = group.getLocation();
					location.x += 8;
					control.setLocation(location);

				}
			};

			mFormToolkit.adapt(composite);
			mScrolledComposite.setContent(composite);

			GridLayout compositeLayout = new GridLayout();
			compositeLayout.marginWidth = 0;
			compositeLayout.marginHeight = 0;

			composite.setLayout(compositeLayout);

			// The checkbox exists only when a subtype name was given. When it does not,
			// isSubtypeUsed reports false.
			if (isSubtypeSelected()) {
				mInheritedFromSubtype = mFormToolkit.createButton(composite,
						Messages.getString("FormatDataDefDialogPage.InheritedFromSubtype"), SWT.CHECK);
				mInheritedFromSubtype.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
				mInheritedFromSubtype.addSelectionListener(new SelectionAdapter() {

					@Override
					public void widgetSelected(SelectionEvent e) {
						enableOrDisableControls(mInheritedFromSubtype.getSelection());
					}
				});
				// setSelection fires no selection event, so the initial disabling is applied
				// later, by the enableOrDisableControls call near the end of initialize.
				mInheritedFromSubtype.setSelection(isSubtypeSelected() && mSubtypeInitiallySelected);
			} else {
				mInheritedFromSubtype = null;
			}

			if (mShowInputFormat) {
				if (isExtendedEditing()) {
					String labelText = Messages.getString("FormatDataDefDialogPage.GroupInputCheckLabel");
					mInputFormatButton = mFormToolkit.createButton(composite, labelText, SWT.CHECK);
					GridData gridData = new GridData();
					// exclude keeps GridLayout from placing this button; the layout override
					// positions it instead.
					gridData.exclude = true;
					mInputFormatButton.setLayoutData(gridData);
					// The button starts checked. If the settings say there is no input format, it
					// is unchecked at the end of initialize, once the group's controls exist to be
					// disabled.
					mInputFormatButton.setSelection(true);
					// Unchecking disables every control in the input group except the button
					// itself and keeps the list of controls returned by
					// SWTUtils.setEnabledRecursive. Rechecking re-enables only the controls in
					// that list, from last to first, then drops the list.
					mInputFormatButtonListener = new SelectionAdapter() {

						private List<Control> mDefaultInputFormatDisabledControls;

						@Override
						public void widgetSelected(SelectionEvent e) {
							boolean selection = mInputFormatButton.getSelection();
							mExtendedEditingSettings.hasInputFormat = selection;
							if (!selection) {
								mDefaultInputFormatDisabledControls = SWTUtils.setEnabledRecursive(mInputGroup, false,
										new Control[] { mInputFormatButton });
							} else if (mDefaultInputFormatDisabledControls != null) {
								for (int i = mDefaultInputFormatDisabledControls.size() - 1; i >= 0; --i) {
									Control control = mDefaultInputFormatDisabledControls.get(i);
									control.setEnabled(true);
								}
								mDefaultInputFormatDisabledControls = null;
							}
						}
					};
					mInputFormatButton.addSelectionListener(mInputFormatButtonListener);
				}

				mInputGroup = new Group(composite, SWT.NONE);
				mInputGroup.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
				// In extended mode the check button acts as the title, so the group is left
				// without text.
				if (!isExtendedEditing()) {
					String labelText = Messages.getString("FormatDataDefDialogPage.GroupInputLabel");
					mInputGroup.setText(labelText);
				}
				createFormatDetails(mInputGroup, mDataType, mInputFormat, FormatType.INPUT_FORMAT);
				mFormToolkit.adapt(mInputGroup);
			}

			// Same pattern as the input button, but for the output group and hasOutputFormat.
			if (isExtendedEditing()) {
				String labelText = Messages.getString("FormatDataDefDialogPage.GroupOutputCheckLabel");
				mOutputFormatButton = mFormToolkit.createButton(composite, labelText, SWT.CHECK);
				GridData gridData = new GridData();
				gridData.exclude = true;
				mOutputFormatButton.setLayoutData(gridData);
				mOutputFormatButton.setSelection(true);
				mOutputFormatButtonListener = new SelectionAdapter() {

					private List<Control> mDefaultOutputFormatDisabledControls;

					@Override
					public void widgetSelected(SelectionEvent e) {

						boolean selection = mOutputFormatButton.getSelection();
						mExtendedEditingSettings.hasOutputFormat = selection;
						if (!selection) {
							mDefaultOutputFormatDisabledControls = SWTUtils.setEnabledRecursive(mOutputGroup, false,
									new Control[] { mOutputFormatButton });
						} else if (mDefaultOutputFormatDisabledControls != null) {
							for (int i = mDefaultOutputFormatDisabledControls.size() - 1; i >= 0; --i) {
								Control control = mDefaultOutputFormatDisabledControls.get(i);
								control.setEnabled(true);
							}
							mDefaultOutputFormatDisabledControls = null;
						}
					}
				};
				mOutputFormatButton.addSelectionListener(mOutputFormatButtonListener);
			}

			// The output group is built in every mode.
			mOutputGroup = new Group(composite, SWT.NONE);
			mOutputGroup.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
			if (!isExtendedEditing()) {
				String labelText = Messages.getString("FormatDataDefDialogPage.GroupOutputLabel");
				mOutputGroup.setText(labelText);
			}
			createFormatDetails(mOutputGroup, mDataType, mOutputFormat, FormatType.OUTPUT_FORMAT);
			mFormToolkit.adapt(mOutputGroup);

			// There is an edit group only for non-text types outside extended editing. Otherwise
			// mEditGroup stays null, which validateInputs checks for.
			if (!DataType.TEXT.equals(mDataType) && !isExtendedEditing()) {
				mEditGroup = new Group(composite, SWT.NONE);
				mEditGroup.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
				mEditGroup.setText(Messages.getString("FormatDataDefDialogPage.GroupEditLabel"));
				createFormatDetails(mEditGroup, mDataType, mEditFormat, FormatType.EDIT_FORMAT);
				mFormToolkit.adapt(mEditGroup);
			}

			// Built last, because createFormatExampleDetails renders the first examples from the
			// formats the groups above have prepared.
			mExampleGroup = new Group(composite, SWT.NONE);
			createFormatExampleDetails(mExampleGroup);
			mFormToolkit.adapt(mExampleGroup);

			// Setting the minimum height to the content's preferred height makes the scroller show
			// a scrollbar rather than squeeze the groups.
			mScrolledComposite.setMinHeight(composite.computeSize(SWT.DEFAULT, SWT.DEFAULT, true).y);

			mFormToolkit.adapt(this);
			mFormToolkit.adapt(composite);
			getParent().layout(true, true);

			// Applies the initial inherited state. When this is false, restoreStatesOfAllControls
			// runs over an empty map and changes nothing.
			enableOrDisableControls(isSubtypeSelected() && mSubtypeInitiallySelected);

			// Unchecked extended settings are replayed by calling the stored listeners directly
			// with a null event. The listeners never read the event, and by this point all group
			// controls exist.
			if (isExtendedEditing()) {
				if (mInputFormatButton != null && !mExtendedEditingSettings.hasInputFormat) {
					mInputFormatButton.setSelection(false);
					mInputFormatButtonListener.widgetSelected(null);
				}
				if (mOutputFormatButton != null && !mExtendedEditingSettings.hasOutputFormat) {
					mOutputFormatButton.setSelection(false);
					mOutputFormatButtonListener.widgetSelected(null);
				}
			}

		} finally {
			mLoading = false;
		}
	}

	/**
	 * False when there is no subtype checkbox; otherwise the checkbox's current state.
	 */
	public boolean isSubtypeUsed() {
		return mInheritedFromSubtype != null ? mInheritedFromSubtype.getSelection() : false;
	}

	/**
	 * A true argument disables everything while taking a snapshot; false puts back the snapshot
	 * states.
	 */
	private void enableOrDisableControls(boolean disabled) {
		if (disabled) {
			disableAllControls();
		} else {
			restoreStatesOfAllControls();
		}
	}

	/**
	 * Despite its name, this only checks that a subtype name is present, not whether the checkbox
	 * is checked.
	 */
	private boolean isSubtypeSelected() {
		return !Utils.isEmpty(mSubtype);
	}

	/**
	 * The button is stored per script type: OUTPUT_FORMAT goes to the output field and any other
	 * type to the input field. updateScriptComposite uses these fields for visibility and
	 * updateScriptBrowseButtons for enablement.
	 */
	private void createScriptBrowserButton(final ScriptType scriptType, final Composite parent, final AbstractValueFormat format) {
		Button button = mFormToolkit.createButton(parent, "", SWT.NONE);
		if (scriptType.equals(ScriptType.OUTPUT_FORMAT)) {
			mOutputScriptBrowseButton = button;
		} else {
			mInputScriptBrowseButton = button;
		}
		button.setToolTipText(Messages.getString("ValidationDataDefDialogPage.EditInScriptEditor"));
		button.setImage(getBrowseButtonImage());
		button.setLayoutData(new GridData(SWT.RIGHT, SWT.BEGINNING, false, false));
		button.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (mBrowseScriptClickListener != null) {
					mBrowseScriptClickListener.browseScriptClicked(scriptType);
				}
			}
		});
	}

	/**
	 * Toggling the script checkbox swaps the format controls for the script editor. When checked,
	 * the editor's current text becomes the format's script; when unchecked, the script is set to
	 * "". The layout, the validation callback and the resize callback are then run in that order.
	 */
	private void addButtonScriptSelListener(Button btnScript, final Composite parent,
			final AbstractValueFormat format, final ScriptType scriptType, final Composite formatParent,
			final Composite scriptEditorParent, final FormatType formatType) {
		btnScript.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The listener is inactive while mLoading is set; the initial state is applied by
				// createFormatDetails through updateScriptComposite instead.
				if (!ValueFormatPropertiesComposite.this.mLoading) {
					Button btnScript = (Button) e.widget;
					boolean selection = btnScript.getSelection();

					updateScriptComposite(parent, selection, format, scriptType, formatParent, scriptEditorParent, btnScript);
					String script;
					if (selection) {
						// The editor is always present here, because updateScriptComposite on the
						// line above creates it when it is missing.
						script = ValueFormatPropertiesComposite.this.getNodeScriptEditor(scriptType).getText();
					} else {
						script = "";
					}
					// The example row for this format is shown only while the script checkbox is
					// unchecked.
					boolean visible = !selection;
					if (formatType.isOutput()) {
						mOutputFormat.setScript(script);
						updateExampleVisibility(visible, mOutputExampleLabel, mOutputExample);
					} else {
						mInputFormat.setScript(script);
						updateExampleVisibility(visible, mInputExampleLabel, mInputExample);
					}
					// Showing or hiding example rows changes heights, so the content composite
					// holding the example group is laid out again.
					mExampleGroup.getParent().layout(true, true);
					if (mValidationListener != null) {
						mValidationListener.executeValidation();
					}
					onResizeComposite();
				}
			}
		});
	}

	/**
	 * The group gets a two-column grid holding, in order: the edit group's "use default" checkbox,
	 * the script checkbox with its browse button, a two-column script editor area, and a
	 * two-column composite for the type-specific controls. The final block then sets the starting
	 * visibility and enabled state.
	 */
	private void createFormatDetails(final Composite parent, final DataType type, final AbstractValueFormat format,
			final FormatType formatType) {
		final ScriptType scriptType = formatType.getScriptType();
		Composite formatComposite;
		GridLayout layout = null;
		GridData layoutData = null;
		Button btnScript = null;
		Composite scriptEditorParent = null;

		{
			layout = new GridLayout(2, false);
			parent.setLayout(layout);
			if (formatType.isEdit()) {
				mUseDefaultEditFormatButton = mFormToolkit.createButton(parent,
						Messages.getString("FormatDataDefDialogPage.UseDefaultEditFormat"), SWT.CHECK);
				layoutData = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false);
				mUseDefaultEditFormatButton.setLayoutData(layoutData);
			}

			if (scriptType != null) {

				// If a group is rebuilt, the old editor for that script type is disposed and
				// cleared, so updateScriptComposite creates a new one inside the new
				// scriptEditorParent.
				if (getNodeScriptEditor(scriptType) != null) {
					getNodeScriptEditor(scriptType).dispose();
					setNodeScriptEditor(scriptType, null);
				}

				btnScript = mFormToolkit.createButton(parent, Messages.getString("FormatDataDefDialogPage.UseScript"), SWT.CHECK);
				layoutData = new GridData(SWT.BEGINNING, GridData.CENTER, false, false);
				btnScript.setLayoutData(layoutData);

				if (mBrowseScriptClickListener != null) {
					createScriptBrowserButton(scriptType, parent, format);
				}

				// Holds the script editor; updateScriptComposite hides and excludes it whenever
				// the script checkbox is unchecked.
				scriptEditorParent = mFormToolkit.createComposite(parent);
				layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
				layoutData.minimumHeight = 200;
				layoutData.horizontalSpan = 2;
				scriptEditorParent.setLayoutData(layoutData);
				scriptEditorParent.setLayout(new GridLayout(2, false));
			}
			formatComposite = mFormToolkit.createComposite(parent);
			layoutData = new GridData(SWT.FILL, SWT.FILL, true, false);
			layoutData.horizontalSpan = 2;
			formatComposite.setLayoutData(layoutData);

		}
		if (scriptType != null) {
			addButtonScriptSelListener(btnScript, parent, format, scriptType, formatComposite, scriptEditorParent, formatType);
		}

		// Checking "use default" disables the edit controls and stashes mEditFormat; unchecking
		// restores them. The example and the scroller size are then refreshed.
		if (formatType.isEdit() && mUseDefaultEditFormatButton != null) {
			mUseDefaultEditFormatButton.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					if (!ValueFormatPropertiesComposite.this.mLoading) {
						Button buttonE = (Button) e.widget;
						updateEditFormatAvailability(format, !buttonE.getSelection(), formatComposite);
						enableOrDisableEditFormat(buttonE.getSelection());
						updateFormatingExample();
						onResizeComposite();
					}
				}
			});
		}

		{
			int columns;
			// Number and date/time groups use four columns (two label/field pairs per row); other
			// types use two. Only number columns are forced to equal width.
			if (!DataType.NUMBER.equals(type) && !DataType.DATETIME.equals(type)) {
				columns = 2;
			} else {
				columns = 4;
			}
			layout = new GridLayout(columns, DataType.NUMBER.equals(type));

			int spacing;
			// Text input and edit groups outside extended mode get no controls (see the TEXT case
			// below), so zero spacing keeps their empty composite from taking space.
			if (type == DataType.TEXT && !formatType.isOutput() && !isExtendedEditing()) {
				spacing = 0;
			} else {
				spacing = 10;
			}
			layout.verticalSpacing = spacing;
			layout.marginHeight = spacing;
			layout.horizontalSpacing = spacing;
			layout.marginWidth = spacing;

			formatComposite.setLayout(layout);
			switch (type) {
			case TEXT:
				if (!formatType.isOutput() && !isExtendedEditing()) {
					break;
				}
				createTextFormatControls(formatComposite, format, formatType);
				break;
			case NUMBER:
				// Output formats, and input formats in extended mode, get the full number
				// controls. Other number formats (normal input and edit) get only the separator
				// fields.
				if (formatType.isOutput() || isExtendedEditing() && formatType.isInput()) {
					createNumberFormatControls(formatComposite, format, formatType);
				} else {
					createNumberFormatInputControls(formatComposite, format, formatType);
				}
				break;
			case DATETIME:
				createDateFormatControls(formatComposite, format, formatType);
				break;
			case BOOLEAN:
				createBooleanFormatControls(formatComposite, format, formatType);
				break;
			default:
				break;
			}
		}

		// Groups that have a script checkbox dereference format here, so their input or output
		// format must not be null. The checkbox and the editor/format swap start from
		// format.isComputed().
		if (scriptType != null && btnScript != null) {
			btnScript.setSelection(format.isComputed());
			updateScriptComposite(parent, format.isComputed(), format, scriptType, formatComposite, scriptEditorParent,
					btnScript);
		} else {
			((GridData) formatComposite.getLayoutData()).exclude = false;
			formatComposite.setVisible(true);

			layoutData = (GridData) parent.getLayoutData();
			layoutData.grabExcessVerticalSpace = false;
			layoutData.verticalAlignment = SWT.BEGINNING;
			parent.getParent().layout(true, true);

			mScrolledComposite.setMinHeight(mScrolledComposite.getContent().computeSize(SWT.DEFAULT, SWT.DEFAULT, true).y);
			if (formatType.isEdit()) {
				// With a null edit format, "use default" starts checked and the edit controls
				// start disabled; with a non-null format, the reverse.
				mUseDefaultEditFormatButton.setSelection(format == null);
				updateEditFormatAvailability(format, format != null, formatComposite);
			}
		}
	}

	/**
	 * A missing or non-text format only supplies the values shown at start. The listeners fetch
	 * the stored format through getFormat, so edits always go into the stored object.
	 */
	private void createTextFormatControls(Composite parent, AbstractValueFormat format, FormatType formatType) {
		final TextValueFormat textFormat;
		if (format instanceof TextValueFormat) {
			textFormat = (TextValueFormat) format;
		} else {
			textFormat = TextValueFormat.createDefault();
		}

		{
			Label label = mFormToolkit.createLabel(parent, Messages.getString("FormatDataDefDialogPage.PrefixLabel"));
			GridData layoutData = new GridData(SWT.BEGINNING, GridData.CENTER, false, false);
			label.setLayoutData(layoutData);
			final Text prefixValue = mFormToolkit.createText(parent, "", SWT.SINGLE);
			layoutData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
			prefixValue.setLayoutData(layoutData);
			prefixValue.setText(textFormat != null && textFormat.getTextPrefix() != null ? textFormat.getTextPrefix() : "");
			prefixValue.addModifyListener(new ModifyListener() {
				@Override
				public void modifyText(ModifyEvent e) {
					if (!ValueFormatPropertiesComposite.this.mLoading) {

						// The cast assumes the stored format for this group is a TextValueFormat.
						TextValueFormat textFormat = (TextValueFormat) getFormat(formatType);
						textFormat.setTextPrefix(prefixValue.getText());
						updateFormatingExample();
					}
				}
			});
		}

		{
			Label label = mFormToolkit.createLabel(parent, Messages.getString("FormatDataDefDialogPage.SuffixLabel"));
			GridData layoutData = new GridData(SWT.BEGINNING, GridData.CENTER, false, false);
			label.setLayoutData(layoutData);
			final Text suffixValue = mFormToolkit.createText(parent, "", SWT.SINGLE);
			layoutData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
			suffixValue.setLayoutData(layoutData);
			suffixValue.setText(textFormat != null && textFormat.getTextSuffix() != null ? textFormat.getTextSuffix() : "");
			suffixValue.addModifyListener(new ModifyListener() {
				@Override
				public void modifyText(ModifyEvent e) {
					if (!ValueFormatPropertiesComposite.this.mLoading) {
						TextValueFormat textFormat = (TextValueFormat) getFormat(formatType);
						textFormat.setTextSuffix(suffixValue.getText());
						updateFormatingExample();
					}
				}
			});
		}
	}

	/**
	 * The fallback default depends on direction: the output default for output groups, the input
	 * default otherwise. When format is not a BooleanValueFormat, that default is shown and also
	 * stored in mOldEditFormat, so unchecking "use default edit format" later adopts it as the
	 * edit format.
	 */
	private void createBooleanFormatControls(Composite parent, AbstractValueFormat format, FormatType formatType) {
		final BooleanValueFormat defaultFormat;
		if (formatType.isOutput()) {
			defaultFormat = BooleanValueFormat.createOutputDefault();
		} else {
			defaultFormat = BooleanValueFormat.createInputDefault();
		}

		final BooleanValueFormat booleanFormat;
		if (format instanceof BooleanValueFormat) {
			booleanFormat = (BooleanValueFormat) format;
		} else {
			booleanFormat = defaultFormat;
			mOldEditFormat = booleanFormat;
		}

		{
			Label label = mFormToolkit.createLabel(parent, Messages.getString("FormatDataDefDialogPage.TrueValue"));
			GridData layoutData = new GridData(SWT.BEGINNING, GridData.CENTER, false, false);
			label.setLayoutData(layoutData);
			final Text trueValue = mFormToolkit.createText(parent, "", SWT.SINGLE);
			layoutData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
			trueValue.setLayoutData(layoutData);
			// Shows the format's own text, or an empty string when that text is null. The
			// default's value is used only when no format object exists.
			String text = booleanFormat != null
					? booleanFormat.getTrueValue() != null ? booleanFormat.getTrueValue() : "" : defaultFormat.getTrueValue();
			trueValue.setText(text);

			// This listener has no mLoading check of its own; modifyBooleanFormatValue performs
			// it.
			trueValue.addModifyListener(new ModifyListener() {
				@Override
				public void modifyText(ModifyEvent e) {
					modifyBooleanFormatValue(formatType, trueValue, true);
				}
			});
		}

		{
			Label label = mFormToolkit.createLabel(parent, Messages.getString("FormatDataDefDialogPage.FalseValue"));
			GridData layoutData = new GridData(SWT.BEGINNING, GridData.CENTER, false, false);
			label.setLayoutData(layoutData);
			final Text falseValue = mFormToolkit.createText(parent, "", SWT.SINGLE);
			layoutData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
			falseValue.setLayoutData(layoutData);
			String text = booleanFormat != null
					? booleanFormat.getFalseValue() != null ? booleanFormat.getFalseValue() : "" : defaultFormat.getFalseValue();
			falseValue.setText(text);

			falseValue.addModifyListener(new ModifyListener() {
				@Override
				public void modifyText(ModifyEvent e) {
					if (!ValueFormatPropertiesComposite.this.mLoading) {
						modifyBooleanFormatValue(formatType, falseValue, false);
					}
				}
			});
		}
	}

	/**
	 * Writes the true or false text into the group's stored BooleanValueFormat, then refreshes the
	 * examples; it does nothing while mLoading is set.
	 */
	private void modifyBooleanFormatValue(FormatType formatType, Text text, boolean isTrueValue) {
		if (!mLoading) {
			BooleanValueFormat formatToChange = (BooleanValueFormat) getFormat(formatType);
			if (isTrueValue) {
				formatToChange.setTrueValue(text.getText());
			} else {
				formatToChange.setFalseValue(text.getText());
			}
			updateFormatingExample();
		}
	}

	/**
	 * Offers two alternative modes. With locale settings on, date style and date type combos are
	 * shown; with them off, a free pattern field with an error icon is shown. Visibility and
	 * GridData.exclude are always switched together, so hidden controls take no grid space. Only
	 * output groups get the locale checkbox, and a null format counts as locale settings off.
	 */
	private void createDateFormatControls(final Composite parent, AbstractValueFormat format, final FormatType formatType) {
		Button useDefaultDateSettings = null;
		boolean useDefault = format != null ? ((DateValueFormat) format).isUseLocaleSettings() : false;

		if (formatType.isOutput()) {
			useDefaultDateSettings = mFormToolkit.createButton(parent,
					Messages.getString("FormatDataDefDialogPage.UseCurrentLocaleLabel"), SWT.CHECK);
			GridData layoutData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
			layoutData.horizontalSpan = 4;
			useDefaultDateSettings.setLayoutData(layoutData);
			useDefaultDateSettings.setSelection(useDefault);
		}

		final Label styleLabel = mFormToolkit.createLabel(parent, Messages.getString("FormatDataDefDialogPage.Date.DateStyleLabel"));
		GridData layoutData = new GridData(SWT.BEGINNING, GridData.CENTER, false, false);
		layoutData.exclude = !useDefault;
		styleLabel.setLayoutData(layoutData);
		// modifyDateFormatValue stores the selected index directly as the date style. For example,
		// choosing the third entry stores setDateStyle(2).
		final Combo dateStyleCombo = new Combo(parent, SWT.BORDER | SWT.READ_ONLY);
		layoutData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
		dateStyleCombo.setLayoutData(layoutData);
		layoutData.exclude = !useDefault;
		dateStyleCombo.add(Messages.getString("FormatDataDefDialogPage.Date.DateStyleComboStringFull"));
		dateStyleCombo.add(Messages.getString("FormatDataDefDialogPage.Date.DateStyleComboStringLong"));
		dateStyleCombo.add(Messages.getString("FormatDataDefDialogPage.Date.DateStyleComboStringMedium"));
		dateStyleCombo.add(Messages.getString("FormatDataDefDialogPage.Date.DateStyleComboStringShort"));
		dateStyleCombo.setVisibleItemCount(4);

		if (useDefault) {
			AbstractValueFormat defaultFormat = format;
			if (format == null) {
				// With no format of its own, the group shows the input format's style.
				defaultFormat = mInputFormat;
			}
			if (defaultFormat != null) {
				dateStyleCombo.select(((DateValueFormat) defaultFormat).getDateStyle());
			}
		}
		dateStyleCombo.setVisible(useDefault);
		dateStyleCombo.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				modifyDateFormatValue(formatType, dateStyleCombo);
			}
		});

		final Label typeLabel = mFormToolkit.createLabel(parent, Messages.getString("FormatDataDefDialogPage.Date.DateTypeLabel"));
		layoutData = new GridData(SWT.BEGINNING, GridData.CENTER, false, false);
		layoutData.exclude = !useDefault;
		typeLabel.setLayoutData(layoutData);
		final Combo dateTypeCombo = new Combo(parent, SWT.BORDER | SWT.READ_ONLY);

		// Distinguishes the date type combo from the date style combo in modifyDateFormatValue.
		dateTypeCombo.setData(DateValueFormat.DateValueType.class.getName());

		layoutData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
		dateTypeCombo.setLayoutData(layoutData);
		layoutData.exclude = !useDefault;
		// modifyDateFormatValue maps index i to DateValueType.values()[i], so these items must
		// stay in the enum's ordinal order.
		dateTypeCombo.add(Messages.getString("FormatDataDefDialogPage.Date.DateTypeComboStringDate"));
		dateTypeCombo.add(Messages.getString("FormatDataDefDialogPage.Date.DateTypeComboStringTime"));
		dateTypeCombo.add(Messages.getString("FormatDataDefDialogPage.Date.DateTypeComboStringDateAndTime"));
		dateTypeCombo.setVisibleItemCount(3);

		if (useDefault) {
			AbstractValueFormat defaultFormat = format;
			if (format == null) {
				defaultFormat = mInputFormat;
			}
			if (defaultFormat != null) {
				// A null type gives -1, which leaves the combo with no selection.
				dateTypeCombo.select(((DateValueFormat) defaultFormat).getType() == null ? -1
						: ((DateValueFormat) defaultFormat).getType().ordinal());
			}
		}
		dateTypeCombo.setVisible(useDefault);
		dateTypeCombo.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				modifyDateFormatValue(formatType, dateTypeCombo);
			}
		});

		final Label formatLabel = mFormToolkit.createLabel(parent, Messages.getString("FormatDataDefDialogPage.Date.DateFormat"));
		layoutData = new GridData(SWT.BEGINNING, GridData.CENTER, false, false);
		layoutData.exclude = useDefault;
		formatLabel.setLayoutData(layoutData);
		final Text dateFormatValue = mFormToolkit.createText(parent, "", SWT.SINGLE);
		layoutData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
		dateFormatValue.setLayoutData(layoutData);
		layoutData.horizontalSpan = 3;
		layoutData.exclude = useDefault;
		final ControlDecoration decoration = createDateFormatControlDecoration(dateFormatValue);
		if (!useDefault) {
			// With no date format, the edit group clones the input format without its script, or
			// builds a default when there is no input format, and stores it in mOldEditFormat for
			// a later "use default" uncheck. Input and output groups only display mInputFormat.
			DateValueFormat dFormat = (DateValueFormat) format;
			if (dFormat == null) {
				if (formatType.isEdit()) {
					if (mInputFormat != null) {
						dFormat = (DateValueFormat) mInputFormat.clone();
						dFormat.setScript(null);
					} else {
						dFormat = (DateValueFormat) DataNodeFormatFactory.getInstance().createDefaultDataNodeFormat(mDataType,
								false, mLanguage);
					}
					mOldEditFormat = dFormat;
				} else {
					dFormat = (DateValueFormat) mInputFormat;
				}
			}
			if (dFormat != null) {
				dateFormatValue.setText(dFormat.getDateFormat() == null ? "" : String.valueOf(dFormat.getDateFormat()));
			}
			// Validating at once shows the error icon if a stored pattern is already invalid.
			validateDateFormat(dateFormatValue, decoration);
		}
		dateFormatValue.setVisible(!useDefault);
		// Every edit is validated and written. modifyDateFormatValue skips the write while
		// mLoading is set, but the icon and the validation callback still update.
		dateFormatValue.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				validateDateFormat(dateFormatValue, decoration);
				modifyDateFormatValue(formatType, dateFormatValue);
				if (mValidationListener != null) {
					mValidationListener.executeValidation();
				}
			}
		});
		// The decoration is not a child widget of the field, so it is disposed together with the
		// field.
		dateFormatValue.addDisposeListener(new DisposeListener() {

			@Override
			public void widgetDisposed(DisposeEvent e) {
				decoration.dispose();
			}
		});

		if (useDefaultDateSettings != null) {
			// The flag is written first, while mLoading still has its old value. After that,
			// mLoading is forced on so that reselecting the combos and resetting the pattern text
			// from the current format write nothing back. The pattern field is emptied while
			// locale settings are on. The caller's mLoading value is restored afterwards.
			useDefaultDateSettings.addSelectionListener(new SelectionAdapter() {

				@Override
				public void widgetSelected(SelectionEvent e) {
					boolean isLoading = mLoading;
					boolean value = ((Button) e.widget).getSelection();
					modifyDateFormatValue(formatType, (Button) e.widget);

					try {
						mLoading = true;
						DateValueFormat current = (DateValueFormat) getFormat(formatType);

						dateStyleCombo.setVisible(value);
						dateStyleCombo.select(current.getDateStyle());
						((GridData) dateStyleCombo.getLayoutData()).exclude = !value;
						styleLabel.setVisible(value);
						((GridData) styleLabel.getLayoutData()).exclude = !value;
						dateTypeCombo.setVisible(value);
						dateTypeCombo.select(current.getType() != null ? current.getType().ordinal() : -1);
						((GridData) dateTypeCombo.getLayoutData()).exclude = !value;
						typeLabel.setVisible(value);
						((GridData) typeLabel.getLayoutData()).exclude = !value;
						dateFormatValue.setVisible(!value);
						((GridData) dateFormatValue.getLayoutData()).exclude = value;
						dateFormatValue
								.setText(!value && current.getDateFormat() != null ? String.valueOf(current.getDateFormat()) : "");
						formatLabel.setVisible(!value);
						((GridData) formatLabel.getLayoutData()).exclude = value;

						layoutFormatComposite();
					} finally {
						mLoading = isLoading;
					}
					parent.layout();
				}
			});
		}
		parent.layout();
	}

	/**
	 * Example: checking "use default" with edit format F sets mOldEditFormat = F and mEditFormat =
	 * null. Unchecking then restores F and clears the stash. If nothing was stashed, mEditFormat
	 * stays unchanged. The listener always receives the resulting mEditFormat, which may be null.
	 */
	private void enableOrDisableEditFormat(boolean useDefault) {
		if (useDefault) {
			mOldEditFormat = mEditFormat;
			mEditFormat = null;
		} else {
			if (mOldEditFormat != null) {
				mEditFormat = mOldEditFormat;
				mOldEditFormat = null;
			}
		}
		if (mEditFormatChangeListener != null) {
			mEditFormatChangeListener.editFormatChanged(mEditFormat);
		}
		if (mValidationListener != null) {
			mValidationListener.executeValidation();
		}
	}

	/**
	 * Dispatches by control kind. A Text sets the pattern. A Combo tagged with the DateValueType
	 * class name sets the type, and any other Combo sets the style. Anything else is assumed to be
	 * the locale Button. A combo with no selection (-1) changes nothing.
	 */
	private void modifyDateFormatValue(FormatType formatType, Control control) {
		if (!mLoading) {
			DateValueFormat format = (DateValueFormat) getFormat(formatType);
			if (control instanceof Text) {
				format.setDateFormat(((Text) control).getText());
			} else if (control instanceof Combo) {
				final int selectionIndex = ((Combo) control).getSelectionIndex();
				if (selectionIndex != -1) {
					if (DateValueFormat.DateValueType.class.getName().equals(control.getData())) {
						format.setType(DateValueFormat.DateValueType.values()[selectionIndex]);
					} else {
						format.setDateStyle(selectionIndex);
					}
				}
			} else {
				format.setUseLocaleSettings(((Button) control).getSelection());
			}
			updateFormatingExample();
		}
	}

	/**
	 * A null stored format gives a new default: the output default for mLanguage, or the input
	 * default for Language.US for input and edit groups.
	 */
	private NumberValueFormat getNumberFormatOrDefault(FormatType type) {
		NumberValueFormat format = (NumberValueFormat) getFormat(type);
		if (format == null) {
			NumberValueFormat defaultFormat = type.isOutput() ? NumberValueFormat.createOutputDefault(mLanguage)
					: NumberValueFormat.createInputDefault(Language.US);
			format = defaultFormat;
		}
		return format;
	}

	private AbstractValueFormat getFormat(FormatType type) {
		if (type.isOutput()) {
			return mOutputFormat;
		} else if (type.isInput()) {
			return mInputFormat;
		} else if (type.isEdit()) {
			return mEditFormat;
		}
		return null;
	}

	/**
	 * The pattern is checked against mLanguage; an empty or invalid pattern shows the error icon.
	 */
	private void validateDateFormat(Text dateFormatValue, ControlDecoration decoration) {
		if (DateValueFormat.isValidPattern(this.mLanguage, dateFormatValue.getText())) {
			decoration.hide();
		} else {
			decoration.show();
		}
	}

	/**
	 * Builds only the decimal and thousand separator fields, always with locale settings off so
	 * both are filled and enabled. The format shown, or its default, is stored in mOldEditFormat.
	 */
	private void createNumberFormatInputControls(Composite parent, AbstractValueFormat format, FormatType formatType) {
		{

			NumberValueFormat oldFormat = getNumberFormatOrDefault(formatType);
			mOldEditFormat = oldFormat;
			Label label = mFormToolkit.createLabel(parent, Messages.getString("FormatDataDefDialogPage.Number.DecimalSeparatorLabel"));
			GridData layoutData = new GridData(SWT.BEGINNING, GridData.CENTER, false, false);
			label.setLayoutData(layoutData);

			createDecimalSeparatorControls(parent, oldFormat, false, formatType);

			label = mFormToolkit.createLabel(parent, Messages.getString("FormatDataDefDialogPage.Number.ThousandSeparatorLabel"));
			layoutData = new GridData(SWT.BEGINNING, GridData.CENTER, false, false);
			label.setLayoutData(layoutData);
			createThousandSeparatorControls(parent, oldFormat, false, formatType);
		}
	}

	/**
	 * Every editable control is tagged through setData, so one handler, modifyNumberFormatValue,
	 * serves all of them. defaultFormat, made from mLanguage, supplies the separator text shown
	 * while locale settings are on.
	 */
	private void createNumberFormatControls(Composite parent, AbstractValueFormat format, FormatType formatType) {
		NumberValueFormat defaultFormat = NumberValueFormat.createOutputDefault(mLanguage);
		NumberValueFormat oldFormat = getNumberFormatOrDefault(formatType);
		boolean useDefault = oldFormat.isUseLocaleSettings();

		Label label = mFormToolkit.createLabel(parent, Messages.getString("FormatDataDefDialogPage.Number.FormatTypeLabel"));
		GridData layoutData = new GridData(SWT.BEGINNING, GridData.CENTER, false, false);
		label.setLayoutData(layoutData);

		Composite composite = mFormToolkit.createComposite(parent);
		GridLayout layout = new GridLayout(2, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.verticalSpacing = 10;
		layout.horizontalSpacing = 10;
		composite.setLayout(layout);
		layoutData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
		layoutData.horizontalSpan = 3;
		composite.setLayoutData(layoutData);

		final Combo formatTypeCombo = new Combo(composite, SWT.READ_ONLY);
		formatTypeCombo.add(Messages.getString("FormatDataDefDialogPage.Number.FormatTypeComboStringNumber"));
		formatTypeCombo.add(Messages.getString("FormatDataDefDialogPage.Number.FormatTypeComboStringCurrency"));
		layoutData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
		formatTypeCombo.setLayoutData(layoutData);

		// The listener below maps index i to NumberValueFormatType.values()[i], so the two items
		// must follow the enum's ordinal order.
		final NumberValueFormat.NumberValueFormatType valueFormatType = oldFormat.getType();
		formatTypeCombo.select(valueFormatType.ordinal());

		Button useDefaultNumericSettings = mFormToolkit.createButton(composite,
				Messages.getString("FormatDataDefDialogPage.UseCurrentLocaleLabel"), SWT.CHECK);
		useDefaultNumericSettings.setData(NUMBER_OUTPUT_FORMAT_CONTROL_KEY, NUMBER_OUTPUT_FORMAT_CONTROL.useDefaultNumericSettings);
		layoutData = new GridData(GridData.END, GridData.CENTER, false, false);
		useDefaultNumericSettings.setLayoutData(layoutData);
		useDefaultNumericSettings.setSelection(useDefault);

		label = mFormToolkit.createLabel(parent, Messages.getString("FormatDataDefDialogPage.Number.DecimalSeparatorLabel"));
		layoutData = new GridData(SWT.BEGINNING, GridData.CENTER, false, false);
		label.setLayoutData(layoutData);
		final Text decimalSeparatorValue = createDecimalSeparatorControls(parent, oldFormat, useDefault, formatType);
		decimalSeparatorValue.setData(NUMBER_OUTPUT_FORMAT_CONTROL_KEY, NUMBER_OUTPUT_FORMAT_CONTROL.decimalSeparator);

		label = mFormToolkit.createLabel(parent, Messages.getString("FormatDataDefDialogPage.Number.ThousandSeparatorLabel"));
		layoutData = new GridData(SWT.BEGINNING, GridData.CENTER, false, false);
		label.setLayoutData(layoutData);
		final Text thousandSeparatorValue = createThousandSeparatorControls(parent, oldFormat, useDefault, formatType);
		thousandSeparatorValue.setData(NUMBER_OUTPUT_FORMAT_CONTROL_KEY, NUMBER_OUTPUT_FORMAT_CONTROL.thousandSeparator);

		label = mFormToolkit.createLabel(parent, Messages.getString("FormatDataDefDialogPage.Number.FormatDecimalNumbersLabel"));
		layoutData = new GridData(SWT.BEGINNING, GridData.CENTER, false, false);
		label.setLayoutData(layoutData);
		final Combo fractionalDigits = new Combo(parent, SWT.READ_ONLY);
		fractionalDigits.setData(NUMBER_OUTPUT_FORMAT_CONTROL_KEY, NUMBER_OUTPUT_FORMAT_CONTROL.fractionalDigits);

		// The empty first entry stands for "no fixed number of fractional digits".
		fractionalDigits.add("");
		for (int i = 0; i < 10; ++i) {
			fractionalDigits.add(String.valueOf(i));
		}
		layoutData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
		fractionalDigits.setLayoutData(layoutData);
		// The combo index is the digit count plus one. For example, 2 fractional digits selects
		// index 3 ("2"), and -1 selects index 0, the empty entry; modifyNumberFormatValue reverses
		// this.
		fractionalDigits.select(oldFormat.getFractionalDigits() + 1);
		fractionalDigits.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				modifyNumberFormatValue(formatType, fractionalDigits);
			}
		});

		label = mFormToolkit.createLabel(parent, Messages.getString("FormatDataDefDialogPage.Number.FormatLeadingZerosLabel"));
		layoutData = new GridData(SWT.BEGINNING, GridData.CENTER, false, false);
		label.setLayoutData(layoutData);
		final Spinner leadingZeros = new Spinner(parent, SWT.BORDER);
		leadingZeros.setData(NUMBER_OUTPUT_FORMAT_CONTROL_KEY, NUMBER_OUTPUT_FORMAT_CONTROL.leadingZeros);
		layoutData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
		leadingZeros.setLayoutData(layoutData);
		// A Spinner clamps setSelection to its range, so a stored value below 1 is shown as 1.
		leadingZeros.setMinimum(1);
		leadingZeros.setSelection(oldFormat.getLeadingZeros());
		leadingZeros.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				modifyNumberFormatValue(formatType, leadingZeros);
			}
		});

		// The currency symbol and currency format rows are created in every case but shown, and
		// given grid space, only for the CURRENCY type.
		boolean isCurrency = NumberValueFormatType.CURRENCY.equals(valueFormatType);
		final Label currencySymbolLabel = mFormToolkit.createLabel(parent,
				Messages.getString("FormatDataDefDialogPage.Number.FormatCurrencySymbolLabel"));
		layoutData = new GridData(SWT.BEGINNING, GridData.CENTER, false, false);
		layoutData.exclude = !isCurrency;
		currencySymbolLabel.setLayoutData(layoutData);
		currencySymbolLabel.setVisible(isCurrency);
		final Combo currencySymbol = new Combo(parent, SWT.BORDER);
		currencySymbol.setData(NUMBER_OUTPUT_FORMAT_CONTROL_KEY, NUMBER_OUTPUT_FORMAT_CONTROL.currencySymbol);
		setCurrencySymbolProposals(currencySymbol);

		layoutData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
		layoutData.exclude = !isCurrency;
		currencySymbol.setLayoutData(layoutData);
		// With locale settings on, the symbol is left empty and disabled.
		if (!useDefault) {
			currencySymbol.setText(oldFormat.getCurrencySymbol());
		}
		currencySymbol.setEnabled(!useDefault);
		currencySymbol.setVisible(isCurrency);

		final Label currencyFormatLabel = mFormToolkit.createLabel(parent,
				Messages.getString("FormatDataDefDialogPage.Number.FormatCurrencyFormatLabel"));
		layoutData = new GridData(SWT.BEGINNING, GridData.CENTER, false, false);
		layoutData.exclude = !isCurrency;
		currencyFormatLabel.setLayoutData(layoutData);
		currencyFormatLabel.setVisible(isCurrency);
		final Combo currencyFormat = new Combo(parent, SWT.READ_ONLY);
		currencyFormat.setData(NUMBER_OUTPUT_FORMAT_CONTROL_KEY, NUMBER_OUTPUT_FORMAT_CONTROL.currencyFormat);
		layoutData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
		layoutData.exclude = !isCurrency;
		currencyFormat.setLayoutData(layoutData);
		reloadCurrencyFormatCombo(currencyFormat, formatType);
		currencyFormat.setVisible(isCurrency);

		label = mFormToolkit.createLabel(parent, Messages.getString("FormatDataDefDialogPage.Number.FormatValuePrefixLabel"));
		layoutData = new GridData(SWT.BEGINNING, GridData.CENTER, false, false);
		label.setLayoutData(layoutData);
		final Text prefixValue = mFormToolkit.createText(parent, "", SWT.SINGLE);
		layoutData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
		prefixValue.setLayoutData(layoutData);
		prefixValue.setText(oldFormat.getTextPrefix() != null ? oldFormat.getTextPrefix() : "");
		prefixValue.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				modifyNumberFormatPrefixSuffix(prefixValue, true, formatType);
			}
		});

		label = mFormToolkit.createLabel(parent, Messages.getString("FormatDataDefDialogPage.Number.FormatValueSuffixLabel"));
		layoutData = new GridData(SWT.BEGINNING, GridData.CENTER, false, false);
		label.setLayoutData(layoutData);
		final Text suffixValue = mFormToolkit.createText(parent, "", SWT.SINGLE);
		layoutData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
		suffixValue.setLayoutData(layoutData);
		suffixValue.setText(oldFormat.getTextSuffix() != null ? oldFormat.getTextSuffix() : "");
		suffixValue.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				modifyNumberFormatPrefixSuffix(suffixValue, false, formatType);
			}
		});

		// The flag is written first, then the separators and currency fields are refilled with
		// mLoading forced on. A separator shows the format's own character only when locale
		// settings are off and that character is not 0; otherwise it shows defaultFormat's. The
		// fractional digits and leading zeros controls are set after mLoading has been restored.
		useDefaultNumericSettings.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				Button button = (Button) e.widget;
				boolean selection = button.getSelection();
				modifyNumberFormatValue(formatType, button);

				NumberValueFormat numberFormat = (NumberValueFormat) getFormat(formatType);

				boolean isLoading = ValueFormatPropertiesComposite.this.mLoading;
				try {
					ValueFormatPropertiesComposite.this.mLoading = true;
					decimalSeparatorValue.setEnabled(!selection);
					decimalSeparatorValue.setText(!selection && numberFormat.getDecimalSeparator() != 0
							? String.valueOf(numberFormat.getDecimalSeparator())
							: String.valueOf(defaultFormat.getDecimalSeparator()));
					thousandSeparatorValue.setEnabled(!selection);
					thousandSeparatorValue.setText(!selection && numberFormat.getThousandSeparator() != 0
							? String.valueOf(numberFormat.getThousandSeparator())
							: String.valueOf(defaultFormat.getThousandSeparator()));
					currencySymbol.setEnabled(!selection);
					currencySymbol.setText(selection ? "" : numberFormat.getCurrencySymbol());
					currencyFormat.setEnabled(!selection);
					currencyFormat.select(selection ? -1 : numberFormat.getCurrencyFormatType().ordinal());
				} finally {
					ValueFormatPropertiesComposite.this.mLoading = isLoading;
				}
				fractionalDigits.select(selection ? 0 : numberFormat.getFractionalDigits() + 1);
				leadingZeros.setSelection(selection ? 0 : numberFormat.getLeadingZeros());
			}
		});

		// Example: choosing "Currency" (index 1) sets the CURRENCY type, then shows the currency
		// rows and fills them from the stored format with mLoading forced on. Choosing "Number"
		// hides them. With no selection (-1), the type is not written and the rows are hidden.
		formatTypeCombo.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				boolean isLoading = mLoading;
				int selectionIndex = formatTypeCombo.getSelectionIndex();
				NumberValueFormatType type = NumberValueFormatType.NUMBER;
				if (selectionIndex != -1) {
					type = NumberValueFormatType.values()[selectionIndex];
					modifyNumberFormatType(type, formatType);
				}

				boolean visible = NumberValueFormatType.CURRENCY.equals(type);
				try {
					mLoading = true;
					NumberValueFormat current = (NumberValueFormat) getFormat(formatType);

					currencySymbol.setVisible(visible);
					currencySymbol.setText(current.getCurrencySymbol());
					((GridData) currencySymbol.getLayoutData()).exclude = !visible;
					currencySymbolLabel.setVisible(visible);
					((GridData) currencySymbolLabel.getLayoutData()).exclude = !visible;
					currencyFormat.setVisible(visible);
					currencyFormat.select(current.getCurrencyFormatType().ordinal());
					((GridData) currencyFormat.getLayoutData()).exclude = !visible;
					currencyFormatLabel.setVisible(visible);
					((GridData) currencyFormatLabel.getLayoutData()).exclude = !visible;

					layoutFormatComposite();
				} finally {
					mLoading = isLoading;
				}
			}
		});

		// The preview strings in the currency format combo contain the symbol, so they are
		// rebuilt, and then validation runs because validateInputs needs a symbol for currency
		// output.
		currencySymbol.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e) {
				modifyCurrencyFormat(currencySymbol, true, formatType);
				reloadCurrencyFormatCombo(currencyFormat, formatType);
				if (mValidationListener != null) {
					mValidationListener.executeValidation();
				}
			}
		});
		currencyFormat.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				modifyCurrencyFormat(currencyFormat, false, formatType);
			}
		});
		// This is the second modify listener on this field. The one added in
		// createDecimalSeparatorControls runs first, so the format already holds the new separator
		// when the previews are rebuilt.
		decimalSeparatorValue.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e) {
				reloadCurrencyFormatCombo(currencyFormat, formatType);
			}
		});
	}

	/**
	 * The proposals are the euro symbol and code (taken through Locale.GERMANY) and the US dollar
	 * symbol and code. When mLanguage has a country whose default-locale symbol is not yet listed,
	 * that currency's code and then its symbol are inserted at the front. Currency.getInstance
	 * throws IllegalArgumentException for a country it does not support.
	 */
	protected void setCurrencySymbolProposals(Combo currencySymbol) {
		List<String> symbols = new ArrayList<String>();

		Currency currency = Currency.getInstance(Locale.GERMANY);
		symbols.add(currency.getSymbol(Locale.GERMANY));
		symbols.add(currency.getCurrencyCode());

		currency = Currency.getInstance(Locale.US);
		symbols.add(currency.getSymbol(Locale.US));
		symbols.add(currency.getCurrencyCode());

		if (mLanguage.getCountry() != null && !mLanguage.getCountry().isEmpty()) {
			currency = Currency.getInstance(new Locale(mLanguage.getLanguage(), mLanguage.getCountry()));
			if (!symbols.contains(currency.getSymbol())) {
				// Both values are inserted at index 0, code first, so the symbol ends up ahead of
				// the code.
				symbols.add(0, currency.getCurrencyCode());
				String symbol = currency.getSymbol();
				if (!symbols.contains(symbol)) {
					symbols.add(0, symbol);
				}
			}
		}

		currencySymbol.setItems(symbols.toArray(new String[symbols.size()]));
	}

	/**
	 * With locale settings on, the combo is emptied and disabled. Otherwise it lists one preview
	 * per CurrencyFormatType, made from the format's own symbol and the amount "1" + separator +
	 * "50". For example, with symbol "€" and ',' each type formats "€" with "1,50". An empty
	 * symbol is shown as "XXX". Refilling runs with mLoading on so that it causes no writes.
	 */
	private void reloadCurrencyFormatCombo(Combo currencyFormat, FormatType formatType) {
		NumberValueFormat format = getNumberFormatOrDefault(formatType);
		boolean useLocaleSettings = format.isUseLocaleSettings();

		boolean loading = this.mLoading;
		try {
			this.mLoading = true;
			currencyFormat.removeAll();

			if (!useLocaleSettings) {
				DecimalFormatSymbols symbols = new DecimalFormatSymbols(
						new Locale(mLanguage.getLanguage(), mLanguage.getCountry()));
				String currencySymbol = useLocaleSettings ? symbols.getCurrencySymbol() : format.getCurrencySymbol();
				if (currencySymbol.equals("")) {
					currencySymbol = "XXX";
				}

				char decimalSeparator = useLocaleSettings ? symbols.getDecimalSeparator() : format.getDecimalSeparator();
				for (CurrencyFormatType type : CurrencyFormatType.values()) {
					currencyFormat.add(type.format(currencySymbol, "1" + decimalSeparator + "50"));
				}

				// Reselects the stored currency format type, which keeps the combo index equal to
				// the CurrencyFormatType ordinal.
				currencyFormat.select(format.getCurrencyFormatType().ordinal());
			}
		} finally {
			this.mLoading = loading;
		}
		currencyFormat.setEnabled(!useLocaleSettings);
	}

	/**
	 * Sets the prefix or suffix on the group's number format (or a new default when none is
	 * stored), then refreshes the examples.
	 */
	private void modifyNumberFormatPrefixSuffix(Text control, boolean isPrefix, FormatType formatType) {
		if (!mLoading) {
			NumberValueFormat format = getNumberFormatOrDefault(formatType);
			if (isPrefix) {
				format.setTextPrefix(control.getText());
			} else {
				format.setTextSuffix(control.getText());
			}
			updateFormatingExample();
		}
	}

	/**
	 * Sets the symbol from the combo text, or the currency format type from the selected index; -1
	 * is ignored.
	 */
	private void modifyCurrencyFormat(Combo combo, boolean symbol, FormatType formatType) {
		if (!mLoading) {
			NumberValueFormat format = getNumberFormatOrDefault(formatType);
			if (symbol) {
				format.setCurrencySymbol(combo.getText());
			} else {
				int selection = combo.getSelectionIndex();
				if (selection != -1) {
					format.setCurrencyFormatType(CurrencyFormatType.values()[selection]);
				}
			}
			updateFormatingExample();
		}
	}

	/**
	 * The field holds at most one character. With locale settings on it stays empty and disabled.
	 * An empty field is later stored as char 0, which validateInputs rejects for output formats.
	 */
	protected Text createDecimalSeparatorControls(Composite parent, NumberValueFormat format, boolean useDefault,
			final FormatType formatType) {
		final Text decimalSeparatorValue = mFormToolkit.createText(parent, "", SWT.SINGLE);
		decimalSeparatorValue.setData(NUMBER_OUTPUT_FORMAT_CONTROL_KEY, NUMBER_OUTPUT_FORMAT_CONTROL.decimalSeparator);
		GridData layoutData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
		decimalSeparatorValue.setLayoutData(layoutData);
		decimalSeparatorValue.setTextLimit(1);
		if (!useDefault) {
			decimalSeparatorValue.setText(String.valueOf(format.getDecimalSeparator()));
		}
		decimalSeparatorValue.setEnabled(!useDefault);
		decimalSeparatorValue.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				modifyNumberFormatValue(formatType, decimalSeparatorValue);
			}
		});
		return decimalSeparatorValue;
	}

	/**
	 * Like the decimal field, but an empty value (char 0) is not rejected anywhere in validation.
	 */
	protected Text createThousandSeparatorControls(Composite parent, NumberValueFormat format, boolean useDefault,
			final FormatType formatType) {
		final Text thousandSeparatorValue = mFormToolkit.createText(parent, "", SWT.SINGLE);
		thousandSeparatorValue.setData(NUMBER_OUTPUT_FORMAT_CONTROL_KEY, NUMBER_OUTPUT_FORMAT_CONTROL.thousandSeparator);
		GridData layoutData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
		thousandSeparatorValue.setLayoutData(layoutData);
		thousandSeparatorValue.setTextLimit(1);
		if (!useDefault) {
			thousandSeparatorValue.setText(String.valueOf(format.getThousandSeparator()));
		}
		thousandSeparatorValue.setEnabled(!useDefault);
		thousandSeparatorValue.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				modifyNumberFormatValue(formatType, thousandSeparatorValue);
			}
		});
		return thousandSeparatorValue;
	}

	/**
	 * Dispatches on the control's NUMBER_OUTPUT_FORMAT_CONTROL tag. For fractional digits the
	 * index minus one is stored: index 3 gives 2 digits, while index 0 or no selection gives -1.
	 */
	private void modifyNumberFormatValue(FormatType formatType, Control control) {
		if (!mLoading) {
			NumberValueFormat format = getNumberFormatOrDefault(formatType);

			NUMBER_OUTPUT_FORMAT_CONTROL controlData = (NUMBER_OUTPUT_FORMAT_CONTROL) control.getData(NUMBER_OUTPUT_FORMAT_CONTROL_KEY);
			switch (controlData) {
			case useDefaultNumericSettings:
				format.setUseLocaleSettings(((Button) control).getSelection());
				break;
			case decimalSeparator:
				format.setDecimalSeparator(StringUtilities.isEmpty(((Text) control).getText()) ? 0
						: ((Text) control).getText().charAt(0));
				// The decimal separator is the one number field that validateInputs checks, so
				// validation runs right after it changes.
				if (mValidationListener != null) {
					mValidationListener.executeValidation();
				}
				break;
			case thousandSeparator:
				format.setThousandSeparator(
						StringUtilities.isEmpty(((Text) control).getText()) ? 0 : ((Text) control).getText().charAt(0));
				break;
			case fractionalDigits:
				int selectionIndex = ((Combo) control).getSelectionIndex();
				int fractionalDigits;
				if (selectionIndex != -1) {
					fractionalDigits = selectionIndex - 1;
				} else {
					fractionalDigits = -1;
				}
				format.setFractionalDigits(fractionalDigits);
				break;
			case leadingZeros:
				int leadingZeros = ((Spinner) control).getSelection();
				format.setLeadingZeroes(leadingZeros);
				break;
			case currencySymbol:
				String currencySymbol = ((Combo) control).getText();
				format.setCurrencySymbol(currencySymbol);
				break;
			case currencyFormat:
				int selection = ((Combo) control).getSelectionIndex();
				if (selection != -1) {
					format.setCurrencyFormatType(CurrencyFormatType.values()[selection]);
				}
				break;
			default:
				break;
			}
			updateFormatingExample();
		}
	}

	/**
	 * Sets the number/currency type on the group's format, then refreshes the examples; it does
	 * nothing while mLoading is set.
	 */
	private void modifyNumberFormatType(NumberValueFormatType type, FormatType formatType) {
		if (!mLoading) {
			NumberValueFormat format = getNumberFormatOrDefault(formatType);
			format.setType(type);
			updateFormatingExample();
		}
	}

	/**
	 * Lays out the whole composite and sets the scroller's minimum height again after rows have
	 * been shown or hidden.
	 */
	private void layoutFormatComposite() {
		layout(true, true);

		int height = ((Composite) mScrolledComposite.getContent()).computeSize(SWT.DEFAULT, SWT.DEFAULT).y;
		mScrolledComposite.setMinHeight(height);
	}

	/**
	 * False with no name provider, so browse buttons stay disabled without one.
	 */
	private boolean isNameValid() {
		if (mDataNodeNameProvider != null) {
			return !Utils.isEmpty(mDataNodeNameProvider.getName());
		}
		return false;
	}

	/**
	 * Each browse button that exists is enabled exactly when isNameValid returns true.
	 */
	private void updateScriptBrowseButtons() {
		boolean enabled = isNameValid();
		if (mOutputScriptBrowseButton != null) {
			mOutputScriptBrowseButton.setEnabled(enabled);
		}
		if (mInputScriptBrowseButton != null) {
			mInputScriptBrowseButton.setEnabled(enabled);
		}
	}

	/**
	 * Only the direct children of parent are switched; their own children keep their enabled
	 * flags.
	 */
	private void updateEditFormatAvailability(AbstractValueFormat format, boolean enabled, Composite parent) {
		for (Control control : parent.getChildren()) {
			control.setEnabled(enabled);
		}
	}

	/**
	 * Brings the script checkbox, the browse button and the editor area into line with
	 * scriptVisible. The editor Text is created once per script type and starts with the format's
	 * script. The format composite is the exact opposite of the editor area: shown when the editor
	 * is hidden. The group grabs extra vertical space only while the editor is shown.
	 */
	void updateScriptComposite(final Composite parent, boolean scriptVisible, AbstractValueFormat format,
			ScriptType scriptType, Control formatParent, Composite scriptEditorParent, Button btnScript) {

		btnScript.setSelection(scriptVisible);

		Button btnBrowseScript = scriptType.equals(ScriptType.OUTPUT_FORMAT) ? mOutputScriptBrowseButton
				: mInputScriptBrowseButton;
		if (btnBrowseScript != null) {
			btnBrowseScript.setVisible(scriptVisible);
		}

		updateScriptBrowseButtons();

		if (getNodeScriptEditor(scriptType) == null) {

			final Text textArea = new Text(scriptEditorParent, SWT.MULTI | SWT.BORDER);
			GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
			layoutData.horizontalSpan = 2;
			textArea.setLayoutData(layoutData);
			if (!StringUtilities.isEmpty(format.getScript())) {
				textArea.setText(format.getScript());
			}
			textArea.addModifyListener(new ModifyListener() {

				@Override
				public void modifyText(ModifyEvent e) {
					String text = textArea.getText();
					// The listener captures the format object that was present when the editor was
					// created and writes each change into it, then runs validation.
					format.setScript(text);
					if (mValidationListener != null) {
						mValidationListener.executeValidation();
					}
				}
			});
			setNodeScriptEditor(scriptType, textArea);
		}

		((GridData) scriptEditorParent.getLayoutData()).exclude = !scriptVisible;
		scriptEditorParent.setVisible(scriptVisible);
		((GridData) formatParent.getLayoutData()).exclude = scriptVisible;
		formatParent.setVisible(!scriptVisible);

		GridData layoutData = (GridData) parent.getLayoutData();
		layoutData.grabExcessVerticalSpace = scriptVisible;
		layoutData.verticalAlignment = scriptVisible ? SWT.FILL : SWT.BEGINNING;
		parent.getParent().layout(true, true);

		mScrolledComposite.setMinHeight(mScrolledComposite.getContent().computeSize(SWT.DEFAULT, SWT.DEFAULT, true).y);
	}

	/**
	 * Builds a two-column grid of caption/value label pairs for input, output and edit, then
	 * renders the first examples.
	 */
	protected void createFormatExampleDetails(Group parent) {
		GridLayout layout = new GridLayout(2, false);
		layout.verticalSpacing = 10;
		layout.marginHeight = 10;
		layout.horizontalSpacing = 10;
		layout.marginWidth = 10;
		parent.setLayout(layout);
		parent.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		parent.setText(Messages.getString("FormatDataDefDialogPage.ExampleLabel"));

		mInputExampleLabel = mFormToolkit.createLabel(parent, Messages.getString("FormatDataDefDialogPage.ExampleLabelInput"),
				SWT.NONE);
		mInputExampleLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
		mInputExample = mFormToolkit.createLabel(parent, "", SWT.NONE);
		mInputExample.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));

		mOutputExampleLabel = mFormToolkit.createLabel(parent, Messages.getString("FormatDataDefDialogPage.ExampleLabelOutput"),
				SWT.NONE);
		mOutputExampleLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
		mOutputExample = mFormToolkit.createLabel(parent, "", SWT.NONE);
		mOutputExample.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));

		mEditExampleLabel = mFormToolkit.createLabel(parent, Messages.getString("FormatDataDefDialogPage.ExampleLabelEdit"),
				SWT.NONE);
		mEditExampleLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
		mEditExample = mFormToolkit.createLabel(parent, "", SWT.NONE);
		mEditExample.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));

		updateFormatingExample();
	}

	/**
	 * INPUT_FORMAT uses the input editor field; every other type, meaning the output format, uses
	 * mNodeScriptEditor.
	 */
	private void setNodeScriptEditor(ScriptType scriptType, Text nodeScriptEditorHelper) {
		if (scriptType == ScriptType.INPUT_FORMAT) {
			this.mNodeScriptEditorInput = nodeScriptEditorHelper;
		} else {
			this.mNodeScriptEditor = nodeScriptEditorHelper;
		}
	}

	/**
	 * Returns null until updateScriptComposite has created the editor for that script type.
	 */
	public Text getNodeScriptEditor(ScriptType scriptType) {
		if (scriptType == ScriptType.INPUT_FORMAT) {
			return mNodeScriptEditorInput;
		} else {
			return mNodeScriptEditor;
		}
	}

	/**
	 * Text shows the sample string, and number the sample number. Date/time uses the current time,
	 * and boolean shows the true and false results joined by ", ". The output example is the input
	 * example parsed back and formatted again (see resolveOutputValue). The input row needs a
	 * non-computed input format, and the output row a non-computed output format. The edit row
	 * needs a non-null edit format and a type other than text.
	 */
	private void updateFormatingExample() {
		String inputExample = "";
		String outputExample = "";
		String editExample = "";

		switch (mDataType) {
		case TEXT:
			inputExample = TEXT_VALUE;
			outputExample = resolveOutputValue(inputExample, mLanguage, TEXT_VALUE);
			editExample = TEXT_VALUE;
			break;
		case NUMBER:
			inputExample = DataNodeValueFormatter.format(mInputFormat, NUMBER_VALUE, mLanguage);

			outputExample = resolveOutputValue(inputExample, mLanguage, NUMBER_VALUE);
			editExample = DataNodeValueFormatter.format(mEditFormat, NUMBER_VALUE, mLanguage);
			break;
		case DATETIME:
			Date nowDate = Calendar.getInstance(new Locale(mLanguage.getCountry())).getTime();
			inputExample = DataNodeValueFormatter.format(mInputFormat, nowDate, mLanguage);

			outputExample = resolveOutputValue(inputExample, mLanguage, nowDate);
			editExample = DataNodeValueFormatter.format(mEditFormat, nowDate, mLanguage);

			break;
		case BOOLEAN:
			boolean booleanValue = true;
			String inputTrue = DataNodeValueFormatter.format(mInputFormat, booleanValue, mLanguage);
			String inputFalse = DataNodeValueFormatter.format(mInputFormat, !booleanValue, mLanguage);
			inputExample = inputTrue + ", " + inputFalse;

			String outputTrue = resolveOutputValue(inputTrue, mLanguage, booleanValue);
			String outputFalse = resolveOutputValue(inputFalse, mLanguage, !booleanValue);
			outputExample = outputTrue + ", " + outputFalse;

			String editTrue = DataNodeValueFormatter.format(mEditFormat, booleanValue, mLanguage);
			String editFalse = DataNodeValueFormatter.format(mEditFormat, !booleanValue, mLanguage);
			editExample = editTrue + ", " + editFalse;

			break;
		default:
			break;
		}
		updateExampleVisibility(mInputFormat != null && !mInputFormat.isComputed(), mInputExampleLabel, mInputExample);
		// mOutputFormat is dereferenced here, so it must be non-null whenever the examples are
		// refreshed.
		updateExampleVisibility(!mOutputFormat.isComputed(), mOutputExampleLabel, mOutputExample);
		updateExampleVisibility(mEditFormat != null && !DataType.TEXT.equals(mDataType), mEditExampleLabel, mEditExample);

		mInputExample.setText(inputExample);
		mOutputExample.setText(outputExample);
		mEditExample.setText(editExample);

		// The labels' grandparent is the scrolled content composite, so hidden rows give up their
		// space across the whole form.
		mInputExample.getParent().getParent().layout(true, true);
	}

	/**
	 * With an input format, the formatted input text is parsed back through it before output
	 * formatting. For example, 1234.56 is formatted for input, parsed to a value, then formatted
	 * for output. Without an input format, the raw sample value is formatted directly.
	 */
	private String resolveOutputValue(String inputExample, Language locale, Object defaultInputValue) {
		Object value;
		if (mInputFormat != null) {
			value = DataNodeValueParser.parseValue(mInputFormat, inputExample, locale);
		} else {
			value = defaultInputValue;
		}
		String outputExample = DataNodeValueFormatter.format(mOutputFormat, value, locale);
		return outputExample;
	}

	/**
	 * Visibility and GridData.exclude change together, so a hidden row leaves no gap in the grid.
	 */
	private void updateExampleVisibility(boolean visible, Label inputExampleLabel, Label inputExample) {
		inputExampleLabel.setVisible(visible);
		((GridData) inputExampleLabel.getLayoutData()).exclude = !visible;
		inputExample.setVisible(visible);
		((GridData) inputExample.getLayoutData()).exclude = !visible;
	}

	/**
	 * Hides the field and creates a hidden error icon at the field's top-left; validateDateFormat
	 * shows the icon while the pattern is invalid.
	 */
	private ControlDecoration createDateFormatControlDecoration(Text text) {
		text.setVisible(false);
		ControlDecoration decoration = new ControlDecoration(text, ERROR_ICON_POSITION, text.getParent());
		decoration.hide();
		decoration.setImage(ContentDesignerPlugin.getImage("icons/error.gif"));
		decoration.setMarginWidth(ERROR_ICON_BORDER_WIDTH);
		decoration.setDescriptionText(Messages.getString("FormatDataDefDialogPage.Date.InvalidDateFormatLabel"));
		return decoration;
	}

	/**
	 * In each group, only the first Button child is checked. In the input and output groups that
	 * is the script checkbox; in the edit group it is the "use default" checkbox. A checked script
	 * checkbox with an empty script fails. An unchecked one leads to type checks: a date pattern
	 * must be present, and a number output format needs a non-zero decimal separator and, for
	 * currency, a symbol. The first failure is returned; otherwise OK_STATUS.
	 */
	public Status validateInputs() {
		Status status = DataDefDialog.OK_STATUS;
		if (this.mShowInputFormat) {
			// The extended-mode check buttons live in the content composite, not in the groups, so
			// they are never the Button examined here.
			for (Control control : mInputGroup.getChildren()) {
				if (control instanceof Button) {
					if (((Button) control).getSelection()) {
						if (StringUtilities.isEmpty(mInputFormat.getScript())) {
							status = DataDefDialog
									.getErrorStatus(Messages.getString("FormatDataDefDialogPage.validationMessageScript"));
							return status;
						}
					} else {
						switch (mDataType) {
						case DATETIME:
							if (StringUtilities.isEmpty(((DateValueFormat) mInputFormat).getDateFormat())) {
								status = DataDefDialog
										.getErrorStatus(Messages.getString("FormatDataDefDialogPage.validationMessageDateFormat"));
								return status;
							}
							break;
						default:
							break;
						}
					}
					break;
				}
			}
		}

		for (Control control : mOutputGroup.getChildren()) {
			if (control instanceof Button) {
				if (((Button) control).getSelection()) {
					if (StringUtilities.isEmpty(mOutputFormat.getScript())) {
						status = DataDefDialog.getErrorStatus(Messages.getString("FormatDataDefDialogPage.validationMessageScript"));
						return status;
					}
				} else {
					switch (mDataType) {
					case NUMBER:
						// These checks apply only when locale settings are off, because locale
						// settings supply both the separator and the symbol.
						if (!((NumberValueFormat) mOutputFormat).isUseLocaleSettings()) {
							char decimalSeparator = ((NumberValueFormat) mOutputFormat).getDecimalSeparator();
							if (decimalSeparator == '\0') {
								status = DataDefDialog
										.getErrorStatus(Messages.getString("FormatDataDefDialogPage.validationMessageSeparator"));
								return status;
							}
							if (((NumberValueFormat) mOutputFormat).getType().equals(NumberValueFormatType.CURRENCY)) {
								if (((NumberValueFormat) mOutputFormat).getCurrencySymbol().isEmpty()) {
									status = DataDefDialog
											.getErrorStatus(Messages.getString("FormatDataDefDialogPage.validationMessageCurrency"));
									return status;
								}
							}
						}
						break;
					case DATETIME:
						if (!((DateValueFormat) mOutputFormat).isUseLocaleSettings()) {
							if (StringUtilities.isEmpty(((DateValueFormat) mOutputFormat).getDateFormat())) {
								status = DataDefDialog
										.getErrorStatus(Messages.getString("FormatDataDefDialogPage.validationMessageDateFormat"));
								return status;
							}
						}
						break;
					default:
						break;
					}
				}
				break;
			}
		}

		// An unchecked "use default" means the edit format is in use, so a date/time edit format
		// must have a pattern.
		if (mEditGroup != null) {
			for (Control control : mEditGroup.getChildren()) {
				if (control instanceof Button) {
					if (!((Button) control).getSelection()) {
						switch (mDataType) {
						case DATETIME:
							if (StringUtilities.isEmpty(((DateValueFormat) mEditFormat).getDateFormat())) {
								status = DataDefDialog
										.getErrorStatus(Messages.getString("FormatDataDefDialogPage.validationMessageDateFormat"));
								return status;
							}
							break;
						default:
							break;
						}
					}
					break;
				}
			}
		}

		return status;
	}

	/**
	 * The listener is called after edits that affect validity, such as script text, date patterns,
	 * the decimal separator and the currency symbol.
	 */
	public void setValidationListener(IDialogValidationListener validationListener) {
		mValidationListener = validationListener;
	}

	private Image getBrowseButtonImage() {
		final Image browseButtonImage = CommonPlugin.getImage("icons/browsebutton_12x12.gif");
		return browseButtonImage;
	}

	/**
	 * Reapplies each recorded state. The map is cleared only by the next disableAllControls call.
	 */
	private void restoreStatesOfAllControls() {
		mControlsOriginalStates.forEach((k, v) -> {
			k.setEnabled(v);
		});
	}

	/**
	 * The old snapshot is cleared first, so the map holds only the states from just before this
	 * disabling.
	 */
	private void disableAllControls() {
		mControlsOriginalStates.clear();
		disableAllControls(mScrolledComposite);
	}

	/**
	 * Walks the tree depth-first, recording each control's state before disabling it. The subtype
	 * checkbox is skipped so it can undo inheritance. The scroller and its direct content
	 * composite are also skipped: disabling the content would block the checkbox inside it.
	 */
	private void disableAllControls(Composite composite) {
		for (Control c : composite.getChildren()) {
			if (c instanceof Composite) {
				disableAllControls((Composite) c);
			}
			if (c != mInheritedFromSubtype && c.getParent() != mScrolledComposite && c != mScrolledComposite) {
				mControlsOriginalStates.put(c, c.getEnabled());
				c.setEnabled(false);
			}
		}

	}

	/**
	 * Redraw is suspended while the minimum height changes and the resize listener runs, then
	 * always resumed. The listener is called with a null event.
	 */
	private void onResizeComposite() {
		Composite composite = (Composite) mScrolledComposite.getContent();
		Point size = composite.computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
		setRedraw(false);
		try {
			mScrolledComposite.setMinHeight(size.y);
			if (mResizeListener != null) {
				mResizeListener.handleEvent(null);
			}
		} finally {
			setRedraw(true);
		}
	}

	/**
	 * The resize listener is called from onResizeComposite with a null event, after script toggles
	 * and "use default" changes.
	 */
	public Listener getResizeListener() {
		return mResizeListener;
	}

	public void setResizeListener(Listener resizeListener) {
		this.mResizeListener = resizeListener;
	}

	/**
	 * Extended editing is decided only by whether settings were passed to the constructor.
	 */
	private boolean isExtendedEditing() {
		if (mExtendedEditingSettings != null) {
			return true;
		}
		return false;
	}

}
