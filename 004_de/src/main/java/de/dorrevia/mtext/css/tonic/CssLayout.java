package de.dorrevia.mtext.css.tonic;

import de.dorrevia.mtext.css.CssGroupBuilder;
import de.dorrevia.mtext.tonic.dom.Root;
import de.dorrevia.mtext.tonic.dom.Section;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.style.SectionStyle;
import de.dorrevia.mtext.tonic.dom.style.propgroup.SectionProperties;
import de.dorrevia.mtext.tonic.dom.style.proptypes.AnchorSide;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Indents;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PageLayout;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PageLayouts;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PageSize;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Region;
import de.dorrevia.mtext.tonic.dom.style.proptypes.RegionAnchor;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorAdapter;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;
import de.dorrevia.mtext.tonic.dom.visitor.PartInstancePath;

import java.util.Map;

/**
 * A layout of a content tree.
 */
public abstract class CssLayout {
    /**
     * Region names are matched case-insensitively, so "body" and "BODY" both select the main
     * region.
     */
    private static final String MAIN_REGION = "body";

    /**
     * Fill the given group builder with the layout properties.
     *
     * @param builder the builder to fill
     * @param root    the tree to report the layout of
     */
    public final void fill(CssGroupBuilder builder, Element root) {

        // collect the layout
        PageLayoutSearch pls = new PageLayoutSearch(root instanceof Root);
        // If the visit throws, the search keeps whatever it found before the throw (possibly
        // null), and that result decides the output below.
        try {
            // The search stops at the first section, so only that section's page layouts are used.
            root.accept(pls, null);
        } catch (DOMVisitorException ignored) {
        }

        // check that a default page layout is available
        PageLayouts pageLayouts = pls.getResult();
        // A missing layout set or a missing default layout both fall through to the empty fill at
        // the end.
        if (pageLayouts != null) {
            PageLayout defaultPageLayout = pageLayouts.getDefault();
            if (defaultPageLayout != null) {

                // find main region
                Region[] regions = defaultPageLayout.getRegions();
                PageSize pageSize = defaultPageLayout.getPageSize();

                // If no region is named body, the indents become zero, but the page size is still
                // reported.
                Region mainRegion = findMainRegion(regions);

                // fill the information
                fill(builder, pageSize, asIndents(mainRegion));
                // This return ensures the subclass fill runs exactly once per call.
                return;
            }
        }

        // no layout found -> fill empty layout
        fill(builder, null, null);
    }

    /**
     * Finds the body region within a list of page regions.
     *
     * @param regions a list of regions to search in
     * @return the body region or null if not found
     */
    private Region findMainRegion(Region[] regions) {
        // Null regions mean no main region, which asIndents turns into zero indents.
        if (regions == null) return null;

        // The first region with a matching name wins; later duplicates are ignored.
        for (Region region : regions) {
            String name = region.getName();
            if (name != null && name.equalsIgnoreCase(MAIN_REGION)) return region;
        }

        // not found
        return null;
    }

    /**
     * Returns the indents of a region.
     *
     * @param region the region for which the indents shall be retrieved
     * @return the indent values (zero valued if region is null)
     */
    private Indents asIndents(final Region region) {
        // if region is missing -> return no layout
        if (region == null) return new Indents(0, 0, 0, 0);

        // convert to indents
        return new Indents(getDistance(region.getLeft()),
                getDistance(region.getTop()),
                getDistance(region.getRight()),
                getDistance(region.getBottom()));
    }

    /**
     * Returns the distance of an anchor.
     *
     * @param anchor the anchor for which the distance is requested
     * @return the distance
     */
    private UnitValue getDistance(RegionAnchor anchor) {
        // Only same-side anchors contribute a distance; opposite-side anchors count as zero. The
        // anchor must not be null.
        switch (anchor.getAnchorSide()) {
            case OPPOSITE:
                return UnitValue.valueOf(0.0, UnitValue.Unit.MPT);
            case SAME:
                return anchor.getDistance();
        }

        // unsupported anchor
        throw new AssertionError();
    }

    /**
     * Fills the group with values.
     *
     * @param builder the group to fill
     * @param size    the part size (optional - may be null)
     * @param margins the part margins (optional - may be null)
     */
    protected abstract void fill(CssGroupBuilder builder, PageSize size, Indents margins);

    /**
     * A visitor that looks for the page layout.
     */
    private static class PageLayoutSearch extends DOMVisitorAdapter {
        /**
         * This stays null until a section has been visited.
         */
        private PageLayouts mResult;
        /**
         * This is kept so the property lookup resolves dynamic values the same way as the visitor
         * does.
         */
        private final boolean mResolveDynamicStyles;

        /**
         * Constructor.
         *
         * @param resolveDynamicStyles Return dynamic style values?
         */
        public PageLayoutSearch(boolean resolveDynamicStyles) {
            // Dynamic styles are resolved only when the fill started at a Root element.
            super(resolveDynamicStyles, new PartInstancePath());
            mResolveDynamicStyles = resolveDynamicStyles;
        }

        @Override
        public DOMVisitorResult visitSectionStart(Section element, Map userData) throws DOMVisitorException {
            SectionStyle style = element.getStyle();
            // This overwrites any earlier result, although with ABORT at most one section is ever
            // read.
            mResult = style.getPropertyValue(SectionProperties.PAGE_LAYOUTS, mResolveDynamicStyles, null);
            // ABORT ends the traversal after the first section, so later sections never replace
            // the result.
            return DOMVisitorResult.ABORT;
        }

        /**
         * Returns the search result.
         *
         * @return the result - note: may be null if no page layout was found
         */
        public PageLayouts getResult() {
            return mResult;
        }
    }
}
