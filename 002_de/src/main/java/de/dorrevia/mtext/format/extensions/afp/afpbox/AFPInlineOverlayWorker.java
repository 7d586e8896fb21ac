/*
 * Inlines an AFP overlay's structured fields into the current page of a FOP AFP data stream,
 * re-expressing positions, rotations, font local IDs and resource names in the page's terms. A
 * worker captures the page fonts and active environment group of the current page. Each Task walks
 * one overlay DOM with InlineOverlaySFHandler, which routes each child object to a matching nested
 * handler and sends other fields through reference renaming into a byte buffer. The overlay's
 * environment group is not copied: its descriptors set unit sizes and text bounds that later
 * handlers read, and its font, data resource and page segment maps become deferred registrations
 * on the page's group. After processing, run executes those registrations and adds the buffered
 * bytes to the page as one object.
 */
package de.dorrevia.mtext.format.extensions.afp.afpbox;

import de.dorrevia.mtext.afpbox.color.AFPColor;
import de.dorrevia.mtext.afpbox.color.AFPProcessColor;
import de.dorrevia.mtext.afpbox.dom.AFPBoxDOMLayer;
import de.dorrevia.mtext.afpbox.dom.AFPLeafNode;
import de.dorrevia.mtext.afpbox.dom.AFPObjectNode;
import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.goca.DelegatingGOCAHandler;
import de.dorrevia.mtext.afpbox.goca.GOCAParser;
import de.dorrevia.mtext.afpbox.goca.GOCAWriter;
import de.dorrevia.mtext.afpbox.helpers.references.DefaultReferenceResolver;
import de.dorrevia.mtext.afpbox.helpers.references.ReferenceResolver;
import de.dorrevia.mtext.afpbox.helpers.references.RenameReferencesSFHandler;
import de.dorrevia.mtext.afpbox.imimage.sf.IMImageInputDescriptor;
import de.dorrevia.mtext.afpbox.imimage.sf.IMImageOutputControl;
import de.dorrevia.mtext.afpbox.internal.common.ByteArrayUtil;
import de.dorrevia.mtext.afpbox.internal.common.HexDataUtil;
import de.dorrevia.mtext.afpbox.internal.io.AppendableInputStream;
import de.dorrevia.mtext.afpbox.layout.AFPRotation;
import de.dorrevia.mtext.afpbox.layout.AFPUnitUtil;
import de.dorrevia.mtext.afpbox.obj.AFPProcessor;
import de.dorrevia.mtext.afpbox.obj.handlers.AbstractSFHandler;
import de.dorrevia.mtext.afpbox.obj.handlers.ObjectSFHandler;
import de.dorrevia.mtext.afpbox.ptoca.PTOCAAdjustmentDirection;
import de.dorrevia.mtext.afpbox.ptoca.PTOCAHandler;
import de.dorrevia.mtext.afpbox.ptoca.PTOCAParser;
import de.dorrevia.mtext.afpbox.ptoca.PTOCATemporaryBaselineMoveDirection;
import de.dorrevia.mtext.afpbox.ptoca.PTOCAWriter;
import de.dorrevia.mtext.afpbox.ptoca.sf.PresentationTextDataDescriptorFormat1;
import de.dorrevia.mtext.afpbox.ptoca.sf.PresentationTextDataDescriptorFormat2;
import de.dorrevia.mtext.afpbox.sf.parsed.AbstractMapCodedFont;
import de.dorrevia.mtext.afpbox.sf.parsed.AbstractParsedStructuredField;
import de.dorrevia.mtext.afpbox.sf.parsed.AbstractPresentationTextDataDescriptor;
import de.dorrevia.mtext.afpbox.sf.parsed.IncludeObject;
import de.dorrevia.mtext.afpbox.sf.parsed.IncludePageSegment;
import de.dorrevia.mtext.afpbox.sf.parsed.MapCodedFontFormat1;
import de.dorrevia.mtext.afpbox.sf.parsed.MapCodedFontFormat2;
import de.dorrevia.mtext.afpbox.sf.parsed.MapDataResource;
import de.dorrevia.mtext.afpbox.sf.parsed.MapPageSegment;
import de.dorrevia.mtext.afpbox.sf.parsed.ObjectAreaPosition;
import de.dorrevia.mtext.afpbox.sf.parsed.PageDescriptor;
import de.dorrevia.mtext.afpbox.sf.raw.SFTypeIDs;
import de.dorrevia.mtext.afpbox.sf.raw.StructuredField;
import de.dorrevia.mtext.afpbox.sf.raw.StructuredFieldWriter;
import de.dorrevia.mtext.afpbox.triplets.parsed.ObjectClassificationTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.TripletContext;

import java.awt.Dimension;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.fop.afp.AFPResourceManager;
import org.apache.fop.afp.DataStream;
import org.apache.fop.afp.fonts.AFPPageFonts;
import org.apache.fop.afp.modca.ActiveEnvironmentGroup;
import org.apache.fop.afp.modca.PageObject;
import org.apache.fop.render.afp.AFPRenderingContext;

/**
 * Holds state shared by every Task created from one worker, so a font found in several overlays
 * inlined through this worker resolves to one page font local ID, and equal non-font Map Data
 * Resource groups are registered once.
 */
public final class AFPInlineOverlayWorker
{
    /**
     * Source of the painting state (resolution, page fonts), the page size and the resource
     * manager.
     */
    private final AFPRenderingContext mContext;
    /**
     * Target of all deferred Map Coded Font, Map Data Resource and Map Page Segment registrations;
     * read from the current page when the worker is built.
     */
    private final ActiveEnvironmentGroup mActiveEnvironmentGroup;
    /**
     * Allocator of page font local IDs for overlay fonts this worker has not mapped yet.
     */
    private final AFPPageFonts mPageFonts;
    // Maps MCF/MDR repeating groups (without local ID) -> allocated page font local ID
    private final Map<Object, Integer> mMapRepeatingGroupToLocalID = new LinkedHashMap<>();
    // Other MDR objects deduplication set
    private final Set<MapDataResource.MDRRepeatingGroup> mOtherMDRRepeatingGroups = new LinkedHashSet<>();

    /**
     * Reads the page fonts and the current page's environment group once; both are used later
     * inside font mapping and deferred actions.
     */
    public AFPInlineOverlayWorker(final AFPRenderingContext context)
    {
        mContext = context;
        mPageFonts = mContext.getPaintingState().getPageFonts();
        mActiveEnvironmentGroup = mContext.getResourceManager()
                .getDataStream()
                .getCurrentPage()
                .getActiveEnvironmentGroup();
    }

    /**
     * A non-static inner class, so every task shares the worker's font mapping and deduplication
     * state; one task inlines one overlay with one placement transform and one rename map.
     */
    public final class Task
    {
        /**
         * Points per inch.
         */
        private static final double DPI_POINTS = 72.0;
        /**
         * Unit size in points used until a descriptor defines one.
         */
        private static final double DEFAULT_UNIT_SIZE_PT = 0.24;
        /**
         * The overlay DOM whose structured fields are re-emitted.
         */
        private final AFPObjectNode mOverlay;
        /**
         * Keys are resource names used inside the overlay, values the names to emit instead;
         * applied to include names, page segment names and by the reference renaming handler.
         */
        private final Map<String, String> mRenameMap;
        /**
         * Maps overlay coordinates in points to page coordinates in points; every position and
         * rotation is composed with it, and IM images accept only its translation part.
         */
        private final AffineTransform mOverlayTransform;

        /**
         * Holds the inputs as given; nothing is processed until run.
         */
        public Task(final AFPObjectNode overlay,
                    final AffineTransform transform,
                    final Map<String, String> renameMap)
        {
            mOverlay = overlay;
            mOverlayTransform = transform;
            mRenameMap = renameMap;
        }

