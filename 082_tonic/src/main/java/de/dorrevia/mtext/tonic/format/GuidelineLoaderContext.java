/*
 * Supplies the guidelines for a page, given the set of page layouts, the chosen layout and the
 * page type, through the shared context mechanism.
 */
package de.dorrevia.mtext.tonic.format;

import de.dorrevia.mtext.tonic.dom.style.proptypes.PageLayout;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PageLayouts;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PageType;
import de.dorrevia.mtext.tonic.pli.Guideline;
import de.dorrevia.mtext.tonic.serialize.context.Context;

import java.util.List;

public interface GuidelineLoaderContext extends Context {
    List<Guideline> loadGuidelines(PageLayouts pageLayouts, PageLayout pageLayout, PageType pageType);
}
