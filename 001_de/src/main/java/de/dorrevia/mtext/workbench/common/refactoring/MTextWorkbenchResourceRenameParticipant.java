/*
 * Checks a file rename before it runs. The new name must be non-blank, carry no whitespace around
 * the part before its last dot, stay within a length limit, and keep an extension when the old
 * name had one; a model file must also stay a model file. initialize records the file, the
 * resource type derived from its current name, and the requested new name. checkConditions then
 * runs the name check and the dirty-editor check against that state, collecting fatal errors in
 * one status. The participant adds no change of its own.
 */
package de.dorrevia.mtext.workbench.common.refactoring;

import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.workbench.common.Messages;
import de.dorrevia.mtext.workbench.common.util.FileUtils;

import java.text.MessageFormat;
import java.util.Arrays;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.eclipse.ltk.core.refactoring.participants.CheckConditionsContext;
import org.eclipse.ltk.core.refactoring.participants.RenameParticipant;

/**
 * RenameParticipant that checks a file to rename for not saved (dirty) editors
 * and for correct new naming.
 */
public class MTextWorkbenchResourceRenameParticipant extends RenameParticipant
{
   /**
    * Longest new name accepted; a longer one gets a fatal error showing its first 25 characters,
    * its length and this limit.
    */
   private static final int MAX_FILENAME_LENGTH = 254;

   private IFile mFile;

   /**
    * Type derived from the name before the rename, compared in checkFileName with the type of the
    * new name.
    */
   private ResourceType mResourceType;

   private String mNewName;

   /*------------------------------------------------------------------------*/
   /** {@inheritDoc} */

   protected boolean initialize(Object element)
   {
      if (element instanceof IFile)
      {
         IFile file = (IFile)element;
         String filename = file.getName();
         mResourceType = getResourceType(filename);
         mFile = file;
         // The new name comes from the rename arguments the refactoring passes in.
         mNewName = getArguments().getNewName();
         return true;
      }
      return false;
   }

   /*------------------------------------------------------------------------*/
   /** {@inheritDoc} */

   public String getName()
   {
      return this.getClass().getName();
   }

   /*------------------------------------------------------------------------*/
   /** {@inheritDoc} */

   public RefactoringStatus checkConditions(IProgressMonitor pm, CheckConditionsContext context)
      throws OperationCanceledException
   {
      RefactoringStatus result = new RefactoringStatus();
      // mFile stays null when initialize saw no IFile, and then the status stays empty.
      if (mFile != null)
      {
         checkFileName(result);
         checkDirtyEditor(result);
      }

      return result;
   }

   /*------------------------------------------------------------------------*/
   /**
    * Performs the check of the file to rename for dirty editors.
    * Dirty editors are reported as <code>RefactoringStatus</code> with fatal error severity.
    * 
    * @param status
    */
   private void checkDirtyEditor(RefactoringStatus status)
   {
      MTextWorkbenchResourceParticipantHelper helper = new MTextWorkbenchResourceParticipantHelper();
      helper.checkDirtyEditor(mFile, status);
   }

