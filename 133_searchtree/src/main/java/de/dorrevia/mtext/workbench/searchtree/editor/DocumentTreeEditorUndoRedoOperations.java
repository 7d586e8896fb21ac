/*
 * Undoable operations on a document tree: creating a folder node, and adding or removing user
 * roles on a document node. Each action's execute gathers input from a dialog or from the viewer's
 * selection and stores the old and new state in fields. It then delegates to redo, and undo
 * restores the stored state, so redo and undo rely on execute having run first. The do methods
 * hand each new action to the inherited doAction. All actions share the outer editor, the folder
 * validator and the name translation key provider.
 */
package de.dorrevia.mtext.workbench.searchtree.editor;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.IServerConnectDialog;
import de.dorrevia.mtext.workbench.common.IUserRoleDialogProvider;
import de.dorrevia.mtext.workbench.common.property.IResourceBundleStringEditorHelper;
import de.dorrevia.mtext.workbench.searchtree.Messages;
import de.dorrevia.mtext.workbench.searchtree.model.property.ResourceBundleStringInputDialog;
import de.dorrevia.mtext.workbench.searchtree.modeltree.DocumentTreeEditor;
import de.dorrevia.mtext.workbench.searchtree.modeltree.DocumentTreeNode;
import de.dorrevia.mtext.workbench.searchtree.modeltree.ModelTreeFolderValidator;
import de.dorrevia.mtext.workbench.searchtree.modeltree.ModelTreeLoader;
import de.dorrevia.mtext.workbench.searchtree.modeltree.ModelTreeNodePropertyTranslationKeyProvider;
import de.dorrevia.mtext.workbench.searchtree.modeltree.NodeType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.viewers.ICellEditorValidator;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.PlatformUI;

public class DocumentTreeEditorUndoRedoOperations extends CommonTreeEditorUndoRedoOperations
{
  private ISearchTreeEditorOperations mEditor;
  private ICellEditorValidator mValidator;
  private final ModelTreeNodePropertyTranslationKeyProvider mNameTranslationKeyProvider;

  public DocumentTreeEditorUndoRedoOperations(ISearchTreeEditorOperations editor)
  {
    super(editor);
    mEditor = editor;
    // Held as the general validator type but cast back to ModelTreeFolderValidator in
    // CreateFolderNodeAction, so it must stay that class.
    mValidator = new ModelTreeFolderValidator();

    // Built with a null second argument for the name property. Its tree node is handed to the
    // validator whenever a folder is created.
    mNameTranslationKeyProvider = new ModelTreeNodePropertyTranslationKeyProvider(
      mEditor,
      null,
      NodeProperty.name);
  }

  private class CreateFolderNodeAction extends AbstractModelTreeAction
  {
    private final TreeNode mParentNode;
    private TreeNode mNextNode;
    private TreeNode mCreatedNode;
    /**
     * Starts empty and is offered as the dialog's default. After a confirmed dialog it holds the
     * entered name.
     */
    private String mFolderName = "";
    private String mFileID;
    private IFile mFile;
    private TreeNode mDocument;

    public CreateFolderNodeAction(TreeNode parent, TreeViewer treeViewer)
    {
      super(Messages.getString("ModelTreeEditorUndoRedoOperations.CREATE_FOLDER"), null, null, treeViewer); //$NON-NLS-1$
      mParentNode = parent;
      // Nothing here changes this field, so every redo passes null as the next node.
      mNextNode = null;
    }

