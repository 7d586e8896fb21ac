/*
 * Holds the mutable state shared while views are laid out: the page number and page position, a
 * growing repaint rectangle, numbering counters, the column inset state, pending breaks, footnote
 * and endnote views, and insertion-point records. Most members are plain getters and setters, but
 * several carry rules: numbering calls go straight to one NumberingState, and the rectangle built
 * by addRenderRegion is later used by repaintChanged. The footnote view is created lazily and
 * dropped when empty, and that null state decides whether the next footnote gets a separator. The
 * column-geometry getters need a non-null column inset state set first.
 */
package de.dorrevia.mtext.editor.view;

import de.dorrevia.mtext.editor.device.Device;
import de.dorrevia.mtext.editor.device.Rectangle;
import de.dorrevia.mtext.editor.model.AbstractPageHeaderInstance;
import de.dorrevia.mtext.editor.model.BreakType;
import de.dorrevia.mtext.editor.model.BulletType;
import de.dorrevia.mtext.editor.model.CaseCorrectionType;
import de.dorrevia.mtext.editor.model.DocumentSection;
import de.dorrevia.mtext.editor.model.InsertionPointStart;
import de.dorrevia.mtext.editor.model.NoteInstance;
import de.dorrevia.mtext.editor.model.NoteType;
import de.dorrevia.mtext.editor.model.NumberingState;
import de.dorrevia.mtext.editor.model.OutputControl;
import de.dorrevia.mtext.editor.model.PageNumberProvider;
import de.dorrevia.mtext.editor.model.Paragraph;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Serves as the PageNumberProvider; getPageNumber and getPageNum both return the same counter.
 */
public class FormattedState implements PageNumberProvider {

	/**
	 * Starts at 1; incPageNum goes through setPageNum, so any logic added to the setter also
	 * applies to increments.
	 */
	private int mPageNum = 1;
	private boolean mCurrentPageEmptyBackPage = false; 
	private PagePosition mPagePosition = PageNumberProvider.PagePosition.FIRST;
	/**
	 * May be null, in which case addRenderRegion accepts every region without an intersection
	 * test.
	 */
	private final Rectangle mVisibleRectangle;	
	/**
	 * The four bounds start at opposite extremes so the first accepted region sets all of them;
	 * mRenderLeft still at MAX_VALUE is what repaintChanged reads as "nothing recorded".
	 */
	private int mRenderLeft = Integer.MAX_VALUE;
	private int mRenderTop = Integer.MAX_VALUE;
	private int mRenderRight = Integer.MIN_VALUE;
	private int mRenderBottom = Integer.MIN_VALUE;
	
	private final NumberingState mNumberingState = new NumberingState(); 
	private boolean mForcedReformat = false;
	private HeightCounter mSectionHeightCounter;
	private ColumnInsetState mColumnInsetState;
	private ColumnInsetState mBackupColumnInsetState;
	
	private boolean mPageContainsText;
	
	private int mCurrentColumn = 0;
	
	private Integer mTopLineDistance;
	
	private boolean mIncrementalFormatter = false;
	private boolean mFirstTopInsetAdded = false;
	
	/**
	 * -1 marks "no descent recorded"; resetLineDescents puts both values back to -1.
	 */
	private int mFirstLineDescent = -1;
	private int mPrevLineDescent = -1;
	
	private int mDescentHeightIncrease = 0;
	
	private boolean mEditorFormat = true;
	
	private boolean mInsideHeaderFooter;
	private boolean mIgnoreParagraphSpaceBefore;
	private boolean mIgnoreSpaceBefore;
	private boolean mAddFirstColumnSpaceBefore;
	/**
	 * The FormattedView overload of setFirstColumnSpaceBefore only records a value while this
	 * field is -1; the field starts at 0, so that overload stores nothing until -1 has been set
	 * explicitly.
	 */
	private int mFirstColumnSpaceBefore;
	
	private boolean mFormatInitialWatermarkOccurrence = true;
	private boolean mFormatInitialLayoutHeaderOccurrence = true;
	private boolean mIgnoreHeaderAfterEOJ = false;
	
