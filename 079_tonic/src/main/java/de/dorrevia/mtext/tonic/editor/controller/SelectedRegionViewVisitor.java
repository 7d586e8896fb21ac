/*
 * Finds the region view for a position on a page by walking the page's view tree and stopping at
 * the first region the walk enters.
 */
package de.dorrevia.mtext.tonic.editor.controller;

import de.dorrevia.mtext.tonic.view.PageView;
import de.dorrevia.mtext.tonic.view.RegionView;
import de.dorrevia.mtext.tonic.view.ViewVisitorResult;
import de.dorrevia.mtext.tonic.view.proptypes.Point;

import java.util.Map;

public class SelectedRegionViewVisitor extends SelectedViewVisitor {

    private RegionView mRegionView = null;

    @Override
    void init(Point position, boolean includingImages, boolean includingStaticContainers) {
        // Cleared on every init, so a region found by an earlier search cannot be returned.
        mRegionView = null;
        super.init(position, includingImages, includingStaticContainers);
    }

    @Override
    public ViewVisitorResult visitRegionStart(RegionView element, Map userData) {
        mRegionView = element;
        // ABORT ends the walk, so later regions cannot overwrite the hit.
        return ViewVisitorResult.ABORT;
    }

    public RegionView getRegion(PageView page, Point position) {
        init(position);
        page.accept(this, null);
        // Null when the walk reached no region.
        return mRegionView;
    }

}
