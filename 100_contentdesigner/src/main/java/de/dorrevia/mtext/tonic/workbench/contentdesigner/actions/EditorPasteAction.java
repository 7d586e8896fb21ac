/*
 * Paste action for the designer. It takes the workbench's paste icons, tooltip and label and the
 * standard paste command id, so the workbench paste binding triggers it. run() delegates to the
 * controller's paste under a busy indicator.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.actions;

import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.internal.Workbench;
import org.eclipse.ui.internal.WorkbenchMessages;

/**
 * <p>Action for paste.</p>
 */
@SuppressWarnings("restriction")
public class EditorPasteAction extends AbstractAction {

  /**
   * Constructor.
   * @param shell 
   */
  public EditorPasteAction(Shell shell) {
    super(shell);

    // Shared images and messages come from the internal workbench classes, hence the restriction
    // warning suppression on the class.
    ISharedImages sharedImages = Workbench.getInstance().getSharedImages();
    setImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_PASTE));
    setDisabledImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_PASTE_DISABLED));

    // same id like workbench paste action
    setActionDefinitionId(ActionFactory.PASTE.getCommandId());

    setToolTipText(WorkbenchMessages.Workbench_pasteToolTip);
    setText(WorkbenchMessages.Workbench_paste);
  }

  @Override
  public void run() {
    // handle paste in BusyIndicator
    BusyIndicator.showWhile(getShell().getDisplay(), new Runnable() {
      @Override
      public void run() {
        getController().paste();
      }
    });
  }

}
