package de.dorrevia.mtext.tonic.format;

import de.dorrevia.mtext.tonic.dom.DesignerContext;
import de.dorrevia.mtext.tonic.dom.OptionalContainer;
import de.dorrevia.mtext.tonic.dom.marker.PageNumberScope;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PageLayout;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Region;
import de.dorrevia.mtext.tonic.dom.style.proptypes.RegionProduceOnLastPage;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Rotation;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.format.container.ContainersRegister;
import de.dorrevia.mtext.tonic.format.exception.SizeException;
import de.dorrevia.mtext.tonic.format.partial.ReformatManager;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.view.AbsoluteViewPositionVisitor;
import de.dorrevia.mtext.tonic.view.AbstractViewVisitor;
import de.dorrevia.mtext.tonic.view.ContainerView;
import de.dorrevia.mtext.tonic.view.ImageBoxView;
import de.dorrevia.mtext.tonic.view.PageView;
import de.dorrevia.mtext.tonic.view.PageViewOptionalContainerInfo;
import de.dorrevia.mtext.tonic.view.ParView;
import de.dorrevia.mtext.tonic.view.ParentedView;
import de.dorrevia.mtext.tonic.view.RegionView;
import de.dorrevia.mtext.tonic.view.SpanView;
import de.dorrevia.mtext.tonic.view.TableView;
import de.dorrevia.mtext.tonic.view.View;
import de.dorrevia.mtext.tonic.view.ViewPropertiesHandler;
import de.dorrevia.mtext.tonic.view.ViewVisitorResult;
import de.dorrevia.mtext.tonic.view.propgroup.FormatterStyleProperties;
import de.dorrevia.mtext.tonic.view.propgroup.PageViewProperties;
import de.dorrevia.mtext.tonic.view.proptypes.Point;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Evaluates the {@link OptionalContainer} of a section and inserts them if it is required.
 */
public class OptionalContainersManager {

    /** Current PartialFormatterPage.*/
    private PartialFormatterPage mPartialFormatterPage;

    /** Region names mapped to the group ids of the optional containers inserted in the current section.*/
    private Map<String, String> mInsertedOptionalContainers;

    /** To check whether optional container contents overlap with the page contents. */
    private OverlapChecker mOverlapChecker;

    /**
     * Creates a OptionalContainersManager instance.
     */
    public OptionalContainersManager() {
        mInsertedOptionalContainers = new HashMap<String, String>();
        mOverlapChecker = new OverlapChecker();
    }

    /**
     * Sets the current PartialFormatterPage to the OptionalContainersManager instance.
     *
     * @param partialFormatterPage Current PartialFormatterPage instance.
     */
    public void setActivePartialFormatterPage(PartialFormatterPage partialFormatterPage) {
        mPartialFormatterPage = partialFormatterPage;
    }

