/*
 * Comment kinds, in which plain COMMENT reports itself as null through Nullable.
 */
package de.dorrevia.mtext.tonic.dom;

import de.dorrevia.mtext.tonic.serialize.Nullable;

public enum CommentType implements Nullable {
  
  COMMENT,
  
  TODO,
  
  FIXME;

  @Override
  public boolean isNull() {
    if (this == COMMENT) {
      return true;
    }
    return false;
  }

}
