/*
 * Abstract base for formatters that lay out a container's children and enforce its overflow style.
 * The constructor reads that style once: explicit or fill fixed height, vertical overflow and
 * content rotation, which may shrink or swap the breaking size and width. The visit methods then
 * build child views and formatters for paragraphs, nested containers, tables and images, using
 * reformat-manager break data and recycled views when they apply. Paragraphs with a vertical
 * truncation minimum are collected during the visit so that applyTruncation can trim lines
 * afterwards. finishFormatting pads the content to the fixed height with the chosen vertical
 * alignment and moves the top-left corner for rotation; checkFixedHeightFits and applyFixedHeight
 * rely on the breaking and notes sizes captured in the constructor.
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
 * Base class for partial formatters of container-like elements.
 */
public abstract class AbstractPartialFormatterContainer<E extends AbstractContainer, V extends BoxView, P extends AbstractPartialFormatter> extends AbstractContentFlowPartialFormatter<E, V, P>
{
	/**
	 * Shared with the parent chain when findCaseCorrectionManager finds one, otherwise created
	 * here; it is handed to each paragraph formatter created in visitParStart and is also updated
	 * for skipped or recycled paragraphs.
	 */
	private final CaseCorrectionManager mCaseCorrectionManager;
	/**
	 * When true, canTruncateParagraphs refuses new truncation candidates and visitImageStart skips
	 * the remaining siblings.
	 */
	protected boolean mContainerTruncating;
	/**
	 * 0 means no fixed height, and -1 means a responsive fill or a height that checkFixedHeight
	 * rejected. Only positive values switch on the fixed-height logic, so every test here uses ">
	 * 0".
	 */
	private int mFixedHeight;
	/**
	 * Breaking size at time of this container start
	 */
	private int mOriginalBreakingSize;
	/**
	 * Additional (notes) height at time of this container start
	 */
	private int mOriginalNotesSize;
	/** When the fill height is used for the fixed height */
	private boolean mFixedHeightAuto;
	/**
	 * Stays null when the style has no overflow property group, because the constructor returns
	 * early.
	 */
	private VerticalOverflow mVerticalOverflow;
	/**
	 * Filled only for STRETCH vertical alignment, so that applyFixedHeight can pass the images to
	 * stretchChildrenVertically.
	 */
	private HashMap<ImageView, ImageDimensionHandler> mImages;
	/**
	 * Created lazily by addHole, and only when no hole cutter exists higher up.
	 */
	private HoleCutter mHoles;

	/**
	 * Parallel to mTruncationCandidatesMinLines: the entry at index i holds the minimum line count
	 * for the paragraph at index i.
	 */
	private ArrayList<ParView> mTruncationCandidates;
	private ArrayList<Integer> mTruncationCandidatesMinLines;
	/**
	 * Height added on top of the inherited remaining size in getRemainingSize.
	 */
	private int mTruncationCandidatesHeight;
	/**
	 * Content height that applyTruncation trims down to; it is fixed by the first
	 * addAllowTruncation call.
	 */
	private int mTruncationHeight;
	/**
	 * Stays null when the style has no overflow group; isContentRotation and finishFormatting
	 * check for that.
	 */
	private Rotation mRotation;
	
	/** Set when the recycled view or a parent container is toxic */
	private boolean mToxicContainer;

