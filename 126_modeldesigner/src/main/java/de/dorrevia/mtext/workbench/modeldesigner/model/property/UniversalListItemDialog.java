package de.dorrevia.mtext.workbench.modeldesigner.model.property;

import de.dorrevia.mtext.editor.model.IDialogListItems;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.workbench.common.property.IResourceBundleStringEditorHelper;
import de.dorrevia.mtext.workbench.common.syntax.AbstractListFieldSyntax;
import de.dorrevia.mtext.workbench.common.syntax.DataModelItemsValue;
import de.dorrevia.mtext.workbench.modeldesigner.Messages;
import de.dorrevia.mtext.workbench.modeldesigner.ModelDesignerPlugin;
import de.dorrevia.util.context.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Dialog to edit list items.
 *
 */
public class UniversalListItemDialog extends Dialog {

	/** Document name. */
	private final DocumentName mModelName;
	/** Translation property provider. */
	private final IResourceBundleStringEditorHelper mTranslationKeyProvider;
	/** List field being edited. */
	private AbstractListFieldSyntax mListFieldSyntax;
	/** Changed list items. */
	private List<IDialogListItems.ListItem> mListItems;
	/** Changed items data model. */
	private DataModelItemsValue mDataModelsItemValue;
	/** Type of the dialog to display. */
	private ListItemDialogType[] mDialogTypes;
	/** Type of the dialog selected by the user. */
	private ListItemDialogType mSelectedDialogType;
	/** Dialog that is currently edited. */
	private Dialog mCurrentDialog;
	/** Panel that shows dialog components according to its type. */
	private Composite mDialogComposite;
	/** Main Panel containing dialog selection combo. */
	private Composite mMainComposite;
	/** The currently processed language. */
	private Locale mCurrentLanguage;
	/** Array of available data sources names. Null if those weren't initialized yet. */
	private String[] mDataSourceNames;
	/** The index of the selected data source. -1 indicates no data source is applied. */
	private int mSelectedDataSource;
	/** Data source name entered by user. */
	private String mSelectedDataSourceName;

	/**
	 * Creates new instance.
	 *
	 * @param parentShell parent shell
	 * @param modelName document name
	 * @param translationKeyProvider translation key provider
	 * @param dialogTypes Set of enabled dialog types.
	 */
	public UniversalListItemDialog(Shell parentShell, DocumentName modelName,
			IResourceBundleStringEditorHelper translationKeyProvider, Set<ListItemDialogType> dialogTypes, Locale currentLanguage) {
		super(parentShell);
		setShellStyle(getShellStyle() | SWT.RESIZE);

		mModelName = modelName;
		mTranslationKeyProvider = translationKeyProvider;

		// A null or empty set falls back to DATABASE, DATA_MODEL and VALUE_LIST_DSC. Plain
		// VALUE_LIST is not among the defaults.
		if (dialogTypes == null || dialogTypes.size() < 1) {
			mDialogTypes = new ListItemDialogType[]{ListItemDialogType.DATABASE, ListItemDialogType.DATA_MODEL,
					ListItemDialogType.VALUE_LIST_DSC};
		}
		else {
			mDialogTypes = dialogTypes.toArray(new ListItemDialogType[dialogTypes.size()]);
		}
		// Sorting by enum declaration order fixes the combo order and the detection priority in
		// loadListItemPropertyData, whatever the set's iteration order. Combo indexes map straight
		// into mDialogTypes.
		Arrays.sort(mDialogTypes);
		mCurrentLanguage = currentLanguage;
	}

	/**
	 * Sets value of this dialog.
	 *
	 * @param listFieldSyntax the syntax element that holds list of items
	 * @param defaultLanguage
	 */
	public void setValue(AbstractListFieldSyntax listFieldSyntax, Locale defaultLanguage) {
		this.mListFieldSyntax = listFieldSyntax;
		mCurrentLanguage = defaultLanguage;
	}

	/**
	 * Gets the value of this dialog.
	 *
	 */
	public AbstractListFieldSyntax getValue() {
		return mListFieldSyntax;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		getShell().setText(Messages.getString("UniversalListItemDialog.LIST_ITEM_DIALOG"));
		mMainComposite = (Composite) super.createDialogArea(parent);

		// Relies on the layout data from super.createDialogArea being a GridData.
		GridData data = (GridData) mMainComposite.getLayoutData();
		data.heightHint = 400;
		data.widthHint = 420;
		mMainComposite.setLayoutData(data);

		// setValue must have been called before the dialog opens, because loadListItemPropertyData
		// reads mListFieldSyntax.
		if (mDialogTypes.length > 1) {
			new Label(mMainComposite, SWT.NONE).setText(Messages.getString("UniversalListItemDialog.SELECT_LIST_ITEM_DATA_SOURCE"));
			//Load data from list item property
			int initialSelection = loadListItemPropertyData(mDialogTypes);
			createDialogTypeCombo(mMainComposite, initialSelection);
		}
		else {
			//Only one ListItemDialogType is available, so choose it as selected
			changeDialogType(mDialogTypes[0]);
		}

		return mMainComposite;
	}

