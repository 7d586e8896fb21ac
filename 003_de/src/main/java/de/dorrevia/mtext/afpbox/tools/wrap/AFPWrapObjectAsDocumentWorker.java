/*
 * Wraps a parsed AFP object tree in a document tree so that loose presentation objects can be
 * handled like a document. run first checks the top-level children against a document signature
 * and returns the tree unchanged when it matches. Otherwise it walks each child, or the content
 * object inside a resource child, and passes it to a DocumentBuilder as one or more pages. Each
 * page gets a PageDescriptor taken from the object's own area or image descriptor, from the
 * extreme corner of its contents, or from a default size. Placement offsets are zeroed so the
 * object sits at the page origin. A shared paint context supplies the reference resolution used
 * for all size arithmetic.
 */
package de.dorrevia.mtext.afpbox.tools.wrap;

import de.dorrevia.mtext.afpbox.dom.AFPBoxDOMSearch;
import de.dorrevia.mtext.afpbox.dom.AFPBoxDOMWrapperUtil;
import de.dorrevia.mtext.afpbox.dom.AFPLeafNode;
import de.dorrevia.mtext.afpbox.dom.AFPNode;
import de.dorrevia.mtext.afpbox.dom.AFPObjectNode;
import de.dorrevia.mtext.afpbox.imimage.sf.IMImageInputDescriptor;
import de.dorrevia.mtext.afpbox.imimage.sf.IMImageOutputControl;
import de.dorrevia.mtext.afpbox.layout.AFPBoxTransformHandler;
import de.dorrevia.mtext.afpbox.layout.AbstractAFPPresentationSpace;
import de.dorrevia.mtext.afpbox.layout.UnitBase;
import de.dorrevia.mtext.afpbox.paint.AFPPresentationSpaceUtil;
import de.dorrevia.mtext.afpbox.paint.container.AFPContainerCompiler;
import de.dorrevia.mtext.afpbox.paint.container.AFPContainerCompilerService;
import de.dorrevia.mtext.afpbox.paint.context.AFPPaintContext;
import de.dorrevia.mtext.afpbox.paint.imimage.IMImagePresentationSpace;
import de.dorrevia.mtext.afpbox.sf.parsed.IncludeObject;
import de.dorrevia.mtext.afpbox.sf.parsed.MapPageOverlay;
import de.dorrevia.mtext.afpbox.sf.parsed.MapPageSegment;
import de.dorrevia.mtext.afpbox.sf.parsed.ObjectAreaDescriptor;
import de.dorrevia.mtext.afpbox.sf.parsed.ObjectAreaPosition;
import de.dorrevia.mtext.afpbox.sf.parsed.PageDescriptor;
import de.dorrevia.mtext.afpbox.sf.raw.SFTypeIDs;
import de.dorrevia.mtext.afpbox.sf.raw.StructuredField;
import de.dorrevia.mtext.afpbox.triplets.parsed.MeasurementUnitsTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.ObjectAreaSizeTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.TripletContext;

import java.awt.Point;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Holds the source tree and options for a single wrap; the builder is created anew on each run,
 * and every private handler relies on it having been created there first.
 */
public final class AFPWrapObjectAsDocumentWorker {

    /**
     * Matches either exactly one P, or an optional R followed by one or more D, with no other
     * letters; "RDD" matches, while "DR", "PP" and the empty string do not.
     */
    private static final Pattern PATTERN_DOCUMENT_SIGNATURE = Pattern.compile("P|R?D++");
    /**
     * Type IDs kept when sizing a page segment; any other child of the segment is dropped before
     * the extreme points are computed.
     */
    private static final Set<Integer> PAGE_SEGMENT_CHILDREN = Set.of(
            13871250,
            13871355,
            13871291,
            13871339,
            13871259,
            13871227
    );

    private final AFPObjectNode mDOM;
    /**
     * When false, any path that would fall back to the default page size throws instead of
     * inventing a size.
     */
    private boolean mIsSetDefaultPageSize = true;
    private boolean mIsThrowIfNoContent = true;
    /**
     * Default context constructed with 72.0; every size derived in this class is scaled by this
     * context's mReferenceDPI, so replacing it through setPaintContext before run changes page
     * sizes.
     */
    private AFPPaintContext mPaintContext = new AFPPaintContext(72.0);
    private DocumentBuilder mDocumentBuilder;

