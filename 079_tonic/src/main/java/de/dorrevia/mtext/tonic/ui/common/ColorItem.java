/*
 * Pairs a Color with a localizable display name. Both getters are marked as attributes: the color
 * under the name "value", and the name through LocalizableConverter.
 */
package de.dorrevia.mtext.tonic.ui.common;

import de.dorrevia.mtext.tonic.data.Localizable;
import de.dorrevia.mtext.tonic.data.serialize.impl.LocalizableConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;
import de.dorrevia.mtext.tonic.serialize.annotations.Attribute;
import de.dorrevia.mtext.tonic.serialize.annotations.MultiConverter;

public class ColorItem {
    private final Color mColor;
    private final Localizable mName;

    public ColorItem(Color color, Localizable name) {
        mColor = color;
        mName = name;
    }

    @Attribute(name = "value")
    public Color getColor() {
        return mColor;
    }

    @Attribute
    @MultiConverter(LocalizableConverter.class)
    public Localizable getName() {
        return mName;
    }
}
