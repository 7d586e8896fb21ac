/*
 * Writes the background colour, margin, padding and borders of a property group as CSS
 * declarations on the style builder. When defaults are excluded, margin, padding and border values
 * that equal their property's default are left out. Space before and after is added into the top
 * and bottom padding, because there is no separate declaration for it.
 */
package de.dorrevia.mtext.css.tonic.fill;

import de.dorrevia.mtext.css.CssGroupBuilder;
import de.dorrevia.mtext.css.CssStyleBuilder;
import de.dorrevia.mtext.css.tonic.PropertyGroupFiller;
import de.dorrevia.mtext.css.tonic.TypesConverter;
import de.dorrevia.mtext.tonic.dom.style.PropertyValues;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BackgroundBorderProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BackgroundBorderPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Borders;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Indents;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Spacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;

import java.util.Objects;

public class BackgroundBorderPropertyGroupFiller implements PropertyGroupFiller<BackgroundBorderPropertyGroup> {

    /**
     * When false, margin, padding and border values equal to their defaults are dropped instead of
     * written.
     */
    private final boolean mIncludeDefaults;

    public BackgroundBorderPropertyGroupFiller(boolean includeDefaults) {
        mIncludeDefaults = includeDefaults;
    }

    @Override
    public Class<BackgroundBorderPropertyGroup> getTarget() {
        return BackgroundBorderPropertyGroup.class;
    }

    @Override
    public void fill(CssGroupBuilder groupBuilder, CssStyleBuilder builder, BackgroundBorderPropertyGroup propertyGroup) {
        // Background color
        Color color = propertyGroup.getBackgroundColor();
        if (color != null) {
            builder.addProperty("background-color", TypesConverter.convert(color));
        }

        // Margin
        Indents margin = propertyGroup.getMargin();
        // The default value is dropped only when defaults are excluded; a null margin is never
        // written either way.
        if (!mIncludeDefaults && BackgroundBorderProperties.MARGIN.isDefaultValue(margin)) {
            margin = null;
        }
        if (margin != null) {
            builder.addProperty("margin", TypesConverter.convert(margin));
        }

        // Padding
        int top = 0;
        Spacing before = propertyGroup.getSpaceBefore();
        if (before != null) {
            top = before.getDistance().getMpt();
        }
        int bottom = 0;
        Spacing after = propertyGroup.getSpaceAfter();
        if (after != null) {
            bottom = after.getDistance().getMpt();
        }
        Indents padding = propertyGroup.getPadding();
        if (!mIncludeDefaults && BackgroundBorderProperties.PADDING.isDefaultValue(padding)) {
            padding = null;
        }
        // The spacing is folded into the padding in mpt. For example, a space before of 2000 mpt
        // and a top padding of 1000 mpt give a top padding of 3000 mpt. Left and right padding are
        // kept, or set to UnitValue.NULL if there is no padding. If the padding was dropped as a
        // default, only the spacing counts.
        if (top != 0 || bottom != 0) {
            UnitValue left = (padding == null) ? UnitValue.NULL : padding.getLeft();
            UnitValue right = (padding == null) ? UnitValue.NULL : padding.getRight();
            if (padding != null) {
                top += padding.getTopMpt();
                bottom += padding.getBottomMpt();
            }
            padding = new Indents(left, UnitValue.valueOf(top, UnitValue.Unit.MPT), right,
                    UnitValue.valueOf(bottom, UnitValue.Unit.MPT));
        }
        if (padding != null) {
            builder.addProperty("padding", TypesConverter.convert(padding));
        }

        // Border
        Borders border = propertyGroup.getBorder();
        if (!mIncludeDefaults && BackgroundBorderProperties.BORDER.isDefaultValue(border)) {
            border = null;
        }

        if (border != null) {
            // Objects.equals also matches sides that are both null. Four equal sides collapse into
            // one "border" shorthand; otherwise each side gets its own declaration.
            if (Objects.equals(border.getTop(), border.getRight()) &&
                    Objects.equals(border.getRight(), border.getBottom()) &&
                    Objects.equals(border.getBottom(), border.getLeft())) {
                builder.addProperty("border", TypesConverter.convert(border.getTop()));
            } else {
                builder.addProperty("border-top", TypesConverter.convert(border.getTop()));
                builder.addProperty("border-right", TypesConverter.convert(border.getRight()));
                builder.addProperty("border-bottom", TypesConverter.convert(border.getBottom()));
                builder.addProperty("border-left", TypesConverter.convert(border.getLeft()));
            }
        }
    }

    @Override
    public BackgroundBorderPropertyGroup adapt(PropertyValues properties) {
        return new PropertyGroupAdapters.BackgroundBorderPropertiesAdapter(properties);
    }

}
