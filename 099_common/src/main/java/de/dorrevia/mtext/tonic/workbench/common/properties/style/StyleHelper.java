/*
 * Provides static helpers over the style tree. They gather named styles of one exact class into a
 * map, look for a style of a given class or a matcher of a given kind, test whether one style
 * contains another, and turn color items into color-picker entries. The gathering is done by
 * mutually recursive methods that all write into one map supplied by the caller, so the first
 * style found for a name is the one kept.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties.style;

import de.dorrevia.mtext.swtcomponents.colorpicker.ColorPickerColor;
import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.dom.style.AbstractStyle;
import de.dorrevia.mtext.tonic.dom.style.Style;
import de.dorrevia.mtext.tonic.dom.style.StyleCollection;
import de.dorrevia.mtext.tonic.dom.style.matcher.AndElementMatcher;
import de.dorrevia.mtext.tonic.dom.style.matcher.ElementIdMatcher;
import de.dorrevia.mtext.tonic.dom.style.matcher.ElementIndexMatcher;
import de.dorrevia.mtext.tonic.dom.style.matcher.ElementMatcher;
import de.dorrevia.mtext.tonic.dom.style.matcher.InlineFieldTypeMatcher;
import de.dorrevia.mtext.tonic.dom.style.matcher.ParNumberingLevelMatcher;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;
import de.dorrevia.mtext.tonic.ui.common.ColorItem;
import de.dorrevia.mtext.tonic.utils.shared.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

public class StyleHelper {

    /**
     * Does nothing when the collection is null. Otherwise each child is cast to AbstractStyle and
     * walked, so the map fills in the collection's iteration order.
     */
    protected static void getNamedStyleFromStyleCollection(StyleCollection collection, Class<? extends Style> styleClass, Map<String, Style> result,
                                                           Style targetStyle) {
        if (collection != null) {
            Iterable<Style> styleChild = collection.getChildren();
            for (Style style : styleChild) {
                getNamedStyleFromStyle((AbstractStyle) style, styleClass, result, targetStyle);
            }
        }
    }

    /**
     * The class test uses getClass(), so an instance of a subclass of styleClass does not match. A
     * matching named style is recorded only if it is not targetStyle and its name is not already a
     * key. For example, if two styles named "Body" are reached, the first stays in the map, but
     * the walk still continues beneath the second.
     */
    protected static void getNamedStyleFromStyle(AbstractStyle style, Class<? extends Style> styleClass, Map<String, Style> result,
                                                 Style targetStyle) {
        // named styles of another type are skipped together with their children
        if (style.getClass() == styleClass || Utils.isEmpty(style.getName())) {
            if (style.getClass() == styleClass && !Utils.isEmpty(style.getName())) {
                if (targetStyle == null || !targetStyle.equals(style)) {
                    if (!result.containsKey(style.getName())) {
                        result.put(style.getName(), style);
                    }
                }
            }
            processStyle(style, styleClass, result, targetStyle);
        }
    }

    /**
     * The parent chain is followed only when isLoopReference reports no loop. The child element
     * styles are always visited, each through getNamedStyleFromStyle, so the name and class filter
     * applies to them.
     */
    private static void processStyle(AbstractStyle style, Class<? extends Style> styleClass, Map<String, Style> result,
                                     Style targetStyle) {
        if (!AbstractStyle.isLoopReference(style)) {
            AbstractStyle parentStyle = (AbstractStyle) style.getParent();
            if (parentStyle != null) {
                getNamedStyleFromParentStyle(parentStyle, styleClass, result, targetStyle);
            }
        }
        Iterable childElementsStyles = style.getChildElementsStyles();
        Iterator iterator = childElementsStyles.iterator();
        while (iterator.hasNext()) {
            AbstractStyle childStyle = (AbstractStyle) iterator.next();
            getNamedStyleFromStyle(childStyle, styleClass, result, targetStyle);
        }
    }

    /**
     * Hands the parent to processStyle rather than to getNamedStyleFromStyle, so neither the
     * parent nor its ancestors are ever added to the map themselves. Only their child element
     * styles are examined.
     */
    protected static void getNamedStyleFromParentStyle(AbstractStyle parentStyle, Class<? extends Style> styleClass, Map<String, Style> result,
                                                       Style targetStyle) {
        processStyle(parentStyle, styleClass, result, targetStyle);
    }

    /**
     * With onlyChildren true, the style's own class is ignored. The search enters only unnamed
     * children, in priority order and with onlyChildren false, and returns true on the first exact
     * class match.
     */
    public static boolean hasStyleByType(AbstractStyle style, Class<? extends Style> styleClass, boolean onlyChildren) {

        if (!onlyChildren) {
            if (style.getClass().equals(styleClass)) {
                return true;
            }
        }

        Iterable<Style> childElementsStylesByPriority = style.childElementsStylesByPriority();
        for (Style childStyle : childElementsStylesByPriority) {
            if (Utils.isEmpty(childStyle.getName())) {
                boolean result = hasStyleByType((AbstractStyle) childStyle, styleClass, false);
                if (result) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns false when the style has no element matcher. The top matcher is tested first. If it
     * is an AndElementMatcher, its direct sub-matchers are tested next, and a nested And among
     * them is tested only as a whole.
     */
    public static boolean isMatcherSet(Style<?> style, Predicate<ElementMatcher> test) {
        ElementMatcher elementMatcher = style.getElementMatcher();

        if (elementMatcher != null) {
            if (test.test(elementMatcher)) {
                return true;
            }

            if (elementMatcher instanceof AndElementMatcher) {
                for (ElementMatcher subMatcher : ((AndElementMatcher) elementMatcher).getMatchers()) {
                    if (test.test(subMatcher)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    public static boolean isParNumberingMatcherSet(Style<?> style) {
        return isMatcherSet(style, t -> t instanceof ParNumberingLevelMatcher);
    }

    public static boolean isIndexMatcherSet(Style<?> style) {
        return isMatcherSet(style, t -> t instanceof ElementIndexMatcher);
    }

    public static boolean isIdMatcherSet(Style<?> style) {
        return isMatcherSet(style, t -> t instanceof ElementIdMatcher);
    }

    public static boolean isInlineFieldTypeMatcherSet(Style<?> style) {
        return isMatcherSet(style, t -> t instanceof InlineFieldTypeMatcher);
    }

    /**
     * Checks, if a style is defined in another style.
     *
     * @param parentStyle The parent style to check.
     * @param style The style to test.
     * @return The result.
     */
    public static boolean isDefinedIn(Style<?> parentStyle, Style<?> style) {
        // A null parentStyle gives false, and a style counts as defined in itself. Unlike the
        // named-style walk, this search descends into every child element style, named or not, and
        // stops at the first equal one.
        if (parentStyle != null) {
            if (parentStyle.equals(style)) {
                return true;
            }

            for (Object childElementStyle : parentStyle.childElementsStylesByPriority()) {
                AbstractStyle childStyle = (AbstractStyle) childElementStyle;
                if (childStyle.equals(style)) {
                    return true;
                }

                if (isDefinedIn(childStyle, style)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Null input gives an empty array. Items with a null color are skipped, the rest keep their
     * input order, and each name is resolved for the language of the default locale.
     */
    public static ColorPickerColor[] createColorPickerColors(Iterable<ColorItem> colors) {
        List<ColorPickerColor> result = new ArrayList<>();
        if (colors != null) {
            Locale locale = Locale.getDefault();
            Language language = Language.fromLanguageCountry(locale.getLanguage(), locale.getCountry());
            colors.forEach(colorItem -> {
                Color color = colorItem.getColor();
                if (color != null) {
                    ColorPickerColor item;
                    // An RGB color uses the three-component constructor; any other color passes
                    // its four C, M, Y and K components.
                    if (color.isRGB()) {
                        item = new ColorPickerColor(color.getR(), color.getG(), color.getB());
                    } else {
                        item = new ColorPickerColor(color.getC(), color.getM(), color.getY(), color.getK());
                    }
                    item.setName(colorItem.getName().getValue(language));
                    result.add(item);
                }
            });
        }

        return result.toArray(new ColorPickerColor[result.size()]);
    }
}
