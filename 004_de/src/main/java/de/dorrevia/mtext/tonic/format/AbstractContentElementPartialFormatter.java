package de.dorrevia.mtext.tonic.format;

import de.dorrevia.mtext.tonic.data.LanguageContext;
import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.NonLeafContentElement;
import de.dorrevia.mtext.tonic.dom.ScriptableLanguage;
import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.dom.style.Style;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BackgroundBorderProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.PageBreakBorderProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.PropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Borders;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;
import de.dorrevia.mtext.tonic.dom.style.proptypes.LineStyle;
import de.dorrevia.mtext.tonic.dom.style.proptypes.LineType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Spacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.SpacingResolution;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.dom.style.proptypes.WrapText;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;
import de.dorrevia.mtext.tonic.dom.visitor.PartInstancePath;
import de.dorrevia.mtext.tonic.format.action.DelayedAction;
import de.dorrevia.mtext.tonic.format.action.reformat.ElementReformat;
import de.dorrevia.mtext.tonic.format.border.BoundariesAware;
import de.dorrevia.mtext.tonic.format.border.BoundaryCommand;
import de.dorrevia.mtext.tonic.format.border.BoundaryCommandsProvider;
import de.dorrevia.mtext.tonic.format.configuration.FormatterConfigurationFacade;
import de.dorrevia.mtext.tonic.format.dimension.DimensionPropertiesHandler;
import de.dorrevia.mtext.tonic.format.dimension.DimensionsContainer;
import de.dorrevia.mtext.tonic.format.dimension.ElementSizeManager;
import de.dorrevia.mtext.tonic.format.dimension.SpacingProvider;
import de.dorrevia.mtext.tonic.format.dimension.SpacingProviderImpl;
import de.dorrevia.mtext.tonic.format.dimension.UnfinishedElementSharedSizeManager;
import de.dorrevia.mtext.tonic.format.helper.BreakContainerOptions;
import de.dorrevia.mtext.tonic.format.helper.ContentAware;
import de.dorrevia.mtext.tonic.format.helper.FormatterUtils;
import de.dorrevia.mtext.tonic.format.helper.InstancePathOperator;
import de.dorrevia.mtext.tonic.format.helper.PropertyProvider;
import de.dorrevia.mtext.tonic.view.BoxView;
import de.dorrevia.mtext.tonic.view.ParentedView;
import de.dorrevia.mtext.tonic.view.propgroup.FormattingProcessProperties;
import de.dorrevia.mtext.tonic.view.propgroup.StructureTreeProperties;
import de.dorrevia.mtext.tonic.view.proptypes.Orientation;
import de.dorrevia.mtext.tonic.view.proptypes.Point;

import java.util.Map;
import java.util.Stack;

/**
 *         All partial formatters have two phases:
 *         1. Inheritance of dimensions.
 *         2. Formatting data inheritance.
 *         Some of them deal mostly with first and some of them with second one.
 *         The current one is suitable for the phase 2.
 *         <p/>
 * @param <E> Concrete type of the ContentElement
 * @param <V> Concrete type of the BoxView
 * @param <P> Concrete type of the parent's formatter or the generic type 'AbstractPartialFormatter'.
 */