	private AbstractPageHeaderInstance mLastHeader;
	
	private int mCurrentPaperWidth = -1;

	/**
	 * Starts as NONE; appendPendingBreakAfter only replaces it with a break of higher ident, while
	 * setPendingBreakAfter overwrites it.
	 */
	private BreakType mPendingBreakAfter = BreakType.NONE;
	private boolean mPendingBreakAfterManual;
	private int mPendingBreakAfterDocumentPosition;
	private ReformatData mLastSectionReformatData;
	private DocumentSectionView mPrevSectionView;

	private CaseCorrectionType mNextCaseCorrection = CaseCorrectionType.NONE;
	private boolean mForcedResolveDelayedVariables;
	
	private Point mNextPageSizeOverride;
	private OutputControl mCurrentPageOutputControl;
	private DocumentSection mPageStartSection;
	private boolean mFirstSectionFormatted;
	private boolean mIgnoreFirstSpaceBefore;
	/**
	 * Final and handed out by reference through its getter, so callers add to this same set.
	 */
	private final Set<String> mProducedOptionalSectionGroupIds = new HashSet<String>();

	/**
	 * Null until getFootnoteView creates it; clearFootnoteView and an emptying release set it back
	 * to null, and propageNoteInstanceView treats null as "the next footnote is the first one".
	 */
	private FootnoteView mFootnoteView = null;
	/**
	 * Created once and never set to null inside this class; clearEndnoteView empties its notes
	 * instead.
	 */
	private FootnoteView mEndnoteView = new FootnoteView();
	private boolean mHasNotes;
	private int mLastAddedAutoIncreamentNumber;
	private int mFirstNoteNumberAfterPageBreak = -1;
	private boolean mCalculatingHeight;
	
	/**
	 * Created or dropped only by setEditorFormat; although mEditorFormat starts true, the list
	 * stays null until that setter runs, and while null the insertion-point methods do nothing.
	 */
	private ArrayList<InsertionPointInfo> mInsertionPointPositions;
	private final PageSideProcessor mPageSideProcessor = new PageSideProcessor();
	private int mReformatTableStartOffset = -1;

	/**
	 * The rectangle may be null; it only filters regions in addRenderRegion.
	 */
	public FormattedState(final Rectangle visibleRectangle) {
		mVisibleRectangle = visibleRectangle;
	}

	public int getPageNum() {
		return mPageNum;
	}

	public void setPageNum(final int pageNum) {
		mPageNum = pageNum;
	}

	public void incPageNum() {
		setPageNum(mPageNum + 1);
	}
	
	int getNumbering(final BulletType type, final int level) {
		return mNumberingState.getNumbering(type, level);
	}

	int increaseNumbering(final Paragraph paragraph, final BulletType type, final int level) {
		return mNumberingState.increaseNumbering(paragraph, type, level);
	}

	void resetNumbering() {
		mNumberingState.resetNumbering();
	}

	void setNumbering(final BulletType type, final int level, final int value) {
		mNumberingState.setNumbering(type, level, value);
	}

	/**
	 * Grows the bounding box of every region that intersects the visible rectangle; regions
	 * outside it are ignored. Example: (10,20,30,40) then (5,50,10,10) gives left 5, top 20, right
	 * 40, bottom 60.
	 */
	void addRenderRegion(final int left, final int top, final int width, final int height) {
		if (mVisibleRectangle != null) {
			if (!mVisibleRectangle.checkIntersection(left, top, width, height)) {
				return;
			}
		}
		
		if (left < mRenderLeft) {
			mRenderLeft = left;
		}
		
		if (top < mRenderTop) {
			mRenderTop = top;
		}
		
		// Right and bottom are stored as left+width and top+height, so repaintChanged gets the
		// width and height back by subtraction.
		final int right = left + width;
		if (right > mRenderRight) {
			mRenderRight = right;
		}
		
		final int bottom = top + height;
		if (bottom > mRenderBottom) {
			mRenderBottom = bottom;
		}
	}
	
