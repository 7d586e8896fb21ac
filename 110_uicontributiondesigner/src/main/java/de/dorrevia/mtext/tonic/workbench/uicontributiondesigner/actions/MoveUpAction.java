/*
 * Upward variant of the move-up/down action. It reports isMoveUp as true and builds its action id
 * and definition id by appending "Up" to the platform move ids.
 */
package de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.actions;

import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.actions.ActionFactory;

@SuppressWarnings("restriction")
public class MoveUpAction extends AbstractMoveUpDownAction
{
	private static final String MOVE_UP_POSFIX = "Up";

	/**
	 * The platform move id plus "Up", so it differs from the plain move action.
	 */
	public static final String MOVE_UP_ACTION_ID = ActionFactory.MOVE.getId() + MOVE_UP_POSFIX;

	public MoveUpAction(IWorkbenchPart part)
	{
		super(part);
		setId(MOVE_UP_ACTION_ID);
		setActionDefinitionId(ActionFactory.MOVE.getCommandId() + MOVE_UP_POSFIX);
	}

	@Override
	protected boolean isMoveUp()
	{
		return true;
	}
}
