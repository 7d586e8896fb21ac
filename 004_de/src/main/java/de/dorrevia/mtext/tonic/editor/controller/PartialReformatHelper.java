package de.dorrevia.mtext.tonic.editor.controller;

import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.visitor.ElementFinder;
import de.dorrevia.mtext.tonic.format.dimension.DimensionsContainer;
import de.dorrevia.mtext.tonic.format.partial.ModifiedViewInfo;
import de.dorrevia.mtext.tonic.format.partial.ModifiedViews;
import de.dorrevia.mtext.tonic.format.partial.PageBreakInfoVisitor;
import de.dorrevia.mtext.tonic.format.partial.ReformatManager;
import de.dorrevia.mtext.tonic.format.partial.ReformatOrder;
import de.dorrevia.mtext.tonic.format.partial.UnsupportedPartialFormattingException;
import de.dorrevia.mtext.tonic.format.partial.ViewReplacement;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.view.BoxView;
import de.dorrevia.mtext.tonic.view.DocumentView;
import de.dorrevia.mtext.tonic.view.PageView;
import de.dorrevia.mtext.tonic.view.PageViewOptionalContainerInfo;
import de.dorrevia.mtext.tonic.view.ParentedView;
import de.dorrevia.mtext.tonic.view.ViewFactory;
import de.dorrevia.mtext.tonic.view.ViewPropertiesHandler;
import de.dorrevia.mtext.tonic.view.ViewTreePosition;
import de.dorrevia.mtext.tonic.view.propgroup.PageViewProperties;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.BiConsumer;

/**
 * Static helpers that prepare a partial reformat and apply its result to the formatted document.
 */
public class PartialReformatHelper
{
    private PartialReformatHelper() {}

    /**
     * Prepares a {@link ReformatManager} instance for a partial formatting procedure. This includes identifying the original tree positions of the given element and the position data (like the
     * page break information) for these tree positions, converting this information (via the PageBreakInfoVisitor) to the data needed by the ReformatManager instance and replacing the
     * ReformatOrders and the PageBreakInfo in the ReformatManager by the newly collected data.
     * 
     * @param reformatManager
     *            the manager to prepare
     * @param modifiedSpan
     *            the modified span
     * @param originalFormattedDoc
     *            the original formatted document that contains the data to initialize the ReformatManager
     * @param makeToxic
     *            if true the modified views are marked as toxic
     * @throws UnsupportedPartialFormattingException
     *             if the original view tree position for the given element could not be found
     */
    public static void prepareReformatManager(ReformatManager reformatManager, Span modifiedSpan, DocumentView originalFormattedDoc, boolean makeToxic) throws UnsupportedPartialFormattingException
    {
        Par par = modifiedSpan.getParentContentElement();
        // The lookup uses the paragraph that contains the span, not the span itself, so the whole
        // paragraph is reformatted.
        PageBreakInfoVisitor visitor = new PageBreakInfoVisitor(ViewFactory.makeViewId(par, null));
        List<ViewTreePosition> positions = visitor.findPositions(originalFormattedDoc);
        // Without an original position there is nothing to reformat against, so the caller must
        // fall back from partial formatting.
        if (positions.isEmpty())
            throw new UnsupportedPartialFormattingException("Original view tree position for modified par not found.");

        List<ReformatOrder> reformatOrders = new ArrayList<ReformatOrder>();
        // A paragraph can yield several positions. Each one gets its own ReformatOrder.
        for (ViewTreePosition pos : positions)
        {
            // Assumes every resolved view is a BoxView. Any other view type fails with
            // ClassCastException.
            BoxView view = (BoxView) pos.resolve(originalFormattedDoc);
            DimensionsContainer originDims = view.getInitialDimensions();
            // Keeps the view's current position but the size of its initial dimensions.
            DimensionsContainer dims = new DimensionsContainer(view.getPosition(), originDims.getSize());
            reformatOrders.add(new ReformatOrder(view.getElementId(), dims, ElementFinder.isInStaticContainer(par)));
            // The toxic marking is applied to views of the original document.
            if (makeToxic)
                ViewPropertiesHandler.setToxic(view);
        }
        // Runs only after the loop, so the manager's orders and page break data are replaced with
        // the complete collected set.
        reformatManager.init(reformatOrders, visitor.getPageBreakInfo(), visitor.getImageDimensions(), originalFormattedDoc);
    }
    
    /**
     * The optional container check runs after ViewReplacement. An exception from it therefore
     * reaches the caller after the replacement has already run.
     */
    public static void replaceModifiedViews(ReformatManager reformatManager, DocumentView originalFormattedDoc, DocumentView updatedFormattedDoc, ModifiedViews modifiedViews, BiConsumer<ParentedView, ParentedView> replaceCallback) throws UnsupportedPartialFormattingException
    {
        ViewReplacement.replaceModifiedViews(originalFormattedDoc, updatedFormattedDoc, modifiedViews, reformatManager.getReformatIds(), replaceCallback);
        
        if (reformatManager.hasOptionalContainers())
            checkOptionalContainersDifference(originalFormattedDoc, updatedFormattedDoc, modifiedViews);
    }
    
    private static void checkOptionalContainersDifference(DocumentView originalFormattedDoc, DocumentView partiallyFormattedDoc, ModifiedViews modifiedViews) throws UnsupportedPartialFormattingException
    {
        Iterator<ModifiedViewInfo> originalIt = modifiedViews.getModifiedViews();
        Iterator<ViewTreePosition> replaceIt = modifiedViews.getReformatPositions();
        // The two iterators advance in lockstep. If there are fewer reformat positions than
        // modified views, next() throws NoSuchElementException.
        while (originalIt.hasNext())
        {
            // Index 0 of each tree position is used as the page child index in its document.
            int originalPage = originalIt.next().getPosition().getPosition(0);
            int replacePage = replaceIt.next().getPosition(0);
            List<PageViewOptionalContainerInfo> originalPageViewOptionalContainers = ((PageView) originalFormattedDoc.getChild(originalPage)).getProperty(PageViewProperties.OPTIONAL_CONTAINER_REGIONS);
            List<PageViewOptionalContainerInfo> partiallyFormattedPageViewOptionalContainers = ((PageView) partiallyFormattedDoc.getChild(replacePage))
                    .getProperty(PageViewProperties.OPTIONAL_CONTAINER_REGIONS);
            
            // A null list and an empty list are treated alike.
            boolean originalEmpty = Utils.isEmpty(originalPageViewOptionalContainers);
            boolean partiallyFormattedEmpty = Utils.isEmpty(partiallyFormattedPageViewOptionalContainers);
            if (originalEmpty && partiallyFormattedEmpty) continue;
            // Optional containers on only one of the two pages make the partial result unusable.
            if (originalEmpty && !partiallyFormattedEmpty || !originalEmpty && partiallyFormattedEmpty)
                throw new UnsupportedPartialFormattingException("Optional containers difference");
                
            // When both lists are non-empty, they must be equal element by element and in the same
            // order.
            if (!originalPageViewOptionalContainers.equals(partiallyFormattedPageViewOptionalContainers))
                throw new UnsupportedPartialFormattingException("Optional containers difference");
        }
    }
}