	void addRenderRegion(final FormattedView fv) {
		addRenderRegion(fv.getAbsLeft(), fv.getAbsTop(), fv.getWidth(), fv.getHeight());
	}
	
	/**
	 * Repaints the recorded box shifted by left/top, or the whole device when nothing was
	 * recorded; the bounds are not reset here. A negative start is clipped to 0 by shrinking the
	 * size: render top 10, bottom 50, top offset -30 gives renderTop -20, so the height becomes
	 * 40-20=20 at renderTop 0.
	 */
	void repaintChanged(final int left, final int top, final Device device) {
		if (mRenderLeft < Integer.MAX_VALUE) {
			int height = mRenderBottom - mRenderTop;
			
			int renderTop = mRenderTop + top;
			if (renderTop < 0) {
				height += renderTop;
				renderTop = 0;
			}
			
			int width = mRenderRight - mRenderLeft;
			int renderLeft = mRenderLeft + left;
			if (renderLeft < 0) {
				width += renderLeft;
				renderLeft = 0;
			}
			
			device.repaint(renderLeft, renderTop, width, height);
		} else {
			device.repaint();
		}
	}

	boolean isForcedReformat() {
		return mForcedReformat;
	}

	void setForcedReformat(final boolean forcedReformat) {
		mForcedReformat = forcedReformat;
	}

	public int getCurrentColumn() {
		return mCurrentColumn;
	}
	
	/**
	 * Keeps the column inset state's column index in step with this field, when such a state is
	 * set.
	 */
	public void setCurrentColumn(final int currentColumn) {
		mCurrentColumn = currentColumn;
		
		if (mColumnInsetState != null) {
			mColumnInsetState.setColumnIdx(currentColumn);
		}
	}
	
	/**
	 * Creates the counter only on the first call; once it exists the arguments are ignored.
	 * Passing null to setSectionHeightCounter makes the next call build a new one.
	 */
	public HeightCounter getSectionHeightCounter(final int topInset, final int requiredPageHeight, final int physicalPageHeight, final int footerHeight) {
		if (mSectionHeightCounter == null) {			
			mSectionHeightCounter = new HeightCounter(topInset, requiredPageHeight, physicalPageHeight, footerHeight);
		}
		
		return mSectionHeightCounter;		
	}
		
	public void setSectionHeightCounter(final HeightCounter sectionHeightCounter) {
		mSectionHeightCounter = sectionHeightCounter;		
	}
		
	HeightCounter sectionHeightCounter() {
		return mSectionHeightCounter;
	}

	boolean isIncrementalFormatter() {
		return mIncrementalFormatter;
	}

	void setIncrementalFormatter(final boolean incrementalFormatter) {
		mIncrementalFormatter = incrementalFormatter;
	}

	boolean isFirstTopInsetAdded() {
		return mFirstTopInsetAdded;
	}

	void setFirstTopInsetAdded(final boolean firstTopInsetAdded) {
		mFirstTopInsetAdded = firstTopInsetAdded;
	}

	int getFirstLineDescent() {
		return mFirstLineDescent;
	}

	void setFirstLineDescent(final int firstLineDescent) {
		mFirstLineDescent = firstLineDescent;
	}
	
	int getPrevLineDescent() {
		return mPrevLineDescent;
	}
	
	void setPrevLineDescent(final int value) {
		mPrevLineDescent = value;
	}
	
	void resetLineDescents() {
		mFirstLineDescent = -1;
		mPrevLineDescent = -1;
	}

	int getDescentHeightIncrease() {
		return mDescentHeightIncrease;
	}

	void setDescentHeightIncrease(final int value) {
		mDescentHeightIncrease = value;
	}

	public boolean isEditorFormat() {
		return mEditorFormat;
	}

	/**
	 * Turning editor format on installs a new empty list, discarding any earlier entries; turning
	 * it off drops the list so later insertion-point calls become no-ops.
	 */
	public void setEditorFormat(final boolean editorFormat) {
		mEditorFormat = editorFormat;
		
		if (editorFormat) {
			mInsertionPointPositions = new ArrayList<InsertionPointInfo>();
		} else {
			mInsertionPointPositions = null;
		}
	}

