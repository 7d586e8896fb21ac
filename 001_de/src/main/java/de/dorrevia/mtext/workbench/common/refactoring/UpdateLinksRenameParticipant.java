package de.dorrevia.mtext.workbench.common.refactoring;

import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.Messages;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.CompositeChange;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.eclipse.ltk.core.refactoring.TextFileChange;
import org.eclipse.ltk.core.refactoring.participants.CheckConditionsContext;
import org.eclipse.ltk.core.refactoring.participants.RenameArguments;
import org.eclipse.ltk.core.refactoring.participants.RenameParticipant;

/**
 * Eclipse renaming participant for M-Text projects (renaming a shared library folder or renaming a file containing links).
 * If the name of a resource changes, the links are updated according to the new name.
 */
public class UpdateLinksRenameParticipant extends RenameParticipant {
  private IResource mElementResource; // M-Text project, shared library folder, file or folder to refactor

  /**
   * For a project copy, paths are mapped from the original project, not from the copy being named.
   */
  private IPath mElementResourceFullPath; // full path of the element, or of the original project on a project copy

  private UpdateLinksParticipantHelper mHelper;

  private boolean mProjectCopyPaste; // set to true if the refactoring is a create project copy

  private Change mPreChange;

  /**
   * Set only after a non-empty change is built; an empty search result is not cached and is
   * searched again.
   */
  private boolean mPreChangeBuilded = false;

  /**
   * Initialize the instance - declare that we react to a project, shared library, file or folder being renamed.
   *
   * @return true, if this participant initialized itself successfully, or false, if not
   */
  @Override
  protected boolean initialize(Object element) {
    if (element instanceof IResource == false) {
      return false;
    }
    mElementResource = (IResource) element;
    RenameArguments arguments = getArguments();
    // ProjectRenameArguments marks a project copy rather than a plain rename.
    if (arguments instanceof ProjectRenameArguments projArg) {
      IProject originalProject = projArg.getOriginalProject();
      mElementResourceFullPath = originalProject.getFullPath();
      mProjectCopyPaste = true;
    } else {
      mElementResourceFullPath = mElementResource.getFullPath();
      mProjectCopyPaste = false;
    }

    mHelper = new UpdateLinksParticipantHelper(this, mElementResource);
    return mHelper.isValid();
  }

  /**
   * Return a short description of the change.
   * 
   * @see org.eclipse.ltk.core.refactoring.participants.RefactoringParticipant#getName()
   */
  @Override
  public String getName() {
    return Messages.getString("UpdateLinksRenameParticipant.Name"); //$NON-NLS-1$
  }

  /**
   * Check the given refactoring arguments by validating the prepared text changes. Returns null if there are no
   * changes.
   * 
   * @see org.eclipse.ltk.core.refactoring.participants.RefactoringParticipant#checkConditions(org.eclipse.core.runtime.IProgressMonitor,
   *      org.eclipse.ltk.core.refactoring.participants.CheckConditionsContext)
   */
  @Override
  public RefactoringStatus checkConditions(IProgressMonitor pm, CheckConditionsContext context) throws OperationCanceledException {
    RefactoringStatus status;
    try {
      Change preChange = preparePreChange(SubMonitor.convert(pm));
      if (preChange != null) {
        preChange.initializeValidationData(SubMonitor.convert(pm));
        status = preChange.isValid(SubMonitor.convert(pm));
      } else {
        status = null;
      }
    } catch (CoreException e) {
      CommonPlugin.logError(getClass(), e.getLocalizedMessage(), e);
      throw new OperationCanceledException(e.getLocalizedMessage());
    }
    pm.done();
    return status;
  }

  /**
   * Internal method to execute all text changes.
   */
  private Change preparePreChange(IProgressMonitor pm) throws CoreException, OperationCanceledException {
    // checkConditions and createPreChange share one built change, so the files are searched only
    // once.
    if (mPreChangeBuilded) {
      return mPreChange;
    }
    if (pm == null) {
      pm = new NullProgressMonitor();
    }

    List<UpdateLinksParticipantHelper.TargetReplaceFileItems> targetReplaceFileItemsList = mHelper.getTargetReplaceFileItemsList();

    pm.beginTask("", targetReplaceFileItemsList.size());
    Map<IFile, TextFileChange> changes = new HashMap<>(targetReplaceFileItemsList.size() * 31);

    // search all files for text changes and collect them
    for (UpdateLinksParticipantHelper.TargetReplaceFileItems targetReplaceFileItems : targetReplaceFileItemsList) {
      createFileChange(targetReplaceFileItems, pm, changes);
      pm.worked(1);
    }

    if (changes.isEmpty()) {
      pm.done();
      return null;
    }

    // now set all existing file changes in the main change set
    CompositeChange result = new CompositeChange(getName());
    TextFileChange[] changesArray = UpdateLinksParticipantHelper.sortChanges(changes);
    for (TextFileChange change : changesArray) {
      result.add(change);
    }

    pm.done();
    // The flag and the cached change are set together, after the change is complete.
    mPreChangeBuilded = true;
    mPreChange = result;
    return result;
  }

  /**
   * {@inheritDoc}
   *
   * @see org.eclipse.ltk.core.refactoring.participants.RefactoringParticipant#createPreChange(org.eclipse.core.runtime.IProgressMonitor)
   */
  @Override
  public Change createPreChange(IProgressMonitor pm) throws CoreException, OperationCanceledException {
    Change preChange = preparePreChange(SubMonitor.convert(pm));
    return preChange;
  }

  /**
   * tries to create the change for the given file.
   */
  private void createFileChange(UpdateLinksParticipantHelper.TargetReplaceFileItems fileItems, IProgressMonitor pm,
      Map<IFile, TextFileChange> changes) throws CoreException {
    IFile file = fileItems.mFile;
    List<UpdateLinksParticipantHelper.TargetReplaceDefinition> targetReplaceDefinitions = fileItems.mItems;

    if (pm == null) {
      pm = new NullProgressMonitor();
    }

    if (file == null || targetReplaceDefinitions == null) {
      return;
    }

    IPath fileFullPath = file.getFullPath();

    // Used only by a plain rename; a project copy takes the new name from the file's actual path.
    String newName = getArguments().getNewName();

    UpdateLinksPaths paths;
    if (mProjectCopyPaste) {
      // rebuild the file path with the original project as segment 0
      String[] segments = fileFullPath.segments();
      StringBuilder p = new StringBuilder();
      p.append("/");
      p.append(mElementResourceFullPath.segment(0));
      for(int i=1; i< segments.length; i++) {
        p.append("/");
        p.append(segments[i]);
      }

      fileFullPath = new Path(p.toString());
      paths = UpdateLinksPaths.resolvePath(fileFullPath, file.getFullPath());
    } else {
      paths = UpdateLinksPaths.resolveRenamePaths(mElementResource, newName, fileFullPath);
    }

    // search the file for changes
    IResource[] roots = null;
    // On a project copy the search is limited to the copied project; null leaves the roots to the
    // helper.
    if (mProjectCopyPaste) {
      IProject elementProject = mElementResource.getProject();
      roots = new IResource[] { elementProject };
    }
    // No destination project is passed, because a rename does not change projects.
    mHelper.searchTextChanges(roots, changes, paths, fileItems, null, pm);
  }

  /**
   * Nothing to do here.
   */
  @Override
  public Change createChange(IProgressMonitor pm) throws CoreException, OperationCanceledException {
    return null;
  }
}
