/*
 * Moves and resizes a designer object by fixed deltas as an undoable step. The absolute new bounds
 * are worked out once in execute, so redo and undo just swap between two stored rectangles instead
 * of applying the deltas again.
 */
package de.dorrevia.mtext.workbench.forms.model.command;

import de.dorrevia.mtext.workbench.forms.Messages;
import de.dorrevia.mtext.workbench.forms.model.DesignerObject;

import java.util.Map;

import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.commands.Command;

/**
 * Moves and resizes a designer object by the given amounts (model units).
 */
public class SetBoundsCommand extends Command implements IDesignerObjectCommand
{
    private DesignerObject mModel;
    private final Point mMoveDelta;
    private final Dimension mSizeDelta;
    private Rectangle mOldBounds;
    private Rectangle mNewBounds;

    public SetBoundsCommand(DesignerObject model, Point moveDelta, Dimension sizeDelta)
    {
        super(Messages.getString("SetBoundsCommand.CAPTION"));
        mModel = model;
        // A null delta counts as no change, so callers may pass only a move or only a resize.
        mMoveDelta = moveDelta == null ? new Point(0, 0) : moveDelta;
        mSizeDelta = sizeDelta == null ? new Dimension(0, 0) : sizeDelta;
    }

    @Override
    public void execute()
    {
        // The new bounds are computed from the bounds at execution time; redo reapplies them.
        mOldBounds = mModel.getBounds().getCopy();
        mNewBounds = mOldBounds.getCopy();
        mNewBounds.translate(mMoveDelta);
        // Worked example: bounds (10, 20, 100, 50) with move (5, -5) and size (10, 0) give (15,
        // 15, 110, 50).
        mNewBounds.resize(mSizeDelta);
        redo();
    }

    @Override
    public void redo()
    {
        // A fresh copy is handed over each time, so changes the model makes to the rectangle it
        // receives cannot alter the stored bounds.
        mModel.setBounds(mNewBounds.getCopy());
    }

    @Override
    public void undo()
    {
        mModel.setBounds(mOldBounds.getCopy());
    }

    public DesignerObject[] getDesignerObjects()
    {
        return new DesignerObject[] { mModel };
    }

    public void replaceDesignerObjects(Map<DesignerObject, DesignerObject> objects)
    {
        DesignerObject value = objects.get(mModel);
        // Any non-null replacement is accepted, whatever its concrete type.
        if (value != null)
        {
            mModel = value;
        }
    }
}
