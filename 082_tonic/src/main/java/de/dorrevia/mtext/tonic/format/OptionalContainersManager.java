/*
 * Places a page's optional containers into their regions, but only where the region area does not
 * collide with content already laid out on the page. handleOptionalContainers gathers the
 * candidate containers ordered by region index. It keeps those whose last-page scope,
 * produce-on-last-page rule and group/region uniqueness allow insertion, then runs the overlap
 * visitor over every region view of the page. With partial reformatting enabled, the check runs on
 * the original page, and paragraphs being reformatted are replaced by their current-page version.
 * setActivePartialFormatterPage must precede handleOptionalContainers, and the record of
 * insertions persists across pages until sectionStart clears it.
 */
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
 * Manages insertion of optional container elements.
 */
public class OptionalContainersManager {

  /** Page formatter for current page */
  private PartialFormatterPage mPartialFormatterPage;

  /** Overlap checker */
  private OverlapChecker mOverlapChecker;

  /** Map containing names of regions of inserted optional containers */
  private Map<String, String> mInsertedOptionalContainers = new HashMap<String, String>();


  /**
   * Constructor.
   */
  public OptionalContainersManager() {
    // A single checker is reused for every test; checkOverlap resets its result on each call.
    mOverlapChecker = new OverlapChecker();
  }

  /**
   * Set active partial formatter page.
   * @param partialFormatterPage partial formatter page
   */
  public void setActivePartialFormatterPage(PartialFormatterPage partialFormatterPage) {
    // Must be called before handleOptionalContainers, which dereferences this page without a null
    // check.
    mPartialFormatterPage = partialFormatterPage;
  }

  // ==================================================================================================================
  // Optional Container handling
  // ==================================================================================================================

  /**
   * Handle optional containers.
   *
   * @param lastPage     last page indicator
   * @param lastPageType last page type
   */
  public void handleOptionalContainers(boolean lastPage, PageNumberScope lastPageType) throws DOMVisitorException {
    // The map is ordered by region index, so containers are tried region by region; with no
    // candidates nothing is computed.
    Map<ContainersRegister.OptionalContainerInfo, RegionWithIndex> optionalContainers = getOptionalContainers();
    if (optionalContainers.isEmpty()) {
      return;
    }

    // The provider supplies the optional region's position and size for every overlap test on this
    // page.
    PartialFormatterPage.RegionDimensionsProvider regionDimensionsProvider = mPartialFormatterPage.createRegionDimensionsProvider();
    ReformatManager reformatManager = mPartialFormatterPage.getFormatter().getReformatManager();
    PageView currentPageView = (PageView) mPartialFormatterPage.getView();
    for (Map.Entry<ContainersRegister.OptionalContainerInfo, RegionWithIndex> e : optionalContainers.entrySet()) {
      ContainersRegister.OptionalContainerInfo info = e.getKey();
      OptionalContainer container = info.getContainer();
      String optionalContainerGroupId = container.getGroupId();
      RegionWithIndex regionInfo = e.getValue();
      Region region = regionInfo.getRegion();

      // The container's region must be scoped to the given last-page type, and neither its region
      // (ungrouped) nor its group may already hold an inserted container.
      if (lastPageType == region.getLastPageScope() && canInsertOptionalContainer(optionalContainerGroupId, regionInfo)) {
        RegionProduceOnLastPage produceOnLastPage = region.getProduceOnLastPage();
        boolean designModeEnabled = DesignerContext.Util.isDesignModeEnabled(container);
        // In design mode the container is inserted whatever the produce-on-last-page rule says,
        // and without the overlap check or the insertion record.
        if (produceOnLastPage.shouldBeInserted(lastPage) || designModeEnabled) {
          if (!designModeEnabled) {
            PageView pageView;
            OverlapCheckerReformatManager checkerReformatManager = null;
            // The original page is found at the same child index that the current page has in the
            // parent formatter's view; the reformat helper then lets paragraphs with reformat ids
            // be checked in their current-page form.
            if (reformatManager.isEnabled()) {
              // use the original page for overlap checking
              pageView = reformatManager.getOriginalPageViewAtIndex(mPartialFormatterPage.getParentFormatter().getView().getChildIndex(currentPageView));
              checkerReformatManager = new OverlapCheckerReformatManager(currentPageView, reformatManager.getReformatIds());
            } else {
              pageView = currentPageView;
            }
            List<RegionView> regions = pageView.getRegions();
            boolean shouldInsertContainer = true;
            for (RegionView regionView : regions) {
              // In reformat mode an original region is tested only if the current page has a
              // region of the same name; otherwise it cannot block insertion.
              if (reformatManager.isEnabled()) {
                for (RegionView currentPageRegion : currentPageView.getRegions()) {
                  if (currentPageRegion.getProperty(FormatterStyleProperties.NAME).equals(regionView.getProperty(FormatterStyleProperties.NAME))
                      && isContentOverLapping(regionDimensionsProvider, regionInfo, regionView, checkerReformatManager)) {
                    shouldInsertContainer = false;
                    break;
                  }
                }
              } else {
                // Without reformatting the helper is null, so every paragraph is checked as laid
                // out.
                if (isContentOverLapping(regionDimensionsProvider, regionInfo, regionView, checkerReformatManager)) {
                  shouldInsertContainer = false;
                  break;
                }
              }
            }
            if (shouldInsertContainer) {
              // After insertion the page info is flagged and region name to group id is recorded,
              // which blocks further ungrouped containers in this region and further containers of
              // the same group until the next section.
              mPartialFormatterPage.insertContainer(info, regionInfo);
              optionalContainerInserted(regionInfo);
              mInsertedOptionalContainers.put(region.getName(), optionalContainerGroupId);
            }
          } else {
            mPartialFormatterPage.insertContainer(info, regionInfo);
          }
        }
      }
    }
  }

