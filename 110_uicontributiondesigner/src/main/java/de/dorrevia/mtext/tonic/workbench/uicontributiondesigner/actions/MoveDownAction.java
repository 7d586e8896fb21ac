/*
 * Concrete move action that shifts the selected elements one position down.
 */
package de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.actions;

import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.actions.ActionFactory;

public class MoveDownAction extends AbstractMoveUpDownAction {
    private static final String MOVE_DOWN_POSFIX = "Down";
    /**
     * The id is the workbench move id with "Down" appended, and the command id is built the same
     * way.
     */
    public static final String MOVE_DOWN_ACTION_ID = ActionFactory.MOVE.getId() + MOVE_DOWN_POSFIX;

    public MoveDownAction(IWorkbenchPart part) {
        super(part);
        setId(MOVE_DOWN_ACTION_ID);
        setActionDefinitionId(ActionFactory.MOVE.getCommandId() + MOVE_DOWN_POSFIX);
    }

    protected boolean isMoveUp() {
        return false;
    }
}
