/*
 * Lets the user pick a local directory, browse a tree of its subfolders and .docx files, set
 * options and import the checked documents into a workspace container. The source combo drives the
 * page: picking an entry, pressing Enter, or leaving the field after typing calls
 * updateFromSourceField, which records the path in the combo history and rebuilds the tree root
 * through getFileSystemTree, selectFiles and createRootElement. Both tree content providers read
 * children through the filtered structure provider, so folders and accepted .docx files are the
 * only entries listed. On finish the page validates, saves its history and options to the dialog
 * settings, collects the selected File objects and runs an ImportWordOperation in the wizard
 * container. Errors from the run or from the operation's status are shown in dialogs.
 */
package de.dorrevia.mtext.workbench.convert.wizards;

import de.dorrevia.mtext.workbench.common.wizard.MinimizedFileSystemElement;
import de.dorrevia.mtext.workbench.convert.Messages;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.dialogs.FileSystemElement;
import org.eclipse.ui.dialogs.WizardResourceImportPage;
import org.eclipse.ui.internal.ide.filesystem.FileSystemStructureProvider;
import org.eclipse.ui.model.WorkbenchContentProvider;
import org.eclipse.ui.wizards.datatransfer.IImportStructureProvider;

/**
 * The main word file import wizard page.
 * 
 */
public class ImportWordDocumentWizardPage extends WizardResourceImportPage
{
	/**
	 * Keys for the source history, the overwrite flag and the embed choice in the dialog settings.
	 * restoreWidgetValues and saveWidgetValues must use the same keys.
	 */
	private static final String STORE_SOURCE_NAMES_ID = "ImportWordDocumentWizardPage.STORE_SOURCE_NAMES_ID"; //$NON-NLS-1$
	private static final String STORE_OVERWRITE_EXISTING_RESOURCES_ID = "ImportWordDocumentWizardPage.STORE_OVERWRITE_EXISTING_RESOURCES_ID"; //$NON-NLS-1$
	private static final String STORE_CREATE_COMPOUND_DOCUMENT_ID = "ImportWordDocumentWizardPage.STORE_CREATE_COMPOUND_DOCUMENT_ID"; //$NON-NLS-1$

	/**
	 * Editable combo that holds both the current source path and the list of earlier paths.
	 */
	private Combo mSourceNameField;
	private Button mSourceBrowseButton;
	private Button mEmbedResourcesButton;
	private Button mExtractResourcesButton;
	private Button mOverwriteButton;

	// Structure provider that only lists directories and Word documents
	private FileSystemStructureProvider mFileSystemStructureProvider = new FileSystemStructureProvider()
	{
		// Filters the superclass's list in place, walking backwards so that removing index i does
		// not shift entries still to be checked. Example: [a.docx, notes.txt, sub] becomes
		// [a.docx, sub].
		public List getChildren(Object element)
		{
			List result = super.getChildren(element);

			// remove all files that are not Word documents
			for (int i = result.size() - 1; i >= 0; i--)
			{
				File f = (File) result.get(i);

				// Directories are kept whatever their name, so the user can still expand into
				// them.
				if (f.isDirectory() == false && isKnownFileExtension(f.getName()) == false)
					result.remove(i);
			}

			return result;
		}
	};

	/**
	 * Case-sensitive test: "Report.docx" passes, but "Report.DOCX", "Report.doc" and
	 * "~$Report.docx" are all rejected.
	 */
	private boolean isKnownFileExtension(String fileName)
	{
		if (fileName.endsWith(".docx") && !fileName.startsWith("~$"))
			return true;
		else
			return false;
	}

	/**
	 * Set by every key press in the combo. It lets a focus loss apply typed text only when there
	 * was typing since the last apply, so moving focus without editing does not reload the tree.
	 */
	private boolean entryChanged = false;

	/**
	 * Create an instance of this class.
	 * @param selection structured selection
	 */
	public ImportWordDocumentWizardPage(IStructuredSelection selection)
	{
		super(Messages.getString("ImportWordDocumentWizardPage.Title"), selection); //$NON-NLS-1$
		setDescription(Messages.getString("ImportWordDocumentWizardPage.Description")); //$NON-NLS-1$
		// The page stays incomplete until validateSourceGroup clears the error message through the
		// overridden setErrorMessage.
		setPageComplete(false);
	}

