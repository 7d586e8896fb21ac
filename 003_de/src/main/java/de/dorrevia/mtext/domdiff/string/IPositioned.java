package de.dorrevia.mtext.domdiff.string;

/**
 * An item of a diff string that knows its offset in its source document.
 */
public interface IPositioned {
  /** 
   * Position in the original MText-document
   * @return the position
   */
  public int getPosition();
}
