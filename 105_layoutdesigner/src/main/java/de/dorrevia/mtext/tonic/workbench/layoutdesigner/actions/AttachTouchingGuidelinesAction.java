/*
 * Action that attaches guidelines touching the selected regions. Both the enabled state and run
 * build a fresh command from the current selection, so the action is available only when that
 * command exists and can execute.
 */
package de.dorrevia.mtext.tonic.workbench.layoutdesigner.actions;

import de.dorrevia.mtext.tonic.workbench.layoutdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.command.AttachTouchingGuidelinesCommand;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.editors.GuidelineHandler;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.editors.LayoutDesignerGraphicalEditor;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.parts.ParentRegionPart;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.parts.Part;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.parts.RegionPart;

import java.util.Iterator;
import java.util.List;

import org.eclipse.gef.commands.Command;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Action to attach guidelines which are touching the selected region elements.
 * 
 */
public class AttachTouchingGuidelinesAction extends AbstractSelectionAction {

  public AttachTouchingGuidelinesAction(IWorkbenchPart part) {
    super(part);
  }


  public AttachTouchingGuidelinesAction(IWorkbenchPart part, int style) {
    super(part, style);
  }


  /**
   * Returns null for an empty selection, for any selection containing a parent region, or when no
   * selected region was accepted by the command.
   */
  Command createCommand(List<Part> selectedObjects) {
    if (selectedObjects == null || selectedObjects.isEmpty())
      return null;

    // The workbench part must be a LayoutDesignerGraphicalEditor, since its guideline handler is
    // needed to build the command.
    GuidelineHandler guidelineHandler = ((LayoutDesignerGraphicalEditor)getWorkbenchPart()).getGuidelineHandler();
    AttachTouchingGuidelinesCommand cmd = null;
    boolean result = false;

    for (Iterator<Part> it = selectedObjects.iterator(); it.hasNext();) {
      Object ep = it.next();

      // A single parent region anywhere in the selection disables the action, even if earlier
      // regions were already added.
      if (ep instanceof ParentRegionPart)
        return null;

      if (ep instanceof RegionPart) {
        RegionPart node = (RegionPart)ep;
        // One command is created lazily for the first region and then collects every later region.
        if (cmd == null) {
          cmd = new AttachTouchingGuidelinesCommand("Attach." + getResourceId(), guidelineHandler);
        }
        // The flags are OR-ed together, so one accepted region is enough to keep the command, e.g.
        // false, true, false gives true.
        result |= cmd.addElement(node);
      }
    }

    return result ? cmd : null;
  }


  String getActionId() {
    return LayoutDesignerActionFactory.ATTACH_TOUCHING_GUIDELINES.getId();
  }


  String getResourceId() {
    return "ATTACH_TOUCHING_GUIDELINES";
  }


  @Override
  protected boolean calculateEnabled() {
    Command cmd = createCommand(getSelectedObjects());
    // Enablement builds a throwaway command; null means disabled, otherwise the command's own
    // canExecute decides.
    return cmd == null ? false : cmd.canExecute();
  }


  @Override
  public void run() {
    // The command is rebuilt here instead of reused, so it always reflects the selection at the
    // time of the run.
    Command cmd = createCommand(getSelectedObjects());
    execute(cmd);
  }


  @Override
  protected void init() {
    super.init();
    setId(getActionId());
    setText(Messages.getString("LayoutDesignerGraphicalEditor.AttachTouchingGuidelinesCommand.ATTACH_TOUCHING_GUIDELINES"));
    // The action starts disabled until the selection is evaluated.
    setEnabled(false);
  }

}