    /**
     * Evaluates and inserts {@link OptionalContainer}s of current section.
     *
     * @param lastPage If true, the current page is the last page of the section.
     * @param lastPageType Kind of last page.
     * @throws DOMVisitorException if there is a problem at inserting OptionalContainer instances.
     */
    public void handleOptionalContainers(boolean lastPage, PageNumberScope lastPageType) throws
            DOMVisitorException {
        Map<ContainersRegister.OptionalContainerInfo, RegionWithIndex> optionalContainers = getOptionalContainers();
        if (optionalContainers.isEmpty()) {
            return;
        }

        PartialFormatterPage.RegionDimensionsProvider regionDimensionsProvider
                = mPartialFormatterPage.createRegionDimensionsProvider();
        ReformatManager reformatManager = mPartialFormatterPage.getFormatter().getReformatManager();
        // The cast assumes the active partial formatter page always holds a PageView.
        PageView currentPageView = (PageView) mPartialFormatterPage.getView();

        for (Map.Entry<ContainersRegister.OptionalContainerInfo, RegionWithIndex> e : optionalContainers.entrySet()) {
            // Optional containers should not be inserted if:
            // - There are already some optional containers inserted into the current section.
            // - The region on the page has a set of lastPageScope related to the lastPage status.
            // - The region on the page overlaps with regular contents or floats of the current page.
            ContainersRegister.OptionalContainerInfo info = e.getKey();
            OptionalContainer container = info.getContainer();
            String optionalContainerGroupId = container.getGroupId();
            RegionWithIndex regionInfo = e.getValue();
            Region region = regionInfo.getRegion();
            // The scope must match exactly, so a region scoped for a different kind of last page
            // is skipped even when it is free.
            if (lastPageType != region.getLastPageScope()
                    || !canInsertOptionalContainer(optionalContainerGroupId, regionInfo)) {
                continue;
            }

            RegionProduceOnLastPage produceOnLastPage = region.getProduceOnLastPage();
            boolean designModeEnabled = DesignerContext.Util.isDesignModeEnabled(container);
            // In design mode the container is inserted regardless of the last-page setting and
            // without any overlap check.
            if (produceOnLastPage.shouldBeInserted(lastPage) || designModeEnabled) {
                if (!designModeEnabled) {
                    PageView pageView;
                    OverlapCheckerReformatManager checkerReformatManager = null;
                    // If reformat is enabled, check if the optional container region overlaps with the contents of the
                    // reformat span or not and if required insert the container. If this is the case, get the original
                    // page and retrieve the original REGION from this page. For the overlap check, the complete
                    // content is relevant.
                    // Otherwise, check if the optional container region overlaps with regular contents or floats of the
                    // page and if it not overlaps, insert the container.
                    if (reformatManager.isEnabled()) {
                        // The original page is found by the current page's index among the root
                        // formatter's children, so both views must keep the same page order.
                        int pageIndex = mPartialFormatterPage.getParentFormatter().getView()
                                .getChildIndex(currentPageView);
                        pageView = reformatManager.getOriginalPageViewAtIndex(pageIndex);
                        checkerReformatManager = new OverlapCheckerReformatManager(currentPageView,
                                reformatManager.getReformatIds());
                    } else {
                        pageView = currentPageView;
                    }
                    List<RegionView> regions = pageView.getRegions();
                    boolean insertContainer = true;
                    for (RegionView regionView : regions) {
                        if (reformatManager.isEnabled()) {
                            // Only region views of the original page that have a same-named region
                            // on the current page are checked. An overlap in any of them blocks
                            // the insert.
                            for (RegionView currentPageRegion : currentPageView.getRegions()) {
                                CharSequence property = currentPageRegion.getProperty(FormatterStyleProperties.NAME);
                                if (property.equals(regionView.
                                        getProperty(FormatterStyleProperties.NAME))) {
                                    if (isContentOverLapping(regionDimensionsProvider, regionInfo, regionView,
                                            checkerReformatManager)) {
                                        insertContainer = false;
                                        break;
                                    }
                                }
                            }
                        } else if (isContentOverLapping(regionDimensionsProvider, regionInfo, regionView,
                                checkerReformatManager)) {
                            insertContainer = false;
                            break;
                        }
                    }

                    // Recording the insert is what keeps further containers of the same region or
                    // group out for the rest of the section.
                    if (insertContainer) {
                        mPartialFormatterPage.insertContainer(info, regionInfo);
                        optionalContainerInserted(regionInfo);
                        // The map holds one group id per region name, so a second insert into the
                        // same region name replaces the stored id.
                        mInsertedOptionalContainers.put(region.getName(), optionalContainerGroupId);
                    }
                } else {
                    // Design-mode inserts are neither recorded in the inserted map nor flagged on
                    // the page, so they never block a later insert in the same section.
                    mPartialFormatterPage.insertContainer(info, regionInfo);
                }
            }
        }
    }

    private boolean canInsertOptionalContainer(String optionalContainerGroupId, RegionWithIndex optionalRegion) {
        // A container without a group id may go into each region name at most once per section. A
        // container with a group id may be inserted once per section, whatever the region. A null
        // region info or a null region never qualifies.
        return (optionalRegion != null)
                && optionalRegion.getRegion() != null
                && (
                (Utils.isEmpty(optionalContainerGroupId)
                        && !mInsertedOptionalContainers.keySet().contains(optionalRegion.getRegion().getName()))

                        // Optional Containers with GroupID will be inserted only once inside each section.
                        || (Utils.isNotEmpty(optionalContainerGroupId)
                        && !mInsertedOptionalContainers.values().contains(optionalContainerGroupId))
        );
    }

