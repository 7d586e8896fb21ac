/*
 * Action that inserts given UI contribution models under a parent at one target position as a
 * single compound command. The target parent is stored as a model and resolved to its edit part
 * through the editor only when the action runs, and every model becomes one InsertModelCommand in
 * a DropModelCompoundCommand.
 */
package de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.actions;

import de.dorrevia.mtext.tonic.workbench.core.property.BasicModel;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.commands.DropModelCompoundCommand;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.commands.InsertModelCommand;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.editors.UIContributionEditor;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.model.AbstractUIContributionModel;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.parts.AbstractPart;

import java.util.List;

import org.eclipse.ui.IWorkbenchPart;

public class InsertUIContributionAction extends AbstractSelectionAction {
    private UIContributionEditor mUIContributionEditor;
    private List<AbstractUIContributionModel> mModelsToInsert;
    private BasicModel mNewParent;
    private int mTargetIndex;

    /**
     * This constructor leaves the editor, the models, the parent and the index unset.
     */
    public InsertUIContributionAction(IWorkbenchPart part) {
        super(part);
    }

    public InsertUIContributionAction(IWorkbenchPart part,
            List<AbstractUIContributionModel> modelsToInsert,
            BasicModel newParent,
            int targetIndex)
    {
        super(part);
        // The workbench part must be a UIContributionEditor, or this cast throws
        // ClassCastException.
        mUIContributionEditor = (UIContributionEditor) part;
        mModelsToInsert = modelsToInsert;
        mNewParent = newParent;
        mTargetIndex = targetIndex;
    }

    public void run() {
        // Looking up the edit part here uses the editor's view at run time, not the one at
        // construction.
        AbstractPart newParent = mUIContributionEditor.findByElement(mNewParent);

        DropModelCompoundCommand compoundCommand = new DropModelCompoundCommand(mUIContributionEditor);

        for (AbstractUIContributionModel modelToInsert: mModelsToInsert) {
            // Every model is given the same target index; the final order is left to
            // InsertModelCommand.
            InsertModelCommand insertCommand =
                    new InsertModelCommand(modelToInsert, newParent, mTargetIndex);
            compoundCommand.add(insertCommand);
        }

        execute(compoundCommand);
    }
}
