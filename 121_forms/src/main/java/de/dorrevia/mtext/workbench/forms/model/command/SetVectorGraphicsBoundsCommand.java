/*
 * Undoable GEF command that changes one value of a vector graphic: its position or its size
 * (chosen by the position flag), on the axis chosen by the horizontal flag. The old and new values
 * are fixed at construction. Execute, redo and undo all go through one setter that applies a value
 * and then fires a bounds notification.
 */
package de.dorrevia.mtext.workbench.forms.model.command;


import de.dorrevia.mtext.workbench.forms.model.DesignerObject;
import de.dorrevia.mtext.workbench.forms.model.VectorGraphicObject;

import java.util.Map;

import org.eclipse.gef.commands.Command;

/**
 * Sets the x or y position (position true) or the width or height of a vector graphic.
 */
public class SetVectorGraphicsBoundsCommand extends Command implements IDesignerObjectCommand
{
    /**
     * Not final because replaceDesignerObjects may swap in the mapped copy of the model.
     */
    private VectorGraphicObject mModel;
    private final boolean mPosition;
    private final int mOldValue;
    private final int mNewValue;
    private final boolean mHorizontal;

    public SetVectorGraphicsBoundsCommand(VectorGraphicObject model, boolean position, int oldValue, int newValue, boolean horizontal)
    {
        mModel = model;
        mPosition = position;
        mOldValue = oldValue;
        mNewValue = newValue;
        mHorizontal = horizontal;
    }

    @Override
    public void execute()
    {

        redo();
    }

    @Override
    public void redo()
    {
        set(mNewValue);
    }

    @Override
    public void undo()
    {
        set(mOldValue);
    }

    private void set(int value)
    {
        if (mPosition)
        {
            mModel.setPosition(value, mHorizontal);
        }
        else
        {
            mModel.setSize(value, mHorizontal);
        }
        mModel.fireSetBounds();
    }

    public DesignerObject[] getDesignerObjects()
    {
        return new DesignerObject[] { mModel };
    }

    public void replaceDesignerObjects(Map<DesignerObject, DesignerObject> objects)
    {
        DesignerObject value = objects.get(mModel);
        // A missing mapping gives null, and a mapping to another type fails the instanceof test;
        // in both cases the command keeps its current model.
        if (value instanceof VectorGraphicObject)
        {
            mModel = (VectorGraphicObject) value;
        }
    }
}
