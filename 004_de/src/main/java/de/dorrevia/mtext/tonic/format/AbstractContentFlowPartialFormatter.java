package de.dorrevia.mtext.tonic.format;

import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.style.Style;
import de.dorrevia.mtext.tonic.dom.style.propgroup.ContentFlowProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.HorizontalPositionProperties;
import de.dorrevia.mtext.tonic.dom.style.proptypes.AlignmentInParent;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BreakType;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.format.action.DelayedAction;
import de.dorrevia.mtext.tonic.format.action.SimpleDelayedAction;
import de.dorrevia.mtext.tonic.format.action.alternative.AlternativeBreakInfo;
import de.dorrevia.mtext.tonic.format.border.BoundaryCommand;
import de.dorrevia.mtext.tonic.format.dimension.DimensionsContainer;
import de.dorrevia.mtext.tonic.format.exception.FormatterException;
import de.dorrevia.mtext.tonic.format.helper.BreakContainerOptions;
import de.dorrevia.mtext.tonic.format.helper.ContentFlowPropertiesHelper;
import de.dorrevia.mtext.tonic.view.BoxView;
import de.dorrevia.mtext.tonic.view.ViewPropertiesHandler;
import de.dorrevia.mtext.tonic.view.proptypes.Orientation;
import de.dorrevia.mtext.tonic.view.proptypes.Point;

import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * Abstract partial formatter supporting all content flow related properties.
 * 
 */
