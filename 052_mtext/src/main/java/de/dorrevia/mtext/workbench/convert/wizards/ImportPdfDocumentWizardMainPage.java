package de.dorrevia.mtext.workbench.convert.wizards;

import de.dorrevia.mtext.convert.pdf.Pdf2MTextReader;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.wizard.MinimizedFileSystemElement;
import de.dorrevia.mtext.workbench.convert.Messages;

import java.awt.Font;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.wizard.IWizardPage;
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
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.FileSystemElement;
import org.eclipse.ui.dialogs.WizardResourceImportPage;
import org.eclipse.ui.internal.ide.IDEWorkbenchMessages;
import org.eclipse.ui.internal.ide.IDEWorkbenchPlugin;
import org.eclipse.ui.internal.ide.filesystem.FileSystemStructureProvider;
import org.eclipse.ui.model.WorkbenchContentProvider;
import org.eclipse.ui.wizards.datatransfer.IImportStructureProvider;

/**
 * Wizard page that picks a source directory and PDF files in it, a destination container, an
 * images folder and import options, and hands the files to ImportPdfOperation.
 */
public class ImportPdfDocumentWizardMainPage extends WizardResourceImportPage
{
    /**
     * Keys into the dialog settings; renaming them drops the values stored by earlier runs.
     */
    private static final String STORE_SOURCE_NAMES_ID = "ImportPdfDocumentWizardMainPage.STORE_SOURCE_NAMES_ID";

    private static final String STORE_OVERWRITE_EXISTING_RESOURCES_ID = "ImportPdfDocumentWizardMainPage.STORE_OVERWRITE_EXISTING_RESOURCES_ID";

    private static final String STORE_SEPARATE_MODELS_ID = "ImportPdfDocumentWizardMainPage.STORE_SEPARATE_MODELS_ID";

    // widgets
    private Combo mSourceNameField;

    private Button mSourceBrowseButton;

    private Button mOverwriteButton;

    private Button mImagesFolderBrowseButton;

    private Text mImagesFolderNameField;

    private Button mSeparateModelsButton;

    // Keep reference to FileSystemStructureProvider as it prunes non-PDF files
    private FileSystemStructureProvider mFileSystemStructureProvider = new FileSystemStructureProvider()
    {
        /**
         * Returns only PDF files and directories.
         */
        @Override
        public List getChildren(Object element)
        {
            List result = super.getChildren(element);
            // Walks from the end so that removing an entry by index does not shift entries still
            // to be checked.
            for (int i = result.size() - 1; i >= 0; --i)
            {
                File f = (File)result.get(i);
                // Directories are kept whatever their name so the tree can descend into them;
                // among files only PDF names survive.
                if (!f.isDirectory() && !isKnownFileExtension(f.getName()))
                    result.remove(i);
            }
            return result;
        }
    };

    /**
     * True only for names ending in ".pdf" or ".PDF".
     */
    private boolean isKnownFileExtension(String fileName)
    {
        // Only the all-lower and all-upper spellings match, so a name such as "a.Pdf" is filtered
        // out.
        if (!(fileName.endsWith(".PDF")
            || fileName.endsWith(".pdf")))
        {
            return false;
        }
        else
            return true;
    }

    private boolean entryChanged = false;

    /**
     * Create an instance of this class.
     */
    public ImportPdfDocumentWizardMainPage(IStructuredSelection selection)
    {
        super(Messages.getString("ImportPdfDocumentWizardMainPage.Title"), selection);
        setDescription(Messages.getString("ImportPdfDocumentWizardMainPage.Description"));
        setPageComplete(false);
    }

