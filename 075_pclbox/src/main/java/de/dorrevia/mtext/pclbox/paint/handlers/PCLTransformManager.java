/*
 * Holds the current affine transform and its inverse, always replaced together. It maps points in
 * both directions and, while a painter is set, sends a copy of the transform plus a clip rectangle
 * from an optional callback. It adds no entries to handler state.
 */
package de.dorrevia.mtext.pclbox.paint.handlers;

import de.dorrevia.mtext.pclbox.paint.painters.PCLBoxPainter;

import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Holds the current transform and its inverse and allows to paint the current clipping and transform to a painter.
 * 
 */
public final class PCLTransformManager implements PCLPartialStateManager
{
    private PCLBoxPainter mPainter = null;
    private AffineTransform mCurrentTransform = new AffineTransform();
    /**
     * Both start as identity. Only setCurrentTransform changes them, so they stay each other's
     * inverse.
     */
    private AffineTransform mCurrentTransformInverse = new AffineTransform();

    /**
     * Optional clip source; when unset, a null clip rectangle is sent to the painter.
     */
    private Supplier<Rectangle2D> mClipRectCallback;

    public void init( Supplier<Rectangle2D> clipRectCallback )
    {
        mClipRectCallback = clipRectCallback;
    }

    @Override
    public Map<String, Object> getState( PCLStateType stateType )
    {
        return Collections.emptyMap();
    }

    @Override
    public void setState( Map<String, Object> state )
    {

    }

    public void setPainter( PCLBoxPainter painter )
    {
        mPainter = painter;
    }

    public void setCurrentTransform( AffineTransform transform )
    {
        try
        {
            // The inverse is computed before either field is written. A singular matrix, such as a
            // scale of 0, throws and leaves both fields unchanged.
            AffineTransform inverse = transform.createInverse();
            mCurrentTransform.setTransform( transform );
            mCurrentTransformInverse.setTransform( inverse );
        }
        catch ( NoninvertibleTransformException e )
        {
            throw new IllegalArgumentException( "Non-invertible matrix is not allowed here." );
        }
    }

    /** Does nothing while no painter is set. */
    public void tryPaintCurrentTransformAndClipping() throws IOException
    {
        if ( mPainter == null )
        {
            return;
        }

        // A copy is passed, so changes the painter makes to it cannot alter the stored transform.
        mPainter.setTransform( new AffineTransform( mCurrentTransform ) );
        mPainter.setClipRect( mClipRectCallback != null ? mClipRectCallback.get() : null );
    }

    public Point2D transformPoint( Point2D src, Point2D dst )
    {
        // As with AffineTransform, a null dst makes a new point be allocated and returned.
        return mCurrentTransform.transform( src, dst );
    }

    public Point2D inverseTransformPoint( Point2D src, Point2D dst )
    {
        return mCurrentTransformInverse.transform( src, dst );
    }

    public AffineTransform getCurrentTransform()
    {
        // Copies are returned, so callers cannot break the pairing of transform and inverse.
        return new AffineTransform( mCurrentTransform );
    }

    public AffineTransform getCurrentTransformInverse()
    {
        return new AffineTransform( mCurrentTransformInverse );
    }
}
