/*
 * Four LineStyle sides, any of which may be null, with value-based equals and hashCode. resolve
 * replaces named constants in each side through LineStyle.resolve. It records in mUsesConstants
 * whether that changed anything, so a later call on an instance known to be constant-free returns
 * it at once. getDefaultInstance gives a Borders with no sides set.
 */
package de.dorrevia.mtext.tonic.dom.style.proptypes;

import de.dorrevia.mtext.tonic.dom.style.AbstractConstant;
import de.dorrevia.mtext.tonic.dom.style.Constants;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SourceTrackPrimitiveValue;

import java.util.Map;

public class Borders implements SourceTrackPrimitiveValue, Constants.SupportsConstants<Borders> {

    private final LineStyle mLeft;
    private final LineStyle mTop;
    private final LineStyle mRight;
    private final LineStyle mBottom;

    /**
     * Null means resolve has not run on this instance yet. FALSE means resolving left every side
     * the same object, so this instance is returned as is. TRUE means the last resolve produced a
     * new instance.
     */
    private Boolean mUsesConstants;

    public Borders( LineStyle left, LineStyle top, LineStyle right, LineStyle bottom) {
        this.mLeft = left;
        this.mTop = top;
        this.mRight = right;
        this.mBottom = bottom;
    }

    public LineStyle getLeft() {
        return mLeft;
    }

    public LineStyle getTop() {
        return mTop;
    }

    public LineStyle getRight() {
        return mRight;
    }

    public LineStyle getBottom() {
        return mBottom;
    }

    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Null sides contribute 0, matching equals, which treats two null sides as equal.
        result = prime * result + ((mBottom == null) ? 0 : mBottom.hashCode());
        result = prime * result + ((mLeft == null) ? 0 : mLeft.hashCode());
        result = prime * result + ((mRight == null) ? 0 : mRight.hashCode());
        result = prime * result + ((mTop == null) ? 0 : mTop.hashCode());
        return result;
    }

    public boolean equals( Object obj) {
        if ( this == obj)
            return true;
        if ( obj == null)
            return false;
        // Requires an exact class match, so an instance of a subclass never equals a plain
        // Borders.
        if ( getClass() != obj.getClass())
            return false;
        Borders other = (Borders)obj;
        if ( mBottom == null) {
            if ( other.mBottom != null)
                return false;
        } else if ( !mBottom.equals( other.mBottom))
            return false;
        if ( mLeft == null) {
            if ( other.mLeft != null)
                return false;
        } else if ( !mLeft.equals( other.mLeft))
            return false;
        if ( mRight == null) {
            if ( other.mRight != null)
                return false;
        } else if ( !mRight.equals( other.mRight))
            return false;
        if ( mTop == null) {
            if ( other.mTop != null)
                return false;
        } else if ( !mTop.equals( other.mTop))
            return false;
        return true;
    }

    public String toString() {
        return "Borders [mLeft=" + mLeft + ", mTop=" + mTop + ", mRight=" + mRight + ", mBottom=" + mBottom + "]";
    }

    public static Borders getDefaultInstance() {
        return new Borders( null, null, null, null);
    }

    /** {@inheritDoc} */
    @Override
    public Borders resolve( Map<String, AbstractConstant> constants) throws SerializationException {
        // An identity comparison works here because only the Boolean.FALSE and Boolean.TRUE
        // constants are ever assigned to this field.
        if ( mUsesConstants == Boolean.FALSE)
            return this;

        LineStyle left = mLeft != null ? mLeft.resolve( constants) : null;
        LineStyle top = mTop != null ? mTop.resolve( constants) : null;
        LineStyle right = mRight != null ? mRight.resolve( constants) : null;
        LineStyle bottom = mBottom != null ? mBottom.resolve( constants) : null;
        // Unchanged references on all four sides are taken to mean that no constant was
        // substituted.
        if ( left == mLeft && top == mTop && right == mRight && bottom == mBottom) {
            // no change - simply define that this instance does not use constants anymore and return it
            mUsesConstants = Boolean.FALSE;
            return this;
        } else {
            // The new Borders starts with its own flag at null, so resolving it later checks its
            // sides again.
            mUsesConstants = Boolean.TRUE;
            return new Borders( left, top, right, bottom);
        }
    }

}
