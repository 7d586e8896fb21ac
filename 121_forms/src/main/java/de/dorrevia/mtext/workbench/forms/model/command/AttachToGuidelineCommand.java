/*
 * Attaches one designer object to one guideline as an undoable command, and lets both be swapped
 * for replacements through the two replace methods. Redo goes through the ruler provider, while
 * undo detaches directly on the guideline.
 */
package de.dorrevia.mtext.workbench.forms.model.command;

import de.dorrevia.mtext.workbench.common.editor.guidelines.AbstractGuideline;
import de.dorrevia.mtext.workbench.common.editor.guidelines.AbstractGuidelineCommand;
import de.dorrevia.mtext.workbench.forms.model.DesignerObject;
import de.dorrevia.mtext.workbench.forms.model.Guideline;
import de.dorrevia.mtext.workbench.forms.parts.DesignerRulerProvider;

import java.util.Map;

/**
 * Attaches one designer object to one guideline.
 */
public class AttachToGuidelineCommand extends AbstractGuidelineCommand implements
    IDesignerObjectCommand, IGuidelineCommand
{
    private DesignerObject mModel;

    public AttachToGuidelineCommand(DesignerRulerProvider ruler, DesignerObject model, AbstractGuideline guide)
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
        // Attaching is routed through the ruler provider rather than done on the guideline itself.
        mRulerProvider.attach(mGuideline, mModel);
    }

    @Override
    public void undo()
    {
        // Undoes redo by detaching on the guideline itself.
        mGuideline.detach(mModel);
    }

    public DesignerObject[] getDesignerObjects()
    {
        return new DesignerObject[] { mModel };
    }

    public void replaceDesignerObjects(Map<DesignerObject, DesignerObject> objects)
    {
        DesignerObject value = objects.get(mModel);
        // An object with no mapping is kept unchanged.
        if (value != null)
        {
            mModel = value;
        }
    }

    public Guideline[] getGuidelines()
    {
        // The cast assumes the guideline given to the constructor is a forms Guideline.
        return new Guideline[] { (Guideline) mGuideline };
    }

    public void replaceGuidelines(Map<Guideline, Guideline> guidelines)
    {
        // A guideline with no mapping is kept unchanged.
        Guideline value = guidelines.get(mGuideline);
        if (value != null)
        {
            mGuideline = value;
        }
    }
}
