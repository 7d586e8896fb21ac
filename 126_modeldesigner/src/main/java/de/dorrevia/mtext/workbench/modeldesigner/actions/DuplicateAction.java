/*
 * Duplicate action for the model designer that copies the selected elements and then pastes them
 * into the editor. Both steps form one compound command, run through the inherited execute so that
 * one undo reverses them together. The command is rebuilt from the current selection both for
 * enablement and for running. The action's id is a fixed constant, while its text and tooltip come
 * from the plugin's localizator under a key formed from the resource id.
 */
package de.dorrevia.mtext.workbench.modeldesigner.actions;

import de.dorrevia.mtext.workbench.modeldesigner.Localizator;
import de.dorrevia.mtext.workbench.modeldesigner.Messages;
import de.dorrevia.mtext.workbench.modeldesigner.ModelDesignerPlugin;
import de.dorrevia.mtext.workbench.modeldesigner.editor.ModelDesignerGraphicalEditor;
import de.dorrevia.mtext.workbench.modeldesigner.model.AbstractModelObject;
import de.dorrevia.mtext.workbench.modeldesigner.model.command.AbstractMultiSelectionCommand;
import de.dorrevia.mtext.workbench.modeldesigner.model.command.CopyCommand;
import de.dorrevia.mtext.workbench.modeldesigner.model.command.PasteCommand;
import de.dorrevia.mtext.workbench.modeldesigner.parts.AbstractModelObjectEditPart;
import de.dorrevia.mtext.workbench.modeldesigner.parts.RootModelContainerEditPart;

import java.util.Iterator;
import java.util.List;

import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.ui.IWorkbenchPart;

public class DuplicateAction extends SelectionAction
{
    public DuplicateAction(IWorkbenchPart part)
    {
        super(part);
        setLazyEnablementCalculation(true);
    }

    public DuplicateAction(IWorkbenchPart part, int style)
    {
        super(part, style);
        setLazyEnablementCalculation(true);
    }

    protected void init()
    {
        super.init();

        Localizator localizator = ModelDesignerPlugin.getDefault().getLocalizator();

        setId(getActionId());

        // With the resource id DUPLICATE this key is ac_DUPLICATE, used for both label and hint.
        String resourceId = "ac_" + getResourceId();

        setText(localizator.getLabel(resourceId));
        setToolTipText(localizator.getHint(resourceId));
        setEnabled(false);
    }

    private static final String ACTION_ID = "de.dorrevia.mtext.workbench.modeldesigner.duplicate";

    public static String getActionId()
    {
        return ACTION_ID;
    }

    public static String getResourceId()
    {
        return "DUPLICATE";
    }

    protected boolean calculateEnabled()
    {
        Command cmd = createCommand(getSelectedObjects());
        if (cmd == null)
        {
            return false;
        }

        return cmd.canExecute();
    }

    public void run()
    {
        execute(createCommand(getSelectedObjects()));
    }

    private Command createCommand(List<Object> selectedObjects)
    {
        if (selectedObjects == null || selectedObjects.isEmpty())
        {
            return null;
        }

        CompoundCommand cmd = new CompoundCommand()
        {
            public String getLabel()
            {
                return Messages.getString("DuplicateAction.CAPTION");
            }
        };

        AbstractMultiSelectionCommand copy = null;
        for (Iterator<Object> it = selectedObjects.iterator(); it.hasNext();)
        {
            Object ep = it.next();

            if (ep instanceof AbstractModelObjectEditPart && !(ep instanceof RootModelContainerEditPart))
            {
                AbstractModelObjectEditPart part = (AbstractModelObjectEditPart)ep;
                AbstractModelObject child = (AbstractModelObject)part.getModel();

                // One copy command collects every qualifying element; it is created lazily so that
                // a selection without such parts adds nothing.
                if (copy == null)
                {
                    copy = new CopyCommand(true);
                    cmd.add(copy);
                }

                copy.addElement(child);
            }
        }

        // The paste is appended after the copy so it runs once the copy has executed, and only
        // when something was copied and the action sits in a model designer graphical editor; in
        // any other part the compound holds only the copy.
        if (copy != null)
        {
            IWorkbenchPart part = getWorkbenchPart();
            if (part instanceof ModelDesignerGraphicalEditor editorPart)
            {
                cmd.add(new PasteCommand(editorPart));
            }
        }

        // An empty compound, from a selection with no qualifying part, reports that it cannot
        // execute, so the action stays disabled.
        return cmd;
    }
}
