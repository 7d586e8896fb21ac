/*
 * A wizard page that collects a source directory, a dictionary found in that directory, a target
 * locale and whether existing exceptions should be included. Changing the directory stores the
 * path as a preference, clears the locale and regroups the directory's visible files by base name.
 * A group is kept only if DictionaryType recognises its extensions and resolves them to a type.
 * The first group is then selected, and its name yields a suggested locale. Every change
 * revalidates directory, dictionary and locale in that order, showing the first failure as the
 * page error. The wizard reads the getters once the page is complete.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.wizards;

import de.dorrevia.mtext.tonic.workbench.contentdesigner.ContentDesignerPlugin;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.preference.DirectoryFieldEditor;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class TonicSpellCheckerPage extends WizardPage
{
	public TonicSpellCheckerPage()
	{
		super("mainPage");
		setTitle(Messages.getString("TonicSpellCheckerPage.PageTitle"));
		setDescription(Messages.getString("TonicSpellCheckerPage.PageDesc"));
	}

	/**
	 * Stays null until the directory text first changes.
	 */
	private File mDirectory;

	/**
	 * Insertion order follows the grouping order and matches the combo items, so combo index 0 is
	 * the first key.
	 */
	private Map<String, Dictionary> mDictionaries = new LinkedHashMap<String, Dictionary>();
	/**
	 * Null when no dictionary is available. getFiles and getType dereference it, so they are only
	 * meaningful on a complete page.
	 */
	private Dictionary mSelectedDictionary;

	/**
	 * Kept in step with the text field by its modify listener, including the setText calls made by
	 * clearLocale and suggestLocale.
	 */
	private String mLocale;
	private boolean mIncludeExceptions;

	private DirectoryFieldEditor mInputDir;
	private Combo mInputDictionary;
	private Text mInputLocale;
	private Button mInputIncludeExceptions;

	@Override
	public void createControl(Composite parent)
	{
		Composite container = new Composite(parent, SWT.NULL);
		GridLayout layout = new GridLayout();
		// Three columns because the directory editor fills label, text and browse button; the
		// other rows pad with an empty label.
		layout.numColumns = 3;
		container.setLayout(layout);

		Label descriptionText = new Label(container, SWT.WRAP);
		descriptionText.setText(Messages.getString("TonicSpellCheckerPage.DescriptionText"));
		GridData gd = new GridData();
		gd.grabExcessHorizontalSpace = true;
		gd.widthHint = 200;
		gd.horizontalAlignment = GridData.FILL;
		gd.horizontalSpan = 3;
		descriptionText.setLayoutData(gd);

		// Input directory
		String labelTextDir = Messages.getString("TonicSpellCheckerPage.Input.SourceFolder");
		mInputDir = new DirectoryFieldEditor(labelTextDir, labelTextDir, container);

		final Text inputDirText = mInputDir.getTextControl(container);

		// Listening on the text control catches both typing and paths chosen through the browse
		// button.
		inputDirText.addModifyListener(new ModifyListener()
		{
			@Override
			public void modifyText(ModifyEvent e)
			{
				onDirectoryChanged();
			}
		});

		// Dictionary
		Label labelType = new Label(container, SWT.NONE);
		labelType.setText(Messages.getString("TonicSpellCheckerPage.Input.ImportDictionary"));

		mInputDictionary = new Combo(container, SWT.READ_ONLY);
		GridData inputDictionaryLayout = new GridData();
		inputDictionaryLayout.widthHint = 200;
		mInputDictionary.setLayoutData(inputDictionaryLayout);

		mInputDictionary.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				onDictionaryChanged();
			}
		});

		// Empty label for placement
		new Label(container, SWT.NONE);

		// Locale
		Label labelLocale = new Label(container, SWT.NONE);
		labelLocale.setText(Messages.getString("TonicSpellCheckerPage.Input.TargetLocale"));

		mInputLocale = new Text(container, SWT.SINGLE | SWT.BORDER);
		GridData inputLocaleLayout = new GridData();
		inputLocaleLayout.widthHint = 200;
		mInputLocale.setLayoutData(inputLocaleLayout);

		mInputLocale.addModifyListener(new ModifyListener()
		{
			@Override
			public void modifyText(ModifyEvent e)
			{
				onLocaleChanged();
			}
		});

		// Empty label for placement
		new Label(container, SWT.NONE);

		// Include or ignore existing exceptions
		Label labelIncludeExceptions = new Label(container, SWT.NONE);
		labelIncludeExceptions.setText(Messages.getString("TonicSpellCheckerPage.Input.IncludeExceptions"));

		mInputIncludeExceptions = new Button(container, SWT.CHECK);

		mInputIncludeExceptions.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				mIncludeExceptions = mInputIncludeExceptions.getSelection();
			}
		});
		mInputIncludeExceptions.setToolTipText(Messages.getString("TonicSpellCheckerPage.Input.IncludeExceptionsHint"));

		// Initialize directory field by stored value
		inputDirText.setText(loadLastPath());

		setControl(container);
		setPageComplete(validate());
	}

	/**
	 * One candidate dictionary: all files sharing a base name. Its type is set only after
	 * initDictionaries resolves it.
	 */
	private class Dictionary
	{
		String name;
		DictionaryType type;
		List<File> files;

		public Dictionary(String name)
		{
			this.name = name;
			this.type = null;
			this.files = new ArrayList<>();
		}
	}

	private static String loadLastPath()
	{
		return ContentDesignerPlugin.getDefault().getPreferenceStore().getString("WIZARD_SPELL_CHECKER_LAST_PATH");
	}

	private static void storeLastPath(String path)
	{
		ContentDesignerPlugin.getDefault().getPreferenceStore().setValue("WIZARD_SPELL_CHECKER_LAST_PATH", path);
	}

	/**
	 * The locale is cleared before the dictionaries are rebuilt, so a stale value is replaced by
	 * the new suggestion, or stays empty if no dictionary is found.
	 */
	private void onDirectoryChanged()
	{
		String path = mInputDir.getStringValue();

		storeLastPath(path);

		mDirectory = new File(path);

		clearLocale();
		initDictionaries();
		setPageComplete(validate());
	}

	private void initDictionaries()
	{
		mDictionaries.clear();
		mSelectedDictionary = null;

		if (validateDirectory())
		{
			Map<String, Dictionary> dicts = group(mDirectory);

			for (Map.Entry<String, Dictionary> entry : dicts.entrySet())
			{
				Dictionary dic = entry.getValue();

				Set<String> extensions = new LinkedHashSet<>();

				List<File> files = dic.files;

				// Iterating backwards lets remove(i) drop a file without shifting indices that are
				// still to be visited. For example, if group "words" holds words.a and words.b and
				// only "a" is a known extension, words.b is removed and the type is resolved from
				// {a}.
				for (int i = files.size() - 1; i >= 0; i--)
				{
					File file = files.get(i);

					String extension = getExtension(file.getName());

					if (DictionaryType.findByExtension(extension).isEmpty())
						dic.files.remove(i);
					else
						extensions.add(extension);
				}

				if (!extensions.isEmpty())
				{
					DictionaryType type = DictionaryType.resolve(extensions);

					if (type != null)
					{
						dic.type = type;
						mDictionaries.put(entry.getKey(), dic);
					}
				}
			}
		}

		// With no usable groups the combo becomes empty, the selection stays null and validation
		// reports the dictionary error.
		mInputDictionary.setItems(mDictionaries.keySet().toArray(new String[0]));

		if (!mDictionaries.isEmpty())
		{
			// Selecting in code does not fire the selection listener, so the handler is called
			// directly.
			mInputDictionary.select(0);
			onDictionaryChanged();
		}
	}

	/**
	 * The base name is everything before the last dot, so "x.tar.gz" groups under "x.tar". A name
	 * like ".a" has an empty base and is skipped.
	 */
	private Map<String, Dictionary> group(File dir)
	{
		Map<String, Dictionary> groups = new LinkedHashMap<>();

		for (File file : getFiles(dir))
		{
			String base = removeExtension(file.getName());

			if (base.isEmpty())
				continue;

			Dictionary dict = groups.get(base);

			if (dict == null)
			{
				dict = new Dictionary(base);
				groups.put(base, dict);
			}

			dict.files.add(file);
		}

		return groups;
	}

	private File[] getFiles(File directory)
	{
		return directory.listFiles(new FileFilter()
		{
			@Override
			public boolean accept(File f)
			{
				// Only regular, non-hidden files are candidates; subdirectories are ignored.
				if (f.isFile() && !f.isHidden())
				{
					return true;
				}

				return false;
			}
		});
	}

	private void clearLocale()
	{
		mInputLocale.setText("");
	}

	private void onDictionaryChanged()
	{
		String name = mInputDictionary.getText();
		mSelectedDictionary = mDictionaries.get(name);
		suggestLocale();
		setPageComplete(validate());
	}

	private void onLocaleChanged()
	{
		mLocale = mInputLocale.getText();

		setPageComplete(validate());
	}

	/**
	 * Starts at the first part of two characters and joins that part with every directly following
	 * two-character part. For example, "dict_de_AT_custom" gives "de_AT". Without any
	 * two-character part, start stays 0 and only the first part is taken, so "english" gives
	 * "english".
	 */
	private void suggestLocale()
	{
		String dictionaryName = mSelectedDictionary.name;

		String[] parts = dictionaryName.split("_");

		// Find starting point
		int start = 0;

		for (int i = 0; i < parts.length; i++)
		{
			if (parts[i].length() == 2)
			{
				start = i;
				break;
			}
		}

		// Join words of 2 letters
		StringBuilder result = new StringBuilder();

		for (int i = start; i < parts.length && ((parts[i].length() == 2 || (i == start))); i++)
		{
			if (result.length() > 0)
				result.append('_');

			result.append(parts[i]);
		}

		mInputLocale.setText(result.toString());
	}

	private String removeExtension(String fileName)
	{
		int pos = fileName.lastIndexOf(".");

		if (pos == -1)
			return fileName;

		return fileName.substring(0, pos);
	}

	private String getExtension(String fileName)
	{
		// Gives null when there is no dot, and an empty string when the name ends with a dot.
		int pos = fileName.lastIndexOf(".");

		if (pos == -1)
			return null;

		return fileName.substring(pos + 1);
	}

	/**
	 * The checks stop at the first failure, which leaves that check's message shown. The error is
	 * cleared only when all three pass.
	 */
	private boolean validate()
	{
		if (!validateDirectory())
			return false;

		if (!validateDictionary())
			return false;

		if (!validateLocale())
			return false;

		setErrorMessage(null);
		return true;
	}

	private boolean validateDirectory()
	{
		if (getDirectory() != null && getDirectory().isDirectory())
			return true;

		setErrorMessage(Messages.getString("TonicSpellCheckerPage.Input.DirectoryError"));
		return false;
	}

	private boolean validateDictionary()
	{
		if (mSelectedDictionary != null)
			return true;

		setErrorMessage(Messages.getString("TonicSpellCheckerPage.Input.DictionaryError"));
		return false;
	}

	private boolean validateLocale()
	{
		// Accepts two or more letters or underscores, so "de_DE" passes while "d" and "de-DE"
		// fail.
		if (getLocale() != null && !getLocale().isEmpty() && getLocale().matches("[_a-zA-Z]{2,}"))
			return true;

		setErrorMessage(Messages.getString("TonicSpellCheckerPage.Input.LocaleError"));
		return false;
	}

	public File getDirectory()
	{
		return mDirectory;
	}

	/**
	 * The files of the selected group, with those of unrecognised extensions already removed.
	 */
	public List<File> getFiles()
	{
		return mSelectedDictionary.files;
	}

	public DictionaryType getType()
	{
		return mSelectedDictionary.type;
	}

	public String getLocale()
	{
		return mLocale;
	}

	public boolean includeExceptions()
	{
		return mIncludeExceptions;
	}
}
