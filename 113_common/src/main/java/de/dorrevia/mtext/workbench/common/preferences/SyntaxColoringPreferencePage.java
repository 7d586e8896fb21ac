/*
 * Lets the user edit the color and four style flags (bold, italics, strikethrough, underlined) of
 * each syntax element, with a read-only preview of a sample file. Picking an element in the list
 * fills the five editors. Edits go into a per-element object of pending values and into a preview
 * store that sits in front of the plugin store, with a change event fired on the chained store
 * that the preview's configuration was given. Pending values reach the plugin store only on OK or
 * Apply, and Restore Defaults replaces them with the store defaults. Indices 0 to 4 in the editor
 * array, the value arrays and the key arrays from SyntaxObjects.getObjectPreferences all mean
 * color, bold, italics, strikethrough and underlined, in that order.
 */
package de.dorrevia.mtext.workbench.common.preferences;

import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.Messages;
import de.dorrevia.mtext.workbench.common.editor.MTextSourceViewer;
import de.dorrevia.mtext.workbench.common.editor.MTextSourceViewerConfiguration;
import de.dorrevia.mtext.workbench.common.swt.SystemFont;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.preference.ColorSelector;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceConverter;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.ListViewer;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.texteditor.ChainedPreferenceStore;

public class SyntaxColoringPreferencePage extends PreferencePage implements IWorkbenchPreferencePage
{

	private final String sampleFile = "/samples/SyntaxColoringPreviewSample.mtxm";
	/**
	 * Sizes both the editor array and every pending-value array, so the index order of the two
	 * always matches.
	 */
	private final int mEditorsCount = 5;
	private AbstractEditor[] mEditors = new AbstractEditor[mEditorsCount];
	/**
	 * Kept so that changing from one selected element to another does not re-enable editors that
	 * are already enabled.
	 */
	private boolean mEditorsEnabled = false;
	/**
	 * Holds pending edits only for elements that were edited or reset. An element with no entry
	 * has its editors filled straight from the plugin store.
	 */
	private Map<SyntaxObjects, SyntaxObjectPreferences> mPreferencesMap =
			new HashMap<SyntaxObjects, SyntaxObjectPreferences>(SyntaxObjects.values().length);

	/**
	 * Stays null until the first selection and keeps its last value when the selection becomes
	 * empty; the editor listeners write to this element.
	 */
	private SyntaxObjects mSelectedObject;
	MTextSourceViewer mPreview;
	private MTextSourceViewerConfiguration mConfiguration;
	private PreviewPreferenceStore mPreviewPreferenceStore;
	private IPreferenceStore mChainedPreferenceStore;
	
	public SyntaxColoringPreferencePage()
	{
		setPreferenceStore(CommonPlugin.getInstance().getPreferenceStore());
		mPreviewPreferenceStore = new PreviewPreferenceStore();
		// The preview store comes first, so its unsaved values shadow the plugin store for
		// anything that reads through the chain.
		mChainedPreferenceStore = new ChainedPreferenceStore(new IPreferenceStore[]{mPreviewPreferenceStore, getPreferenceStore()});
		setDescription(Messages.getString("SyntaxColoringPreferencePage.SYNTAX_COLORING_PREFERENCES_DESCRIPTION")); //$NON-NLS-1$
	}
	
