package de.dorrevia.mtext.workbench.datamapping.editors.subtypes;

import de.dorrevia.mtext.editor.ui.UI;
import de.dorrevia.mtext.format.datamapping.AbstractValueFormat;
import de.dorrevia.mtext.format.datamapping.BooleanValueFormat;
import de.dorrevia.mtext.format.datamapping.DataModelNode.DataModelNodeDataType;
import de.dorrevia.mtext.format.datamapping.DataModelNode.FormatType;
import de.dorrevia.mtext.format.datamapping.DataModelNode.ScriptType;
import de.dorrevia.mtext.format.datamapping.DataModelNodeFormatFactory;
import de.dorrevia.mtext.format.datamapping.DataModelNodeValueFormatter;
import de.dorrevia.mtext.format.datamapping.DataModelNodeValueParser;
import de.dorrevia.mtext.format.datamapping.DataModelNodeValueSerializer;
import de.dorrevia.mtext.format.datamapping.DataNodeSubtype;
import de.dorrevia.mtext.format.datamapping.DateValueFormat;
import de.dorrevia.mtext.format.datamapping.DateValueFormat.DateValueType;
import de.dorrevia.mtext.format.datamapping.NumberValueFormat;
import de.dorrevia.mtext.format.datamapping.NumberValueFormat.CurrencyFormatType;
import de.dorrevia.mtext.format.datamapping.NumberValueFormat.NumberValueFormatType;
import de.dorrevia.mtext.format.datamapping.TextValueFormat;
import de.dorrevia.mtext.util.SpecialCharacters;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.workbench.common.swt.SWTUtils;
import de.dorrevia.mtext.workbench.datamapping.DataMappingPlugin;
import de.dorrevia.mtext.workbench.datamapping.Messages;
import org.eclipse.jface.fieldassist.ControlDecoration;
import de.dorrevia.mtext.workbench.datamapping.util.DataMappingUtils;

import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Currency;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * Composite that represents the format controls of a subtype.
 *
 */
public class DataNodeSubtypeDetailFormat extends Composite {

	private static final String TRUE_VALUE = DataModelNodeValueSerializer.serialize(Boolean.TRUE);
	private static final String FALSE_VALUE = DataModelNodeValueSerializer.serialize(Boolean.FALSE);
	private static final String TEXT_VALUE = Messages.getString("LeafNodeDetailsComposite.DataModelDetailsSampleText");
	/**
	 * The same serialized sample, 1234.56, is formatted by every number format shown in the
	 * examples.
	 */
	private static final String NUMBER_VALUE = DataModelNodeValueSerializer.serialize(1234.56d);
	private static final int ERROR_ICON_POSITION = SWT.LEFT | SWT.TOP;
	private static final int ERROR_ICON_BORDER_WIDTH = 2;

	/** The current subtype. */
	private DataNodeSubtype mSubtype;
	/** The scrolled composite used to support a scrollbar for this composite. */
	private ScrolledComposite mScrolledComposite;
	/** The form toolkit. */
	private FormToolkit mFormToolkit;
	/** The input format group. */
	private Group mInputGroup;
	/** The output format group. */
	private Group mOutputGroup;
	/** The edit format group. */
	private Group mEditGroup;
	/** The default button used when the default escape options shall be used. */
	private Button mDefaultButton;
	/** The escape group. */
	private Group mEscapeGroup;
	/** The format example group. */
	private Group mExampleGroup;
	/** Flag whether composite content is currently loading. */
	private boolean mLoading;
	/** Button indicating whether to escape caret characters. */
	private Button mEscapeCaretButton;
	/** Button indicating whether to escape underscore characters. */
	private Button mEscapeUnderscoreButton;
	/** Button indicating whether to escape semicolon characters. */
	private Button mEscapeSemicolonButton;
	/** Button indicating whether to escape hash characters. */
	private Button mEscapeHashButton;
	/** Button indicating whether to escape starting dots of a text. */
	private Button mEscapeStartingDotButton;
	/** Button indicating whether to escape apostrophe characters of a text. */
	private Button mEscapeApostropheButton;
	/** Button indicating whether to escape left angle bracket characters of a text */
	private Button mEscapeLeftAngleBracketButton;
	/** Button indicating whether to use the default edit format. */
	private Button mUseDefaultEditFormatButton;
	/** The label with the input example. */
	private Label mInputExampleLabel;
	/** The formatted input example. */
	private Label mInputExample;
	/** The label with the output example. */
	private Label mOutputExampleLabel;
	/** The formatted output example. */
	private Label mOutputExample;
	/** The label with the edit example. */
	private Label mEditExampleLabel;
	/** The formatted edit example. */
	private Label mEditExample;
	/** The edit format that was available before. */
	private AbstractValueFormat mOldEditFormat;
	/** The subtype operations executor. */
	private DataNodeSubtypesEditorOperations mOperations;
	/** The data node subtypes editor. */
	private DataNodeSubtypesEditor mEditor;
	/** The editor helper for the script editor of output format. */
	private SubtypeScriptEditorHelper mOutputFormatScriptEditor;
	/** The editor helper for the script editor of input format. */
	private SubtypeScriptEditorHelper mInputFormatScriptEditor;

	/**
	 * Creates a new detail composite instance.
	 *
	 * @param parent The parent composite.
	 * @param formToolkit The new form toolkit used to adapt the created composites.
	 * @param subtype The current subtype.
	 * @param editor Reference to the data node subtypes editor.
	 */
	public DataNodeSubtypeDetailFormat(Composite parent, FormToolkit formToolkit, DataNodeSubtype subtype,
			DataNodeSubtypesEditor editor) {
		super(parent, SWT.NONE);

		// These fields are set before init(), because the controls it builds and their listeners
		// read them.
		mOperations = editor.getOperations();
		mFormToolkit = formToolkit;
		formToolkit.adapt(this);
		mSubtype = subtype;
		mEditor = editor;

		GridLayout layout = new GridLayout(1, false);
		layout.verticalSpacing = 10;
		layout.marginHeight = 10;
		layout.horizontalSpacing = 10;
		layout.marginWidth = 10;
		setLayout(layout);
		setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		init();
	}

