package de.dorrevia.mtext.editor.model;

/**
 * This interface defines the methods that have to be provided by a compatibility converter which
 * converts an object from an older MText version to a most recent MText object.
 */
public interface ICompatibilityConverter
{
  /**
   * Input and result types are left to each implementation.
   */
  public Object convert(Object obj);
}
