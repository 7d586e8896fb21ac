/*
 * Holds an immutable line spacing setting as a mode plus an integer, printed in MText syntax and
 * resolved against a font size by getValue(int). DEFAULT follows the font size, PERCENT scales it,
 * and FIX is an absolute amount in internal units.
 */
package de.dorrevia.mtext.editor.model;

public class LineSpacing implements IPropertyValue {
    public static enum LineSpacingType {
        DEFAULT, FIX, PERCENT
    };

    /**
     * Shared default instance; its stored value 0 is ignored because DEFAULT mode resolves to the
     * font size.
     */
    public static final LineSpacing DEFAULT = new LineSpacing(0, LineSpacingType.DEFAULT);

    private final int mValue;
    private final LineSpacingType mType;

    public LineSpacing(int value, LineSpacingType type) {
        super();
        this.mValue = value;
        this.mType = type;
    }

    @Override
    public String getAsString() {
        return toMTextString();
    }

    @Override
    public String toMTextString() {
        if (LineSpacingType.DEFAULT.equals(mType)) {
            return "DEFAULT";
        } else if (LineSpacingType.PERCENT.equals(mType)) {
            return mValue + "%";
        } else {
            // FIX amounts are stored in internal units and printed converted to centimetres.
            return new UnitValue(mValue, UnitValue.INTERNAL).toString(UnitValue.CM);
        }
    }

    @Override
    public String toString() {
        return toMTextString();
    }

    public int getValue(int fontSize) {
        if (mType == LineSpacingType.PERCENT) {
            // Multiplies before dividing so the integer division drops only the final fraction,
            // e.g. font size 240 at 150 percent gives 240*150/100 = 360.
            return fontSize * mValue / 100;
        } else if (mType == LineSpacingType.DEFAULT) {
            return fontSize;
        }
        // FIX returns the stored amount whatever the font size.
        return mValue;
    }

    public int getValue() {
        return mValue;
    }

    public LineSpacingType getType() {
        return mType;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mType == null) ? 0 : mType.hashCode());
        result = prime * result + mValue;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Exact class comparison means a subclass instance never equals a plain LineSpacing, even
        // with the same type and value.
        if (getClass() != obj.getClass()) {
            return false;
        }
        LineSpacing other = (LineSpacing) obj;
        if (mType != other.mType) {
            return false;
        }
        if (mValue != other.mValue) {
            return false;
        }
        return true;
    }

}
