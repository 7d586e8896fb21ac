package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.editor.view.NoteInstanceProvider;
import de.dorrevia.mtext.editor.view.PageBreakListener;
import de.dorrevia.mtext.editor.view.PageBreakSource;
import de.dorrevia.mtext.editor.view.ResetableModelVisitor;
import de.dorrevia.mtext.editor.view.SectionPageHeightChangeListener;
import de.dorrevia.mtext.util.debug.Debug;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * This class encapsulates a {@link ModelVisitor} object for not visiting the whole document but only 
 * specific document parts like the ones that changed within a modified character range.
 * 
 * The visit calls are passed to the wrapped {@link ModelVisitor} object without changes. But additionally
 * the visitor is controlled in a way to create a complete and consistent view of the model even if not
 * all details are visited.
 */
class IncrementalVisitorHandler
{
    /**
     * The wrapped visitor; every start and end of a part is forwarded to it.
     */
    private final ModelVisitor mVisitor;
    
    /**
     * Parts whose endVisit has already been sent, used as a set with key equal to value. Entries
     * are removed when a part is started again, so each part gets at most one endVisit per start.
     */
    private final HashMap mClosedParts = new HashMap();
    
    /**
     * Innermost part that has been started and not yet ended. It is null before the first part and
     * after endLastPart.
     */
    private AbstractDocumentPart mCurrentPart;
    
    /**
     * Paragraphs produced by a split that must still be visited. mInSplitCheck stops re-entry,
     * because visiting one of them calls startPart, which calls checkSplittedParagraphs again.
     */
    private final List<Paragraph> mSplittedParagraphs = new ArrayList<>();
    private boolean mInSplitCheck;

    IncrementalVisitorHandler(ModelVisitor visitor)
    {
        mVisitor = visitor;
    }

    private void startVisit(AbstractDocumentPart part) throws ModelVisitorException
    {
        part.startVisit(mVisitor);
    }
    
    private void endVisit(AbstractDocumentPart part) throws ModelVisitorException
    {
        part.endVisit(mVisitor, ModelVisitorResult.CONTINUE);
    }
    
    /**
     * Starts a part. Open parts are ended until the current part is an ancestor of part or a
     * sibling that begins after it, so start and end calls stay nested.
     */
    private void startPart(AbstractDocumentPart part) throws ModelVisitorException
    {
        // A repeated start of the same part sends no second startVisit.
        if (mCurrentPart == part)
            return; // Already started
        
        // Pending split paragraphs with the same parent that begin before part are visited first,
        // keeping document order.
        checkSplittedParagraphs(part, true);
        
        while (mCurrentPart != null && currentPartNotParentOf(part) && (mCurrentPart.getParent() != part.getParent() ||
               mCurrentPart.getStartOffset() <= part.getStartOffset()))
            endPart(mCurrentPart);

        // The visitor is told the index of the last child of the enclosing part. For example, 3
        // children give index 2, and no children give -1.
        if (mCurrentPart != null && mVisitor instanceof ElementIndexAwareModelVisitor) {
            int elementIndex = mCurrentPart.getChildCount() - 1;
            ((ElementIndexAwareModelVisitor)mVisitor).setVisitedElementIndex(elementIndex);
        }
        
        startVisit(part);
        mClosedParts.remove(part);
        mCurrentPart = part;
    }

    /**
     * Checks only the ancestors of part, not part itself. A part without a parent always yields
     * true.
     */
    private boolean currentPartNotParentOf(AbstractDocumentPart part)
    {
        AbstractDocumentPart parent = part.getParent();
        
        while (parent != null) {
            if (mCurrentPart == parent)
                return false;
            
            parent = parent.getParent();
        }
        return true;
    }