  /**
   * An ungrouped container needs its region name to be absent from the keys; a grouped one needs
   * its group id to be absent from the values. Example: after a group g container goes into R1 the
   * record is {R1: g}; another g container in R2 is refused, an ungrouped one in R1 is refused, an
   * ungrouped one in R2 is allowed.
   */
  private boolean canInsertOptionalContainer(String optionalContainerGroupId, RegionWithIndex optionalRegion) {
    return optionalRegion != null && optionalRegion.getRegion() != null && (
        (Utils.isEmpty(optionalContainerGroupId) && !mInsertedOptionalContainers.keySet().contains(optionalRegion.getRegion().getName())) ||
        (Utils.isNotEmpty(optionalContainerGroupId) && !mInsertedOptionalContainers.values().contains(optionalContainerGroupId))
    );
  }

  /**
   * Every page info entry whose name equals the region name is flagged, not just the first.
   */
  private void optionalContainerInserted(RegionWithIndex optionalRegion) {
    List<PageViewOptionalContainerInfo> pageViewOptionalContainerInfos = mPartialFormatterPage.getView().getProperty(PageViewProperties.OPTIONAL_CONTAINER_REGIONS);
    if (Utils.isNotEmpty(pageViewOptionalContainerInfos)) {
      for (PageViewOptionalContainerInfo pageViewOptionalContainerInfo : pageViewOptionalContainerInfos) {
        if (pageViewOptionalContainerInfo.getName().equals(optionalRegion.getRegion().getName())) {
          pageViewOptionalContainerInfo.setInserted(true);
        }
      }
    }
  }

