package de.dorrevia.mtext.editor.model;

/**
 * Both getters return boxed types, so callers must allow null.
 */
public interface HasBindProperties
{
  /**
   * Returns whether the container's paragraph should be bound to the previous container's paragraph
   */
  public Boolean getBindWithPrevious();

  public Integer getPrevWidows();
}