    public AFPWrapObjectAsDocumentWorker(AFPObjectNode dom) {
        mDOM = dom;
    }

    public void setPaintContext(AFPPaintContext paintContext) {
        mPaintContext = paintContext;
    }

    public void setUseDefaultPageSizeInsteadOfException(boolean isSetDefaultPageSize) {
        mIsSetDefaultPageSize = isSetDefaultPageSize;
    }

    public void setThrowIfNoContent(boolean isThrowIfNoContent) {
        mIsThrowIfNoContent = isThrowIfNoContent;
    }

    /**
     * Builds pages in the order of the top-level children, so the order of the resulting pages
     * follows the source order; ignored types add nothing, and an unknown type aborts the whole
     * run with an exception.
     */
    public AFPObjectNode run() throws IOException {

        if (isDocument()) {
            return mDOM;
        }

        // A fresh builder per call, so calling run twice does not merge the output of both calls.
        mDocumentBuilder = new DocumentBuilder();

        List<AFPNode> children = mDOM.getChildren();
        for (AFPNode child : children) {

            // Resource children are cloned, their content object is extracted, and that content is
            // appended to the clone, so the handlers below receive both the wrapper to register
            // and the content to inspect.
            if (child.getTypeID() == 13871310) {

                AFPObjectNode resourceNode = (AFPObjectNode) child.clone();
                AFPObjectNode contentNode = AFPBoxDOMWrapperUtil.extractResourceObject(resourceNode);
                resourceNode.addLast(contentNode);

                switch (contentNode.getTypeID()) {

                    case 13869200, 13889262 -> {
                        /* ignore */
                    }

                    case 13871250 -> handleObjectContainer(contentNode, resourceNode);

                    case 13871199 -> handlePageSegment(contentNode, resourceNode);

                    // The resource is registered first and then referenced from a newly created
                    // include node, so the page contains a reference to the object rather than the
                    // object itself.
                    case 13871291, 13871339, 13871355 -> {
                        mDocumentBuilder.addResourceNode(resourceNode);
                        resetObjectAreaOffset(contentNode);
                        AFPNode includeNode = mDocumentBuilder.createIOB(resourceNode, contentNode, null);
                        PageDescriptor pageDescriptor = makePageDescriptorForObject(contentNode);
                        mDocumentBuilder.addPageWithContent(includeNode, pageDescriptor);
                    }

                    case 13871327 -> handleOverlay(contentNode, resourceNode);

                    default -> throw new AFPWrapObjectAsDocumentException("Unexpected node: " +
                            SFTypeIDs.toString(child.getTypeID()));
                }
            } else {

                // All work below is done on child.clone() rather than on the node held by mDOM, so
                // the later offset resets and replacements act on that returned node.
                child = child.clone();

                switch (child.getTypeID()) {

                    case 13869200, 13889262 -> {
                        /* ignore */
                    }

                    // Page and page-group nodes are passed on as they stand, with no page
                    // descriptor computed here.
                    case 13871279 -> mDocumentBuilder.addPageNode((AFPObjectNode) child);

                    case 13871277 -> mDocumentBuilder.addPageGroupNode((AFPObjectNode) child);

                    case 13871250 -> handleObjectContainer((AFPObjectNode) child, null);

                    case 13871199 -> handlePageSegment((AFPObjectNode) child, null);

                    case 13871291, 13871339, 13871355 -> {
                        PageDescriptor pageDescriptor = makePageDescriptorForObject(child);
                        resetObjectAreaOffset(child);
                        mDocumentBuilder.addPageWithContent(child, pageDescriptor);
                    }

                    case 13871327 -> handleOverlay((AFPObjectNode) child, null);

                    // Images are sized from their input descriptor, and their output offset is
                    // zeroed so the image starts at the page origin.
                    case 13871227 ->{
                        PageDescriptor pageDescriptor = makePageDescriptorForIMImage((AFPObjectNode) child);
                        resetIMImageAreaOffset(child);
                        mDocumentBuilder.addPageWithContent(child, pageDescriptor);
                    }

                    // Always uses the default object area size, so this case throws when default
                    // page sizes are switched off.
                    case 13871259 -> {
                        ObjectAreaDescriptor objectAreaDescriptor = tryMakeDefaultObjectAreaDescriptorA4();
                        PageDescriptor pageDescriptor = convertOBDToPageDescriptor(objectAreaDescriptor);
                        mDocumentBuilder.addPageWithContent(child, pageDescriptor);
                    }

                    default -> throw new AFPWrapObjectAsDocumentException("Unexpected node: " +
                            SFTypeIDs.toString(child.getTypeID()));
                }
            }
        }

        // An input made of ignored types only, or one whose handlers added no content, ends here
        // unless this check was disabled.
        if (mIsThrowIfNoContent && !mDocumentBuilder.hasContent()) {
            throw new AFPWrapObjectAsDocumentException("An AFP presentation object to be wrapped not found");
        }

        return mDocumentBuilder.getRoot();
    }

