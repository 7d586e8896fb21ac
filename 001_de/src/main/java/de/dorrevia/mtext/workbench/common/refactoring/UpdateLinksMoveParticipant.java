package de.dorrevia.mtext.workbench.common.refactoring;

import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.Messages;
import de.dorrevia.mtext.workbench.common.property.ResourceProperties;
import de.dorrevia.mtext.workbench.common.util.WorkspaceResourceUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.CompositeChange;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.eclipse.ltk.core.refactoring.TextFileChange;
import org.eclipse.ltk.core.refactoring.participants.CheckConditionsContext;
import org.eclipse.ltk.core.refactoring.participants.MoveParticipant;

/**
 * Eclipse move participant for the M-Text project shared library folder.
 */
public class UpdateLinksMoveParticipant extends MoveParticipant {
  /**
   * The moved resource as handed to initialize; the move itself is done by the processor, not by
   * this participant.
   */
  private IResource mElementResource; // M-Text project, shared library folder, file or folder to refactor

  private IContainer mDestinationContainer; // destination container for the moved mElement

  private UpdateLinksParticipantHelper mHelper;

  /**
   * Initialize the instance - declare that we react to a linked shared library or M-Text file being moved.
   *
   * @return true, if this participant initialized itself successfully, or false, if not
   */
  @Override
  protected boolean initialize(Object element) {
    // Only container destinations are handled; for any other destination this participant does not
    // take part in the move.
    Object destination = getArguments().getDestination();

    if (destination instanceof IContainer == false) {
      return false;
    }
    if (element instanceof IResource == false) {
      return false;
    }
    this.mDestinationContainer = (IContainer) destination;
    this.mElementResource = (IResource) element;

    // The helper decides whether the resource is relevant, and its answer becomes the return
    // value, so false here keeps this participant out of the refactoring.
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
    return Messages.getString("UpdateLinksMoveParticipant.Name") + " [" + mElementResource.getName() + "]"; //$NON-NLS-1$ //$NON-NLS-2$
  }

  /**
   * Check the given refactoring arguments by validating the prepared text changes. Returns null if there are no
   * changes.
   *
   * @see org.eclipse.ltk.core.refactoring.participants.RefactoringParticipant#checkConditions(org.eclipse.core.runtime.IProgressMonitor, org.eclipse.ltk.core.refactoring.participants.CheckConditionsContext)
   */
  @Override
  public RefactoringStatus checkConditions(IProgressMonitor pm, CheckConditionsContext context) throws OperationCanceledException {
    RefactoringStatus status;
    try {
      // Nothing is cached between calls, so createPreChange later searches all files again rather
      // than reusing this result.
      CompositeChange preChange = preparePreChange(SubMonitor.convert(pm));
      if (preChange != null) {
        preChange.initializeValidationData(SubMonitor.convert(pm));
        status = preChange.isValid(SubMonitor.convert(pm));
      } else {
        // No file is affected, so null is returned instead of an empty status.
        status = null;
      }
    } catch (CoreException e) {
      // A CoreException is logged and turned into a cancellation, which stops the whole
      // refactoring.
      CommonPlugin.logError(getClass(), e.getLocalizedMessage(), e);
      throw new OperationCanceledException(e.getLocalizedMessage());
    }
    pm.done();
    return status;
  }