    public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
    {
      ModelTreeFolderValidator modelTreeFolderValidator = (ModelTreeFolderValidator)mValidator;
      // The validator receives its context before the dialog opens, so the entered name is checked
      // against this parent.
      modelTreeFolderValidator.setInfo(
        mNameTranslationKeyProvider,
        mEditor.getDocumentName(),
        mNameTranslationKeyProvider.getTreeNode(),
        mParentNode);

      ResourceBundleStringInputDialog inputDialog =
        new ResourceBundleStringInputDialog(
          null,
          Messages.getString("ModelTreeEditorUndoRedoOperations.ADD_FOLDER"), //$NON-NLS-1$
          Messages.getString("ModelTreeEditorUndoRedoOperations.ENTER_FOLDER_NAME"), //$NON-NLS-1$
          mEditor.getDocumentName(),
          new FolderNameTranslationKeyProvider(mFolderName),
          mValidator);

      if (inputDialog.open() == Window.OK)
      {
        String result = inputDialog.getValue();
        // A null dialog value becomes an empty folder name.
        if (result == null)
        {
          mFolderName = "";
        }
        else
        {
          mFolderName = result;
        }

        // The ID, file and empty query document are created once here rather than in redo, so each
        // redo recreates the node with the same ID and marks the same file.
        mFileID = DocumentTreeEditor.getNewName();
        mFile = getFileFromId(mFileID);
        mDocument = ModelTreeLoader.createEmptyDocumentQueryDocument();

        return redo(monitor, info);
      }

      // On cancel nothing has been changed, and redo is never reached.
      return Status.CANCEL_STATUS;
    }

    public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
    {
      mCreatedNode = createFolderNode(mFileID, NodeType.folder, mFolderName, mParentNode, mNextNode);
      refreshTreeNode(mParentNode);
      // Registers the new file as dirty together with its empty document. Undo registers the same
      // file with null instead.
      mEditor.markDirty(mFile, mDocument);
      mEditor.markDirty();

      setTreeSelection(mCreatedNode);
      return Status.OK_STATUS;
    }

    public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
    {
      removeFolderNode(mCreatedNode);
      refreshTreeNode(mParentNode);
      mEditor.markDirty(mFile, null);
      mEditor.markDirty();

      setTreeSelection(mParentNode);
      return Status.OK_STATUS;
    }

  }

  private class AddUserRoleAction extends AbstractModelTreeAction
  {

    private DocumentTreeNode mDocumentNode;
    private IFile mFile;
    private List<String> mNewUsers;
    private List<String> mOldUsers;
    private TreeViewer mViewer;

    public AddUserRoleAction(String label, IFile file, DocumentTreeNode document, TreeViewer treeViewer)
    {
      super(label, file, document, treeViewer);
      mDocumentNode = document;
      mFile = file;
      mViewer = treeViewer;
    }

    public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
    {
      IUserRoleDialogProvider dialog = getUserRolesDialog();
      if (dialog == null)
      {
        // no role dialog without a server connection
        if (getServerConnectDialog().open() != Window.OK)
        {
          return Status.CANCEL_STATUS;
        }
        // After a confirmed connection the service is looked up again.
        dialog = getUserRolesDialog();
      }

      if (dialog.open() == Window.OK)
      {
        // Example: existing roles [A, B] and picked roles [B, C] give [C, A, B] after the two
        // steps below.
        mOldUsers = mDocumentNode.getUsers();
        mNewUsers = dialog.getUserRoleNames();
        // The picked roles come first, followed by the existing ones. Roles already assigned are not added again.
        mNewUsers.removeAll(mOldUsers);
        mNewUsers.addAll(mOldUsers);
      }
      else
      {
        return Status.CANCEL_STATUS;
      }
      return redo(monitor, info);
    }

    public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
    {
      return setUsers(mNewUsers);
    }

    public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
    {
      return setUsers(mOldUsers);
    }

    /**
     * Shared by redo and undo: it replaces the node's roles, refreshes the whole viewer and marks
     * the file dirty with the node.
     */
    private IStatus setUsers(List<String> users)
    {
      mDocumentNode.setUsers(users);
      mViewer.refresh();
      mEditor.markDirty(mFile, mDocumentNode);

      return Status.OK_STATUS;
    }

  }

  private class RemoveUserRoleAction extends AbstractModelTreeAction
  {
    private IFile mFile;
    private DocumentTreeNode mDocumentNode;
    private TreeViewer mViewer;
    private List<String> mOldUsers;
    private List<String> mNewUsers;
    private IStructuredSelection mOldSelection;
    private IStructuredSelection mNewSelection;

    public RemoveUserRoleAction(String label, IFile file, DocumentTreeNode documentNode, TreeViewer viewer)
    {
      super(label, file, documentNode, viewer);
      mDocumentNode = documentNode;
      mViewer = viewer;
      mFile = file;
    }

