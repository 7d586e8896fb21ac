package de.dorrevia.mtext.tonic.workbench.contentdesigner.actions;

import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner;

import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Shell;

/**
 * Action that shows/executes the "logic" context menu in the structure tree.
 *
 */
public class TreeLogicMenuAction extends AbstractAction {

    private static final String ACTION_DEFINITION_ID = "de.dorrevia.mtext.tonic.workbench.contentdesigner.treeLogicMenu"; //$NON-NLS-1$
    private final ContentDesigner mContentDesigner;

    /**
     * Constructor
     *
     * @param contentDesigner the content designer instance
     * @param shell the shell
     */
    public TreeLogicMenuAction(ContentDesigner contentDesigner, Shell shell) {
        super(shell);
        mContentDesigner = contentDesigner;
        // The command id lets a key binding trigger this menu.
        setActionDefinitionId(ACTION_DEFINITION_ID);
    }

    @Override
    public void run() {
        // Opening the logic menu is delegated to the designer page, with a busy cursor shown
        // meanwhile.
        BusyIndicator.showWhile(getShell().getDisplay(), new Runnable() {

            public void run() {
                mContentDesigner.getDesignerPage().showTreeLogicMenu();
            }
        });

    }
}