	@Override
	protected Control createContents(Composite parent)
	{
		Composite preferencePageParent = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(2, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		preferencePageParent.setLayout(layout);
		preferencePageParent.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		createSyntaxObjectsList(preferencePageParent);
		createEditors(preferencePageParent);
		// The preview is added to the page's parent itself, below the two-column composite, and
		// that parent is what the page returns as its control.
		createPreviewView(parent);
		return parent;
	}
	
	private void createSyntaxObjectsList(Composite parent)
	{
		Label elementLabel = new Label(parent, SWT.NONE);
		elementLabel.setText(Messages.getString("SyntaxColoringPreferencePage.Element_label") + ":");
		GridData gd = new GridData();
		gd.horizontalSpan = 2;
		elementLabel.setLayoutData(gd);

		ListViewer list = new ListViewer(parent, SWT.SINGLE | SWT.V_SCROLL | SWT.BORDER);
		list.getControl().setLayoutData(new GridData(GridData.FILL_BOTH));
		list.setContentProvider(new IStructuredContentProvider()
		{
			public void dispose()
			{
			}

			public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
			{
			}

			// The input is the enum value array set below, so the cast holds.
			public Object[] getElements(Object inputElement)
			{
				return (Object[]) inputElement;
			}
		});
		list.setLabelProvider(new LabelProvider()
		{
			@Override
			public String getText(Object element)
			{
				if (element instanceof SyntaxObjects)
				{
					// The label is a message key built from the enum constant's name.
					return Messages.getString("SyntaxColoringPreferencePage." + element.toString());
				}
				return super.getText(element);
			}
		});
		list.setInput(SyntaxObjects.values());
		list.addSelectionChangedListener(new ISelectionChangedListener()
		{

			public void selectionChanged(SelectionChangedEvent event)
			{
				IStructuredSelection selection = (IStructuredSelection) event.getSelection();
				// An empty selection only disables the editors; mSelectedObject keeps the previous
				// element.
				if (selection.isEmpty())
				{
					setEditorsEnabled(false);
				}
				else
				{
					if (!mEditorsEnabled)
					{
						setEditorsEnabled(true);
					}
					mSelectedObject = (SyntaxObjects) selection.getFirstElement();
					loadEditorsValues(mSelectedObject);
				}
			}

		});
	}
	
	/**
	 * With a pending entry, the editors get its values, falling back to the store per attribute.
	 * Without one, they read the store directly and no map entry is made, so just selecting an
	 * element queues nothing to save.
	 */
	private void loadEditorsValues(SyntaxObjects object)
	{
		SyntaxObjectPreferences preferences = mPreferencesMap.get(object);
		if (preferences != null)
		{
			preferences.load();
		}
		else
		{
			String[] preferenceStrings = SyntaxObjects.getObjectPreferences(object);
			mEditors[0].setValue(loadColor(preferenceStrings[0]));
			mEditors[1].setValue(loadBold(preferenceStrings[1]));
			mEditors[2].setValue(loadItalics(preferenceStrings[2]));
			mEditors[3].setValue(loadStrikethrough(preferenceStrings[3]));
			mEditors[4].setValue(loadUnderlined(preferenceStrings[4]));
		}
	}

	private RGB loadColor(String name)
	{
		return PreferenceConverter.getColor(getPreferenceStore(), name);
	}

	private boolean loadItalics(String name)
	{
		return getPreferenceStore().getBoolean(name);
	}

	private boolean loadBold(String name)
	{
		return getPreferenceStore().getBoolean(name);
	}

	private boolean loadStrikethrough(String name)
	{
		return getPreferenceStore().getBoolean(name);
	}

	private boolean loadUnderlined(String name)
	{
		return getPreferenceStore().getBoolean(name);
	}

	/**
	 * Needs createEditors to have filled all five slots, or the loop meets null entries.
	 */
	private void setEditorsEnabled(boolean enabled)
	{
		for (AbstractEditor editor : mEditors)
		{
			editor.setEnabled(enabled);
		}
		mEditorsEnabled = enabled;
	}

	private void createEditors(Composite parent)
	{
		Composite editorParent = new Composite(parent, SWT.NONE);
		editorParent.setLayout(new GridLayout(2, false));
		mEditors[0] = new ColorEditor(Messages.getString("SyntaxColoringPreferencePage.Color"), editorParent);
		// The index passed here is the slot used both for the preference key and for the pending
		// value of this attribute.
		mEditors[1] = new BooleanEditor(Messages.getString("SyntaxColoringPreferencePage.Bold"), editorParent, 1);
		mEditors[2] = new BooleanEditor(Messages.getString("SyntaxColoringPreferencePage.Italics"), editorParent, 2);
		mEditors[3] = new BooleanEditor(Messages.getString("SyntaxColoringPreferencePage.Strikethrough"), editorParent, 3);
		mEditors[4] = new BooleanEditor(Messages.getString("SyntaxColoringPreferencePage.Underlined"), editorParent, 4);
		// Editors start disabled so no listener can run before an element is selected.
		setEditorsEnabled(false);
	}

	private void createPreviewView(Composite parent)
	{
		Label previewLabel = new Label(parent, SWT.NONE);
		previewLabel.setText(Messages.getString("SyntaxColoringPreferencePage.Preview_label") + ":");
		GridData gd = new GridData();
		gd.horizontalSpan = 2;
		previewLabel.setLayoutData(gd);
		mPreview = new MTextSourceViewer(parent, null, null, false, SWT.BORDER | SWT.H_SCROLL
				| SWT.V_SCROLL);
		gd = new GridData(GridData.FILL_BOTH);
		gd.horizontalSpan = 2;
		gd.heightHint = 200;
		gd.widthHint = 150;
		mPreview.getControl().setLayoutData(gd);
		mPreview.getControl().setFont(SystemFont.COURIER_NEW_10);
		// The sample text is read from a classpath resource next to this class.
		mPreview.setDocument(new Document(loadPreviewContentFromFile(sampleFile)));
		// The configuration gets the chained store, so preview styling reflects unsaved edits as
		// well as stored values.
		mConfiguration = new MTextSourceViewerConfiguration(mPreview, mChainedPreferenceStore);
		mPreview.configure(mConfiguration);
		mPreview.setEditable(false);
	}

	private String loadPreviewContentFromFile(String filename)
	{
		// Every line, the last included, is followed by the platform separator, so a file with
		// lines "a" and "b" becomes "a", separator, "b", separator whatever its own line endings
		// were.
		String separator = System.getProperty("line.separator");
		StringBuffer buffer = new StringBuffer(512);
		BufferedReader reader = null; 
		try
		{
			reader = new BufferedReader(new InputStreamReader(this.getClass().getResourceAsStream(filename)));
			String line;
			while ((line = reader.readLine()) != null)
			{
				buffer.append(line);
				buffer.append(separator);
			}
		}
		catch (IOException io)
		{
			// On a read error the text read so far is still returned and shown in the preview.
			CommonPlugin.logError(this.getClass().getName(), io.getLocalizedMessage(), io);
		}
		finally
		{
			if (reader != null)
			{
				try 
				{
					reader.close();
				} 
				catch (IOException e) 
				{
				}
			}
		}
		return buffer.toString();
	}

	public void init(IWorkbench workbench)
	{
	}

	/**
	 * Creates the pending entry on first use, so only edited or reset elements end up in the map
	 * and get stored.
	 */
	private SyntaxObjectPreferences getSyntaxPreferences(SyntaxObjects object)
	{
		SyntaxObjectPreferences preferences = mPreferencesMap.get(object);
		if (preferences == null)
		{
			preferences = new SyntaxObjectPreferences(object);
			mPreferencesMap.put(object, preferences);
		}
		return preferences;
	}

	/**
	 * Enabling or disabling an editor acts on both its control and its label.
	 */
	abstract class AbstractEditor
	{
		void setEnabled(boolean enabled)
		{
			getEditorObject().setEnabled(enabled);
			getLabel().setEnabled(enabled);
		}

		abstract void setValue(Object value);

		abstract Control getEditorObject();

		abstract Label getLabel();
	}

	class BooleanEditor extends AbstractEditor
	{
		private Button checkboxButton;
		private Label label;
		/**
		 * The slot index of this attribute in the key and value arrays (1 to 4).
		 */
		private final int type;

		public BooleanEditor(String labelStr, Composite parent, int preferenceType)
		{
			checkboxButton = new Button(parent, SWT.CHECK);
			label = new Label(parent, SWT.NONE);
			label.setText(labelStr);
			type = preferenceType;

			checkboxButton.addSelectionListener(new SelectionListener()
			{
				public void widgetDefaultSelected(SelectionEvent e)
				{
				}

				public void widgetSelected(SelectionEvent e)
				{
					// Records the new state for the selected element and pushes it into the
					// preview store.
					getSyntaxPreferences(mSelectedObject).setBooleanValue(type, checkboxButton.getSelection());
				}
			});
		}

		@Override
		Control getEditorObject()
		{
			return checkboxButton;
		}

		@Override
		Label getLabel()
		{
			return label;
		}

		@Override
		void setValue(Object selected)
		{
			// Setting the selection in code fires no SWT selection event, so loading values into a
			// checkbox does not create a pending entry.
			this.checkboxButton.setSelection((Boolean)selected);
		}
	}

	class ColorEditor extends AbstractEditor
	{
		private ColorSelector colorSelector;
		private Label label;

		public ColorEditor(String labelStr, Composite parent)
		{
			label = new Label(parent, SWT.NONE);
			label.setText(labelStr + ":");
			colorSelector = new ColorSelector(parent);
			colorSelector.addListener(new IPropertyChangeListener()
			{
				public void propertyChange(PropertyChangeEvent event)
				{
					RGB newColor = (RGB) event.getNewValue();
					RGB oldColor = (RGB) event.getOldValue();
					// If the chosen color equals the previous one, no pending entry is made.
					if (!newColor.equals(oldColor))
					{
						getSyntaxPreferences(mSelectedObject).setColor(newColor);
					}
				}

			});
		}

		@Override
		Control getEditorObject()
		{
			return colorSelector.getButton();
		}

		@Override
		Label getLabel()
		{
			return label;
		}

		@Override
		void setValue(Object color)
		{
			colorSelector.setColorValue((RGB)color);
		}
	}

	class SyntaxObjectPreferences
	{

		/**
		 * Preference keys for this element, in the shared index order.
		 */
		String[] preferenceStrings;
		/**
		 * A null slot means the attribute was not edited and the plugin store value still applies.
		 */
		Object[] preferenceValues = new Object[mEditorsCount];

		SyntaxObjectPreferences(SyntaxObjects object)
		{
			preferenceStrings = SyntaxObjects.getObjectPreferences(object);
		}

		void saveBooleanIntoPreviewStore(int type, boolean value)
		{
			String preferenceString = preferenceStrings[type];
			mPreviewPreferenceStore.setValue(preferenceString, value);
			// The old value in the event is just the negation of the new one.
			mChainedPreferenceStore.firePropertyChangeEvent(preferenceString, !value, value);
		}

		void saveColorIntoPreviewStore(RGB newColor)
		{
			String preferenceString = preferenceStrings[0];
			// The old color is read through the chain before writing, so the event carries what
			// the preview showed until now.
			RGB oldColor = PreferenceConverter.getColor(mChainedPreferenceStore, preferenceString);
			PreferenceConverter.setValue(mPreviewPreferenceStore, preferenceString, newColor);
			mChainedPreferenceStore.firePropertyChangeEvent(preferenceString, oldColor, newColor);
		}

		void setBooleanValue(int type, boolean value)
		{
			preferenceValues[type] = value;
			saveBooleanIntoPreviewStore(type, value);
		}

		void setBold(boolean bold)
		{
			preferenceValues[1] = bold;
		}
		
		void setItalics(boolean italics)
		{
			preferenceValues[2] = italics;
		}
		
		void setStrikethrough(boolean strikethrough)
		{
			preferenceValues[3] = strikethrough;
		}
		
		void setUnderlined(boolean underline)
		{
			preferenceValues[4] = underline;
		}
		
		void setColor(RGB color)
		{
			preferenceValues[0] = color;
			saveColorIntoPreviewStore(color);
		}


		/**
		 * The getters below return the pending value if set, else the plugin store value for the
		 * same key.
		 */
		private RGB getColor()
		{
			return preferenceValues[0] != null ? (RGB)preferenceValues[0] : SyntaxColoringPreferencePage.this.loadColor(preferenceStrings[0]);
		}

		private boolean getUnderline()
		{
			return preferenceValues[4] != null ? (Boolean)preferenceValues[4] : SyntaxColoringPreferencePage.this.loadUnderlined(preferenceStrings[4]);
		}

		private boolean getBold()
		{
			return preferenceValues[1] != null ? (Boolean)preferenceValues[1] : SyntaxColoringPreferencePage.this.loadBold(preferenceStrings[1]);
		}

		private boolean getStrikethrough()
		{
			return preferenceValues[3] != null ? (Boolean)preferenceValues[3] : SyntaxColoringPreferencePage.this.loadStrikethrough(preferenceStrings[3]);
		}

		private boolean getItalics()
		{
			return preferenceValues[2] != null ? (Boolean)preferenceValues[2] : SyntaxColoringPreferencePage.this.loadItalics(preferenceStrings[2]);
		}

		/**
		 * Fills all five editors; editor 0 gets an RGB and editors 1 to 4 get Booleans, matching
		 * the casts in their setValue methods.
		 */
		void load()
		{
			mEditors[0].setValue(getColor());
			mEditors[1].setValue(getBold());
			mEditors[2].setValue(getItalics());
			mEditors[3].setValue(getStrikethrough());
			mEditors[4].setValue(getUnderline());
		}

		/**
		 * Writes only the slots that were set. For example, if just bold was toggled, only
		 * preferenceStrings[1] is written and the color and other flags keep their stored values.
		 */
		void store() 
		{
			IPreferenceStore store = getPreferenceStore();
			if (preferenceValues[0] != null)
				PreferenceConverter.setValue(store, preferenceStrings[0], (RGB) preferenceValues[0]);
			if (preferenceValues[1] != null)
				store.setValue(preferenceStrings[1], (Boolean) preferenceValues[1]);
			if (preferenceValues[2] != null)
				store.setValue(preferenceStrings[2], (Boolean) preferenceValues[2]);
			if (preferenceValues[3] != null)
				store.setValue(preferenceStrings[3], (Boolean) preferenceValues[3]);
			if (preferenceValues[4] != null)
				store.setValue(preferenceStrings[4], (Boolean) preferenceValues[4]);
		}
	}

	private void storePreferences()
	{
		for (SyntaxObjectPreferences preference : mPreferencesMap.values())
		{
			preference.store();
		}
	}

	/**
	 * Creates a pending entry for every element and sets all five slots from the store defaults,
	 * so a following OK or Apply writes defaults for every element. Each value also goes into the
	 * preview store with its change event.
	 */
	private void loadDefaults()
	{
		IPreferenceStore defaultStore = getPreferenceStore();
		for (SyntaxObjects object : SyntaxObjects.values())
		{
			String[] preferenceStrings = SyntaxObjects.getObjectPreferences(object);
			SyntaxObjectPreferences objectPreferences = getSyntaxPreferences(object);
			objectPreferences.setColor(PreferenceConverter.getDefaultColor(defaultStore, preferenceStrings[0]));
			objectPreferences.setBooleanValue(1, defaultStore.getDefaultBoolean(preferenceStrings[1]));
			objectPreferences.setBooleanValue(2, defaultStore.getDefaultBoolean(preferenceStrings[2]));
			objectPreferences.setBooleanValue(3, defaultStore.getDefaultBoolean(preferenceStrings[3]));
			objectPreferences.setBooleanValue(4, defaultStore.getDefaultBoolean(preferenceStrings[4]));
		}
	}

	@Override
	protected void performDefaults()
	{
		// Cleared first so every entry is rebuilt from defaults, with no edits left over from
		// before.
		mPreferencesMap.clear();
		loadDefaults();
		// Refreshes the editors only if an element has been selected, since with no selection
		// there is nothing to show.
		if (mSelectedObject != null)
		{
			loadEditorsValues(mSelectedObject);
		}
		super.performDefaults();
	}

	@Override
	public boolean performOk()
	{
		storePreferences();
		return super.performOk();
	}

	/**
	 * Clearing after the write means later selections read the values just stored, and an element
	 * edited afterwards gets a new, empty entry.
	 */
	@Override
	protected void performApply()
	{
		storePreferences();
		mPreferencesMap.clear();
		super.performApply();
	}
}