public abstract class AbstractContentElementPartialFormatter<E extends ContentElement, V extends BoxView, P extends AbstractPartialFormatter>
    extends AbstractPartialFormatter<P, V> implements ContentAware, BoundariesAware, PropertyProvider {

  /**
   * A dashed, semi-transparent grey line of 400 MPT, drawn only when formatter symbols are
   * rendered and the element has no borders.
   */
  private static final LineStyle SHOW_INVISIBLE_BORDERS_LINE_STYLE = new LineStyle(UnitValue.valueOf(400.0, UnitValue.Unit.MPT),
                                                                    LineType.DASHED,
                                                                    Color.fromRGBA(150, 150, 150, 150));
  /**
   * The generalized instance of the used element, that is responsible for
   * the construction of the bringed out formatter.
   */
  private final E mElement;
  protected final SpacingProvider mSpacing;
  protected final ElementSizeManager mFormattedSize;

  /**
   * Dimensions of the boundary box of the element.
   */
  private final DimensionsContainer mBoundariesDimensions;
  /**
   * The top left corner for the formatter's element.
   */
  private Point mTopLeft;
  /**
   * DimensionProperties handler.
   */
  DimensionPropertiesHandler mDimension;

  /**
   * This is the resolved space before the element. It is added to the Y position and to the
   * content size increment.
   */
  private int mSpacingBeforeValue;
  /**
   * Set when a column break from the DOM style passed through this formatter.
   * See setDomStyleColumnBreak().
   */
  private boolean mIsDomStyleColumnBreak;
  /**
   * Provider of the boundary commands of the element.
   */
  protected BoundaryCommandsProvider mBoundariesProvider;
  /**
   * Holds current formatted instance path.
   */
  protected final PartInstancePath.Backup mCurrentInstanceBackup;
  /**
   * Set when the element was broken, so the border for the page break
   * will be drawn at its bottom.
   */
  protected boolean mProducePageBreakBorder;
  /**
   * Holds information about the border that is necessary at the top of the element
   * after a page break.
   */
  protected LineStyle mPageTopBorder;
  /**
   * The boundary command returned when the borders were initiated.
   */
  private BoundaryCommand mBottomBorder;
  /**
   * This is read only when the style supports PageBreakBorderPropertyGroup; otherwise it stays
   * null and no bottom line is replaced.
   */
  private LineStyle mBottomLine;

  public AbstractContentElementPartialFormatter(final TonicFormatter formatter,
                                                final P parentFormatter,
                                                final E element,
                                                final V view,
                                                final DimensionsContainer dimensions,
                                                final Map userData) {
    super(formatter, parentFormatter, view, userData);
    mElement = element;
    mSpacing = new SpacingProviderImpl<>(this);
    // The overridable hooks isIncludeBorderInsidePadding, getfirstLastFlags and
    // isMirrorMarginsForRtl are called from this constructor, so overrides run before subclass
    // fields are initialised and must not rely on them.
    mDimension = new DimensionPropertiesHandler<>(this, isIncludeBorderInsidePadding(), getfirstLastFlags(), isMirrorMarginsForRtl(parentFormatter));
    mFormattedSize = provideElementSizeManager();
    if (element.getStyle().isPropertyGroupSupported("PageBreakBorderPropertyGroup")) {
      mBottomLine = getProperty(PageBreakBorderProperties.BOTTOM_BORDER_AT_PAGE_BREAK);
    }
    // Calculation size information.
    formatterDimensionsCalculation(parentFormatter, dimensions);
    // This must follow the dimension calculation because it captures mTopLeft, which is only set
    // there.
    mBoundariesDimensions = createBoundaryBoxDimensions();
    // Plugin the language for logical structuring. ToDo: Make such selection of StructureTreeProperty from outside.
    final FormatterConfigurationFacade config = getFormatter().getConfiguration();
    if (config != null && config.isAccessibilityEnabled()) {
      if (element instanceof NonLeafContentElement) {
        if (((NonLeafContentElement) element).getLanguage() != null) {
          view.setProperty(StructureTreeProperties.LANGUAGE, LanguageContext.get());
        }
      }
    }
    // The instance path is captured at construction time; later confirmation events and wrapped
    // delayed actions use this snapshot, not the path current at that time.
    mCurrentInstanceBackup = getCurrentInstancePath().backup();
    if (element.getStyle().isPropertyGroupSupported("PageBreakBorderPropertyGroup")) {
      final BreakContainerOptions breakOptions = BreakContainerOptions.fromFormatterData(userData);
      // The top page-break border is used when this formatter resumes a broken element, or when an
      // earlier breakContainer recorded the element's generated id as continued in the userData
      // options.
      if (getProperty(FormattingProcessProperties.BROKEN_ELEMENT) == Boolean.TRUE ||
          breakOptions != null && breakOptions.isContinuedElement(element.getGeneratedId())) {
        mPageTopBorder = getProperty(PageBreakBorderProperties.TOP_BORDER_AT_PAGE_BREAK);
      }
    }
  }

  /**
   * By default is false.
   * @param parentFormatter parent formatter
   * @return true if the margins are mirrored for right-to-left.
   */
  protected boolean isMirrorMarginsForRtl(final P parentFormatter) {
    return false;
  }

  /**
   * If true, the padding is included inside of the border, otherwise - outside.
   *
   * @return true if padding must be included the current element top and also bottom sizes and position.
   */
  protected boolean isIncludeBorderInsidePadding() {
    return false;
  }

  /**
   * @return The related flags.
   */
  protected int getfirstLastFlags() {
    return 0;
  }

  private DimensionsContainer createBoundaryBoxDimensions() {
    final int verticalBP = mDimension.getVerticalBorderPadding(true);
    final int horizontalBP = mDimension.getHorizontalBorderPadding(true);
    // The box starts at the top left corner and is offset by border plus padding on both axes.
    return new DimensionsContainer.DecoratedDimensionsContainer(mTopLeft, Point.valueOf(horizontalBP, verticalBP), mDimensions);
  }

  private void formatterDimensionsCalculation(final P parentFormatter, final DimensionsContainer dimensions) {
    mSpacingBeforeValue = loadSpacingBeforeValue(parentFormatter.getSpaceAfter());
    final Point topLeft = dimensions.getPosition();
    int finalXPos = topLeft.getX();
    int finalYPos = topLeft.getY();
    final boolean partialReformat = isReformatEnabled();
    // Margins and space before are added only in a full format, or in a reformat that has
    // SKIP_REFORMAT_DIMENSIONS set; otherwise the given position is used unchanged.
    if (! partialReformat || isSet(FormattingProcessProperties.SKIP_REFORMAT_DIMENSIONS)) {
      finalXPos += mDimension.getMargin(Orientation.LEFT);
      finalYPos += mDimension.getMargin(Orientation.TOP);
      finalYPos += mSpacingBeforeValue;
    }
    // The recorded spacing size is the final Y position, including margin and space before when
    // they were added.
    mFormattedSize.setSpacingSize(finalYPos);
    setTopLeft(Point.valueOf(finalXPos, finalYPos));
    setBreakDimensions(dimensions, partialReformat);
    resolveSpacingContractForBackgroundColor(parentFormatter);
  }

  protected boolean isReformatEnabled() {
    return getFormatter().isReformatEnabled();
  }

  protected int getSpacingBeforeValue() {
    return mSpacingBeforeValue;
  }

  /**
   * It has been set during the formatterDimensionsCalculation method.
   */
  private void setBreakDimensions(final DimensionsContainer dimensions, final boolean partialReformat) {
    // Example for a full format: allowed height 10000, space before 500 and vertical
    // margin+border+padding 1200 give a breaking size of 8300. A reformat subtracts only border
    // and padding.
    int height = dimensions.getAllowedHeight();
    int width = dimensions.getAllowedWidth();
    if (partialReformat) {
      height -= mDimension.getVerticalBorderPadding(true);
      width -= mDimension.getHorizontalBorderPadding(true);
    } else {
      height -= mSpacingBeforeValue + mDimension.getVerticalMarginBorderPadding(true);
      width -= mDimension.getHorizontalMarginBorderPadding(true);
    }
    setBreakingSize(height);
    setBreakingWidth(width);
  }

  private ElementSizeManager provideElementSizeManager() {
    // Inside note bodies the size is not shared with other unfinished elements.
    if (getNotesManager().isNoteBodyFormatting()) {
      // Within note bodies the size of unfinished elements is not shared.
      return new ElementSizeManager(getName());
    } else {
      return new UnfinishedElementSharedSizeManager(getSharedSize(), getName());
    }
  }

  @Override
  protected BreakManager createBreakManager() {
    return PartialFormatterFactory.createContentElementBreakManager();
  }

  private int loadSpacingBeforeValue(final Spacing spaceAfter) {
    return mSpacing.getSpaceBefore(mElement, spaceAfter);
  }

  protected void setTopLeft(final Point topLeft) {
    mTopLeft = topLeft;
    // This runs from the constructor before mBoundariesDimensions is assigned, so the final field
    // is still null then; the check also lets later moves update the boundary box position.
    if (mBoundariesDimensions != null) {
      mBoundariesDimensions.setPosition(topLeft);
    }
  }

  public int getContentSizeIncrement() {
    return mSpacingBeforeValue + getContentSize();
  }

  @Override
  public int getTotalSizeIncrement() {
    // The total is space before, content, and vertical margin+border+padding.
    return getContentSizeIncrement() + mDimension.getVerticalMarginBorderPadding(true);
  }

  protected void addAllContentSizeIncrementToParent() {
    addContentSizeIncrementToParent(getContentSizeIncrement());
  }

  /**
   * Checks if the current content size increment must be also added to the parent and calls this
   * if it - yes.
   *
   * @param value The value that increments the content height of the current element formatter.
   */
  protected void addContentSizeIncrementToParent(final int value) {
    // Zero is never passed up. Otherwise the increment reaches the parent only while the breaking
    // size is not negative, or when breaking is avoided for column balancing.
    if (value != 0 && getBreakingSize() >= 0) {
      getParentFormatter().addContentSize(value);
    } else if (value != 0 && isAvoidBreakInColumnBalancing()) {
      getParentFormatter().addContentSize(value);
    }
  }

  /**
   * Registers a reformat of the current element at the parent formatter.
   */
  protected void addElementReformat() {
    addElementReformat(new ElementReformat(getElement(), this, InstancePathOperator.getPartInstancePathBackup()));
  }

  protected void addElementReformat(final ElementReformat reformatInfo) {
    getParentFormatter().addChildReformat(reformatInfo);
  }

  Point getNextChildTopLeft() {
    final int x = mDimension.getHorizontalBorderPadding(false);
    final int y = mDimension.getVerticalBorderPadding(false);
    return getChildTopLeft(x, y);
  }

  boolean isSet(final Property<Boolean, ?> property) {
    final Boolean value = getProperty(property);
    // A property that is not set counts as false.
    return value != null && value;
  }

  @Override
  public <T,X extends PropertyGroup> T getProperty(final Property<T,X> property) {
    T value = getLocalProperty(property);
    // A local value comes first. FormattingProcessPropertyGroup properties never fall back to the
    // element style, so they exist only per formatter. A null value is still passed to validation.
    if (value == null && ! "FormattingProcessPropertyGroup".equals(property.getGroup())) {
      final Style<E> style = mElement.getStyle();
      value = style.getProperty(property);
    }
    return validateProperty(mElement, property, value);
  }

  public <T, X extends PropertyGroup> T getStyleProperty(final Property<T,X> property) {
    final Style<E> style = mElement.getStyle();
    return style.getProperty(property);
  }

  @Override
  public E getElement() {
    return mElement;
  }

  protected void checkRemoveEmptyViewInReformat() {
    // This applies only in a reformat outside static container formatting, and only for elements
    // that have children.
    if (isReformatEnabled() && ! getFormatter().isStaticContainerFormat() && ! mElement.getChildren().isEmpty()) {
      removeViewIfEmpty();
    }
  }

  @Override
  void finishFormatting() {
    // Empty views are removed first; isValidView is then false and the rest of the finishing is
    // skipped.
    checkRemoveEmptyViewInReformat();
    mFormattedSize.finishSizeRecords();
    if (isValidView()) {
      // For right-to-left, children are moved by the difference between the right and left
      // border+padding. For example, left 300 and right 500 move them by 200.
      if (isRtl()) {
        final int startPadding = mDimension.getHorizontalBorderPadding(false);
        final int endPadding = mDimension.getBorder(Orientation.RIGHT) + mDimension.getPadding(Orientation.RIGHT);
        if (startPadding != endPadding) {
          getView().moveChildren(endPadding - startPadding, getFormatter().getBoundariesRegister());
        }
      }
      includeMarginBorderPaddingSizeToParentOnce();
      updateViewDimensionProperties();
      formattingBasedOnStyle();
      // The view is confirmed only while the formatter is unfinished, so the event fires once with
      // the path captured at construction.
      if (! isFinished()) {
        final E element = getElement();
        getFormatter().fireViewConfirmed(element, mCurrentInstanceBackup.peek(), getView());
      }
      setLastChildSpacingBackground();
      // This element's space after is handed to the parent, where the next sibling resolves its
      // space before against it.
      getParentFormatter().setSpaceAfter(mSpacing.getSpaceAfter(mElement), getView());
    }
    super.finishFormatting();
  }

  @Override
  @SuppressWarnings("unchecked")
  public DOMVisitorResult breakContainer(final Stack<DelayedAction> actions, final BreakContainerOptions options)
      throws DOMVisitorException {
    if (getElement() instanceof NonLeafContentElement) {
      final ScriptableLanguage language = ((NonLeafContentElement)getElement()).getLanguage();
      if (language != null) {
        language.popLanguage();
      }
    }
    // Only elements whose view already has content are recorded as continued, so the formatter on
    // the next page draws the top page-break border (see the constructor).
    if (mElement.getStyle().isPropertyGroupSupported("PageBreakBorderPropertyGroup") && ! isEmptyView()) {
      options.addContinuedElement(mElement.getGeneratedId());
    }
    final DOMVisitorResult result = super.breakContainer(actions, options);
    // CONTINUE means the element goes on after the break, so its bottom gets the page-break border
    // in bordersFormatting.
    if (mElement.getStyle().isPropertyGroupSupported("PageBreakBorderPropertyGroup") && result == DOMVisitorResult.CONTINUE) {
      mProducePageBreakBorder = true;
    }
    return result;
  }

  public boolean isValidView() {
    final ParentedView view = getView();
    // A view counts as valid only while it is attached to a parent.
    return view != null && view.getParent() != null;
  }

  public boolean isEmptyView() {
    return getView().isEmpty();
  }

  /**
   * @param useBoxContentSize true uses the content size of the view box.
   * @param adjustContentSize true adjusts the content size to the new view size.
   */
  public void updateViewDimensionProperties(final boolean useBoxContentSize, final boolean adjustContentSize) {
    final V view = getView();
    view.setPosition(getTopLeft());
    Point size;
    if (useBoxContentSize) {
      size = getBoxContentSize(view);
    } else {
      // The height is never below the minimal content height.
      size = accessSizeCache(mDimension.getViewSizeX(), Math.max(getMinimalContentHeight(), mDimension.getViewSizeY()));
    }
    if (adjustContentSize) {
      // size set for printing purpose; should include bottom padding
      final int paddingBottom = mDimension.getPadding(Orientation.BOTTOM);
      // The printed size includes the bottom padding.
      size = size.translate(0, paddingBottom);
      view.setSize(size);
      final int contentSize = getContentSize();
      // The content size doesn't include the vertical padding.
      int newContentSize = size.getY();
      final int padding = mDimension.getPadding(Orientation.VERTICAL);
      newContentSize -= padding;
      addContentSize(newContentSize - contentSize);
    } else {
      view.setSize(size);
    }
  }

  protected Point accessSizeCache(final int sizeX, final int sizeY) {
    return Point.valueOf(sizeX, sizeY);
  }

  /**
   * @param view the view whose content size is used.
   * @return the content size of the view extended by the right and bottom padding and border.
   */
  protected Point getBoxContentSize(final V view) {
    // bottom border and padding
    final int paddingBottom = mDimension.getPadding(Orientation.BOTTOM) + mDimension.getBorder(Orientation.BOTTOM);
    final int paddingRight = mDimension.getPadding(Orientation.RIGHT) + mDimension.getBorder(Orientation.RIGHT);
    final Point size = view.getContentSize();
    return size.translate(paddingRight, paddingBottom);
  }

  /**
   * Setting just Y size and leaving X size as it is.
   */
  void updateViewVerticalSize() {
    final Point newSize = Point.valueOf(getView().getSize().getX(), mDimension.getViewSizeY());
    getView().setSize(newSize);
  }

  public void updateViewDimensionProperties() {
    updateViewDimensionProperties(false, false);
  }

  private void formattingBasedOnStyle() {
    if (isFinished()) {
      return;
    }
    bordersFormatting();
  }

  /**
   * Overwrite in subclasses where borders are not appropriate.
   * @return true if borders are created.
   */
  protected boolean bordersFormatting() {
    // In a reformat no borders are drawn and false is returned.
    if (isReformatEnabled()) {
      return false;
    }
    Borders borders = null;
    if (mElement.getStyle().isPropertyGroupSupported("BackgroundBorderPropertyGroup")) {
      borders = getProperty(BackgroundBorderProperties.BORDER);
    }
    // The page-break bottom line replaces only the bottom side; the other sides keep the style
    // borders.
    if (mProducePageBreakBorder) {
      final LineStyle bottomLine = getProperty(PageBreakBorderProperties.BOTTOM_BORDER_AT_PAGE_BREAK);
      if (bottomLine != null) {
        if (borders == null) {
          borders = new Borders(null, null, null, bottomLine);
        } else {
          borders = new Borders(borders.getLeft(), borders.getTop(), borders.getRight(), bottomLine);
        }
      }
    }
    // The page-top border replaces only the top side.
    if (mPageTopBorder != null) {
      if (borders == null) {
        borders = new Borders(null, mPageTopBorder, null, null);
      } else {
        borders = new Borders(borders.getLeft(), mPageTopBorder, borders.getRight(), borders.getBottom());
      }
    }
    // Formatter symbols are drawn only when the element has no border of any kind.
    if (borders == null && getFormatter().getConfiguration().isRenderFormatterSymbols()) {
      // Show the otherwise invisible borders of the elements.
      borders = new Borders(SHOW_INVISIBLE_BORDERS_LINE_STYLE, SHOW_INVISIBLE_BORDERS_LINE_STYLE, SHOW_INVISIBLE_BORDERS_LINE_STYLE,
                            SHOW_INVISIBLE_BORDERS_LINE_STYLE);
    }
    if (borders != null) {
      if (mBoundariesProvider == null) {
        mBoundariesProvider = createBoundariesProvider();
      }
      final DimensionsContainer boundaryBoxDimensions = createBorderBoxDimensions();
      // The returned command is kept so updateBottomBorderAfterPageBreak can replace the bottom
      // line later.
      mBottomBorder = mBoundariesProvider.initiateBoundaries(borders, getView(), boundaryBoxDimensions, isIncludeBorderInsidePadding(), isRtl());
      return true;
    }
    return false;
  }

  /**
   * The function is separated in order to be able to change the boundary commands provider, that could provide a different drawing behavior.
   * @return the default command provider.
   */
  protected BoundaryCommandsProvider createBoundariesProvider() {
    return new BoundaryCommandsProvider(getFormatter().getBoundariesRegister());
  }

  protected DimensionsContainer createBorderBoxDimensions() {
    return BoundaryCommandsProvider.calculateBoundaryBoxDimensions(this, null);
  }

  public void updateBottomBorderAfterPageBreak() {
    // This acts only when no page-break bottom border was produced yet and the style defines one.
    // Without an earlier border command, the box dimensions are recalculated.
    if (! mProducePageBreakBorder && mElement.getStyle().isPropertyGroupSupported("PageBreakBorderPropertyGroup") && mBottomLine != null) {
      final DimensionsContainer boundaryBoxDimensions = mBottomBorder == null ?
          BoundaryCommandsProvider.calculateBoundaryBoxDimensions(this, null) : mBottomBorder.getDimensionsContainer();
      if (mBoundariesProvider == null) {
        mBoundariesProvider = createBoundariesProvider();
      }
      mBoundariesProvider.replaceBottomLine(mBottomBorder, mBottomLine, getView(), boundaryBoxDimensions);
    }
  }

  public void extendedContentSizeDecrementation(final int decrementedSize, final boolean updateActiveFormatterToo) {
    // Zero or negative decrements are ignored.
    if (decrementedSize <= 0) {
      return;
    }
    AbstractPartialFormatter formatter = this;
    boolean isLoopActive = true;
    // This walks up the formatters. Finished ones are reduced and resized from their box content;
    // the first unfinished one ends the walk and is reduced only if updateActiveFormatterToo. A
    // formatter that forbids propagation also ends it.
    do {
      if (formatter.isFinished()) {
        formatter.decrementContentSize(decrementedSize);
        if (formatter instanceof AbstractContentElementPartialFormatter) {
          ((AbstractContentElementPartialFormatter) formatter).updateViewDimensionProperties(true, false);
        }
      } else {
        if (updateActiveFormatterToo) {
          formatter.decrementContentSize(decrementedSize);
        }
        isLoopActive = false;
      }
      if (formatter.isAllowedPropagationOfContentSizeDecrementation()) {
        formatter = formatter.getParentFormatter();
      } else {
        isLoopActive = false;
      }
    } while (formatter != null && isLoopActive);
  }

  public void removeFormattedViewAndBorderBox() {
    final V view = getView();
    if (view != null && view.getParent() != null) {
      removeView(view);
    }
  }

  /**
   * @return the topLeft
   */
  @Override
  public Point getTopLeft() {
    return mTopLeft;
  }

  int getWidth() {
    return mDimension.getElementSize().getX();
  }

  int getSize() {
    return mDimension.getElementSize().getY();
  }

  public boolean isMBPIn(final Orientation orientation) {
    return mDimension.isMBPIn(orientation);
  }

  /**
   * Add the margin, border, and padding to the parent content dimension if the formatter isn't finished yet.
   */
  void includeMarginBorderPaddingSizeToParentOnce() {
    // The guard keeps margin, border and padding from being added to the parent more than once.
    if (isFinished()) {
      return;
    }
    addContentSizeIncrementToParent(getMBPIn(Orientation.VERTICAL));
  }

  /**
   * If the produced view is empty it must be removed from the parent children's list.
   *
   * @return true was removed or no if removing is not produced.
   */
  protected boolean removeViewIfEmpty() {
    // Only an attached, empty view is removed.
    if (isValidView() && isEmptyView()) {
      removeFormattedViewAndBorderBox();
      return true;
    }
    return false;
  }

  protected DimensionsContainer prepareChildDimensions(final ContentElement element) throws DOMVisitorException {
    return new DimensionsContainer(getNextChildTopLeft(), getRemainingWidth(), getRemainingSize());
  }

  /**
   * @return The returned id is the one of the current view.
   */
  @Override
  protected String getId() {
    return getView().getElementId();
  }

  /**
   * Explicitly sets the max width of the view's content and
   * the content width of the parent formatter.
   */
  protected void updateContentWidth() {
    // calculating max width among child views and setting it as the 
    // current content width
    final BoxView view = getView();
    final int childCount = view.getChildCount();
    int maxWidth = 0;
    for (int i = 0; i < childCount; ++i) {
      final Point childSize = view.getChild(i).getSize();
      // Children without a size count as width 0.
      maxWidth = Math.max(childSize != null ? childSize.getX() : 0, maxWidth);
    }
    setContentWidth(maxWidth);
    // The parent's content width is set to this maximum, not to the larger of the two.
    getParentFormatter().setContentWidth(maxWidth);
  }

  @Override
  public ContentAware getParent() {
    return getContentFormatterParent();
  }

  @Override
  public DimensionsContainer getBounariesBoxDimensions() {
    return mBoundariesDimensions;
  }

  @Override
  public BoundariesAware getBoundariesAwareParent() {
    if (getParentFormatter() instanceof BoundariesAware) {
      return (BoundariesAware) getParentFormatter();
    }
    return null;
  }

  public AbstractContentElementPartialFormatter getContentFormatterParent() {
    if (getParentFormatter() instanceof AbstractContentElementPartialFormatter) {
      return (AbstractContentElementPartialFormatter) getParentFormatter();
    }
    return null;
  }

  @Override
  public Style getContentStyle() {
    return getElement().getStyle();
  }

  //
  // COLUMN BREAK IN DOM HANDLING RELATED
  //
  public void domStyleColumnBreak() {
    setDomStyleColumnBreak(true);
    getContentFormatterParent().domStyleColumnBreak();
  }

  public boolean isDomStyleColumnBreak() {
    return mIsDomStyleColumnBreak;
  }

  private void setDomStyleColumnBreak(final boolean domStyleBreak) {
    mIsDomStyleColumnBreak = domStyleBreak;
  }

  @Override
  public int getMBPIn(Orientation orientation) {
    return mDimension.getMBPIn(orientation);
  }

  /**
   * Only when this element or the parent's last child has a background colour. A positive resolved
   * gap goes to the view whose background should paint it: the last child as SPACE_AFTER, this
   * view as SPACE_BEFORE.
   */
  private void resolveSpacingContractForBackgroundColor(P parentFormatter) {
    // If this element or the previous last child has a background color, the resolved spacing
    // between them is assigned to one of the views so that it is painted with the background.
    final BoxView<?> lastChild = parentFormatter.getLastChild();
    final Color bgColor = getProperty(BackgroundBorderProperties.BACKGROUND_COLOR);
    final Color bgColorLastChild = lastChild == null ? null : lastChild.getProperty(BackgroundBorderProperties.BACKGROUND_COLOR);
    if (bgColor != null || bgColorLastChild != null) {
      final Spacing spacingBefore = getProperty(BackgroundBorderProperties.SPACE_BEFORE);
      Spacing spacingAfter = parentFormatter.getSpaceAfter();
      final V view = getView();
      final int before = FormatterUtils.getUnitMptValue(spacingBefore.getDistance(), 0);
      if (spacingAfter == null) {
        spacingAfter = getProperty(BackgroundBorderProperties.SPACE_AFTER);
        if (before > 0) {
          view.setProperty(BackgroundBorderProperties.SPACE_BEFORE, spacingBefore);
        }
      } else {
        final SpacingResolution resolutionBefore = spacingBefore.getResolution();
        final SpacingResolution resolutionAfter = spacingAfter.getResolution();
        final int after = FormatterUtils.getUnitMptValue(spacingAfter.getDistance(), 0);
        // OVERWRITE on the preceding space after takes precedence over everything else.
        if (SpacingResolution.OVERWRITE.equals(resolutionAfter)) {
          if (lastChild != null && after > 0) {
            lastChild.setProperty(BackgroundBorderProperties.SPACE_AFTER, spacingAfter);
          }
        } else if (SpacingResolution.OVERWRITE.equals(resolutionBefore)) {
          if (before > 0) {
            view.setProperty(BackgroundBorderProperties.SPACE_BEFORE, spacingBefore);
          }
        } else if (SpacingResolution.COMBINE.equals(resolutionBefore) && SpacingResolution.COMBINE.equals(resolutionAfter)) {
          if (lastChild != null && after > 0) {
            lastChild.setProperty(BackgroundBorderProperties.SPACE_AFTER, spacingAfter);
          }
          if (before > 0) {
            view.setProperty(BackgroundBorderProperties.SPACE_BEFORE, spacingBefore);
          }
        } else if (SpacingResolution.BIGGER.equals(resolutionBefore) || SpacingResolution.BIGGER.equals(resolutionAfter)) {
          if (before > after) {
            if (before > 0) {
              view.setProperty(BackgroundBorderProperties.SPACE_BEFORE, spacingBefore);
            }
          } else {
            if (lastChild != null && after > 0) {
              lastChild.setProperty(BackgroundBorderProperties.SPACE_AFTER, spacingAfter);
            }
          }
        } else {
          if (before < after) {
            if (before > 0) {
              view.setProperty(BackgroundBorderProperties.SPACE_BEFORE, spacingBefore);
            }
          } else {
            if (lastChild != null && after > 0) {
              lastChild.setProperty(BackgroundBorderProperties.SPACE_AFTER, spacingAfter);
            }
          }
        }
      }
    }
  }

  /**
   * A last child with a background colour takes the pending space after, so the gap is painted
   * with its background.
   */
  private void setLastChildSpacingBackground() {
    final V lastChild = getLastChild();
    final Spacing spacingAfter = getSpaceAfter();
    if (lastChild != null && spacingAfter != null) {
      final Color bgColor = lastChild.getProperty(BackgroundBorderProperties.BACKGROUND_COLOR);
      if(bgColor != null) {
        final int after = FormatterUtils.getUnitMptValue(spacingAfter.getDistance(), 0);
        if (after > 0) {
          lastChild.setProperty(BackgroundBorderProperties.SPACE_AFTER, spacingAfter);
        }
      }
    }
  }

  @Override
  public HoleCutter.LineGaps cutLineAt(int left, int top, int right, int bottom, int minWidth) {
    final P parentFormatter = getParentFormatter();
    if (parentFormatter == null) {
      return null;
    }
    // Coordinates are translated into the parent's system by this element's top left corner, and
    // the result is shifted back. A formatter without a parent returns null.
    final Point topLeft = getTopLeft();
    final int shiftX = topLeft.getX();
    left += shiftX;
    right += shiftX;
    final int shiftY = topLeft.getY();
    top += shiftY;
    bottom += shiftY;
    HoleCutter.LineGaps result = parentFormatter.cutLineAt(left, top, right, bottom, minWidth);
    if (result != null) {
      result.shift(- shiftX, - shiftY);
    }
    return result;
  }

  @Override
  public void addHole(final WrapText wrap, int left, int top, int right, int bottom) {
    // The hole is registered at the parent in parent coordinates; without a parent it is dropped.
    final Point topLeft = getTopLeft();
    final int shiftX = topLeft.getX();
    left += shiftX;
    right += shiftX;
    final int shiftY = topLeft.getY();
    top += shiftY;
    bottom += shiftY;
    final P parentFormatter = getParentFormatter();
    if (parentFormatter != null) {
      parentFormatter.addHole(wrap, left, top, right, bottom);
    }
  }

  /**
   * @return the backup of the instance path of the current element.
   */
  protected PartInstancePath.Backup getCurrentInstanceBackup() {
    return mCurrentInstanceBackup;
  }

  @Override
  public DelayedAction wrap(final DelayedAction action) {
    return AbstractPartialFormatter.wrap(action, mCurrentInstanceBackup);
  }
}
