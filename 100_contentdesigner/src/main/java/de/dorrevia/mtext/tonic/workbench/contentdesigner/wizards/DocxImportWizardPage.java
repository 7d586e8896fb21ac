package de.dorrevia.mtext.tonic.workbench.contentdesigner.wizards;

import de.dorrevia.mtext.tonic.workbench.contentdesigner.ContentDesignerPlugin;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;
import de.dorrevia.mtext.workbench.common.wizard.FilteredFileSystemStructureProvider;
import de.dorrevia.mtext.workbench.common.wizard.MinimizedFileSystemElement;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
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
import org.eclipse.ui.internal.ide.dialogs.RelativePathVariableGroup;
import org.eclipse.ui.internal.wizards.datatransfer.DataTransferMessages;
import org.eclipse.ui.model.WorkbenchContentProvider;
import org.eclipse.ui.wizards.datatransfer.IImportStructureProvider;

/**
 * The import page of our DOCX import wizard that allows to select the *.docx
 * files to be imported.
 */
public class DocxImportWizardPage extends WizardResourceImportPage {
    /**
     * Preference keys for this page's options. The source history is stored as one string in the
     * form produced by Arrays.toString, for example "[/a, /b]", and loadPreferences splits it back
     * apart.
     */
    private static final String PREFERENCE_RETAIN_DIRECTORY_STRUCTURE = "DocxImportWizard.RetainDirectoryStructure";
    private static final String PREFERENCE_OPTIMIZE_STYLES = "DocxImportWizard.OptimizeStyles";
    private static final String PREFERENCE_IGNORE_UNSUPPORTED = "DocxImportWizard.IgnoreUnsupported";
    private static final String PREFERENCE_AUTO_OVERWRITE = "DocxImportWizard.AutoOverwrite";
    private static final String PREFERENCE_SOURCE_HISTORY = "DocxImportWizard.SourceHistory";

    /**
     * Upper limit on the number of source directories written to the history in
     * validateSourceGroup. The combo itself may hold more entries while the page is open.
     */
    private static final int MAX_SOURCE_HISTORY_SIZE = 10;

    /**
     * The files checked in the selection group, collected during validation.
     */
    private List<FileSystemElement> mCheckedList;

    private Combo mSourceNameField;

    /** The former entries of the mSourceNameField */
    private String[] mSourceHistory;

    private Button mSourceBrowseButton;

    /**
     * Indicates whether the value of {@link #mSourceNameField} has changed, i.e.
     * the source directory has changed.
     */
    private boolean mEntryChanged;

    /**
     * The source directory that we selected previously, or <code>null</code> if
     * we did not already select some directory.
     *
     * @see #mEntryChanged
     */
    private String mCurrentSourceName;

    private IPath mDestinationContainer;

    private RelativePathVariableGroup mRelativePathVariableGroup;

    private FilteredFileSystemStructureProvider mFileSystemStructureProvider;

    /**
     * If <code>true</code> then the source directory structure is retained in the
     * target directory. Otherwise all files will directly be imported into the
     * target directory.
     */
    private boolean mRetainDirectoryStructure;

    /**
     * The flag "optimize styles" will be forwarded to the importer.
     */
    private boolean mOptimizeStyles;

    /**
     * The flag "ignore unsupported" will be forwarded to the importer.
     */
    private boolean mIgnoreUnsupported;

    /**
     * Whether existing target files are overwritten without asking.
     */
    private boolean mAutoOverwriteExisting;

    /**
     * Creates the only page of our docx import wizard.
     *
     * @param name      the name of the page
     * @param selection a structured selection
     */
    public DocxImportWizardPage(String name, IStructuredSelection selection) {
        super(name, selection);
        setTitle(Messages.getString("DocxImportWizardPage.PageTitle"));
        setMessage(Messages.getString("DocxImportWizardPage.PageMessage"));
        // The filter lambda reads mFileSystemStructureProvider, which is assigned on this line. A
        // filter that returns true hides the file.
        mFileSystemStructureProvider = new FilteredFileSystemStructureProvider();
        mFileSystemStructureProvider.addFilter(this::filterEmptyAndNonDocx);
        // Must run before the controls are built, because the option checkboxes and the source
        // combo take their initial values from these fields.
        loadPreferences();
        setPageComplete(false);
    }

