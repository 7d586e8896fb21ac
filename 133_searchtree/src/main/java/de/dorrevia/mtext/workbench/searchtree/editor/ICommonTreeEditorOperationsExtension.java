/*
 * Editor callbacks that the tree undo and redo operations depend on. They cover the undo context
 * and operation history, and dirty marking for the whole editor or for one file with its tree
 * node. They also cover project and save-folder lookup, loading a tree from a file, the
 * template-mode check and cycle-error reporting.
 */
package de.dorrevia.mtext.workbench.searchtree.editor;

import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;

public interface ICommonTreeEditorOperationsExtension
{
  public IUndoContext getUndoContext();

  public IOperationHistory getOperationHistory();

  public void markDirty();

  /**
   * Folder creation passes its new empty document here on redo and null for the node on undo.
   */
  public void markDirty(IFile file, TreeNode node);

  public IProject getProject();

  public String getSaveFolder();

  public String getEditorExtension();

  public TreeNode getModelListFromFile(IFile file);

  public IResource findFile(String queryFileName);

  public boolean isTemplateTree();

  public void displayCycleError();

}
