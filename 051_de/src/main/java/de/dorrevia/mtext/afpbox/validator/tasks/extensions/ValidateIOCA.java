/*
 * Validates the IOCA content of an image object in two passes, first the image data descriptor and
 * then the image picture data. Both passes use handlers that record every IOCA parameter they
 * receive as a numeric code, in arrival order. The descriptor pass accepts only three of those
 * codes and passes the function set identifier it found on to the picture data pass. The picture
 * data pass joins all picture data fields into one stream and parses it incrementally. It keeps a
 * stack of frames for nested segments, tiles and masks, checks each frame's image parameters when
 * image data arrives or the frame ends, and checks the whole sequence of codes at the end.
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
import java.util.Iterator;
import java.util.List;

/**
 * Validates the IOCA data of an image object: the parameters allowed in the IDD and the structure and image
 * parameters of the IPD data.<br>
 * <br>
 * This task is therefore rather a validation than a calculation of any required objects or resources.
 *
 */
public class ValidateIOCA
{
    /**
     * Injected by the validation framework. The inner handler classes reach it through
     * ValidateIOCA.this.
     */
    @InjectAFPValidationContext
    private AFPValidationContext mContext;

    /**
     * execute the validation for an IOCA object.
     *
     * @param imageNode image object node
     * @throws IOException
     */
    @AFPValidation
    public void validate(@WithAFPNodes(13871355)
    final AFPObjectNode imageNode) throws IOException
    {
        final AFPObjectNode bog = AFPValidationUtils.firstChild(imageNode, 13871303,
            AFPObjectNode.class);
        if (bog == null)
        {
            // With no child group or no descriptor the task ends as skipped instead of logging an
            // error.
            throw new AFPValidationSkippedException(ValidateImageObjects.class);
        }
        final AFPLeafNode idd = AFPValidationUtils.firstChild(bog, 13870843, AFPLeafNode.class);
        if (idd == null)
        {
            throw new AFPValidationSkippedException(ValidateImageObjects.class);
        }
        final ImageDataDescriptor parser = new ImageDataDescriptor(idd.accessor());
        try
        {
            final ValidationIOCAHandlerIDD iocaHandlerIDD = new ValidationIOCAHandlerIDD(idd);
            parser.parseAll(iocaHandlerIDD);
            // Must follow parseAll, because finish looks at the complete list of codes collected
            // while parsing.
            iocaHandlerIDD.finish();
            // May be null when the descriptor names no function set. Both picture data helpers are
            // built with this value.
            final IOCAFunctionSetIdentifier fsi = iocaHandlerIDD.mFunctionSetIdentifier;

            // Then parse the image picture data
            final ValidationIOCAHandlerIPD mainIOCAHandler = new ValidationIOCAHandlerIPD(imageNode, fsi);
            final AppendableInputStream inputStream = new AppendableInputStream();
            final IOCAParser iocaParser = new IOCAParser(inputStream, mainIOCAHandler);

            // Each field's bytes are appended before parseAvailable, so a parameter split across
            // two fields is parsed once the second field arrives.
            for (final AFPLeafNode ipd: AFPValidationUtils.findChildNodes(imageNode, 13889275,
                AFPLeafNode.class))
            {
                final ImagePictureData iocaData = new ImagePictureData(ipd.accessor());
                inputStream.append(iocaData.mIOCAData);
                iocaParser.parseAvailable();
            }
            // finish runs before checkEOF, so the structure and pending image parameters are
            // validated even when trailing bytes then raise an exception. Any AFPDataException
            // ends the whole pass and is logged once as an error on the image node.
            mainIOCAHandler.finish();
            iocaParser.checkEOF();
        }
        catch (final AFPDataException e)
        {
            this.mContext.logError(imageNode, "%s", e.getMessage());
        }
    }

    /**
     * IOCA handler collecting the IDs of all IOCA parameters seen.
     *
     */
    private class CollectingIOCAHandler implements IOCAHandler
    {
        /**
         * Keeps every code in the order received, repeats included. Begin and end markers are also
         * recorded, which lets the structure helper check nesting and order from this list alone.
         */
        protected final List<Integer> mParameterIDs = new ArrayList<Integer>();

        /**
         * Each callback in this class does only one thing: it adds its own fixed code to the list.
         * Subclasses call super first and then add their own checks.
         */
        @Override
        public void functionSetIdentification(final IOCAFunctionSetCategory set,
            final IOCAFunctionSetIdentifier identifier)
        {
            this.mParameterIDs.add(Integer.valueOf(0x00F7));
        }

        @Override
        public void beginSegment(final byte[] imageAreaName)
        {
            this.mParameterIDs.add(Integer.valueOf(0x0070));
        }

