/*
 * Jumps from a designer object to its element in the XML configuration editor. It saves the
 * designer's state, then opens or reuses that editor on the same input. It selects the element
 * through an XPath built by the object. Selecting the element is not undoable, and an editor that
 * fails to open is logged instead of thrown.
 */
package de.dorrevia.mtext.workbench.markingdesigner.model.commands;

import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.markingdesigner.editor.MarkingDesignerEditor;
import de.dorrevia.mtext.workbench.markingdesigner.model.AbstractDesignerObject;
import de.dorrevia.tools.xml.config.ui.editors.XMLMultiPageEditor;

import org.eclipse.gef.commands.Command;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.internal.Workbench;

public class SelectElementInEditorCommand extends Command
{
    /**
     * Editor id passed to openEditor; the same id is used with MATCH_ID to find an already open
     * instance.
     */
    private static final String MOMS_CONF_EDITOR_ID = "de.dorrevia.tools.xml.config.moms.editors.XMLMultiPageEditor";

    private AbstractDesignerObject mObject;
    private MarkingDesignerEditor mEditor;

    public SelectElementInEditorCommand(AbstractDesignerObject object, MarkingDesignerEditor editor)
    {
        this.mObject = object;
        this.mEditor = editor;
    }

    public boolean canUndo()
    {
    	return false;
    }

    /**
     * Only requires an object; execute also needs a non-null editor and an active workbench window
     * and page.
     */
    public boolean canExecute()
    {
        if (this.mObject != null)
        {
            return true;
        }
        return false;
    }

    public void execute()
    {
    	// save the current editor state
    	this.mEditor.saveCurrentState();
    	
    	// open the moms conf editor
        Workbench wb = Workbench.getInstance();
        IWorkbenchPage page = wb.getActiveWorkbenchWindow()
				.getActivePage();
        try {
            // MATCH_INPUT | MATCH_ID reuses an open editor with both the same input and the same
            // id instead of opening a second one, and true activates it.
            IEditorPart editor = page.openEditor(this.mEditor.getEditorInput(), MOMS_CONF_EDITOR_ID, true,
                    IWorkbenchPage.MATCH_INPUT | IWorkbenchPage.MATCH_ID);
            // Skips selection when the opened part is some other editor type, so the object's
            // XPath is only built when it can be used.
            if (editor instanceof XMLMultiPageEditor)
            {
                String xPath = this.mObject.createXPath();
                ((XMLMultiPageEditor) editor).selectElementByXPath(xPath);
            }
        } catch (PartInitException e) {
            // The failure is logged and swallowed, so execute returns normally and the designer
            // state stays saved.
            CommonPlugin.logError(this.getClass(), e.getMessage(), e);
        }
    }
}
