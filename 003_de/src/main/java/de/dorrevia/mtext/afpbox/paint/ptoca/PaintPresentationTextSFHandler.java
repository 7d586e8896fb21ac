/*
 * Paints a presentation text object by passing the data of its PTX leaf fields to a PTOCA parser
 * whose handler draws on the painter. When the object begins, init takes the text units and extent
 * from the presentation text descriptor in the paint context. If there is none, it takes them from
 * the page descriptor. It also sets the painter transform and clip, then builds the handler and
 * the parser. Each PTX leaf appends its bytes to one shared stream and parses what is available so
 * far. Child fields are discarded, and at the final end the parser checks end of data before the
 * base class finishes.
 */
package de.dorrevia.mtext.afpbox.paint.ptoca;

import de.dorrevia.logging.Log;
import de.dorrevia.logging.LogFactory;
import de.dorrevia.mtext.afpbox.exceptions.AFPContextIncompleteException;
import de.dorrevia.mtext.afpbox.internal.io.AppendableInputStream;
import de.dorrevia.mtext.afpbox.obj.AFPProcessor;
import de.dorrevia.mtext.afpbox.obj.handlers.DiscardSFHandler;
import de.dorrevia.mtext.afpbox.paint.AbstractPaintSFHandler;
import de.dorrevia.mtext.afpbox.paint.context.AFPPaintContext;
import de.dorrevia.mtext.afpbox.paint.painters.AFPBoxPainter;
import de.dorrevia.mtext.afpbox.ptoca.PTOCAParser;
import de.dorrevia.mtext.afpbox.ptoca.sf.PresentationTextDataDescriptorFormat2;
import de.dorrevia.mtext.afpbox.sf.parsed.AbstractPresentationTextDataDescriptor;
import de.dorrevia.mtext.afpbox.sf.parsed.PageDescriptor;

import java.awt.Dimension;
import java.awt.geom.Point2D;
import java.io.IOException;

public final class PaintPresentationTextSFHandler extends AbstractPaintSFHandler {
    private static final Log log = LogFactory.getLog(PaintPresentationTextSFHandler.class);

    /**
     * One stream per handler. It is created in the constructor, appended to by each PTX leaf, and
     * read by the parser that init builds on top of it.
     */
    private final AppendableInputStream mIn;

    /**
     * Null until onInitialBegin runs init. onLeafNode and onFinalEnd use this field and the parser
     * without a null check, so they rely on that order.
     */
    private PaintPTOCAHandler mPTOCAHandler;
    private PTOCAParser mPTOCAParser;

    public PaintPresentationTextSFHandler(AFPBoxPainter painter, AFPPaintContext context) throws IOException {
        super(painter, context);

        mIn = new AppendableInputStream();
    }

    @Override
    protected void onInitialBegin(int typeID, AFPProcessor processor) throws IOException {
        super.onInitialBegin(typeID, processor);

        init();
    }

    @Override
    protected void onBeginChild(int typeID, AFPProcessor processor) throws IOException {
        //child structured fields are discarded
        processor.processObject(DiscardSFHandler.INSTANCE);
    }

    @Override
    protected void onLeafNode(int typeID, AFPProcessor processor) throws IOException {
        //Presentation Text Data (PTX)
        if (typeID == 13889179) {
            mIn.append(processor.current().getData());
            // Parsing runs after every append, so drawing keeps pace with the incoming fields
            // instead of waiting for the end of the object.
            mPTOCAParser.parseAvailable();
        }
    }

    @Override
    protected void onFinalEnd(int typeID, AFPProcessor processor) throws IOException {
        // The finally block lets the base class finish its end handling even when checkEOF throws.
        try {
            mPTOCAParser.checkEOF();
        } finally {
            super.onFinalEnd(typeID, processor);
        }
    }

    private void init() throws IOException {
        AbstractPresentationTextDataDescriptor presentationTextDescriptor = mContext.mPresentationTextDataDescriptor;

        Point2D ptocaUnitsPerInch;
        Dimension ptocaExtent;
        // A descriptor in the context is preferred. Its presentation space sets the painter
        // transform from the context's reference DPI and supplies the clip rectangle.
        if (presentationTextDescriptor != null) {
            //use PTD values
            PTOCAPresentationSpace ptocaPS = new PTOCAPresentationSpace();
            ptocaPS.mPresentationTextDataDescriptor = presentationTextDescriptor;
            ptocaPS.applyTransform(mPainter, mContext.mReferenceDPI);
            mPainter.setClipRect(ptocaPS.getClipRect());

            ptocaUnitsPerInch = ptocaPS.getUnitsPerInch();
            ptocaExtent = new Dimension(presentationTextDescriptor.mExtentX, presentationTextDescriptor.mExtentY);
        } else {
            //use PGD values
            log.warn("Missing Presentation Text Data Descriptor (PTD).");

            PageDescriptor pageDescriptor = mContext.mPageDescriptor;
            // Without a descriptor, only units and extent come from the page descriptor, and no
            // transform or clip is set. With neither descriptor the object cannot be painted, so
            // an exception is thrown.
            if (pageDescriptor != null) {
                ptocaUnitsPerInch = pageDescriptor.toAFPPresentationSpace().getUnitsPerInch();
                ptocaExtent = new Dimension(pageDescriptor.mSizeX, pageDescriptor.mSizeY);
            } else {
                throw new AFPContextIncompleteException("Missing both Presentation Text Data Descriptor (PTD) and Page Descriptor (PGD).");
            }
        }

        mPTOCAHandler = new PaintPTOCAHandler(mPainter, ptocaExtent, ptocaUnitsPerInch, mContext.mColorManager, mContext.mFontMap);

        //parse default parameters from a format 2 PTD (if any) into the handler
        if (presentationTextDescriptor instanceof PresentationTextDataDescriptorFormat2) {
            ((PresentationTextDataDescriptorFormat2) presentationTextDescriptor).parseAll(mPTOCAHandler);
        }
        // Defaults are saved after the format 2 descriptor's parameters are parsed into the
        // handler, so the saved state includes them.
        mPTOCAHandler.saveDefaults();
        // The parser is built last so that it reads mIn through a handler that is fully set up.
        mPTOCAParser = new PTOCAParser(mIn, mPTOCAHandler);
    }

}
