/*
 * Base for actions that shift the selected designer elements one step up or down among their
 * siblings. On run, the selection is sorted by sibling index and one MoveModelCommand per edit
 * part is built into a single compound command. The compound is ordered so that the element
 * nearest the direction of travel moves first, and the subclass decides the direction through
 * isMoveUp.
 */
package de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.actions;

import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.commands.MoveModelCommand;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.commands.TonicCompoundCommand;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.model.AbstractUIContributionModel;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.parts.AbstractPart;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.ui.IWorkbenchPart;

public abstract class AbstractMoveUpDownAction extends AbstractSelectionAction {
    public AbstractMoveUpDownAction(IWorkbenchPart part) {
        super(part);
        setEnabled(false);
    }

    /**
     * Needs at least one edit part left after filtering, and every selected AbstractPart must be
     * editable.
     */
    protected boolean calculateEnabled() {
        if (getSelectedObjects().isEmpty() || !super.calculateEnabled()) {
            return false;
        }

        return true;
    }

    public void run() {
        List selected = getSelectedObjects();
        if (selected.isEmpty()) {
            return;
        }
        // Sorting puts the selection into ascending sibling order, which the insertion on the add
        // call below relies on.
        Collections.sort(selected, new SelectedObjectIndexComparator());
        CompoundCommand result = new TonicCompoundCommand(getWorkbenchPart());
        for (Object part: selected) {
            if (part instanceof EditPart) {
                // This is the compound's own command list, so adding to it changes what the
                // compound executes.
                List commands = result.getCommands();
                AbstractUIContributionModel partModel =
                        (AbstractUIContributionModel) ((EditPart) part).getModel();
                MoveModelCommand movePartCommand = new MoveModelCommand(partModel,
                    (AbstractGraphicalEditPart) ((EditPart) part).getParent(), isMoveUp());
                // Moving up appends, so the topmost element runs first; moving down prepends, so
                // the bottommost runs first. For selected indices 2 and 3 moving down, the command
                // for 3 runs before the one for 2.
                commands.add(isMoveUp() ? result.size() : 0, movePartCommand);
            }
        }
        execute(result.unwrap());
    }

    protected abstract boolean isMoveUp();

    /**
     * Compares each part's index within its own parent's children, so parts under different
     * parents are ordered by plain position number.
     */
    private class SelectedObjectIndexComparator implements Comparator {
        public int compare(Object o1, Object o2) {
            AbstractPart part1 = (AbstractPart) o1;
            AbstractPart part2 = (AbstractPart) o2;
            if (part1.getParent().getChildren().indexOf(part1) >
                    part2.getParent().getChildren().indexOf(part2)) {
                return 1;
            }
            return -1;
        }
    }
}