	/**
	 * Creates the source directory entry field and its browse button.
	 */
	protected void createRootDirectoryGroup(Composite parent)
	{
		Composite sourceContainerGroup = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		// Three columns hold the label, the combo and the browse button in one row.
		layout.numColumns = 3;
		sourceContainerGroup.setLayout(layout);
		sourceContainerGroup.setFont(parent.getFont());
		sourceContainerGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Label groupLabel = new Label(sourceContainerGroup, SWT.NONE);
		groupLabel.setText(Messages.getString("ImportWordDocumentWizardPage.SourceLabel")); //$NON-NLS-1$
		groupLabel.setFont(parent.getFont());

		mSourceNameField = new Combo(sourceContainerGroup, SWT.BORDER);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.widthHint = SIZING_TEXT_FIELD_WIDTH;
		mSourceNameField.setLayoutData(data);
		mSourceNameField.setFont(parent.getFont());

		// Choosing an entry from the drop-down applies it at once, without waiting for Enter or a
		// focus change.
		mSourceNameField.addSelectionListener(new SelectionAdapter()
			{
				public void widgetSelected(SelectionEvent e)
				{
					updateFromSourceField();
				}
			});

		mSourceNameField.addKeyListener(new KeyAdapter()
			{
				public void keyPressed(KeyEvent e)
				{
					entryChanged = true;

					// Enter applies the entry immediately
					if (e.character == '\r')
					{
						entryChanged = false;
						updateFromSourceField();
					}
				}
			});

		mSourceNameField.addFocusListener(new FocusAdapter()
			{
				public void focusLost(FocusEvent e)
				{
					if (entryChanged)
					{
						entryChanged = false;
						updateFromSourceField();
					}
				}
			});

		mSourceBrowseButton = new Button(sourceContainerGroup, SWT.PUSH);
		mSourceBrowseButton.setText(Messages.getString("ImportWordDocumentWizardPage.BrowseLabel")); //$NON-NLS-1$
		// The page itself is the listener. handleEvent recognises this button and then passes the
		// event on to the superclass.
		mSourceBrowseButton.addListener(SWT.Selection, this);
		mSourceBrowseButton.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));
		mSourceBrowseButton.setFont(parent.getFont());
		setButtonLayoutData(mSourceBrowseButton);
	}

	public void handleEvent(Event event)
	{
		if (event.widget == mSourceBrowseButton)
			handleSourceBrowseButtonPressed();

		super.handleEvent(event);
	}

	/**
	 * Open an appropriate directory browser.
	 */
	protected void handleSourceBrowseButtonPressed()
	{

		String currentSource = this.mSourceNameField.getText();
		DirectoryDialog dialog = new DirectoryDialog(this.mSourceNameField.getShell(), SWT.SAVE | SWT.SHEET);
		dialog.setText(Messages.getString("ImportWordDocumentWizardPage.BrowseDialogTitle")); //$NON-NLS-1$
		dialog.setMessage(Messages.getString("ImportWordDocumentWizardPage.BrowseDialogInfo")); //$NON-NLS-1$
		// The dialog opens at the normalized form of whatever is typed in the combo.
		dialog.setFilterPath(getSourceDirectoryName(currentSource));

		String selectedDirectory = dialog.open();
		if (selectedDirectory != null)
		{
			// A chosen path that is not an existing directory is ignored. Choosing the exact text
			// already in the combo is also ignored, so the tree is not rebuilt for nothing.
			if (getSourceDirectory(selectedDirectory) == null)
				return;

			if (selectedDirectory.equals(currentSource))
				return;

			setErrorMessage(null);
			setSourceName(selectedDirectory);
			// After a new source is set, focus moves to the inherited file selection tree.
			selectionGroup.setFocus();
		}
	}

	protected void createSourceGroup(Composite parent)
	{
		createRootDirectoryGroup(parent);
		createFileSelectionGroup(parent);
	}

	public void createControl(Composite parent)
	{
		super.createControl(parent);
		// Runs validation once the controls exist, so the page opens with the relevant message and
		// completion state.
		validateSourceGroup();
	}

	protected void createOptionsGroupButtons(Group optionsGroup)
	{
		// The superclass's options come first. The two radio buttons share optionsGroup, and
		// embedding starts out selected.
		super.createOptionsGroupButtons(optionsGroup);

		// createCompoundFileButton 
		mEmbedResourcesButton = new Button(optionsGroup, SWT.RADIO);
		mEmbedResourcesButton.setText(Messages.getString("ImportWordDocumentWizardPage.CreateCompoundFileButtonLabel")); //$NON-NLS-1$
		mEmbedResourcesButton.setSelection(true);

		// createTextFileButton
		mExtractResourcesButton = new Button(optionsGroup, SWT.RADIO);
		mExtractResourcesButton.setText(Messages.getString("ImportWordDocumentWizardPage.CreateTextFileButtonLabel")); //$NON-NLS-1$

		// createOverwriteExistingFilesCheckbox
		mOverwriteButton = new Button(optionsGroup, SWT.CHECK);
		mOverwriteButton.setText(Messages.getString("ImportWordDocumentWizardPage.OverwriteButtonLabel")); //$NON-NLS-1$
	}

	/**
	 * Update the receiver from the source name field.
	 */
	private void updateFromSourceField()
	{
		// Order matters here: setSourceName rebuilds the tree, then the inherited enablements are
		// updated, then the structure provider's visited-directory record is cleared.
		setSourceName(mSourceNameField.getText());
		updateWidgetEnablements();

		mFileSystemStructureProvider.clearVisitedDirs();
	}

	/**
	 * Select the given path in the source name field, adding it to the history if needed, and reload the file tree.
	 */
	protected void setSourceName(String path)
	{
		// Empty text does nothing: the combo selection and the current tree root stay as they
		// were.
		if (path.length() > 0)
		{
			String[] currentItems = mSourceNameField.getItems();
			int selectionIndex = -1;
			// Exact string match; if a path appears more than once, the last match is selected.
			// Example: with items [C:\a, C:\b] and path C:\c, the path is appended at index 2 and
			// then selected.
			for (int i = 0; i < currentItems.length; i++)
			{
				if (currentItems[i].equals(path))
					selectionIndex = i;
			}
			if (selectionIndex < 0)
			{
				int oldLength = currentItems.length;
				String[] newItems = new String[oldLength + 1];
				System.arraycopy(currentItems, 0, newItems, 0, oldLength);
				newItems[oldLength] = path;
				mSourceNameField.setItems(newItems);
				selectionIndex = oldLength;
			}
			mSourceNameField.select(selectionIndex);

			// The tree is rebuilt from the combo's text. If that text is not an existing
			// directory, the new root is null.
			resetSelection();
		}
	}

	protected void resetSelection()
	{
		// The root comes from getFileSystemTree, which is null when the source is not a directory.
		MinimizedFileSystemElement currentRoot = getFileSystemTree();	
		selectionGroup.setRoot(currentRoot);
	}

	protected ITreeContentProvider getFileProvider()
	{
		return new WorkbenchContentProvider()
		{
			public Object[] getChildren(Object o)
			{
				if (o instanceof MinimizedFileSystemElement)
				{
					MinimizedFileSystemElement element = (MinimizedFileSystemElement) o;
					// Folder contents are listed through mFileSystemStructureProvider, so
					// non-.docx files never reach the tree.
					return element.getFiles(mFileSystemStructureProvider).getChildren(element);
				}
				return new Object[0];
			}
		};
	}

	protected MinimizedFileSystemElement selectFiles(final Object rootFileSystemObject, final IImportStructureProvider structureProvider)
	{
		// A one-element array lets the anonymous Runnable hand its result back, since captured
		// locals must be final. BusyIndicator.showWhile runs the Runnable on the calling thread
		// while showing a busy cursor.
		final MinimizedFileSystemElement[] results = new MinimizedFileSystemElement[1];
		BusyIndicator.showWhile(this.getShell().getDisplay(), new Runnable()
			{
				public void run()
				{
					results[0] = createRootElement(rootFileSystemObject, structureProvider);
				}
			});
		return results[0];
	}

	protected MinimizedFileSystemElement getFileSystemTree()
	{
		File sourceDirectory = getSourceDirectory();
		if (sourceDirectory == null)
			return null;

		// Uses the filtered provider so the tree is built from the same .docx-only listing the
		// content providers use.
		return selectFiles(sourceDirectory, mFileSystemStructureProvider);
	}

	/**
	 * Get the File object represented by the source specification
	 * in the entry field. Null is returned if the entry
	 * does not represent an existing directory.
	 */
	protected File getSourceDirectory()
	{
		return getSourceDirectory(mSourceNameField.getText());
	}

	private File getSourceDirectory(String path)
	{
		// Normalizes the path first, then requires it to exist and to be a directory; a plain file
		// gives null.
		File sourceDirectory = new File(getSourceDirectoryName(path));
		if (!sourceDirectory.exists() || !sourceDirectory.isDirectory())
			return null;

		return sourceDirectory;
	}

	/**
	 * Normalize the given source name to an OS specific directory path.
	 *
	 * @return java.lang.String
	 */
	private String getSourceDirectoryName(String sourceName)
	{
		// Leading and trailing whitespace is trimmed. A bare device such as "C:" (a device with no
		// segments) gets a trailing separator so it names the drive root. Any other path loses its
		// trailing separator, e.g. "/home/u/docs/" becomes "/home/u/docs". toOSString then uses
		// the platform's separators.
		IPath result = new Path(sourceName.trim());

		if (result.getDevice() != null && result.segmentCount() == 0)
			result = result.addTrailingSeparator();
		else
			result = result.removeTrailingSeparator();

		return result.toOSString();
	}

	protected MinimizedFileSystemElement createRootElement(Object fileSystemObject, IImportStructureProvider provider)
	{
		//Create an element with the same provider because it has no parent.
		boolean isContainer = provider.isFolder(fileSystemObject);
		String elementLabel = provider.getLabel(fileSystemObject);
		// A nameless, populated folder element with no parent serves as the tree root above the
		// chosen directory.
		MinimizedFileSystemElement dummyParent = new MinimizedFileSystemElement("", null, true); //$NON-NLS-1$
		dummyParent.setPopulated();
		MinimizedFileSystemElement result = new MinimizedFileSystemElement(elementLabel, dummyParent, isContainer);
		result.setFileSystemObject(fileSystemObject);

		//Get the files for the element so as to build the first level
		result.getFiles(provider);

		// The dummy parent is returned rather than result, so result, the chosen directory,
		// appears under the tree root as its node.
		return dummyParent;
	}

	protected ITreeContentProvider getFolderProvider()
	{
		return new WorkbenchContentProvider()
		{
			public Object[] getChildren(Object o)
			{
				if (o instanceof MinimizedFileSystemElement)
				{
					MinimizedFileSystemElement element = (MinimizedFileSystemElement) o;
					// Lists folders only, through the same filtered provider.
					return element.getFolders(mFileSystemStructureProvider).getChildren(element);
				}
				return new Object[0];
			}
			public boolean hasChildren(Object o)
			{
				if (o instanceof MinimizedFileSystemElement)
				{
					MinimizedFileSystemElement element = (MinimizedFileSystemElement) o;
					// A populated element answers by actually counting its folder children. An
					// unpopulated one answers true without listing, so the expand control appears.
					if (element.isPopulated())
						return getChildren(element).length > 0;

					//If it has not been populated then we are unsure
					//until we actually try and populate it
					return true;
				}
				return false;
			}
		};
	}

	/**
	 * Normalized directory path of the source name field.
	 *
	 * @return java.lang.String
	 */
	private String getSourceDirectoryName()
	{
		return getSourceDirectoryName(mSourceNameField.getText());
	}

	/**
	 * Perform the import.
	 */
	public boolean finish()
	{
		// Invalid input stops here with the error already shown on the page. Settings are saved
		// before the import runs, so they are kept even if the import then fails or is cancelled.
		if (!validateSourceGroup())
			return false;

		saveWidgetValues();

		Iterator resourcesEnum = getSelectedResources().iterator();
		List<File> fileSystemObjects = new ArrayList<File>();
		while (resourcesEnum.hasNext())
		{
			// Each selected resource is cast to FileSystemElement and its wrapped object to File.
			File file = (File) ((FileSystemElement) resourcesEnum.next()).getFileSystemObject();
			fileSystemObjects.add(file);
		}

		// With nothing selected, an information dialog appears and false keeps the wizard open.
		if (fileSystemObjects.size() > 0)
			return importResources(fileSystemObjects);
		else
		{
			MessageDialog.openInformation(getContainer().getShell(), Messages.getString("ImportWordDocumentWizardPage.ErrorDialogTitle"), //$NON-NLS-1$
				Messages.getString("ImportWordDocumentWizardPage.ErrorNoDocumentsFound")); //$NON-NLS-1$
			return false;
		}
	}

	/**
	 * Import the given resources.
	 */
	boolean importResources(List<File> resources)
	{
		// The target is the container path chosen on the page. The source directory, the embed
		// choice and the overwrite checkbox are read from the widgets at this moment.
		ImportWordOperation op = new ImportWordOperation(getContainerFullPath(), resources, getSourceDirectory(), isEmbedResources(), true, this, mOverwriteButton.getSelection());

		return executeImportOperation(op);
	}

	/**
	 * Execute the passed import operation.   Answer a boolean indicating success.
	 */
	protected boolean executeImportOperation(ImportWordOperation op)
	{
		try
		{
			// Runs in a forked thread and can be cancelled. Cancellation arrives as
			// InterruptedException and returns false without a dialog. Anything the operation
			// throws arrives wrapped in InvocationTargetException.
			getContainer().run(true, true, op);
		}
		catch (InterruptedException e)
		{
			return false;
		}
		catch (InvocationTargetException e)
		{
			displayErrorDialog(e.getTargetException());
			return false;
		}

		// Reached only when run returned normally. A non-OK status shows an error dialog with that
		// status and fails the finish.
		IStatus status = op.getStatus();
		if (!status.isOK())
		{
			ErrorDialog.openError(getContainer().getShell(), Messages.getString("ImportWordDocumentWizardPage.ErrorDialogTitle"), //$NON-NLS-1$
				status.getMessage(), status);
			return false;
		}

		return true;
	}

	boolean isEmbedResources()
	{
		// Only the embed radio is read. Extraction is assumed whenever it is not selected.
		return mEmbedResourcesButton.getSelection();
	}

	/**
	 * Set the current error message to newMessage
	 *
	 * @param newMessage java.lang.String
	 */
	public void setErrorMessage(String newMessage)
	{
		super.setErrorMessage(newMessage);
		// Every message set through this page also sets completion: null makes the page complete,
		// and any text makes it incomplete.
		setPageComplete(newMessage == null);
	}

	/**
	 * Check if the widgets are valid. If they are not valid then set an error message. Otherwise set the message to null.
	 */
	protected boolean validateSourceGroup()
	{
		// The checks run in order and the first failure wins: empty text, then a path that is not
		// an existing directory, then no selected documents.
		if (mSourceNameField.getText().length() == 0)
		{
			setErrorMessage(Messages.getString("ImportWordDocumentWizardPage.ImportSourceMissingMessage")); //$NON-NLS-1$
			return false;
		}

		File sourceDirectory = getSourceDirectory();
		if (sourceDirectory == null || !sourceDirectory.isDirectory())
		{
			setErrorMessage(Messages.getString("ImportWordDocumentWizardPage.InvalidSourceMessage")); //$NON-NLS-1$
			return false;
		}

		List resources = getSelectedResources();
		if (resources.isEmpty())
		{
			setErrorMessage(Messages.getString("ImportWordDocumentWizardPage.SelectDocumentsMessage")); //$NON-NLS-1$
			return false;
		}

		setErrorMessage(null);
		return true;
	}

	/**
	 * Restores widget values to the values that they held last time this wizard was used to completion.
	 */
	protected void restoreWidgetValues()
	{
		IDialogSettings settings = getDialogSettings();
		if (settings != null)
		{
			// With no stored history, the method returns early, so the overwrite checkbox and the
			// radios keep their creation defaults.
			String[] sourceNames = settings.getArray(STORE_SOURCE_NAMES_ID);
			if (sourceNames == null)
				return; // ie.- no values stored, so stop

			// Set filenames history
			for (int i = 0; i < sourceNames.length; i++)
				mSourceNameField.add(sourceNames[i]);

			// Restore check box state
			mOverwriteButton.setSelection(settings.getBoolean(STORE_OVERWRITE_EXISTING_RESOURCES_ID));

			// Restore radio button states
			mEmbedResourcesButton.setSelection(settings.get(STORE_CREATE_COMPOUND_DOCUMENT_ID) == null || settings.getBoolean(STORE_CREATE_COMPOUND_DOCUMENT_ID));
			// Both radios are set explicitly because a programmatic setSelection on one SWT radio
			// does not deselect its sibling.
			mExtractResourcesButton.setSelection(!mEmbedResourcesButton.getSelection());

			updateWidgetEnablements();		
		}
	}

	/**
	 * Since Finish was pressed, write widget values to the dialog store so that they will persist into the next invocation of this wizard
	 * page.
	 */
	protected void saveWidgetValues()
	{
		IDialogSettings settings = getDialogSettings();
		if (settings != null)
		{
			String[] sourceNames = settings.getArray(STORE_SOURCE_NAMES_ID);
			if (sourceNames == null)
				sourceNames = new String[0];

			// The history stores the normalized directory name, not the raw text typed in the
			// combo.
			sourceNames = addToHistory(sourceNames, getSourceDirectoryName());
			settings.put(STORE_SOURCE_NAMES_ID, sourceNames);

			// Checkboxes
			settings.put(STORE_OVERWRITE_EXISTING_RESOURCES_ID, mOverwriteButton.getSelection());

			// Radio buttons
			settings.put(STORE_CREATE_COMPOUND_DOCUMENT_ID, mEmbedResourcesButton.getSelection());
		}
	}
}
