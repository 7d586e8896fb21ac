/*
 * Finds the tab stop that the line formatter should jump to from a given x position.
 * findNextTabFrom walks the paragraph's tabs and returns the first one that lies beyond the x
 * position shifted by the first-line indent. If there are no tabs, or none lies far enough right,
 * getNextDefaultTab makes a left-aligned stop on a fixed default grid.
 */
package de.dorrevia.mtext.tonic.format.line;

import de.dorrevia.mtext.tonic.dom.style.proptypes.Tab;
import de.dorrevia.mtext.tonic.dom.style.proptypes.TabType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Tabs;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnderlineStyle;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;

import java.util.Iterator;

public class TabsHandler
{
    /** the default tabing distance if there is no other tabs object available */
    private static final int DEFAULT_TAB_WIDTH = 3600 * 10;

    /** the tabs object collected by the paragraph element */
    private final Tabs mParTabs;
    /** the indent assigned to the first line of a paragraph */
    private final int mFirstLineIndent;

    public TabsHandler(Tabs parTabs, int firstLineIndent)
    {
        mParTabs = parTabs;
        mFirstLineIndent = firstLineIndent;
    }

    public Tab findNextTabFrom(int xPosition)
    {
        Tab selectedTab = null;
        
        if(mParTabs != null)
        {
            Iterator iterator = mParTabs.iterator();

            while(iterator.hasNext())
            {
                Tab tab = (Tab)iterator.next();
                int startPosition = tab.getPosition().getMpt();
                // Positions are compared in mpt after adding the first-line indent to x. The first
                // tab in iteration order that lies past that point wins, and a tab exactly at the
                // point is skipped.
                if(startPosition > (xPosition + mFirstLineIndent))
                {
                    selectedTab = tab;
                    break;
                }
            }
            if(selectedTab == null)
                selectedTab = getNextDefaultTab(xPosition);
        }
        else
            selectedTab = getNextDefaultTab(xPosition);
        
        return selectedTab;
    }

    private Tab getNextDefaultTab(int xPosition)
    {
        // With a negative first-line indent, while x is still left of the indent's magnitude, the
        // stop is placed at position zero.
        if(mFirstLineIndent < 0 && xPosition < -mFirstLineIndent)
            return new Tab(UnitValue.NULL, TabType.LEFT, UnderlineStyle.DEFAULT);
        else
        {
            // For example, x=50000 with no indent gives 50000/36000+1=2, so the stop is at 72000.
            // x=36000 also gives 72000, so the stop is always strictly beyond the shifted
            // position.
            int multiplier = (xPosition + mFirstLineIndent) / DEFAULT_TAB_WIDTH + 1;
            return new Tab(UnitValue.valueOf(multiplier * DEFAULT_TAB_WIDTH, UnitValue.Unit.MPT), TabType.LEFT,
                    UnderlineStyle.DEFAULT);
        }
    }
}
