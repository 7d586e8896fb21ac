package de.dorrevia.tools.xml.config.moms.nodeeditor;

import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.tools.xml.config.moms.Messages;
import de.dorrevia.tools.xml.config.ui.nodeeditor.IDynamicNodeEditor;
import de.dorrevia.tools.xml.config.ui.nodeeditor.INodeEditorDynamicDataProvider;
import de.dorrevia.tools.xml.config.ui.nodeeditor.INodeEditorSettings;
import de.dorrevia.tools.xml.config.ui.nodeeditor.INodeEditorValueProvider;
import de.dorrevia.tools.xml.config.ui.nodeeditor.INodeValueProvider;
import de.dorrevia.tools.xml.config.ui.nodeeditor.impl.BaseNodeEditor;
import de.dorrevia.tools.xml.config.ui.nodeeditor.impl.NodeEditorFactory;
import de.dorrevia.tools.xml.config.ui.nodeeditor.impl.StringNodeEditor;

import java.beans.PropertyChangeEvent;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * Node editor for stacks that are to be executed in "online"-mode.<br>
 * There are two ways to configure this mode:<br>
 * <ul>
 * <li>Execute the stack after passing a given amount of seconds
 * <li>Execute the stack if the given cron pattern matches
 * </ul>
 * 
 */
public class OnlineStackNodeEditor implements IDynamicNodeEditor {

	@Override
	public INodeEditorSettings getSettings() {
		return mSecondsNodeEditor.getSettings();
	}

	/**
	 * Called once per sub-node, and the node name selects which sub-editor is built. Both
	 * onlineStackSleepSeconds and onlineStackCronPattern must arrive before createContent. Any
	 * other name throws.
	 */
	@Override
	public void setSettings(INodeEditorSettings settings) {

		String stackNodeName = settings.getNodeDeclaration().getName();
		String subEditorId = settings.getEditorParamValue(PARAM_SUBEDITOR_ID_FOR_ONLINE_STACK);
		if ("onlineStackSleepSeconds".equals(stackNodeName)) { //$NON-NLS-1$
			mSecondsNodeEditor = (BaseNodeEditor) NodeEditorFactory.getNodeEditor(subEditorId, settings, mDynamicDataProvider);
		} else if ("onlineStackCronPattern".equals(stackNodeName)) { //$NON-NLS-1$
			mCronNodeEditor = (BaseNodeEditor) NodeEditorFactory.getNodeEditor(subEditorId, settings, mDynamicDataProvider);
		} else {
			throw new RuntimeException("unknown value provider"); //$NON-NLS-1$
		}

		BaseNodeEditor nodeEditor = getNodeEditor(stackNodeName);
		nodeEditor.setSettings(settings);
	}

	@Override
	public void createContent(Composite parent, FormToolkit toolkit, int columnSpan) {

		// checkbox to (de)activate the online stack mode
		String label = Messages.getString("OnlineStackEditor.OnlineCheckbox"); //$NON-NLS-1$
		toolkit.createLabel(parent, label);
		mOnlineCheckbox = toolkit.createButton(parent, "", SWT.CHECK); //$NON-NLS-1$
		GridData gdOnline = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false);
		// The checkbox fills the columns left after its label.
		gdOnline.horizontalSpan = columnSpan - 1;
		gdOnline.horizontalIndent = 0;
		mOnlineCheckbox.setLayoutData(gdOnline);
		// if the online stack is deactivated, remember the values and reset them
		mOnlineCheckbox.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				boolean selection = mOnlineCheckbox.getSelection();
				// Unchecking saves both values and writes "0" and "" so the model holds no
				// schedule. The saved values come back only when a radio button is chosen again.
				if (!selection) {
					INodeValueProvider valueProviderSeconds = mSecondsNodeEditor.getValueProvider();
					INodeValueProvider valueProviderCron = mCronNodeEditor.getValueProvider();
					mPreviousSeconds = valueProviderSeconds.getValue();
					mPreviousCron = valueProviderCron.getValue();
					valueProviderSeconds.setValue(DEFAULT_SLEEP_VALUE);
					valueProviderCron.setValue(""); //$NON-NLS-1$
				} else {
					// After an uncheck the values are "0" and "", so this changes no radio unless
					// the values were edited meanwhile.
					refreshRadioButtons(false);
				}

