package de.dorrevia.tools.xml.config.ui.nodeeditor.impl;

import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.tools.xml.config.ui.language.LocaleLabels;
import de.dorrevia.tools.xml.config.ui.nodeeditor.INodeEditorDynamicDataProvider;
import de.dorrevia.tools.xml.config.ui.resource.XMLEditorMessages;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.List;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class ListShuttleNodeEditor extends BaseNodeEditor {

	/**
	 * Editor parameter: show the "add all" and "remove all" buttons.
	 */
	public static final String PARAM_NAME_SHOW_ALL_BUTTONS = "showAllButtons";

	/**
	 * Editor parameter: sort the items of both lists.
	 */
	public static final String PARAM_NAME_SORT_LISTS = "sortLists";

	/**
	 * Editor parameter: the delimiter between items in the stored value; ";" when it is not set.
	 */
	public static final String PARAM_NAME_ITEMS_DELIMITER = "items-delim";

	// style bits of the shuttle buttons
	private final static int BUTTON_TYPE = 1 << 20;

	private final static String DEFAULT_ITEMS_DELIMITER = ";";

	/**
	 * name-value map of all items
	 */
	private Map<String, String> mAllItemMapByName = null;

	/**
	 * value-name map of all items, the reverse of mAllItemMapByName.
	 */
	private Map<String, String> mAllItemMapByValue = null;

	private boolean mShowAllButtons = true;

	private boolean mSortLists = true;

	private Composite mListShuttleComposite = null;

	private List mSourceList = null;

	private List mTargetList = null;

	private Button mButtonAdd = null;

	private Button mButtonAddAll = null;

	private Button mButtonRemove = null;

	private Button mButtonRemoveAll = null;

	private MouseListener mMouseListener4List;

	private SelectionListener mSelectionListener4List;

	private SelectionListener mSelectionListener4Button;

	private String mXpathExpression;

	private String mXpathValue;

	private String mXpathName;

	private String m_strItemsDelim = DEFAULT_ITEMS_DELIMITER;

	public void refreshValue() {
		// first fill all items => may have changed in the GUI
		fillAllItems();
		super.refreshValue();
	}

	public int getNumberOfControls() {
		return 2;
	}

	/**
	 * Load some basic parameters
	 */
	protected void loadEditorParameters() {
		super.loadEditorParameters();
		mShowAllButtons = getEditorBooleanParamValue(PARAM_NAME_SHOW_ALL_BUTTONS, mShowAllButtons);
		mSortLists = getEditorBooleanParamValue(PARAM_NAME_SORT_LISTS, mSortLists);
		mXpathExpression = getEditorParamValue("parameters-location-xpath");
		mXpathName = getEditorParamValue("parameter-displayName");
		mXpathValue = getEditorParamValue("parameter-name");
		// A blank display-name parameter makes each item's name equal to its value.
		if (StringUtilities.isEmptyWithIgnoreWhiteSpace(mXpathName)) {
			mXpathName = mXpathValue;
		}
		m_strItemsDelim = getEditorParamValue(PARAM_NAME_ITEMS_DELIMITER, DEFAULT_ITEMS_DELIMITER);
		// finally fill all possible items
		fillAllItems();
	}

	/**
	 * Rebuilds both lookup maps from the xpath parameters; it needs the parameters read in
	 * loadEditorParameters.
	 */
	protected void fillAllItems() {
		INodeEditorDynamicDataProvider p_DynamicDataProvider = getDynamicDataProvider();
		java.util.List<NameValuePair> allNamesAndValues = NodeEditorUtils.resolveEntryNamesAndValues(
				p_DynamicDataProvider, mXpathExpression, mXpathName, mXpathValue, null, null);
		if ((allNamesAndValues != null) && (!allNamesAndValues.isEmpty())) {
			mAllItemMapByName = new HashMap<String, String>();
			mAllItemMapByValue = new HashMap<String, String>();
			for (int i = 0; i < allNamesAndValues.size(); i++) {
				NameValuePair nameValuePair = allNamesAndValues.get(i);
				// Pairs are stored in both directions; on a duplicate name or value the later pair
				// wins, so the two maps can then disagree.
				mAllItemMapByName.put(nameValuePair.getName(), nameValuePair.getValue());
				mAllItemMapByValue.put(nameValuePair.getValue(), nameValuePair.getName());
			}
		} else {
			// With no pairs both maps become the shared immutable empty map, so nothing may put
			// into them afterwards.
			mAllItemMapByName = Collections.EMPTY_MAP;
			mAllItemMapByValue = Collections.EMPTY_MAP;
		}
	}

	/**
	 * Create the controls and register the listeners
	 */
	protected int doFillIntoGrid(Composite parent, FormToolkit toolkit, int numColumns) {
		numColumns = super.doFillIntoGrid(parent, toolkit, numColumns);
		// The listeners must exist before they are added to the controls created next.
		createListeners();
		createListShuttleControl(parent, toolkit, numColumns);
		mSourceList.addMouseListener(mMouseListener4List);
		mSourceList.addSelectionListener(mSelectionListener4List);
		mTargetList.addMouseListener(mMouseListener4List);
		mTargetList.addSelectionListener(mSelectionListener4List);
		mButtonAdd.addSelectionListener(mSelectionListener4Button);
		mButtonRemove.addSelectionListener(mSelectionListener4Button);
		// The "all" buttons exist only when this parameter is set, so their listeners are added
		// only then.
		if (mShowAllButtons) {
			mButtonAddAll.addSelectionListener(mSelectionListener4Button);
			mButtonRemoveAll.addSelectionListener(mSelectionListener4Button);
		}
		// Clearing the field lets createListShuttleControl build new controls the next time it is
		// called.
		mListShuttleComposite.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				mListShuttleComposite = null;
			}
		});

		// and remove listener if widget disposed
		mSourceList.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				mSourceList.removeMouseListener(mMouseListener4List);
				mSourceList.removeSelectionListener(mSelectionListener4List);
				mSourceList = null;
			}
		});
		mTargetList.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				mTargetList.removeMouseListener(mMouseListener4List);
				mTargetList.removeSelectionListener(mSelectionListener4List);
				mTargetList = null;
			}
		});
		mButtonAdd.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				mButtonAdd.removeSelectionListener(mSelectionListener4Button);
				mButtonAdd = null;
			}
		});
		mButtonRemove.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				mButtonRemove.removeSelectionListener(mSelectionListener4Button);
				mButtonRemove = null;
			}
		});
		if (mShowAllButtons) {
			mButtonAddAll.addDisposeListener(new DisposeListener() {
				public void widgetDisposed(DisposeEvent e) {
					mButtonAddAll.removeSelectionListener(mSelectionListener4Button);
					mButtonAddAll = null;
				}
			});
			mButtonRemoveAll.addDisposeListener(new DisposeListener() {
				public void widgetDisposed(DisposeEvent e) {
					mButtonRemoveAll.removeSelectionListener(mSelectionListener4Button);
					mButtonRemoveAll = null;
				}
			});
		}
		return 0;
	}

	/**
	 * Create the listeners
	 */
	protected void createListeners() {
		mMouseListener4List = new MouseAdapter() {
			public void mouseDoubleClick(MouseEvent e) {
				changeValues(e.getSource());
			}
		};
		mSelectionListener4List = new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				enableButtons(e.getSource());
			}
		};
		mSelectionListener4Button = new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				changeValues(e.getSource());
			}
		};
	}

	/**
	 * Creates the list shuttle controls.
	 * 
	 * @param p_Parent
	 * @param toolkit
	 * @param numColumns
	 * @return the composite holding the lists and buttons
	 */
	protected Composite createListShuttleControl(Composite p_Parent, FormToolkit toolkit,
			int numColumns) {
		// Controls are created only once; a later call just checks them against the given parent.
		if (mListShuttleComposite == null) {
			// Without a toolkit, plain SWT widgets are created instead.
			if (toolkit != null) {
				mListShuttleComposite = toolkit.createComposite(p_Parent, SWT.NONE);
			} else {
				mListShuttleComposite = new Composite(p_Parent, SWT.NONE);
			}
			// grid layout
			GridLayout gl;
			gl = new GridLayout();
			// Three columns hold the source list, the button column and the target list, in the
			// order they are created below.
			gl.numColumns = 3;
			gl.marginWidth = 0;
			mListShuttleComposite.setLayout(gl);

			// source list
			mSourceList = new List(mListShuttleComposite,
					SWT.MULTI + SWT.V_SCROLL + SWT.H_SCROLL + SWT.BORDER);

			// buttons
			Composite buttonsComposite = null;
			if (toolkit != null) {
				buttonsComposite = toolkit.createComposite(mListShuttleComposite, SWT.NONE);
			} else {
				buttonsComposite = new Composite(mListShuttleComposite, SWT.NONE);
			}
			gl = new GridLayout();
			gl.numColumns = 1;
			buttonsComposite.setLayout(gl);
			if (toolkit != null) {
				mButtonAdd = toolkit.createButton(buttonsComposite, null, BUTTON_TYPE);
				mButtonRemove = toolkit.createButton(buttonsComposite, null, BUTTON_TYPE);
				if (mShowAllButtons) {
					mButtonAddAll = toolkit.createButton(buttonsComposite, null, BUTTON_TYPE);
					mButtonRemoveAll = toolkit.createButton(buttonsComposite, null, BUTTON_TYPE);
				}
			} else {
				mButtonAdd = new Button(buttonsComposite, BUTTON_TYPE);
				mButtonRemove = new Button(buttonsComposite, BUTTON_TYPE);
				if (mShowAllButtons) {
					mButtonAddAll = new Button(buttonsComposite, BUTTON_TYPE);
					mButtonRemoveAll = new Button(buttonsComposite, BUTTON_TYPE);
				}
			}
			mButtonAdd.setText(LocaleLabels.getString("buttonLabel.Add"));
			mButtonAdd.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
			mButtonRemove.setText(LocaleLabels.getString("buttonLabel.Remove"));
			mButtonRemove.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
			if (mShowAllButtons) {
				mButtonAddAll.setText(LocaleLabels.getString("buttonLabel.AddAll"));
				mButtonAddAll.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
				mButtonRemoveAll.setText(LocaleLabels.getString("buttonLabel.RemoveAll"));
				mButtonRemoveAll
						.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
			}

			// target list
			mTargetList = new List(mListShuttleComposite,
					SWT.MULTI + SWT.V_SCROLL + SWT.H_SCROLL + SWT.BORDER);

			if (toolkit != null) {
				toolkit.adapt(mListShuttleComposite, true, true);
			}
			mSourceList.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
			mTargetList.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
			mListShuttleComposite.setLayoutData(createGridData(numColumns));
		} else {
			checkParent(mListShuttleComposite, p_Parent);
		}
		return mListShuttleComposite;
	}

	/**
	 * Set the new value. Synchronize the two lists.
	 * 
	 * @param p_strValue
	 * @param p_b_DisableFireListener
	 */
	protected void setControlValue(String p_strValue, boolean p_b_DisableFireListener) {
		// The lists are null before the controls exist and after they are disposed, because the
		// dispose listeners clear the fields.
		if ((mTargetList == null) || (mSourceList == null)) {
			return;
		}
		if (p_b_DisableFireListener) {
			disableFireChangeValue();
		}
		try {
			if (p_strValue == null) {
				// null is not valid, only an empty String
				p_strValue = "";
			}
			// values are separated by the configured delimiter
			java.util.List<String> targetValues = resolveItems(p_strValue);
			java.util.List<String> p_TargetItems = new ArrayList<String>();
			java.util.List<String> p_SourceItems = new ArrayList<String>();
			// Each value is shown by its name; a value with no known name is shown as its own
			// text.
			for (String itemValue : targetValues) {
				if (mAllItemMapByValue.containsKey(itemValue)) {
					// ok, get name
					String name = mAllItemMapByValue.get(itemValue);
					p_TargetItems.add(name);
				} else {
					// just add the name
					p_TargetItems.add(itemValue);
				}
			}
			// now fill source items
			if (mAllItemMapByName != null) {
				// The source list starts with every known name; the loop below drops the names
				// already in the target list.
				p_SourceItems.addAll(mAllItemMapByName.keySet());
			}
			// fill target evtl. with source items
			mTargetList.removeAll();
			if (!p_TargetItems.isEmpty()) {
				String[] p_Items = new String[p_TargetItems.size()];
				for (int i = 0; i < p_TargetItems.size(); i++) {
					String targetItem = p_TargetItems.get(i);
					// remove from source list
					p_SourceItems.remove(targetItem);
					p_Items[i] = targetItem;
				}
				mTargetList.setItems(p_Items);
			}
			// fill source list
			mSourceList.removeAll();
			if (!p_SourceItems.isEmpty()) {
				String[] p_Items = new String[p_SourceItems.size()];
				for (int i = 0; i < p_SourceItems.size(); i++) {
					p_Items[i] = p_SourceItems.get(i);
				}
				mSourceList.setItems(p_Items);
			}
			synchronizeComponents();
			checkValidityIndicator(p_strValue);
		} finally {
			// This runs in finally so that firing is re-enabled even when filling the lists
			// throws.
			enableFireChangeValue();
		}
	}

	/**
	 * Splits a stored value into its items using the configured delimiter.
	 */
	private java.util.List<String> resolveItems(String p_strValue) {
		java.util.List<String> targetValues = StringUtilities.tokenizeStrings(p_strValue, m_strItemsDelim);
		return targetValues;
	}

	protected Control getBaseControl() {
		return mListShuttleComposite;
	}

	protected void disableFireChangeValue() {
		super.disableFireChangeValue();
	}

	protected void enableFireChangeValue() {
		super.enableFireChangeValue();
	}

	/**
	 * @return String - the values of the target list items, separated by the configured delimiter.
	 */
	protected String getValue() {
		StringBuffer ret = new StringBuffer("");
		String[] resultItems = mTargetList.getItems();
		if (resultItems != null) {
			for (int i = 0; i < resultItems.length; i++) {
				if (i > 0) {
					ret.append(m_strItemsDelim);
				}
				// Each shown name is turned back into its value. With names "A" and "B" for values
				// "a" and "b" and delimiter ";", the target items A, B give "a;b".
				String value = mAllItemMapByName.get(resultItems[i]);
				if (value == null) {
					// unknown item => its name is its value
					value = resultItems[i];
				}
				ret.append(value);
			}
		}
		return ret.toString();
	}

	/**
	 * Calculate the new values for the lists.
	 * 
	 * @param eventSource
	 */
	private void changeValues(Object eventSource) {
		// Events are ignored while firing is disabled. Otherwise the items are moved first, then
		// sorted, the buttons updated and the lists redrawn, and only then is the new value fired.
		if (isEnableFireChangeValue()) {
			// fill lists and buttons
			if (eventSource == mSourceList) {
				// double click => to target list
				changeValues(mSourceList, mTargetList, true);
			} else if (eventSource == mTargetList) {
				// double click => to source list
				changeValues(mTargetList, mSourceList, true);
			} else if (eventSource == mButtonAdd) {
				changeValues(mSourceList, mTargetList, true);
			} else if (eventSource == mButtonAddAll) {
				changeValues(mSourceList, mTargetList, false);
			} else if (eventSource == mButtonRemove) {
				changeValues(mTargetList, mSourceList, true);
			} else if (eventSource == mButtonRemoveAll) {
				changeValues(mTargetList, mSourceList, false);
			}
			synchronizeComponents();
			mSourceList.redraw();
			mTargetList.redraw();
			super.changeValue(getValue());
		}
	}

	/**
	 * Change the values between the two lists. No event is fired.
	 * 
	 * @param sourceList
	 * @param targetList
	 * @param selectedOnly
	 */
	private void changeValues(List sourceList, List targetList, boolean selectedOnly) {
		// The items to move are copied before the source list changes; passing false moves every
		// item.
		String[] selectedItems = selectedOnly ? sourceList.getSelection() : sourceList.getItems();
		// set to target
		if (selectedItems != null) {
			for (int i = 0; i < selectedItems.length; i++) {
				String selectedItem = selectedItems[i];
				// remove from source list and add to target list
				sourceList.remove(selectedItem);
				targetList.add(selectedItem);
			}
		}
	}

	/**
	 * Sort the results and switch buttons enabled / disabled.
	 */
	private void synchronizeComponents() {
		// Sorting is optional; without it the source list keeps the HashMap key order.
		if (mSortLists) {
			sortListItems(mSourceList);
			sortListItems(mTargetList);
		}
		enableButtons(mSourceList, mButtonAdd, mButtonAddAll);
		enableButtons(mTargetList, mButtonRemove, mButtonRemoveAll);
	}

	/**
	 * Sort the items of the list alphabetically.
	 */
	private void sortListItems(List list) {
		String[] items = list.getItems();
		if (items != null) {
			Arrays.sort(items);
			list.setItems(items);
		}
	}

	/**
	 * Synchronize the calling control (list) with its button.
	 * 
	 * @param eventSource
	 */
	private void enableButtons(Object eventSource) {
		// Any source other than the source list counts as the target list.
		if (eventSource == mSourceList) {
			enableButtons(mSourceList, mButtonAdd, null);
		} else {
			enableButtons(mTargetList, mButtonRemove, null);
		}
	}

	/**
	 * Enable the base button if a selection exists and the "all"-button if the list has items.
	 * 
	 * @param list
	 * @param baseButton
	 * @param buttonAll
	 */
	private void enableButtons(List list, Button baseButton, Button buttonAll) {
		// The single-move button is enabled only while the list has a selection; the "all" button
		// only while it has items.
		boolean enabled = list.getSelectionCount() > 0;
		baseButton.setEnabled(enabled);
		// buttonAll is null for selection events, and also when the "all" buttons are hidden,
		// since those fields are then never set.
		if (buttonAll != null) {
			enabled = list.getItemCount() > 0;
			buttonAll.setEnabled(enabled);
		}
	}

	/**
	 * The value is valid if each of its items is a known value.
	 */
	protected boolean isValid(String value) {
		// values are separated by the configured delimiter
		java.util.List<String> targetValues = resolveItems(value);
		// A value with no items counts as valid; one unknown item makes the whole value invalid.
		for (String item : targetValues) {
			if (mAllItemMapByValue.containsKey(item)) {
				// ok, existing item
			} else {
				return false;
			}
		}
		return true;
	}

	/**
	 * Get the invalid items separated by "\n"
	 * 
	 * @return the messages for all unknown items
	 */
	protected String getValidTooltipTextForInvalidValue(String value) {
		StringBuffer sb = new StringBuffer();
		// values are separated by the configured delimiter
		java.util.List<String> targetValues = resolveItems(value);
		for (String item : targetValues) {
			// Each unknown item gets its own line. For "x;y" with both unknown, the result is two
			// lines, one quoting "x" and one quoting "y".
			if (mAllItemMapByValue.containsKey(item)) {
				// ok, existing item
			} else {
				// not in list
				if (sb.length() > 0) {
					sb.append('\n');
				}
				sb.append(XMLEditorMessages.INVALID_VALUE).append(" \"").append(item).append("\".");
			}
		}
		return sb.toString();
	}

}
