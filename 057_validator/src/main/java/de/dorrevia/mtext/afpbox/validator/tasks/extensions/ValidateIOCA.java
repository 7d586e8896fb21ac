/*
 * Validates the IOCA content of an image object in two passes. The descriptor leaf under the first
 * object environment child is parsed with a collecting handler that records every parameter and
 * the function set, and only three parameter kinds are accepted there. Every picture data child is
 * then appended into one stream and read by a single parser. Its handler keeps a stack of frames
 * for nested segments, tiles and transparency masks, checks encoding and IDE parameters when data
 * follows them, and hands the whole recorded parameter sequence to a structure helper at the end.
 * If either the environment group or the descriptor is missing, the task is skipped, naming
 * ValidateImageObjects, and an AFPDataException in either pass logs one error.
 */
package de.dorrevia.mtext.afpbox.validator.tasks.extensions;

import de.dorrevia.mtext.afpbox.color.AFPColor;
import de.dorrevia.mtext.afpbox.color.AFPColorSpace;
import de.dorrevia.mtext.afpbox.color.AFPProcessColor;
import de.dorrevia.mtext.afpbox.dom.AFPLeafNode;
import de.dorrevia.mtext.afpbox.dom.AFPNode;
import de.dorrevia.mtext.afpbox.dom.AFPObjectNode;
import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.internal.io.AppendableInputStream;
import de.dorrevia.mtext.afpbox.ioca.IOCAAlgorithmType;
import de.dorrevia.mtext.afpbox.ioca.IOCAApplicabilityArea;
import de.dorrevia.mtext.afpbox.ioca.IOCABitOrder;
import de.dorrevia.mtext.afpbox.ioca.IOCACompressionAlgorithm;
import de.dorrevia.mtext.afpbox.ioca.IOCAFunctionSetCategory;
import de.dorrevia.mtext.afpbox.ioca.IOCAFunctionSetIdentifier;
import de.dorrevia.mtext.afpbox.ioca.IOCAHandler;
import de.dorrevia.mtext.afpbox.ioca.IOCAImageSubsamplingField;
import de.dorrevia.mtext.afpbox.ioca.IOCAObjectType;
import de.dorrevia.mtext.afpbox.ioca.IOCAParser;
import de.dorrevia.mtext.afpbox.ioca.IOCARecordingAlgorithm;
import de.dorrevia.mtext.afpbox.ioca.IOCATileTOCEntry;
import de.dorrevia.mtext.afpbox.ioca.sf.ImageDataDescriptor;
import de.dorrevia.mtext.afpbox.ioca.sf.ImagePictureData;
import de.dorrevia.mtext.afpbox.layout.UnitBase;
import de.dorrevia.mtext.afpbox.validator.AFPValidation;
import de.dorrevia.mtext.afpbox.validator.AFPValidationContext;
import de.dorrevia.mtext.afpbox.validator.AFPValidationSkippedException;
import de.dorrevia.mtext.afpbox.validator.InjectAFPValidationContext;
import de.dorrevia.mtext.afpbox.validator.WithAFPNodes;
import de.dorrevia.mtext.afpbox.validator.tasks.AFPValidationUtils;
import de.dorrevia.mtext.afpbox.validator.tasks.structure.ValidateImageObjects;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Validates IOCA images used inside MO:DCA image objects.
 * <p>
 * Implemented checks:
 * <ul>
 * <li>error: IOCA data in IPD Structured Field is not valid</li>
 * <li>info: no IOCA function set specified in IOCA data provided inside an IDD Structured Field</li> 
 * <li>error: IOCA parameter is not allowed in IDD Structured Field</li>
 * </ul>
 */
public class ValidateIOCA {
    @InjectAFPValidationContext
    private AFPValidationContext mContext;