   /*------------------------------------------------------------------------*/
   /**
    * Verifies the validity of the new name of the file.
    * Report errors in the given status.
    * @param status the status that receives the found errors.
    */
   private void checkFileName(RefactoringStatus status)
   {
      String newName = mNewName;
      String newFilenameWithoutExt = FileUtils.extractFilenameWithoutExt(newName);
      if (StringUtilities.isEmptyWithIgnoreWhiteSpace(newFilenameWithoutExt))
      {
         String string = Messages.getString("Refactoring.FilenameMustNotBeEmpty") + " \"{0}\"";
         String msg = MessageFormat.format(string, newName);
         status.addFatalError(msg);
         return;
      }
      
      // check for white-spaces
      char dot = '.';
      // Only the part before the last dot is trimmed, so " a.txt" rebuilds as "a.txt", differs
      // from the input and is rejected; a name without a dot is trimmed whole. This error does not
      // end the check.
      int idx = newName.lastIndexOf(dot);
      String calcFilename;
      if (idx > -1)
      {
         String extension = newName.substring(idx + 1);
         String name = newName.substring(0, idx).trim();
         calcFilename = new String(name + dot + extension);
      } else
      {
         calcFilename = newName.trim();
      }
      if (!calcFilename.equalsIgnoreCase(newName))
      {
         status.addFatalError(Messages.format("RenameFileParticipant.INVALID_FILE_NAME", " "));//$NON-NLS-1$
      }
      
      if (newName.length() > MAX_FILENAME_LENGTH)
      {
         // Reached only for names over 254 characters, so taking the first 25 cannot run past the
         // end.
         status.addFatalError(Messages.format("RenameFileParticipant.FILE_NAME_TOO_LONG", //$NON-NLS-1$
            newName.substring(0, 25) + "...", //$NON-NLS-1$
            newName.length(), MAX_FILENAME_LENGTH));
      }

      // Extensions are compared lower-cased; the original-case old extension only feeds the
      // message, so an old name "Main.conf.xml" lists "[.conf.xml]".
      String newFileExtension = getFileExtension(newName.toLowerCase());
      String oldFilename = mFile.getName();
      String oldFileExtension = getFileExtension(oldFilename.toLowerCase());
      String oldFileExtensionStrict = getFileExtension(oldFilename);

      String availableExtensionsText = Arrays.asList(new String[] { "." + oldFileExtensionStrict }).toString();

      // Dropping an existing extension is rejected, and the check stops here.
      if (!StringUtilities.isEmpty(oldFileExtension) && StringUtilities.isEmpty(newFileExtension))
      {
         String string = Messages.getString("Refactoring.FilenameExtensionIsMissing");
         String msg = MessageFormat.format(string, newName, availableExtensionsText);
         status.addFatalError(msg);
         return;
      }

      // Adding an extension to a name that had none is accepted without the model check.
      if (StringUtilities.isEmpty(oldFileExtension) && !StringUtilities.isEmpty(newFileExtension))
      {
         return;
      }

      if (StringUtilities.isEmpty(newFileExtension) && !StringUtilities.isEmpty(oldFileExtension))
      {
         String string = Messages.getString("Refactoring.UnavailableExtension");
         String msg = MessageFormat.format(string, newName, mFile.getName(), availableExtensionsText);
         status.addFatalError(msg);
         return;
      }

      // When both names have extensions they may differ, and only a model file is held further.
      // The new name must also be a model name, and an old name starting with "#" requires the new
      // one to start with "#"; for example, a model file "#m.x" renamed to "m.x" fails.
      ResourceType newResourceType = getResourceType(newName);
      if (ResourceType.MODEL.equals(mResourceType))
      {
         // a Model file should not be renamed to a non-Model file
         String name = mFile.getName();
         boolean nameStartsWith = name.startsWith("#");
         boolean newNameStartsWith = newName.startsWith("#");
         if (!ResourceType.MODEL.equals(newResourceType)
            || (nameStartsWith && !newNameStartsWith))
         {
            String string = Messages.getString("Refactoring.IncorrectModelName");
            String msg = MessageFormat.format(string, mFile.getName(), newName);
            status.addFatalError(msg);
            return;
         }
      }
   }

   /*------------------------------------------------------------------------*/
   /** {@inheritDoc} */

   public Change createChange(IProgressMonitor pm)
      throws CoreException, OperationCanceledException
   {
      return null;
   }

   private ResourceType getResourceType(String filename)
   {
      return ResourceType.fromFilename(filename);
   }

   private String getFileExtension(String filename)
   {
      String result;
      // Names ending in ".conf.xml" count as one two-part extension, so "a.conf.xml" yields
      // "conf.xml"; other names use FileUtils.
      if (filename.endsWith(".conf.xml"))
      {
         result = "conf.xml";
      } else
      {
         result = FileUtils.getFileExtension(filename);
      }
      return result;
   }

}
