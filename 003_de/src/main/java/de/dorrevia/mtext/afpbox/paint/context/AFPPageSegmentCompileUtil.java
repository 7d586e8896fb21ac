package de.dorrevia.mtext.afpbox.paint.context;

import de.dorrevia.mtext.afpbox.dom.AFPBoxDOMLayer;
import de.dorrevia.mtext.afpbox.dom.AFPObjectNode;
import de.dorrevia.mtext.afpbox.exceptions.AFPContextIncompleteException;
import de.dorrevia.mtext.afpbox.exceptions.AFPResourceNotMappedException;
import de.dorrevia.mtext.afpbox.paint.PaintPageSegmentSFHandler;
import de.dorrevia.mtext.afpbox.paint.painters.AFPBoxPainter;
import de.dorrevia.mtext.afpbox.paint.recorder.AFPPaintRecorder;
import de.dorrevia.mtext.afpbox.paint.recorder.AFPPaintSequence;

import java.io.IOException;

/**
 * Page segment compiler/painter.
 */
public class AFPPageSegmentCompileUtil
{
    //
    // Construction
    //

    /**
     * Private constructor since the class only contains static methods.
     */
    private AFPPageSegmentCompileUtil()
    {}

    //
    // Operations
    //

    /**
     * Compiles a page segment for later use, i.e. for painting the same page segment multiple times.
     *
     * @param pageSegmentNode page segment root node
     * @param paintContext paint context
     * @return compiled page segment
     * @throws IOException in case of I/O errors
     */
    public static AFPCompiledPageSegment compile( AFPObjectNode pageSegmentNode, AFPPaintContext paintContext )
        throws IOException
    {
        // Falls back to a soft segment only when resources are unmapped or the context is
        // incomplete. Any other IOException propagates to the caller.
        try
        {
            return compileHard( pageSegmentNode, paintContext );
        }
        catch( AFPResourceNotMappedException | AFPContextIncompleteException e )
        {
            // Keeps the raw node so it is processed again at each paint, when the missing
            // resources may be available.
            return new AFPCompiledPageSegmentSoft( pageSegmentNode );
        }
    }

    //
    // Helpers
    //

    /**
     * Compiles a page segment for later use to a page segment usable by painters.
     *
     * @param pageSegmentNode page segment root node
     * @param paintContext paint context
     * @return compiled page segment
     * @throws IOException in case of I/O errors
     */
    private static AFPCompiledPageSegment compileHard( AFPObjectNode pageSegmentNode, AFPPaintContext paintContext )
        throws IOException
    {
        // A subordinate context keeps resources and font map entries added while processing out of
        // the caller's context. Custom variables are still shared.
        AFPPaintContext derivedContext = new AFPPaintContext( paintContext );

        // The recorder captures the paint operations once, so later paints replay them without
        // processing the node again.
        AFPPaintRecorder paintRecorder = new AFPPaintRecorder();

        PaintPageSegmentSFHandler paintPageSegmentSFHandler = new PaintPageSegmentSFHandler( paintRecorder, derivedContext );

        AFPBoxDOMLayer.newProcessor( pageSegmentNode ).processObject( paintPageSegmentSFHandler );

        return new AFPCompiledPageSegmentHard( paintRecorder.getResult() );
    }

    //
    // Internal interfaces
    //

    /**
     * Compiled page segment.
     */
    public interface AFPCompiledPageSegment
    {
        //
        // Operations
        //

        /**
         * Paints the compiled page segment.
         *
         * @param painter painter to paint to
         * @param paintContext paint context
         *
         * @throws IOException in case of I/O errors
         */
        public void paint( AFPBoxPainter painter, AFPPaintContext paintContext )
            throws IOException;
    }

    //
    // Internal classes
    //

    /**
     * Compiled page segment for painting page segments "hard", i.e. replaying the paint operations
     * recorded at compile time.
     */
    private static class AFPCompiledPageSegmentHard
        implements AFPCompiledPageSegment
    {
        //
        // Members
        //

        private final AFPPaintSequence mPaintSequence;

        //
        // Construction
        //

        /**
         * Constructor.
         *
         * @param paintSequence paint sequence describing the operations to paint this page segment
         */
        public AFPCompiledPageSegmentHard( AFPPaintSequence paintSequence )
        {
            mPaintSequence = paintSequence;
        }

        //
        // AFPCompiledPageSegment interface
        //

        @Override
        public void paint( AFPBoxPainter painter, AFPPaintContext paintContext )
            throws IOException
        {
            // The paintContext argument is ignored. The replay reflects the context as it was at
            // compile time.
            mPaintSequence.play( painter );
        }
    }

    /**
     * Compiled page segment for painting page segments "soft", i.e. processing the raw node at painting time
     * because resources were missing at compile time.
     */
    private static class AFPCompiledPageSegmentSoft
        implements AFPCompiledPageSegment
    {
        //
        // Members
        //

        private final AFPObjectNode mNode;

        //
        // Construction
        //

        /**
         * Constructor.
         *
         * @param node raw node
         */
        public AFPCompiledPageSegmentSoft( AFPObjectNode node )
        {
            mNode = node;
        }

        //
        // AFPCompiledPageSegment interface
        //

        @Override
        public void paint( AFPBoxPainter painter, AFPPaintContext paintContext )
            throws IOException
        {
            // A fresh subordinate context for every paint call, so each paint starts from the
            // caller's current state.
            AFPPaintContext derivedContext = new AFPPaintContext( paintContext );

            // Paints straight to the given painter instead of recording.
            AFPBoxDOMLayer.newProcessor( mNode ).processObject( new PaintPageSegmentSFHandler( painter, derivedContext ) );
        }
    }
}
