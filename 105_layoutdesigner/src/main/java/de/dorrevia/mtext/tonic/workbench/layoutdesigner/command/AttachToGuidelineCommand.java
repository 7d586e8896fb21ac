/*
 * Ties one region model to one guideline as an undoable command. Redo attaches through the ruler
 * provider, while undo detaches on the guideline itself. Both the region and the guideline can be
 * swapped for new objects through the two replace methods, which keep the current one when the map
 * has no entry for it.
 */
package de.dorrevia.mtext.tonic.workbench.layoutdesigner.command;

import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.AbstractBoundsModel;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.Guideline;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.RegionModel;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.parts.LayoutDesignerRulerProvider;
import de.dorrevia.mtext.workbench.common.editor.guidelines.AbstractGuideline;
import de.dorrevia.mtext.workbench.common.editor.guidelines.AbstractGuidelineCommand;

import java.util.Map;

public class AttachToGuidelineCommand extends AbstractGuidelineCommand implements
		IDesignerObjectCommand, IGuidelineCommand
{
	private RegionModel mModel;

	public AttachToGuidelineCommand(LayoutDesignerRulerProvider ruler,
			RegionModel model, AbstractGuideline guide)
	{
		super(ruler, guide);
		mModel = model;
	}

	@Override
	public void execute()
	{
		redo();
	}

	@Override
	public void redo()
	{
		// Attaching goes through the ruler provider instead of the guideline, whereas undo calls
		// the guideline's own detach.
		mRulerProvider.attach(mGuideline, mModel);
	}

	@Override
	public void undo()
	{
		mGuideline.detach(mModel);
	}

	@Override
	public AbstractBoundsModel[] getDesignerObjects()
	{
		return new AbstractBoundsModel[] {mModel};
	}

	@Override
	public void replaceDesignerObjects(Map<AbstractBoundsModel, AbstractBoundsModel> objects)
	{
		AbstractBoundsModel value = objects.get(mModel);
		if(value != null){
			mModel = (RegionModel) value;
		}
	}

	@Override
	public Guideline[] getGuidelines()
	{
		return new Guideline[] {(Guideline) mGuideline};
	}

	@Override
	public void replaceGuidelines(Map<Guideline, Guideline> guidelines)
	{
		Guideline value = guidelines.get(mGuideline);
		if(value != null){
			// The cast assumes the inherited field accepts a Guideline, which getGuidelines also
			// relies on when it casts back.
			mGuideline = (Guideline) value;
		}
	}

}
