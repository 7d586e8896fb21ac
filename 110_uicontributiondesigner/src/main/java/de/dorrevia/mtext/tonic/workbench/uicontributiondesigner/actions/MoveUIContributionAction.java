/*
 * Moves a list of contribution models under a target parent model at a given index, as one
 * undoable step. The constructor casts the workbench part to the editor. run finds the target
 * parent's edit part and builds one command per moving model: a reorder if the model already sits
 * under that parent, otherwise a reparenting move. The commands are collected in a
 * DropModelCompoundCommand, which shifts the index for each command after the first, and the
 * compound is passed to the inherited execute.
 */
package de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.actions;

import de.dorrevia.mtext.tonic.workbench.core.property.BasicModel;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.commands.DropModelCompoundCommand;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.commands.MoveModelCommand;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.commands.MoveToParentModelCommand;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.editors.UIContributionEditor;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.model.AbstractUIContributionModel;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.parts.AbstractPart;

import java.util.List;

import org.eclipse.ui.IWorkbenchPart;

public class MoveUIContributionAction extends AbstractSelectionAction
{
	private UIContributionEditor mUIContributionEditor;
	private List<AbstractUIContributionModel> mMovingModels;
	private BasicModel mNewParent;
	private int mTargetIndex;

	public MoveUIContributionAction(IWorkbenchPart part, List<AbstractUIContributionModel> movingModels, BasicModel newParent, int targetIndex)
	{
		super(part);
		// The part must be a UIContributionEditor, or this cast throws a ClassCastException.
		mUIContributionEditor = (UIContributionEditor) part;
		mMovingModels = movingModels;
		mNewParent = newParent;
		mTargetIndex = targetIndex;
	}

	@Override
	public void run()
	{
		final AbstractPart newPart = mUIContributionEditor.findByElement(mNewParent);
		
		DropModelCompoundCommand compoundCommand = new DropModelCompoundCommand(mUIContributionEditor);

		for (AbstractUIContributionModel movingModel : mMovingModels)
		{
			AbstractPart movingPart = mUIContributionEditor.findByElement(movingModel);

			// Comparing the moving part's current parent edit part with the target part decides
			// between a reorder and a reparenting move.
			if (movingPart.getParent().equals(newPart))
			{
				// Every command gets the same target index. The compound command updates it by how
				// many commands ran before this one.
				MoveModelCommand moveCommand = new MoveModelCommand(movingModel, newPart, mTargetIndex);
				compoundCommand.add(moveCommand);
			}
			else
			{
				MoveToParentModelCommand moveCommand = new MoveToParentModelCommand(movingModel, newPart, mTargetIndex);
				compoundCommand.add(moveCommand);
			}
		}
		execute(compoundCommand);
	}
}
