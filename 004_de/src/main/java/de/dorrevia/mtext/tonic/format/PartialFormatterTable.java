/*
 * Formats one table element by driving its rows, headers and footers through the DOM visitor. The
 * constructor settles column widths, text direction and optional reformat info. At the first row,
 * visitRowStart lays out the headers and measures footer heights in a detached pass with view
 * events off, then reserves the fitting footer height from the breaking size before each row
 * formatter is pushed. On a page break, breakContainer checks orphans, formats the break footers
 * and hands the column widths on; visitTableEnd formats the end footers and reports the table's
 * size and break alternatives to the parent. mProcessingHeaderFooter gates whether header and
 * footer formatters are created, and mComputeFooterHeight switches addContentSize from adding size
 * to summing footer heights.
 */
package de.dorrevia.mtext.tonic.format;

import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.LanguageContext;
import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.DesignerContext;
import de.dorrevia.mtext.tonic.dom.NonLeafContentElement;
import de.dorrevia.mtext.tonic.dom.Row;
import de.dorrevia.mtext.tonic.dom.Table;
import de.dorrevia.mtext.tonic.dom.TableFooter;
import de.dorrevia.mtext.tonic.dom.TableHeader;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.DefaultElementList;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.ElementException;
import de.dorrevia.mtext.tonic.dom.marker.MarkerScope;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.style.PropertyValues;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BackgroundBorderProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BidiProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.ContentFlowProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.OverflowProperties;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BreakType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.HorizontalOverflow;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Spacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.TableFooterOccurrence;
import de.dorrevia.mtext.tonic.dom.style.proptypes.TableHeaderOccurrence;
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
 * Formatter for tables. It coordinates the formatting of headers, footers and rows.
 */
