package de.dorrevia.mtext.workbench.common.util;

import de.dorrevia.mtext.workbench.common.dialogs.WorkspaceFileDialog;
import de.dorrevia.mtext.workbench.common.dialogs.WorkspaceFileDialogPage;

import java.util.Collections;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Shell;

/**
 * Utility class supporting dialogues and wizards.
 */
public class DialogUtils
{
    /** Key for storing the initial selection. */
    public static final String INITIAL_SELECTION = "initialSelection";

    /**
     * Compute default size of the given shell.
     * 
     * @param shell
     *            shell
     * @param original
     *            original size
     * @return default size (return value may be modified)
     */
    public static Point computeDefaultSize(Shell shell, Point original)
    {
        // Sizes are scaled from a 96 DPI baseline. For example, at 144 DPI, 400x300 becomes
        // 600x450. Only dpi.x decides whether to scale. The given point is modified and returned.
        Point dpi = shell.getDisplay().getDPI();
        if (dpi.x != 96)
        {
            // The cast truncates, so fractional pixels are dropped.
            original.x = (int) (dpi.x / 96.0 * original.x);
            original.y = (int) (dpi.y / 96.0 * original.y);
        }
        return original;
    }

    /**
     * Retrieve the dialog settings for the given project.
     * @param prefix dialogue prefix
     * @param project project
     * @param dialogSettings root dialog settings
     * @return dialog settings
     */
    public static IDialogSettings getDialogSettings(String prefix, IProject project, IDialogSettings dialogSettings)
    {
        // There is one section per prefix and project name. A null project yields a section named
        // by the prefix alone. The section is created on first use, so the result is never null.
        String projectName = project != null ? project.getName() : "";
        String sectionName = prefix + projectName;
        IDialogSettings section = dialogSettings.getSection(sectionName);
        if (section == null)
            section = dialogSettings.addNewSection(sectionName);
        return section;
    }

    /**
     * Load the dialog settings into the given workspace file dialog.
     * @param dialogSettings dialog settings
     * @param fileSelectionDialog workspace file dialog
     */
    public static void loadDialogSettings(IDialogSettings dialogSettings, WorkspaceFileDialog fileSelectionDialog)
    {
        if (dialogSettings != null)
        {
            // set initial selection
            String sel = dialogSettings.get(DialogUtils.INITIAL_SELECTION);
            if (sel != null)
            {
                // The stored value is a portable workspace path. A path that names a file selects
                // its parent folder. A path that no longer exists leaves the selection unset.
                IPath path = Path.fromPortableString(sel);
                IResource resource = ResourcesPlugin.getWorkspace().getRoot().findMember(path);
                if (resource instanceof IFile)
                    resource = resource.getParent();
                if (resource != null)
                    fileSelectionDialog.setInitialElementSelections(Collections.singletonList(new StructuredSelection(resource)));
            }
        }
    }

    /**
     * Save the dialog settings of the given workspace file dialog.
     * @param dialogSettings dialog settings
     * @param fileSelectionDialog workspace file dialog
     */
    public static void saveDialogSettings(IDialogSettings dialogSettings, WorkspaceFileDialog fileSelectionDialog)
    {
        if (dialogSettings != null)
        {
            List<IFile> selection = fileSelectionDialog.getSelectedList();
            if (selection != null && !selection.isEmpty())
            {
                // Only the parent folder of the first selected file is remembered, so the dialog
                // reopens in that folder.
                IFile file = selection.get(0);
                if (file != null)
                    dialogSettings.put(INITIAL_SELECTION, file.getParent().getFullPath().toPortableString());
            }
        }
    }

    /**
     * Load the dialog settings into the given workspace file dialog page.
     * @param dialogSettings dialog settings
     * @param fileSelectionDialog workspace file dialog page
     */
    public static void loadDialogSettings(IDialogSettings dialogSettings, WorkspaceFileDialogPage fileSelectionDialog)
    {
        if (dialogSettings != null)
        {
            // set initial selection
            String sel = dialogSettings.get(DialogUtils.INITIAL_SELECTION);
            if (sel != null)
            {
                // Same restore rule as for WorkspaceFileDialog: files map to their parent folder,
                // and missing resources are skipped.
                IPath path = Path.fromPortableString(sel);
                IResource resource = ResourcesPlugin.getWorkspace().getRoot().findMember(path);
                if (resource instanceof IFile)
                    resource = resource.getParent();
                if (resource != null)
                    fileSelectionDialog.setInitialElementSelections(Collections.singletonList(new StructuredSelection(resource)));
            }
        }
    }

    /**
     * Save the dialog settings of the given workspace file dialog page.
     * @param dialogSettings dialog settings
     * @param fileSelectionDialog workspace file dialog page
     */
    public static void saveDialogSettings(IDialogSettings dialogSettings, WorkspaceFileDialogPage fileSelectionDialog)
    {
        if (dialogSettings != null)
        {
            List<IFile> selection = fileSelectionDialog.getSelectedList();
            if (selection != null && !selection.isEmpty())
            {
                // Only the parent folder of the first selected file is stored.
                IFile file = selection.get(0);
                if (file != null)
                    dialogSettings.put(INITIAL_SELECTION, file.getParent().getFullPath().toPortableString());
            }
        }
    }
}
