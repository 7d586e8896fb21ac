/*
 * Immutable value for one guideline: a position and whether it runs horizontally, both fixed at
 * construction.
 */
package de.dorrevia.mtext.tonic.pli;

public class Guideline {

    private final int mPosition;

    private final boolean mHorizontal;

    public Guideline(int position, boolean horizontal) {
        this.mPosition = position;
        this.mHorizontal = horizontal;
    }

    public int getPosition() {
        return mPosition;
    }

    public boolean isHorizontal() {
        return mHorizontal;
    }

}
