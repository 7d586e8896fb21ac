package de.dorrevia.mtext.tonic.view.propgroup;

import de.dorrevia.mtext.tonic.dom.style.propgroup.PropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Borders;

/**
 * {@link PropertyGroup} for all preview properties.
 *
 * @see PreviewProperties
 */
public interface PreviewPropertyGroup extends PropertyGroup {
    /**
     * @return page border in preview rendering
     */
    Borders getBorders();
}
