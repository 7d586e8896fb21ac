/*
 * Comment priorities, in which NORMAL reports itself as null through Nullable.
 */
package de.dorrevia.mtext.tonic.dom;

import de.dorrevia.mtext.tonic.serialize.Nullable;

public enum CommentPriority implements Nullable {

  LOW,

  NORMAL,

  HIGH;

  @Override
  public boolean isNull() {
    if (this == NORMAL) {
      return true;
    }
    return false;
  }

}
