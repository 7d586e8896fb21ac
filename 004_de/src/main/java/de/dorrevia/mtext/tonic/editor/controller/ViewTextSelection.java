/*
 * Holds an immutable selection between two view positions plus a forward flag, with value equality
 * over all three fields. The containment checks rely on ViewTreePosition.compareTo and assume the
 * start position does not come after the end position.
 */
package de.dorrevia.mtext.tonic.editor.controller;

import de.dorrevia.mtext.tonic.view.ViewTreePosition;

public class ViewTextSelection {

  private final ViewTreePosition mStartPosition;
  private final ViewTreePosition mEndPosition;
  /**
   * The selection's direction, stored separately from the position order so a backward selection
   * can still keep start before end.
   */
  private final boolean mForward;

  public ViewTextSelection(final ViewTreePosition startPosition, final ViewTreePosition endPosition, 
      final boolean forward) {
    mStartPosition = startPosition;
    mEndPosition = endPosition;
    mForward = forward;
  }

  public ViewTreePosition getStartPosition() {
    return mStartPosition;
  }

  public ViewTreePosition getEndPosition() {
    return mEndPosition;
  }
  
  public boolean isForward() {
    return mForward;
  }
  
  /**
   * Both ends are inclusive, so a position equal to the start or the end counts as inside.
   */
  public boolean isInside(final ViewTreePosition pos) {
    return mStartPosition.compareTo(pos) <= 0 && mEndPosition.compareTo(pos) >= 0; 
  }
  
  /**
   * A selection is inside when both of its ends are, ends included; for an inner selection from a
   * to b this holds if the outer selection's start is at or before a and its end is at or after b.
   */
  public boolean isInside(final ViewTextSelection sel) {
    return isInside(sel.getStartPosition()) && isInside(sel.getEndPosition());
  }  

  /**
   * Built from the same three fields that equals compares, with null positions hashing as 0, so
   * equal selections always have equal hashes.
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + (mForward ? 0 : 1);
    result = prime * result + (mStartPosition == null ? 0 : mStartPosition.hashCode());
    result = prime * result + (mEndPosition == null ? 0 : mEndPosition.hashCode());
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
    final ViewTextSelection other = (ViewTextSelection) obj;
    if (mForward != other.mForward) {
      return false;
    }
    if (mStartPosition == null) {
      if (other.mStartPosition != null) {
        return false;
      }
    } else if (!mStartPosition.equals(other.mStartPosition)) {
      return false;
    }
    if (mEndPosition == null) {
      if (other.mEndPosition != null) {
        return false;
      }
    } else if (!mEndPosition.equals(other.mEndPosition)) {
      return false;
    }
    return true;
  }

  /**
   * Swaps the two positions when the selection is not forward.
   */
  public static ViewTextSelection create(final ViewTreePosition pos1, final ViewTreePosition pos2,
      final boolean forward) {
    return create(pos1, pos2, forward, forward);
  }

  /**
   * ascending decides the order and forward is stored as given: create(a, b, false, false) gives
   * start b, end a, forward false, while create(a, b, false, true) keeps a before b.
   */
  public static ViewTextSelection create(final ViewTreePosition pos1, final ViewTreePosition pos2,
      final boolean forward, final boolean ascending) {
    return ascending ? new ViewTextSelection(pos1, pos2, forward) : new ViewTextSelection(pos2, pos1, forward);
  }
}