	Integer getTopLineDistance() {
		return mTopLineDistance;
	}

	void setTopLineDistance(final Integer topLineDistance) {
		mTopLineDistance = topLineDistance;
	}
	
	/**
	 * Disposes the old state before installing and initialising the new one; passing the instance
	 * already held does nothing, so it is neither disposed nor re-initialised. Passing null
	 * disposes the old state and leaves none.
	 */
	public void setColumnInsetState(final ColumnInsetState columnInset) {
		if (mColumnInsetState != columnInset) {
			if (mColumnInsetState != null)
				mColumnInsetState.dispose();
			
			mColumnInsetState = columnInset;
			
			if (mColumnInsetState != null)
				mColumnInsetState.init();
		}
	}
	
	public ColumnInsetState getColumnInsetState() {
		return mColumnInsetState;
	}
	
	/**
	 * This and getInnerColumnWidth and getLogicalPageHeight dereference the column inset state
	 * without a null check, so they require setColumnInsetState to have installed a non-null
	 * state.
	 */
	public int getColumnLeft() {
		return getColumnInsetState().getColumnLeft();
	}

	/**
	 * A new header makes the column inset state drop its caches, so later column values are
	 * computed again.
	 */
	public void setLastHeader(final AbstractPageHeaderInstance lastHeaderInstance) {
		mLastHeader = lastHeaderInstance;
		
		if (mColumnInsetState != null) {
			mColumnInsetState.resetCaches();
		}
	}

	public AbstractPageHeaderInstance getLastHeader() {
		return mLastHeader;
	}

	public boolean isInsideHeaderFooter() {
		return mInsideHeaderFooter;
	}

	public void setInsideHeaderFooter(final boolean insideHeaderFooter) {
		mInsideHeaderFooter = insideHeaderFooter;
	}

	public int getInnerColumnWidth() {
		return getColumnInsetState().getColumnWidth();
	}

	public int getLogicalPageHeight() {
		return getColumnInsetState().getLogicalPageHeight();
	}

	public boolean isIgnoreParagraphSpaceBefore() {
		return mIgnoreParagraphSpaceBefore;
	}

	public void setIgnoreParagraphSpaceBefore(final boolean ignoreParagraphSpaceBefore) {
		mIgnoreParagraphSpaceBefore = ignoreParagraphSpaceBefore;
	}
	
	boolean isPageContainsText() {
		return mPageContainsText;
	}

	void setPageContainsText(final boolean pageContainsText) {
		if (pageContainsText != mPageContainsText) {
			mPageContainsText = pageContainsText;
		}
	}
	
	public int getFirstColumnSpaceBefore() {
		return mFirstColumnSpaceBefore;
	}
	
	public void setFirstColumnSpaceBefore(final int firstColumnSpaceBefore) {
		mFirstColumnSpaceBefore = firstColumnSpaceBefore;
	}

	/**
	 * Records the space before of the first view that is not an invisible paragraph, and only
	 * while the stored value is -1; later views leave it unchanged.
	 */
	public void setFirstColumnSpaceBefore(final FormattedView fv) {
		if ((getFirstColumnSpaceBefore() == -1) && ((fv instanceof ParagraphView) == false || ((ParagraphView)fv).isInvisibleParagraph(null) == false)) {
			setFirstColumnSpaceBefore(fv.getSpaceBefore());
		}
	}
	
	public boolean isAddFirstColumnSpaceBefore() {
		return mAddFirstColumnSpaceBefore;
	}
	
	public void setAddFirstColumnSpaceBefore(final boolean addFirstColumnSpaceBefore) {
		mAddFirstColumnSpaceBefore = addFirstColumnSpaceBefore;
	}

	public boolean isIgnoreSpaceBefore() {
		return mIgnoreSpaceBefore;
	}

	public void setIgnoreSpaceBefore(final boolean ignoreSpaceBefore) {
		mIgnoreSpaceBefore = ignoreSpaceBefore;
	}
	
