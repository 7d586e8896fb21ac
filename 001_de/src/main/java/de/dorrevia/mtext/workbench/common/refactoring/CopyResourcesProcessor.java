/*
 * Copies a set of files and folders into one destination container within the LTK refactoring
 * flow. The caller sets the destination first. checkFinalConditions then validates it, builds the
 * CopyArguments that loadParticipants passes on, records the expected resource deltas, and asks
 * through a dialog for a new name for each resource whose parent is the destination. The chosen
 * names go into mRenamed. createChange applies them to one CopyResourceChange per resource, and
 * participants read them back through getNewName, so they are only there after
 * checkFinalConditions has run.
 */
package de.dorrevia.mtext.workbench.common.refactoring;

import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.Messages;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.mapping.IResourceChangeDescriptionFactory;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.CompositeChange;
import org.eclipse.ltk.core.refactoring.RefactoringChangeDescriptor;
import org.eclipse.ltk.core.refactoring.RefactoringDescriptor;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.eclipse.ltk.core.refactoring.participants.CheckConditionsContext;
import org.eclipse.ltk.core.refactoring.participants.CopyArguments;
import org.eclipse.ltk.core.refactoring.participants.CopyParticipant;
import org.eclipse.ltk.core.refactoring.participants.CopyProcessor;
import org.eclipse.ltk.core.refactoring.participants.ParticipantManager;
import org.eclipse.ltk.core.refactoring.participants.RefactoringParticipant;
import org.eclipse.ltk.core.refactoring.participants.ReorgExecutionLog;
import org.eclipse.ltk.core.refactoring.participants.ResourceChangeChecker;
import org.eclipse.ltk.core.refactoring.participants.SharableParticipants;
import org.eclipse.ltk.core.refactoring.resource.Resources;
import org.eclipse.ltk.internal.core.refactoring.BasicElementLabels;
import org.eclipse.ltk.internal.core.refactoring.resource.ResourceModifications;
import org.eclipse.ltk.internal.core.refactoring.resource.ResourceProcessors;

/**
 * Copy processor that copies workspace files and folders into a destination
 * container, asking for a new name when a resource is copied into its own
 * parent.
 */
public class CopyResourcesProcessor extends CopyProcessor {
   /**
    * Kept as passed in; getElements and getResourcesToCopy hand back this same array.
    */
   private final IResource[] mResourcesToCopy;

   private IContainer mDestination;

   private CopyArguments mCopyArguments;

   /**
    * Maps each resource copied into its own parent to the name the user chose; a resource missing
    * here keeps its name.
    */
   private final Map<IResource, String> mRenamed = new HashMap<IResource, String>();

   public CopyResourcesProcessor(IResource[] resourcesToCopy) {
      if (resourcesToCopy == null) {
         throw new IllegalArgumentException("resources must not be null");
      }
      mResourcesToCopy = resourcesToCopy;
      mDestination = null;
   }

   public IContainer getDestination() {
      return mDestination;
   }

   public void setDestination(IContainer destination) {
      // Assert.isNotNull throws on null, so the destination can only be set to a real container.
      Assert.isNotNull(destination);
      mDestination = destination;
   }

   public CopyArguments getCopyArguments() {
      return mCopyArguments;
   }

   public void setCopyArguments(CopyArguments copyArguments) {
      mCopyArguments = copyArguments;
   }

   public IResource[] getResourcesToCopy() {
      return mResourcesToCopy;
   }