  /**
   * Containers whose region cannot be resolved for the current page layout are dropped.
   */
  private Map<ContainersRegister.OptionalContainerInfo, RegionWithIndex> getOptionalContainers() {
    PartialFormatterRoot rootFormatter = (PartialFormatterRoot) mPartialFormatterPage.getParentFormatter();
    Iterator<ContainersRegister.OptionalContainerInfo> iterator = rootFormatter.getOptionalContainers();
    if (!iterator.hasNext()) {
      return Collections.emptyMap();
    }

    // The same section page layout is used for ordering and for the stored region lookups.
    final PageLayout currentPageLayout = mPartialFormatterPage.getSectionDetails().getCurrentPageLayout();
    Map<ContainersRegister.OptionalContainerInfo, RegionWithIndex> result = new TreeMap<ContainersRegister.OptionalContainerInfo, RegionWithIndex>(
        new Comparator<ContainersRegister.OptionalContainerInfo>() {
          @Override
          public int compare(ContainersRegister.OptionalContainerInfo o1, ContainersRegister.OptionalContainerInfo o2) {
            int regionIndex1 = -1;
            int regionIndex2 = -1;
            // The region is resolved again on each comparison; an unresolved one would sort as -1,
            // but such containers are never put.
            RegionWithIndex region1 = mPartialFormatterPage.getRegion(currentPageLayout, o1.getContainer(), o1, false);
            if (region1 != null) {
              regionIndex1 = region1.getIndex();
            }
            RegionWithIndex region2 = mPartialFormatterPage.getRegion(currentPageLayout, o2.getContainer(), o2, false);
            if (region2 != null) {
              regionIndex2 = region2.getIndex();
            }
            // Containers whose regions share an index compare equal, so the TreeMap holds at most
            // one entry per region index.
            return regionIndex1 - regionIndex2;
          }
        }
    );
    while (iterator.hasNext()) {
      ContainersRegister.OptionalContainerInfo optionalContainerInfo = iterator.next();
      RegionWithIndex regionWithIndex = mPartialFormatterPage.getRegion(currentPageLayout, optionalContainerInfo.getContainer(), optionalContainerInfo, false);
      if (regionWithIndex != null) {
        result.put(optionalContainerInfo, regionWithIndex);
      }
    }
    return result;
  }

  /**
   * Tests the evaluated optional region area against one region view and its laid-out content.
   */
  private boolean isContentOverLapping(PartialFormatterPage.RegionDimensionsProvider regionDimensionsProvider, RegionWithIndex optionalRegion, RegionView regionView, OverlapCheckerReformatManager checkerReformatManager)
      throws SizeException {
    Point optionalRegionPosition = regionDimensionsProvider.evaluateRegionPosition(optionalRegion.getRegion(), true);
    Point optionalRegionSize = regionDimensionsProvider.evaluateRegionSize(optionalRegion.getRegion(), true);
    return mOverlapChecker.checkOverlap(optionalRegionPosition, optionalRegionSize, regionView, checkerReformatManager);
  }

  /** Check if a given content is overlapping the area reserved for optional page content. */
  private static class OverlapChecker extends AbsoluteViewPositionVisitor {
    /**
     * Keys of the user data map that carries the optional region's rectangle through the visitor
     * callbacks.
     */
    private static final String OPTIONAL_REGION_SIZE     = "OPTIONAL_REGION_SIZE";
    private static final String OPTIONAL_REGION_POSITION = "OPTIONAL_REGION_POSITION";

    /**
     * Set to true by the first table, span, image box or reformatted paragraph found overlapping.
     */
    private boolean mResult;
    /**
     * Present only for the duration of the public checkOverlap call.
     */
    private OverlapCheckerReformatManager mCheckerFormatManager;
    /**
     * Absolute position of the last container entered, used as the rotation pivot for content
     * boxes.
     */
    private Point mPivot;

