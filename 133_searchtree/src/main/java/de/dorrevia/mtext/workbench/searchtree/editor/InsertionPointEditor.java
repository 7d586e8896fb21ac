/*
 * Backs a workbench editor for an insertion point document: the input file is loaded into a
 * TreeNode tree, edited through an InsertionPointEditorPage, and written back by doSave, which
 * also saves the translation property files connected to the document. Dirty state has two
 * sources: the editor's own flag, set through setDirtyState or markDirty, and the translation
 * listener. isDirty reports true when either one is set. init must run before createPartControl,
 * which loads the input, caches the project and its referenced projects for findFile, and builds
 * the page. Undo and redo use the workbench operation history with an undo context tied to this
 * editor.
 */
package de.dorrevia.mtext.workbench.searchtree.editor;

import de.dorrevia.mtext.docstore.i18n.InternationalLabel;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.editor.InvalidEditorInputException;
import de.dorrevia.mtext.workbench.common.property.TranslationDirtyStateListener;
import de.dorrevia.mtext.workbench.common.provider.PathUtil;
import de.dorrevia.mtext.workbench.searchtree.HelpIds;
import de.dorrevia.mtext.workbench.searchtree.Messages;
import de.dorrevia.mtext.workbench.searchtree.SearchTreePlugin;
import de.dorrevia.mtext.workbench.searchtree.modeltree.ModelTreeEditor;
import de.dorrevia.mtext.workbench.searchtree.modeltree.ModelTreeNode;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.ObjectUndoContext;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.SaveAsDialog;
import org.eclipse.ui.operations.IWorkbenchOperationSupport;
import org.eclipse.ui.part.EditorPart;
import org.eclipse.ui.part.FileEditorInput;
import org.xml.sax.SAXException;

/**
 * Implements the tree editor operations. getSaveFolder, getModelListFromFile, isTemplateTree and
 * displayCycleError only return fixed values or do nothing here.
 */
public class InsertionPointEditor extends EditorPart implements ICommonTreeEditorOperationsExtension
{
   /**
    * Returned unchanged by getFreeTanslationResourceKey.
    */
   private static final String DESCRIPTION_TRANSLATION_LABEL = "%Label0001";

   private InsertionPointEditorPage mEditorPage;
   private IOperationHistory mHistory;

   private IFile mInputFile;
   /**
    * The loaded document tree. It is null when loading failed, because loadDOMDocument logs the
    * error and returns null.
    */
   private TreeNode mDocument;
   /**
    * Dirty flag for the document itself; the translation files keep their own dirty state in
    * mDirtyTranslations.
    */
   private boolean mDirty;

   private IProject mProject;

   private IUndoContext mContext;

   private IResourceProvider mResourceProvider;
   /**
    * Searched by findFile after mProject. It is empty when the referenced projects could not be
    * read.
    */
   private IProject[] mReferencedProjects;

   /**
    * Tracks the translation property files connected by getConnectedTranslations and feeds their
    * dirty state into isDirty.
    */
   private final TranslationDirtyStateListener mDirtyTranslations = new TranslationDirtyStateListener()
   {
      protected void dirtyStateChanged(IFile element, boolean isDirty)
      {
         // Makes the workbench call isDirty again, which now also sees the translation change.
         firePropertyChange(IEditorPart.PROP_DIRTY);
      }

      protected Map<String, InternationalLabel> getTranslatedEntries()
      {
         // Builds a single entry keyed by the description label's resource key. It reads the page,
         // so createPartControl must have run first.
         Map<String, InternationalLabel> result = new HashMap<>();
         InternationalLabel dsc = new InternationalLabel(mEditorPage.getInsertionPointDescription());
         result.put(dsc.getResourceKey(), dsc);
         return result;
      }
   };

   public void createPartControl(Composite parent)
   {
      // Must come first, because this call sets mInputFile, which the next line uses.
      loadEditorInput();

      mProject = mInputFile.getProject();
      try
      {
         mReferencedProjects = mProject.getReferencedProjects();
      }
      catch (CoreException e)
      {
         // The editor still opens, but no referenced projects are searched.
         mReferencedProjects = new IProject[0];
         SearchTreePlugin.logError(getClass(), e.getLocalizedMessage(), e);
      }

      createUndoRedoActionsSupport();

      mEditorPage = new InsertionPointEditorPage(parent, this);
      mEditorPage.setInputName(PathUtil.toDocumentName(mInputFile.getFullPath()));

      HelpIds.setHelpContextId(mEditorPage, "ID_SearchTreeDialog");
   }

