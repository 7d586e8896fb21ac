/*
 * Front entry for painting a PCL/HPGL stream. Every raw callback goes to a page layout handler,
 * which has the PCL and HPGL paint handlers registered as children. A listener on that layout
 * handler asks the delegate for a painter at each page start, gives it to both paint handlers, and
 * clears it at page end. A flag records whether the stream is in HPGL mode. That flag decides
 * which handler's transform and clip are painted after a page starts or state is restored.
 */
package de.dorrevia.mtext.pclbox.paint.handlers;

import de.dorrevia.mtext.pclbox.layout.PCLPageLayout;
import de.dorrevia.mtext.pclbox.layout.PCLRawHandlerPageLayout;
import de.dorrevia.mtext.pclbox.paint.context.PCLPaintContext;
import de.dorrevia.mtext.pclbox.paint.handlers.hpgl.PCLRawHandlerPaintHPGL;
import de.dorrevia.mtext.pclbox.paint.handlers.pcl.PCLRawHandlerPaintPCL;
import de.dorrevia.mtext.pclbox.paint.painters.PCLBoxPainter;
import de.dorrevia.mtext.pclbox.raw.PCLRawHandler;
import de.dorrevia.mtext.pclbox.raw.PCLStateful;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Handler which paints and mixes output from PCL and HPGL raw handler layers. This is the entry point for paint output.
 * This class calls {@link PCLRawHandlerPaintPCL} and {@link PCLRawHandlerPaintHPGL}.
 * 
 */
public final class PCLRawHandlerPaintDocument implements PCLRawHandler, PCLStateful
{
    /**
     * Key under which the HPGL mode flag is stored in the state map, next to the page layout
     * handler's entries.
     */
    public static final String KEY_IS_HPGL_MODE = "isHPGLMode";

    private final PCLPaintDocumentHandler mPaintDocumentHandler;
    private final PCLRawHandlerPageLayout.PCLPageLayoutListener mPageLayoutListener;

    public final PCLRawHandlerPaintPCL mRawHandlerPaintPCL;
    public final PCLRawHandlerPaintHPGL mRawHandlerPaintHPGL;
    public final PCLRawHandlerPageLayout mRawHandlerPageLayout;

    /**
     * Set by any HPGL command and by a PCL command with group "%" and termination 'B'. Cleared by
     * any other PCL command and by the universal exit language.
     */
    private boolean mIsHPGLMode = false;

    /**
     * Constructor.
     * 
     * @param paintDocumentHandler the actual paint painter handler.
     */
    public PCLRawHandlerPaintDocument( PCLPaintDocumentHandler paintDocumentHandler ) throws IOException
    {
        mPaintDocumentHandler = paintDocumentHandler;
        mPageLayoutListener = new PageLayoutListener();
        // The listener must exist before the layout handler is built, because the layout handler
        // takes it in its constructor.
        mRawHandlerPageLayout = new PCLRawHandlerPageLayout( mPageLayoutListener );

        mRawHandlerPaintPCL = new PCLRawHandlerPaintPCL( mRawHandlerPageLayout );
        // The HPGL handler is built from the PCL handler's link object, so the PCL handler has to
        // be constructed first.
        mRawHandlerPaintHPGL = new PCLRawHandlerPaintHPGL( mRawHandlerPaintPCL.mHPGLLink );

        // Registering both paint handlers as children of the page layout handler lets the layout
        // handler pass the stream on to them.
        mRawHandlerPageLayout.addChildHandler( mRawHandlerPaintPCL );
        mRawHandlerPageLayout.addChildHandler( mRawHandlerPaintHPGL );
    }

    public boolean isHPGLMode()
    {
        return mIsHPGLMode;
    }

    @Override
    public Map<String, Object> getState( PCLStateType stateType )
    {
        // The layout handler's state map is extended in place, so it must be a mutable map.
        Map<String, Object> state = mRawHandlerPageLayout.getState( stateType );
        state.put( KEY_IS_HPGL_MODE, mIsHPGLMode );
        return state;
    }