	public AbstractPartialFormatterContainer(TonicFormatter formatter, P parentFormatter, E element,
			V view, DimensionsContainer dimensions, Map userData) throws FormatterException
	{
		super(formatter, parentFormatter, element, view, dimensions, userData);
		CaseCorrectionManager ccm = findCaseCorrectionManager(parentFormatter);
		mCaseCorrectionManager = ccm == null ? new CaseCorrectionManager() : ccm;

		// A toxic recycled view marks the whole container toxic, so no child paragraph view will
		// be recycled in visitParStart.
		ParentedView recycled = getViewFactory().getCurrentRecycled();
		if (ViewPropertiesHandler.isToxic(recycled))
			mToxicContainer = true;
		// Toxicity is inherited from an enclosing container formatter, so it spreads down the
		// nesting.
		if (parentFormatter instanceof AbstractPartialFormatterContainer)
			mToxicContainer |= ((AbstractPartialFormatterContainer)parentFormatter).mToxicContainer;
		
		Style<?> style = element.getStyle();
		// Without an overflow group, mFixedHeight stays 0 and mRotation stays null, which disables
		// the fixed-height and rotation logic.
		if (!style.isPropertyGroupSupported("OverflowPropertyGroup"))
			return;
		
		// Captured before checkFixedHeight may shrink the breaking size, so that
		// checkFixedHeightFits and applyFixedHeight can compare against the height that was really
		// available.
		mOriginalBreakingSize = getBreakingSize();
		mOriginalNotesSize = getAdditionalHeight();
		
		UnitValue fixedHeight = style.getProperty(OverflowProperties.HEIGHT);
		mVerticalOverflow = style.getProperty(OverflowProperties.VERTICAL_OVERFLOW);
		
		int fixedHeightMpt = fixedHeight == null ? 0 : fixedHeight.getMpt();
		// FILL, or any explicit height above zero, turns on the fixed-height logic; a null or zero
		// height leaves mFixedHeight at 0.
		if (fixedHeight == ElementSize.FILL || fixedHeightMpt > 0)
		{
			if (fixedHeight == ElementSize.FILL)
			{
				// In responsive page format the fill is resolved later on the parent view. The
				// early return leaves rotation at NONE and never reads the rotation style.
				if (formatter.isResponsivePageFormat())
				{
					mFixedHeight = -1;
					mRotation = Rotation.NONE;
					getFormatter().addResponsiveFillView(view.getParent());
					ViewPropertiesHandler.setFillHeight(view, true);
					return;
				}
				// The fill height is this container's remaining size plus whatever the parent
				// still has after its columns. It is marked auto, so notes are not added to it and
				// shared size stays enabled for children.
				mFixedHeight = getRemainingSize() + parentFormatter.getRemainingHeightAfterColumns();
				mFixedHeightAuto = true;
			}
			else
				mFixedHeight = fixedHeightMpt;
			// Returns -1 when the height does not fit and an ancestor truncates or errors, which
			// disables the fixed height.
			mFixedHeight = checkFixedHeight(parentFormatter, mFixedHeight);
		}

		mRotation = style.getProperty(OverflowProperties.CONTENT_ROTATION);
		// A 90 or 270 degree rotation swaps the axes. For example, breaking width 100000 with
		// fixed height 50000 gives breaking width 50000 and breaking size 100000; without a fixed
		// height, the old breaking size becomes the width.
		switch(mRotation)
		{
		case CCW_90:
		case CCW_270:
			int newWidth = mFixedHeight > 0 ? mFixedHeight : getBreakingSize();
			int newHeight = getBreakingWidth();
			setBreakingWidth(newWidth);
			setBreakingSize(newHeight);
		}
		if (mRotation != Rotation.NONE)
			ViewPropertiesHandler.setContentRotation(view, mRotation);
	}

	/**
	 * Checks the height against the parent's remaining size, counting the notes present at start
	 * unless the height is auto. For example, fixed 30000 plus notes 5000 against remaining 32000
	 * does not fit, so with a DEFAULT ancestor a column or page break before is requested and
	 * 30000 is kept. When it fits, any overflow other than GROW limits the breaking size to the
	 * fixed height, while GROW lets content extend past it.
	 */
	private int checkFixedHeight(P parentFormatter, int fixedHeight)
	{
		int notesSize = mFixedHeightAuto ? 0 : mOriginalNotesSize;
		if (fixedHeight + notesSize > parentFormatter.getRemainingSize())
		{
			switch(getParentContainerOverflowHandling())
			{
			// The exception is produced, and the fixed height is still dropped by returning -1.
			case ERROR:
				produceContainerDoesNotFitException();
				return -1;
			case TRUNCATE:
				return -1;
			default:
				setBreakBefore(hasMultiColumnParent(parentFormatter) ? BreakType.COLUMN : BreakType.PAGE);
			}
		}
		else
		{
			if (mVerticalOverflow != VerticalOverflow.GROW)
				setBreakingSize(fixedHeight);
		}
		return fixedHeight;
	}

	protected boolean isContentRotation()
	{
		if (mRotation == null || mRotation == Rotation.NONE)
			return false;
		return true;
	}
	
	/**
	 * Applies only to explicit heights, not to auto fill heights, and then defers to the
	 * keep-together setting.
	 */
	protected boolean isNothingRemainsInFixedHeight()
	{
		if (isFixedHeight() && !mFixedHeightAuto)
			return isAltsKeepTogether();
		return false;
	}

	/**
	 * Returns the vertical overflow handling of this container.
	 */
	protected abstract VerticalOverflow getOverflowHandling();

	/*
	 * Containers with a non-default overflow handling may break even if no other page content was detected.
	 */
	@Override
	protected boolean checkCanBreakContainer(boolean manualBreak,
			boolean moveCompletely, boolean isLastLine, boolean pageContentDetected)
	{
		// Pretending page content was found lets the superclass allow the break even at the top of
		// a page.
		if (!pageContentDetected && getOverflowHandling() != VerticalOverflow.DEFAULT)
			pageContentDetected = true;

		return super.checkCanBreakContainer(manualBreak, moveCompletely,
				isLastLine, pageContentDetected);
	}
	
