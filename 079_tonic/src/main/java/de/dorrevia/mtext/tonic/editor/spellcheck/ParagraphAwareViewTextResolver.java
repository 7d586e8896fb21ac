/*
 * Gathers view text with paragraph breaks and in page layout order. Each page's regions are
 * visited from top to bottom, and a line separator goes before every paragraph unless no text has
 * been collected yet.
 */
package de.dorrevia.mtext.tonic.editor.spellcheck;

import de.dorrevia.mtext.tonic.editor.controller.ViewFinder;
import de.dorrevia.mtext.tonic.view.PageView;
import de.dorrevia.mtext.tonic.view.ParView;
import de.dorrevia.mtext.tonic.view.RegionView;
import de.dorrevia.mtext.tonic.view.ViewVisitorResult;

import java.util.List;
import java.util.Map;

public class ParagraphAwareViewTextResolver extends ViewTextResolver {
	public ViewVisitorResult visitPageStart(PageView element, Map userData) {
		List<RegionView> regions = element.getRegions();
		regions.sort(new ViewFinder.SinglePageRegionViewVerticalPositionComparator(true));
		for (RegionView region : regions) {
			// An ABORT from any region also skips the regions below it.
			if (region.accept(this, userData) == ViewVisitorResult.ABORT) {
				break;
			}
		}
		// The regions have already been visited here, so SKIP_CHILDREN stops the default traversal
		// from visiting them a second time.
		return ViewVisitorResult.SKIP_CHILDREN;
	}

	@Override
	public ViewVisitorResult visitParStart(ParView element, Map userData) {
		appendSeparator();
		return super.visitParStart(element, userData);
	}

	protected void appendSeparator() {
		if (mResult.length() != 0) {
			mResult.append(System.getProperty("line.separator", "\n"));
		}
	}
}
