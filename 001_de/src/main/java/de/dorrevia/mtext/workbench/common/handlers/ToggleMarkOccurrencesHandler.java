/*
 * Toggles occurrence marking on an MTextSourceEditor, either active on its own or shown as the
 * selected page of a multi-page editor, using the command and state ids given to the base class.
 */
package de.dorrevia.mtext.workbench.common.handlers;

import de.dorrevia.mtext.workbench.common.editor.MTextSourceEditor;

import org.eclipse.core.commands.IHandler;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.part.MultiPageEditorPart;

public class ToggleMarkOccurrencesHandler extends AbstractToggleStateHandler implements
  IHandler
{

  public ToggleMarkOccurrencesHandler() {
    super("de.dorrevia.mtext.workbench.common.toggleMarkOccurrences",
      "de.dorrevia.mtext.workbench.common.toggleMarkOccurrencesState");
  }

  @Override
  protected boolean checkActivePart(IWorkbenchPart activePart) {
    return unwrap(activePart) instanceof MTextSourceEditor;
  }

  private Object unwrap(IWorkbenchPart activePart) {
    // For a multi-page editor only the selected page is tested, so the command applies when that
    // page is the source editor.
    if (activePart instanceof MultiPageEditorPart)
      return ((MultiPageEditorPart) activePart).getSelectedPage();
    return activePart;
  }

  @Override
  protected void setValue(IWorkbenchPart activePart, boolean value) {
    // The cast succeeds only for parts that checkActivePart accepts; any other part throws
    // ClassCastException.
    MTextSourceEditor editor = (MTextSourceEditor) unwrap(activePart);
    editor.setMarkOccurrences(value);
  }

}
