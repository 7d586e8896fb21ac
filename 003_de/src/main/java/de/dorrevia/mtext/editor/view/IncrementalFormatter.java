/*
 * Builds a view tree from the document model as the model visitor walks it: a DocumentView root,
 * one DocumentSectionView per top-level section, and one child view for each paragraph, image,
 * table or nested section directly inside a top-level section. enterView and leaveView move
 * mCurrentView down and up this tree, keeping the enclosing views' ReformatData on a stack and
 * adding each finished child's height and width to its parent. Section children are reformatted in
 * batches: the first element and view not yet reformatted are remembered, and the section
 * reformats from there when a break follows an element, a reformat is already pending, or the
 * section ends. Tables and nested sections raise a nesting counter, so their inner content gets no
 * views of its own. handleDocumentStart must come before any section and handleDocumentEnd last;
 * reset prepares the instance for another run.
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
 * Formats the data model into a view instance.
 * It can be reset and reused; after a reset its internal state is ready for a
 * new formatting operation.
 * It tries to reformat only the necessary children of a section.
 *
 */
public class IncrementalFormatter implements ModelVisitor, ResetableModelVisitor, PageBreakViewListener, PageBreakSource, SectionPageHeightChangeListener, NoteSource
{
	/**
	 * Root of the view tree, created in handleDocumentStart; it stays null before that, which is
	 * why the listener and note methods check it.
	 */
	private DocumentView mDocumentView;
	
	/**
	 * View currently entered; the views being built are placed below it.
	 */
	private FormattedView mCurrentView;
	/**
	 * Reformat data of mCurrentView; the data of each enclosing view waits on mReformatDataStack
	 * until leaveView restores it.
	 */
	private ReformatData mCurrentData;
	/**
	 * Top-level section view that receives child views; while it is null, section ends and child
	 * creation only log a message.
	 */
	private DocumentSectionView mCurrentSectionView;
	
	/**
	 * Copied into each new FormattedState by reset.
	 */
	private boolean mEditorFormat = true;
	
	/**
	 * Index of the first child of the current view whose visitor events are not yet emitted; set
	 * to 0 at each top-level section start and moved past each page break view.
	 */
	private int mLastSectionPageBreak;
	/**
	 * Model index of the first section element that still needs reformatting, -1 when no reformat
	 * is pending.
	 */
	private int mReformatFromElementIdx = -1;
	/**
	 * Index of the section child view where the pending reformat starts, -1 when none is pending.
	 */
	private int mReformatFromViewIdx = -1;
	
	private final ViewFactory mViewFactory;
	private final Hyphenation mHyphenation;
	private FormattedState mState;
	
	/**
	 * Holds one ReformatData per entered view above the current one; the document view pushes
	 * null.
	 */
	private Stack mReformatDataStack;
	private final ViewVisitor mVisitor;
	/**
	 * Depth of tables and nested sections being visited; while above zero, paragraphs, images and
	 * tables get no view.
	 */
	private int mNestedSectionCount;
	
	/**
	 * Last top-level section view and its reformat data that were left; finishLastPage uses them
	 * for the final section height update.
	 */
	private DocumentSectionView mLastSectionView;
	private ReformatData mLastReformatData;
	/**
	 * Kept here so reset can hand the setting to the new state.
	 */
	private boolean mIgnoreFirstSpaceBefore;
	
	
	/**
	 * Without a visitor no start or end visit events are emitted.
	 */
	public IncrementalFormatter(ViewFactory viewFactory, HyphenationEngine hyphenationEngine, boolean editorFormat)
	{
		this(viewFactory, hyphenationEngine, editorFormat, null);
	}
	
	
	IncrementalFormatter(ViewFactory viewFactory, HyphenationEngine hyphenationEngine, boolean editorFormat, ViewVisitor visitor)
	{
		mViewFactory = viewFactory;
		mHyphenation = new Hyphenation(hyphenationEngine);
		mEditorFormat = editorFormat;
		
		mVisitor = visitor;
		// reset builds the state from mEditorFormat, so it has to run after the fields are
		// assigned.
		reset();
	}
	
