/*
 * Paints one AFP page by reacting to its structured fields as an AFPProcessor walks them, and
 * inherits the handling of page-segment content from PaintPageSegmentSFHandler. When an optional
 * summary page has overlays or a non-zero logical page position, these are applied before the
 * page's own fields and are undone by a matching popTransform after the last one. The Active
 * Environment Group is read by a nested handler that stores the page descriptor, font map, text
 * descriptor and data resources in the shared AFPPaintContext, which later includes read back.
 * Page overlays, page segments, object containers and Include Object fields fetch their resources
 * from the context's resource context, and included objects are first edited with the Include
 * Object parameters and then replayed through a type-specific handler.
 */
package de.dorrevia.mtext.afpbox.paint;

import de.dorrevia.mtext.afpbox.dom.AFPBoxDOMLayer;
import de.dorrevia.mtext.afpbox.dom.AFPLeafNode;
import de.dorrevia.mtext.afpbox.dom.AFPNode;
import de.dorrevia.mtext.afpbox.dom.AFPObjectNode;
import de.dorrevia.mtext.afpbox.exceptions.AFPAssortedException;
import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.exceptions.AFPResourceNotFoundException;
import de.dorrevia.mtext.afpbox.imimage.sf.IMImageInputDescriptor;
import de.dorrevia.mtext.afpbox.imimage.sf.IMImageOutputControl;
import de.dorrevia.mtext.afpbox.internal.common.AFPSpecialValues;
import de.dorrevia.mtext.afpbox.internal.common.FormatUtil;
import de.dorrevia.mtext.afpbox.internal.common.Sets;
import de.dorrevia.mtext.afpbox.layout.AFPPresentationSpace;
import de.dorrevia.mtext.afpbox.layout.AFPRotation;
import de.dorrevia.mtext.afpbox.layout.AFPUnitUtil;
import de.dorrevia.mtext.afpbox.obj.AFPProcessor;
import de.dorrevia.mtext.afpbox.obj.handlers.ObjectSFHandler;
import de.dorrevia.mtext.afpbox.paint.bcoca.PaintBarCodeObjectSFHandler;
import de.dorrevia.mtext.afpbox.paint.container.AFPContainerCompiler;
import de.dorrevia.mtext.afpbox.paint.container.AFPContainerCompilerService;
import de.dorrevia.mtext.afpbox.paint.container.AFPPaintMapDataResourceUtil;
import de.dorrevia.mtext.afpbox.paint.context.AFPPageSegmentCompileUtil;
import de.dorrevia.mtext.afpbox.paint.context.AFPPaintContext;
import de.dorrevia.mtext.afpbox.paint.fontmap.AFPPaintFontMapUtil;
import de.dorrevia.mtext.afpbox.paint.fontmap.AFPPaintFontMapValue;
import de.dorrevia.mtext.afpbox.paint.goca.PaintGraphicsObjectSFHandler;
import de.dorrevia.mtext.afpbox.paint.ioca.PaintImageObjectSFHandler;
import de.dorrevia.mtext.afpbox.paint.painters.AFPBoxPainter;
import de.dorrevia.mtext.afpbox.paint.recorder.AFPPaintSequence;
import de.dorrevia.mtext.afpbox.ptoca.sf.PresentationTextDataDescriptorFormat1;
import de.dorrevia.mtext.afpbox.ptoca.sf.PresentationTextDataDescriptorFormat2;
import de.dorrevia.mtext.afpbox.sf.parsed.AbstractMapCodedFont;
import de.dorrevia.mtext.afpbox.sf.parsed.AbstractParsedStructuredField;
import de.dorrevia.mtext.afpbox.sf.parsed.IncludeObject;
import de.dorrevia.mtext.afpbox.sf.parsed.IncludePageOverlay;
import de.dorrevia.mtext.afpbox.sf.parsed.IncludePageSegment;
import de.dorrevia.mtext.afpbox.sf.parsed.MapBarCodeObject;
import de.dorrevia.mtext.afpbox.sf.parsed.MapCodedFontFormat1;
import de.dorrevia.mtext.afpbox.sf.parsed.MapCodedFontFormat2;
import de.dorrevia.mtext.afpbox.sf.parsed.MapContainerData;
import de.dorrevia.mtext.afpbox.sf.parsed.MapDataResource;
import de.dorrevia.mtext.afpbox.sf.parsed.MapGraphicsObject;
import de.dorrevia.mtext.afpbox.sf.parsed.MapImageObject;
import de.dorrevia.mtext.afpbox.sf.parsed.ObjectAreaDescriptor;
import de.dorrevia.mtext.afpbox.sf.parsed.ObjectAreaPosition;
import de.dorrevia.mtext.afpbox.sf.parsed.PageDescriptor;
import de.dorrevia.mtext.afpbox.sf.raw.SFTypeIDs;
import de.dorrevia.mtext.afpbox.sf.raw.accessors.RepeatableSFAccessor;
import de.dorrevia.mtext.afpbox.sf.raw.accessors.StructuredFieldAccessor;
import de.dorrevia.mtext.afpbox.tools.summary.AFPSummary;
import de.dorrevia.mtext.afpbox.triplets.parsed.ResourceObjectTypeTriplet.ResourceObjectType;
import de.dorrevia.mtext.afpbox.triplets.parsed.TripletContext;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class PaintPageSFHandler extends PaintPageSegmentSFHandler {

    /**
     * Type IDs of the Begin fields for which injectParameters applies Include Object parameters to
     * the object's environment group rather than descending further into the tree.
     */
    private static final Set<Integer> STRUCTURED_FIELDS_BEGIN_XYZ_OBJECT = Sets.newUnmodifiableHashSet(new Integer[]{
            13871339, // Begin Bar Code Object
            13871291, // Begin Graphics Object
            13871355}); // Begin Image Object

    /**
     * Type IDs of map fields inside an Object Environment Group that are removed when the Include
     * Object supplies its own mapping option.
     */
    private static final Set<Integer> STRUCTURED_FIELDS_MAP_XYZ_OBJECT = Sets.newUnmodifiableHashSet(new Integer[]{
            13872107, // Map Bar Code Object
            13872059, // Map Graphics Object
            13872123}); // Map Image Object

    /**
     * Per-page summary carrying medium overlays, a preprinted form overlay, page overlays and a
     * logical page position; may be null, and then none of them is applied.
     */
    private final AFPSummary.AFPSummaryPage mSummaryPage;

    public PaintPageSFHandler(AFPBoxPainter painter, AFPPaintContext context,
            AFPSummary.AFPSummaryPage summaryPage) {
        super(painter, context);
        mSummaryPage = summaryPage;
    }

    /**
     * Summary overlays are played before super.onInitialBegin handles the page's own begin field,
     * and they are played in a fixed order: medium overlays, then the preprinted form overlay,
     * then page overlays.
     */
    @Override
    protected void onInitialBegin(int typeID, AFPProcessor processor) throws IOException {

        if (isSummaryNonTrivial()) {
            // This push is balanced only by the pop in onFinalEnd, so both methods must reach the
            // same isSummaryNonTrivial result for the transform stack to stay even.
            mPainter.pushTransform();
            // Scales painter units so that summary values in 72 dpi units land in reference units;
            // with a reference DPI of 720 the factor is 10.0, so an overlay offset of 36 becomes
            // 360.
            mPainter.setUnits(mContext.mReferenceDPI / 72.0, mContext.mReferenceDPI / 72.0);
            for (AFPSummary.AFPSummaryOverlay overlay : mSummaryPage.mMediumOverlays) {
                includeSummaryOverlay(overlay);
            }
            if (mSummaryPage.mMediumPreprintedFormOverlay != null) {
                includeSummaryOverlay(mSummaryPage.mMediumPreprintedFormOverlay);
            }
            for (AFPSummary.AFPSummaryOverlay overlay : mSummaryPage.mPageOverlays) {
                includeSummaryOverlay(overlay);
            }
            // The logical page position is concatenated only after the overlays have been played,
            // so it moves the page content that follows but not those overlays.
            AFPSummary.AFPSummaryPosition pos = mSummaryPage.mLogicalPagePosition;
            applySummaryLogicalPagePosition(pos);
        }
        super.onInitialBegin(typeID, processor);
    }

    @Override
    protected void onFinalEnd(int typeID, AFPProcessor processor) throws IOException {
        // The pop comes after the superclass has finished the page, so everything painted for the
        // page is still inside the summary transform.
        super.onFinalEnd(typeID, processor);
        if (isSummaryNonTrivial()) {
            mPainter.popTransform();
        }
    }

    /**
     * Returns true when there is at least one overlay of either kind or a preprinted form overlay,
     * or when the logical page position has any non-zero x, y or rotation; a null summary or
     * all-zero values give false, and then no transform is pushed.
     */
    private boolean isSummaryNonTrivial() {
        if (mSummaryPage == null) {
            return false;
        }
        if (!mSummaryPage.mMediumOverlays.isEmpty() || mSummaryPage.mMediumPreprintedFormOverlay != null
                || !mSummaryPage.mPageOverlays.isEmpty()) {
            return true;
        }
        // The position values are interpreted as units at 72 dpi
        if (mSummaryPage.mLogicalPagePosition.mX != 0 || mSummaryPage.mLogicalPagePosition.mY != 0
                   || mSummaryPage.mLogicalPagePosition.mRotation != 0) {
            return true;
        }
        return false;
    }

    /**
     * Summary overlay positions are in the units set in onInitialBegin, and rotation is converted
     * from degrees by AFPRotation.fromDegrees.
     */
    private void includeSummaryOverlay(AFPSummary.AFPSummaryOverlay overlay) throws IOException {
        doIncludePageOverlay(overlay.mName, overlay.mPosition.mX, overlay.mPosition.mY,
            AFPRotation.fromDegrees(overlay.mPosition.mRotation));
    }

    private void applySummaryLogicalPagePosition(AFPSummary.AFPSummaryPosition logicalPagePosition)
            throws IOException {
        // The summary position builds its own AffineTransform, which is appended to the painter's
        // current transform and is not pushed separately.
        AffineTransform transform = logicalPagePosition.makeTransform();
        mPainter.concatenateTransform(transform);
    }

    /**
     * Only two begin fields are handled here; every other one falls through to the page-segment
     * handling in the superclass.
     */
    @Override
    protected void onBeginChild(int typeID, AFPProcessor processor) throws IOException {
        if (typeID == 13871305) { // Begin Active Environment Group
            // The group is consumed by its own handler, which stores its settings in mContext
            // before the page content that uses them is reached.
            processor.processObject(new ActiveEnvGroupSFHandler());
        } else if (typeID == 13871250) { // Begin Object Container
            // The container is handled where it stands in the page instead of being looked up by
            // name as a resource.
            handleObjectContainer(processor);
        } else {
            super.onBeginChild(typeID, processor);
        }
    }

    /**
     * Builds the container's DOM from the processor's current position, compiles it against the
     * page context and paints it in place.
     */
    private void handleObjectContainer(AFPProcessor processor) throws IOException {
        AFPObjectNode node = AFPBoxDOMLayer.buildDOM(processor);
        final AFPContainerCompiler.AFPCompiledContainer compiledContainer =
            AFPContainerCompilerService.compile(node, mContext);
        // An IncludeObject made with no arguments is passed so that inline containers share
        // doPaintObjectContainer with containers reached through Include Object.
        IncludeObject includeObject = new IncludeObject();
        doPaintObjectContainer(compiledContainer, node, includeObject);
    }

    /**
     * Dispatches the three include fields; leaf fields of any other type are not acted on here and
     * are not forwarded to the superclass.
     */
    @Override
    protected void onLeafNode(int typeID, AFPProcessor processor) throws IOException {
        if (typeID == 13873112) { // Include Page Overlay
            handleIncludePageOverlay(processor);
        } else if (typeID == 13872991) { // Include Page Segment
            handleIncludePageSegment(processor);
        } else if (typeID == 13873091) { // Include Object
            handleIncludeObject(processor);
        }
    }

    private void handleIncludePageOverlay(AFPProcessor processor) throws IOException {
        final RepeatableSFAccessor accessor = RepeatableSFAccessor.fromAccessor(processor);
        IncludePageOverlay include = new IncludePageOverlay(accessor);
        // begin and end bracket the overlay so the painter ties what it draws to this Include Page
        // Overlay field.
        mPainter.begin(accessor);
        {
            String name = include.mOverlayName;
            int offsetX = include.mOffsetX;
            int offsetY = include.mOffsetY;
            AFPRotation rotation = include.mOverlayOrientation;
            doIncludePageOverlay(name, offsetX, offsetY, rotation);
        }
        mPainter.end();
    }

    /**
     * Throws AFPResourceNotFoundException when no compiled overlay exists under the name;
     * otherwise it replays the overlay's recorded paint sequence inside its own transform scope.
     */
    private void doIncludePageOverlay(String name, double offsetX, double offsetY,
                                      AFPRotation rotation)
        throws IOException, AFPResourceNotFoundException {
        final AFPPaintSequence sequence = (AFPPaintSequence) mContext.mResourceContext
            .getCompiledResource(name, ResourceObjectType.OVERLAY);
        if (sequence == null) {
            throw new AFPResourceNotFoundException(String.format("Missing page overlay %s.",
                FormatUtil.formatString(name)));
        }
        // The push and pop keep the offset and rotation from leaking into anything painted after
        // the overlay.
        mPainter.pushTransform();
        // The translation is applied first and the rotation is added after it, so the overlay
        // turns about the offset point rather than about the page origin.
        AffineTransform transform = AffineTransform.getTranslateInstance(offsetX, offsetY);
        // A null rotation means the overlay is only translated.
        if (rotation != null) {
            transform.rotate(rotation.toRadians());
        }
        mPainter.concatenateTransform(transform);
        sequence.play(mPainter);
        mPainter.popTransform();
    }

    /**
     * Looks up the compiled page segment by name and fails with AFPResourceNotFoundException
     * before anything is painted when it is missing.
     */
    private void handleIncludePageSegment(AFPProcessor processor) throws IOException {
        final RepeatableSFAccessor accessor = RepeatableSFAccessor.fromAccessor(processor);
        final IncludePageSegment includePageSegment = new IncludePageSegment(accessor);
        final String name = includePageSegment.mPageSegmentName;
        final AFPPageSegmentCompileUtil.AFPCompiledPageSegment pageSegment =
            (AFPPageSegmentCompileUtil.AFPCompiledPageSegment)
            mContext.mResourceContext.getCompiledResource(name, ResourceObjectType.PAGE_SEGMENT);
        if (pageSegment == null) {
            throw new AFPResourceNotFoundException(String.format("Missing page segment %s.",
                FormatUtil.formatString(name)));
        }
        // The segment paints with a new AFPPaintContext built from the current one, not with
        // mContext itself.
        final AFPPaintContext childContext = new AFPPaintContext(mContext);
        // Both offsets go through AFPSpecialValues.replace before being used as the translation.
        final int offsetX = AFPSpecialValues.replace(includePageSegment.mOffsetX, null, -1);
        final int offsetY = AFPSpecialValues.replace(includePageSegment.mOffsetY, null, -1);
        mPainter.begin(accessor);
        mPainter.pushTransform();
        // The translation lives between push and pop, so the segment's offset does not shift the
        // fields of the page that follow.
        mPainter.concatenateTransform(AffineTransform.getTranslateInstance(offsetX, offsetY));
        pageSegment.paint(mPainter, childContext);
        mPainter.popTransform();
        mPainter.end();
    }

    /**
     * The painter is begun before the IncludeObject is parsed, and end is reached only if painting
     * completes without throwing.
     */
    private void handleIncludeObject(AFPProcessor processor) throws IOException {
        final RepeatableSFAccessor accessor = RepeatableSFAccessor.fromAccessor(processor);
        mPainter.begin(accessor);
        final IncludeObject includeObject = new IncludeObject(accessor);
        new PaintIncludeObjectHandler(includeObject).paint();
        mPainter.end();
    }

    /**
     * The container's Begin field supplies the accessor given to the painter, so the node must
     * have a begin field.
     */
    private void doPaintObjectContainer(final AFPContainerCompiler.AFPCompiledContainer compiledContainer,
            final AFPObjectNode node, final IncludeObject includeObject) throws IOException {
        StructuredFieldAccessor acc = node.getBegin().accessor();
        mPainter.begin(RepeatableSFAccessor.fromAccessor(acc));
        // The finally block ends the painter scope even when the compiled container throws,
        // keeping begin and end paired.
        try {
            compiledContainer.onIncludeObject(includeObject, mPainter, mContext);
        } finally {
            mPainter.end();
        }
    }

    /**
     * Reads the Active Environment Group and copies its settings into the enclosing page's
     * context; any nested begin field is rejected with AFPDataException.
     */
    private final class ActiveEnvGroupSFHandler extends ObjectSFHandler {

        @Override
        protected void onBeginChild(int typeID, AFPProcessor processor) throws IOException {
            throw new AFPDataException(String.format(
                "Invalid structured field in Active Environment Group: %s",
                SFTypeIDs.toString(typeID)));
        }

        /**
         * Leaf types other than the six listed are ignored without an error.
         */
        @Override
        protected void onLeafNode(int typeID, AFPProcessor processor) throws IOException {
            if (typeID == 13870767) { // Page Descriptor
                handlePageDescriptor(processor);
            } else if (typeID == 13873546) { // Map Coded Font Format 1
                handleMapCodedFontFormat1(processor);
            } else if (typeID == 13872010) { // Map Coded Font Format 2
                handleMapCodedFontFormat2(processor);
            } else if (typeID == 13872067) { // Map Data Resource
                handleMapDataResource(processor);
            } else if (typeID == 13870747) { // Presentation Text Data Descriptor Format 1
                handlePresentationTextDataDescriptorFormat1(processor);
            } else if (typeID == 13873563) { // Presentation Text Data Descriptor Format 2
                handlePresentationTextDataDescriptorFormat2(processor);
            }
        }

        /**
         * Stores the page descriptor in the context and sets the painter transform from its
         * presentation space using the reference DPI.
         */
        private void handlePageDescriptor(AFPProcessor processor) throws IOException {
            PageDescriptor pd = new PageDescriptor(processor);
            final AFPPresentationSpace presentationSpace = pd.toAFPPresentationSpace();
            // Stored here because injectParametersIntoIMImage later reads its unit bases from
            // mContext.mPageDescriptor, so the group has to be processed before any IM image
            // include.
            PaintPageSFHandler.this.mContext.mPageDescriptor = pd;
            presentationSpace.applyTransform(PaintPageSFHandler.this.mPainter,
                PaintPageSFHandler.this.mContext.mReferenceDPI);
            // If we have a color specification triplet then we must clear the canvas before painting
            if (pd.mColorSpecificationTriplet != null) {
                final Color color = pd.mColorSpecificationTriplet.mColor.toAWTColor(
                    PaintPageSFHandler.this.mContext.mColorManager);
                final Rectangle pageRect = new Rectangle(0, 0, pd.mSizeX, pd.mSizeY);
                // The clip is set to the page rectangle before filling and stays set for
                // everything painted after it.
                PaintPageSFHandler.this.mPainter.setClipRect(pageRect);
                PaintPageSFHandler.this.mPainter.fill(pageRect, color);
            }
        }

        private void handleMapCodedFontFormat1(AFPProcessor processor) throws IOException {
            AbstractMapCodedFont mapCodedFont = new MapCodedFontFormat1(processor);
            processMapCodedFont(mapCodedFont);
        }

        private void handleMapCodedFontFormat2(AFPProcessor processor) throws IOException {
            AbstractMapCodedFont mapCodedFont = new MapCodedFontFormat2(processor);
            processMapCodedFont(mapCodedFont);
        }

        private void handleMapDataResource(AFPProcessor processor) throws IOException {
            MapDataResource mdr = new MapDataResource(processor);
            AFPPaintMapDataResourceUtil.processMapDataResource(mdr, PaintPageSFHandler.this.mContext);
        }

        /**
         * Converts the map into font map entries via the resource context and merges them into the
         * page's font map.
         */
        private void processMapCodedFont(AbstractMapCodedFont mapCodedFont) throws IOException {
            Map<Integer, AFPPaintFontMapValue> font = AFPPaintFontMapUtil.processMapCodedFont(mapCodedFont,
                    PaintPageSFHandler.this.mContext.mResourceContext);
            // putAll overwrites existing keys, so when two map fields use the same key the one
            // processed later wins.
            PaintPageSFHandler.this.mContext.mFontMap.putAll(font);
        }

        private void handlePresentationTextDataDescriptorFormat1(AFPProcessor processor)
            throws IOException {
            final PresentationTextDataDescriptorFormat1 ptDesc =
                    new PresentationTextDataDescriptorFormat1(processor);
            // Both formats write the same context field, so whichever descriptor comes last in the
            // group is the one kept.
            PaintPageSFHandler.this.mContext.mPresentationTextDataDescriptor = ptDesc;
        }

        private void handlePresentationTextDataDescriptorFormat2(AFPProcessor processor)
            throws IOException {
            final PresentationTextDataDescriptorFormat2 ptDesc =
                    new PresentationTextDataDescriptorFormat2(processor);
            PaintPageSFHandler.this.mContext.mPresentationTextDataDescriptor = ptDesc;
        }
    }

    /**
     * Paints a single Include Object by its object type, using the parameters parsed from that
     * field.
     */
    private final class PaintIncludeObjectHandler {

        private final IncludeObject mIncludeObject;

        public PaintIncludeObjectHandler(final IncludeObject includeObject) {
            mIncludeObject = includeObject;
        }

        /**
         * Each painted type gets a fresh AFPPaintContext built from mContext, so settings a child
         * handler makes go to that new context rather than to the page's own.
         */
        public void paint() throws IOException {
            switch (mIncludeObject.mObjectType) {
                case PAGE_SEGMENT: {
                    doPaint(mIncludeObject.mObjectName, ResourceObjectType.PAGE_SEGMENT, new PaintPageSegmentSFHandler(
                            mPainter, new AFPPaintContext(mContext)));
                    break;
                }
                case OTHER_OBJECT_DATA: {
                    // Other object data is painted through the compiled object container path
                    // rather than through doPaint.
                    doPaintObjectContainerResource(mIncludeObject.mObjectName);
                    break;
                }
                case GRAPHICS: {
                    doPaint(mIncludeObject.mObjectName, ResourceObjectType.GRAPHICS, new PaintGraphicsObjectSFHandler(
                            mPainter, new AFPPaintContext(mContext)));
                    break;
                }
                case BAR_CODE: {
                    // Flag 2: bar code objects are skipped
                    if ((mContext.mFlags & 2) == 0) {
                        doPaint(mIncludeObject.mObjectName, ResourceObjectType.BAR_CODE,
                            new PaintBarCodeObjectSFHandler(mPainter,
                                new AFPPaintContext(mContext)));
                    }
                    break;
                }
                case IMAGE: {
                    // Flag 1: image objects are skipped
                    if ((mContext.mFlags & 1) == 0) {
                        doPaint(mIncludeObject.mObjectName, ResourceObjectType.IMAGE,
                            new PaintImageObjectSFHandler(mPainter, new AFPPaintContext(mContext)));
                    }
                    break;
                }
                // Any object type not listed above stops painting with AFPAssortedException.
                default:
                    throw new AFPAssortedException(String.format(
                            "Include Object not supported for object type %s.", mIncludeObject.mObjectType));
            }
        }

        /**
         * Fetches the raw resource tree, applies the Include Object parameters to it and then
         * processes it with the given handler; a missing resource throws
         * AFPResourceNotFoundException.
         */
        private void doPaint(String name, ResourceObjectType type, AFPProcessor.StructuredFieldHandler handler)
            throws IOException {
            AFPObjectNode pageSegment = mContext.mResourceContext.getRawResource(name, type);
            if (pageSegment == null) {
                throw new AFPResourceNotFoundException(String.format("Missing %s resource: %s",
                    type, name));
            }
            // Injection edits the tree with replaceChild, removeChild and addLast, so it runs on
            // the clone rather than on the node that getRawResource returned.
            pageSegment = pageSegment.clone();
            // Starts with no map object; one is built only on reaching a supported Begin field
            // while the Include Object carries a mapping option triplet.
            injectParameters(pageSegment, null);
            // A new processor over the edited tree drives the handler from its root.
            AFPBoxDOMLayer.newProcessor(pageSegment).processObject(handler);
        }

        /**
         * Injects the parameters stated in the Include Object structured field into the
         * object structured fields of that object.
         *
         * @param node        the node to be injected
         * @param mapObject   the map object if we have to deal with any, yet, or null otherwise
         * @throws IOException in case of any I/O error
         */
        private void injectParameters(AFPObjectNode node, AbstractParsedStructuredField mapObject)
            throws IOException {
            // Walks the tree from the given node: a supported Begin field or an IM Image ends the
            // descent on that branch after injection, while any other node passes the same map
            // object on to each child object node; leaf children there are skipped.
            final int typeID = node.getTypeID();
            if (STRUCTURED_FIELDS_BEGIN_XYZ_OBJECT.contains(typeID)) {
                // Without a mapping option triplet, mapObject stays as it was passed in, which
                // from doPaint is null, so existing map fields are then kept.
                if (mIncludeObject.mMappingOptionTriplet != null) {
                    switch (typeID) {
                        case 13871250: // Begin Object Container
                            mapObject = new MapContainerData(mIncludeObject.mMappingOptionTriplet);
                            break;
                        case 13871291: // Begin Graphics Object
                            mapObject = new MapGraphicsObject(mIncludeObject.mMappingOptionTriplet);
                            break;
                        case 13871339: // Begin Bar Code Object
                            mapObject = new MapBarCodeObject(mIncludeObject.mMappingOptionTriplet);
                            break;
                        case 13871355: // Begin Image Object
                            mapObject = new MapImageObject(mIncludeObject.mMappingOptionTriplet);
                            break;
                    }
                }
                // The Object Environment Group is required; only the first direct child with that
                // type ID is used.
                final AFPObjectNode objectEnvGroup = (AFPObjectNode) getChildOfTypeID(node,
                    13871303); // Begin Object Environment Group
                if (objectEnvGroup == null) {
                    throw new AFPDataException(String.format(
                        "Missing Object Environment Group in %s, resource %s.",
                        SFTypeIDs.toString(typeID), FormatUtil.formatString(mIncludeObject.mObjectName)));
                }
                injectParametersIntoObjectEnvGroup(objectEnvGroup, mapObject);
            } else if (typeID == 13871227) { // Begin IM Image
                injectParametersIntoIMImage(node);
            } else {
                for (AFPNode child : node.getChildren()) {
                    if (child instanceof AFPObjectNode) {
                        injectParameters((AFPObjectNode) child, mapObject);
                    }
                }
            }
        }

        /**
         * Replaces the area descriptor and area position with versions carrying the Include
         * Object's overrides, then swaps in the new map object if there is one; a missing
         * descriptor or position throws AFPDataException.
         */
        private void injectParametersIntoObjectEnvGroup(AFPObjectNode objectEnvGroupNode,
                                                        AbstractParsedStructuredField mapObject)
            throws IOException {
            final AFPNode objectAreaDescriptor =
                getChildOfTypeID(objectEnvGroupNode, 13870699); // Object Area Descriptor
            if (objectAreaDescriptor == null) {
                throw new AFPDataException(String.format(
                    "Missing Object Area Descriptor in Object Environment Group, resource %s.",
                    FormatUtil.formatString(mIncludeObject.mObjectName)));
            }
            injectParametersIntoObjectAreaDescriptor(objectAreaDescriptor);
            final AFPNode objectAreaPosition =
                getChildOfTypeID(objectEnvGroupNode, 13872235); // Object Area Position
            if (objectAreaPosition == null) {
                throw new AFPDataException(String.format(
                    "Missing Object Area Position in Object Environment Group, resource %s.",
                    FormatUtil.formatString(mIncludeObject.mObjectName)));
            }
            injectParametersIntoObjectAreaPosition(objectAreaPosition);
            // The loop runs over a copy because removeChild changes the group's child list while
            // the loop is still going.
            List<AFPNode> children = new ArrayList<>(objectEnvGroupNode.getChildren());
            for (AFPNode child : children) {
                // Existing map structured fields are replaced by the new map object
                if (STRUCTURED_FIELDS_MAP_XYZ_OBJECT.contains(child.getTypeID())) {
                    // With a null mapObject no map field is removed, so the resource's own mapping
                    // stays in effect.
                    if (mapObject != null) {
                        objectEnvGroupNode.removeChild(child);
                    }
                }
            }
            // The new map field is appended after all other children and is written with the
            // group's parent triplet context.
            if (mapObject != null) {
                AFPLeafNode leaf = new AFPLeafNode(mapObject.toRawStructuredField(
                    objectEnvGroupNode.getParentTripletContext()));
                objectEnvGroupNode.addLast(leaf);
            }
        }

        /**
         * Parses the existing descriptor, overrides only the triplets that the Include Object
         * supplies, and writes the result back in the old node's place in its parent.
         */
        private void injectParametersIntoObjectAreaDescriptor(AFPNode node)
            throws IOException, AFPException {
            TripletContext tripletContext = node.getParentTripletContext();
            // The cast assumes the descriptor node is a leaf; the triplet context is taken before
            // the node is replaced so the new field is written with the same context.
            StructuredFieldAccessor accessor = ((AFPLeafNode) node).accessor();
            // Parse it, override the included values and replace the node with a new version
            ObjectAreaDescriptor oad = new ObjectAreaDescriptor(accessor);
            if (mIncludeObject.mMeasurementUnitsTriplet != null) {
                oad.mMeasurementUnitsTriplet = mIncludeObject.mMeasurementUnitsTriplet;
            }
            if (mIncludeObject.mObjectAreaSizeTriplet != null) {
                oad.mObjectAreaSizeTriplet = mIncludeObject.mObjectAreaSizeTriplet;
            }
            if (mIncludeObject.mColorSpecificationTriplet != null) {
                oad.mColorSpecificationTriplet = mIncludeObject.mColorSpecificationTriplet;
            }
            // replaceChild leaves the new leaf at the old position, so the order of the group's
            // children does not change.
            node.getParent().replaceChild(
                new AFPLeafNode(oad.toRawStructuredField(tripletContext)), node);
        }

        /**
         * Overrides only the position values that are non-null in the Include Object; every other
         * value keeps what was parsed from the resource.
         */
        private void injectParametersIntoObjectAreaPosition(AFPNode node)
            throws IOException, AFPException {
            TripletContext tripletContext = node.getParentTripletContext();
            StructuredFieldAccessor accessor = ((AFPLeafNode) node).accessor();
            // Parse it, override the included values and replace the node with a new version
            ObjectAreaPosition oap = new ObjectAreaPosition(accessor);
            if (mIncludeObject.mObjectAreaOffsetX != null) {
                oap.mObjectAreaOffsetX = mIncludeObject.mObjectAreaOffsetX;
            }
            if (mIncludeObject.mObjectAreaOffsetY != null) {
                oap.mObjectAreaOffsetY = mIncludeObject.mObjectAreaOffsetY;
            }
            if (mIncludeObject.mObjectAreaRotationX != null) {
                oap.mObjectAreaRotationX = mIncludeObject.mObjectAreaRotationX;
            }
            if (mIncludeObject.mObjectAreaRotationY != null) {
                oap.mObjectAreaRotationY = mIncludeObject.mObjectAreaRotationY;
            }
            // The Include Object's content offsets are written into the position's object offset
            // fields.
            if (mIncludeObject.mContentOffsetX != null) {
                oap.mObjectOffsetX = mIncludeObject.mContentOffsetX;
            }
            if (mIncludeObject.mContentOffsetY != null) {
                oap.mObjectOffsetY = mIncludeObject.mContentOffsetY;
            }
            // As with the descriptor, the rebuilt field takes the old node's place in its parent.
            node.getParent().replaceChild(
                new AFPLeafNode(oap.toRawStructuredField(tripletContext)), node);
        }

        /**
         * Adds the Include Object's area offsets to the offsets already in the IM Image Output
         * Control after converting them from page units to image units; both control fields must
         * be present or AFPDataException is thrown.
         */
        private void injectParametersIntoIMImage(AFPObjectNode imImage)
            throws IOException {
            // We do two things only: We add X offset and Y offset to the IMImageOutputControl
            final AFPLeafNode outputControlNode = (AFPLeafNode)
                getChildOfTypeID(imImage, 13870971); // IM Image Output Control
            if (outputControlNode == null) {
                throw new AFPDataException(String.format(
                    "Missing Image Output Control in IM Image object, resource %s.",
                    FormatUtil.formatString(mIncludeObject.mObjectName)));
            }
            final AFPLeafNode inputDescriptorNode = (AFPLeafNode)
                getChildOfTypeID(imImage, 13870715); // IM Image Input Descriptor
            if (inputDescriptorNode == null) {
                throw new AFPDataException(String.format(
                    "Missing Image Input Descriptor in IM Image object, resource %s.",
                    FormatUtil.formatString(mIncludeObject.mObjectName)));
            }
            // The input descriptor is only read for its unit base and resolution and is not
            // written back.
            IMImageInputDescriptor inputDescriptor = new IMImageInputDescriptor(inputDescriptorNode.accessor());
            double pageUnitXInches = AFPUnitUtil.unitSizeInches(mContext.mPageDescriptor.mUnitBaseX,
                mContext.mPageDescriptor.mUnitsPerUnitBaseX);
            double imageUnitXInches =
                AFPUnitUtil.unitSizeInches(inputDescriptor.mUnitBaseX, inputDescriptor.mResolutionX);
            // The scale is the ratio of unit sizes; if unitSizeInches gave 1/1440 for the page and
            // 1/240 for the image, unitScaleX is about 0.1667, and an offset of 1440 page units
            // adds round(240.0) = 240 to mOffsetX.
            double unitScaleX = pageUnitXInches / imageUnitXInches;
            double pageUnitYInches = AFPUnitUtil.unitSizeInches(mContext.mPageDescriptor.mUnitBaseY,
                mContext.mPageDescriptor.mUnitsPerUnitBaseY);
            double imageUnitYInches =
                AFPUnitUtil.unitSizeInches(inputDescriptor.mUnitBaseY, inputDescriptor.mResolutionY);
            double unitScaleY = pageUnitYInches / imageUnitYInches;
            IMImageOutputControl imageOutputControl =
                new IMImageOutputControl(outputControlNode.accessor());
            // The offset is added to the existing one instead of replacing it, and a null offset
            // leaves it unchanged; Math.round returns a long, which the compound assignment
            // narrows to the field type.
            if (mIncludeObject.mObjectAreaOffsetX != null) {
                imageOutputControl.mOffsetX += Math.round(mIncludeObject.mObjectAreaOffsetX * unitScaleX);
            }
            if (mIncludeObject.mObjectAreaOffsetY != null) {
                imageOutputControl.mOffsetY += Math.round(mIncludeObject.mObjectAreaOffsetY * unitScaleY);
            }
            TripletContext tripletContext = outputControlNode.getParentTripletContext();
            outputControlNode.getParent().replaceChild(
                new AFPLeafNode(imageOutputControl.toRawStructuredField(tripletContext)),
                outputControlNode);
        }

        /**
         * Needs both the compiled container to paint and the raw container for its Begin accessor;
         * a missing compiled form throws AFPResourceNotFoundException.
         */
        private void doPaintObjectContainerResource(String name) throws IOException {
            AFPContainerCompiler.AFPCompiledContainer compiledContainer =
                (AFPContainerCompiler.AFPCompiledContainer)
                mContext.mResourceContext.getCompiledResource(name, ResourceObjectType.OBJECT_CONTAINER);
            if (compiledContainer == null) {
                throw new AFPResourceNotFoundException(String.format(
                    "Missing OBJECT_CONTAINER resource: %s", name));
            }
            AFPObjectNode container =
                mContext.mResourceContext.getRawResource(name, ResourceObjectType.OBJECT_CONTAINER);
            // A raw container that is missing or lacks a begin field while a compiled one exists
            // is treated as an internal state error rather than as a missing resource.
            if (container == null || container.getBegin() == null) {
                throw new IllegalStateException("Corrupted code: Illegal object container.");
            }
            // The Include Object itself is handed to the container, so its parameters reach the
            // compiled container's onIncludeObject.
            doPaintObjectContainer(compiledContainer, container, mIncludeObject);
        }

        /**
         * Searches direct children only, not deeper descendants, and returns the first match in
         * child order or null when none matches.
         */
        private AFPNode getChildOfTypeID(AFPObjectNode parentNode, int typeID) {
            for (AFPNode child : parentNode.getChildren()) {
                if (child.getTypeID() == typeID) {
                    return child;
                }
            }
            return null;
        }
    }
}
