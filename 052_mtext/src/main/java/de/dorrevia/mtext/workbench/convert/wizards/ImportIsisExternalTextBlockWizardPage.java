/*
 * Lets the user pick a source directory, shows it as a checkable tree that lists subdirectories
 * and only files ending in ".IMP" or ".imp", and imports the checked files into a workspace
 * container. Entering or browsing a path goes through setSourceName and resetSelection, which
 * rebuild the tree via getFileSystemTree, selectFiles and createRootElement. The file and folder
 * content providers then expand that tree lazily through the same filtered structure provider.
 * finish validates the page, saves the dialog settings, turns the checked elements into File
 * objects and runs an ImportIsisExternalTextBlockOperation through the wizard container. The page
 * counts as complete only while no error message is set.
 */
package de.dorrevia.mtext.workbench.convert.wizards;

import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.workbench.common.wizard.MinimizedFileSystemElement;
import de.dorrevia.mtext.workbench.convert.Messages;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;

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
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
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

public class ImportIsisExternalTextBlockWizardPage extends WizardResourceImportPage
{
    /**
     * Dialog-settings key for the history of source directories, which fills the source combo's
     * drop-down.
     */
    private final static String STORE_SOURCE_NAMES_ID = "ImportIsisExternalTextBlockWizardPage.STORE_SOURCE_NAMES_ID"; //$NON-NLS-1$

    /**
     * Dialog-settings key for the state of the overwrite check box.
     */
    private final static String STORE_OVERWRITE_EXISTING_RESOURCES_ID = "ImportIsisExternalTextBlockWizardPage.STORE_OVERWRITE_EXISTING_RESOURCES_ID"; //$NON-NLS-1$

    /**
     * Dialog-settings key for the encoding text, stored as typed, even when it is not a listed
     * charset name.
     */
    private final static String STORE_ENCODING_ID = "ImportIsisExternalTextBlockWizardPage.STORE_ENCODING_ID"; //$NON-NLS-1$

    /**
     * Editable combo whose text is read each time the source directory is needed; its items are
     * the remembered directory history.
     */
    private Combo mSourceNameField;

    private Button mSourceBrowseButton;

    private Button mOverwriteButton;

    private Combo mSourceEncodingCombo;

    /**
     * Filtered provider shared by the tree builder and both content providers, so the file filter
     * applies at every level of the tree.
     */
    private FileSystemStructureProvider mFileSystemStructureProvider = new FileSystemStructureProvider()
    {
        public List getChildren(Object element)
        {
            List result = super.getChildren(element);
            // Walks backwards so that removing an entry does not shift entries not yet checked;
            // for [a.imp, b.txt, sub] it removes b.txt and keeps the rest.
            for (int i = result.size() - 1; i >= 0; i--)
            {
                File f = (File) result.get(i);
                // Directories are kept even if they hold no matching files, so subfolders stay
                // browsable.
                if (!f.isDirectory() && !isKnownFileExtension(f.getName()))
                    result.remove(i);
            }
            return result;
        }
    };

    /**
     * The check is case-sensitive on the whole suffix, so "x.IMP" and "x.imp" pass but "x.Imp" is
     * rejected.
     */
    private boolean isKnownFileExtension(String fileName)
    {
        if (!fileName.endsWith(".IMP") && !fileName.endsWith(".imp")) //$NON-NLS-2$ //$NON-NLS-1$
            return false;
        return true;
    }

    /**
     * Set by any key press and cleared once an update runs, so losing focus reloads the tree only
     * after typing that Enter has not already applied.
     */
    private boolean entryChanged = false;

    public ImportIsisExternalTextBlockWizardPage(IStructuredSelection selection)
    {
        super(Messages.getString("ImportIsisExternalTextBlockWizardPage.Title"), selection); //$NON-NLS-1$

        setDescription(Messages.getString("ImportIsisExternalTextBlockWizardPage.Description")); //$NON-NLS-1$

        // Starts incomplete; only validateSourceGroup clearing the error message makes the page
        // complete.
        setPageComplete(false);
    }