	/**
	 * The first call creates both lists and fixes the truncation limit. It uses the current
	 * breaking size, or for GROW the fixed height, because GROW never limited the breaking size to
	 * it. Calls are ignored unless canTruncateParagraphs allows them.
	 */
	protected void addAllowTruncation(ParView paragraph, int minLines)
	{
		if (canTruncateParagraphs())
		{
			if (mTruncationCandidates == null)
			{
				mTruncationCandidates = new ArrayList<ParView>();
				mTruncationCandidatesMinLines = new ArrayList<Integer>();
				mTruncationHeight = getBreakingSize();
				if (mFixedHeight > 0 && mVerticalOverflow == VerticalOverflow.GROW)
					mTruncationHeight = mFixedHeight;
			}
			mTruncationCandidates.add(paragraph);
			mTruncationCandidatesMinLines.add(minLines);
		}
	}

	/**
	 * Truncation is possible only with a positive fixed height and while the container itself is
	 * not truncating.
	 */
	protected boolean canTruncateParagraphs()
	{
		if (mContainerTruncating)
			return false;
		
		return isFixedHeight();
	}

	@Override
	int getRemainingSize()
	{
		// Height registered through addTruncationCandidateHeight counts as still available space.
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
		// The increment is at least the fixed height plus vertical margin, border and padding. For
		// example, content 20000, fixed 30000 and 8000 of margin, border and padding give 38000.
		int result = super.getTotalSizeIncrement();
		if (isFixedHeight())
		{
			int fixed = mFixedHeight + mDimension.getVerticalMarginBorderPadding(true);
			if (fixed > result)
				return fixed;
		}
		return result;
	}

	/**
	 * Walks every ancestor and returns the first TRUNCATE or ERROR found. GROW and DEFAULT
	 * ancestors are passed over, and DEFAULT is returned when none match.
	 */
	protected VerticalOverflow getParentContainerOverflowHandling()
	{
		AbstractPartialFormatter parentFormatter = getParentFormatter();
		while(parentFormatter != null)
		{
			if (parentFormatter instanceof AbstractPartialFormatterContainer)
			{
				VerticalOverflow parentOverflowHandling = ((AbstractPartialFormatterContainer)parentFormatter).getOverflowHandling();
				if (parentOverflowHandling == VerticalOverflow.TRUNCATE || parentOverflowHandling == VerticalOverflow.ERROR)
					return parentOverflowHandling;
			}
			parentFormatter = parentFormatter.getParentFormatter();
		}
		return VerticalOverflow.DEFAULT;
	}

	/**
	 * Returns the <code>VerticalOverflow</code> value defined for this container.
	 * @return Value defined for this container or <code>null</code> if no value is defined
	 */
	VerticalOverflow getVerticalOverflow()
	{
		return mVerticalOverflow;
	}

	@Override
	public DOMVisitorResult visitNumberingStart(Numbering element, Map userData) throws DOMVisitorException {
		// Registered before the superclass visit so that numbered paragraphs inside can resolve
		// this numbering.
		getOrCreateNumberingRegister().put(element);

		return super.visitNumberingStart(element, userData);
	}

	@Override
	public DOMVisitorResult visitNoteStart(Note element, Map userData) throws DOMVisitorException {
		// Register the note with the notes manager; its children are not visited here.
		getNotesManager().registerNote(element);

		super.visitNoteStart(element, userData);
		
		return DOMVisitorResult.SKIP_CHILDREN;
	}

	@Override
	public DOMVisitorResult visitNumberingEnd(Numbering element,
			DOMVisitorResult currentResult) throws DOMVisitorException
	{
		// Queues a reformat for the whole numbering element, together with a backup of the current
		// instance.
		addChildReformat(new ElementReformat(element, this, getCurrentInstanceBackup()));
		return super.visitNumberingEnd(element, currentResult);
	}