    private void optionalContainerInserted(RegionWithIndex optionalRegion) {
        List<PageViewOptionalContainerInfo> pageViewOptionalContainerInfos =
                mPartialFormatterPage.getView().getProperty(PageViewProperties.OPTIONAL_CONTAINER_REGIONS);
        if (Utils.isNotEmpty(pageViewOptionalContainerInfos)) {
            for (PageViewOptionalContainerInfo pageViewOptionalContainerInfo : pageViewOptionalContainerInfos) {
                // Every page entry with the region's name is flagged, not just the first one.
                if (pageViewOptionalContainerInfo.getName().equals(optionalRegion.getRegion().getName())) {
                    pageViewOptionalContainerInfo.setInserted(true);
                }
            }
        }
    }

    /**
     * Returns the list of {@code OptionalContainerInfo} of current section of the current page.
     *
     * @return Current OptionalContainers map.
     */
    private Map<ContainersRegister.OptionalContainerInfo, RegionWithIndex> getOptionalContainers() {
        PartialFormatterRoot rootFormatter = (PartialFormatterRoot) mPartialFormatterPage.getParentFormatter();
        Iterator<ContainersRegister.OptionalContainerInfo> iterator = rootFormatter.getOptionalContainers();
        // With no registered containers, this returns early without reading the page layout.
        if (!iterator.hasNext()) {
            return Collections.emptyMap();
        }
        final PageLayout currentPageLayout = mPartialFormatterPage.getSectionDetails().getCurrentPageLayout();

        // Map for the optional containers. The map is sorted in the order of the regions.
        Map<ContainersRegister.OptionalContainerInfo, RegionWithIndex> result =
                new TreeMap<ContainersRegister.OptionalContainerInfo, RegionWithIndex>(
                new Comparator<ContainersRegister.OptionalContainerInfo>() {
                    @Override
                    public int compare(ContainersRegister.OptionalContainerInfo o1,
                            ContainersRegister.OptionalContainerInfo o2) {
                        int regionIndex1 = -1;
                        int regionIndex2 = -1;
                        RegionWithIndex region1 = mPartialFormatterPage.getRegion(currentPageLayout,
                                o1.getContainer(), o1, false);
                        if (region1 != null) {
                            regionIndex1 = region1.getIndex();
                        }
                        RegionWithIndex region2 = mPartialFormatterPage.getRegion(currentPageLayout,
                                o2.getContainer(), o2, false);
                        if (region2 != null) {
                            regionIndex2 = region2.getIndex();
                        }
                        // The indexes are small and never below -1, so this subtraction cannot
                        // overflow.
                        return regionIndex1 - regionIndex2;
                    }
                }
        );

        while (iterator.hasNext()) {
            ContainersRegister.OptionalContainerInfo optionalContainerInfo = iterator.next();

            // Get the OptionalContainers of the section. For this, how to insert the container depends on the regions
            // on the current page.
            RegionWithIndex regionWithIndex = mPartialFormatterPage.getRegion(currentPageLayout,
                    optionalContainerInfo.getContainer(), optionalContainerInfo, false);

            // Containers that have no region on the current page layout are left out, so they are
            // never inserted on this page.
            if (regionWithIndex != null) {
                result.put(optionalContainerInfo, regionWithIndex);
            }
        }
        return result;
    }

    /**
     * Checks whether the optional region overlaps with the contents of the given region view.
     */
    private boolean isContentOverLapping(PartialFormatterPage.RegionDimensionsProvider regionDimensionsProvider,
                                         RegionWithIndex optionalRegion,
                                         RegionView regionView, OverlapCheckerReformatManager checkerReformatManager)
            throws SizeException {
        // The optional region's box is evaluated again for every region view compared against it.
        Point optionalRegionPosition = regionDimensionsProvider.evaluateRegionPosition(optionalRegion.getRegion(),
                true);
        Point optionalRegionSize = regionDimensionsProvider.evaluateRegionSize(optionalRegion.getRegion(),
                true);

        return mOverlapChecker.checkOverlap(optionalRegionPosition, optionalRegionSize, regionView,
                checkerReformatManager);
    }

    /**
     * This class is responsible for checking whether two rectangles overlap or not.
     */
    private static class OverlapChecker extends AbsoluteViewPositionVisitor {

        /** Keys for the userData map. */
        private static final String OPTIONAL_REGION_SIZE = "OPTIONAL_REGION_SIZE";
        private static final String OPTIONAL_REGION_POSITION = "OPTIONAL_REGION_POSITION";

