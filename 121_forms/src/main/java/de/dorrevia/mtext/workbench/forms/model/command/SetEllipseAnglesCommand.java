/*
 * Changes the start angle, the arc angle or both of an ellipse as an undoable step. execute saves
 * both current angles, whichever will change, and redo writes only the angles that were given.
 */
package de.dorrevia.mtext.workbench.forms.model.command;


import de.dorrevia.mtext.workbench.forms.model.DesignerObject;
import de.dorrevia.mtext.workbench.forms.model.EllipseObject;

import java.util.Map;

import org.eclipse.gef.commands.Command;

/**
 * Sets the start angle and/or the arc angle of an ellipse.
 */
public class SetEllipseAnglesCommand extends Command implements IDesignerObjectCommand
{
    private EllipseObject mModel;
    private final Integer mStartAngle;
    private final Integer mArcAngle;
    /**
     * Both old angles are primitives saved in execute even when only one angle is set; undo uses
     * them only for the angles redo touched.
     */
    private int mOldStartAngle;
    private int mOldArcAngle;

    public SetEllipseAnglesCommand(EllipseObject model, Integer startAngle, Integer arcAngle)
    {
        mModel = model;
        mStartAngle = startAngle;
        mArcAngle = arcAngle;
    }

    @Override
    public void execute()
    {
        mOldStartAngle = mModel.getStartAngle();
        mOldArcAngle = mModel.getArcAngle();
        redo();
    }

    @Override
    public void redo()
    {
        // a null angle stays as it is
        if (mStartAngle != null)
        {
            mModel.setStartAngle(mStartAngle.intValue());
        }
        if (mArcAngle != null)
        {
            mModel.setArcAngle(mArcAngle.intValue());
        }
    }

    @Override
    public void undo()
    {
        // Undo is guarded by the same null checks as redo: with start 90 and arc null only the
        // start angle is put back, so the arc angle is left as it is.
        if (mStartAngle != null)
        {
            mModel.setStartAngle(mOldStartAngle);
        }
        if (mArcAngle != null)
        {
            mModel.setArcAngle(mOldArcAngle);
        }
    }

    public DesignerObject[] getDesignerObjects()
    {
        return new DesignerObject[] { mModel };
    }

    public void replaceDesignerObjects(Map<DesignerObject, DesignerObject> objects)
    {
        DesignerObject value = objects.get(mModel);
        if (value instanceof EllipseObject)
        {
            mModel = (EllipseObject) value;
        }
    }
}