	@Override
	public DOMVisitorResult visitParStart(Par element, Map userData) throws DOMVisitorException {
		ViewFactory viewFactory = getViewFactory();
		
		boolean fullFormat = true;
		ReformatManager reformatManager = getFormatter().getReformatManager();
		// With the reformat manager enabled, only paragraphs whose generated id it lists are fully
		// formatted; the rest keep their existing views.
		String gid = ViewFactory.makeViewId(element, getCurrentInstance());
		if (reformatManager.isEnabled())
			fullFormat = reformatManager.containsElement(gid);

		V containerView = getView();
		
		String gidOverride = getElementIDOverride(userData);
		ParView view = viewFactory.appendPar(getView(), element, gidOverride == null ? gid : gidOverride, fullFormat);
		
		Point viewSizeOverride = null;
		if (reformatManager.isEnabled())
		{
			BreakInfo breakInfo;
			// Each pending break record for this paragraph is consumed in turn. A record without
			// break-before on a fully formatted paragraph supplies a size override. If that
			// paragraph also continues on the next page, the loop stops there, and a column
			// formatter tells its parent to skip stored reformat dimensions.
			while ((breakInfo = reformatManager.popPageBreakInfoFor(gid)) != null)
			{
				Stack<DelayedAction> actions = new Stack<DelayedAction>();
				if (fullFormat && !breakInfo.isBreakBefore())
				{
					viewSizeOverride = breakInfo.getViewSize();
					if (breakInfo.isElementExpectedOnNextPageToo())
					{
						if (this instanceof PartialFormatterColumn)
							getParentFormatter().setLocalProperty(FormattingProcessProperties.SKIP_REFORMAT_DIMENSIONS, Boolean.TRUE);
						break;
					}
				}
				
				// par was originally split by page break
				if (breakInfo.isBreakBefore())
					containerView.removeChild(containerView.getChildCount() - 1);
				
				// Only reformat if there is another view
				if (breakInfo.isElementExpectedOnNextPageToo() || breakInfo.isBreakBefore())
					actions.push(wrap(new SimpleDelayedAction(element, null, SimpleDelayedAction.VisitType.START, getCurrentInstancePath().backup())));
				// Options mark the break as a container break during partial formatting; a delayed
				// action is pushed only when another view of the paragraph exists.
				BreakContainerOptions options = new BreakContainerOptions();
				options.setPartialFormattingContainerBreak();
				
				// ABORT is passed straight up and ends the visit.
				if (breakContainer(actions, options) == DOMVisitorResult.ABORT)
					return DOMVisitorResult.ABORT;
				
				// we can skip to the children/subtree if break found above was a regular break before
				if (fullFormat && breakInfo.isBreakBefore())
					return DOMVisitorResult.CONTINUE;
			}
			
			// An unchanged paragraph still advances numbering and case correction, so later
			// paragraphs number and case-correct as if it had been formatted.
			if (!fullFormat)
			{
				handleParNumberingIfAvailable(element, null);
				
				mCaseCorrectionManager.registerParagraph(element);
				// current view is OK so no formatting required
				return DOMVisitorResult.SKIP_CHILDREN;
			}
		}
		
		try {		
			// if a straight forward arrangement of views is used in the current instance path we
			// might be able to re-use the previous view (if the par is not toxic for the recycling process)
			Integer allowVerticalTruncation = element.getStyle().getAllowVerticalTruncation();
			// A negative or missing minimum line count means the paragraph may not be truncated.
			if (allowVerticalTruncation != null && allowVerticalTruncation >= 0)
				addAllowTruncation(view, allowVerticalTruncation);
			
			ParView usedRecycled = null;
			
			DimensionsContainer childDimensions = prepareChildDimensions(element);
			ParView currentRecycled = (ParView)viewFactory.getCurrentRecycled();
			if (currentRecycled != null)
			{
				// Recycling needs a non-toxic container, no element id override and a non-toxic
				// recycled view. The freshly appended view is then dropped from the factory and
				// the recycled one takes its place under this container.
				if (!mToxicContainer && gidOverride == null && !ViewPropertiesHandler.isToxic(currentRecycled))
				{
					usedRecycled = currentRecycled;
					viewFactory.remove(view);
					getView().addChild(usedRecycled);
					usedRecycled.setParent(getView());
					view = usedRecycled;
				}
				// remove toxic flag which has potentially been copied from a formerly toxic recycled view
				view.removeProperty(FormatterStyleProperties.TOXIC);
			}
			
			// The size stored with the break record replaces the allowed size, so the paragraph
			// breaks as it did before.
			if (viewSizeOverride != null)
				childDimensions.setAllowedSize( viewSizeOverride);

			PartialFormatterParagraph par = new PartialFormatterParagraph(getFormatter(), this, element,
					childDimensions, userData, view, mCaseCorrectionManager);
			// Explicit fixed heights keep children from sharing size; auto fill heights do not.
			// The same rule applies to containers and tables below.
			if (mFixedHeight > 0 && !mFixedHeightAuto)
				par.getDimensions().disableSharedSize();

			handleParNumberingIfAvailable(element, par);
			
			if (usedRecycled != null)
			{
				// If the recycled view is accepted, its children are skipped and its case
				// correction use is replayed on the shared manager. When it is refused, formatting
				// goes on normally with the recycled view.
				if (par.applyRecycledView(usedRecycled))
				{
					element.skipDynamicPartRefChildren(getFormatter().getDomVisitor());
					
					// The case correction remains the same also when the view was recycled.
					if (usedRecycled.isCaseCorrectionConsumed())
						mCaseCorrectionManager.consumeCaseCorrection();

					getFormatter().fireViewReused(element, usedRecycled);
					return DOMVisitorResult.SKIP_CHILDREN;
				}
				
			}
			pushPartialFormatter(par);

			// After all properties are considered we can format the paragraph.
			par.contentFlowPropertiesBefore();
		} catch (FormatterException e) {
			throw new DOMVisitorException(e);
		}
		return super.visitParStart(element, userData);
	}
	
