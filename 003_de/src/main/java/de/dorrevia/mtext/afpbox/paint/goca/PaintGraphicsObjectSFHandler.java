/*
 * Paints a GOCA graphics object from its structured fields. Descriptors from the Object
 * Environment Group are collected first. The first Graphics Data field triggers one-time setup of
 * the presentation space, the painter transform and clip, and a GOCA parser. Each Graphics Data
 * payload is appended to one shared stream, which is parsed incrementally. At the final end the
 * handler is closed and the parser checked before the base class's end processing.
 */
package de.dorrevia.mtext.afpbox.paint.goca;

import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.goca.GOCAParser;
import de.dorrevia.mtext.afpbox.goca.sf.GraphicsDataDescriptor;
import de.dorrevia.mtext.afpbox.internal.io.AppendableInputStream;
import de.dorrevia.mtext.afpbox.obj.AFPProcessor;
import de.dorrevia.mtext.afpbox.obj.handlers.DiscardSFHandler;
import de.dorrevia.mtext.afpbox.obj.handlers.ObjectSFHandler;
import de.dorrevia.mtext.afpbox.paint.AbstractPaintSFHandler;
import de.dorrevia.mtext.afpbox.paint.context.AFPPaintContext;
import de.dorrevia.mtext.afpbox.paint.painters.AFPBoxPainter;
import de.dorrevia.mtext.afpbox.sf.parsed.MapGraphicsObject;
import de.dorrevia.mtext.afpbox.sf.parsed.ObjectAreaDescriptor;
import de.dorrevia.mtext.afpbox.sf.parsed.ObjectAreaPosition;
import de.dorrevia.mtext.afpbox.sf.raw.SFTypeIDs;

import java.awt.geom.Point2D;
import java.io.IOException;

/**
 * PaintSFHandler for GOCA Graphics Objects.
 */
public final class PaintGraphicsObjectSFHandler extends AbstractPaintSFHandler {

    /**
     * Collects the payloads of all Graphics Data fields; the parser reads from this one stream, so
     * parsing continues across field boundaries.
     */
    private final AppendableInputStream mIn = new AppendableInputStream();
    /**
     * Null until the first Graphics Data field; ensureInitialized also uses it as its
     * already-initialized flag.
     */
    private PaintGOCAHandler mGOCAHandler;
    private GOCAParser mGOCAParser;

    /**
     * Filled by ObjectEnvGroupSFHandler; the first three are mandatory, and mMapGraphicsObject may
     * stay null.
     */
    private ObjectAreaDescriptor mObjectAreaDescriptor;
    private ObjectAreaPosition mObjectAreaPosition;
    private GraphicsDataDescriptor mGraphicsDataDescriptor;
    private MapGraphicsObject mMapGraphicsObject;

    public PaintGraphicsObjectSFHandler(AFPBoxPainter painter, AFPPaintContext context) throws IOException {
        super(painter, context);
    }

    @Override
    protected void onBeginChild(int typeID, AFPProcessor processor) throws IOException {
        // 0xD3A8C7: Begin Object Environment Group
        if(typeID == 13871303) {
            processor.processObject(new ObjectEnvGroupSFHandler());
        } else {
            // Any other child group is handed to the discarding handler.
            processor.processObject(DiscardSFHandler.INSTANCE);
        }
    }

    @Override
    protected void onLeafNode(int typeID, AFPProcessor processor) throws IOException {
        // 0xD3EEBB: Graphics Data
        if(typeID == 13889211) {
            // Setup reads the environment fields once, so they must precede the first Graphics
            // Data field; later ones are not picked up.
            ensureInitialized();
            mIn.append(processor.current().getData());
            mGOCAParser.parseAvailable();
        }
    }

    @Override
    protected void onFinalEnd(int typeID, AFPProcessor processor) throws IOException {
        try {
            // Both stay null when no Graphics Data field arrived, in which case nothing was
            // painted and nothing is checked.
            if(mGOCAHandler != null) {
                mGOCAHandler.close();
            }
            if(mGOCAParser != null) {
                mGOCAParser.checkFinished();
            }
        } finally {
            // Runs even when closing or checking throws.
            super.onFinalEnd(typeID, processor);
        }
    }

    private void ensureInitialized() throws IOException {
        if(mGOCAHandler != null) return;

        if(mObjectAreaDescriptor == null || mObjectAreaPosition == null || mGraphicsDataDescriptor == null) {
            throw new AFPDataException("Invalid format of GOCA Object Environment Group: Missing mandatory structured field.");
        }

        if(mObjectAreaDescriptor.mColorSpecificationTriplet != null) {
            // Painted before the GOCA transform and clip are set on the painter.
            fillObjectAreaWithBackgroundColor(mObjectAreaDescriptor, mObjectAreaPosition);
        }

        GOCAPresentationSpace gocaPresentationSpace = new GOCAPresentationSpace();
        gocaPresentationSpace.mMapGraphicsObject = mMapGraphicsObject;
        gocaPresentationSpace.mObjectAreaDescriptor = mObjectAreaDescriptor;
        gocaPresentationSpace.mObjectAreaPosition = mObjectAreaPosition;
        gocaPresentationSpace.mWindowSpecification = mGraphicsDataDescriptor.mWindowSpecification;
        gocaPresentationSpace.applyTransform(mPainter, mContext.mReferenceDPI);
        // The clip rectangle is in window units, so it is set only after the transform that maps
        // those units.
        mPainter.setClipRect(gocaPresentationSpace.getClipRect());

        Point2D userUnitsPerInch = gocaPresentationSpace.getUnitsPerInch();
        mGOCAHandler = new PaintGOCAHandler(mPainter, userUnitsPerInch, mContext.mColorManager, mContext.mFontMap);
        // Defaults from the descriptor are applied before the parser exists, so the first drawing
        // orders already see them.
        mGOCAHandler.applyDefaults(mGraphicsDataDescriptor.mCurrentDefaults);
        mGOCAParser = new GOCAParser(mIn, mGOCAHandler);
    }

    /**
     * Stores leaf fields of the environment group into the outer handler's fields; a repeated
     * field replaces the earlier one, and other leaf types are ignored.
     */
    private class ObjectEnvGroupSFHandler extends ObjectSFHandler {
        @Override
        protected void onBeginChild(int typeID, AFPProcessor processor) throws IOException {
            // Nested groups are not allowed inside the environment group.
            throw new AFPDataException(String.format("Invalid structured field in GOCA Object Environment Group: %s", SFTypeIDs.toString(typeID)));
        }

        @Override
        protected void onLeafNode(int typeID, AFPProcessor processor) throws IOException {
            // 0xD3A66B: Object Area Descriptor, 0xD3AC6B: Object Area Position,
            // 0xD3A6BB: Graphics Data Descriptor, 0xD3ABBB: Map Graphics Object
            if(typeID == 13870699) {
                mObjectAreaDescriptor = new ObjectAreaDescriptor(processor);
            } else if(typeID == 13872235) {
                mObjectAreaPosition = new ObjectAreaPosition(processor);
            } else if(typeID == 13870779) {
                mGraphicsDataDescriptor = new GraphicsDataDescriptor(processor);
            } else if(typeID == 13872059) {
                mMapGraphicsObject = new MapGraphicsObject(processor);
            }
        }
    }
}
