/*
 * A UI element carrying a list of named colors. createValues turns each color into a display value
 * labelled in a given language, and extractColors reads the colors back out of such a value list.
 */
package de.dorrevia.mtext.tonic.ui.common;

import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;
import de.dorrevia.mtext.tonic.utils.shared.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class ColorPicker extends UIElement {
    private final Iterable<ColorItem> mColors;

    public ColorPicker(Boolean optional, String name, Iterable<ColorItem> colors) {
        super(optional, name);
        mColors = colors;
    }

    public Iterable<ColorItem> getColors() {
        return mColors;
    }

    public List<UIPropertyValue> createValues(Language language) {
        List<UIPropertyValue> values = new ArrayList<>();
        // Keeps the order of the colors; an item without a name gets a null label.
        mColors.forEach(item -> values.add(
            new LocalizedUIPropertyValue(item.getName() == null ? null : item.getName().getValue(language), item.getColor())));
        return values;
    }

    public static Iterable<Color> extractColors(List<Object> values) {
        // Returns null for an empty list or when the first element is not a UIPropertyValue. Only
        // that first element is checked before each value is cast to Color.
        if (!Utils.isEmpty(values) && values.get(0) instanceof UIPropertyValue) {
            return values.stream().map(value -> (Color)((UIPropertyValue)value).getPropertyValue()).collect(Collectors.toList());
        }
        return null;
    }
}
