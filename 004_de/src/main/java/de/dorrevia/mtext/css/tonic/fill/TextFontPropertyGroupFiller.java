/*
 * Writes font size, font family, text color and font style flags from a text-font property group
 * as CSS properties. When defaults are excluded and the group is a Style, size, family and style
 * are read directly with getPropertyValue, which can yield null and skip that property. Otherwise
 * the group's getters supply them. Color always comes from the getter. Family names go through the
 * mapper, are quoted when they are not valid CSS identifiers, and are joined into a list. Style
 * flags become font-weight, font-style and text-decoration settings, plus vertical-align,
 * font-size and line-height for subscript or superscript.
 */
package de.dorrevia.mtext.css.tonic.fill;

import de.dorrevia.mtext.css.CssGroupBuilder;
import de.dorrevia.mtext.css.CssStyleBuilder;
import de.dorrevia.mtext.css.tonic.PropertyGroupFiller;
import de.dorrevia.mtext.css.tonic.TypesConverter;
import de.dorrevia.mtext.tonic.dom.style.PropertyValues;
import de.dorrevia.mtext.tonic.dom.style.Style;
import de.dorrevia.mtext.tonic.dom.style.propgroup.TextFontProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.TextFontPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontFamily;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontSize;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontStyle;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontStyleValue;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.util.escapers.CSSEscaper;

/**
 * Write property group from a tonic document to a CSS style.
 *
 */
public class TextFontPropertyGroupFiller implements PropertyGroupFiller<TextFontPropertyGroup> {
    /** Default font family if not specified explicitly. */
    public static final String DEFAULT_FONT_FAMILY = TextFontProperties.FONT_FAMILY.getDefaultValue()
            .getFamily();

    /** Character to quote font names. */
    private final char mQuoteChar;

    /** Mapper to replace font names. */
    private final CSSFontFamilyMapper mFontFamilyMapper;

    /** Whether default values are written too, not only explicitly set ones. */
    private final boolean mIncludeDefaults;

    /**
     * Initialize object.
     *
     * @param quoteChar Character to quote font names
     * @param fontFamilyMapper Mapper to replace font names
     * @param includeDefaults Whether default values are written too
     */
    public TextFontPropertyGroupFiller(char quoteChar, CSSFontFamilyMapper fontFamilyMapper,
                                       boolean includeDefaults) {
        mQuoteChar = quoteChar;
        mFontFamilyMapper = fontFamilyMapper;
        mIncludeDefaults = includeDefaults;
    }

    /* (non-Javadoc)
     * @see de.dorrevia.mtext.css.tonic.PropertyGroupFiller#getTarget()
     */
    @Override
    public Class<TextFontPropertyGroup> getTarget() {
        return TextFontPropertyGroup.class;
    }

