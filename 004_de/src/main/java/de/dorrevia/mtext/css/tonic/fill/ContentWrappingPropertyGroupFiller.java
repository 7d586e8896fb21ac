/*
 * Converts a group's text-wrapping setting into a CSS float declaration.
 */
package de.dorrevia.mtext.css.tonic.fill;

import de.dorrevia.mtext.css.CssGroupBuilder;
import de.dorrevia.mtext.css.CssStyleBuilder;
import de.dorrevia.mtext.css.tonic.PropertyGroupFiller;
import de.dorrevia.mtext.tonic.dom.style.PropertyValues;
import de.dorrevia.mtext.tonic.dom.style.propgroup.ContentWrappingPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.proptypes.WrapText;

public class ContentWrappingPropertyGroupFiller implements PropertyGroupFiller<ContentWrappingPropertyGroup> {

    @Override
    public Class<ContentWrappingPropertyGroup> getTarget() {
        return ContentWrappingPropertyGroup.class;
    }

    @Override
    public void fill(CssGroupBuilder groupBuilder, CssStyleBuilder builder, ContentWrappingPropertyGroup propertyGroup) {
        // Wrap text
        WrapText wrapText = propertyGroup.getWrapText();
        // START gives float right and END gives float left. Any other value, including null, adds
        // no float declaration.
        if (wrapText == WrapText.START) {
            builder.addProperty("float", "right");
        } else if (wrapText == WrapText.END) {
            builder.addProperty("float", "left");
        }
    }

    @Override
    public ContentWrappingPropertyGroup adapt(PropertyValues properties) {
        return new PropertyGroupAdapters.ContentWrappingPropertyGroupAdapter(properties);
    }

}
