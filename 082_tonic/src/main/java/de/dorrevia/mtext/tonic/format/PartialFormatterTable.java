/*
 * Lays out a table element into a TableView as one step of the page-breaking formatter. The first
 * row start triggers the header pass, which appends the header views, and a footer pass that only
 * measures footer heights. Each row start then reserves footer space and pushes a
 * PartialFormatterRow. On a container break or at table end, footer views are appended according
 * to their occurrence rule and the content size is reported to the parent. Breaks push delayed
 * actions that re-visit the table, reusing the same column widths. The flags
 * mProcessingHeaderFooter and mComputeFooterHeight change how the header, footer and content-size
 * callbacks behave while those passes run.
 */
package de.dorrevia.mtext.tonic.format;

import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.LanguageContext;
import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.DesignerContext;
import de.dorrevia.mtext.tonic.dom.NonLeafContentElement;
import de.dorrevia.mtext.tonic.dom.Row;
import de.dorrevia.mtext.tonic.dom.Table;
import de.dorrevia.mtext.tonic.dom.TableElement;
import de.dorrevia.mtext.tonic.dom.TableFooter;
import de.dorrevia.mtext.tonic.dom.TableHeader;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.DefaultElementList;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.ElementException;
import de.dorrevia.mtext.tonic.dom.marker.MarkerScope;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.style.PropertyValues;
import de.dorrevia.mtext.tonic.dom.style.RowStyle;
import de.dorrevia.mtext.tonic.dom.style.TableStyle;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BackgroundBorderProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BidiProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.ContentFlowProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.OverflowProperties;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BreakType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.HorizontalOverflow;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Spacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.TableFooterOccurrence;
import de.dorrevia.mtext.tonic.dom.style.proptypes.TextDirection;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;
import de.dorrevia.mtext.tonic.dom.visitor.DelegatingDOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.PartInstancePath;
import de.dorrevia.mtext.tonic.format.action.DelayedAction;
import de.dorrevia.mtext.tonic.format.action.SimpleDelayedAction;
import de.dorrevia.mtext.tonic.format.action.alternative.AbstractAlternativeBreakInfoContainer;
import de.dorrevia.mtext.tonic.format.action.alternative.AlternativeBreakInfo;
import de.dorrevia.mtext.tonic.format.action.alternative.AlternativeBreakInfoRow;
import de.dorrevia.mtext.tonic.format.action.alternative.AlternativeBreakInfoTable;
import de.dorrevia.mtext.tonic.format.action.reformat.TableReformat;
import de.dorrevia.mtext.tonic.format.border.DocumentBoundariesRegister;
import de.dorrevia.mtext.tonic.format.dimension.DimensionsContainer;
import de.dorrevia.mtext.tonic.format.exception.FormatterException;
import de.dorrevia.mtext.tonic.format.helper.BreakContainerOptions;
import de.dorrevia.mtext.tonic.format.helper.CellsVisitor;
import de.dorrevia.mtext.tonic.format.helper.InstancePathOperator;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.view.Direction;
import de.dorrevia.mtext.tonic.view.HeaderFooterView;
import de.dorrevia.mtext.tonic.view.RowView;
import de.dorrevia.mtext.tonic.view.TableView;
import de.dorrevia.mtext.tonic.view.ViewVisitorAdapter;
import de.dorrevia.mtext.tonic.view.ViewVisitorResult;
import de.dorrevia.mtext.tonic.view.propgroup.FormattingProcessProperties;
import de.dorrevia.mtext.tonic.view.proptypes.ColumnsWidths;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * Partial formatter for one table instance. Its children are row, header and footer formatters,
 * and it also serves as the rowspan-aware parent the rows use to share spanning cells.
 */
