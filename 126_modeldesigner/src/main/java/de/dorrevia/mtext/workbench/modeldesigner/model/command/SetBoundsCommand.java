package de.dorrevia.mtext.workbench.modeldesigner.model.command;

import de.dorrevia.mtext.workbench.modeldesigner.Messages;
import de.dorrevia.mtext.workbench.modeldesigner.model.AbstractModelObject;

import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.commands.Command;

/**
 * Moves and resizes a model object by the given amounts (screen pixels). The model object
 * validates the new bounds and writes them into its dialog item.
 */
public class SetBoundsCommand extends Command
{
    private final AbstractModelObject mModel;
    private final Point mMoveDelta;
    private final Dimension mSizeDelta;
    private Rectangle mOldBounds;
    private Rectangle mNewBounds;

    public SetBoundsCommand(AbstractModelObject model, Point moveDelta, Dimension sizeDelta)
    {
        super(Messages.getString("SetBoundsCommand.CAPTION")); //$NON-NLS-1$
        mModel = model;
        mMoveDelta = moveDelta == null ? new Point(0, 0) : moveDelta;
        mSizeDelta = sizeDelta == null ? new Dimension(0, 0) : sizeDelta;
    }

    public void execute()
    {
        // The new bounds are computed from the bounds at execution time; redo reapplies them.
        mOldBounds = mModel.getBounds().getCopy();
        mNewBounds = mOldBounds.getCopy();
        mNewBounds.translate(mMoveDelta);
        mNewBounds.resize(mSizeDelta);
        redo();
    }

    public void redo()
    {
        mModel.setBounds(mNewBounds.getCopy());
    }

    public void undo()
    {
        mModel.setBounds(mOldBounds.getCopy());
    }
}
