/*
 * Sets the corner radius of a rounded rectangle as an undoable step. execute saves the current
 * radius as a plain int before redo writes the new one, and undo writes the saved value back; no
 * change event is fired here beyond what the setter does.
 */
package de.dorrevia.mtext.workbench.forms.model.command;


import de.dorrevia.mtext.workbench.forms.model.DesignerObject;
import de.dorrevia.mtext.workbench.forms.model.RoundedRectangleObject;

import java.util.Map;

import org.eclipse.gef.commands.Command;

/**
 * Sets the corner radius of a rounded rectangle.
 */
public class SetRoundedRectAttrCommand extends Command implements IDesignerObjectCommand
{
    private RoundedRectangleObject mModel;
    private final int mNewValue;
    private int mOldValue;

    public SetRoundedRectAttrCommand(RoundedRectangleObject model, int radius)
    {
        mModel = model;
        mNewValue = radius;
    }

    @Override
    public void execute()
    {
        mOldValue = mModel.getRadius();
        redo();
    }

    @Override
    public void redo()
    {
        mModel.setRadius(mNewValue);
    }

    @Override
    public void undo()
    {
        mModel.setRadius(mOldValue);
    }

    public DesignerObject[] getDesignerObjects()
    {
        return new DesignerObject[] { mModel };
    }

    public void replaceDesignerObjects(Map<DesignerObject, DesignerObject> objects)
    {
        DesignerObject value = objects.get(mModel);
        // Only a rounded rectangle replacement is accepted; any other mapped object is ignored.
        if (value instanceof RoundedRectangleObject)
        {
            mModel = (RoundedRectangleObject) value;
        }
    }
}