        /**
         * Processes the whole overlay into an in-memory buffer, then applies the environment
         * registrations and attaches the bytes to the page. If processing throws, no deferred
         * registration runs and nothing is added to the page, but page font local IDs allocated so
         * far stay allocated and stay in the worker's mapping.
         */
        public void run() throws IOException
        {
            // All rewritten structured fields land here through the handler's
            // StructuredFieldWriter.
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();

            // Run processor
            final InlineOverlaySFHandler inlineOverlaySFHandler = new InlineOverlaySFHandler(baos);
            // The processor drives the handler's onBeginChild and onLeafNode callbacks for the
            // overlay's content.
            AFPBoxDOMLayer.newProcessor(mOverlay)
                    .processAll(inlineOverlaySFHandler);
            // Finally run deferred actions, such as font registrations in the active environment group
            inlineOverlaySFHandler.performDeferredActions();

            // Taken after the deferred actions; those only touch the page's environment group,
            // never this buffer.
            final byte[] afpBytes = baos.toByteArray();
            // adopt bytes as resource object
            final AFPBytesToFOPAdapter resourceContent = new AFPBytesToFOPAdapter(afpBytes);

            // The page is looked up again here, at run time, rather than reused from the worker's
            // constructor.
            final AFPResourceManager resourceManager = mContext
                    .getResourceManager();
            final DataStream dataStream = resourceManager.getDataStream();
            final PageObject currentPage = dataStream.getCurrentPage();
            // Added after the environment registrations above, so the fonts and page segments the
            // content refers to are already mapped in the page's group.
            currentPage.addObject(resourceContent);
        }

        /**
         * Receives the overlay's top-level events. Unit sizes, text bounds, initial text controls
         * and the font local ID rename map are filled while the environment group is read, and the
         * object handlers that follow read them, so the group must come before the objects that
         * rely on it; until then the defaults stay in force.
         */
        private final class InlineOverlaySFHandler extends ObjectSFHandler
        {
            /**
             * The single writer into the task's buffer; every nested handler and the rename
             * handler write through it, so output order is processing order.
             */
            private final StructuredFieldWriter mWriter;
            /**
             * Fallback for fields that need no geometric change: it rewrites resource name
             * references through the rename map and writes the result with mWriter.
             */
            private final RenameReferencesSFHandler mRenameReferencesSFHandler;
            /**
             * Filled only while the environment group is processed; run in insertion order by
             * performDeferredActions.
             */
            private final List<Runnable> mDeferredActions = new ArrayList<>();
            // font local ID rename map (from overlay -> page)
            private final Map<Integer, Integer> mFontLocalIDRenameMap = new LinkedHashMap<>();
            // units
            private double mOverlayUnitXPt = DEFAULT_UNIT_SIZE_PT;
            /**
             * With mOverlayUnitXPt, the overlay's measurement units in points as set by a Page
             * Descriptor; offsets in Include Object, Include Page Segment and Object Area Position
             * fields are multiplied by them.
             */
            private double mOverlayUnitYPt = DEFAULT_UNIT_SIZE_PT;
            /**
             * Text units in points from a Presentation Text Data Descriptor; divided by
             * mOutputUnitPt they give the scale applied to text distances.
             */
            private double mPTOCAUnitXPt = DEFAULT_UNIT_SIZE_PT;
            private double mPTOCAUnitYPt = DEFAULT_UNIT_SIZE_PT;
            /**
             * Text area in page points: the axis-aligned bounds of the descriptor's extent after
             * the overlay transform; its edges give the text origin per orientation. Null until a
             * descriptor sets it.
             */
            private Rectangle2D mPTOCABoundsPt = null;
            /**
             * Control sequences from a Format 2 descriptor, replayed at the start of each
             * presentation text object; stays null when the descriptor carries none.
             */
            private byte[] mInitialPTOCAData = null;
            /**
             * Size of one output unit in points; e.g. a resolution of 240 gives 72 / 240 = 0.3 pt.
             */
            private double mOutputUnitPt;

            public InlineOverlaySFHandler(final OutputStream out)
            {
                mWriter = new StructuredFieldWriter(out);
                // Only names that appear as keys of the rename map are given to the resolver.
                final ReferenceResolver referenceResolver = new DefaultReferenceResolver(Task.this.mRenameMap.keySet());
                mRenameReferencesSFHandler = new RenameReferencesSFHandler(mWriter,
                        referenceResolver,
                        Task.this.mRenameMap);
                // Fixed for the handler's lifetime: every offset written is a rounded multiple of
                // this size.
                mOutputUnitPt = DPI_POINTS / mContext.getPaintingState()
                        .getResolution();
            }

            /**
             * Picks a nested handler per object type. Object containers, bar codes and image
             * objects only need their Object Area Position moved, so they share the general
             * handler; any other child is copied with only its references renamed.
             */
            @Override
            protected void onBeginChild(final int typeID,
                                        final AFPProcessor processor) throws IOException
            {
                switch (typeID)
                {
                    // Begin IM Image
                    case 13871227:
                        // Its constructor throws when the overlay transform rotates, scales or
                        // shears, ending the task.
                        processor.processObject(new InlineIMImageObjectSFHandler());
                        break;
                    // Begin Object Container
                    case 13871250:
                        processor.processObject(new InlineGeneralObjectSFHandler());
                        break;
                    // Begin Presentation Text Object
                    case 13871259:
                        // Text is parsed so each control's units and positions can be converted.
                        processor.processObject(new InlinePresentationTextObjectSFHandler());
                        break;
                    // Begin Graphics Object
                    case 13871291:
                        // Graphics are parsed so font local IDs inside drawing orders can be
                        // remapped.
                        processor.processObject(new InlineGraphicsObjectSFHandler());
                        break;
                    // Begin Active Environment Group
                    case 13871305:
                        // Consumed without writing anything to the output.
                        processor.processObject(new InlineActiveEnvGroupSFHandler());
                        break;
                    // Begin Bar Code Object
                    case 13871339:
                        // Begin Image Object
                    case 13871355:
                        processor.processObject(new InlineGeneralObjectSFHandler());
                        break;
                    default:
                        processor.processObject(mRenameReferencesSFHandler);
                        break;
                }
            }

            /**
             * Include fields carry their own placement, so they are rebuilt with transformed
             * offsets and rotations; any other single field only gets its references renamed.
             */
            @Override
            protected void onLeafNode(final int typeID,
                                      final AFPProcessor processor) throws IOException
            {
                switch (typeID)
                {
                    // Include Page Segment
                    case 13872991:
                        handleIncludePageSegment(processor);
                        break;
                    // Include Object
                    case 13873091:
                        handleIncludeObject(processor);
                        break;
                    default:
                        mRenameReferencesSFHandler.onStructuredField(typeID, processor);
                        break;
                }
            }

            /**
             * Closes the writer that all output goes through.
             */
            public void close() throws IOException
            {
                mWriter.close();
            }

            /**
             * Meaningful only after processing: the list fills while the environment group is
             * processed. Each action registers a font map, data resource map or page segment on
             * the page's environment group; an exception from one skips the rest.
             */
            public void performDeferredActions()
            {
                for (Runnable deferredActions : mDeferredActions)
                {
                    deferredActions.run();
                }
            }

