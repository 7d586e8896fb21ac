package de.dorrevia.editor.xml.mtext.wizards;

import de.dorrevia.editor.xml.mtext.Messages;
import de.dorrevia.mtext.editor.util.ByteArrayInputOutputStream;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.util.dom.DOMUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactoryConfigurationError;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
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
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.dialogs.FileSystemElement;
import org.eclipse.ui.dialogs.WizardResourceImportPage;
import org.eclipse.ui.internal.ide.filesystem.FileSystemStructureProvider;
import org.eclipse.ui.internal.wizards.datatransfer.MinimizedFileSystemElement;
import org.eclipse.ui.model.WorkbenchContentProvider;
import org.eclipse.ui.wizards.datatransfer.IImportStructureProvider;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * This is an import page that copies font files from a file system directory into the workspace
 * and records them in a font set of mtext.conf.xml.
 */
public class ImportFontsWizardPage extends WizardResourceImportPage
{
    private static final String ELEMENT_FONT_BASE = "font-base";

    /**
     * This is a dialog settings key. Changing any key string drops the value stored under the old
     * one.
     */
    private static final String STORE_SOURCE_NAMES_ID = "ImportWordDocumentWizardPage.STORE_SOURCE_NAMES_ID"; //$NON-NLS-1$

    private static final String STORE_OVERWRITE_EXISTING_RESOURCES_ID =
        "ImportFontsWizardPage.STORE_OVERWRITE_EXISTING_RESOURCES_ID"; //$NON-NLS-1$

    private static final String STORE_FONT_SET_ID = "ImportFontsWizardPage.STORE_FONT_SET_ID"; //$NON-NLS-1$

    // import constants
    public static final String TTF_FONT_EXTENSION = ".ttf";

    /**
     * These are lowercase base names. restoreWidgetValues adds the regular, bold, bold italic and
     * italic suffixes to them.
     */
    private static final String[] DEFAULT_TTF_FONTS = new String[] { "arial", "times", "courier", "cour" };

    public static final String PCL_FONT_EXTENSION = ".tfm";

    // xpaths for mtext.conf.xml fonts
    private static final String XPATH_FONTS = "/*[local-name()='configuration']/*[local-name()='fonts']";

    /**
     * local-name() matches the elements whatever namespace the configuration uses.
     */
    private static final String XPATH_FONTSET = "/*[local-name()='configuration']/*[local-name()='fonts']/*[local-name()='font-set']";

    private static final String XPATH_FONTSET_NAME = XPATH_FONTSET + "/@name";

    // default value of container field which is used for storing fonts in the
    // fonts project
    private static final String DEFAULT_CONTAINER_FIELD_VALUE = "Fonts/TTF";

    private static final String MTEXT_CONFIGURATION_PROJECT = "Configuration";

    private static final String MTEXT_CONFIGURATION_FILE = "mtext.conf.xml";

    // The field that holds the source directory.
    private Combo mSourceNameField;

    // button to browse for the source directory
    private Button mSourceBrowseButton;

    private Button mOverwriteButton;

    private boolean entryChanged = false;

    private Combo mMTextConfFontSetCombo;

    // indicates if fonts project has to be removed if user cancels and it was created.
    private boolean mCreateProjectFonts = false;

    private IProject mProjectFonts;

    /**
     * Structure provider that only lists directories and files with a known font extension.
     */
    private FileSystemStructureProvider mFileSystemStructureProvider =
        new FileSystemStructureProvider() {

            @Override
            public List getChildren(Object element)
            {
                List result = super.getChildren(element);
                // The loop walks backwards so that removing an entry does not shift the indexes of
                // entries not yet checked.
                for (int i = result.size() - 1; i >= 0; i--) {
                    File f = (File)result.get(i);
                    if (!f.isDirectory() && !isKnownFileExtension(f.getName())) {
                        result.remove(i);
                    }
                }
                return result;
            }
        };

    private Document mConfigurationDocument;

    private IFile mMTextConfFile;