    public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
    {
      // The current viewer selection names the roles to remove. It is kept so that undo can
      // restore it.
      mOldSelection = (IStructuredSelection)mViewer.getSelection();

      Iterator<String> it = mOldSelection.iterator();
      mOldUsers = mDocumentNode.getUsers();
      // Removal works on a copy, so mOldUsers keeps the earlier list for undo.
      mNewUsers = new ArrayList<String>(mOldUsers);

      // Example: roles [A, B, C, D] with B and D selected. Removing B at 1 leaves [A, C, D], and
      // removing D at 2 leaves [A, C]. lastIndex 2 then equals the size, so it drops to 1 and C is
      // selected.
      int lastIndex = -1;
      while (it.hasNext())
      {
        lastIndex = mNewUsers.indexOf(it.next());
        mNewUsers.remove(lastIndex);
      }

      // select the entry following the last removed one, or the new last entry
      if (lastIndex == mNewUsers.size())
      {
        lastIndex--;
      }

      // An empty selection leaves -1. Removing the only role gives index 0, which equals size 0
      // and drops to -1. In both cases no selection is set.
      if (lastIndex < 0)
      {
        mNewSelection = null;
      }
      else
      {
        mNewSelection = new StructuredSelection(mNewUsers.get(lastIndex));
      }

      return redo(monitor, info);
    }

    public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
    {
      mDocumentNode.setUsers(mNewUsers);
      mViewer.refresh();

      mViewer.setSelection(mNewSelection);
      mEditor.markDirty(mFile, mDocumentNode);

      return Status.OK_STATUS;
    }

    public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
    {
      mDocumentNode.setUsers(mOldUsers);
      mViewer.refresh();

      mViewer.setSelection(mOldSelection);
      mEditor.markDirty(mFile, mDocumentNode);

      return Status.OK_STATUS;
    }

  }

  public IStatus doCreateFolderNodeAction(TreeNode treeParent, TreeViewer treeViewer)
  {
    // Each do method builds a fresh action and passes it to the inherited doAction.
    return doAction(new CreateFolderNodeAction(treeParent, treeViewer));
  }

  public IStatus doAddUserRoleAction(IFile document, DocumentTreeNode documentNode, TreeViewer viewer)
  {
    return doAction(new AddUserRoleAction(
      Messages.getString("DocumentTreeEditorUndoRedoOperations.ADD_USER_ROLE"), document, documentNode, viewer));
  }

  public IStatus doRemoveUserRoleAction(IFile document, DocumentTreeNode documentNode, TreeViewer viewer)
  {
    return doAction(new RemoveUserRoleAction(
      Messages.getString("DocumentTreeEditorUndoRedoOperations.REMOVE_USER_ROLE"), document, documentNode, viewer));
  }

  /**
   * Backs the folder-name dialog. The default value comes from the constructor, free keys and
   * translations come from the editor, and no current locale is reported.
   */
  public class FolderNameTranslationKeyProvider implements IResourceBundleStringEditorHelper
  {

    String mDefaultName;

    public FolderNameTranslationKeyProvider(String defaultName)
    {
      mDefaultName = defaultName;
    }

    public String getFreeTranslationResourceKey()
    {
      return mEditor.getFreeTranslationResourceKey();
    }

    public void setDefaultLanguageValue(String value)
    {
      mDefaultName = value;
    }

    public String getDefaultLanguageValue()
    {
      String value = mDefaultName;
      if (value == null)
      {
        return ""; //$NON-NLS-1$
      }
      return value;
    }

    public Locale getCurrentLocale()
    {
      return null;
    }

    public List<Locale> getAvailableTranslations(DocumentName documentName) throws CoreException
    {
      // The documentName argument is not used; the editor's own document name is queried instead.
      return CommonPlugin.getInstance().getAllTranslations(mEditor.getDocumentName());
    }

  }

  private IUserRoleDialogProvider getUserRolesDialog()
  {
    // Looked up as a workbench service on every call. A null result makes AddUserRoleAction ask
    // for a server connection first.
    return (IUserRoleDialogProvider)PlatformUI.getWorkbench().getService(IUserRoleDialogProvider.class);
  }

  private IServerConnectDialog getServerConnectDialog()
  {
    return (IServerConnectDialog)PlatformUI.getWorkbench().getService(IServerConnectDialog.class);
  }
}
