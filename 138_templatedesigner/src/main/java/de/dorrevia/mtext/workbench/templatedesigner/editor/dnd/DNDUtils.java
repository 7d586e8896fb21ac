package de.dorrevia.mtext.workbench.templatedesigner.editor.dnd;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.provider.PathUtil;
import de.dorrevia.mtext.workbench.common.util.WorkspaceResourceUtils;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;

/**
 * Helpers for dropping resources and template items on the template content tree.
 */
public final class DNDUtils {

    private DNDUtils() {
        // don't allow instances
    }

    /**
     * Returns the name by which a template in the given project refers to the given file. A file
     * of that project or of a project it references is named relative to the project, unless the
     * preference "forceModelAbsolutePath" asks for absolute names; any other file is named
     * absolute ("\\project\folder\name"). The file extension stays, so the kind of the dropped
     * resource can still be told from the name.
     *
     * @param file the dropped file
     * @param project the project of the edited template, or null
     * @return the document name of the file
     */
    public static DocumentName getDocumentName(IFile file, IProject project) {
        boolean forceAbsolute = CommonPlugin.getInstance().getPreferenceStore().getBoolean("forceModelAbsolutePath"); //$NON-NLS-1$
        IPath path = file.getFullPath();
        if (!forceAbsolute && project != null && WorkspaceResourceUtils.isReferencedProject(project, file)) {
            path = path.removeFirstSegments(1);
        }
        return DocumentName.fromResourceName(PathUtil.toMTextPath(path, true, false));
    }
}
