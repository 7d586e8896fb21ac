package de.dorrevia.mtext.tonic.format.line;

import de.dorrevia.mtext.tonic.dom.style.proptypes.Tab;
import de.dorrevia.mtext.tonic.dom.style.proptypes.TabType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Tabs;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnderlineStyle;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;

public class TabsHandler {
  /**
   * 36000 MPT, that is 36 points between default tab stops.
   */
  private static final int DEFAULT_TAB_WIDTH = 36000;

  private final Tabs mParTabs;
  /** the indent of the first line of a paragraph. Hanging indent (negative first line indent) is supported. */
  private final int mFirstLineIndent;

  public TabsHandler(Tabs parTabs, int firstLineIndent) {
    mParTabs = parTabs;
    mFirstLineIndent = firstLineIndent;
  }

  /**
   * Searches the next tab stop from a given position.
   *
   * @param xPosition starting position (MPTs) from which the next tab stop is searched
   * @return the found paragraph tab or a default tab if no paragraph tab follows the position
   */
  public Tab findNextTabFrom(int xPosition) {
    if (mParTabs != null) {
      // search for paragraph specific tabs
      for (Tab tab : mParTabs) {
        // The first tab past the indent-shifted position wins, so a closer stop listed later is
        // never found. The tabs are expected in ascending position order.
        if (tab.getPosition().getMpt() > xPosition + mFirstLineIndent)
          return tab;
      }
    }
    // no tab stops found, so return a corresponding default
    return getNextDefaultTab(xPosition);
  }

  private Tab getNextDefaultTab(int xPosition) {
    // Example: with indent -20000, any xPosition below 20000 gets a left tab at zero.
    if (mFirstLineIndent < 0 && xPosition < -mFirstLineIndent) {
      // within a hanging indent the next tab stop is at position zero
      return new Tab(UnitValue.NULL, TabType.LEFT, UnderlineStyle.DEFAULT);
    }

    // consider indent of first line so that the default tab stops are computed from the indented position
    int multiplier = (xPosition + mFirstLineIndent) / DEFAULT_TAB_WIDTH + 1;

    return new Tab(UnitValue.valueOf(multiplier * DEFAULT_TAB_WIDTH, UnitValue.Unit.MPT), TabType.LEFT,
        UnderlineStyle.DEFAULT);
  }
}