    /**
     * Ends a part. If it was never started and the current part is null or a sibling, the current
     * part is ended and part is started first, so each endVisit has a matching startVisit.
     */
    private void endPart(AbstractDocumentPart part) throws ModelVisitorException
    {
        if (mCurrentPart != part && (mCurrentPart == null || mCurrentPart.getParent() == part.getParent())) {
            if (mCurrentPart != null)
                endPart(mCurrentPart);
            startPart(part);
        }
        
        int count = part.getChildCount();
        if (count > 0) {
            // The last child is ended recursively, so nested parts close innermost first.
            Element e = part.getChild(count-1);
            if (e instanceof AbstractDocumentPart)
                endPart((AbstractDocumentPart)e);
        }
        
        // Avoid closing parts more than once on internal calls

        if (mClosedParts.get(part) == null) {
            mClosedParts.put(part, part);
            endVisit(part);
        }
        
        // The current part moves up only when part itself was current; ending some other part
        // leaves it unchanged.
        if (mCurrentPart == part)
            mCurrentPart = mCurrentPart.getParent();
    }

    /**
     * This and the other package methods report ModelVisitorException through Debug instead of
     * throwing it.
     */
    void endDocumentPart(AbstractDocumentPart part)
    {
        try {
            endPart(part);
        }
        catch (ModelVisitorException e) {
            Debug.reportException(e.getMessage(), e);
        }
    }    
    
    void startDocument(Document document)
    {
        try {
            // Clearing the current part means the next startPart ends nothing left over from an
            // earlier pass.
            mCurrentPart = null;
            mClosedParts.clear();
            document.startVisit(mVisitor);
        }
        catch (ModelVisitorException e) {
            Debug.reportException(e.getMessage(), e);
        }
    }

    void endDocument(Document document)
    {
        try {
            // Open parts are closed before the document's endVisit so the visitor sees them end
            // inside the document.
            endLastPart();
            document.endVisit(mVisitor, ModelVisitorResult.CONTINUE);
        }
        catch (ModelVisitorException e) {
            Debug.reportException(e.getMessage(), e);
        }
    }

    void startSection(AbstractDocumentSection section)
    {
        try {
            startPart(section);
        }
        catch (ModelVisitorException e) {
            Debug.reportException(e.getMessage(), e);
        }
    }

    void endSection(AbstractDocumentSection section)
    {
        try {
            endPart(section);
            
            // After a section ends, split paragraphs with the same parent that begin after it are
            // visited.
            checkSplittedParagraphs(section, false);
        }
        catch (ModelVisitorException e) {
            Debug.reportException(e.getMessage(), e);
        }
    }
    
    void startParagraph(Paragraph paragraph)
    {
        try {
            startPart(paragraph);
        }
        catch (ModelVisitorException e) {
            Debug.reportException(e.getMessage(), e);
        }
    }

    void endParagraph(Paragraph paragraph)
    {
        try {
            endPart(paragraph);
        }
        catch (ModelVisitorException e) {
            Debug.reportException(e.getMessage(), e);
        }
    }

    void startImage(Image image)
    {
        try {
            startPart(image);
        }
        catch (ModelVisitorException e) {
            Debug.reportException(e.getMessage(), e);
        }
    }

    void endImage(Image image)
    {
        try {
            endPart(image);
        }
        catch (ModelVisitorException e) {
            Debug.reportException(e.getMessage(), e);
        }
    }
    
    public void addPageBreakListener(PageBreakListener pageBreakListener)
    {
        if (mVisitor instanceof PageBreakSource) {
            PageBreakSource pageBreakSource = (PageBreakSource)mVisitor;
            pageBreakSource.addPageBreakListener(pageBreakListener);
        }
    }

    public void removePageBreakListener(PageBreakListener pageBreakListener)
    {
        if (mVisitor instanceof PageBreakSource) {
            PageBreakSource pageBreakSource = (PageBreakSource)mVisitor;
            pageBreakSource.removePageBreakListener(pageBreakListener);
        }
    }
    
    public void setNoteSource(NoteInstanceProvider noteProvider)
    {
        if (mVisitor instanceof NoteSource) {
            NoteSource noteSource = (NoteSource)mVisitor;
            noteSource.setNoteInstanceProvider(noteProvider);
        }
    }
    
