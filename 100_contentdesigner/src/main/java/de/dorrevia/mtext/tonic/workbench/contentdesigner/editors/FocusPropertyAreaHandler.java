/*
 * Command handler that moves focus to the property area of the active content designer by
 * performing FOCUS_PROPERTY_AREA on its designer page's controller. Any other active editor, or
 * none, makes the command do nothing, and the handler always returns null.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.editors;

import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.module.ActionCode;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ui.ContentDesignerController;
import de.dorrevia.mtext.workbench.common.util.EclipseUtils;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.IEditorPart;

public class FocusPropertyAreaHandler extends AbstractHandler
{
	public Object execute(ExecutionEvent event) throws ExecutionException
	{
		IEditorPart part = EclipseUtils.getActiveWorkbenchEditor();
		if (part instanceof ContentDesigner)
		{
			ContentDesigner editor = (ContentDesigner) part;
			ContentDesignerController controller = editor.getDesignerPage().getController();
			try
			{
				// The action gets null as its argument.
				controller.performAction(ActionCode.FOCUS_PROPERTY_AREA, null);
			}
			catch (OperationFailedException e)
			{
				// A failed action is ignored
			}
		}
		return null;
	}

}
