package de.dorrevia.mtext.tonic.format.helper;

import de.dorrevia.mtext.tonic.dom.style.proptypes.BreakType;

/**
 * Helper object used during line breaking algorithm in order to deal with content flow properties.
 * 
 *
 */
public class ContentFlowPropertiesHelper {

  /**
   * Content flow property describing the break behaviour before the next following content
   * element. This property can be modified by each breakable element during breaking.
   */
  private BreakType mBreakBeforeFollowingElement = BreakType.NONE;

  /**
   * Content flow property indicating whether the next unbreakable following element should be kept
   * with the current element.
   */
  private boolean mIsKeepWithNextElement;

  private boolean mIsForcedBreak;

  // ---
  // --- Public methods
  // ---

  /**
   * Sets a break type property for breaking before the next following element.
   * 
   * @param breakType new value of this flag
   */
  public void setBreakBeforeFollowingElement(BreakType breakType) {
    // Overwrites unconditionally, even with a less important break type; the max variant below
    // only raises the value.
    mBreakBeforeFollowingElement = breakType;
  }

  /**
   * Sets the parameter to the content flow property if it has a greater importance than the
   * current.
   * 
   * @param breakType break type to set
   */
  public void setMaxBreakBeforeFollowingElement(BreakType breakType) {
    // Null is ignored, and equal importance keeps the current value, so the first of several
    // equally important types wins.
    if (breakType != null
        && breakType.importance() > mBreakBeforeFollowingElement.importance()) {
      mBreakBeforeFollowingElement = breakType;
    }
  }

  /**
   * Gets the current value of this object's break type property for breaking before the next
   * following element. {@link BreakType#NONE} stands for no property.
   * 
   * @return current break type
   */
  public BreakType getBreakBeforeFollowingElement() {
    return mBreakBeforeFollowingElement;
  }

  /**
   * Moves the helper object to the next element. This means resetting to defaults.
   */
  public void moveToNextElement() {
    // reset content flow properties which are defined within the current content element only
    mBreakBeforeFollowingElement = BreakType.NONE;
  }

  /**
   * Setter for the content flow property indicating keep with the next element behaviour.
   * 
   * @param isKeepWithNext desired setting
   */
  public void setKeepWithNextElement(boolean isKeepWithNext) {
    // Keep-with-next is not reset by moveToNextElement; it stays until it is set again.
    mIsKeepWithNextElement = isKeepWithNext;
  }

  /**
   * Gets a primitive help flag indicating whether keep with next is enabled for the current
   * element.
   * 
   * @return <code>true</code> if keep with next should be respected during formatting
   */
  public boolean isKeepWithNextElementEnabled() {
    return mIsKeepWithNextElement;
  }

  public boolean isForcedBreak() {
    return mIsForcedBreak;
  }

  /**
   * One-way flag: nothing in this class clears it, and moveToNextElement leaves it set.
   */
  public void setForcedBreak() {
    mIsForcedBreak = true;
  }
}
