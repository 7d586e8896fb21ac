/*
 * Turns a left or right arrow key press into a page change in the active image inspector editor by
 * running that editor's previous-page or next-page toolbar action; other editors, other keys and
 * non-SWT triggers do nothing.
 */
package de.dorrevia.mtext.workbench.imageinspector.commands;

import de.dorrevia.mtext.workbench.imageinspector.editors.ImageInspectorEditor;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PlatformUI;

public class ChangePageHandler extends AbstractHandler {
	public Object execute(ExecutionEvent event) throws ExecutionException {
		IEditorPart activeEditorPart =
			PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();

		if (activeEditorPart instanceof ImageInspectorEditor) {
			ImageInspectorEditor editor = (ImageInspectorEditor)activeEditorPart;

			// The trigger is an SWT event only for key-bound invocations, so a menu or
			// programmatic call falls through and returns null.
			if (event.getTrigger() instanceof Event) {
				Event keyEvent = (Event)event.getTrigger();

				int keyCode = keyEvent.keyCode;
				if (keyCode == SWT.ARROW_LEFT) {
					editor.getActionBarContributor().getPreviousImagePage().run();
				} else if (keyCode == SWT.ARROW_RIGHT) {
					editor.getActionBarContributor().getNextImagePage().run();
				}
			}
		}

		return null;
	}
}
