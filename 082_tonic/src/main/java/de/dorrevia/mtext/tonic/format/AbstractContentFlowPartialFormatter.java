/*
 * Reads an element's content-flow settings when it is constructed (break before and after, the
 * keep flags, vertical and horizontal position) and applies them while the element is formatted.
 * The parent's content flow helper is the state shared by siblings. contentFlowPropertiesAfter
 * writes this element's break-after and keep-with-next into it, and the next sibling's
 * contentFlowPropertiesBefore reads them back. That before step may start a container break ahead
 * of the element. The after step also moves the view down and across inside the space the parent
 * provides. mLastBorder records how many boundaries already existed at construction, so only
 * boundaries added later move with the view.
 */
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
 * The base class for all content element partial formatters supporting the
 * supporting content flow properties (break before, keep with ...) 
 * defined by the <code>ContentFlowPropertyGroup</code> property group.
 *
 * @param <E> the type of the associated content element
 * @param <V> the type of the associated view
 */
public abstract class AbstractContentFlowPartialFormatter<
  E extends ContentElement, V extends BoxView, P extends AbstractPartialFormatter
>
  extends AbstractContentElementPartialFormatter<E, V, P> {

  /**
   * Not final: setBreakBefore can replace it later, for example with a break inherited from the
   * previous sibling.
   */
  private BreakType    mBreakBefore;
  private BreakType    mBreakAfter;
  private final  boolean mIsKeepWithPrevious;
  /**
   * Protected and mutable, unlike the other keep flags.
   */
  protected boolean mIsKeepWithNext;
  private final  boolean mIsKeepTogether;
  private final AlignmentInParent mVerticalPosition;
  private final  AlignmentInParent mHorizontalPosition;
  /**
   * The parent's helper, shared with sibling formatters; the break and keep state passes between
   * siblings through it.
   */
  private final ContentFlowPropertiesHelper mParentContentFlowHelper;
  /**
   * Index of the first boundary registered after this formatter was created; the vertical and
   * horizontal shifts start here.
   */
  protected int mLastBorder;

  /**
   * Initializes this partial formatter.
   * @param formatter the formatter responsible for this partial formatter
   * @param parentFormatter the parent partial formatter or null
   * @param element the DOM element for which this formatter is responsible for
   * @param view the view associated with the DOM element
   * @param dimensions the dimensions information
   * @param userData the user data map, can be null if no user data is needed
   * @throws FormatterException thrown in case of an error
   */
  public AbstractContentFlowPartialFormatter(
    TonicFormatter formatter, P parentFormatter, E element,
    V view, DimensionsContainer dimensions, Map userData
  ) throws FormatterException {

    super(formatter, parentFormatter, element, view, dimensions, userData);

    // The parent formatter is dereferenced here, so this constructor needs a non-null parent.
    mParentContentFlowHelper = parentFormatter.getContentFlowHelper();

    boolean responsivePageFormat = formatter.isResponsivePageFormat();
    Style<?> style = element.getStyle();

    boolean editorMode = formatter.isEditorMode();

    // Flow properties are read only when reformatting is off, keep is not ignored and the style
    // supports the group; otherwise the else branch sets every flow value to neutral.
    if (!formatter.isReformatEnabled() && !formatter.isIgnoreKeep() && style.isPropertyGroupSupported("ContentFlowPropertyGroup")) {
      BreakType breakType = getProperty(ContentFlowProperties.BREAK_BEFORE);
      // In responsive page format, a break whose isPageBreak is true becomes NONE; other break
      // types are kept.
      if (responsivePageFormat && breakType.isPageBreak())
        breakType = BreakType.NONE;
      // Goes through the setter so that PAGE_FORCED also sets the forced flag on the parent
      // helper.
      setBreakBefore(breakType);

      breakType = getProperty(ContentFlowProperties.BREAK_AFTER);
      if (responsivePageFormat && breakType.isPageBreak())
        breakType = BreakType.NONE;
      mBreakAfter = breakType;

      mIsKeepWithPrevious =
        isSet(ContentFlowProperties.KEEP_WITH_PREVIOUS);
      mIsKeepWithNext = isSet(ContentFlowProperties.KEEP_WITH_NEXT);
      mIsKeepTogether = isSet(ContentFlowProperties.KEEP_TOGETHER);
      mVerticalPosition = getProperty(ContentFlowProperties.VERTICAL_POSITION);

      if (editorMode && mIsKeepWithNext) {
        ViewPropertiesHandler.setToxic(view);
      }

      // Walks up the ancestors to the first one whose top alternative break has a formatter, marks
      // that previous formatter's view toxic and stops; if no ancestor has one, nothing is marked.
      if (formatter.isEditorMode() && mIsKeepWithPrevious) {
        for(AbstractPartialFormatter pf = parentFormatter; pf != null; pf = pf.getParentFormatter()) {
          Stack<AlternativeBreakInfo> alts = pf.getAlternativeBreakInfo();
          if (!alts.isEmpty()) {
            AbstractPartialFormatter prevSibling = alts.peek().getFormatter();
            if (prevSibling != null) {
              ViewPropertiesHandler.setToxic(prevSibling.getView());
              break;
            }
          }
        }
      }
    }
    else {
      mBreakBefore = BreakType.NONE;
      mBreakAfter = BreakType.NONE;
      mIsKeepWithPrevious = false;
      mIsKeepWithNext = false;
      mIsKeepTogether = false;
      mVerticalPosition = AlignmentInParent.FIRST;
    }

    // The horizontal position is read whether or not the content-flow group was applied.
    if (style.isPropertyGroupSupported("HorizontalPositionPropertyGroup"))
      mHorizontalPosition = style.getProperty(HorizontalPositionProperties.HORIZONTAL_POSITION);
    else
      mHorizontalPosition = AlignmentInParent.FIRST;

    List<BoundaryCommand> boundaries = formatter.getBoundariesRegister().getBoundaries();
    // A null boundary list counts as 0.
    mLastBorder = boundaries == null ? 0 : boundaries.size();
  }

  boolean isBreakBefore() {
    return mBreakBefore != BreakType.NONE;
  }

  void setBreakBefore(BreakType breakType) {
    mBreakBefore = breakType;
    if (BreakType.PAGE_FORCED.equals(breakType)) {
      mParentContentFlowHelper.setForcedBreak();
    }
  }

  public boolean isKeepWithPrevious() {
    return mIsKeepWithPrevious;
  }

  /**
   * Also true when the previous sibling set keep-with-next in the shared helper.
   */
  public boolean isKeepAlternativeBreakWithPrevious() {
    return isKeepWithPrevious() || mParentContentFlowHelper.isKeepWithNextElementEnabled();
  }

  public boolean isKeepWithNext() {
    return mIsKeepWithNext;
  }

  public boolean isKeepTogether() {
    return mIsKeepTogether;
  }

  /**
   * Checks the given formatter itself first, then its ancestors; returns the first region's
   * manager, or null if there is none.
   */
  CaseCorrectionManager findCaseCorrectionManager(AbstractPartialFormatter parentFormatter) {
    while(parentFormatter != null) {
      if (parentFormatter instanceof AbstractPartialFormatterRegion) {
        return ((AbstractPartialFormatterRegion)parentFormatter).getCaseCorrectionManager();
      }
      parentFormatter = parentFormatter.getParentFormatter();
    }

    return null;
  }

  protected void contentFlowPropertiesBefore() throws
    DOMVisitorException {

    // A break is inherited only when this element has none and sets no local BREAK_BEFORE; a local
    // value, even NONE, blocks inheritance.
    if (BreakType.NONE == mBreakBefore &&
        getLocalProperty(ContentFlowProperties.BREAK_BEFORE) == null) {
      // if there is no local break_before... use parent break_before of following element
      setBreakBefore(mParentContentFlowHelper.getBreakBeforeFollowingElement());
    }

    // The helper moves on only after the inherited break has been read, so the next sibling does
    // not see this element's pending break.
    mParentContentFlowHelper.moveToNextElement();

    // A break happens only if one was requested, container breaks are allowed and the reformat
    // manager is off.
    if (isBreakBefore() && checkCanBreakContainer(true, true) && !getFormatter().getReformatManager().isEnabled()) {
      BreakContainerOptions options = new BreakContainerOptions();
      // A column break does not mark the break as a manual page break; every page kind does, and
      // PAGE_FRONT or PAGE_BACK also force the side.
      if (BreakType.COLUMN == mBreakBefore) {
        domStyleColumnBreak();
      }
      else {
        options.setManualPageBreak();
        if (BreakType.PAGE_FRONT == mBreakBefore)
          options.setForceFrontPage(true);
        else if (BreakType.PAGE_BACK == mBreakBefore)
          options.setForceBackPage(true);
      }
      Stack<DelayedAction> actions = new Stack<DelayedAction>();
      // A forced flag in the parent helper turns any break, a column break too, into a forced
      // manual page break.
      if (mParentContentFlowHelper.isForcedBreak()) {
        options.setForcedPageBreak();
        options.setManualPageBreak();
      }
      // The START action carries the break manager's broken-element user data and is replayed for
      // this element once the break is done.
      actions.add(wrap(new SimpleDelayedAction(getElement(),
        getBreakManager().createNamedBreakUserData(options), SimpleDelayedAction.VisitType.START)));
      // Tells the break chain that the element action is already on the stack and that the
      // before-flow step must not run again.
      options.setIsElementActionProvided(true);
      options.setRunContentFlowPropertiesBefore(false);
      options.setBrokenLineHeight(14172);

      // The partly formatted view is removed before breaking. A copy of the region's case
      // correction manager is pushed under the region name, keeping its current state across the
      // break.
      removeFormattedViewAndBorderBox();
      CaseCorrectionManager ccm = findCaseCorrectionManager(this);
      if (ccm != null) {
        String region = findRegionName();
        getFormatter().pushCaseCorrectionManager(region, ccm.copy());
      }

      breakContainer(actions, options);
    }
  }

  protected void setBreakAfter(BreakType breakAfter) {
    mBreakAfter = breakAfter;
  }

  protected void contentFlowPropertiesAfter() {
    // This element's break-after becomes the break the next sibling inherits. The break-before
    // still pending in this element's own helper, left there by its last child, goes to the
    // parent's max setter.
    mParentContentFlowHelper.setBreakBeforeFollowingElement(mBreakAfter);
    mParentContentFlowHelper.setMaxBreakBeforeFollowingElement(
      getContentFlowHelper().getBreakBeforeFollowingElement());

    mParentContentFlowHelper.setKeepWithNextElement(isKeepWithNext());

    // Vertical positioning is skipped for FIRST and in responsive page format.
    if (mVerticalPosition != AlignmentInParent.FIRST &&
      !getFormatter().isResponsivePageFormat()) {
      // When the axes are switched, the breaking width takes the role of the parent's height.
      int parentHeight = isSwitchedAxes() ? getBreakingWidth() : getBreakingSize();
      // Example: height 1000, content 600, additional 100 gives dist 300. The parent's content
      // size grows by 300, and the view moves 300 down for LAST, or 150 for CENTER.
      int dist = parentHeight - getContentSize() - getAdditionalHeight();

      if (dist > 0) {
        getParentFormatter().addContentSize(dist);
        if (mVerticalPosition == AlignmentInParent.CENTER)
          dist = dist / 2;

        BoxView<?> view = getView();
        Point topLeft = Point.valueOf(getTopLeft().getX(), getTopLeft().getY()+dist);
        setTopLeft(topLeft);
        view.setPosition(topLeft);
        // Moves only the boundaries registered after construction, from mLastBorder to the end.
        getFormatter().getBoundariesRegister().shiftVertically(mLastBorder, Integer.MAX_VALUE, dist);
      }
    }

    applyHorizontalPosition();
  }

  protected boolean isSwitchedAxes() {
    return false;
  }

  protected void applyHorizontalPosition() {
    int dist;
    int marginDist = 0;
    if (getFormatter().isRTLProcessingNeeded() && isRtl())
      marginDist = mDimension.getMargin(Orientation.RIGHT) - mDimension.getMargin(Orientation.LEFT);

    int parentWidth = isSwitchedAxes() ? getBreakingSize() : getBreakingWidth();

    dist = parentWidth - getContentWidth();
    if (dist > 0 || marginDist != 0) {
      AlignmentInParent requestedPosition = mHorizontalPosition;
      AlignmentInParent alignLeft = AlignmentInParent.FIRST;
      // In right-to-left the start side is LAST, and a missing position counts as FIRST, so it
      // keeps dist and pushes the element toward the end side.
      if (getFormatter().isRTLProcessingNeeded() && isRtl()) {
        alignLeft = AlignmentInParent.LAST;
        if (requestedPosition == null)
          requestedPosition = AlignmentInParent.FIRST;
      }
      if (requestedPosition == null || requestedPosition == alignLeft)
        dist = 0;

      // the margin shift is applied even if the element stays aligned to its start side
      if (dist > 0 || marginDist != 0) {
        // CENTER is tested on the stored position, not on requestedPosition. Example:
        // right-to-left, parent 500, content 300, margins right 20 and left 10, no position set:
        // shift is 200 + 10 = 210.
        if (mHorizontalPosition == AlignmentInParent.CENTER)
          dist = dist / 2;

        BoxView<?> view = getView();
        Point topLeft = Point.valueOf(getTopLeft().getX()+dist + marginDist, getTopLeft().getY());
        setTopLeft(topLeft);
        view.setPosition(topLeft);
        getFormatter().getBoundariesRegister().shiftHorizontally(mLastBorder, Integer.MAX_VALUE, dist + marginDist);
      }
    }

  }

  protected void contentFlowIntegrityCheckOnBreak(BreakContainerOptions options) {
    // Keep-with-previous is requested only for breaks that are not partial, and only while the own
    // helper has keep-with-next enabled.
    if (getContentFlowHelper().isKeepWithNextElementEnabled() && !options.isPartialBreak())
      options.setKeepWithPrevious(true);
  }

  /**
   * Lets a caller overwrite the keep-with-next flag that the next sibling will read from the
   * shared helper.
   */
  void updateParentKeepWithNext(boolean isKeepWithNext) {
    mParentContentFlowHelper.setKeepWithNextElement(isKeepWithNext);
  }

}
