/*
 * Renames the associated files of a renamed file so that they follow the new name. For each
 * relation that AssociatedResourcesHelper reports, the relation's name creator finds the
 * associated file and derives its new name from the renamed file's new name. initialize keeps a
 * RenameChangeData for each associated file that exists and whose name would actually change.
 * createChange builds one RenameResourceChange per entry inside a single CompositeChange. The
 * participant takes part only if at least one rename was collected.
 */
package de.dorrevia.mtext.workbench.common.refactoring;

import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.workbench.common.Messages;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.CompositeChange;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.eclipse.ltk.core.refactoring.participants.CheckConditionsContext;
import org.eclipse.ltk.core.refactoring.participants.RenameParticipant;
import org.eclipse.ltk.core.refactoring.resource.RenameResourceChange;

/**
 * Renames associated resources of a renamed resource
 *
 */
public class RenameAssociatedResourcesParticipant extends RenameParticipant
{
    /**
     * Filled by initialize and read by createChange.
     */
    private List<RenameChangeData> mChangeDataList = new ArrayList<RenameAssociatedResourcesParticipant.RenameChangeData>();

    @Override
    protected boolean initialize(Object element)
    {
        if (element instanceof IFile)
        {
            IFile file = (IFile) element;

            List<AssociatedResourcesHelper.AssociatedResourceReleation> relations = AssociatedResourcesHelper.getRelations(file);
            for (AssociatedResourcesHelper.AssociatedResourceReleation relation : relations)
            {
                AssociatedResourcesHelper.AssociatedResourceFileNameCreator relationFileNameCreator = relation.getFileNameCreator();

                IFile associatedFile = relationFileNameCreator.getAssociatedResourceFile(file);

                // A relation with no associated file, or one whose file does not exist, is
                // skipped.
                if ((associatedFile != null) && associatedFile.exists())
                {
                    String newName = getArguments().getNewName();
                    // An empty new name skips only this relation; the loop goes on with the next.
                    if (StringUtilities.isEmpty(newName))
                        continue;

                    // The relation's name creator turns the renamed file's new name into the
                    // associated file's name; a null result skips the relation.
                    newName = relationFileNameCreator.getAssociatedResourceFileName(newName);
                    IPath associatedPath = associatedFile.getFullPath();
                    // When the derived name equals the current last path segment, the rename would
                    // change nothing, so no entry is added.
                    if ((newName != null) && (newName.equals(associatedPath.lastSegment()) == false))
                        mChangeDataList.add(new RenameChangeData(newName, associatedPath));
                }
            }
        }
        
        return !mChangeDataList.isEmpty();
    }

    @Override
    public RefactoringStatus checkConditions(IProgressMonitor pm, CheckConditionsContext context) throws OperationCanceledException
    {
        return null;
    }

    @Override
    public String getName()
    {
        return Messages.getString("AssociatedResourcesRenameParticipant.NAME");
    }

    @Override
    public Change createChange(IProgressMonitor pm) throws CoreException, OperationCanceledException
    {
        CompositeChange compositeChange = new CompositeChange(getName());

        for (RenameChangeData renameChangeData : mChangeDataList)
        {
            RenameResourceChange renameResourceChange = renameChangeData.createRenameResourceChange();
            compositeChange.add(renameResourceChange);
        }

        return compositeChange;
    }

    /**
     * Holds the associated file's full path and its new name; RenameResourceChange is built from
     * the path, not from an IFile.
     */
    private static class RenameChangeData
    {
        public String mNewName;
        public IPath mAssociatedFilePath;

        public RenameChangeData(String newName, IPath associatedFilePath)
        {
            super();
            mNewName = newName;
            mAssociatedFilePath = associatedFilePath;
        }

        public RenameResourceChange createRenameResourceChange()
        {
            return new RenameResourceChange(mAssociatedFilePath, mNewName);
        }
    }
}
