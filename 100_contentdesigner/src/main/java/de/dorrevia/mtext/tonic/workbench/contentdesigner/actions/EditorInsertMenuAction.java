package de.dorrevia.mtext.tonic.workbench.contentdesigner.actions;

import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner;

import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Shell;

/**
 * <p>Action that opens the insert menu on the designer page.</p>
 */
public class EditorInsertMenuAction extends AbstractAction {

  /**
   * Binds this action to the insert-menu command, so key bindings for that command trigger it.
   */
  private static final String ACTION_DEFINITION_ID = "de.dorrevia.mtext.tonic.workbench.contentdesigner.editorInsertMenu";
    
  private final ContentDesigner mContentDesigner;


  /**
   * Constructor.
   * 
   * @param contentDesigner Associated content designer.
   * @param shell Shell to use.
   */
  public EditorInsertMenuAction(ContentDesigner contentDesigner, Shell shell) {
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
        // The designer page builds and shows the menu. This action only triggers it under the busy
        // cursor.
        mContentDesigner.getDesignerPage().showEditorInsertMenu();
      }
    });
  }

 
}
