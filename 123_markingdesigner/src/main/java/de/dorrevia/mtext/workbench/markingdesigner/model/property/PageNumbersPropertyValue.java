package de.dorrevia.mtext.workbench.markingdesigner.model.property;

import de.dorrevia.moms.configuration.util.pageposition.PagePositionConfiguration;
import de.dorrevia.moms.configuration.util.pageposition.StartAndInterval;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Class with the value for a page numbers property.
 * 
 *
 */
public class PageNumbersPropertyValue
{
    /**
     * Both lists start empty and are never null, so a value built from null positions is simply
     * empty.
     */
    private List<Integer> mFixNumbers = new ArrayList<Integer>();

    private List<StartAndInterval> mIntervals = new ArrayList<StartAndInterval>();

    public PageNumbersPropertyValue(PagePositionConfiguration positions)
    {
        if (positions != null) {
            copyData(positions.getFixPositions(), positions.getStartAndIntervals());
        }
    }

    /**
     * Copies the page numbers data.
     * 
     * @param fixPages The fix page numbers.
     * @param intervals The intervals.
     */
    private void copyData(List<Integer> fixPages, List<StartAndInterval> intervals)
    {
        // copyData appends to the lists and does not clear them. It is only called on freshly
        // constructed instances.
        for (Integer pos : fixPages) {
            mFixNumbers.add(pos);
        }

        for (StartAndInterval interval : intervals) {
            // Intervals are copied into new objects, so editing this value does not change the
            // source configuration until it is written back.
            mIntervals.add(new StartAndInterval(interval.getStart(), interval.getInterval()));
        }
    }

    /**
     * Gets the fix page numbers.
     * 
     * @return The fix page numbers.
     */
    public List<Integer> getFixNumbers()
    {
        // Returns the live list, so changes made by the caller change this value.
        return mFixNumbers;
    }

    /**
     * Gets the intervals.
     * 
     * @return The intervals.
     */
    public List<StartAndInterval> getIntervals()
    {
        return mIntervals;
    }

    /**
     * Clones the page numbers property value.
     * 
     * @return The cloned property value.
     */
    public PageNumbersPropertyValue clone()
    {
        // Passing null yields empty lists, which are then filled with copies of this instance's
        // data.
        PageNumbersPropertyValue result = new PageNumbersPropertyValue(null);
        result.copyData(mFixNumbers, mIntervals);
        return result;
    }

    /**
     * Creates a string representation of the page numbers.
     */
    public String toString()
    {
        List<String> list = new ArrayList<String>();

        for (Integer pos : mFixNumbers) {
            list.add(pos.toString());
        }

        for (StartAndInterval interval : mIntervals) {
            list.add(interval.getStart() + "/" + interval.getInterval());
        }

        // sorts and creates a string with the correct separators
        String result = "";
        // The sort is a string sort, not a numeric one. Fix pages 2 and 10 with interval 1/5 give
        // "1/5, 10, 2".
        Collections.sort(list);
        for (String s : list) {
            if (result.length() > 0) {
                result += ", ";
            }
            result += s;
        }

        return result;
    }
}