	/**
	 * Reformatting reuses the dimensions stored for the element's id, reduced in the first
	 * (horizontal) coordinate by this container's horizontal border and padding. For example,
	 * padding 4000 shrinks the allowed width by 4000. This is skipped once
	 * SKIP_REFORMAT_DIMENSIONS is set.
	 */
	@Override
	protected DimensionsContainer prepareChildDimensions(ContentElement element) throws DOMVisitorException
	{
		ReformatManager reformatManager = getFormatter().getReformatManager();
		if (reformatManager.isEnabled() && !isSet(FormattingProcessProperties.SKIP_REFORMAT_DIMENSIONS))
		{
			String gid = ViewFactory.makeViewId(element, getCurrentInstance());
			DimensionsContainer dimensions = reformatManager.getDimensionsFor(gid);
			if (dimensions != null)
			{
				int padding = mDimension.getHorizontalBorderPadding(true);
				if (padding != 0)
					dimensions.addAllowedSize(-padding, 0);
				return dimensions;
			}
		}
		return super.prepareChildDimensions(element);
	}
	
	@Override
	public DOMVisitorResult visitContainerStart(AbstractContainer element,
			Map userData) throws DOMVisitorException {
		DimensionsContainer dimensions = prepareChildDimensions(element);		
		// The view is appended before the child formatter is built, so the formatter wraps a view
		// that is already placed under this container.
		ContainerView containerView = getViewFactory().appendContainer(getView(), element, dimensions, getElementIDOverride(userData));
		
		try {
			PartialFormatterContainer containerFormatter = new PartialFormatterContainer(getFormatter(), this, element, dimensions, userData, containerView);
			if (mFixedHeight > 0 && !mFixedHeightAuto)
				containerFormatter.getDimensions().disableSharedSize();
			pushPartialFormatter(containerFormatter);
			containerFormatter.contentFlowPropertiesBefore();
		} catch (FormatterException e) {
			throw new DOMVisitorException(e);
		}
		return super.visitContainerStart(element, userData);
	}

	@Override
	public DOMVisitorResult visitTableStart(Table element, Map userData)
			throws DOMVisitorException
	{
		ViewFactory viewFactory = getViewFactory();
		TableView view = viewFactory.appendTable(getView(), element, getElementIDOverride(userData));
		
		try {
			PartialFormatterTable tableFormatter = new PartialFormatterTable(getFormatter(), this, element, view, prepareChildDimensions(element), userData);
			if (mFixedHeight > 0 && !mFixedHeightAuto)
				tableFormatter.getDimensions().disableSharedSize();
			pushPartialFormatter(tableFormatter);
			tableFormatter.contentFlowPropertiesBefore();
		} catch (FormatterException e) {
			throw new DOMVisitorException(e);
		}
		// Returns CONTINUE directly instead of the superclass result, so the table's children are
		// visited with the table formatter on top.
		return DOMVisitorResult.CONTINUE;
	}
	
	@Override
	public DOMVisitorResult visitImageStart(Image element, Map userData) throws DOMVisitorException {
		ReformatManager reformatManager = getFormatter().getReformatManager();
		if (reformatManager.isEnabled() )
		{
			String gid = ViewFactory.makeViewId(element, getCurrentInstance());
			BreakInfo breakInfo = reformatManager.popPageBreakInfoFor(gid);
			// A popped record without break-before is dropped, and the image is formatted
			// normally. A break-before record only queues a revisit of the image and breaks.
			if (breakInfo != null)
			{
				Stack<DelayedAction> actions = new Stack<DelayedAction>();
				if (breakInfo.isBreakBefore())
				{
					actions.push(wrap(new SimpleDelayedAction(element, null, SimpleDelayedAction.VisitType.START, getCurrentInstancePath().backup())));
					BreakContainerOptions options = new BreakContainerOptions();
					options.setPartialFormattingContainerBreak();
					breakContainer(actions, options);
					return DOMVisitorResult.CONTINUE;
				}
				
			}
		}
		// Options passed in userData can turn off the content-flow-before step; without them it
		// runs.
		boolean runContentFlowPropertiesBefore = userData != null && userData.get("BreakContainerOptions") != null? ((BreakContainerOptions)userData.get("BreakContainerOptions")).isRunContentFlowPropertiesBefore(): true;
		FormatterUtils.applyImageFormatter(element, getFormatter(), this, prepareChildDimensions(element), null, element.getHyperlinkScript(), runContentFlowPropertiesBefore);
		// While truncating, any siblings after the image are skipped.
		return mContainerTruncating ? DOMVisitorResult.SKIP_SIBLINGS : DOMVisitorResult.CONTINUE;
	}

	@Override
	protected DOMVisitorResult contentElementEnd(DOMVisitor visitor, ContentElement element,
			DOMVisitorResult currentResult) throws DOMVisitorException {
		// Returns the result unchanged, so the superclass end handling is not run here.
		return currentResult;
	}
	
