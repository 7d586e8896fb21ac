package de.dorrevia.mtext.workbench.common.refactoring;

import de.dorrevia.mtext.workbench.common.Messages;
import de.dorrevia.mtext.workbench.common.util.EclipseUtils;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.filebuffers.ITextFileBuffer;
import org.eclipse.core.resources.IFile;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.ISaveablesSource;
import org.eclipse.ui.Saveable;

/**
 * Helper class for the various refactoring operations on workbench resources.
 */
public class MTextWorkbenchResourceParticipantHelper
{
   /** Map with information about dirty editors. */
   private Map<IFile, Set<IEditorPart>> mDirtyFileMap = new HashMap<IFile, Set<IEditorPart>>();
   /** Map with information about dirty editors of file input. */
   private Map<IFile, Set<IEditorPart>> mDirtyFileEditorInputMap = new HashMap<IFile, Set<IEditorPart>>();

   /**
    * The snapshot of dirty editors is taken only here and is never refreshed. Editors saved or
    * dirtied later are not seen by this instance.
    */
   public MTextWorkbenchResourceParticipantHelper()
   {
      initialize();
   }

   /*------------------------------------------------------------------------*/
   /**
    * Initializes this instance.
    */
   private void initialize()
   {
      initEditorsInfo();
   }

   /*------------------------------------------------------------------------*/
   /**
    * Read information about opened editors and store information that is relevant for
    * this helper.
    */
   private void initEditorsInfo()
   {
      // check open workbench editors
      IEditorPart[] editors = EclipseUtils.getOpenedWorkbenchEditors();
      // Clean editors are never recorded, so both maps hold only dirty editors.
      for (IEditorPart editorPart : editors)
      {
         if (editorPart.isDirty())
         {
            // first, add dirty editor that directly handles an IFile
            IEditorInput editorInput = editorPart.getEditorInput();
            // Editor inputs that do not adapt to a workspace file give null and are skipped.
            IFile editorFile = editorInput.getAdapter(IFile.class);
            if (editorFile != null)
            {
               addDirtyEditorFile(editorFile, editorPart);
               // Only files that are an editor's own input go into the input map. checkDirtyEditor
               // reads only that map.
               addDirtyFileEditorInputFile(editorFile, editorPart);
            }

            // alternatively, check if editor works with several files and evaluate
            // thier saveable parts:
            if (editorPart instanceof ISaveablesSource)
            {
               ISaveablesSource saveablesSource = (ISaveablesSource)editorPart;
               // A dirty multi-file editor is recorded for a saveable's file only when that file's
               // text buffer is dirty. The whole editor being dirty is not enough.
               for (Saveable saveable : saveablesSource.getSaveables())
               {
                  IFile saveableFile = saveable.getAdapter(IFile.class);
                  if (saveableFile != null)
                  {
                     ITextFileBuffer buffer = EclipseUtils.getTextFileBuffer(saveableFile);
                     if (buffer.isDirty())
                     {
                        // Saveable files go only into mDirtyFileMap. A dirty saveable alone
                        // therefore does not block a refactoring through checkDirtyEditor.
                        addDirtyEditorFile(saveableFile, editorPart);
                     }
                  }
               }
            }
         }
      }
   }

   /*------------------------------------------------------------------------*/
   /**
    * Add a new entry to the internal dirty file map.
    * @param file the file handled by the editor.
    * @param editor the dirty editor part that handles the file.
    */
   private void addDirtyEditorFile(IFile file, IEditorPart editor)
   {
      // The set holds an editor once per file, even when it is reached both through its input and
      // through a saveable.
      Set<IEditorPart> editorSet = mDirtyFileMap.get(file);
      if (editorSet == null)
      {
         editorSet = new HashSet<IEditorPart>();
         mDirtyFileMap.put(file, editorSet);
      }
      editorSet.add(editor);
   }
   
   /*------------------------------------------------------------------------*/
   /**
    * Add a new entry to the internal dirty file input map.
    * @param file the file handled by the editor.
    * @param editor the dirty editor part that handles the file.
    */
   private void addDirtyFileEditorInputFile(IFile file, IEditorPart editor)
   {
      Set<IEditorPart> editorSet = mDirtyFileEditorInputMap.get(file);
      if (editorSet == null)
      {
         editorSet = new HashSet<IEditorPart>();
         mDirtyFileEditorInputMap.put(file, editorSet);
      }
      editorSet.add(editor);
   }
   
   /*------------------------------------------------------------------------*/
   /**
    * Return all dirty editors that handle an input or a {@link Saveable} related to the given file.
    * @param file the file that is handled by the editors.
    */
   public IEditorPart[] getDirtyEditorsOfFile(IFile file)
   {
      Set<IEditorPart> set = mDirtyFileMap.get(file);
      if (set != null)
      {
         IEditorPart[] result = set.toArray(new IEditorPart[set.size()]);
         return result;
      }
      // An empty array instead of null lets callers iterate without a check.
      return new IEditorPart[0];
   }
   
   /*------------------------------------------------------------------------*/
   /**
    * Return all dirty editors that handle an input related to the given file.
    * @param file the file that is handled by the editors.
    */
   public IEditorPart[] getDirtyEditorsOfFileInput(IFile file)
   {
      Set<IEditorPart> set = mDirtyFileEditorInputMap.get(file);
      if (set != null)
      {
         IEditorPart[] result = set.toArray(new IEditorPart[set.size()]);
         return result;
      }
      // An empty array instead of null lets callers iterate without a check.
      return new IEditorPart[0];
   }

   /*------------------------------------------------------------------------*/
   /**
    * Check the dirty editors for a file to refactor.
    * @param file the file that is handled by the editors.
    * @param status the status reporting the errors.
    */
   void checkDirtyEditor(IFile file, RefactoringStatus status)
   {
      // Adds one fatal error per dirty editor whose input is the file, so several editors give
      // several errors.
      IEditorPart[] fileDirtyEditors = getDirtyEditorsOfFileInput(file);
      for (IEditorPart editorPart : fileDirtyEditors)
      {
         String editorTitle = editorPart.getTitle();
         String editorName = editorPart.getSite().getRegisteredName();

         String msg = Messages.getString("Refactoring.Error.EditorUnsaved");
         // {0} is the editor title, {1} is the registered name of its site, and {2} is the
         // workspace path of the file.
         String errorMsg = MessageFormat.format(msg, editorTitle, editorName, file.getFullPath());
         status.addFatalError(errorMsg);
      }
   }

}
