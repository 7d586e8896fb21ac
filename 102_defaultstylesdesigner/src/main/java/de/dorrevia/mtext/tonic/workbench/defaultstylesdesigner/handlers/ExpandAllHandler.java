/*
 * Expands every node in the active Default Styles Designer editor when the command runs. Other
 * active parts are ignored.
 */
package de.dorrevia.mtext.tonic.workbench.defaultstylesdesigner.handlers;

import de.dorrevia.mtext.tonic.workbench.defaultstylesdesigner.editors.DefaultStylesDesignerEditor;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.handlers.HandlerUtil;

public class ExpandAllHandler extends AbstractHandler
{
  @Override
  public Object execute(ExecutionEvent event) throws ExecutionException
  {
    // The checked lookup throws ExecutionException when the event has no active workbench window.
    IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindowChecked(event);
    IWorkbenchPart activePart = window.getPartService().getActivePart();
    if (activePart instanceof DefaultStylesDesignerEditor)
    {
      ((DefaultStylesDesignerEditor) activePart).expandAll();
    }
    // The command API expects null as the result.
    return null;
  }
}