	public boolean isFormatInitialWatermarkOccurrence() {
		return mFormatInitialWatermarkOccurrence;
	}

	public void setFormatInitialWatermarkOccurrence(final boolean formatInitialWatermarkOccurrence) {
		mFormatInitialWatermarkOccurrence = formatInitialWatermarkOccurrence;
	}

	public NumberingState getNumberingState() {
		return mNumberingState;
	}

	public int getCurrentPaperWidth() {
		return mCurrentPaperWidth;
	}

	public void setCurrentPaperWidth(final int currentPaperWidth) {
		mCurrentPaperWidth = currentPaperWidth;
	}

	/**
	 * Overwrites the break and its manual flag regardless of strength, and leaves the stored
	 * document position untouched.
	 */
	public void setPendingBreakAfter(final BreakType breakAfter, final boolean manualBreak) {
		mPendingBreakAfter = breakAfter;
		mPendingBreakAfterManual = manualBreak;
	}
	
	/**
	 * Keeps the strongest break by ident; an equal ident keeps the earlier one. Example: pending
	 * ident 1, incoming ident 2 replaces it and stores its position; a later ident 1 is then
	 * ignored.
	 */
	public void appendPendingBreakAfter(final BreakType breakAfter, final boolean manualBreak, final int documentPosition) {
		if (mPendingBreakAfter.getIdent() < breakAfter.getIdent()) {
			mPendingBreakAfter = breakAfter;
			mPendingBreakAfterDocumentPosition = documentPosition;
			mPendingBreakAfterManual = manualBreak;
		}
	}

	public BreakType getPendingBreakAfter() {
		return mPendingBreakAfter;
	}

	public boolean isPendingBreakAfterManual() {
		return mPendingBreakAfterManual;
	}

	public void setLastSectionReformatData(final ReformatData reformatData) {
		mLastSectionReformatData = reformatData;
	}

	public ReformatData getLastSectionReformatData() {
		return mLastSectionReformatData;
	}

	public void setPreviousSectionView(final DocumentSectionView prevSectionView) {
		mPrevSectionView = prevSectionView;
	}
	
	public DocumentSectionView getPrevSectionView() {
		return mPrevSectionView;
	}

	public int getPendingBreakAfterDocumentPosition() {
		return mPendingBreakAfterDocumentPosition;
	}

	public CaseCorrectionType getNextCaseCorrection() {
		return mNextCaseCorrection;
	}

	public void setNextCaseCorrection(final CaseCorrectionType nextCaseCorrection) {
		mNextCaseCorrection = nextCaseCorrection;
	}

	public boolean isForcedResolveDelayedVariables() {
		return mForcedResolveDelayedVariables;
	}

	public void setForcedResolveDelayedVariables(final boolean forcedResolveDelayedVariables) {
		mForcedResolveDelayedVariables = forcedResolveDelayedVariables;
	}

	public int getPageNumber() {
		return mPageNum;
	}

	public boolean isCurrentPageEmptyBackPage() {
		return mCurrentPageEmptyBackPage;
	}

	public PagePosition getPagePosition() {
		return mPagePosition;
	}

	public void setPagePosition(final PagePosition pagePosition) {
		mPagePosition = pagePosition;
	}
	
	public void setCurrentPageEmptyBackPage(final boolean currentPageEmptyBackPage) {
		mCurrentPageEmptyBackPage = currentPageEmptyBackPage;
	}

	public Point getNextPageSizeOverride() {
		return mNextPageSizeOverride;
	}

	public void setNextPageSizeOverride(final Point nextPageSizeOverride) {
		mNextPageSizeOverride = nextPageSizeOverride;
	}

	public boolean isFormatInitialLayoutHeaderOccurrence() {
		return mFormatInitialLayoutHeaderOccurrence;
	}

	public void setFormatInitialLayoutHeaderOccurrence(final boolean formatInitialLayooutHeaderOccurrence) {
		mFormatInitialLayoutHeaderOccurrence = formatInitialLayooutHeaderOccurrence;
	}

