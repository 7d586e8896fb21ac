/*
 * Builds and incrementally lays out a formatted view tree while walking the document model as a
 * visitor. Document start creates the root DocumentView. Each section without a parent gets a
 * DocumentSectionView that is entered. Paragraphs, images, tables and nested sections that are not
 * inside a table or nested section get child views as their end events arrive. Views are
 * reformatted in batches that trail one element behind the newest, so an element bound to its
 * successor is laid out together with it, and section end lays out the rest. enterView and
 * leaveView keep mCurrentView and a stack of ReformatData in step, and an optional ViewVisitor
 * receives start and end events per page break and per finished section.
 */
package de.dorrevia.mtext.editor.view;

import de.dorrevia.mtext.editor.model.AbstractDocumentPart;
import de.dorrevia.mtext.editor.model.AbstractDocumentSection;
import de.dorrevia.mtext.editor.model.BreakType;
import de.dorrevia.mtext.editor.model.Document;
import de.dorrevia.mtext.editor.model.DocumentProperty;
import de.dorrevia.mtext.editor.model.DocumentSection;
import de.dorrevia.mtext.editor.model.DocumentSectionElement;
import de.dorrevia.mtext.editor.model.Image;
import de.dorrevia.mtext.editor.model.ModelVisitor;
import de.dorrevia.mtext.editor.model.ModelVisitorException;
import de.dorrevia.mtext.editor.model.ModelVisitorResult;
import de.dorrevia.mtext.editor.model.NoteSource;
import de.dorrevia.mtext.editor.model.Paragraph;
import de.dorrevia.mtext.editor.model.Table;
import de.dorrevia.mtext.editor.model.TableCell;
import de.dorrevia.mtext.editor.model.TableRow;
import de.dorrevia.mtext.util.debug.Debug;

import java.util.Stack;

/**
 * Visitor that reformats parts of the document after a change has been made.
 */