    /**
     * The region's rotated box is tested first; if it is disjoint, the region's content is not
     * visited. Otherwise the visitor walks the content and the result is whatever the callbacks
     * recorded. The finally block clears the reformat helper so a later call cannot see it.
     */
    public boolean checkOverlap(Point optionalRegionPosition, Point optionalRegionSize, RegionView view, OverlapCheckerReformatManager checkerReformatManager) {
      mResult = false;
      mCheckerFormatManager = checkerReformatManager;
      try {
        Point position = view.getPosition();
        // The region rotates around its own position.
        RectangleView regionViewPositionSize = RectangleView.rotate(view, Point.valueOf(position.getX(), position.getY()));
        boolean overlapping = isOverlapping(optionalRegionPosition, optionalRegionSize, regionViewPositionSize.getPosition(), regionViewPositionSize.getSize());
        if (!overlapping) {
          return overlapping;
        } else {
          Map<String, Point> userData = new HashMap<String, Point>();
          userData.put(OPTIONAL_REGION_POSITION, optionalRegionPosition);
          userData.put(OPTIONAL_REGION_SIZE, optionalRegionSize);
          view.accept(OverlapChecker.this, userData);
          return mResult;
        }
      } finally {
        mCheckerFormatManager = null;
      }
    }

    /**
     * Used by a nested checker on a reformatted paragraph; that checker has no reformat helper, so
     * it checks that paragraph's views as they are.
     */
    private boolean checkOverlap(Point optionalRegionPosition, Point optionalRegionSize, ParentedView view) {
      mResult = false;
      Map<String, Point> userData = new HashMap<String, Point>();
      userData.put(OPTIONAL_REGION_POSITION, optionalRegionPosition);
      userData.put(OPTIONAL_REGION_SIZE, optionalRegionSize);
      view.accept(OverlapChecker.this, userData);
      return mResult;
    }

    /**
     * A table counts as one block: an overlap aborts the walk, otherwise its children are skipped.
     */
    @Override
    public ViewVisitorResult visitTableStart(TableView element, Map userData) {
      ViewVisitorResult result = super.visitTableStart(element, userData);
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
    public ViewVisitorResult visitContainerStart(ContainerView element, Map userData) {
      // The base visitor is called first so that getPosition yields this container's absolute
      // position, which becomes the pivot.
      ViewVisitorResult result = super.visitContainerStart(element, userData);
      Point position = getPosition();
      this.mPivot = Point.valueOf(position.getX(), position.getY());
      boolean overLapping = isOverlapping(userData, element);
      // The container's children are visited only when its own box overlaps.
      return overLapping ? result : ViewVisitorResult.SKIP_CHILDREN;
    }

    /**
     * A paragraph overlapping does not decide the result by itself: it only opens its children,
     * whose spans are tested individually.
     */
    @Override
    public ViewVisitorResult visitParStart(ParView element, Map userData) {
      if (mCheckerFormatManager != null && mCheckerFormatManager.containsSpanId(element.getElementId())) {
        return handlePartiallyFormattedPar(element, userData);
      } else {
        ViewVisitorResult result = super.visitParStart(element, userData);
        boolean overLapping = isOverlapping(userData, element);
        if (overLapping) {
          result = ViewVisitorResult.CONTINUE;
        } else {
          result = ViewVisitorResult.SKIP_CHILDREN;
        }
        return result;
      }
    }

    /**
     * A fresh checker starts at this checker's absolute position and pivot and walks the
     * current-page version of the paragraph. If no overlap is found, the paragraph is still passed
     * to the base visitor, as on the normal path, before its children are skipped.
     */
    private ViewVisitorResult handlePartiallyFormattedPar(ParView element, Map userData) {
      ParView partiallyFormattedPar = mCheckerFormatManager.getPartiallyFormattedPar(element.getElementId());
      boolean overlapping = false;
      if (partiallyFormattedPar != null){
        OverlapChecker partiallyFormattedParChecker = new OverlapChecker();
        partiallyFormattedParChecker.setPosition(this.getPosition());
        partiallyFormattedParChecker.mPivot = this.mPivot;
        overlapping = partiallyFormattedParChecker.checkOverlap((Point)userData.get(OPTIONAL_REGION_POSITION), (Point)userData.get(OPTIONAL_REGION_SIZE), partiallyFormattedPar);
      }
      if (overlapping){
        this.mResult = overlapping;
        return ViewVisitorResult.ABORT;
      } else {
        super.visitParStart(element, userData);
        return ViewVisitorResult.SKIP_CHILDREN;
      }
    }

    /**
     * Spans are the finest level tested; an overlapping span aborts the walk.
     */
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

    /**
     * Unlike tables and spans, a non-overlapping image box keeps the base visitor's result, so its
     * children are not skipped here.
     */
    @Override
    public ViewVisitorResult visitImageBoxStart(ImageBoxView element, Map userData) {
      ViewVisitorResult result = super.visitImageBoxStart(element, userData);
      boolean overLapping = isOverlapping(userData, element);
      if (overLapping) {
        mResult = true;
        result = ViewVisitorResult.ABORT;
      }
      return result;
    }

    private boolean isOverlapping(Map userData, ParentedView view) {
      // The box is built from the visitor's current absolute position and the view size, then
      // rotated by the enclosing region's content rotation around the pivot.
      RectangleView temp = new RectangleView(this.getPosition(), view.getSize());
      RectangleView viewPositionSize = RectangleView.rotate(temp, getRegionView(view), mPivot);
      return isOverlapping(
          (Point)userData.get(OPTIONAL_REGION_POSITION),
          (Point)userData.get(OPTIONAL_REGION_SIZE),
          viewPositionSize.getPosition(),
          viewPositionSize.getSize()
      );
    }

    /**
     * Boxes must share interior area; touching edges do not count, and a view with zero width or
     * height never overlaps. Example: an optional region at (0,0) of size (100,50) and a view at
     * (100,10) of size (20,20) give 0<120 but 100>100 fails, so there is no overlap.
     */
    public boolean isOverlapping(Point optionalRegionPosition, Point optionalRegionSize, Point viewPosition, Point size) {
      int sizeX = size.getX();
      int sizeY = size.getY();
      if (sizeX == 0 || sizeY == 0) {
        return false;
      }
      return optionalRegionPosition.getX() < viewPosition.getX() + sizeX &&
          optionalRegionPosition.getX() + optionalRegionSize.getX() > viewPosition.getX() &&
          optionalRegionPosition.getY() < viewPosition.getY() + sizeY &&
          optionalRegionPosition.getY() + optionalRegionSize.getY() > viewPosition.getY();
    }
  }

