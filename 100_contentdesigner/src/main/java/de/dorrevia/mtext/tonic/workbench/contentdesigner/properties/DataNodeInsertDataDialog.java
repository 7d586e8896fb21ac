/*
 * Variant of the data node selection dialog for inserting data: it takes the language from the
 * given editor and never preselects a node.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.properties;

import de.dorrevia.mtext.tonic.workbench.common.dialogs.model.DataNodeDialogObjectContainer;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner;
import de.dorrevia.mtext.workbench.common.property.IResultDialog;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Shell;

/**
 * This dialog allows the user to select a data node.
 */
public class DataNodeInsertDataDialog extends DataNodeDialogObjectSelectionDialog implements IResultDialog
{
  private ContentDesigner mEditor;

  public DataNodeInsertDataDialog(Shell parent, DataNodeDialogObjectContainer input, ContentDesigner editor)
  {
    super(parent, input);
    mEditor = editor;
    mLanguage = mEditor.getLanguage();
  }

  /**
   * Only sets the input and shows two levels; with no active object there is nothing to match.
   */
  @Override
  protected TreeViewer getPreparedViewer(TreeViewer viewer)
  {
    viewer.setInput(mTreeInput);
    viewer.expandToLevel(2);
    return viewer;
  }

}
