package de.dorrevia.mtext.workbench.convert.wizards;

import de.dorrevia.mtext.editor.model.Document;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.workbench.convert.Messages;

import java.io.File;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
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
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.SaveAsDialog;

/**
 * This is the wizard page for selecting a destination for the file export
 * operation.
 */
public class SelectExportDestinationWizardPage extends WizardPage {
	/** The file extension of the exported document. */
	private static final String OPEN_XML_FILE_EXTENSION = ".docx";

	/** Sets the supported export targets. */
	public enum ExportTarget {
		workspace, external
	};

	/** The select export document page. */
	private SelectExportDocumentWizardPage mSelectionPage = null;

	/** The source path to export from. */
	private IPath mSourcePath;
	/** The last folder export was executed to. */
	private String mLastFolder;
	/** The initial file name of the export destination. */
	private String mFileName;
	/** The initial export container. */
	private String mExportContainer;

	/** The destination file for workspace. */
	private Text mWorkspaceDestinationText;
	/** The destination file for external system. */
	private Text mExternalDestinationText;
	/** The current selected export target. */
	private ExportTarget mExportTarget = ExportTarget.external;
	/** The current selected export path. */
	private IPath mExportPath;

	/**
	 * Creates the page of the wizard to select the destination for the
	 * export.
	 * 
	 * @param pageName
	 *            The name of the page.
	 * @param exportDocument
	 *            The document which is exported.
	 */
	public SelectExportDestinationWizardPage(String pageName, Document exportDocument) {
		super(pageName);
		this.setTitle(Messages.getString("SelectExportDestinationWizardPage.WIZARD_PAGE_TITLE")); //$NON-NLS-1$
		DocumentName documentName = exportDocument.getName();
		// The first character of the document's full name is dropped before the name is used as a
		// workspace path. This constructor has no selection page, so the source path stays fixed.
		String sourcePathString = documentName.getFullName(true).substring(1);
		this.mSourcePath = new Path(sourcePathString);
		this.setPageComplete(false);
	}

	/**
	 * Creates the page of the wizard to select the destination for the
	 * export.
	 * 
	 * @param pageName
	 *            The name of the page.
	 * @param selectionPage
	 *            The previous selection page.
	 */
	public SelectExportDestinationWizardPage(String pageName, SelectExportDocumentWizardPage selectionPage) {
		super(pageName);
		this.setTitle(Messages.getString("SelectExportDestinationWizardPage.WIZARD_PAGE_TITLE")); //$NON-NLS-1$
		this.setPreviousPage(selectionPage);
		this.mSelectionPage = selectionPage;
		this.setPageComplete(false);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.jface.wizard.WizardPage#setVisible(boolean)
	 */
	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);

