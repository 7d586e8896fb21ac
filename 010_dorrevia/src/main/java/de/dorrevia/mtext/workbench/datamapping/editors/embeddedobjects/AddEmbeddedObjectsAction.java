/*
 * Opens the embedded object dialog on a new, empty EmbeddedObjectData; only on OK are the dialog
 * values written into it and the object reported to the listeners as an ADD.
 */
package de.dorrevia.mtext.workbench.datamapping.editors.embeddedobjects;

import de.dorrevia.mtext.workbench.common.property.EmbeddedObjectData;
import de.dorrevia.mtext.workbench.datamapping.Messages;

import org.eclipse.jface.window.Window;

/**
 * This action adds a new EmbeddedObject definition to the EmbeddedObject list.
 * 
 */
public class AddEmbeddedObjectsAction extends AbstractEmbeddedObjectsAction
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
			
			// New EmbeddedObject configuration
			EmbeddedObjectData ea = new EmbeddedObjectData();
			
			// Nothing was loaded, so the dialog starts blank and fills the alias from the file
			// name until the user types an alias.
			int result = dialog.open();
			if (result == Window.OK) {
				
				dialog.save(ea);

				notifyActionExecuted(ea, AbstractEmbeddedObjectsAction.IContentActionListener.EmbeddedObjectsChangeType.ADD);
			}
		}
	}
}
