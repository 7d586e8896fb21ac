/*
 * Turns an align-and-indent property group into CSS declarations on a style builder: text
 * alignment, first-line indent and line height, each added only when the group supplies a value.
 * getTarget names the group class this filler handles, and adapt wraps raw property values in an
 * adapter so they can be passed to fill as such a group.
 */
package de.dorrevia.mtext.css.tonic.fill;

import de.dorrevia.mtext.css.CssGroupBuilder;
import de.dorrevia.mtext.css.CssStyleBuilder;
import de.dorrevia.mtext.css.tonic.PropertyGroupFiller;
import de.dorrevia.mtext.css.tonic.TypesConverter;
import de.dorrevia.mtext.tonic.dom.style.PropertyValues;
import de.dorrevia.mtext.tonic.dom.style.propgroup.AlignIndentProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.AlignIndentPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Align;
import de.dorrevia.mtext.tonic.dom.style.proptypes.LineSpacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.LineSpacingType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;

/**
 * Css filler for align and indent property groups.
 */
public class AlignIndentPropertyGroupFiller implements PropertyGroupFiller<AlignIndentPropertyGroup> {
    @Override
    public Class<AlignIndentPropertyGroup> getTarget() {
        return AlignIndentPropertyGroup.class;
    }

    @Override
    public void fill(CssGroupBuilder groupBuilder, CssStyleBuilder builder, AlignIndentPropertyGroup propertyGroup) {
        Align align = propertyGroup.getPropertyValue(AlignIndentProperties.ALIGN);
        if (align != null) {
            // The converter writes JUSTIFIED as "justify" and any other alignment as its lowercase
            // enum name, for example "center".
            builder.addProperty("text-align", TypesConverter.convert(align));
        }

        UnitValue firstIndent = propertyGroup.getPropertyValue(AlignIndentProperties.FIRST_INDENT);
        if (firstIndent != null) {
            builder.addProperty("text-indent", TypesConverter.convert(firstIndent));
        }

        LineSpacing lineSpacing = propertyGroup.getLineSpacing();
        if (lineSpacing != null) {
            // Only PROPORTIONAL and FIXED spacing produce a line-height; any other spacing type
            // adds no declaration.
            switch (lineSpacing.getType()) {
                case PROPORTIONAL: {
                    // Proportional spacing is read in the relative unit and given a percent sign,
                    // so the CSS line-height scales with the font size.
                    String relHeight = lineSpacing.getValue().getValue(UnitValue.Unit.RELATIVE) + "%";
                    builder.addProperty("line-height", relHeight);
                    break;
                }

                case FIXED: {
                    // Fixed spacing is written as an absolute length in points by the converter.
                    String fixHeight = TypesConverter.convert(lineSpacing.getValue());
                    builder.addProperty("line-height", fixHeight);
                    break;
                }
            }
        }
    }

    @Override
    public AlignIndentPropertyGroup adapt(PropertyValues properties) {
        return new PropertyGroupAdapters.AlignIndentPropertiesAdapter(properties);
    }
}