    /**
     * Returns false as soon as any child has a type outside the ignored and lettered sets, so one
     * stray child makes the input count as loose objects.
     */
    private boolean isDocument() {

        List<AFPNode> children = mDOM.getChildren();
        StringBuilder signatureBuilder = new StringBuilder();
        for (AFPNode child : children) {
            switch (child.getTypeID()) {

                case 13869200, 13889262 -> {
                    /* ignore */
                }

                case 13871269 -> signatureBuilder.append('P');

                case 13871272 -> signatureBuilder.append('D');

                case 13871302 -> signatureBuilder.append('R');

                default -> {
                    return false;
                }
            }
        }

        // Children of type 13869200 are ignored like 13889262 and do not affect the signature.
        return PATTERN_DOCUMENT_SIGNATURE.matcher(signatureBuilder).matches();
    }

    /**
     * Page segments are not copied into the page; they are registered as a resource and reached
     * through a map entry naming it and an include node, with the page sized to cover the
     * segment's contents.
     */
    private void handlePageSegment(AFPObjectNode contentNode, AFPObjectNode resourceNode) throws IOException {
        String resourceName = makeResourceAndReturnName(contentNode, resourceNode);
        AFPLeafNode ipsNode = mDocumentBuilder.createIPS(resourceName);
        PageDescriptor pageDescriptor = makePageDescriptorForPageSegment(contentNode);
        MapPageSegment mapPageSegment = new MapPageSegment();
        MapPageSegment.MPSRepeatingGroup repeatingGroup = new MapPageSegment.MPSRepeatingGroup(resourceName);
        mapPageSegment.mRepeatingGroups.add(repeatingGroup);
        mDocumentBuilder.addPageWithContent(ipsNode, mapPageSegment, pageDescriptor);

    }

    /**
     * Page size starts at zero and grows to the largest extreme point among the kept children, so
     * a segment with none of those children yields a 0 by 0 page.
     */
    private PageDescriptor makePageDescriptorForPageSegment(AFPObjectNode pageSegmentNode) throws IOException {
        PageDescriptor pageDescriptor = new PageDescriptor();
        pageDescriptor.mUnitBaseX = UnitBase.TEN_INCHES;
        pageDescriptor.mUnitBaseY = UnitBase.TEN_INCHES;
        // Units per ten inches at the reference resolution, in each direction
        int size = (int) Math.round(10.0 * mPaintContext.mReferenceDPI);
        // One unit per reference pixel, which matches the pixel coordinates returned by the
        // extreme-point helpers; at 72 DPI this is 720 units per ten inches.
        pageDescriptor.mUnitsPerUnitBaseX = size;
        pageDescriptor.mUnitsPerUnitBaseY = size;
        pageDescriptor.mSizeX = 0;
        pageDescriptor.mSizeY = 0;
        List<AFPNode> pageSegmentChildren = pageSegmentNode.getChildren();
        // Filters the list returned by getChildren; only children whose type is in
        // PAGE_SEGMENT_CHILDREN take part in the size.
        pageSegmentChildren.removeIf(child -> !PAGE_SEGMENT_CHILDREN.contains(child.getTypeID()));
        for (AFPNode pageSegmentChild : pageSegmentChildren) {
            Point point;
            if (pageSegmentChild.getTypeID() == 13871227) {
                point = calculateExtremePointForIMImage((AFPObjectNode) pageSegmentChild);
            } else {
                point = calculateExtremePointForObject((AFPObjectNode) pageSegmentChild, pageDescriptor);
            }
            // Takes the maximum separately on each axis; children with extreme points (300, 900)
            // and (600, 200) give a 600 by 900 page.
            pageDescriptor.mSizeX = Math.max(pageDescriptor.mSizeX, point.x);
            pageDescriptor.mSizeY = Math.max(pageDescriptor.mSizeY, point.y);
        }
        return pageDescriptor;
    }