	/**
	 * Does nothing without a numbering reference or a matching numbering tree. When the provider
	 * cannot be built, the error goes to the global element handler and the paragraph goes on
	 * without numbering. A null par registers the paragraph without setting a level.
	 */
	private void handleParNumberingIfAvailable(Par element,
			PartialFormatterParagraph par) {
		NumberingRef parNumbering = element.getNumberingRef();
		if (parNumbering == null)
			return;
		
		NumberingTree numberingTree = getNumberingTree(parNumbering);
		if (numberingTree == null)
			return;
		
		ParNumberingProvider parNumberingProvider;
		try {
			parNumberingProvider = new ParNumberingProvider(
				parNumbering.getLevel(), numberingTree);
		} catch (FormatterException e) {
			ElementException.globalHandler(new ElementException(element, e.getMessage(), e));
			return;
		}
		parNumberingProvider.registerPar(element, getCurrentInstancePath());
		if (par != null)
			par.setNumberingLevel(parNumberingProvider.getCurrentLevel());
	}

	public void updateNumbering(NumberingRegister numberingRegister)
	{
		getOrCreateNumberingRegister().updateNumbering(numberingRegister);
	}
	
	abstract NumberingRegister getOrCreateNumberingRegister();

	abstract NumberingTree getNumberingTree(NumberingRef numberingRef);
	
	/**
	 * The index advances only when the child does not match, because a removal moves the following
	 * child into the same index. The content size drops by each removed height; the view height is
	 * then reset, and a container left at height 0 is removed from its parent.
	 */
	public void removeChildById(Object childId)
	{
		BoxView container = getView();
		int childIndex = 0;
		while(childIndex < container.getChildCount())
		{
			ParentedView child = container.getChild(childIndex);
			if (child.matchId(childId))
			{
				if (child.isBox())
					getViewFactory().removeWithAllChildren((BoxView)child);
				else
					getViewFactory().remove(child);
				decrementContentSize(child.getSize().getY());
			}
			else
				childIndex++;
		}

		int height = getContentSize();
		container.setSize(container.getWidth(), height);
		if (height == 0 && container.getParent() != null)
			getViewFactory().remove(container);
	}

	void produceContainerBreakNotAllowed()
	{
		// A positive fixed height gives the "content too big for fixed size" error; otherwise the
		// container simply does not fit.
		if (mFixedHeight > 0)
			produceContentTooBigForFixedSizeContainerException();
		else
			produceContainerDoesNotFitException();
	}

	@Override
	protected Point getBoxContentSize(V view)
	{
		Point result = super.getBoxContentSize(view);
		// With a fixed height, the view's current height is used instead of the content height.
		if (mFixedHeight > 0)
			return Point.valueOf(result.getX(), view.getHeight());
		return result;
	}

	@Override
	void finishFormatting()
	{
		// The fixed height is not applied while the notes are being formatted.
		if (	mFixedHeight > 0
			&& !getNotesManager().isNotesFormatting())
		{
			// Passes false because super.finishFormatting runs below anyway.
			applyFixedHeight(false);
		};
		
		// Rotation moves the top-left corner to the pivot corner. For example, (1000,2000) with
		// width 5000 and size 3000 becomes (1000,5000) for CCW_90, (6000,5000) for CCW_180 and
		// (6000,2000) for CCW_270.
		Point topLeft = getTopLeft();
		if (mRotation != null)
		switch(mRotation)
		{
		case CCW_90:
			{
				int y = topLeft.getY() + getSize();
				setTopLeft(Point.valueOf(topLeft.getX(), y));
			}
			break;
		case CCW_180:
			{
				int xx = topLeft.getX() + getWidth();
				int yy = topLeft.getY() + getSize();
				setTopLeft(Point.valueOf(xx, yy));
			}
			break;
		case CCW_270:
			{
				int x = topLeft.getX() + getWidth();
				setTopLeft(Point.valueOf(x, topLeft.getY()));
			}
		}

		super.finishFormatting();
	}
	
	/**
	 * Applies the container size to the view. For a content rotation by 90 or 270 degrees
	 * width and height of the view are swapped.
	 * @param useBoxContentSize <code>true</code> if the new size should be defined by the content element.
	 * 		Is <code>false</code> if the new size should be defined by it's parent element.
	 * @param adjustContentSize if <code>true</code> ensures that the view size is at least the content size 
	 */
	@Override
	public void updateViewDimensionProperties(boolean useBoxContentSize, boolean adjustContentSize) {
		super.updateViewDimensionProperties(useBoxContentSize, adjustContentSize);
		
		// Only sizes taken from the parent are swapped; a size from the box content is left as it
		// is.
		if (!useBoxContentSize && (mRotation == Rotation.CCW_90 || mRotation == Rotation.CCW_270))
		{
			V view = getView();
			view.setSize(view.getHeight(), view.getWidth());
		}
	}