public abstract class AbstractContentFlowPartialFormatter<E extends ContentElement, V extends BoxView, P extends AbstractPartialFormatter>
    extends AbstractContentElementPartialFormatter<E, V, P> {
  /* whether to break before or after the formatted element or not */
  private BreakType mBreakBefore;

  private BreakType mBreakAfter;

  /* true if element should be kept together with preceding elements */
  private final boolean mIsKeepWithPrevious;

  /**
   * Unlike the other keep flags this one is mutable, so subclasses may change it after
   * construction.
   */
  protected boolean mIsKeepWithNext;

  /* whether element is big and cannot be kept together on one page */
  private final boolean mIsKeepTogether;

  /* vertical alignment of element within parent */
  private final AlignmentInParent mVerticalPosition;

  /* horizontal alignment of element within parent */
  private final AlignmentInParent mHorizontalPosition;

  /* the content flow helper of the parent formatter */
  private final ContentFlowPropertiesHelper mParentContentFlowHelper;

  /* stores the index of border box of the formatted element */
  protected int mLastBorder;

  /**
   * Creates partial formatter for content flow (this also includes evaluation of content flow
   * properties).
   * 
   * @param formatter formatter instance
   * @param parentFormatter parent formatter
   * @param element DOM element
   * @param view view instance (optional, will be created if not set)
   * @param parentDimension height of parent element
   * @param userData optional user data for passing arbitrary information between formatters
   * @throws FormatterException if breaking is not supported and formatter cannot adjust to parent
   */
  public AbstractContentFlowPartialFormatter(TonicFormatter formatter, P parentFormatter, E element, V view,
      DimensionsContainer parentDimension, Map userData) throws FormatterException {
    super(formatter, parentFormatter, element, view, parentDimension, userData);
    this.mParentContentFlowHelper = parentFormatter.getContentFlowHelper();

    // get properties
    final boolean responsivePageFormat = formatter.isResponsivePageFormat();

    final Style<?> style = element.getStyle();

    final boolean editorMode = formatter.isEditorMode();

    // With reformatting, ignored keeps or no content flow group, all breaks and keeps are off.
    // Vertical position is FIRST, so contentFlowPropertiesAfter skips vertical alignment.
    // Horizontal position is still read below.
    if (formatter.isReformatEnabled() || formatter.isIgnoreKeep()
        || !style.isPropertyGroupSupported("ContentFlowPropertyGroup")) {
      this.mBreakBefore = BreakType.NONE;
      this.mBreakAfter = BreakType.NONE;
      this.mIsKeepWithPrevious = false;
      this.mIsKeepWithNext = false;
      this.mIsKeepTogether = false;
      this.mVerticalPosition = AlignmentInParent.FIRST;
    } else {
      BreakType breakType = this.getProperty(ContentFlowProperties.BREAK_BEFORE);

      // suppress page breaks for responsive formats
      if (responsivePageFormat && breakType.isPageBreak()) {
        breakType = BreakType.NONE;
      }

      // Goes through the setter so a forced page break is reported to the parent helper.
      // Break-after is assigned directly and has no such side effect.
      this.setBreakBefore(breakType);
      breakType = this.getProperty(ContentFlowProperties.BREAK_AFTER);

      // suppress page breaks for responsive formats
      if (responsivePageFormat && breakType.isPageBreak()) {
        breakType = BreakType.NONE;
      }

      this.mBreakAfter = breakType;

      this.mIsKeepWithPrevious = this.isSet(ContentFlowProperties.KEEP_WITH_PREVIOUS);
      this.mIsKeepWithNext = this.isSet(ContentFlowProperties.KEEP_WITH_NEXT);
      this.mIsKeepTogether = this.isSet(ContentFlowProperties.KEEP_TOGETHER);

      this.mVerticalPosition = this.getProperty(ContentFlowProperties.VERTICAL_POSITION);

      if (editorMode && this.mIsKeepWithNext) {
        // set this region + all nested ones to toxic to make the text that is kept below it
        // get clipped
        ViewPropertiesHandler.setToxic(this.getView());
      }

      if (formatter.isEditorMode() && this.mIsKeepWithPrevious) {
        // need to search preceding formatters until we found the (first) formatter with toxic
        // border match that follows this formatter. from this formatter to the parent
        // formatter set the toxic flag of all views
        AbstractPartialFormatter pf = parentFormatter;

        // Walks upward and marks only the view of the first formatter found on top of an
        // alternative-break stack. Empty stacks and entries without a formatter are skipped. If
        // none is found, nothing is marked.
        while (pf != null) {
          final Stack<AlternativeBreakInfo> alts = pf.getAlternativeBreakInfo();

          if (!alts.isEmpty()) {
            final AlternativeBreakInfo alt = alts.peek();
            final AbstractPartialFormatter prevSibling = alt.getFormatter();

            if (prevSibling != null) {
              ViewPropertiesHandler.setToxic(prevSibling.getView());
              break;
            }
          }

          pf = pf.getParentFormatter();
        }
      }
    }

    // horizontal position
    if (style.isPropertyGroupSupported("HorizontalPositionPropertyGroup")) {
      this.mHorizontalPosition = style.getProperty(HorizontalPositionProperties.HORIZONTAL_POSITION);
    } else {
      this.mHorizontalPosition = AlignmentInParent.FIRST;
    }

    final List<BoundaryCommand> boundaries = formatter.getBoundariesRegister().getBoundaries();

    // Records how many boundaries were registered before this element. Later shifts start at this
    // index, so only this element's boundaries and later ones move. A null list gives 0, which
    // shifts every boundary.
    this.mLastBorder = boundaries == null ? 0 : boundaries.size();
  }

  /**
   * Returns <code>true</code> if a break before this element is needed, <code>false</code> otherwise.
   * 
   * @return true if a break before this element is needed, <code>false</code> otherwise.
   */
  boolean isBreakBefore() {
    // Any type other than NONE counts, including COLUMN.
    if (this.mBreakBefore != BreakType.NONE) {
      return true;
    }

    return false;
  }

  void setBreakBefore(BreakType breakType) {
    this.mBreakBefore = breakType;

    // Only PAGE_FORCED marks the parent helper. Resetting to another type does not clear it.
    if (BreakType.PAGE_FORCED.equals(breakType)) {
      this.mParentContentFlowHelper.setForcedBreak();
    }
  }

  /**
   * Returns <code>true</code> if this element should be kept on the same page with the previous
   * element, <code>false</code> otherwise.
   * 
   * @return <code>true</code> if this element should be kept on the same page with the previous
   *         element, <code>false</code> otherwise
   */
  public boolean isKeepWithPrevious() {
    return this.mIsKeepWithPrevious;
  }

  /**
   * Returns true if an alternative break with the last element is to be kept.
   * 
   * @return true if an alternative break with the last element is to be kept
   */
  public boolean isKeepAlternativeBreakWithPrevious() {
    // Also true when the previous sibling asked to be kept with this element.
    if (this.isKeepWithPrevious() || this.mParentContentFlowHelper.isKeepWithNextElementEnabled()) {
      return true;
    }

    return false;
  }

  /**
   * Returns <code>true</code> if this element should be kept on the same page with the next
   * element, <code>false</code> otherwise.
   * 
   * @return <code>true</code> if this element should be kept on the same page with the next
   *         element, <code>false</code> otherwise
   */
  public boolean isKeepWithNext() {
    return this.mIsKeepWithNext;
  }

  /**
   * Return true if this element cannot be broken either out of its views or on the column.
   * <p>
   * The difference of this flag with keep with next flag is that the keep with next is ignored if
   * the element is longer than the column but this is not.
   * </p>
   *
   * @return true if this element cannot be broken either out of its views or on the column
   */
  public boolean isKeepTogether() {
    return this.mIsKeepTogether;
  }

  /** Finds the {@link CaseCorrectionManager} to use for the element in the region. */
  CaseCorrectionManager findCaseCorrectionManager(AbstractPartialFormatter parentFormatter) {
    // Returns null if neither the given formatter nor any ancestor is a region.
    while (parentFormatter != null) {
      if (parentFormatter instanceof AbstractPartialFormatterRegion) {
        return ((AbstractPartialFormatterRegion) parentFormatter).getCaseCorrectionManager();
      }

      parentFormatter = parentFormatter.getParentFormatter();
    }

    return null;
  }

  /** Runs specific properties or operations of the content flow extension for the element. */
  @SuppressWarnings("unchecked")
  protected void contentFlowPropertiesBefore() throws DOMVisitorException {
    // get optional break before following element instead
    if (BreakType.NONE == this.mBreakBefore && this.getLocalProperty(ContentFlowProperties.BREAK_BEFORE) == null) {
      // The preceding sibling's break-after is inherited only if this element has no local
      // break-before. An explicit local NONE blocks it. Going through setBreakBefore means an
      // inherited PAGE_FORCED also marks the parent helper as forced.
      this.setBreakBefore(this.mParentContentFlowHelper.getBreakBeforeFollowingElement());
    }

    // we are reaching a new element in the content flow...
    this.mParentContentFlowHelper.moveToNextElement();

    // No break is attempted while the reformat manager is enabled or when the container cannot
    // break.
    if (this.isBreakBefore() && this.checkCanBreakContainer(true, true) && !this.getFormatter().getReformatManager()
        .isEnabled()) {
      final BreakContainerOptions options = new BreakContainerOptions();

      // A column break only calls domStyleColumnBreak. The page flags below are set only for page
      // break types.
      if (BreakType.COLUMN == this.mBreakBefore) {
        this.domStyleColumnBreak();
      } else {
        options.setManualPageBreak();

        if (BreakType.PAGE_FRONT == this.mBreakBefore) {
          options.setForceFrontPage(true);
        } else if (BreakType.PAGE_BACK == this.mBreakBefore) {
          options.setForceBackPage(true);
        }
      }

      final Stack<DelayedAction> actions = new Stack<>();

      // break mechanism evaluates param only once - when forced break,
      // set both flags always
      if (this.mParentContentFlowHelper.isForcedBreak()) {
        options.setForcedPageBreak();
        options.setManualPageBreak();
      }

      // configure delayed action so element will be added again to the formatter?
      actions.add(wrap(new SimpleDelayedAction(this.getElement(), this.getBreakManager().createNamedBreakUserData(
          options), SimpleDelayedAction.VisitType.START)));
      options.setIsElementActionProvided(true);

      // ensure that content flow properties is not run again when element is redetected
      // as new
      options.setRunContentFlowPropertiesBefore(false);

      // set broken line height because its value is not part of this
      // element - when line matches exactly on current page and no other
      // line follows on next page, height of remaining formatter would be 0
      // which is "disabled" and would produce another break of the remaining
      // bits - but then, no move action has been triggered - so interval of
      // moving elements never gets cleaned up
      options.setBrokenLineHeight(14172);

      // reset bottom border + view to let break mechanism change it
      removeFormattedViewAndBorderBox();

      // Starts the search at this formatter itself. A copy of the region's manager is pushed
      // before the break.
      final CaseCorrectionManager ccm = this.findCaseCorrectionManager(this);

      if (ccm != null) {
        final String region = this.findRegionName();

        this.getFormatter().pushCaseCorrectionManager(region, ccm.copy());
      }

      // Runs after the view and border box were removed, so the break mechanism rebuilds them.
      breakContainer(actions, options);
    }
  }

  protected void setBreakAfter(BreakType breakAfter) {
    this.mBreakAfter = breakAfter;
  }

  /** Runs specific properties or operations of the content flow extension (for the element) */
  protected void contentFlowPropertiesAfter() {
    // This is the value a following sibling picks up in contentFlowPropertiesBefore when it has no
    // local break-before.
    this.mParentContentFlowHelper.setBreakBeforeFollowingElement(this.mBreakAfter);

    // store next element with "max break before" setting so in container the
    // parent of this element
    // can decide how to handle a table for example
    this.mParentContentFlowHelper.setMaxBreakBeforeFollowingElement(this.getContentFlowHelper()
        .getBreakBeforeFollowingElement());
    this.mParentContentFlowHelper.setKeepWithNextElement(this.isKeepWithNext());

    if (this.mVerticalPosition != AlignmentInParent.FIRST && !this.getFormatter().isResponsivePageFormat()) {
      // added height between element and container's bottom
      final int parentHeight = this.isSwitchedAxes() ? this.getBreakingWidth() : this.getBreakingSize();
      // Free space below the element. Example: parent 1000, content 600, additional 100 gives 300.
      // LAST moves the element down 300, CENTER moves it 150. The parent's content size grows by
      // the full 300 either way.
      int dist = parentHeight - this.getContentSize() - this.getAdditionalHeight();

      // An element as large as or larger than its parent is not moved.
      if (dist > 0) {
        // increase available size of parent block + view
        this.getParentFormatter().addContentSize(dist);

        if (this.mVerticalPosition == AlignmentInParent.CENTER) {
          // Integer division, so an odd gap loses one unit.
          dist /= 2;
        }

        final BoxView<?> view = this.getView();
        final Point topLeft = Point.valueOf(this.getTopLeft().getX(), this.getTopLeft().getY() + dist);

        this.setTopLeft(topLeft);
        view.setPosition(topLeft);

        // move all boundaries of this element vertically
        this.getFormatter().getBoundariesRegister().shiftVertically(this.mLastBorder, Integer.MAX_VALUE, dist);
      }
    }

    // adjust horizontal position
    this.applyHorizontalPosition();
  }

  /**
   * Subclasses returning true swap width and height in both alignment steps.
   */
  protected boolean isSwitchedAxes() {
    return false;
  }

  protected void applyHorizontalPosition() {
    int marginDist = 0;

    if (this.getFormatter().isRTLProcessingNeeded() && this.isRtl()) {
      // RTL margin correction, applied even when there is no free width. Example: right margin
      // 200, left 50 gives a shift of 150.
      marginDist = this.mDimension.getMargin(Orientation.RIGHT) - this.mDimension.getMargin(Orientation.LEFT);
    }

    int parentWidth = this.isSwitchedAxes() ? this.getBreakingSize() : this.getBreakingWidth();
    int dist = parentWidth - this.getContentWidth();

    if (dist > 0 || marginDist != 0) {
      AlignmentInParent requestedPosition = this.mHorizontalPosition;
      AlignmentInParent alignLeft = AlignmentInParent.FIRST;

      // In RTL, LAST is the unshifted side, and a missing position becomes FIRST, which is then
      // shifted.
      if (this.getFormatter().isRTLProcessingNeeded() && this.isRtl()) {
        alignLeft = AlignmentInParent.LAST;

        if (requestedPosition == null) {
          requestedPosition = AlignmentInParent.FIRST;
        }
      }

      // if element is aligned left, do not apply a special setting
      if (requestedPosition == null || requestedPosition == alignLeft) {
        dist = 0;
      }

      if (dist > 0 || marginDist != 0) {
        // Only an explicit CENTER halves the gap. The FIRST substituted for null in RTL shifts by
        // the full gap.
        if (this.mHorizontalPosition == AlignmentInParent.CENTER) {
          dist /= 2;
        }

        final BoxView<?> view = this.getView();
        // Example: parent width 1000, content 800, CENTER, no margin correction gives a shift of
        // 100.
        final Point topLeft = Point.valueOf(this.getTopLeft().getX() + dist + marginDist, this.getTopLeft().getY());

        this.setTopLeft(topLeft);
        view.setPosition(topLeft);

        // move all boundaries of this element horizontally
        this.getFormatter().getBoundariesRegister().shiftHorizontally(this.mLastBorder, Integer.MAX_VALUE,
            dist + marginDist);
      }
    }
  }

  protected void contentFlowIntegrityCheckOnBreak(final BreakContainerOptions options) {
    // previous element told us to keep with next - so if the following view does not fit into the
    // rest of the container as complete element we tell the formatter that this element will be kept
    // on this view
    if (this.getContentFlowHelper().isKeepWithNextElementEnabled() && !options.isPartialBreak()) {
      // Only a complete, non-partial break keeps this element with the previous one.
      options.setKeepWithPrevious(true);
    }
  }

  void updateParentKeepWithNext(final boolean isKeepWithNext) {
    // Overrides the value stored by contentFlowPropertiesAfter.
    this.mParentContentFlowHelper.setKeepWithNextElement(isKeepWithNext);
  }

}
