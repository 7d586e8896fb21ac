/*
 * Shared base for the designer's selection actions. It narrows the GEF selection to graphical edit
 * parts, disables the action when any selected part cannot be edited, and wraps every command
 * execution in the editor's start and end execution calls. Subclasses build commands from
 * getSelectedObjects and then pass them to execute.
 */
package de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.actions;

import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.editors.UIContributionEditor;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.parts.AbstractPart;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.ui.IWorkbenchPart;

abstract class AbstractSelectionAction extends SelectionAction {
    public AbstractSelectionAction(IWorkbenchPart part) {
        super(part);
    }

    /**
     * Returns the original list when every entry is a graphical edit part, including when it is
     * empty. Returns an empty list when nothing qualifies, and otherwise a new list of just the
     * edit parts. For example, a selection holding one part and one other object yields a list
     * with only that part.
     */
    protected List getSelectedObjects() {
        List result = super.getSelectedObjects();
        boolean sane = true;
        boolean empty = true;
        for (Object o: result) {
            if (o instanceof AbstractGraphicalEditPart) {
                empty = false;
            }
            else {
                sane = false;
            }
        }
        if (!sane) {
            if (empty) {
                return Collections.EMPTY_LIST;
            }
            else {
                ArrayList parts = new ArrayList();
                for (Object o: result) {
                    if (o instanceof AbstractGraphicalEditPart) {
                        parts.add((AbstractGraphicalEditPart) o);
                    }
                }
                return parts;
            }
        }
        return result;

    }

    /**
     * Selected objects that are not AbstractParts never block enablement; a single non-editable
     * part does.
     */
    protected boolean calculateEnabled() {
        List selectedObjects = getSelectedObjects();
        for (Object object: selectedObjects) {
            if (object instanceof AbstractPart) {
                if (!((AbstractPart) object).canBeEdited()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The finally block makes sure endExecution runs even when the command throws, so start and
     * end stay paired.
     */
    protected void execute(Command command) {
        IWorkbenchPart workbenchPart = getWorkbenchPart();
        if (workbenchPart instanceof UIContributionEditor) {
            ((UIContributionEditor) workbenchPart).startExecution();
        }
        try {
            super.execute(command);
        }
        finally {
            if (workbenchPart instanceof UIContributionEditor) {
                ((UIContributionEditor) workbenchPart).endExecution();
            }
        }
    }
}
