/*
 * Connects the folder tree to the model: the listener it creates copies the name of each folder
 * the tree reports as current into the model. Only the most recently created listener is kept, so
 * the view can remove it later.
 */
package de.dorrevia.mtext.editor.ui.datamapping;

import de.dorrevia.mtext.editor.common.IDocumentFolder;
import de.dorrevia.mtext.editor.ui.AbstractDocumentTreeListener;
import de.dorrevia.mtext.editor.ui.IDocumentTreeListener;

public class FolderSelectionPanelController
{
  private FolderSelectionPanelModel mModel;

  private FolderSelectionPanel mView;

  private IDocumentTreeListener mDocumentTreeListener;

  public FolderSelectionPanelController(FolderSelectionPanel view, FolderSelectionPanelModel model)
  {
    mView = view;
    mModel = model;
  }

  public FolderSelectionPanelModel getModel()
  {
    return mModel;
  }

  public FolderSelectionPanel getView()
  {
    return mView;
  }

  public IDocumentTreeListener createDocumentTreeListener()
  {
    // Each call replaces the stored listener, and older ones can no longer be reached through
    // getDocumentTreeListener.
    mDocumentTreeListener = new AbstractDocumentTreeListener()
    {
      public void folderChanged(IDocumentFolder currentFolder)
      {
        // remember the current folder as the selected one
        if (currentFolder != null)
        {
          mModel.setSelectedFolder(currentFolder.getFolderName());
        }
      }

      // Focus events are ignored.
      public void focusGained()
      {

      }
    };
    return mDocumentTreeListener;
  }

  public IDocumentTreeListener getDocumentTreeListener()
  {
    return mDocumentTreeListener;
  }

}
