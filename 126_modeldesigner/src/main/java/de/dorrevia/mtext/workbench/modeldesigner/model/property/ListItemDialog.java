/*
 * Lets the user edit list item labels as the lines of a text area, one language at a time. The
 * inherited mTranslations maps each locale, with null for the default language, to an
 * InternationalLabelList; the language combo chooses which list the text area shows. Before each
 * switch and on OK, updateTranslation parses the text back into labels, records changed locales
 * and makes the other languages' lists adjust to the same structure. okPressed then saves each
 * modified non-default locale and keeps the dialog open if saving fails. setListItems is expected
 * before opening, since it supplies the default list and the language shown first.
 */
package de.dorrevia.mtext.workbench.modeldesigner.model.property;

import de.dorrevia.mtext.docstore.i18n.InternationalLabel;
import de.dorrevia.mtext.editor.model.IDialogListItems;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.property.IResourceBundleStringEditorHelper;
import de.dorrevia.mtext.workbench.common.util.DialogUtils;
import de.dorrevia.mtext.workbench.common.util.InternationalLabelList;
import de.dorrevia.mtext.workbench.modeldesigner.Messages;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.StatusLineManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Dialog that is used to enter the items for a list, one item per line.
 */
public class ListItemDialog extends AbstractListItemDialog {
	// text area for item entry
	private Text mTextAreaItems;

	// list of translations that have been changed
	private final HashSet<Locale> mModifiedTranslations = new HashSet<Locale>();

	/**
	 * Return the list items typed.
	 */
	public List<IDialogListItems.ListItem> getListItems() {
		// Reads the default-language list (key null); each label's toString becomes one item, in
		// order.
		InternationalLabelList values = mTranslations.get(null);
		List<IDialogListItems.ListItem> result = new ArrayList<IDialogListItems.ListItem>();
		for (int i = 0; i < values.size(); i++) {
			result.add(new IDialogListItems.ListItem(((InternationalLabel) values.get(i)).toString()));			
		}
		return result;
	}
	
	/**
	 * Set the list item from the given data objects.
	 */
	public void setListItems(List<IDialogListItems.ListItem> listItems, Locale defaultLanguage) {
		// Builds the default list from the items' displayed values, replacing any default list
		// stored earlier.
		InternationalLabelList originalLabels = new InternationalLabelList();
		for (int i = 0; i < listItems.size(); i++) {
			IDialogListItems.ListItem it = (IDialogListItems.ListItem) listItems.get(i);
			originalLabels.add(new InternationalLabel(it.getDisplayedValue()));			
		}
		mTranslations.put(null, originalLabels);
		// This locale's labels are shown first when the dialog area is built.
		mCurrentLanguage = defaultLanguage;
	}
	
	/**
	 * Constructor.
	 */
	public ListItemDialog(Shell parentShell, DocumentName modelName, IResourceBundleStringEditorHelper translationKeyProvider) {
		super(parentShell, modelName, translationKeyProvider);
	}

	/**
	 * @see org.eclipse.jface.window.Window#getInitialSize()
	 */
	protected Point getInitialSize() {
		// 400 by 300 is passed to DialogUtils as the base size.
		return DialogUtils.computeDefaultSize(getShell(), new Point(400, 300));
	}

	/**
	 * @see org.eclipse.jface.window.Window#isResizable()
	 */
	protected boolean isResizable() {
		return true;
	}

