// written from its callers
package de.dorrevia.mtext.workbench.markingdesigner.actions;

import de.dorrevia.mtext.workbench.markingdesigner.editor.CopyPasteEntry;
import de.dorrevia.mtext.workbench.markingdesigner.editor.MarkingDesignerEditor;
import de.dorrevia.mtext.workbench.markingdesigner.model.commands.PasteCommand;

import java.util.List;

import org.eclipse.gef.commands.Command;
import org.eclipse.gef.ui.actions.Clipboard;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;

/**
 * Pastes the designer objects on the GEF clipboard into the editor's model container. Only a copy
 * of this designer, a list of its own entries, is pasted; another designer's copy is not.
 */
public class PasteAction extends SelectionAction
{
    public PasteAction(IWorkbenchPart part)
    {
        super(part);
        // Enablement is computed only when queried, and each query reads the clipboard afresh.
        setLazyEnablementCalculation(true);
        setId(ActionFactory.PASTE.getId());
        setText(ActionFactory.PASTE.create(PlatformUI.getWorkbench().getActiveWorkbenchWindow()).getText());
        setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_TOOL_PASTE));
    }

    /**
     * Gives null unless the clipboard holds a non-empty list whose items are all CopyPasteEntry,
     * the part is a MarkingDesignerEditor and it has a model container; e.g. a list of one entry
     * and one string, or an empty list, gives null.
     */
    private Command createPasteCommand()
    {
        Object contents = Clipboard.getDefault().getContents();
        if (!(contents instanceof List) || ((List<?>) contents).isEmpty()
                || !((List<?>) contents).stream().allMatch(CopyPasteEntry.class::isInstance)
                || !(getWorkbenchPart() instanceof MarkingDesignerEditor))
        {
            return null;
        }
        MarkingDesignerEditor editor = (MarkingDesignerEditor) getWorkbenchPart();
        // The command receives only the model container; the clipboard checks above decide merely
        // whether a command is made.
        return editor.getModelContainer() == null ? null : new PasteCommand(editor.getModelContainer());
    }

    @Override
    protected boolean calculateEnabled()
    {
        Command command = createPasteCommand();
        return command != null && command.canExecute();
    }

    @Override
    public void run()
    {
        // Recomputed at run time because the clipboard may have changed since enablement was last
        // calculated.
        execute(createPasteCommand());
    }
}
