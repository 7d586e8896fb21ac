package de.dorrevia.mtext.afpbox.paint.bcoca;

import de.dorrevia.mtext.afpbox.bcoca.sf.BarCodeData;
import de.dorrevia.mtext.afpbox.bcoca.sf.BarCodeDataDescriptor;
import de.dorrevia.mtext.afpbox.color.AFPColor;
import de.dorrevia.mtext.afpbox.color.AFPColorManager;
import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.obj.AFPProcessor;
import de.dorrevia.mtext.afpbox.obj.handlers.DiscardSFHandler;
import de.dorrevia.mtext.afpbox.obj.handlers.ObjectSFHandler;
import de.dorrevia.mtext.afpbox.paint.AbstractPaintSFHandler;
import de.dorrevia.mtext.afpbox.paint.context.AFPPaintContext;
import de.dorrevia.mtext.afpbox.paint.painters.AFPBoxPainter;
import de.dorrevia.mtext.afpbox.sf.parsed.MapBarCodeObject;
import de.dorrevia.mtext.afpbox.sf.parsed.ObjectAreaDescriptor;
import de.dorrevia.mtext.afpbox.sf.parsed.ObjectAreaPosition;
import de.dorrevia.mtext.afpbox.sf.raw.SFTypeIDs;

import java.io.IOException;

/**
 * Paints the SFs of a BCOCA bar code object.
 *
 * <p>The Object Environment Group provides Object Area Descriptor, Object Area Position,
 * Bar Code Data Descriptor and optionally Map Bar Code Object. Initialization from these
 * is done lazily (once) before the first Bar Code Data; each Bar Code Data is then passed
 * to the painter.</p>
 */
public final class PaintBarCodeObjectSFHandler extends AbstractPaintSFHandler {

    private final AFPColorManager mColorManager;

    /**
     * Bar Code Data Descriptor Structured Field.
     */
    private BarCodeDataDescriptor mBarCodeDataDescriptor;

    /**
     * Object Area Descriptor Structured Field.
     */
    private ObjectAreaDescriptor mObjectAreaDescriptor;
    /**
     * Object Area Position Structured Field.
     */
    private ObjectAreaPosition mObjectAreaPosition;
    /**
     * Map Bar Code Object Structured Field.
     */
    private MapBarCodeObject mMapBarCodeObject;

    /**
     * Determines whether initialization has been done (e.g. whether header SFs have been processed).
     */
    private boolean mIsInitialized = false;

    public PaintBarCodeObjectSFHandler(AFPBoxPainter painter, AFPPaintContext context) {
        super(painter, context);
        mColorManager = mContext.mColorManager;
    }

    @Override
    protected void onBeginChild(int typeID, AFPProcessor processor) throws IOException {
        // Only the Object Environment Group is read; any other child group is skipped entirely.
        if (typeID == 0xD3A8C7) { // Begin Object Environment Group
            processor.processObject(new ObjectEnvGroupSFHandler());
        } else {
            processor.processObject(DiscardSFHandler.INSTANCE);
        }
    }

    @Override
    protected void onLeafNode(int typeID, AFPProcessor processor) throws IOException {
        // All other leaf structured fields are ignored.
        if (typeID == 0xD3EEEB) { // Bar Code Data
            handleBarCodeData(processor);
        }
    }

    /**
     * Handles Bar Code Data structured field.
     */
    private void handleBarCodeData(AFPProcessor processor) throws IOException {
        // This must run first: it ensures the descriptor is present before its color is read
        // below.
        ensureInitialized();

        BarCodeData barCodeData = new BarCodeData(processor);
        AFPPaintBarCode barCode = new AFPPaintBarCode();
        // If the descriptor gives no color, the device default color is used.
        barCode.mColor = (mBarCodeDataDescriptor.mColor != null) ? mBarCodeDataDescriptor.mColor.toAWTColor(mColorManager) : AFPColor.DEVICE_DEFAULT_3.toAWTColor(mColorManager);
        barCode.mOffsetX = barCodeData.mOffsetX;
        barCode.mOffsetY = barCodeData.mOffsetY;
        mPainter.drawBarCode(barCode);
    }

    private void ensureInitialized() throws IOException {
        if (mIsInitialized) return;

        // Object Area Descriptor, Object Area Position and Bar Code Data Descriptor are mandatory;
        // Map Bar Code Object is optional.
        if (!(mObjectAreaDescriptor != null && mObjectAreaPosition != null && mBarCodeDataDescriptor != null)) {
            throw new AFPDataException(
                    "Invalid format of BCOCA Object Environment Group: Missing mandatory structured field.");
        }

        // The background is filled only when a color is specified, once, and before the bar code
        // transform is applied.
        if (mObjectAreaDescriptor.mColorSpecificationTriplet != null)
            fillObjectAreaWithBackgroundColor(mObjectAreaDescriptor, mObjectAreaPosition);

        BCOCAPresentationSpace presentationSpace = new BCOCAPresentationSpace();
        presentationSpace.mBarCodeDataDescriptor = mBarCodeDataDescriptor;
        presentationSpace.mObjectAreaDescriptor = mObjectAreaDescriptor;
        presentationSpace.mObjectAreaPosition = mObjectAreaPosition;
        presentationSpace.mMapBarCodeObject = mMapBarCodeObject;

        // The transform is applied once and stays in effect for every following Bar Code Data.
        presentationSpace.applyTransform(mPainter, mContext.mReferenceDPI);
        mPainter.setClipRect(presentationSpace.getClipRect());

        // Set only after success, so a failure above is raised again on the next Bar Code Data.
        mIsInitialized = true;
    }

    private class ObjectEnvGroupSFHandler extends ObjectSFHandler {

        @Override
        protected void onBeginChild(int typeID, AFPProcessor processor) throws IOException {
            // Nested groups are not allowed inside the environment group.
            throw new AFPDataException(
                    String.format("Invalid structured field in BCOCA Object Environment Group: %s",
                            SFTypeIDs.toString(typeID)));
        }

        @Override
        protected void onLeafNode(int typeID, AFPProcessor processor) throws IOException {
            // A repeated field of the same type replaces the earlier one; unknown types are
            // ignored.
            if (typeID == 0xD3A66B) { // Object Area Descriptor
                mObjectAreaDescriptor = new ObjectAreaDescriptor(processor);
            } else if (typeID == 0xD3AC6B) { // Object Area Position
                mObjectAreaPosition = new ObjectAreaPosition(processor);
            } else if (typeID == 0xD3A6EB) { // Bar Code Data Descriptor
                mBarCodeDataDescriptor = new BarCodeDataDescriptor(processor);
            } else if (typeID == 0xD3ABEB) { // Map Bar Code Object
                mMapBarCodeObject = new MapBarCodeObject(processor);
            }
        }
    }

}
