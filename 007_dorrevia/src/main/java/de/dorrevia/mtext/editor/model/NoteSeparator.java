/*
 * Describes the line drawn between text and notes: left offset, width, space before and after in
 * internal units, border style, line width and color. toMTextString writes it as a parenthesized
 * comma list, passing the length fields through UnitValue so they appear in that class's textual
 * form. getAsString and toString both return the same text. Fields are nullable and settable, and
 * a null field leaves its slot empty.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.editor.device.Color;

public class NoteSeparator implements IPropertyValue {

    private Integer mLeft;

    private Integer mWidth;

    private Integer mSpaceBefore;

    private Integer mSpaceAfter;

    private Border.BorderType mStyle;

    private Integer mLineWidth;

    private Color mColor;

    /**
     * Shared default: simple style, left 0, width 5 cm, 0.2 cm before and after, line width 1,
     * black, with lengths converted to internal units and truncated to int. Because it is one
     * shared mutable instance, a setter called on it changes it for every reader.
     */
    public static NoteSeparator DEFAULT_SEPARATOR = new NoteSeparator(Border.BorderType.SIMPLE, 0, (int) new UnitValue(5.0, UnitValue.CM).getValue(UnitValue.INTERNAL), (int) new UnitValue(0.2, UnitValue.CM).getValue(UnitValue.INTERNAL), (int) new UnitValue(0.2, UnitValue.CM).getValue(UnitValue.INTERNAL), 1, Color.BLACK);

    public NoteSeparator(Border.BorderType style, int left, int width, int spaceBefore, int spaceAfter, int lineWidth,
            Color color) {
        this.mStyle = style;
        this.mLeft = left;
        this.mWidth = width;
        this.mSpaceBefore = spaceBefore;
        this.mSpaceAfter = spaceAfter;
        this.mLineWidth = lineWidth;
        this.mColor = color;
    }

    public String getAsString() {
        return toMTextString();
    }

    @Override
    public String toString() {
        return toMTextString();
    }

    /**
     * Return the MText representation of the class
     */
    public String toMTextString() {
        // Slot order is left, width, space before, space after, style, line width. Empty slots
        // keep their commas, so positions never shift. Color and its leading comma are written
        // only when a color is set, so with no color the text ends right after the line width.
        StringBuffer result = new StringBuffer();
        result.append('(');
        if (mLeft != null) {
            result.append(new UnitValue(mLeft.intValue(), UnitValue.INTERNAL).toString());
        }
        result.append(',');
        if (mWidth != null) {
            result.append(new UnitValue(mWidth.intValue(), UnitValue.INTERNAL).toString());
        }
        result.append(',');
        if (mSpaceBefore != null) {
            result.append(new UnitValue(mSpaceBefore.intValue(), UnitValue.INTERNAL).toString());
        }
        result.append(',');
        if (mSpaceAfter != null) {
            result.append(new UnitValue(mSpaceAfter.intValue(), UnitValue.INTERNAL).toString());
        }
        result.append(',');
        result.append(mStyle == null ? "" : mStyle.getName());
        result.append(',');
        if (mLineWidth != null) {
            // The line width is written as a plain integer, not converted through UnitValue.
            result.append(mLineWidth.intValue());
        }

        if (mColor != null) {
            result.append(',');
            String colorName = mColor.getName();
            // Colors whose name starts with "RGB" are written as Color(r,g,b) from their
            // components; other colors are written by name.
            if (colorName.startsWith("RGB")) {
                result.append("Color(");
                result.append(mColor.r());
                result.append(',');
                result.append(mColor.g());
                result.append(',');
                result.append(mColor.b());
                result.append(')');
            }
            else {
                result.append(colorName);
            }
        }
        result.append(')');
        return result.toString();
    }

    public Border.BorderType getStyle() {
        return mStyle;
    }

    public void setStyle(Border.BorderType style) {
        this.mStyle = style;
    }

    public Integer getLeft() {
        return mLeft;
    }

    public void setLeft(Integer left) {
        this.mLeft = left;
    }

    public Integer getWidth() {
        return mWidth;
    }

    public void setWidth(Integer width) {
        this.mWidth = width;
    }

    public Integer getSpaceBefore() {
        return mSpaceBefore;
    }

    public void setSpaceBefore(Integer spaceBefore) {
        this.mSpaceBefore = spaceBefore;
    }

    public Integer getSpaceAfter() {
        return mSpaceAfter;
    }

    public void setSpaceAfter(Integer spaceAfter) {
        this.mSpaceAfter = spaceAfter;
    }

    public Integer getLineWidth() {
        return mLineWidth;
    }

    public void setLineWidth(Integer lineWidth) {
        this.mLineWidth = lineWidth;
    }

    public Color getColor() {
        return mColor;
    }

    public void setColor(Color color) {
        this.mColor = color;
    }

}