public class IncrementalFormatter
	implements ModelVisitor,ResetableModelVisitor,PageBreakViewListener, PageBreakSource, SectionPageHeightChangeListener,
		NoteSource {
	private DocumentView mDocumentView;
	/**
	 * Current formatted view.
	 */
	private FormattedView mCurrentView;
	/**
	 * Reformat data of mCurrentView; the data of enclosing views wait on mReformatDataStack in the
	 * same nesting order.
	 */
	private ReformatData mCurrentData;
	/**
	 * Innermost entered section view; while it is null, createSectionChildView logs and adds
	 * nothing.
	 */
	private DocumentSectionView mCurrentSectionView;
	private boolean mEditorFormat = true;
	/**
	 * Child index in the current view where events for the next page start; pageBreakViewAdded
	 * moves it past each break, and a new top-level section resets it to 0.
	 */
	private int mLastSectionPageBreak;
	/**
	 * A value of -1 means no batch is open; createSectionChildView opens one at the new element,
	 * and reformatChildren advances both indices to the batch end.
	 */
	private int mReformatFromElementIdx = -1;		// index inside current section view
	private int mReformatFromViewIdx = -1;			// idx from where to reformat
	private final ViewFactory mViewFactory;
	private final Hyphenation mHyphenation;
	private FormattedState mState;
	private Stack mReformatDataStack;
	private final ViewVisitor mVisitor;
	/**
	 * Depth of tables and nested sections being walked; while positive, paragraph, image and table
	 * ends add no views of their own.
	 */
	private int mNestedSectionCount;
	private DocumentSectionView mLastSectionView;
	/**
	 * ReformatData of the view most recently left, which finishLastPage needs to update the last
	 * section's height.
	 */
	private ReformatData mLastReformatData;
	/**
	 * Kept outside mState so the setting survives reset, which builds a fresh state.
	 */
	private boolean mIgnoreFirstSpaceBefore;

	/**
	 * Constructor initializing the formatter.
	 * @param viewFactory view factory.
	 * @param hyphenationEngine hyphenation engine.
	 * @param editorFormat whether to format for the editor.
	 */
	public IncrementalFormatter(
			ViewFactory viewFactory, HyphenationEngine hyphenationEngine,
			boolean editorFormat) {
		this(viewFactory, hyphenationEngine, editorFormat, null);
	}

	/**
	 * Constructor initializing the formatter.
	 * @param viewFactory view factory.
	 * @param hyphenationEngine hyphenation engine.
	 * @param editorFormat whether to format for the editor.
	 * @param visitor view visitor notified about formatted views, may be null.
	 */
	IncrementalFormatter(
			ViewFactory viewFactory, HyphenationEngine hyphenationEngine,
			boolean editorFormat, ViewVisitor visitor) {
		mViewFactory = viewFactory;
		mHyphenation = new Hyphenation(hyphenationEngine);
		mEditorFormat = editorFormat;
		mVisitor = visitor;
		reset();
	}

	/**
	 * Discards all formatting progress so the same instance can walk a document again; only
	 * mIgnoreFirstSpaceBefore is carried into the new state.
	 */
	public void reset() {
		mState = new FormattedState(null);
		mState.setIncrementalFormatter(true);
		mState.setEditorFormat(mEditorFormat);
		mState.setIgnoreFirstSpaceBefore(mIgnoreFirstSpaceBefore);
		mReformatDataStack = new Stack();
		mCurrentView = null;
		mCurrentData = null;
		mCurrentSectionView = null;
		mLastSectionView = null;
		mLastReformatData = null;
		mLastSectionPageBreak = 0;
		mReformatFromElementIdx = -1;
		mReformatFromViewIdx = -1;
		mNestedSectionCount = 0;
	}

	/**
	 * Adjusts the state without discarding it: numbering restarts, a pending page break after is
	 * dropped while other pending breaks stay, and the initial header, initial watermark and
	 * ignore-header-after-EOJ flags are set.
	 */
	public void flush() {
		mState.resetNumbering();
		if (mState.getPendingBreakAfter() == BreakType.PAGE_BREAK)
			mState.setPendingBreakAfter(BreakType.NONE, false);
		mState.setFormatInitialLayoutHeaderOccurrence(true);
		mState.setFormatInitialWatermarkOccurrence(true);
		mState.setIgnoreHeaderAfterEOJ(true);
	}

	/**
	 * Visitor failures are only reported, so formatting continues.
	 */
	private void startVisit(FormattedView view) {
		if (mVisitor != null) {
			try {
				view.startVisit(mVisitor);
			} catch (ViewVisitorException e) {
				Debug.reportException(e.getMessage(), e);
			}
		}
	}

	private void endVisit(FormattedView view) {
		if (mVisitor != null) {
			try {
				view.endVisit(mVisitor, ViewVisitorResult.CONTINUE);
			} catch (ViewVisitorException e) {
				Debug.reportException(e.getMessage(), e);
			}
		}
	}

	/**
	 * The caller's data is pushed first so leaveView can restore it, and the new view's top is the
	 * current view's accumulated height, placing it below what is already there.
	 */
	private void enterView(FormattedView view) {
		mReformatDataStack.push(mCurrentData);
		if (mCurrentView != null)
			view.mTop = mCurrentView.mHeight;
		mCurrentView = view;
		mCurrentData = view.initReformat(mState);
		startVisit(mCurrentView);
	}

	/**
	 * Reverses enterView: the child's height is added to the parent's, and the parent widens to
	 * the child, e.g. a 300-wide child under a 200-wide parent makes the parent 300 wide.
	 */
	private void leaveView() {
		endVisit(mCurrentView);

		FormattedView parent = mCurrentView.getParent();
		if (parent != null) {
			parent.mHeight += mCurrentView.getHeight();
			int width = mCurrentView.getWidth();
			if (parent.mWidth < width)
				parent.mWidth = width;
		}
		mCurrentView = parent;
		// Saved before the pop because finishLastPage still needs it after the section has been
		// left.
		mLastReformatData = mCurrentData;
		mCurrentData = (ReformatData)mReformatDataStack.pop();
	}

	private void enterSectionView(DocumentSectionView view) {
		enterView(view);
		mCurrentSectionView = view;
	}

	/**
	 * The ancestor walk must run before leaveView replaces mCurrentView; mCurrentSectionView
	 * becomes the nearest enclosing AbstractDocumentSectionView ancestor.
	 */
	private void leaveSectionView() {
		FormattedView parentSectionView = mCurrentView.getParent();
		while (parentSectionView != null && !(parentSectionView instanceof AbstractDocumentSectionView))
			parentSectionView = parentSectionView.getParent();
		mLastSectionView = mCurrentSectionView;
		mCurrentSectionView = (DocumentSectionView)parentSectionView;

		mCurrentView.finishReformat(mState, mCurrentData);
		// Events go out only for children after the last page break, since pageBreakViewAdded
		// already sent the earlier ones.
		emitEvents(mCurrentView, mLastSectionPageBreak);
		leaveView();
	}

	/**
	 * Only a section without a parent gets its own entered view here; a nested section only raises
	 * the depth and becomes a child view at its end.
	 */
	private void handleSectionStart(DocumentSection element)
	{
		if (element.getParent() != null) {
			mNestedSectionCount++;
		} else {
			// main text section
			DocumentSectionView sectionView =
				(DocumentSectionView)mViewFactory.modelToView(mCurrentView, element);
			mCurrentView.addChild(sectionView);
			mLastSectionPageBreak = 0;
			enterSectionView(sectionView);
		}
	}

	private void handleSectionEnd(DocumentSection element)
	{
		if (mCurrentSectionView == null) {
			Debug.message("Section end without section start: " + element.toString(), 3);
		} else {
			if (element.getParent() != null) {
				mNestedSectionCount--;
				createSectionChildView(element);
			} else {
				// All remaining children up to the section's child count are laid out as the final
				// batch before the view is closed.
				reformatCurrentSection(element);
				mCurrentSectionView.updateOffsets(element.getStartOffset(), element.getEndOffset());
				leaveSectionView();
			}
		}
	}

	/**
	 * Resetting to -1 closes the batch so the next section starts a fresh one.
	 */
	private void reformatCurrentSection(DocumentSection element) {
		reformatChildren(mCurrentSectionView, element.getChildCount(), true);
		mReformatFromElementIdx = -1;
		mReformatFromViewIdx = -1;
	}

	/**
	 * Depth-first search in which the first view in child order whose model element is the section
	 * is returned. Children that are not FormattedViews are skipped.
	 */
	private DocumentSectionView findSectionViewInFormattedView(FormattedView parent, AbstractDocumentSection section) {
		if (parent.getElement() == section)
			return (DocumentSectionView)parent;
		for (int i = 0; i < parent.getChildCount(); i++) {
			View child = parent.getChild(i);
			if (!(child instanceof FormattedView))
				continue;
			DocumentSectionView sectionView = findSectionViewInFormattedView((FormattedView)child, section);
			if (sectionView != null)
				return sectionView;
		}
		return null;
	}

	private DocumentSectionView findSectionView(AbstractDocumentSection section) {
		return findSectionViewInFormattedView(mDocumentView, section);
	}

	/**
	 * The view is appended to the current section view, or to the section view found for the
	 * element's own parent when the two differ.
	 */
	private void createSectionChildView(AbstractDocumentPart element) {
		DocumentSectionView parentSectionView = mCurrentSectionView;
		if (parentSectionView == null) {
			Debug.message("Inserting into a null section: " + element.toString(), 3);
			return;
		}
		if (parentSectionView.getElement() != element.getParent()) {
			Debug.message("Formatting view outside current section.", 3);
			parentSectionView = findSectionView((AbstractDocumentSection)element.getParent());
			if (parentSectionView == null) {
				Debug.message("Inserting into a null section: " + element.toString(), 3);
				return;
			}
		}
		FormattedView childView = mViewFactory.modelToView(parentSectionView, element);
		parentSectionView.addChild(childView);
		// Model index of the element, used as the end of the reformat batch.
		int idx = element.getParent().indexOf(element);

		BreakType breakAfterType = ((DocumentSectionElement)element).getBreakAfter();
		BreakType pendingBreakAfter = mState.getPendingBreakAfter();
		boolean breakAfter =
			BreakType.isPageBreak(breakAfterType) ||
			breakAfterType == BreakType.COLUMN_BREAK ||
			BreakType.isPageBreak(pendingBreakAfter);

		// a paragraph with space after only counts as break after if that space is zero
		if (element instanceof Paragraph && ((Paragraph)element).getSpaceAfter() != null)
			breakAfter &= ((Paragraph)element).getSpaceAfter().intValue() == 0;

		// A batch is laid out only when one is already open or this element forces a break.
		// Example: element 0 without a break just opens a batch at 0; element 1 then reformats
		// elements from 0 up to 1 and leaves element 1 for the next batch.
		boolean reformatChildrenNow = mReformatFromElementIdx != -1 || breakAfter;
		// When no batch runs now, the section view still gets its first-reformat setup against the
		// section height counter.
		if (reformatChildrenNow == false && mState.sectionHeightCounter() != null) {
			parentSectionView.handleFirstReformat(
					mState, 0, 0, (DocumentSectionReformatData)mCurrentData, mState.sectionHeightCounter());
		}
		if (mReformatFromElementIdx == -1) {
			// keep start of reformat that section is still valid
			mReformatFromElementIdx = idx;
			mReformatFromViewIdx = parentSectionView.getChildCount() - 1;
		}
		if (reformatChildrenNow) {
			// With a break, the current element closes the batch too, so the end index moves past
			// it.
			if (breakAfter)
				idx++;
			reformatChildren(parentSectionView, idx, breakAfter);
		}
	}

	/**
	 * Lays out model elements from mReformatFromElementIdx up to endElementIndex, starting at view
	 * mReformatFromViewIdx. Unless lastChild is set, the batch is postponed in three cases: the
	 * view before the newest binds with next; the newest view is an overlay or invisible
	 * paragraph; or the view before it is one and the batch starts before it. Such pairs are laid
	 * out together later.
	 */
	private void reformatChildren(DocumentSectionView parentSectionView, int endElementIndex, boolean lastChild)
	{
		int startElement = mReformatFromElementIdx,
			startView = mReformatFromViewIdx,
			childCount = parentSectionView.getChildCount();
		boolean lastViewBindWithNext = false;

		if (lastChild == false) {
			assert(childCount > 1);
			FormattedView lastView = (FormattedView)parentSectionView.getChild(childCount-2);
			lastViewBindWithNext =
				lastView.isBindWithNext() ||
				(startView < childCount-2 && isImageOrInvisibleParagraph(lastView)) ||
				isImageOrInvisibleParagraph(parentSectionView.getChild(childCount-1));
		}
		if (lastChild || lastViewBindWithNext == false) {
			// A value of -1 means no batch was open, so layout starts from the first element and
			// view.
			if (startElement < 0)
				startElement = 0;
			if (startView < 0)
				startView = 0;
			parentSectionView.reformat(
				mState, startElement, endElementIndex, startView, mCurrentData);
			// The next batch begins where this one ended; the newest view stays pending unless
			// this was the last child.
			mReformatFromElementIdx = endElementIndex;
			mReformatFromViewIdx = lastChild ?
				parentSectionView.getChildCount() : parentSectionView.getChildCount()-1;
		}
	}

	private boolean isImageOrInvisibleParagraph(View view)
	{
		return view.isOverlayed() ||
			(view instanceof ParagraphView && ((ParagraphView)view).getParagraph().isInvisibleParagraph());
	}

	/**
	 * Sends start and end events, depth first, for every formatted child from startView on; does
	 * nothing without a visitor.
	 */
	private void emitEvents(FormattedView formattedView, int startView)
	{
		if (mVisitor == null)
			return;
		int childViewCount = formattedView.getChildCount();
		for (int i = startView; i < childViewCount; i++) {
			View v = formattedView.getChild(i);
			if (v instanceof FormattedView) {
				FormattedView childFormattedView = (FormattedView)v;
				startVisit(childFormattedView);
				emitEvents(childFormattedView, 0);
				endVisit(childFormattedView);
			}
		}
	}

	// methods from ModelVisitor interface
	
	public ModelVisitorResult handleDocumentStart(Document document)
		throws ModelVisitorException
	{
		// The formatter listens for page breaks to send visitor events page by page, and mState
		// provides page numbers to the document.
		mDocumentView = new DocumentView(document, mViewFactory, mHyphenation);
		mDocumentView.addPageBreakViewListener(this);
		((Document)mDocumentView.getElement()).setPageNumberProvider(mState);
		enterView(mDocumentView);		
		return ModelVisitorResult.CONTINUE;
	}

	/**
	 * Finishes the last page of the document. Must be called after the
	 * document has been fully formatted.
	 */
	public void finishLastPage()
	{
		// The last child of the document view is taken as the last section.
		if (mDocumentView.getChildCount() > 0) {
			DocumentSectionView documentSectionView = (DocumentSectionView)mDocumentView.getChild(mDocumentView.getChildCount()-1); 
			documentSectionView.finishLastPage(mState);
		}

		// section height must be updated at least for the last section
		if (mLastSectionView != null)
			mLastSectionView.updateSectionHeight(mState, mLastReformatData, true);
		// Delayed fields are resolved after the last page is finished, up to the final document
		// offset.
		resolveDelayedVariables();
	}

	public ModelVisitorResult handleDocumentEnd(
		Document document, ModelVisitorResult currentResult)
		throws ModelVisitorException
	{
		// The finally block pops the document view, unregisters the listener and stores the view
		// as the document's FORMATTED_VIEW property even if finishing the last page throws.
		try {
			finishLastPage();
		} finally {
			leaveView();
			mDocumentView.updateDimensions();
			mDocumentView.removePageBreakViewListener(this);
			document.setProperty(DocumentProperty.FORMATTED_VIEW, mDocumentView, false);
			mViewFactory.formattingEnd();
		}
		return ModelVisitorResult.CONTINUE;
	}
	
	// resolve page number fields and other delayed variables
	public void resolveDelayedVariables()
	{
		mDocumentView.resolveDelayedVariables(mDocumentView.getDocumentEndOffset() - 1);
	}

	// sections

	public ModelVisitorResult handleDocumentSectionStart(DocumentSection element)
		throws ModelVisitorException
	{
		handleSectionStart(element);
		return ModelVisitorResult.CONTINUE;
	}

	public ModelVisitorResult handleDocumentSectionEnd(DocumentSection element, ModelVisitorResult currentResult)
		throws ModelVisitorException
	{
		handleSectionEnd(element);
		return ModelVisitorResult.CONTINUE;
	}
	
	// images

	public ModelVisitorResult handleImageStart(Image element)
		throws ModelVisitorException
	{
		return ModelVisitorResult.CONTINUE;
	}

	public ModelVisitorResult handleImageEnd(Image element, ModelVisitorResult currentResult)
		throws ModelVisitorException
	{
		// for images: do nothing if inside nested section (e.g. table cell)
		if (isInsideNestedSection() == false)
			createSectionChildView(element);
		return ModelVisitorResult.CONTINUE;
	}

	// paragraphs

	public ModelVisitorResult handleParagraphStart(Paragraph element)
		throws ModelVisitorException
	{
		return ModelVisitorResult.CONTINUE;
	}

	public ModelVisitorResult handleParagraphEnd(Paragraph element, ModelVisitorResult currentResult)
		throws ModelVisitorException
	{
		// do nothing if inside nested section (e.g. table cell)
		if (isInsideNestedSection() == false)
			createSectionChildView(element);
		return ModelVisitorResult.CONTINUE;
	}

	// table cells

	public ModelVisitorResult handleTableCellStart(TableCell element)
		throws ModelVisitorException
	{
		return ModelVisitorResult.CONTINUE;
	}

	public ModelVisitorResult handleTableCellEnd(TableCell element, ModelVisitorResult currentResult)
		throws ModelVisitorException
	{
		return ModelVisitorResult.CONTINUE;
	}
	
	// table rows

	public ModelVisitorResult handleTableRowStart(TableRow element)
		throws ModelVisitorException
	{
		return ModelVisitorResult.CONTINUE;
	}

	public ModelVisitorResult handleTableRowEnd(TableRow element, ModelVisitorResult currentResult)
		throws ModelVisitorException
	{
		return ModelVisitorResult.CONTINUE;
	}

	// tables

	public ModelVisitorResult handleTableStart(Table element)
		throws ModelVisitorException
	{
		// Tables count as nesting, so paragraphs in their cells add no section views; only an
		// outermost table end adds one.
		mNestedSectionCount++;
		return ModelVisitorResult.CONTINUE;
	}
	
	public ModelVisitorResult handleTableEnd(Table element, ModelVisitorResult currentResult)
		throws ModelVisitorException
	{
		mNestedSectionCount--;
		if (isInsideNestedSection() == false)
			createSectionChildView(element);
		return ModelVisitorResult.CONTINUE;
	}
	
	/**
	 * Returns document view.
	 * @return document view.
	 */
	public DocumentView getDocumentView() {
		return mDocumentView;
	}

	public void pageBreakViewAdded(PageBreakView pageBreakView, int viewIndex)
	{
		// Sends events for the views since the previous break, then marks the position after the
		// break view as the next page's start.
		emitEvents(mCurrentView, mLastSectionPageBreak);
		mLastSectionPageBreak = viewIndex+1;
	}

	/**
	 * Add page break source listener.
	 */
	public void addPageBreakListener(PageBreakListener pageBreakListener)
	{
		// Ignored before document start, when no document view exists.
		if (mDocumentView != null)
			mDocumentView.addPageBreakListener(pageBreakListener);
	}

	public void removePageBreakListener(PageBreakListener pageBreakListener)
	{
		if (mDocumentView != null)
			mDocumentView.removePageBreakListener(pageBreakListener);
	}
	
	private boolean isInsideNestedSection()
	{
		return mNestedSectionCount > 0;
	}

	// implementation of SectionPageHeightChangeListener

	public void sectionPageHeightChanged(int newPageHeight)
	{
		HeightCounter hc = mState.sectionHeightCounter();
		if (hc != null) {
			// A new page height reaches the counter only while no break is pending.
			if (BreakType.NONE.equals(mState.getPendingBreakAfter()))
				hc.updatePageHeight(newPageHeight);
		}
	}
	
	public void forcedResolveDelayedVariables() {
		mState.setForcedResolveDelayedVariables(true);
	}

	public void setIgnoreFirstSpaceBefore(boolean ignoreFirstSpaceBefore)
	{
		mState.setIgnoreFirstSpaceBefore(ignoreFirstSpaceBefore);
		// Stored in the field as well so that reset keeps it.
		mIgnoreFirstSpaceBefore = ignoreFirstSpaceBefore;
	}

	public void setNoteInstanceProvider(NoteInstanceProvider noteProvider)
	{
		// Ignored before document start, when no document view exists.
		if (mDocumentView != null)
			mDocumentView.setNoteInstanceProvider(noteProvider);
	}

	public void clearNoteInstanceProvider()
	{
		if (mDocumentView != null)
			mDocumentView.setNoteInstanceProvider(null);
	}
}