    /**
     * A missing area descriptor falls back to the default size, which throws when defaults are
     * disabled; a missing position falls back to an ObjectAreaPosition built by its no-argument
     * constructor.
     */
    private Point calculateExtremePointForObject(AFPObjectNode objectNode, PageDescriptor pageDescriptor) throws IOException {
        AFPLeafNode objectAreaDescriptorNode = (AFPLeafNode) AFPBoxDOMSearch.findDeepFirst(
                objectNode, 13870699);
        ObjectAreaDescriptor objectAreaDescriptor = objectAreaDescriptorNode != null ? new
                ObjectAreaDescriptor(objectAreaDescriptorNode.accessor()) :
                tryMakeDefaultObjectAreaDescriptorA4();
        AFPLeafNode objectAreaPositionNode = (AFPLeafNode) AFPBoxDOMSearch.findDeepFirst(
                objectNode, 13872235);
        ObjectAreaPosition objectAreaPosition = objectAreaPositionNode != null ? new
                ObjectAreaPosition(objectAreaPositionNode.accessor()) : new ObjectAreaPosition();
        AbstractAFPPresentationSpace presentationSpace = AFPPresentationSpaceUtil.
                getObjectAreaPresentationSpace(objectAreaDescriptor, objectAreaPosition);
        return calculatePresentationSpaceExtremePoint(presentationSpace);
    }

    /**
     * Overlays are wrapped the same way as page segments, using local ID 1 in the map entry, but
     * the page size is read from the overlay's own page descriptor rather than computed from its
     * contents.
     */
    private void handleOverlay(AFPObjectNode contentNode, AFPObjectNode resourceNode) throws IOException {
        String resourceName = makeResourceAndReturnName(contentNode, resourceNode);
        AFPLeafNode ipoNode = mDocumentBuilder.createIPO(resourceName);
        MapPageOverlay mapPageOverlay = new MapPageOverlay();
        MapPageOverlay.MPORepeatingGroup repeatingGroup = new MapPageOverlay.MPORepeatingGroup();
        repeatingGroup.mResourceObjectReference = resourceName;
        repeatingGroup.mResourceLocalID = 0x01;
        mapPageOverlay.mRepeatingGroups.add(repeatingGroup);
        PageDescriptor pageDescriptor = extractPageDescriptorFromOverlay(contentNode);
        mDocumentBuilder.addPageWithContent(ipoNode, mapPageOverlay, pageDescriptor);
    }

    /**
     * Returns null when the overlay has no page descriptor node, and that null is passed to the
     * builder unchanged.
     */
    private static PageDescriptor extractPageDescriptorFromOverlay(AFPObjectNode overlayNode) throws IOException {
        AFPLeafNode pageDescriptor = (AFPLeafNode) AFPBoxDOMSearch.findDeepFirst(overlayNode, 13870767);
        if (pageDescriptor == null) {
            return null;
        }
        return new PageDescriptor(pageDescriptor.accessor());
    }

