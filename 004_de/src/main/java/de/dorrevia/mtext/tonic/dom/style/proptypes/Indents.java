/*
 * Holds four optional UnitValue indents, one per side, where null means no indent on that side.
 * The int getters read a side through getMpt and give 0 for a missing side. resolve swaps any side
 * that is a UnitValueConstantValue for its resolved value. It returns a new Indents only when at
 * least one side was a constant, and it caches that finding in mUsesConstants so later calls on a
 * constant-free instance return at once. equals and hashCode compare the four sides only.
 */
package de.dorrevia.mtext.tonic.dom.style.proptypes;

import de.dorrevia.mtext.tonic.dom.style.AbstractConstant;
import de.dorrevia.mtext.tonic.dom.style.Constants;
import de.dorrevia.mtext.tonic.dom.style.proptypes.constants.UnitValueConstantValue;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SourceTrackPrimitiveValue;

import java.util.Map;

/**
 * Represents indents etc. with four values: top, right, bottom, left. Every value is optional - if it is missing, no
 * indent should be rendered on the corresponding side.
 */
public class Indents implements SourceTrackPrimitiveValue, Constants.SupportsConstants<Indents> {
  private final UnitValue mTop;
  private final UnitValue mRight;
  private final UnitValue mBottom;
  private final UnitValue mLeft;
  /**
   * Tri-state cache filled by resolve: null before the first call, then Boolean.TRUE or
   * Boolean.FALSE. It is not part of equals or hashCode.
   */
  private Boolean mUsesConstants;

  /**
   * Arguments run left, top, right, bottom, unlike the field order; toString prints the sides in
   * the same left-first order.
   */
  public Indents(int left, int top, int right, int bottom) {
    this(UnitValue.fromMpt(left), UnitValue.fromMpt(top), UnitValue.fromMpt(right), UnitValue.fromMpt(bottom));
  }

  public Indents(UnitValue left, UnitValue top, UnitValue right, UnitValue bottom) {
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
   * A missing side counts as 0 here, so callers cannot tell an absent side from a zero side
   * through these getters.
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
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    // This needs an exact class match, so an instance of a subclass never equals a plain Indents.
    if (getClass() != obj.getClass())
      return false;
    Indents other = (Indents) obj;
    if (mBottom == null) {
      if (other.mBottom != null)
        return false;
    } else if (!mBottom.equals(other.mBottom))
      return false;
    if (mLeft == null) {
      if (other.mLeft != null)
        return false;
    } else if (!mLeft.equals(other.mLeft))
      return false;
    if (mRight == null) {
      if (other.mRight != null)
        return false;
    } else if (!mRight.equals(other.mRight))
      return false;
    if (mTop == null) {
      if (other.mTop != null)
        return false;
    } else if (!mTop.equals(other.mTop))
      return false;
    return true;
  }

  @Override
  public Indents resolve(Map<String, AbstractConstant> constants) throws SerializationException {
    // The identity compare works because only the Boolean.TRUE and Boolean.FALSE singletons are
    // stored here. Only a cached FALSE short-cuts; a cached TRUE rescans, since the constants map
    // may differ between calls.
    if (mUsesConstants == Boolean.FALSE) {
      return this;
    }
    boolean useConstants = false;
    UnitValue topConstant = mTop;
    UnitValue rightConstant = mRight;
    UnitValue bottomConstant = mBottom;
    UnitValue leftConstant = mLeft;

    // Each side is checked on its own, and plain values are carried over unchanged. For example, a
    // constant top with plain left, right and bottom yields a new Indents where only top is
    // replaced.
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

    // Apart from the cache flag, this object is left unchanged; resolved values only go into the
    // fresh object.
    if (useConstants) {
      mUsesConstants = Boolean.TRUE;
      return new Indents(leftConstant, topConstant, rightConstant, bottomConstant);
    } else {
      mUsesConstants = Boolean.FALSE;
      return this;
    }
  }
}
