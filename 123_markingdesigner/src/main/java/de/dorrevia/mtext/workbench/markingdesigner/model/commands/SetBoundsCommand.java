/*
 * Moves or resizes one designer object as an undoable step. The target bounds are corrected once,
 * against the object's parent, when the command is built. Execute records the bounds present at
 * that moment, and undo and redo then switch between the recorded and the corrected bounds.
 */
package de.dorrevia.mtext.workbench.markingdesigner.model.commands;

import de.dorrevia.mtext.workbench.markingdesigner.Messages;
import de.dorrevia.mtext.workbench.markingdesigner.model.AbstractDesignerObject;
import de.dorrevia.mtext.workbench.markingdesigner.utils.BoundsCalculator;

import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.commands.Command;

public class SetBoundsCommand extends Command
{          
    private final AbstractDesignerObject mModel;
    /**
     * Already corrected by BoundsCalculator, so redo applies exactly what was computed at
     * construction.
     */
    private final Rectangle mNewBounds;
    /**
     * Set in the constructor but overwritten in execute, so undo restores the bounds present when
     * the command actually ran.
     */
    private Rectangle mOldBounds;
	/**
	 * Passed unchanged as the last flag of every setBounds call, for both undo and redo.
	 */
	private boolean mUpdateSize;
    
    public SetBoundsCommand(AbstractDesignerObject model, Rectangle newBounds, boolean updateSize)
    {
        this(Messages.getString("SetBoundsCommand.Title"),
             model,
             newBounds, updateSize);
    }
    
    public SetBoundsCommand(String label, 
                            AbstractDesignerObject model,
                            Rectangle newBounds, boolean updateSize)
    {
        super(label);
        
        this.mModel = model;
        this.mOldBounds = model.getBounds();
        // Needs the model's parent to be set already, because the correction is made against it.
        this.mNewBounds = BoundsCalculator.correctBounds(this.mModel, this.mModel.getParent(), newBounds);
        this.mUpdateSize = updateSize;
    }

    public boolean canExecute()
    {
        return true;
    }
    
    public void execute()
    {
        // Captured here instead of only in the constructor, because the model may have changed
        // between building and executing the command.
        this.mOldBounds = this.mModel.getBounds();
        this.redo();
    }

    public void undo()
    {
        this.mModel.setBounds(this.mOldBounds, true, true, this.mUpdateSize);
    }

    public void redo()
    {
        this.mModel.setBounds(this.mNewBounds, true, true, this.mUpdateSize);
    }
}