    /**
     * The compiled container can span several pages; each page index gets its own include object
     * referring to the same resource, with the area offset set to zero so it is placed at the page
     * origin.
     */
    private void handleObjectContainer(AFPObjectNode contentNode, AFPObjectNode resourceNode) throws IOException {

        String resourceName = makeResourceAndReturnName(contentNode, resourceNode);
        AFPContainerCompiler.AFPCompiledContainer compiledContainer = AFPContainerCompilerService.
                compile(contentNode, mPaintContext);
        int numPages = compiledContainer.getNumPages(mPaintContext);

        for (int pageIndex = 0; pageIndex < numPages; pageIndex++) {

            IncludeObject includeObject = compiledContainer.makeDefaultIncludeObject(
                    resourceName, pageIndex, mPaintContext);
            includeObject.mObjectAreaOffsetX = 0;
            includeObject.mObjectAreaOffsetY = 0;
            StructuredField includeObjectSF = includeObject.toRawStructuredField(
                    new TripletContext());
            AFPNode includeObjectNode = new AFPLeafNode(includeObjectSF);
            // Computed from contentNode and therefore the same on every iteration; the include
            // object's own measurement and size triplets are used only when the content has no
            // usable area descriptor.
            PageDescriptor pageDescriptor = makePageDescriptorForObject(contentNode);

            if (pageDescriptor == null && includeObject.mMeasurementUnitsTriplet != null &&
                    includeObject.mObjectAreaSizeTriplet != null) {
                pageDescriptor = new PageDescriptor();
                pageDescriptor.mUnitBaseX = includeObject.mMeasurementUnitsTriplet.mUnitBaseX;
                pageDescriptor.mUnitBaseY = includeObject.mMeasurementUnitsTriplet.mUnitBaseY;
                pageDescriptor.mUnitsPerUnitBaseX = includeObject.mMeasurementUnitsTriplet.
                        mUnitsPerUnitBaseX;
                pageDescriptor.mUnitsPerUnitBaseY = includeObject.mMeasurementUnitsTriplet.
                        mUnitsPerUnitBaseY;
                pageDescriptor.mSizeX = includeObject.mObjectAreaSizeTriplet.mExtentX;
                pageDescriptor.mSizeY = includeObject.mObjectAreaSizeTriplet.mExtentY;
            }

            // The descriptor can still be null here when neither the content nor the include
            // object carries both triplets.
            mDocumentBuilder.addPageWithContent(includeObjectNode, pageDescriptor);
        }
    }

    /**
     * A resource child arrives with its wrapper already built; a bare object gets a wrapper
     * created by the builder, and in both cases the wrapper is registered and its name becomes the
     * reference used by the page.
     */
    private String makeResourceAndReturnName(AFPObjectNode contentNode, AFPObjectNode resourceNode)
            throws IOException {
        if (resourceNode == null) {
            resourceNode = mDocumentBuilder.createResource(contentNode);
        }
        mDocumentBuilder.addResourceNode(resourceNode);
        return resourceNode.getName();
    }

    /**
     * Searches depth-first for the first area descriptor; returns null both when none exists and
     * when the one found lacks either triplet.
     */
    private static PageDescriptor makePageDescriptorForObject(AFPNode objectNode) throws IOException {
        AFPLeafNode objectAreaDescriptorNode = (AFPLeafNode) AFPBoxDOMSearch.findDeepFirst(
                objectNode, 13870699);
        if (objectAreaDescriptorNode == null) {
            return null;
        }
        ObjectAreaDescriptor areaDescriptor = new ObjectAreaDescriptor(
                objectAreaDescriptorNode.accessor());
        return convertOBDToPageDescriptor(areaDescriptor);
    }

    /**
     * Leaves the node untouched when it has no area position; otherwise it rebuilds the position
     * field with zero offsets, serialized in the old node's parent triplet context, and swaps it
     * into the same parent at the old node's place.
     */
    private static void resetObjectAreaOffset(AFPNode objectNode) throws IOException {
        AFPLeafNode objectAreaPositionNode = (AFPLeafNode) AFPBoxDOMSearch.findDeepFirst(
                objectNode, 13872235);
        if (objectAreaPositionNode == null) {
            return;
        }
        ObjectAreaPosition objectAreaPosition = new ObjectAreaPosition(objectAreaPositionNode.
                accessor());
        objectAreaPosition.mObjectAreaOffsetX = 0;
        objectAreaPosition.mObjectAreaOffsetY = 0;
        TripletContext parentTripletContext = objectAreaPositionNode.getParentTripletContext();
        AFPLeafNode newObjectAreaPositionNode = new AFPLeafNode(parentTripletContext,
                objectAreaPosition.toRawStructuredField(parentTripletContext));
        AFPObjectNode parent = objectAreaPositionNode.getParent();
        parent.replaceChild(newObjectAreaPositionNode, objectAreaPositionNode);
    }

