/*
 * Paints one IOCA image object from its structured fields. The inner handler stores the Object
 * Environment Group's descriptors in the outer fields. After that group, init checks them, fills
 * the background if one is given, sets the transform and clip, and feeds the image data
 * descriptor's parameters to the IOCA handler. Each Image Picture Data field is appended to one
 * shared stream and parsed as far as possible, so IOCA orders can span fields. At the final end,
 * both the handler and the parser must report a complete image.
 */
package de.dorrevia.mtext.afpbox.paint.ioca;

import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.internal.io.AppendableInputStream;
import de.dorrevia.mtext.afpbox.ioca.IOCAParser;
import de.dorrevia.mtext.afpbox.ioca.sf.ImageDataDescriptor;
import de.dorrevia.mtext.afpbox.obj.AFPProcessor;
import de.dorrevia.mtext.afpbox.obj.handlers.DiscardSFHandler;
import de.dorrevia.mtext.afpbox.obj.handlers.ObjectSFHandler;
import de.dorrevia.mtext.afpbox.paint.AbstractPaintSFHandler;
import de.dorrevia.mtext.afpbox.paint.context.AFPPaintContext;
import de.dorrevia.mtext.afpbox.paint.painters.AFPBoxPainter;
import de.dorrevia.mtext.afpbox.sf.parsed.MapImageObject;
import de.dorrevia.mtext.afpbox.sf.parsed.ObjectAreaDescriptor;
import de.dorrevia.mtext.afpbox.sf.parsed.ObjectAreaPosition;
import de.dorrevia.mtext.afpbox.sf.raw.SFTypeIDs;

import java.io.IOException;

public final class PaintImageObjectSFHandler extends AbstractPaintSFHandler {
    /**
     * The parser reads from this stream, and onLeafNode appends each Image Picture Data field to
     * it, so a partial order waits for the next field.
     */
    private final AppendableInputStream mIn = new AppendableInputStream();
    private final PaintIOCAHandler mPaintIOCAHandler;
    private final IOCAParser mIOCAParser;
    private ObjectAreaDescriptor mObjectAreaDescriptor;
    private ObjectAreaPosition mObjectAreaPosition;
    private ImageDataDescriptor mImageDataDescriptor;
    private MapImageObject mMapImageObject;

    public PaintImageObjectSFHandler(AFPBoxPainter painter,
            AFPPaintContext context) throws IOException {
        super(painter, context);

        mPaintIOCAHandler = new PaintIOCAHandler(mPainter, mContext.mColorManager);
        // The parser reports every decoded order to mPaintIOCAHandler, so handler state advances
        // as data is appended.
        mIOCAParser = new IOCAParser(mIn, mPaintIOCAHandler);
    }

    @Override
    protected void onBeginChild(int typeID, AFPProcessor processor)
            throws IOException {
        // Begin Object Environment Group
        if (typeID == 0xD3A8C7) {
            processor.processObject(new ObjectEnvGroupSFHandler());
            // init reads the descriptors stored by the inner handler, so it has to follow
            // processObject for the group.
            init();
        } else {
            // Every other child object is skipped.
            processor.processObject(DiscardSFHandler.INSTANCE);
        }
    }

    private void init() throws IOException {
        // The area descriptor, area position and image data descriptor are required. The Map Image
        // Object is optional and may be null.
        if (mObjectAreaDescriptor == null || mObjectAreaPosition == null
                || mImageDataDescriptor == null) {
            throw new AFPDataException(
                    "Invalid format of IOCA Object Environment Group: Missing mandatory structured field.");
        }
        // The object area is filled and the hint is set only when the area descriptor carries a
        // colour triplet.
        if (mObjectAreaDescriptor.mColorSpecificationTriplet != null) {
            fillObjectAreaWithBackgroundColor(mObjectAreaDescriptor,
                    mObjectAreaPosition);
            mPaintIOCAHandler
                    .setBackgroundColorHint(mObjectAreaDescriptor.mColorSpecificationTriplet.mColor);
        }
        final IOCAPresentationSpace iocaPresentationSpace = new IOCAPresentationSpace();
        iocaPresentationSpace.mObjectAreaDescriptor = mObjectAreaDescriptor;
        iocaPresentationSpace.mObjectAreaPosition = mObjectAreaPosition;
        iocaPresentationSpace.mImageDataDescriptor = mImageDataDescriptor;
        iocaPresentationSpace.mMapImageObject = mMapImageObject;
        // The transform is applied first, then the clip rectangle from the same presentation space
        // is set.
        iocaPresentationSpace.applyTransform(mPainter, mContext.mReferenceDPI);
        mPainter.setClipRect(iocaPresentationSpace.getClipRect());

        // The descriptor's parameters reach the handler before any picture data does.
        mImageDataDescriptor.parseAll(mPaintIOCAHandler);
    }

    @Override
    protected void onLeafNode(int typeID, AFPProcessor processor)
            throws IOException {
        // Image Picture Data
        if (typeID == 0xD3EEFB) {
            mIn.append(processor.current().getData());
            // Parses only what is complete so far; the rest stays in mIn until more data arrives.
            mIOCAParser.parseAvailable();
        }
    }

    @Override
    protected void onFinalEnd(int typeID, AFPProcessor processor)
            throws IOException {
        // The finally block runs the superclass end handling even when one of the checks throws.
        try {
            mPaintIOCAHandler.checkFinished();
            mIOCAParser.checkEOF();
        } finally {
            super.onFinalEnd(typeID, processor);
        }
    }

    private class ObjectEnvGroupSFHandler extends ObjectSFHandler {
        @Override
        protected void onBeginChild(int typeID, AFPProcessor processor)
                throws IOException {
            // Nested objects are not accepted inside the Object Environment Group.
            throw new AFPDataException(String.format(
                    "Invalid structured field in IOCA Object Environment Group: %s",
                    SFTypeIDs.toString(typeID)));
        }

        @Override
        protected void onLeafNode(int typeID, AFPProcessor processor)
                throws IOException {
            // Object Area Descriptor, Object Area Position, Image Data
            // Descriptor and Map Image Object
            if (typeID == 0xD3A66B) {
                mObjectAreaDescriptor = new ObjectAreaDescriptor(processor);
            } else if (typeID == 0xD3AC6B) {
                mObjectAreaPosition = new ObjectAreaPosition(processor);
            } else if (typeID == 0xD3A6FB) {
                mImageDataDescriptor = new ImageDataDescriptor(processor);
            } else if (typeID == 0xD3ABFB) {
                mMapImageObject = new MapImageObject(processor);
            }
        }
    }

}
