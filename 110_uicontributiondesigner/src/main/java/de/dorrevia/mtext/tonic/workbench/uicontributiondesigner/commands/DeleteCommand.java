/*
 * Removes an edit part's model from its parent model and restores it on undo. The static
 * removeContribution picks the child list by parent model type and is shared with
 * CreatePartCommand's undo. execute remembers the parent on its first run, so redo still reaches
 * it after the part has left the tree. prepareExecution saves the selection indexes before the
 * removal. Both execute and undo refresh and repaint the parent part.
 */
package de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.commands;

import de.dorrevia.mtext.tonic.workbench.core.property.BasicModel;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.editors.UIContributionEditor;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.model.GroupModel;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.model.GroupProperties;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.model.GuideContributionModel;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.model.GuideContributionProperties;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.model.InputAreaContributionModel;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.model.UIContributionModel;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.model.UIContributionProperties;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.parts.AbstractPart;

import org.eclipse.gef.editparts.AbstractGraphicalEditPart;

public class DeleteCommand extends AbstractTonicCommand
{
	private AbstractGraphicalEditPart mPart;

	/**
	 * Null until the first execute. It is then kept for every redo and undo.
	 */
	private AbstractGraphicalEditPart mParent;

	public DeleteCommand(AbstractGraphicalEditPart part)
	{
		mPart = part;
	}

	/**
	 * Leaves mPart null, so execute would fail with this constructor alone.
	 */
	public DeleteCommand(String name)
	{
		super(name);
	}

	/**
	 * A UIContributionModel parent keeps input area and guide contributions in separate lists. A
	 * group holds only input area contributions, and a guide contribution holds nested guide
	 * contributions.
	 */
	public static void removeContribution(Object parentModel, BasicModel contributionModel)
	{
		if (parentModel instanceof UIContributionModel)
		{
			if (contributionModel instanceof InputAreaContributionModel)
			{
				((UIContributionModel) parentModel).remove(UIContributionProperties.INPUTAREACONTRIBUTIONS, contributionModel);
			}
			else
			{
				((UIContributionModel) parentModel).remove(UIContributionProperties.GUIDECONTRIBUTIONS, contributionModel);
			}
		}
		else if (parentModel instanceof GroupModel)
		{
			((GroupModel) parentModel).remove(GroupProperties.INPUTAREACONTRIBUTIONS, contributionModel);
		}
		else if (parentModel instanceof GuideContributionModel)
		{
			((GuideContributionModel) parentModel).remove(GuideContributionProperties.GUIDECONTRIBUTIONS, contributionModel);
		}
		else
		{
			// For any other parent, a UIContributionModel is flagged as deleted instead of being
			// removed from a list.
			if (contributionModel instanceof UIContributionModel)
			{
				((UIContributionModel) contributionModel).setDeleted(true);
			}
		}
	}

	@Override
	public void execute()
	{
		super.execute();
		// On redo the removed part has no parent any more, so the parent of the first run is used.
		if (mParent == null)
		{
			mParent = (AbstractGraphicalEditPart) mPart.getParent();
		}
		AbstractGraphicalEditPart parent = mParent;
		// The parent's model must be a BasicModel, or this cast fails.
		BasicModel parentModel = (BasicModel) parent.getModel();
		removeContribution(parentModel, (BasicModel) mPart.getModel());
		parent.refresh();
		parent.getFigure().repaint();
	}

	@Override
	public void undo()
	{
		AbstractGraphicalEditPart parent = mParent;
		Object parentModel = parent.getModel();
		// Mirrors removeContribution branch for branch. The same model object is added back to the
		// matching list, or a root model has its deleted flag cleared.
		if (parentModel instanceof UIContributionModel)
		{
			if (mPart.getModel() instanceof InputAreaContributionModel)
			{
				((UIContributionModel) parentModel).add(UIContributionProperties.INPUTAREACONTRIBUTIONS, (InputAreaContributionModel) mPart.getModel());
			}
			else
			{
				((UIContributionModel) parentModel).add(UIContributionProperties.GUIDECONTRIBUTIONS, (GuideContributionModel) mPart.getModel());
			}
		}
		else if (parentModel instanceof GroupModel)
		{
			((GroupModel) parentModel).add(GroupProperties.INPUTAREACONTRIBUTIONS, (InputAreaContributionModel) mPart.getModel());
		}
		else if (parentModel instanceof GuideContributionModel)
		{
			((GuideContributionModel) parentModel).add(GuideContributionProperties.GUIDECONTRIBUTIONS, (GuideContributionModel) mPart.getModel());
		}
		else if (mPart.getModel() instanceof UIContributionModel)
		{
			((UIContributionModel) mPart.getModel()).setDeleted(false);
		}
		parent.refresh();
		parent.getFigure().repaint();
	}

	@Override
	protected void prepareExecution()
	{
		// The part must be an AbstractPart to reach the editor's selection manager.
		UIContributionEditor editor = ((AbstractPart) mPart).getEditor();
    	
		editor.getSelectionManager().storeUndoSelectionIndexes();
	}
}
