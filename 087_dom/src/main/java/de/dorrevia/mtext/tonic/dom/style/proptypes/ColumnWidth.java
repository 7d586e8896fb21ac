/*
 * Holds a column width as an absolute UnitValue, a relative value in percent, or null for auto.
 * getType works out which of these applies from the held value.
 */
package de.dorrevia.mtext.tonic.dom.style.proptypes;

import de.dorrevia.mtext.tonic.serialize.SourceTrackPrimitiveValue;

public class ColumnWidth implements SourceTrackPrimitiveValue {
    private final UnitValue mValue;

    /**
     * Shared instances for auto width and for zero centimetres.
     */
    public static final ColumnWidth AUTO = new ColumnWidth();
    public static final ColumnWidth ZERO = new ColumnWidth(UnitValue.NULL_CM);

    public ColumnWidth(UnitValue value) {
        mValue = value;
    }

    public ColumnWidth() {
        mValue = null;
    }

    /**
     * Takes a fraction from 0 to 1 and stores it as a percent, so 0.25 becomes a relative value of
     * 25; any value outside that range throws.
     */
    public ColumnWidth(float percentage) {
        if (percentage < 0.0f || percentage > 1.0f) {
            throw new IllegalArgumentException("Invalid relative column width " + percentage);
        }
        this.mValue = UnitValue.valueOf(100.0 * percentage, UnitValue.Unit.RELATIVE);
    }

    public ColumnWidthType getType() {
        if (mValue == null) {
            return ColumnWidthType.AUTO;
        }
        return mValue.isRelative() ? ColumnWidthType.RELATIVE : ColumnWidthType.ABSOLUTE;
    }

    public UnitValue getValue() {
        return mValue;
    }

    /**
     * Reverses the constructor's scaling, so a relative 25 gives 0.25. Auto and absolute widths
     * give 0.
     */
    public float getPercentage() {
        return (mValue != null && mValue.isRelative()) ? (float) (mValue.getValue(UnitValue.Unit.RELATIVE) / 100.0) : 0.0f;
    }


    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (( mValue == null ) ? 0 : mValue.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        ColumnWidth other = (ColumnWidth) obj;
        if (mValue == null) {
            if (other.mValue != null) return false;
        } else if (!mValue.equals(other.mValue)) return false;
        return true;
    }

    /**
     * Relative widths print as the percent number followed by %, absolute widths in their own
     * unit.
     */
    @Override
    public String toString() {
        if (mValue == null) {
            return "auto";
        }
        return mValue.isRelative() ? mValue.getValue(UnitValue.Unit.RELATIVE) + "%" : mValue.toString(mValue.getUnit());
    }
}
