/*
 * Defines the page layout's properties and its one child property, the region list, and copies a
 * PageLayout's values into a model. PARENTREF through REGIONORDER form the plain property list.
 * REGIONS is kept apart as the child list, and getChildProperty maps any RegionModel to it.
 */
package de.dorrevia.mtext.tonic.workbench.layoutdesigner.model;

import de.dorrevia.mtext.tonic.dom.style.proptypes.PageLayout;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PageSize;
import de.dorrevia.mtext.tonic.workbench.core.property.AbstractProperties;
import de.dorrevia.mtext.tonic.workbench.core.property.BasicModel;
import de.dorrevia.mtext.tonic.workbench.core.property.Property;

import java.util.List;

public class PageLayoutProperties extends AbstractProperties {

    public static final String ID = "PageLayoutGroup";

    // page layout
    public static final Property<String> PARENTREF = new Property<String>("parentRef", String.class);
    public static final Property<PageSize> PAGESIZE = new Property<PageSize>("PageSize", PageSize.class);
    public static final Property<Boolean> LANDSCAPE = new Property<Boolean>("Landscape", Boolean.class);
    public static final Property<String> PAPERSOURCE = new Property<String>("PaperSource", String.class);
    public static final Property<String> OUTPUTTRAY = new Property<String>("OutputTray", String.class);
    public static final Property<List> RENDERERMETADATA = new Property<List>("RendererMetadata", List.class);
    /**
     * Holds region path strings; PageLayoutModel orders its regions by the last "//" segment of
     * each.
     */
    public static final Property<List> REGIONORDER = new Property<List>("RegionOrder", List.class);

    // region
    public static final Property<List<RegionModel>> REGIONS = new Property("Regions", List.class);

    private static final Property[] PROPERTY_NAMES = { PARENTREF, PAGESIZE, LANDSCAPE, PAPERSOURCE, OUTPUTTRAY,
            RENDERERMETADATA, REGIONORDER };

    @Override
    public Property[] getPropertyNames() {
        return PROPERTY_NAMES;
    }

    private static final Property[] CHILDREN_PROPERTY_NAMES = { REGIONS };

    @Override
    public Property[] getChildrenPropertyNames() {
        return CHILDREN_PROPERTY_NAMES;
    }

    /**
     * Page size, orientation, paper source, output tray and renderer metadata keys are read
     * through the local getters, and regions are not copied here. On a PageLayoutModel, each set
     * also fires the events its set override triggers.
     */
    public static void copyProperties(PageLayout source, BasicModel target) {
        target.set(PARENTREF, source.getParentRef());
        target.set(PAGESIZE, source.getLocalPageSize());
        target.set(LANDSCAPE, source.getLocalLandscape());
        target.set(PAPERSOURCE, source.getLocalPaperSource());
        target.set(OUTPUTTRAY, source.getLocalOutputTray());
        target.set(RENDERERMETADATA, source.getLocalRendererMetadataKeys());
        target.set(REGIONORDER, source.getRegionOrder());
    }

    @Override
    public Property getChildProperty(BasicModel child) {
        if (child instanceof RegionModel) {
            return REGIONS;
        }
        return null;
    }
}