   public void dispose()
   {
      super.dispose();
      mEditorPage.dispose();
      // Releases the translation files that getConnectedTranslations connected to the listener.
      mDirtyTranslations.disconnect(false);
   }

   public IOperationHistory getOperationHistory()
   {
      return mHistory;
   }

   public IFile getInputFile()
   {
      return mInputFile;
   }

   private void loadEditorInput()
   {
      // The cast requires a FileEditorInput; init only checks that the input adapts to a resource.
      FileEditorInput input = (FileEditorInput) getEditorInput();
      mInputFile = input.getFile();

      // Assigned before loading, because loadDOMDocument passes it to the loader.
      mResourceProvider = CommonPlugin.getWorkbenchResourceProvider();

      mDocument = loadDOMDocument(mInputFile);
   }

   protected TreeNode getDocument()
   {
      return mDocument;
   }

   protected void refreshInputDocument() throws CoreException
   {
      // DEPTH_ZERO syncs only this file with the file system, so the reload reads its current
      // contents. After a load error mDocument becomes null.
      mInputFile.refreshLocal(IResource.DEPTH_ZERO, null);
      mDocument = loadDOMDocument(mInputFile);
   }

   /**
    * Returns the loaded tree, or null after logging a CoreException, IOException or SAXException;
    * no exception reaches the caller.
    */
   private TreeNode loadDOMDocument(IFile file)
   {
      TreeNode result = null;

      try
      {
         result = InsertionPointLoader.loadModelTreeDocument(file, mResourceProvider);
      }
      catch (CoreException e)
      {
         SearchTreePlugin.logError(getClass(), e.getLocalizedMessage(), e);
      }
      catch (IOException e)
      {
         SearchTreePlugin.logError(getClass(), e.getLocalizedMessage(), e);
      }
      catch (SAXException e)
      {
         SearchTreePlugin.logError(getClass(), e.getLocalizedMessage(), e);
      }

      return result;
   }

   public void setDirtyState(boolean dirty)
   {
      mDirty = dirty;
      // Fires on every call, even when the value does not change, so the workbench re-reads
      // isDirty.
      firePropertyChange(PROP_DIRTY);
   }

   public boolean isDirty()
   {
      // The editor is clean only when both the document flag and the translation listener report
      // clean.
      if (!mDirty && !mDirtyTranslations.isDirty())
      {
         return false;
      }
      else
      {
         return true;
      }
   }

   public void doSave(IProgressMonitor progressMonitor)
   {
      try
      {
         // The rules node is taken as the first child of the loaded tree. The loader's boolean
         // result decides whether the save counts as done.
         boolean ok = InsertionPointLoader.saveInsertionPointDocument(
            (InsertionPointRulesNode) mDocument.getFirstChild(), mInputFile);
         if (ok)
         {
            DocumentName documentName = PathUtil.toDocumentName(mInputFile.getFullPath());
            // Translations are saved only after the document was written. Before that,
            // getConnectedTranslations connects each translation property file of this document
            // name to the listener.
            mDirtyTranslations.save(progressMonitor,
               getConnectedTranslations(documentName), documentName);
            setDirtyState(false);
         }
         else
         {
            // Marks the monitor canceled so the caller can see the save did not complete. The
            // dirty state stays set.
            progressMonitor.setCanceled(true);
         }
      }
      catch (IOException e)
      {
         // On an IOException or CoreException an error message is shown and the editor stays
         // dirty.
         CommonPlugin.errorMessage(getClass(), Messages.getString("InsertionPointEditor.ERROR"),
            e.getLocalizedMessage());
      }
      catch (CoreException e)
      {
         CommonPlugin.errorMessage(getClass(), Messages.getString("InsertionPointEditor.ERROR"),
            e.getLocalizedMessage(), e.getStatus());
      }
   }