    @AFPValidation
    public void validate(@WithAFPNodes(13871355) AFPObjectNode imageNode) throws IOException {
        AFPObjectNode bog = AFPValidationUtils.firstChild(
                imageNode, 13871303, AFPObjectNode.class);
        if (bog == null) {
            throw new AFPValidationSkippedException(ValidateImageObjects.class);
        }

        AFPLeafNode idd = AFPValidationUtils.firstChild(
                bog, 13870843, AFPLeafNode.class);
        if (idd == null) {
            throw new AFPValidationSkippedException(ValidateImageObjects.class);
        }

        // Built outside the try, so any exception raised while decoding the descriptor leaves
        // validate instead of being logged as an error.
        ImageDataDescriptor imageDataDescriptor = new ImageDataDescriptor(idd.accessor());

        try {
            // step 1: check IDD
            ValidationIOCAHandlerIDD validationIOCAHandlerIDD = new ValidationIOCAHandlerIDD(idd);
            imageDataDescriptor.parseAll(validationIOCAHandlerIDD);
            // finish must follow parseAll, because it inspects the IDs and function set that
            // parseAll collected.
            validationIOCAHandlerIDD.finish();

            // step 2: check IPDs and image data
            IOCAFunctionSetIdentifier functionSetIdentifier = validationIOCAHandlerIDD.mFunctionSetIdentifier;
            ValidationIOCAHandlerIPD validationIOCAHandlerIPD = 
                    new ValidationIOCAHandlerIPD(imageNode, functionSetIdentifier);
            // As in the graphics validation, a parameter split across two picture data fields is
            // completed when the next chunk is appended.
            AppendableInputStream appendableInputStream = new AppendableInputStream();
            IOCAParser parser = new IOCAParser(appendableInputStream, validationIOCAHandlerIPD);
            for (AFPLeafNode ipd : AFPValidationUtils.findChildNodes(
                    imageNode, 13889275, AFPLeafNode.class)) {
                ImagePictureData imagePictureData = new ImagePictureData(ipd.accessor());

                appendableInputStream.append(imagePictureData.mIOCAData);
                parser.parseAvailable();
            }
            // finish runs before checkEOF, so the structure check and the last pending parameter
            // check are logged even when checkEOF throws.
            validationIOCAHandlerIPD.finish();

            parser.checkEOF();
        } catch (AFPDataException e) {
            // A failure in step 1 means step 2 never runs, and a failure in step 2 cuts off the
            // remaining fields and finish.
            mContext.logError(imageNode, "%s", e.getMessage());
        }
    }

    /**
     * Appends a fixed numeric ID for every IOCA callback in call order, keeping duplicates, so the
     * list mirrors the parameter sequence as parsed. Data callbacks record IDs as well, so later
     * checks see where data sits relative to the parameters. Subclasses call super first, which
     * records the ID before their own handling.
     */
    private class CollectingIOCAHandler implements IOCAHandler {
        protected final List<Integer> mParameterIDs = new ArrayList<Integer>();

        @Override
        public void functionSetIdentification(
                IOCAFunctionSetCategory category, IOCAFunctionSetIdentifier identifier) {
            mParameterIDs.add(247);
        }

        @Override
        public void beginSegment(byte[] name) {
            mParameterIDs.add(112);
        }

        @Override
        public void endSegment() {
            mParameterIDs.add(113);
        }

        @Override
        public void beginTile() {
            mParameterIDs.add(140);
        }

        @Override
        public void endTile() {
            mParameterIDs.add(141);
        }

        @Override
        public void beginTransparencyMask() {
            mParameterIDs.add(142);
        }

        @Override
        public void endTransparencyMask() {
            mParameterIDs.add(143);
        }

        @Override
        public void beginImageContent(IOCAObjectType objectType) {
            mParameterIDs.add(145);
        }

        @Override
        public void endImageContent() {
            mParameterIDs.add(147);
        }

        @Override
        public void imageSize(
                UnitBase unitBase, int resolutionX, int resolutionY, Integer width, Integer height) {
            mParameterIDs.add(148);
        }

        @Override
        public void imageEncoding(
                IOCACompressionAlgorithm compression, IOCARecordingAlgorithm recording, IOCABitOrder bitOrder) {
            mParameterIDs.add(149);
        }

        @Override
        public void ideSize(int numberOfBits) {
            mParameterIDs.add(150);
        }

        @Override
        public void imageLUTID(int lutID) {
            mParameterIDs.add(151);
        }

        @Override
        public void bandImage(int numBands, byte[] bitCountsForBands) {
            mParameterIDs.add(152);
        }

        @Override
        public void ideStructure(int flags, AFPColorSpace colorSpace, byte[] bitsInComponents) {
            mParameterIDs.add(155);
        }

        @Override
        public void externalAlgorithmSpecification(IOCAAlgorithmType algorithmType, byte[] code) {
            mParameterIDs.add(159);
        }

        @Override
        public void tilePosition(int offsetX, int offsetY) {
            mParameterIDs.add(181);
        }

        @Override
        public void tileSize(int width, int height, Integer relativeResolution) {
            mParameterIDs.add(182);
        }