        @Override
        public void endSegment()
        {
            this.mParameterIDs.add(Integer.valueOf(0x0071));
        }

        @Override
        public void beginTile()
        {
            this.mParameterIDs.add(Integer.valueOf(0x008C));
        }

        @Override
        public void endTile()
        {
            this.mParameterIDs.add(Integer.valueOf(0x008D));
        }

        @Override
        public void beginTransparencyMask()
        {
            this.mParameterIDs.add(Integer.valueOf(0x008E));
        }

        @Override
        public void endTransparencyMask()
        {
            this.mParameterIDs.add(Integer.valueOf(0x008F));
        }

        @Override
        public void beginImageContent(final IOCAObjectType objectType)
        {
            this.mParameterIDs.add(Integer.valueOf(0x0091));
        }

        @Override
        public void endImageContent()
        {
            this.mParameterIDs.add(Integer.valueOf(0x0093));
        }

        @Override
        public void imageSize(final UnitBase baseUnit, final int baseUnitsPerUnitX, final int baseUnitsPerUnitY,
            final Integer sizeX, final Integer sizeY)
        {
            this.mParameterIDs.add(Integer.valueOf(0x0094));
        }

        @Override
        public void imageEncoding(final IOCACompressionAlgorithm compressionAlgorithm,
            final IOCARecordingAlgorithm recordingAlgorithm, final IOCABitOrder bitOrder)
        {
            this.mParameterIDs.add(Integer.valueOf(0x0095));
        }

        @Override
        public void ideSize(final int sizeOfImageData)
        {
            this.mParameterIDs.add(Integer.valueOf(0x0096));
        }

        @Override
        public void imageLUTID(final int lutID)
        {
            this.mParameterIDs.add(Integer.valueOf(0x0097));
        }

        @Override
        public void bandImage(final int numberOfComponents, final byte[] componentSizeInBits)
        {
            this.mParameterIDs.add(Integer.valueOf(0x0098));
        }

        @Override
        public void ideStructure(final int flags, final AFPColorSpace colorSpace, final byte[] componentSizeInBits)
        {
            this.mParameterIDs.add(Integer.valueOf(0x009B));
        }

        @Override
        public void externalAlgorithmSpecification(final IOCAAlgorithmType algorithmType, final byte[] algorithmId)
        {
            this.mParameterIDs.add(Integer.valueOf(0x009F));
        }

        @Override
        public void tilePosition(final int localUnitsX, final int localUnitsY)
        {
            this.mParameterIDs.add(Integer.valueOf(0x00B5));
        }

        @Override
        public void tileSize(final int tileSizeX, final int tileSizeY, final Integer subsamplingImageResitenceLevel)
        {
            this.mParameterIDs.add(Integer.valueOf(0x00B6));
        }

        @Override
        public void tileSetColor(final AFPProcessColor processColor)
        {
            this.mParameterIDs.add(Integer.valueOf(0x00B7));
        }

        @Override
        public void setBilevelImageColor(final IOCAApplicabilityArea applicabilityArea, final AFPColor primaryLightColor)
        {
            this.mParameterIDs.add(Integer.valueOf(0x00F6));
        }

        @Override
        public void setExtendedBilevelImageColor(final AFPProcessColor primaryNonLightColor)
        {
            this.mParameterIDs.add(Integer.valueOf(0x00F4));
        }

        @Override
        public void imageData(final byte[] iDED)
        {
            this.mParameterIDs.add(Integer.valueOf(0xFE92));
        }

        @Override
        public void bandImageData(final int componentID, final byte[] componentData)
        {
            this.mParameterIDs.add(Integer.valueOf(0xFE9C));
        }

        @Override
        public void includeTile(final int tileResourceLocalIdentifier)
        {
            this.mParameterIDs.add(Integer.valueOf(0xFEB8));
        }

        @Override
        public void tileTOC(final List<IOCATileTOCEntry> tileTOCEntries)
        {
            this.mParameterIDs.add(Integer.valueOf(0xFEBB));
        }

        @Override
        public void imageSubsampling(final List<IOCAImageSubsamplingField> fields)
        {
            this.mParameterIDs.add(Integer.valueOf(0xFECE));
        }
    }


    /**
     * IOCA handler for detecting the content of IDD.
     *
     */
    private final class ValidationIOCAHandlerIDD extends CollectingIOCAHandler
    {
        private final AFPNode mContextNode;
        private IOCAFunctionSetIdentifier mFunctionSetIdentifier;