	/**
	 * Trims lines until the content fits the limit, always taking from the paragraphs that exceed
	 * their minimum by the most. For example, A with 5 lines and minimum 2 and B with 3 lines and
	 * minimum 2: the passes for overflow 3 and 2 remove A's last two lines, and the pass for 1
	 * takes one line each from A and B, stopping as soon as the height fits. The lists are cleared
	 * afterwards, so later calls do nothing.
	 */
	public void applyTruncation()
	{
		if (mTruncationCandidates != null)
		{
			int contentSize = getContentSize();
			int realHeight = contentSize;
			if (realHeight > mTruncationHeight)
			{
				// maxOverflow is the largest number of lines any candidate has above its minimum,
				// and it caps the number of passes.
				int maxOverflow = 0;
				for (int i=0; i < mTruncationCandidatesMinLines.size(); i++)
				{
					Integer minLines = (Integer)mTruncationCandidatesMinLines.get(i);
					int overflow = mTruncationCandidates.get(i).getLineCount() - minLines;
					if (overflow > maxOverflow)
						maxOverflow = overflow;
				}
				
				// Remove 'overflowing lines' from last to first line
				V view = getView();
				while(realHeight > mTruncationHeight && maxOverflow > 0)
				{
					for (int i=0; i < mTruncationCandidatesMinLines.size(); i++)
					{
						Integer minLines = (Integer)mTruncationCandidatesMinLines.get(i);
						ParView parView = (ParView)mTruncationCandidates.get(i);
						int lastLine = parView.getLineCount();
						int overflow = lastLine - minLines;
						
						if (overflow == maxOverflow)
						{
							LineView line = parView.getLine(lastLine - 1);
							getViewFactory().removeWithAllChildren(line);
							int lineHeight = line.getHeight();
							int idx = view.getChildIndex(parView);
							// A paragraph with no lines left is removed completely and its whole
							// height is reclaimed. idx-- makes the shift loop start at the sibling
							// that moved into its index.
							if (parView.isEmpty())
							{
								lineHeight = parView.getHeight();
								getViewFactory().removeWithAllChildren(parView);
								idx--;
							}
							else
							{
								parView.setSize(parView.getWidth(), parView.getHeight() - lineHeight);
								// The registered boundaries of this paragraph shrink by the
								// removed line's height.
								getFormatter().getBoundariesRegister().stretchVertically(mLastBorder, Integer.MAX_VALUE, Collections.singleton(parView), -lineHeight);				
							}
							realHeight -= lineHeight;
							
							// Every later sibling moves up by the removed height, so no gap is
							// left.
							for (int c=idx+1; c < view.getChildCount(); c++)
							{
								ParentedView child = view.getChild(c);
								child.setPosition(child.getLeft(), child.getTop() - lineHeight);
							}
	
							if (realHeight <= mTruncationHeight)
								break;
						}
					}
					maxOverflow--;
				}
				// The parent's record of content size drops by the total height removed.
				decrementContentSize(contentSize - realHeight);
			}
			mTruncationCandidates = null;
			mTruncationCandidatesMinLines = null;
		}
	}

	@Override
	protected boolean isSwitchedAxes()
	{
		if (	mRotation != Rotation.CCW_90 
			&& mRotation != Rotation.CCW_270)
			return false;
		return true;
	}

	public void switchAxesForContentRotation()
	{
		// Only quarter rotations swap content width and height; 180 degrees keeps the axes.
		if (mRotation == Rotation.CCW_90 || mRotation == Rotation.CCW_270)
			mDimensions.switchContentWidthAndHeight();
	}

	protected DOMVisitorResult checkFixedHeightFits() throws DOMVisitorException
	{
		// Notes added after this container started may make the fixed height no longer fit;
		// in that case the container is broken again.
		if (	mFixedHeight > 0
			&& !mFixedHeightAuto
			&& isValidView())
		{
			// Only notes added since the container started count, because checkFixedHeight already
			// handled the earlier ones. For example, fixed 40000, original breaking size 45000 and
			// 8000 of new notes give 48000, so the container is rebroken.
			int notesSpace = getAdditionalHeight() - mOriginalNotesSize;
			if (notesSpace > 0)
			{
				int fixedHeight = mFixedHeight;
				if (fixedHeight + notesSpace > mOriginalBreakingSize)
				{
					// Without a break before this container the notes cannot be made to fit
					if (getLocalProperty(ContentFlowProperties.BREAK_BEFORE) == BreakType.NONE)
					{
						produceContainerDoesNotFitException();
						return null;
					}
					
					((ContainerBreakManager)getBreakManager()).setOverflowHandling(VerticalOverflow.DEFAULT);

					Stack<DelayedAction> actions = new Stack<DelayedAction>();
					// Revisit the container with break-before reset to NONE
					actions.push(wrap(new SimpleDelayedAction((AbstractContainer)getElement(),
							getDefaultRebreakProperties(), SimpleDelayedAction.VisitType.ACCEPT)));
					BreakContainerOptions options = new BreakContainerOptions();
					options.setIsElementActionProvided(true);
					removeFormattedViewAndBorderBox();
					return breakContainer(actions, options);
				}
			}
		}
		// null means no rebreak was needed.
		return null;
	}
	
