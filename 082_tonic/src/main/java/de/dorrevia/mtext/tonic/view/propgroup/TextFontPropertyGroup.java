package de.dorrevia.mtext.tonic.view.propgroup;

import de.dorrevia.mtext.tonic.dom.style.propgroup.PropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Font;

/**
 * {@link PropertyGroup} for all general properties that are contained in styles of type VFont.
 *
 * @see TextFontProperties
 */
public interface TextFontPropertyGroup extends PropertyGroup {
    /**
     * @return font to be used
     */
    Font getFont();

}
