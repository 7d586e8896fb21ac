/*
 * Formats a container element whose children are paragraphs, nested containers, tables and images:
 * each child gets its own partial formatter, which is pushed so the DOM visitor routes that
 * child's descendants to it. The constructor reads the overflow style group to derive a fixed
 * height (explicit, or filling the remaining space) and may shrink the breaking size to it. For 90
 * or 270 degree content rotation it also swaps the breaking width and height. While children are
 * visited, paragraphs that allow vertical truncation are collected, and applyTruncation later cuts
 * their last lines until the content fits; finishFormatting pads content to the fixed height and
 * shifts the top-left corner for rotation. When the reformat manager is enabled, stored break
 * information forces breaks before paragraphs and images, and paragraphs it does not list are
 * skipped.
 */
package de.dorrevia.mtext.tonic.format;

import de.dorrevia.mtext.tonic.dom.AbstractContainer;
import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.Image;
import de.dorrevia.mtext.tonic.dom.Numbering;
import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.dom.Table;
import de.dorrevia.mtext.tonic.dom.element.ElementException;
import de.dorrevia.mtext.tonic.dom.marker.Note;
import de.dorrevia.mtext.tonic.dom.style.PropertyValues;
import de.dorrevia.mtext.tonic.dom.style.Style;
import de.dorrevia.mtext.tonic.dom.style.propgroup.ContentFlowProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.OverflowProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.VerticalAlignmentProperties;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Alignment;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BreakType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ElementSize;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Rotation;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.dom.style.proptypes.VerticalOverflow;
import de.dorrevia.mtext.tonic.dom.style.proptypes.WrapText;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.NumberingRef;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;
import de.dorrevia.mtext.tonic.format.action.DelayedAction;
import de.dorrevia.mtext.tonic.format.action.SimpleDelayedAction;
import de.dorrevia.mtext.tonic.format.action.reformat.ElementReformat;
import de.dorrevia.mtext.tonic.format.dimension.DimensionsContainer;
import de.dorrevia.mtext.tonic.format.dimension.ImageDimensionHandler;
import de.dorrevia.mtext.tonic.format.exception.FormatterException;
import de.dorrevia.mtext.tonic.format.helper.BreakContainerOptions;
import de.dorrevia.mtext.tonic.format.helper.FormatterUtils;
import de.dorrevia.mtext.tonic.format.numbering.NumberingRegister;
import de.dorrevia.mtext.tonic.format.numbering.NumberingTree;
import de.dorrevia.mtext.tonic.format.numbering.ParNumberingProvider;
import de.dorrevia.mtext.tonic.format.partial.BreakInfo;
import de.dorrevia.mtext.tonic.format.partial.ReformatManager;
import de.dorrevia.mtext.tonic.view.BoxView;
import de.dorrevia.mtext.tonic.view.ContainerView;
import de.dorrevia.mtext.tonic.view.ImageView;
import de.dorrevia.mtext.tonic.view.LineView;
import de.dorrevia.mtext.tonic.view.ParView;
import de.dorrevia.mtext.tonic.view.ParentedView;
import de.dorrevia.mtext.tonic.view.TableView;
import de.dorrevia.mtext.tonic.view.ViewFactory;
import de.dorrevia.mtext.tonic.view.ViewPropertiesHandler;
import de.dorrevia.mtext.tonic.view.propgroup.FormatterStyleProperties;
import de.dorrevia.mtext.tonic.view.propgroup.FormattingProcessProperties;
import de.dorrevia.mtext.tonic.view.proptypes.Point;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;

/**
 * Abstract base class of partial formatter that may contain children and does not only represent a single content element.
 */
