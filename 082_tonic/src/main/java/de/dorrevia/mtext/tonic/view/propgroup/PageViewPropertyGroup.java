package de.dorrevia.mtext.tonic.view.propgroup;

import de.dorrevia.mtext.tonic.dom.style.propgroup.PropertyGroup;
import de.dorrevia.mtext.tonic.view.PageViewOptionalContainerInfo;

import java.util.List;

/**
 * {@link PropertyGroup} which contains all page view related properties.
 *
 * @see PageViewProperties
 */
public interface PageViewPropertyGroup extends PropertyGroup {
    /**
     * Returns the optional container regions.
     *
     * @return optional container regions
     */
    List<PageViewOptionalContainerInfo> getOptionalContainerRegions();
}