    /**
     * Returns <code>true</code> if the given file is not a *.docx file. Returns
     * also <code>true</code> if {@link #mFileSystemStructureProvider} returns no
     * children for this file.
     *
     * @param file a file
     * @return whether this file should be ignored
     */
    private boolean filterEmptyAndNonDocx(File file) {
        // Returns true to hide. The match is case-sensitive, so "a.docx" is shown and "A.DOCX" is
        // hidden. A directory is hidden when the provider yields no children for it. Anything that
        // is neither a file nor a directory is kept.
        if (file.isFile()) {
            return !file.getName().endsWith(".docx");
        }
        if (file.isDirectory()) {
            return mFileSystemStructureProvider.getChildren(file).isEmpty();
        }
        return false;
    }

    protected void createSourceGroup(Composite parent) {
        createRootDirectoryGroup(parent);
        createFileSelectionGroup(parent);
    }

    /**
     * Returns a content provider for <code>FileSystemElement</code>s that only
     * returns files as children.
     */
    protected ITreeContentProvider getFileProvider() {
        return new WorkbenchContentProvider() {
            public Object[] getChildren(Object element) {
                if (element instanceof MinimizedFileSystemElement fileSystemElement) {
                    return fileSystemElement.getFiles(mFileSystemStructureProvider).getChildren(element);
                }
                return new Object[0];
            }
        };
    }

    /**
     * Returns a content provider for <code>FileSystemElement</code>s that returns
     * only directories as children.
     */
    protected ITreeContentProvider getFolderProvider() {
        return new WorkbenchContentProvider() {
            public Object[] getChildren(Object element) {
                if (element instanceof MinimizedFileSystemElement fileSystemElement) {
                    return fileSystemElement.getFolders(mFileSystemStructureProvider).getChildren(element);
                }
                return new Object[0];
            }

            public boolean hasChildren(Object element) {
                // Computes the full folder list, so the expand arrow appears only for directories
                // that have visible subdirectories.
                return element instanceof MinimizedFileSystemElement fileSystemElement
                        && getChildren(fileSystemElement).length > 0;
            }
        };
    }