    public void clearNoteInstanceProvider()
    {
        if (mVisitor instanceof NoteSource) {
            NoteSource noteSource = (NoteSource)mVisitor;
            noteSource.clearNoteInstanceProvider();
        }
    }
    
    /**
     * Delegates the call to the wrapped visitor object.
     */
    void reset()
    {
        // Open parts are ended first so the visitor is not reset with unmatched start calls.
        endLastPart();
        mClosedParts.clear();
        
        if (mVisitor instanceof ResetableModelVisitor) {
            ResetableModelVisitor resettable = (ResetableModelVisitor)mVisitor;
            resettable.reset();
        }
    }    
    
    /**
     * Delegates the call to the wrapped visitor object.
     */
    void flush()
    {
        if (mVisitor instanceof ResetableModelVisitor) {
            ResetableModelVisitor resettable = (ResetableModelVisitor)mVisitor;
            resettable.flush();
        }
    }    
    
    void forceResolveDelayedVariables()
    {
        // Delegate call to wrapped visitor
        
        if (mVisitor instanceof ResetableModelVisitor) {
            ResetableModelVisitor resettable = (ResetableModelVisitor)mVisitor;
            resettable.forcedResolveDelayedVariables();
        }
    }
    
    /**
     * Ending the document's last section also ends its last descendants through endPart recursion.
     * The current part is cleared even when the document has no sections.
     */
    private void endLastPart()
    {
        if (mCurrentPart != null) {
            Document document = mCurrentPart.getDocument();

            try {
                int n = document.getChildCount();
                if (n > 0)
                    endPart(document.getSection(n - 1));
            }
            catch (ModelVisitorException e) {
                Debug.reportException(e.getMessage(), e);
            }
            mCurrentPart = null;
        }
    }

    /**
     * A deleted part must not stay current, so the current part moves to its parent.
     */
    void partDeleted(AbstractDocumentPart part)
    {
        // Guarantee that the current part is always an undeleted part
        
        if (mCurrentPart == part)
            mCurrentPart = mCurrentPart.getParent();
    }

    /**
     * The new height goes only to visitors that implement SectionPageHeightChangeListener.
     */
    void sectionPageHeightModified(int newPageHeight)
    {
        // Notify the wrapped visitor object that the section page height has changed
        
        if (mVisitor instanceof SectionPageHeightChangeListener)
            ((SectionPageHeightChangeListener)mVisitor).sectionPageHeightChanged(newPageHeight);
    }

    void pushSplittedParagraph(Paragraph newPar)
    {
        mSplittedParagraphs.add(newPar);
    }
    
    private void checkSplittedParagraphs(AbstractDocumentPart part, boolean starting)
    {
        if (mInSplitCheck)
            return;
        
        // A paragraph is added to the list of splitted paragraphs by pushSplittedParagraph when it is split. And it
        // must be ensured that it will be visited later by the handler instance.
        // When a part is started, all listed paragraphs with the same parent that begin before it are removed from
        // the list and visited; when a section ends, the ones with the same parent that begin after it.
        
        int compare = starting ? 1 : -1;
        int n = mSplittedParagraphs.size();
        AbstractDocumentPart parent = part.getParent();
        int offset = part.getStartOffset();
        for (int i=0; i<n; ++i) {
            Paragraph par = mSplittedParagraphs.get(i);
            // Integer.compare(offset, start) is 1 when the paragraph begins before part, and -1
            // when it begins after. For example, part at 120 and paragraph at 80 give 1, so it is
            // visited on start. Equal offsets never match.
            if (par.getParent() == parent && Integer.compare(offset, par.getStartOffset()) == compare) {
                // After removing during the loop, i and n step back so the next entry is not
                // skipped.
                mSplittedParagraphs.remove(i);
                --i;
                --n;
                // Set while the paragraph is visited so the nested startPart does not run this
                // check again.
                mInSplitCheck = true;
                try {
                    startParagraph(par);
                    endParagraph(par);
                }
                finally {
                    mInSplitCheck = false;
                }
            }
        }
    }
}
