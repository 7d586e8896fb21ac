/*
 * Detaches objects from the guidelines they are attached to in one undoable step, using the
 * handler and map from AbstractHandleGuidelinesCommand. The attached set is read when each object
 * is added, and redo and undo work on those stored arrays.
 */
package de.dorrevia.mtext.workbench.forms.model.command;

import de.dorrevia.mtext.workbench.forms.editors.GuidelineHandler;
import de.dorrevia.mtext.workbench.forms.model.DesignerObject;
import de.dorrevia.mtext.workbench.forms.model.Guideline;
import de.dorrevia.mtext.workbench.forms.parts.SimpleObjectEditorPart;

import java.util.Map;

/**
 * Detaches the added objects from the guidelines they are attached to; undo attaches them again.
 */
public class DetachFromGuidelinesCommand extends AbstractHandleGuidelinesCommand
{
    public DetachFromGuidelinesCommand(String label, GuidelineHandler guidelineHandler)
    {
        super(label, guidelineHandler);
    }

    @Override
    public boolean addElement(SimpleObjectEditorPart editPart)
    {
        DesignerObject model = editPart.getModel();
        Guideline[] guidelines = mGuidelineHandler.getAttachedGuidelines(model);
        // An object already added, or attached to no guideline, is refused with false.
        if (!mModelGuidelines.containsKey(model) && guidelines.length > 0)
        {
            mModelGuidelines.put(model, guidelines);
            return true;
        }
        return false;
    }

    @Override
    public void redo()
    {
        for (Map.Entry<DesignerObject, Guideline[]> e : mModelGuidelines.entrySet())
        {
            mGuidelineHandler.detachModelFromGuidelines(e.getValue(), e.getKey());
        }
    }

    @Override
    public void undo()
    {
        for (Map.Entry<DesignerObject, Guideline[]> e : mModelGuidelines.entrySet())
        {
            // Reattaches exactly the guidelines captured at add time.
            mGuidelineHandler.attachModelToGuidelines(e.getValue(), e.getKey());
        }
    }
}