	/**
	 * Check existence of list items property data.
	 *
	 * @param dialogTypes available list item dialog types.
	 * @return index of the first dialog type for which data exists; otherwise the index
	 * of the last value list type, or 0 (the first type) if there is none.
	 */
	private int loadListItemPropertyData(ListItemDialogType[] dialogTypes) {
		// The first type in sorted order that already holds data wins. DATABASE needs a non-empty
		// data source, DATA_MODEL needs non-null values, and a value list needs at least one item.
		// As a side effect, mDataModelsItemValue and mListItems are cached for the control
		// builders.
		int valueListIndex = -1; //index of a value list type, returned when no type has data

		for (int i = 0; i < dialogTypes.length; i++) {

			ListItemDialogType type = dialogTypes[i];
			switch (type) {
			case DATABASE:
				String dataSource = mListFieldSyntax.getDataSource();
				if (dataSource != null && dataSource.length() > 0) {
					mSelectedDialogType = type;
					return i;
				}
				break;
			case DATA_MODEL:
				mDataModelsItemValue = mListFieldSyntax.getDataModelItemsValue();
				if (mDataModelsItemValue != null && mDataModelsItemValue.getValues() != null) {
					mSelectedDialogType = type;
					return i;
				}
				break;
			case VALUE_LIST:
			case VALUE_LIST_DSC:
				mListItems = ListItemsPropertySourceHelper.getValueList(mListFieldSyntax);
				//Valuelist is selected if it has items.
				if (mListItems.size() > 0) {
					mSelectedDialogType = type;
					return i;
				}
				// With no data anywhere, the last value list type seen stays selected. For
				// example, types {DATABASE, VALUE_LIST_DSC} with nothing set return 1 and select
				// VALUE_LIST_DSC.
				mSelectedDialogType = type;
				valueListIndex = i;
				break;
			}
		}
		if (valueListIndex < 0) {
			mSelectedDialogType = dialogTypes[0];
			valueListIndex = 0;
		}
		return valueListIndex;
	}

	/**
	 * Create composite to hold the swt components for a specific list items type.
	 *
	 * @param parent main compo of this dialog.
	 * @return composite, initialized.
	 */
	private Composite createDialogComposite(Composite parent) {

		Composite comp = new Composite(parent, SWT.NONE);
		GridLayout gly = new GridLayout();
		gly.marginWidth = 0;
		comp.setLayout(gly);
		comp.setLayoutData(new GridData(GridData.FILL_BOTH));

		return comp;
	}

	/**
	 * Return list item dialog type enum value as human readable string
	 *
	 * @param dialogType enum for which we want to get the proper string representation.
	 * @return string representing given.
	 */
	private String getDialogTypeName(ListItemDialogType dialogType) {

		switch (dialogType) {
			case DATABASE:
				return Messages.getString("UniversalListItemDialog.PROVIDER_TYPE_DATABASE");
			case DATA_MODEL:
				return Messages.getString("UniversalListItemDialog.PROVIDER_TYPE_DATA_MODEL");
			case VALUE_LIST:
				return Messages.getString("UniversalListItemDialog.PROVIDER_TYPE_VALUES_LIST");
			// Both value list variants show the same label in the combo.
			case VALUE_LIST_DSC:
				return Messages.getString("UniversalListItemDialog.PROVIDER_TYPE_VALUES_LIST");
			default:
				return Messages.getString("UniversalListItemDialog.UNKNOWN");
		}
	}

