/*
 * Detaches one or more regions from their guidelines and reattaches them on undo. Regions are
 * collected with addElement before execution, each with a snapshot of the guidelines attached to
 * it. Redo and undo then walk the recorded map.
 */
package de.dorrevia.mtext.tonic.workbench.layoutdesigner.command;

import de.dorrevia.mtext.tonic.workbench.layoutdesigner.editors.GuidelineHandler;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.Guideline;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.RegionModel;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.parts.RegionPart;

import java.util.Map;

/**
 * This command is used to detach single or multiple regions from guidelines.
 * 
 */
public class DetachFromGuidelinesCommand extends AbstractHandleGuidelinesCommand
{
    public DetachFromGuidelinesCommand(String label, GuidelineHandler guidelineHandler)
    {
        super(label, guidelineHandler);
    }

    @Override
    public boolean addElement(RegionPart editPart)
    {
        RegionModel model = editPart.getTypedModel();
        Guideline[] guidelines = mGuidelineHandler.getAttachedGuidelines(model);
        // A region is recorded only once, and only when it has at least one attached guideline;
        // the return value tells the caller whether it was added.
        if(!mModelGuidelines.containsKey(model) && guidelines.length > 0)
        {
            mModelGuidelines.put(model, guidelines);
            return true;
        }

        return false;
    }

    @Override
    public void redo()
    {
        for(Map.Entry<RegionModel, Guideline[]> e: mModelGuidelines.entrySet())
        {
            mGuidelineHandler.detachModelFromGuidelines(e.getValue(), e.getKey());
        }
    }

    @Override
    public void undo()
    {
        for(Map.Entry<RegionModel, Guideline[]> e: mModelGuidelines.entrySet())
        {
            // Reattaches the same guideline arrays captured in addElement, not the region's
            // current attachments.
            mGuidelineHandler.attachModelToGuidelines(e.getValue(), e.getKey());
        }
    }
}