    /**
     * Creates an instance of this class
     * 
     * @param structuredSelection
     */
    public ImportFontsWizardPage(IStructuredSelection structuredSelection)
    {
        super(Messages.getString("ImportFontsWizardPage.Title"), structuredSelection);
        setDescription(Messages.getString("ImportFontsWizardPage.Description"));
        setPageComplete(false);

        // The configuration is always read from mtext.conf.xml in the project named Configuration.
        IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
        IProject projectConfiguration = root.getProject(MTEXT_CONFIGURATION_PROJECT);

        // load configuration file mtext.conf.xml
        mMTextConfFile = projectConfiguration.getFile(MTEXT_CONFIGURATION_FILE);

        // The stream is closed even if parsing fails. Any read or parse error aborts construction
        // of the page with a RuntimeException.
        try {
            InputStream contents = mMTextConfFile.getContents();
            try {
                this.mConfigurationDocument = DOMUtils.loadDocument(contents, true);
            }
            finally {
                contents.close();
            }
        }
        catch (CoreException e) {
            throw new RuntimeException(e);
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
        catch (SAXException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Determines if the specified filename ends with an extension that this
     * importer is responsible for.
     */
    private boolean isKnownFileExtension(String fileName)
    {
        // Only TrueType (.ttf) and PCL metric (.tfm) files are listed. The comparison ignores
        // case.
        String[] extensions = new String[] { TTF_FONT_EXTENSION, PCL_FONT_EXTENSION };
        // The shortest accepted name is one character plus a four-character extension, such as
        // "a.ttf". A bare ".ttf" (four characters) or a null name is rejected.
        if (fileName == null || fileName.length() < 5) {
            return false;
        }

        String lowerFileName = fileName.toLowerCase();
        for (int i = 0; i < extensions.length; i++) {
            String ext = extensions[i];
            if (lowerFileName.endsWith(ext)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Create the area with the controls that support the specification of the source
     * directory.
     * 
     * @param parent
     *            org.eclipse.swt.widgets.Composite
     */
    protected void createRootDirectoryGroup(Composite parent)
    {
        Font font = parent.getFont();
        // source directory specification group
        Composite sourceContainerGroup = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        // The three columns hold the label, the source combo and the browse button.
        layout.numColumns = 3;
        sourceContainerGroup.setLayout(layout);
        sourceContainerGroup.setFont(font);

        GridData data =
            new GridData(
                GridData.FILL_HORIZONTAL);
        sourceContainerGroup.setLayoutData(data);

        Label groupLabel = new Label(sourceContainerGroup, SWT.NONE);
        groupLabel.setText(Messages.getString("ImportFontsWizardPage.SourceLabel")); //$NON-NLS-1$
        groupLabel.setFont(font);

        // source name entry field
        this.mSourceNameField = new Combo(sourceContainerGroup, SWT.BORDER);

        data = new GridData(GridData.FILL_HORIZONTAL);
        data.widthHint = 250;
        mSourceNameField.setLayoutData(data);

        this.mSourceNameField.setFont(font);

        this.mSourceNameField.addSelectionListener(new SelectionAdapter() {

            public void widgetSelected(SelectionEvent e)
            {
                updateFromSourceField();
            }
        });
        this.mSourceNameField.addKeyListener(new KeyAdapter() {

            public void keyPressed(KeyEvent e)
            {
                entryChanged = true;

                // Enter applies the entry at once and clears the flag, so the focus loss that may
                // follow does not rebuild the tree a second time.
                if (e.character == SWT.CR) {
                    entryChanged = false;
                    updateFromSourceField();
                }
            }
        });
        this.mSourceNameField.addFocusListener(new FocusAdapter() {

            public void focusLost(FocusEvent e)
            {
                // The tree is rebuilt on focus loss only if keys were pressed since the last
                // update.
                if (entryChanged) {
                    entryChanged = false;
                    updateFromSourceField();
                }
            }
        });

        // source browse button
        mSourceBrowseButton = new Button(sourceContainerGroup, SWT.PUSH);
        mSourceBrowseButton.setText(Messages.getString("ImportFontsWizardPage.BrowseLabel")); //$NON-NLS-1$
        mSourceBrowseButton.addListener(SWT.Selection, this);
        mSourceBrowseButton.setLayoutData(new GridData(
            GridData.HORIZONTAL_ALIGN_FILL));
        mSourceBrowseButton.setFont(font);

        setButtonLayoutData(mSourceBrowseButton);
    }

    @Override
    public void handleEvent(Event event)
    {
        Widget widget = event.widget;
        if (widget == this.mSourceBrowseButton) {
            this.handleSourceBrowseButtonPressed();
        }

        // The base class still receives every event, including the browse button's, so its own
        // updates run.
        super.handleEvent(event);
    }

    /**
     * Use a directory dialog to select the source directory.
     */
    protected void handleSourceBrowseButtonPressed()
    {
        String currentSource = mSourceNameField.getText();

        DirectoryDialog dialog = new DirectoryDialog(this.mSourceNameField.getShell(), SWT.SAVE | SWT.SHEET);
        dialog.setText(Messages.getString("ImportFontsWizardPage.BrowseDialogTitle"));
        dialog.setMessage(Messages.getString("ImportFontsWizardPage.BrowseDialogInfo"));
        // The dialog starts at the normalized form of the current text.
        dialog.setFilterPath(getSourceDirectoryName(currentSource));

        String selectedDirectory = dialog.open();
        if (selectedDirectory != null) {
            // The dialog result is used only if it names an existing directory.
            File sourceDirectory = getSourceDirectory(selectedDirectory);
            if (sourceDirectory != null) {
                // Choosing the directory already shown does not rebuild the tree.
                if (!selectedDirectory.equals(currentSource)) {
                    this.setErrorMessage(null);
                    this.setSourceName(selectedDirectory);
                    this.selectionGroup.setFocus();
                }
            }
        }
    }

    /**
     * Create the group for the source directory and the file selection.
     */
    @Override
    protected void createSourceGroup(Composite parent)
    {
        createRootDirectoryGroup(parent);
        createFileSelectionGroup(parent);
    }

    @Override
    public void createControl(Composite parent)
    {
        super.createControl(parent);
        // Validation runs once after the controls exist, so the first problem is shown when the
        // page opens.
        this.validateSourceGroup();
    }

    /**
     * Adds the overwrite option and the font set selection.
     */
    @Override
    protected void createOptionsGroupButtons(Group optionsGroup)
    {
        super.createOptionsGroupButtons(optionsGroup);

        // options for import, set selected option
        Composite composite = new Composite(optionsGroup, SWT.NONE);
        GridLayout layout = new GridLayout(2, false);
        composite.setLayout(layout);

        Label overwriteButtonLabel = new Label(composite, SWT.NONE);
        overwriteButtonLabel.setText(Messages
            .getString("ImportFontsWizardPage.OverwriteButtonLabel") + ": ");
        mOverwriteButton = new Button(composite, SWT.CHECK);

        Label mtextConfFontSetLabel = new Label(composite, SWT.NONE);
        mtextConfFontSetLabel.setText(Messages.getString("ImportFontsWizardPage.FontSet") + ": ");

        // The combo is editable, so a name not found in the configuration can be typed.
        mMTextConfFontSetCombo = new Combo(composite, SWT.NONE);

        // The configured font set names are offered as choices, in document order.
        String[] fontSetNames =
            DOMUtils.evaluateXPathAsStringsNodesValues(
                XPATH_FONTSET_NAME,
                mConfigurationDocument);
        mMTextConfFontSetCombo.setItems(fontSetNames);
        mMTextConfFontSetCombo.addModifyListener(new ModifyListener() {

            public void modifyText(ModifyEvent e)
            {
                // Every edit of the font set name re-evaluates page completion.
                updateWidgetEnablements();
            }
        });
    }

    /**
     * Update the receiver from the source name field.
     */
    private void updateFromSourceField()
    {
        setSourceName(this.mSourceNameField.getText());
        this.updateWidgetEnablements();
        // The provider's record of visited directories is cleared so that later listings start
        // afresh.
        mFileSystemStructureProvider.clearVisitedDirs();
    }

    /**
     * Set the source name in the widget.Adds name in source name field if required.
     * 
     * @param path
     *            The source name to set
     */
    protected void setSourceName(String path)
    {
        // An empty path leaves the combo and the tree unchanged.
        if (path.length() > 0) {
            // Check if the combo contains the source path already
            String[] currentItems = this.mSourceNameField.getItems();
            int selectionIndex = -1;
            // If the path occurs more than once, the last match is selected. A new path is
            // appended at the end and then selected.
            for (int i = 0; i < currentItems.length; i++) {
                if (currentItems[i].equals(path)) {
                    selectionIndex = i;
                }
            }
            if (selectionIndex < 0) {
                int oldLength = currentItems.length;
                String[] newItems = new String[oldLength + 1];
                System.arraycopy(currentItems, 0, newItems, 0, oldLength);
                newItems[oldLength] = path;
                this.mSourceNameField.setItems(newItems);
                selectionIndex = oldLength;
            }
            this.mSourceNameField.select(selectionIndex);
            this.resetSelection();
        }
    }

    /**
     * Rebuilds the selection tree from the current source directory.
     */
    protected void resetSelection()
    {
        MinimizedFileSystemElement currentRoot = getFileSystemTree();
        selectionGroup.setRoot(currentRoot);
    }

    /**
     * Returns the content provider for the list widget.
     * 
     * @return the content provider for the list widget
     */
    @Override
    protected ITreeContentProvider getFileProvider()
    {
        return new WorkbenchContentProvider() {

            @Override
            public Object[] getChildren(Object o)
            {
                // Elements of any other type have no children in the file list.
                if (o instanceof MinimizedFileSystemElement) {
                    return ((MinimizedFileSystemElement)o)
                        .getFiles(ImportFontsWizardPage.this.mFileSystemStructureProvider)
                            .getChildren(o);
                }
                // This result is an empty array, not null.
                return new Object[0];
            }
        };
    }

    /**
     * Builds the element tree for the given root while showing a busy cursor.
     */
    protected MinimizedFileSystemElement selectFiles(final Object rootFileSystemObject,
        final IImportStructureProvider structureProvider)
    {
        // The runnable cannot assign a local variable, so it hands its result back through this
        // one-element array.
        final MinimizedFileSystemElement[] results = new MinimizedFileSystemElement[1];
        BusyIndicator.showWhile(getShell().getDisplay(), new Runnable() {

            @Override
            public void run()
            {
                results[0] = createRootElement(rootFileSystemObject, structureProvider);
            }
        });

        return results[0];
    }

    /**
     * Returns the element tree of the current source directory.
     * 
     * @return the root element, or <code>null</code> if the source directory is not valid
     */
    protected MinimizedFileSystemElement getFileSystemTree()
    {
        File sourceDirectory = getSourceDirectory();
        if (sourceDirectory == null) {
            return null;
        }

        return selectFiles(sourceDirectory, mFileSystemStructureProvider);
    }

    /**
     * Get a directory based on the contents of the sourceField. If it is not a valid
     * directory, <code>null</code> is returned.
     * 
     * @return \c File
     */
    protected File getSourceDirectory()
    {
        return getSourceDirectory(mSourceNameField.getText());
    }

    /**
     * Returns the directory for the given path, or <code>null</code> if it is not an existing
     * directory.
     * 
     * @param text
     * @return \c File
     */
    private File getSourceDirectory(String text)
    {
        File sourceDirectory = new File(getSourceDirectoryName(text));
        if (!sourceDirectory.exists() || !sourceDirectory.isDirectory()) {
            return null;
        }
        return sourceDirectory;
    }

    private String getSourceDirectoryName(String sourceName)
    {
        IPath result = new Path(sourceName.trim());
        // A path that is only a device, such as "C:", keeps a trailing separator so it names the
        // drive root. Any other path drops its trailing separator, so "C:\Fonts\" and "C:\Fonts"
        // give the same name for the history and the dialog filter.
        if (result.getDevice() != null && result.segmentCount() == 0) {
            result = result.addTrailingSeparator();
        }
        else {
            result = result.removeTrailingSeparator();
        }
        return result.toOSString();
    }

    /**
     * Create a file system element for the given file system object below a dummy parent
     * 
     * @return the dummy parent element
     */
    protected MinimizedFileSystemElement createRootElement(Object fileSystemObject,
        IImportStructureProvider provider)
    {
        boolean isContainer = provider.isFolder(fileSystemObject);
        String elementLabel = provider.getLabel(fileSystemObject);
        // The returned root is a dummy parent with an empty label, so the source directory itself
        // appears as the visible top node. Marking the dummy as populated stops the viewer from
        // asking the provider for its children.
        MinimizedFileSystemElement dummyParent =
            new MinimizedFileSystemElement("", null, true);
        dummyParent.setPopulated();
        MinimizedFileSystemElement result =
            new MinimizedFileSystemElement(elementLabel, dummyParent, isContainer);
        result.setFileSystemObject(fileSystemObject);

        // Get the files for the element so as to build the first level
        result.getFiles(provider);
        return dummyParent;
    }

    /**
     * Returns the content provider for the tree viewer
     * 
     * @return the content provider for the tree viewer
     */
    @Override
    protected ITreeContentProvider getFolderProvider()
    {
        return new WorkbenchContentProvider() {

            @Override
            public Object[] getChildren(Object o)
            {
                if (o instanceof MinimizedFileSystemElement) {
                    return ((MinimizedFileSystemElement)o)
                        .getFolders(ImportFontsWizardPage.this.mFileSystemStructureProvider)
                            .getChildren(o);
                }
                // Elements of any other type have no subfolders.
                return new Object[0];
            }

            @Override
            public boolean hasChildren(Object o)
            {
                if (o instanceof MinimizedFileSystemElement) {
                    MinimizedFileSystemElement element = (MinimizedFileSystemElement)o;
                    // The platform's element no longer tells whether it is populated; asking for
                    // its subfolders populates it. An element reports children only if it has
                    // subfolders, so empty folders show no expand arrow.
                    if (getChildren(element).length > 0) {
                        return true;
                    }
                    return false;
                }
                return false;
            }
        };
    }

    /**
     * Import the resources with extensions as specified by the user
     * 
     * @return boolean
     */
    public boolean finish()
    {
        // Settings are saved only after validation succeeds, so an invalid source never enters the
        // history.
        if (!this.validateSourceGroup()) {
            return false;
        }
        this.saveWidgetValues();

        List resources = getSelectedResources();
        Iterator resourcesEnum = resources.iterator();
        List<File> fileSystemObjects = new ArrayList<File>();
        while (resourcesEnum.hasNext()) {
            FileSystemElement element = (FileSystemElement)resourcesEnum.next();
            File file = (File)element.getFileSystemObject();
            fileSystemObjects.add(file);
        }

        // Validation passed but no file objects came back, for example when only folders are
        // checked. Returning false keeps the wizard open.
        if (fileSystemObjects.isEmpty()) {
            deleteProjectFontsIfCreatedAndDontUse();
            MessageDialog.openInformation(this.getContainer().getShell(),
                Messages.getString("ImportFontsWizardPage.ErrorDialogTitle"),
                Messages.getString("ImportFontsWizardPage.ErrorNoFontsFound"));

            return false;
        }

        String fontBaseURL = null;
        String fontSetName = mMTextConfFontSetCombo.getText();
        boolean createdFontSet = false;

        // case 1 font set with fontSetName already exists in configuration
        String xpath = XPATH_FONTSET + MessageFormat.format("[@name={0}]", toXPathLiteral(fontSetName));
        Element fontSetElement =
            (Element)DOMUtils.evaluateXPathAsNode(xpath, mConfigurationDocument);
        // Case 1 reuses the font base of the existing set. Case 2 appends a new font-set under the
        // fonts element. Its font base is "mtx:/" followed by the container path.
        if (fontSetElement != null) {
            Element fontBaseElement = DOMUtils.getChildElement(fontSetElement, ELEMENT_FONT_BASE);
            fontBaseURL = DOMUtils.getNodeValue(fontBaseElement);
        }
        else {
            // case 2 font set doesn't exists but will be created
            Element fontsElement =
                (Element)DOMUtils.evaluateXPathAsNode(
                    XPATH_FONTS,
                    mConfigurationDocument);
            fontSetElement = DOMUtils.createElement(fontsElement, "font-set");
            fontSetElement.setAttribute("name", fontSetName);
            createdFontSet = true;

            // create font base directory from container field
            IPath containerFullPath = getContainerFullPath();
            fontBaseURL = "mtx:/" + containerFullPath;
            DOMUtils.createElement(fontSetElement, ELEMENT_FONT_BASE, fontBaseURL);
        }

        boolean importResourcesResult =
            importResources(fileSystemObjects, fontSetElement, fontBaseURL);

        // The configuration document has already been changed in memory. It is written to the file
        // only when the import succeeds. On failure a font set created here is removed from the
        // document, and a fonts project created by this page is deleted.
        if (!importResourcesResult) {
            if (createdFontSet && fontSetElement.getParentNode() != null) {
                fontSetElement.getParentNode().removeChild(fontSetElement);
            }
            deleteProjectFontsIfCreatedAndDontUse();
        }
        else {
            try {
                storeMTextConfiguration();
            }
            catch (TransformerConfigurationException e) {
                throw new RuntimeException(e);
            }
            catch (TransformerFactoryConfigurationError e) {
                throw new RuntimeException(e);
            }
            catch (TransformerException e) {
                throw new RuntimeException(e);
            }
            catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return importResourcesResult;
    }

    /**
     * Quotes the given value as an XPath string literal.
     */
    private static String toXPathLiteral(String value)
    {
        // XPath 1.0 has no escape inside a string literal. A value without apostrophes is wrapped
        // in apostrophes, and a value without double quotes is wrapped in double quotes. A value
        // holding both is split at each apostrophe and joined with concat(). For example, a'b"c
        // becomes concat('a',"'",'b"c').
        if (value.indexOf('\'') < 0) {
            return "'" + value + "'";
        }
        if (value.indexOf('"') < 0) {
            return "\"" + value + "\"";
        }
        return "concat('" + value.replace("'", "',\"'\",'") + "')";
    }

    /**
     * Writes the configuration document back to mtext.conf.xml.
     * 
     * @throws TransformerFactoryConfigurationError
     * @throws TransformerException
     * @throws TransformerConfigurationException
     * @throws IOException
     */
    private void storeMTextConfiguration() throws TransformerFactoryConfigurationError,
        TransformerException, TransformerConfigurationException, IOException
    {
        if (mConfigurationDocument != null) {
            // save mtext.conf.xml document
            ByteArrayInputOutputStream stream = new ByteArrayInputOutputStream();
            DOMUtils.serializeDocument(mConfigurationDocument, stream, null);
            try {
                mMTextConfFile.setContents(stream.toInputStream(), IResource.KEEP_HISTORY, null);
            }
            catch (CoreException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private boolean importResources(List<File> resources, Element fontSetElement,
        String fontBaseURL)
    {
        IPath containerFullPath = this.getContainerFullPath();
        File sourceDirectory = getSourceDirectory();

        // The overwrite checkbox decides whether existing workspace files may be replaced.
        boolean overwrite = mOverwriteButton.getSelection();
        ImportFontsOperation op =
            new ImportFontsOperation(
                containerFullPath,
                resources,
                sourceDirectory,
                true,
                this,
                overwrite,
                fontSetElement);
        return executeImportOperation(op);
    }

    private boolean executeImportOperation(ImportFontsOperation op)
    {
        try {
            // The operation runs forked and cancelable. A cancel surfaces as InterruptedException,
            // and an exception inside the operation surfaces as InvocationTargetException. Both
            // end the import with false.
            this.getContainer().run(true, true, op);
        }
        catch (InterruptedException e) {
            return false;
        }
        catch (InvocationTargetException e) {
            displayErrorDialog(e.getTargetException());
            return false;
        }

        // The operation can finish without throwing and still report problems. Its status decides
        // the result.
        IStatus status = op.getStatus();
        if (!status.isOK()) {
            ErrorDialog
                .openError(
                    this.getContainer().getShell(),
                    Messages.getString("ImportFontsWizardPage.ErrorDialogTitle"), //$NON-NLS-1$
                    status.getMessage(),
                    status);
            return false;
        }
        return true;
    }

    @Override
    public void setErrorMessage(String newMessage)
    {
        super.setErrorMessage(newMessage);
        // The page is complete exactly when no error message is shown. Any non-null message blocks
        // Finish.
        setPageComplete(newMessage == null);
    }

    /**
     * Returns whether the source specification controls currently all contain valid values.
     * 
     * @return boolean <code>true</code> if valid, or <code>false</code> if incomplete or invalid
     */
    protected boolean validateSourceGroup()
    {
        // source name must be specified
        String sourceText = this.mSourceNameField.getText();
        // The checks run in a fixed order (source text, directory, selection, font set), and only
        // the first failing check's message is shown.
        if (sourceText.length() == 0) {
            this
                .setErrorMessage(Messages.getString("ImportFontsWizardPage.ImportSourceMissingMessage")); //$NON-NLS-1$
            return false;
        }

        // must be an existing directory
        File sourceDirectory = getSourceDirectory();
        if (sourceDirectory == null || !sourceDirectory.isDirectory()) {
            this.setErrorMessage(Messages.getString("ImportFontsWizardPage.InvalidSourceMessage")); //$NON-NLS-1$
            return false;
        }

        // user must select fonts to import
        List resources = getSelectedResources();
        boolean isEmpty = resources.isEmpty();
        if (isEmpty) {
            this.setErrorMessage(Messages.getString("ImportFontsWizardPage.SelectDocumentsMessage")); //$NON-NLS-1$
            return false;
        }

        // check if any fonts set selected
        String fontSetName = this.mMTextConfFontSetCombo.getText();
        // A font set name is required. It need not exist in the configuration, because finish
        // creates a missing one.
        if (StringUtilities.isEmpty(fontSetName)) {
            this.setErrorMessage(Messages.getString("ImportFontsWizardPage.FontSetIsEmpty"));
            return false;
        }

        this.setErrorMessage(null);

        return true;
    }

    /**
     * Restores the widget values from the dialog settings and preselects the default fonts.
     */
    protected void restoreWidgetValues()
    {
        IDialogSettings settings = this.getDialogSettings();
        if (settings != null) {
            String[] sourceNames = settings.getArray(STORE_SOURCE_NAMES_ID);
            if (sourceNames != null) {
                for (int i = 0; i < sourceNames.length; i++) {
                    this.mSourceNameField.add(sourceNames[i]);
                }
            }
            boolean overwrite = settings.getBoolean(STORE_OVERWRITE_EXISTING_RESOURCES_ID);
            this.mOverwriteButton.setSelection(overwrite);

            // A stored name that is not among the configured sets is put back as typed text, so
            // the next finish creates that set.
            String fontSetName = settings.get(STORE_FONT_SET_ID);
            if (fontSetName != null) {
                int indexOf = this.mMTextConfFontSetCombo.indexOf(fontSetName);
                if (indexOf >= 0) {
                    this.mMTextConfFontSetCombo.select(indexOf);
                }
                else {
                    this.mMTextConfFontSetCombo.setText(fontSetName);
                }
            }
        }

        // initialize source name if not set
        if (StringUtilities.isEmpty(mSourceNameField.getText())) {
            // Without a stored source, the default is the Fonts folder under the directory named
            // by the windir environment variable.
            final String windir = System.getenv("windir");
            final String separator = File.separator;
            final String fontsdir = windir + separator + "Fonts";
            mSourceNameField.setText(fontsdir);

            // check default true type fonts
            updateFromSourceField();
            resetSelection();
            List allListItems = this.selectionGroup.getAllListItems();
            if (allListItems != null && !allListItems.isEmpty()) {
                // Each base name expands to four file names. For example, "arial" gives arial.ttf,
                // arialbd.ttf, arialbi.ttf and ariali.ttf, so the four bases give sixteen names.
                // File names are lowercased before matching, so case is ignored.
                Set<String> defaultCheckedTTFFonts = new HashSet<>();
                for (int i = 0; i < DEFAULT_TTF_FONTS.length; i++) {
                    String baseName = DEFAULT_TTF_FONTS[i].toLowerCase();
                    defaultCheckedTTFFonts.add(baseName + ".ttf");
                    defaultCheckedTTFFonts.add(baseName + "bd.ttf");
                    defaultCheckedTTFFonts.add(baseName + "bi.ttf");
                    defaultCheckedTTFFonts.add(baseName + "i.ttf");
                }

                Iterator iterator = allListItems.iterator();
                while (iterator.hasNext()) {
                    Object object = iterator.next();
                    if (object instanceof MinimizedFileSystemElement) {
                        MinimizedFileSystemElement fileSystemElement =
                            (MinimizedFileSystemElement)object;
                        Object fileSystemObject = fileSystemElement.getFileSystemObject();
                        if (fileSystemObject instanceof File) {
                            File file = (File)fileSystemObject;
                            String filename = file.getName().toLowerCase();
                            if (defaultCheckedTTFFonts.contains(filename)) {
                                selectionGroup.initialCheckListItem(object);
                            }
                        }
                    }
                }
            }
        }

        // initialize container field value if fonts project don't exists or is not open create it
        final String project = "Fonts";
        IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
        IProject projectFonts = root.getProject(project);
        if (projectFonts != null) {
            try {
                // A Fonts project created here is remembered, so that cancel or a failed import
                // can delete it again. An existing but closed project is only opened and is never
                // deleted. Failures to create or open are ignored, and the container field is
                // still set.
                if (!projectFonts.exists()) {
                    projectFonts.create(null);
                    projectFonts.open(null);

                    mProjectFonts = projectFonts;
                    mCreateProjectFonts = true;
                }
                else if (!projectFonts.isOpen()) {
                    projectFonts.open(null);
                }
            }
            catch (CoreException e) {
            }
        }
        setContainerFieldValue(DEFAULT_CONTAINER_FIELD_VALUE);

        this.updateWidgetEnablements();
    }

    /**
     * Since Finish was pressed, write widget values to the dialog store so that they will persist
     * into the next invocation of this wizard page
     */
    protected void saveWidgetValues()
    {
        IDialogSettings settings = this.getDialogSettings();
        if (settings != null) {
            String[] sourceNames = settings.getArray(STORE_SOURCE_NAMES_ID);
            if (sourceNames == null) {
                sourceNames = new String[0];
            }
            // The normalized directory name is stored, not the raw combo text.
            sourceNames = addToHistory(sourceNames, getSourceDirectoryName());
            settings.put(STORE_SOURCE_NAMES_ID, sourceNames);
            settings.put(STORE_OVERWRITE_EXISTING_RESOURCES_ID, this.mOverwriteButton.getSelection());
            settings.put(STORE_FONT_SET_ID, mMTextConfFontSetCombo.getText());
        }
    }

    /**
     * Returns the normalized name of the selected source directory.
     */
    private String getSourceDirectoryName()
    {
        return getSourceDirectoryName(mSourceNameField.getText());
    }

    /**
     * Returns true if the page is complete.
     * @return true if the page is complete
     */
    @Override
    protected boolean determinePageCompletion()
    {
        boolean complete = false;
        complete = super.determinePageCompletion();
        // The error is cleared only when the base class reports completion, and that also marks
        // the page complete through setErrorMessage.
        if (complete) {
            setErrorMessage(null);
        }
        return complete;
    }

    /**
     * Returns an absolute path for the given text, or an empty path if the text is empty.
     * 
     * @param text
     * @return \c IPath
     */
    protected IPath getPathFromText(String text)
    {
        // Empty text stays an empty relative path instead of becoming the root path.
        if (text.length() == 0) {
            return new Path(text);
        }

        return new Path(text).makeAbsolute();
    }

    public boolean cancel()
    {
        deleteProjectFontsIfCreatedAndDontUse();
        return true;
    }

    /**
     * Deletes the fonts project if it was created by this page.
     */
    private void deleteProjectFontsIfCreatedAndDontUse()
    {
        // Only a project created by this page is deleted. The true flag forces deletion even if
        // the workspace is out of sync with the file system.
        if (mCreateProjectFonts) {
            try {
                mProjectFonts.delete(true, null);
            }
            catch (CoreException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Returns whether the filename has the true type font extension.
     * 
     * @param filename
     * @return \c boolean
     */
    public static boolean isTrueTypeFont(String filename)
    {
        // The match ignores case, and null is never a TrueType font.
        if (filename != null && filename.toLowerCase().endsWith(TTF_FONT_EXTENSION)) {
            return true;
        }
        return false;
    }

    /**
     * Returns whether the filename has the PCL font extension.
     * 
     * @param filename
     * @return \c boolean
     */
    public static boolean isPCLFont(String filename)
    {
        // The match ignores case, and null is never a PCL font.
        if (filename != null && filename.toLowerCase().endsWith(PCL_FONT_EXTENSION)) {
            return true;
        }
        return false;
    }
}