        /**
         * Create new instance.
         *
         * @param contextNode context for output of validation messages
         */
        public ValidationIOCAHandlerIDD(final AFPNode contextNode)
        {
            this.mContextNode = contextNode;
        }

        /**
         * Call only after parsing has finished, because it inspects the full list.
         */
        public void finish()
        {
            // A missing function set is only logged as info, and the picture data helpers then
            // receive null.
            if (this.mFunctionSetIdentifier == null)
            {
                ValidateIOCA.this.mContext.logInfo(this.mContextNode, "IOCA function set not specified");
            }
            // Accepts only the codes added by functionSetIdentification, setBilevelImageColor and
            // setExtendedBilevelImageColor. For example, a descriptor that gives a function set
            // and an image size logs one error for the size code 0x0094. Every unexpected
            // occurrence is logged on its own, so a parameter given twice produces two errors.
            for (final int parameterID: this.mParameterIDs)
            {
                switch (parameterID)
                {
                    case 0x00F7:
                    case 0x00F6:
                    case 0x00F4:
                        break;
                    default:
                        ValidateIOCA.this.mContext.logError(this.mContextNode, "IOCA parameter %s not expected in IDD",
                            IOCAStructureValidationHelper.typeAsString(parameterID));
                }
            }
        }

        @Override
        public void functionSetIdentification(final IOCAFunctionSetCategory set,
            final IOCAFunctionSetIdentifier identifier)
        {
            super.functionSetIdentification(set, identifier);
            // If the descriptor holds several identifications, the last one is the one passed on.
            this.mFunctionSetIdentifier = identifier;
        }
    }

    /**
     * IOCA handler for detecting the content of IPD.
     *
     */
    private final class ValidationIOCAHandlerIPD extends CollectingIOCAHandler
    {
        /** Structure validation helper. */
        private final IOCAStructureValidationHelper mStructureValidationHelper;

        /** Parameter validation helper. */
        private final IOCAParameterValidationHelper mParameterValidationHelper;

        /**
         * Each begin callback pushes a frame and the matching end pops it. An end without a begin
         * leaves the bottom frame in place.
         */
        private Deque<HandlerStackFrame> mStackFrames = new ArrayDeque<HandlerStackFrame>();

        /**
         * Create new instance.
         *
         * @param imageNode Image Object Descriptor Node
         * @param functionSetIdentifier Function Set Identifier from <CODE>IDD</CODE> (may be <CODE>null</CODE>)
         */
        public ValidationIOCAHandlerIPD(final AFPObjectNode imageNode,
            final IOCAFunctionSetIdentifier functionSetIdentifier)
        {
            this.mParameterValidationHelper = new IOCAParameterValidationHelper(imageNode,
                ValidateIOCA.this.mContext, functionSetIdentifier);
            this.mStructureValidationHelper = new IOCAStructureValidationHelper(imageNode, ValidateIOCA.this.mContext,
                functionSetIdentifier);

            // This bottom frame is never removed, so peek never returns null, even for an end
            // callback that has no begin.
            this.mStackFrames.push(new HandlerStackFrame());
        }

        public void finish()
        {
            // Receives the complete ordered list of codes, including the begin and end markers of
            // nested structures.
            this.mStructureValidationHelper.process(this.mParameterIDs);

            // Only the top frame is checked here. If a segment, tile or mask was never closed,
            // that is the inner frame, and the outer frames are not checked again.
            checkImageParametersIfNeeded();
        }

        private void checkImageParametersIfNeeded()
        {
            final HandlerStackFrame frame = this.mStackFrames.peek();
            // Checking happens only after a change, and the flag is cleared first, so each set of
            // changes is checked once. For example, imageEncoding, then ideSize, then two
            // imageData calls lead to a single process call with both new values, made at the
            // first imageData.
            if (frame.mImageParametersChanged)
            {
                frame.mImageParametersChanged = false;
                final HandlerStackFrame currentFrame = this.mStackFrames.peek();
                // All seven values are passed, and values that were never set keep their defaults.
                // With only ideSize(8) in a frame, the helper gets NO_COMPRESSION, RIDIC,
                // LEFT_TO_RIGHT, 8, flags 0 and null for the color space and component sizes.
                this.mParameterValidationHelper.process(currentFrame.mCompression, currentFrame.mRecording,
                    currentFrame.mBitOrder, currentFrame.mIDESize, currentFrame.mIDEStructureFlags,
                    currentFrame.mColorSpace, currentFrame.mBitsInComponents);
            }
        }

        @Override
        public void beginSegment(final byte[] imageAreaName)
        {
            super.beginSegment(imageAreaName);
            // A nested frame starts from defaults, not from the outer values. Popping it validates
            // its pending changes and restores the outer frame's parameters.
            this.mStackFrames.push(new HandlerStackFrame());
        }