	/**
	 * Create combo box containing list item sources (DataModel, Database, ValueList).
	 *
	 * @param parent Parent composite of the combo.
	 * @param initialSelection default index of combo that will be initially selected.
	 */
	private void createDialogTypeCombo(Composite parent, int initialSelection) {

		final Combo dialogTypeCombo = new Combo(parent, SWT.READ_ONLY);
		dialogTypeCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		dialogTypeCombo.setText(Messages.getString("UniversalListItemDialog.CHOOSE_LIST_ITEMS_TYPE"));

		//Iterate over the enabled dialog types and set them as combo items.
		String[] items = new String[mDialogTypes.length];
		for (int i = 0; i < items.length; i++) {
			items[i] = getDialogTypeName(mDialogTypes[i]);
		}

		dialogTypeCombo.setItems(items);

		dialogTypeCombo.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				int sel = dialogTypeCombo.getSelectionIndex();
				// The combo items were built in mDialogTypes order, so the selection index is also
				// the type index.
				ListItemDialogType type = mDialogTypes[sel];
				changeDialogType(type);
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}

		});

		// A programmatic select does not fire the selection listener, so the initial controls are
		// built by the explicit call below.
		dialogTypeCombo.select(initialSelection);
		changeDialogType(mSelectedDialogType);
	}

	/**
	 * Dynamically change the current type of dialog.
	 *
	 * @param newType of the dialog that was just selected by the user.
	 */
	private void changeDialogType(ListItemDialogType newType) {

		// Each type change throws away the previous controls and builds new ones in a fresh
		// composite. The cached list items and data model value are kept and only loaded when
		// still null.
		if (mDialogComposite != null) {
			mDialogComposite.dispose();
		}
		mDialogComposite = createDialogComposite(mMainComposite);
		mSelectedDialogType = newType;
		switch (mSelectedDialogType) {
		case DATA_MODEL:
			createDataModelListItemControl(mDialogComposite);
			break;
		case VALUE_LIST:
			createValueListItemControl(mDialogComposite);
			break;
		case VALUE_LIST_DSC:
			createValueDescListItemControl(mDialogComposite);
			break;
		case DATABASE:
			createDatabaseListItemControl(mDialogComposite);
			break;
		}

		// Re-layout and recompute the shell bounds so the dialog fits the new controls.
		mMainComposite.layout();
		initializeBounds();
	}

	/**
	 * Create list item control for 'Value List Property' List Field Property Source.
	 *
	 * @param parent Composite, this dialog will be attached to.
	 */
	private void createValueListItemControl(Composite parent) {

		// Shared by VALUE_LIST and VALUE_LIST_DSC, so switching between them keeps the same list
		// object.
		if (mListItems == null) {
			mListItems = ListItemsPropertySourceHelper.getValueList(mListFieldSyntax);
		}

		ListItemDialog dialog = new ListItemDialog(getShell(), mModelName, mTranslationKeyProvider);
		dialog.setListItems(mListItems, mCurrentLanguage);
		// The sub-dialog's area is embedded in this dialog rather than opened as its own window.
		Control ctrl = dialog.createDialogArea(parent);
		Object lyd = ctrl.getLayoutData();
		if (lyd instanceof GridData)
			((GridData) lyd).heightHint = 200;

		mCurrentDialog = dialog;
	}

	/**
	 * Create list item control for 'Value Description List Property' List Field Property Source.
	 *
	 * @param parent Composite, this dialog will be attached to.
	 */
	private void createValueDescListItemControl(Composite parent) {

		if (mListItems == null) {
			mListItems = ListItemsPropertySourceHelper.getValueList(mListFieldSyntax);
		}

		ValueDescListItemDialog dialog = new ValueDescListItemDialog(getShell(), mModelName, mTranslationKeyProvider);
		dialog.setListItems(mListItems, mCurrentLanguage);
		Control ctrl = dialog.createDialogArea(parent);
		Object lyd = ctrl.getLayoutData();
		if (lyd instanceof GridData)
			((GridData) lyd).heightHint = 300;

		mCurrentDialog = dialog;
	}

	/**
	 * Create list item control  for data model list field property source.
	 *
	 * @param parent Composite, this dialog will be attached to.
	 */
	private void createDataModelListItemControl(Composite parent) {

		if (mDataModelsItemValue == null) {
			mDataModelsItemValue = mListFieldSyntax.getDataModelItemsValue();
		}

		DataModelItemsDialog dialog = new DataModelItemsDialog(getShell());
		dialog.load(mDataModelsItemValue);
		dialog.createDialogArea(mDialogComposite);

		mCurrentDialog = dialog;
	}
	
	/**
	 * Creates list item control for Database list field property source.
	 * Note that the database names are loaded dynamically from the context.
	 * 
	 * @param parent Composite, this dialog will be attached to.
	 */
	private void createDatabaseListItemControl(Composite parent) {
		new Label(parent, SWT.NONE).setText(Messages.getString("UniversalListItemDialog.SELECT_DATABASE"));
		// Names are loaded from the context only once; the match against the current data source
		// is redone on every switch to this type.
		mSelectedDataSource = initDataSources();
		mSelectedDataSourceName = mListFieldSyntax.getDataSource();
		// Not read-only, so a name that is not in the list can be typed. The modify listener
		// records typed text.
		final Combo comboBox = new Combo(parent, SWT.NONE);
		comboBox.setLayout(new GridLayout());  
		comboBox.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		comboBox.setItems(mDataSourceNames);
		// A stored data source that is not among the known names is still shown as typed text.
		if (mSelectedDataSource > -1)
			comboBox.select(mSelectedDataSource);
		else if (!StringUtilities.isEmpty(mSelectedDataSourceName))
			comboBox.setText(mSelectedDataSourceName);
		
		comboBox.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				//this gets called when the user explicitly selects data sources from the list.
				mSelectedDataSource = comboBox.getSelectionIndex();
				mSelectedDataSourceName = comboBox.getText();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
		
		comboBox.addModifyListener(new ModifyListener () {
		    public void modifyText(ModifyEvent e) {
		    	mSelectedDataSourceName = comboBox.getText();
		    }
		});
		
		// No embedded dialog for this type; okPressed reads mSelectedDataSourceName instead.
		mCurrentDialog = null;
	}
	
	/**
	 * Initializes the array of available data source names if needed and
	 * checks if the data source name specified in the property source is present in <code>mDataSourceNames</code> array.
	 * In such case index of the found name is returned.
	 * 
	 * @return index of data source name found in <code>mDataSourceNames</code> array, or -1.
	 */
	private int initDataSources()
	{
		String dataSource = mListFieldSyntax.getDataSource();
		if (mDataSourceNames == null)
			mDataSourceNames = getDataSourceNames();
		
        for (int i = 0; i < mDataSourceNames.length; i++)
        {
        	// Exact, case-sensitive match. A null data source matches nothing.
        	if (mDataSourceNames[i].equals(dataSource))
        	{
        		return i;
        	}
        }
        return -1;
	}
	
	/**
	 * Retrieves and returns array of data source names 
	 * 
	 * @return array of data source names, taken from the context section names 
	 */
	private String[] getDataSourceNames()
	{
		List<String> dataSourceNames = new ArrayList<String>();
		Context context = ModelDesignerPlugin.getDefault().getContext();
		if (context != null)
		{
			Iterator contextSectionNames = context.getSectionNames(null);
			while(contextSectionNames.hasNext())
			{
				String object = (String)contextSectionNames.next();
		        // The prefix check ignores case but the name keeps its case. For example, section
		        // "EditImg.Orders" yields "Orders".
		        if (object.toUpperCase().startsWith("EDITIMG."))
		        {
		            //section starting with EDITIMG. specifies data sources
		            String dataSourceName = object.substring("EDITIMG.".length());
		            dataSourceNames.add(dataSourceName);
		        }
			}
			return (String[])dataSourceNames.toArray(new String[dataSourceNames.size()]);
		}
    	// Without a context the combo gets an empty, non-null item array.
    	return new String[0];
	}

	/**
	 * Apply changes to the List items.
	 *
	 * @see org.eclipse.jface.dialogs.Dialog#okPressed()
	 */
	@Override
	protected void okPressed() {

		// Every source except the selected one is cleared, so only one kind of list item source
		// stays on the syntax element.
		if (!mSelectedDialogType.equals(ListItemDialogType.DATA_MODEL)) {
			mListFieldSyntax.setDataModelItemsValue(null);
		}
		if (!mSelectedDialogType.equals(ListItemDialogType.DATABASE)) {
			mListFieldSyntax.setDataSource(null);
		}
		if (!mSelectedDialogType.equals(ListItemDialogType.VALUE_LIST)
				&& !mSelectedDialogType.equals(ListItemDialogType.VALUE_LIST_DSC)) {
			mListFieldSyntax.clearItems();
		}

		//Finish editing of list items.
		if (mCurrentDialog instanceof ListItemsValuesDialog) {
			((ListItemsValuesDialog) mCurrentDialog).prepareValues();
		}

		switch (mSelectedDialogType) {
		case DATABASE:
			// An empty name leaves the data source null, as cleared above.
			if (!StringUtilities.isEmpty(mSelectedDataSourceName))
				mListFieldSyntax.setDataSource(mSelectedDataSourceName);
			break;
		case DATA_MODEL:
			// Relies on changeDialogType having created a DataModelItemsDialog for this type.
			mListFieldSyntax.setDataModelItemsValue(((DataModelItemsDialog) mCurrentDialog).getValue());
			break;
		case VALUE_LIST:
		case VALUE_LIST_DSC:
			// Relies on mCurrentDialog being the dialog created for the selected value list type.
			AbstractListItemDialog dialog = ((AbstractListItemDialog) mCurrentDialog);
			mListItems = dialog.getListItems();
			mListFieldSyntax.setItems(mListItems.toArray(new IDialogListItems.ListItem[mListItems.size()]));
			break;
		}

		// Closes the dialog with return code OK only after the syntax element has been updated.
		super.okPressed();
	}

	/**
	 * Enumerations of various source of list items.
	 *
	 */
	public static enum ListItemDialogType {
		/** Items from a database. */
		DATABASE,
		/** Items from a data model. */
		DATA_MODEL,
		/** Valuelist. */
		VALUE_LIST,
		/** Valuelist - Description. */
		VALUE_LIST_DSC
	}

}
