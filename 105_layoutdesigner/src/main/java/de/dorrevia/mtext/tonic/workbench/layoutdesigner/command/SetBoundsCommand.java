/*
 * Moves and resizes a bounds model relative to its parent by fixed deltas. The original bounds are
 * captured once when the command is created; redo reads the current bounds and applies the deltas,
 * and undo writes the captured bounds back instead of subtracting the deltas. Target and parent
 * are found again through the tree path on every call.
 */
package de.dorrevia.mtext.tonic.workbench.layoutdesigner.command;

import de.dorrevia.mtext.tonic.workbench.core.property.ModelTreePath;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.AbstractBoundsModel;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.ModelPageTypeProvider;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.ModelProvider;

import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.PrecisionRectangle;

/**
 * Command that moves and/or resizes an object.
 */
public class SetBoundsCommand extends AbstractModelCommand {
    private final ModelTreePath mTarget;
    private final Dimension mMoveDelta;
    private final Dimension mResizeDelta;
    private final PrecisionRectangle mOrigBounds;

    /**
     * Creates the command.
     * 
     * @param model the model
     * @param target the object whose bounds are set
     * @param moveDelta the movement
     * @param resizeDelta the size delta
     */
    public SetBoundsCommand(ModelProvider model, ModelPageTypeProvider page, AbstractBoundsModel target,
            Dimension moveDelta, Dimension resizeDelta) {
        super(Messages.getString("SetBoundsCommand.Name"), model, page);
        mTarget = new ModelTreePath(target);
        AbstractBoundsModel parent = (AbstractBoundsModel) resolveParent(mTarget);
        // Captured at construction, so undo returns to the state from before the first execution.
        mOrigBounds = target.getBounds(parent);
        mMoveDelta = moveDelta;
        mResizeDelta = resizeDelta;
    }

    public void execute() {
        redo();
    }

    public void redo() {
        AbstractBoundsModel target = (AbstractBoundsModel) resolve(mTarget);
        AbstractBoundsModel parent = (AbstractBoundsModel) resolveParent(mTarget);

        PrecisionRectangle bounds = target.getBounds(parent);

        // The move delta shifts the location, e.g. x 100 with a width delta of 20 becomes 120; the
        // resize delta is then added to width and height.
        bounds.setPreciseLocation(bounds.preciseX() + mMoveDelta.width,
            bounds.preciseY() + mMoveDelta.height);
        bounds.setPreciseSize(bounds.preciseWidth() + mResizeDelta.width, bounds.preciseHeight()
                + mResizeDelta.height);

        target.setBounds(parent, bounds);
    }

    public void undo() {
        AbstractBoundsModel target = (AbstractBoundsModel) resolve(mTarget);
        AbstractBoundsModel parent = (AbstractBoundsModel) resolveParent(mTarget);
        target.setBounds(parent, mOrigBounds);
    }

    public boolean canExecute() {
        AbstractBoundsModel target = (AbstractBoundsModel) resolve(mTarget);
        AbstractBoundsModel parent = (AbstractBoundsModel) resolveParent(mTarget);
        PrecisionRectangle bounds = target.getBounds(parent);
        // Rejects a resize that would make width or height negative while allowing zero, e.g.
        // width 50 with a delta of -60 gives -10 and is refused.
        if (bounds.preciseWidth() + mResizeDelta.width < 0
                || bounds.preciseHeight() + mResizeDelta.height < 0) {
            return false;
        }
        return true;
    }
}