	/**
	 * Returns script element properties where breakBefore is set to NONE
	 */
	private Map getDefaultRebreakProperties()
	{
		// Keyed by this formatter's name, so the revisit picks up the BREAK_BEFORE NONE override.
		Map result = new HashMap();
		result.put(getName(), PropertyValues.singletonPropertyValues(ContentFlowProperties.BREAK_BEFORE, BreakType.NONE));
		return result;
	}

	/**
	 * Pads the content up to the fixed height, capped so that the height plus all notes fits the
	 * original breaking size: fixed 40000, notes 8000 and original 45000 give 37000. Content
	 * already at that height or taller is left as it is. updateViewSize also finishes the view
	 * size through the superclass.
	 */
	public void applyFixedHeight(boolean updateViewSize)
	{
		if (mFixedHeight > 0 && isValidView())
		{
			Style<?> style = ((AbstractContainer)getElement()).getStyle();
			
			int value = getContentSize();
			int notesSpace = getAdditionalHeight();
			int fixedHeight = mFixedHeight;
			if (fixedHeight + notesSpace > mOriginalBreakingSize)
				fixedHeight = mOriginalBreakingSize - notesSpace;

			int dist = fixedHeight - value;
			if (dist > 0)
			{
				// The parent grows by the padding as well, so its content size stays in step.
				getParentFormatter().addContentSize(fixedHeight - getContentSize());
				setContentSize(fixedHeight);
				Alignment alignment = style.getProperty(VerticalAlignmentProperties.VERTICAL_ALIGNMENT);
				// LAST moves all children down by the whole gap and CENTER by half of it, and the
				// registered boundaries move with them.
				if (alignment == Alignment.CENTER || alignment == Alignment.LAST)
				{
					if (alignment == Alignment.CENTER)
						dist /= 2;
					
					BoxView<?> view = getView();
					for (Iterator iterator = view.getChildren().iterator(); iterator.hasNext();)
					{
						ParentedView v = (ParentedView)iterator.next();
						v.setPosition(v.getLeft(), v.getTop() + dist);
					}
					getFormatter().getBoundariesRegister().shiftVertically(mLastBorder, Integer.MAX_VALUE, dist);
				}
				else if (alignment == Alignment.STRETCH)
				{
					HashSet<ParentedView> stretchedViews = new HashSet<ParentedView>();
					// The view size is set from the parent first, so for quarter rotations width
					// and height are swapped before the children are stretched by the gap.
					updateViewDimensionProperties(false, false);
					getView().stretchChildrenVertically(stretchedViews, dist, mImages);
					getFormatter().getBoundariesRegister().stretchVertically(mLastBorder, Integer.MAX_VALUE, stretchedViews, dist);
				}
				if (updateViewSize)
					super.finishFormatting();
			}
		}
	}

	@Override
	protected void notifyImageAdded(ImageView image, ImageDimensionHandler dimensions) {
		super.notifyImageAdded(image, dimensions);
		
		Style<?> style = ((AbstractContainer)getElement()).getStyle();
		Alignment va = style.getProperty(VerticalAlignmentProperties.VERTICAL_ALIGNMENT);
		// Images are kept only when STRETCH alignment may later resize them.
		if (va == Alignment.STRETCH)
		{
			if (mImages == null)
				mImages = new HashMap<ImageView, ImageDimensionHandler>();
			mImages.put(image, dimensions);
		}
	}

	protected boolean isFixedHeight()
	{
		// Negative values (-1) count as no fixed height.
		if (mFixedHeight > 0)
			return true;
		return false;
	}

	@Override
	public HoleCutter.LineGaps cutLineAt(int left, int top, int right, int bottom,
			int minWidth)
	{
		// Without a hole cutter of its own, the container uses the inherited one. Partial
		// formatting cannot follow holes through nested containers, so it throws a
		// RuntimeException instead.
		if (mHoles == null) {
			if (getFormatter().getReformatManager().isEnabled())
				throw new RuntimeException("Partial formatting does not work when cutting holes through nested containers.");
			return super.cutLineAt(left, top, right, bottom, minWidth);
		}
		return mHoles.cutLineAt( left, top, right, bottom, minWidth);
	}

	@Override
	public void addHole( WrapText wrap, int left, int top, int right, int bottom)
	{
		// A hole cutter higher up gets the hole; only otherwise does this container collect holes
		// itself.
		if (super.hasHoleCutter())
			super.addHole(wrap, left, top, right, bottom);
		else
		{
			if (mHoles == null)
				mHoles = new HoleCutter();
			mHoles.addHole( wrap, left, top, right, bottom);
		}
	}
	
	@Override
	public boolean hasHoleCutter()
	{
		// True when either this container or an ancestor owns a hole cutter.
		if (mHoles != null)
			return true;
		return super.hasHoleCutter();
	}
}