            /**
             * Renames the included object, converts its offset from overlay units to output units
             * through the overlay transform, and derives new rotations from the transformed axis
             * directions.
             */
            private void handleIncludeObject(final AFPProcessor processor) throws IOException
            {
                final IncludeObject includeObject = new IncludeObject(processor);
                includeObject.mObjectName = mRenameMap.getOrDefault(includeObject.mObjectName, includeObject.mObjectName);
                // compute affine transform
                final AffineTransform transform = makeObjectTransform(includeObject.mObjectAreaOffsetX,
                        includeObject.mObjectAreaOffsetY,
                        includeObject.mObjectAreaRotationX,
                        includeObject.mObjectAreaRotationY);
                // E.g. offset X 1000 in 0.24 pt units is 240 pt; an overlay translation of 72 pt
                // makes 312 pt, and with 0.3 pt output units the written offset is 1040.
                includeObject.mObjectAreaOffsetX = (int) Math.round(transform.getTranslateX() / mOutputUnitPt);
                includeObject.mObjectAreaOffsetY = (int) Math.round(transform.getTranslateY() / mOutputUnitPt);
                // The X axis direction is the transform's first column (scaleX, shearY), the Y
                // axis direction its second (shearX, scaleY); with an identity overlay they come
                // out as 0 and 90 degrees.
                includeObject.mObjectAreaRotationX = vectorToAFPRotation(transform.getScaleX(),
                        transform.getShearY());
                includeObject.mObjectAreaRotationY = vectorToAFPRotation(transform.getShearX(),
                        transform.getScaleY());
                // Page segments only support 0/90 degree object area rotation
                if (includeObject.mObjectType == IncludeObject.ObjectType.PAGE_SEGMENT
                        && (!Objects.equals(includeObject.mObjectAreaRotationX, AFPRotation.ROTATION_0) ||
                        !Objects.equals(includeObject.mObjectAreaRotationY, AFPRotation.ROTATION_90)))
                {
                    // Reached for a page segment include whose transformed axes are not 0 and 90
                    // degrees, e.g. inside a rotated overlay; the exception ends the task.
                    throw new UnsupportedOperationException("Rotation is not supported for Page Segments.");
                }

                // Written with the same triplet context the field was read with.
                mWriter.write(includeObject.toRawStructuredField(processor.getTripletContext()));
            }

            private void handleIncludePageSegment(final AFPProcessor processor)
                    throws IOException
            {
                // Same conversion as for Include Object, but the field has no rotation of its own,
                // so 0 and 90 degrees are assumed and any rotation introduced by the overlay
                // transform is rejected.
                final IncludePageSegment includePageSegment = new IncludePageSegment(processor);
                includePageSegment.mPageSegmentName = mRenameMap
                        .getOrDefault(includePageSegment.mPageSegmentName, includePageSegment.mPageSegmentName);

                // Map offsets
                final AffineTransform transform = makeObjectTransform(includePageSegment.mOffsetX,
                        includePageSegment.mOffsetY,
                        AFPRotation.ROTATION_0,
                        AFPRotation.ROTATION_90);
                // Rounded to whole output units; fractions below half a unit are lost.
                final int offsetX = (int) Math.round(transform.getTranslateX() / mOutputUnitPt);
                final int offsetY = (int) Math.round(transform.getTranslateY() / mOutputUnitPt);
                final AFPRotation rotationX = vectorToAFPRotation(transform.getScaleX(),
                        transform.getShearY());
                final AFPRotation rotationY = vectorToAFPRotation(transform.getShearX(),
                        transform.getScaleY());
                // Page segments only support 0/90 degree object area rotation
                if (!Objects.equals(rotationX, AFPRotation.ROTATION_0) ||
                        !Objects.equals(rotationY, AFPRotation.ROTATION_90))
                {
                    throw new UnsupportedOperationException("Rotation is not supported for Page Segments.");
                }

                // Stored only after the rotation check passes.
                includePageSegment.mOffsetX = offsetX;
                includePageSegment.mOffsetY = offsetY;
                mWriter.write(includePageSegment.toRawStructuredField(processor.getTripletContext()));
            }

            /**
             * Turns an axis direction vector into an AFP rotation via its angle; e.g. (0, 1) gives
             * atan2(1, 0) = π/2 and (-1, 0) gives π.
             */
            private AFPRotation vectorToAFPRotation(final double x,
                                                    final double y)
            {
                // atan2 takes y first, so the vector's x component is the second argument.
                double angleRadians = Math.atan2(y, x);
                return AFPRotation.fromRadians(angleRadians);
            }

            /**
             * Builds the object's placement in page points: the matrix columns are the unit
             * vectors of the object's X and Y axes, the translation is the offset scaled by the
             * overlay units, and the overlay transform is applied after it. Missing rotations
             * default to 0 and 90 degrees, the unrotated axes.
             */
            private AffineTransform makeObjectTransform(final Integer objectAreaOffsetX,
                                                        final Integer objectAreaOffsetY,
                                                        final AFPRotation objectAreaRotationX,
                                                        final AFPRotation objectAreaRotationY)
            {
                final AffineTransform transform;
                // we do not support implicit placement, i.e. absolute offsets have to be set
                if (objectAreaOffsetX == null || objectAreaOffsetY == null)
                {
                    // Offsets left unset in the include cannot be mapped through the transform, so
                    // the task fails.
                    throw new UnsupportedOperationException("Implicit object area offset is not supported.");
                }
                else
                {
                    final double rotationXRadians = objectAreaRotationX != null ? objectAreaRotationX.toRadians() : 0.0;
                    final double rotationYRadians = objectAreaRotationY != null ? objectAreaRotationY.toRadians() : Math.PI / 2;
                    // With 0 and 90 degrees the matrix part is the identity: (cos 0, sin 0) = (1,
                    // 0) and (cos 90°, sin 90°) = (0, 1).
                    transform = new AffineTransform(
                            Math.cos(rotationXRadians),
                            Math.sin(rotationXRadians),
                            Math.cos(rotationYRadians),
                            Math.sin(rotationYRadians),
                            objectAreaOffsetX * mOverlayUnitXPt,
                            objectAreaOffsetY * mOverlayUnitYPt);
                    // preConcatenate yields overlay × object, so a point is first placed within
                    // the overlay and then mapped onto the page; concatenate would apply the two
                    // the other way round.
                    transform.preConcatenate(mOverlayTransform);
                }
                return transform;
            }

            /**
             * Reads the overlay's environment group without writing any of it to the output.
             * Descriptors update the enclosing handler's units and text bounds; font, data
             * resource and page segment maps are rewritten against the page and queued as deferred
             * registrations; every other field is dropped.
             */
            private final class InlineActiveEnvGroupSFHandler extends AbstractSFHandler
            {
                @Override
                public void onStructuredField(final int typeID,
                                              final AFPProcessor processor) throws IOException
                {
                    switch (typeID)
                    {
                        // Object Area Descriptor, Object Area Position (unsupported)
                        case 13870699:
                        case 13872235:
                            // The exception ends the whole task.
                            throw new UnsupportedOperationException(String
                                    .format("Overlay inlining does not support %s.", SFTypeIDs.toString(typeID)));

                        // Presentation Text Data Descriptor, Format 1
                        case 13870747:
                            handlePTDFormat1(processor);
                            break;
                        // Presentation Text Data Descriptor, Format 2
                        case 13873563:
                            handlePTDFormat2(processor);
                            break;
                        // Page Descriptor
                        case 13870767:
                            handlePageDescriptor(processor);
                            break;
                        // Map Coded Font, Format 1
                        case 13873546:
                            // Both Map Coded Font formats are merged into Format 2 output.
                            handleMapCodedFont(new MapCodedFontFormat1(processor));
                            break;
                        // Map Coded Font, Format 2
                        case 13872010:
                            handleMapCodedFont(new MapCodedFontFormat2(processor));
                            break;
                        // Map Data Resource
                        case 13872067:
                            handleMapDataResource(processor);
                            break;
                        // Map Page Segment
                        case 13873503:
                            handleMapPageSegment(processor);
                            break;
                        // Ignore rest of the AEG fields for processing
                        default:
                            break;
                    }
                }

                /**
                 * Sets the overlay units in points from the descriptor's unit base and units per
                 * unit base, per axis.
                 */
                private void handlePageDescriptor(final AFPProcessor processor) throws IOException
                {
                    final PageDescriptor pageDescriptor = new PageDescriptor(processor);
                    mOverlayUnitXPt = AFPUnitUtil
                            .unitSizePixels(pageDescriptor.mUnitBaseX, pageDescriptor.mUnitsPerUnitBaseX, DPI_POINTS);
                    mOverlayUnitYPt = AFPUnitUtil
                            .unitSizePixels(pageDescriptor.mUnitBaseY, pageDescriptor.mUnitsPerUnitBaseY, DPI_POINTS);
                }

