package de.dorrevia.mtext.tonic.view.propgroup;

import de.dorrevia.mtext.tonic.dom.style.Property;

import java.util.List;

/**
 * Accessor for page view properties.
 *
 */
public interface PageViewProperties {
    String ID = "PageViewPropertyGroup";

    /**
     * Tells what regions in a page are optional.
     */
    Property<List, PageViewPropertyGroup> OPTIONAL_CONTAINER_REGIONS = new Property("PageViewPropertyGroup",
        "PageView.OPTIONAL_CONTAINER_REGIONS", List.class, null, "OptionalContainerRegions", null, 199);

    /**
     * Raw List.class is used because a class literal cannot carry the element type
     * PageViewOptionalContainerInfo.
     */
    Property[] ALL = {
        OPTIONAL_CONTAINER_REGIONS
    };
}
