/*
 * Holds the names of the dynamic style reference properties; the visibility name is reused from
 * GuideContributionProperties.VISIBLEIF.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.style;

import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.model.GuideContributionProperties;

public final class DynamicStyleRefPropertiesNames {

    public static final String PARENT_DYNAMIC_STYLE_REF_PROPERTY = "Parent";
    
    public static final String VISIBLEIF_DYNAMIC_STYLE_REF_PROPERTY = 
        GuideContributionProperties.VISIBLEIF.getName();


}