                private void handlePTDFormat1(final AFPProcessor processor) throws IOException
                {
                    final PresentationTextDataDescriptorFormat1 descriptor = new PresentationTextDataDescriptorFormat1(processor);
                    handlePTDCommons(descriptor);
                }

                /**
                 * Besides the shared units and extent, keeps any initial control sequences; an
                 * empty sequence leaves earlier data in place.
                 */
                private void handlePTDFormat2(final AFPProcessor processor) throws IOException
                {
                    final PresentationTextDataDescriptorFormat2 descriptor = new PresentationTextDataDescriptorFormat2(processor);
                    handlePTDCommons(descriptor);
                    if (descriptor.mPTOCAData.length > 0)
                    {
                        mInitialPTOCAData = descriptor.mPTOCAData;
                    }
                }

                /**
                 * Sets text units, then the text area: extent times unit size, mapped through the
                 * overlay transform and reduced to its bounding box. E.g. extent X 14400 at 0.05
                 * pt is 720 pt; a 72 pt translation gives bounds from X 72 to 792.
                 */
                private void handlePTDCommons(final AbstractPresentationTextDataDescriptor descriptor) throws AFPException
                {
                    mPTOCAUnitXPt = AFPUnitUtil.unitSizePixels(descriptor.mUnitBaseX, descriptor.mUnitsPerUnitBaseX,
                            DPI_POINTS);
                    mPTOCAUnitYPt = AFPUnitUtil.unitSizePixels(descriptor.mUnitBaseY, descriptor.mUnitsPerUnitBaseY,
                            DPI_POINTS);
                    mPTOCABoundsPt = new Rectangle2D.Double(0.0, 0.0,
                            descriptor.mExtentX * mPTOCAUnitXPt,
                            descriptor.mExtentY * mPTOCAUnitYPt);
                    // apply affine transform
                    mPTOCABoundsPt = mOverlayTransform.createTransformedShape(mPTOCABoundsPt).getBounds2D();
                }

                /**
                 * Remaps each group's local ID to a page font ID in place, collects only groups
                 * whose font this worker has not mapped before, and queues those as one Format 2
                 * field for the page's group.
                 */
                private void handleMapCodedFont(final AbstractMapCodedFont mapCodedFont)
                        throws IOException
                {
                    final MapCodedFontFormat2 newMapCodedFont = new MapCodedFontFormat2();
                    for (AbstractMapCodedFont.MCFRepeatingGroup mcfRepeatingGroup : mapCodedFont.mRepeatingGroups)
                    {
                        processMCFRepeatingGroup(mcfRepeatingGroup, newMapCodedFont);
                    }

                    // optimize, if all MCF repeating groups were mapped already, don't write an empty structured field
                    if (newMapCodedFont.mRepeatingGroups.isEmpty())
                    {
                        // Every font here is already on the page, so only the rename entries
                        // recorded above are needed.
                        return;
                    }

                    // define adapter object and defer adding this into the active environment group
                    final AFPObjectNodeToFOPAdapter adapter = newFOPAdapter(newMapCodedFont);
                    // The adapter is built now but added only after the whole overlay was
                    // processed without an exception.
                    mDeferredActions.add(() -> mActiveEnvironmentGroup.addCustomMapCodedFont(adapter));
                }

                /**
                 * Decides whether a font group is written and records its new local ID.
                 */
                private void processMCFRepeatingGroup(final AbstractMapCodedFont.MCFRepeatingGroup mcfRepeatingGroup,
                                                      final MapCodedFontFormat2 newMapCodedFont)
                {
                    final Integer originalLocalID = mcfRepeatingGroup.mResourceLocalID;
                    // use a copy without the local ID as mapping key
                    final AbstractMapCodedFont.MCFRepeatingGroup fontMappingKey = new AbstractMapCodedFont.MCFRepeatingGroup(mcfRepeatingGroup);
                    // Clearing the ID keeps the overlay's local ID out of the lookup key.
                    fontMappingKey.mResourceLocalID = null;
                    // only add new mapped fonts to output
                    if (!mMapRepeatingGroupToLocalID.containsKey(fontMappingKey))
                    {
                        newMapCodedFont.mRepeatingGroups.add(mcfRepeatingGroup);
                    }
                    // The containment check must come before this call, which stores the key. E.g.
                    // a new font with overlay ID 1 is added, gets page ID 5 and records 1 → 5; the
                    // same font met again is not added and also resolves to 5. The group set here
                    // is the same object added above, so the written field carries the page ID.
                    mcfRepeatingGroup.mResourceLocalID = processFontMapping(fontMappingKey, originalLocalID);
                }

                /**
                 * Same scheme as for Map Coded Font: groups are remapped in place, only unseen
                 * ones are queued, and nothing is queued when none remain.
                 */
                private void handleMapDataResource(final AFPProcessor processor)
                        throws IOException
                {
                    final MapDataResource mapDataResource = new MapDataResource(processor);
                    // for data object fonts, we need to perform the font ID mapping
                    final MapDataResource newMapDataResource = new MapDataResource();

                    for (MapDataResource.MDRRepeatingGroup mdrRepeatingGroup : mapDataResource.mRepeatingGroups)
                    {
                        processMDRRepeatingGroup(mdrRepeatingGroup, newMapDataResource);
                    }

                    // optimize, if all MDR repeating groups were mapped already, don't write an empty structured
                    // field
                    if (newMapDataResource.mRepeatingGroups.isEmpty())
                    {
                        return;
                    }

                    // define adapter object and defer adding this into the active environment group
                    final AFPObjectNodeToFOPAdapter adapter = newFOPAdapter(newMapDataResource);
                    // Registered only after the overlay was processed without an exception.
                    mDeferredActions.add(() -> mActiveEnvironmentGroup.addCustomMapDataResource(adapter));
                }

                /**
                 * Data object font repeating groups with an internal resource reference get their
                 * local ID mapped to a page font local ID. All other MDR repeating groups are
                 * added to the output once.
                 */
                private void processMDRRepeatingGroup(final MapDataResource.MDRRepeatingGroup mdrRepeatingGroup,
                                                      final MapDataResource newMapDataResource) throws AFPException
                {
                    final ObjectClassificationTriplet.ObjectClass objectClass = mdrRepeatingGroup.mObjectClassificationTriplet.mObjectClass;
                    if (objectClass != ObjectClassificationTriplet.ObjectClass.DATA_OBJECT_FONT)
                    {
                        // other resource types are added to map-once collection
                        mapOtherMDRRepeatingGroup(mdrRepeatingGroup, newMapDataResource);
                        return;
                    }

                    final byte[] internalResourceReference = mdrRepeatingGroup.mDataObjectInternalResourceReference;
                    if (internalResourceReference == null)
                    {
                        // other resource types are added to map-once collection
                        mapOtherMDRRepeatingGroup(mdrRepeatingGroup, newMapDataResource);
                        return;
                    }
                    // the internal resource reference must be a single byte
                    if (internalResourceReference.length != 1)
                    {
                        // The exception ends the task.
                        throw new AFPDataException(String.format("Invalid data object font internal resource reference: [%s]",
                                HexDataUtil.bytesToHex(internalResourceReference, 16)));
                    }
                    // This ID enters the same rename map that text font selections are remapped
                    // with.
                    final int originalLocalID = ByteArrayUtil.getByte(internalResourceReference, 0);

                    // use a copy without the internal resource reference as mapping key
                    final MapDataResource.MDRRepeatingGroup fontMappingKey = new MapDataResource.MDRRepeatingGroup(mdrRepeatingGroup);
                    fontMappingKey.mDataObjectInternalResourceReference = null;

                    // only add new mapped fonts to output
                    if (!mMapRepeatingGroupToLocalID.containsKey(fontMappingKey))
                    {
                        newMapDataResource.mRepeatingGroups.add(mdrRepeatingGroup);
                    }
                    final Integer dstLocalID = processFontMapping(fontMappingKey, originalLocalID);
                    // The page ID is written back as a single byte, its low 8 bits.
                    mdrRepeatingGroup.mDataObjectInternalResourceReference = new byte[]{dstLocalID.byteValue()};
                }