    /**
     * Creates the source directory selection widgets.
     */
    protected void createRootDirectoryGroup(Composite parent)
    {
        Composite sourceContainerGroup = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.numColumns = 3;
        sourceContainerGroup.setLayout(layout);
        sourceContainerGroup.setFont(parent.getFont());
        sourceContainerGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        Label groupLabel = new Label(sourceContainerGroup, SWT.NONE);
        groupLabel.setText(Messages.getString("ImportPdfDocumentWizardMainPage.SourceLabel"));
        groupLabel.setFont(parent.getFont());

        // source name entry field
        mSourceNameField = new Combo(sourceContainerGroup, SWT.BORDER);

        GridData data = new GridData(GridData.FILL_HORIZONTAL);
        data.widthHint = 250;
        mSourceNameField.setLayoutData(data);
        mSourceNameField.setFont(parent.getFont());

        mSourceNameField.addSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent e)
            {
                updateFromSourceField();
            }
        });

        mSourceNameField.addKeyListener(new KeyAdapter()
        {
            /* (non-Javadoc)
             * @see org.eclipse.swt.events.KeyListener#keyPressed(org.eclipse.swt.events.KeyEvent)
             */
            public void keyPressed(KeyEvent e)
            {
                // Marks typed but unapplied text so that focusLost applies it; Enter applies it at
                // once and clears the flag so losing focus afterwards does not rebuild the tree
                // again.
                entryChanged = true;
                // Capture carriage return
                if (e.character == SWT.CR)
                {
                    entryChanged = false;
                    updateFromSourceField();
                }
            }

        });

        mSourceNameField.addFocusListener(new FocusAdapter()
        {
            /* (non-Javadoc)
             * @see org.eclipse.swt.events.FocusAdapter#focusLost(org.eclipse.swt.events.FocusEvent)
             */
            public void focusLost(FocusEvent e)
            {
                // Only rebuilds when text was typed since the last update, not on every loss of
                // focus.
                if (entryChanged)
                {
                    entryChanged = false;
                    updateFromSourceField();
                }

            }
        });

        // Source browse button
        mSourceBrowseButton = new Button(sourceContainerGroup, SWT.PUSH);
        mSourceBrowseButton.setText(Messages.getString("ImportPdfDocumentWizardMainPage.BrowseLabel"));
        // Routed through handleEvent, which dispatches on the source widget.
        mSourceBrowseButton.addListener(SWT.Selection, this);
        data = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
        mSourceBrowseButton.setLayoutData(data);
        mSourceBrowseButton.setFont(parent.getFont());
        setButtonLayoutData(mSourceBrowseButton);
    }

    //---------- begin handleEvent
    public void handleEvent(Event event)
    {
        // Both checks are plain ifs and the event is always passed on to the superclass, which
        // also receives the Modify events of the images folder field.
        if (event.widget == mSourceBrowseButton)
            handleSourceBrowseButtonPressed();
        if (event.widget == mImagesFolderBrowseButton)
            handleImagesFolderBrowseButtonPressed();
        super.handleEvent(event);
    }

    //---------- begin handleImagesFolderBrowseButtonPressed
    protected void handleImagesFolderBrowseButtonPressed()
    {
        IContainer container = null;

        // If there is a path and it is valid then find the IContainer represented by the path
        // and set it as the inital container.
        IWorkspace workspace = IDEWorkbenchPlugin.getPluginWorkspace();
        IPath path = getPathFromText(mImagesFolderNameField);
        // findMember is only reached for an existing path; a file path leaves the initial
        // container null.
        if (workspace.getRoot().exists(path))
        {
            IResource resource = workspace.getRoot().findMember(path);
            if (resource.getType() != IResource.FILE)
            {
                container = (IContainer)resource;
            }
        }

        // Open a container selection dialog and set the result
        // in the text field.
        IPath containerPath = queryForContainer(container, IDEWorkbenchMessages.WizardImportPage_selectFolderLabel,
            IDEWorkbenchMessages.WizardImportPage_selectFolderTitle);
        if (containerPath != null)
        {
            setErrorMessage(null);
            // makeRelative drops the leading separator, for example "/Proj/Images" is shown as
            // "Proj/Images".
            mImagesFolderNameField.setText(containerPath.makeRelative().toString());
        }
    }

    //---------- end handleImagesFolderBrowseButtonPressed

    //---------- begin handleSourceBrowseButtonPressed
    protected void handleSourceBrowseButtonPressed()
    {
        String currentSource = mSourceNameField.getText();

        DirectoryDialog dialog = new DirectoryDialog(mSourceNameField.getShell(), SWT.SAVE | SWT.SHEET);
        dialog.setText(Messages.getString("ImportPdfDocumentWizardMainPage.BrowseDialogTitle"));
        dialog.setMessage(Messages.getString("ImportPdfDocumentWizardMainPage.BrowseDialogInfo"));
        dialog.setFilterPath(getSourceDirectoryName(currentSource));

        String selectedDirectory = dialog.open();
        if (selectedDirectory != null)
        {
            // Validation check - if error message then quit
            if (getSourceDirectory(selectedDirectory) == null || selectedDirectory.equals(currentSource))
                return;

            setErrorMessage(null);
            setSourceName(selectedDirectory);
            // Moves focus to the file tree once a new source is applied.
            selectionGroup.setFocus();
        }
    }

    //---------- end handleSourceBrowseButtonPressed

    /**
     * Create the group for creating the root directory.
     * @param parent org.eclipse.swt.widgets.Composite
     */
    protected void createSourceGroup(Composite parent)
    {
        // Create the root directory specification widgets
        createRootDirectoryGroup(parent);

        // Create the fie tree/table selection widgets
        createFileSelectionGroup(parent);
    }

    //---------- begin createControl
    public void createControl(Composite parent)
    {
        initializeDialogUnits(parent);

        Composite composite = new Composite(parent, SWT.NULL);
        composite.setLayout(new GridLayout());
        composite.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_FILL | GridData.HORIZONTAL_ALIGN_FILL));
        composite.setSize(composite.computeSize(SWT.DEFAULT, SWT.DEFAULT));
        composite.setFont(parent.getFont());

        createSourceGroup(composite);
        createDestinationGroup(composite);
        createDestinationImageFolderGroup(composite);
        createOptionsGroup(composite);

        restoreWidgetValues();

        updateWidgetEnablements();
        setPageComplete(determinePageCompletion());
        // Through the override this also marks the page complete, replacing the result of the line
        // above; the validateSourceGroup call at the end settles the real state and sets the first
        // error.
        setErrorMessage(null); // should not initially have error message

        setControl(composite);

        validateSourceGroup();

    }

    //---------- begin createDestinationImageFolderGroup
    private void createDestinationImageFolderGroup(Composite composite)
    {
        // destination specification group
        Composite containerGroup = new Composite(composite, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.numColumns = 3;
        containerGroup.setLayout(layout);
        containerGroup.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.GRAB_HORIZONTAL));
        containerGroup.setFont(composite.getFont());

        // container label
        Label imagesFolderLabel = new Label(containerGroup, SWT.NONE);
        imagesFolderLabel.setText(Messages.getString("ImportPdfDocumentWizardMainPage.ImagesFolderLabel"));
        imagesFolderLabel.setFont(composite.getFont());

        // Images folder name entry field
        mImagesFolderNameField = new Text(containerGroup, SWT.SINGLE | SWT.BORDER);
        mImagesFolderNameField.addListener(SWT.Modify, this);

        GridData data = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.GRAB_HORIZONTAL);
        data.widthHint = 250;
        mImagesFolderNameField.setLayoutData(data);
        mImagesFolderNameField.setFont(composite.getFont());

        // Defaults to an "Images" folder under the destination container, for example "/Proj/Sub"
        // gives "Proj/Sub/Images".
        mImagesFolderNameField.setText(getResourcePath().makeRelative().toString() + "/Images");

        // Images folder button
        mImagesFolderBrowseButton = new Button(containerGroup, SWT.PUSH);
        mImagesFolderBrowseButton.setText(IDEWorkbenchMessages.WizardImportPage_browse2);
        mImagesFolderBrowseButton.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));
        mImagesFolderBrowseButton.addListener(SWT.Selection, this);
        mImagesFolderBrowseButton.setFont(composite.getFont());
        setButtonLayoutData(mImagesFolderBrowseButton);

    }

    //---------- end createDestinationImageFolderGroup

    protected void createOptionsGroupButtons(Group optionsGroup)
    {
        // The superclass buttons come first; the extra options follow in a two-column grid of
        // label and check box.
        super.createOptionsGroupButtons(optionsGroup);

        Composite composite = new Composite(optionsGroup, SWT.NONE);
        composite.setLayout(new GridLayout(2, false));

        Label overwriteButtonLabel = new Label(composite, SWT.NONE);
        overwriteButtonLabel.setText(Messages.getString("ImportPdfDocumentWizardMainPage.OverwriteButtonLabel") + ": ");
        mOverwriteButton = new Button(composite, SWT.CHECK);

        Label separateModelsLabel = new Label(composite, SWT.NONE);
        separateModelsLabel.setText(Messages.getString("ImportPdfDocumentWizardMainPage.SeparateModels") + ": ");
        mSeparateModelsButton = new Button(composite, SWT.CHECK);
    }

    //---------- begin updateFromSourceField
    private void updateFromSourceField()
    {
        setSourceName(mSourceNameField.getText());
        updateWidgetEnablements();
        // Update the FileSystemStructureProvider since we don't want to use
        // cashed entries from previous imports.
        mFileSystemStructureProvider.clearVisitedDirs();
    }

    //---------- end updateFromSourceField

    //---------- begin setSourceName
    protected void setSourceName(String path)
    {
        // Empty text is ignored: nothing is added to the history and the tree is not reset.
        if (path.length() > 0)
        {
            String[] currentItems = mSourceNameField.getItems();
            int selectionIndex = -1;
            // Finds an existing history entry so the same path is not appended twice.
            for (int i = 0; i < currentItems.length; i++)
            {
                if (currentItems[i].equals(path))
                    selectionIndex = i;
            }

            if (selectionIndex < 0)
            {
                // Appends the new path at the end and selects it, for example with three items it
                // becomes index 3.
                int oldLength = currentItems.length;
                String[] newItems = new String[oldLength + 1];
                System.arraycopy(currentItems, 0, newItems, 0, oldLength);
                newItems[oldLength] = path;
                mSourceNameField.setItems(newItems);
                selectionIndex = oldLength;
            }

            mSourceNameField.select(selectionIndex);

            resetSelection();
        }
    }

    //---------- end setSourceName

    /**
     * Resets the selection of the tree to	the selected path.
     */
    protected void resetSelection()
    {
        MinimizedFileSystemElement currentRoot = getFileSystemTree();
        selectionGroup.setRoot(currentRoot);
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.wizard.IWizardPage#canFlipToNextPage()
     */
    public boolean canFlipToNextPage()
    {
        // Next is allowed only while the page is complete, which here means no error message is
        // set.
        return isPageComplete();
    }

    /**
     * Answer a content provider that lists the files of an element,
     * using the filtering structure provider.
     */
    protected ITreeContentProvider getFileProvider()
    {
        return new WorkbenchContentProvider()
        {
            public Object[] getChildren(Object o)
            {
                // Anything other than a MinimizedFileSystemElement has no children.
                if (o instanceof MinimizedFileSystemElement)
                    return ((MinimizedFileSystemElement) o).getFiles(mFileSystemStructureProvider).getChildren(o);

                return new Object[0];
            }
        };
    }

    /**
     * Create the selected file and folder specifications based upon
     * the window's current selection.
     * @return MinimizedFileSystemElement
     */
    protected MinimizedFileSystemElement selectFiles(final Object rootFileSystemObject,
        final IImportStructureProvider structureProvider)
    {
        // A one-element array lets the anonymous Runnable hand back its result, since it can only
        // capture final locals; showWhile runs it on the calling thread before returning.
        final MinimizedFileSystemElement[] results = new MinimizedFileSystemElement[1];

        BusyIndicator.showWhile(getShell().getDisplay(), new Runnable()
        {
            public void run()
            {
                results[0] = createRootElement(rootFileSystemObject, structureProvider);
            }
        });

        return results[0];
    }

    /**
     * Undertake the actual creation of the nodes for the file system object.
     * @param fileSystemObject java.lang.Object
     * @param provider
     * @return MinimizedFileSystemElement
     */
    protected MinimizedFileSystemElement createRootElement(Object fileSystemObject,
        IImportStructureProvider provider)
    {

        //Create the root element from the supplied file system object
        boolean isContainer = provider.isFolder(fileSystemObject);
        String elementLabel = provider.getLabel(fileSystemObject);

        // The unnamed parent is marked populated and returned instead of the real root, so the
        // viewer shows the chosen directory itself as the single top node.
        MinimizedFileSystemElement dummyParent = new MinimizedFileSystemElement("", null, true);//$NON-NLS-1$
        dummyParent.setPopulated();

        MinimizedFileSystemElement result = new MinimizedFileSystemElement(elementLabel, dummyParent, isContainer);
        result.setFileSystemObject(fileSystemObject);

        //Get the files for the element so as to build the first level
        result.getFiles(provider);
        return dummyParent;
    }

    /**
     * Answer the filtered contents of the current source workspace path
     */
    protected MinimizedFileSystemElement getFileSystemTree()
    {
        File sourceDirectory = getSourceDirectory();
        // Null when the field does not name an existing directory; the tree then gets a null root.
        if (sourceDirectory == null)
            return null;

        return selectFiles(sourceDirectory, mFileSystemStructureProvider);
    }

    // lists the folders of an element, using the filtering structure provider
    protected ITreeContentProvider getFolderProvider()
    {
        return new WorkbenchContentProvider()
        {
            public Object[] getChildren(Object o)
            {
                if (o instanceof MinimizedFileSystemElement)
                    return ((MinimizedFileSystemElement) o).getFolders(mFileSystemStructureProvider).getChildren(o);

                return new Object[0];
            }

            public boolean hasChildren(Object o)
            {
                if (o instanceof MinimizedFileSystemElement)
                {
                    // A folder not yet read reports children so the expand arrow appears without
                    // touching the disk; once read, only real subfolders count.
                    if (((MinimizedFileSystemElement) o).isPopulated())
                    {
                        if (this.getChildren(o).length > 0)
                            return true;
                        return false;
                    }
                    return true;
                }
                return false;
            }
        };
    }

    /**
     * Answer the File that is currently specied by the widget.
     */
    protected File getSourceDirectory()
    {
        return getSourceDirectory(mSourceNameField.getText());
    }

    //---------- begin getSourceDirectory
    private File getSourceDirectory(String path)
    {
        File sourceDirectory = new File(getSourceDirectoryName(path));
        // A missing path or one naming a file yields null.
        if (!sourceDirectory.exists() || !sourceDirectory.isDirectory())
            return null;

        return sourceDirectory;
    }

    //---------- end getSourceDirectory

    /**
     * Returns the Name of the Source Directory as it is written in the src field.
     * @return String
     */
    private String getSourceDirectoryName()
    {
        return getSourceDirectoryName(mSourceNameField.getText());
    }

    /**
     * Returns the actual Name of the Source Directory
     * @param sourceName
     * @return String
     */
    private String getSourceDirectoryName(String sourceName)
    {
        // Trims the text and normalises it; a bare device keeps its separator, for example "C:"
        // becomes "C:/" and then "C:\" on Windows, while "C:/pdfs/" loses the trailing one and
        // becomes "C:\pdfs".
        IPath result = new Path(sourceName.trim());
        if (result.getDevice() != null && result.segmentCount() == 0)
            result = result.addTrailingSeparator();
        else
            result = result.removeTrailingSeparator();
        return result.toOSString();
    }

    /**
     * Import the resources with extensions as specified by the user
     * @return boolean
     */
    public boolean finish(Map<String, String> pdfToMtextFontNames)
    {
        // Sets the matching error message when the source is missing, invalid or nothing is
        // selected.
        if (!validateSourceGroup())
            return false; //something is wrong with the source 

        // Create a list of import objects as only files can be imported
        saveWidgetValues();

        // Every selected resource is taken as a File; the tree selection yields only file elements
        // here.
        Iterator resourcesEnum = getSelectedResources().iterator();
        List<File> fileSystemObjects = new ArrayList<File>();

        while (resourcesEnum.hasNext())
        {
            FileSystemElement element = (FileSystemElement)resourcesEnum.next();
            //We can import it if it is a file
            File file = (File)element.getFileSystemObject();
            fileSystemObjects.add(file);
        }

        // With nothing to import the user is informed and the wizard stays open.
        if (fileSystemObjects.size() > 0)
            return importResources(fileSystemObjects, pdfToMtextFontNames);
        else
        {
            // Inform user that no objects can currently be imported
            MessageDialog
                .openInformation(getContainer().getShell(),
                    Messages.getString("ImportPdfDocumentWizardMainPage.ErrorDialogTitle"),
                    Messages.getString("ImportPdfDocumentWizardMainPage.ErrorNoDocumentsFound"));
            return false;
        }
    }

    /**
     * Perform the import from the local file system. Answer a boolean to indicate success.
     */
    boolean importResources(List<File> resources, Map<String, String> pdfToMtextFontNames)
    {
        ImportPdfOperation op = new ImportPdfOperation(getContainerFullPath(), getPathFromText(mImagesFolderNameField),
            resources, getSourceDirectory(), this, mOverwriteButton.getSelection(), pdfToMtextFontNames,
            mSeparateModelsButton.getSelection());

        return executeImportOperation(op);
    }

    //---------- begin executeImportOperation
    /**
     * Executes the specified operation.
     *
     * @param op  an <code>ImportPdfOperation</code>
     * @return <code>true</code> if successful,
     *    <code>false</code> if not and an error dialog was reported
     */
    protected boolean executeImportOperation(ImportPdfOperation op)
    {
        try
        {
            // Runs the operation forked and cancellable; a cancel arrives as InterruptedException
            // and ends quietly with false.
            getContainer().run(true, true, op);
        }
        catch (InterruptedException e)
        {
            return false;
        }
        catch (InvocationTargetException e)
        {
            // Shows the exception thrown inside the operation rather than its wrapper.
            displayErrorDialog(e.getTargetException());
            return false;
        }

        // Reached only when the run finished without exception; a non-OK status is shown with all
        // its child statuses.
        IStatus status = op.getStatus();
        if (!status.isOK())
        {
            ErrorDialog.openError(getContainer().getShell(),
                Messages.getString("ImportPdfDocumentWizardMainPage.ErrorDialogTitle"), status.getMessage(), status);
            return false;
        }

        return true;
    }

    //---------- end executeImportOperation

    /**
     * Overrides the superclass method so that the page is complete
     * exactly when there is no error message.
     */
    public void setErrorMessage(String newMessage)
    {
        super.setErrorMessage(newMessage);

        // Page completeness is tied to the error message, so any call that clears the message also
        // marks the page complete and enables Next and Finish.
        setPageComplete(newMessage == null);
    }

    /**
     * Verify field contents.
     */
    protected boolean validateSourceGroup()
    {
        // Checks run in order (empty text, invalid directory, nothing selected) and only the first
        // failure's message is shown.
        if (mSourceNameField.getText().length() == 0)
        {
            setErrorMessage(Messages.getString("ImportPdfDocumentWizardMainPage.ImportSourceMissingMessage"));
            return false;
        }

        File sourceDirectory = getSourceDirectory();

        if (sourceDirectory == null || !sourceDirectory.isDirectory())
        {
            setErrorMessage(Messages.getString("ImportPdfDocumentWizardMainPage.InvalidSourceMessage"));
            return false;
        }

        List resources = getSelectedResources();
        if (resources.isEmpty())
        {
            setErrorMessage(Messages.getString("ImportPdfDocumentWizardMainPage.SelectDocumentsMessage"));
            return false;
        }

        setErrorMessage(null);
        return true;
    }

    /**
     * Restore widget values to the values that they held last time this wizard was used to completion.
     */
    protected void restoreWidgetValues()
    {
        IDialogSettings settings = getDialogSettings();
        if (settings != null)
        {
            String[] sourceNames = settings.getArray(STORE_SOURCE_NAMES_ID);
            // Without stored history the method returns early, so the two check boxes keep their
            // defaults and enablements are not updated here.
            if (sourceNames == null)
                return; // ie.- no root directory names collected previously

            for (int i = 0; i < sourceNames.length; i++)
                mSourceNameField.add(sourceNames[i]);

            mOverwriteButton.setSelection(settings.getBoolean(STORE_OVERWRITE_EXISTING_RESOURCES_ID));
            mSeparateModelsButton.setSelection(settings.getBoolean(STORE_SEPARATE_MODELS_ID));

            updateWidgetEnablements();
        }
    }

    /**
     * Since Finish was pressed, write widget values to the dialog store so that they will persist into the next invocation of this wizard page
     */
    protected void saveWidgetValues()
    {
        IDialogSettings settings = getDialogSettings();
        if (settings != null)
        {
            String[] sourceNames = settings.getArray(STORE_SOURCE_NAMES_ID);
            if (sourceNames == null)
                sourceNames = new String[0];

            // Stores the normalised directory name, not the raw field text.
            sourceNames = addToHistory(sourceNames, getSourceDirectoryName());
            settings.put(STORE_SOURCE_NAMES_ID, sourceNames);
            settings.put(STORE_OVERWRITE_EXISTING_RESOURCES_ID, mOverwriteButton.getSelection());
            settings.put(STORE_SEPARATE_MODELS_ID, mSeparateModelsButton.getSelection());
        }
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.wizard.IWizardPage#getNextPage()
     */
    public IWizardPage getNextPage()
    {
        // Retrieve font names from PDF and pass them to font page.
        ImportPdfDocumentWizard wizard = (ImportPdfDocumentWizard)getWizard();
        // No wizard means there is no next page to prepare.
        if (wizard == null)
            return null;

        // get file system objects
        List<File> selectedFiles = new ArrayList<File>();
        List<Exception> exceptions = new ArrayList<Exception>();

        Iterator iter = getSelectedResources().iterator();
        while (iter.hasNext())
        {
            //We can import it if it is a file
            File file = (File)((FileSystemElement)iter.next()).getFileSystemObject();
            selectedFiles.add(file);
        }

        Map<String, Font> pdfFonts = null;

        // Reads the fonts of all selected files; failures are collected in the list and reported
        // below.
        pdfFonts = Pdf2MTextReader.readPDFonts(selectedFiles, exceptions);

        if (!exceptions.isEmpty())
        {
            MultiStatus multiStatus = new MultiStatus("de.dorrevia.mtext.workbench.convert", IStatus.ERROR,
                Messages.getString("ImportPdfDocumentWizardMainPage.ErrorReadingFontNames"), null);
            iter = exceptions.iterator();
            while (iter.hasNext())
            {
                Exception ex = (Exception)iter.next();
                // The status carries the exception's cause while the log below gets the full
                // exception.
                multiStatus.add(new Status(IStatus.ERROR, "de.dorrevia.mtext.workbench.convert", ex.getLocalizedMessage(), ex
                    .getCause()));
                CommonPlugin.logError(getClass(), ex.getLocalizedMessage(), ex);
            }
            // Errors are only shown; the font page is still entered with whatever fonts were read.
            ErrorDialog.openError(getContainer().getShell(),
                Messages.getString("ImportPdfDocumentWizardMainPage.ErrorDialogTitle"), multiStatus.getMessage(),
                multiStatus);
        }

        // Assumes the page that follows this one is the font page; any other page type fails the
        // cast.
        ImportPdfDocumentWizardFontPage fontPage = (ImportPdfDocumentWizardFontPage)wizard.getNextPage(this);
        fontPage.onEnterPage(pdfFonts);

        return fontPage;
    }
}
//---------- end ImportPdfDocumentWizardMainPage