    @Override
    public void setState( Map<String, Object> state ) throws IOException
    {
        // The order is layout state, then mode, then painting. The mode must be restored before
        // painting so the matching language's transform and clip are sent.
        mRawHandlerPageLayout.setState( state );
        if ( state.containsKey( KEY_IS_HPGL_MODE ) )
        {
            // If the key is absent, the current mode is kept unchanged.
            mIsHPGLMode = (Boolean) state.get( KEY_IS_HPGL_MODE );
        }
        paintCurrentTransformAndClipping();
    }

    public void setContext( PCLPaintContext paintContext ) throws IOException
    {
        mRawHandlerPaintPCL.setContext( paintContext );
        mRawHandlerPaintHPGL.setContext( paintContext );
    }

    @Override
    public void pjlCommand(
            String command,
            String words,
            String commandModifier,
            String modifierValue,
            Map<String, String> options ) throws IOException
    {
        mRawHandlerPageLayout.pjlCommand( command, words, commandModifier, modifierValue, options );
    }

    @Override
    public void pclCommand( String group, String value, char termination, byte[] data )
            throws IOException
    {
        // The flag is cleared before forwarding and set again only afterwards. During forwarding
        // of any PCL command the mode therefore reads as PCL, including the command that enters
        // HPGL (group "%", termination 'B').
        mIsHPGLMode = false;
        mRawHandlerPageLayout.pclCommand( group, value, termination, data );
        if ( Objects.equals( "%", group ) && termination == 'B' )
        {
            mIsHPGLMode = true;
        }
    }

    @Override
    public void pclRawText( byte[] bytes ) throws IOException
    {
        mRawHandlerPageLayout.pclRawText( bytes );
    }

    @Override
    public void hpglCommand( String mnemonic, List<byte[]> parameters ) throws IOException
    {
        // Unlike PCL commands, the flag is set before forwarding, so HPGL mode is visible while
        // the command is handled.
        mIsHPGLMode = true;
        mRawHandlerPageLayout.hpglCommand( mnemonic, parameters );
    }

    @Override
    public void rawBytes( byte[] bytes ) throws IOException
    {
        mRawHandlerPageLayout.rawBytes( bytes );
    }

    @Override
    public void universalExitLanguage() throws IOException
    {
        mIsHPGLMode = false;
        mRawHandlerPageLayout.universalExitLanguage();
    }

    @Override
    public void eof() throws IOException
    {
        mRawHandlerPageLayout.eof();
    }

    /**
     * Does nothing outside a page, because the transform manager returns early while no painter is
     * set.
     */
    private void paintCurrentTransformAndClipping() throws IOException
    {
        if ( mIsHPGLMode )
        {
            mRawHandlerPaintHPGL.mTransformManager.tryPaintCurrentTransformAndClipping();
        }
        else
        {
            mRawHandlerPaintPCL.mTransformManager.tryPaintCurrentTransformAndClipping();
        }
    }

    /**
     * Callback from the page layout handler. Directly forward to the paint painter.
     * 
     * 
     */
    private class PageLayoutListener implements PCLRawHandlerPageLayout.PCLPageLayoutListener
    {
        @Override
        public void startPage( PCLPageLayout pageLayout ) throws IOException
        {
            // The same painter goes to both handlers, so PCL and HPGL output of one page mix on
            // one surface. Transform and clip are then sent for whichever language is active.
            PCLBoxPainter newCurrentPainter = mPaintDocumentHandler.startPage( pageLayout );
            mRawHandlerPaintPCL.setPainter( newCurrentPainter );
            mRawHandlerPaintHPGL.setPainter( newCurrentPainter );
            paintCurrentTransformAndClipping();
        }

        @Override
        public void endPage() throws IOException
        {
            // The delegate is told first. The painters are then cleared, so later transform
            // painting is skipped until the next page starts.
            mPaintDocumentHandler.endPage();
            mRawHandlerPaintPCL.setPainter( null );
            mRawHandlerPaintHPGL.setPainter( null );
        }
    }

    /**
     * The actual paint painter delegate on this handler. See {@link PCLRawHandlerPageLayout.PCLPageLayoutListener}
     * for details about what it means "during a page".
     * 
     * 
     */
    public static interface PCLPaintDocumentHandler
    {
        /**
         * A new page is started.
         * 
         * @return a paint painter to handle the new page.
         */
        PCLBoxPainter startPage( PCLPageLayout pageLayout ) throws IOException;

        /** A current page ends. */
        void endPage() throws IOException;
    }
}