                /**
                 * Set.add returns false for a group equal to one this worker has already
                 * registered, in this or an earlier overlay, so such a group is written once per
                 * worker.
                 */
                private void mapOtherMDRRepeatingGroup(final MapDataResource.MDRRepeatingGroup mdrRepeatingGroup,
                                                       final MapDataResource newMapDataResource)
                {
                    // add to map-once collection & output
                    if (mOtherMDRRepeatingGroups.add(mdrRepeatingGroup))
                    {
                        newMapDataResource.mRepeatingGroups.add(mdrRepeatingGroup);
                    }
                }

                /**
                 * Process font mapping (when a font is found within the overlay):
                 * <ul>
                 *     <li>Find or allocate the page local ID for the mapping key</li>
                 *     <li>Register the original local ID in the local ID rename map</li>
                 * </ul>
                 */
                private Integer processFontMapping(final Object fontMappingKey,
                                                   final Integer originalLocalID)
                {
                    // local ID 0xFE is left unmapped
                    if (originalLocalID == null || originalLocalID == 0xFE)
                    {
                        // Null and 0xFE IDs are neither allocated nor entered in the rename map,
                        // so text using them keeps its ID; their groups are written each time they
                        // appear.
                        return originalLocalID;
                    }
                    // A page ID is allocated only the first time a key is seen by this worker;
                    // later overlays reuse it.
                    final int dstLocalID = mMapRepeatingGroupToLocalID
                            .computeIfAbsent(fontMappingKey, (g) -> mPageFonts.allocateLocalID());
                    // register local ID rename info
                    mFontLocalIDRenameMap.put(originalLocalID, dstLocalID);
                    return dstLocalID;
                }

                /**
                 * Each group's page segment name is passed through the rename map and queued for
                 * registration on the page's group.
                 */
                private void handleMapPageSegment(final AFPProcessor processor) throws IOException
                {
                    // page segment mappings are not registered while the data stream contains CMR mappings
                    if (mContext.getResourceManager().getDataStream().isContainingAnyCMRMapping())
                    {
                        return;
                    }

                    final MapPageSegment mapPageSegment = new MapPageSegment(processor);
                    for (MapPageSegment.MPSRepeatingGroup mpsRepeatingGroup : mapPageSegment.mRepeatingGroups)
                    {
                        final String originalName = mpsRepeatingGroup.mPageSegmentName;
                        final String pageSegmentName = mRenameMap.getOrDefault(originalName, originalName);
                        // The lambda captures the renamed name; registration happens only in
                        // performDeferredActions.
                        mDeferredActions.add(() -> mActiveEnvironmentGroup.addMapPageSegment(pageSegmentName));
                    }
                }

                /**
                 * Wraps one rebuilt field in its own single-leaf DOM, encoded with a fresh triplet
                 * context, so the page's environment group can hold it as a FOP object; the rename
                 * map goes with it.
                 */
                private AFPObjectNodeToFOPAdapter newFOPAdapter(final AbstractParsedStructuredField structuredField)
                        throws IOException
                {
                    final AFPObjectNode dom = new AFPObjectNode();
                    dom.addLast(new AFPLeafNode(new StructuredField[]{structuredField.toRawStructuredField(new TripletContext())}));
                    final AFPObjectNodeToFOPAdapter adapter = new AFPObjectNodeToFOPAdapter(null, dom, mRenameMap);
                    return adapter;
                }
            }

            /**
             * Holds the Image Output Control and Image Input Descriptor until both have arrived,
             * then writes them with the output offset moved by the overlay translation. All other
             * fields go straight through renaming, so fields seen before the second of the two are
             * written ahead of both held fields.
             */
            private class InlineIMImageObjectSFHandler extends AbstractSFHandler
            {
                /**
                 * Allowed deviation of each matrix element from the identity.
                 */
                private static final double TRANSFORM_TOLERANCE = 1e-6;

                /**
                 * Once set, later Image Input Descriptor or Output Control fields are read but not
                 * written again.
                 */
                private boolean mInitialFieldsWritten = false;
                private IMImageOutputControl mIMImageOutputControl;
                private IMImageInputDescriptor mIMImageInputDescriptor;

                /**
                 * Rejects the object up front; only a shift can be added to image offsets.
                 */
                public InlineIMImageObjectSFHandler()
                {
                    // IM Image rotation not supported
                    if (!isTranslationOnly(mOverlayTransform))
                    {
                        throw new UnsupportedOperationException("Cannot inline rotated IM Image.");
                    }
                }

                /**
                 * True when the 2×2 matrix part is within the tolerance of the identity element by
                 * element; translation is ignored.
                 */
                private boolean isTranslationOnly(final AffineTransform transform)
                {
                    return Math.abs(transform.getScaleX() - 1.0) < TRANSFORM_TOLERANCE
                            && Math.abs(transform.getShearY()) < TRANSFORM_TOLERANCE
                            && Math.abs(transform.getShearX()) < TRANSFORM_TOLERANCE
                            && Math.abs(transform.getScaleY() - 1.0) < TRANSFORM_TOLERANCE;
                }

                @Override
                public void onStructuredField(final int typeID,
                                              final AFPProcessor processor) throws IOException
                {
                    switch (typeID)
                    {
                        // Image Input Descriptor
                        case 13870715:
                            handleIMIMageInputDescriptor(processor);
                            break;
                        // Image Output Control
                        case 13870971:
                            handleIMImageOutputControl(processor);
                            break;
                        // other fields pass through reference renaming
                        default:
                            mRenameReferencesSFHandler.onStructuredField(typeID, processor);
                            break;
                    }
                    // Checked after every field, so the held pair is written right after the later
                    // of the two arrives.
                    if (!mInitialFieldsWritten && mIMImageOutputControl != null && mIMImageInputDescriptor != null)
                    {
                        processInitialFields(processor.getTripletContext());
                    }
                }

                private void handleIMImageOutputControl(final AFPProcessor processor)
                        throws IOException
                {
                    mIMImageOutputControl = new IMImageOutputControl(processor);
                }

                private void handleIMIMageInputDescriptor(final AFPProcessor processor)
                        throws IOException
                {
                    mIMImageInputDescriptor = new IMImageInputDescriptor(processor);
                }

                /**
                 * Image offsets are in the image's own units, so the overlay translation in points
                 * is divided by the image unit size. E.g. a unit of 0.3 pt and a translation of 72
                 * pt add 240 to the offset.
                 */
                private void processInitialFields(final TripletContext tripletContext) throws IOException
                {
                    // image unit sizes are taken from the input descriptor
                    final double imageUnitXPt = AFPUnitUtil.unitSizePixels(
                            mIMImageInputDescriptor.mUnitBaseX,
                            mIMImageInputDescriptor.mResolutionX,
                            DPI_POINTS);
                    final double imageUnitYPt = AFPUnitUtil.unitSizePixels(
                            mIMImageInputDescriptor.mUnitBaseY,
                            mIMImageInputDescriptor.mResolutionY,
                            DPI_POINTS);
                    // Simply add overlay translation (translation only, no rotation)
                    mIMImageOutputControl.mOffsetX = (int) Math
                            .round(mIMImageOutputControl.mOffsetX + mOverlayTransform.getTranslateX() / imageUnitXPt);
                    mIMImageOutputControl.mOffsetY = (int) Math
                            .round(mIMImageOutputControl.mOffsetY + mOverlayTransform.getTranslateY() / imageUnitYPt);
                    // write out image fields
                    mWriter.write(mIMImageOutputControl.toRawStructuredField(tripletContext));
                    // The output control is written before the input descriptor, whatever order
                    // they came in.
                    mWriter.write(mIMImageInputDescriptor.toRawStructuredField(tripletContext));

                    mInitialFieldsWritten = true;
                }
            }

