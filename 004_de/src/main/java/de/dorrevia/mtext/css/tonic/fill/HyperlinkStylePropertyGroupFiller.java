/*
 * Writes hyperlink styling. The link colour becomes the CSS color, and the underline flag adjusts
 * the text-decoration already present on the style builder.
 */
package de.dorrevia.mtext.css.tonic.fill;

import de.dorrevia.mtext.css.CssGroupBuilder;
import de.dorrevia.mtext.css.CssStyleBuilder;
import de.dorrevia.mtext.css.tonic.PropertyGroupFiller;
import de.dorrevia.mtext.css.tonic.TypesConverter;
import de.dorrevia.mtext.tonic.dom.style.PropertyValues;
import de.dorrevia.mtext.tonic.dom.style.propgroup.HyperlinkStylePropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;

public class HyperlinkStylePropertyGroupFiller implements PropertyGroupFiller<HyperlinkStylePropertyGroup> {

    @Override
    public Class<HyperlinkStylePropertyGroup> getTarget() {
        return HyperlinkStylePropertyGroup.class;
    }

    @Override
    public void fill(CssGroupBuilder groupBuilder, CssStyleBuilder builder, HyperlinkStylePropertyGroup propertyGroup) {
        Color color = propertyGroup.getHyperlinkColor();
        if (color != null) {
            builder.addProperty("color", TypesConverter.convert(color));
        }

        Boolean hyperlinkUnderline = propertyGroup.getHyperlinkUnderline();
        if (hyperlinkUnderline != null) {
            // True calls replaceValue to swap a "none" text-decoration for "underline"; false
            // appends "none". A null flag leaves text-decoration as it is.
            if (hyperlinkUnderline) {
                builder.replaceValue("text-decoration", "none", "underline");
            } else {
                builder.appendValue("text-decoration", "none");
            }
        }
    }

    @Override
    public HyperlinkStylePropertyGroup adapt(PropertyValues properties) {
        return new PropertyGroupAdapters.HyperlinkStylePropertyGroupAdapter(properties);
    }

}