public abstract class AbstractPartialFormatterContainer<E extends AbstractContainer, V extends BoxView, 
P extends AbstractPartialFormatter> 
extends AbstractContentFlowPartialFormatter<E, V, P>
{
	/**
	 * Taken from an ancestor when findCaseCorrectionManager finds one, so case correction state
	 * spans nested containers; a new manager is created only when no ancestor supplies one.
	 */
	private final CaseCorrectionManager mCaseCorrectionManager;
	
    /**
     * Fixed content height in the units of UnitValue.getMpt(). Zero means no fixed height, and -1
     * marks a responsive FILL or a height rejected under an ERROR or TRUNCATE ancestor. Every
     * fixed-height branch checks for a positive value.
     */
    private int mFixedHeight;
    
    /**
     * Breaking size captured before checkFixedHeight can reduce it; applyFixedHeight and
     * checkFixedHeightFits measure the fixed height plus notes against this original value.
     */
    private int mOriginalBreakingSize;
    
    /**
     * Additional height at construction, used as a baseline so checkFixedHeightFits can measure
     * how much note space was added afterwards.
     */
    private int mOriginalNotesSize;
    
    /**
     * True when the fixed height comes from FILL rather than an explicit size; such heights get no
     * notes allowance, and children keep their shared sizes.
     */
    private boolean mFixedHeightAuto;
    
    /**
     * Vertical overflow style; GROW leaves the breaking size untouched in checkFixedHeight and
     * makes the fixed height the truncation limit.
     */
    private VerticalOverflow mVerticalOverflow;
    
    /**
     * Images registered only while the vertical alignment is STRETCH, handed to
     * stretchChildrenVertically so they scale with the stretched content.
     */
    private HashMap<ImageView, ImageDimensionHandler> mImages;

    /**
     * Local hole cutter, created lazily by addHole only when the inherited hole cutter is absent;
     * it takes over cutLineAt once it exists.
     */
    private HoleCutter mHoles;
    
    // paragraphs whose last lines may be cut off on truncation
    private ArrayList<ParView> mTruncationCandidates;

    /**
     * Minimum line count for each candidate, kept index-aligned with mTruncationCandidates; both
     * lists are created together and cleared together by applyTruncation.
     */
    private ArrayList<Integer> mTruncationCandidatesMinLines;
    
    /**
     * Sum of heights reported through addTruncationCandidateHeight, added to getRemainingSize so
     * content that can still be truncated appears to fit.
     */
    private int mTruncationCandidatesHeight;
    
    /**
     * Height the content must fit into after truncation, fixed when the first candidate is
     * registered.
     */
    private int mTruncationHeight;
    
    /**
     * While set, canTruncateParagraphs refuses new candidates and visitImageStart tells the
     * visitor to skip the remaining siblings.
     */
    protected boolean mContainerTruncating;

    /**
     * Content rotation; stays null when the style lacks the overflow group, which
     * isContentRotation treats the same as NONE.
     */
    private Rotation mRotation;
    
    /**
     * Set when the current recycled view or any ancestor container is toxic; while set,
     * visitParStart never reuses a recycled paragraph view.
     */
    private boolean mToxicContainer;
    
    /**
     * Order matters: the toxic flag and case correction manager are set up first, then the
     * overflow group may derive a fixed height; a responsive FILL returns early, with rotation
     * NONE and no breaking size changes.
     */
    public AbstractPartialFormatterContainer(TonicFormatter formatter, P parentFormatter, E element, V view, 
        DimensionsContainer dimensions, Map userData) throws FormatterException
    {
        super(formatter, parentFormatter, element, view, dimensions, userData);

        CaseCorrectionManager ccm = findCaseCorrectionManager(parentFormatter);
        mCaseCorrectionManager = ccm == null ? new CaseCorrectionManager() : ccm;
        
		// If the currently recycled view or any parent container is toxic, the children of this container
		// can not be used as recycled views either.
        ParentedView recycled = getViewFactory().getCurrentRecycled();
        if (ViewPropertiesHandler.isToxic(recycled))
        {
        	mToxicContainer = true;
        }
        if (parentFormatter instanceof AbstractPartialFormatterContainer)
        {
        	mToxicContainer |= ((AbstractPartialFormatterContainer) parentFormatter).mToxicContainer;
        }
        
        Style<?> style = element.getStyle();
        // A style without the overflow group leaves fixed height at 0 and rotation null, so none
        // of the fixed-height, truncation-height or rotation logic below applies.
        if (style.isPropertyGroupSupported("OverflowPropertyGroup"))
        {
        	// Read before checkFixedHeight, because that call may set the breaking size to the
        	// fixed height.
        	mOriginalBreakingSize = getBreakingSize();
        	mOriginalNotesSize = getAdditionalHeight();
        	UnitValue fixedHeight = (UnitValue) style.getProperty(OverflowProperties.HEIGHT);
	        mVerticalOverflow = style.getProperty(OverflowProperties.VERTICAL_OVERFLOW);
            // A missing height counts as zero; FILL is recognised by reference comparison with the
            // ElementSize constant rather than by its size.
            int fixedHeightMpt = fixedHeight == null ? 0 : fixedHeight.getMpt();
        	if (fixedHeight == ElementSize.FILL || fixedHeightMpt > 0)
        	{	
        		// fill container defines fixed height
        		if (fixedHeight == ElementSize.FILL)
        		{
                    // On responsive pages the fill height is resolved later, so the parent view is
                    // registered as a fill view and marked instead of computing a height now.
                    if (formatter.isResponsivePageFormat())
                    {
                        mFixedHeight = -1;

                        // the rotation has to be set explicitly, finishFormatting() switches on it
                        mRotation = Rotation.NONE;
                        getFormatter().addResponsiveFillView(view.getParent());
                        ViewPropertiesHandler.setFillHeight(view, true);
                        return;
                    }
        			// Fills the rest of the current area plus what the parent still has after its
        			// columns, e.g. 12000 remaining plus 3000 gives a fixed height of 15000.
        			mFixedHeight = getRemainingSize() + parentFormatter.getRemainingHeightAfterColumns();
        			mFixedHeightAuto = true;
        		}
        		else
        		{
        			// fixed height defines fixed height
        			mFixedHeight = fixedHeightMpt;
        		}
        	    // Returns the height unchanged when it fits or a break is forced, and -1 when it
        	    // does not fit under an ERROR or TRUNCATE ancestor.
        	    mFixedHeight = checkFixedHeight(parentFormatter, mFixedHeight);
        	}        	
        	mRotation = style.getProperty(OverflowProperties.CONTENT_ROTATION);
        	// switch width and height of breaking size for content rotation 90 or 270 degree
        	switch (mRotation)
            {
                case CCW_90:
                case CCW_270:
                    // Example: with no fixed height, a breaking size of 20000 and a width of
                    // 10000, the new breaking width is 20000 and the new breaking size is 10000; a
                    // positive fixed height replaces the 20000.
                    int newWidth = (mFixedHeight > 0) ? mFixedHeight : getBreakingSize();
                    int newHeight = getBreakingWidth();

                    setBreakingWidth(newWidth);
                    setBreakingSize(newHeight);
                    break;
            }

        	// The view carries the rotation only when it is not NONE, so unrotated containers keep
        	// their views unmarked.
        	if (mRotation != Rotation.NONE)
        	{
        		ViewPropertiesHandler.setContentRotation(view, mRotation);
        	}
        }
    }

    /**
     * Checks the fixed height against the parent's remaining size; an overflow either raises the
     * does-not-fit error, returns -1 for truncation, or forces a column or page break. A height
     * that fits becomes the breaking size unless overflow is GROW.
     */
    private int checkFixedHeight(P parentFormatter, int fixedHeight)
    {
        // FILL heights are already derived from the remaining space, so only explicit heights also
        // reserve the notes height measured at construction.
        int notesSize = (mFixedHeightAuto) ? 0 : mOriginalNotesSize;
        // Example: fixed 5000 plus notes 1000 against remaining 5500 gives 6000 > 5500, so the
        // overflow branch runs.
        if (fixedHeight + notesSize > parentFormatter.getRemainingSize())
        {
            switch (getParentContainerOverflowHandling())
            {
                case ERROR:
                    produceContainerDoesNotFitException();
                    return -1;
                case TRUNCATE:
                    return -1;
                default:
                    // force page break
                    BreakType breakType = (hasMultiColumnParent(parentFormatter)) ? BreakType.COLUMN : BreakType.PAGE;
                    setBreakBefore(breakType);
                    break;
            }
        }
        else
        {
            // With GROW the breaking size stays as it was, so content may extend past the fixed
            // height.
            if (mVerticalOverflow != VerticalOverflow.GROW)
            {
                setBreakingSize(fixedHeight);
            }
        }
        return fixedHeight;
    }
    
    /**
     * Check if the format of this container has to be modified by the property ContentRotation.
     * 
     * @return The flag if the property ContentRotation does change the format of this element.
     */
    protected boolean isContentRotation()
    {
    	return mRotation != null && mRotation != Rotation.NONE;
    }
    
	/**
	 * @return True if this container has an explicitly defined (not automatic) fixed height and keeps its
	 * content together, else false.
	 */
	protected boolean isNothingRemainsInFixedHeight()
	{
		// explicitly defined fixed height
		if (isFixedHeight() && !mFixedHeightAuto)
		{
			// contains keep together properties
			return isAltsKeepTogether();
		}
		return false;
	}

    /**
     * Overflow handling of this container, checked by checkCanBreakContainer and by descendants
     * looking for a TRUNCATE or ERROR ancestor.
     */
    protected abstract VerticalOverflow getOverflowHandling();
    
    @Override
    protected boolean checkCanBreakContainer(boolean manualBreak, boolean moveCompletely, boolean isLastLine, 
        boolean pageContentDetected)
    {
        // Any non-DEFAULT overflow handling forces the page-content flag to true before the base
        // class decides whether the container can break.
        if (!pageContentDetected && getOverflowHandling() != VerticalOverflow.DEFAULT)
        {
            pageContentDetected = true;
        }
        return super.checkCanBreakContainer(manualBreak, moveCompletely, isLastLine, pageContentDetected);
    }    

    /**
     * Registers a paragraph whose trailing lines applyTruncation may remove, keeping at least
     * minLines; ignored unless canTruncateParagraphs holds.
     */
    protected void addAllowTruncation(ParView paragraph, int minLines)
    {
        if (canTruncateParagraphs())
        {
            if (mTruncationCandidates == null)
            {
                mTruncationCandidates = new ArrayList<ParView>();
                mTruncationCandidatesMinLines = new ArrayList<Integer>();
                // The limit is taken once, at the first registration; with GROW and a positive
                // fixed height the fixed height is the limit instead of the breaking size.
                mTruncationHeight = getBreakingSize();
                if (mFixedHeight > 0 && mVerticalOverflow == VerticalOverflow.GROW)
                {
                	mTruncationHeight = mFixedHeight;
                }
            }
            mTruncationCandidates.add(paragraph);
            mTruncationCandidatesMinLines.add(minLines);
        }
    }
    
    /**
     * Truncation is allowed only for containers with a positive fixed height and not while the
     * container itself is being truncated.
     */
    protected boolean canTruncateParagraphs()
    {
        if (mContainerTruncating)
        {
            return false;
        }
        return isFixedHeight();
    }
    
    @Override
    int getRemainingSize()
    {
        // Example: base remaining 2000 plus 1500 of truncatable candidate height reports 3500.
        return super.getRemainingSize() + mTruncationCandidatesHeight;
    }

    void addTruncationCandidateHeight(int value)
    {
        mTruncationCandidatesHeight += value;
    }

    void setContainerTruncating(boolean containerTruncating)
    {
        mContainerTruncating = containerTruncating;
    }
    
    @Override
    public int getTotalSizeIncrement()
    {
        int result = super.getTotalSizeIncrement();
        if (isFixedHeight())
        {
            // Example: a content increment of 3000, a fixed height of 5000 and 400 of vertical
            // margin, border and padding give 5400.
            int fixed = mFixedHeight + mDimension.getVerticalMarginBorderPadding(true);
            if (fixed > result)
            {
                result = fixed;
            }
        }
        return result;
    }
    
    /**
     * Get the overflow handling of the closest parent container whose overflow handling is TRUNCATE or ERROR.
     * 
     * @return The overflow handling of that parent container, or DEFAULT if there is none.
     */
    protected VerticalOverflow getParentContainerOverflowHandling()
    {
        // Walks all ancestors and returns the first one found that is a container with TRUNCATE or
        // ERROR; non-container formatters are passed over.
        AbstractPartialFormatter parentFormatter = getParentFormatter();
        while (parentFormatter != null)
        {
            if (parentFormatter instanceof AbstractPartialFormatterContainer)
            {
                VerticalOverflow parentOverflowHandling = ((AbstractPartialFormatterContainer) parentFormatter).getOverflowHandling();
                if (parentOverflowHandling == VerticalOverflow.TRUNCATE || parentOverflowHandling == VerticalOverflow.ERROR)
                {
                    return parentOverflowHandling;
                }
            }
            parentFormatter = parentFormatter.getParentFormatter();
        }

        // no parent container truncates or reports an error on overflow
        return VerticalOverflow.DEFAULT;
    }
    
    VerticalOverflow getVerticalOverflow()
    {
    	return mVerticalOverflow;
    }
    
    @Override
    public DOMVisitorResult visitNumberingStart(Numbering element, Map userData) throws DOMVisitorException
    {
        // Records the numbering element in this container's register before the base visit.
        getOrCreateNumberingRegister().put(element);
        return super.visitNumberingStart(element, userData);
    }

    @Override
    public DOMVisitorResult visitNoteStart(Note element, Map userData) throws DOMVisitorException
    {
        // The note is registered with the notes manager and its children are skipped here,
        // whatever the base class returns.
        getNotesManager().registerNote(element);
        super.visitNoteStart(element, userData);
        return DOMVisitorResult.SKIP_CHILDREN;
    }
    
    @Override
    public DOMVisitorResult visitNumberingEnd(Numbering element, DOMVisitorResult currentResult) 
        throws DOMVisitorException
    {
        // Records a reformat entry for the numbering with a backup of the current instance, added
        // after its children have been visited.
        addChildReformat(new ElementReformat(element, this, getCurrentInstanceBackup()));
        
        return super.visitNumberingEnd(element, currentResult);
    }
    
    /**
     * Overrides default visit method of parent base class:
     * <ul>
     *   <li>Create a paragraph formatter, or reuse a recycled paragraph view</li>
     *   <li>Let the paragraph formatter handle the paragraph's direct children</li>
     * </ul>  
     */
    @Override
    public DOMVisitorResult visitParStart(Par element, Map userData) throws DOMVisitorException
    {
    	// Paragraph start: decides between full formatting, skipping an unchanged paragraph,
    	// reusing a recycled view or pushing a new paragraph formatter, applying any stored breaks
    	// first.
    	ViewFactory viewFactory = getViewFactory();
    	
        boolean fullFormat = true;
    	ReformatManager reformatManager = getFormatter().getReformatManager();
        // The gid identifies this paragraph instance to the reformat manager; a user-data override
        // replaces it only as the view ID.
        String gid = ViewFactory.makeViewId(element, getCurrentInstance());
        if (reformatManager.isEnabled())
        {
            // only paragraphs known to the reformat manager are formatted completely
            fullFormat = reformatManager.containsElement(gid);
        }
        
        V containerView = getView();
        
        String gidOverride = getElementIDOverride(userData);
        // A fresh view is appended at once; it may be removed later in favour of a recycled view.
        ParView view = viewFactory.appendPar(getView(), element, 
        	(gidOverride == null) ? gid : gidOverride, fullFormat);
		
        Point viewSizeOverride = null;
        if (reformatManager.isEnabled())
        {
            BreakInfo breakInfo;
            // Consumes every break info stored for this paragraph; each one breaks the container
            // through breakContainer.
            while ((breakInfo = reformatManager.popPageBreakInfoFor(gid)) != null)
            {
                Stack<DelayedAction> actions = new Stack<DelayedAction>();
                
                // A fully formatted paragraph without a break before keeps the recorded view size,
                // which later overrides the child dimensions.
                if (fullFormat && !breakInfo.isBreakBefore())
                {
                    // if no page break is expected, but element is supposed to be visible again on the next page, the next page break is forced by the current element
                    viewSizeOverride = breakInfo.getViewSize();
                    if (breakInfo.isElementExpectedOnNextPageToo())
                    {
                        // skip reformat view dimensions for the forced break
                        if (this instanceof PartialFormatterColumn)
                        {
                            // The parent receives SKIP_REFORMAT_DIMENSIONS, so
                            // prepareChildDimensions stops using stored reformat dimensions there.
                            getParentFormatter().setLocalProperty(FormattingProcessProperties.SKIP_REFORMAT_DIMENSIONS, Boolean.TRUE);
                        }
                        break;
                    }
                }
                
                // A break before removes the container view's last child before breaking.
                if (breakInfo.isBreakBefore())
                {
                    // break before
                    containerView.removeChild(containerView.getChildCount() - 1);
                }
				
                // Pushes a delayed START visit of this paragraph so it is visited again after the
                // break.
                if (breakInfo.isElementExpectedOnNextPageToo() || breakInfo.isBreakBefore())
                {
                    actions.push(wrap(new SimpleDelayedAction(element, 
                        null, SimpleDelayedAction.VisitType.START, getCurrentInstancePath().backup())));
                }
                
                /*
                 * It is necessary to use breakContainer here because the outer parents (column, table cell) have
                 * to break too. For example elements of first column cell may not belong to second column view.
                 */						
                BreakContainerOptions options = new BreakContainerOptions();
                // Marks the break as a partial-formatting break so enclosing columns and cells
                // break as well.
                options.setPartialFormattingContainerBreak();
				if (breakContainer(actions, options) == DOMVisitorResult.ABORT)
				{
					return DOMVisitorResult.ABORT;
				}
				
				if (fullFormat && breakInfo.isBreakBefore())
				{
					// fully formatted paragraph will start on DIFFERENT page
					return DOMVisitorResult.CONTINUE;						
				}	
            }
            
            // Paragraphs the reformat manager does not list keep their views; only numbering and
            // case correction registration run so later paragraphs count correctly.
            if (!fullFormat)
            {
            	handleParNumberingIfAvailable(element, null);
                mCaseCorrectionManager.registerParagraph(element);
                
            	// paragraph is not formatted again, ignore its children
                return DOMVisitorResult.SKIP_CHILDREN;
            }
        }
        
        try
        {
            // Null or negative values mean the paragraph may not be truncated; zero or more is its
            // minimum line count.
            Integer allowVerticalTruncation = element.getStyle().getAllowVerticalTruncation();
            if (allowVerticalTruncation != null)
            {
                if (allowVerticalTruncation.intValue() >= 0)
                {
                    addAllowTruncation(view, allowVerticalTruncation.intValue());
                }
            }	        
            
            ParView usedRecycled = null;
            DimensionsContainer childDimensions = prepareChildDimensions(element);
            ParView currentRecycled = (ParView) viewFactory.getCurrentRecycled();
			if (currentRecycled != null)
			{
				// Reuse needs no toxic ancestor, no ID override and a non-toxic recycled view;
				// then the new view is dropped and the recycled one takes its place in this
				// container.
				if (!mToxicContainer && (gidOverride == null) && !ViewPropertiesHandler.isToxic(currentRecycled))
				{
					usedRecycled = currentRecycled;
					viewFactory.remove(view);
					getView().addChild(usedRecycled);
					
					// attach recycled view to this container
					usedRecycled.setParent(getView());
					
					// replace new view by recycled view
					view = usedRecycled;
				}
				// eliminate hint (it is used maximum once)
				view.removeProperty(FormatterStyleProperties.TOXIC);
			}

			// Example: a stored size from an earlier run replaces the allowed size, so the
			// paragraph lays out in the same area as before.
			if (viewSizeOverride != null)
            {
            	childDimensions.setAllowedSize(viewSizeOverride);
            }
            
            // get formatter for paragraph element to handle all children by it
            PartialFormatterParagraph paraFormatter = new PartialFormatterParagraph(getFormatter(), this, element, 
                childDimensions, userData, view, mCaseCorrectionManager);
			
			// Only explicit fixed heights disable shared sizing in the child's dimensions; FILL
			// heights leave it enabled.
			if ((mFixedHeight > 0) && !mFixedHeightAuto)
			{
				paraFormatter.getDimensions().disableSharedSize();
			}
			
            // Numbering is registered before recycling is attempted, so the level is set even when
            // the view is reused.
            handleParNumberingIfAvailable(element, paraFormatter);

            // When the formatter accepts the recycled view, dynamic part children are skipped,
            // consumed case correction is carried over and listeners are told of the reuse.
            if (usedRecycled != null && paraFormatter.applyRecycledView(usedRecycled))
            {
                element.skipDynamicPartRefChildren(getFormatter().getDomVisitor());
                if (usedRecycled.isCaseCorrectionConsumed())
                {
                    mCaseCorrectionManager.consumeCaseCorrection();
                }
                getFormatter().fireViewReused(element, usedRecycled);
                // recycled paragraph view used, skip all children
                return DOMVisitorResult.SKIP_CHILDREN;
            }
            else
            {
            	// register paragraph formatter as child formatter of this parent formatter
            	pushPartialFormatter(paraFormatter);
            	// Pushing first makes the new paragraph formatter current before its content-flow
            	// properties run.
            	paraFormatter.contentFlowPropertiesBefore();
            }
        }
        catch (FormatterException e)
        {
            throw new DOMVisitorException(e);
        }
        
    	return super.visitParStart(element, userData);
	}
    
    @Override
    protected DimensionsContainer prepareChildDimensions(ContentElement element) throws DOMVisitorException
    {
        // With reformatting enabled, dimensions stored for this element instance take precedence
        // unless SKIP_REFORMAT_DIMENSIONS is set.
        ReformatManager reformatManager = getFormatter().getReformatManager();
        if (reformatManager.isEnabled() && !isSet(FormattingProcessProperties.SKIP_REFORMAT_DIMENSIONS))
        {
    		String gid = ViewFactory.makeViewId(element, getCurrentInstance());
    		DimensionsContainer dimensions = reformatManager.getDimensionsFor(gid);
    		if (dimensions != null)
    		{
       			// Example: stored width 10000 with 600 of horizontal border and padding becomes
       			// 9400.
       			int padding = mDimension.getHorizontalBorderPadding(true);
       			if (padding != 0)
       			{
                    // dimension comes from a cell in a row, it is already *without* borders and padding, this is handled here:
                    dimensions.addAllowedSize(-padding, 0);
                }
    			return dimensions;
    		}
        }
    	return super.prepareChildDimensions(element);
    }
    
    /**
     * Overrides default visit method of parent base class:
     * <ul>
     *   <li>Create a container formatter for the child container</li>
     *   <li>Let the container formatter handle the child container's direct children</li>
     * </ul>  
     */
    @Override
    public DOMVisitorResult visitContainerStart(AbstractContainer element, Map userData) throws DOMVisitorException
    {
    	// Nested container: appends a container view, pushes a PartialFormatterContainer and runs
    	// its content-flow properties before the base visit.
    	DimensionsContainer dimensions = prepareChildDimensions(element);
    	
    	ContainerView containerView = getViewFactory().appendContainer(getView(), element, dimensions, getElementIDOverride(userData));
        try
        {
        	PartialFormatterContainer containerFormatter = new PartialFormatterContainer(
        						getFormatter(), this, element, dimensions, userData, containerView);
			
			if ((mFixedHeight > 0) && !mFixedHeightAuto)
			{
				containerFormatter.getDimensions().disableSharedSize();
			}
			
			pushPartialFormatter(containerFormatter);
			containerFormatter.contentFlowPropertiesBefore();
        }
        catch (FormatterException e)
        {
            throw new DOMVisitorException(e);
        }
		return super.visitContainerStart(element, userData);
    }    
    
    /**
     * Table: appends a table view and pushes a PartialFormatterTable; it always returns CONTINUE
     * so the visitor enters the table's children.
     */
    public DOMVisitorResult visitTableStart(Table element,  Map userData) throws DOMVisitorException
    {
    	ViewFactory viewFactory = getViewFactory();
    	
		TableView view = viewFactory.appendTable(getView(), element, getElementIDOverride(userData));
    	try
		{
    		PartialFormatterTable tableFormatter = new PartialFormatterTable(getFormatter(), this, element, view, 
    			prepareChildDimensions(element), userData);
			
			if ((mFixedHeight > 0) && !mFixedHeightAuto)
			{
				tableFormatter.getDimensions().disableSharedSize();
			}
			
	        pushPartialFormatter(tableFormatter);
			tableFormatter.contentFlowPropertiesBefore();
		}
		catch (FormatterException e)
		{
            throw new DOMVisitorException(e);
		}
	    
	    // do NOT skip children, because the notes could be contained locally in the table and it must be registered!
	    return DOMVisitorResult.CONTINUE;
    }
    
	/**
	 * Overrides default visit method of parent base class to:
	 * <ul>
	 *   <li>Break before the image if the reformat results require it</li>
	 *   <li>Apply the image formatter to the image</li>
	 * </ul>  
	 */
    public DOMVisitorResult visitImageStart(Image element, Map userData) throws DOMVisitorException
    {
        // A stored break-before for this image breaks the container and re-queues the image's
        // START visit; CONTINUE is returned without formatting the image here.
        ReformatManager reformatManager = getFormatter().getReformatManager();
        if (reformatManager.isEnabled())
        {
            String gid = ViewFactory.makeViewId(element, getCurrentInstance());
            BreakInfo breakInfo = reformatManager.popPageBreakInfoFor(gid);
            if (breakInfo != null)
            {
                Stack<DelayedAction> actions = new Stack<DelayedAction>();
                
                if (breakInfo.isBreakBefore())
                {
                	actions.push(wrap(new SimpleDelayedAction(element, 
                			null, SimpleDelayedAction.VisitType.START, getCurrentInstancePath().backup())));
                	BreakContainerOptions options = new BreakContainerOptions();
                	options.setPartialFormattingContainerBreak();
                    if (breakContainer(actions, options) == DOMVisitorResult.ABORT)
                    {
                        return DOMVisitorResult.ABORT;
                    }
                    return DOMVisitorResult.CONTINUE;                	
                }
            }
        }

        boolean runContentFlowPropertiesBefore = true;
        // Break options passed in user data decide whether the image's content-flow properties
        // run; without them they do.
        if (userData != null)
        {
            BreakContainerOptions options = (BreakContainerOptions) userData.get("BreakContainerOptions");
            if (options != null)
            {
                runContentFlowPropertiesBefore = options.isRunContentFlowPropertiesBefore();
            }
        }
        
        FormatterUtils.applyImageFormatter(element, getFormatter(), this, prepareChildDimensions(element),
        	null, element.getHyperlinkScript(), runContentFlowPropertiesBefore);

		// While the container is truncating, the siblings after this image are skipped.
		return (mContainerTruncating) ? DOMVisitorResult.SKIP_SIBLINGS : DOMVisitorResult.CONTINUE;
    }
    
    /**
     * Returns the current result unchanged.
     */
    protected DOMVisitorResult contentElementEnd(DOMVisitor visitor, ContentElement element, DOMVisitorResult currentResult) throws DOMVisitorException
    {
    	return currentResult;
    }
   
    /**
     * Registers the paragraph with a numbering provider for its level and tree; with a formatter
     * present its numbering level is set too. Nothing happens without a reference or a tree.
     */
    private void handleParNumberingIfAvailable(Par element, PartialFormatterParagraph paraFormatter)
    {
        NumberingRef parNumbering = element.getNumberingRef();
        if (parNumbering != null)
        {
        	NumberingTree numberingTree = getNumberingTree(parNumbering);
        	if (numberingTree != null)
        	{
        		ParNumberingProvider parNumberingProvider;
				try
				{
					parNumberingProvider = new ParNumberingProvider(parNumbering.getLevel(), numberingTree);
				}
				catch (FormatterException e)
				{
					// A provider that cannot be built is reported through the global element
					// handler and the paragraph stays unnumbered.
					ElementException.globalHandler(new ElementException(element, e.getMessage(), e));
					return;
				}
        		
	            parNumberingProvider.registerPar(element, getCurrentInstancePath());
				if (paraFormatter != null)
				{
					paraFormatter.setNumberingLevel(parNumberingProvider.getCurrentLevel());
				}
        	}
        }
    }
    
    /**
     * Merges the given register into this container's register, creating it if needed.
     */
    public void updateNumbering(NumberingRegister numberingRegister)
    {
        getOrCreateNumberingRegister().updateNumbering(numberingRegister);
    }
    
    abstract NumberingRegister getOrCreateNumberingRegister();
    
    abstract NumberingTree getNumberingTree(NumberingRef numberingRef);    
    
    /**
     * Remove all direct child views of this formatter's view that are identified by the given ID. Box children
     * are removed together with all their children.
     * 
     * @param childId  ID of children to remove
     */
    public void removeChildById(Object childId)
    {
        // The index advances only when the child is kept, because removing a child shifts the next
        // one to the same index.
        BoxView container = getView();
        int i = 0;
        while (i < container.getChildCount())
        {
        	ParentedView child = container.getChild(i);
        	if (child.matchId(childId))
    		{
    			if (child.isBox())
    			{
	        		getViewFactory().removeWithAllChildren((BoxView) child);
    			}
    			else
    			{
    				getViewFactory().remove(child);
    			}
    			
				// Each removed child's height is subtracted from the content size.
				int childHeight = child.getSize().getY();
				decrementContentSize(childHeight);
    		}
        	else
        	{
        		i++;
        	}
        }
        int height = getContentSize();
        container.setSize(container.getWidth(), height);
        // A container left with no height is removed from its parent view.
        if ((height == 0) && (container.getParent() != null))
        {
        	getViewFactory().remove(container);
        }
    }
    
	/**
	 * Containers with a positive fixed height report that their content is too big for the fixed
	 * size; others report that the container does not fit.
	 */
	void produceContainerBreakNotAllowed()
	{
		if (mFixedHeight > 0)
		{
			produceContentTooBigForFixedSizeContainerException();
		}
		else
		{
			produceContainerDoesNotFitException();
		}
	}
    
    @Override
    protected Point getBoxContentSize(V view)
    {
    	// With a fixed height the content box keeps the view's height instead of the computed
    	// content height.
    	Point result = super.getBoxContentSize(view);
    	if (mFixedHeight > 0)
    	{
    		return Point.valueOf(result.getX(), view.getHeight());
    	}
    	return result;
    }
    
    /**
     * Finally stretch content height to fill complete container height if fixed height property is set.
     */
    @Override
    void finishFormatting()
    {
    	// Fixed height is applied only outside note formatting.
    	if ((mFixedHeight > 0) && !getNotesManager().isNotesFormatting())
        {
    		applyFixedHeight(false);
        }
        Point topLeft = getTopLeft();
        // A rotated view's origin moves to the corner the content starts from: down by the size
        // for 90, right by the width for 270, and both for 180.
        if (isContentRotation())
        switch (mRotation)
        {
            case CCW_90:
                // Example: top-left (1000, 2000) with size 5000 becomes (1000, 7000).
                int y = topLeft.getY() + getSize();
                setTopLeft(Point.valueOf(topLeft.getX(), y));
                break;

            case CCW_270:
                int x = topLeft.getX() + getWidth();
                setTopLeft(Point.valueOf(x, topLeft.getY()));
                break;

            case CCW_180:
                int xx = topLeft.getX() + getWidth();
                int yy = topLeft.getY() + getSize();
                setTopLeft(Point.valueOf(xx, yy));
                break;
        }
        
   		super.finishFormatting();
    }

    /**
     * Overrides default behavior by inverting width / height in case of a rotated view.
     */
    @Override
    public void updateViewDimensionProperties(boolean useBoxContentSize, boolean adjustContentSize)
    {
        super.updateViewDimensionProperties(useBoxContentSize, adjustContentSize);

        // With box content size the axes are left alone; otherwise a 90 or 270 degree rotation
        // swaps the view's width and height after the base update.
        if (!useBoxContentSize && (mRotation == Rotation.CCW_90 || mRotation == Rotation.CCW_270))
        {
            BoxView view = getView();
            view.setSize(view.getHeight(), view.getWidth());
        }
    }
    
    /**
     * Apply line cutting on all previously registered truncation candidates (paragraphs).
     * Last lines are removed from the candidates with the biggest overflow above their minimum line count
     * until the content fits into the truncation height. The positions of the following child views are
     * moved up accordingly.
     */
    public void applyTruncation()
    {
        if (mTruncationCandidates != null)
        {
        	// Example: candidates A with 5 lines, minimum 2, and B with 4 lines, minimum 3, give
        	// max overflow 3. A loses one line, then with 2 A loses another; at 1 both lose lines
        	// until the content fits.
        	int contentSize = getContentSize();
        	int realHeight = contentSize;
            if (realHeight > mTruncationHeight)
            {
            	int maxOverflow = 0;
                for (int i = 0; i < mTruncationCandidatesMinLines.size(); i++)
                {
                    Integer minLines = mTruncationCandidatesMinLines.get(i);
                    // Overflow here is how many lines a candidate can still lose; the largest
                    // value is where the cutting starts.
                    int overflow = mTruncationCandidates.get(i).getLineCount() - minLines.intValue();
                    if (overflow > maxOverflow)
                    {
                    	maxOverflow = overflow;
                    }
                }

                BoxView<ParentedView> view = getView();
            	// Each pass cuts one last line from every candidate whose overflow equals
            	// maxOverflow, then lowers it, so lines go evenly from the largest overflows
            	// first.
            	while (realHeight > mTruncationHeight && maxOverflow > 0)
            	{
            		overflow_check:
            		for (int i = 0; i < mTruncationCandidatesMinLines.size(); i++)
                    {
                        Integer minLines = mTruncationCandidatesMinLines.get(i);
                        
                        ParView parView = mTruncationCandidates.get(i);
                        int lastLine = parView.getLineCount();
                        int overflow = lastLine - minLines.intValue();
                        if (overflow == maxOverflow)
                        {
                        	LineView line = parView.getLine(lastLine - 1);
                        	getViewFactory().removeWithAllChildren(line);
                        	int lineHeight = line.getHeight();
                        	int idx = view.getChildIndex(parView);
                        	// A paragraph left with no lines is removed whole; its remaining
                        	// height is subtracted and idx drops by one so shifting starts at the
                        	// child now in its place.
                        	if (parView.isEmpty())
                        	{
                        		lineHeight = parView.getHeight();
                        		getViewFactory().removeWithAllChildren(parView);
                        		idx--;
                        	}
                        	else
                        	{
                        		// correct paragraph height
                        		parView.setSize(parView.getWidth(), parView.getHeight() - lineHeight);
                        		
                        		// Registered boundaries of the paragraph shrink by the removed
                        		// line height.
                        		getFormatter().getBoundariesRegister().stretchVertically(mLastBorder, 
                        				Integer.MAX_VALUE, Collections.singleton(parView), -lineHeight);
                        	}
                            realHeight -= lineHeight;
                            // Every later sibling moves up by the removed height to close the gap.
                            int c = idx + 1;
                            while (c < view.getChildCount())
                            {
                            	ParentedView child = view.getChild(c);
                            	child.setPosition(child.getLeft(), child.getTop() - lineHeight);
                            	c++;
                            }
                            
                            if (realHeight <= mTruncationHeight)
                            {
                            	// done, content fits into the truncation height
                            	break overflow_check;
                            }
                        }
                    }
            		maxOverflow--;
            	}
                // The content size shrinks by the total amount removed; candidates are cleared
                // whether or not cutting happened.
                decrementContentSize(contentSize - realHeight);
            }
            mTruncationCandidates = null;
            mTruncationCandidatesMinLines = null;
        }
    }
    
    @Override
    protected boolean isSwitchedAxes()
    {
        // Axes count as switched only for 90 and 270 degree rotation.
        return mRotation == Rotation.CCW_90 || mRotation == Rotation.CCW_270;
    }
    
    public void switchAxesForContentRotation()
    {
    	if (mRotation == Rotation.CCW_90 || mRotation == Rotation.CCW_270)
        {
    		mDimensions.switchContentWidthAndHeight();
        }
    }
    
    protected DOMVisitorResult checkFixedHeightFits() throws DOMVisitorException
    {
    	// Applies only to explicit fixed heights on valid views; FILL heights already reserve note
    	// space.
    	if (	(mFixedHeight > 0) && 
    			!mFixedHeightAuto && 
    			isValidView())
    	{
    		// Note height added since construction; example: fixed 8000 plus new notes 1000
    		// against an original breaking size of 8500 no longer fits.
    		int notesSpace = getAdditionalHeight() - mOriginalNotesSize;
    		if (notesSpace > 0)
    		{
    			int fixedHeight = mFixedHeight;
    			if (fixedHeight + notesSpace > mOriginalBreakingSize)
    			{
    				// Without a break before, the does-not-fit error is raised; otherwise the
    				// container is removed and re-queued with BREAK_BEFORE NONE and DEFAULT
    				// overflow.
    				if (getLocalProperty(ContentFlowProperties.BREAK_BEFORE) == BreakType.NONE)
    				{
    					produceContainerDoesNotFitException();
    				}
    				else
    				{
	    				// remove current element range and format it again without break-before
	    				((ContainerBreakManager) getBreakManager()).setOverflowHandling(VerticalOverflow.DEFAULT);
	    				Stack<DelayedAction> actions = new Stack<DelayedAction>();
	    				actions.push(wrap(new SimpleDelayedAction((AbstractContainer) getElement(), 
	                			getDefaultRebreakProperties(), SimpleDelayedAction.VisitType.ACCEPT)));
	    				BreakContainerOptions options = new BreakContainerOptions();
	    				options.setIsElementActionProvided(true);
	    				
	    				removeFormattedViewAndBorderBox();
	    				
	                	return breakContainer(actions, options);
    				}
    			}
    		}
    	}
        // Null signals that no break was needed.
        return null;
    }
    
    private Map getDefaultRebreakProperties()
    {
        // Properties keyed by this formatter's name that override BREAK_BEFORE to NONE for the
        // re-queued visit.
        Map result = new HashMap();
        result.put(getName(), PropertyValues.singletonPropertyValues(
            ContentFlowProperties.BREAK_BEFORE, BreakType.NONE));
        return result;
    }
    
    
    
    // alter position of all enclosed elements
    public void applyFixedHeight(boolean updateViewSize)
    {
    	// Pads the content to the fixed height and places the children by vertical alignment:
    	// CENTER and LAST shift them, STRETCH enlarges them.
    	if ((mFixedHeight > 0) && isValidView())
        {
            Style<?> style = ((AbstractContainer) getElement()).getStyle();
            int value = getContentSize();
            int notesSpace = getAdditionalHeight();
            // take maximum available height if bottom space is not available any more
            // (e.g. due to a big footnote)
            int fixedHeight = mFixedHeight;
            // Example: fixed 8000 plus notes 1000 against an original breaking size of 8500 lowers
            // the height to 7500.
            if (fixedHeight + notesSpace > mOriginalBreakingSize)
            {
                fixedHeight = mOriginalBreakingSize - notesSpace;
            }
            int dist = fixedHeight - value;
            if (dist > 0)
            {
                // parent notifies increase by container dimension size:
                getParentFormatter().addContentSize(fixedHeight - getContentSize());
            	// set content boxes value to fixed height
                setContentSize(fixedHeight);
                Alignment alignment = style.getProperty(VerticalAlignmentProperties.VERTICAL_ALIGNMENT);
                if (alignment == Alignment.CENTER || alignment == Alignment.LAST)
            	{    
            		if (alignment == Alignment.CENTER)
            		{
            			// Example: content 6000 in a fixed 7500 gives dist 1500; CENTER shifts
            			// children by 750, LAST by 1500.
            			dist = dist / 2;
            		}
            		BoxView<?> view = getView();
            		for (Iterator iterator = view.getChildren().iterator(); iterator.hasNext();)
            		{
            			ParentedView v = (ParentedView)iterator.next();
    					v.setPosition(v.getLeft(), v.getTop() + dist);
            		}
            		// Registered boundaries move by the same amount as the child views.
            		getFormatter().getBoundariesRegister().shiftVertically(mLastBorder, 
        			Integer.MAX_VALUE, dist);
            	}
        		else if (alignment == Alignment.STRETCH)
            	{
        			HashSet<ParentedView> stretchedViews = new HashSet<ParentedView>();
                    // vertically stretch the child views and images contained in this container
                    updateViewDimensionProperties(false, false);
                    // Stretched views are collected so only their boundaries are stretched
                    // afterwards.
                    getView().stretchChildrenVertically(stretchedViews, dist, mImages);
            		getFormatter().getBoundariesRegister().stretchVertically(mLastBorder, 
            				Integer.MAX_VALUE, stretchedViews, dist);
               	}
        		// finishFormatting passes false, running the base finish itself; other callers may
        		// pass true to let this update the view size.
        		if (updateViewSize)
        		{
	        		super.finishFormatting();
        		}
            }
        }
    }

    @Override
    protected void notifyImageAdded(ImageView image, ImageDimensionHandler dimensions)
    {
        super.notifyImageAdded(image, dimensions);
        
        // Images are remembered only when the vertical alignment is STRETCH, which is when
        // applyFixedHeight stretches children.
        Style<?> style = ((AbstractContainer) getElement()).getStyle();
        
        Alignment va = style.getProperty(VerticalAlignmentProperties.VERTICAL_ALIGNMENT);
        
        if (va == Alignment.STRETCH)
        {
        	if (mImages == null)
        	{
            	mImages = new HashMap<ImageView, ImageDimensionHandler>();
        	}
        	mImages.put(image, dimensions);
        }
    }    
    
    protected boolean isFixedHeight()
    {
    	return mFixedHeight > 0;
    }
    
    @Override
    public HoleCutter.LineGaps cutLineAt(int left, int top, int right, int bottom, int minWidth)
    {
        // Without a local hole cutter the call goes to the base class, but that is refused with a
        // RuntimeException while the reformat manager is enabled.
        if (mHoles == null)
        {
        	if (getFormatter().getReformatManager().isEnabled())
        	{
        		throw new RuntimeException("Partial formatting does not work when " +
        			"cutting holes through nested containers.");
        	}
        	
        	return super.cutLineAt(left, top, right, bottom, minWidth);
        }
        else
        {
        	return mHoles.cutLineAt(left, top, right, bottom, minWidth);
        }
    }
    
    @Override
    public void addHole(WrapText wrap, int left, int top, int right, int bottom)
    {
    	// An inherited hole cutter takes the hole; otherwise a local cutter is created on first
    	// use and collects it.
    	if (super.hasHoleCutter())
    	{
    		super.addHole(wrap, left, top, right, bottom);
    	}
    	else
    	{
	    	if (mHoles == null)
	    	{
	    		mHoles = new HoleCutter();
	    	}
	    	
	    	mHoles.addHole(wrap, left, top, right, bottom);
    	}
    }
    
    @Override
    public boolean hasHoleCutter()
    {
    	return mHoles != null || super.hasHoleCutter();
    }
}
