package de.dorrevia.mtext.workbench.common.dialogs;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;

/**
 * Interface of a Filter which can by used as a filter in a resource selection
 * dialog.
 */
public interface IFileDialogFilter
{

    /**
    * Checks if a files matches that filter.
    * 
    * @param file the file to be checked
    * @return <code>true</code> if the file matches that filter, otherwise <code>false</code>
    */
    public boolean accept(IFile file);
    
    /**
     * Checks if a project matches that filter.
     * 
     * @param project the project to be checked
     * @return <code>true</code> if the project matches that filter, otherwise <code>false</code>
     */
    public boolean accept(IProject project);

    /**
     * Checks if a container matches that filter.
     * 
     * @param resource the container to be checked
     * @return <code>true</code> if the container matches that filter, otherwise <code>false</code>
     */
    public boolean accept(IContainer resource);

    /**
     * Switches between showing all entries and showing only the filtered ones.
     */
    public void showAll(boolean showAll);
    
    /**
     * Whether the dialog needs a "show all" button.
     */
    public boolean isShowAllButtonNeeded();
    
    /**
     * Label of the "show all" button.
     */
    public String getShowAllButtonLabel();
    
    /**
     * Project the dialog starts from.
     */
    public IProject getRootProject();
    
    /**
     * Whether project references are updated after selection.
     */
    public boolean isUpdateProjectReferences();
    
    /**
     * Whether the dialog shows a preview.
     */
    public boolean isShowPreview();

}
