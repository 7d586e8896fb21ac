/*
 * Pastes only the text from the clipboard. It shows the same icons as the workbench paste but has
 * its own command id and localized label and tooltip. run() calls the controller's pasteOnlyText
 * under a busy indicator.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.actions;

import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;

import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.internal.Workbench;

/**
 * <p>Action for pasting only text.</p>
 */
@SuppressWarnings("restriction")
public class EditorPasteTextAction extends AbstractAction {

  /**
   * Command id used as this action's definition id, for binding the text-only paste to a key or
   * menu entry.
   */
  public static String PASTE_TEXT_ID = "de.dorrevia.mtext.workbench.tonic.contentdesigner.edit.text.paste.text";

  /**
   * Constructor.
   * @param shell 
   */
  public EditorPasteTextAction(Shell shell) {
    super(shell);

    // The icons come from the internal Workbench class, which is why restriction warnings are
    // suppressed.
    ISharedImages sharedImages = Workbench.getInstance().getSharedImages();
    setImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_PASTE));
    setDisabledImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_PASTE_DISABLED));

    setActionDefinitionId(PASTE_TEXT_ID);

    setToolTipText(Messages.getString("EditorPasteTextAction.ActionToolTip"));
    setText(Messages.getString("EditorPasteTextAction.ActionName"));
  }

  @Override
  public void run() {
    // handle paste in BusyIndicator
    BusyIndicator.showWhile(getShell().getDisplay(), new Runnable() {
      @Override
      public void run() {
        getController().pasteOnlyText();
      }
    });
  }

}
