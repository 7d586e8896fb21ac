/*
 * Validates page layouts. A PageLayouts container has its parent reference checked, and then each
 * local layout is validated in turn. A single layout has its parent reference checked, and it is
 * resolved only when that check succeeds. Its regions are then scanned for repeated names, and
 * each repeat raises an error marker through the shared ProblemReporter.
 */
package de.dorrevia.mtext.tonic.workbench.common.compiler;

import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PageLayout;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PageLayoutRegionFilterOptions;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PageLayoutRegionFilterOptions.RegionFilterOptions;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PageLayouts;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Region;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link PageLayoutValidator} validates the elements of a PageLayout editor file.
 */
public class PageLayoutValidator extends AbstractTonicValidator
{
    public PageLayoutValidator(ReferenceChecker refChecker, ProblemReporter problemReporter,
            ReferenceIndexer refIndexer)
    {
        super(refChecker, problemReporter, refIndexer);
    }

    /**
     * Invoked for the PageLayouts resource type.
     * 
     * @param layouts
     *            the {@link PageLayouts} to validate.
     */
    public void validate(PageLayouts layouts)
    {
        // Unlike the single-layout case, no resolve follows this check.
        checkReference(layouts, layouts.getParentRef(), ResourceType.PAGE_LAYOUT);
        for (PageLayout pageLayout : layouts.getLocalLayouts()) {
            validate(pageLayout);
        }
    }

    public void validate(PageLayout pageLayout)
    {
        String parentRef = pageLayout.getParentRef();
        if (checkReference(pageLayout, parentRef, ResourceType.PAGE_LAYOUT)) {
            // Resolving is skipped for a parent reference that failed the check.
            pageLayout.resolveParentRef(false);
        }
        checkDuplicateRegion(pageLayout.getRegions(new PageLayoutRegionFilterOptions(
                new RegionFilterOptions[] { RegionFilterOptions.ALL })));
    }

    private List<String> checkDuplicateRegion(Region[] regions)
    {
        List<String> regionNames = new ArrayList<String>();
        for (Region region : regions) {
            if (region != null) {
                String name = region.getName();
                // Example: for region names A, B, A, A, the third and fourth regions are each
                // reported once, while the first A never is; null regions are skipped.
                if (regionNames.contains(name)) {
                    getProblemReporter().duplicateRegionName(name, region);
                }
                regionNames.add(name);
            }
        }
        return regionNames;
    }
}
