package de.dorrevia.mtext.workbench.common.wizard;

import de.dorrevia.mtext.util.StringUtilities;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * Main page for the simple new file wizard.
 */
public abstract class SimpleNewFileWizardMainPage extends WizardPage {
    /** Filename editor */
    protected FileNameSelectionComposite mFilenameEditor;

    /** Initial wizard selection */
    protected ISelection selection;

    /** Flag for first opening */
    private boolean mFirstOpen = true;

    /**
     * Constructor
     * 
     * @param selection Current workbench selection
     */
    public SimpleNewFileWizardMainPage(ISelection selection) {
        // The page is registered under the name "mainPage".
        super("mainPage");
        this.selection = selection;
    }

    /**
     * Create the filename editor
     * 
     * @param parent Parent composite
     * @return Filename editor instance
     */
    protected final FileNameSelectionComposite createFileSelectionComposite(Composite parent) {
        // Null layout data leaves placement to the parent's layout.
        mFilenameEditor = createFileSelectionComposite(parent, null);
        return mFilenameEditor;
    }

    /**
     * Create the filename editor and define its layout data
     * 
     * @param parent Parent composite
     * @param layoutData Layout data for filename editor
     * @return Filename editor instance
     */
    protected FileNameSelectionComposite createFileSelectionComposite(Composite parent, Object layoutData) {
        mFilenameEditor = new FileNameSelectionComposite(parent, SWT.NONE, getExtension(), getAllowedExtensions(), getDefaultPrefix()) {

            // Validation errors from the composite are forwarded to the page, so they decide
            // whether Finish is enabled.
            protected void updateStatus(String errorMessage) {
                SimpleNewFileWizardMainPage.this.updateStatus(errorMessage);
            }
        };
        mFilenameEditor.setLayoutData(layoutData);
        return mFilenameEditor;
    }

    /** Create the composite controls */
    public void createControl(Composite parent) {
        mFilenameEditor = createFileSelectionComposite(parent);
        // Needs the editor created just above; setControl follows, once its fields are filled.
        initializeFromSelection();
        setControl(mFilenameEditor);
    }

    /**
     * Initialize dialog controls from stored selection
     */
    protected void initializeFromSelection() {
        mFilenameEditor.setFileName(getDefaultFileName());
        String defaultContainerName = getDefaultContainerName();
        // An explicit default container takes precedence over the workbench selection.
        if (!StringUtilities.isEmpty(defaultContainerName)) {
            mFilenameEditor.setContainerName(defaultContainerName);
        }
        else {
            if (selection != null && !selection.isEmpty() && selection instanceof IStructuredSelection) {
                IStructuredSelection ssel = (IStructuredSelection) selection;
                // With several elements selected there is no single container, so the container
                // field is left empty.
                if (ssel.size() > 1) {
                    return;
                }
                Object obj = ssel.getFirstElement();
                if (obj instanceof IResource) {
                    IContainer container;
                    if (obj instanceof IContainer) {
                        container = (IContainer) obj;
                    }
                    else {
                        // A selected file contributes its parent folder or project.
                        container = ((IResource) obj).getParent();
                    }
                    // The full workspace path, e.g. "/proj/folder", in the form the wizard
                    // resolves against the workspace root.
                    String containerName = container.getFullPath().toString();
                    mFilenameEditor.setContainerName(containerName);
                }
            }
        }
    }

    /**
     * Return the default filename prefix. The default implementation returns null.
     * 
     * @return Filename prefix
     */
    protected String getDefaultPrefix() {
        return null;
    }

    /**
     * Return the name of some default filename. The name is shown when the user creates the new file.
     * 
     * @return Default filename or empty string if none
     */
    protected abstract String getDefaultFileName();

    /**
     * Return the name of some default container. The name is shown when the user creates the new file. The default implementation returns null and
     * the container name is defined by the current workbench selection.
     * 
     * @return Container name or null if taking name from selection
     */
    protected String getDefaultContainerName() {
        return null;
    }

    /**
     * Return the extension of the file being created
     * 
     * @return File extension
     */
    protected abstract String getExtension();

    /**
     * Return an array which contains the allowed extensions of the file being created. The default implementation returns only
     * {@link #getExtension()}.
     * 
     * @return Allowed extensions
     */
    protected String[] getAllowedExtensions() {
        return new String[] { getExtension() };
    }

    /**
     * Update the dialog status.
     * 
     * @param message Error message
     */
    protected void updateStatus(String message) {
        setErrorMessage(message);
        // The page is complete exactly when there is no error message.
        setPageComplete((message == null));
    }

    /**
     * Return the container name from the wizard
     * 
     * @return Container name
     */
    public String getContainerName() {
        return mFilenameEditor.getContainerName();
    }

    /**
     * Return the filename from the wizard
     * 
     * @return Filename
     */
    public String getFileName() {
        return mFilenameEditor.getFileName();
    }

    /**
     * Get the file container instance for the entered container name.
     * 
     * @return File container instance
     */
    public IContainer getFileContainer() {
        return mFilenameEditor.getContainer();
    }

    /**
     * Return the file resource for the entered file.
     * 
     * @return Selected file
     */
    public IFile getFile() {
        return mFilenameEditor.getFile();
    }

    public String getFileNameLabelCaption() {
        return mFilenameEditor.getFileNameLabelCaption();
    }

    public void setFileNameLabelCaption(String value) {
        mFilenameEditor.setFileNameLabelCaption(value);
    }

    public String getContainerLabelCaption() {
        return mFilenameEditor.getContainerLabelCaption();
    }

    public void setContainerLabelCaption(String value) {
        mFilenameEditor.setContainerLabelCaption(value);
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        // Only on the first showing; later showings leave the focus alone.
        if (visible && mFirstOpen) {
            mFirstOpen = false;

            // When the container is already filled in, focus moves to the file name, which is then
            // the only thing left to type.
            if (mFilenameEditor != null && mFilenameEditor.getContainerName().length() > 0) {
                mFilenameEditor.focusFileNameControl();
            }
        }
    }
}
