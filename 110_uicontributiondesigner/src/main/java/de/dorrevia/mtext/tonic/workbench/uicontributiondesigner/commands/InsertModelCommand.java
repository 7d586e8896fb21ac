/*
 * Inserts a copy of a given model into a parent part's model at a fixed index. execute clones the
 * source model on every run, so the model handed to the constructor is never itself added to the
 * parent. updateIndexes shifts the target index, and the redo/undo index methods pass the inserted
 * model, or a related one, to the inherited findIndex, starting from the editor's top content
 * part.
 */
package de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.commands;

import de.dorrevia.mtext.tonic.workbench.core.property.BasicModel;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.editors.UIContributionEditor;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.model.AbstractUIContributionModel;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.parts.AbstractPart;

import org.eclipse.gef.GraphicalEditPart;

/**
 * Command that inserts a clone of a model into a parent at a given index.
 */
public class InsertModelCommand extends AbstractDropCommand implements
        IModelInsertionCommand {

    private UIContributionEditor mEditor;

    private AbstractPart mNewParent;

    private int mTargetIndex;

    private AbstractUIContributionModel mChildModel;

    /**
     * Creates a new command.
     */
    public InsertModelCommand(AbstractUIContributionModel childModel,
            AbstractPart newParent, int targetIndex) {
        mEditor = newParent.getEditor();
        mNewParent = newParent;
        mTargetIndex = targetIndex;
        mChildModel = childModel;
    }

    /**
     * Executes the command.
     */
    @Override
    public void execute() {
        super.execute();
        BasicModel newParentModel = (BasicModel) mNewParent.getModel();
        // A fresh clone is made on each execute, so repeated execution adds distinct model
        // objects.
        AbstractUIContributionModel clonedModel = mChildModel.clone();

        newParentModel.add(newParentModel.getChildProperty(clonedModel),
                mTargetIndex, clonedModel);
    }

    @Override
    public void updateIndexes(int indexChange) {
        mTargetIndex += indexChange;
    }

    @Override
    protected void prepareExecution() {
        mEditor.getSelectionManager().storeUndoSelectionIndexes();
    }

    @Override
    public int generateRedoIndex() {
        AbstractPart editPart = (AbstractPart) mEditor.getViewer()
                .getRootEditPart().getChildren().get(0);
        // Reads the child edit part at the target index, so it expects the parent's edit-part
        // children to have been refreshed and to follow model order after the insert.
        BasicModel droppedModel = (BasicModel) ((GraphicalEditPart) mNewParent
                .getChildren().get(mTargetIndex)).getModel();
        return findIndex(editPart, droppedModel);
    }

    @Override
    public int generateUndoIndex() {
        AbstractPart editPart = (AbstractPart) mEditor.getViewer()
                .getRootEditPart().getChildren().get(0);
        // The original model is looked up, not the clone, so a part is found only if that model
        // itself is shown in the editor.
        AbstractPart childPart = mEditor.findByElement(mChildModel);
        if (childPart == null) {
            /*
             * no part is displayed for the child model, so the index of the
             * new parent's model is used.
             */
            return findIndex(editPart, (BasicModel) mNewParent.getModel());
        } else {
            return findIndex(editPart, (BasicModel) mChildModel);
        }
    }
}
