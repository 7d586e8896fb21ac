/*
 * A UnitValue tagged with a CharHeightType that records whether the height is absent, automatic,
 * absolute or relative. NONE and AUTO are both zero millipoints and differ only in type, which
 * equals and hashCode include. convert turns any UnitValue into a CharHeight, mapping NO_VALUE to
 * NONE and choosing RELATIVE or ABSOLUTE from isRelative.
 */
package de.dorrevia.mtext.tonic.dom.style.proptypes;

import java.util.Objects;

public class CharHeight extends UnitValue {

    public static enum CharHeightType {
        UNKNOWN, NONE, ABSOLUTE, RELATIVE, AUTOMATIC
    }

    public static final CharHeight NONE = new CharHeight( 0, Unit.MPT, CharHeightType.NONE);

    public static final CharHeight AUTO = new CharHeight( 0, Unit.MPT, CharHeightType.AUTOMATIC);

    private final CharHeightType mType;

    /**
     * Builds the same zero-millipoint state with type NONE that the NONE constant has.
     */
    protected CharHeight() {
        this( 0, Unit.MPT, CharHeightType.NONE);
    }

    public CharHeight( double value, Unit unit, CharHeightType type) {
        super( value, unit);
        this.mType = type;
    }

    public CharHeightType getType() {
        return mType;
    }

    /**
     * Null stays null and an existing CharHeight is returned unchanged. For example, a relative
     * UnitValue of 50 becomes CharHeight(50, its own unit, RELATIVE), keeping the original unit
     * rather than converting it.
     */
    public static CharHeight convert( final UnitValue value) {
        if ( value == null)
            return null;
        else if ( value instanceof CharHeight)
            return (CharHeight)value;
        else if ( value == UnitValue.NO_VALUE)
            return CharHeight.NONE;
        else {
            CharHeightType type = value.isRelative() ? CharHeightType.RELATIVE : CharHeightType.ABSOLUTE;
            return new CharHeight( value.getValue( value.getUnit()), value.getUnit(), type);
        }
    }

    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + Objects.hash( mType);
        return result;
    }

    public boolean equals( Object obj) {
        if ( this == obj)
            return true;
        if ( !super.equals( obj))
            return false;
        // The type must match as well, so NONE and AUTO are unequal even though their value and
        // unit are the same.
        if ( getClass() != obj.getClass())
            return false;
        CharHeight other = (CharHeight)obj;
        return mType == other.mType;
    }

}
