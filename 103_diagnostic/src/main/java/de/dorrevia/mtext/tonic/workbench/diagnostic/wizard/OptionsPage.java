/*
 * Builds a three-column grid of labelled fields for template path, test case, destination table
 * and output file with a Browse button, and validates on each edit of the template or output
 * field. validate sets the page's error message and completion: a missing or non-template
 * workspace file is reported first, then an empty output path. getOutputFile, getTestCaseName and
 * the setters use the widgets without a null check, so they need createControl first.
 * setDefaultOutputName reads template and test case back from the fields, so it gives the fullest
 * name after setTemplate and setTestCaseName.
 */
package de.dorrevia.mtext.tonic.workbench.diagnostic.wizard;

import de.dorrevia.mtext.tonic.workbench.diagnostic.Messages;

import java.io.File;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * The only page of the ExportDiagnosticWizard: the template (workspace path of a ".template"
 * file), the test case, the destinations to format and the package file to write. Written from
 * the wizard's calls: no part holds it.
 */
class OptionsPage extends WizardPage {

	private Text mTemplateText;
	private Text mTestCaseText;
	private Text mOutputText;
	private DestinationListTableViewer mDestinations;

	OptionsPage(String title) {
		super("options", title, null); //$NON-NLS-1$
	}

	@Override
	public void createControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		// Each row is a label plus a field spanning two columns, except the output row, where the
		// field takes one column and Browse the third.
		composite.setLayout(new GridLayout(3, false));

		new Label(composite, SWT.NONE).setText(Messages.getString("OptionsPage.Template")); //$NON-NLS-1$
		mTemplateText = new Text(composite, SWT.BORDER);
		mTemplateText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		// Only template and output edits revalidate; test case and destinations never block
		// completion.
		mTemplateText.addModifyListener(e -> validate());

		new Label(composite, SWT.NONE).setText(Messages.getString("OptionsPage.TestCase")); //$NON-NLS-1$
		mTestCaseText = new Text(composite, SWT.BORDER);
		mTestCaseText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

		new Label(composite, SWT.NONE).setText(Messages.getString("OptionsPage.Destinations")); //$NON-NLS-1$
		mDestinations = new DestinationListTableViewer(composite, new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));

		new Label(composite, SWT.NONE).setText(Messages.getString("OptionsPage.Output")); //$NON-NLS-1$
		mOutputText = new Text(composite, SWT.BORDER);
		mOutputText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		mOutputText.addModifyListener(e -> validate());
		Button browse = new Button(composite, SWT.PUSH);
		browse.setText(Messages.getString("OptionsPage.Browse")); //$NON-NLS-1$
		browse.addListener(SWT.Selection, e -> {
			FileDialog dialog = new FileDialog(getShell(), SWT.SAVE);
			dialog.setFilterExtensions(new String[] { "*.zip" }); //$NON-NLS-1$
			// The dialog starts from the current path; a cancelled dialog returns null and leaves
			// the field unchanged.
			dialog.setFileName(mOutputText.getText());
			String file = dialog.open();
			if (file != null)
				mOutputText.setText(file);
		});

		setControl(composite);
		// Validating once after the widgets exist gives the page its initial error and incomplete
		// state before any typing.
		validate();
	}

	private void validate() {
		String message = null;
		if (getTemplate() == null)
			message = Messages.getString("OptionsPage.NoTemplate"); //$NON-NLS-1$
		else if (mOutputText == null || mOutputText.getText().trim().isEmpty())
			message = Messages.getString("OptionsPage.NoOutput"); //$NON-NLS-1$
		setErrorMessage(message);
		setPageComplete(message == null);
	}

	File getOutputFile() {
		return new File(mOutputText.getText().trim());
	}

	IFile getTemplate() {
		if (mTemplateText == null || mTemplateText.getText().trim().isEmpty())
			return null;
		// The text is taken as a full workspace path such as "/demo/Letter.template"; findMember
		// returns null for a missing path, which fails the instanceof test below.
		IResource resource = ResourcesPlugin.getWorkspace().getRoot().findMember(new Path(mTemplateText.getText().trim()));
		// Folders, projects and files with any other ending all yield null, so validate reports
		// them with the missing-template message.
		return resource instanceof IFile && resource.getName().endsWith(".template") ? (IFile) resource : null; //$NON-NLS-1$
	}

	String getTestCaseName() {
		String name = mTestCaseText.getText().trim();
		// Blank input becomes null, which setDefaultOutputName treats as no test case.
		return name.isEmpty() ? null : name;
	}

	String[] getDestinations() {
		return mDestinations.getSelection();
	}

	void setTemplate(IFile template) {
		if (template != null)
			mTemplateText.setText(template.getFullPath().toString());
	}

	void setTestCaseName(String testCaseName) {
		if (testCaseName != null)
			mTestCaseText.setText(testCaseName);
	}

	/** The package goes to the user's home folder, named after the template and test case. */
	void setDefaultOutputName() {
		IFile template = getTemplate();
		// Example: template "/demo/Letter.template" with test case "t1" gives "Letter_t1.zip" in
		// the home folder; without a valid template the name starts with "diagnostic".
		String name = template == null ? "diagnostic" : template.getFullPath().removeFileExtension().lastSegment(); //$NON-NLS-1$
		String testCase = getTestCaseName();
		if (testCase != null)
			name += "_" + testCase; //$NON-NLS-1$
		mOutputText.setText(new File(System.getProperty("user.home"), name + ".zip").getPath()); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
