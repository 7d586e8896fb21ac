/*
 * Lets the user pick the workspace document to export, as the first page of the export wizard. The
 * user either types a document name or picks one with a workspace browse dialog. Every change to
 * the text field is turned into a workspace path, stored, and checked against the workspace, and
 * that check alone decides whether the page is complete. The destination page reads the stored
 * path through getResult when it becomes visible.
 */
package de.dorrevia.mtext.workbench.convert.wizards;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;
import de.dorrevia.mtext.workbench.common.dialogs.IFileDialogFilter;
import de.dorrevia.mtext.workbench.common.dialogs.ResourceTypeFileDialogFilter;
import de.dorrevia.mtext.workbench.common.dialogs.WorkspaceFileDialog;
import de.dorrevia.mtext.workbench.common.provider.PathUtil;
import de.dorrevia.mtext.workbench.convert.Messages;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * The wizard page for selecting the document which is to be exported.
 */
public class SelectExportDocumentWizardPage extends WizardPage {
	/** The selected initial file. */
	private IFile mInitialFile = null;
	/** The selected workspace project. */
	private IProject mProject = null;
	/** The selected file result. */
	private IPath mSelectedFile = null;

	/** The file text contains the selected name. */
	private Text mFileText;

	/**
	 * This creates the page.
	 * 
	 * @param pageName
	 *            The name of the page.
	 * @param selectedFile
	 *            The initial selected file.
	 */
	public SelectExportDocumentWizardPage(String pageName, IFile selectedFile) {
		super(pageName);
		this.setTitle(Messages.getString("SelectExportDocumentWizardPage.WIZARD_PAGE_TITLE")); //$NON-NLS-1$
		// Without an initial file the field starts empty and the browse filter is given no
		// project.
		if (selectedFile != null) {
			this.mInitialFile = selectedFile;
			this.mProject = selectedFile.getProject();
		}

		// The page starts incomplete, so the wizard cannot advance until the modify listener
		// accepts a document.
		this.setPageComplete(false);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.dialogs.IDialogPage#createControl(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	public void createControl(Composite parent) {
		Composite comp = new Composite(parent, SWT.NONE);
		comp.setLayout(new GridLayout(3, false));
		comp.setLayoutData(new GridData(GridData.FILL_BOTH));

		Label label = new Label(comp, SWT.NONE);
		label.setText(Messages.getString("SelectExportDocumentWizardPage.SELECT_EXPORT_DOCUMENT")); //$NON-NLS-1$
		label.setLayoutData(new GridLayout());
		GridData gd = new GridData();
		// The label spans all three grid columns, so the text field and browse button start on the
		// next row.
		gd.horizontalSpan = 3;
		label.setLayoutData(gd);

		this.mFileText = new Text(comp, SWT.SINGLE | SWT.BORDER);
		this.mFileText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		this.mFileText.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				// The text is a document name ("\project\letter.mtx", as set below) or a workspace path
				// (from the browse dialog); both become a workspace path on every platform.
				SelectExportDocumentWizardPage.this.mSelectedFile = PathUtil.fromFolderName(SelectExportDocumentWizardPage.this.mFileText.getText());
				IFile file;
				try {
					// A malformed or partial path can make this lookup throw; it is then treated
					// like a missing file, so typing never raises an error to the user.
					file = ResourcesPlugin.getWorkspace().getRoot().getFile(SelectExportDocumentWizardPage.this.mSelectedFile);
				}
				catch (RuntimeException e1) {
					file = null;
				}

				// Both plain documents and document containers are accepted. Note that
				// mSelectedFile was already stored above, so getResult can return a path that
				// failed this check.
				if (file != null && file.exists()
						&& (WorkbenchResourceType.DOCUMENT.equals(WorkbenchResourceType.getResourceType(file)) || WorkbenchResourceType.DOCUMENT_CONTAINER
								.equals(WorkbenchResourceType.getResourceType(file)))) {
					SelectExportDocumentWizardPage.this.setPageComplete(true);
					SelectExportDocumentWizardPage.this.setErrorMessage(null);
				}
				else {
					SelectExportDocumentWizardPage.this.setPageComplete(false);
					SelectExportDocumentWizardPage.this.setErrorMessage(Messages
							.getString("SelectExportDestinationWizardPage.INVALID_DOCUMENT_SELECTED"));
				}
			}
		});

		// The initial text is set after the listener is registered, so it is validated at once and
		// can complete the page without any user input.
		if (this.mInitialFile != null) {
			this.mFileText.setText(DocumentName.fromPath(this.mInitialFile.getFullPath().toOSString()).toString());
		}

		final Button browseButton = new Button(comp, SWT.PUSH);
		browseButton.setText(Messages.getString("SelectExportDestinationWizardPage.BROWSE_BUTTON_LABEL")); //$NON-NLS-1$
		// The filter is built once from the constructor's project and is shared by every browse
		// click.
		final IFileDialogFilter filter = new ResourceTypeFileDialogFilter(this.mProject, WorkbenchResourceType.DOCUMENT);
		browseButton.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The dialog opens at the current selection as a portable path, or with an empty
				// string if nothing has been entered yet.
				WorkspaceFileDialog dialog = new WorkspaceFileDialog(SelectExportDocumentWizardPage.this.getShell(), filter,
						(SelectExportDocumentWizardPage.this.mSelectedFile == null) ? ""
								: SelectExportDocumentWizardPage.this.mSelectedFile.toPortableString(), false, false);

				if (dialog.open() == Window.OK) {
					// Setting the text fires the modify listener, which revalidates the chosen
					// file.
					SelectExportDocumentWizardPage.this.mFileText.setText(dialog.getFileText());
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

		this.setControl(comp);
	}

	/**
	 * @return The result which is the selected file.
	 */
	public IPath getResult() {
		// This is null until the text field has changed at least once.
		return this.mSelectedFile;
	}
}