	/**
	 * Initializes the composite.
	 */
	private void init() {
		// Only vertical scrolling is offered. Horizontal expansion makes the content follow the
		// view's width.
		mScrolledComposite = new ScrolledComposite(this, SWT.V_SCROLL);
		mScrolledComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		mScrolledComposite.setExpandHorizontal(true);
		mScrolledComposite.setExpandVertical(true);

		Composite composite = mFormToolkit.createComposite(mScrolledComposite, SWT.NONE);
		mScrolledComposite.setContent(composite);

		GridLayout layout = new GridLayout();
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		composite.setLayout(layout);

		mInputGroup = new Group(composite, SWT.NONE);
		mInputGroup.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		mInputGroup.setText(Messages.getString("LeafNodeDetailsComposite.FORMAT_INPUT"));
		// Groups are added in display order: input, output, edit, escape options, examples.
		createFormatDetails(mInputGroup, mSubtype.getDataType(), mSubtype.getInputFormat(), FormatType.INPUT_FORMAT);
		mFormToolkit.adapt(mInputGroup);

		mOutputGroup = new Group(composite, SWT.NONE);
		mOutputGroup.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		mOutputGroup.setText(Messages.getString("LeafNodeDetailsComposite.FORMAT_OUTPUT"));
		createFormatDetails(mOutputGroup, mSubtype.getDataType(), mSubtype.getOutputFormat(), FormatType.OUTPUT_FORMAT);
		mFormToolkit.adapt(mOutputGroup);

		// Text subtypes have no edit format, so mEditGroup stays null for them.
		if (!DataModelNodeDataType.TEXT.equals(mSubtype.getDataType())) {
			mEditGroup = new Group(composite, SWT.NONE);
			mEditGroup.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
			mEditGroup.setText(Messages.getString("LeafNodeDetailsComposite.FORMAT_EDIT"));
			createFormatDetails(mEditGroup, mSubtype.getDataType(), mSubtype.getEditFormat(), FormatType.EDIT_FORMAT);
			mFormToolkit.adapt(mEditGroup);
		} else {
			mEditGroup = null;
		}

		// create button whether default escape options shall be used.
		mDefaultButton = mFormToolkit.createButton(composite,
				Messages.getString("LeafNodeDetailsComposite.EscapeDefaultEscapeOptions"), SWT.CHECK);
		mDefaultButton.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		// A subtype without an output format counts as using the default escape options.
		boolean isDefaultEscapeOptions = mSubtype.getOutputFormat() == null
				|| mSubtype.getOutputFormat().isUseDefaultEscapeOptions();
		mDefaultButton.setSelection(isDefaultEscapeOptions);
		mDefaultButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				boolean selection = mDefaultButton.getSelection();
				modifyUseDefaultEscapeOption(selection);
			}
		});

		// create escape controls and fill with current value
		mEscapeGroup = new Group(composite, SWT.NONE);
		mEscapeGroup.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		mEscapeGroup.setText(Messages.getString("LeafNodeDetailsComposite.FORMAT_ESCAPE"));
		int defaultEscapeSettings = UI.getInstance().getGlobalSettings().getEscapeSettings();
		// Custom bits are used only when the output format exists and does not use the defaults.
		int escapeOptionsValue = isDefaultEscapeOptions || mSubtype.getOutputFormat() == null ? defaultEscapeSettings
				: mSubtype.getOutputFormat().getEscapeOptions();
		createEscapeDetails(mEscapeGroup, escapeOptionsValue);
		mFormToolkit.adapt(mEscapeGroup);

		mExampleGroup = new Group(composite, SWT.NONE);
		createFormatExampleDetails(mExampleGroup);
		mFormToolkit.adapt(mExampleGroup);

		// Sets the initial scroll height once all groups exist. Every later layout change
		// recomputes it.
		mScrolledComposite.setMinHeight(composite.computeSize(SWT.DEFAULT, SWT.DEFAULT, true).y);
		mFormToolkit.adapt(composite);

		layout(true, true);
	}

	/**
	 * Creates the composite with the escape options.
	 *
	 * @param parent The parent group
	 * @param escapeOptionsValue The value of the escape options.
	 */
	private void createEscapeDetails(Group parent, int escapeOptionsValue) {
		GridLayout layout = new GridLayout(2, false);
		layout.verticalSpacing = 10;
		layout.marginHeight = 10;
		layout.horizontalSpacing = 10;
		layout.marginWidth = 10;
		parent.setLayout(layout);

		// Each escape option is one bit: caret 1, underscore 2, semicolon 4, hash 8, starting dot
		// 16, apostrophe 32, left angle bracket 64. setEscapeOptionButtons uses the same values,
		// so both places must change together.
		mEscapeCaretButton = createEscapeOptionButton(parent, escapeOptionsValue,
				Messages.getString("LeafNodeDetailsComposite.EscapeCaret"), 1);
		mEscapeUnderscoreButton = createEscapeOptionButton(parent, escapeOptionsValue,
				Messages.getString("LeafNodeDetailsComposite.EscapeUnderscore"), 2);
		mEscapeSemicolonButton = createEscapeOptionButton(parent, escapeOptionsValue,
				Messages.getString("LeafNodeDetailsComposite.EscapeSemicolon"), 4);
		mEscapeHashButton = createEscapeOptionButton(parent, escapeOptionsValue,
				Messages.getString("LeafNodeDetailsComposite.EscapeHash"), 8);
		mEscapeStartingDotButton = createEscapeOptionButton(parent, escapeOptionsValue,
				Messages.getString("LeafNodeDetailsComposite.EscapeStartingDot"), 16);
		mEscapeApostropheButton = createEscapeOptionButton(parent, escapeOptionsValue,
				Messages.getString("LeafNodeDetailsComposite.EscapeApostrophe"), 32);
		mEscapeLeftAngleBracketButton = createEscapeOptionButton(parent, escapeOptionsValue,
				Messages.getString("LeafNodeDetailsComposite.EscapeLeftAngleBracket"), 64);
		// Reads mDefaultButton, so init must create that button before the escape group.
		refreshEscapeButtons(mDefaultButton.getSelection());
	}

	/**
	 * Creates the composite with the format details.
	 *
	 * @param parent The parent group
	 * @param type The subtype datatype.
	 * @param format The data format or null
	 * @param formatType The format type, see {@link FormatType}
	 */
	private void createFormatDetails(Composite parent, DataModelNodeDataType type, AbstractValueFormat format,
	        FormatType formatType) {
		ScriptType scriptType = formatType.getScriptType();
		Button btnScript = null;
		GridLayout layout = null;
		Composite scriptEditorParent = null;
		GridData layoutData = null;

		// First create control for button /use oiginal format
		layout = new GridLayout(1, false);
		parent.setLayout(layout);

		// The edit checkbox is created first so that it sits above the format controls.
		if (formatType.isEdit()) {
			mUseDefaultEditFormatButton = mFormToolkit.createButton(parent,
			        Messages.getString("LeafNodeDetailsComposite.UseDefaultEditFormat"), SWT.CHECK);
			layoutData = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false);
			mUseDefaultEditFormatButton.setLayoutData(layoutData);
		}

		// lets create script button with script editor with script option available on format in optional case ...
		if (scriptType != null) {
			// A helper left over from an earlier build of this group belongs to an older parent.
			// It is disposed and cleared so that updateScriptComposite creates a new one in
			// scriptEditorParent.
			if (getNodeScriptEditor(scriptType) != null) {
				getNodeScriptEditor(scriptType).dispose();
				setNodeScriptEditor(scriptType, null);
			}
			btnScript = mFormToolkit.createButton(parent, Messages.getString("LeafNodeDetailsComposite.UseScript"), SWT.CHECK);
			scriptEditorParent = mFormToolkit.createComposite(parent);
			layoutData = new GridData(SWT.BEGINNING, GridData.CENTER, false, false);
			btnScript.setLayoutData(layoutData);
			layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
			// The script editor gets at least 200 pixels of height.
			layoutData.minimumHeight = 200;
			scriptEditorParent.setLayoutData(layoutData);
			scriptEditorParent.setLayout(new GridLayout(2, false));
		}

		// Created after the script controls so that it follows them in the single-column layout.
		final Composite formatParent = mFormToolkit.createComposite(parent);

		formatParent.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		if (scriptType != null) {
			addButtonScriptSelListener(btnScript, parent, format, scriptType, formatParent, scriptEditorParent, formatType);
		}
		if (formatType.isEdit() && mUseDefaultEditFormatButton != null) {
			mUseDefaultEditFormatButton.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					Button buttonE = (Button) e.widget;
					// Checking "use default" disables every control of the edit format, and
					// unchecking enables them again.
					updateEditFormatAvailability(format, !buttonE.getSelection(), formatParent);
					enableOrDisableEditFormat(buttonE.getSelection());
					updateFormattingExample();
				}
			});
		}

		// Number and date formats lay out two label-and-control pairs per row, and the other types
		// one pair.
		int columns = (DataModelNodeDataType.NUMBER.equals(type) || DataModelNodeDataType.DATETIME.equals(type)) ? 4 : 2;
		layout = new GridLayout(columns, true);
		// Text input and edit formats have no controls, so zero spacing keeps their empty
		// composite from taking up room.
		int spacing = type == DataModelNodeDataType.TEXT && !formatType.isOutput() ? 0 : 10;
		layout.verticalSpacing = spacing;
		layout.marginHeight = spacing;
		layout.horizontalSpacing = spacing;
		layout.marginWidth = spacing;
		formatParent.setLayout(layout);

		switch (type) {
		case TEXT:
			if (formatType.isOutput()) {
				createTextFormatControls(formatParent, format);
			}
			break;
		case NUMBER:
			if (formatType.isOutput()) {
				createNumberFormatOutputControls(formatParent, format);
			} else {
				createNumberFormatInputControls(formatParent, format, formatType);
			}
			break;
		case DATETIME:
			createDateFormatControls(formatParent, format, formatType);
			break;
		case BOOLEAN:
			createBooleanFormatControls(formatParent, format, formatType);
			break;
		default:
			break;
		}

		if (scriptType != null && btnScript != null) {
			// A format that is already computed opens with the script editor shown and the format
			// controls hidden.
			updateScriptComposite(parent, format != null && format.isComputed(), scriptType, formatParent, scriptEditorParent,
			        btnScript);
		} else {
			((GridData) formatParent.getLayoutData()).exclude = false;
			formatParent.setVisible(true);
			layoutData = (GridData) parent.getLayoutData();
			layoutData.grabExcessVerticalSpace = false;
			layoutData.verticalAlignment = SWT.BEGINNING;
			// The group's size changed, so its parent is laid out as well.
			parent.getParent().layout(true, true);
			mScrolledComposite.setMinHeight(mScrolledComposite.getContent().computeSize(SWT.DEFAULT, SWT.DEFAULT, true).y);
			if (formatType.isEdit()) {
				// A subtype without an edit format is shown as using the default, with its format
				// controls disabled.
				mUseDefaultEditFormatButton.setSelection(format == null);
				updateEditFormatAvailability(format, format != null, formatParent);
			}
		}
	}

	/**
	 * Sets the flag whether to use the default escape options present in the preferences.
	 *
	 * @param defaultValue The new value indicating whether to use the default escape options present in the preferences..
	 */
	protected void modifyUseDefaultEscapeOption(boolean defaultValue) {
		AbstractValueFormat current = getValueFormat();
		// Toggling the option either way resets the escape options to the global defaults, so
		// unchecking starts from the preferences rather than from earlier custom bits.
		current.setUseDefaultEscapeOptions(defaultValue);
		int defaultEscapeSettings = UI.getInstance().getGlobalSettings().getEscapeSettings();
		current.setEscapeOptions(defaultEscapeSettings);
		setEscapeOptionButtons(defaultEscapeSettings);
		mOperations.changeOutputFormat(mSubtype, current);
		updateFormattingExample();
		// The individual buttons are enabled only while the default option is off.
		refreshEscapeButtons(defaultValue);
	}

	/**
	 * Create the format example composite.
	 *
	 * @param parent The parent group.
	 */
	protected void createFormatExampleDetails(Group parent) {
		GridLayout layout = new GridLayout(2, false);
		layout.verticalSpacing = 10;
		layout.marginHeight = 10;
		layout.horizontalSpacing = 10;
		layout.marginWidth = 10;
		parent.setLayout(layout);
		parent.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));

		parent.setText(Messages.getString("LeafNodeDetailsComposite.FORMAT_EXAMPLE"));

		mInputExampleLabel = mFormToolkit.createLabel(parent, Messages.getString("LeafNodeDetailsComposite.FORMAT_INPUT") + ":", SWT.NONE);
		mInputExampleLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
		mInputExample = mFormToolkit.createLabel(parent, "", SWT.NONE);
		mInputExample.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));

		mOutputExampleLabel = mFormToolkit.createLabel(parent, Messages.getString("LeafNodeDetailsComposite.FORMAT_OUTPUT") + ":", SWT.NONE);
		mOutputExampleLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
		mOutputExample = mFormToolkit.createLabel(parent, "", SWT.NONE);
		mOutputExample.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));

		mEditExampleLabel = mFormToolkit.createLabel(parent, Messages.getString("LeafNodeDetailsComposite.FORMAT_EDIT") + ":", SWT.NONE);
		mEditExampleLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
		mEditExample = mFormToolkit.createLabel(parent, "", SWT.NONE);
		mEditExample.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		// Fills the examples once. This must stay last, after all example labels exist.
		updateFormattingExample();
	}

	/**
	 * Creates a button for a specific escape option.
	 *
	 * @param parent The parent group.
	 * @param escapeOptionsValue The current value of the escape options.
	 * @param label The button label.
	 * @param escapeOption The escape option for which the button shall be created.
	 * @return The created button.
	 */
	private Button createEscapeOptionButton(Group parent, int escapeOptionsValue, String label, int escapeOption) {
		final Button button = mFormToolkit.createButton(parent, label, SWT.CHECK);
		button.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		// A button is checked when its bit is set. With escapeOptionsValue 6, only the underscore
		// (2) and semicolon (4) buttons are checked.
		boolean selectionbutton = (escapeOptionsValue & escapeOption) != 0;
		button.setSelection(selectionbutton);
		button.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				boolean selection = button.getSelection();
				modifyEscapeOption(selection, escapeOption);
			}
		});
		return button;
	}

	/**
	 * Refresh the enabled state of the escape buttons.
	 */
	private void refreshEscapeButtons(boolean defaultValue) {
		mEscapeCaretButton.setEnabled(!defaultValue);
		mEscapeHashButton.setEnabled(!defaultValue);
		mEscapeSemicolonButton.setEnabled(!defaultValue);
		mEscapeUnderscoreButton.setEnabled(!defaultValue);
		mEscapeStartingDotButton.setEnabled(!defaultValue);
		mEscapeApostropheButton.setEnabled(!defaultValue);
		mEscapeLeftAngleBracketButton.setEnabled(!defaultValue);
	}

	private void updateEditFormatAvailability(AbstractValueFormat format, boolean enabled, Composite parent) {
		for (Control control : parent.getChildren()) {
			control.setEnabled(enabled);
		}
	}

	private void enableOrDisableEditFormat(boolean useDefault) {
		if (useDefault) {
			// Keeps the current edit format before removing it, so unchecking the default option
			// later restores it instead of creating a fresh default.
			mOldEditFormat = getFormat(FormatType.EDIT_FORMAT);
			mOperations.removeEditFormat(mSubtype);
		} else {
			// The saved format is restored only once. After that, or when none was saved, a new
			// default edit format is created.
			if (mOldEditFormat != null) {
				mOperations.changeEditFormat(mSubtype, mOldEditFormat);
				mOldEditFormat = null;
			} else {
				mOperations.changeEditFormat(mSubtype, mSubtype.createDefaultEditFormat());
			}
		}
	}

	private void updateFormattingExample() {
		String inputExample = "";
		String outputExample = "";
		String editExample = "";
		AbstractValueFormat inputFormat = mSubtype.getInputFormat();
		AbstractValueFormat outputFormat = mSubtype.getOutputFormat();
		AbstractValueFormat editFormat = mSubtype.getEditFormat();
		Locale defaultLocale = getDefaultLocale();

		// An absent input format falls back to the US input default, matching
		// createDefaultInputFormat.
		if (inputFormat == null) {
			inputFormat = DataModelNodeFormatFactory.getInstance().createDefaultDataModelNodeFormat(mSubtype.getDataType(), false,
					Locale.US);
		}
		// The defaulted output format only decides whether the output example is visible. The
		// examples themselves are formatted with the subtype's own output format.
		if (outputFormat == null) {
			outputFormat = DataModelNodeFormatFactory.getInstance().createDefaultDataModelNodeFormat(mSubtype.getDataType(), true,
					Locale.getDefault());
		}
		// for all the example values we create a statically defined example value and
		// we format this example value (or the resulting value after the output format if
		// the input format is applied to the static example) formatting. The formatted examples
		// shall be shown to the user.
		switch (mSubtype.getDataType()) {
		case TEXT:
			String text = TEXT_VALUE;
			inputExample = text;
			outputExample = resolveOutputValue(inputExample, defaultLocale);
			break;
		case NUMBER:
			inputExample = DataModelNodeValueFormatter.format(inputFormat, NUMBER_VALUE, defaultLocale);
			outputExample = DataModelNodeValueFormatter.format(mSubtype.getOutputFormat(), NUMBER_VALUE, defaultLocale);
			outputExample = checkSpaces(outputExample, mSubtype.getOutputFormat());
			editExample = DataModelNodeValueFormatter.format(editFormat, NUMBER_VALUE, defaultLocale);
			break;
		case DATETIME:
			// Uses the current time, so the date examples change on every refresh.
			Date nowDate = Calendar.getInstance(getDefaultLocale()).getTime();
			String now = DataModelNodeValueSerializer.serialize(nowDate);
			inputExample = DataModelNodeValueFormatter.format(inputFormat, now, defaultLocale);
			editExample = DataModelNodeValueFormatter.format(editFormat, now, defaultLocale);
			// Only the output pattern is typed freely and may be invalid. An
			// IllegalArgumentException shows the invalid-format hint instead of an example.
			try {
				outputExample = DataModelNodeValueFormatter.format(mSubtype.getOutputFormat(), now, defaultLocale);
			} catch (IllegalArgumentException e) {
				outputExample = Messages.getString("LeafNodeDetailsComposite.InvalidDateFormatHint");
			}
			break;
		case BOOLEAN:
			String inputTrue = DataModelNodeValueFormatter.format(inputFormat, TRUE_VALUE, defaultLocale);
			String inputFalse = DataModelNodeValueFormatter.format(inputFormat, FALSE_VALUE, defaultLocale);
			inputExample = inputTrue + ", " + inputFalse;
			// Output values are built from the already formatted input strings, so changing the
			// input true/false values also changes the output example.
			String outputTrue = resolveOutputValue(inputTrue, defaultLocale);
			String outputFalse = resolveOutputValue(inputFalse, defaultLocale);
			outputExample = outputTrue + ", " + outputFalse;
			String editTrue = DataModelNodeValueFormatter.format(editFormat, TRUE_VALUE, defaultLocale);
			String editFalse = DataModelNodeValueFormatter.format(editFormat, FALSE_VALUE, defaultLocale);
			// update edit example.
			editExample = editTrue + ", " + editFalse;
			break;
		default:
			break;
		}
		// update visibility groups of visible format examples.
		updateExampleVisibility((inputFormat != null && !inputFormat.isComputed()), mInputExampleLabel, mInputExample);
		updateExampleVisibility((outputFormat != null && !outputFormat.isComputed()), mOutputExampleLabel, mOutputExample);
		// Text subtypes never get an edit group, so their edit example stays hidden.
		updateExampleVisibility(
		        editFormat != null && !DataModelNodeDataType.TEXT.equals(mSubtype.getDataType()),
		        mEditExampleLabel, mEditExample);

		mInputExample.setText(inputExample);
		mOutputExample.setText(outputExample);
		mEditExample.setText(editExample);

		// The labels sit in mExampleGroup, whose parent is the scrolled content. Laying that out
		// lets changed widths and hidden rows take effect before the minimum height is measured.
		mInputExample.getParent().getParent().layout(true, true);
		mScrolledComposite.setMinHeight(mScrolledComposite.getContent().computeSize(SWT.DEFAULT, SWT.DEFAULT, true).y);
	}

	/**
	 * Replaces the ^ placeholders of the example with spaces for currency formats with a space.
	 */
	private String checkSpaces(String example, AbstractValueFormat format) {
		String result = example;
		if (format instanceof NumberValueFormat) {
			NumberValueFormat numberFormat = (NumberValueFormat) format;
			if (NumberValueFormatType.CURRENCY.equals(numberFormat.getType())
					&& (CurrencyFormatType.AFTER_WITH_SPACE.equals(numberFormat.getCurrencyFormatType()) || CurrencyFormatType.BEFORE_WITH_SPACE
							.equals(numberFormat.getCurrencyFormatType()))) {
				// Every '^' in the formatted example becomes a space, but only for currency
				// formats of type AFTER_WITH_SPACE or BEFORE_WITH_SPACE. Other formats are
				// returned unchanged.
				result = result.replace('^', ' ');
			}
		}
		return result;
	}

	/**
	 * Creates the controls for an output number format.
	 *
	 * @param parent The parent group.
	 * @param format The current node format.
	 */
	private void createNumberFormatOutputControls(Composite parent, AbstractValueFormat format) {
		final NumberValueFormat defaultFormat = NumberValueFormat.createOutputDefault(getDefaultLocale());
		final NumberValueFormat oldFormat = format instanceof NumberValueFormat ? (NumberValueFormat) format : defaultFormat;
		boolean useDefault = oldFormat.isUseLocaleSettings();

		Label label = mFormToolkit.createLabel(parent, Messages.getString("LeafNodeDetailsComposite.FORMAT_TYPE"));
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
		// Spans the remaining three of the four columns after the label.
		layoutData.horizontalSpan = 3;
		composite.setLayoutData(layoutData);
		final Combo formatType = createCombo(composite, SWT.READ_ONLY);
		formatType.add(Messages.getString("LeafNodeDetailsComposite.FORMAT_AS_NUMBER"));
		formatType.add(Messages.getString("LeafNodeDetailsComposite.FORMAT_AS_CURRENCY"));
		layoutData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
		formatType.setLayoutData(layoutData);
		NumberValueFormatType valueFormatType = oldFormat.getType();
		// Selects by enum ordinal, so the two entries must stay in the order of
		// NumberValueFormatType, with number first and currency second. The listener maps the
		// index back through values().
		formatType.select(valueFormatType.ordinal());
		final Button useDefaultNumericSettings = mFormToolkit.createButton(composite,
				Messages.getString("LeafNodeDetailsComposite.FORMAT_USE_CURRENT_LOCALE"), SWT.CHECK);
		layoutData = new GridData(GridData.END, GridData.CENTER, false, false);
		useDefaultNumericSettings.setLayoutData(layoutData);
		useDefaultNumericSettings.setSelection(useDefault);

		label = mFormToolkit.createLabel(parent, Messages.getString("LeafNodeDetailsComposite.FORMAT_DECIMAL_SEPARATOR"));
		layoutData = new GridData(SWT.BEGINNING, GridData.CENTER, false, false);
		label.setLayoutData(layoutData);

		final Text decimalSeparatorValue = createDecimalSeparatorControls(parent, oldFormat, useDefault,
		        FormatType.OUTPUT_FORMAT);

		label = mFormToolkit.createLabel(parent, Messages.getString("LeafNodeDetailsComposite.FORMAT_THOUSAND_SEPARATOR"));
		layoutData = new GridData(SWT.BEGINNING, GridData.CENTER, false, false);
		label.setLayoutData(layoutData);

		final Text thousandSeparatorValue = createThousandSeparatorControls(parent, oldFormat, useDefault, FormatType.OUTPUT_FORMAT);

		label = mFormToolkit.createLabel(parent, Messages.getString("LeafNodeDetailsComposite.FORMAT_DECIMAL_NUMBERS"));
		layoutData = new GridData(SWT.BEGINNING, GridData.CENTER, false, false);
		label.setLayoutData(layoutData);

		// first entry stands for an unset number of fractional digits
		final Combo fractionalDigits = createCombo(parent, SWT.READ_ONLY);
		fractionalDigits.add("");
		for (int i = 0; i < 10; i++) {
			fractionalDigits.add(String.valueOf(i));
		}
		layoutData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
		fractionalDigits.setLayoutData(layoutData);
		// The blank first entry stands for an unset number of digits, so the combo index is the
		// digit count plus one: -1 selects index 0, 2 selects index 3.
		fractionalDigits.select(oldFormat.getFractionalDigits() + 1);

		label = mFormToolkit.createLabel(parent, Messages.getString("LeafNodeDetailsComposite.FORMAT_LEADING_ZEROS"));
		layoutData = new GridData(SWT.BEGINNING, GridData.CENTER, false, false);
		label.setLayoutData(layoutData);

		final Spinner leadingZeros = new Spinner(parent, SWT.BORDER);
		layoutData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
		leadingZeros.setLayoutData(layoutData);
		leadingZeros.setMinimum(1);
		leadingZeros.setSelection(oldFormat.getLeadingZeros());

		boolean isCurrency = NumberValueFormatType.CURRENCY.equals(valueFormatType);
		Label currencySymbolLabel = mFormToolkit.createLabel(parent, Messages.getString("LeafNodeDetailsComposite.FORMAT_CURRENCY_SYMBOL"));
		layoutData = new GridData(SWT.BEGINNING, GridData.CENTER, false, false);
		layoutData.exclude = !isCurrency;
		currencySymbolLabel.setLayoutData(layoutData);
		currencySymbolLabel.setVisible(isCurrency);

		// Editable, unlike the other combos, so any symbol can be typed besides the proposals.
		final Combo currencySymbol = createCombo(parent, SWT.BORDER);
		setCurrencySymbolProposals(currencySymbol);
		layoutData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
		layoutData.exclude = !isCurrency;
		currencySymbol.setLayoutData(layoutData);
		// With locale settings, the symbol field stays empty and disabled.
		if (!useDefault) {
			currencySymbol.setText(oldFormat.getCurrencySymbol());
		}
		currencySymbol.setEnabled(!useDefault);
		currencySymbol.setVisible(isCurrency);

		Label currencyFormatLabel = mFormToolkit.createLabel(parent, Messages.getString("LeafNodeDetailsComposite.FORMAT_CURRENCY_FORMAT"));
		layoutData = new GridData(SWT.BEGINNING, GridData.CENTER, false, false);
		layoutData.exclude = !isCurrency;
		currencyFormatLabel.setLayoutData(layoutData);
		currencyFormatLabel.setVisible(isCurrency);

		final Combo currencyFormat = createCombo(parent, SWT.READ_ONLY);
		layoutData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
		layoutData.exclude = !isCurrency;
		currencyFormat.setLayoutData(layoutData);
		reloadCurrencyFormatCombo(currencyFormat);
		currencyFormat.setVisible(isCurrency);

		label = mFormToolkit.createLabel(parent, Messages.getString("LeafNodeDetailsComposite.FORMAT_PREFIX"));
		layoutData = new GridData(SWT.BEGINNING, GridData.CENTER, false, false);
		label.setLayoutData(layoutData);

		final Text prefixValue = mFormToolkit.createText(parent, "", SWT.SINGLE);
		layoutData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
		prefixValue.setLayoutData(layoutData);
		// The text is set before the modify listener is added, so filling the field does not write
		// a format to the subtype during construction.
		prefixValue.setText(oldFormat.getTextPrefix() != null ? oldFormat.getTextPrefix() : "");
		prefixValue.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				modifyNumberFormatPrefixSuffix(prefixValue, true);
			}
		});
		prefixValue.addFocusListener(new FocusAdapter() {
			public void focusGained(FocusEvent e) {
				prefixValue.selectAll();
			}
		});

		label = mFormToolkit.createLabel(parent, Messages.getString("LeafNodeDetailsComposite.FORMAT_SUFFIX"));
		layoutData = new GridData(SWT.BEGINNING, GridData.CENTER, false, false);
		label.setLayoutData(layoutData);

		final Text suffixValue = mFormToolkit.createText(parent, "", SWT.SINGLE);
		layoutData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
		suffixValue.setLayoutData(layoutData);
		suffixValue.setText(oldFormat.getTextSuffix() != null ? oldFormat.getTextSuffix() : "");
		suffixValue.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				modifyNumberFormatPrefixSuffix(suffixValue, false);
			}
		});
		suffixValue.addFocusListener(new FocusAdapter() {
			public void focusGained(FocusEvent e) {
				suffixValue.selectAll();
			}
		});

		// now add all listeners to update the values in the node
		formatType.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Saves the caller's flag so that the finally block restores it rather than simply
				// clearing it.
				boolean isLoading = mLoading;
				int selectionIndex = formatType.getSelectionIndex();
				NumberValueFormatType type = NumberValueFormatType.NUMBER;
				if (selectionIndex != -1) {
					// Inverse of the ordinal-based selection. With no selection (-1), the type
					// stays NUMBER for the visibility below and nothing is written.
					type = NumberValueFormatType.values()[selectionIndex];
					modifyNumberFormatType(type);
				}
				boolean visible = NumberValueFormatType.CURRENCY.equals(type);
				try {
					mLoading = true;
					// Read again after the type change above, so the currency fields show the
					// format that now carries the new type.
					NumberValueFormat current = (NumberValueFormat) mSubtype.getOutputFormat();
					// update currency symbol visibility ...
					currencySymbol.setVisible(visible);
					currencySymbol.setText(current.getCurrencySymbol());
					((GridData) currencySymbol.getLayoutData()).exclude = !visible;
					currencySymbolLabel.setVisible(visible);
					((GridData) currencySymbolLabel.getLayoutData()).exclude = !visible;
					// and currency format ...
					currencyFormat.setVisible(visible);
					currencyFormat.select(current.getCurrencyFormatType().ordinal());
					((GridData) currencyFormat.getLayoutData()).exclude = !visible;
					currencyFormatLabel.setVisible(visible);
					((GridData) currencyFormatLabel.getLayoutData()).exclude = !visible;
					// Visibility and exclude flags changed, so the whole composite is laid out and
					// the scroll height recomputed.
					layoutFormatComposite();
				} finally {
					mLoading = isLoading;
				}
			}
		});

		useDefaultNumericSettings.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				boolean value = ((Button) e.widget).getSelection();
				// The locale flag is written before current is read from the subtype, so the reset
				// below works from the updated format.
				modifyNumberFormatValue(FormatType.OUTPUT_FORMAT, (Button) e.widget, false);
				NumberValueFormat current = (NumberValueFormat) mSubtype.getOutputFormat();
				// With locale settings, the blank entry (unset digits) is chosen. Otherwise the
				// stored count is shown using the same plus-one offset.
				fractionalDigits.select(value ? 0 : current.getFractionalDigits() + 1);
				modifyNumberFractionalDigits(fractionalDigits);
				leadingZeros.setSelection(value ? 0 : current.getLeadingZeros());
				modifyNumberLeadingZeros(leadingZeros);

				boolean isLoading = mLoading;
				try {
					mLoading = true;
					decimalSeparatorValue.setEnabled(!value);
					// A separator of 0 means none and is shown as an empty field, mirroring how an
					// empty field is stored.
					decimalSeparatorValue.setText((value || current.getDecimalSeparator() == 0) ? "" : String.valueOf(current
							.getDecimalSeparator()));
					thousandSeparatorValue.setEnabled(!value);
					thousandSeparatorValue.setText((value || current.getThousandSeparator() == 0) ? "" : String.valueOf(current
							.getThousandSeparator()));
					currencySymbol.setEnabled(!value);
					currencySymbol.setText(value ? "" : current.getCurrencySymbol());
					currencyFormat.setEnabled(!value);
					currencyFormat.select(value ? -1 : current.getCurrencyFormatType().ordinal());
				} finally {
					mLoading = isLoading;
				}
			}
		});
		currencySymbol.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				modifyCurrencyFormat(currencySymbol, true);
				// the currency symbol change influences the combo box entries of the
				// currency format. So we update the entries ...
				reloadCurrencyFormatCombo(currencyFormat);
			}
		});
		currencyFormat.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				modifyCurrencyFormat(currencyFormat, false);
			}
		});
		decimalSeparatorValue.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				// The entries also embed the decimal separator, so typing a new separator rebuilds
				// them.
				reloadCurrencyFormatCombo(currencyFormat);
			}
		});
		fractionalDigits.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				modifyNumberFractionalDigits(fractionalDigits);
			}
		});
		leadingZeros.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				modifyNumberLeadingZeros(leadingZeros);
			}
		});
	}

	/**
	 * Creates the controls for an input number format.
	 *
	 * @param parent The parent group.
	 * @param format The current node format.
	 * @param formatType see {@link FormatType}
	 */
	private void createNumberFormatInputControls(final Composite parent, AbstractValueFormat format, FormatType formatType) {
		// create label and values for the decimal separator
		NumberValueFormat defaultFormat = NumberValueFormat.createInputDefault(Locale.US);
		NumberValueFormat oldFormat = format instanceof NumberValueFormat ? (NumberValueFormat) format : defaultFormat;

		Label label = mFormToolkit.createLabel(parent, Messages.getString("LeafNodeDetailsComposite.FORMAT_DECIMAL_SEPARATOR"));
		GridData layoutData = new GridData(SWT.BEGINNING, GridData.CENTER, false, false);
		label.setLayoutData(layoutData);

		// Input separators are always editable, because the locale option applies only to output.
		createDecimalSeparatorControls(parent, oldFormat, false, formatType);
		// thousand separator
		label = mFormToolkit.createLabel(parent, Messages.getString("LeafNodeDetailsComposite.FORMAT_THOUSAND_SEPARATOR"));
		layoutData = new GridData(SWT.BEGINNING, GridData.CENTER, false, false);
		label.setLayoutData(layoutData);

		createThousandSeparatorControls(parent, oldFormat, false, formatType);
	}

	/**
	 * Creates the date format controls.
	 *
	 * @param parent The parent group.
	 * @param format The current node format.
	 * @param formatType see {@link FormatType}
	 */
	private void createDateFormatControls(Composite parent, AbstractValueFormat format, FormatType formatType) {
		// Output defaults follow the default locale, while input defaults are fixed to Locale.US.
		DateValueFormat defaultFormat = formatType.isOutput() ? DateValueFormat.createOutputDefault(getDefaultLocale()) : DateValueFormat
				.createInputDefault(Locale.US);
		DateValueFormat oldFormat = format instanceof DateValueFormat ? (DateValueFormat) format : defaultFormat;
		boolean useDefault = oldFormat.isUseLocaleSettings();
		Button useDefaultDateSettings = null;
		// Only the output format offers the locale checkbox.
		if (formatType.isOutput()) {
			useDefaultDateSettings = mFormToolkit.createButton(parent,
					Messages.getString("LeafNodeDetailsComposite.FORMAT_USE_CURRENT_LOCALE"), SWT.CHECK);
			GridData layoutData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
			// Spans all four columns so the checkbox gets a row of its own.
			layoutData.horizontalSpan = 4;
			useDefaultDateSettings.setLayoutData(layoutData);
			useDefaultDateSettings.setSelection(useDefault);
		}

		Label styleLabel = mFormToolkit.createLabel(parent, Messages.getString("LeafNodeDetailsComposite.FORMAT_DATE_STYLE"));
		GridData layoutData = new GridData(SWT.BEGINNING, GridData.CENTER, false, false);
		// Style and type are shown only when locale settings are used, and the free pattern field
		// only when they are not.
		layoutData.exclude = !useDefault;
		styleLabel.setLayoutData(layoutData);

		final Combo dateStyleCombo = createCombo(parent, SWT.BORDER | SWT.READ_ONLY);
		layoutData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
		dateStyleCombo.setLayoutData(layoutData);
		layoutData.exclude = !useDefault;
		dateStyleCombo.add(Messages.getString("LeafNodeDetailsComposite.FORMAT_DATE_STYLE_FULL"));
		dateStyleCombo.add(Messages.getString("LeafNodeDetailsComposite.FORMAT_DATE_STYLE_LONG"));
		dateStyleCombo.add(Messages.getString("LeafNodeDetailsComposite.FORMAT_DATE_STYLE_MEDIUM"));
		dateStyleCombo.add(Messages.getString("LeafNodeDetailsComposite.FORMAT_DATE_STYLE_SHORT"));
		dateStyleCombo.setVisibleItemCount(4);
		if (useDefault) {
			// The combo index is stored as the date style value itself, so the entries full, long,
			// medium and short must stay in this order.
			dateStyleCombo.select(oldFormat.getDateStyle());
		}
		dateStyleCombo.setVisible(useDefault);
		dateStyleCombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				modifyDateFormatValue(formatType, dateStyleCombo);
			}
		});

		Label typeLabel = mFormToolkit.createLabel(parent, Messages.getString("LeafNodeDetailsComposite.FORMAT_DATE_TYPE"));
		layoutData = new GridData(SWT.BEGINNING, GridData.CENTER, false, false);
		layoutData.exclude = !useDefault;
		typeLabel.setLayoutData(layoutData);

		final Combo dateTypeCombo = createCombo(parent, SWT.BORDER | SWT.READ_ONLY);
		// Marks this combo so modifyDateFormatValue can tell it apart from the style combo, since
		// both are plain Combos.
		dateTypeCombo.setData(DateValueType.class.getName());
		layoutData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
		dateTypeCombo.setLayoutData(layoutData);
		layoutData.exclude = !useDefault;
		dateTypeCombo.add(Messages.getString("LeafNodeDetailsComposite.FORMAT_DATE_TYPE_DATE"));
		dateTypeCombo.add(Messages.getString("LeafNodeDetailsComposite.FORMAT_DATE_TYPE_TIME"));
		dateTypeCombo.add(Messages.getString("LeafNodeDetailsComposite.FORMAT_DATE_TYPE_DATETIME"));
		dateTypeCombo.setVisibleItemCount(3);
		if (useDefault) {
			// Selects by ordinal, so the entries date, time and date-time must follow the order of
			// DateValueType.
			dateTypeCombo.select(oldFormat.getType().ordinal());
		}
		dateTypeCombo.setVisible(useDefault);
		dateTypeCombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				modifyDateFormatValue(formatType, dateTypeCombo);
			}
		});

		final Label formatLabel = mFormToolkit.createLabel(parent, Messages.getString("LeafNodeDetailsComposite.FORMAT_DATE_FORMAT"));
		layoutData = new GridData(SWT.BEGINNING, GridData.CENTER, false, false);
		layoutData.exclude = useDefault;
		formatLabel.setLayoutData(layoutData);

		final Text dateFormatValue = mFormToolkit.createText(parent, "", SWT.SINGLE);
		layoutData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
		dateFormatValue.setLayoutData(layoutData);
		// The pattern field spans the three columns after its label.
		layoutData.horizontalSpan = 3;
		layoutData.exclude = useDefault;
		final ControlDecoration decoration = createDateFormatControlDecoration(dateFormatValue);
		if (!useDefault) {
			// Set before the modify listener below is added, so loading the pattern only validates
			// it and does not write it back.
			dateFormatValue.setText(oldFormat.getDateFormat() == null ? "" : String.valueOf(oldFormat.getDateFormat()));
			validateDateFormat(dateFormatValue, decoration);
		}
		dateFormatValue.setVisible(!useDefault);
		dateFormatValue.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				// The decoration is updated before the value is written. An invalid pattern is
				// still stored, only marked.
				validateDateFormat(dateFormatValue, decoration);
				modifyDateFormatValue(formatType, dateFormatValue);
			}
		});
		// Ties the decoration's lifetime to the text field.
		dateFormatValue.addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				decoration.dispose();
			}
		});

		if (useDefaultDateSettings != null) {
			useDefaultDateSettings.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					boolean isLoading = mLoading;
					boolean value = ((Button) e.widget).getSelection();
					// Writes the flag first, so the format read inside the try already carries it.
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
						dateTypeCombo.select(current.getType().ordinal());
						((GridData) dateTypeCombo.getLayoutData()).exclude = !value;
						typeLabel.setVisible(value);
						((GridData) typeLabel.getLayoutData()).exclude = !value;
						dateFormatValue.setVisible(!value);
						((GridData) dateFormatValue.getLayoutData()).exclude = value;
						dateFormatValue.setText((value || current.getDateFormat() == null) ? "" : String.valueOf(current
								.getDateFormat()));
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
	 * Creates the boolean format controls.
	 *
	 * @param parent The parent group.
	 * @param format The current node format.
	 * @param formatType see {@link FormatType}
	 */
	private void createBooleanFormatControls(Composite parent, AbstractValueFormat format, FormatType formatType) {
		BooleanValueFormat booleanFormat = null;
		if (format instanceof BooleanValueFormat) {
			booleanFormat = (BooleanValueFormat) format;
		}
		BooleanValueFormat defaultFormat = formatType.isOutput() ? BooleanValueFormat.createOutputDefault() : BooleanValueFormat
				.createInputDefault();
		Label label = mFormToolkit.createLabel(parent, Messages.getString("LeafNodeDetailsComposite.FORMAT_TRUE_VALUE"));
		GridData layoutData = new GridData(SWT.BEGINNING, GridData.CENTER, false, false);
		label.setLayoutData(layoutData);

		final Text trueValue = mFormToolkit.createText(parent, "", SWT.SINGLE);
		layoutData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
		trueValue.setLayoutData(layoutData);

		// With an existing format, a null value shows as empty. Without one, the default's values
		// are shown, but nothing is written until the user edits.
		String text = booleanFormat != null ? (booleanFormat.getTrueValue() != null ? booleanFormat.getTrueValue() : "")
				: defaultFormat.getTrueValue();
		// Filled before the listener exists, so showing default values writes nothing until the
		// user types.
		trueValue.setText(text);
		trueValue.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				modifyBooleanFormatValue(formatType, trueValue, true);
			}
		});

		label = mFormToolkit.createLabel(parent, Messages.getString("LeafNodeDetailsComposite.FORMAT_FALSE_VALUE"));
		layoutData = new GridData(SWT.BEGINNING, GridData.CENTER, false, false);
		label.setLayoutData(layoutData);

		final Text falseValue = mFormToolkit.createText(parent, "", SWT.SINGLE);
		layoutData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
		falseValue.setLayoutData(layoutData);
		text = booleanFormat != null ? (booleanFormat.getFalseValue() != null ? booleanFormat.getFalseValue() : "") : defaultFormat
				.getFalseValue();
		falseValue.setText(text);
		falseValue.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				modifyBooleanFormatValue(formatType, falseValue, false);
			}
		});
	}

	/**
	 * Creates the text format controls.
	 *
	 * @param parent The parent group.
	 * @param format The current node format.
	 */
	private void createTextFormatControls(Composite parent, AbstractValueFormat format) {
		TextValueFormat textFormat = null;
		if (format instanceof TextValueFormat) {
			textFormat = (TextValueFormat) format;
		}
		Label label = mFormToolkit.createLabel(parent, Messages.getString("LeafNodeDetailsComposite.FORMAT_PREFIX_VALUE"));
		GridData layoutData = new GridData(SWT.BEGINNING, GridData.CENTER, false, false);
		label.setLayoutData(layoutData);

		final Text prefixValue = mFormToolkit.createText(parent, "", SWT.SINGLE);
		layoutData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
		prefixValue.setLayoutData(layoutData);
		prefixValue.setText((textFormat != null && textFormat.getTextPrefix() != null) ? textFormat.getTextPrefix() : "");
		prefixValue.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				TextValueFormat oldFormat = null;
				if (mSubtype.getOutputFormat() instanceof TextValueFormat) {
					oldFormat = (TextValueFormat) mSubtype.getOutputFormat();
				}
				TextValueFormat newFormat;
				if (oldFormat != null) {
					// The existing format is cloned so the change reaches the subtype only through
					// mOperations.
					newFormat = (TextValueFormat) oldFormat.clone();
				} else {
					newFormat = TextValueFormat.createDefault();
				}
				newFormat.setTextPrefix(prefixValue.getText());
				mOperations.changeOutputFormat(mSubtype, newFormat);
				updateFormattingExample();
			}
		});

		label = mFormToolkit.createLabel(parent, Messages.getString("LeafNodeDetailsComposite.FORMAT_SUFFIX_VALUE"));
		layoutData = new GridData(SWT.BEGINNING, GridData.CENTER, false, false);
		label.setLayoutData(layoutData);

		final Text suffixValue = mFormToolkit.createText(parent, "", SWT.SINGLE);
		layoutData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
		suffixValue.setLayoutData(layoutData);
		suffixValue.setText((textFormat != null && textFormat.getTextSuffix() != null) ? textFormat.getTextSuffix() : "");
		suffixValue.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				TextValueFormat oldFormat = null;
				if (mSubtype.getOutputFormat() instanceof TextValueFormat) {
					oldFormat = (TextValueFormat) mSubtype.getOutputFormat();
				}
				TextValueFormat newFormat;
				if (oldFormat != null) {
					newFormat = (TextValueFormat) oldFormat.clone();
				} else {
					newFormat = TextValueFormat.createDefault();
				}
				newFormat.setTextSuffix(suffixValue.getText());
				mOperations.changeOutputFormat(mSubtype, newFormat);
				updateFormattingExample();
			}
		});
	}

	/**
	 * Get's the value format existing for the current subtype.
	 *
	 * @return The existing format or a default value format.
	 */
	private AbstractValueFormat getValueFormat() {
		AbstractValueFormat current = mSubtype.getOutputFormat();
		if (current == null) {
			current = DataModelNodeFormatFactory.getInstance()
					.createDefaultDataModelNodeFormat(mSubtype.getDataType(), true, Locale.getDefault());
		} else {
			// A clone is changed and passed to mOperations rather than editing the subtype's
			// format in place.
			current = current.clone();
		}
		return current;
	}

	/**
	 * Sets the selection states of the escape option buttons.
	 *
	 * @param escapeOptionsValue The value of the escape options.
	 */
	private void setEscapeOptionButtons(int escapeOptionsValue) {
		// Same bits as in createEscapeDetails, where 0x10 is 16, 0x20 is 32 and 0x40 is 64. A
		// value of 5 checks only the caret and semicolon buttons.
		mEscapeCaretButton.setSelection((escapeOptionsValue & 1) != 0);
		mEscapeHashButton.setSelection((escapeOptionsValue & 8) != 0);
		mEscapeSemicolonButton.setSelection((escapeOptionsValue & 4) != 0);
		mEscapeUnderscoreButton.setSelection((escapeOptionsValue & 2) != 0);
		mEscapeStartingDotButton.setSelection((escapeOptionsValue & 0x10) != 0);
		mEscapeApostropheButton.setSelection((escapeOptionsValue & 0x20) != 0);
		mEscapeLeftAngleBracketButton.setSelection((escapeOptionsValue & 0x40) != 0);
	}

	/**
	 * Changes the existing escape option setting with the new setting.
	 *
	 * @param optionSet The new state of the option.
	 * @param value The new value of the option.
	 */
	protected void modifyEscapeOption(boolean optionSet, int value) {
		AbstractValueFormat current = getValueFormat();
		int escapeOptions = current.getEscapeOptions();
		// Only the clicked option's bit is passed, together with its new state.
		escapeOptions = SpecialCharacters.setRetainValue(escapeOptions, value, optionSet);
		current.setEscapeOptions(escapeOptions);
		mOperations.changeOutputFormat(mSubtype, current);
		updateFormattingExample();
	}

	/**
	 * Returns the format previously assigned to the current data node.
	 *
	 * @param type The format type, see {@link FormatType}
	 * @return The format of the passed type or null.
	 */
	private AbstractValueFormat getFormat(FormatType type) {
		// Checked in the order output, input, edit. A type matching none returns null, and callers
		// fall back to defaults.
		if (type.isOutput()) {
			return mSubtype.getOutputFormat();
		}
		if (type.isInput()) {
			return mSubtype.getInputFormat();
		}
		if (type.isEdit()) {
			return mSubtype.getEditFormat();
		}
		return null;
	}

	/**
	 * Returns the default locale active for this composite.
	 *
	 * @return The locale used as default locale.
	 */
	private Locale getDefaultLocale() {
		return DataMappingUtils.getDefaultLocale();
	}

	/**
	 * Creates an example output based on input example value.
	 *
	 * @param inputExample The Example input value.
	 * @return Example output value.
	 */
	private String resolveOutputValue(String inputExample, Locale locale) {
		// The output example passes through the input side first. The example string is parsed
		// with the subtype, and the normalized value is then formatted with the output format.
		String normalizedInputValue = DataModelNodeValueParser.parse(mSubtype, inputExample);
		String outputExample = DataModelNodeValueFormatter.format(mSubtype.getOutputFormat(), normalizedInputValue, locale);
		return outputExample;
	}

	/**
	 * change visibilities of input example labels.
	 *
	 * @param visible The new visibility
	 * @param inputExampleLabel The label of example
	 * @param inputExample The value of example
	 */
	private void updateExampleVisibility(boolean visible, Label inputExampleLabel, Label inputExample) {
		inputExampleLabel.setVisible(visible);
		((GridData) inputExampleLabel.getLayoutData()).exclude = !visible;
		inputExample.setVisible(visible);
		((GridData) inputExample.getLayoutData()).exclude = !visible;
	}

	/**
	 * Creates a combo box with the passed style.
	 *
	 * @param parent The parent group.
	 * @param style The style to create an editable or read-only combo box.
	 * @return The created combo box.
	 */
	protected Combo createCombo(Composite parent, int style) {
		return SWTUtils.createCombo(parent, mFormToolkit, style);
	}

	/**
	 * Creates a control to maintain the decimal separator.
	 *
	 * @param parent The parent group.
	 * @param oldFormat The number format of the surrounding node.
	 * @param useDefault True, when the default values of the locale shall be used.
	 * @param formatType see {@link FormatType}
	 * @return The created control.
	 */
	protected Text createDecimalSeparatorControls(Composite parent, final NumberValueFormat oldFormat, boolean useDefault,
			final FormatType formatType) {
		final Text decimalSeparatorValue = mFormToolkit.createText(parent, "", SWT.SINGLE);
		GridData layoutData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
		decimalSeparatorValue.setLayoutData(layoutData);
		// At most one character, since only the first character is stored as the separator.
		decimalSeparatorValue.setTextLimit(1);
		if (!useDefault) {
			decimalSeparatorValue.setText(oldFormat.getDecimalSeparator() == 0 ? "" : String.valueOf(oldFormat
					.getDecimalSeparator()));
		}
		decimalSeparatorValue.setEnabled(!useDefault);
		decimalSeparatorValue.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				modifyNumberFormatValue(formatType, decimalSeparatorValue, true);
			}
		});
		decimalSeparatorValue.addFocusListener(new FocusAdapter() {
			public void focusGained(FocusEvent e) {
				decimalSeparatorValue.selectAll();
			}
		});
		return decimalSeparatorValue;
	}

	/**
	 * Creates a control to maintain the thousand separator.
	 *
	 * @param parent The parent group.
	 * @param oldFormat The number format of the surrounding node.
	 * @param useDefault True, when the default values of the locale shall be used.
	 * @param formatType see {@link FormatType}
	 * @return The created control.
	 */
	protected Text createThousandSeparatorControls(Composite parent, final NumberValueFormat oldFormat, boolean useDefault,
			final FormatType formatType) {
		final Text thousandSeparatorValue = mFormToolkit.createText(parent, "", SWT.SINGLE);
		GridData layoutData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
		thousandSeparatorValue.setLayoutData(layoutData);
		thousandSeparatorValue.setTextLimit(1);
		if (!useDefault) {
			thousandSeparatorValue.setText(oldFormat.getThousandSeparator() == 0 ? "" : String.valueOf(oldFormat
					.getThousandSeparator()));
		}
		thousandSeparatorValue.setEnabled(!useDefault);
		thousandSeparatorValue.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				modifyNumberFormatValue(formatType, thousandSeparatorValue, false);
			}
		});
		thousandSeparatorValue.addFocusListener(new FocusAdapter() {
			public void focusGained(FocusEvent e) {
				thousandSeparatorValue.selectAll();
			}
		});
		return thousandSeparatorValue;
	}

	/**
	 * Sets all dynamic available currency symbols to the combo box.
	 *
	 * @param currencySymbol The symbol combo box.
	 */
	protected void setCurrencySymbolProposals(Combo currencySymbol) {
		List<String> symbols = new ArrayList<String>();

		// Fixed proposals are the symbol and code for Germany and for the US. The default locale's
		// pair is placed in front only when its symbol is not yet listed.
		Currency currency = Currency.getInstance(Locale.GERMANY);
		symbols.add(currency.getSymbol(Locale.GERMANY));
		symbols.add(currency.getCurrencyCode());
		currency = Currency.getInstance(Locale.US);
		symbols.add(currency.getSymbol(Locale.US));
		symbols.add(currency.getCurrencyCode());
		// Currency.getInstance throws IllegalArgumentException for a locale without a supported
		// country, so the default locale must carry one.
		currency = Currency.getInstance(getDefaultLocale());
		if (!symbols.contains(currency.getSymbol())) {
			symbols.add(0, currency.getCurrencyCode());
			// Inserted after the code at index 0, so the symbol ends up first and the code second.
			symbols.add(0, currency.getSymbol());
		}
		currencySymbol.setItems(symbols.toArray(new String[symbols.size()]));
	}

	private void reloadCurrencyFormatCombo(Combo currencyFormat) {
		// Only called for number subtypes. An absent output format falls back to the output
		// default for the current locale.
		NumberValueFormat format = (NumberValueFormat) mSubtype.getOutputFormat();
		if (format == null) {
			format = NumberValueFormat.createOutputDefault(getDefaultLocale());
		}
		boolean useLocaleSettings = format.isUseLocaleSettings();
		// mLoading is saved and restored around the refill, so a nested call leaves the caller's
		// flag intact.
		boolean loading = mLoading;
		try {
			mLoading = true;
			currencyFormat.removeAll();
			// With locale settings, the combo is left empty and disabled. Entries are built only
			// from the format's own symbol and separator.
			if (!useLocaleSettings) {
				// use general decimal format symbols based on the default locale for default values, which
				// will be replaced with the settings defined by the user.
				DecimalFormatSymbols symbols = new DecimalFormatSymbols(getDefaultLocale());
				String currencySymbol = useLocaleSettings ? symbols.getCurrencySymbol() : format.getCurrencySymbol();
				char decimalSeparator = useLocaleSettings ? symbols.getDecimalSeparator() : format.getDecimalSeparator();
				// Entries are added in CurrencyFormatType order, so a combo index equals the
				// ordinal. The select below and modifyCurrencyFormat rely on this.
				for (CurrencyFormatType type : CurrencyFormatType.values()) {
					currencyFormat.add(type.toFormatString(currencySymbol, decimalSeparator));
				}
				currencyFormat.select(format.getCurrencyFormatType().ordinal());
			}
		} finally {
			mLoading = loading;
		}
		currencyFormat.setEnabled(!useLocaleSettings);
	}

	/**
	 * Modify the prefix or suffix of the number format based on the control value.
	 *
	 * @param control The control with the value to set.
	 * @param isPrefix True, when the prefix shall be set; false, when the suffix shall be changed.
	 */
	private void modifyNumberFormatPrefixSuffix(Text control, boolean isPrefix) {
		NumberValueFormat defaultFormat = NumberValueFormat.createOutputDefault(getDefaultLocale());
		NumberValueFormat oldFormat = (NumberValueFormat) mSubtype.getOutputFormat();
		if (oldFormat == null) {
			oldFormat = defaultFormat;
		}
		NumberValueFormat newFormat = (NumberValueFormat) oldFormat.clone();
		if (isPrefix) {
			newFormat.setTextPrefix(control.getText());
		} else {
			newFormat.setTextSuffix(control.getText());
		}
		mOperations.changeOutputFormat(mSubtype, newFormat);
		updateFormattingExample();
	}

	/**
	 * Modify the output format type of the number format based on the passed type.
	 *
	 * @param type The new number format type to set.
	 */
	private void modifyNumberFormatType(NumberValueFormatType type) {
		NumberValueFormat oldFormat = (NumberValueFormat) mSubtype.getOutputFormat();
		if (oldFormat == null) {
			oldFormat = NumberValueFormat.createOutputDefault(getDefaultLocale());
		}
		NumberValueFormat newFormat = (NumberValueFormat) oldFormat.clone();
		newFormat.setType(type);
		mOperations.changeOutputFormat(mSubtype, newFormat);
		updateFormattingExample();
	}

	private void layoutFormatComposite() {
		layout(true, true);
		int height = ((Composite) mScrolledComposite.getContent()).computeSize(SWT.DEFAULT, SWT.DEFAULT).y;
		mScrolledComposite.setMinHeight(height);
	}

	/**
	 * Modify the currently set number format based on the control value.
	 *
	 * @param formatType The format type.
	 * @param control The control with the value to set.
	 * @param isDecimalSeparator Flag whether the decimal separator shall be set.
	 */
	private void modifyNumberFormatValue(FormatType formatType, Control control, boolean isDecimalSeparator) {
		NumberValueFormat defaultFormat = formatType.isOutput() ? NumberValueFormat.createOutputDefault(getDefaultLocale())
				: NumberValueFormat.createInputDefault(Locale.US);
		NumberValueFormat oldFormat = (NumberValueFormat) getFormat(formatType);
		if (oldFormat == null) {
			oldFormat = defaultFormat;
		}
		NumberValueFormat newFormat = (NumberValueFormat) oldFormat.clone();
		if (control instanceof Text) {
			if (isDecimalSeparator) {
				// An empty field stores '\0' to mean no separator. Only the first character
				// counts, and the text limit of 1 keeps the field to one character.
				newFormat
						.setDecimalSeparator(StringUtilities.isEmpty(((Text) control).getText()) ? '\0' : ((Text) control).getText()
								.charAt(0));
			} else {
				newFormat.setThousandSeparator(StringUtilities.isEmpty(((Text) control).getText()) ? '\0' : ((Text) control).getText()
						.charAt(0));
			}
		} else {
			// Any control other than Text is the locale checkbox.
			newFormat.setUseLocaleSettings(((Button) control).getSelection());
		}
		// Routed by format type so that one method serves input, output and edit controls. A type
		// matching none of these writes nothing but still refreshes the example.
		if (formatType.isOutput()) {
			mOperations.changeOutputFormat(mSubtype, newFormat);
		} else if (formatType.isInput()) {
			mOperations.changeInputFormat(mSubtype, newFormat);
		} else if (formatType.isEdit()) {
			mOperations.changeEditFormat(mSubtype, newFormat);
		}
		updateFormattingExample();
	}

	/**
	 * Modify the number of fractional digits based on the combo's value.
	 *
	 * @param combo The combo whose selection value shall be read and set to the formatter.
	 */
	private void modifyNumberFractionalDigits(Combo combo) {
		NumberValueFormat oldFormat = (NumberValueFormat) mSubtype.getOutputFormat();
		if (oldFormat == null) {
			oldFormat = NumberValueFormat.createOutputDefault(getDefaultLocale());
		}
		NumberValueFormat newFormat = (NumberValueFormat) oldFormat.clone();
		int selectionIndex = combo.getSelectionIndex();
		if (selectionIndex != -1) {
			// Reverses the offset used when the combo was filled: index 0, the blank entry, gives
			// -1 (unset) and index 3 gives 2 digits. With no selection the count is also -1.
			newFormat.setFractionalDigits(selectionIndex - 1);
		} else {
			newFormat.setFractionalDigits(-1);
		}
		mOperations.changeOutputFormat(mSubtype, newFormat);
		updateFormattingExample();
	}

	/**
	 * Modify the number of leading zeros based on the spinner's value.
	 *
	 * @param spinner The spinner whose selection value shall be read and set to the formatter.
	 */
	private void modifyNumberLeadingZeros(Spinner spinner) {
		NumberValueFormat oldFormat = (NumberValueFormat) mSubtype.getOutputFormat();
		if (oldFormat == null) {
			oldFormat = NumberValueFormat.createOutputDefault(getDefaultLocale());
		}
		NumberValueFormat newFormat = (NumberValueFormat) oldFormat.clone();
		newFormat.setLeadingZeroes(spinner.getSelection());
		mOperations.changeOutputFormat(mSubtype, newFormat);
		updateFormattingExample();
	}

	/**
	 * Modify the number format symbol / format based on the combo's value.
	 *
	 * @param combo The combo whose selection value shall be read and set to the formatter.
	 * @param symbol True: When the value shall be set to the symbol; otherwise to the format.
	 */
	private void modifyCurrencyFormat(Combo combo, boolean symbol) {
		NumberValueFormat oldFormat = (NumberValueFormat) mSubtype.getOutputFormat();
		if (oldFormat == null) {
			oldFormat = NumberValueFormat.createOutputDefault(getDefaultLocale());
		}
		NumberValueFormat newFormat = (NumberValueFormat) oldFormat.clone();
		if (symbol) {
			newFormat.setCurrencySymbol(combo.getText());
		} else {
			// With no selection, the currency format type stays as it was.
			int selection = combo.getSelectionIndex();
			if (selection != -1) {
				newFormat.setCurrencyFormatType(CurrencyFormatType.values()[selection]);
			}
		}
		mOperations.changeOutputFormat(mSubtype, newFormat);
		updateFormattingExample();
	}

	/**
	 * Modify the data format node's value based on the control's value.
	 *
	 * @param formatType The format type.
	 * @param control The control whose selection value shall be read and set to the formatter.
	 */
	private void modifyDateFormatValue(FormatType formatType, Control control) {
		DateValueFormat oldFormat = (DateValueFormat) getFormat(formatType);
		if (oldFormat == null) {
			oldFormat = formatType.isOutput() ? DateValueFormat.createOutputDefault(getDefaultLocale()) : DateValueFormat
					.createInputDefault(Locale.US);
		}
		DateValueFormat newFormat = (DateValueFormat) oldFormat.clone();
		if (control instanceof Text) {
			newFormat.setDateFormat(((Text) control).getText());
		} else if (control instanceof Combo) {
			int selectionIndex = ((Combo) control).getSelectionIndex();
			if (selectionIndex != -1) {
				// The type combo carries the DateValueType class name as data. Any other combo is
				// the style combo.
				if (DateValueType.class.getName().equals(control.getData())) {
					newFormat.setType(DateValueType.values()[selectionIndex]);
				} else {
					// The style combo's index is stored unchanged as the date style. It must match
					// the order in which that combo was filled.
					newFormat.setDateStyle(selectionIndex);
				}
			}
		} else {
			// Any control that is neither Text nor Combo is the locale checkbox.
			newFormat.setUseLocaleSettings(((Button) control).getSelection());
		}
		if (formatType.isOutput()) {
			mOperations.changeOutputFormat(mSubtype, newFormat);
		} else if (formatType.isInput()) {
			mOperations.changeInputFormat(mSubtype, newFormat);
		} else if (formatType.isEdit()) {
			mOperations.changeEditFormat(mSubtype, newFormat);
		}
		updateFormattingExample();
	}

	/**
	 * Creates the decoration to indicate an invalid date format.
	 *
	 * @param text The control with the date format
	 * @return The created error decoration for the date format control.
	 */
	private ControlDecoration createDateFormatControlDecoration(final Text text) {
		// Hidden here; the caller sets the final visibility from the locale settings flag.
		text.setVisible(false);
		ControlDecoration decoration = new ControlDecoration(text, ERROR_ICON_POSITION, text.getParent());
		// Starts hidden; validateDateFormat shows it for an invalid pattern.
		decoration.hide();
		decoration.setImage(DataMappingPlugin.getImage("icons/error.gif"));
		decoration.setMarginWidth(ERROR_ICON_BORDER_WIDTH);
		decoration.setDescriptionText(Messages.getString("LeafNodeDetailsComposite.InvalidDateFormatHint"));
		return decoration;
	}

	/**
	 * Validates the current date format and manipulates the decoration's visibility based on the validation result.
	 *
	 * @param dateFormatValue The text control with the set date format.
	 * @param decoration The decoration to show the result of the date format validation.
	 */
	private void validateDateFormat(Text dateFormatValue, ControlDecoration decoration) {
		if (DateValueFormat.isValidPattern(dateFormatValue.getText())) {
			decoration.hide();
		} else {
			decoration.show();
		}
	}

	/**
	 * Set the text for true/false values from the control.
	 *
	 * @param formatType The format type.
	 * @param text The text control with the new text.
	 * @param isTrueValue True, when the value shall be set for the true-value; false. when the value shall be set for the false-value.
	 */
	private void modifyBooleanFormatValue(FormatType formatType, Text text, boolean isTrueValue) {
		BooleanValueFormat newFormat;
		BooleanValueFormat oldFormat = (BooleanValueFormat) getFormat(formatType);
		if (oldFormat != null) {
			newFormat = (BooleanValueFormat) oldFormat.clone();
		} else {
			// With no format yet, a default for the side being edited is created, and the typed
			// value is applied to it.
			newFormat = formatType.isOutput() ? BooleanValueFormat.createOutputDefault() : BooleanValueFormat.createInputDefault();
		}
		if (isTrueValue) {
			newFormat.setTrueValue(text.getText());
		} else {
			newFormat.setFalseValue(text.getText());
		}
		if (formatType.isOutput()) {
			mOperations.changeOutputFormat(mSubtype, newFormat);
		} else if (formatType.isInput()) {
			mOperations.changeInputFormat(mSubtype, newFormat);
		} else if (formatType.isEdit()) {
			mOperations.changeEditFormat(mSubtype, newFormat);
		}
		updateFormattingExample();
	}

	/**
	 * Converts the passed string to a number using the number format.
	 *
	 * @param s The string value.
	 * @return The converted number when the number could be parsed; otherwise null.
	 */
	protected Number stringToNumber(String s) {
		// A string counts only if all of it parses with the default-locale NumberFormat. For
		// "12abc", parsing stops at index 2, which is not the length 5, so the result is null. An
		// empty string also yields null.
		ParsePosition position = new ParsePosition(0);
		Number number = NumberFormat.getInstance().parse(s, position);
		Number result;
		if (number == null || position.getErrorIndex() != -1 || position.getIndex() != s.length()) {
			result = null;
		} else {
			result = number;
		}
		return result;
	}

	/**
	 * Only input and output format scripts have helpers. Any other type yields null.
	 */
	public SubtypeScriptEditorHelper getNodeScriptEditor(ScriptType scriptType) {
		if (scriptType == ScriptType.INPUT_FORMAT) {
			return mInputFormatScriptEditor;
		} else if (scriptType == ScriptType.OUTPUT_FORMAT) {
			return mOutputFormatScriptEditor;
		} else {
			return null;
		}
	}

	/**
	 * Other script types are ignored.
	 */
	private void setNodeScriptEditor(ScriptType scriptType, SubtypeScriptEditorHelper editorHelper) {
		if (scriptType == ScriptType.INPUT_FORMAT) {
			mInputFormatScriptEditor = editorHelper;
		} else if (scriptType == ScriptType.OUTPUT_FORMAT) {
			mOutputFormatScriptEditor = editorHelper;
		}
	}

	/**
	 * Output defaults use the JVM default locale and input defaults use Locale.US, as in
	 * updateFormattingExample.
	 */
	private AbstractValueFormat createDefaultOutputFormat() {
		return DataModelNodeFormatFactory.getInstance().createDefaultDataModelNodeFormat(mSubtype.getDataType(), true,
				Locale.getDefault());
	}

	private AbstractValueFormat createDefaultInputFormat() {
		return DataModelNodeFormatFactory.getInstance().createDefaultDataModelNodeFormat(mSubtype.getDataType(), false, Locale.US);
	}

	/**
	 * Adds the selection listener to the script button.
	 *
	 * @param btnScript script button, which enables or disables {@link SubtypeScriptEditorHelper}
	 * @param parent parent of script composite
	 * @param format output or input format with {@code getScript} and {@code setScript} methods
	 * @param scriptType script type, which should be used in {@link SubtypeScriptEditorHelper}
	 * @param formatParent composite, which contains original format foem {@link NumberValueFormat}, {@link TextValueFormat},
	 *            {@link BooleanValueFormat}, {@link DateValueFormat}
	 * @param scriptEditorParent parent of {@link SubtypeScriptEditorHelper}
	 * @param formatType FormatType of subtype
	 */
	private void addButtonScriptSelListener(final Button btnScript, final Composite parent, final AbstractValueFormat format,
			final ScriptType scriptType, final Composite formatParent, final Composite scriptEditorParent, final FormatType formatType) {
		btnScript.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// This is the only listener in the class that returns early while mLoading is set.
				// The other listeners write to the subtype regardless of the flag.
				if (!mLoading) {// abort if mLoading is set!
					AbstractValueFormat oldFormat;
					if (formatType.isOutput()) {
						oldFormat = mSubtype.getOutputFormat() != null ? mSubtype.getOutputFormat() : createDefaultOutputFormat();
					} else {
						oldFormat = mSubtype.getInputFormat() != null ? mSubtype.getInputFormat() : createDefaultInputFormat();
					}
					// The existing or default format is cloned, and only its script is changed.
					AbstractValueFormat clone = oldFormat.clone();
					Button btnScriptE = (Button) e.widget;
					boolean selection = btnScriptE.getSelection();
					updateScriptComposite(parent, selection, scriptType, formatParent, scriptEditorParent, btnScriptE);
					// Only valid after the updateScriptComposite call above, which creates the
					// helper for this script type if none exists. Unchecking the button stores an
					// empty script.
					String script = selection ? getNodeScriptEditor(scriptType).getScriptEditor().getViewer().getDocument().get() : "";
					clone.setScript(script);
					// The example for this side is hidden while a script is used.
					boolean visible = !selection;
					if (formatType.isOutput()) {
						mOperations.changeOutputFormat(mSubtype, clone);
						updateExampleVisibility(visible, mOutputExampleLabel, mOutputExample);
					} else {
						mOperations.changeInputFormat(mSubtype, clone);
						updateExampleVisibility(visible, mInputExampleLabel, mInputExample);
					}
					mExampleGroup.getParent().layout(true, true);
				}
			}
		});
	}

	void updateScriptComposite(Composite parent, boolean scriptVisible, ScriptType scriptType, Control formatParent,
			Composite scriptEditorParent, Button btnScript) {
		// Syncs the checkbox first, because this is also called at creation with the format's
		// computed state rather than from a click.
		btnScript.setSelection(scriptVisible);
		// The helper is created lazily, once per script type, inside the current
		// scriptEditorParent, and loads the subtype's script.
		if (getNodeScriptEditor(scriptType) == null) {
			setNodeScriptEditor(scriptType, new SubtypeScriptEditorHelper(mEditor, scriptEditorParent, scriptType));
			getNodeScriptEditor(scriptType).doLoad(mSubtype);
		}
		((GridData) scriptEditorParent.getLayoutData()).exclude = !scriptVisible;
		scriptEditorParent.setVisible(scriptVisible);
		if (formatParent != null) {
			((GridData) formatParent.getLayoutData()).exclude = scriptVisible;
			formatParent.setVisible(!scriptVisible);
		}
		GridData layoutData = (GridData) parent.getLayoutData();
		// While the script editor is shown, the group takes the spare vertical space so the editor
		// keeps its 200 pixel minimum. Otherwise the group sits at the top at its natural height.
		layoutData.grabExcessVerticalSpace = scriptVisible;
		layoutData.verticalAlignment = scriptVisible ? SWT.FILL : SWT.BEGINNING;
		parent.getParent().layout(true, true);
		// With expandVertical set, the scrolled composite shows a scrollbar only when the view is
		// smaller than this minimum height, so the height is recomputed after every layout change.
		mScrolledComposite.setMinHeight(mScrolledComposite.getContent().computeSize(SWT.DEFAULT, SWT.DEFAULT, true).y);
	}

	@Override
	public void dispose() {
		// The script editor helpers are disposed and cleared before the composite itself.
		if (mInputFormatScriptEditor != null) {
			mInputFormatScriptEditor.dispose();
			mInputFormatScriptEditor = null;
		}
		if (mOutputFormatScriptEditor != null) {
			mOutputFormatScriptEditor.dispose();
			mOutputFormatScriptEditor = null;
		}
		super.dispose();
	}
}
