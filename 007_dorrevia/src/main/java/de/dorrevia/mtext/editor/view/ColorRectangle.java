package de.dorrevia.mtext.editor.view;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.device.Rectangle;

/** Rectangle painted with a color. */
public class ColorRectangle extends Rectangle {

    /**
     * Final, so a rectangle keeps its color for its whole lifetime. The color is not checked for
     * null.
     */
    private final Color mColor;

    /** Creates a new ColorRectangle.
     * @param left the rectangle left border.
     * @param top the rectangle top border.
     * @param width the rectangle width.
     * @param height the rectangle height.
     * @param color the rectangle color.
     */
    public ColorRectangle(int left, int top, int width, int height, Color color){
        super(left, top, width, height);
        mColor = color;
    }

    /**
     * Returns the color exactly as passed to the constructor.
     */
    public Color getColor() {
        return mColor;
    }
}
