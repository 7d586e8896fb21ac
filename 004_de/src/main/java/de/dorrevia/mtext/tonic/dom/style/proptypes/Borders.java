/*
 * Holds an immutable set of four optional line styles for the left, top, right and bottom edges,
 * compared by value on all four sides. resolve replaces named constants inside each side using the
 * given constant map. It returns this same object when no side changed, and otherwise a new
 * Borders. The only mutable state is a cached flag that records whether an earlier resolve found
 * nothing to replace, so later calls can return at once.
 */
package de.dorrevia.mtext.tonic.dom.style.proptypes;

import de.dorrevia.mtext.tonic.dom.style.AbstractConstant;
import de.dorrevia.mtext.tonic.dom.style.Constants;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SourceTrackPrimitiveValue;

import java.util.Map;

public class Borders implements SourceTrackPrimitiveValue, Constants.SupportsConstants<Borders> {

  // === members =============================================================
  private final LineStyle mLeft;
  private final LineStyle mTop;
  private final LineStyle mRight;
  private final LineStyle mBottom;

  /**
   * Null until resolve first runs, FALSE once a resolve left every side unchanged, and TRUE after
   * one produced new sides. The flag is not part of equals or hashCode.
   */
  private Boolean mUsesConstants;

  // === constructor =========================================================
  public Borders(LineStyle pLeft, LineStyle pTop, LineStyle pRight, LineStyle pBottom) {
    this.mLeft = pLeft;
    this.mTop = pTop;
    this.mRight = pRight;
    this.mBottom = pBottom;
  }

  // === methods =============================================================
  public LineStyle getLeft() {
    return this.mLeft;
  }

  public LineStyle getTop() {
    return this.mTop;
  }

  public LineStyle getRight() {
    return this.mRight;
  }

  public LineStyle getBottom() {
    return this.mBottom;
  }

  /**
   * Mixes the sides in the order bottom, left, right, top with factor 31, and a null side adds 0.
   * Two objects that are equal by equals therefore get the same hash.
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((this.mBottom == null) ? 0 : this.mBottom.hashCode());
    result = prime * result + ((this.mLeft == null) ? 0 : this.mLeft.hashCode());
    result = prime * result + ((this.mRight == null) ? 0 : this.mRight.hashCode());
    result = prime * result + ((this.mTop == null) ? 0 : this.mTop.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object pObject) {
    if (this == pObject) {
      return true;
    }
    if (pObject == null) {
      return false;
    }
    // Requires an exact class match, so a Borders subclass never equals a plain Borders even with
    // the same sides.
    if (getClass() != pObject.getClass()) {
      return false;
    }
    final Borders other = (Borders) pObject;
    if (this.mBottom == null) {
      if (other.mBottom != null) {
        return false;
      }
    } else if (!this.mBottom.equals(other.mBottom)) {
      return false;
    }
    if (this.mLeft == null) {
      if (other.mLeft != null) {
        return false;
      }
    } else if (!this.mLeft.equals(other.mLeft)) {
      return false;
    }
    if (this.mRight == null) {
      if (other.mRight != null) {
        return false;
      }
    } else if (!this.mRight.equals(other.mRight)) {
      return false;
    }
    if (this.mTop == null) {
      if (other.mTop != null) {
        return false;
      }
    } else if (!this.mTop.equals(other.mTop)) {
      return false;
    }
    return true;
  }

  @Override
  public String toString() {
    return "Borders [mLeft=" + this.mLeft + ", mTop=" + this.mTop + ", mRight=" + this.mRight + ", mBottom="
        + this.mBottom + "]";
  }

  /**
   * Sets all four sides to null and builds a fresh object on each call rather than sharing one.
   */
  public static Borders getDefaultInstance() {
    return new Borders(null, null, null, null);
  }

  @Override
  public Borders resolve(Map<String, AbstractConstant> pConstants) throws SerializationException {
    // Identity comparison works here because only the Boolean.FALSE and Boolean.TRUE constants are
    // ever assigned. TRUE is not a shortcut: the sides are resolved again every time.
    if (this.mUsesConstants == Boolean.FALSE) {
      return this;
    }

    LineStyle lLeft = this.mLeft != null ? this.mLeft.resolve(pConstants) : null;
    LineStyle lTop = this.mTop != null ? this.mTop.resolve(pConstants) : null;
    LineStyle lRight = this.mRight != null ? this.mRight.resolve(pConstants) : null;
    LineStyle lBottom = this.mBottom != null ? this.mBottom.resolve(pConstants) : null;

    // Uses reference equality, not equals: a side counts as unchanged only if its resolve returned
    // the very same object, or if it was null. The new Borders starts with its flag null and
    // resolves afresh on its own first call.
    if (lLeft == this.mLeft && lTop == this.mTop && lRight == this.mRight && lBottom == this.mBottom) {
      this.mUsesConstants = Boolean.FALSE;
      return this;
    } else {
      this.mUsesConstants = Boolean.TRUE;
      return new Borders(lLeft, lTop, lRight, lBottom);
    }
  }

}
