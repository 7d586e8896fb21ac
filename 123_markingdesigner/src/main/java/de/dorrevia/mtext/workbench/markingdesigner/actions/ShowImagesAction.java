/*
 * Defines the check-box action that switches the display of images in the marking designer editor,
 * plus the factory for its window-level placeholder. The behaviour comes from
 * AbstractContentFilterAction; this class supplies only the id, labels and the content type
 * IMAGES.
 */
package de.dorrevia.mtext.workbench.markingdesigner.actions;

import de.dorrevia.mtext.workbench.markingdesigner.Messages;
import de.dorrevia.mtext.workbench.markingdesigner.editor.MarkingDesignerEditor;

import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.actions.RetargetAction;

/**
 * Marking designer action to show images in editor.
 */
public class ShowImagesAction extends AbstractContentFilterAction
{

  /**
   * Constructor.
   * @param part work bench part
   */
  public ShowImagesAction(IWorkbenchPart part)
  {
    // Check-box style, so the action carries a checked state for the shown or hidden images.
    super(part, AbstractMarkingDesignerAction.AS_CHECK_BOX);
  }

  public final static ActionFactory SHOW_IMAGES =
      new ActionFactory("show_images") 
  {
    public IWorkbenchAction create(IWorkbenchWindow window)
    {
      if (window == null)
        throw new IllegalArgumentException();
      // The placeholder is a check box too, so it can show the checked state of the handler it
      // retargets to.
      RetargetAction action = new RetargetAction(getId(), null,
          AbstractMarkingDesignerAction.AS_CHECK_BOX);
      action.setActionDefinitionId("de.dorrevia.mtext.workbench.markingdesigner.showImages");

      window.getPartService().addPartListener(action);

      action.setText(Messages.getString("ShowImagesAction.CAPTION"));
      action.setToolTipText(Messages.getString("ShowImagesAction.HINT"));
      
      return action;
    }
  };

  /*
   * @see AbstractMarkingDesignerAction#init
   */
  @Override
  protected void init()
  {
    super.init();
    
    // Uses the factory's id so the placeholder retargets to this instance.
    setId(SHOW_IMAGES.getId());

    setText(Messages.getString("ShowImagesAction.CAPTION"));
    setToolTipText(Messages.getString("ShowImagesAction.HINT"));

    // Enabled from creation rather than after an enablement calculation.
    setEnabled(true);
  }

  /*
   * @see AbstractContentFilterAction#getContentFilterItem
   */
  @Override
  public MarkingDesignerEditor.MarkingDesignerContentTypes getContentFilterItem()
  {
    // Content type the inherited filter logic works on for this check box.
    return MarkingDesignerEditor.MarkingDesignerContentTypes.IMAGES;
  }

}