            /**
             * Moves an object's Object Area Position through the overlay transform and renames
             * references in every other field.
             */
            private class InlineGeneralObjectSFHandler extends AbstractSFHandler
            {
                @Override
                public void onStructuredField(final int typeID,
                                              final AFPProcessor processor) throws IOException
                {
                    switch (typeID)
                    {
                        // Object Area Position
                        case 13872235:
                            handleObjectAreaPosition(processor);
                            break;
                        default:
                            mRenameReferencesSFHandler.onStructuredField(typeID, processor);
                            break;
                    }
                }

                private void handleObjectAreaPosition(final AFPProcessor processor)
                        throws IOException
                {
                    // Mirrors makeObjectTransform: axes from the rotations (default 0 and 90
                    // degrees), offset scaled from overlay units to points, overlay transform
                    // applied after.
                    final ObjectAreaPosition objectAreaPosition = new ObjectAreaPosition(processor);
                    // compute affine transform
                    final double rotationXRadians = objectAreaPosition.mObjectAreaRotationX != null ? objectAreaPosition.mObjectAreaRotationX
                            .toRadians() : 0.0;
                    final double rotationYRadians = objectAreaPosition.mObjectAreaRotationY != null ? objectAreaPosition.mObjectAreaRotationY
                            .toRadians() : Math.PI / 2;
                    final AffineTransform transform = new AffineTransform(
                            Math.cos(rotationXRadians),
                            Math.sin(rotationXRadians),
                            Math.cos(rotationYRadians),
                            Math.sin(rotationYRadians),
                            objectAreaPosition.mObjectAreaOffsetX * mOverlayUnitXPt,
                            objectAreaPosition.mObjectAreaOffsetY * mOverlayUnitYPt);
                    transform.preConcatenate(mOverlayTransform);
                    // E.g. an offset of 500 overlay units at 0.24 pt is 120 pt; with no overlay
                    // translation and 0.3 pt output units it becomes 400.
                    objectAreaPosition.mObjectAreaOffsetX = (int) Math.round(transform.getTranslateX() / mOutputUnitPt);
                    objectAreaPosition.mObjectAreaOffsetY = (int) Math.round(transform.getTranslateY() / mOutputUnitPt);
                    objectAreaPosition.mObjectAreaRotationX = vectorToAFPRotation(transform.getScaleX(),
                            transform.getShearY());
                    objectAreaPosition.mObjectAreaRotationY = vectorToAFPRotation(transform.getShearX(),
                            transform.getScaleY());

                    // Only the position field is rebuilt; the object's other fields keep their
                    // values.
                    mWriter.write(objectAreaPosition.toRawStructuredField(processor.getTripletContext()));
                }
            }

            /**
             * Uses {@link GOCAWriter}/{@link GOCAParser} to handle graphics objects, so we can
             * rename references properly.
             */
            private final class InlineGraphicsObjectSFHandler extends InlineGeneralObjectSFHandler
            {
                /**
                 * Snapshot of the overlay's font rename map taken when the graphics object begins;
                 * later environment mappings do not reach it, and the object's own font maps
                 * remove entries from this copy only.
                 */
                private final Map<Integer, Integer> mGOCAFontLocalIDRenameMap = new LinkedHashMap<>(mFontLocalIDRenameMap);
                /**
                 * Declared before mInlineGOCAHandler because that handler's constructor reads
                 * mGOCAWriter.mHandler; field initializers run in textual order, so swapping them
                 * would throw a NullPointerException.
                 */
                private GOCAWriter mGOCAWriter = new GOCAWriter(mWriter);
                // handler remapping font local IDs before delegating to the writer
                private InlineGOCAHandler mInlineGOCAHandler = new InlineGOCAHandler();
                // the appendable input stream for receiving the data
                private AppendableInputStream mGOCAIn = new AppendableInputStream();
                // the GOCA-Parser
                private GOCAParser mGOCAParser = new GOCAParser(mGOCAIn, mInlineGOCAHandler);

                /**
                 * Handles font maps and graphics data here; anything else, including Object Area
                 * Position, goes to the general handler.
                 */
                @Override
                public void onStructuredField(final int typeID,
                                              final AFPProcessor processor) throws IOException
                {
                    switch (typeID)
                    {
                        case 13872010:
                            // Map Coded Font, Format 2
                            final MapCodedFontFormat2 mapCodedFontFormat2 = new MapCodedFontFormat2(processor);
                            handleMapCodedFont(mapCodedFontFormat2, processor.getTripletContext());
                            break;
                        case 13873546:
                            // Map Coded Font, Format 1
                            final MapCodedFontFormat1 mapCodedFontFormat1 = new MapCodedFontFormat1(processor);
                            handleMapCodedFont(mapCodedFontFormat1, processor.getTripletContext());
                            break;
                        case 13889211:
                            // Graphics Data
                            handleGraphicsData(processor);
                            break;
                        default:
                            super.onStructuredField(typeID, processor);
                            break;
                    }
                }

                /**
                 * Fonts mapped by the graphics object itself keep their IDs: their entries leave
                 * the rename copy before later drawing orders are parsed. The field itself is
                 * written with only resource names renamed, by running the rename handler over a
                 * one-leaf DOM.
                 */
                private void handleMapCodedFont(final AbstractMapCodedFont mapCodedFont,
                                                final TripletContext tripletContext)
                        throws IOException
                {
                    // fonts mapped by the graphics object itself are not renamed
                    for (AbstractMapCodedFont.MCFRepeatingGroup repeatingGroup : mapCodedFont.mRepeatingGroups)
                    {
                        // E.g. with overlay map {1 → 5}, a graphics-level mapping of ID 1 removes
                        // that entry, so character set 1 in this object stays 1.
                        mGOCAFontLocalIDRenameMap.remove(repeatingGroup.mResourceLocalID);
                    }
                    // write out font mapping structured field using node processor
                    // to rename resource name references
                    final AFPObjectNode dom = new AFPObjectNode(tripletContext);
                    final AFPLeafNode leaf = new AFPLeafNode(tripletContext,
                            new StructuredField[]{mapCodedFont.toRawStructuredField(tripletContext)});
                    dom.addLast(leaf);
                    dom.newAFPProcessor()
                            .processObject(mRenameReferencesSFHandler);
                }

                /**
                 * Appends the field's data to the parser input, parses what is available and
                 * closes one output field per input field.
                 */
                private void handleGraphicsData(final AFPProcessor processor)
                        throws IOException
                {
                    // Feed graphics data into GOCA parser
                    final StructuredField structuredField = processor.current();
                    mGOCAIn.append(structuredField.getData());
                    mGOCAParser.parseAvailable();
                    mGOCAWriter.endStructuredField();
                }

                /**
                 * Forwards every drawing order to the GOCA writer's handler, changing only the
                 * character set local ID through the graphics rename copy.
                 */
                private final class InlineGOCAHandler extends DelegatingGOCAHandler
                {
                    public InlineGOCAHandler()
                    {
                        super(mGOCAWriter.mHandler);
                    }

                    @Override
                    public void setCharacterSet(final Integer localID) throws IOException
                    {
                        // IDs without an entry are passed on unchanged.
                        final int dstLocalID = mGOCAFontLocalIDRenameMap.getOrDefault(localID, localID);
                        mDelegate.setCharacterSet(dstLocalID);
                    }
                }
            }

