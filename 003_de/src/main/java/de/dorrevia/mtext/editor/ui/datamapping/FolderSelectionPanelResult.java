/*
 * Carries the chosen folder name out of the folder selection step; the getter returns exactly the
 * value given to the constructor.
 */
package de.dorrevia.mtext.editor.ui.datamapping;

import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.util.gui.IWizardPanelResult;

public class FolderSelectionPanelResult implements IWizardPanelResult
{
  FolderName mSelectedFolder;

  public FolderSelectionPanelResult(FolderName folder)
  {
    mSelectedFolder = folder;
  }

  public FolderName getSelectedFolder()
  {
    return mSelectedFolder;
  }
}
