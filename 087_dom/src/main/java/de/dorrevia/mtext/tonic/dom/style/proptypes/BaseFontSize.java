/*
 * A UnitValue holding a base font size. A size is built either from a value and unit or from a
 * whole millipoint count, and getSize and toString both report it through getMpt.
 * getNormalizedSize rebuilds any UnitValue as a point-based instance.
 */
package de.dorrevia.mtext.tonic.dom.style.proptypes;

public class BaseFontSize extends UnitValue implements FontAttribute {

    public static final BaseFontSize DEFAULT_BASE_FONT_SIZE = new BaseFontSize( 12000);

    public BaseFontSize( double value, Unit unit) {
        super( value, unit);
    }

    public BaseFontSize( int millipoints) {
        super( millipoints, Unit.MPT);
    }

    protected BaseFontSize() {
    }

    public int getSize() {
        return getMpt();
    }

    public String toString() {
        return String.valueOf( getSize());
    }

    /**
     * Converts a {@link UnitValue}-instance to a {@link BaseFontSize} in points.
     */
    public static BaseFontSize getNormalizedSize( final UnitValue value) {
        return new BaseFontSize( value.getValue( Unit.PT, 1), Unit.PT);
    }

}