public class PartialFormatterTable
  extends AbstractOrphanWidowPartialFormatter<Table, TableView, AbstractPartialFormatter<?, ?>>
  implements RowspanAwareParent
{
  /**
   * Returned by getName. It is also the user-data key under which getDefaultRebreakProperties
   * stores formatter data, and the prefix of TABLE_START_OPTION.
   */
  private static final String NAME = "PFTable";

  /**
   * User data key marking the formatted table instance as the start of the table,
   * which decides whether headers limited to the first table instance are shown.
   */
  public static final String TABLE_START_OPTION = NAME + ".TableStart";

  /**
   * Column widths shared by every row, header and footer formatter. They are handed to break and
   * widows options so that a continued table keeps the same columns.
   */
  private final ColumnsWidths mColumns;

  /**
   * Stays true until the first row start. The header pass and the footer measurement therefore run
   * exactly once per formatter.
   */
  private boolean mPendingHeader = true;

  /**
   * True only while footers are measured. During that time footer views are created as orphans,
   * footer formatters are not kept in mFooter, and addContentSize adds to the height counters
   * below.
   */
  private boolean mComputeFooterHeight;
  /**
   * Sum of the footer heights shown when the table breaks (ALL and ALL_BUT_LAST footers).
   */
  private int mBreakingFooterHeight;
  /**
   * Sum of the footer heights shown after the last row (ALL and LAST footers).
   */
  private int mLastFooterHeight;
  /**
   * Footer height currently taken off the breaking size, so that a later row only applies the
   * difference.
   */
  private int mAppliedFooterHeight;
  /**
   * Occurrence of the footer being visited; addContentSize reads it to pick which counter grows.
   */
  private TableFooterOccurrence mCurrentFooterOccurrence;

  /**
   * Number of view children produced by the headers, counted right after the header pass. It is
   * subtracted wherever content rows are counted.
   */
  private int mHeaderRows;
  /**
   * Last row whose start was visited; an orphans rebreak restarts from this row.
   */
  private Row mLastRow;
  private List<PartialFormatterRow> mRowFormatters = new ArrayList<PartialFormatterRow>();
  private final RowspanCellsRegister mRowspanRegister;

  private List<PartialFormatterTableHeader> mHeader;
  private List<PartialFormatterTableFooter> mFooter;
  /**
   * Saved part instance path. Header/footer processing and delayed actions use it to restore the
   * path they run in.
   */
  protected PartInstancePath.Backup mInstancePathBackup =
            InstancePathOperator.getPartInstancePathBackup();
  /**
   * Created only when the formatter reports that reformat is not enabled; when null, every
   * reformat step is skipped.
   */
  private TableReformat mReformatInfo;
  /**
   * Set once the first row formatter is pushed. If it is still false at table end, the table had
   * no rows and its view is dropped.
   */
  private boolean mHadFirstRow;
  /**
   * Set by applyRecycledView; visitTableEnd then only pops this formatter.
   */
  private boolean mRecycled;
  /**
   * True only inside processHeaderOrFooter. Header/footer start visits build formatters only while
   * it is set, and alternative break infos raised meanwhile are discarded.
   */
  private boolean mProcessingHeaderFooter;
  /**
   * Language captured at a header start and made current during the next header/footer pass, then
   * cleared.
   */
  private Language mHeaderLanguage;
  /**
   * True when this instance is the beginning of the table. It decides FIRST / ALL_BUT_FIRST header
   * visibility and marks the first row's break info.
   */
  private boolean mTableStart;
  /**
   * AUTO means the direction is still unresolved; setDefaultTextDirection can replace it later.
   */
  private TextDirection mTextDirection;

  public PartialFormatterTable(TonicFormatter formatter,
                               AbstractPartialFormatter parentFormatter,
                               Table element, TableView view,
                               DimensionsContainer dimensions,
                               Map userData) throws FormatterException
  {
    super(formatter, parentFormatter, element, view,
          dimensions, userData);

    // With no preloaded column widths this is a fresh table rather than a continuation; the
    // user-data option can also force the start flag.
    if (getLocalProperty(FormattingProcessProperties.COLUMNS_WIDTHS) == null ||
        (userData != null && userData.get(TABLE_START_OPTION) == Boolean.TRUE))
    {
      mTableStart = true;
    }
    if (!formatter.isReformatEnabled())
    {
      mReformatInfo = new TableReformat(element, this, mInstancePathBackup, mTableStart);
    }
    // Widths must be loaded first, because the rowspan register is sized by the column count.
    mColumns = loadCellWidths(element);
    mRowspanRegister = new RowspanCellsRegister(mColumns.getSize());
    // Direction lookup order: local property, then table style, then AUTO. AUTO registers this
    // formatter so the formatter can supply a default later; finishFormatting removes the
    // registration.
    mTextDirection = getLocalProperty(BidiProperties.DIRECTION);
    if (mTextDirection == null)
    {
      mTextDirection = ((TableStyle) element.getStyle()).getDirection();
    }
    if (mTextDirection == null)
    {
      mTextDirection = TextDirection.AUTO;
      formatter.pushNeedResolveDirectionTable(this);
    }
  }

  /**
   * Only an unresolved AUTO direction is replaced; an explicit LTR or RTL is kept.
   */
  public void setDefaultTextDirection(TextDirection dir)
  {
    if (mTextDirection == TextDirection.AUTO)
    {
      mTextDirection = dir;
    }
  }


  /**
   * Reuses widths carried in from a previous break. Otherwise one CellsVisitor walks headers, body
   * and footers in that order. When no last row instance is found, the current instance is used in
   * its place.
   */
  private ColumnsWidths loadCellWidths(Table element) throws FormatterException
  {
    ColumnsWidths loadedWidths = getLocalProperty(FormattingProcessProperties.COLUMNS_WIDTHS);
    if (loadedWidths != null)
    {
      return loadedWidths;
    }

    CellsVisitor cellsVisitor = new CellsVisitor(element.getColumns());
    for (TableHeader header : element.getHeaders())
    {
      loadCellWidths(cellsVisitor, header);
    }
    loadCellWidths(cellsVisitor, element);
    for (TableFooter footer : element.getFooters())
    {
      loadCellWidths(cellsVisitor, footer);
    }
    AbstractPartInstance lastRowInstance = cellsVisitor.getLastRowInstance();
    if (lastRowInstance == null)
    {
      lastRowInstance = getCurrentInstance();
    }

    return new ColumnsWidths(cellsVisitor.getWidths(), cellsVisitor.getLastRow(), lastRowInstance);
  }

  /**
   * Has no effect. The table width is set only by setTotalContentWidth, which calls the superclass
   * version with the widest row, header or footer.
   */
  void setContentWidth(int value)
  {
    // ignore
  }

  /**
   * A null element is skipped. Visitor failures are rethrown as FormatterException.
   */
  private void loadCellWidths(CellsVisitor cellsVisitor,
                              AbstractElement element)
    throws FormatterException
  {
    if (element == null)
    {
      return;
    }

    try
    {
      element.accept(cellsVisitor, null);
    }
    catch (DOMVisitorException e)
    {
      throw new FormatterException(e);
    }

  }

  protected BreakManager createBreakManager()
  {
    return new TableBreakManager();
  }

  /**
   * Breaks the whole table when it holds fewer content rows than the orphans limit. Example:
   * orphans 2, 3 view children, 2 header rows gives 1 content row, so the view is removed and a
   * reformat action re-lays the table from mLastRow. Returns true only when it broke.
   */
  private boolean orphansBreak() throws DOMVisitorException
  {
    int contentRowsCount = getView().getChildCount() - mHeaderRows;
    if (mOrphans > contentRowsCount)
    {
      if (isValidView())
      {
        removeFormattedViewAndBorderBox();
      }
      Stack<DelayedAction> actions = new Stack<DelayedAction>();
      // insert an action to replace the table with a newly broken table starting with
      // the last row
      BreakContainerOptions options = new BreakContainerOptions();
      // Space before the continued table is dropped unless keep-with-next on the parent or
      // keep-with-previous on the table asks to keep it.
      if (!getParentFormatter().getContentFlowHelper().isKeepWithNextElementEnabled()
          && !isKeepWithPrevious())
      {
        options.setShouldOmitSpacingBefore(true);
      }
      actions.push(wrap(getReformatTableAction(options)));
      // The table's own action is already on the stack, so the superclass break is told not to add
      // another.
      options.setIsElementActionProvided(true);
      popPartialFormatter();
      super.breakContainer(actions, options);
      return true;
    }
    return false;
  }

  /**
   * isRowEnd is true when the formatter's last event was the end of mLastRow, meaning that row was
   * fully formatted. The instance path is copied so later path changes do not affect the action.
   */
  private DelayedAction getReformatTableAction(BreakContainerOptions options)
  {
    TonicFormatter formatter = getFormatter();
    boolean isRowEnd = (formatter.getLastEventElement() == mLastRow &&
                        LastEventType.END.equals(formatter.getLastEventType()));
    PartInstancePath currentInstancePath = getCurrentInstancePath();
    return AbstractPartialFormatter.wrap(
        new TableReformatAction(getElement(), mLastRow, currentInstancePath.copy(),
                                isRowEnd, options),
        mInstancePathBackup);
  }

  /**
   * Content items exclude header rows and appended footer views. An empty view reports 0.
   */
  protected int currentContainerItemsCount()
  {
    int result = getView().getChildCount();
    return result == 0 ? 0 : result - mHeaderRows - getFooterItemsCount();
  }

  private int getFooterItemsCount()
  {
    return mFooter == null ? 0 : mFooter.size();
  }

  /**
   * Header and footer lists are detached before their size increments are subtracted. This means a
   * later break or reformat starts without them.
   */
  @Override
  public void removeFormattedViewAndBorderBox()
  {
    super.removeFormattedViewAndBorderBox();
    boolean isSizeFlushed = isContentSizeFlushed();
    List<PartialFormatterTableHeader> headers = mHeader;
    List<PartialFormatterTableFooter> footers = mFooter;
    mHeader = null;
    mFooter = null;
    if (headers != null)
    {
      for (PartialFormatterTableHeader header : headers)
      {
        extendedContentSizeDecrementation(header.getContentSizeIncrement(), isSizeFlushed);
      }
    }

    if (footers != null)
    {
      for (AbstractContentElementPartialFormatter footer : footers)
      {
        extendedContentSizeDecrementation(footer.getContentSizeIncrement(), isSizeFlushed);
      }
    }
  }

  /**
   * Handles a row start in order: reformat bookkeeping, the one-time header and footer pass,
   * footer space reservation, then the row view and its pushed formatter.
   */
  public DOMVisitorResult visitRowStart(Row element, Map userData) throws DOMVisitorException
  {
    if (mReformatInfo != null)
    {
      mReformatInfo.initializeRowOnce(element, userData);
    }
    if (mPendingHeader)
    {
      mPendingHeader = false;
      DefaultElementList<TableHeader> headers = getElement().getHeaders();
      // Headers are appended for real. The children they produce become mHeaderRows.
      processHeaderOrFooter(headers, false, false, false);
      mHeaderRows = getView().getChildCount();
      mComputeFooterHeight = true;
      // Footers are measured with view events switched off and processAll set, so every footer's
      // height lands in a counter. The finally block restores both switches even if measuring
      // fails.
      getViewFactory().setFireEvents(false);
      try
      {
        DefaultElementList<TableFooter> footers = getElement().getFooters();
        processHeaderOrFooter(footers, false, false, true);
      }
      finally
      {
        mComputeFooterHeight = false;
        getViewFactory().setFireEvents(true);
      }

    }
    if (mLastFooterHeight > 0 || mBreakingFooterHeight > 0)
    {
      ((TableElement) element.getParent()).getSiblingElementIndex(element, false);
      // footer height to reserve below this row
      int applyHeight;
      // Example: breaking footers 30, last footers 50. A middle row applies 30; the last content
      // row in its recorded instance applies 50.
      if (mLastFooterHeight == mBreakingFooterHeight)
      {
        applyHeight = mLastFooterHeight;
      }
      else
      {
        boolean isLastRow = (element == mColumns.getLastContentRow()
                             && getCurrentInstance() == mColumns.getLastContentRowInstance());
        if (isLastRow)
        {
          applyHeight = mLastFooterHeight;
        }
        else
        {
          applyHeight = mBreakingFooterHeight;
        }
      }
      if (mAppliedFooterHeight != applyHeight)
      {
        // Only the change is taken off. Going from 30 applied to 50 reduces the breaking size by a
        // further 20.
        int breakingSize = getBreakingSize() - applyHeight + mAppliedFooterHeight;
        mAppliedFooterHeight = applyHeight;
        // A space that is not positive is allowed only if content precedes the table or columns
        // are being rebalanced; otherwise the row is reported as not fitting.
        if (breakingSize > 0 || hasContentBefore() || isColumnRebalancing())
        {
          setBreakingSize(breakingSize);
        }
        else
        {
          produceRowDoesNotFitException();
        }
      }
    }
    mLastRow = element;
    // The row view is appended before its formatter is built, because the formatter receives it.
    RowView view = getViewFactory().appendRow(getView(), element, getElementIDOverride(userData));
    try
    {
      // The last argument tells the row whether it is the table's first row.
      PartialFormatterRow rowFormatter =
            new PartialFormatterRow(getFormatter(), this, mColumns,
                    element, view, prepareChildDimensions(element), userData, !mHadFirstRow);
      pushPartialFormatter(rowFormatter);
      mRowFormatters.add(rowFormatter);
      rowFormatter.contentFlowPropertiesBefore();
      mHadFirstRow = true;
    }
    catch (FormatterException e)
    {
      throw new DOMVisitorException(e);
    }
    return DOMVisitorResult.CONTINUE;
  }

  /**
   * True once the view holds more children than the header rows plus one, that is, at least one
   * row besides the one being formatted.
   */
  public boolean hasCommittedContent()
  {
    return getView().getChildCount() > mHeaderRows + 1;
  }

  /**
   * Design mode shows every header regardless of its occurrence. Unknown occurrences count as
   * visible.
   */
  private boolean isHeaderVisible(TableHeader tableHeader) throws DOMVisitorException
  {
    switch (tableHeader.getOccurrence())
    {
      case ALL:
        return true;

      case FIRST:
        return mTableStart || isDesignMode();

      case ALL_BUT_FIRST:
        return  !mTableStart || isDesignMode();

      default:
        return true;
    }
  }

  private boolean isDesignMode()
  {
    DesignerContext dmc = (DesignerContext)
            ContextRegistry.getInstance().get(DesignerContext.class);
    return dmc != null && dmc.isDesignModeEnabled(getElement());
  }

  /**
   * Visits headers or footers through the formatter's DOM visitor on a separate instance path.
   * processAll ignores occurrence rules, containerBreak selects break-time footer visibility, and
   * borderBoxActivation re-activates the related border box before each visible item.
   */
  protected void processHeaderOrFooter(DefaultElementList<? extends NonLeafContentElement> headersOrFooters,
                                       boolean borderBoxActivation,
                                       boolean containerBreak,
                                       boolean processAll)
          throws DOMVisitorException
  {
    mProcessingHeaderFooter = true;
    Language rowLanguage = LanguageContext.get();
    // A language captured by visitTableHeaderStart is applied for this pass. The row language is
    // restored and the capture cleared afterwards.
    if (mHeaderLanguage != null)
    {
      LanguageContext.set(mHeaderLanguage);
    }
    try
    {
      InstancePathOperator pathOperator =
        new InstancePathOperator(getCurrentInstancePath(), mInstancePathBackup);
      // Switches to a new instance path; the inner finally block switches back even when a visit
      // throws.
      pathOperator.useNewInstancePath();

      try
      {
        for (NonLeafContentElement headerOrFooter : headersOrFooters)
        {
          boolean visible = processAll;

          if (!processAll)
          {
            if (headerOrFooter instanceof TableHeader)
            {
              visible = isHeaderVisible((TableHeader) headerOrFooter);
            }
            else if (headerOrFooter instanceof TableFooter)
            {
              visible = isFooterVisible((TableFooter) headerOrFooter, containerBreak);
            }
          }

          // Nothing is visited once this table's view is no longer valid, for example after it was
          // removed by an orphans break.
          if (visible &&
              headerOrFooter != null &&
              isValidView())
          {
            if (borderBoxActivation)
            {
              activateRelatedBorderBox();
            }
            if (headerOrFooter instanceof TableFooter)
            {
              mCurrentFooterOccurrence = ((TableFooter) headerOrFooter).getOccurrence();
            }
            headerOrFooter.accept(getFormatter().getDomVisitor(), null);
          }
        }
      }
      finally
      {
        pathOperator.useOriginalInstancePath();
      }
    }
    finally
    {
      mProcessingHeaderFooter = false;
      if (mHeaderLanguage != null)
      {
        LanguageContext.set(rowLanguage);
        mHeaderLanguage = null;
      }
    }
  }

  /**
   * Finishes the table: drops row-less tables, appends the end footers, reports the size and break
   * alternatives to the parent, applies width validation and widows handling, then pops.
   */
  public DOMVisitorResult visitTableEnd(Table element, DOMVisitorResult currentResult)
    throws DOMVisitorException
  {
    if (mRecycled)
    {
      popPartialFormatter();
      return DOMVisitorResult.CONTINUE;
    }
    // A table without rows removes its view if it is attached and reports no size.
    if (!mHadFirstRow)
    {
      TableView view = getView();
      if (view.getParent() != null)
      {
        getViewFactory().removeWithAllChildren(view);
      }
      popPartialFormatter();
      return DOMVisitorResult.CONTINUE;
    }
    mRowspanRegister.finishTable();
    if (mReformatInfo != null)
    {
      mReformatInfo.setTableEnd(true);
    }
    DefaultElementList<TableFooter> footers = getElement().getFooters();
    // containerBreak is false here, so ALL and LAST footers are shown; each appended footer view
    // is flagged as a last footer.
    processHeaderOrFooter(footers, false, false, false);
    if (mFooter != null)
    {
      for (PartialFormatterTableFooter footer : mFooter)
      {
        ((HeaderFooterView) footer.getView()).setProperty(
             FormattingProcessProperties.LAST_FOOTER, Boolean.TRUE);
      }
    }
    // Wraps this table's own alternative breaks in one table-level entry passed to the parent
    // together with the content size.
    AbstractAlternativeBreakInfoContainer altBreakInfo =
            new AlternativeBreakInfoTable(element, isKeepTogether(),
                                          isKeepAlternativeBreakWithPrevious(),
                                          this, mOrphans, mWidows);

    altBreakInfo.setInnerAlternativeBreakInfo(getAlternativeBreakInfo());
    getParentFormatter().addContentSize(getContentSizeIncrement(), altBreakInfo);
    if (mReformatInfo != null)
    {
      addElementReformat(mReformatInfo);
    }
    setTotalContentWidth();
    // If widows handling rebreaks, the method returns without applying the after-flow properties
    // or popping.
    if (evaluateWidowsReformat())
    {
      // rebreak caused
      return DOMVisitorResult.CONTINUE;
    }
    contentFlowPropertiesAfter();
    popPartialFormatter();
    return DOMVisitorResult.CONTINUE;
  }

  /**
   * Mirrors isHeaderVisible for footers. ALL_BUT_LAST shows only on a break, LAST only at table
   * end, and design mode shows all.
   */
  private boolean isFooterVisible(TableFooter tableFooter, boolean containerBreak)
    throws DOMVisitorException
  {
    switch (tableFooter.getOccurrence())
    {
      case ALL:
        return true;

      case ALL_BUT_LAST:
        return containerBreak || isDesignMode();

      case LAST:
        return !containerBreak || isDesignMode();

      default:
        return true;
    }
  }

  /**
   * The table width is the widest valid row, header or footer view. Validation then runs, which
   * includes the width check below.
   */
  private void setTotalContentWidth() throws DOMVisitorException
  {
    int maxWidth = 0;
    for (PartialFormatterRow rowFormatter : mRowFormatters)
    {
      if (rowFormatter.isValidView())
      {
        maxWidth = Math.max(maxWidth, rowFormatter.getWidth());
      }
    }
    if (mHeader != null)
    {
      for (PartialFormatterTableHeader header : mHeader)
      {
        if (header.isValidView())
        {
          maxWidth = Math.max(maxWidth, header.getWidth());
        }
      }
    }
    if (mFooter != null)
    {
      for (PartialFormatterTableFooter footer : mFooter)
      {
        if (footer.isValidView())
        {
          maxWidth = Math.max(maxWidth, footer.getWidth());
        }
      }
    }
    super.setContentWidth(maxWidth);
    validate();
  }

  @Override
  protected void elementSpecificValidation() throws ElementException
  {
    super.elementSpecificValidation();
    tableWidthValidation();
  }

  /**
   * Raises an error only when the parent's horizontal overflow is ERROR and content is wider than
   * the space. Example: breaking width 500 with content 520 fails; with 500 or less it passes.
   */
  protected void tableWidthValidation() throws ElementException
  {
    HorizontalOverflow horizontalOverflow =
      getParentFormatter().getProperty(OverflowProperties.HORIZONTAL_OVERFLOW);
    if (getDimensions().getBreakingWidth() < getDimensions().getContentWidth() &&
        horizontalOverflow.equals(HorizontalOverflow.ERROR))
    {
      throw new ElementException(getElement(),
            "Table width " + getDimensions().getContentWidth() + " exceeds parent's available width " +
            getDimensions().getBreakingWidth() + ".");
    }
  }

  public String getName()
  {
    return NAME;
  }

  /**
   * Break sequence: settle the width, record reformat info, try the orphans break, drop a table
   * with no content rows, append break-time footers, report size, pop, then hand the column widths
   * to the continuation.
   */
  public DOMVisitorResult breakContainer(Stack<DelayedAction> actions,
                                         BreakContainerOptions options)
          throws DOMVisitorException
  {
    setTotalContentWidth();
    if (mReformatInfo != null)
    {
      addElementReformat(mReformatInfo);
    }

    if (hasContentBefore() && orphansBreak())
    {
      return DOMVisitorResult.CONTINUE;
    }
    TableView view = getView();
    int contentRowsCount = view.getChildCount() - mHeaderRows;
    if (contentRowsCount == 0 && isValidView())
    {
      removeFormattedViewAndBorderBox();
    }
    // Inherited flag set before the break footers so that the break border is produced for this
    // instance.
    mProducePageBreakBorder = true;
    DefaultElementList<? extends NonLeafContentElement> footers = getElement().getFooters();
    processHeaderOrFooter(footers, false, true, false);
    addAllContentSizeIncrementToParent();
    popPartialFormatter();
    contentFlowIntegrityCheckOnBreak(options);
    options.setColumnWidths(mColumns);
    return super.breakContainer(actions, options);
  }

  public TextDirection getTextDirection()
  {
    return mTextDirection;
  }

  /**
   * The widows rebreak reuses the same column widths.
   */
  protected BreakContainerOptions createWidowsReformatOptions()
  {
    BreakContainerOptions result = super.createWidowsReformatOptions();
    result.setColumnWidths(mColumns);
    return result;
  }

  /**
   * Outside processHeaderOrFooter the header's children are skipped, because headers are laid out
   * by the header pass; only the current language is recorded. The first instance marks its header
   * views as FIRST_HEADER.
   */
  public DOMVisitorResult visitTableHeaderStart(TableHeader element, Map userData)
          throws DOMVisitorException
  {
    mHeaderLanguage = LanguageContext.get();
    if (mProcessingHeaderFooter)
    {
      if (mHeader == null)
      {
        mHeader = new ArrayList<PartialFormatterTableHeader>();
      }
      HeaderFooterView headerView = createHeaderFooterView(element, userData);
      PartialFormatterTableHeader header =
        new PartialFormatterTableHeader(getFormatter(), this, element, mColumns,
                headerView, prepareChildDimensions(null));
      mHeader.add(header);
      pushPartialFormatter(header);
      if (mTableStart)
      {
        ((HeaderFooterView) header.getView()).setProperty(
                FormattingProcessProperties.FIRST_HEADER, Boolean.TRUE);
      }
      return DOMVisitorResult.CONTINUE;
    }
    return DOMVisitorResult.SKIP_CHILDREN;
  }

  /**
   * Measuring footers get a formatter that is not stored, so they never count as appended footers.
   */
  public DOMVisitorResult visitTableFooterStart(TableFooter element, Map userData)
          throws DOMVisitorException
  {
    if (mProcessingHeaderFooter)
    {
      HeaderFooterView footerView = createHeaderFooterView(element, userData);
      PartialFormatterTableFooter footer =
        new PartialFormatterTableFooter(getFormatter(), this, element, mColumns,
              footerView, prepareChildDimensions(null), mComputeFooterHeight);
      if (!mComputeFooterHeight)
      {
        if (mFooter == null)
        {
          mFooter = new ArrayList<PartialFormatterTableFooter>();
        }
        mFooter.add(footer);
      }

      pushPartialFormatter(footer);

      return DOMVisitorResult.CONTINUE;
    }
    return DOMVisitorResult.SKIP_CHILDREN;
  }

  /**
   * While measuring, an orphan view keeps the footer out of the table view.
   */
  private HeaderFooterView createHeaderFooterView(ContentElement element, Map userData)
  {
    return mComputeFooterHeight ? getViewFactory().createHeaderFooterOrphan() :
            getViewFactory().appendHeaderFooter(getView(), element, getElementIDOverride(userData));
  }

  /**
   * While measuring, the size goes to the footer counters by occurrence; otherwise it goes to the
   * superclass. Example: an ALL footer of 20 and a LAST footer of 15 give breaking 20 and last 35.
   */
  void addContentSize(int value, AlternativeBreakInfo rebreakInfo)
  {
    if (mComputeFooterHeight)
    {
      switch(mCurrentFooterOccurrence)
      {
        case ALL:
          mBreakingFooterHeight += value;
          mLastFooterHeight += value;
          break;

        case ALL_BUT_LAST:
          mBreakingFooterHeight += value;
          break;

        case LAST:
          mLastFooterHeight += value;
          break;

        default:
          // no action
      }
    }
    else
    {
      // With a single content item this is the first row of a starting table, so its break info is
      // marked as table start.
      if (mTableStart &&
          currentContainerItemsCount() == 1 &&
          rebreakInfo instanceof AlternativeBreakInfoRow)
      {
        ((AlternativeBreakInfoRow) rebreakInfo).setTableStart(true);
      }
      super.addContentSize(value, rebreakInfo);
    }

  }

  /**
   * Delayed action that lays out the table again on the next container, either from the table
   * start or up to the end of the row that broke.
   */
  private static class TableReformatAction implements DelayedAction
  {
    private final Table mTable;
    private final Row mLastRow;
    private final PartInstancePath mLastRowInstancePath;
    private final boolean mAtRowEnd;
    private BreakContainerOptions mOptions;

    public TableReformatAction(Table table, Row lastRow,
                               PartInstancePath lastRowInstancePath,
                               boolean atRowEnd, BreakContainerOptions options)
    {
      mTable = table;
      mLastRow = lastRow;
      mLastRowInstancePath = lastRowInstancePath;
      mAtRowEnd = atRowEnd;
      mOptions = options;
    }

    public Element getTargetElement()
    {
      return mTable;
    }

    public void run(final TonicFormatter target, BreakContainerOptions options,
                    Stack<DelayedAction> actions) throws DOMVisitorException
    {
      final DOMVisitor domVisitor = target.getDomVisitor();
      // With no recorded row, the table is started afresh using the rebreak properties.
      if (mLastRow == null)
      {
        mTable.startVisit(target.getTarget(),
                          getDefaultRebreakProperties(mOptions));
      }
      else
      {
        // Filter around the formatter's visitor: it suppresses the restart row's break-before,
        // stops at the end of the recorded row instance, and does not forward this table's end.
        DOMVisitor filter = new DelegatingDOMVisitor(domVisitor)
        {
          boolean mFirstRow = true;

          public DOMVisitorResult visitRowStart(Row element, Map userData)
                  throws DOMVisitorException
          {
            // Only the first row visited, and only if it is the recorded row with a break-before,
            // gets a row-level override of BREAK_BEFORE NONE. Without it, the rebreak would force
            // yet another break.
            if (mFirstRow &&
                element == mLastRow &&
                ((RowStyle) element.getStyle()).getBreakBefore() != BreakType.NONE)
            {
              // suppress the break before of the row the rebreak starts with
              if (userData == null)
              {
                userData = new HashMap();
              }
              PropertyValues props = new PropertyValues();
              props.put(ContentFlowProperties.BREAK_BEFORE, BreakType.NONE);

              userData.put("PFRow", props);
            }
            mFirstRow = false;

            return super.visitRowStart(element, userData);
          }

          public DOMVisitorResult visitRowEnd(Row element,
                                              DOMVisitorResult currentResult)
                  throws DOMVisitorException
          {
            // The row must match both by identity and by instance path, because the same row can
            // appear in several part instances.
            if (mLastRow == element &&
                target.getCurrentInstancePath().equals(mLastRowInstancePath))
            {
              super.visitRowEnd(element, currentResult);
              // If the row had not ended when the table broke, a SkippingPartialFormatter for that
              // row is pushed before aborting.
              if (!mAtRowEnd)
              {
                target.pushPartialFormatter(new SkippingPartialFormatter(target,
                                                             target.getTarget(), mLastRow));
              }
              return DOMVisitorResult.ABORT;
            }
            else
            {
              return super.visitRowEnd(element, currentResult);
            }
          }

          public DOMVisitorResult visitTableEnd(Table element,
                                                DOMVisitorResult currentResult)
                  throws DOMVisitorException
          {
            // This table's end returns CONTINUE without delegating, so it never reaches the table
            // formatter.
            if (element == mTable)
            {
              return DOMVisitorResult.CONTINUE;
            }
            return super.visitTableEnd(element, currentResult);
          }
        };
        target.visitWithFilter(mTable, filter,
                               getDefaultRebreakProperties(mOptions));
      }
    }
  }

  /**
   * Builds user data keyed by NAME: no break-before, the broken-element flag, and empty
   * space-before when the options ask to omit spacing.
   */
  static Map getDefaultRebreakProperties(BreakContainerOptions options)
  {
    Map result = new HashMap();
    PropertyValues formatterData = new PropertyValues();
    formatterData.put(ContentFlowProperties.BREAK_BEFORE, BreakType.NONE);

    if (options.isShouldOmitSpacingBefore())
    {
      formatterData.put(BackgroundBorderProperties.SPACE_BEFORE,
                        Spacing.EMPTY);
    }
    formatterData.put(FormattingProcessProperties.BROKEN_ELEMENT, Boolean.TRUE);
    result.put(NAME, formatterData);
    return result;
  }

  protected Iterable<MarkerScope> getScopes()
  {
    return Collections.singletonList(MarkerScope.TABLE);
  }

  /**
   * After shrinking, the footers are laid out again against the new size.
   */
  void decrementContentSize(int value)
  {
    super.decrementContentSize(value);
    eventualFooterReformat();
  }

  /**
   * Removes each attached footer view and its total size, then re-runs the footers as at a break,
   * with border box activation and this formatter pushed. Failures go to the global handler, and
   * view dimensions are refreshed afterwards.
   */
  private void eventualFooterReformat()
  {
    if (mFooter != null)
    {
      for (PartialFormatterTableFooter footer : mFooter)
      {
        if (((HeaderFooterView) footer.getView()).getParent() != null)
        {
          super.decrementContentSize(footer.getTotalSizeIncrement());
          getViewFactory().removeWithAllChildren(footer.getView());
        }
      }
      mFooter = null;
      try
      {
        pushPartialFormatter(this);
        DefaultElementList<TableFooter> footers = getElement().getFooters();
        processHeaderOrFooter(footers, true, true, false);
      }
      catch (DOMVisitorException e)
      {
        DOMVisitorException.globalHandler(e);
      }
      finally
      {
        popPartialFormatter();
      }
      updateViewDimensionProperties(true, true);
    }
  }

  /**
   * A duplicate of an already loaded break record is removed before the inherited loading.
   */
  protected int loadAlternativeActions(int requestedActions,
                                        Stack<DelayedAction> actions)
  {
    removeDulicatePartialBreakRecord();
    return super.loadAlternativeActions(requestedActions, actions);
  }

  /**
   * Pushes a start action that re-visits the table with the widows options. If the table keeps
   * with the previous element, the entry below it may be a first-row reformat whose table view is
   * empty; in that case the alternative break is performed on that table's parent container.
   */
  protected void addElementStartAction(Stack<DelayedAction> actions,
                                       int actionContentHeight)
  {
    BreakContainerOptions options = createWidowsReformatOptions();
    Map breakUserData = ((TableBreakManager) getBreakManager()).createNamedBreakUserData(actions, options);
    actions.push(wrap(new SimpleDelayedAction(getElement(), breakUserData, SimpleDelayedAction.VisitType.START)));
    if (isKeepAlternativeBreakWithPrevious())
    {
      // the action below the table start may rebreak the first table row
      DelayedAction previousAction = actions.get(actions.size() - 2);
      if (previousAction instanceof WrappedAction)
      {
        previousAction = ((WrappedAction) previousAction).getDelegate();
      }
      if (previousAction instanceof AlternativeBreakInfoRow.ReformatRowAction)
      {
        AlternativeBreakInfoRow.ReformatRowAction rra =
                (AlternativeBreakInfoRow.ReformatRowAction) previousAction;
        if (rra.isTableStart())
        {
          PartialFormatterTable tableFormatter = rra.getTableFormater();
          if (tableFormatter != null && tableFormatter.isViewEmpty())
          {
            AbstractContentElementPartialFormatter containerFormatter =
                    tableFormatter.getContentFormatterParent();
            containerFormatter.performAlternativeBreak(actions, actionContentHeight);
          }
        }
      }
    }
  }

  /**
   * At most one record is removed: the first formatter alternative whose break data equals a
   * loaded one. Its content is cleared first, and the labelled break leaves both loops right after
   * the removal.
   */
  private void removeDulicatePartialBreakRecord()
  {
    Stack<AlternativeBreakInfo> loadedAlternatives = getLoadedAlternativeActions();
    Stack<AlternativeBreakInfo> formatterAlternatives = getAlternativeBreakInfo();
    outer:
    for (AlternativeBreakInfo formatterBreakInfo : formatterAlternatives)
    {
      for (AlternativeBreakInfo olderBreakInfo : loadedAlternatives)
      {
        if (formatterBreakInfo.equalsBreakData(olderBreakInfo))
        {
          formatterBreakInfo.clearContent();
          formatterAlternatives.remove(formatterBreakInfo);
          break outer;
        }
      }
    }

  }

  /**
   * Consistent when the view is empty or holds at least mOrphans content items.
   */
  public boolean consistencyCheck()
  {
    return getView().isEmpty() || mOrphans <= currentContainerItemsCount();
  }

  public RowspanCellsRegister getRowspanCellsRegister()
  {
    return mRowspanRegister;
  }

  boolean isHadFirstRow()
  {
    return mHadFirstRow;
  }

  void setHadFirstRow(boolean hadFirstRow)
  {
    mHadFirstRow = hadFirstRow;
  }

  /**
   * Reformat actions are returned as they are, because getReformatTableAction already wrapped them
   * with the instance path backup.
   */
  public DelayedAction wrap(DelayedAction action)
  {
    if (action instanceof TableReformatAction)
    {
      return action;
    }
    return super.wrap(action);
  }

  /**
   * Break alternatives from header or footer content are dropped, so a break can never fall inside
   * them.
   */
  void addAlternativeBreakInfo(AlternativeBreakInfo info)
  {
    if (!mProcessingHeaderFooter)
    {
      super.addAlternativeBreakInfo(info);
    }
  }

  /**
   * A valid RTL table has every row's children reversed before the direction registration is
   * removed and the superclass finishes.
   */
  void finishFormatting()
  {
    TonicFormatter formatter = getFormatter();
    if (isValidView() && isRtl())
    {
      formatter.setRTLProcessingNeeded(true);
      TableView table = getView();
      table.accept(new TableMirror(formatter.getBoundariesRegister()), null);
    }
    formatter.popNeedResolveDirectionTable(this);
    super.finishFormatting();
  }

  protected boolean isRtl()
  {
    return mTextDirection == TextDirection.RTL;
  }

  /**
   * Reverses the child order of each row view and marks the row right-to-left; it does not descend
   * into cells.
   */
  private static class TableMirror extends ViewVisitorAdapter
  {
    private final DocumentBoundariesRegister mBoundaries;

    public TableMirror(DocumentBoundariesRegister boundaries)
    {
      mBoundaries = boundaries;
    }

    public ViewVisitorResult visitRowStart(RowView element, Map userData)
    {
      element.reverse(0, element.getChildCount(), mBoundaries);
      element.setDirection(Direction.RIGHT_TO_LEFT);
      return ViewVisitorResult.SKIP_CHILDREN;
    }
  }

  /**
   * A recycled view is used only if its height fits the breaking size; otherwise it is cleared and
   * false is returned. Example: height 200 with 10 of vertical border and padding gives content
   * size 190.
   */
  boolean applyRecycledView(TableView recycled)
  {
    if (recycled.getHeight() > getBreakingSize())
    {
      recycled.clearChildren();
      recycled.setSize(null);
      return false;
    }
    mRecycled = true;
    setContentSize(recycled.getHeight() - mDimension.getVerticalBorderPadding(true));
    contentFlowPropertiesAfter();
    getParentFormatter().addContentSize(getContentSizeIncrement(), null);
    finishFormatting();
    return true;
  }

  public ColumnsWidths getColumns()
  {
    return mColumns;
  }
}