				refreshVisibility();
				setEditorFocus();
			}
		});

		// group containing the two editors and two corresponding radio buttons
		mGroup = new Group(parent, SWT.SHADOW_NONE);
		// One extra column so each radio button sits in front of an editor spanning columnSpan
		// columns.
		GridLayout layoutGroup = new GridLayout(columnSpan + 1, false);
		mGroup.setLayout(layoutGroup);
		GridData layoutDataGroup = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
		layoutDataGroup.horizontalSpan = columnSpan;
		mGroup.setLayoutData(layoutDataGroup);

		mRadioSeconds = toolkit.createButton(mGroup, "", SWT.RADIO); //$NON-NLS-1$
		mSecondsNodeEditor.setErrorLabelDelimColumns(2);
		mSecondsNodeEditor.createContent(mGroup, toolkit, columnSpan);

		mRadioCron = toolkit.createButton(mGroup, "", SWT.RADIO); //$NON-NLS-1$
		mCronNodeEditor.setErrorLabelDelimColumns(2);
		mCronNodeEditor.createContent(mGroup, toolkit, columnSpan);

		// activate/deactivate editor if radio button is clicked
		mRadioSeconds.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				boolean radioSelected = mRadioSeconds.getSelection();
				// Seconds and cron are exclusive in the model. Choosing seconds saves and clears
				// cron, then restores any seconds value saved earlier.
				if (radioSelected) {
					INodeValueProvider valueProvider = mCronNodeEditor.getValueProvider();
					mPreviousCron = valueProvider.getValue();
					valueProvider.setValue(""); //$NON-NLS-1$
					if (mPreviousSeconds != null) {
						mSecondsNodeEditor.getValueProvider().setValue(mPreviousSeconds);
					}
					refreshEditors();
				}

				refreshVisibility();
				mSecondsNodeEditor.setFocus();
			}
		});

		mRadioCron.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				boolean radioSelected = mRadioCron.getSelection();
				if (radioSelected) {
					INodeValueProvider valueProvider = mSecondsNodeEditor.getValueProvider();
					mPreviousSeconds = valueProvider.getValue();
					// Same as the seconds radio, with seconds reset to "0" instead of "".
					valueProvider.setValue(DEFAULT_SLEEP_VALUE);
					if (mPreviousCron != null) {
						mCronNodeEditor.getValueProvider().setValue(mPreviousCron);
					}
					refreshEditors();
				}

				refreshVisibility();
				mCronNodeEditor.setFocus();
			}
		});
	}

	@Override
	public INodeValueProvider getValueProvider() {
		// Always null. Each sub-editor holds its own value provider.
		return null;
	}

	@Override
	public void setValueProvider(INodeValueProvider valueProvider) {
		// Null is ignored. The provider's node name routes it to a sub-editor, and unknown names
		// throw.
		if (valueProvider == null) {
			return;
		}

		String stackNodeName = valueProvider.getNodeName();
		BaseNodeEditor nodeEditor = getNodeEditor(stackNodeName);
		nodeEditor.setValueProvider(valueProvider);
	}

	/**
	 * Refresh the values and re-evaluate the current state.
	 */
	public void refreshValue() {

		// Saved values are dropped on a model change so old values are never restored over new
		// ones.
		mPreviousSeconds = null;
		mPreviousCron = null;
		refreshEditors();
		// true lets the checkbox follow the model values.
		refreshRadioButtons(true);
		refreshVisibility();
	}

	public INodeEditorValueProvider getNodeEditorValueProvider() {
		return null; // not used
	}

	@Override
	public boolean isFocusControl() {
		return false;
	}

	@Override
	public boolean setFocus() {
		return mSecondsNodeEditor.setFocus();
	}

	@Override
	public boolean isEnabled() {
		return mSecondsNodeEditor.isEnabled();
	}

	@Override
	public void setEnabled(boolean value) {
		mSecondsNodeEditor.setEnabled(value);
		mCronNodeEditor.setEnabled(value);
	}

	@Override
	public void changeAnotherEditor(INodeEditorSettings nodeEditorSettings, PropertyChangeEvent event) {
	}

	@Override
	public void dispose() {
		mSecondsNodeEditor.dispose();
		mCronNodeEditor.dispose();
	}

	@Override
	public void refreshValidityIndicator() {
		mSecondsNodeEditor.refreshValidityIndicator();
		mCronNodeEditor.refreshValidityIndicator();
	}

	@Override
	public boolean isComplete() {
		// Complete only once both sub-editors have received settings.
		if (mSecondsNodeEditor == null || mSecondsNodeEditor.getSettings() == null || mCronNodeEditor == null
				|| mCronNodeEditor.getSettings() == null) {
			return false;
		}

		return true;
	}

	/* -- private helpers -- */

	private BaseNodeEditor getNodeEditor(String stackNodeName) {
		if ("onlineStackSleepSeconds".equals(stackNodeName)) { //$NON-NLS-1$
			return mSecondsNodeEditor;
		} else if ("onlineStackCronPattern".equals(stackNodeName)) { //$NON-NLS-1$
			return mCronNodeEditor;
		} else {
			throw new RuntimeException("unknown value provider"); //$NON-NLS-1$
		}
	}

	/**
	 * Focus goes to the editor of the selected radio, and only while that editor is enabled.
	 */
	private void setEditorFocus() {
		if (mRadioSeconds.getSelection() && mSecondsNodeEditor.isEnabled()) {
			mSecondsNodeEditor.setFocus();
		} else if (mRadioCron.getSelection() && mCronNodeEditor.isEnabled()) {
			mCronNodeEditor.setFocus();
		}
	}

	private void refreshEditors() {
		mSecondsNodeEditor.refreshValue();
		mCronNodeEditor.refreshValue();
	}

	private void refreshRadioButtons(boolean fromValues) {
		// if value is set: activate it
		INodeValueProvider valueProviderCron = mCronNodeEditor.getValueProvider();
		INodeValueProvider valueProviderSeconds = mSecondsNodeEditor.getValueProvider();
		String cronValue = valueProviderCron.getValue();
		String secondsValue = valueProviderSeconds.getValue();
		boolean cronGiven = !StringUtilities.isEmptyWithIgnoreWhiteSpace(cronValue);
		// "0" counts as no seconds, just like blank. E.g. "0" with an empty cron clears the
		// checkbox.
		boolean secondsGiven = !StringUtilities.isEmptyWithIgnoreWhiteSpace(secondsValue) && !DEFAULT_SLEEP_VALUE.equals(secondsValue);
		boolean onlineSelection = cronGiven || secondsGiven;

		if (fromValues) {
			// if values were refreshed, means, we had a model-change. set the checkbox accordingly
			mOnlineCheckbox.setSelection(onlineSelection);

		} else {
			// i.e. we retained the primary checkbox selection -> only enable children if online-stack enabled
			onlineSelection &= mOnlineCheckbox.getSelection();
		}

		if (onlineSelection) {
			// Seconds wins when both values are given.
			if (secondsGiven) {
				// if seconds value given: choose this
				mRadioCron.setSelection(false);
				mRadioSeconds.setSelection(true);

			} else {
				// if no seconds but cron value given: choose this
				mRadioSeconds.setSelection(false);
				mRadioCron.setSelection(true);
			}
		}
	}

	/**
	 * Enables the group and the editors according to the checkbox, the radio buttons and the current values.
	 */
	private void refreshVisibility() {
		// remember the focus before disabling one or both editors below
		INodeValueProvider valueProviderCron = mCronNodeEditor.getValueProvider();
		INodeValueProvider valueProviderSeconds = mSecondsNodeEditor.getValueProvider();
		boolean cronFocus = mCronNodeEditor.isFocusControl();
		boolean secondsFocus = mSecondsNodeEditor.isFocusControl();
		String cronValue = valueProviderCron.getValue();
		String secondsValue = valueProviderSeconds.getValue();
		Integer secondsInt;
		try {
			// Non-numeric text gives null and falls back to the string test below.
			secondsInt = StringUtilities.isEmptyWithIgnoreWhiteSpace(secondsValue) ? null : Integer.valueOf(secondsValue);
		} catch (NumberFormatException e) {
			secondsInt = null;
		}
		boolean cronValueGiven = !StringUtilities.isEmptyWithIgnoreWhiteSpace(cronValue);
		// a parsable value counts as given unless it is 0; otherwise anything but the default value counts as given
		boolean secondsValueGiven = secondsValue != null && (secondsInt != null ? (secondsInt != 0)
				: (!DEFAULT_SLEEP_VALUE.equals(secondsValue.trim()) || StringUtilities.isEmptyWithIgnoreWhiteSpace(secondsValue)));
		boolean groupEnable = mOnlineCheckbox.getSelection();

		// only show/allow one editor + radios while the other is/is not set
		// that is: the other editor may still be modifiable (if the activated one is empty) but not while the activated editor has content
		boolean radioSecondsActivated = mRadioSeconds.getSelection();
		boolean radioCronActivated = mRadioCron.getSelection();
		boolean onlineModeActivated = groupEnable;
		boolean secondsEnable = onlineModeActivated && (radioSecondsActivated || !cronValueGiven || secondsValueGiven);
		boolean cronEnable = onlineModeActivated && (radioCronActivated || !secondsValueGiven);

		// if the group gets disabled while an editor had the focus -> set focus on checkbox
		if (!groupEnable && (secondsFocus || cronFocus)) {
			mOnlineCheckbox.setFocus();
		}

		// once the decision for an editor was taken, (de)activate editors and their corresponding labels
		// if not selected, deactivate
		mGroup.setEnabled(groupEnable);
		// An editor is enabled only while the checkbox and its own radio button are both selected.
		mSecondsNodeEditor.setEnabled(groupEnable && radioSecondsActivated && secondsEnable);
		mCronNodeEditor.setEnabled(groupEnable && radioCronActivated && cronEnable);
	}

	@Override
	public void selectAll() {
		// not needed
	}

	@Override
	public boolean isDisposed() {
		// Also true before createContent has built the group.
		if (mGroup != null && !mGroup.isDisposed()) {
			return false;
		}

		return true;
	}
	
	@Override
	public INodeEditorDynamicDataProvider getDynamicDataProvider() {
		return mDynamicDataProvider;
	}

	@Override
	public void setDynamicDataProvider(INodeEditorDynamicDataProvider dynamicDataProvider) {
		mDynamicDataProvider = dynamicDataProvider;
	}

	/* -- instance attributes -- */

	private final String PARAM_SUBEDITOR_ID_FOR_ONLINE_STACK = "editor-id-for-onlineStack"; //$NON-NLS-1$
	// value used for 'seconds' when it is not set via editor
	private final String DEFAULT_SLEEP_VALUE = "0"; //$NON-NLS-1$

	/**
	 * Replaced in setSettings by the editor that NodeEditorFactory returns.
	 */
	private BaseNodeEditor mSecondsNodeEditor = new StringNodeEditor();
	private BaseNodeEditor mCronNodeEditor = new StringNodeEditor();

	// GUI elements
	private Button mRadioSeconds;
	private Button mRadioCron;
	private Group mGroup;
	private Button mOnlineCheckbox;
	/**
	 * Values saved when a mode is switched off. null means there is nothing to restore.
	 */
	private String mPreviousSeconds;
	private String mPreviousCron;

	private INodeEditorDynamicDataProvider mDynamicDataProvider;

}