            /**
             * Parses the text object's control sequences and rewrites positions, distances,
             * orientation and font IDs into page terms before handing them to a PTOCAWriter on the
             * shared writer.
             */
            private final class InlinePresentationTextObjectSFHandler extends AbstractSFHandler
            {
                // PTOCA-Writer and PTOCA-Parser are used to handle the controls within the overlay
                private PTOCAWriter mPTOCAWriter = new PTOCAWriter(mWriter);
                // the appendable input stream for receiving the data
                private final AppendableInputStream mIn = new AppendableInputStream();
                // handler converting control sequences before delegating to the writer
                private final InlinePTOCAHandler mHandler = new InlinePTOCAHandler();
                // the PTOCA-Parser
                private final PTOCAParser mParser = new PTOCAParser(mIn, mHandler);

                @Override
                public void onStructuredField(final int typeID,
                                              final AFPProcessor processor) throws IOException
                {
                    final StructuredField structuredField = processor.current();

                    // Presentation Text Data
                    if (typeID == 13889179)
                    {
                        // Data fields go through the converting parser.
                        handlePresentationTextData(structuredField);
                    }
                    // Begin Presentation Text Object: write it out, then the initial text state
                    else if (typeID == 13871259)
                    {
                        // write out BPT
                        mWriter.writeAll(processor.getSegmentedDataAsList());
                        // Reset text orientation and position to the overlay's text origin
                        mHandler.setTextOrientation(AFPRotation.ROTATION_0, AFPRotation.ROTATION_90);
                        // These calls go through mHandler rather than the writer's handler, so the
                        // orientation is composed with the overlay transform and the zero moves
                        // become the text origin in output units; e.g. bounds starting at X 72 pt
                        // give an inline move of 72 / 0.3 = 240. The orientation must come first
                        // because the moves read the offsets and unit scale it sets, and the
                        // bounds must have been set by a text descriptor.
                        mHandler.absoluteMoveBaseline(0);
                        mHandler.absoluteMoveInline(0);
                        // write out initial PTOCA control sequences from the descriptor, if any
                        if (mInitialPTOCAData != null)
                        {
                            // The descriptor's controls are wrapped as a Presentation Text Data
                            // field and converted like any other, after the reset, so they start
                            // from the overlay's origin.
                            final StructuredField initPTOCAStructuredField = new StructuredField(13889179,
                                    0,
                                    null,
                                    mInitialPTOCAData);
                            handlePresentationTextData(initPTOCAStructuredField);
                        }
                        else
                        {
                            // Closes the output field holding the reset controls.
                            mPTOCAWriter.endStructuredField();
                        }
                    }
                    // other structured fields are written as is
                    else
                    {
                        // Written as is, without reference renaming.
                        mWriter.write(structuredField);
                    }
                }

                /**
                 * Each input field is parsed as far as its data allows and ends one output field.
                 */
                private void handlePresentationTextData(final StructuredField structuredField)
                        throws IOException
                {
                    // Feed PTOCA data into PTOCA parser
                    mIn.append(structuredField.getData());
                    mParser.parseAvailable();
                    mPTOCAWriter.endStructuredField();
                }

                @Override
                public void close() throws IOException
                {
                    // Delegates to the parser's end-of-input check when the handler is closed.
                    mParser.checkEOF();
                }

                /**
                 * Sits between the parser and the writer's handler. It tracks the output
                 * orientation and, per axis, where the text area starts in output units; distances
                 * are scaled by text unit over output unit for the axis' direction, and absolute
                 * positions also get the start offset added.
                 */
                private final class InlinePTOCAHandler implements PTOCAHandler
                {
                    // current orientation
                    private AFPRotation mRotationInline;
                    /**
                     * Null until setTextOrientation; the reset at Begin Presentation Text sets
                     * both before any conversion.
                     */
                    private AFPRotation mRotationBaseline;
                    // Offset values in output units
                    private double mOffsetInline;
                    /**
                     * Start of the overlay's text area along each axis, in output units, for the
                     * current orientation.
                     */
                    private double mOffsetBaseline;

                    /**
                     * A margin is a position, so it gets the inline offset as well as scaling;
                     * null passes through as null.
                     */
                    @Override
                    public void setInlineMargin(Integer displacement) throws IOException
                    {
                        if (displacement != null)
                        {
                            displacement = (int) Math.round(convertUnitsInlineAbsolute(displacement));
                        }
                        mPTOCAWriter.mHandler.setInlineMargin(displacement);
                    }

                    /**
                     * Adjustments are distances: scaled only, with no offset.
                     */
                    @Override
                    public void setIntercharacterAdjustment(Integer adjustment,
                                                            final PTOCAAdjustmentDirection direction) throws IOException
                    {
                        if (adjustment != null)
                        {
                            adjustment = (int) Math.round(convertUnitsInlineRelative(adjustment));
                        }
                        mPTOCAWriter.mHandler.setIntercharacterAdjustment(adjustment, direction);
                    }

                    @Override
                    public void setVariableSpaceCharacterIncrement(Integer increment) throws IOException
                    {
                        if (increment != null)
                        {
                            increment = (int) Math.round(convertUnitsInlineRelative(increment));
                        }
                        mPTOCAWriter.mHandler.setVariableSpaceCharacterIncrement(increment);
                    }

                    /**
                     * E.g. displacement 1440 with 0.05 pt text units and 0.3 pt output units
                     * becomes 240; plus an inline offset of 240 it is written as 480.
                     */
                    @Override
                    public void absoluteMoveInline(int displacement) throws IOException
                    {
                        displacement = (int) Math.round(convertUnitsInlineAbsolute(displacement));
                        mPTOCAWriter.mHandler.absoluteMoveInline(displacement);
                    }

                    /**
                     * Relative moves are scaled only.
                     */
                    @Override
                    public void relativeMoveInline(int increment) throws IOException
                    {
                        increment = (int) Math.round(convertUnitsInlineRelative(increment));
                        mPTOCAWriter.mHandler.relativeMoveInline(increment);
                    }

                    /**
                     * An increment is a distance along the baseline axis, so only the baseline
                     * scale applies.
                     */
                    @Override
                    public void setBaselineIncrement(Integer increment) throws IOException
                    {
                        if (increment != null)
                        {
                            increment = (int) Math.round(convertUnitsBaselineRelative(increment));
                        }
                        mPTOCAWriter.mHandler.setBaselineIncrement(increment);
                    }

                    /**
                     * Absolute baseline positions get the baseline offset, mirroring
                     * absoluteMoveInline.
                     */
                    @Override
                    public void absoluteMoveBaseline(int displacement) throws IOException
                    {
                        displacement = (int) Math.round(convertUnitsBaselineAbsolute(displacement));
                        mPTOCAWriter.mHandler.absoluteMoveBaseline(displacement);
                    }

                    @Override
                    public void relativeMoveBaseline(int increment) throws IOException
                    {
                        increment = (int) Math.round(convertUnitsBaselineRelative(increment));
                        mPTOCAWriter.mHandler.relativeMoveBaseline(increment);
                    }

                    @Override
                    public void beginLine() throws IOException
                    {
                        mPTOCAWriter.mHandler.beginLine();
                    }

                    /**
                     * Composes the text orientation with the overlay transform, ignoring
                     * translation, so text in an overlay turned by 90° is turned by 90° too. The
                     * new rotations are written, then the axis offsets are recomputed, because the
                     * starting edge depends on direction.
                     */
                    @Override
                    public void setTextOrientation(AFPRotation rotationInline,
                                                   AFPRotation rotationBaseline) throws IOException
                    {
                        // compute affine transform without translation and pass it to output
                        final double rotationInlineRadians = rotationInline != null ? rotationInline
                                .toRadians() : 0.0;
                        final double rotationBaselineRadians = rotationBaseline != null ? rotationBaseline
                                .toRadians() : Math.PI / 2;
                        final AffineTransform transform = new AffineTransform(
                                Math.cos(rotationInlineRadians),
                                Math.sin(rotationInlineRadians),
                                Math.cos(rotationBaselineRadians),
                                Math.sin(rotationBaselineRadians),
                                0.0,
                                0.0);
                        transform.preConcatenate(mOverlayTransform);
                        // set new rotation values
                        mRotationInline = vectorToAFPRotation(transform.getScaleX(),
                                transform.getShearY());
                        mRotationBaseline = vectorToAFPRotation(transform.getShearX(),
                                transform.getScaleY());
                        mPTOCAWriter.mHandler.setTextOrientation(mRotationInline, mRotationBaseline);
                        // calculate new offsets in output units per axis
                        mOffsetInline = calculatePTOCAOffset(mRotationInline);
                        mOffsetBaseline = calculatePTOCAOffset(mRotationBaseline);
                    }

