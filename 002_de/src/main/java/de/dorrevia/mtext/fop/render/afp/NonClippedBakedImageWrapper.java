package de.dorrevia.mtext.fop.render.afp;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.io.IOException;

import org.apache.fop.render.RenderingContext;
import org.apache.fop.render.bake.BakeEnvironment;
import org.apache.fop.render.bake.BakedImage;
import org.apache.fop.render.bake.BakedImageDrawFailedException;

/**
 * Wrapper for a baked image, which ensures that it only will be drawn, if it is non clipped.
 */
public final class NonClippedBakedImageWrapper
    implements BakedImage
{
    /** The baked image. */
    public final BakedImage mBakedImage;
    
    /** 
     * Creates a wrapper for the given baked image.
     * 
     * @param bakedImage the baked image
     */
    public NonClippedBakedImageWrapper( BakedImage bakedImage )
    {
        mBakedImage = bakedImage;
    }
    
    /**
     * {@inheritDoc}
     */
    public void draw( RenderingContext context, Rectangle position, BakeEnvironment environment )
            throws BakedImageDrawFailedException, IOException 
    {
        // A clipped image is never drawn. Throwing lets the caller react to the failed draw.
        if ( !isNonClipped( context, position ) )
            throw new BakedImageDrawFailedException();
        
        mBakedImage.draw( context, position, environment );
    }
    
    /** 
     * Checks if the image can be drawn non clipped.
     * 
     * @param targetContext the rendering context for the target document (e.g. a PDF renderer)
     * @param position the given position of the image
     * @return true if the image if fully visible
     */
    public static boolean isNonClipped( RenderingContext targetContext, Rectangle position )
    {
        AffineTransform transform = targetContext.getTransform();
        
        // For a rotated transform the bounding box is larger than the image, so the test can
        // reject images that would in fact fit.
        Rectangle transformedPosition = transform.createTransformedShape( position ).getBounds();

        // Is the image out of the top/left page border?
        if ( transformedPosition.getMinX() < 0 || transformedPosition.getMinY() < 0 )
            return false;
        
        // Is the image out of the bottom/right page border?
        Dimension pageSize = targetContext.getPageSize();
        // Without a page size, only the top and left borders are checked. An edge exactly at the
        // width or height still counts as inside.
        if ( pageSize != null 
                && ( transformedPosition.getMaxX() > pageSize.width
                           || transformedPosition.getMaxY() > pageSize.height ) )
            return false;
        
        return true;
    }
}
