/*
 * Static helpers for partial reformatting after a span edit. prepareReformatManager finds every
 * view position of the edited span's paragraph in the previously formatted document. It builds one
 * ReformatOrder per view and initialises the manager with them, plus page-break and image data
 * gathered by the same visitor. replaceModifiedViews reads the reformat ids and the
 * optional-containers flag from that manager. It swaps the recalculated views into the original
 * document, then, if needed, checks that the optional container regions of each affected page
 * still match.
 */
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

public class PartialReformatHelper {

    private PartialReformatHelper() {
    }

    public static void prepareReformatManager(ReformatManager reformatManager, Span modifiedSpan,
                                              DocumentView originalFormattedDoc, boolean makeToxic)
            throws UnsupportedPartialFormattingException {

        Par par = modifiedSpan.getParentContentElement();
        // Views are found by the id derived from the paragraph, so a paragraph with several views
        // can yield several positions.
        PageBreakInfoVisitor pageBreakVisitor = new PageBreakInfoVisitor(ViewFactory.makeViewId(par, null));
        List<ViewTreePosition> parPositions = pageBreakVisitor.findPositions(originalFormattedDoc);
        if (parPositions.isEmpty()) {
            // With no view found there is nothing to reformat partially, so the request is
            // rejected with an exception.
            throw new UnsupportedPartialFormattingException("Original view tree position for modified par not found.");
        }

        List<ReformatOrder> reformatOrders = new ArrayList<>();
        for (ViewTreePosition parInitPosition : parPositions) {
            // Resolved against the same document the positions came from; the cast assumes each
            // paragraph view is a BoxView.
            BoxView modifiedPar = (BoxView) parInitPosition.resolve(originalFormattedDoc);

            // Begin partial formatting data collection
            DimensionsContainer parDimensions = modifiedPar.getInitialDimensions();
            // Combines the view's current position with its initial size, not its current size.
            DimensionsContainer reformatOrderDimensions = new DimensionsContainer(modifiedPar.getPosition(), parDimensions.getSize());
            reformatOrders.add(new ReformatOrder(modifiedPar.getElementId(), reformatOrderDimensions, ElementFinder.isInStaticContainer(par)));
            // Marking is done per view, so every view of the paragraph is marked when makeToxic is
            // set.
            if (makeToxic) {
                ViewPropertiesHandler.setToxic(modifiedPar);
            }
        }

        // The page-break info and image dimensions were collected during findPositions, so this
        // call must come after it.
        reformatManager.init(reformatOrders, pageBreakVisitor.getPageBreakInfo(), pageBreakVisitor.getImageDimensions(),
                originalFormattedDoc);
    }

    /**
     * Replaces the existing views in the edited document by the recalculated ones.
     */
    public static void replaceModifiedViews(ReformatManager reformatManager, DocumentView originalFormattedDoc,
                                            DocumentView updatedFormattedDoc, ModifiedViews modifiedViews,
                                            BiConsumer<ParentedView,ParentedView> replaceCallback)
            throws UnsupportedPartialFormattingException {

        ViewReplacement.replaceModifiedViews(originalFormattedDoc, updatedFormattedDoc, modifiedViews, reformatManager.getReformatIds(), replaceCallback);
        // The per-page container comparison runs only when the manager reports optional
        // containers.
        if (reformatManager.hasOptionalContainers()) {
            checkOptionalContainersDifference(originalFormattedDoc, updatedFormattedDoc, modifiedViews);
        }
    }

    private static void checkOptionalContainersDifference(DocumentView originalFormattedDoc,
                                                          DocumentView partiallyFormattedDoc,
                                                          ModifiedViews modifiedViews)
    throws UnsupportedPartialFormattingException {
        // Both iterators are advanced together, pairing each modified view with its reformat
        // position; the second is assumed to have at least as many entries as the first.
        Iterator<ModifiedViewInfo> originalIt = modifiedViews.getModifiedViews();
        Iterator<ViewTreePosition> replaceIt = modifiedViews.getReformatPositions();
        while (originalIt.hasNext()) {
            // The first index of each tree position is used as the page index in its own document.
            int originalPage = originalIt.next().getPosition().getPosition(0);
            int replacePage = replaceIt.next().getPosition(0);
            List<PageViewOptionalContainerInfo> originalPageViewOptionalContainers =
                    originalFormattedDoc.getChild(originalPage)
                    .getProperty(PageViewProperties.OPTIONAL_CONTAINER_REGIONS);
            List<PageViewOptionalContainerInfo> partiallyFormattedPageViewOptionalContainers =
                    partiallyFormattedDoc.getChild(replacePage)
                    .getProperty(PageViewProperties.OPTIONAL_CONTAINER_REGIONS);
            boolean originalEmpty = Utils.isEmpty(originalPageViewOptionalContainers);
            boolean partiallyFormattedEmpty = Utils.isEmpty(partiallyFormattedPageViewOptionalContainers);
            // Pages without optional containers in either document need no comparison.
            if (originalEmpty && partiallyFormattedEmpty) {
                continue;
            }
            // Containers present on only one side mean the page layout changed, for example one
            // region before and none after.
            if ((originalEmpty && !partiallyFormattedEmpty) || (!originalEmpty && partiallyFormattedEmpty)) {
                throw new UnsupportedPartialFormattingException("Optional containers difference");
            }
            // Both lists are non-empty here; any difference under List.equals, including order,
            // rejects the partial result.
            if (!originalPageViewOptionalContainers.equals(partiallyFormattedPageViewOptionalContainers)) {
                throw new UnsupportedPartialFormattingException("Optional containers difference");
            }
        }
    }
}
