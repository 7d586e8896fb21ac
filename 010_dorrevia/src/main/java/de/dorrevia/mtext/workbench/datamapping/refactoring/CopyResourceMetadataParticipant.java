/*
 * Copies a file's companion metadata file along with it when a copy refactoring runs on that file.
 * initialize accepts an IFile only when its metadata file exists, is not already among the
 * processor's elements, and the destination is a container; it then keeps the file, its metadata
 * file and the destination. createChange copies the metadata file to that destination and, when
 * the processor assigns the copied file a new name, renames the copy to the metadata file name
 * that belongs to the new name.
 */
package de.dorrevia.mtext.workbench.datamapping.refactoring;

import de.dorrevia.mtext.workbench.common.refactoring.CopyResourceChange;
import de.dorrevia.mtext.workbench.common.refactoring.CopyResourcesProcessor;
import de.dorrevia.mtext.workbench.common.util.MetadataLoader;
import de.dorrevia.mtext.workbench.common.util.WorkspaceResourceUtils;
import de.dorrevia.mtext.workbench.datamapping.Messages;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.eclipse.ltk.core.refactoring.participants.CheckConditionsContext;
import org.eclipse.ltk.core.refactoring.participants.CopyParticipant;

/**
 * Participant for metadata copy.
 */
public class CopyResourceMetadataParticipant extends CopyParticipant
{
  private IFile mFile;
  private IFile mMetadataFile;
  private IContainer mDestination;

  /*
   * (non-Javadoc) @see org.eclipse.ltk.core.refactoring.participants.RefactoringParticipant#checkConditions(org.eclipse.core.runtime.IProgressMonitor,
   * org.eclipse.ltk.core.refactoring.participants.CheckConditionsContext)
   */
  public RefactoringStatus checkConditions(IProgressMonitor pm, CheckConditionsContext context) throws OperationCanceledException
  {
    // Returns no status, so this participant adds no conditions of its own.
    return null;
  }

  /*
   * (non-Javadoc) @see org.eclipse.ltk.core.refactoring.participants.RefactoringParticipant#createChange(org.eclipse.core.runtime.IProgressMonitor)
   */
  public Change createChange(IProgressMonitor pm) throws CoreException, OperationCanceledException
  {
    CopyResourceChange result = new CopyResourceChange(mMetadataFile, mDestination);
    // Requires the processor to be a CopyResourcesProcessor; any other processor type throws a
    // ClassCastException here.
    CopyResourcesProcessor processor = (CopyResourcesProcessor)(Object)getProcessor();
    String newName = processor.getNewName(mFile);
    // A null name means the file keeps its name, so the metadata copy keeps its original name too.
    if (newName != null)
    {
      // The new metadata name is derived by placing the new file name in the destination and
      // asking MetadataLoader for that file's metadata file; only its name is used.
      IFile newFile = WorkspaceResourceUtils.getFile(mDestination, newName);
      IFile newMetadataFile = MetadataLoader.getResourceMetadataFile(newFile);
      String newMetadataName = newMetadataFile.getName();
      result.setName(newMetadataName);
    }
    
    return result;
  }

  /*
   * (non-Javadoc) @see org.eclipse.ltk.core.refactoring.participants.RefactoringParticipant#getName()
   */
  public String getName()
  {
    return Messages.getString("CopyResourceMetadataParticipant.CopyResourceMetadata");
  }

  /*
   * (non-Javadoc) @see org.eclipse.ltk.core.refactoring.participants.RefactoringParticipant#initialize(java.lang.Object)
   */
  protected boolean initialize(Object element)
  {
    if (element instanceof IFile)
    {
      mFile = (IFile)element;
      mMetadataFile = MetadataLoader.getResourceMetadataFile(mFile);
      // Without an existing metadata file there is nothing to copy, so the participant declines.
      if (mMetadataFile.exists())
      {
        // skip if the metadata file is already copied by the processor itself
        Object[] processedElements = getProcessor().getElements();
        for (Object pElement : processedElements)
        {
          if (mMetadataFile.equals(pElement))
          {
            // Declining here stops the metadata file from being copied twice, once by the
            // processor and once by this participant.
            return false;
          }
        }

        Object destination = getArguments().getDestination();
        // Any destination that is not a container makes the participant decline.
        if (destination instanceof IContainer)
        {
          mDestination = (IContainer)destination;
          return true;
        }
      }
    }

    return false;
  }

}