        /** Flag to indicate whether the optional container regions overlap again existing content or not. */
        private boolean mResult;

        /** Container of a partially formatted span for reformat. */
        private OverlapCheckerReformatManager mCheckerFormatManager;

        /** Rotation pivot point, the position of the last visited container. */
        private Point mPivot;

        /**
         * Checks whether the OptionalContainers regions overlap  with the region-view or not.
         *
         * @param optionalRegionPosition Region position.
         * @param optionalRegionSize Region size.
         * @param view Region view.
         * @return True means overlapped and false means no overlapping.
         */
        public boolean checkOverlap(Point optionalRegionPosition, Point optionalRegionSize, RegionView view,
                                    OverlapCheckerReformatManager checkerReformatManager) {
            // The result is reset for every call, because the checker instance is reused for every
            // region view.
            mResult = false;
            mCheckerFormatManager = checkerReformatManager;
            try {
                Point position = view.getPosition();
                // Fast pre-check: the region view, rotated about its own position, is compared
                // first. Its contents are visited only if that box meets the optional region.
                RectangleView regionViewPositionSize = RectangleView
                        .rotate(view, Point.valueOf(position.getX(), position.getY()));
                boolean overlapping = isOverlapping(optionalRegionPosition, optionalRegionSize,
                        regionViewPositionSize.getPosition(), regionViewPositionSize.getSize());
                if (!overlapping) {
                    return overlapping;
                }
                Map<String, Point> userData = new HashMap<String, Point>();
                userData.put(OPTIONAL_REGION_POSITION, optionalRegionPosition);
                userData.put(OPTIONAL_REGION_SIZE, optionalRegionSize);
                view.accept(this, userData);
                return mResult;
            } finally {
                // Cleared so that a later call without a reformat manager does not redirect pars
                // through a stale one.
                mCheckerFormatManager = null;
            }
        }

        /**
         * Checks whether the OptionalContainers regions overlap with the specifies view or not.
         *
         * @param optionalRegionPosition Region position.
         * @param optionalRegionSize Region size.
         * @param view A parented view.
         * @return True means overlapped and false means no overlapping.
         */
        private boolean checkOverlap(Point optionalRegionPosition, Point optionalRegionSize, ParentedView view) {
            // Unlike the public overload, this one does not touch the reformat manager, so callers
            // keep whatever the instance already holds.
            mResult = false;
            Map<String, Point> userData = new HashMap<String, Point>();
            userData.put(OPTIONAL_REGION_POSITION, optionalRegionPosition);
            userData.put(OPTIONAL_REGION_SIZE, optionalRegionSize);
            view.accept(this, userData);
            return mResult;
        }

        @Override
        public ViewVisitorResult visitTableStart(TableView element, Map userData) {
            ViewVisitorResult result = super.visitTableStart(element, userData);
            boolean overLapping = isOverlapping(userData, element);
            // A table is judged by its whole box. Cells are never visited, and a hit ends the
            // whole walk.
            if (overLapping) {
                mResult = true;
                result = ViewVisitorResult.ABORT;
            } else {
                result = ViewVisitorResult.SKIP_CHILDREN;
            }
            return result;
        }

        @Override
        public ViewVisitorResult visitContainerStart(ContainerView element, Map userData) {
            ViewVisitorResult result = super.visitContainerStart(element, userData);
            Point position = getPosition();
            // This container's position becomes the pivot for rotating the elements visited after
            // it.
            mPivot =Point.valueOf(position.getX(), position.getY());
            boolean overLapping = isOverlapping(userData, element);
            // Children are entered only when the container box meets the optional region, which
            // prunes whole subtrees.
            return overLapping ? result : ViewVisitorResult.SKIP_CHILDREN;
        }

        @Override
        public ViewVisitorResult visitParStart(ParView element, Map userData) {
            // Only pars whose element id is among the reformat span ids take the replacement path.
            // Without a reformat manager every par is checked in place.
            if (mCheckerFormatManager != null && mCheckerFormatManager.containsSpanId(element.getElementId())) {
                return handlePartiallyFormattedPar(element, userData);
            }

            ViewVisitorResult result = super.visitParStart(element, userData);
            boolean overLapping = isOverlapping(userData, element);
            // An overlapping par box alone does not count as overlap. Its children are walked so
            // that only the spans and images inside it can set the result.
            if (overLapping) {
                result = ViewVisitorResult.CONTINUE;
            } else {
                result = ViewVisitorResult.SKIP_CHILDREN;
            }
            return result;
        }