    /**
     * Builds one three-column row: label, editable source combo and browse button.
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
        groupLabel.setText(Messages.getString("ImportIsisExternalTextBlockWizardPage.SourceLabel")); //$NON-NLS-1$
        groupLabel.setFont(parent.getFont());

        // source directory entry field
        mSourceNameField = new Combo(sourceContainerGroup, SWT.BORDER);

        GridData data = new GridData(GridData.FILL_HORIZONTAL);
        data.widthHint = SIZING_TEXT_FIELD_WIDTH;
        mSourceNameField.setLayoutData(data);
        mSourceNameField.setFont(parent.getFont());

        // Picking an entry from the drop-down history applies it at once.
        mSourceNameField.addSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent e)
            {
                updateFromSourceField();
            }
        });

        mSourceNameField.addKeyListener(new KeyAdapter()
        {

            /*
             * (non-Javadoc)
             * 
             * @see org.eclipse.swt.events.KeyAdapter#keyPressed(org.eclipse.swt.events.KeyEvent)
             */
            public void keyPressed(KeyEvent e)
            {
                entryChanged = true;
                // Check for return in the code field
                if (e.character == SWT.CR)
                {
                    // Clears the flag before updating so that the next focus loss does not reload
                    // the same path a second time.
                    entryChanged = false;
                    updateFromSourceField();
                }
            }
        });

        mSourceNameField.addFocusListener(new FocusAdapter()
        {
            /*
             * (non-Javadoc)
             * 
             * @see org.eclipse.swt.events.FocusAdapter#focusLost(org.eclipse.swt.events.FocusEvent)
             */
            public void focusLost(FocusEvent e)
            {
                if (entryChanged)
                {
                    entryChanged = false;
                    updateFromSourceField();
                }
            }
        });

        // source browse button
        mSourceBrowseButton = new Button(sourceContainerGroup, SWT.PUSH);
        mSourceBrowseButton.setText(Messages.getString("ImportIsisExternalTextBlockWizardPage.BrowseLabel")); //$NON-NLS-1$
        // The page itself is the listener, and handleEvent tells the browse button apart by its
        // widget.
        mSourceBrowseButton.addListener(SWT.Selection, this);
        mSourceBrowseButton.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));
        mSourceBrowseButton.setFont(parent.getFont());
        setButtonLayoutData(mSourceBrowseButton);
    }

    public void handleEvent(Event event)
    {
        // Opens the browse dialog first, then passes the event on to the inherited handler.
        if (event.widget == mSourceBrowseButton)
            handleSourceBrowseButtonPressed();

        super.handleEvent(event);
    }

    /**
     * Open an appropriate source browser so that the user can specify a source to import from
     */
    protected void handleSourceBrowseButtonPressed()
    {
        String currentSource = mSourceNameField.getText();

        DirectoryDialog dialog = new DirectoryDialog(mSourceNameField.getShell(), SWT.SAVE | SWT.SHEET);
        dialog.setText(Messages.getString("ImportIsisExternalTextBlockWizardPage.BrowseDialogTitle"));
        dialog.setMessage(Messages.getString("ImportIsisExternalTextBlockWizardPage.BrowseDialogInfo"));
        // The dialog opens at the normalized form of whatever is in the combo now.
        dialog.setFilterPath(getSourceDirectoryName(currentSource));
        String selectedDirectory = dialog.open();

        if (selectedDirectory != null)
        {
            // A chosen path is applied only if it exists and is a directory; cancelling returns
            // null and changes nothing.
            if (getSourceDirectory(selectedDirectory) != null)
            {
                // Updating the source directory name only needs to refetch the list of files
                if (!selectedDirectory.equals(currentSource))
                {
                    setErrorMessage(null);
                    setSourceName(selectedDirectory);
                    // Moves focus into the file tree so the user can check files straight away.
                    selectionGroup.setFocus();
                }
            }
        }
    }

    protected void createSourceGroup(Composite parent)
    {
        // The file selection group is created after the root directory row; setSourceName later
        // relies on selectionGroup existing.
        createRootDirectoryGroup(parent);
        createFileSelectionGroup(parent);
    }

    public void createControl(Composite parent)
    {
        super.createControl(parent);
        // Runs once the controls exist, so the first missing-source message is shown as soon as
        // the page opens.
        validateSourceGroup();
    }

    /**
     * (non-Javadoc) Method declared on WizardResourceImportPage.
     */
    protected void createOptionsGroupButtons(Group optionsGroup)
    {
        super.createOptionsGroupButtons(optionsGroup);

        // A two-column grid pairs each label with its control: the overwrite check box, then the
        // encoding combo.
        Composite composite = new Composite(optionsGroup, SWT.NONE);
        composite.setLayout(new GridLayout(2, false));

        Label overwriteButtonLabel = new Label(composite, SWT.NONE);
        overwriteButtonLabel.setText(Messages.getString("ImportIsisExternalTextBlockWizardPage.OverwriteButtonLabel") + ": ");
        mOverwriteButton = new Button(composite, SWT.CHECK);

        Label groupLabel = new Label(composite, SWT.NONE);
        groupLabel.setText(Messages.getString("ImportIsisExternalTextBlockWizardPage.EncodingLabel") + ": ");
        mSourceEncodingCombo = new Combo(composite, SWT.BORDER);
        // Lists every charset name the running JVM offers, in sorted order; the combo stays
        // editable, so other names can still be typed.
        SortedMap<String, Charset> csMap = Charset.availableCharsets();
        for (Iterator it = csMap.keySet().iterator(); it.hasNext();)
        {
            String csName = (String) it.next();
            mSourceEncodingCombo.add(csName);
        }
        mSourceEncodingCombo.addModifyListener(new ModifyListener()
        {

            @Override
            public void modifyText(ModifyEvent e)
            {
                // Any change to the encoding text makes the inherited enablement and completion
                // checks run again, so an empty encoding is caught at once.
                updateWidgetEnablements();
            }
        });
    }

    /**
     * Update the receiver from the source name field.
     */
    private void updateFromSourceField()
    {
        // Rebuilds the tree for the typed path before refreshing the enablements, so those checks
        // see the new tree.
        setSourceName(mSourceNameField.getText());

        updateWidgetEnablements();

        // Wipe out the old refresh roots.
        mFileSystemStructureProvider.clearVisitedDirs();
    }

    /**
     * Set the source specified by path as the active one.
     * 
     * @param path
     *            java.lang.String
     */
    protected void setSourceName(String path)
    {
        // An empty path is ignored: the combo items and the tree stay unchanged.
        if (path.length() > 0)
        {
            String[] currentItems = mSourceNameField.getItems();
            int selectionIndex = -1;
            // Finds an existing entry equal to the path, so a path that is already listed is
            // selected rather than added again.
            for (int i = 0; i < currentItems.length; i++)
            {
                if (currentItems[i].equals(path))
                    selectionIndex = i;
            }
            if (selectionIndex < 0)
            {
                // Appends the new path as the last item; with items [A, B] and path C the items
                // become [A, B, C] and index 2 is selected.
                int oldLength = currentItems.length;
                String[] newItems = new String[oldLength + 1];
                System.arraycopy(currentItems, 0, newItems, 0, oldLength);
                newItems[oldLength] = path;
                mSourceNameField.setItems(newItems);
                selectionIndex = oldLength;
            }
            mSourceNameField.select(selectionIndex);

            // Selecting the item sets the combo text to the path, which resetSelection reads back
            // through getSourceDirectory.
            resetSelection();
        }
    }

    protected void resetSelection()
    {
        // This is null when the combo text does not name an existing directory.
        MinimizedFileSystemElement currentRoot = getFileSystemTree();
        selectionGroup.setRoot(currentRoot);
    }

    /**
     * Answer a content provider that lists the files of a MinimizedFileSystemElement.
     */
    protected ITreeContentProvider getFileProvider()
    {
        // File-list provider: the children of an element are its files as returned by the filtered
        // provider, and any other object has none.
        return new WorkbenchContentProvider()
        {
            public Object[] getChildren(Object o)
            {
                if (o instanceof MinimizedFileSystemElement)
                {
                    MinimizedFileSystemElement element = (MinimizedFileSystemElement) o;
                    return element.getFiles(mFileSystemStructureProvider).getChildren(element);
                }
                return new Object[0];
            }
        };
    }

    /**
     * Build the root element for the given file system object while showing the busy indicator.
     * 
     * @param rootFileSystemObject
     *            java.lang.Object The file system object
     * @param structureProvider
     *            IImportStructureProvider The provider used to bind to rootFileSystemObject
     * @return MinimizedFileSystemElement
     */
    protected MinimizedFileSystemElement selectFiles(final Object rootFileSystemObject, final IImportStructureProvider structureProvider)
    {

        // A one-element array lets the anonymous Runnable hand its result back, since it can only
        // capture final locals.
        final MinimizedFileSystemElement[] results = new MinimizedFileSystemElement[1];
        // Runs the Runnable on the calling thread while a busy cursor is shown, so results[0] is
        // already filled when this returns.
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
     * Answer the tree of the current source directory, or null if it is not a valid directory.
     */
    protected MinimizedFileSystemElement getFileSystemTree()
    {
        File sourceDirectory = getSourceDirectory();
        if (sourceDirectory == null)
            return null;

        return selectFiles(sourceDirectory, mFileSystemStructureProvider);
    }

    /**
     * @return File
     */
    protected File getSourceDirectory()
    {
        return getSourceDirectory(mSourceNameField.getText());
    }

    /**
     * @param path
     *            java.lang.String
     * @return File
     */
    private File getSourceDirectory(String path)
    {
        // The path is normalized first, so surrounding spaces and a trailing separator do not stop
        // a valid directory from being found.
        File sourceDirectory = new File(getSourceDirectoryName(path));
        if (!sourceDirectory.exists() || !sourceDirectory.isDirectory())
            return null;

        return sourceDirectory;
    }

    /**
     * @return String
     */
    private String getSourceDirectoryName(String sourceName)
    {
        // Trims the text and drops a trailing separator, except for a bare device such as "C:",
        // which keeps it so it names the drive root; "/data/in/" becomes "/data/in".
        IPath result = new Path(sourceName.trim());
        if (result.getDevice() != null && result.segmentCount() == 0)
            result = result.addTrailingSeparator();
        else
            result = result.removeTrailingSeparator();
        return result.toOSString();
    }

    /**
     * Answer a dummy parent element that holds the root element for the given file system object.
     */

    protected MinimizedFileSystemElement createRootElement(Object fileSystemObject, IImportStructureProvider provider)
    {
        // Create the root element from the supplied file system object
        boolean isContainer = provider.isFolder(fileSystemObject);
        String elementLabel = provider.getLabel(fileSystemObject);
        // The empty-labelled parent, marked as already populated, acts as the viewer's invisible
        // root, so the chosen directory shows up as its single top-level node.
        MinimizedFileSystemElement dummyParent = new MinimizedFileSystemElement("", null, true); //$NON-NLS-1$
        dummyParent.setPopulated();
        MinimizedFileSystemElement result = new MinimizedFileSystemElement(elementLabel, dummyParent, isContainer);
        // The element keeps the File it stands for; finish later reads it back through
        // getFileSystemObject.
        result.setFileSystemObject(fileSystemObject);

        // Get the files for the element so as to build the first level
        result.getFiles(provider);

        // The first level of the chosen directory has already been read through getFiles before
        // the parent is returned.
        return dummyParent;
    }

    /**
     * Answer a content provider that lists the folders of a MinimizedFileSystemElement.
     */

    protected ITreeContentProvider getFolderProvider()
    {
        // Folder-tree provider: it lists subfolders through the same filtered provider and reports
        // whether a node can be expanded.
        return new WorkbenchContentProvider()
        {
            public Object[] getChildren(Object o)
            {
                if (o instanceof MinimizedFileSystemElement)
                {
                    MinimizedFileSystemElement element = (MinimizedFileSystemElement) o;
                    return element.getFolders(mFileSystemStructureProvider).getChildren(element);
                }
                return new Object[0];
            }

            public boolean hasChildren(Object o)
            {
                if (o instanceof MinimizedFileSystemElement)
                {
                    MinimizedFileSystemElement element = (MinimizedFileSystemElement) o;
                    // A folder not yet read is shown as expandable, so its directory is read only
                    // when the user opens it.
                    if (element.isPopulated())
                    {
                        // If we're populated then we're expandable if there are children.
                        if (getChildren(element).length > 0)
                            return true;
                        else
                            return false;
                    }
                    // If we haven't been populated then open as if we had children
                    return true;
                }
                return false;
            }
        };
    }

    private String getSourceDirectoryName()
    {
        return getSourceDirectoryName(mSourceNameField.getText());
    }

    public boolean finish()
    {
        // Validation runs again at finish, so the directory and the checked files are confirmed
        // against the disk once more.
        if (!validateSourceGroup())
            return false;

        // The settings are saved before the import starts, so the source directory, overwrite flag
        // and encoding are remembered even if the import fails.
        saveWidgetValues();

        Iterator resourcesEnum = getSelectedResources().iterator();
        List<File> fileSystemObjects = new ArrayList<File>();
        while (resourcesEnum.hasNext())
        {
            // Each checked element is expected to be a FileSystemElement that wraps a
            // java.io.File.
            File file = (File) ((FileSystemElement) resourcesEnum.next()).getFileSystemObject();
            fileSystemObjects.add(file);
        }

        // With no files, an information dialog is shown and false keeps the wizard open.
        if (fileSystemObjects.size() > 0)
        {
            return importResources(fileSystemObjects);
        }
        else
        {
            MessageDialog.openInformation(getContainer().getShell(), Messages.getString("ImportIsisExternalTextBlockWizardPage.ErrorDialogTitle"), Messages
                .getString("ImportIsisExternalTextBlockWizardPage.ErrorNoDocumentsFound"));
            return false;
        }
    }

    /**
     * Import the supplied files into the selected container.
     */
    boolean importResources(List<File> resources)
    {
        // Passes the destination container path, the checked files, the source root directory,
        // this page, the overwrite flag and the raw encoding text to the operation.
        ImportIsisExternalTextBlockOperation op = new ImportIsisExternalTextBlockOperation(getContainerFullPath(), resources, getSourceDirectory(), this,
            mOverwriteButton.getSelection(), mSourceEncodingCombo.getText());
        return executeImportOperation(op);
    }

    /**
     * Execute the passed import operation. Answer a boolean indicating success.
     */
    protected boolean executeImportOperation(ImportIsisExternalTextBlockOperation op)
    {
        try
        {
            // Runs the operation in a separate thread (fork true) and lets the user cancel it
            // (cancelable true), with the wizard's progress monitor.
            getContainer().run(true, true, op);
        }
        catch (InterruptedException e)
        {
            // A cancelled run returns false without showing any message.
            return false;
        }
        catch (InvocationTargetException e)
        {
            displayErrorDialog(e.getTargetException());
            return false;
        }

        // The operation reports problems through its status after a normal return; a status that
        // is not OK is shown in an error dialog, and the wizard stays open.
        IStatus status = op.getStatus();
        if (!status.isOK())
        {
            ErrorDialog.openError(getContainer().getShell(), Messages.getString("ImportIsisExternalTextBlockWizardPage.ErrorDialogTitle"), status.getMessage(),
                status);
            return false;
        }

        return true;
    }

    /**
     * The page is complete exactly when no error message is shown.
     */
    public void setErrorMessage(String newMessage)
    {
        super.setErrorMessage(newMessage);
        setPageComplete(newMessage == null);
    }

    /**
     * Check if the entire source specified field is valid. Answer a boolean indicating validity.
     */
    protected boolean validateSourceGroup()
    {
        // Checks run in this order, and only the first failure's message is shown: empty source,
        // invalid directory, no checked files, empty encoding.
        if (mSourceNameField.getText().length() == 0)
        {
            setErrorMessage(Messages.getString("ImportIsisExternalTextBlockWizardPage.ImportSourceMissingMessage"));
            return false;
        }

        File sourceDirectory = getSourceDirectory();
        if (sourceDirectory == null || !sourceDirectory.isDirectory())
        {
            setErrorMessage(Messages.getString("ImportIsisExternalTextBlockWizardPage.InvalidSourceMessage"));
            return false;
        }

        List resources = getSelectedResources();
        if (resources.isEmpty())
        {
            setErrorMessage(Messages.getString("ImportIsisExternalTextBlockWizardPage.SelectDocumentsMessage"));
            return false;
        }

        String encoding = mSourceEncodingCombo.getText();
        if (StringUtilities.isEmpty(encoding))
        {
            setErrorMessage(Messages.getString("ImportIsisExternalTextBlockWizardPage.EncodingIsEmpty"));
            return false;
        }
        
        // Clearing the message here is what marks the page complete.
        setErrorMessage(null);

        return true;
    }

    protected void restoreWidgetValues()
    {
        IDialogSettings settings = getDialogSettings();
        if (settings != null)
        {
            String[] sourceNames = settings.getArray(STORE_SOURCE_NAMES_ID);
            // When no history is stored, the overwrite flag and the encoding are not restored
            // either.
            if (sourceNames == null)
                return; // ie.- no settings stored

            // Initialize source field
            for (int i = 0; i < sourceNames.length; i++)
                mSourceNameField.add(sourceNames[i]);

            mOverwriteButton.setSelection(settings.getBoolean(STORE_OVERWRITE_EXISTING_RESOURCES_ID));

            String encoding = settings.get(STORE_ENCODING_ID);
            if (encoding != null)
            {
                // A listed charset is selected; an unlisted name that was stored is put back as
                // free text.
                int indexOf = mSourceEncodingCombo.indexOf(encoding);
                if (indexOf >= 0)
                    mSourceEncodingCombo.select(indexOf);
                else
                    mSourceEncodingCombo.setText(encoding);
            }

            updateWidgetEnablements();
        }
    }

    protected void saveWidgetValues()
    {
        IDialogSettings settings = getDialogSettings();
        if (settings != null)
        {
            String[] sourceNames = settings.getArray(STORE_SOURCE_NAMES_ID);
            if (sourceNames == null)
                sourceNames = new String[0];

            // Records the normalized directory name rather than the raw combo text, using the
            // inherited addToHistory.
            sourceNames = addToHistory(sourceNames, getSourceDirectoryName());
            settings.put(STORE_SOURCE_NAMES_ID, sourceNames);

            settings.put(STORE_OVERWRITE_EXISTING_RESOURCES_ID, mOverwriteButton.getSelection());

            settings.put(STORE_ENCODING_ID, mSourceEncodingCombo.getText());
        }
    }
}
