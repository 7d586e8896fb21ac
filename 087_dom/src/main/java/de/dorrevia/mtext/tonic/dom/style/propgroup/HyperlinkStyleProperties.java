/*
 * Declares two properties for hyperlink appearance: a Boolean underline flag and a Color. Both
 * carry the same group ID, and each passes a name string that matches the suffix of its getter in
 * HyperlinkStylePropertyGroup.
 */
package de.dorrevia.mtext.tonic.dom.style.propgroup;

import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ColorConverter;

public interface HyperlinkStyleProperties {
    static final String ID = "HyperlinkStylePropertyGroup";

    public static final Property<Boolean, HyperlinkStylePropertyGroup> HYPERLINK_UNDERLINE =
        new Property(ID, "HyperlinkStyle.HYPERLINK_UNDERLINE", Boolean.class, null, "HyperlinkUnderline", null, 38);

    /**
     * Only the Color property gets a converter, a new ColorConverter; the Boolean underline
     * property passes null in that position, as every Boolean property in these files does.
     */
    public static final Property<Color, HyperlinkStylePropertyGroup> HYPERLINK_COLOR =
        new Property(ID, "HyperlinkStyle.HYPERLINK_COLOR", Color.class, null, "HyperlinkColor", new ColorConverter(),
            39);

    Property[] ALL = {HYPERLINK_UNDERLINE, HYPERLINK_COLOR};
}
