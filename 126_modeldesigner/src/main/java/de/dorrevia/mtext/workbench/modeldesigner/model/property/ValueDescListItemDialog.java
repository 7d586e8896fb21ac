/*
 * Edits a list of choice items in a dialog table, where column 0 holds each item's return value
 * and an optional column 1 its display text, and either text can be tied to a resource key so it
 * is kept per language. setListItems must run before the dialog area is built, since
 * createDialogArea and fillTable read the items, the two mode flags and the starting language it
 * sets. Row state lives on each TableItem: tag "0" holds the return-value key, tag "1" the
 * display-text key, and the untagged data holds the ListItem the row came from. Label lists are
 * shared in mTranslations, with the null key standing for the default language; switching language
 * or pressing OK writes the table back into those lists before anything is read or saved.
 */
package de.dorrevia.mtext.workbench.modeldesigner.model.property;

import de.dorrevia.mtext.docstore.i18n.InternationalLabel;
import de.dorrevia.mtext.editor.model.IDialogListItems;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.property.IResourceBundleStringEditorHelper;
import de.dorrevia.mtext.workbench.common.swt.SWTUtils;
import de.dorrevia.mtext.workbench.common.util.DialogUtils;
import de.dorrevia.mtext.workbench.common.util.InternationalLabelList;
import de.dorrevia.mtext.workbench.modeldesigner.Messages;
import de.dorrevia.mtext.workbench.modeldesigner.ModelDesignerPlugin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public class ValueDescListItemDialog extends AbstractListItemDialog implements ListItemsValuesDialog {
	/**
	 * Data tags under which a row stores the resource key of its display text (column 1) and of
	 * its return value (column 0).
	 */
	private static final String DISPLAY_VALUE_COLUMN = "1";
	private static final String RETURN_VALUE_COLUMN = "0";
	private static final int RETURN_VALUE_COLUMN_NR = 0;
	
	private Table mTable;
	private Button mLocalizeValueItem;
	/**
	 * Replaced by setListItems and by internalGetListItems, so getListItems returns the state from
	 * the last default-language write-back.
	 */
	private List<IDialogListItems.ListItem> mListItems;
	/**
	 * True when return values are tied to resource keys and so differ per language; mirrors the
	 * localize checkbox.
	 */
	private boolean mIsValueTranslated;
	/**
	 * True while the table shows column 1 for display text; mirrors the display-text checkbox.
	 */
	private boolean mDefineDisplayText;
	private ToolItem mAddItem, mDeleteItem;
	/**
	 * Created on the first edit and then reused for every later edit.
	 */
	private TableEditor mTableEditor;
	private Button mDefineDisplayValueItem;


	public List<IDialogListItems.ListItem> getListItems() {
		return mListItems;
	}

	/**
	 * Rebuilds mListItems from the table rows. The return value is column 0's text, unless value
	 * translation is on and the row's key has a label in the default list, in which case that
	 * label's string form is used. The display text is the default-list label of the row's display
	 * key. A row with no display key keeps column 1's text only when no translations exist;
	 * otherwise its display text stays null. Labels are looked up in mTranslations.get(null), so
	 * that list must already hold the current default texts.
	 */
	public void internalGetListItems() {
		InternationalLabelList values = mTranslations.get(null);
		List<IDialogListItems.ListItem> result = new ArrayList<IDialogListItems.ListItem>();
		for (TableItem item : mTable.getItems()) {
			String returnValue = item.getText(0);
			String key = (String) item.getData(RETURN_VALUE_COLUMN);
			if (mIsValueTranslated) {
				if (key != null) {
					InternationalLabel label = values.findLabelKey(key);
					if (label != null) {
						returnValue = label.toString();
					}
				}
			}
			String displayText = null;
			if (mDefineDisplayText) {
				key = (String) item.getData(DISPLAY_VALUE_COLUMN);
				if (key != null) {
					InternationalLabel label = values.findLabelKey(key);
					if (label != null) {
						displayText = label.toString();
					}
				} else {
					// With no translations, updateTranslation never assigns keys, so the cell text
					// itself is the display text.
					if (mAvailableTranslations.size() == 0) {
						displayText = item.getText(1);
					}
				}
			}
			IDialogListItems.ListItem listItem = new IDialogListItems.ListItem(displayText, returnValue);
			// The row keeps the renewed item, which getOriginalValueText reads.
			item.setData(listItem);
			result.add(listItem);
		}
		
		mListItems = result;
	}

	/**
	 * Loads the items to edit and the language shown first. The mode flags are only ever raised
	 * here (|=): one keyed return value turns on value translation. One item whose display text is
	 * non-empty and differs from its return value turns on the display column. Example: ("a",
	 * "Apple") sets mDefineDisplayText, while ("a", "a") and ("a", "") do not.
	 */
	public void setListItems(List<IDialogListItems.ListItem> listItems, Locale defaultLanguage) {
		InternationalLabelList originalLabels = new InternationalLabelList();

		for (int i = 0; i < listItems.size(); i++) {
			IDialogListItems.ListItem it = listItems.get(i);
			String returnValue = it.getReturnValue();
			String displayedValue = it.getDisplayedValue();
			
			mIsValueTranslated |= InternationalLabel.extractResourceKey(returnValue) != null;
			boolean displayValueSet = !returnValue.equals(displayedValue)
					&& !StringUtilities.isEmpty(displayedValue);
			mDefineDisplayText |= displayValueSet;
			
			// Only keyed return values are kept as labels; plain ones are read back from the
			// ListItem through getOriginalValueText.
			InternationalLabel returnValueLabel = new InternationalLabel(returnValue);
			if (returnValueLabel.getResourceKey() != null) {
				originalLabels.add(returnValueLabel);
			}
			// Same test as displayValueSet: a differing non-empty display text is kept as a label
			// whether or not it carries a key.
			if (!StringUtilities.isEmpty(displayedValue) && !displayedValue.equals(returnValue)) {
				originalLabels.add(new InternationalLabel(displayedValue));
			}
		}
		// With languages available and no display column, values are treated as localized, which
		// keeps the language combo enabled.
		if (!mDefineDisplayText && mAvailableTranslations.size() > 0) {
			mIsValueTranslated = true;
		}
		
		mListItems = listItems;
		// The default-language list goes under the null key, which the rest of the class reads as
		// the default language.
		mTranslations.put(null, originalLabels);
		
		mCurrentLanguage = defaultLanguage;
	}
	
	public ValueDescListItemDialog(Shell parentShell, DocumentName modelName, 
			IResourceBundleStringEditorHelper translationKeyProvider) {
		super(parentShell, modelName, translationKeyProvider);
	}

	@Override
	protected Point getInitialSize() {
		return DialogUtils.computeDefaultSize(getShell(), new Point(450, 350));
	}

	/**
	 * With neither flag set nothing differs per language, so the combo is disabled and set back to
	 * entry 0, the default language.
	 */
	private void updateLanguageComboAvailability() {
		if (!mIsValueTranslated && !mDefineDisplayText) {
			mLanguageSelection.setEnabled(false);
			mLanguageSelection.select(0);
		} else {
			mLanguageSelection.setEnabled(true);
		}
	}

	
	/**
	 * Runs when the display column is switched on. Each row's column 0 text and key move to column
	 * 1, so the old value becomes the display text, and value translation is switched off. When a
	 * non-default language is shown, column 0 holds translated text and is reset to the key's
	 * default-language text. In the default language the cell already holds that text.
	 */
	private void createDefaultDisplayLabelValues() {
		InternationalLabelList defaultTranslation = null;
		if (mCurrentLanguage != null) {
			defaultTranslation = mTranslations.get(null);
		}
		for (int i = 0; i < mTable.getItemCount(); i++) {
			TableItem item = mTable.getItem(i);
			String displayValue = item.getText(0);
			String key = (String) item.getData(RETURN_VALUE_COLUMN);
			// The label stays in the lists, now owned by the display key set below.
			item.setData(RETURN_VALUE_COLUMN, null);
			item.setData(DISPLAY_VALUE_COLUMN, key);
			item.setText(1, displayValue);
			if (defaultTranslation != null && key != null) {
				InternationalLabel label = defaultTranslation.findLabelKey(key);
				if (label != null) {
					item.setText(0, label.getDefaultValue());
				}
			}
		}
		mIsValueTranslated = false;
		mLocalizeValueItem.setSelection(false);
	}
	
	/**
	 * Runs when the display column is switched off. A row without a return key adopts its display
	 * key as return key, and that key's default label is reset to the row's original return value.
	 * Example: return "a" with display key K for "Apple" ends as return key K with default text
	 * "a". With a non-default language shown, column 0 then shows that language's text for the
	 * key.
	 */
	private void removeDisplayLabelValues() {
		InternationalLabelList currentTranslation = null;
		if (mCurrentLanguage != null) {
			currentTranslation = mTranslations.get(mCurrentLanguage);
		}
		InternationalLabelList original = mTranslations.get(null);
		for (int i = 0; i < mTable.getItemCount(); i++) {
			TableItem item = mTable.getItem(i);
			String key = (String) item.getData(DISPLAY_VALUE_COLUMN);
			item.setData(DISPLAY_VALUE_COLUMN, null);
			
			if (item.getData(RETURN_VALUE_COLUMN) == null) {
				// value column used for display values -> convert to return value column
				item.setData(RETURN_VALUE_COLUMN, key);
				InternationalLabel defaultValue = original.findLabelKey(key);
				if (defaultValue != null) {
					defaultValue.setDefaultValue(getOriginalValueText(i, true));
				}
			}
			
			if (currentTranslation != null && key != null) {
				InternationalLabel label = currentTranslation.findLabelKey(key);
				if (label != null) {
					item.setText(0, label.getDefaultValue());
				}
			}
			// A display key that did not move to the return column loses its labels.
			if (key != null && !key.equals(item.getData(RETURN_VALUE_COLUMN))) {
				removeFromTranslations(key);
			}
		}
		// Same rule as in setListItems: with any language available, values stay localized once
		// the display column is gone.
		if (mAvailableTranslations.size() > 0) {
			mIsValueTranslated = true;
		}
		mLocalizeValueItem.setSelection(mIsValueTranslated);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		final Composite composite = (Composite) super.createDialogArea(parent);
		
		final Composite toolbarComposite = new Composite(composite, SWT.NONE);
		toolbarComposite.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		// Four cells, in creation order: the tool bar, the display-text checkbox, the localize
		// checkbox and the language combo.
		toolbarComposite.setLayout(new GridLayout(4, false));
		
		final ToolBar toolbar = new ToolBar(toolbarComposite, SWT.FLAT);
		toolbar.setLayoutData(new GridData(SWT.BEGINNING, SWT.FILL, false, true));

		mAddItem = new ToolItem(toolbar, SWT.FLAT);
		mAddItem.setImage(ModelDesignerPlugin.getImage("icons/add.gif"));
		mAddItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				insertTableItem();
			}
		});
		
		mDeleteItem = new ToolItem(toolbar, SWT.FLAT);
		mDeleteItem.setImage(ModelDesignerPlugin.getImage("icons/delete.gif"));
		mDeleteItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				deleteTableItem();
			}
		});

		new ToolItem(toolbar, SWT.SEPARATOR);

		mDefineDisplayValueItem = new Button(toolbarComposite, SWT.CHECK);
		mLocalizeValueItem = new Button(toolbarComposite, SWT.CHECK);
		// Localizing values is only offered while the display column is shown; the display
		// checkbox listener keeps this in step.
		mLocalizeValueItem.setEnabled(mDefineDisplayText);

		GridData layoutData = new GridData(SWT.BEGINNING, GridData.CENTER, false, true);
		mLocalizeValueItem.setLayoutData(layoutData);
		mLocalizeValueItem.setText(Messages.getString("ListItemDialog.LOCALIZE_VALUE")); //$NON-NLS-1$
		mLocalizeValueItem.setSelection(mIsValueTranslated);
		mLocalizeValueItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// The flag is set before valueTranslatedChanged, which branches on it to create or
				// drop the row keys.
				mIsValueTranslated = ((Button) e.widget).getSelection();
				valueTranslatedChanged();
				updateLanguageComboAvailability();
			}
		});

		layoutData = new GridData(SWT.BEGINNING, GridData.CENTER, false, true);
		mDefineDisplayValueItem.setLayoutData(layoutData);
		mDefineDisplayValueItem.setText(Messages.getString("ListItemDialog.DESCRIPTION_LIST_TITLE")); //$NON-NLS-1$
		mDefineDisplayValueItem.setSelection(mDefineDisplayText);
		mDefineDisplayValueItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				mDefineDisplayText = ((Button) e.widget).getSelection();
				if (mDefineDisplayText) {
					// The column must exist before createDefaultDisplayLabelValues writes cell 1
					// of each row.
					createDisplayTextColumn();
					createDefaultDisplayLabelValues();
				} else {
					// removeDisplayLabelValues runs first, clears every display key and removes the
					// labels of those not moved to the return column. Keys moved to the return
					// column keep their labels.
					removeDisplayLabelValues();
					removeDisplayTextColumn();
				}
				mLocalizeValueItem.setEnabled(mDefineDisplayText);
				updateLanguageComboAvailability();
			}
		});
		
		toolbar.pack();
		
		mLanguageSelection = new Combo(toolbarComposite, SWT.DROP_DOWN|SWT.READ_ONLY);
		// Index 0 is the default-language entry, so locale i of mAvailableTranslations sits at
		// combo index i + 1. A current language that is not in the list leaves the default
		// selected.
		int selectedIdx = 0;
		layoutData = new GridData(SWT.BEGINNING, GridData.CENTER, false, false);
		layoutData.widthHint = 100;
		mLanguageSelection.setLayoutData(layoutData);
		mLanguageSelection.add(Messages.getString("ListItemDialog.DEFAULT_LANGUAGE")); //$NON-NLS-1$
		if (mAvailableTranslations.size() > 0) {
			for (int i = 0; i < mAvailableTranslations.size(); i++) {
				Locale language = mAvailableTranslations.get(i);
				if (language.equals(mCurrentLanguage)) {
					selectedIdx = i + 1;
				}
				mLanguageSelection.add(language.getDisplayName());
				// The null value registers the locale as a key of mTranslations, which
				// selectLanguage searches by display name and prepareValues iterates to save.
				mTranslations.put(language, null);
			}
			mLanguageSelection.select(selectedIdx);
	        mLanguageSelection.addSelectionListener(new SelectionListener() {
				public void widgetSelected(SelectionEvent e) {
					if (mLanguageSelection.getSelectionIndex() == 0) {
						selectLanguage(null);
					} else {
						// The display name is mapped back to a Locale in selectLanguage.
						selectLanguage(mLanguageSelection.getItem(mLanguageSelection.getSelectionIndex()));
					}
				}
				public void widgetDefaultSelected(SelectionEvent e) {
					widgetSelected(e);
				}
	        });
	        
			updateLanguageComboAvailability();

		} else {
			// With no languages there is nothing to switch or localize, so both controls are
			// hidden.
			mLanguageSelection.setVisible(false);
			mLocalizeValueItem.setVisible(false);
		}
		
		mTable = new Table(composite, SWT.MULTI | SWT.FULL_SELECTION | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
		mTable.setLayoutData(new GridData(GridData.FILL_BOTH));
		mTable.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				updateToolItems();
			}
		});
		mTable.addListener(SWT.KeyDown, new Listener() {
			public void handleEvent(Event event) {
				// F2 edits the return value of a single selected row, Insert appends a row, and
				// Delete removes the selection.
				if (event.keyCode == SWT.F2) {
					if(mTable.getSelectionCount() == 1) {
						editTableItem(mTable.getSelection()[0], 0);
					}
				} else if (event.keyCode == SWT.INSERT) {
					insertTableItem();
				} else if (event.keyCode == SWT.DEL && mTable.getSelectionCount() > 0) {
					deleteTableItem();
				}
			}
		});
		mTable.addListener(SWT.MouseDoubleClick, new Listener() {
			public void handleEvent(Event event) {
				final Rectangle clientArea = mTable.getClientArea();
				final Point pt = new Point(event.x, event.y);
				// Scans rows from the first visible one and edits the cell under the pointer;
				// column 1 is only tested while it exists. The loop stops at the first row outside
				// the client area, so rows below the view are never checked.
				int index = mTable.getTopIndex();
				while (index < mTable.getItemCount()) {
					boolean visible = false;
					TableItem item = mTable.getItem(index);
					if (item != null) {
						if (item.getBounds(0).contains(pt)) {
							editTableItem(item, 0);
							return;
						} else if (mDefineDisplayText && item.getBounds(1).contains(pt)) {
							editTableItem(item, 1);
							return;
						}
						if (!visible && item.getBounds().intersects(clientArea)) {
							visible = true;
						}
					}
					if (!visible)
						return;
					index++;
				}
			}
		});
		createTableColumns();
		
		// The table opens in mCurrentLanguage, so keyed cells show that language's label texts.
		final InternationalLabelList originalLabels = getLabelsFor(mCurrentLanguage);
		SWTUtils.adjustMinimumTableRowHeight(mTable);
		fillTable(originalLabels);
		
		return(composite);
	}
	
	/**
	 * Runs after the localize checkbox changed mIsValueTranslated. Turning it on gives every row a
	 * new key whose default text is the row's original return value. Each locale gets that value
	 * marked as to be translated, and column 0 shows the text for the current language. Turning it
	 * off drops each row's key from every list.
	 */
	protected void valueTranslatedChanged() {
		if (mIsValueTranslated) {
			for (int i = 0; i < mTable.getItemCount(); i++) {
				TableItem item = mTable.getItem(i);
				final String key = formatResourceKey();
				item.setData(RETURN_VALUE_COLUMN, key);
				final String text = getOriginalValueText(i, true);
				String current = addToTranslations(key, text);
				item.setText(0, current);
			}
		} else {
			for (int i = 0; i < mTable.getItemCount(); i++) {
				TableItem item = mTable.getItem(i);
				final String key = (String) item.getData(RETURN_VALUE_COLUMN);
				if(key != null) {
					removeFromTranslations(key);
					item.setData(RETURN_VALUE_COLUMN, null);
				}
				// Column 0 reverts to the value of the row's ListItem, replacing edits made in the
				// table.
				item.setText(0, getOriginalValueText(i, true));
			}
		}
	}

	/**
	 * Returns the return value or display text of the row's ListItem. A value starting with "%" is
	 * parsed as an InternationalLabel, and its default value is returned instead of the raw
	 * string.
	 */
	private String getOriginalValueText(int index, boolean returnValue) {
		// The row's untagged item data holds the ListItem the row was built or last renewed from.
		IDialogListItems.ListItem listItem = (IDialogListItems.ListItem) mTable.getItem(index).getData();
		String result = returnValue ? listItem.getReturnValue() 
				: listItem.getDisplayedValue();
		if (result.startsWith("%")) {
			InternationalLabel label = new InternationalLabel(result);
			return label.getDefaultValue();
		} else {
			return result;
		}
	}
	
	/**
	 * Writes text under key into the default list. For every available locale it writes the text
	 * passed through CommonPlugin.formatToBeTranslatedLabel, while empty text stays empty. Returns
	 * what the current language should show: the plain text for the default language or for a
	 * locale that is not available, else the marked text.
	 */
	private String addToTranslations(String key, String text) {
		InternationalLabelList list = mTranslations.get(null);
		addToTranslation(key, text, list);
		String result = text;
		for (Locale locale : mAvailableTranslations) {
			String translated = text.length() == 0 ? "" : CommonPlugin.formatToBeTranslatedLabel(text);
			if (locale.equals(mCurrentLanguage)) {
				result = translated;
			}
			list = getLabelsFor(locale);
			addToTranslation(key, translated, list);
		}

		return result;
	}

	/**
	 * Inserts, updates or deletes one label. Empty text removes an existing label and adds nothing
	 * new. A null list or key changes nothing.
	 */
	private void addToTranslation(String key, String text, InternationalLabelList list) {
		if (list != null && key != null) {
			final InternationalLabel label = list.findLabelKey(key);
			if (label == null) {
				if(text.length() > 0) {
					list.add(new InternationalLabel(key, text));
				}
			} else {
				if(text.length() > 0) {
					label.setDefaultValue(text);
				} else {
					list.remove(label);
				}
			}
		}
	}
	
	/**
	 * Deletes the key from the default list and from each available locale's list, so no language
	 * keeps a text for it.
	 */
	private void removeFromTranslations(String key) {
		InternationalLabelList list = mTranslations.get(null);
		removeFromTranslation(key, list);
		
		for (Locale locale : mAvailableTranslations) {
			list = getLabelsFor(locale);
			removeFromTranslation(key, list);
		}
	}
	
	private void removeFromTranslation(String key, InternationalLabelList list) {
		if(list != null && key != null) {
			final InternationalLabel label = list.findLabelKey(key);
			if(label != null) {
				list.remove(label);
			}
		}
	}
	
	/**
	 * The delete tool then follows whatever selection is left after the removal.
	 */
	protected void deleteTableItem() {
		mTable.remove(mTable.getSelectionIndices());
		updateToolItems();
	}

	protected void insertTableItem() {
		final TableItem tableItem = new TableItem(mTable, SWT.NONE);
		// An empty ListItem as untagged data lets getOriginalValueText and translateTable handle
		// the new row like a loaded one.
		tableItem.setData(new IDialogListItems.ListItem(""));
		editTableItem(tableItem, 0);
	}

	private void createTableColumns() {
		final TableColumn column = new TableColumn(mTable, SWT.NONE);
		column.setText(Messages.getString("ListItemDialog.VALUES_LIST_TITLE")); //$NON-NLS-1$
		column.setWidth(150);
		if (mDefineDisplayText) {
			createDisplayTextColumn();
		}
		mTable.setHeaderVisible(true);
		mTable.setLinesVisible(true);
	}
	
	private void createDisplayTextColumn() {
		// The count check means column 1 is only created once, however often the checkbox is
		// toggled.
		if (mTable.getColumnCount() < 2) {
			final TableColumn column1 = new TableColumn(mTable, SWT.NONE);
			column1.setText(Messages.getString("ListItemDialog.DESCRIPTION_LIST_TITLE")); //$NON-NLS-1$
			column1.setWidth(150);
		}
	}
	
	private void removeDisplayTextColumn() {
		// removeDisplayLabelValues runs first and has already cleared every display key, so only
		// the column is left to dispose.
		if (mTable.getColumnCount() > 1) {
			mTable.getColumn(1).dispose();
		}
	}

	/**
	 * Adds one row per ListItem, in order. A keyed value found in the given labels shows that
	 * label's text and stores its key under the column's tag. Otherwise the raw value is shown and
	 * no key is stored, so the row is treated as unkeyed.
	 */
	private void fillTable(InternationalLabelList originalLabels) {
		for (IDialogListItems.ListItem listItem : mListItems) {
		    final TableItem tableItem = new TableItem(mTable, SWT.NONE);
			String key = InternationalLabel.extractResourceKey(listItem.getReturnValue());
			InternationalLabel label = key == null ? null : originalLabels.findLabelKey(key);
			
			tableItem.setText(0, label == null ? listItem.getReturnValue() : label.getDefaultValue());
			if (label != null) {
				tableItem.setData(RETURN_VALUE_COLUMN, label.getResourceKey());
			}
			
			if (mDefineDisplayText) {
				key = InternationalLabel.extractResourceKey(listItem.getDisplayedValue());
				label = key == null ? null : originalLabels.findLabelKey(key);
				tableItem.setText(1, label == null ? listItem.getDisplayedValue() : label.getDefaultValue());
				if (label != null) {
					tableItem.setData(DISPLAY_VALUE_COLUMN, label.getResourceKey());
				}
			}
			tableItem.setData(listItem);
		}
		
		// The first row starts selected, so the delete tool is enabled whenever the list is not
		// empty.
		if (mTable.getItemCount() > 0) {
			mTable.select(0);
		}
		updateToolItems();
		mTable.setFocus();
	}

	/**
	 * Opens an in-place Text editor over cell index of the row; initEditor first disposes any
	 * editor still open. Focus loss and Return write the text back, and Escape discards it. Tab
	 * and Shift+Tab commit and jump to the other column, but only while column 1 exists. Up and
	 * down arrows commit and move to the same cell of the next or previous row, stopping at the
	 * first and last rows.
	 */
	private void editTableItem(final TableItem tableItem, final int index) {
		initEditor();

		final Text newEditor = new Text(mTable, SWT.BORDER);
		final String value = tableItem.getText(index);
		newEditor.setText(value);

        final Listener textListener = new Listener() {
        	public void handleEvent(Event e) {
				switch (e.type) {
				case SWT.FocusOut:
					tableItem.setText(index, newEditor.getText());
					closeEditor();
					break;
				case SWT.Traverse:
					switch (e.detail) {
						case SWT.TRAVERSE_RETURN:
							tableItem.setText(index, newEditor.getText());							
							closeEditor();
							break;
						case SWT.TRAVERSE_ESCAPE:
							closeEditor();
							break;
						case SWT.TRAVERSE_TAB_PREVIOUS:
						case SWT.TRAVERSE_TAB_NEXT:
							if (mDefineDisplayText) {
								tableItem.setText(index, newEditor.getText());							
								closeEditor();
								editTableItem(tableItem, index == 0 ? 1 : 0);
							}
							break;
						case SWT.TRAVERSE_ARROW_PREVIOUS:
							if (e.keyCode != SWT.ARROW_LEFT) {
								int itemIndex = mTable.indexOf(tableItem);
								if(itemIndex > 0) {
									tableItem.setText(index, newEditor.getText());							
									closeEditor();
									editTableItem(mTable.getItem(itemIndex - 1), index);
								}
							} else {
								e.doit = false;
							}
							break;
						case SWT.TRAVERSE_ARROW_NEXT:
							if (e.keyCode != SWT.ARROW_RIGHT) {
								int itemIndex = mTable.indexOf(tableItem);
								if(itemIndex < mTable.getItemCount() - 1) {
									tableItem.setText(index, newEditor.getText());							
									closeEditor();
									editTableItem(mTable.getItem(itemIndex + 1), index);
								}
							} else {
								e.doit = false;
							}
							break;
					}
					break;
				}
			}
	
			// Focus loss can arrive after the table is disposed; the check skips reselecting the
			// row then.
			private void closeEditor() {
				newEditor.dispose();
				if(!mTable.isDisposed()) {
					mTable.setSelection(tableItem);
					updateToolItems();
				}
			}
		};
        newEditor.addListener(SWT.FocusOut, textListener);
        newEditor.addListener(SWT.Traverse, textListener);
		newEditor.selectAll();
		newEditor.setFocus();
		mTableEditor.setEditor(newEditor, tableItem, index);
	}

	protected void updateToolItems() {
		mDeleteItem.setEnabled(mTable.getSelectionCount() > 0);
	}
	
	private void initEditor() {
		if (mTableEditor == null) {
			mTableEditor = new TableEditor(mTable);
			mTableEditor.horizontalAlignment = SWT.LEFT;
			mTableEditor.grabHorizontal = true;
			mTableEditor.minimumWidth = 50;
		}
		
		// dispose an editor that is still open
		final Control oldEditor = mTableEditor.getEditor();
		if (oldEditor != null){
			oldEditor.dispose();
		}
	}
	
	/**
	 * Switches the table to another language. The cells are first stored as the labels of the
	 * language being left. Then languageName is matched against the display names of the keys in
	 * mTranslations, with null meaning the default language. Finally the table is refilled from
	 * that language's labels. A name with no matching locale keeps the current language.
	 */
	void selectLanguage(String languageName) {
		updateTranslation(mCurrentLanguage);
		if (languageName != null) {
			for (Iterator<Locale> it = mTranslations.keySet().iterator(); it.hasNext();) {
				Locale language = it.next();
				if (language != null && languageName.equals(language.getDisplayName())) {
					mCurrentLanguage = language;
					break;
				}
			}
		} else {
			mCurrentLanguage = null;
		}
		InternationalLabelList labels = getLabelsFor(mCurrentLanguage);
		
		translateTable(labels);
	}

	/**
	 * Rewrites the cells from labels by each row's keys; a keyed row with no label gets an empty
	 * cell.
	 */
	private void translateTable(InternationalLabelList labels) {
		for (int i = 0; i < mTable.getItemCount(); i++) {
			TableItem tableItem = mTable.getItem(i);
			if (mIsValueTranslated) {
				String key = (String) tableItem.getData(RETURN_VALUE_COLUMN);
				InternationalLabel label = key == null ? null : labels.findLabelKey(key);
				tableItem.setText(0, label == null ? "" : label.getDefaultValue());
			} else {
				// Without value translation, column 0 shows the ListItem's original value in every
				// language.
				tableItem.setText(getOriginalValueText(i, true));
			}
			if (mDefineDisplayText) {
				String key = (String) tableItem.getData(DISPLAY_VALUE_COLUMN);
				InternationalLabel label = key == null ? null : labels.findLabelKey(key);
				tableItem.setText(1, label == null ? "" : label.getDefaultValue());
			}
		}
	}

	/**
	 * Values and translations are written back before the dialog closes.
	 */
	protected void okPressed() {
		prepareValues();
		super.okPressed();
	}
	
	/**
	 * Rebuilds the label list for locale from the current cells and replaces the stored list. A
	 * keyed cell becomes a label with its key and text. An unkeyed cell becomes a plain label when
	 * mTranslations holds only the default entry, meaning no locale was registered. Otherwise it
	 * gets a fresh key, and when the default language is being stored, the locales receive the
	 * marked text through addToTranslations. Storing the default language also rebuilds the items.
	 */
	private void updateTranslation(Locale locale) {
		InternationalLabelList labels = new InternationalLabelList();
		for (int i = 0; i < mTable.getItemCount(); i++) {
			TableItem tableItem = mTable.getItem(i);
			InternationalLabel label = null;
			if (mIsValueTranslated) {
				String key = (String) tableItem.getData(RETURN_VALUE_COLUMN);
				String returnValue = tableItem.getText(0);
				if (StringUtilities.isEmpty(key)) {
					if (mTranslations.size() == 1) {
						label = new InternationalLabel(returnValue);
					} else {
						key = formatResourceKey();
						label = new InternationalLabel(key, returnValue);
						tableItem.setData(RETURN_VALUE_COLUMN, key);
						if (locale == null) {
							// The default list filled by this call is replaced by the put below;
							// the call only matters for the locale lists.
							addToTranslations(key, returnValue);
						}
					}
				} else {
					label = new InternationalLabel(key, returnValue);
				}
			}
			if (label != null) {
				labels.add(label);
				// Reset so that, with the display column off, the same label is not added a second
				// time below.
				label = null;
			}

			if (mDefineDisplayText) {
				String key = (String) tableItem.getData(DISPLAY_VALUE_COLUMN);
				String displayText = tableItem.getText(1);
				if (StringUtilities.isEmpty(key)) {
					if (mTranslations.size() == 1) {
						label = new InternationalLabel(displayText);
					} else {
						key = formatResourceKey();
						label = new InternationalLabel(key, displayText);
						tableItem.setData(DISPLAY_VALUE_COLUMN, key);
						if (locale == null) {
							addToTranslations(key, displayText);
						}
					}
				} else {
					label = new InternationalLabel(key, displayText);
				}
			}
			if (label != null) {
				labels.add(label);
			}
		}
		
		mTranslations.put(locale, labels);

		if (locale == null) {
			internalGetListItems();
		}
	}

	/**
	 * Stores the table under the current language, rebuilds the items from the default list, and
	 * then saves each registered locale through saveLanguage, skipping the null default entry. The
	 * first IO or Core failure is logged and shown, and the remaining locales are not saved.
	 */
	public void prepareValues() {
		updateTranslation(mCurrentLanguage);

		internalGetListItems();
		
		try {
			for (Iterator<Locale> it = mTranslations.keySet().iterator(); it.hasNext();) {
				Locale language = it.next();
				if (language == null) {
					continue;
				}
				saveLanguage(language, null);
			}
		} catch (IOException e) {
			CommonPlugin.logError(getClass(), "Error saving property files", e);
			CommonPlugin.errorMessage(getClass(), getShell(), Messages.getString("ListItemDialog.ERROR_SAVING_MESSAGE_TITLE"), e.getLocalizedMessage());
			return;
		} catch (CoreException e) {
			CommonPlugin.logError(getClass(), "Error saving property files", e);
			CommonPlugin.errorMessage(getClass(), getShell(), Messages.getString("ListItemDialog.ERROR_SAVING_MESSAGE_TITLE"), e.getLocalizedMessage());
			return;
		}
	}
}
