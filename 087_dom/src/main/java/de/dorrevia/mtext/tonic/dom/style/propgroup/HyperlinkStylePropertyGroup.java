/*
 * Getters for the two hyperlink values, matching the order and types of
 * HyperlinkStyleProperties.ALL.
 */
package de.dorrevia.mtext.tonic.dom.style.propgroup;

import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;

public interface HyperlinkStylePropertyGroup extends PropertyGroup {
    Boolean getHyperlinkUnderline();

    Color getHyperlinkColor();
}