  /**
   * Internal method to execute all text changes. Returns a composite change with all existing file changes.
   */
  private CompositeChange preparePreChange(IProgressMonitor pm) throws CoreException, OperationCanceledException {
    if (pm == null) {
      pm = new NullProgressMonitor();
    }

    List<UpdateLinksParticipantHelper.TargetReplaceFileItems> targetReplaceFileItemsList = mHelper.getTargetReplaceFileItemsList();
    Map<IFile, TextFileChange> changes = new HashMap<>();

    // One unit of work for each file that may hold links.
    pm.beginTask("", targetReplaceFileItemsList.size());
    int size = targetReplaceFileItemsList.size();

    // search all files for text changes and collect them
    for (int i = 0; i < size; i++) {
      UpdateLinksParticipantHelper.TargetReplaceFileItems targetReplaceFileItems = targetReplaceFileItemsList.get(i);
      createFileChange(targetReplaceFileItems, changes, new SubProgressMonitor(pm, 1));
      pm.worked(1);
    }

    // No file needs editing, so return null to avoid an empty composite change in the preview.
    if (changes.isEmpty()) {
      pm.done();
      return null;
    }

    // now set all existing file changes in the main change set
    // check if a new project reference must be created also
    TextFileChange[] changesArray = UpdateLinksParticipantHelper.sortChanges(changes);
    IProject destinationProject = getDestinationProject();
    // set of projects for which we already added a project reference
    Set<IProject> addedReferencedProjects = new HashSet<>();
    // Elements of the whole refactoring; files among them move as well and must not gain a project
    // reference.
    Set processorElements = new HashSet(Arrays.asList(getProcessor().getElements()));
    CompositeChange result = new CompositeChange(getName());

    for (TextFileChange change : changesArray) {
      IFile changeFile = change.getFile();
      IProject changeProject = changeFile.getProject();
      boolean isPropertiesFile = ResourceProperties.isPropertyFile(changeFile);
      IFile propertiesBaseFile = isPropertiesFile ? ResourceProperties.getBaseFile(changeFile) : null;
      // create a project reference between the destination project and the project of the changed file
      if (!destinationProject.equals(changeProject)
          && !addedReferencedProjects.contains(changeProject)
          && !processorElements.contains(changeFile)
          && (propertiesBaseFile == null || !processorElements.contains(propertiesBaseFile))
          && !WorkspaceResourceUtils.containsReferencedProject(changeProject, destinationProject)
          && !WorkspaceResourceUtils.containsReferencedProject(destinationProject, changeProject)) {
        // involve the project of the moved element as referenced project of the changed file if not already set
        // but skip projects that are affected by the moved resources
        CreateProjectReferenceChange createProjectReferenceChange = new CreateProjectReferenceChange(changeProject, destinationProject);
        // At most one reference change per changed project, however many of its files change.
        addedReferencedProjects.add(changeProject);
        // The reference change is added just before the first text change of its project.
        result.add(createProjectReferenceChange);
      }
      result.add(change);
    }

    pm.done();
    return result;
  }

  /**
   * {@inheritDoc}
   *
   * @see org.eclipse.ltk.core.refactoring.participants.RefactoringParticipant#createPreChange(org.eclipse.core.runtime.IProgressMonitor)
   */
  @Override
  public Change createPreChange(IProgressMonitor pm) throws CoreException, OperationCanceledException {
    CompositeChange preChange = preparePreChange(SubMonitor.convert(pm));
    return preChange;
  }

  /**
   * tries to create the change for the given file and adds it to the given changes.
   *
   * @param fileItems the file and its replace definitions
   * @param changes the collected changes
   * @param pm the progress monitor
   */
  private void createFileChange(UpdateLinksParticipantHelper.TargetReplaceFileItems fileItems, Map<IFile, TextFileChange> changes, IProgressMonitor pm) throws CoreException {
    IFile file = fileItems.mFile;
    List<UpdateLinksParticipantHelper.TargetReplaceDefinition> targetReplaceItems = fileItems.mItems;

    if (pm == null) {
      pm = new NullProgressMonitor();
    }

    if (file == null || targetReplaceItems == null) {
      pm.done();
      return;
    }

    // search the file for changes, consider the move settings
    UpdateLinksPaths paths = UpdateLinksPaths.resolveMovePaths(mElementResource, mDestinationContainer, file);
    IProject destinationProject = getDestinationProject();
    mHelper.searchTextChanges(null, changes, paths, fileItems, destinationProject, pm);
  }

  /**
   * Nothing to do here.
   */
  @Override
  public Change createChange(IProgressMonitor pm) throws CoreException, OperationCanceledException {
    // All edits are made in the pre-change, which runs before the resources are moved.
    return null;
  }

  /**
   * Returns the destination project.
   *
   * @return the destination project
   */
  protected IProject getDestinationProject() {
    // When the destination is a project itself, this is that project.
    return mDestinationContainer.getProject();
  }
}
