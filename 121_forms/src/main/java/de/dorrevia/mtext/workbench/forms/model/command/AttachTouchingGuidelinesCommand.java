/*
 * Attaches objects to the guidelines they touch in one undoable step, using the guideline handler
 * and the object-to-guidelines map inherited from AbstractHandleGuidelinesCommand. addElement
 * fills the map, redo attaches each entry, and undo detaches the same arrays.
 */
package de.dorrevia.mtext.workbench.forms.model.command;

import de.dorrevia.mtext.workbench.forms.editors.GuidelineHandler;
import de.dorrevia.mtext.workbench.forms.model.DesignerObject;
import de.dorrevia.mtext.workbench.forms.model.Guideline;
import de.dorrevia.mtext.workbench.forms.parts.SimpleObjectEditorPart;

import java.util.Map;

/**
 * Attaches every added object to the guidelines it touches and is not yet attached to. The
 * touching set is captured when the object is added.
 */
public class AttachTouchingGuidelinesCommand extends AbstractHandleGuidelinesCommand
{
    public AttachTouchingGuidelinesCommand(String label, GuidelineHandler guidelineHandler)
    {
        super(label, guidelineHandler);
    }

    @Override
    public boolean addElement(SimpleObjectEditorPart editPart)
    {
        DesignerObject model = editPart.getModel();
        Guideline[] guidelinesToAttach = mGuidelineHandler.getTouchingGuidelines(model, true);
        // An object already added, or one touching no guideline, is refused with false, so the map
        // holds only non-empty arrays.
        if (!mModelGuidelines.containsKey(model) && guidelinesToAttach.length > 0)
        {
            mModelGuidelines.put(model, guidelinesToAttach);
            return true;
        }
        return false;
    }

    @Override
    public void redo()
    {
        // Redo uses the arrays captured at add time, so a redo after an undo attaches the same
        // guidelines even if the object has moved since.
        for (Map.Entry<DesignerObject, Guideline[]> e : mModelGuidelines.entrySet())
        {
            mGuidelineHandler.attachModelToGuidelines(e.getValue(), e.getKey());
        }
    }

    @Override
    public void undo()
    {
        for (Map.Entry<DesignerObject, Guideline[]> e : mModelGuidelines.entrySet())
        {
            mGuidelineHandler.detachModelFromGuidelines(e.getValue(), e.getKey());
        }
    }
}