	/**
	 * Only fills an empty slot, so the first section offered wins until setPageStartSection
	 * overwrites it or sets it to null.
	 */
	public void initPageStartSection(final DocumentSection section) {
		if (mPageStartSection == null) {
			mPageStartSection = section;
		}
	}

	public DocumentSection getPageStartSection() {
		return mPageStartSection;
	}

	public void setPageStartSection(final DocumentSection section) {
		mPageStartSection = section;
	}
	
	/**
	 * Takes the output control from the page start section on first use and caches it, so the page
	 * start section must be set by then; setting null here makes the next call derive it again.
	 */
	public OutputControl getCurrentPageOutputControl() {
		if (mCurrentPageOutputControl == null) {
			mCurrentPageOutputControl = mPageStartSection.getOutputControl();
		}
			
		return mCurrentPageOutputControl;
	}

	public void setCurrentPageOutputControl(final OutputControl currentPageOutputControl) {
		mCurrentPageOutputControl = currentPageOutputControl;
	}

	public boolean isFirstSectionFormatted() {
		return mFirstSectionFormatted;
	}
	
	public void setFirstSectionFormatted(final boolean firstSectionFormatted) {
		mFirstSectionFormatted = firstSectionFormatted;
	}

	public void setIgnoreFirstSpaceBefore(final boolean ignoreFirstSpaceBefore) {
		mIgnoreFirstSpaceBefore = ignoreFirstSpaceBefore;
	}

	public boolean isIgnoreFirstSpaceBefore() {
		return mIgnoreFirstSpaceBefore;
	}

	public Set<String> getProducedOptionalSectionGroupIds() {
		return mProducedOptionalSectionGroupIds;
	}

	public FootnoteView getFootnoteView() {
		if (mFootnoteView == null) {
			mFootnoteView = new FootnoteView();	
		}
		
		return mFootnoteView;
	}
	
	public FootnoteView getEndnoteView() {
		return mEndnoteView;
	}

	/**
	 * True once the endnote view holds at least one note.
	 */
	public boolean isEndnotesCreated() {
		return !getEndnoteView().getNotes().isEmpty();	
	}
	
	public void clearFootnoteView() {		
		mFootnoteView = null;
	}

	public void clearEndnoteView() {		
		mEndnoteView.clearNotes();
	}

	public boolean hasNotes() {
		return mHasNotes;
	}
	
	void setHasNotes(final boolean value) {
		mHasNotes = value;
	}

	/**
	 * Gives the note view a parent if it has none, then adds it to the footnote or endnote view by
	 * note type. When no footnote view exists yet, this footnote is the first one: it gets the
	 * section's footnote separator and its height grows by its space before, before
	 * getFootnoteView creates the view.
	 */
	public void propageNoteInstanceView(final DocumentSectionView parent, final NoteInstanceView noteView, final HeightCounter heightCounter) {
		if (noteView.getParent() == null) {
			noteView.setParent(parent);
		}
		
		if (NoteType.FOOT_NOTE.equals(noteView.getInstance().getDefinition().getType())) {
			if (mFootnoteView == null) {
				noteView.getInstance().addNoteSeparator(((DocumentSection)parent.getSection()).getFootnoteSeparator());
				
				noteView.setHeight(noteView.getHeight() + noteView.getSpaceBefore());
			}
			getFootnoteView().noteInstanceReallyAdded(noteView, heightCounter);
		} else {
			getEndnoteView().noteInstanceReallyAdded(noteView, heightCounter);
		}
	}
	
	/**
	 * Removes the note view from its footnote or endnote view. An emptied footnote view is set to
	 * null, so the next propagated footnote again receives the separator and extra height.
	 */
	public void releaseNoteInstanceView(NoteInstanceView noteInstanceView) {
		if (NoteType.FOOT_NOTE.equals(noteInstanceView.getInstance().getDefinition().getType())) {
			if (mFootnoteView != null) {
				String noteId = ((NoteInstance)noteInstanceView.getElement()).getDefinition().getId();
				mFootnoteView.getNoteInstanceView(noteId);
				mFootnoteView.removeNoteInstanceView(noteInstanceView);
				
				if (mFootnoteView.isEmpty()) {
					mFootnoteView = null;
				}
			}
		} else {
			if (mEndnoteView != null) {
				String noteId = ((NoteInstance)noteInstanceView.getElement()).getDefinition().getId();
				mEndnoteView.getNoteInstanceView(noteId);
				mEndnoteView.removeNoteInstanceView(noteInstanceView);
			}
		}
	}

