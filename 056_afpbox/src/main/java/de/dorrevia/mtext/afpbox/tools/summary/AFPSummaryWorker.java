/*
 * Walks an AFP structured-field stream once and builds an AFPSummary holding a list of pages and a
 * tree of named page groups. run gives the processor a SummarySFHandler, which passes the form map
 * to mSummaryPageBuilder and sends every other field to handlePageGroupLevelFields. A begin page
 * field is loaded as a DOM and turned into a summary page, while a begin named page group field
 * opens a group whose contents are read through PageGroupSFHandler. mPageGroupStack holds the
 * groups open at the current point, so nested groups attach to their parent and each page extends
 * every enclosing group. Call getResult after run.
 */
package de.dorrevia.mtext.afpbox.tools.summary;

import de.dorrevia.mtext.afpbox.dom.AFPBoxDOMLayer;
import de.dorrevia.mtext.afpbox.dom.AFPObjectNode;
import de.dorrevia.mtext.afpbox.obj.AFPBoxObjectLayer;
import de.dorrevia.mtext.afpbox.obj.AFPProcessor;
import de.dorrevia.mtext.afpbox.obj.handlers.AbstractSFHandler;
import de.dorrevia.mtext.afpbox.obj.handlers.ObjectSFHandler;
import de.dorrevia.mtext.afpbox.sf.parsed.BeginNamedPageGroup;
import de.dorrevia.mtext.afpbox.tools.summary.AFPSummary.AFPSummaryPage;
import de.dorrevia.mtext.afpbox.tools.summary.AFPSummary.AFPSummaryPageGroup;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Acquires summary information from an AFP document.
 */
public final class AFPSummaryWorker
{
    private final AFPProcessor mProcessor;

    /**
     * Filled in during run; getResult hands out this same instance.
     */
    private AFPSummary mSummary = new AFPSummary();
    /**
     * Receives form map and medium map fields as they occur in the stream, before the pages that
     * follow them, and then builds the summary pages.
     */
    private AFPSummaryPageBuilder mSummaryPageBuilder = new AFPSummaryPageBuilder();

    /**
     * Innermost open group on top; empty while outside all named page groups.
     */
    private Deque<AFPSummaryPageGroup> mPageGroupStack = new ArrayDeque<>();

    public AFPSummaryWorker(InputStream in)
        throws IOException
    {
        this(AFPBoxObjectLayer.newAFPProcessor(in));
    }

    public AFPSummaryWorker(AFPProcessor processor)
        throws IOException
    {
        mProcessor = processor;
    }

    public void run()
        throws IOException
    {
        mProcessor.processAll(new SummarySFHandler());
    }

    public AFPSummary getResult()
    {
        return mSummary;
    }

    private void handlePageGroupLevelFields(int typeID, AFPProcessor processor)
        throws IOException
    {
        // Type IDs not listed fall through the switch and are ignored.
        switch (typeID)
        {
            case 13871279: // begin page
                handlePage(processor);
                break;
            case 13871277: // begin named page group
                handlePageGroup(processor);
                break;
            case 13871308:
                mSummaryPageBuilder.inlineMediumMap(processor);
                break;
            case 13872076:
                mSummaryPageBuilder.invokeMediumMap(processor);
                break;
        }
    }

    private void handlePageGroup(AFPProcessor processor)
        throws IOException
    {
        BeginNamedPageGroup beginNamedPageGroup = new BeginNamedPageGroup(processor);

        AFPSummaryPageGroup pageGroup = new AFPSummaryPageGroup();
        pageGroup.mName = beginNamedPageGroup.mName;
        // With 3 pages already recorded, the group's first page number is 4.
        pageGroup.mFirstPageNumber = mSummary.mPages.size() + 1; // Page numbers start with 1

        // peek returns null on an empty deque, which marks a top-level group.
        AFPSummaryPageGroup parentPageGroup = mPageGroupStack.peek();
        if (parentPageGroup != null)
            parentPageGroup.mChildPageGroups.add(pageGroup);
        else
            mSummary.mPageGroups.add(pageGroup);

        // Pushed before the group's contents are processed, so pages and subgroups inside it see
        // this group on the stack.
        mPageGroupStack.push(pageGroup);
        try
        {
            processor.processObject(new PageGroupSFHandler());
        }
        finally
        {
            // Pops in finally so the stack stays balanced even if processing the group throws.
            mPageGroupStack.pop();
        }
    }

    private void handlePage(AFPProcessor processor)
        throws IOException
    {
        AFPObjectNode pageDOM = AFPBoxDOMLayer.buildDOM(processor);
        AFPSummaryPage summaryPage = mSummaryPageBuilder.buildPage(pageDOM);

        mSummary.mPages.add(summaryPage);

        // Adjust the last page numbers of the page groups.
        for (AFPSummaryPageGroup pageGroup : mPageGroupStack)
        {
            // Iterates the whole stack, not just the top: page 7 inside group B nested in group A
            // sets the last page number of both A and B to 7.
            pageGroup.mLastPageNumber = summaryPage.mPageNumber;
        }
    }

    private class SummarySFHandler
        extends AbstractSFHandler
    {
        @Override
        public void onStructuredField(int typeID, AFPProcessor processor)
            throws IOException
        {
            switch (typeID)
            {
                case 13871309: // begin form map
                    mSummaryPageBuilder.formMap(processor);
                    break;
                default:
                    handlePageGroupLevelFields(typeID, processor);
                    break;
            }
        }
    }

    /**
     * Handles a field the same way whether it begins a child object or is a leaf node, so nested
     * groups and pages are found at either level; form maps are not handled inside groups.
     */
    private class PageGroupSFHandler
        extends ObjectSFHandler
    {
        @Override
        protected void onBeginChild(int typeID, AFPProcessor processor)
            throws IOException
        {
            handlePageGroupLevelFields(typeID, processor);
        }

        @Override
        protected void onLeafNode(int typeID, AFPProcessor processor)
            throws IOException
        {
            handlePageGroupLevelFields(typeID, processor);
        }
    }
}
