/*
 * Builds one combine command from the text window parts in the current selection. The command is
 * passed the editor's guideline handler, the editor itself and the space-separated flag.
 * Subclasses pick that flag through their constructors and supply the resource id for the command
 * label.
 */
package de.dorrevia.mtext.workbench.forms.actions;

import de.dorrevia.mtext.workbench.forms.FormsEditorPlugin;
import de.dorrevia.mtext.workbench.forms.Localizator;
import de.dorrevia.mtext.workbench.forms.editors.FormsDesignerGraphicalEditor;
import de.dorrevia.mtext.workbench.forms.editors.GuidelineHandler;
import de.dorrevia.mtext.workbench.forms.model.command.CombineTextFieldsCommand;
import de.dorrevia.mtext.workbench.forms.parts.TextWindowEditorPart;

import java.util.Iterator;
import java.util.List;

import org.eclipse.gef.commands.Command;
import org.eclipse.ui.IWorkbenchPart;

public abstract class AbstractCombineTextFieldsAction extends SelectionManipulationAction {
    
    /**
     * Passed unchanged to every CombineTextFieldsCommand this action builds; true combines the
     * fields separated by spaces.
     */
    private boolean mSpaceSeparated;
    
    public AbstractCombineTextFieldsAction(IWorkbenchPart part, boolean spaceSeparated) {
        super(part);
        mSpaceSeparated = spaceSeparated;
    }
    
    public AbstractCombineTextFieldsAction(IWorkbenchPart part, int style, boolean spaceSeparated) {
        super(part, style);
        mSpaceSeparated = spaceSeparated;
    }
    
    @Override
    Command createCommand(List<Object> selectedObjects) {
        // A null or empty selection yields no command, so the action has nothing to execute.
        if (selectedObjects == null || selectedObjects.isEmpty())
            return null;
        // The cast assumes the action is registered on a FormsDesignerGraphicalEditor; any other
        // part throws ClassCastException here.
        FormsDesignerGraphicalEditor formsDesigner = (FormsDesignerGraphicalEditor)getWorkbenchPart();
        GuidelineHandler guidelineHandler = formsDesigner.getGuidelineHandler();
        CombineTextFieldsCommand cmd = null;
        Iterator<Object> it = selectedObjects.iterator();
        while (it.hasNext()) {
            Object o = it.next();
            TextWindowEditorPart textPart;
            if (o instanceof TextWindowEditorPart &&
                (textPart = (TextWindowEditorPart)o) != null) {
                // The command is created only on the first text window part, so a selection
                // without one returns null.
                if (cmd == null) {
                    Localizator localizator = FormsEditorPlugin.getDefault().getLocalizator();
                    // The label key is "ac_" plus the subclass resource id, for example
                    // "ac_COMBINE_TEXT_FIELDS".
                    cmd = new CombineTextFieldsCommand(localizator.getLabel("ac_" + getResourceId()),
                        guidelineHandler, formsDesigner,
                        mSpaceSeparated);
                }
                cmd.addElement(textPart);
            }
        }
        // Holds every text window part of the selection in selection order; parts of other types
        // are skipped silently.
        return cmd;
    }

}