        @Override
        public void tileSetColor(AFPProcessColor color) {
            mParameterIDs.add(183);
        }

        @Override
        public void setBilevelImageColor(IOCAApplicabilityArea area, AFPColor color) {
            mParameterIDs.add(246);
        }

        @Override
        public void setExtendedBilevelImageColor(AFPProcessColor color) {
            mParameterIDs.add(244);
        }

        @Override
        public void imageData(byte[] data) {
            mParameterIDs.add(65170);
        }

        @Override
        public void bandImageData(int bandNumber, byte[] data) {
            mParameterIDs.add(65180);
        }

        @Override
        public void includeTile(int tileResourceLocalID) {
            mParameterIDs.add(65208);
        }

        @Override
        public void tileTOC(List<IOCATileTOCEntry> tocEntries) {
            mParameterIDs.add(65211);
        }

        @Override
        public void imageSubsampling(List<IOCAImageSubsamplingField> fields) {
            mParameterIDs.add(65230);
        }
    }

    /**
     * Collects the descriptor's parameters and keeps the identifier from the most recent function
     * set identification.
     */
    private final class ValidationIOCAHandlerIDD extends CollectingIOCAHandler {
        private final AFPNode mContextNode;
        private IOCAFunctionSetIdentifier mFunctionSetIdentifier;

        public ValidationIOCAHandlerIDD(AFPNode contextNode) {
            mContextNode = contextNode;
        }

        public void finish() {
            // A missing function set is reported at info level only and does not count as an
            // error.
            if (mFunctionSetIdentifier == null) {
                mContext.logInfo(
                        mContextNode, 
                        "IOCA function set not specified");
            }

            // check allowed parameters: function set, bilevel and extended bilevel image color
            for (int parameterID : mParameterIDs) {
                // IDs 247, 246 and 244 are those recorded by functionSetIdentification,
                // setBilevelImageColor and setExtendedBilevelImageColor. Every other ID logs one
                // error per occurrence, so a descriptor that carries imageSize twice gives two
                // errors.
                switch (parameterID) {
                case 247:
                case 246:
                case 244:
                    break;

                default:
                    mContext.logError(
                            mContextNode, 
                            "IOCA parameter %s not expected in IDD", 
                            IOCAStructureValidationHelper.typeAsString(parameterID));
                    break;
                }
            }
        }

        @Override
        public void functionSetIdentification(
                IOCAFunctionSetCategory category, IOCAFunctionSetIdentifier identifier) {
            super.functionSetIdentification(category, identifier);
            // The value is overwritten on each call, so a later identification wins.
            mFunctionSetIdentifier = identifier;
        }
    }

    /**
     * Handles the picture data stream and records the ID sequence across all picture data fields,
     * not per field.
     */
    private final class ValidationIOCAHandlerIPD extends CollectingIOCAHandler {
        private final IOCAParameterValidationHelper mParameterValidationHelper;
        private final IOCAStructureValidationHelper mStructureValidationHelper;

        // one frame per nesting level (image, segment, tile, transparency mask)
        // holding the current image encoding, IDE size and IDE structure
        private Deque<HandlerStackFrame> mStackFrames = new ArrayDeque<>();

        /**
         * Both helpers get the same node, context and function set identifier, which may be null.
         */
        public ValidationIOCAHandlerIPD(AFPObjectNode imageNode, IOCAFunctionSetIdentifier functionSetIdentifier) {
            mParameterValidationHelper = new IOCAParameterValidationHelper(
                    imageNode, mContext, functionSetIdentifier);
            mStructureValidationHelper = new IOCAStructureValidationHelper(
                    imageNode, mContext, functionSetIdentifier);

            // The base frame for the top-level image keeps peek non-null. An end without a begin
            // leaves it in place.
            mStackFrames.push(new HandlerStackFrame());
        }

        /**
         * Called once after all chunks. The structure helper receives the complete ID list, and
         * any parameters still pending in the top frame are then checked.
         */
        public void finish() {
            mStructureValidationHelper.process(mParameterIDs);
            checkImageParametersIfNeeded();
        }

        /**
         * Runs the parameter check only when a parameter callback changed the top frame since its
         * last check. Clearing the flag first means imageEncoding followed by two imageData calls
         * triggers one process call, not two.
         */
        private void checkImageParametersIfNeeded() {
            HandlerStackFrame frame = mStackFrames.peek();
            if (frame.mImageParametersChanged) {
                // parameters are used only once - remove hint
                frame.mImageParametersChanged = false;

                // perform validation
                HandlerStackFrame context = mStackFrames.peek();
                mParameterValidationHelper.process(
                        context.mCompression,
                        context.mRecording,
                        context.mBitOrder,
                        context.mIDESize,
                        context.mIDEStructureFlags,
                        context.mColorSpace,
                        context.mBitsInComponents);
            }
        }