        @Override
        public void endSegment()
        {
            super.endSegment();
            popFrame();
        }

        private void popFrame()
        {
            // The check comes before the pop so that pending changes in the inner frame are
            // checked with the inner frame's own values. After the pop, the outer frame goes on
            // with its own values and its own changed flag.
            checkImageParametersIfNeeded();
            // Keeps the bottom frame when ends outnumber begins, which makes the extra end
            // harmless to the stack. The structure helper still sees its code.
            if (this.mStackFrames.size() > 1)
            {
                this.mStackFrames.pop();
            }
        }

        @Override
        public void beginTile()
        {
            // Tiles get a fresh frame with defaults, just as segments do.
            super.beginTile();
            this.mStackFrames.push(new HandlerStackFrame());
        }

        @Override
        public void endTile()
        {
            super.endTile();
            popFrame();
        }

        @Override
        public void beginTransparencyMask()
        {
            // Transparency masks also start from defaults and restore the outer parameters when
            // popped.
            super.beginTransparencyMask();
            this.mStackFrames.push(new HandlerStackFrame());
        }

        @Override
        public void endTransparencyMask()
        {
            super.endTransparencyMask();
            popFrame();
        }

        @Override
        public void imageEncoding(final IOCACompressionAlgorithm compressionAlgorithm,
            final IOCARecordingAlgorithm recordingAlgorithm, final IOCABitOrder bitOrder)
        {
            super.imageEncoding(compressionAlgorithm, recordingAlgorithm, bitOrder);
            // Changes apply only to the innermost open frame. An outer frame is not affected by
            // changes made inside a nested structure.
            final HandlerStackFrame frame = this.mStackFrames.peek();
            frame.mImageParametersChanged = true;
            frame.mCompression = compressionAlgorithm;
            frame.mRecording = recordingAlgorithm;
            frame.mBitOrder = bitOrder;
        }

        @Override
        public void ideSize(final int sizeOfImageData)
        {
            super.ideSize(sizeOfImageData);
            final HandlerStackFrame frame = this.mStackFrames.peek();
            frame.mImageParametersChanged = true;
            // A later ideSize in the same frame replaces the earlier value. Only the value present
            // at the next check is validated.
            frame.mIDESize = sizeOfImageData;
        }

        @Override
        public void ideStructure(final int flags, final AFPColorSpace colorSpace, final byte[] componentSizeInBits)
        {
            super.ideStructure(flags, colorSpace, componentSizeInBits);
            final HandlerStackFrame frame = this.mStackFrames.peek();
            frame.mImageParametersChanged = true;
            frame.mIDEStructureFlags = flags;
            frame.mColorSpace = colorSpace;
            // Stores the array given by the parser as it is. The parameter helper later receives
            // that same reference.
            frame.mBitsInComponents = componentSizeInBits;
        }

        @Override
        public void imageData(final byte[] iDED)
        {
            super.imageData(iDED);
            // Image data is the point at which the current parameters must be valid, so pending
            // changes are checked before or as the data is used.
            checkImageParametersIfNeeded();
        }

        @Override
        public void bandImageData(final int componentID, final byte[] componentData)
        {
            super.bandImageData(componentID, componentData);
            // Band image data triggers the same pending check as plain image data.
            checkImageParametersIfNeeded();
        }
    }

    /**
     * Tracks the state of nested IOCA structures (segments, tiles, transparency masks). Each nesting level starts
     * with default image parameters and may change them independently.
     *
     */
    private static final class HandlerStackFrame
    {
        /**
         * Defaults that a new frame starts with and that are passed to the parameter helper when a
         * parameter is not given in the frame.
         */
        public IOCACompressionAlgorithm mCompression = IOCACompressionAlgorithm.NO_COMPRESSION;
        public IOCARecordingAlgorithm mRecording = IOCARecordingAlgorithm.RIDIC;
        public IOCABitOrder mBitOrder = IOCABitOrder.LEFT_TO_RIGHT;
        /**
         * Starts at 1 until an ideSize callback gives another value.
         */
        public int mIDESize = 1;
        public int mIDEStructureFlags = 0;
        /**
         * Stays null, like mBitsInComponents, until an ideStructure callback sets it, so null
         * means no structure was given in this frame.
         */
        public AFPColorSpace mColorSpace = null;
        public byte[] mBitsInComponents = null;

        /**
         * Set by every parameter callback and cleared only by checkImageParametersIfNeeded. A new
         * frame therefore causes no check until one of its own parameters changes.
         */
        public boolean mImageParametersChanged = false;
    }
}
