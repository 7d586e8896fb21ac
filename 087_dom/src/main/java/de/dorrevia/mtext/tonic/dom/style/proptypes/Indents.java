/*
 * Holds four box indents as UnitValues and turns them into millipoint ints, with a missing side
 * counting as zero. The constructors take the sides in left, top, right, bottom order, and
 * toString prints them in that order too. resolve swaps any side that is a UnitValueConstantValue
 * for its resolved value and returns a new instance, leaving this one unchanged. It also remembers
 * when no side is a constant, so later calls return at once.
 */
package de.dorrevia.mtext.tonic.dom.style.proptypes;

import de.dorrevia.mtext.tonic.dom.style.AbstractConstant;
import de.dorrevia.mtext.tonic.dom.style.Constants;
import de.dorrevia.mtext.tonic.dom.style.proptypes.constants.UnitValueConstantValue;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SourceTrackPrimitiveValue;

import java.util.Map;

/**
 * Representation of the {@link StyleProperty#INDENTS} property values holding the top, right, bottom and left indents
 * for a box.
 *
 */
public class Indents implements SourceTrackPrimitiveValue, Constants.SupportsConstants<Indents> {

    private final UnitValue mTop;

    private final UnitValue mRight;

    private final UnitValue mBottom;

    private final UnitValue mLeft;

    /**
     * Cache for resolve: null until the first call, FALSE once no side was found to be a constant,
     * TRUE once at least one was. It is left out of equals and hashCode, so equal instances may
     * hold different cache states.
     */
    private Boolean mUsesConstants;

    /**
     * Plain ints are taken as millipoints; the argument order here differs from the field
     * declaration order.
     */
    public Indents(final int left, final int top, final int right, final int bottom) {
        this(UnitValue.fromMpt(left), UnitValue.fromMpt(top), UnitValue.fromMpt(right), UnitValue.fromMpt(bottom));
    }


    public Indents(final UnitValue left, final UnitValue top, final UnitValue right, final UnitValue bottom) {
        mTop = top;
        mRight = right;
        mBottom = bottom;
        mLeft = left;
    }

    public UnitValue getTop() {
        return mTop;
    }

    public UnitValue getRight() {
        return mRight;
    }

    public UnitValue getBottom() {
        return mBottom;
    }

    public UnitValue getLeft() {
        return mLeft;
    }

    /**
     * A null side reads as 0 millipoints rather than throwing; the other three Mpt getters work
     * the same way.
     */
    public int getLeftMpt() {
        return mLeft == null ? 0 : mLeft.getMpt();
    }

    public int getTopMpt() {
        return mTop == null ? 0 : mTop.getMpt();
    }

    public int getRightMpt() {
        return mRight == null ? 0 : mRight.getMpt();
    }

    public int getBottomMpt() {
        return mBottom == null ? 0 : mBottom.getMpt();
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append("(");
        result.append(mLeft);
        result.append(",");
        result.append(mTop);
        result.append(",");
        result.append(mRight);
        result.append(",");
        result.append(mBottom);
        result.append(")");
        return result.toString();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mBottom == null) ? 0 : mBottom.hashCode());
        result = prime * result + ((mLeft == null) ? 0 : mLeft.hashCode());
        result = prime * result + ((mRight == null) ? 0 : mRight.hashCode());
        result = prime * result + ((mTop == null) ? 0 : mTop.hashCode());
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Indents other = (Indents) obj;
        if (mBottom == null) {
            if (other.mBottom != null) {
                return false;
            }
        } else if (!mBottom.equals(other.mBottom)) {
            return false;
        }
        if (mLeft == null) {
            if (other.mLeft != null) {
                return false;
            }
        } else if (!mLeft.equals(other.mLeft)) {
            return false;
        }
        if (mRight == null) {
            if (other.mRight != null) {
                return false;
            }
        } else if (!mRight.equals(other.mRight)) {
            return false;
        }
        if (mTop == null) {
            if (other.mTop != null) {
                return false;
            }
        } else if (!mTop.equals(other.mTop)) {
            return false;
        }
        return true;
    }

    @Override
    public Indents resolve(final Map<String, AbstractConstant> constants) throws SerializationException {
        // Only a FALSE cache returns early, and that is sound because the four sides are final, so
        // a value with no constants never gains one. A null or TRUE cache falls through and
        // resolves every constant side against the given map.
        if (mUsesConstants == Boolean.FALSE) {
            return this;
        }

        boolean useConstants = false;

        // Each side starts as its current value, so non-constant sides pass into the new instance
        // unchanged.
        UnitValue topConstant = mTop;
        UnitValue rightConstant = mRight;
        UnitValue bottomConstant = mBottom;
        UnitValue leftConstant = mLeft;
        if (mTop instanceof UnitValueConstantValue) {
            useConstants = true;
            topConstant = ((UnitValueConstantValue) mTop).resolve(constants);
        }
        if (mRight instanceof UnitValueConstantValue) {
            useConstants = true;
            rightConstant = ((UnitValueConstantValue) mRight).resolve(constants);
        }
        if (mBottom instanceof UnitValueConstantValue) {
            useConstants = true;
            bottomConstant = ((UnitValueConstantValue) mBottom).resolve(constants);
        }
        if (mLeft instanceof UnitValueConstantValue) {
            useConstants = true;
            leftConstant = ((UnitValueConstantValue) mLeft).resolve(constants);
        }

        if (useConstants) {
            mUsesConstants = Boolean.TRUE;
            // The new Indents starts with a null cache of its own. The sides are passed in left,
            // top, right, bottom order to match the constructor.
            return new Indents(leftConstant, topConstant, rightConstant, bottomConstant);
        }

        // No side was a constant, so this instance is returned as is and the next call skips the
        // checks.
        mUsesConstants = Boolean.FALSE;
        return this;
    }
}
