package de.dorrevia.mtext.tonic.workbench.layoutdesigner.model;

import de.dorrevia.mtext.tonic.workbench.core.property.AbstractProperties;
import de.dorrevia.mtext.tonic.workbench.core.property.BasicModel;

import org.eclipse.draw2d.geometry.PrecisionRectangle;

/**
 * Abstract class for models which support setting of bounds
 * 
 */
public abstract class AbstractBoundsModel extends BasicModel
{
    /**
     * Subclasses supply the property set that backs the model.
     */
    protected AbstractBoundsModel(AbstractProperties properties)
    {
        super(properties);
    }

    /**
     * Sets bounds of the model to the given <code>bounds</code> without a special hint direction.
     * 
     * @param pageModel
     * @param bounds
     */
    public abstract void setBounds(AbstractBoundsModel pageModel, PrecisionRectangle bounds);

    /**
     * Sets bounds of the model to the given <code>bounds</code> considering the given resizing hint <code>direction</code>.
     * 
     * @param pageModel
     * @param bounds new bounds
     * @param direction resizing hint direction, any combination of {@link PositionConstants#NORTH}, {@link PositionConstants#SOUTH}, 
     * {@link PositionConstants#EAST} and {@link PositionConstants#WEST}.
     */
    public abstract void setBounds(AbstractBoundsModel pageModel, PrecisionRectangle bounds, int direction);
    
    /**
     * Bounds are computed relative to pageModel. Guideline passes the region's root
     * PageLayoutModel here.
     */
    public abstract PrecisionRectangle getBounds(AbstractBoundsModel pageModel);
}
