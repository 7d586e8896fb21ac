/*
 * Moves an existing edit part's model into a new parent model during a GEF drag. The constructor
 * works out the insert index once, from the drop location measured against the new parent's child
 * figures. execute then adds the dragged model at that index, under the child property the parent
 * picks for it. updateIndexes shifts the stored index, canExecute gates on editability and part
 * kinds, and the redo/undo index methods locate the dragged model from the editor's top content
 * part.
 */
package de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.commands;

import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.workbench.core.property.BasicModel;
import de.dorrevia.mtext.tonic.workbench.core.property.Property;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.editors.UIContributionEditor;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.parts.AbstractParentPart;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.parts.AbstractPart;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.parts.UIContributionPart;

import java.util.List;

import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.gef.requests.ChangeBoundsRequest;

/**
 * Command that drops a part into a new parent at the index matching the drop
 * location.
 */
public class DropPartCommand extends AbstractDropCommand implements
        IModelInsertionCommand {

    /**
     * Drag request; only its location is read, and only while the constructor computes the insert
     * index.
     */
    ChangeBoundsRequest mRequest;

    /**
     * Dragged edit part whose model gets added; prepareExecution and the index methods cast it to
     * AbstractPart, so it must be one for them to work.
     */
    EditPart mPartToDrop;

    Object mConstraint;

    AbstractGraphicalEditPart mNewParent;

    /**
     * Target position in the parent's child list, fixed in the constructor and changed afterwards
     * only by updateIndexes.
     */
    int mAddToIndex;

    /**
     * Creates a new command.
     */
    public DropPartCommand(ChangeBoundsRequest request, EditPart child,
            Object constraint, AbstractGraphicalEditPart newParent) {
        mRequest = request;
        mPartToDrop = child;
        mConstraint = constraint;
        mNewParent = newParent;
        mAddToIndex = findInsertIndex();
    }

    /**
     * Executes the command.
     */
    public void execute() {
        super.execute();
        BasicModel modelToAdd = (BasicModel) mPartToDrop.getModel();
        BasicModel newParentModel = (BasicModel) mNewParent.getModel();
        // The parent chooses the child property for the given model, and findInsertIndex makes the
        // same choice, so the stored index refers to the same list.
        Property<?> newParentChildrenproperty = newParentModel
                .getChildProperty(modelToAdd);
        newParentModel.add(newParentChildrenproperty, mAddToIndex, modelToAdd);
    }

    private int findInsertIndex() {
        BasicModel newParentModel = (BasicModel) mNewParent.getModel();
        Property<?> newParentChildrenproperty = newParentModel
                .getChildProperty((BasicModel) mPartToDrop.getModel());
        // The request location is relative to the visible viewport while figure bounds are in
        // content coordinates; adding the scroll offset puts both in the same space.
        FigureCanvas control = (FigureCanvas) mNewParent.getViewer()
                .getControl();
        Point viewLocation = control.getViewport().getViewLocation();
        List<GraphicalEditPart> childrenParts = mNewParent.getChildren();
        if (Utils.isEmpty(childrenParts)) {
            return 0;
        }
        // Children are scanned in edit-part order and the first whose bottom edge is at or below
        // the drop point wins. Example: bottoms at y=40, 80, 120 and a drop at y=50 with no
        // scroll: 40 < 50, 80 >= 50, so the index of the second child's model, 1, is returned.
        for (GraphicalEditPart graphicalEditPart : childrenParts) {
            Point childBottomLeft = graphicalEditPart.getFigure().getBounds()
                    .getBottomLeft();
            if (childBottomLeft.y >= mRequest.getLocation().y
                    + viewLocation.y) {
                return newParentModel
                        .indexOf(newParentChildrenproperty,
                                (BasicModel) graphicalEditPart.getModel());
            }
        }
        // Reached when the drop point lies below every child's bottom edge.
        return -1;
    }

    /**
     * Returns true if the command can execute; false otherwise. The cases
     * considered for execution are
     * <ul>
     * <li>the new parent and the dropped part can be edited,</li>
     * <li>the new parent is a parent part and the dropped part is not a UI
     * contribution part.</li>
     * </ul>
     * 
     * @return true, if the command can execute
     */
    @Override
    public boolean canExecute() {
        if (mNewParent instanceof AbstractPart) {
            if (!((AbstractPart) mNewParent).canBeEdited()) {
                return false;
            }
        }
        if (mPartToDrop instanceof AbstractPart) {
            if (!((AbstractPart) mPartToDrop).canBeEdited()) {
                return false;
            }
        }
        if (mNewParent instanceof AbstractParentPart
                && !(mPartToDrop instanceof UIContributionPart)) {
            return super.canExecute();
        }
        return false;
    }

    @Override
    public void updateIndexes(int indexChange) {
        mAddToIndex += indexChange;
    }

    @Override
    protected void prepareExecution() {
        // Records the selection indexes for undo through the editor of the dropped part.
        UIContributionEditor editor = ((AbstractPart) mPartToDrop).getEditor();
        editor.getSelectionManager().storeUndoSelectionIndexes();
    }

    @Override
    public int generateRedoIndex() {
        // Redo and undo both search from the first child of the viewer's root edit part for the
        // dragged model, using the inherited findIndex.
        UIContributionEditor editor = ((AbstractPart) mPartToDrop).getEditor();
        AbstractPart editPart = (AbstractPart) editor.getViewer()
                .getRootEditPart().getChildren().get(0);
        return findIndex(editPart, (BasicModel) mPartToDrop.getModel());
    }

    @Override
    public int generateUndoIndex() {
        UIContributionEditor editor = ((AbstractPart) mPartToDrop).getEditor();
        AbstractPart editPart = (AbstractPart) editor.getViewer()
                .getRootEditPart().getChildren().get(0);
        return findIndex(editPart, (BasicModel) mPartToDrop.getModel());
    }
}
