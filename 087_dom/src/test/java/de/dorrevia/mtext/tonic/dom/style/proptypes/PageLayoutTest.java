/*
 * Tests the regions of a PageLayout. One layout is built without a region order and must still
 * list its regions. In the other, a child layout names a parent layout by path, and a stub
 * ResourceLoaderContext pushed on the ContextRegistry returns that parent. resolveParentRef then
 * merges the regions so that the child's body takes the parent's slot while header and footer
 * stay.
 */
package de.dorrevia.mtext.tonic.dom.style.proptypes;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.tonic.resource.loader.Resource;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoader;
import de.dorrevia.mtext.tonic.serialize.ResourceLoaderContext;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;

class PageLayoutTest {

    private static Region region(String name) {
        // Every edge uses the default anchor, since only the region names are checked.
        RegionAnchor anchor = RegionAnchor.getDefaultInstance();
        return new Region(name, anchor, anchor, anchor, anchor);
    }

    @Test
    void layoutWithoutRegionOrderHasItsRegions() {
        // Built with a single region and no region order; getRegions must still return that
        // region.
        PageLayout layout = new PageLayout(null, PageSize.A4, false, null, null, null, List.of(region("body")), null);

        assertEquals("body", layout.getRegions()[0].getName());
    }

    @Test
    void regionAfterAnOverriddenParentRegionIsKept() {
        PageLayout parent = new PageLayout(null, PageSize.A4, false, null, null,
                List.of(region("header"), region("body"), region("footer")));
        ResourceLoaderContext loader = new ResourceLoaderContext() {
            public Resource loadResource(FolderName base, DocumentName resourceName) {
                Resource resource = new Resource(resourceName);
                // For any name asked for, the resource carries the parent layout under
                // PAGE_LAYOUT.
                resource.putRepresentation(PageLayout.PAGE_LAYOUT, parent);
                return resource;
            }

            // Returns no names; only loadResource supplies data in this stub.
            public DocumentName[] findTranslationResources(DocumentName resourceName) {
                return new DocumentName[0];
            }

            public DocumentName[] listResources(FolderName base, DocumentName resourceName) {
                return new DocumentName[0];
            }

            public ResourceLoader getResourceLoader() {
                return null;
            }
        };
        // The child names the parent by path and defines only body.
        PageLayout child = new PageLayout("\\library\\Project\\parent", null, null, null, null, List.of(region("body")));

        ContextRegistry.getInstance().push(ResourceLoaderContext.class, loader);
        try {
            // Runs while the stub loader is pushed, so the parent can be fetched through the
            // registry.
            child.resolveParentRef(false);
        } finally {
            ContextRegistry.getInstance().pop(ResourceLoaderContext.class);
        }

        // Regions follow the parent's order, and footer, after the overridden body, is kept.
        assertEquals(List.of("header", "body", "footer"),
                Arrays.stream(child.getRegions()).map(Region::getName).toList());
    }
}