	public void setCalculationHeight(boolean calculationHeight) {
		mCalculatingHeight = calculationHeight;
	}
	
	public boolean isCalculationHeight() {
		return mCalculatingHeight;
	}
	
	/**
	 * Returns the new record, or null when there is no list because editor format is off.
	 */
	InsertionPointInfo addInsertionPointPosition(final InsertionPointStart element, final LineView line) {
		if (mInsertionPointPositions != null) {
			final InsertionPointInfo result = new InsertionPointInfo(element, line);
			mInsertionPointPositions.add(result);
			return result;
		}
		return null;
	}
	
	void removeInsertionPointPosition(final InsertionPointInfo value) {
		if (mInsertionPointPositions != null) {
			mInsertionPointPositions.remove(value);
		}
	}
	
	void addInsertionPointPositions(final Collection<InsertionPointInfo> values) {
		if (mInsertionPointPositions != null) {
			mInsertionPointPositions.addAll(values);
		}
	}
	
	List<InsertionPointInfo> getInsertionPointPositions() {
		return mInsertionPointPositions;
	} 
	
	/**
	 * Links an insertion-point start element with the line it was laid out on; both references are
	 * fixed at construction.
	 */
	public static class InsertionPointInfo {
		private final LineView mLine;
		private final InsertionPointStart mElement;
		
		public InsertionPointInfo(final InsertionPointStart element, final LineView line) {
			mLine = line;
			mElement = element;		
		}
		
		public LineView getLine() {
			return mLine;
		}
		
		public InsertionPointStart getElement() {
			return mElement;
		}
	}

	public PageSideProcessor getPageSideProcessor() {
		return mPageSideProcessor;
	}

	public void setReformatTableStartOffset(final int startOffset) {
		mReformatTableStartOffset = startOffset;
	}
	
	public int getReformatTableStartOffset() {
		return mReformatTableStartOffset;
	}

	public ColumnInsetState getBackupColumnInsetState() {
		return mBackupColumnInsetState;
	}

	public void setBackupColumnInsetState(ColumnInsetState backupColumnInsetState) {
		mBackupColumnInsetState = backupColumnInsetState;
	}

	/**
	 * Returns the current footnote view and installs a new FootnoteView built from it in its
	 * place; setFootnoteView can later put the returned one back. Without a footnote view it
	 * returns null and changes nothing.
	 */
	public FootnoteView storeFootnoteView() {
		if (mFootnoteView == null) {
			return null;
		}
		
		final FootnoteView oldNoteView = mFootnoteView;
		mFootnoteView = new FootnoteView(oldNoteView);
		
		return oldNoteView;
	}

	public void setFootnoteView(FootnoteView footnoteView) {
		mFootnoteView = footnoteView;
	}
	
	public int getLastAddedAutoIncreamentNumber() {
		return mLastAddedAutoIncreamentNumber;
	}
	
	public void setLastAddedAutoIncreamentNumber(int lastAddedAutoIncreamentNumber) {
		mLastAddedAutoIncreamentNumber = lastAddedAutoIncreamentNumber;
	}

	public int getFirstNoteNumberAfterPageBreak() {
		return mFirstNoteNumberAfterPageBreak;
	}
	
	public void setFirstNoteNumberAfterPageBreak(int firstNoteNumberAfterPageBreak) {
		mFirstNoteNumberAfterPageBreak = firstNoteNumberAfterPageBreak;
	}

	public void setIgnoreHeaderAfterEOJ(boolean ignore) {
		mIgnoreHeaderAfterEOJ = ignore;
	}

	public boolean isIgnoreHeaderAfterEOJ() {
		return mIgnoreHeaderAfterEOJ;
	}
}