   @Override
   public RefactoringStatus checkFinalConditions(IProgressMonitor pm, CheckConditionsContext context) throws CoreException,
                                                                                                     OperationCanceledException {
      pm.beginTask("", 1);
      try {
         // On a fatal destination error the method returns before CopyArguments are built.
         RefactoringStatus status = validateDestination(mDestination);
         if (status.hasFatalError()) {
            return status;
         }
         // Each run builds fresh arguments with a new execution log; loadParticipants passes these
         // same arguments to every participant.
         mCopyArguments = new CopyArguments(mDestination, new ReorgExecutionLog());
         ResourceChangeChecker checker = context.getChecker(ResourceChangeChecker.class);
         IResourceChangeDescriptionFactory deltaFactory = checker.getDeltaFactory();
         for (int i = 0; i < mResourcesToCopy.length; i++) {
            IResource resource = mResourcesToCopy[i];
            // Compares the resource's parent path with the destination. For /p/a.txt copied into
            // /p, removeLastSegments(1) gives /p, so a same-name copy would clash with the source
            // itself.
            if (resource.getFullPath().removeLastSegments(1).equals(mDestination.getFullPath())) {
               // The name is asked for only once per resource; a repeated condition check reuses
               // the earlier answer.
               if (!mRenamed.containsKey(resource)) {
                  String name = getNewFilename(resource);
                  if (name == null) {
                     // A cancelled dialog gives null, which cancels the whole refactoring.
                     throw new OperationCanceledException();
                  }
                  mRenamed.put(resource, name);
               }
               IPath destination = mDestination.getFullPath().append(mRenamed.get(resource));
               deltaFactory.copy(resource, destination);
            } else {
               // A member of the same name is reported as an overwrite warning and recorded as
               // deleted, matching CopyResourceChange, which deletes it before copying.
               IResource newResource = mDestination.findMember(resource.getName());
               if (newResource != null) {
                  status.addWarning(Messages.format(
                                  "CopyResourcesProcessor.OVERWRITE_WARNING", BasicElementLabels.getPathLabel(newResource.getFullPath(), false)));
                  deltaFactory.delete(newResource);
               }
               // The copy delta is built from the same CopyArguments that participants receive.
               ResourceModifications.buildCopyDelta(deltaFactory, resource, mCopyArguments);
            }
         }
         return status;
      } finally {
         pm.done();
      }
   }

   /**
    * Shows an input dialog prefilled with a free suggested name. The extension is everything from
    * the last dot, or empty when there is none. Both the validator and the result add it back if
    * missing: for "a.txt", typing "b" yields "b.txt", while "b.txt" stays as typed.
    */
   private String getNewFilename(IResource resource) {
      String original = resource.getName();
      final int dot = original.lastIndexOf('.');
      final String extension = dot > -1 ? original.substring(dot) : "";
      String result = CommonPlugin.inputDialog(Messages.getString("CopyResourcesProcessor.ResourceExistsTitle"), //$NON-NLS-1$
                      Messages.format("CopyResourcesProcessor.ResourceExistsMessage", resource.getName()), //$NON-NLS-1$
                      getSuggestedFilename(resource),
                      new IInputValidator() {

                        public String isValid(String newText) {
                           // An empty error text keeps the dialog's OK button disabled without
                           // showing a message.
                           if (newText.length() == 0) {
                              return ""; //$NON-NLS-1$
                           }
                           if (!newText.endsWith(extension)) {
                              newText = newText + extension;
                           }
                           // Checks the source's parent, which is the destination here, because
                           // this is only called for resources copied into their own parent.
                           IFile file = resource.getParent().getFile(Path.fromOSString(newText));
                           if (file.exists()) {
                              return Messages.format("CopyResourcesProcessor.ResourceExistsError", newText); //$NON-NLS-1$
                           }
                           return null;
                        }
                     });
      // A null result from a cancelled dialog is passed through unchanged.
      if (result != null && !result.endsWith(extension)) {
         result = result + extension;
      }
      return result;
   }

   /**
    * Tries retry values 0, 1, 2 and so on until the destination has no existing member with that
    * name. If the formatted name P.txt is taken, the next try is "P (1).txt".
    */
   private String getSuggestedFilename(IResource resource) {
      int retry = 0;
      String resName = resource.getName();
      String result;
      do {
         result = getSuggestedFileName(resName, retry);
         resource = mDestination.findMember(result);
         retry++;
      } while (resource != null && resource.exists());
      return result;
   }