    /**
     * Copies units and extents unchanged, so page units equal the object's measurement units; a
     * descriptor missing either triplet gives null instead of a partial page.
     */
    private static PageDescriptor convertOBDToPageDescriptor(ObjectAreaDescriptor areaDescriptor) {

        if (areaDescriptor.mMeasurementUnitsTriplet == null ||
                areaDescriptor.mObjectAreaSizeTriplet == null) {
            return null;
        }

        PageDescriptor pageDescriptor = new PageDescriptor();
        pageDescriptor.mUnitBaseX = areaDescriptor.mMeasurementUnitsTriplet.mUnitBaseX;
        pageDescriptor.mUnitBaseY = areaDescriptor.mMeasurementUnitsTriplet.mUnitBaseY;
        pageDescriptor.mUnitsPerUnitBaseX =
                areaDescriptor.mMeasurementUnitsTriplet.mUnitsPerUnitBaseX;
        pageDescriptor.mUnitsPerUnitBaseY =
                areaDescriptor.mMeasurementUnitsTriplet.mUnitsPerUnitBaseY;
        pageDescriptor.mSizeX = areaDescriptor.mObjectAreaSizeTriplet.mExtentX;
        pageDescriptor.mSizeY = areaDescriptor.mObjectAreaSizeTriplet.mExtentY;

        return pageDescriptor;
    }

    /**
     * Pairs the image's input descriptor, or the default one, with its output control, or a
     * default-constructed control when none exists, and measures the resulting presentation space.
     */
    private Point calculateExtremePointForIMImage(AFPObjectNode imImageNode) throws IOException {
        IMImageInputDescriptor inputDescriptor = makeIMImageInputDescriptor(imImageNode);
        AFPLeafNode outputControlNode = (AFPLeafNode) AFPBoxDOMSearch.findDeepFirst
                (imImageNode, 13870971);
        IMImageOutputControl outputControl = outputControlNode != null ? new
                IMImageOutputControl(outputControlNode.accessor()) :
                new IMImageOutputControl();
        IMImagePresentationSpace presentationSpace = new IMImagePresentationSpace();
        presentationSpace.mIMImageOutputControl = outputControl;
        presentationSpace.mIMImageInputDescriptor = inputDescriptor;
        return calculatePresentationSpaceExtremePoint(presentationSpace);
    }

    /**
     * Unlike the object path this never returns null, because a missing input descriptor is
     * replaced by the default one or causes an exception.
     */
    private PageDescriptor makePageDescriptorForIMImage(AFPObjectNode imImageNode) throws IOException {
        return convertIIDToPageDescriptor(makeIMImageInputDescriptor(imImageNode));
    }

    private IMImageInputDescriptor makeIMImageInputDescriptor(AFPObjectNode imImageNode) throws IOException {
        AFPLeafNode inputDescriptorNode = (AFPLeafNode) AFPBoxDOMSearch.findDeepFirst(
                imImageNode, 13870715);
        return inputDescriptorNode != null ? new
                IMImageInputDescriptor(inputDescriptorNode.accessor()) :
                tryMakeDefaultIMImageInputDescriptorA4();
    }

    /**
     * The image resolution becomes the page's units per unit base, so a size given in image pixels
     * is read directly as page units.
     */
    private static PageDescriptor convertIIDToPageDescriptor(IMImageInputDescriptor descriptor) {
        PageDescriptor pageDescriptor = new PageDescriptor();
        pageDescriptor.mUnitBaseX = descriptor.mUnitBaseX;
        pageDescriptor.mUnitBaseY = descriptor.mUnitBaseY;
        pageDescriptor.mUnitsPerUnitBaseX = descriptor.mResolutionX;
        pageDescriptor.mUnitsPerUnitBaseY = descriptor.mResolutionY;
        pageDescriptor.mSizeX = descriptor.mSizeX;
        pageDescriptor.mSizeY = descriptor.mSizeY;
        return pageDescriptor;
    }

