/*
 * Edge and axis orientations, grouped as horizontal (TOP, BOTTOM, HORIZONTAL) or vertical (LEFT,
 * RIGHT, VERTICAL).
 */
package de.dorrevia.mtext.tonic.view.proptypes;

public enum Orientation {
    TOP,
    BOTTOM,
    LEFT,
    RIGHT,
    VERTICAL,
    HORIZONTAL;

    public boolean isHorizontal() {
        switch (this) {
            case TOP:
            case BOTTOM:
            case HORIZONTAL:
                return true;
            default:
                return false;
        }
    }

    public boolean isVertical() {
        switch (this) {
            case LEFT:
            case RIGHT:
            case VERTICAL:
                return true;
            default:
                return false;
        }
    }

    /**
     * True when both lie on the same axis: TOP and HORIZONTAL match, TOP and LEFT don't.
     */
    public boolean equalsInOrientation(Orientation other) {
        if (other == null) {
            return false;
        }
        if (isHorizontal() == other.isHorizontal()) {
            return true;
        }
        if (isVertical() == other.isVertical()) {
            return true;
        }
        return false;
    }

    public int bit() {
        // One bit per constant by ordinal: TOP is 1, LEFT 4, HORIZONTAL 32; reordering the
        // constants changes every mask.
        return 1 << ordinal();
    }
}
