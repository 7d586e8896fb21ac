/*
 * Sets the fixed width of a text frame as an undoable step. execute saves the width the frame had,
 * possibly null, and redo writes the new width through the model. When there was no old width,
 * undo clears it on the frame's TextFrameSyntax element instead of passing null to the model
 * setter.
 */
package de.dorrevia.mtext.workbench.forms.model.command;

import de.dorrevia.mtext.editor.model.UnitValue;
import de.dorrevia.mtext.workbench.common.syntax.TextFrameSyntax;
import de.dorrevia.mtext.workbench.forms.model.DesignerObject;
import de.dorrevia.mtext.workbench.forms.model.TextFrameObject;

import java.util.Map;

import org.eclipse.gef.commands.Command;

/**
 * Sets the fixed width of a text frame.
 */
public class SetFrameWidthCommand extends Command implements IDesignerObjectCommand
{
    private TextFrameObject mModel;
    private final UnitValue mNewValue;
    private UnitValue mOldValue;

    /**
     * The width comes before the model here, the same order as the height command.
     */
    public SetFrameWidthCommand(UnitValue width, TextFrameObject model)
    {
        mModel = model;
        mNewValue = width;
    }

    @Override
    public void execute()
    {
        mOldValue = mModel.getFrameWidth();
        redo();
    }

    @Override
    public void redo()
    {
        mModel.setFrameWidth(mNewValue);
    }

    @Override
    public void undo()
    {
        if (mOldValue != null)
        {
            mModel.setFrameWidth(mOldValue);
        }
        else
        {
            // the frame had no fixed width
            ((TextFrameSyntax) mModel.getElement()).setFrameWidth(null);
            // The bounds notification is fired by hand because the width was written on the syntax
            // element rather than through the model.
            mModel.fireSetBounds();
        }
    }

    public DesignerObject[] getDesignerObjects()
    {
        return new DesignerObject[] { mModel };
    }

    public void replaceDesignerObjects(Map<DesignerObject, DesignerObject> objects)
    {
        DesignerObject value = objects.get(mModel);
        if (value instanceof TextFrameObject)
        {
            mModel = (TextFrameObject) value;
        }
    }
}
