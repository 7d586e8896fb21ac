package de.dorrevia.mtext.tonic.workbench.contentdesigner.actions;

import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner;

import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Shell;

/**
 * <p>Action that opens the logic menu on the designer page.</p>
 */
public class EditorLogicMenuAction extends AbstractAction {

  /**
   * Binds this action to the logic-menu command, so key bindings for that command trigger it.
   */
  private static final String ACTION_DEFINITION_ID = "de.dorrevia.mtext.tonic.workbench.contentdesigner.editorLogicMenu";
    
  private final ContentDesigner mContentDesigner;


  /**
   * Constructor.
   * 
   * @param contentDesigner Associated content designer.
   * @param shell Shell to use.
   */
  public EditorLogicMenuAction(ContentDesigner contentDesigner, Shell shell) {
    super(shell);
    mContentDesigner = contentDesigner;
    setActionDefinitionId(ACTION_DEFINITION_ID);
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public void run() {
    BusyIndicator.showWhile(getShell().getDisplay(), new Runnable() {
      @Override
      public void run() {
        // The designer page builds and shows the menu. This action only opens it under the busy
        // cursor.
        mContentDesigner.getDesignerPage().showEditorLogicMenu();
      }
    });
  }

 
}
