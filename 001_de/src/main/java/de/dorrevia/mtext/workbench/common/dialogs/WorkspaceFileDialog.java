package de.dorrevia.mtext.workbench.common.dialogs;

import de.dorrevia.mtext.resource.DocumentName;

import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.swt.widgets.Shell;

/**
 * Open a dialog to add a file URL or path to the selection set
 */
public class WorkspaceFileDialog<P extends WorkspaceFileDialogPage> extends SimpleSelectionStatusDialogAdapter<P>
{

    /**
     * Leaves the dialog without a page. Every public constructor follows it with initialize, and a
     * subclass using it must do the same before calling any getter.
     */
    protected WorkspaceFileDialog(Shell parentShell)
    {
        super(parentShell);
    }

    public WorkspaceFileDialog(Shell parentShell, IFileDialogFilter filter, String title,
        boolean useWorkspacePath, boolean multipleSelection, boolean allowUrl, boolean multiplePages)
    {
        this(parentShell);

        // createPage is overridable and runs inside this constructor, so an override runs before
        // any subclass field initializers have run.
        WorkspaceFileDialogPage page = createPage(filter, title, useWorkspacePath, multipleSelection,
                allowUrl, multiplePages);
        // The cast to P is unchecked. If a subclass narrows P, it must also override createPage to
        // return that type, or the ClassCastException surfaces later where the page is used as P.
        initialize((P) page);
    }

    public WorkspaceFileDialog(Shell parentShell, IFileDialogFilter filter, String title,
        boolean useWorkspacePath, boolean multipleSelection)
    {
        this(parentShell);

        WorkspaceFileDialogPage page = createPage(filter, title, useWorkspacePath, multipleSelection);
        initialize((P) page);
    }

    protected WorkspaceFileDialogPage createPage(IFileDialogFilter filter, String title,
        boolean useWorkspacePath, boolean multipleSelection)
    {
        return new WorkspaceFileDialogPage(this, filter, title, useWorkspacePath, multipleSelection);
    }

    protected WorkspaceFileDialogPage createPage(IFileDialogFilter filter, String title,
        boolean useWorkspacePath, boolean multipleSelection, boolean allowUrl, boolean multiplePages)
    {
        return new WorkspaceFileDialogPage(this, filter, title, useWorkspacePath, multipleSelection,
            allowUrl, multiplePages, false);
    }

    public WorkspaceFileDialog(final Shell parentShell, final IFileDialogFilter filter, final String title,
        final boolean useWorkspacePath, final boolean multipleSelection, final String uniquePreferenceName)
    {
        this(parentShell);

        // This constructor and the two below create the page directly rather than through
        // createPage, so overriding createPage has no effect on them.
        WorkspaceFileDialogPage page = new WorkspaceFileDialogPage(this, filter, title, useWorkspacePath,
                multipleSelection, uniquePreferenceName);
        initialize((P) page);
    }

    public WorkspaceFileDialog(final Shell parentShell, final IFileDialogFilter filter, final String title,
            final boolean useWorkspacePath, final boolean multipleSelection, final String uniquePreferenceName,
            final IContainer defaultSelctionFolder)
    {
        this(parentShell);

        WorkspaceFileDialogPage page = new WorkspaceFileDialogPage(this, filter, title, useWorkspacePath,
                multipleSelection, false, uniquePreferenceName, defaultSelctionFolder);
        initialize((P) page);
    }

    public WorkspaceFileDialog(final Shell parentShell, final IFileDialogFilter filter, final String title,
            final boolean useWorkspacePath, final boolean multipleSelection, final IContentProvider contentProvider)
    {
        this(parentShell);

        WorkspaceFileDialogPage page = new WorkspaceFileDialogPage(this, filter, title, useWorkspacePath,
                multipleSelection, false, contentProvider);
        initialize((P) page);
    }

    /**
     * The page is installed before its OK status is computed, so the status is evaluated on a page
     * already attached to this dialog.
     */
    protected void initialize(P page)
    {
        setPage(page);

        page.updateOKStatus();
    }

    /**
     * @return The selected resources.
     */
    public List<IFile> getSelectedList()
    {
        // This getter and the ones below cast the page to WorkspaceFileDialogPage and delegate to
        // it. They need initialize to have run.
        return ((WorkspaceFileDialogPage) getPage()).getSelectedList();
    }

    /**
     * @return The selected resources, comma-separated.
     */
    public String getFileText()
    {
        return ((WorkspaceFileDialogPage) getPage()).getFileText();
    }

    /**
     * @return Relative path to selected file (see file drop dialog of repository browser) or
     *         null if no file is selected.
     */
    public String getRelativeFilename()
    {
        return ((WorkspaceFileDialogPage) getPage()).getRelativeFilename();
    }

    /**
     * @return The name of the selected resource, or null if no resource is selected
     */
    public DocumentName getResourceName()
    {
        return ((WorkspaceFileDialogPage) getPage()).getResourceName();
    }

    /**
     * @return The resource names of all files currently selected
     */
    public DocumentName[] getResourceNames()
    {
        return ((WorkspaceFileDialogPage) getPage()).getResourceNames();
    }

    /**
     * @return The selected file name, or null if no file is selected
     */
    public String getResourceFileName()
    {
        return ((WorkspaceFileDialogPage) getPage()).getResourceFileName();
    }

    /**
     * @param relativePath
     * @return The selected file name, or null if no file is selected
     */
    public String getResourceFileName(boolean relativePath)
    {
        return ((WorkspaceFileDialogPage) getPage()).getResourceFileName(relativePath);
    }

    /**
     * @param relativePath
     * @param removeExtensions
     * @return The selected file name, or null if no file is selected
     */
    public String getResourceFileName(boolean relativePath, boolean removeExtensions)
    {
        return ((WorkspaceFileDialogPage) getPage()).getResourceFileName(relativePath, removeExtensions);
    }
}