                    /**
                     * Picks the edge of the text bounds where an axis starts: 0° runs from the
                     * left edge, 90° from the minimum Y, while 180° and 270° are measured back
                     * from the page's right and bottom edges.
                     */
                    private double calculatePTOCAOffset(final AFPRotation rotation)
                    {
                        // The page size is scaled by 1/1000 before being combined with point
                        // values; e.g. a width of 612000 and bounds ending at 500 pt give (612 -
                        // 500) / 0.3 ≈ 373.3 for 180°.
                        final Dimension pageSize = mContext.getPageSize();
                        if (Objects.equals(rotation, AFPRotation.ROTATION_0))
                        {
                            // using "x" min bound
                            return mPTOCABoundsPt.getMinX() / mOutputUnitPt;
                        }
                        else if (Objects.equals(rotation, AFPRotation.ROTATION_90))
                        {
                            // using "y" min bound
                            return mPTOCABoundsPt.getMinY() / mOutputUnitPt;
                        }
                        else if (Objects.equals(rotation, AFPRotation.ROTATION_180))
                        {
                            // using "x" max bound
                            return (pageSize.getWidth() / 1000.0 - mPTOCABoundsPt.getMaxX()) / mOutputUnitPt;
                        }
                        else if (Objects.equals(rotation, AFPRotation.ROTATION_270))
                        {
                            // using "y" max bound
                            return (pageSize.getHeight() / 1000.0 - mPTOCABoundsPt.getMaxY()) / mOutputUnitPt;
                        }
                        else
                        {
                            // Any rotation other than the four quarter turns ends the task.
                            throw new UnsupportedOperationException(String.format("Unsupported rotation: %s.", rotation));
                        }
                    }

                    /**
                     * Text bytes, repeats and no-ops carry no geometry and pass through unchanged.
                     */
                    @Override
                    public void transparentData(byte[] text) throws IOException
                    {
                        mPTOCAWriter.mHandler.transparentData(text);
                    }

                    @Override
                    public void repeatString(int repeatLength,
                                             byte[] text) throws IOException
                    {
                        mPTOCAWriter.mHandler.repeatString(repeatLength, text);
                    }

                    @Override
                    public void noOperation(byte[] data) throws IOException
                    {
                        mPTOCAWriter.mHandler.noOperation(data);
                    }

                    /**
                     * The length runs along the inline axis and the width along the baseline axis,
                     * so each uses its own axis' scale; the width stays fractional.
                     */
                    @Override
                    public void drawIAxisRule(int length,
                                              Double width) throws IOException
                    {
                        length = (int) Math.round(convertUnitsInlineRelative(length));
                        if (width != null)
                        {
                            width = convertUnitsBaselineRelative(width);
                        }
                        mPTOCAWriter.mHandler.drawIAxisRule(length, width);
                    }

                    /**
                     * The reverse of drawIAxisRule: length on the baseline axis, width on the
                     * inline axis.
                     */
                    @Override
                    public void drawBAxisRule(int length,
                                              Double width) throws IOException
                    {
                        length = (int) Math.round(convertUnitsBaselineRelative(length));
                        if (width != null)
                        {
                            width = convertUnitsInlineRelative(width);
                        }
                        mPTOCAWriter.mHandler.drawBAxisRule(length, width);
                    }

                    /**
                     * Colours carry no geometry and pass through.
                     */
                    @Override
                    public void setTextColor(AFPColor foregroundColor,
                                             Integer precision) throws IOException
                    {
                        mPTOCAWriter.mHandler.setTextColor(foregroundColor, precision);
                    }

                    @Override
                    public void setExtendedTextColor(AFPProcessColor color) throws IOException
                    {
                        mPTOCAWriter.mHandler.setExtendedTextColor(color);
                    }

                    /**
                     * Uses the handler's live rename map, filled from the overlay's font maps; IDs
                     * never entered, including 0xFE, stay as they are.
                     */
                    @Override
                    public void setCodedFontLocal(Integer lid) throws IOException
                    {
                        lid = mFontLocalIDRenameMap.getOrDefault(lid, lid);
                        mPTOCAWriter.mHandler.setCodedFontLocal(lid);
                    }

                    /**
                     * Suppression IDs are passed through without renaming.
                     */
                    @Override
                    public void beginSuppression(int lid) throws IOException
                    {
                        mPTOCAWriter.mHandler.beginSuppression(lid);
                    }

                    @Override
                    public void endSuppression(int lid) throws IOException
                    {
                        mPTOCAWriter.mHandler.endSuppression(lid);
                    }

                    @Override
                    public void overstrike(int bypass,
                                           int overstrikeCharacter) throws IOException
                    {
                        mPTOCAWriter.mHandler.overstrike(bypass, overstrikeCharacter);
                    }

                    @Override
                    public void underscore(int bypass) throws IOException
                    {
                        mPTOCAWriter.mHandler.underscore(bypass);
                    }

                    /**
                     * Passed on unconverted, its increment included.
                     */
                    @Override
                    public void temporaryBaselineMove(PTOCATemporaryBaselineMoveDirection direction,
                                                      Integer precision,
                                                      Integer increment) throws IOException
                    {
                        mPTOCAWriter.mHandler.temporaryBaselineMove(direction, precision, increment);
                    }

                    @Override
                    public void freeText(byte[] text) throws IOException
                    {
                        mPTOCAWriter.mHandler.freeText(text);
                    }

                    /**
                     * Transforms given x value to output units, computed from the current
                     * text orientation and the overlay transform.
                     */
                    private double convertUnitsInlineAbsolute(final double x)
                    {
                        // Offset plus scaled value; valid only once setTextOrientation has set the
                        // offset and rotation.
                        return mOffsetInline + convertUnitsInlineRelative(x);
                    }

                    private double convertUnitsInlineRelative(final double x)
                    {
                        // Scaled only, so a distance does not depend on where the text area
                        // starts.
                        return x * getUnitScale(mRotationInline);
                    }

                    /**
                     * Transforms given y value to output units, computed from the current
                     * text orientation and the overlay transform.
                     */
                    private double convertUnitsBaselineAbsolute(final double y)
                    {
                        return mOffsetBaseline + convertUnitsBaselineRelative(y);
                    }

                    private double convertUnitsBaselineRelative(final double y)
                    {
                        return y * getUnitScale(mRotationBaseline);
                    }

                    /**
                     * Rotated text measures inline distances along the page's other axis, so that
                     * axis' unit applies; e.g. 90° rounds to 90, and 90 % 180 is not 0, so the Y
                     * unit is used. Rounding the degrees absorbs floating-point error from the
                     * radian round trip.
                     */
                    private double getUnitScale(final AFPRotation rotation)
                    {
                        // PTOCA unit to output unit ratio: 0/180 degrees use the X unit, 90/270 the Y unit
                        if (Math.round(Math.toDegrees(rotation.toRadians())) % 180 == 0)
                        {
                            // E.g. 0.05 pt text units over 0.3 pt output units scale by 1/6.
                            return mPTOCAUnitXPt / mOutputUnitPt;
                        }
                        else
                        {
                            return mPTOCAUnitYPt / mOutputUnitPt;
                        }
                    }
                }
            }
        }
    }
}