        /**
         * Behaves like @{@code visitParStart} for a par that is stored temporarily by the reformat
         * manager.
         *
         * @param element To be handled PartiallyFormattedPar.
         * @param userData Passed data which contains the optional region position and size.
         * @return Indicator about how to continue the visitor processing.
         */
        private ViewVisitorResult handlePartiallyFormattedPar(ParView element, Map userData) {
            // The par lies in a reformat span, so its contents are taken from the partially
            // formatted page instead of the original page. A separate checker is seeded with this
            // visitor's current position, read before super.visitParStart, so that the replacement
            // par is measured at the same place. The nested checker has no reformat manager, so
            // pars inside it are not redirected again.
            ParView partiallyFormattedPar = mCheckerFormatManager.getPartiallyFormattedPar(element.getElementId());
            boolean overlapping = false;
            if (partiallyFormattedPar != null) {
                OverlapChecker partiallyFormattedParChecker = new OverlapChecker();
                partiallyFormattedParChecker.setPosition(getPosition());
                partiallyFormattedParChecker.mPivot = mPivot;
                overlapping = partiallyFormattedParChecker.checkOverlap(
                        (Point) userData.get(OPTIONAL_REGION_POSITION), 
                        (Point) userData.get(OPTIONAL_REGION_SIZE), partiallyFormattedPar);
            }
            if (overlapping) {
                mResult = overlapping;
                return ViewVisitorResult.ABORT;
            }

            // The superclass still sees the par, as it does on the regular path, but the children
            // are skipped because the replacement par has already been checked.
            super.visitParStart(element, userData);
            return ViewVisitorResult.SKIP_CHILDREN;
        }

        @Override
        public ViewVisitorResult visitSpanStart(SpanView element, Map userData) {
            ViewVisitorResult result = super.visitSpanStart(element, userData);
            boolean overLapping = isOverlapping(userData, element);
            if (overLapping) {
                mResult = true;
                result = ViewVisitorResult.ABORT;
            } else {
                result = ViewVisitorResult.SKIP_CHILDREN;
            }
            return result;
        }

        @Override
        public ViewVisitorResult visitImageBoxStart(ImageBoxView element, Map userData) {
            // Unlike tables and spans, a non-overlapping image keeps the superclass result instead
            // of skipping its children.
            ViewVisitorResult result = super.visitImageBoxStart(element, userData);
            boolean overLapping = isOverlapping(userData, element);
            if (overLapping) {
                mResult = true;
                result = ViewVisitorResult.ABORT;
            }
            return result;
        }

        /**
         * Checks if the passed view overlaps with the given optional container region.
         *
         * @param userData Passed data which contains the optional region position and size.
         * @param view To be checked element view.
         * @return If true, the view overlaps, otherwise not.
         */
        private boolean isOverlapping(Map userData, ParentedView view) {
            RectangleView temp = new RectangleView(getPosition(), view.getSize());
            RectangleView viewPositionSize = RectangleView.rotate(temp, getRegionView(view), mPivot);
            return isOverlapping((Point) userData.get(OPTIONAL_REGION_POSITION),
                    (Point) userData.get(OPTIONAL_REGION_SIZE), viewPositionSize.getPosition(),
                    viewPositionSize.getSize());
        }

        /**
         * Checks whether a region position and size overlaps with another region specified by its position and size.
         * Returns true if the regions overlap and false if they do not overlap.
         *
         * @param optionalRegionPosition Position of the optional container view.
         * @param optionalRegionSize Size of the optional container view.
         * @param viewPosition Position of the region view to be checked.
         * @param size Size of the region view to be checked.
         * @return If true, the view overlaps, otherwise not.
         */
        public boolean isOverlapping(Point optionalRegionPosition, Point optionalRegionSize, Point viewPosition,
                                     Point size) {
            int sizeX = size.getX();
            int sizeY = size.getY();
            // The comparisons are strict, so rectangles that only share an edge do not overlap.
            // Example: an optional region at x 0 with width 100 and a view at x 100 fail the test
            // 0 + 100 > 100. A view of zero width or height never counts as overlapping, wherever
            // it lies.
            if (sizeX != 0 && sizeY != 0
                    && optionalRegionPosition.getX() < viewPosition.getX() + sizeX
                    && optionalRegionPosition.getX() + optionalRegionSize.getX() > viewPosition.getX()
                    && optionalRegionPosition.getY() < viewPosition.getY() + sizeY
                    && optionalRegionPosition.getY() + optionalRegionSize.getY() > viewPosition.getY()) {
                return true;
            }

            return false;
        }
    }