    /* (non-Javadoc)
     * @see de.dorrevia.mtext.css.tonic.PropertyGroupFiller#fill(de.dorrevia.mtext.css.CssGroupBuilder, de.dorrevia.mtext.css.CssStyleBuilder, java.lang.Object)
     */
    @Override
    public void fill(CssGroupBuilder groupBuilder, CssStyleBuilder builder,
                     TextFontPropertyGroup propertyGroup) {
        // Only the combination of excluded defaults and a Style instance takes the raw property
        // value. Any other group uses getFontSize.
        FontSize size = (!mIncludeDefaults && propertyGroup instanceof Style)
                ? (FontSize) ((Style) propertyGroup).getPropertyValue(TextFontProperties.FONT_SIZE)
                : propertyGroup.getFontSize();
        if (size != null) {
            // Relative sizes are held on a 100-based scale, so a value of 120 is written as
            // "1.2em".
            if (size.isRelative())
                builder.addProperty("font-size",
                        (size.getValue(UnitValue.Unit.RELATIVE) / 100.0) + "em");
            else
                builder.addProperty("font-size", TypesConverter.convert(size));
        }

        FontFamily ff = (!mIncludeDefaults && propertyGroup instanceof Style)
                ? (FontFamily) ((Style) propertyGroup).getPropertyValue(TextFontProperties.FONT_FAMILY)
                : propertyGroup.getFontFamily();
        if (ff != null) {
            String fontFamily = ff.getFamily();
            // mapFontFamily returns null when the mapper yields no names. The check below then
            // skips font-family, as it does for an empty string.
            fontFamily = mapFontFamily(fontFamily);
            if (fontFamily != null && fontFamily.length() > 0)
                builder.addProperty("font-family", fontFamily);
        }

        // Unlike size, family and style, color ignores mIncludeDefaults and is written whenever
        // the getter returns a value.
        Color color = propertyGroup.getTextColor();
        if (color != null)
            builder.addProperty("color", TypesConverter.convert(color));

        FontStyleValue fontStyle = (!mIncludeDefaults && propertyGroup instanceof Style)
                ? (FontStyleValue) ((Style) propertyGroup)
                .getPropertyValue(TextFontProperties.FONT_STYLE)
                : propertyGroup.getFontStyle();
        if (fontStyle != null) {
            // Weight and style are written in every case, with "normal" when the flag is not set.
            if (FontStyle.BOLD.hasStyle(fontStyle.getStyle()))
                builder.addProperty("font-weight", "bold");
            else
                builder.addProperty("font-weight", "normal");
            if (FontStyle.ITALICS.hasStyle(fontStyle.getStyle()))
                builder.addProperty("font-style", "italic");
            else
                builder.addProperty("font-style", "normal");

            String textDecoration = null;
            if (FontStyle.STRIKEOUT.hasStyle(fontStyle.getStyle()))
                textDecoration = "line-through";
            // When both strikeout and underline are set, the decorations collect into
            // "line-through underline".
            if (FontStyle.UNDERLINED.hasStyle(fontStyle.getStyle()))
                textDecoration = (textDecoration == null) ? "underline" : textDecoration
                        + " underline";
            // With no decoration flag, "none" goes through appendValue. Otherwise replaceValue is
            // asked to swap "none" for the collected decorations.
            if (textDecoration == null) {
                builder.appendValue("text-decoration", "none");
            } else {
                builder.replaceValue("text-decoration", "none", textDecoration);
            }

            // These font-size calls come after the font-size written at the top of fill. If both
            // flags are set, the superscript calls run last.
            if (FontStyle.SUBSCRIPT.hasStyle(fontStyle.getStyle())) {
                builder.addProperty("vertical-align", "sub");
                builder.addProperty("font-size", ".83em");
                builder.addProperty("line-height", "0");
            }
            if (FontStyle.SUPERSCRIPT.hasStyle(fontStyle.getStyle())) {
                builder.addProperty("vertical-align", "super");
                builder.addProperty("font-size", ".83em");
                builder.addProperty("line-height", "0");
            }

        }
    }

    /**
     * Map a font family name.
     *
     * @param fontFamily Original name
     * @return Resulting name
     */
    public String mapFontFamily(String fontFamily) {
        // A null name returns null without calling the mapper.
        if (fontFamily != null) {
            String[] fontNames = mFontFamilyMapper.mapFontFamily(fontFamily);
            if (fontNames.length > 0) {
                // A single mapped name is quoted on its own, without building a list.
                if (fontNames.length == 1)
                    return quoteFontFamily(fontNames[0]);
                StringBuilder sb = new StringBuilder();
                // Names are joined with ", ", and each name is quoted only if it fails
                // isValidIdentifier. For example, two names where only the second fails give:
                // first, "second".
                for (int i = 0; i < fontNames.length; i++) {
                    if (sb.length() > 0)
                        sb.append(", ");
                    sb.append(quoteFontFamily(fontNames[i]));
                }
                return sb.toString();
            }
        }
        // Reached for a null name or an empty mapper result. fill treats null as no family.
        return null;
    }

    private String quoteFontFamily(String fontFamily) {
        // An invalid identifier is escaped as a CSS string, then wrapped in mQuoteChar on both
        // sides.
        if (!CSSEscaper.isValidIdentifier(fontFamily))
            return mQuoteChar + CSSEscaper.escapeCSSString(fontFamily) + mQuoteChar;
        return fontFamily;
    }

    /**
     * @see de.dorrevia.mtext.css.tonic.PropertyGroupFiller#adapt(de.dorrevia.mtext.tonic.dom.style.PropertyValues)
     */
    @Override
    public TextFontPropertyGroup adapt(PropertyValues properties) {
        return new PropertyGroupAdapters.TextFontPropertiesAdapter(properties);
    }
}
