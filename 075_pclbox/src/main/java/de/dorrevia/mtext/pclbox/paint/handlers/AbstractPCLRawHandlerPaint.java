/*
 * Base for raw handlers that paint. Each holds a paint context, a painter that is set per page,
 * and a transform manager. State reads and writes go to the transform manager. Setting the painter
 * also hands it to the transform manager, so transform and clip painting reach the same page.
 */
package de.dorrevia.mtext.pclbox.paint.handlers;

import de.dorrevia.mtext.pclbox.paint.context.PCLPaintContext;
import de.dorrevia.mtext.pclbox.paint.painters.PCLBoxPainter;
import de.dorrevia.mtext.pclbox.raw.PCLRawHandler;
import de.dorrevia.mtext.pclbox.raw.PCLStateful;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Base class for raw handlers that forward to a painter.
 * 
 */
public abstract class AbstractPCLRawHandlerPaint implements PCLRawHandler, PCLStateful
{
    public static final String KEY_TRANSFORM_MANAGER = PCLTransformManager.class.getSimpleName();

    protected PCLPaintContext mContext = null;
    /** set this property when starting to paint a page. */
    protected PCLBoxPainter mPainter = null;
    public PCLTransformManager mTransformManager = new PCLTransformManager();

    @Override
    public Map<String, Object> getState( PCLStateType stateType )
    {
        // Only these two state types are supported; any other type throws instead of returning a
        // partial map.
        if ( stateType != PCLStateType.MODIFIED_PRINT_ENVIRONMENT && stateType != PCLStateType.DEBUG_ENVIRONMENT )
        {
            throw new IllegalArgumentException( "Not implemented yet." );
        }

        Map<String, Object> state = new LinkedHashMap<String, Object>();
        // The transform manager's entries are copied into a fresh mutable map, so the caller can
        // modify the result.
        state.putAll( mTransformManager.getState( stateType ) );
        return state;
    }

    @Override
    public void setState( Map<String, Object> state ) throws IOException
    {
        mTransformManager.setState( state );
    }

    /**
     * Sets the painter of this handler and of its transform manager.
     */
    public void setPainter( PCLBoxPainter painter ) throws IOException
    {
        mPainter = painter;
        // A null painter, as set between pages, makes the transform manager's paint calls return
        // without painting.
        mTransformManager.setPainter( mPainter );
    }

    public void setContext( PCLPaintContext paintContext ) throws IOException
    {
        mContext = paintContext;
    }
}
