/*
 * Removes every selected object from the element list of the condition given through setCondition.
 * It then sends a single REMOVE notification carrying no object.
 */
package de.dorrevia.mtext.workbench.templatedesigner.editor.actions;

import de.dorrevia.mtext.workbench.templatedesigner.model.ConditionObject;

public class RemoveConditionAction extends AbstractAction
{
	ConditionObject mCondition;

	@Override
	public void run()
	{
		if (isEnabled())
		{
			Object[] lSelectedObjects = getSelectedObjects();

			for (Object lObject : lSelectedObjects)
			{
				mCondition.getConditionElements().remove(lObject);
			}

			notifyActionExecuted(null, IContentActionListener.DesignerObjectChangeType.REMOVE);
		}
	}

	/**
	 * Call this before run, because run removes the selected objects from this condition.
	 */
	public void setCondition(ConditionObject pCondition)
	{
		mCondition = pCondition;
	}
}