		if (visible) {
			// The source and names are derived again each time the page is shown, so a change on
			// the selection page is picked up. Because this writes into the text widgets,
			// createControl must already have run.
			this.init();
		}
	}

	/**
	 * Sets the last external export folder.
	 * 
	 * @param lastFolder
	 *            The last folder
	 */
	public void setLastExternalExportFolder(String lastFolder) {
		this.mLastFolder = lastFolder;
	}

	/**
	 * This initializes the values in the data controls.
	 */
	private void init() {
		if (this.mSelectionPage != null) {
			this.mSourcePath = this.mSelectionPage.getResult();
		}

		IFile file = ResourcesPlugin.getWorkspace().getRoot().getFile(this.mSourcePath);

		String ext = file.getFileExtension();
		if (ext != null) {
			String fullFileName = file.getName();
			// The extension and its dot are replaced with .docx, e.g. "letter.doc": ext "doc" is
			// found at 7, so the cut is at 6, giving "letter" + ".docx" = "letter.docx".
			this.mFileName = fullFileName.substring(0, fullFileName.lastIndexOf(ext) - 1) + OPEN_XML_FILE_EXTENSION;
		}
		else {
			this.mFileName = file.getName() + OPEN_XML_FILE_EXTENSION;
		}

		this.mExportContainer = file.getParent().getFullPath().toPortableString();
		// The workspace destination is the parent container plus the new name, e.g.
		// "/proj/docs/letter.docx". setText fires the modify listener, which validates only while
		// the workspace target is active.
		this.mWorkspaceDestinationText.setText(this.mExportContainer + "/" + this.mFileName);

		if (this.mLastFolder != null) {
			// The folder and file name are joined as a child file of the folder.
			this.mExternalDestinationText.setText(new File(this.mLastFolder, this.mFileName).getPath());
		}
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
		label.setText(Messages.getString("SelectExportDestinationWizardPage.SELECT_EXPORT_DESTINATION_FILE")); //$NON-NLS-1$
		label.setLayoutData(new GridLayout());
		GridData gd = new GridData();
		gd.horizontalSpan = 3;
		label.setLayoutData(gd);

		final Button wsRadioButton = new Button(comp, SWT.RADIO);
		wsRadioButton.setText(Messages.getString("SelectExportDestinationWizardPage.WORKSPACE_TARGET")); //$NON-NLS-1$

		this.mWorkspaceDestinationText = new Text(comp, SWT.SINGLE | SWT.BORDER);
		this.mWorkspaceDestinationText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		this.mWorkspaceDestinationText.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				if (ExportTarget.workspace.equals(SelectExportDestinationWizardPage.this.mExportTarget)) {
					updateDestination(SelectExportDestinationWizardPage.this.mWorkspaceDestinationText);
				}
			}
		});

		final Button wsBrowseButton = new Button(comp, SWT.PUSH);
		wsBrowseButton.setText(Messages.getString("SelectExportDestinationWizardPage.BROWSE_BUTTON_LABEL")); //$NON-NLS-1$

		final Button fsRadioButton = new Button(comp, SWT.RADIO);
		// The initial radio state follows mExportTarget, which defaults to external.
		if (ExportTarget.workspace.equals(this.mExportTarget)) {
			wsRadioButton.setSelection(true);
		}
		else if (ExportTarget.external.equals(this.mExportTarget)) {
			fsRadioButton.setSelection(true);
		}
		wsRadioButton.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// An SWT radio group also fires selection for the button being deselected. Only
				// the button holding focus (the one the user clicked) switches the target.
				// Programmatic setSelection fires no event.
				if (wsRadioButton.isFocusControl()) {
					if (fsRadioButton.getSelection()) {
						fsRadioButton.setSelection(false);
					}
					SelectExportDestinationWizardPage.this.mExportTarget = ExportTarget.workspace;
					updateDestination(SelectExportDestinationWizardPage.this.mWorkspaceDestinationText);
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

		fsRadioButton.setText(Messages.getString("SelectExportDestinationWizardPage.FILE_SYSTEM_TARGET")); //$NON-NLS-1$
		fsRadioButton.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (fsRadioButton.isFocusControl()) {
					if (wsRadioButton.getSelection()) {
						wsRadioButton.setSelection(false);
					}
					SelectExportDestinationWizardPage.this.mExportTarget = ExportTarget.external;
					updateDestination(SelectExportDestinationWizardPage.this.mExternalDestinationText);
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

		wsBrowseButton.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (!wsRadioButton.getSelection()) {
					wsRadioButton.setSelection(true);
					fsRadioButton.setSelection(false);
					SelectExportDestinationWizardPage.this.mExportTarget = ExportTarget.workspace;
					updateDestination(SelectExportDestinationWizardPage.this.mWorkspaceDestinationText);
				}

				SaveAsDialog dialog = new SaveAsDialog(SelectExportDestinationWizardPage.this.getShell());
				dialog.setOriginalName(SelectExportDestinationWizardPage.this.mFileName);
				if (dialog.open() == SaveAsDialog.OK) {
					// The dialog result is stored directly. setText then also runs the modify
					// listener if the workspace target is active.
					SelectExportDestinationWizardPage.this.mExportPath = dialog.getResult();
					SelectExportDestinationWizardPage.this.mWorkspaceDestinationText.setText(SelectExportDestinationWizardPage.this.mExportPath
							.toPortableString());
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

		this.mExternalDestinationText = new Text(comp, SWT.SINGLE | SWT.BORDER);
		this.mExternalDestinationText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		this.mExternalDestinationText.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				if (SelectExportDestinationWizardPage.this.mExportTarget.equals(ExportTarget.external)) {
					updateDestination(SelectExportDestinationWizardPage.this.mExternalDestinationText);
				}
			}
		});

		if (this.mLastFolder != null) {
			// init sets this again when the page becomes visible, after the file name is derived.
			this.mExternalDestinationText.setText(this.mLastFolder + this.mFileName);
		}

		final Button fsBrowseButton = new Button(comp, SWT.PUSH);
		fsBrowseButton.setText(Messages.getString("SelectExportDestinationWizardPage.BROWSE_BUTTON_LABEL")); //$NON-NLS-1$
		fsBrowseButton.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (!fsRadioButton.getSelection()) {
					fsRadioButton.setSelection(true);
					wsRadioButton.setSelection(false);
					SelectExportDestinationWizardPage.this.mExportTarget = ExportTarget.external;
					updateDestination(SelectExportDestinationWizardPage.this.mExternalDestinationText);
				}

				FileDialog dialog = new FileDialog(SelectExportDestinationWizardPage.this.getShell());
				dialog.setFileName(SelectExportDestinationWizardPage.this.mFileName);
				String result = dialog.open();
				// the dialog returns null when it is cancelled
				if (result == null) {
					return;
				}

				IPath path = new Path(result);
				// The chosen file's parent folder is kept for the next export and returned by
				// getLastExportFolder.
				SelectExportDestinationWizardPage.this.mLastFolder = path.removeLastSegments(1).toPortableString();
				SelectExportDestinationWizardPage.this.mExportPath = path;
				SelectExportDestinationWizardPage.this.mExternalDestinationText
						.setText(SelectExportDestinationWizardPage.this.mExportPath.toPortableString());
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

		this.setControl(comp);
	}

	/**
	 * Updates the selected destination target.
	 * 
	 * @param selectedText
	 *            The selected text
	 */
	private void updateDestination(Text selectedText) {
		this.mExportPath = new Path(selectedText.getText());

		File file = this.mExportPath.toFile();
		// An external target must be an absolute path that is not an existing directory. Any
		// workspace text is accepted. Only the current page can become complete, so updates while
		// another page is shown keep it incomplete.
		if ((this.mExportTarget.equals(ExportTarget.external) && (file.isAbsolute() && !file.isDirectory()))
				|| this.mExportTarget.equals(ExportTarget.workspace)) {
			if (!this.isCurrentPage())
				this.setPageComplete(false);
			else {
				this.setPageComplete(true);
				this.setErrorMessage(null);
			}
		}
		else {
			this.setErrorMessage(Messages.getString("SelectExportDestinationWizardPage.SELECT_DESTINATION_FILE"));
			this.setPageComplete(false);
		}
	}

	/**
	 * @return The current selected export target.
	 */
	public ExportTarget getExportTarget() {
		return this.mExportTarget;
	}

	/**
	 * @return The export path which is hosted by the page.
	 */
	public IPath getExportPath() {
		// This holds whatever the last edit, radio switch or browse produced. It is null until one
		// of them runs.
		return this.mExportPath;
	}

	/**
	 * @return The last export folder.
	 */
	public String getLastExportFolder() {
		return this.mLastFolder;
	}

}