	@Override
	public void reset()
	{
		mState = new FormattedState(null);
		mState.setIncrementalFormatter(true);
		mState.setEditorFormat(mEditorFormat);
		// Carries the setting into the fresh state, so setIgnoreFirstSpaceBefore survives a reset.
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
	 * Resets the numbering, drops a pending page break and re-enables the initial
	 * header and watermark occurrence flags of the formatting state.
	 */
	@Override
	public void flush()
	{
		mState.resetNumbering();
		
		// Drop a pending page break
		if (mState.getPendingBreakAfter() == BreakType.PAGE_BREAK)
			mState.setPendingBreakAfter(BreakType.NONE, false);
		
		// These flags make the first header and watermark occurrence be formatted again after a
		// flush.
		mState.setFormatInitialLayoutHeaderOccurrence(true);
		mState.setFormatInitialWatermarkOccurrence(true);
		mState.setIgnoreHeaderAfterEOJ(true);
	}
	
	
	private void startVisit(FormattedView view)
	{
		// Visitor exceptions are reported and swallowed, so formatting goes on after a failing
		// visitor.
		if (mVisitor == null)
			return;
		
		try
		{
			view.startVisit(mVisitor);
		}
		catch (ViewVisitorException e)
		{
			Debug.reportException(e.getMessage(), e);
		}
	}
	
	private void endVisit(FormattedView view)
	{
		if (mVisitor == null)
			return;
		
		try
		{
			view.endVisit(mVisitor, ViewVisitorResult.CONTINUE);
		}
		catch (ViewVisitorException e)
		{
			Debug.reportException(e.getMessage(), e);
		}
	}
	
	
	/**
	 * Calls must pair with leaveView: the parent's data is pushed here and popped there.
	 */
	private void enterView(FormattedView view)
	{
		mReformatDataStack.push(mCurrentData);
		
		// The new view starts below everything its parent holds so far, e.g. a parent height of
		// 300 gives the child a top of 300; the document view has no parent and keeps its top.
		if (mCurrentView != null)
			view.mTop = mCurrentView.mHeight;
		
		mCurrentView = view;
		mCurrentData = view.initReformat(mState);
		
		startVisit(mCurrentView);
	}
	
	
	private void leaveView()
	{
		endVisit(mCurrentView);
		
		FormattedView parent = mCurrentView.getParent();
		if (parent != null)
		{
			// Heights add up while widths take the maximum, e.g. a parent width of 400 and a child
			// width of 500 leave the parent at 500.
			parent.mHeight += mCurrentView.getHeight();
			
			int width = mCurrentView.getWidth();
			if (parent.mWidth < width)
				parent.mWidth = width;
		}
		
		mCurrentView = parent;
		// Remembers the data of the view just left before the parent's data is restored.
		mLastReformatData = mCurrentData;
		mCurrentData = (ReformatData)mReformatDataStack.pop();
	}


	private void enterSectionView(DocumentSectionView view)
	{
		enterView(view);
		mCurrentSectionView = view;
	}
	
	private void leaveSectionView()
	{
		// Walks up to the nearest section view ancestor; when there is none, mCurrentSectionView
		// becomes null.
		FormattedView parentSectionView = mCurrentView.getParent();
		while(parentSectionView != null && !(parentSectionView instanceof AbstractDocumentSectionView))
			parentSectionView = parentSectionView.getParent();

		mLastSectionView = mCurrentSectionView;
		mCurrentSectionView = (DocumentSectionView)parentSectionView;
		
		// Finishing the reformat before emitting events and leaving means the visitor and the
		// parent's height see the finished section.
		mCurrentView.finishReformat(mState, mCurrentData);
		
		emitEvents(mCurrentView, mLastSectionPageBreak);
		leaveView();
	}
	
	
	private void handleSectionStart(DocumentSection element)
	{
		// Nested sections only raise the counter; their view is created as a whole when they end.
		if (element.getParent() != null)	// nested section
			mNestedSectionCount++;
		else
		{
			// top level document section
			DocumentSectionView sectionView = (DocumentSectionView)mViewFactory.modelToView(mCurrentView, element);
			// Top-level sections hang under the current view, which is the document view entered
			// in handleDocumentStart.
			mCurrentView.addChild(sectionView);
			
			mLastSectionPageBreak = 0;
			enterSectionView(sectionView);
		}
	}

	
	private void handleSectionEnd(DocumentSection element)
	{
		if (mCurrentSectionView == null)
			Debug.message("Section end without section start: " + element.toString(), 3);
		else if (element.getParent() != null)	// nested section
		{
			mNestedSectionCount--;
			// Once the counter is down again, the whole nested section becomes one child view of
			// the enclosing section.
			createSectionChildView(element);
		}
		else
		{
			reformatCurrentSection(element);
			
			mCurrentSectionView.updateOffsets(element.getStartOffset(), element.getEndOffset());
			leaveSectionView();
		}
	}


	private void reformatCurrentSection(DocumentSection element)
	{
		// Passing the child count with lastChild true reformats every remaining element without
		// postponing.
		reformatChildren(mCurrentSectionView, element.getChildCount(), true);
		
		// Getting here means that the current section is completed
		mReformatFromElementIdx = -1;
		mReformatFromViewIdx = -1;
	}
	
	
	/**
	 * Depth-first search that returns the first view whose element is the section, or null; the
	 * match is cast to DocumentSectionView.
	 */
	private DocumentSectionView findSectionViewInFormattedView(FormattedView parent, AbstractDocumentSection section)
	{
		if (parent.getElement() == section)
			return (DocumentSectionView)parent;
		
		for(int i=0; i<parent.getChildCount(); i++)
		{
			View child = parent.getChild(i);
			if (child instanceof FormattedView)
			{
				DocumentSectionView sectionView = findSectionViewInFormattedView((FormattedView)child, section);
				if (sectionView != null)
					return sectionView;
			}
		}
		
		return null;
	}
	
	
	private DocumentSectionView findSectionView(AbstractDocumentSection section)
	{
		return findSectionViewInFormattedView(mDocumentView, section);
	}
	
	
	private void createSectionChildView(AbstractDocumentPart element)
	{
		DocumentSectionView parentSectionView = mCurrentSectionView;
		
		if (parentSectionView != null)
		{
			// When the element's parent is not the current section, the whole tree is searched for
			// the right section view.
			if (parentSectionView.getElement() != element.getParent())
			{
				Debug.message("Formatting view outside current section.", 3);
				parentSectionView = findSectionView((AbstractDocumentSection)element.getParent());
				if (parentSectionView == null)
				{
					Debug.message("Inserting into a null section: " + element.toString(), 3);
					return;
				}
			}
			
			FormattedView childView = mViewFactory.modelToView(parentSectionView, element);
			parentSectionView.addChild(childView);
			
			// Model index of the element within its parent section; it becomes the start or end of
			// a reformat range.
			int idx = element.getParent().indexOf(element);
			
			// Get if there is a break after the created element or a pending break.
			BreakType breakAfterType = ((DocumentSectionElement)element).getBreakAfter();
			BreakType pendingBreakAfter = mState.getPendingBreakAfter();
			// Only page breaks and column breaks after the element count, plus a pending page
			// break.
			boolean breakAfter = 
				BreakType.isPageBreak(breakAfterType) || breakAfterType == BreakType.COLUMN_BREAK || 	// break after the element
				BreakType.isPageBreak(pendingBreakAfter); // pending page break
			
			// A paragraph with a space after only keeps the break when the space after is zero.
			if (element instanceof Paragraph && ((Paragraph)element).getSpaceAfter() != null)
				breakAfter &= (((Paragraph)element).getSpaceAfter().intValue() == 0); 
			
			// Reformat now when a reformat is already pending or a break follows the element.
			boolean reformatChildrenNow = mReformatFromElementIdx != -1 || breakAfter;
			
			// Without an immediate reformat, the section view gets a first reformat with start
			// indices 0 against the state's height counter, when there is one.
			if (!reformatChildrenNow && mState.sectionHeightCounter() != null)
				parentSectionView.handleFirstReformat(mState, 0, 0, (DocumentSectionReformatData)mCurrentData, mState.sectionHeightCounter());

			// Remember the first element and view that need to be reformatted.
			if (mReformatFromElementIdx == -1)
			{
				mReformatFromElementIdx = idx;
				mReformatFromViewIdx = parentSectionView.getChildCount()-1;
			}
			
			if (reformatChildrenNow)
			{
				// With a break the end index is raised past the element, e.g. idx 4 becomes 5, so
				// the element itself is reformatted and lastChild is true, which rules out
				// postponing.
				if (breakAfter)
					idx++;
				reformatChildren(parentSectionView, idx, breakAfter);
			}
		}
		else
			Debug.message("Inserting into a null section: " + element.toString(), 3);
	}
	
	/**
	 * Reformats the section from the remembered start element and view up to endElementIndex, then
	 * moves the remembered start to the end of that range.
	 */
	private void reformatChildren(DocumentSectionView parentSectionView, int endElementIndex, boolean lastChild)
	{
		int startElement = mReformatFromElementIdx;
		int startView = mReformatFromViewIdx;
		int childCount = parentSectionView.getChildCount();
		
		// If the last but one view is bound to the next, or an overlayed or invisible element
		// is involved, the reformat is postponed.
		boolean lastViewBindWithNext = false;
		// When not reformatting to the end, the section must hold at least two views, because the
		// one before the last decides about postponing.
		if (!lastChild)
		{
			assert childCount > 1;
			// get the last but one
			FormattedView lastView = (FormattedView)parentSectionView.getChild(childCount-2);
			// Postponed when the view before the last binds with the next one, when that view is
			// overlaid or an invisible paragraph and the batch started before it, or when the last
			// view is one of these.
			lastViewBindWithNext = lastView.isBindWithNext() 
					|| ((startView < childCount - 2) && isImageOrInvisibleParagraph(lastView))
					|| isImageOrInvisibleParagraph(parentSectionView.getChild(childCount-1));
		}
		
		if (lastChild || !lastViewBindWithNext)		
		{
			// A start of -1 means nothing was pending, so the range begins at the first element
			// and view.
			if (startElement < 0)
				startElement = 0;
			if (startView < 0)
				startView = 0;
			
			parentSectionView.reformat(mState, startElement, endElementIndex, startView, mCurrentData);
			mReformatFromElementIdx = endElementIndex;
			// Without lastChild the last view belongs to the element at endElementIndex and is
			// reformatted again, e.g. 5 views give a next start view of 4.
			mReformatFromViewIdx = lastChild ? parentSectionView.getChildCount() : parentSectionView.getChildCount() - 1; // the last view is reformatted again next time
		}
	}
	
	/**
	 * Checks if the view is overlayed or an invisible paragraph.
	 * @param view The view to check
	 * @return true if the view is overlayed or an invisible paragraph, otherwise false
	 */
	private boolean isImageOrInvisibleParagraph(View view)
	{
		return view.isOverlayed() || (view instanceof ParagraphView && ((ParagraphView)view).getParagraph().isInvisibleParagraph());
	}
	
	
	/**
	 * Recursively emits start and end visit events for each formatted child from startView on,
	 * with its own children in between; other children are skipped with their subtrees.
	 */
	private void emitEvents(FormattedView formattedView, int startView)
	{
		if (mVisitor == null)
			return;
		
		int childViewCount = formattedView.getChildCount();
		for (int i=startView; i<childViewCount; i++)
		{
			View v = formattedView.getChild(i);
			if (!(v instanceof FormattedView))
				continue;
			
			FormattedView childFormattedView = (FormattedView)v;
			
			startVisit(childFormattedView);
			emitEvents(childFormattedView, 0);
			endVisit(childFormattedView);
		}
	}


	//-----------------------------------------------------------------------------------------------------------------
	//	ModelVisitor implementation
	//-----------------------------------------------------------------------------------------------------------------	
	
	@Override
	public ModelVisitorResult handleDocumentStart(Document document) throws ModelVisitorException
	{
		// The formatter listens for page break views so that visitor events can be emitted page by
		// page.
		mDocumentView = new DocumentView(document, mViewFactory, mHyphenation);
		mDocumentView.addPageBreakViewListener(this);
		((Document)mDocumentView.getElement()).setPageNumberProvider(mState);
		// Entering pushes null, so leaving the document view in handleDocumentEnd empties the
		// stack.
		enterView(mDocumentView);
		
		return ModelVisitorResult.CONTINUE;
	}

	
	public void finishLastPage()
	{
		// Only finish the last page if there is a section view
		if (mDocumentView.getChildCount() > 0)
		{
			// The last child of the document view is expected to be a section view.
			DocumentSectionView documentSectionView = (DocumentSectionView)mDocumentView.getChild(mDocumentView.getChildCount()-1);
			documentSectionView.finishLastPage(mState);
		}
		
		if (mLastSectionView != null)
			mLastSectionView.updateSectionHeight(mState, mLastReformatData, true);
		
		resolveDelayedVariables();
	}
	
	
	@Override
	public ModelVisitorResult handleDocumentEnd(Document document, ModelVisitorResult currentResult) throws ModelVisitorException
	{
		try
		{
			finishLastPage();
		}
		finally
		{
			// In a finally block, the view tree is still closed, stored in the document and
			// formattingEnd is called when finishing the last page throws.
			leaveView();
			
			mDocumentView.updateDimensions();
			mDocumentView.removePageBreakViewListener(this);
			// store the formatted view in the document properties
			document.setProperty(DocumentProperty.FORMATTED_VIEW, mDocumentView, false);
			mViewFactory.formattingEnd();
		}
		
		return ModelVisitorResult.CONTINUE;
	}
	

	/**
	 * Resolves delayed variables up to the last offset of the document, one before its end offset.
	 */
	public void resolveDelayedVariables()
	{
		// Resolve all instances that have been skipped while formatting
		mDocumentView.resolveDelayedVariables(mDocumentView.getDocumentEndOffset()-1);
	}
	
	
	@Override
	public ModelVisitorResult handleDocumentSectionStart(DocumentSection element) throws ModelVisitorException
	{
		handleSectionStart(element);
		return ModelVisitorResult.CONTINUE;
	}
	
	
	@Override
	public ModelVisitorResult handleDocumentSectionEnd(DocumentSection element, ModelVisitorResult currentResult) throws ModelVisitorException 
	{
		handleSectionEnd(element);
		return ModelVisitorResult.CONTINUE;
	}

	
	@Override
	public ModelVisitorResult handleImageStart(Image element) throws ModelVisitorException
	{
		return ModelVisitorResult.CONTINUE;
	}

	
	@Override
	public ModelVisitorResult handleImageEnd(Image element, ModelVisitorResult currentResult) throws ModelVisitorException
	{
		// Images inside tables or nested sections are part of the enclosing view and get no view
		// of their own.
		if (!isInsideNestedSection())
		{
			createSectionChildView(element);
		}
		
		return ModelVisitorResult.CONTINUE;
	}

	
	@Override
	public ModelVisitorResult handleParagraphStart(Paragraph element) throws ModelVisitorException
	{
		return ModelVisitorResult.CONTINUE;
	}

	
	@Override
	public ModelVisitorResult handleParagraphEnd(Paragraph element, ModelVisitorResult currentResult) throws ModelVisitorException
	{
		if (!isInsideNestedSection())
			createSectionChildView(element);
		
		return ModelVisitorResult.CONTINUE;
	}

	
	@Override
	public ModelVisitorResult handleTableCellStart(TableCell element) throws ModelVisitorException
	{
		return ModelVisitorResult.CONTINUE;
	}

	
	@Override
	public ModelVisitorResult handleTableCellEnd(TableCell element, ModelVisitorResult currentResult) throws ModelVisitorException
	{
		return ModelVisitorResult.CONTINUE;
	}

	
	@Override
	public ModelVisitorResult handleTableRowStart(TableRow element) throws ModelVisitorException
	{
		return ModelVisitorResult.CONTINUE;
	}

	
	@Override
	public ModelVisitorResult handleTableRowEnd(TableRow element, ModelVisitorResult currentResult) throws ModelVisitorException
	{
		return ModelVisitorResult.CONTINUE;
	}

	
	@Override
	public ModelVisitorResult handleTableStart(Table element) throws ModelVisitorException
	{
		// Tables count like nested sections, so the paragraphs in their cells create no views.
		mNestedSectionCount++;
		return ModelVisitorResult.CONTINUE;
	}

	
	@Override
	public ModelVisitorResult handleTableEnd(Table element, ModelVisitorResult currentResult) throws ModelVisitorException
	{
		mNestedSectionCount--;
		
		// A nested table ends with the counter still above zero and becomes part of its enclosing
		// table or section.
		if (!isInsideNestedSection())
			createSectionChildView(element);
		
		return ModelVisitorResult.CONTINUE;
	}

	
	//-----------------------------------------------------------------------------------------------------------------
	//	PageBreakViewListener implementation
	//-----------------------------------------------------------------------------------------------------------------	
	
	@Override
	public void pageBreakViewAdded(PageBreakView pageBreakView, int viewIndex)
	{
		// Emits events for the views added since the last page break, then the next batch starts
		// after the break view, e.g. a break at index 7 makes it 8.
		emitEvents(mCurrentView, mLastSectionPageBreak);
		mLastSectionPageBreak = viewIndex + 1;
	}
	
	
	//-----------------------------------------------------------------------------------------------------------------
	//	PageBreakSource implementation
	//-----------------------------------------------------------------------------------------------------------------	
	
	@Override
	public void addPageBreakListener(PageBreakListener pageBreakListener)
	{
		// Before handleDocumentStart there is no document view and the listener is dropped.
		if (mDocumentView != null)
			mDocumentView.addPageBreakListener(pageBreakListener);
	}
	
	@Override
	public void removePageBreakListener(PageBreakListener pageBreakListener)
	{
		if (mDocumentView != null)
			mDocumentView.removePageBreakListener(pageBreakListener);
	}
	
	public DocumentView getDocumentView()
	{
		return mDocumentView;
	}
	
	
	private boolean isInsideNestedSection()
	{
		if(mNestedSectionCount > 0)
			return true;
		else
			return false;
	}

	
	// Delegates the new page height to the height counter when no break is pending.
	@Override
	public void sectionPageHeightChanged(int newPageHeight)
	{
		HeightCounter hc = mState.sectionHeightCounter();
		// While a break is pending the new page height is not passed to the height counter.
		if (hc != null && BreakType.NONE.equals(mState.getPendingBreakAfter()))
			hc.updatePageHeight(newPageHeight);
	}
	
	
	@Override
	public void forcedResolveDelayedVariables()
	{
		// Only raises the flag; the state acts on it during formatting.
		mState.setForcedResolveDelayedVariables(true);
	}
	
	
	/**
	 * Sets whether the first spaceBefore attribute is ignored; the setting is kept across resets.
	 * 
	 * @param ignoreFirstSpaceBefore the new setting
	 */
	public void setIgnoreFirstSpaceBefore(boolean ignoreFirstSpaceBefore)
	{
		// Applied to the current state now and stored for the state that reset creates.
		mState.setIgnoreFirstSpaceBefore(ignoreFirstSpaceBefore);
		mIgnoreFirstSpaceBefore = ignoreFirstSpaceBefore;
	}
	
	
	// Note support
	@Override
	public void setNoteInstanceProvider(NoteInstanceProvider noteProvider)
	{
		// Without a document view the provider is ignored.
		if (mDocumentView != null)
			mDocumentView.setNoteInstanceProvider(noteProvider);
	}

	
	@Override
	public void clearNoteInstanceProvider()
	{
		if (mDocumentView != null)
			mDocumentView.setNoteInstanceProvider(null);
	}
}
