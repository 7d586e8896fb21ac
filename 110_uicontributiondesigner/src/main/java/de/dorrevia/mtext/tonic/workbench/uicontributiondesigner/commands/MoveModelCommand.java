/*
 * Reorders a child model inside one parent's model. The three constructors fix the source and
 * target indexes up front: from a drag location measured against the child figures, one step up or
 * down, or from an explicit slot. execute moves the model to the target index and undo moves it
 * back between the two stored indexes, each then refreshing and repainting the parent part.
 * updateIndexes re-reads the source index from the model and may shift the target.
 */
package de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.commands;

import de.dorrevia.mtext.tonic.workbench.core.property.BasicModel;
import de.dorrevia.mtext.tonic.workbench.core.property.Property;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.editors.UIContributionEditor;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.model.AbstractUIContributionModel;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.parts.AbstractPart;

import java.util.List;

import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.gef.requests.ChangeBoundsRequest;

/**
 * Command that moves a model to another position within its parent.
 */
public class MoveModelCommand extends AbstractDropCommand implements
        IModelInsertionCommand {

    private ChangeBoundsRequest mRequest;

    private AbstractUIContributionModel mChildModel;

    private AbstractGraphicalEditPart mNewParent;

    /**
     * Child's position in the parent's child list when the indexes were computed.
     */
    private int mMoveFromIndex;

    /**
     * Destination index, already lowered by one when the move goes downward.
     */
    private int mTargetIndex;

    private UIContributionEditor mEditor;

    /**
     * Creates a new command.
     */
    public MoveModelCommand(ChangeBoundsRequest request,
            AbstractUIContributionModel childModel,
            AbstractGraphicalEditPart newParent) {
        mChildModel = childModel;
        mRequest = request;
        mNewParent = newParent;
        mEditor = ((AbstractPart) newParent).getEditor();
        findIndexes();
    }

    /**
     * Creates a new move upward/downward command
     * 
     * @param childModel
     *            The model to move.
     * @param newParent
     *            The parent.
     * @param moveUp
     *            If true, move child model up, down otherwise.
     */
    public MoveModelCommand(AbstractUIContributionModel childModel,
            AbstractGraphicalEditPart newParent, boolean moveUp) {
        mEditor = ((AbstractPart) newParent).getEditor();
        mChildModel = childModel;
        mNewParent = newParent;
        findIndexes(moveUp);
    }

    public MoveModelCommand(AbstractUIContributionModel childModel,
            AbstractGraphicalEditPart newParent, int moveToIndex) {
        mEditor = ((AbstractPart) newParent).getEditor();
        mChildModel = childModel;
        mNewParent = newParent;
        mMoveFromIndex = findChildIndex();
        // Moving down lowers the slot by one, so the target counts positions in the list without
        // the child. Example: from 1 to slot 4 gives target 3, while from 4 to slot 1 stays 1.
        mTargetIndex = mMoveFromIndex < moveToIndex ? moveToIndex - 1
                : moveToIndex;
    }

    /**
     * Executes the command.
     */
    @Override
    public void execute() {
        super.execute();
        BasicModel parentModel = (BasicModel) mNewParent.getModel();
        Property<?> childrenProperty = parentModel.getChildProperty(mChildModel);
        // Without a child model the move is done by index within the child property; otherwise the
        // model itself is moved to the target index under the same parent.
        if (mChildModel == null) {
            parentModel.move(childrenProperty, mMoveFromIndex, mTargetIndex);
        } else {
            parentModel.move(mChildModel, parentModel, mTargetIndex);
        }
        // Refresh rebuilds the parent's child edit parts from the reordered model, and the repaint
        // redraws its figure.
        mNewParent.refresh();
        mNewParent.getFigure().repaint();
    }

    public void undo() {

        BasicModel parentModel = (BasicModel) mNewParent.getModel();
        Property<?> childrenProperty = parentModel.getChildProperty(mChildModel);
        // Reverses execute by moving from the target index back to the source index in the same
        // child property.
        parentModel.move(childrenProperty, mTargetIndex, mMoveFromIndex);
        mNewParent.refresh();
        mNewParent.getFigure().repaint();
    }

    /**
     * Returns true if the command can execute; false otherwise. The cases
     * considered for execution are
     * <ul>
     * <li>the parent can be edited,</li>
     * <li>the source and target index differ.</li>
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
        // Equal indexes mean the child would land where it already is, for example after a drop
        // onto the child itself or onto the one right after it.
        if (mMoveFromIndex == mTargetIndex) {
            return false;
        }
        return super.canExecute();
    }

    private void findIndexes() {
        BasicModel parentModel = (BasicModel) mNewParent.getModel();
        Property<?> childrenProperty = parentModel.getChildProperty(mChildModel);
        mMoveFromIndex = parentModel.indexOf(childrenProperty, mChildModel);
        FigureCanvas control = (FigureCanvas) mNewParent.getViewer()
                .getControl();
        Point viewLocation = control.getViewport().getViewLocation();
        List<GraphicalEditPart> childrenParts = mNewParent.getChildren();
        // -1 marks that no child lies below the drop point; it then becomes the child count, which
        // appends at the end.
        mTargetIndex = -1;
        for (GraphicalEditPart graphicalEditPart : childrenParts) {
            Point childBottomLeft = graphicalEditPart.getFigure().getBounds()
                    .getBottomLeft();
            // Strictly below, unlike DropPartCommand, which also accepts a bottom edge equal to
            // the drop point.
            if (childBottomLeft.y > mRequest.getLocation().y
                    + viewLocation.y) {
                mTargetIndex = parentModel.indexOf(childrenProperty,
                        (BasicModel) graphicalEditPart.getModel());
                break;
            }
        }
        if (mTargetIndex == -1) {
            mTargetIndex = childrenParts.size();
        }
        // Example: bottoms at 40, 80, 120 and the child at 0 dragged to y=100: the first bottom
        // below is 120 at index 2, which is lowered to 1.
        if (mMoveFromIndex < mTargetIndex) {
            mTargetIndex--;
        }
    }

    @Override
    public void updateIndexes(int indexChange) {
        mMoveFromIndex = findChildIndex();
        // The source is re-read from the model first, and the target is shifted only when the
        // child sits after it.
        if (mMoveFromIndex > mTargetIndex) {
            mTargetIndex += indexChange;
        }
    }

    private void findIndexes(boolean moveUp) {
        mMoveFromIndex = findChildIndex();
        // Example: a child at 2 gets target 1 when moving up and 3 when moving down.
        mTargetIndex = moveUp ? mMoveFromIndex - 1 : mMoveFromIndex + 1;
    }

    @Override
    protected void prepareExecution() {
        mEditor.getSelectionManager().storeUndoSelectionIndexes();
    }

    private int findChildIndex() {
        BasicModel parentModel = (BasicModel) mNewParent.getModel();
        Property<?> childrenProperty = parentModel.getChildProperty(mChildModel);
        return parentModel.indexOf(childrenProperty, mChildModel);
    }

    @Override
    public int generateRedoIndex() {
        // Redo and undo both locate the moved model with the inherited findIndex, starting from
        // the editor's top content part.
        AbstractPart editPart = (AbstractPart) mEditor.getViewer()
                .getRootEditPart().getChildren().get(0);
        return findIndex(editPart, mChildModel);
    }

    @Override
    public int generateUndoIndex() {
        AbstractPart editPart = (AbstractPart) mEditor.getViewer()
                .getRootEditPart().getChildren().get(0);
        return findIndex(editPart, mChildModel);
    }
}