	/**
	 * @see org.eclipse.jface.window.Window#configureShell(Shell)
	 */
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(Messages.getString("ListItemDialog.TITLE"));
	}

	/**
	 * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(Composite)
	 */
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);

		// adjust layout
		GridLayout layout = (GridLayout) composite.getLayout();
		// Two columns: the text area on the left and the language panel on the right; the status
		// line spans both.
		layout.numColumns = 2;

		// add controls
		mTextAreaItems = new Text(composite, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL | SWT.WRAP);

		GridData data = new GridData(GridData.FILL_BOTH);
		mTextAreaItems.setLayoutData(data);

		// the original items will be shown, when the dialog is selected newly for the list object
		// content is changed in the current language each time, when the language is switched 
		InternationalLabelList originalLabels = getLabelsFor(mCurrentLanguage);
		// Shows the labels of the language set by setListItems.
		fillTextArea(originalLabels);
			
		Composite languagePanel = new Composite(composite, SWT.NONE);
		
		GridLayout layoutLanguagePanel = new GridLayout();
		languagePanel.setLayout(layoutLanguagePanel);

		GridData dataLanguagePanel = new GridData(GridData.FILL_VERTICAL);
		languagePanel.setLayoutData(dataLanguagePanel);

		// set language list title
		Label label = new Label(languagePanel, SWT.NONE);
		label.setText(Messages.getString("ListItemDialog.LANGUAGE_LIST_TITLE"));

		mLanguageSelection = new Combo(languagePanel, SWT.DROP_DOWN | SWT.READ_ONLY);
		
		GridData dataCombo = new GridData(GridData.FILL_HORIZONTAL);
		mLanguageSelection.setLayoutData(dataCombo);

		// set languages and content to show
		int selectedIdx = 0;
		// Combo index 0 is the default language, so available locale i sits at combo index i + 1;
		// if the current language is the second available one, selectedIdx becomes 2.
		mLanguageSelection.add(Messages.getString("ListItemDialog.DEFAULT_LANGUAGE"));
		for (int i = 0; i < mAvailableTranslations.size(); i++) {
			Locale language = (Locale) mAvailableTranslations.get(i);
			if (language.equals(mCurrentLanguage)) {
				selectedIdx = i + 1;
			}
			mLanguageSelection.add(language.getDisplayName());
			// Registers each available locale in mTranslations with no labels yet, so later loops
			// over the keys include every language.
			mTranslations.put(language, null);
		}
		mLanguageSelection.select(selectedIdx);		
			
		mLanguageSelection.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				// Index 0 selects the default language (null); other entries are resolved by their
				// display name.
				if (mLanguageSelection.getSelectionIndex() == 0) {
					selectLanguage(null);
				} else {

					selectLanguage(mLanguageSelection.getItem(mLanguageSelection.getSelectionIndex()));
				}
			}
			public void widgetDefaultSelected(SelectionEvent e) {
				widgetSelected(e);
			}
		});
		
		
		// status line
		mStatusLine = new StatusLineManager();
		// The status line supplies the progress monitor used while saving in okPressed.
		Control c = mStatusLine.createControl(composite);
		GridData ld = new GridData(GridData.FILL_HORIZONTAL);
		ld.horizontalSpan = 2;
		c.setLayoutData(ld);

		return composite;
	}

	/**
	 * Show items of corresponding language.
	 */
	private void fillTextArea(InternationalLabelList originalLabels) {
		// Writes one line per label with a trailing newline, e.g. labels "A" and "B" give
		// "A\nB\n", which readLine later splits back into exactly two lines.
		StringBuffer textLines = new StringBuffer();
		for (int i = 0;i < originalLabels.size(); i++) {
			InternationalLabel intl = (InternationalLabel) originalLabels.get(i);
			textLines.append(intl.getDefaultValue()).append("\n");			
		}
		mTextAreaItems.setText(textLines.toString());
	}

	/**
	 * Select specified translation (null for default).
	 */
	void selectLanguage(String languageName) {

		// store current ui
		updateTranslation(mCurrentLanguage);

		// switch to specified translation
		if (languageName != null) {
			// Matches the chosen display name against the non-null keys; if none matches,
			// mCurrentLanguage keeps its previous value.
			for (Iterator<Locale> it = mTranslations.keySet().iterator(); it.hasNext();) {
				Locale language = (Locale) it.next();
				if ((language != null) && (languageName.equals(language.getDisplayName()))) {
					mCurrentLanguage = language;
					break;
				}
			}
		} else {
			mCurrentLanguage = null;
		}

		// initialize language in ui
		InternationalLabelList labels = getLabelsFor(mCurrentLanguage);
		fillTextArea(labels);
	}
	
	/**
	 * @see org.eclipse.jface.dialogs.Dialog#okPressed()
	 */
	protected void okPressed() {
		
		// update current translation
		updateTranslation(mCurrentLanguage);

		// save modified property files
		IProgressMonitor progressMonitor = mStatusLine.getProgressMonitor();
		// Total work is the number of translations plus one: one tick per key, including skipped
		// keys, plus a final tick.
		progressMonitor.beginTask(Messages.getString("ListItemDialog.SAVING_PROGRESS_TITLE"), mTranslations.size() + 1);
		try {
		
			for (Iterator<Locale> it = mTranslations.keySet().iterator(); it.hasNext();) {
				progressMonitor.worked(1);

				Locale language = (Locale) it.next();
				// The default language and unchanged locales are not saved here.
				if ((language == null) || (!mModifiedTranslations.contains(language))) {
					continue;
				}
			
				saveLanguage(language, progressMonitor);
			}
			progressMonitor.worked(1);
		} catch (IOException e) {
			CommonPlugin.logError(getClass(), "Error saving property files", e);
			CommonPlugin.errorMessage(getClass(), 
				getShell(), 
				Messages.getString("ListItemDialog.ERROR_SAVING_MESSAGE_TITLE"), 
				e.getLocalizedMessage());
			// Returning before super.okPressed keeps the dialog open; the finally block still ends
			// the progress task.
			return; // don't close dialog
		} catch (CoreException e) {
			CommonPlugin.logError(getClass(), "Error saving property files", e);
			CommonPlugin.errorMessage(getClass(), 
				getShell(), 
				Messages.getString("ListItemDialog.ERROR_SAVING_MESSAGE_TITLE"), 
				e.getLocalizedMessage());
			return; // don't close dialog
		} finally {
			progressMonitor.done();
		}
		
		// close dialog
		super.okPressed();
	}

	/**
	 * Update translation info for specified language from current ui data.
	 * If locale is <code>null</code>, ui shows default translation
	 * source documents.
	 */
	private void updateTranslation(Locale locale) {
		// The current text is parsed line by line into labels for the given locale.
		BufferedReader reader = new BufferedReader(new StringReader(mTextAreaItems.getText()));
		try {
			InternationalLabelList originalLabels = getLabelsFor(locale);
			InternationalLabelList modifiedLabels = new InternationalLabelList();
			int idx = 0;
			String line;
			boolean modified = false;
			while ((line = reader.readLine()) != null) {

				InternationalLabel label;
				// Existing positions keep their label object and only take the new default value,
				// so their resource keys stay the same.
				if (idx < originalLabels.size()) {
					label = (InternationalLabel) originalLabels.get(idx);
					if (!line.equals(label.getDefaultValue())) {
						label.setDefaultValue(line);
						modified = true;
					}
				} else {
					modified = true;					
					// New lines get a plain label when only the default entry exists, otherwise a
					// fresh resource key from formatResourceKey.
					if (mTranslations.size() == 1) {
						label = new InternationalLabel(line);
					} else {
						label = new InternationalLabel(formatResourceKey(), line);
					}
				}
				modifiedLabels.add(label);
				idx++;
			}
			// check changes
			if (modified || (modifiedLabels.size() != originalLabels.size())) {
				if (locale != null) {
					// The default language is never recorded, so okPressed saves only real
					// locales.
					mModifiedTranslations.add(locale);			
				}
				// store translation
				mTranslations.put(locale, modifiedLabels);
				// adapt others to same structure
				for (Iterator<Locale> it = mTranslations.keySet().iterator(); it.hasNext();) {
					Locale nl = (Locale)it.next();
					// Selects every key other than the edited locale, with null compared
					// separately, and adjusts its list to the new structure.
					if ((nl == null) && (locale != null) || ((nl != null) && (!nl.equals(locale)))) {
						InternationalLabelList labels = getLabelsFor(nl);
						labels.adjustTo(modifiedLabels);
					}
				}
			}
		} catch (IOException e) {
			// should not happen
 		}
	}
	
}