  /**
   * Pairs the current (partially reformatted) page with the ids of the views being reformatted.
   */
  private static class OverlapCheckerReformatManager {
    private PageView mPartiallyFormattedPageView;
    private Collection<String> mReformatSpanIds;


    private OverlapCheckerReformatManager(PageView partiallyFormattedPageView, Collection<String> reformatIds) {
      this.mPartiallyFormattedPageView = partiallyFormattedPageView;
      this.mReformatSpanIds = reformatIds;
    }

    public boolean containsSpanId(String id) {
      return mReformatSpanIds.contains(id);
    }

    /**
     * Returns null when no view has the id or the match is not a paragraph.
     */
    public ParView getPartiallyFormattedPar(String id) {
      ParentedView viewById = findViewByViewId(mPartiallyFormattedPageView, id);
      if (viewById instanceof ParView){
        return (ParView)viewById;
      }
      return null;
    }

    /**
     * The visitor stores the first view with the id under key 0 and aborts, so the result is the
     * first match in visit order, or null.
     */
    private ParentedView findViewByViewId(ParentedView root, final String id){
      Map result = new HashMap(1);
      root.accept(new AbstractViewVisitor(){
        @Override
        protected ViewVisitorResult visitElement(View element, Map userData) {
          if (id.equals(((ParentedView)element).getElementId())){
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
   * An axis-aligned box given by top-left position and size.
   */
  static class RectangleView {
    private Point mPosition;
    private Point mSize;

    public RectangleView(Point position, Point size) {
      this.mPosition = position;
      this.mSize = size;
    }

    public Point getPosition() {
      return mPosition;
    }

    public Point getSize() {
      return mSize;
    }

    /**
     * The rotation comes from the region enclosing the given view, while the box itself comes from
     * the rectangle.
     */
    public static RectangleView rotate(RectangleView viewPosition, RegionView view, Point pivot) {
      Rotation rotation = getRotation(view);
      Point regionViewPosition = viewPosition.getPosition();
      Point regionViewContentSize = viewPosition.getSize();
      return calculateRotation(rotation, regionViewPosition, regionViewContentSize, pivot);
    }

    /**
     * Uses the view's own position and size and the rotation of its enclosing region.
     */
    public static RectangleView rotate(ParentedView view, Point pivot) {
      Rotation rotation = OptionalContainersManager.getRotation(getRegionView(view));
      Point regionViewPosition = view.getPosition();
      Point regionViewContentSize = view.getSize();
      return calculateRotation(rotation, regionViewPosition, regionViewContentSize, pivot);
    }

    /**
     * Without rotation the box is returned unchanged. Otherwise width and height swap for 90 and
     * 270 degrees, the top-left corner is rotated around the pivot, and it is shifted by the new
     * size so it is again the top-left. Example for 90 degrees, pivot (0,0), position (10,0), size
     * (40,20): the size becomes (20,40), the corner goes to about (0,-10), and the result is
     * (0,-50). Casting to int truncates toward zero.
     */
    private static RectangleView calculateRotation(Rotation rotation, Point regionViewPosition, Point regionViewContentSize, Point pivot) {
      if (rotation == null || rotation == Rotation.NONE) {
        return new RectangleView(regionViewPosition, regionViewContentSize);
      }
      Point newRegionViewContentSize = Point.valueOf(regionViewContentSize.getX(), regionViewContentSize.getY());
      Point newRegionViewPosition = Point.valueOf(regionViewPosition.getX(), regionViewPosition.getY());
      double angle = Math.toRadians(rotation.getAngle());
      if (rotation.equals(Rotation.CCW_90) || rotation.equals(Rotation.CCW_270)) {
        newRegionViewContentSize = Point.valueOf(regionViewContentSize.getY(), regionViewContentSize.getX());
      }
      int newX = (int) (pivot.getX() + (Math.cos(angle) * (regionViewPosition.getX() - pivot.getX()) + Math.sin(angle) * (regionViewPosition.getY() - pivot.getY())));
      int newY = (int) (pivot.getY() + (-Math.sin(angle) * (regionViewPosition.getX() - pivot.getX()) + Math.cos(angle) * (regionViewPosition.getY() - pivot.getY())));
      // For any rotation value not listed, the position is kept as given, with only the size
      // handled above.
      switch (rotation) {
        case CCW_90:
          newRegionViewPosition = Point.valueOf(newX, newY - newRegionViewContentSize.getY());
          break;
        case CCW_180:
          newRegionViewPosition = Point.valueOf(newX - newRegionViewContentSize.getX(), newY - newRegionViewContentSize.getY());
          break;
        case CCW_270:
          newRegionViewPosition = Point.valueOf(newX - newRegionViewContentSize.getX(), newY);
          break;
      }
      return new RectangleView(newRegionViewPosition, newRegionViewContentSize);
    }
  }

  /**
   * Walks up to the nearest RegionView, the view itself included, but a view with no parent is
   * never returned; returns null when none is found.
   */
  private static RegionView getRegionView(ParentedView view) {
    ParentedView temp = view;
    while (temp.getParent() != null) {
      if (temp instanceof RegionView) {
        return (RegionView) temp;
      }
      temp = temp.getParent();
    }
    return null;
  }

  /**
   * Null view or no enclosing region yields null, which calculateRotation treats as no rotation.
   */
  private static Rotation getRotation(ParentedView view) {
    if (view == null) {
      return null;
    }
    ParentedView regionView = getRegionView(view);
    return regionView == null ? null : ViewPropertiesHandler.getContentRotation(regionView);
  }

  // ==================================================================================================================
  // Event receivers
  // ==================================================================================================================

  /**
   * Event: handle section start
   */
  protected void sectionStart() {
    // Each section starts with no recorded insertions, so its regions and groups can receive
    // optional containers again.
    mInsertedOptionalContainers.clear();
  }
}
