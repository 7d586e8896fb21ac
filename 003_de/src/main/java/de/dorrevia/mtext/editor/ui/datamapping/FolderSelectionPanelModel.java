/*
 * Holds the root folder shown by the tree and the name of the currently selected folder, and turns
 * that selection into a wizard result.
 */
package de.dorrevia.mtext.editor.ui.datamapping;

import de.dorrevia.mtext.editor.common.IDocumentFolder;
import de.dorrevia.mtext.resource.FolderName;

public class FolderSelectionPanelModel
{
  private IDocumentFolder mRootFolder;

  private FolderName mSelectedFolder;

  FolderSelectionPanelModel(IDocumentFolder root)
  {
    mRootFolder = root;
  }

  public IDocumentFolder getRootFolder()
  {
    return mRootFolder;
  }

  public void setSelectedFolder(FolderName folder)
  {
    mSelectedFolder = folder;
  }

  public FolderSelectionPanelResult getResult()
  {
    // Builds a new result on each call. It returns null while no folder is selected, which makes
    // the panel's result invalid.
    if (mSelectedFolder != null)
    {
      return new FolderSelectionPanelResult(mSelectedFolder);
    }
    else
    {
      return null;
    }
  }

}
