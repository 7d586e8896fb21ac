/*
 * Attaches each added region to the guidelines that touch it, as a single command. Regions are
 * collected through addElement before execution. Redo and undo then walk the shared map to attach
 * or detach each region.
 */
package de.dorrevia.mtext.tonic.workbench.layoutdesigner.command;

import de.dorrevia.mtext.tonic.workbench.layoutdesigner.editors.GuidelineHandler;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.Guideline;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.RegionModel;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.parts.RegionPart;

import java.util.Map;

public class AttachTouchingGuidelinesCommand extends
		AbstractHandleGuidelinesCommand
{

	public AttachTouchingGuidelinesCommand(String label,
			GuidelineHandler guidelineHandler)
	{
		super(label, guidelineHandler);
	}

	@Override
	public boolean addElement(RegionPart editPart)
	{
		RegionModel model = (RegionModel) editPart.getModel();
		
		// The touching guidelines are looked up once, when the region is added, and that same set
		// is reused on every redo and undo.
		Guideline[] guidelinesToAttach = mGuidelineHandler
				.getTouchingGuidelines(model, true);
		// A region is recorded at most once, and only if at least one guideline touches it; the
		// return value tells the caller whether anything was added.
		if(!mModelGuidelines.containsKey(model) && guidelinesToAttach.length>0){
			mModelGuidelines.put(model, guidelinesToAttach);
			return true;
		}
		return false;
	}

	@Override
	public void redo()
	{
		for (Map.Entry<RegionModel, Guideline[]> e  : mModelGuidelines.entrySet())
		{
			mGuidelineHandler.attachModelToGuidelines(e.getValue(), e.getKey());
		}
	}

	@Override
	public void undo()
	{
		for (Map.Entry<RegionModel, Guideline[]> e : mModelGuidelines.entrySet())
		{
			mGuidelineHandler.detachModelFromGuidelines(e.getValue(), e.getKey());
		}
	}

}