   public void doSaveAs()
   {
      Shell shell = getSite().getShell();
      IEditorInput input = getEditorInput();
      SaveAsDialog dialog = new SaveAsDialog(shell);
      // Without a file input, the dialog opens with no preset file.
      IFile original = (input instanceof IFileEditorInput) ? ((IFileEditorInput) input).getFile() : null;
      if (original != null)
      {
         dialog.setOriginalFile(original);
      }
      dialog.create();

      // Cancel or an empty result leaves the editor unchanged.
      if (dialog.open() == Window.CANCEL)
      {
         return;
      }

      IPath filePath = dialog.getResult();
      if (filePath == null)
      {
         return;
      }

      IWorkspace workspace = ResourcesPlugin.getWorkspace();
      IFile file = workspace.getRoot().getFile(filePath);
      // A NullProgressMonitor when there is no status line manager, as doSave and the translation
      // save use the monitor.
      IProgressMonitor pm = new NullProgressMonitor();

      IStatusLineManager manager = getEditorSite().getActionBars().getStatusLineManager();
      if (manager != null)
      {
         pm = manager.getProgressMonitor();
      }

      try
      {
         // copy the current file first, then save the edited document into the copy
         if (file.exists())
         {
            // An existing target is overwritten with force set to false, and a local history entry
            // is kept.
            file.setContents(((FileEditorInput) input).getFile().getContents(), false, true, pm);
         }
         else
         {
            // A new target starts as a copy of the current file on disk, not of the unsaved edits.
            file.create(((FileEditorInput) input).getFile().getContents(), false, pm);
         }

         // The input, part name and mInputFile move to the new file before doSave. The save then
         // writes the edited tree there, and the translations follow the new document name.
         IEditorInput newInput = new FileEditorInput((IFile) file);
         setInput(newInput);
         setPartName(file.getName());
         mInputFile = file;

         // doSave reports its own errors, so only copy failures reach the catch below.
         doSave(pm);
      }
      catch (CoreException e)
      {
         CommonPlugin.errorMessage(getClass(), Messages.getString("InsertionPointEditor.ERROR"),
            e.getLocalizedMessage(), e.getStatus());
      }
   }

   public void init(IEditorSite site, IEditorInput input) throws PartInitException
   {
      // Inputs that do not adapt to a resource are rejected with a PartInitException.
      IFile file = (IFile) input.getAdapter(IResource.class);
      if (file == null)
      {
         throw new PartInitException(new InvalidEditorInputException(input).getLocalizedMessage());
      }

      setPartName(file.getName());
      setSite(site);
      setInput(input);
   }

   public boolean isSaveAsAllowed()
   {
      return true;
   }

   public void setFocus()
   {
      mEditorPage.setFocus();
   }

   private void createUndoRedoActionsSupport()
   {
      // getUndoContext always returns a new context, so this branch always runs and mHistory
      // becomes the workbench's shared operation history.
      mContext = getUndoContext();
      if (mContext != null)
      {
         IWorkbenchOperationSupport support = PlatformUI.getWorkbench().getOperationSupport();
         IOperationHistory history = support.getOperationHistory();
         mHistory = history;
      }
   }

   protected InsertionPointEditorPage getPage()
   {
      return mEditorPage;
   }

   public IUndoContext getUndoContext()
   {
      // Each call creates a new context object wrapping this editor. The action bar contributor
      // also calls this method for its undo and redo handlers.
      return new ObjectUndoContext(this, "Model tree undo context");
   }

   /**
    * Returns the id of the pressed button, such as SWT.YES or SWT.NO.
    */
   int showConfirmDeleteFolderDialog(String folderName)
   {
      MessageBox box = new MessageBox(mEditorPage.getShell(),
         SWT.ICON_WARNING | SWT.YES | SWT.NO);
      box.setText(Messages.getString("ModelTreeEditor.Delete_folder"));
      box.setMessage(Messages.format("ModelTreeEditor.Delete_folder_message", folderName));
      return box.open();
   }

   /**
    * Holds the two insertion flags and the description; it only stores and returns these values.
    */
   public class InsertionPointProperties
   {
      private boolean mAllowTextInsertion;
      private boolean mAllowModelInsertion;
      private String mDescription;