    /**
     * Like resetObjectAreaOffset, but the rebuilt output control node is created without the
     * parent triplet context argument; a missing output control leaves the image unchanged.
     */
    private static void resetIMImageAreaOffset(AFPNode imImageNode) throws IOException {
        AFPLeafNode outputControlNode = (AFPLeafNode) AFPBoxDOMSearch.findDeepFirst(
                imImageNode, 13870971);
        if (outputControlNode == null) {
            return;
        }
        IMImageOutputControl outputControl = new IMImageOutputControl(
                outputControlNode.accessor());
        outputControl.mOffsetX = 0;
        outputControl.mOffsetY = 0;
        TripletContext parentTripletContext = outputControlNode.getParentTripletContext();
        AFPLeafNode newOutputControlNode = new AFPLeafNode(
                outputControl.toRawStructuredField(parentTripletContext));
        AFPObjectNode parent = outputControlNode.getParent();
        parent.replaceChild(newOutputControlNode, outputControlNode);
    }

    /**
     * Applies the space's placement transform at the reference resolution to its clip rectangle,
     * and returns the far corner of the transformed bounds rounded up, so fractional extents are
     * never cut off; a maxX of 595.2 becomes 596.
     */
    private Point calculatePresentationSpaceExtremePoint(AbstractAFPPresentationSpace
                                                                 presentationSpace) throws IOException {

        AffineTransform transform = new AffineTransform();
        presentationSpace.applyTransform(new AFPBoxTransformHandler.ApplyToTransform(transform),
                mPaintContext.mReferenceDPI);
        Rectangle2D clipRect = presentationSpace.getClipRect();
        clipRect = transform.createTransformedShape(clipRect).getBounds2D();
        return new Point((int) Math.ceil(clipRect.getMaxX()),
                (int) Math.ceil(clipRect.getMaxY()));
    }

    /**
     * Throws when default page sizes are disabled; at 72 DPI it yields 720 units per ten inches
     * and, after truncation, an area of 595 by 841 units.
     */
    private ObjectAreaDescriptor tryMakeDefaultObjectAreaDescriptorA4() {

        if (!mIsSetDefaultPageSize) {
            throw new AFPWrapObjectAsDocumentException("Page size cannot be determined");
        }

        int unitsPerTenInches = (int) Math.round(10.0 * mPaintContext.mReferenceDPI);
        int sizeX = (int) (8.266666666666667 * mPaintContext.mReferenceDPI);
        int sizeY = (int) (11.693333333333333 * mPaintContext.mReferenceDPI);

        ObjectAreaDescriptor objectAreaDescriptor = new ObjectAreaDescriptor();
        objectAreaDescriptor.mMeasurementUnitsTriplet = new MeasurementUnitsTriplet(
                UnitBase.TEN_INCHES, UnitBase.TEN_INCHES, unitsPerTenInches, unitsPerTenInches);
        objectAreaDescriptor.mObjectAreaSizeTriplet = new ObjectAreaSizeTriplet(sizeX, sizeY);
        return objectAreaDescriptor;
    }

    /**
     * Same defaults as the object area version, expressed as image resolution and size so that
     * convertIIDToPageDescriptor gives the same page: 720 units per ten inches and 595 by 841 at
     * 72 DPI.
     */
    private IMImageInputDescriptor tryMakeDefaultIMImageInputDescriptorA4() {

        if (!mIsSetDefaultPageSize) {
            throw new AFPWrapObjectAsDocumentException("Page size cannot be determined");
        }

        int unitsPerTenInches = (int) Math.round(10.0 * mPaintContext.mReferenceDPI);
        int sizeX = (int) (8.266666666666667 * mPaintContext.mReferenceDPI);
        int sizeY = (int) (11.693333333333333 * mPaintContext.mReferenceDPI);

        IMImageInputDescriptor inputDescriptor = new IMImageInputDescriptor();
        inputDescriptor.mUnitBaseX = UnitBase.TEN_INCHES;
        inputDescriptor.mUnitBaseY = UnitBase.TEN_INCHES;
        inputDescriptor.mResolutionX = unitsPerTenInches;
        inputDescriptor.mResolutionY = unitsPerTenInches;
        inputDescriptor.mSizeX = sizeX;
        inputDescriptor.mSizeY = sizeY;
        return inputDescriptor;
    }
}