    /**
     * Container class for the partially formatted page and the reformat span ids.
     */
    static class OverlapCheckerReformatManager {

        /** Partially formatted page-view. */
        private PageView mPartiallyFormattedPageView;

        /** Reformat span ids. */
        private Collection<String> mReformatSpanIds;

        /**
         * Constructor.
         *
         * @param partiallyFormattedPageView Partially formatted page-view.
         * @param reformatIds To reformat span ids.
         */
        private OverlapCheckerReformatManager(PageView partiallyFormattedPageView, Collection<String> reformatIds) {
            mPartiallyFormattedPageView = partiallyFormattedPageView;
            mReformatSpanIds = reformatIds;
        }

        /**
         * Checks if the id is contained in the reformat -span id collection.
         *
         * @param id Element id of a Par.
         * @return @{code true}, it is contained in the reformat -span id collection,
         * otherwise @{code false}.
         */
        public boolean containsSpanId(String id) {
            return mReformatSpanIds.contains(id);
        }

        /**
         * Returns the PartiallyFormattedPar for the passed id.
         *
         * @param id The element id of the PartiallyFormattedPar to be returned.
         * @return The PartiallyFormattedPar for the passed id.
         */
        public ParView getPartiallyFormattedPar(String id) {
            ParentedView viewById = findViewByViewId(mPartiallyFormattedPageView, id);
            // A match that is not a ParView is reported as null, the same as no match.
            if (viewById instanceof ParView) {
                return (ParView) viewById;
            }
            return null;
        }

        /**
         * Finds a view inside the root's child hierarchy whose {@link ParentedView#getElementId() elementId} is the
         * specified one. Returns null if such a view cannot be found.
         *
         * @param root Root.
         * @param id A View elementId.
         * @return The found View.
         */
        private ParentedView findViewByViewId(ParentedView root, final String id) {
            Map result = new HashMap(1);
            root.accept(new AbstractViewVisitor() {

                @Override
                protected ViewVisitorResult visitElement(View element, Map userData) {
                    // Every visited element is cast to ParentedView. The first match is stored
                    // under key 0 and ends the walk, so a later duplicate id is never returned.
                    if (id.equals(((ParentedView) element).getElementId())) {
                        userData.put(0, element);
                        return ViewVisitorResult.ABORT;
                    }
                    return ViewVisitorResult.CONTINUE;
                }
            }, result);
            return (ParentedView) result.get(0);
        }
    }

    /**
     * Position and size of a rectangular view area.
     */
    static class RectangleView {

        /** Represents the top-left position. */
        private Point mPosition;

        /** Represents the size . */
        private Point mSize;

        /**
         * Constructor.
         *
         * @param position Top-left point instance.
         * @param size Width and height of the content area.
         */
        public RectangleView(Point position, Point size) {
            mPosition = position;
            mSize = size;
        }

        /**
         * Returns the top-left point instance.
         *
         * @return See {@link #mPosition}.
         */
        public Point getPosition() {
            return mPosition;
        }

        /**
         * Returns the width and height of the content area.
         *
         * @return See {@link #mSize}.
         */
        public Point getSize() {
            return mSize;
        }

        /**
         * Rotates the rectangle by the content rotation of the region view.
         *
         * @param viewPosition Position of the view the rotation of which shall be calculated.
         * @param view Region view.
         * @param pivot Pivot point.
         * @return Returns the RectangleView.
         */
        public static RectangleView rotate(RectangleView viewPosition, RegionView view, Point pivot) {
            Rotation rotation = getRotation(view);
            Point regionViewPosition = viewPosition.getPosition();
            Point regionViewContentSize = viewPosition.getSize();
            return calculateRotation(rotation, regionViewPosition, regionViewContentSize, pivot);
        }

