package de.dorrevia.mtext.workbench.common.dialogs;

import de.dorrevia.mtext.workbench.common.Messages;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

/**
 * File dialog filter.
 */
public abstract class AbstractWorkspaceFileDialogFilter implements IFileDialogFilter {

    private final IProject mRootProject;

    private final boolean mUpdateProjectReferences;

    private List<IProject> mAllowedProjects = new ArrayList<IProject>();

    private boolean mShowAll;

    /**
     * When true, projects referencing the root are collected instead of the projects it
     * references.
     */
    private final boolean mInvertedReferences;
    
    /**
     * Calculates the list of allowed projects.
     * @param rootProject the project containing the selected object
     * @param updateProjectReferences whether project references are updated
     * @param invertedReferences use the projects referencing the root project instead of the referenced ones
     * @param allowedProjects the explicit list of allowed projects, if null the projects are calculated by root project
     */
    protected AbstractWorkspaceFileDialogFilter(IProject rootProject, boolean updateProjectReferences, 
            boolean invertedReferences, IProject[] allowedProjects)
    {
        mRootProject = rootProject;
        mUpdateProjectReferences = updateProjectReferences;
        mInvertedReferences = invertedReferences;
        // An explicit list is taken as given, without following references, and show-all stays
        // off. Otherwise the list is derived from the root project.
        if (null != allowedProjects)
        {
            for (int i = 0; i < allowedProjects.length; i++)
            {
                mAllowedProjects.add(allowedProjects[i]);
            }
        }
        else
        {
            initializeAllowedProjects(rootProject);
        }
    }

    /* (non-Javadoc)
     * @see de.dorrevia.mtext.workbench.common.dialogs.IFileDialogFilter#accept(org.eclipse.core.resources.IProject)
     */
    @Override
    public boolean accept(IProject project) {
        // Show-all accepts every project regardless of the allowed list.
        if (mShowAll || mAllowedProjects.contains(project)) {
            return true;
        }
        return false;
    }

    /* (non-Javadoc)
     * @see de.dorrevia.mtext.workbench.common.dialogs.IFileDialogFilter#accept(org.eclipse.core.resources.IContainer)
     */
    @Override
    public boolean accept(IContainer container) {
        /* folders and files are always in the scope of the selected project */
        return true;
    }

    /* (non-Javadoc)
     * @see de.dorrevia.mtext.workbench.common.dialogs.IFileDialogFilter#showAll(boolean)
     */
    @Override
    public void showAll(boolean show) {
        mShowAll = show;
    }
    
    /* (non-Javadoc)
     * @see de.dorrevia.mtext.workbench.common.dialogs.IFileDialogFilter#getRootProject()
     */
    @Override
    public IProject getRootProject() {
        return mRootProject;
    }
    
    /**
     * Recursively collects the root and, transitively, its referenced projects or, if inverted,
     * its referencing ones. The contains check skips duplicates and ends cycles between projects.
     * A null root turns show-all on instead.
     */
    private void initializeAllowedProjects(IProject rootProject)
    {
        if (rootProject != null)
        {
            if (!mAllowedProjects.contains(rootProject))
            {
                mAllowedProjects.add(rootProject);
                if (mInvertedReferences)
                {
                    final IProject [] referencingProjects = rootProject.getReferencingProjects();
                    for (IProject project : referencingProjects)
                    {
                        initializeAllowedProjects(project);
                    }                   
                }
                else
                {
                    // only projects referenced by rootProject
                    try {
                        // On failure, the projects already collected are kept.
                        final IProject [] referencedProjects = rootProject.getReferencedProjects();
                        for (IProject project : referencedProjects)
                        {
                            initializeAllowedProjects(project);
                        }
                    }
                    catch(CoreException exception)
                    {
                        /* project is closed */
                    }
                }
            }
        }
        else
        {
            mShowAll= true;
        }
    }

    /* (non-Javadoc)
     * @see de.dorrevia.mtext.workbench.common.dialogs.IFileDialogFilter#isShowAllButtonNeeded()
     */
    @Override
    public boolean isShowAllButtonNeeded() {
        // Without a root project show-all is already on, so no toggle is offered.
        if (null != mRootProject)
        {
            return true;
        }
        return false;
    }

    /* (non-Javadoc)
     * @see de.dorrevia.mtext.workbench.common.dialogs.IFileDialogFilter#getShowAllButtonLabel()
     */
    @Override
    public String getShowAllButtonLabel() {
        return Messages.getString("WorkspaceFileDialog.ALL_PROJECTS");
    }

    /* (non-Javadoc)
     * @see de.dorrevia.mtext.workbench.common.dialogs.IFileDialogFilter#isUpdateProjectReferences()
     */
    @Override
    public boolean isUpdateProjectReferences() {
        return mUpdateProjectReferences;
    }
}
