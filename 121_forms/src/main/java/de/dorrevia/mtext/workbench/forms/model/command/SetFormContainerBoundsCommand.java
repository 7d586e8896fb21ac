/*
 * Moves a form field container along one axis as an undoable step, with both the old and the new
 * coordinate supplied by the caller rather than read from the model. mHorizontal picks whether the
 * x or the y position is set, and redo and undo each fire a set-bounds notification after writing.
 */
package de.dorrevia.mtext.workbench.forms.model.command;


import de.dorrevia.mtext.workbench.forms.model.DesignerObject;
import de.dorrevia.mtext.workbench.forms.model.FormFieldContainerObject;

import java.util.Map;

import org.eclipse.gef.commands.Command;

/**
 * Sets the x (horizontal) or y position of a form field container.
 */
public class SetFormContainerBoundsCommand extends Command implements IDesignerObjectCommand
{
    private FormFieldContainerObject mModel;
    private final int mOldValue;
    private final int mNewValue;
    private final boolean mHorizontal;

    public SetFormContainerBoundsCommand(FormFieldContainerObject model, int oldValue, int newValue, boolean horizontal)
    {
        mModel = model;
        mOldValue = oldValue;
        mNewValue = newValue;
        mHorizontal = horizontal;
    }

    @Override
    public void execute()
    {

        // Nothing is captured here, since the old coordinate came with the constructor.
        redo();
    }

    @Override
    public void redo()
    {
        mModel.setPosition(mNewValue, mHorizontal);
        mModel.fireSetBounds();
    }

    @Override
    public void undo()
    {
        mModel.setPosition(mOldValue, mHorizontal);
        mModel.fireSetBounds();
    }

    public DesignerObject[] getDesignerObjects()
    {
        return new DesignerObject[] { mModel };
    }

    public void replaceDesignerObjects(Map<DesignerObject, DesignerObject> objects)
    {
        DesignerObject value = objects.get(mModel);
        if (value instanceof FormFieldContainerObject)
        {
            mModel = (FormFieldContainerObject) value;
        }
    }
}