        @Override
        public void beginSegment(byte[] name) {
            super.beginSegment(name);
            // A new frame starts from HandlerStackFrame defaults, not from the enclosing frame's
            // values, and has no pending flag.
            mStackFrames.push(new HandlerStackFrame());
        }

        @Override
        public void endSegment() {
            super.endSegment();
            // Checks pending nested parameters, then discards them. The enclosing frame's values
            // and its pending flag stay as they were.
            popFrame();
        }

        /**
         * The check comes before the pop, so parameters set inside a nested level with no data
         * after them are still validated once. The size guard never removes the base frame.
         */
        private void popFrame() {
            checkImageParametersIfNeeded();
            if (mStackFrames.size() > 1) {
                mStackFrames.pop();
            }
        }

        @Override
        public void beginTile() {
            super.beginTile();
            // A tile gets a fresh default frame, just like a segment.
            mStackFrames.push(new HandlerStackFrame());
        }

        @Override
        public void endTile() {
            super.endTile();
            popFrame();
        }
        
        @Override
        public void beginTransparencyMask() {
            super.beginTransparencyMask();
            // A transparency mask also starts from a fresh default frame.
            mStackFrames.push(new HandlerStackFrame());
        }

        @Override
        public void endTransparencyMask() {
            super.endTransparencyMask();
            popFrame();
        }

        @Override
        public void imageEncoding(
                IOCACompressionAlgorithm compression, IOCARecordingAlgorithm recording, IOCABitOrder bitOrder) {
            super.imageEncoding(compression, recording, bitOrder);

            // Only these three fields are overwritten; the IDE values already in this frame stay
            // as they are.
            HandlerStackFrame frame = mStackFrames.peek();
            frame.mImageParametersChanged = true;
            frame.mCompression = compression;
            frame.mRecording = recording;
            frame.mBitOrder = bitOrder;
        }

        @Override
        public void ideSize(int numberOfBits) {
            super.ideSize(numberOfBits);

            HandlerStackFrame frame = mStackFrames.peek();
            frame.mImageParametersChanged = true;
            // Example: ideSize(8) then imageData in a fresh frame calls process with
            // NO_COMPRESSION, RIDIC, LEFT_TO_RIGHT, size 8, flags 0 and null color space and
            // component bits.
            frame.mIDESize = numberOfBits;
        }

        @Override
        public void ideStructure(int flags, AFPColorSpace colorSpace, byte[] bitsInComponents) {
            super.ideStructure(flags, colorSpace, bitsInComponents);

            HandlerStackFrame frame = mStackFrames.peek();
            frame.mImageParametersChanged = true;
            frame.mIDEStructureFlags = flags;
            frame.mColorSpace = colorSpace;
            frame.mBitsInComponents = bitsInComponents;
        }

        @Override
        public void imageData(byte[] data) {
            super.imageData(data);
            // Image data is the point where pending parameters are validated against each other.
            checkImageParametersIfNeeded();
        }

        @Override
        public void bandImageData(int bandNumber, byte[] data) {
            super.bandImageData(bandNumber, data);
            // Band image data triggers the same pending check as plain image data.
            checkImageParametersIfNeeded();
        }
    }

    /**
     * Context hints inside the IPD structure - instead of a complex analysis just track
     * which values change and check.
     */
    private static final class HandlerStackFrame {
        /**
         * These defaults stand for any value the picture data does not set within a frame.
         */
        public IOCACompressionAlgorithm mCompression = IOCACompressionAlgorithm.NO_COMPRESSION;
        public IOCARecordingAlgorithm mRecording = IOCARecordingAlgorithm.RIDIC;
        public IOCABitOrder mBitOrder = IOCABitOrder.LEFT_TO_RIGHT;
        public int mIDESize = 1;
        public int mIDEStructureFlags = 0;
        /**
         * The color space and component bits stay null until ideStructure sets them in this frame.
         */
        public AFPColorSpace mColorSpace = null;
        public byte[] mBitsInComponents = null;

        /**
         * Set by every encoding or IDE parameter callback and cleared by the check, so each change
         * is validated at most once.
         */
        public boolean mImageParametersChanged = false;
    }
}
