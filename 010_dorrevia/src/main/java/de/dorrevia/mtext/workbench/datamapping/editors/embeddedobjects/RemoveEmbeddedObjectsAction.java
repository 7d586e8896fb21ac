/*
 * Asks for confirmation, showing the selected object's alias in a formatted question, and on yes
 * reports a REMOVE change for the selected object to its listeners, which carry out the removal.
 */
package de.dorrevia.mtext.workbench.datamapping.editors.embeddedobjects;

import de.dorrevia.mtext.workbench.common.property.EmbeddedObjectData;
import de.dorrevia.mtext.workbench.datamapping.Messages;

import java.text.MessageFormat;

import org.eclipse.jface.dialogs.MessageDialog;

public class RemoveEmbeddedObjectsAction extends
		AbstractEmbeddedObjectsAction
{
	public RemoveEmbeddedObjectsAction()
	{
		super();
	}

	@Override
	public void run()
	{
		// The dialog opens only while the action is enabled and an object is selected.
		if (!isEnabled())
			return;
		
        String title = Messages.getString("EmbeddedObjects.Dialog.Title_REMOVE");
        String questionF = Messages.getString("EmbeddedObjects.Remove_Question_F");
        EmbeddedObjectData data = (EmbeddedObjectData) getSelectedObject();
        if (data == null)
        	return;
        String question = MessageFormat.format(questionF, data.getAlias()); 
        
		boolean answeer = MessageDialog.openQuestion(getShell(), title, question);
		
		if (answeer)
		{
			Object selectedObject = getSelectedObject();
			notifyActionExecuted(selectedObject,
					AbstractEmbeddedObjectsAction.IContentActionListener.EmbeddedObjectsChangeType.REMOVE);
		}
	}
}
