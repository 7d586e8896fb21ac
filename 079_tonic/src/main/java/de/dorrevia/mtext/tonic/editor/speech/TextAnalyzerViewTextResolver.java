/*
 * Joins the document's text into one string for analysis and records which content view produced
 * each character span and which region that view lies in. The page visit only sorts regions into
 * main-flow body regions and static ones. The text walk runs at document end, body regions first,
 * then static ones, and on multi-page documents note containers in body regions are deferred to
 * the static pass. The recorded spans map analysis offsets back to views, and compare orders
 * suggestions by region before offset.
 */
package de.dorrevia.mtext.tonic.editor.speech;

import de.dorrevia.mtext.tonic.editor.controller.ViewFinder;
import de.dorrevia.mtext.tonic.editor.spellcheck.ParagraphAwareViewTextResolver;
import de.dorrevia.mtext.tonic.view.ContainerView;
import de.dorrevia.mtext.tonic.view.ContentView;
import de.dorrevia.mtext.tonic.view.DocumentView;
import de.dorrevia.mtext.tonic.view.PageView;
import de.dorrevia.mtext.tonic.view.ParView;
import de.dorrevia.mtext.tonic.view.ParentedView;
import de.dorrevia.mtext.tonic.view.RegionView;
import de.dorrevia.mtext.tonic.view.ViewPropertiesHandler;
import de.dorrevia.mtext.tonic.view.ViewVisitorResult;
import de.dorrevia.mtext.tonic.view.proptypes.ElementType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class TextAnalyzerViewTextResolver extends ParagraphAwareViewTextResolver implements Comparator<Suggestion> {

	/**
	 * Spans that produced text, in the order the text was appended, so their start and end offsets
	 * increase.
	 */
	private final List<TextViewInfo> mViews = new ArrayList<>();
	/**
	 * Views that added no text; kept so getViewInfo(ContentView) can still find them.
	 */
	private final List<TextViewInfo> mEmptyViews = new ArrayList<>();
	/**
	 * All body and static regions sorted by vertical position; a view's region index refers to
	 * this order.
	 */
	private final List<RegionView> mRegions = new ArrayList<RegionView>();
	/** list of content regions */
	private final List<RegionView> mBodyContent = new ArrayList<RegionView>();
	/** list of static regions */
	private final List<RegionView> mStaticContent = new ArrayList<RegionView>();
	/**
	 * Index into mRegions of the region being visited, -1 after reset until a region is entered.
	 */
	private int mRegionIndex;
	/**
	 * True when the document has exactly one child, which disables the note and body skipping and
	 * the region-based ordering.
	 */
	private boolean mSinglePage;
	/**
	 * Set only while static regions are being walked at document end, so body containers are not
	 * scanned twice.
	 */
	private boolean mVisitingStatic;
	/**
	 * Element id of the last paragraph that ended, used to join a paragraph that continues under
	 * the same id.
	 */
	private String mParId;


	/**
	 * Clears every list and flag before a new walk; the lists only grow during a walk, so stale
	 * views would otherwise remain.
	 */
	@Override
	protected void reset() {
		super.reset();
		mViews.clear();
		mEmptyViews.clear();
		mRegions.clear();
		mBodyContent.clear();
		mStaticContent.clear();

		mRegionIndex = -1;
		mSinglePage = false;
		mVisitingStatic = false;
		mParId = null;
	}

	@Override
	public ViewVisitorResult visitPageStart(PageView element, Map userData) {
		List<RegionView> regions = element.getRegions();
		regions.forEach(region -> {
			if (ViewPropertiesHandler.isMainContentFlow(region))
				mBodyContent.add(region);
			else {
				mStaticContent.add(region);
			}
		});
		// Children are skipped here; the regions are walked later from visitDocumentEnd, in a
		// fixed order.
		return ViewVisitorResult.SKIP_CHILDREN;
	}

	@Override
	public ViewVisitorResult visitRegionStart(RegionView element, Map userData) {
		// Looks the region up in the sorted list so each text span recorded inside it gets that
		// region's position.
		mRegionIndex = mRegions.indexOf(element);
		return super.visitRegionStart(element, userData);
	}

	@Override
	public ViewVisitorResult visitContainerStart(ContainerView element, Map userData) {
		// On a multi-page document, note containers found in body regions during the body pass add
		// their region to the static list and are skipped; in the static pass they are scanned,
		// while other body containers are skipped.
		if (!mSinglePage)
			if (isNoteContainer(element)) {
				if (!mVisitingStatic && isBodyContent(element)) {
					RegionView region = ViewFinder.getParentView(element, RegionView.class);
					if (!mStaticContent.contains(region))
						mStaticContent.add(region);
					// do not scan during content
					return ViewVisitorResult.SKIP_CHILDREN;
				}
			} else if (mVisitingStatic && isBodyContent(element))
				// do not scan body content again
				return ViewVisitorResult.SKIP_CHILDREN;

		return super.visitContainerStart(element, userData);
	}

	private boolean isNoteContainer(ContainerView element) {
		ElementType type = ViewPropertiesHandler.getElementType(element);
		return ElementType.FOOTNOTES_CONTAINER == type || ElementType.ENDNOTES_CONTAINER == type;
	}

	private boolean isBodyContent(ParentedView element) {
		return mBodyContent.contains(ViewFinder.getParentView(element, RegionView.class));
	}

	@Override
	public ViewVisitorResult visitDocumentEnd(DocumentView element, ViewVisitorResult currentResult) {
		// Single-page mode is decided here, so it only takes effect for the region walks below,
		// not for earlier page visits.
		mSinglePage = element.getChildCount() == 1;
		Comparator<RegionView> comparator = new ViewFinder.RegionViewVerticalPositionComparator(true);
		mStaticContent.sort(comparator);

		mRegions.addAll(mBodyContent);
		mRegions.addAll(mStaticContent);
		mRegions.sort(comparator);

		// The body pass can add note regions to mStaticContent; its size before and after shows
		// whether it must be sorted again.
		int staticSize = mStaticContent.size();
		mBodyContent.forEach(region -> region.accept(this, null));
		if (staticSize != mStaticContent.size())
			mStaticContent.sort(comparator);

		mVisitingStatic = true;
		// The finally resets the flag even if a region visit throws, so a later walk starts
		// outside static mode.
		try {
			mStaticContent.forEach(region -> region.accept(this, null));
		} finally {
			mVisitingStatic = false;
		}

		return super.visitDocumentEnd(element, currentResult);
	}

	@Override
	public ViewVisitorResult visitParStart(ParView element, Map userData) {
		// When the next paragraph has the same element id as the one just ended, it is treated as
		// a continuation and the base start handling, which may add a separator, is skipped.
		if (mParId != null && mParId.equals(element.getElementId()))
			return ViewVisitorResult.CONTINUE;

		return super.visitParStart(element, userData);
	}

	@Override
	public ViewVisitorResult visitParEnd(ParView element, ViewVisitorResult currentResult) {
		mParId = element.getElementId();
		return super.visitParEnd(element, currentResult);
	}

	@Override
	protected void appendSeparator() {
		// No newline before the first text, so offset 0 is the first character of the first view.
		if (mResult.length() > 0)
			mResult.append("\n");
	}

	@Override
	protected ViewVisitorResult resolveText(ContentView view) {
		// The text the base class appends is measured by the length of mResult before and after,
		// which gives this view's half-open span.
		int start = mResult.length();
		ViewVisitorResult result = super.resolveText(view);
		int end = mResult.length();
		TextViewInfo info = new TextViewInfo(view, start, end, mRegionIndex);
		if (start != end)
			mViews.add(info);
		else
			mEmptyViews.add(info);
		return result;
	}

	/**
	 * Returns the first span whose end lies past the offset, or the last span if the offset is
	 * beyond all of them. Example: with spans [0,5) and [6,10), offset 5 gives the second span and
	 * offset 20 also gives the second. Returns null when no text was recorded.
	 */
	public TextViewInfo getViewInfo(int offset) {
		if (mViews.isEmpty())
			return null;

		return mViews.stream()
				.filter(info -> offset < info.getEnd())
				.findFirst()
				.orElse(mViews.get(mViews.size() - 1));
	}

	/**
	 * Matches by identity; views with text are searched before empty ones.
	 */
	public TextViewInfo getViewInfo(ContentView view) {
		TextViewInfo info = getViewInfo(mViews, view);
		return info == null ? getViewInfo(mEmptyViews, view) : info;
	}

	private TextViewInfo getViewInfo(List<TextViewInfo> infos, ContentView view) {
		if (infos.isEmpty())
			return null;

		return infos.stream()
				.filter(info -> info.getView() == view)
				.findFirst()
				.orElse(null);
	}

	/**
	 * Returns the following span with text, or null if info is null, unknown or the last one.
	 */
	public TextViewInfo getNext(TextViewInfo info) {
		if (info == null)
			return null;

		int index = mViews.indexOf(info);
		return index >= 0 && index < mViews.size() - 1 ? mViews.get(index + 1) : null;
	}

	private int getRegionIndex(int offset) {
		TextViewInfo info = getViewInfo(offset);
		// Falls back to region 0 when no spans exist.
		return info == null ? 0 : info.getRegionIndex();
	}

	/**
	 * Orders suggestions by the vertical position of their region first, then by text offset.
	 * Example: a suggestion at offset 100 in region 0 sorts before one at offset 5 in region 1.
	 * With no spans or a single page, only the offset counts.
	 */
	@Override
	public int compare(Suggestion o1, Suggestion o2) {
		int offset1 = o1.getHighlightPosition();
		int offset2 = o2.getHighlightPosition();
		if (mViews.isEmpty() || mSinglePage)
			return offset1 - offset2;

		int cmp = getRegionIndex(offset1) - getRegionIndex(offset2);
		return cmp == 0 ? offset1 - offset2 : cmp;
	}

	public String getText() {
		return mResult.toString();
	}

	/**
	 * Immutable record of one view's span [start, end) in the resolved text and its index in the
	 * sorted region list.
	 */
	public static final class TextViewInfo {

		private final ContentView mView;
		private final int mStart;
		private final int mEnd;
		private final int mRegionIndex;


		TextViewInfo(ContentView view, int start, int end, int regionIndex) {
			mView = view;
			mStart = start;
			mEnd = end;
			mRegionIndex = regionIndex;
		}


		public ContentView getView() {
			return mView;
		}

		public int getStart() {
			return mStart;
		}

		public int getEnd() {
			return mEnd;
		}

		public int getRegionIndex() {
			return mRegionIndex;
		}
	}
}