        public static RectangleView rotate(ParentedView view, Point pivot) {
            Rotation rotation = getRotation(getRegionView(view));
            Point regionViewPosition = view.getPosition();
            Point regionViewContentSize = view.getSize();
            return calculateRotation(rotation, regionViewPosition, regionViewContentSize, pivot);
        }

        private static RectangleView calculateRotation(Rotation rotation, Point regionViewPosition,
                                                       Point regionViewContentSize, Point pivot) {

            // With no rotation or NONE the input points are returned as they are, and the pivot is
            // never read on this path.
            if (rotation == null || rotation == Rotation.NONE) {
                return new RectangleView(regionViewPosition, regionViewContentSize);
            }

            Point newRegionViewContentSize = Point.valueOf(
                    regionViewContentSize.getX(), regionViewContentSize.getY());
            Point newRegionViewPosition = Point.valueOf(regionViewPosition.getX(), regionViewPosition.getY());

            double angle = Math.toRadians(rotation.getAngle());
            // A quarter turn exchanges width and height, and a half turn keeps them.
            if (rotation.equals(Rotation.CCW_90) || rotation.equals(Rotation.CCW_270)) {
                newRegionViewContentSize = Point.valueOf(regionViewContentSize.getY(), regionViewContentSize.getX());
            }

            // Rotates the top-left corner about the pivot. Example for CCW_90 (cos 0, sin 1) with
            // pivot (100,100) and position (110,120): the offsets are 10 and 20, so newX = 100 +
            // 20 = 120 and newY = 100 - 10 = 90. The cast to int truncates toward zero and does
            // not round.
            int newX = (int) (pivot.getX() +
                    (Math.cos(angle) * (regionViewPosition.getX() - pivot.getX()) +
                            Math.sin(angle) * (regionViewPosition.getY() - pivot.getY())));

            int newY = (int) (pivot.getY() +
                    (-Math.sin(angle) * (regionViewPosition.getX() - pivot.getX()) +
                        Math.cos(angle) * (regionViewPosition.getY() - pivot.getY())));
            // After the turn the rotated corner is no longer the top-left one, so the rectangle is
            // shifted back by the new size. In the example above a size of (30,5) becomes (5,30),
            // and the position becomes (120, 90 - 30) = (120,60).
            switch (rotation) {
                case CCW_90 :
                    newRegionViewPosition = Point.valueOf(newX, newY - newRegionViewContentSize.getY());
                    break;
                case CCW_180 :
                    newRegionViewPosition = Point.valueOf(newX - newRegionViewContentSize.getX(),
                            newY - newRegionViewContentSize.getY());
                    break;
                case CCW_270 :
                    newRegionViewPosition = Point.valueOf(newX - newRegionViewContentSize.getX(), newY);
                    break;
                default :
                    break;
            }
            return new RectangleView(newRegionViewPosition, newRegionViewContentSize);
        }
    }

    /**
     * Returns the RegionView for the given ParentedView.
     *
     * @param view View, the regionView is searched for. Shall be a child of a RegionView.
     * @return The enclosing RegionView or null if there is none.
     */
    private static RegionView getRegionView(ParentedView view) {
        ParentedView temp = view;
        // The walk starts with the view itself and stops at the view whose parent is null. That
        // topmost view is never tested, so a parentless RegionView yields null.
        while (temp.getParent() != null) {
            if (temp instanceof RegionView) {
                return (RegionView) temp;
            }
            temp = temp.getParent();
        }

        return null;
    }

    /**
     * Returns the ContentRotation of the enclosing region view.
     *
     * @param view View.
     * @return ContentRotation of the enclosing region view.
     */
    private static Rotation getRotation(ParentedView view) {
        if (view == null) {
            return null;
        }
        ParentedView regionView = getRegionView(view);

        // Returns null when no enclosing region exists, which calculateRotation treats as no
        // rotation.
        return regionView == null ? null : ViewPropertiesHandler.getContentRotation(regionView);
    }

    /**
     * Clears the list of {@link #mInsertedOptionalContainers} for each section.
     */
    protected void sectionStart() {
        // Must run at each section start. Otherwise group ids and region names from the previous
        // section would keep blocking inserts.
        mInsertedOptionalContainers.clear();
    }
}
