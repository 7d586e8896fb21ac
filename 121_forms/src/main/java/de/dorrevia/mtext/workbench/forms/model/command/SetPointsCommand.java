/*
 * Replaces the point list of a poly object as an undoable step. execute copies the current points
 * into a new PointList before applying the new list through redo, and undo hands that copy back.
 */
package de.dorrevia.mtext.workbench.forms.model.command;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import de.dorrevia.mtext.workbench.forms.model.DesignerObject;
import de.dorrevia.mtext.workbench.forms.model.PolyObject;

import java.util.Map;

import org.eclipse.gef.commands.Command;

/**
 * Sets the points of a polyline or polygon.
 */
public class SetPointsCommand extends Command implements IDesignerObjectCommand
{
    private PolyObject mModel;
    private final PointList mNewValue;
    private PointList mOldValue;

    public SetPointsCommand(PolyObject model, PointList points)
    {
        mModel = model;
        mNewValue = points;
    }

    @Override
    public void execute()
    {
        mOldValue = new PointList();
        for (Point point : mModel.getPoints())
        {
            // PointList stores each point's coordinates, so the saved shape does not follow later
            // changes to the model's points.
            mOldValue.addPoint(point);
        }
        redo();
    }

    @Override
    public void redo()
    {
        // The new list is handed over as given, without a copy.
        mModel.setPoints(mNewValue);
    }

    @Override
    public void undo()
    {
        mModel.setPoints(mOldValue);
    }

    public DesignerObject[] getDesignerObjects()
    {
        return new DesignerObject[] { mModel };
    }

    public void replaceDesignerObjects(Map<DesignerObject, DesignerObject> objects)
    {
        DesignerObject value = objects.get(mModel);
        if (value instanceof PolyObject)
        {
            mModel = (PolyObject) value;
        }
    }
}
