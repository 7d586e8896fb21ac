package de.dorrevia.mtext.tonic.multilingual;

import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.style.DynamicStyleRef;
import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.dom.style.PropertyValues;
import de.dorrevia.mtext.tonic.dom.style.SpanStyle;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontStyle;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontStyleValue;
import de.dorrevia.mtext.tonic.utils.shared.Utils;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Derives identifiers and style names for spans from their attributes.
 */
public final class TonicSpanUtils {
    private TonicSpanUtils() {

    }

    /**
     * Tries to resolve the element's identifier using the provided features.
     * If provided, its id is used. Otherwise a hyperlink, the style name or
     * dynamic styles are used to derive an identifier. When no identifying
     * feature has been found, null is returned.
     *
     * NOTE: We ignore the fact, that an anonymous span
     * actually could have an identifying feature. If it cannot be identified, it is anonymous.
     *
     * @param element element to be identified
     * @return identifying feature of this element; can be null
     */
    static String resolveSpanIdentifier(Span element) {
        // The first match wins, in this order: id, hyperlink, style name, dynamic styles. A span
        // with both a hyperlink and a style gives "hyperlink".
        if (element.getId() != null && !element.getId().isEmpty()) {
            return element.getId();
        }
        if (element.getHyperlink() != null && !element.getHyperlink().isEmpty()) {
            return "hyperlink";
        }

        String styleName = resolveStyleName(element);
        if (styleName != null && !styleName.isEmpty()) {
            return styleName;
        }

        String dynamicStyles = resolveDynamicStyles(element);
        if (dynamicStyles != null && !dynamicStyles.isEmpty()) {
            return dynamicStyles;
        }

        return null;
    }

    /**
     * Returns the explicit style name or some possible derived style properties.
     * @param element span element
     * @return style name
     */
    static String resolveStyleName(Span element) {
        SpanStyle style = element.getStyle();

        // getStyle() is used without a null check. An empty parent name is still returned here,
        // skipping the local properties, and the caller then moves on to dynamic styles.
        if (style.getParentName() != null) {
            return style.getParentName();
        }

        if (!style.isEmpty()) {
            String name = resolveStyleNameFromFontStyle(style);
            if (name != null) return name;

            // some point of contact was found, but style name cannot be calculated
            return "style";
        }

        return null;
    }

    private static String resolveDynamicStyles(Span element) {
        List<DynamicStyleRef> dynamicStyleReferences = element.getDynamicStyleReferences();
        if (!Utils.isEmpty(dynamicStyleReferences)) {
            return "dynamic_style";
        }
        return null;
    }

    /**
     * Converts the given fontStyle into the name, if the name can be deduced.
     *
     * @param style style to be derived to a name
     * @return the style as name
     */
    private static String resolveStyleNameFromFontStyle(SpanStyle style) {
        // Styles that have child element styles never get a derived name.
        if (style.getChildElementsStyles().iterator().hasNext()) {
            return null;
        }

        PropertyValues properties = style.getLocalPropertyValues();

        Iterator<Property> keys = properties.keys();
        // Only a style with exactly one local property, and that property of font-style type, can
        // be named.
        if (keys.hasNext()) {
            Property<?, ?> property = keys.next();
            if (!keys.hasNext() && property.getType().equals(FontStyleValue.class)) {
                FontStyleValue value = (FontStyleValue) properties.get(property);
                Set<FontStyle> fontStyles = asSet(value);
                // Combined font styles give null, and the caller then falls back to "style".
                if (fontStyles.size() == 1) {
                    return fontStyles.iterator().next().toString().toLowerCase();
                }
            }
        }

        return null;
    }

    private static Set<FontStyle> asSet(FontStyleValue fontStyleValue) {
        // Collects every FontStyle constant whose hasStyle accepts the value's style.
        return Arrays.stream(FontStyle.values())
                .filter(s -> s.hasStyle(fontStyleValue.getStyle()))
                .collect(Collectors.toSet());
    }

}
