package de.dorrevia.mtext.workbench.imageinspector.editors;

import java.awt.Color;

/**
 * A color with the text the property sheet shows for it (a component name, or the color's
 * components). Both may be null.
 */
public class NamedColor
{
    private final Color mColor;
    private final String mName;

    public NamedColor(Color color, String name)
    {
        mColor = color;
        mName = name;
    }

    public Color getColor()
    {
        return mColor;
    }

    /** The text shown beside the color swatch; empty when there is no name. */
    @Override
    public String toString()
    {
        return mName != null ? mName : "";
    }
}
