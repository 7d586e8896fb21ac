/*
 * Builds the AFP viewer's preference page and edits an AFPViewerPreferences object that sits on a
 * DelayedPreferenceStore wrapped around the plugin's preference store. Each widget listener writes
 * straight into that object. The values are persisted only when performApply or performOk calls
 * storePreferences. reloadPreferences reads every value back into the widgets and runs after the
 * charset table is built, after a charset is added or made default, and after defaults are
 * restored. The charset section is a CheckboxTableViewer: its content provider and label provider
 * read mPreferences, its check state maps to a charset's enabled flag, and its selection drives
 * the Remove and Default buttons.
 */
package de.dorrevia.mtext.workbench.afpviewer.preferences;

import de.dorrevia.mtext.workbench.afpviewer.AFPViewerPlugin;
import de.dorrevia.mtext.workbench.afpviewer.Messages;
import de.dorrevia.mtext.workbench.afpviewer.UnitValue;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.FontDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class AFPViewerPreferencePage
	extends PreferencePage
	implements IWorkbenchPreferencePage
{
	/**
	 * Table of favourite charsets: each row is a charset name and its checkbox is that charset's
	 * enabled flag.
	 */
	private CheckboxTableViewer			mTableViewer;
	private final AFPViewerPreferences	mPreferences;
	/**
	 * Snapshot of the table selection taken by tableSelectionChanged and read by the Remove and
	 * Default listeners; it stays null until the first selection event, while both buttons are
	 * still disabled.
	 */
	private Object[]					mSelection;
	/**
	 * Result of the last storePreferences call; performOk returns it.
	 */
	private boolean						mSuccess;
	private Button						mButtonRemove;
	private Button						mButtonDefault;
	private Group charsetGroup;
	private Text mCurrentFontText;
	private Text mCurrentResourcesDirText;
	private Button				mPerspectiveCheckbox;
	private Button				mXdomOutlineCheckbox;
	private CCombo mUnitsCombo;
	private Button mEnableMeasureToolRadioButton;
	private Button mEnableSelectToolRadioButton;
	/**
	 * The order of this list fixes the combo's item indices: combo index i always stands for
	 * mUnits.get(i), in both directions.
	 */
	private final List<UnitValue.Unit> mUnits = Arrays.asList(UnitValue.Unit.values());
	/**
	 * Width hint in pixels for the buttons at the ends of the font and resource directory rows.
	 */
	private static final int BUTTON_MIN_WIDTH = 80;

	public AFPViewerPreferencePage()
	{
		setTitle(Messages.getString("AFPViewer.Preferences.Title"));
		final AFPViewerPreferences preferences = AFPViewerPlugin.getPreferences();
		// The page edits its own preferences object rather than the plugin's shared one, so
		// changes are held here until apply or OK.
		mPreferences = new AFPViewerPreferences(new DelayedPreferenceStore(preferences.getPreferenceStore()));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ui.IWorkbenchPreferencePage#init(org.eclipse.ui.IWorkbench)
	 */
	public void init(IWorkbench workbench)
	{
		// nothing happens here ...
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.preference.PreferencePage#createContents(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected Control createContents(Composite parent)
	{
		// Creation order matters: createTableViewer calls reloadPreferences, which updates the
		// radio buttons, units combo, font text and XDom checkbox, so all of these must exist
		// before the table is built.
		createXDomOutlineCheckbox(parent);
		// Outside standalone mode only; otherwise mPerspectiveCheckbox stays null, which
		// updatePerspectiveAutoswitchCheckbox guards against.
		if(!AFPViewerPlugin.getPlatformContext().isStandalone())
			createPerspectiveAutoswitchCheckbox(parent);

		createMouseClickActionOptions(parent);

		// Row with buttons and its two text elements next to them
		final Composite rowsControls = new Composite(parent, SWT.NONE);
		// Three columns (label, read-only text, button), shared by the font row and the resource
		// directory row so that both rows line up.
		rowsControls.setLayout(
			GridLayoutFactory.fillDefaults()
							 .numColumns(3)
							 .create());

		rowsControls.setLayoutData(
			GridDataFactory.fillDefaults()
			.grab(true, false)
			.create());

		createOutlineFontCombo(rowsControls);
		// In standalone mode only; otherwise mCurrentResourcesDirText stays null, which
		// updateResourcesDirText guards against.
		if(AFPViewerPlugin.getPlatformContext().isStandalone())
			createResourceDirectoryCombo(rowsControls);

		// The group must exist before its children; charsetGroup is set as a field and then used
		// as the parent for the add row, the table and the buttons.
		createAddCharsetGroup(parent);
		createAddCharset(charsetGroup);
		createTableViewer(charsetGroup);
		// Buttons come after the table, which is why createButtons starts them disabled;
		// tableSelectionChanged enables them later.
		createButtons(charsetGroup);

		return parent;
	}

	private void createResourceDirectoryCombo(Composite parent)
	{
		final Label resourceDirLabel = new Label(parent, SWT.NONE);
		resourceDirLabel.setLayoutData(
			GridDataFactory.fillDefaults()
						   .align(SWT.RIGHT, SWT.CENTER)
						   .create());
		resourceDirLabel.setText(Messages.getString("AFPViewer.Preferences.ResourcesDirectory"));

		mCurrentResourcesDirText = new Text(parent,
											SWT.BORDER);
		// Read-only: the path can only be changed through the directory dialog.
		mCurrentResourcesDirText.setEditable(false);
		mCurrentResourcesDirText.setLayoutData(
			GridDataFactory.fillDefaults()
						   .grab(true, false)
						   .create());
		updateResourcesDirText(mPreferences.getResourcesDirectory());

		final Button selectResourcesButton = new Button(parent,
														 SWT.NONE);

		selectResourcesButton.setLayoutData(
			GridDataFactory.fillDefaults()
						   .hint(BUTTON_MIN_WIDTH, SWT.DEFAULT)
						   .create());

		selectResourcesButton.setText(Messages.getString("AFPViewer.Preferences.ResourcesDirectoryButton"));

		selectResourcesButton.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(final SelectionEvent e)
			{
				final DirectoryDialog directoryDialog = new DirectoryDialog(e.widget.getDisplay().getActiveShell());

				directoryDialog.setText(Messages.getString("AFPViewer.Preferences.SelectResourcesDirectory"));
				final String path = directoryDialog.open();
				// The dialog returns null on cancel; a null or blank path leaves both the
				// preference and the text unchanged.
				if (path != null && !path.trim().isEmpty())
				{
					final Path p = Paths.get(path);
					mPreferences.setResourcesDirectory(p);
					updateResourcesDirText(p);
				}
			}
		});
	}

	private void updateResourcesDirText(final Path resourcesDir)
	{
		// Null when the resource row was not created, because reloadPreferences calls this in
		// every mode.
		if (mCurrentResourcesDirText == null)
			return;

		// String.valueOf shows the text "null" when no directory is set.
		mCurrentResourcesDirText.setText(String.valueOf(resourcesDir));
		mCurrentResourcesDirText.update();
	}

	private void createMouseClickActionOptions(final Composite parent)
	{
		final Group clickOptionsGroup = new Group(parent, SWT.NONE);
		clickOptionsGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		final GridLayout clickOptionsGroupLayout = new GridLayout(1, false);
		clickOptionsGroup.setLayout(clickOptionsGroupLayout);
		clickOptionsGroup.setText(Messages.getString("AFPViewer.Preferences.MouseClickOptions"));
		createMeasureToolRadioButton(clickOptionsGroup);
		createSelectToolRadioButton(clickOptionsGroup);
		// The radio buttons are created unselected, so their state is taken from the preferences
		// here.
		updateMouseClickActionRadioButtons();
	}

	private void createMeasureToolRadioButton(final Composite parent)
	{
		mEnableMeasureToolRadioButton = new Button(parent, SWT.RADIO);
		mEnableMeasureToolRadioButton.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(final SelectionEvent e)
			{
				// The two tool flags are always written as a pair, so one is true and the other
				// false.
				mPreferences.setSelectToolEnabled(false);
				mPreferences.setMeasureToolEnabled(true);
			}
		});

		final Composite unitsComposite = new Composite(parent, SWT.NONE);
		final GridLayout unitsCompositeLayout = GridLayoutFactory.fillDefaults().numColumns(2).create();
		// Indents the units chooser under the measure radio button.
		unitsCompositeLayout.marginLeft = 40;
		unitsComposite.setLayout(unitsCompositeLayout);

		mEnableMeasureToolRadioButton.setText(Messages.getString("AFPViewer.Preferences.ShowMesaureTool"));
		final Label unitsLabel = new Label(unitsComposite, SWT.NONE);
		unitsLabel.setText(Messages.getString("AFPViewer.Preferences.DefaultUnits"));
		mUnitsCombo = new CCombo(unitsComposite, SWT.BORDER);
		mUnitsCombo.setEditable(false);

		// Items are added in mUnits order so that the selection index can be mapped back through
		// mUnits.
		for(final UnitValue.Unit unit : mUnits)
			mUnitsCombo.add(unit.toString());

		updateUnitsCombo();
		mUnitsCombo.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(final SelectionEvent e)
			{
				// Maps the chosen combo index back to its unit, for example index 1 to
				// mUnits.get(1).
				mPreferences.setDefaultUnit(mUnits.get(mUnitsCombo.getSelectionIndex()));
			}
		});
	}

	private void createSelectToolRadioButton(final Composite parent)
	{
		mEnableSelectToolRadioButton = new Button(parent, SWT.RADIO);
		mEnableSelectToolRadioButton.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(final SelectionEvent e)
			{
				mPreferences.setSelectToolEnabled(true);
				mPreferences.setMeasureToolEnabled(false);
			}
		});
		mEnableSelectToolRadioButton.setText(Messages.getString("AFPViewer.Preferences.ShowSelectTool"));
	}

	private void updateMouseClickActionRadioButtons()
	{
		final boolean isMeasureToolSelected = mPreferences.isMeasureToolEnabled();
		mEnableMeasureToolRadioButton.setSelection(isMeasureToolSelected);
		mEnableSelectToolRadioButton.setSelection(!isMeasureToolSelected);
	}

	private void updateUnitsCombo()
	{
		// Converts the stored unit to its combo index through the same mUnits list.
		mUnitsCombo.select(mUnits.indexOf(mPreferences.getDefaultUnit()));
	}

	private void createOutlineFontCombo(final Composite parent)
	{
		final Label outlineFontLabel = new Label(parent, SWT.NONE);
		outlineFontLabel.setText(Messages.getString("AFPViewer.Preferences.OutlineFont"));
		outlineFontLabel.setLayoutData(
			GridDataFactory.fillDefaults()
			.align(SWT.RIGHT, SWT.CENTER)
			.create());

		mCurrentFontText = new Text(parent, SWT.BORDER);
		mCurrentFontText.setEditable(false);
		mCurrentFontText.setLayoutData(
			GridDataFactory.fillDefaults()
			.grab(true, false)
			.create());

		// The stored outline font value is turned into FontData so that its name and height can be
		// shown.
		updateCurrentFontText(new FontData(mPreferences.getOutlineFont()));

		final Button fontDialogButton = new Button(parent, SWT.NONE);
		fontDialogButton.setText(Messages.getString("AFPViewer.Preferences.SelectOutlineFontButton"));

		fontDialogButton.setLayoutData(
			GridDataFactory.fillDefaults()
			.hint(BUTTON_MIN_WIDTH, SWT.DEFAULT)
			.create());

		fontDialogButton.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(final SelectionEvent e)
			{
				final FontDialog fontDialog = new FontDialog(e.widget.getDisplay().getActiveShell());
				fontDialog.setText(Messages.getString("AFPViewer.Preferences.SelectOutlineFont"));
				// Preselects the current outline font in the dialog.
				fontDialog.setFontList(new FontData[] {
					new FontData(mPreferences.getOutlineFont())
				});

				final FontData selectedFont = fontDialog.open();

				// The font dialog returns null on cancel, so nothing changes then.
				if (selectedFont != null)
				{
					mPreferences.setOutlineFont(selectedFont);
					updateCurrentFontText(selectedFont);
				}
			}
		});
	}

	private void updateCurrentFontText(FontData selectedFont)
	{
		// Shows the font name and height in points, for example "Arial, 10".
		mCurrentFontText.setText(String.format("%s, %d",
										 	   selectedFont.getName(),
										 	   selectedFont.getHeight()));
		mCurrentFontText.update();
	}

	private void createPerspectiveAutoswitchCheckbox(Composite parent)
	{
		mPerspectiveCheckbox = new Button(parent, SWT.CHECK);
		mPerspectiveCheckbox.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		mPerspectiveCheckbox.setText(Messages.getString("AFPViewer.Preferences.PerspectiveAutoswitch"));
		updatePerspectiveAutoswitchCheckbox();

		mPerspectiveCheckbox.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				// A grayed, checked box means the user has not decided yet; see
				// updatePerspectiveAutoswitchCheckbox.
				final Button checkbox = (Button)e.getSource();

				// Three way -> after the first time the user has touched this checkbox we give him a normal two state checkbox which can be toggled back and
				// forth (instead of flipping through all three states in a round trip like a normal checkbox)
				if (!mPreferences.isPerspectiveAutoswitchDecided())
				{
					checkbox.setGrayed(false);
					mPreferences.setPerspectiveAutoswitchDecided(true);
				}

				// The new state is derived from the stored preference, not from the widget, and is
				// then pushed back into the widget. The first click on the grayed box clears the
				// gray, marks the choice as decided and flips the stored value.
				final boolean newState = !mPreferences.isPerspectiveAutoswitchEnabled();

				checkbox.setSelection(newState);
				mPreferences.setPerspectiveAutoswitch(newState);
			}

		});

	}

	private void updatePerspectiveAutoswitchCheckbox()
	{
		if(mPerspectiveCheckbox == null)
			return;

		if (!mPreferences.isPerspectiveAutoswitchDecided())
		{
			// Grayed and selected together show the undecided state.
			mPerspectiveCheckbox.setGrayed(true);
			mPerspectiveCheckbox.setSelection(true);
		}
		else
		{
			mPerspectiveCheckbox.setGrayed(false);
			mPerspectiveCheckbox.setSelection(mPreferences.isPerspectiveAutoswitchEnabled());
		}
	}

	private void createXDomOutlineCheckbox(Composite parent)
	{
		mXdomOutlineCheckbox = new Button(parent, SWT.CHECK);
		mXdomOutlineCheckbox.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		mXdomOutlineCheckbox.setText(Messages.getString("AFPViewer.Preferences.ShowXDomOutline"));
		updateXDomOutlineCheckbox();

		mXdomOutlineCheckbox.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				final Button checkbox = (Button)e.getSource();

				// As with the perspective checkbox, the stored value is toggled and the widget is
				// set to match it.
				final boolean newState = !mPreferences.isShowXDomOutlineEnabled();

				checkbox.setSelection(newState);
				mPreferences.setShowXDomOutline(newState);
			}

		});
	}

	private void updateXDomOutlineCheckbox()
	{
		mXdomOutlineCheckbox.setSelection(mPreferences.isShowXDomOutlineEnabled());
	}

	private void createAddCharsetGroup(final Composite charsetComposite)
	{
		charsetGroup = new Group(charsetComposite, SWT.NONE);
		// Grabs space in both directions so that the charset table fills whatever room is left on
		// the page.
		charsetGroup.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 1, 1));
		// Two columns: the table on the left and the button column on the right; the add row spans
		// both.
		GridLayout charsetGroupLayout = new GridLayout(2, false);
		charsetGroupLayout.marginWidth = 10;
		charsetGroupLayout.marginHeight = 10;
		charsetGroup.setLayout(charsetGroupLayout);

		charsetGroup.setText(Messages.getString("AFPViewer.Preferences.Description"));
	}

	/**
	 * Creates a combo box for adding an new charset to the table viewer.
	 */
	private void createAddCharset(final Composite parent)
	{
		final Composite addCharsetComposite = new Composite(parent, SWT.NONE);
		GridData data = new GridData();
		data.verticalAlignment = SWT.BOTTOM;
		data.horizontalSpan = 2;
		addCharsetComposite.setLayoutData(data);
		RowLayout layout = new RowLayout(SWT.HORIZONTAL);
		layout.spacing = 5;
		layout.marginLeft = 0;
		layout.center = true;
		addCharsetComposite.setLayout(layout);
		// Read-only, so only names from the available list can be added.
		final Combo combo = new Combo(addCharsetComposite, SWT.READ_ONLY);

		final String[] availableCharsetNames = AFPViewerPreferences.getAvailableCharsetNames();
		combo.setItems(availableCharsetNames);
		final Button buttonAdd = new Button(addCharsetComposite, SWT.NONE);
		buttonAdd.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				final String selectedCharset = combo.getText();
				addNewCharset(selectedCharset);
			}
		});
		buttonAdd.setText(Messages.getString("AFPViewer.Preferences.CharsetAddButton"));

		// With no available charset names, both the combo and the Add button are disabled.
		// Otherwise the first name is preselected, so combo.getText is never blank when Add is
		// pressed.
		if(availableCharsetNames.length < 1)
		{
			combo.setEnabled(false);
			buttonAdd.setEnabled(false);
		}
		else
		{
			combo.select(0);
		}
	}

	private void createTableViewer(final Composite parent)
	{
		// SWT.CHECK gives each row its enabled checkbox, and SWT.MULTI lets several rows be
		// removed at once.
		final Table table = new Table(parent, SWT.CHECK | SWT.BORDER | SWT.FULL_SELECTION | SWT.MULTI);
		table.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 1, 1));
		table.setHeaderVisible(true);
		table.setLinesVisible(true);

		TableColumn c1 = new TableColumn(table, SWT.NONE);
		c1.setText(Messages.getString("AFPViewer.Preferences.CharsetTableName"));
		c1.setWidth(150);

		TableColumn c2 = new TableColumn(table, SWT.NONE);
		c2.setText(Messages.getString("AFPViewer.Preferences.CharsetTableDefault"));
		c2.setWidth(150);

		mTableViewer = new CheckboxTableViewer(table);
		// Rows are shown sorted by label rather than in the order the content provider returns
		// them.
		mTableViewer.setSorter(new ViewerSorter());
		mTableViewer.setContentProvider(new CharsetTableContentProvider());
		mTableViewer.setLabelProvider(new CharsetTableLabelProvider());
		mTableViewer.addSelectionChangedListener(event -> AFPViewerPreferencePage.this.tableSelectionChanged());
		// Toggling a row's checkbox updates that charset's enabled flag, keyed by its name.
		mTableViewer.addCheckStateListener(event -> mPreferences.setEnabled(event.getElement().toString(), event.getChecked()));

		// First fill of the table; the label and content providers must already be set.
		reloadPreferences();
	}

	private void createButtons(final Composite parent)
	{
		final Composite manageCharsetComposite = new Composite(parent, SWT.NONE);
		manageCharsetComposite.setLayoutData(new GridData(SWT.CENTER, GridData.FILL, false, true, 1, 1));
		RowLayout manageCharsetCompositeLayout = new RowLayout(SWT.VERTICAL);
		manageCharsetCompositeLayout.fill = true;
		manageCharsetComposite.setLayout(manageCharsetCompositeLayout);
		mButtonRemove = new Button(manageCharsetComposite, SWT.NONE);
		mButtonRemove.setText(Messages.getString("AFPViewer.Preferences.CharsetRemoveButton"));
		mButtonRemove.setEnabled(false);
		mButtonDefault = new Button(manageCharsetComposite, SWT.NONE);
		mButtonDefault.setText(Messages.getString("AFPViewer.Preferences.CharsetDefaultButton"));
		mButtonDefault.setEnabled(false);
		mButtonDefault.addSelectionListener(new SelectionAdapter()
		{

			@Override
			public void widgetSelected(SelectionEvent e)
			{
				// Guards the single-selection case even though the button is only enabled for one
				// selected row.
				if(mSelection.length == 1)
				{
					mPreferences.setOutlineCharset((String)mSelection[0]);
				}
				// Reloads the table so the Default column moves to the new charset, and so a
				// default that is not a favourite still gets a row.
				reloadPreferences();
				mTableViewer.refresh();
			}

		});
		mButtonRemove.addSelectionListener(new SelectionAdapter()
		{

			@Override
			public void widgetSelected(SelectionEvent e)
			{
				// The current default outline charset is never removed; the match ignores case, so
				// "utf-8" and "UTF-8" count as the same charset.
				final String defaultCharset = mPreferences.getOutlineCharset();
				for(Object element : mSelection)
				{
					final String charsetToRemove = element.toString();
					if(!charsetToRemove.equalsIgnoreCase(defaultCharset))
						mPreferences.removeCharset(charsetToRemove);
				}
				// A refresh is enough here because the content provider reads the current names
				// from mPreferences.
				mTableViewer.refresh();
			}
		});
	}

	/*
	 * Responds to a table cell selection.
	 */
	private void tableSelectionChanged()
	{
		IStructuredSelection selection = (IStructuredSelection)mTableViewer.getSelection();
		mSelection = selection.toArray();
		// Remove needs at least one selected row; Default needs exactly one.
		mButtonRemove.setEnabled(selection.size() > 0);
		mButtonDefault.setEnabled(selection.size() == 1);
	}

	/**
	 * Adds a new favourite charset to the table viewer and the preference store.
	 */
	private void addNewCharset(String charset)
	{
		// The table is reloaded, not just refreshed, so the new row also gets its check state.
		mPreferences.addCharset(charset);
		reloadPreferences();
		mTableViewer.refresh();
	}

	private void reloadPreferences()
	{
		Table table = mTableViewer.getTable();
		String[] input = mPreferences.getFavouriteCharsetsNames(false);
		// When there are no names, the input is not set and there are no rows to check.
		if(input.length > 0)
		{
			mTableViewer.setInput(input);
			for(int i = 0; i < input.length; i++)
			{
				// The check state is looked up by the row's own text, not by input[i], because the
				// sorter may order the rows differently from input.
				TableItem item = table.getItem(i);
				item.setChecked(mPreferences.isCharsetEnabled(item.getText()));
			}
		}
		final String outlineCharset = mPreferences.getOutlineCharset();
		// If the default outline charset is not among the favourites, it is shown as an extra row
		// in the viewer only, so the default is always visible.
		if (!mPreferences.getFavouriteCharsets(false).containsKey(outlineCharset))
			mTableViewer.add(outlineCharset);

		// Also pushes every other preference back into its widget, which performDefaults relies
		// on.
		updateMouseClickActionRadioButtons();
		updateUnitsCombo();
		updateCurrentFontText(new FontData(mPreferences.getOutlineFont()));
		updatePerspectiveAutoswitchCheckbox();
		updateResourcesDirText(mPreferences.getResourcesDirectory());
		updateXDomOutlineCheckbox();
	}

	/**
	 * Ignores the viewer input and always returns the current names from mPreferences, so every
	 * refresh sees adds and removes.
	 */
	private class CharsetTableContentProvider
		implements IStructuredContentProvider
	{
		public void dispose()
		{
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
		{
		}

		public Object[] getElements(Object inputElement)
		{
			return mPreferences.getFavouriteCharsetsNames(false);
		}

	}

	private class CharsetTableLabelProvider
		implements ITableLabelProvider
	{
		public Image getColumnImage(Object element, int columnIndex)
		{
			return null;
		}

		public String getColumnText(Object element, int columnIndex)
		{
			switch(columnIndex)
			{
				case 0 :
					return element.toString();
				case 1 :
					// The Default column shows "true" for the row whose name matches the outline
					// charset, ignoring case, and is empty for every other row.
					return element.toString().equalsIgnoreCase(mPreferences.getOutlineCharset()) ? Boolean.TRUE.toString() : "";
				default :
					return "";
			}
		}

		public void addListener(ILabelProviderListener listener)
		{
		}

		public void dispose()
		{
		}

		public boolean isLabelProperty(Object element, String property)
		{
			// No property change ever requires a label update.
			return false;
		}

		public void removeListener(ILabelProviderListener listener)
		{
		}

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.preference.PreferencePage#performApply()
	 */
	@Override
	protected void performApply()
	{
		// The result is kept for performOk.
		mSuccess = mPreferences.storePreferences();
	}

	@Override
	public boolean performOk()
	{
		// OK persists through the same path as Apply; the page reports the store result, and a
		// false result keeps the preference dialog open.
		performApply();
		return mSuccess;
	}

	@Override
	protected void performDefaults()
	{
		super.performDefaults();
		// Defaults are restored only in the edited preferences object and then reloaded into the
		// widgets; nothing is persisted until apply or OK.
		mPreferences.restoreDefaults();
		reloadPreferences();
	}
}