   public RefactoringStatus validateDestination(IContainer destination) {
      Assert.isNotNull(destination, "container is null");
      // The workspace root can hold only projects, so files and folders cannot be copied into it.
      if (destination instanceof IWorkspaceRoot) {
         return RefactoringStatus.createFatalErrorStatus("Invalid copy resource destination.");
      }
      if (!destination.exists()) {
         return RefactoringStatus.createFatalErrorStatus("Destination does not exist.");
      }
      return new RefactoringStatus();
   }

   @Override
   public RefactoringStatus checkInitialConditions(IProgressMonitor pm) throws CoreException {
      RefactoringStatus result = new RefactoringStatus();
      // Resources that are out of sync with the file system are reported through the status from
      // Resources.checkInSync.
      result.merge(RefactoringStatus.create(Resources.checkInSync(mResourcesToCopy)));
      return result;
   }

   /**
    * The plural form counts the resources; otherwise the single resource is named. Both name the
    * destination.
    */
   private String getCopyDescription() {
      if (mResourcesToCopy.length > 1) {
         return Messages.format("CopyResourcesProcessor.TITLE_MULTIPLE_SELECTION", mResourcesToCopy.length,
                         BasicElementLabels.getResourceName(mDestination));
      }
      return Messages.format("CopyResourcesProcessor.TITLE_SINGLE_SELECTION", BasicElementLabels.getResourceName(mResourcesToCopy[0]),
                      BasicElementLabels.getResourceName(mDestination));
   }

   protected CopyResourcesDescriptor createDescriptor() {
      CopyResourcesDescriptor descriptor = new CopyResourcesDescriptor();
      descriptor.setProject(mDestination.getProject().getName());
      descriptor.setDescription(getCopyDescription());
      // With more than one resource, the comment lists their names joined by ", ", so a.txt and
      // b.txt give "a.txt, b.txt"; with exactly one, the comment repeats the description.
      if (mResourcesToCopy.length != 1) {
         StringBuffer buf = new StringBuffer();
         for (int i = 0; i < mResourcesToCopy.length; i++) {
            if (i > 0) {
               buf.append(", "); //$NON-NLS-1$
            }
            buf.append(mResourcesToCopy[i].getName());
         }
         descriptor.setComment(Messages.format(
                         "CopyResourcesProcessor.DESCRIPTION_SINGLE_SELECTION", buf.toString(),
                         BasicElementLabels.getResourceName(mDestination)));
      } else {
         descriptor.setComment(descriptor.getDescription());
      }
      // Marks the recorded refactoring as a structural, breaking change that touches several
      // elements.
      descriptor.setFlags(RefactoringDescriptor.STRUCTURAL_CHANGE | RefactoringDescriptor.BREAKING_CHANGE
                      | RefactoringDescriptor.MULTI_CHANGE);
      descriptor.setDestination(mDestination);
      descriptor.setResourcesToCopy(mResourcesToCopy);
      return descriptor;
   }

   @Override
   public Change createChange(IProgressMonitor pm) throws CoreException, OperationCanceledException {
      pm.beginTask("", mResourcesToCopy.length); //$NON-NLS-1$
      try {
         CompositeChange compositeChange = new CompositeChange(getCopyDescription());
         // Synthetic, so the wrapper itself is not shown as a separate step; its child copy
         // changes are.
         compositeChange.markAsSynthetic();
         // One descriptor object is shared by every child copy change.
         RefactoringChangeDescriptor descriptor = new RefactoringChangeDescriptor(createDescriptor());
         for (int i = 0; i < mResourcesToCopy.length; i++) {
            IResource source = mResourcesToCopy[i];
            CopyResourceChange copyChange = new CopyResourceChange(source, mDestination);
            copyChange.setDescriptor(descriptor);
            // Only resources copied into their own parent have an entry; the others are copied
            // under their own name.
            String newName = mRenamed.get(source);
            if (newName != null) {
               copyChange.setName(newName);
            }
            compositeChange.add(copyChange);
         }
         return compositeChange;
      } finally {
         pm.done();
      }
   }

   @Override
   public Object[] getElements() {
      return mResourcesToCopy;
   }

