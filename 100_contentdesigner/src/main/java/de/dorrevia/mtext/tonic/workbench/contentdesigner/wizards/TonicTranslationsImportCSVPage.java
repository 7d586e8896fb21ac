/*
 * Builds a wizard page where the user picks a CSV file of translations, and marks the page
 * complete only once that path passes validation. createControl lays out a group that holds the
 * file field. Every property change from the field re-runs validatePage, and its result drives
 * setPageComplete. getFile hands the chosen path to the wizard.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.wizards;

import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;

import org.eclipse.jface.preference.FileFieldEditor;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;

public class TonicTranslationsImportCSVPage extends WizardPage {
	private FileFieldEditor mFileNameEditor;

	public TonicTranslationsImportCSVPage() {
		super("csvPage");

		setTitle(Messages.getString("TonicTranslationsImportCSVPage.PageTitle"));
		setDescription(Messages.getString("TonicTranslationsImportCSVPage.PageDesc"));
	}

	public void createControl(Composite parent) {
		Group resourcesGroup = new Group(parent, SWT.NONE);
		resourcesGroup.setLayoutData(new GridData(GridData.FILL_BOTH));
		resourcesGroup.setLayout(new GridLayout());

		createFilenameControl(resourcesGroup);

		// The page starts incomplete, so the wizard can't advance or finish until the file field
		// reports a valid value.
		setPageComplete(false);
		setControl(resourcesGroup);
	}

	private void createFilenameControl(Composite parent) {
		Composite fileSelectionArea = new Composite(parent, SWT.NONE);
		GridData fileSelectionData = new GridData(GridData.FILL_HORIZONTAL);
		fileSelectionArea.setLayoutData(fileSelectionData);

		GridLayout fileSelectionLayout = new GridLayout();
		// Three columns hold the label, text box and browse button that the file field editor
		// places into its parent.
		fileSelectionLayout.numColumns = 3;
		fileSelectionLayout.makeColumnsEqualWidth = false;
		fileSelectionLayout.marginWidth = 0;
		fileSelectionLayout.marginHeight = 0;
		fileSelectionArea.setLayout(fileSelectionLayout);

		String fieldName = Messages.getString("TonicTranslationsImportCSVPage.SelectCSVField");
		// Passing true makes the editor require an absolute path.
		mFileNameEditor = new FileFieldEditor("fileSelect", fieldName, true, SWT.NONE, fileSelectionArea);
		mFileNameEditor.setEmptyStringAllowed(false);
		mFileNameEditor.setFileExtensions(new String[] { "*.csv" });
		// Each change from the editor re-validates, so typing or browsing enables or disables the
		// page at once.
		mFileNameEditor.setPropertyChangeListener(event -> setPageComplete(validatePage()));
	}

	/**
	 * Performs validation of corresponding page.
	 * 
	 * @return true if validation was successful.
	 */
	private boolean validatePage() {
		boolean valid = true;

		// Without an editor the page is invalid but shows no error text; an invalid editor value
		// shows the editor's own error message instead.
		if (mFileNameEditor == null) {
			valid = false;
			setErrorMessage(null);
		} else if (!mFileNameEditor.isValid()) {
			valid = false;
			setErrorMessage(mFileNameEditor.getErrorMessage());
		}

		if (valid) {
			setErrorMessage(null);
			setMessage(null);
		}

		return valid;
	}

	/**
	 * @return selected translations csv file
	 */
	public String getFile() {
		return mFileNameEditor.getStringValue();
	}
}
