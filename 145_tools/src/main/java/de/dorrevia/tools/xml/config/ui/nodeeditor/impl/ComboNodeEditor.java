/*
 * Edits one configuration value through an SWT combo box whose items are the name/value entries
 * resolved by the superclass, optionally with an extra empty entry and an add button.
 * doFillIntoGrid builds a two-column composite around the combo, and the combo's style and the
 * button depend on flags that loadEditorParameters caches. User edits reach onChangeValue through
 * the selection and modify listeners, which maps the shown label back to a value for
 * modifyValueByUser. Programmatic updates in setControlValue, refreshControlEntries and
 * refreshValue run with change firing disabled so they are not reported as user edits. A read-only
 * combo may get a temporary item for a value outside the entries, and afterChangeValue removes it
 * once the value moves on.
 */
package de.dorrevia.tools.xml.config.ui.nodeeditor.impl;

import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.workbench.common.swt.SWTUtils;
import de.dorrevia.tools.xml.config.ui.XMLConfigUIPlugin;
import de.dorrevia.tools.xml.config.ui.resource.XMLEditorMessages;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class ComboNodeEditor extends ChoiceValueNodeEditor {

	// parameters
	public static final String		PARAM_NAME_VISIBLE_ITEM_COUNT				= "VisibleItemCount";
	public static final String		PARAM_NAME_PATTERN							= "pattern";
	public static final String		PARAM_NAME_LIMITED_TO_LIST					= "limitedToList";
	public static final String		PARAM_NAME_AVAILABLE_ADD_NEW_ITEM			= "availableAddNewItem";
	public static final String		PARAM_NAME_RELOAD_ITEMS_ON_REFRESH_VALUE	= "reload-items-on-refresh-value";

	// defaults
	private static final int		DEFAULT_VISISBLE_ITEM_COUNT					= 10;
	/**
	 * Label of the extra empty entry; onChangeValue maps it back to the empty string instead of
	 * looking it up.
	 */
	private static final String		EMPTY_VALUE_LABEL							= "<" + XMLEditorMessages.EMPTY_VALUE
																						+ ">";

	// cached values
	private Boolean					mReadOnly;
	/**
	 * These stay null until loadEditorParameters runs, which fills only null fields, so values
	 * given to the setters beforehand are kept.
	 */
	private Boolean					mLimitedToList;
	private Boolean					mReloadItemsOnRefreshValue;

	protected Combo					mCombo;

	private ModifyListener			mModifyListener;

	private boolean					mAvalilableAddNewItem;
	private Composite				mComposite;
	/**
	 * Set by setControlValue and consumed once by the resize listener, which then resets the text
	 * selection to the start.
	 */
	private boolean					mWasSetValue;

	private Button					mButtonAdd;

	@Override
	protected int doFillIntoGrid(Composite parent, FormToolkit toolkit, int numColumns) {
		int newNumColumns = super.doFillIntoGrid(parent, toolkit, numColumns);
		int comboControlColumnCount;
		// The inner grid has two columns: with the add button the combo takes one and the button
		// the other, otherwise the combo spans both.
		if (mAvalilableAddNewItem) {
			comboControlColumnCount = 1;
		}
		else {
			comboControlColumnCount = 2;
		}
		// Create Value Control
		Control control;
		if (toolkit != null) {
			mComposite = toolkit.createComposite(parent);
		}
		else {
			mComposite = new Composite(parent, SWT.NONE);
		}

		mComposite.setMenu(null);

		GridData gd = createGridData(newNumColumns);
		gd.horizontalIndent = 0;
		mComposite.setLayoutData(gd);
		GridLayout layout = new GridLayout(2, false);
		SWTUtils.resetMarginsGridLayout(layout);
		mComposite.setLayout(layout);

		// create combo box for value
		control = getComboBoxControl(mComposite, toolkit);

		gd = createGridData(comboControlColumnCount);
		control.setLayoutData(gd);
		control.setFont(parent.getFont());

		return 0;
	}

	@Override
	public int getNumberOfControls() {
		return 2;
	}

	protected int getComboStyle() {
		int style = 0;
		if (Boolean.TRUE.equals(mReadOnly)) {
			style |= SWT.READ_ONLY;
		}
		else {
			style |= SWT.DROP_DOWN;
		}
		return style;
	}

	private Combo getComboBoxControl(Composite parent, FormToolkit formToolkit) {
		// Created once and reused; the dispose listener sets the field back to null, so a later
		// call builds a new combo.
		if (mCombo == null) {
			int comboStyle = getComboStyle();
			mCombo = new Combo(parent, comboStyle);
			mCombo.addListener(SWT.MouseVerticalWheel, new DenyMouseWhellScrollListener());
			if (formToolkit != null) {
				formToolkit.adapt(mCombo);
			}

			// disable the combo if the setting is not enabled
			if (!isEnableSetting()) {
				mCombo.setEnabled(false);
			}

			mCombo.setFont(parent.getFont());

			// values

			refreshControlEntries();

			{
				String visibleItemCountStr = getEditorParamValue(PARAM_NAME_VISIBLE_ITEM_COUNT);

				int visibleItemCount;
				// A non-numeric parameter makes Integer.valueOf throw NumberFormatException; for
				// example "5" shows five rows, and an absent parameter gives 10.
				if (visibleItemCountStr != null) {
					visibleItemCount = Integer.valueOf(visibleItemCountStr);
				}
				else {
					visibleItemCount = DEFAULT_VISISBLE_ITEM_COUNT;
				}

				mCombo.setVisibleItemCount(visibleItemCount);
			}

			mCombo.addDisposeListener(new DisposeListener() {
				@Override
				public void widgetDisposed(DisposeEvent e) {
					mCombo = null;
				}
			});

			mCombo.addControlListener(new ControlListener() {
				@Override
				public void controlResized(ControlEvent e) {
					if (mWasSetValue) {
						mWasSetValue = false;
						if (SWTUtils.isNoDisposed(mCombo)) {
							mCombo.setSelection(new Point(0, 0));
						}
					}
				}

				@Override
				public void controlMoved(ControlEvent e) {
				}
			});

			addComboListeners();

			if (mAvalilableAddNewItem) {
				if (formToolkit != null) {
					mButtonAdd = formToolkit.createButton(parent, "", SWT.FLAT);
				}
				else {
					mButtonAdd = new Button(parent, SWT.FLAT);
				}

				Image image = XMLConfigUIPlugin.getImage("icons/write_obj.gif");
				mButtonAdd.setImage(image);
				mButtonAdd.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						// The entered text is used as both name and value; an existing value is
						// not added twice but is still selected and reported as a change.
						InputDialog inputDialog = new InputDialog(null, "New Extension", "Extension Name", null,
								null);
						if (inputDialog.open() == Window.OK) {
							String value = inputDialog.getValue();
							if (!containsValue(value)) {
								addEntry(new NameValuePair(value, value));
								mCombo.add(value);
							}
							mCombo.setText(value);
							onChangeValue();
						}
					}
				});
			}
		}

		return mCombo;
	}

	protected void onChangeValue() {
		// Example: selecting the empty-entry label yields "", while any other label is translated
		// by getValueForLabel.
		String name = mCombo.getText();

		String newValue;
		if (EMPTY_VALUE_LABEL.equals(name)) {
			newValue = "";
		}
		else {
			newValue = getValueForLabel(name);
		}

		modifyValueByUser(newValue);
	}

	protected SelectionListener createSelectionListener() {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent evt) {
				onChangeValue();
			}
		};
	}

	protected void addComboListeners() {
		// selection listenern

		SelectionListener selectionListener = createSelectionListener();
		mCombo.addSelectionListener(selectionListener);

		// modify listener

		mModifyListener = new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent evt) {
				// Text changes made while firing is disabled, such as during
				// refreshControlEntries, are not passed on as user edits.
				boolean enableFireChangeValue = isEnableFireChangeValue();
				if (enableFireChangeValue) {
					onChangeValue();
				}
			}
		};
		mCombo.addModifyListener(mModifyListener);

		// --- focus listener

		mCombo.addFocusListener(new FocusListener() {
			@Override
			public void focusGained(FocusEvent evt) {
				useNormalForeground();
			}

			@Override
			public void focusLost(FocusEvent evt) {
				repaintControls();
			}
		});

		// --- selection listener

		mCombo.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetDefaultSelected(SelectionEvent evt) {
			}

			@Override
			public void widgetSelected(SelectionEvent evt) {
				useNormalForeground();
			}
		});
	}

	protected void refreshControlEntries() {
		// Firing is disabled so that removeAll and setText do not reach onChangeValue; finally
		// re-enables it even if rebuilding throws.
		disableFireChangeValue();
		try {

			// Saved before removeAll, which clears the items and the text, and restored after the
			// list is rebuilt.
			String text = mCombo.getText();

			mCombo.removeAll();

			int size = getEntryCount();
			for (int i = 0; i < size; i++) {
				if (!isEnabledEntry(i)) {
					continue;
				}

				NameValuePair item = getEntry(i);

				// An entry with no name is shown by its value, and one with neither is skipped, as
				// are disabled entries.
				String itemLabel = item.getName();
				if (itemLabel == null) {
					itemLabel = item.getValue();
					if (itemLabel == null) {
						continue;
					}
				}

				mCombo.add(itemLabel);
			}

			mCombo.setText(text);
		}
		finally {
			enableFireChangeValue();
		}
	}

	@Override
	protected void setControlValue(String newValue, boolean disableFireListener) {
		// Firing is disabled only on request, but the finally block enables it in either case, so
		// it is on after every call.
		try {
			if (disableFireListener) {
				disableFireChangeValue();
			}

			// use a non-null value
			if (newValue == null) {
				newValue = "";
			}

			// Without a combo, before the controls are built or after disposal, nothing is shown
			// or validated.
			if (mCombo != null) {
				String labelTextForValue = getLabelTextForValue(newValue);
				mCombo.setText(labelTextForValue);
				mWasSetValue = true;

				if (getValueProvider() != null) {
					// update validity indicator
					checkValidityIndicator(newValue);
				}
			}
		}
		finally {
			enableFireChangeValue();
		}
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);

		if (mButtonAdd != null) {
			mButtonAdd.setEnabled(enabled);
		}
	}

	@Override
	protected String getDefaultValueForName(String name) {
		return name;
	}

	@Override
	protected String getValue() {
		String value = mCombo.getText();
		String result = getValueForLabel(value);

		return result;
	}

	protected void setValue(String newValue) {
		setControlValue(newValue, false);
	}

	@Override
	protected void loadEditorParameters() {
		super.loadEditorParameters();

		if (mReadOnly == null) {
			mReadOnly = getEditorBooleanParamValue("ReadOnly", true);
		}

		if (mLimitedToList == null) {
			mLimitedToList = getEditorBooleanParamValue(PARAM_NAME_LIMITED_TO_LIST, false);
		}
		mAvalilableAddNewItem = getEditorBooleanParamValue(PARAM_NAME_AVAILABLE_ADD_NEW_ITEM, false);

		if (mReloadItemsOnRefreshValue == null) {
			mReloadItemsOnRefreshValue = getEditorBooleanParamValue(PARAM_NAME_RELOAD_ITEMS_ON_REFRESH_VALUE, false);
		}
	}

	protected String resolveVerifyNewText(VerifyEvent evt) {
		Combo control = (Combo) evt.widget;
		String oldText = control.getText();
		// Applies the pending edit to the current text: for "abcd" with start 1, end 3 and text
		// "X", the result is "aXd".
		String newText = oldText.substring(0, evt.start) + evt.text + oldText.substring(evt.end);
		return newText;
	}

	@Override
	protected Control getBaseControl() {
		return mCombo;
	}

	protected String resolveNewText(VerifyEvent evt) {
		Combo control = (Combo) evt.widget;
		String oldText = control.getText();
		// Computes the same text as resolveVerifyNewText.
		String newText = oldText.substring(0, evt.start) + evt.text + oldText.substring(evt.end);
		return newText;
	}

	public Combo getCombo() {
		return mCombo;
	}

	public boolean isReadOnly() {
		return mReadOnly;
	}

	@Override
	protected boolean isValid(String newValue) {
		// Superclass rules are checked first, then the list limit.
		boolean valid = super.isValid(newValue);
		if (!valid) {
			return false;
		}

		valid = isValidLimitedToList(newValue);
		if (!valid) {
			return false;
		}

		return true;
	}

	private boolean isValidLimitedToList(String newValue) {
		// With the limit on, any non-null value that is not among the entries is invalid; null
		// always passes.
		if (mLimitedToList && (newValue != null)) {
			boolean containsValue = containsValue(newValue);
			if (!containsValue) {
				return false;
			}
		}

		return true;
	}

	@Override
	protected String getValidTooltipTextForInvalidValue(String newText) {
		String validTooltip = null;

		// When the list limit fails, its message wins over the superclass tooltip.
		boolean valid = isValidLimitedToList(newText);
		if (!valid) {
			validTooltip = XMLEditorMessages.COMBO_NODE_EDITOR_VALUE_LIMIT_TO_LIST;
		}
		else {
			validTooltip = super.getValidTooltipTextForInvalidValue(newText);
		}
		
		return validTooltip;
	}

	@Override
	protected final List<NameValuePair> resolveEntryNamesAndValues() {
		List<NameValuePair> entryNamesAndValues;
		entryNamesAndValues = _resolveEntryNamesAndValues();
		List<NameValuePair> result = decorateEmptyValueForEntryNamesAndValues(entryNamesAndValues);
		return result;
	}

	protected List<NameValuePair> _resolveEntryNamesAndValues() {
		List<NameValuePair> entryNamesAndValues;
		entryNamesAndValues = super.resolveEntryNamesAndValues();
		return entryNamesAndValues;
	}

	protected List<NameValuePair> decorateEmptyValueForEntryNamesAndValues(List<NameValuePair> entryNamesAndValues) {
		List<NameValuePair> result;

		// The empty entry is appended only when the setting is not required, not limited to the
		// list and has an empty default; example: entries [a, b] become [a, b, empty entry].
		// Otherwise the same list instance is returned.
		boolean required = getSettings().isRequired();
		String defaultValue = getSettings().getDefaultValue();

		// if empty value is allowed...
		if (!required && !mLimitedToList && StringUtilities.isEmpty(defaultValue)) {
			// ...add an additional "empty" entry for the empty value
			NameValuePair entry;

			// create list for adding the additional entry
			result = new ArrayList<NameValuePair>(entryNamesAndValues.size() + 2);
			result.addAll(entryNamesAndValues);

			entry = new NameValuePair(EMPTY_VALUE_LABEL, "");

			result.add(entry);
		}
		else {
			result = entryNamesAndValues;
		}
		return result;
	}

	@Override
	public void refreshValue() {
		// The entries are reloaded and the items rebuilt only when the reload flag is TRUE; null
		// counts as false.
		Boolean reloadItemsOnRefreshValue = getReloadItemsOnRefreshValue();
		if (Boolean.TRUE.equals(reloadItemsOnRefreshValue)) {
			loadEntryNamesAndValues();
			refreshControlEntries();
		}

		String value = getValueOfValueProvider();

		// Stays -1 for a blank or whitespace value or an unmatched label, which leads to
		// deselectAll below.
		int selectItem = -1;

		if (!StringUtilities.isEmptyWithIgnoreWhiteSpace(value)) {
			boolean containsValue = containsValue(value);

			// is readonly Combo...
			boolean readOnly = isReadOnly();

			// ...value does not exist in list of available values?
			if (!containsValue && readOnly) {

				// then check if already is in combo items
				List<String> items = Arrays.asList(mCombo.getItems());
				// The check compares the raw value against the items, while the item added uses
				// the label from getAdditionalItemsLabel when it is not null.
				if (!items.contains(value)) {
					String label = getAdditionalItemsLabel(value);
					if (label == null)
						label = value;
					// add new combo item
					mCombo.add(label);
					int itemCount = mCombo.getItemCount();
					// The new item is last: with 3 items before, the count becomes 4 and index 3
					// is selected.
					selectItem = itemCount - 1;
				}
				else {
					selectItem = items.indexOf(value);
				}
			}
			else {
				// In the other cases the value is looked up by its label and selected only if such
				// an item exists.
				String labelTextForValue = getLabelTextForValue(value);
				List<String> items = Arrays.asList(mCombo.getItems());
				int indexOf = items.indexOf(labelTextForValue);
				if (indexOf >= 0) {
					selectItem = indexOf;
				}
			}
		}

		try {
			// Selecting without firing keeps this refresh from being reported as a user change
			// before the superclass refresh runs.
			disableFireChangeValue();

			if (selectItem >= 0) {
				mCombo.select(selectItem);
			}
			else {
				mCombo.deselectAll();
			}
		}
		finally {
			enableFireChangeValue();
		}

		super.refreshValue();

	}

	@Override
	protected void afterChangeValue(String oldValue, String newValue) {
		// check if we can and have to delete the old temporary added items

		// the value changed?
		if (!StringUtilities.isEmpty(oldValue) && !oldValue.equals(newValue)) {
			// ...the old value is not contained in the list of available values?
			boolean containsOldValue = containsValue(oldValue);
			if (!containsOldValue) {
				// ...check if the old value was added as new combo item
				List<String> items = Arrays.asList(mCombo.getItems());
				if (items.contains(oldValue)) {
					// then we remove the former added item
					mCombo.remove(oldValue);
				}
			}
		}

		super.afterChangeValue(oldValue, newValue);
	}

	protected void setReadOnly(boolean readOnly) {
		mReadOnly = readOnly;
	}

	protected boolean isLimitedToList() {
		return mLimitedToList;
	}

	protected void setLimitedToList(boolean limitedToList) {
		mLimitedToList = limitedToList;
	}

	@Override
	public void dispose() {
		super.dispose();

		// Disposing the composite also disposes its children, the combo and the add button, and
		// the combo's dispose listener clears the field.
		SWTUtils.dispose(mComposite);
	}

	protected Boolean getReloadItemsOnRefreshValue() {
		return mReloadItemsOnRefreshValue;
	}

	protected void setReloadItemsOnRefreshValue(Boolean reloadItemsOnRefreshValue) {
		mReloadItemsOnRefreshValue = reloadItemsOnRefreshValue;
	}

	@Override
	protected void getControls(List<Control> controls) {
		super.getControls(controls);

		// The composite is appended after the superclass controls.
		controls.add(mComposite);
	}

	/**
	 * @param value the value not available as entry
	 * @return the label of the Item to add
	 */
	protected String getAdditionalItemsLabel(String value) {
		// Null makes refreshValue use the value itself as the item label.
		return null;
	}
}