      public InsertionPointProperties(boolean allowText, boolean allowModel, String description)
      {
         mAllowTextInsertion = allowText;
         mAllowModelInsertion = allowModel;
         mDescription = description;
      }

      public void setAllowTextInsertion(boolean allowTextInsertion)
      {
         mAllowTextInsertion = allowTextInsertion;
      }

      public void setAllowModelInsertion(boolean allowModelInsertion)
      {
         mAllowModelInsertion = allowModelInsertion;
      }

      public void setDescription(String description)
      {
         mDescription = description;
      }

      public String getDescription()
      {
         return mDescription;
      }

      public boolean isAllowTextInsertion()
      {
         return mAllowTextInsertion;
      }

      public boolean isAllowModelInsertion()
      {
         return mAllowModelInsertion;
      }
   }

   public void markDirty()
   {
      setDirtyState(true);
   }

   /**
    * The file and document arguments are ignored; this only sets the dirty flag.
    */
   public void markDirty(IFile mFile, TreeNode document)
   {
      markDirty();
   }

   public IProject getProject()
   {
      return mProject;
   }

   /**
    * This editor provides no save folder.
    */
   public String getSaveFolder()
   {
      return null;
   }

   public String getEditorExtension()
   {
      return "mipr";
   }

   public ModelTreeNode getModelListFromFile(IFile file)
   {
      return null;
   }

   /**
    * Searches the editor's project first, then each referenced project in order. The first match
    * wins, and only an existing IFile is returned, otherwise null. For example, "rules.mipr"
    * missing from mProject but present in the second referenced project is returned from there.
    */
   public IResource findFile(String name)
   {
      IResource found = null;

      found = searchResourceForFile(mProject, name);
      if (found == null)
      {
         for (IProject project : mReferencedProjects)
         {
            found = searchResourceForFile(project, name);
            if (found != null)
            {
               break;
            }
         }
      }

      if (found != null && found instanceof IFile && found.exists())
      {
         return (IFile) found;
      }

      return null;
   }

   // ".model" names are resolved as a path below the container; other names are
   // searched recursively by file name, ignoring case
   private IFile searchResourceForFile(IContainer resource, String file)
   {
      IFile found = null;
      try
      {
         // For example, "models/a.model" is looked up at exactly that path under the container,
         // with no recursion.
         if (file.endsWith(".model"))
         {
            IResource model = resource.findMember(file);
            if (model != null && model.exists())
            {
               return (IFile) model;
            }

            return null;
         }

         // The search is depth first in members() order: a folder is searched fully as soon as it
         // is reached, before later members of the same container.
         for (IResource res : resource.members())
         {
            if (res instanceof IFile)
            {
               String name = res.getName();
               // Case is ignored, so "Rules.MIPR" matches a request for "rules.mipr".
               if (name.equalsIgnoreCase(file))
               {
                  return (IFile) res;
               }
            }
            else if (res instanceof IContainer)
            {
               found = searchResourceForFile((IContainer) res, file);
               if (found != null)
               {
                  return found;
               }
            }
         }
      }
      catch (CoreException e)
      {
         // A failure to list this container's members ends its search with null. Failures in a
         // subfolder are logged inside the recursive call, and the loop here goes on.
         SearchTreePlugin.logError(ModelTreeEditor.class, e.getMessage(), e);
      }

      return null;
   }

   public boolean isTemplateTree()
   {
      return false;
   }

   public void displayCycleError()
   {
      // Nothing is shown for cycles in this editor.
      ;
   }

   public List<Locale> getConnectedTranslations(DocumentName documentName) throws CoreException
   {
      // Also connects each translation's property file to mDirtyTranslations, so its dirty state
      // counts in isDirty. Called from doSave before the translations are saved.
      List<Locale> result = CommonPlugin.getInstance().getAllTranslations(documentName);
      for (Locale locale : result)
      {
         IFile file = CommonPlugin.getInstance().getTranslationPropertyFile(documentName, locale);
         mDirtyTranslations.connect(file);
      }
      return result;
   }

   public static String getFreeTanslationResourceKey()
   {
      return DESCRIPTION_TRANSLATION_LABEL;
   }
}
