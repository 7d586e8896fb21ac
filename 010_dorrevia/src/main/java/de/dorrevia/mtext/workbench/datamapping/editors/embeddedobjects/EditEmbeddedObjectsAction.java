/*
 * Edits the selected object, cast to EmbeddedObjectData, in place: its values go into the dialog
 * and are written back only on OK. The same instance is then reported to the listeners as an EDIT.
 */
package de.dorrevia.mtext.workbench.datamapping.editors.embeddedobjects;

import de.dorrevia.mtext.workbench.common.property.EmbeddedObjectData;
import de.dorrevia.mtext.workbench.datamapping.Messages;

import org.eclipse.jface.window.Window;

/**
 * This action edits the selected EmbeddedObject definition.
 * 
 */
public class EditEmbeddedObjectsAction extends AbstractEmbeddedObjectsAction
{
	/*
	 * (non-Javadoc)
	 *
	 * @see java.lang.Runnable#run()
	 */
	public void run()
	{
		if (isEnabled()) {
			EmbeddedObjectDialog dialog = new EmbeddedObjectDialog(getShell(), getProject());
			dialog.setTitle(Messages.getString("EmbeddedObjects.Dialog.Title"));
			
			EmbeddedObjectData ea = (EmbeddedObjectData) getSelectedObject();
			
			// Must come before open(), because the dialog copies its fields into the text controls
			// when its area is created; it also stops the alias from being replaced from the file
			// name.
			dialog.load(ea);
			
			int result = dialog.open();
			if (result == Window.OK) {
				dialog.save(ea);
				notifyActionExecuted(ea, AbstractEmbeddedObjectsAction.IContentActionListener.EmbeddedObjectsChangeType.EDIT);
			}
		}
	}
}