    /*
     * Creates the group for root directory name entry/selection.
     */
    protected void createRootDirectoryGroup(Composite parent) {
        Composite sourceContainerGroup = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        // Three columns: label, source combo and browse button.
        layout.numColumns = 3;
        sourceContainerGroup.setLayout(layout);
        sourceContainerGroup.setFont(parent.getFont());
        sourceContainerGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        Label groupLabel = new Label(sourceContainerGroup, SWT.NONE);
        groupLabel.setText(getSourceLabel());
        groupLabel.setFont(parent.getFont());

        // source name entry field
        mSourceNameField = new Combo(sourceContainerGroup, SWT.BORDER);
        GridData data = new GridData(GridData.FILL_HORIZONTAL);
        data.widthHint = 250;
        mSourceNameField.setLayoutData(data);
        mSourceNameField.setFont(parent.getFont());
        mSourceNameField.setItems(mSourceHistory);

        // The source is updated on selection, on the Enter key, and when the
        // field loses focus after it was edited.
        mSourceNameField.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                updateFromSourceField();
            }
        });
        mSourceNameField.addKeyListener(new KeyListener() {
            public void keyPressed(KeyEvent e) {
                // Clearing the flag keeps the focus-lost handler from running the same update a
                // second time.
                if (e.character == SWT.CR) {
                    mEntryChanged = false;
                    updateFromSourceField();
                }
            }

            public void keyReleased(KeyEvent e) {
            }
        });
        mSourceNameField.addModifyListener(e -> mEntryChanged = true);
        mSourceNameField.addFocusListener(new FocusListener() {
            public void focusGained(FocusEvent e) {
            }

            public void focusLost(FocusEvent e) {
                if (mEntryChanged) {
                    mEntryChanged = false;
                    updateFromSourceField();
                }
            }
        });

        // source browse button
        mSourceBrowseButton = new Button(sourceContainerGroup, SWT.PUSH);
        mSourceBrowseButton.setText(DataTransferMessages.DataTransfer_browse);
        // The page is the listener, and handleEvent dispatches on the widget that sent the event.
        mSourceBrowseButton.addListener(SWT.Selection, this);
        mSourceBrowseButton.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));
        mSourceBrowseButton.setFont(parent.getFont());
        setButtonLayoutData(mSourceBrowseButton);
    }

    @Override
    protected void createOptionsGroupButtons(Group optionsGroup) {
        Button retainDirectoryStructureBtn = new Button(optionsGroup, SWT.CHECK);
        retainDirectoryStructureBtn.setText(Messages.getString("DocxImportWizardPage.RetainDirectoryStructure"));
        retainDirectoryStructureBtn.setSelection(mRetainDirectoryStructure);
        retainDirectoryStructureBtn.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                mRetainDirectoryStructure = retainDirectoryStructureBtn.getSelection();
            }
        });
        Button optimizeStylesBtn = new Button(optionsGroup, SWT.CHECK);
        optimizeStylesBtn.setText(Messages.getString("DocxImportWizardPage.OptimizeStyles"));
        optimizeStylesBtn.setSelection(mOptimizeStyles);
        optimizeStylesBtn.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                mOptimizeStyles = optimizeStylesBtn.getSelection();
            }
        });
        Button ignoreUnsupportedBtn = new Button(optionsGroup, SWT.CHECK);
        ignoreUnsupportedBtn.setText(Messages.getString("DocxImportWizardPage.IgnoreUnsupportedFeatures"));
        ignoreUnsupportedBtn.setSelection(mIgnoreUnsupported);
        ignoreUnsupportedBtn.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                mIgnoreUnsupported = ignoreUnsupportedBtn.getSelection();
            }
        });
        Button autoOverwriteExistingBtn = new Button(optionsGroup, SWT.CHECK);
        autoOverwriteExistingBtn.setText(Messages.getString("DocxImportWizardPage.AutoOverwriteExisting"));
        autoOverwriteExistingBtn.setSelection(mAutoOverwriteExisting);
        autoOverwriteExistingBtn.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                mAutoOverwriteExisting = autoOverwriteExistingBtn.getSelection();
            }
        });
    }

    /**
     * Handles the events by invoking the correct <code>handleXXX</code> methods
     * based on the event's widget.
     *
     * @see Listener#handleEvent(Event)
     */
    @Override
    public void handleEvent(Event event) {
        if (event.widget == mSourceBrowseButton) {
            handleSourceBrowseButtonPressed();
        }
        // The base page also receives every event, including browse-button presses.
        super.handleEvent(event);
    }

    /**
     * Open an appropriate source browser so that the user can specify a source to
     * import from.
     */
    protected void handleSourceBrowseButtonPressed() {
        String currentSource = mSourceNameField.getText();
        DirectoryDialog dialog = new DirectoryDialog(mSourceNameField.getShell(), SWT.SAVE | SWT.SHEET);

        dialog.setText(Messages.getString("DocxImportWizard.SelectSourceDirectoryTitle"));
        dialog.setMessage(Messages.getString("DocxImportWizard.SelectSourceDirectoryMessage"));
        dialog.setFilterPath(getSourceDirectoryName(currentSource));

        String selectedDirectory = dialog.open();
        if (selectedDirectory != null) {
            // Just quit if the directory is not valid
            if ((getSourceDirectory(selectedDirectory) == null) || selectedDirectory.equals(currentSource)) {
                return;
            }

            // If it is valid then proceed to population
            setErrorMessage(null);
            setSourceName(selectedDirectory);
            selectionGroup.setFocus();
        }
    }

    private void updateFromSourceField() {
        // Do nothing if the source name has not changed
        // (e.g. the user just re-selected the same source)
        String sourceNameFieldText = mSourceNameField.getText();
        // mCurrentSourceName is null until the first source is set, so the first non-empty text
        // always passes this check.
        if (sourceNameFieldText.equals(mCurrentSourceName)) {
            return;
        }

        setSourceName(sourceNameFieldText);
        updateWidgetEnablements();
        mFileSystemStructureProvider.clearVisitedDirs();
        selectionGroup.setFocus();
    }

    /**
     * Creates the file system tree for the current source directory, or returns
     * <code>null</code> if there is no valid source directory.
     */
    protected MinimizedFileSystemElement getFileSystemTree() {
        File sourceDirectory = getSourceDirectory();
        if (sourceDirectory == null) {
            return null;
        }
        return selectFiles(sourceDirectory, mFileSystemStructureProvider);
    }

    protected MinimizedFileSystemElement selectFiles(final Object rootFileSystemObject,
                                                     final IImportStructureProvider structureProvider) {
        // A one-element array, because the lambda cannot assign a local variable. showWhile runs
        // the task synchronously, so results[0] is set when it returns.
        final MinimizedFileSystemElement[] results = new MinimizedFileSystemElement[1];
        BusyIndicator.showWhile(getShell().getDisplay(),
                () -> results[0] = createRootElement(rootFileSystemObject, structureProvider));

        return results[0];
    }

    /**
     * Create the root element for the specified file system object and
     * all of its children files.
     */
    protected MinimizedFileSystemElement createRootElement(Object fileSystemObject,
                                                           IImportStructureProvider provider) {
        boolean isContainer = provider.isFolder(fileSystemObject);
        String elementLabel = provider.getLabel(fileSystemObject);
        // An invisible root with an empty label, marked as populated so it is never filled from
        // the provider. The real root becomes its only child, so the source directory itself
        // appears in the tree.
        MinimizedFileSystemElement dummyParent = new MinimizedFileSystemElement("", null, true); //$NON-NLS-1$
        dummyParent.setPopulated();
        MinimizedFileSystemElement result = new MinimizedFileSystemElement(elementLabel, dummyParent, isContainer);
        result.setFileSystemObject(fileSystemObject);
        // Fills the root's files right away. The return value is not needed.
        result.getFiles(provider);
        // The dummy parent is returned, not the real root.
        return dummyParent;
    }

    /**
     * Rebuilds the selection tree from the current source directory.
     */
    protected void resetSelection() {
        MinimizedFileSystemElement currentRoot = getFileSystemTree();
        selectionGroup.setRoot(currentRoot);

        // Now figure out the relative path variable to pre-select
        File sourceDirectory = getSourceDirectory();
        if (sourceDirectory != null) {
            IPath path = getContainerFullPath();
            if (path != null && mRelativePathVariableGroup != null) {
                IResource target = ResourcesPlugin.getWorkspace().getRoot().findMember(path);
                if (target != null) {
                    String variable = RelativePathVariableGroup.getPreferredVariable(
                            new IPath[]{Path.fromOSString(sourceDirectory.getAbsolutePath())},
                            (IContainer) target);
                    if (variable != null) {
                        mRelativePathVariableGroup.selectVariable(variable);
                    }
                }
            }
        }
    }

    protected File getSourceDirectory() {
        return getSourceDirectory(mSourceNameField.getText());
    }

    private static File getSourceDirectory(String path) {
        File sourceDirectory = new File(getSourceDirectoryName(path));
        if (sourceDirectory.exists() && sourceDirectory.isDirectory()) {
            return sourceDirectory;
        }

        return null;
    }

    /**
     * Update the receiver's current selected source widget.
     */
    protected void setSourceName(String path) {
        // An empty path is ignored: the current source, the combo and the tree all stay as they
        // are.
        if (path.length() > 0) {
            mCurrentSourceName = path;
            String[] currentItems = mSourceNameField.getItems();
            int selectionIndex = -1;
            // There is no break, so if the history holds the same path twice, the last match is
            // selected.
            for (int i = 0; i < currentItems.length; i++) {
                if (currentItems[i].equals(path)) {
                    selectionIndex = i;
                }
            }
            // An unknown path is appended at the end of the combo. The list is capped at
            // MAX_SOURCE_HISTORY_SIZE only when it is saved.
            if (selectionIndex < 0) {
                int oldLength = currentItems.length;
                String[] newItems = new String[oldLength + 1];
                System.arraycopy(currentItems, 0, newItems, 0, oldLength);
                newItems[oldLength] = path;
                mSourceNameField.setItems(newItems);
                selectionIndex = oldLength;
            }
            mSourceNameField.select(selectionIndex);
            // Rebuilds the tree from the field text, which now equals path.
            resetSelection();
        }
    }

    /**
     * Returns the name of the source directory as entered in the GUI.
     *
     * @return the name of the source directory
     */
    private static String getSourceDirectoryName(String sourceName) {
        // Surrounding whitespace is trimmed, and a trailing separator is dropped except after a
        // lone drive. For example, " /home/u/docs/ " becomes "/home/u/docs", and "C:" becomes
        // "C:\".
        IPath result = new Path(sourceName.trim());
        if (result.getDevice() != null && result.segmentCount() == 0) {
            // Keep the separator for a lone drive letter
            result = result.addTrailingSeparator();
        } else {
            result = result.removeTrailingSeparator();
        }
        return result.toOSString();
    }

    /**
     * Returns the label that indicates where files are to be imported from.
     *
     * @return the source label
     */
    protected String getSourceLabel() {
        return DataTransferMessages.FileImport_fromDirectory;
    }

    /**
     * Checks whether the data defined in this page is complete and valid.
     *
     * @return <code>true</code> if all data is okay, <code>false</code> otherwise
     */
    @Override
    protected boolean validateSourceGroup() {
        if (mSourceNameField.getText().isBlank()) {
            setErrorMessage(Messages.getString("DocxImportWizardPage.SelectSourceDirectory"));
            return false;
        }

        // The checked elements are kept for getTargetFilesMap, which depends on validation having
        // succeeded.
        mCheckedList = (List<FileSystemElement>) selectionGroup.getAllCheckedListItems();
        if (mCheckedList.isEmpty()) {
            setErrorMessage(Messages.getString("DocxImportWizardPage.SelectWordDocuments"));
            return false;
        }

        // A full workspace path whose first segment is the project name.
        mDestinationContainer = getResourcePath();
        if (mDestinationContainer.isEmpty()) {
            setErrorMessage(Messages.getString("DocxImportWizardPage.SelectTargetContainer"));
            return false;
        }

        // Build list that we are going to store in the preferences -------

        List<String> histList = new ArrayList<>();
        // Saves the last ten distinct, non-blank entries in combo order. Older history comes
        // first, since new sources are appended.
        for (int i = mSourceNameField.getItemCount() - 1; i >= 0 && histList.size() < MAX_SOURCE_HISTORY_SIZE; i--) {
            String item = mSourceNameField.getItem(i);
            if (!item.isBlank() && !histList.contains(item)) {
                histList.add(0, item);
            }
        }
        mSourceHistory = histList.toArray(new String[0]);
        return true;
    }

    /**
     * Returns the mapping from the import files to the project-relative
     * filename of the generated {@code template} files.
     *
     * @return the file names to import
     */
    public Map<File, String> getTargetFilesMap() {
        // Valid only after validateSourceGroup has succeeded, because mCheckedList and
        // mDestinationContainer are set there.
        Map<File, String> resultMap = new HashMap<>(mCheckedList.size());
        String rootPath = getSourceDirectoryName(mSourceNameField.getText());
        for (FileSystemElement element : mCheckedList) {
            File currentFile = (File) element.getFileSystemObject();
            StringBuilder currentTarget = new StringBuilder();
            // The project segment is dropped, because the result is relative to the project. For
            // example, "/Proj/a" becomes "a", and "/Proj" becomes empty.
            IPath destinationPrefix = mDestinationContainer.removeFirstSegments(1);
            if (!destinationPrefix.isEmpty()) {
                currentTarget.append(destinationPrefix);
            }
            if (mRetainDirectoryStructure) {
                // Relies on each file path starting with the normalized source directory. With
                // root "/home/u/src", file "/home/u/src/sub/x.docx" and destination "/Proj/a", the
                // result is "a/sub/x.docx.template". With destination "/Proj", it is
                // "/sub/x.docx.template".
                currentTarget.append(currentFile.getPath().substring(rootPath.length()));
            } else {
                if (!destinationPrefix.isEmpty()) {
                    currentTarget.append(File.separator);
                }
                // Flat import: with destination "/Proj/a" the result is "a/x.docx.template". With
                // "/Proj" it is "x.docx.template".
                currentTarget.append(currentFile.getName());
            }
            // Appended to the full file name, so ".docx" stays part of the target name.
            currentTarget.append(".template");
            resultMap.put(currentFile, currentTarget.toString());
        }
        return resultMap;
    }

    /**
     * Bit 1 means optimize styles and bit 2 means ignore unsupported features, so both together
     * give 3.
     */
    public int getFlags() {
        int flag = 0;
        if (mOptimizeStyles) {
            flag |= 1;
        }
        if (mIgnoreUnsupported) {
            flag |= 2;
        }
        return flag;
    }

    public boolean isOverwriteExisting() {
        return mAutoOverwriteExisting;
    }

    /**
     * Returns the destination directory to which the generated
     * {@code template} files need to be written as {@link IPath}. The
     * first segment of this path is the name of the target project.
     *
     * @return the destination directory
     */
    public IPath getDestination() {
        return mDestinationContainer;
    }

    public IProject getTargetProject() {
        // The first segment of the destination path is the project name. The destination is null
        // until validation has succeeded.
        return ResourcesPlugin.getWorkspace().getRoot().getProject(mDestinationContainer.segment(0));
    }

    private void loadPreferences() {
        IPreferenceStore preferences = ContentDesignerPlugin.getDefault().getPreferenceStore();
        mRetainDirectoryStructure = preferences.getBoolean(PREFERENCE_RETAIN_DIRECTORY_STRUCTURE);
        mAutoOverwriteExisting = preferences.getBoolean(PREFERENCE_AUTO_OVERWRITE);
        mOptimizeStyles = preferences.getBoolean(PREFERENCE_OPTIMIZE_STYLES);
        mIgnoreUnsupported = preferences.getBoolean(PREFERENCE_IGNORE_UNSUPPORTED);
        // Reverses the Arrays.toString format. A directory name containing "[", "]" or ", " does
        // not survive this round trip intact.
        mSourceHistory = preferences.getString(PREFERENCE_SOURCE_HISTORY).replace("[", "").replace("]", "")
                .split(", ");
    }

    public void storePreferences() {
        IPreferenceStore preferences = ContentDesignerPlugin.getDefault().getPreferenceStore();
        preferences.setValue(PREFERENCE_RETAIN_DIRECTORY_STRUCTURE, mRetainDirectoryStructure);
        preferences.setValue(PREFERENCE_AUTO_OVERWRITE, mAutoOverwriteExisting);
        preferences.setValue(PREFERENCE_OPTIMIZE_STYLES, mOptimizeStyles);
        preferences.setValue(PREFERENCE_IGNORE_UNSUPPORTED, mIgnoreUnsupported);
        // Writes the history computed by the last successful validation, not the current combo
        // contents.
        preferences.setValue(PREFERENCE_SOURCE_HISTORY, Arrays.toString(mSourceHistory));
    }
}
