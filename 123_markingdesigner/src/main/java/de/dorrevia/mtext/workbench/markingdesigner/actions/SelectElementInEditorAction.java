/*
 * Offers an action, driven by the GEF selection of the marking designer editor, that selects in
 * the editor the model element behind a selected edit part. Each enablement check and each run
 * build a new SelectElementInEditorCommand from the first suitable selected edit part and defer to
 * its canExecute. The command always works on the editor part this action was created for.
 */
package de.dorrevia.mtext.workbench.markingdesigner.actions;

import de.dorrevia.mtext.workbench.markingdesigner.MarkingDesignerPlugin;
import de.dorrevia.mtext.workbench.markingdesigner.Messages;
import de.dorrevia.mtext.workbench.markingdesigner.editor.MarkingDesignerEditor;
import de.dorrevia.mtext.workbench.markingdesigner.model.AbstractDesignerObject;
import de.dorrevia.mtext.workbench.markingdesigner.model.commands.SelectElementInEditorCommand;
import de.dorrevia.mtext.workbench.markingdesigner.parts.AbstractEditPart;
import de.dorrevia.mtext.workbench.markingdesigner.parts.ModelContainerEditPart;

import java.util.List;

import org.eclipse.gef.commands.Command;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.actions.RetargetAction;

/**
 * Marking designer action to select the element of the selected object in the editor.
 */
public class SelectElementInEditorAction extends SelectionAction
{
  /**
   * Factory for the window's placeholder action, which hands off to the handler the active part
   * registers under the same id.
   */
  public final static ActionFactory SELECT_ELEMENT =
      new ActionFactory("select_element") 
  {
    public IWorkbenchAction create(IWorkbenchWindow window)
    {
      // A window is required because the placeholder registers itself with the window's part
      // service.
      if (window == null)
        throw new IllegalArgumentException();
      RetargetAction action = new RetargetAction(getId(), null);
      action.setActionDefinitionId("de.dorrevia.mtext.workbench.markingdesigner.selectElement");
      
      window.getPartService().addPartListener(action);
      
      ImageDescriptor imgDesc = MarkingDesignerPlugin.getImageDescriptor("icons/select.gif");
      action.setImageDescriptor(imgDesc);

      action.setText(Messages.getString("SelectElementInEditorAction.CAPTION"));
      action.setToolTipText(Messages.getString("SelectElementInEditorAction.HINT"));
      
      return action;
    }
  };
  
  /**
   * Editor handed to every command; fixed for the lifetime of the action.
   */
  private MarkingDesignerEditor mEditor;
  
  /**
   * Constructor.
   * @param part workbench part
   */
  public SelectElementInEditorAction(IWorkbenchPart part)
  {
    super(part);
    // The part must be a MarkingDesignerEditor, otherwise construction fails with a
    // ClassCastException.
    mEditor = (MarkingDesignerEditor)part;
  }

  /*
   * @see SelectionAction#init
   */
  @Override
  protected void init()
  {
    super.init();

    // Must match the factory's id so the placeholder can find this instance.
    setId(SELECT_ELEMENT.getId());

    ImageDescriptor imgDesc = MarkingDesignerPlugin.getImageDescriptor("icons/select.gif");
    setImageDescriptor(imgDesc);

    setText(Messages.getString("SelectElementInEditorAction.CAPTION"));
    setToolTipText(Messages.getString("SelectElementInEditorAction.HINT"));

    // Stays disabled until SelectionAction recalculates enablement for a selection.
    setEnabled(false);
  }

  /*
   * Create command to select the element in the editor.
   * @return command to select the element in the editor
   */
  private Command createSelectElementCommand()
  {
    List selectedObjects = getSelectedObjects();
    // A null or empty selection gives no command, so the action is disabled.
    if (selectedObjects == null || selectedObjects.isEmpty())
      return null;
    
    AbstractDesignerObject node = null;
    // Takes the first AbstractEditPart that is not a ModelContainerEditPart. For example, a
    // selection of [container part, child part] yields the child's model, and any later matches
    // are ignored.
    for (Object ep : selectedObjects)
    {
      if (ep instanceof AbstractEditPart &&
          !(ep instanceof ModelContainerEditPart))
      {
        // The model of such a part must be an AbstractDesignerObject, otherwise the cast throws a
        // ClassCastException.
        node = (AbstractDesignerObject)((AbstractEditPart)ep).getModel();
        break;
      }
    }
    
    // If no part matched, node is still null here and the command is created with it; the
    // command's canExecute then decides.
    return new SelectElementInEditorCommand(node, mEditor);
  }

  /*
   * @see SelectionAction#calculateEnabled
   */
  @Override
  protected boolean calculateEnabled()
  {
    Command cmd = createSelectElementCommand();
    if (cmd == null)
      return false;
    return cmd.canExecute();
  }
  
  /*
   * @see SelectionAction#run
   */
  @Override
  public void run()
  {
    Command cmd = createSelectElementCommand();
    if (cmd != null && cmd.canExecute())
      cmd.execute();
  }
}
