/*
 * Removes the selected designer object from its parent and reports it to listeners as a REMOVE
 * change.
 */
package de.dorrevia.mtext.workbench.templatedesigner.editor.actions;

import de.dorrevia.mtext.workbench.templatedesigner.model.AbstractDesignerObject;

public class RemoveItemAction extends AbstractAction
{
	@Override
	public void run()
	{
		if (isEnabled())
		{
			AbstractDesignerObject lDesignerObject = (AbstractDesignerObject) getSelectedObject();

			lDesignerObject.getParent().removeChild(
				lDesignerObject,
				true,
				true
			);

			// The removed object is still the notification payload, even though it has already
			// left its parent.
			notifyActionExecuted(lDesignerObject, IContentActionListener.DesignerObjectChangeType.REMOVE);
		}
	}
}
