package de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.commands;

import de.dorrevia.mtext.tonic.workbench.core.property.BasicModel;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.editors.UIContributionEditor;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.model.AbstractUIContributionModel;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.parts.AbstractPart;

/**
 * Command that moves a model from its current parent to a new parent at a
 * given index.
 */
public class MoveToParentModelCommand extends AbstractDropCommand implements
        IModelInsertionCommand {

    private UIContributionEditor mEditor;

    private AbstractUIContributionModel mChildModel;

    private AbstractPart mNewParent;

    private int mTargetIndex;

    /**
     * Creates a new command.
     */
    public MoveToParentModelCommand(AbstractUIContributionModel childModel,
            AbstractPart newParent, int targetIndex) {
        // The target index refers to the new parent's children.
        mEditor = newParent.getEditor();
        mChildModel = childModel;
        mNewParent = newParent;
        mTargetIndex = targetIndex;
    }

    /**
     * Executes the command.
     */
    @Override
    public void execute() {
        super.execute();
        // find the models for the new parent and moving model
        AbstractPart childPart = mEditor.findByElement(mChildModel);
        BasicModel movingPartParentModel = (BasicModel) childPart.getParent()
                .getModel();
        // remove dropped model from old parent list and put it to the new
        // location
        movingPartParentModel.move(mChildModel, mNewParent.getModel(),
                mTargetIndex);
    }

    @Override
    public void updateIndexes(int indexChange) {
        // Shifts the given index by indexChange instead of recomputing it.
        mTargetIndex += indexChange;
    }

    @Override
    protected void prepareExecution() {
        mEditor.getSelectionManager().storeUndoSelectionIndexes();
    }

    @Override
    public int generateRedoIndex() {
        // Redo and undo both locate the moved model below the root's first child, wherever it
        // currently is.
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
