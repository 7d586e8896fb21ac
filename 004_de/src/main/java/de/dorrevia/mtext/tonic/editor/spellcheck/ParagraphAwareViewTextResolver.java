/*
 * Collects the text of a view tree as the base resolver does, with two changes: it visits each
 * page's regions in vertical order and puts a line separator before every paragraph except the
 * first.
 */
package de.dorrevia.mtext.tonic.editor.spellcheck;

import de.dorrevia.mtext.tonic.editor.controller.ViewFinder;
import de.dorrevia.mtext.tonic.view.PageView;
import de.dorrevia.mtext.tonic.view.ParView;
import de.dorrevia.mtext.tonic.view.RegionView;
import de.dorrevia.mtext.tonic.view.ViewVisitorResult;

import java.util.List;
import java.util.Map;

/**
 * Allows to resolve the text of paragraphs separated by a line break.
 *
 */
public class ParagraphAwareViewTextResolver extends ViewTextResolver {

    @Override
    public ViewVisitorResult visitPageStart(PageView element, Map userData)
    {
        List<RegionView> regions = element.getRegions();
        // Sorts the region list in place by vertical position, so text is gathered from top to
        // bottom.
        regions.sort(new ViewFinder.SinglePageRegionViewVerticalPositionComparator(true));
        for (RegionView region : regions)
        {
            // An ABORT from one region also skips the remaining regions.
            if (region.accept(this, userData) == ViewVisitorResult.ABORT) {
                break;
            }
        }
        // The regions were already visited here, so the traversal must not descend into them and
        // collect their text again.
        return ViewVisitorResult.SKIP_CHILDREN;
    }

    @Override
    public ViewVisitorResult visitParStart(ParView element, Map userData)
    {
        appendSeparator();
        return super.visitParStart(element, userData);
    }

    protected void appendSeparator()
    {
        // An empty result means nothing has been collected yet, so the text never starts with a
        // line break.
        if (mResult.length() != 0) {
            mResult.append(System.getProperty("line.separator", "\n"));
        }
    }

}