public class PartialFormatterTable extends
        AbstractOrphanWidowPartialFormatter<Table,TableView,AbstractPartialFormatter<?,?>> implements RowspanAwareParent
{

    /**
     * Key under which getDefaultRebreakProperties stores its property overrides in the rebreak
     * user data; it also prefixes the option key below.
     */
    private static final String NAME = "PFTable";
	/**
	 * The constructor compares the user data value with Boolean.TRUE by identity, so only that
	 * exact constant marks a table start when column widths were carried in.
	 */
	public static final String TABLE_START_OPTION = NAME + ".TableStart";


	/** Array of cell widths */
    private final ColumnsWidths mColumns;
    
	/** Whether a table header is to be formatted before the next row. */ 
    private boolean mPendingHeader = true;

    /** Whether the footer height is to be computed. */ 
    private boolean mComputeFooterHeight;

    /** Sum of height of all footers shown when the table breaks. */
    private int mBreakingFooterHeight;

    /** Sum of height of all footers shown at the end of the table. */
    private int mLastFooterHeight;
    
    /** The currently provided reserve for footers when formatting rows. */
    private int mAppliedFooterHeight;
    
    /** Occurrence type of currently processed footer. */
    private TableFooterOccurrence mCurrentFooterOccurrence;

    /** Number of rows for table headers.  */
    private int mHeaderRows;

    /** The last row formatted. */
	private Row mLastRow;

	/** Formatters for rows. */
	private List<PartialFormatterRow> mRowFormatters = new ArrayList<PartialFormatterRow>();
	
	/** Register for rowspan cells. */
	private final RowspanCellsRegister mRowspanRegister;
	
	/** Formatters of current table headers if any. */
	private List<PartialFormatterTableHeader> mHeader;

	/** Formatters of current table footers if any. */
	private List<PartialFormatterTableFooter> mFooter;

    /** Backup of the part instance path. */
    protected PartInstancePath.Backup mInstancePathBackup = InstancePathOperator.getPartInstancePathBackup();
	
    /** Information for reformatting table according to widows/orphans setting. */
	private TableReformat mReformatInfo;
	
	/** Flag that table has at least one row formatted. */
	private boolean mHadFirstRow;
	
    /** Whether a recycled view was applied. */
    private boolean mRecycled;
	
    /** Whether a header or footer is currently being formatted. */
    private boolean mProcessingHeaderFooter;
    
    /**
     * Language in effect when a header element was last visited; the next header/footer pass
     * applies it, then restores the row language and resets this to null.
     */
    private Language mHeaderLanguage;

	/**
	 * True when this formatter begins the table rather than continuing it after a break; it drives
	 * FIRST and ALL_BUT_FIRST header visibility, the FIRST_HEADER marker and the table-start flag
	 * on the first row's break info.
	 */
	private boolean mTableStart;
	
	/**
	 * AUTO means the direction is still unresolved and setDefaultTextDirection may replace it;
	 * only RTL makes finishFormatting mirror the rows.
	 */
	private TextDirection mTextDirection;
    
	/**
	 * Constructor.
	 * 
	 * @param formatter
	 * @param parentFormatter
	 * @param element
	 * @param view
	 * @param dimensions
	 * @param userData
	 * @throws FormatterException 
	 */
    public PartialFormatterTable(TonicFormatter formatter, AbstractPartialFormatter parentFormatter, Table element,
            TableView view, DimensionsContainer dimensions, Map userData) throws FormatterException
    {
        super(formatter, parentFormatter, element, view, dimensions, userData);
        // Because && binds tighter than ||, this is a start when no column widths were carried in,
        // or when the user data holds TABLE_START_OPTION as TRUE.
        mTableStart = getLocalProperty(FormattingProcessProperties.COLUMNS_WIDTHS) == null ||
        		userData != null && userData.get(TABLE_START_OPTION) == Boolean.TRUE;
        // mReformatInfo is created only when isReformatEnabled() returns false; every later use
        // checks it for null first.
        if (!formatter.isReformatEnabled()) {
	        mReformatInfo = new TableReformat(element, this, mInstancePathBackup, mTableStart);
        }

        // Widths must be loaded before the rowspan register is built, because the register is
        // sized by the column count.
        mColumns = loadCellWidths(element);
        mRowspanRegister = new RowspanCellsRegister(mColumns.getSize());
        
        // determine direction
        mTextDirection = getLocalProperty(BidiProperties.DIRECTION);
        // Direction lookup order: the local BIDI property, then the element style, and if both are
        // null, AUTO with the table registered at the formatter for later resolution;
        // finishFormatting removes that registration.
        if (mTextDirection == null) {
        	mTextDirection = element.getStyle().getDirection();
        }
        if (mTextDirection == null)
        {
        	mTextDirection = TextDirection.AUTO;
        	formatter.pushNeedResolveDirectionTable(this);
        }
	}

    
	/**
	 * Applies a direction resolved after construction; once a concrete direction is set, later
	 * calls leave it unchanged.
	 */
	public void setDefaultTextDirection(TextDirection dir) {
		// text direction can only be set while it is unresolved
    	if (mTextDirection == TextDirection.AUTO) {
    		mTextDirection = dir;
    	}
	}


	/**
	 * Widths carried in the local COLUMNS_WIDTHS property are reused as they are; otherwise one
	 * shared CellsVisitor measures the headers, then the table body, then the footers, in that
	 * order.
	 */
	private ColumnsWidths loadCellWidths(Table element) throws FormatterException
    {
		ColumnsWidths loadedWidths = this.getLocalProperty(FormattingProcessProperties.COLUMNS_WIDTHS);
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
        // When the visitor saw no row instance, the current part instance is used, so the last-row
        // test in visitRowStart still has an instance to compare with.
        AbstractPartInstance lastRowInstance = cellsVisitor.getLastRowInstance();
        if (lastRowInstance == null)
        {
        	lastRowInstance = getCurrentInstance();
        }
        
        return new ColumnsWidths(cellsVisitor.getWidths(), cellsVisitor.getLastRow(), lastRowInstance);
    }


	/**
	 * Widths reported by children are ignored here; setTotalContentWidth sets the width through
	 * the superclass method once all rows, headers and footers are formatted.
	 */
	@Override
	void setContentWidth(int width)
	{
		// table shall have a content width as wide as the widest row/header/footer
	}


	/**
	 * A null element is skipped; DOM visitor failures are rethrown as FormatterException so the
	 * constructor reports a single exception type.
	 */
	private void loadCellWidths(CellsVisitor cellsVisitor, AbstractElement element) throws FormatterException
    {
        if (element != null) {
	        try
	        {
	            element.accept(cellsVisitor, null);
	        }
	        catch (DOMVisitorException e)
	        {
	            throw new FormatterException(e);
	        }
        }
    }
    

    /**
     * addElementStartAction casts getBreakManager() to TableBreakManager, so that cast depends on
     * this override.
     */
    @Override
    protected BreakManager createBreakManager()
    {
        return new TableBreakManager();
    }
    
    
    /**
     * If orphans rule is violated apply table reformat behavior.
     */
    private boolean orphansBreak() throws DOMVisitorException
    {
        // Body rows are the view children minus header rows. Example: with mOrphans 2, three
        // children and two header rows leave one body row; since 2 > 1, the table is removed from
        // this page and restarted through a reformat action.
        int contentRowsCount = getView().getChildCount() - mHeaderRows;
        if (mOrphans > contentRowsCount)
        {
            // Only a still-valid view is removed, together with its header and footer size
            // increments.
            if (isValidView()) {
            	removeFormattedViewAndBorderBox();
            }
            
            Stack<DelayedAction> actions = new Stack<DelayedAction>();
            BreakContainerOptions options = new BreakContainerOptions();
        	// The restarted table drops its spacing before, unless the parent flow keeps the
        	// previous element with this one or the table itself is keep-with-previous.
        	if (!getParentFormatter().getContentFlowHelper().isKeepWithNextElementEnabled()
        			&& !isKeepWithPrevious())
        	{
	            options.setShouldOmitSpacingBefore(true);
        	}
            // The reformat action goes on the stack before the options flag that an element action
            // is already provided.
            actions.push(wrap(getReformatTableAction(options)));
            options.setIsElementActionProvided(true);
            // As in breakContainer below, this formatter is popped before the superclass break
            // runs.
            popPartialFormatter();
            super.breakContainer(actions, options);
            return true;
        }
        return false;
    }


	/**
	 * isRowEnd is true when the formatter's last event was the END of mLastRow, meaning that row
	 * finished; the action then stops after it without pushing a skipping formatter.
	 */
	private DelayedAction getReformatTableAction(BreakContainerOptions options)
	{
		TonicFormatter formatter = getFormatter();
		boolean isRowEnd = formatter.getLastEventElement() == mLastRow && 
				LastEventType.END.equals(formatter.getLastEventType());
		PartInstancePath currentInstancePath = getCurrentInstancePath();
		
		// The instance path is copied so that later changes to the live path leave the action's
		// stop position unchanged; the static wrap pairs it with mInstancePathBackup.
		return AbstractPartialFormatter.wrap(new TableReformatAction(getElement(), mLastRow, 
				currentInstancePath.copy(), isRowEnd, options), mInstancePathBackup);
	}


    @Override
    protected int currentContainerItemsCount()
    {
        // An empty view reports zero, which keeps the header and footer subtraction from going
        // negative. Example: six children, one header row and one footer formatter give 6 - 1 - 1
        // = 4 body items.
        int result = getView().getChildCount();
        return result == 0 ? 0 : result - mHeaderRows - getFooterItemsCount();
    }

    
    /**
     * Return the amount of items in the table footer.
     * 
     * @return
     */
    private int getFooterItemsCount()
    {
        // Counts footer formatters, not view rows; while footers are only measured, mFooter stays
        // untouched and contributes nothing.
        return mFooter == null ? 0 : mFooter.size();
    }


    /** 
     * Remove the formatted view.
     * 
     * {@inheritDoc}
     */
    @Override
    public void removeFormattedViewAndBorderBox()
    {
		// The flush state is read after the superclass removal, and both lists are detached before
		// each header's and footer's size increment is subtracted from the table's content size.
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

    
    /** {@inheritDoc} */
    @Override
    public DOMVisitorResult visitRowStart(Row element, Map userData) throws DOMVisitorException
    {
		// The reformat info is handed every row, and initializeRowOnce is called each time.
		if (mReformatInfo != null) {
			mReformatInfo.initializeRowOnce(element, userData);
		}

        // Headers and the footer measurement are done once, lazily at the first row, so a table
        // whose rows never start gets neither.
        if (mPendingHeader)
        {
            mPendingHeader = false;
            DefaultElementList<TableHeader> headers = getElement().getHeaders();
            processHeaderOrFooter(headers, false, false, false);
            // Every view child present right after the header pass counts as a header row;
            // body-row counts elsewhere subtract this number.
            mHeaderRows = getView().getChildCount();

            // During measurement, visitTableFooterStart builds detached views and keeps no
            // formatters, and addContentSize sums heights by occurrence. processAll is true, so
            // every footer is measured whatever its occurrence, and the finally block restores
            // both the flag and the event firing even on failure.
            mComputeFooterHeight = true;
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
        
        // Picks the footer reserve that applies after this row. Example: an ALL footer of 20 and a
        // LAST footer of 15 give mLastFooterHeight 35 and mBreakingFooterHeight 20; ordinary rows
        // reserve 20, and the last content row, matched by element and part instance, reserves 35.
        if (mLastFooterHeight > 0 || mBreakingFooterHeight > 0)
        {

        	int applyHeight; 
	    	element.getParent().getSiblingElementIndex(element,false);
	    	if (mLastFooterHeight == mBreakingFooterHeight)
	    	{
	    		applyHeight = mLastFooterHeight;
	    	}
	    	else
	    	{
	    		boolean isLastRow = 
	    			element == mColumns.getLastContentRow() && 
	    			getCurrentInstance() == mColumns.getLastContentRowInstance();
	    		
	    		if (isLastRow)
	    		{
	        		applyHeight = mLastFooterHeight;
	        	}
	        	else
	        	{
	        		applyHeight = mBreakingFooterHeight;
	        	}
	    	}
			// Only a change of reserve touches the breaking size: the applied reserve is given
			// back and the new one taken. Example: a breaking size of 500 with 20 applied,
			// switching to 35, gives 500 - 35 + 20 = 485.
			if (mAppliedFooterHeight != applyHeight)
    		{
				int breakingSize = 
    				getBreakingSize() - applyHeight + mAppliedFooterHeight;
				mAppliedFooterHeight = applyHeight;
				// mAppliedFooterHeight is already updated at this point; with no room left, no
				// content before the table and no column rebalancing, the row is reported as not
				// fitting instead of storing a non-positive size.
				if (breakingSize <= 0 && !hasContentBefore() && !isColumnRebalancing())
				{
    					produceRowDoesNotFitException();
				}
				else
				{
					setBreakingSize(breakingSize);
				}
    		}
        }

        // mLastRow feeds the reformat action and its row-end test in getReformatTableAction.
        mLastRow = element;
        RowView view = getViewFactory().appendRow(getView(), element, getElementIDOverride(userData));
        try
        {
            // The last argument is true only for the first row this formatter handles;
            // mHadFirstRow also tells visitTableEnd that the table is not empty.
            PartialFormatterRow rowFormatter = new PartialFormatterRow(
            		getFormatter(), this, mColumns, element, view, 
                    prepareChildDimensions(element), userData, !mHadFirstRow);
            pushPartialFormatter(rowFormatter);
            // mRowFormatters is scanned by setTotalContentWidth for the widest valid row.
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
    

    /** {@inheritDoc} */
    @Override
    public boolean hasCommittedContent() 
    { 
        // Content counts as committed only when more than one child sits above the header rows, so
        // a single first row is not enough.
        if (getView().getChildCount() > mHeaderRows + 1) 
        {
            return true;
        } 
        else 
        {
            return false;
        }
    }
    

    /**
     * Check whether a header is to be processed.
     */
    private boolean isHeaderVisible(TableHeader tableHeader) throws DOMVisitorException
    {
        // ALL is always shown; ALL_BUT_FIRST is hidden at the table start outside design mode;
        // FIRST is shown only at the table start or in design mode. Any other value falls through
        // to visible.
        TableHeaderOccurrence occurrence = tableHeader.getOccurrence();
        switch (occurrence) {
            case ALL : return true;
            case ALL_BUT_FIRST : 
            	if (mTableStart && !isDesignMode())
            	{
            		return false;
            	}
            	else
            	{
            		return true;
            	}
            case FIRST : 
                if (mTableStart || isDesignMode())
                {
            		return true;
                }
            	else
            	{
            		return false;
            	}
        }
        // default is visible
        return true;
    }

    
    private boolean isDesignMode()
    {
		// Without a registered DesignerContext, design mode counts as off.
		DesignerContext dmc = ContextRegistry.getInstance().get(DesignerContext.class);
		if (dmc != null && dmc.isDesignModeEnabled(getElement()))
        { 
        	return true;
        }
		return false;
    }


    /**
     * Process DOM tree of table headers or footers.
     * @param headersOrFooters
     * @param borderBoxActivation Whether border box needs to be activated.
     * @param containerBreak Whether the container is broken.
     * @param processAll Whether all elements are processed regardless of their occurrence.
     * @throws DOMVisitorException 
     */
	protected void processHeaderOrFooter(DefaultElementList<? extends NonLeafContentElement> headersOrFooters, 
			boolean borderBoxActivation, boolean containerBreak, boolean processAll) throws DOMVisitorException
    {
		// While this flag is set, header and footer start events create formatters, and
		// addAlternativeBreakInfo drops incoming entries; the outer finally resets it.
		mProcessingHeaderFooter = true;
		Language rowLanguage = LanguageContext.get();
		if (mHeaderLanguage != null)
		{
			LanguageContext.set(mHeaderLanguage);
		}
		try
		{
			// Headers and footers are visited under a fresh instance path, restored in the inner
			// finally, so their dynamic content leaves the row path unchanged.
			InstancePathOperator pathOperator = new InstancePathOperator(getCurrentInstancePath(), mInstancePathBackup);
			
            // header may contain dynamic content
            pathOperator.useNewInstancePath();
            try
            {
	            for (NonLeafContentElement headerOrFooter : headersOrFooters)
	            {
	            	// processAll forces visibility; otherwise each header or footer is judged by
	            	// its occurrence and, for footers, by whether the container is breaking.
	            	boolean visible = processAll;
	            	if (!processAll)
	            	{
		            	if (headerOrFooter instanceof TableHeader)
		            	{
		            		visible = isHeaderVisible((TableHeader)headerOrFooter);
		            	}
		            	else if (headerOrFooter instanceof TableFooter)
		            	{
		            		visible = isFooterVisible((TableFooter)headerOrFooter, containerBreak);
		            	}
	            	}
	            	// Null entries are skipped, and nothing more is formatted once this table's
	            	// view is no longer valid.
	            	if (visible && headerOrFooter != null && isValidView())
	                {
	            		if(borderBoxActivation) 
	            		{
	            			activateRelatedBorderBox();
	            		}
	            		if (headerOrFooter instanceof TableFooter)
	            		{
	            			// The occurrence is stored before the visit, because addContentSize
	            			// reads it to sort measured heights into the break and end sums.
	            			mCurrentFooterOccurrence = ((TableFooter)headerOrFooter).getOccurrence();
	            		}
	                    // The visit goes through the formatter's main DOM visitor, which leads to
	                    // visitTableHeaderStart or visitTableFooterStart below.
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
     * Add table size to surrounding container. 
     * 
     * {@inheritDoc}
     */
    @Override
    public DOMVisitorResult visitTableEnd(Table element, DOMVisitorResult currentResult)
            throws DOMVisitorException
    {
    	// A recycled table already reported its size in applyRecycledView, so only the formatter
    	// is popped.
    	if (mRecycled)
    	{
    		popPartialFormatter();
    		return DOMVisitorResult.CONTINUE;
    	}

        // A table that never formatted a row is removed from its parent view, without size,
        // footers or break info.
        if (!mHadFirstRow)
        {
            // a table without rows is removed
            TableView view = getView();
            if (view.getParent() != null)
            {
            	getViewFactory().removeWithAllChildren(view);
            }
            
            popPartialFormatter();
            return DOMVisitorResult.CONTINUE;
        }
        // The rowspan register is finished before the end footers are formatted.
        mRowspanRegister.finishTable();
        
        if (mReformatInfo != null)
        {
        	mReformatInfo.setTableEnd(true);
        }
        
        DefaultElementList<TableFooter> footers = getElement().getFooters();
		// containerBreak is false here, so ALL and LAST footers appear and ALL_BUT_LAST ones do
		// not; each formatted footer is then marked as a last footer.
		processHeaderOrFooter(footers, false, false, false);
		if (mFooter != null)
		{
			for (PartialFormatterTableFooter footer : mFooter)
			{
				footer.getView().setProperty(FormattingProcessProperties.LAST_FOOTER, Boolean.TRUE);
			}
		}

        // The table-level break info carries keep-together, keep-with-previous, orphans and
        // widows, and wraps the break infos this formatter collected from its rows.
        AbstractAlternativeBreakInfoContainer altBreakInfo = 
        	new AlternativeBreakInfoTable(
        			element, isKeepTogether(), isKeepAlternativeBreakWithPrevious(), this, mOrphans, mWidows);
        altBreakInfo.setInnerAlternativeBreakInfo(getAlternativeBreakInfo());
        getParentFormatter().addContentSize(getContentSizeIncrement(), altBreakInfo);
        
        if (mReformatInfo != null)
        {
        	addElementReformat(mReformatInfo);
        }
        
        // Width is settled before the widows check, since that path returns early.
        setTotalContentWidth();
        
        // When a widows reformat is taken, this method returns without applying the after-flow
        // properties or popping the formatter.
        if (evaluateWidowsReformat())
        {
        	return DOMVisitorResult.CONTINUE;
        }

        contentFlowPropertiesAfter();
        popPartialFormatter();
        return DOMVisitorResult.CONTINUE;
    }


    /**
     * Evaluate whether a footer is to be added.
     * 
     * @param tableFooter
     * @param containerBreak Whether the footer is added because the container is broken.
     * @return
     * @throws DOMVisitorException
     */
    private boolean isFooterVisible(TableFooter tableFooter, boolean containerBreak) throws DOMVisitorException
    {
        // LAST footers are hidden on a break and ALL_BUT_LAST footers at the table end, both only
        // outside design mode; ALL and unknown values are shown.
        TableFooterOccurrence occurrence = tableFooter.getOccurrence();
        switch (occurrence) {
            case ALL : return true;
            case LAST : 
            	if (containerBreak && !isDesignMode())
            	{
            		return false;
            	}
            	else
            	{
            		return true;
            	}
            case ALL_BUT_LAST : 
            	if (!containerBreak && !isDesignMode())
            	{
	        		return false;
	        	}
	        	else
	        	{
	        		return true;
	        	}
        }
        // default is visible
        return true;
    }
    

    /**
     * Determine content width and adjust to width of table if needed.
     * 
     * @throws DOMVisitorException
     */
    private void setTotalContentWidth() throws DOMVisitorException 
    {
        // Width is the maximum over valid row, header and footer views, with invalid ones ignored;
        // validate() then runs the checks, including the table width check.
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
    
    
    /** 
     * Specific validations for tables.
     * {@inheritDoc}
     */
    @Override
    protected void elementSpecificValidation() throws ElementException
    {
        super.elementSpecificValidation();
        tableWidthValidation();
    }


    /**
     * Table width validation.
     * 
     * @throws ElementException If overflow is set to ERROR mode and there is a overflow.
     */
    protected void tableWidthValidation() throws ElementException
    {
        // An error is raised only when the content width exceeds the breaking width and the
        // parent's horizontal overflow is ERROR; other modes accept the overflow.
        HorizontalOverflow horizontalOverflow = getParentFormatter().getProperty(OverflowProperties.HORIZONTAL_OVERFLOW);
        if (getDimensions().getBreakingWidth() < getDimensions().getContentWidth() && 
                horizontalOverflow.equals(HorizontalOverflow.ERROR))
        {
            throw new ElementException(getElement(), "Table width " + getDimensions().getContentWidth() + 
                " exceeds parent's available width " + getDimensions().getBreakingWidth() + ".");
        }
    }
    

    
    @Override
    public String getName()
    {
        return NAME;
    }
    

    /**
     * Adds the footers for the break, applies the orphans rule and passes the column widths on.
     * {@inheritDoc}
     */
    @Override
    public DOMVisitorResult breakContainer(Stack<DelayedAction> actions, BreakContainerOptions options) throws DOMVisitorException
    {
    	// Order matters: settle the width, register reformat info, try the orphans restart, drop a
    	// header-only view, add break footers, report size, pop, check the flow, then pass the
    	// columns on.
    	setTotalContentWidth();

        if (mReformatInfo != null)
        {
            addElementReformat(mReformatInfo);
        }

        // The orphans rule applies only when there is content before the table; otherwise it stays
        // on this page, even with too few rows.
        if (hasContentBefore() && orphansBreak())
        {
        	return DOMVisitorResult.CONTINUE;
        }
        
        TableView view = getView();
        int contentRowsCount = view.getChildCount() - mHeaderRows;

        // With zero body rows, only headers would remain on the page, so the view and their sizes
        // are removed.
        if (contentRowsCount == 0 && isValidView())
        {
            removeFormattedViewAndBorderBox();
        }
        mProducePageBreakBorder = true;
        DefaultElementList<? extends NonLeafContentElement> footers = getElement().getFooters();
		// containerBreak is true, so ALL and ALL_BUT_LAST footers are formatted at the break and
		// LAST ones are skipped.
		processHeaderOrFooter(footers, false, true, false);
		
		addAllContentSizeIncrementToParent();
        
        popPartialFormatter();

        contentFlowIntegrityCheckOnBreak(options);
        // mColumns travels with the options, and the constructor treats a table with carried
        // COLUMNS_WIDTHS as a continuation unless flagged otherwise.
        options.setColumnWidths(mColumns);
        DOMVisitorResult result = super.breakContainer(actions, options);
        return result;
    }

    
    /**
     * Return the text direction of the table.
     * 
     * @return Direction or <code>null</code>.
     */
	public TextDirection getTextDirection()
	{
		return mTextDirection;
	}


    @Override
	protected BreakContainerOptions createWidowsReformatOptions()
	{
		BreakContainerOptions result = super.createWidowsReformatOptions();
		// The widows restart receives the same column widths as a regular break.
		result.setColumnWidths(mColumns);
		return result;
	}


    /** 
     * During header or footer processing create a header formatter. Header formatters are added to the 
     * list of headers.
     * {@inheritDoc}
     */
    @Override
    public DOMVisitorResult visitTableHeaderStart(TableHeader element, Map userData) throws DOMVisitorException
    {
    	// The language is captured even when the header's children are skipped below.
    	mHeaderLanguage = LanguageContext.get();
    	// Outside processHeaderOrFooter, header content in the regular traversal is skipped, since
    	// headers are formatted only on demand.
    	if (mProcessingHeaderFooter)
    	{	
	    	if (mHeader == null)
	    	{
	    		mHeader = new ArrayList<PartialFormatterTableHeader>();
	    	}
	        HeaderFooterView headerView = createHeaderFooterView(element, userData);
	        PartialFormatterTableHeader header = new PartialFormatterTableHeader(
	        		getFormatter(), this, element, mColumns, headerView, prepareChildDimensions(null));
	        mHeader.add(header);
	        pushPartialFormatter(header);
            // Only the header of the table start gets the FIRST_HEADER marker.
            if (mTableStart)
            {
            	header.getView().setProperty(FormattingProcessProperties.FIRST_HEADER, Boolean.TRUE);
            }
	        return DOMVisitorResult.CONTINUE;
    	}
        return DOMVisitorResult.SKIP_CHILDREN;
    }


    /** {@inheritDoc} */
    @Override
    public DOMVisitorResult visitTableFooterStart(TableFooter element, Map userData)
            throws DOMVisitorException
    {

    	if (mProcessingHeaderFooter)
    	{	
	        HeaderFooterView footerView = createHeaderFooterView(element, userData);
	        PartialFormatterTableFooter footer = new PartialFormatterTableFooter(getFormatter(), this, element, 
	        		mColumns, footerView, prepareChildDimensions(null), mComputeFooterHeight);
	        // Footers built while measuring are not kept in mFooter, so they add no footer items
	        // and are not removed or reformatted later.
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


	private HeaderFooterView createHeaderFooterView(ContentElement element, Map userData)
	{
    	// A detached orphan view is used while measuring, so measured footers never enter the
    	// table view; otherwise the view is appended to the table.
    	return mComputeFooterHeight ? 
    			getViewFactory().createHeaderFooterOrphan() : 
    			getViewFactory().appendHeaderFooter(getView(), element, getElementIDOverride(userData));
	}
	
	
    /**
     * While footer heights are computed, the sizes are summed up according to the footer occurrence,
     * so that the footer height can be reserved for each row.
     * 
     * {@inheritDoc}
     */
    @Override
    void addContentSize(int value, AlternativeBreakInfo rebreakInfo)
    {
        // While measuring, heights are summed by occurrence. Example: ALL 20, LAST 15 and
        // ALL_BUT_LAST 10 give 30 for breaks and 35 for the end.
        if (mComputeFooterHeight)
        {
        	// This switch has no default, so another occurrence adds to neither sum.
        	switch (mCurrentFooterOccurrence) {
        		case ALL :
        			mBreakingFooterHeight += value;
        			mLastFooterHeight += value;
        			break;
        		case LAST :
        			mLastFooterHeight += value;
        			break;
        		case ALL_BUT_LAST :
        			mBreakingFooterHeight += value;
        	}
        }
        else
        {
        	// At the table start, the break info of the only body item is marked as table start,
        	// which addElementStartAction checks on a ReformatRowAction.
        	if (mTableStart && currentContainerItemsCount() == 1 && 
        			rebreakInfo instanceof AlternativeBreakInfoRow)
        	{
        		((AlternativeBreakInfoRow)rebreakInfo).setTableStart(true);
        	}
            super.addContentSize(value, rebreakInfo);
        }
    }


	/**
	 * The rebreak user data holds, under NAME, BREAK_BEFORE set to NONE, SPACE_BEFORE set to EMPTY
	 * when the options ask to omit it, and BROKEN_ELEMENT set to true.
	 */
	static Map getDefaultRebreakProperties(BreakContainerOptions options)
    {
    	Map result = new HashMap();
    	PropertyValues formatterData = new PropertyValues();
    	formatterData.put(ContentFlowProperties.BREAK_BEFORE, BreakType.NONE);
    	if (options.isShouldOmitSpacingBefore())
    	{
    		formatterData.put(BackgroundBorderProperties.SPACE_BEFORE, Spacing.EMPTY);
    	}
    	formatterData.put(FormattingProcessProperties.BROKEN_ELEMENT, Boolean.TRUE);
        result.put(NAME, formatterData);
        return result;
    }


	@Override
    protected Iterable<MarkerScope> getScopes() 
	{
	    return Collections.singletonList(MarkerScope.TABLE);
    }

	
	@Override
	void decrementContentSize(int value) {
		// Any shrinking of the table's content triggers a new layout of its footers.
		super.decrementContentSize(value);
		eventualFooterReformat();
	}


	/**
	 * Each attached footer's total size is removed through super.decrementContentSize, which
	 * avoids re-entering this method, and its view is deleted; the footers are then formatted
	 * again as break footers with border box activation.
	 */
	private void eventualFooterReformat() 
	{
		if (mFooter != null)
		{
			// remove the footers formatted so far and format them again
			for (PartialFormatterTableFooter footer : mFooter)
			{
				if (footer.getView().getParent() != null)
				{
					super.decrementContentSize(footer.getTotalSizeIncrement());
					getViewFactory().removeWithAllChildren(footer.getView());
				}
			}
			mFooter = null;
			
			try
			{
				// This formatter is pushed so that the footer visits reach it; visitor failures go
				// to the global handler, and the finally block pops it again.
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
        
			// After reformatting, the view's dimension properties are updated with both flags
			// true.
			updateViewDimensionProperties(true, true);
		}
	}


	@Override
	protected int loadAlternativeActions(int requestedActions, Stack<DelayedAction> actions)
	{
		// Duplicates of already loaded break records are dropped before the superclass loads the
		// alternatives.
		removeDulicatePartialBreakRecord();
		return super.loadAlternativeActions(requestedActions, actions);
	}


	@Override
	protected void addElementStartAction(Stack<DelayedAction> actions, int actionContentHeight)
	{
		// The table start action is pushed with named break user data from the table break manager
		// and the widows options, including column widths.
		BreakContainerOptions options = createWidowsReformatOptions();
		Map breakUserData = ((TableBreakManager) getBreakManager()).createNamedBreakUserData(actions, options);
		actions.push(wrap(new SimpleDelayedAction(getElement(), breakUserData, SimpleDelayedAction.VisitType.START)));
		
		// if table start shall be kept together we look whether previous row is keep-with-next and table has also 
		// nothing on current page, if so we have to handle breakage of previous row rather than breakage of whole 
		// table.
		if (isKeepAlternativeBreakWithPrevious())
		{
			// size() - 2 is the entry just below the table start action pushed above, so this path
			// needs at least two actions on the stack.
			DelayedAction previousAction = actions.get(actions.size() - 2);
			if (previousAction instanceof AbstractPartialFormatter.WrappedAction)
			{
				previousAction = ((AbstractPartialFormatter.WrappedAction)previousAction).getDelegate();
			}
			if (previousAction instanceof AlternativeBreakInfoRow.ReformatRowAction)
			{
				AlternativeBreakInfoRow.ReformatRowAction rra = 
					(AlternativeBreakInfoRow.ReformatRowAction)previousAction;
				if (rra.isTableStart())
				{
					PartialFormatterTable tableFormatter = rra.getTableFormater();
					// The alternative break moves to the row's container only when that row starts
					// a table whose view is still empty.
					if (tableFormatter != null && tableFormatter.isViewEmpty())
					{
						AbstractContentElementPartialFormatter containerFormatter = tableFormatter.getContentFormatterParent();
						containerFormatter.performAlternativeBreak(actions, actionContentHeight);
					}
				}
			}
		}
	}


	/**
	 * Only the first matching record is cleared and removed; returning at once also stops
	 * iterating over the stack after changing it.
	 */
	private void removeDulicatePartialBreakRecord()
	{
		Stack<AlternativeBreakInfo> loadedAlternatives = getLoadedAlternativeActions();
		
		Stack<AlternativeBreakInfo> formatterAlternatives = getAlternativeBreakInfo();

		for (AlternativeBreakInfo formatterBreakInfo : formatterAlternatives) {
			for (AlternativeBreakInfo olderBreakInfo : loadedAlternatives) {
				if (formatterBreakInfo.equalsBreakData(olderBreakInfo)) {
					// remove elements
					formatterBreakInfo.clearContent();
					formatterAlternatives.remove(formatterBreakInfo);
					return;
				}
			}
		}
	}
	
	
	@Override
	public boolean consistencyCheck()
	{
        // The state is inconsistent when the view has content but fewer body items than the
        // orphans setting requires.
        if (!getView().isEmpty() && mOrphans > currentContainerItemsCount())
        {
        	return false;
        }
    	return true;
	}


	@Override
	public RowspanCellsRegister getRowspanCellsRegister()
	{
		return mRowspanRegister;
	}


	/**
	 * @return the hadFirstRow
	 */
	boolean isHadFirstRow()
	{
		return mHadFirstRow;
	}


	/**
	 * @param hadFirstRow the hadFirstRow to set
	 */
	void setHadFirstRow(boolean hadFirstRow)
	{
		mHadFirstRow = hadFirstRow;
	}
	
	
	@Override
	public DelayedAction wrap(DelayedAction action)
	{
		// TableReformatAction instances pass through unchanged; every other action gets the
		// superclass wrapping.
		if (action instanceof TableReformatAction)
		{
			return action;
		}
		else
		{
			return super.wrap(action);
		}
	}

	
	@Override
	void addAlternativeBreakInfo(AlternativeBreakInfo info)
	{
		// Break infos produced while headers or footers are formatted are dropped, so only body
		// rows offer alternative breaks.
		if (!mProcessingHeaderFooter)
		{
			super.addAlternativeBreakInfo(info);
		}
	}
	
	
	@Override
	void finishFormatting()
	{
		TonicFormatter formatter = getFormatter();
		// Mirroring runs only for a valid RTL view and flags the formatter for RTL processing; the
		// table then leaves the direction-resolution list before the superclass finishes.
		if (isValidView() && isRtl())
		{
			formatter.setRTLProcessingNeeded(true);
            TableView table = getView();
            table.accept(new TableMirror(formatter.getBoundariesRegister()), null);
		}
		
		formatter.popNeedResolveDirectionTable(this);
		super.finishFormatting();
	}


	@Override
	protected boolean isRtl()
	{
		if (mTextDirection == TextDirection.RTL)
		{
			return true;
		}
		return false;
	}


	boolean applyRecycledView(TableView recycledView)
	{
		// A recycled view taller than the breaking size is emptied and its size reset, and false
		// lets regular formatting take over.
		if (recycledView.getHeight() > getBreakingSize())
		{
			recycledView.clearChildren();
			recycledView.setSize(null);
			
			// will be formatted by the regular formatter
			return false;
		}
		
		// table fits into breaking size
		mRecycled = true;
		// Content size excludes vertical border and padding. Example: height 120 with 10
		// border/padding gives 110, and the parent then receives the increment with no break info.
		setContentSize(recycledView.getHeight() - mDimension.getVerticalBorderPadding(true));
		contentFlowPropertiesAfter();
		getParentFormatter().addContentSize(getContentSizeIncrement(), null);
		finishFormatting();
		return true;
	}


	public ColumnsWidths getColumns()
	{
		return mColumns;
	}
		


	/**
	 * Restarts a table on a new page by visiting it again from the start, optionally stopping
	 * after a given row at a given part instance path.
	 */
	private static class TableReformatAction implements DelayedAction
	{

        final Table mTable;
        final Row mLastRow;
        final PartInstancePath mLastRowInstancePath;
        final boolean mAtRowEnd;
        private BreakContainerOptions mOptions;

        
        public TableReformatAction(Table table, Row lastRow, PartInstancePath lastRowInstancePath, 
        		boolean atRowEnd, BreakContainerOptions options)
        {
            mTable = table;
            mLastRow = lastRow;
            mLastRowInstancePath = lastRowInstancePath;
            mAtRowEnd = atRowEnd;
            mOptions = options;
        }
    
        @Override
        public Element getTargetElement() 
        {
            return mTable;
        }
    
        /**
         * Reformatting works by running the DOM visitor on the table and aborting after the last row.
         * {@inheritDoc}
         */
        @Override
        public void run(TonicFormatter target, BreakContainerOptions options, Stack<DelayedAction> actions)
                throws DOMVisitorException
        {
            DOMVisitor domVisitor = target.getDomVisitor();
            if (mLastRow == null) 
            {
            	// With no last row known, the whole table is visited again with the rebreak
            	// properties.
            	mTable.startVisit(target.getTarget(), PartialFormatterTable.getDefaultRebreakProperties(mOptions));
            }
            else
            {
                DelegatingDOMVisitor filter = new DelegatingDOMVisitor(domVisitor)
                {
                	boolean mFirstRow = true;

                	@Override
                    public DOMVisitorResult visitRowStart(Row element, Map userData) throws DOMVisitorException
                    {
                    	// Only the first visited row is checked; when it is the stop row with a
                    	// break-before, that break is overridden with NONE through the "PFRow"
                    	// user data.
                    	if (mFirstRow && element == mLastRow && element.getStyle().getBreakBefore() != BreakType.NONE)
                    	{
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

                    
                	@Override
                    public DOMVisitorResult visitRowEnd(Row element, DOMVisitorResult currentResult)
                            throws DOMVisitorException
                    {
                        // Both the element and the instance path must match, since one Row element
                        // can be visited under different part instances.
                        if (mLastRow == element &&
                            target.getCurrentInstancePath().equals(mLastRowInstancePath))
                        {
                            super.visitRowEnd(element, currentResult);
                            // When the break came mid-row, a SkippingPartialFormatter is pushed
                            // for the rest of that row before the visit is aborted.
                            if (!mAtRowEnd)
                            {
                                target.pushPartialFormatter(
                                		new SkippingPartialFormatter(target, target.getTarget(), mLastRow));
                            }
                            return DOMVisitorResult.ABORT;
                        }
                        else
                        {
                            return super.visitRowEnd(element, currentResult);
                        }
                    }


                	@Override
                    public DOMVisitorResult visitTableEnd(Table element, DOMVisitorResult currentResult)
                            throws DOMVisitorException
                    {
                    	// The end of this table returns CONTINUE without calling the delegate, so
                    	// end handling there is skipped; nested tables are delegated as usual.
                    	if (element == mTable) 
	                    {
                    		return DOMVisitorResult.CONTINUE;
	                    }
                    	else
                    	{
                    		return super.visitTableEnd(element, currentResult);
                    	}
                    }
                };
                target.visitWithFilter(mTable, filter, PartialFormatterTable.getDefaultRebreakProperties(mOptions));
            }
        }
    }
	
	
    
	/**
	 * Mirrors a laid-out table for right-to-left text by reversing the cell order of each row
	 * view.
	 */
	private static class TableMirror extends ViewVisitorAdapter
	{
	    private final DocumentBoundariesRegister mBoundaries;

        public TableMirror(DocumentBoundariesRegister boundaries)
		{
	        mBoundaries = boundaries;
		}
	
		// mirrors the cells of each row
		@Override
	    public ViewVisitorResult visitRowStart(RowView element, Map userData)
	    {
			// The full child range of the row is reversed with the boundaries register, the row is
			// marked right-to-left, and its children are skipped.
			element.reverse(0, element.getChildCount(), mBoundaries);
			element.setDirection(Direction.RIGHT_TO_LEFT);
	        return ViewVisitorResult.SKIP_CHILDREN;
	    }
	}
}
