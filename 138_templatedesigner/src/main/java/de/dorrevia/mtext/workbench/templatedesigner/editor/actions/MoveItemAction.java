/*
 * Moves the selected designer object one step up or down and then reports that object to listeners
 * as an edit. The direction comes from a flag fixed at construction.
 */
package de.dorrevia.mtext.workbench.templatedesigner.editor.actions;

import de.dorrevia.mtext.workbench.templatedesigner.model.AbstractDesignerObject;

public class MoveItemAction extends AbstractAction
{
	private boolean mMoveUp;

	public MoveItemAction(boolean pMoveUp)
	{
		mMoveUp = pMoveUp;
	}

	@Override
	public void run()
	{
		if (isEnabled())
		{
			AbstractDesignerObject lDesignerObject = (AbstractDesignerObject) getSelectedObject();

			if (lDesignerObject != null)
			{
				// true from the constructor always calls moveUp and false always calls moveDown,
				// since the flag has no setter.
				if (mMoveUp)
				{
					lDesignerObject.moveUp();
				}
				else
				{
					lDesignerObject.moveDown();
				}

				notifyActionExecuted(lDesignerObject, IContentActionListener.DesignerObjectChangeType.EDIT);
			}
		}
	}
}
