/*
 * RenameArguments that also carry the project as it was before renaming, set once in the
 * constructor and returned by getOriginalProject.
 */
package de.dorrevia.mtext.workbench.common.refactoring;

import org.eclipse.core.resources.IProject;
import org.eclipse.ltk.core.refactoring.participants.RenameArguments;

/**
 * Rename arguments that also contain the original project instance
 *
 */
public class ProjectRenameArguments extends RenameArguments
{
    private IProject mOriginalProject;
    
    public ProjectRenameArguments(String newName, boolean updateReferences, IProject originalProject)
    {
        super(newName, updateReferences);
        mOriginalProject = originalProject;
    }
    
    public IProject getOriginalProject()
    {
        return mOriginalProject;
    }
}