   /**
    * Gets an identifier used to lookup extensions. See the
    * org.eclipse.ltk.refactoringParticipants extension point.
    * 
    * @return the extension identifier
    */
   @Override
   public String getIdentifier() {
      // Must match the processor id that participant extensions refer to, or no participants are
      // found.
      return "de.dorrevia.mtext.workbench.common.refactoring.copyResourcesProcessor"; //$NON-NLS-1$
   }

   @Override
   public String getProcessorName() {
      return Messages.getString("CopyResourcesProcessor.NAME");
   }

   @Override
   public boolean isApplicable() throws CoreException {
      // Every resource must be copyable, so one project, missing resource or phantom resource
      // makes the whole processor inapplicable.
      for (int i = 0; i < mResourcesToCopy.length; i++) {
         if (!canCopy(mResourcesToCopy[i])) {
            return false;
         }
      }
      return true;
   }

   private static boolean canCopy(IResource res) {
      if (!(res instanceof IFile || res instanceof IFolder)) {
         return false;
      }
      if (!res.exists() || res.isPhantom()) {
         return false;
      }
      return true;
   }

   @Override
   public RefactoringParticipant[] loadParticipants(RefactoringStatus status, SharableParticipants sharedParticipants) throws CoreException {
      // The affected natures are computed once for the whole selection and reused for each
      // resource.
      String[] affectedNatures = ResourceProcessors.computeAffectedNatures(mResourcesToCopy);
      List result = new ArrayList();
      for (int i = 0; i < mResourcesToCopy.length; i++) {
         // Participants are loaded per resource with mCopyArguments, which are only set once
         // checkFinalConditions has run.
         CopyParticipant[] participants = ParticipantManager.loadCopyParticipants(
                         status, this, mResourcesToCopy[i], mCopyArguments, null, affectedNatures, sharedParticipants);
         result.addAll(Arrays.asList(participants));
      }
      return (RefactoringParticipant[])result.toArray(new RefactoringParticipant[result.size()]);
   }

   /**
    * Splits off the extension and formats the rest with the conflict pattern. For "a.b.txt" the
    * extension is ".txt" and the base is "a.b". A name whose only dot is its first character, such
    * as ".project", has no extension. When the base still starts with a dot, one more level is
    * taken, so ".a.b.c" gives ".a" and ".b.c".
    */
   private String getSuggestedFileName(String fileName, int retry) {
      String conflictName = Messages.getString("CopyResourceChange.COPY_CONFLICT_RESOURCE_NAME"); //$NON-NLS-1$
      int nameEnd = fileName.lastIndexOf('.');
      String extension = ""; //$NON-NLS-1$
      if (nameEnd > 0) {
         extension = fileName.substring(nameEnd);
         fileName = fileName.substring(0, nameEnd);
         if (fileName.startsWith(".")) { //$NON-NLS-1$
            // Try one more level of extension
            nameEnd = fileName.lastIndexOf('.');
            if (nameEnd > 0) {
               extension = fileName.substring(nameEnd) + extension;
               fileName = fileName.substring(0, nameEnd);
            }
         }
      }
      fileName = formatName(fileName, conflictName);
      if (retry > 0) {
         // The retry number goes before the extension, so the extension stays last.
         fileName += " (" + retry + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
      }
      return fileName + extension;
   }

   /**
    * Formats the name according to the conflict name format, keeping a
    * leading # or . character as a prefix of the formatted name.
    */
   private String formatName(String fileName, String conflictName) {
      // A leading '#' or '.' stays in front of the formatted name, so ".a" becomes "." followed by
      // the pattern applied to "a".
      char c = fileName.charAt(0);
      if (c == '#' || c == '.') {
         return c + MessageFormat.format(conflictName, fileName.substring(1));
      }
      return MessageFormat.format(conflictName, fileName);
   }

   /**
    * Gets the new name of a resource
    * 
    * @param resource
    * @return the name or <code>null</code>
    */
   public String getNewName(IResource resource) {
      return mRenamed.get(resource);
   }
}
