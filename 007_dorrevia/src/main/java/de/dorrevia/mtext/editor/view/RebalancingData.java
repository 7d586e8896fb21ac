package de.dorrevia.mtext.editor.view;

public class RebalancingData
{
    // the maximum column height excluding a possible floating area in this column. 
    // This is only the text column height which ever occurred and not necessarily the height of the
    // page column. If there was no column inside a segment, the height is -1
    private int mMaxAutomaticColumnHeight = -1;
    
    // the minimum column height excluding a possible floating area in the specified colum.
    // This is only the text column height which ever occurred and not necessarily the height of the
    // page column. If there was no column inside a segment, the height is Integer.MAX_VALUE
    private int mMinAutomaticColumnHeight = Integer.MAX_VALUE; 
    
    // the text column height of the last processed column (taking floating objects into account, but 
    // not the client area)
    private int mLastColumnHeight = 0;
    
    // the page column height excluding a possible floating area in this column. This the height of
    // a column area that is not necessarily filled with text at all. -1 if there was no maximum yet.
    private int mMaxColumnHeight = -1;
    
    // a possible correction that has to be applied before the next page start
    private int mCorrection;

    // in some situation (e.g. page that starts with a manual column break), a page may not change the
    // way we rebalance columns over pages because of column breaks that don't depend on the real
    // column heights. We save this data in this field in case that another section later forces us 
    // to change the column balancing. 
    private boolean mManualColumnBreakNotInFirstColumn = false;
    
    public int getLastColumnHeight()
    {
        return mLastColumnHeight;
    }

    public void setLastColumnHeight(int lastColumnHeight)
    {
        mLastColumnHeight = lastColumnHeight;
        if (mMaxColumnHeight < lastColumnHeight)
            mMaxColumnHeight = lastColumnHeight;
    }

    public int getCorrection()
    {
        return mCorrection;
    }

    public void setCorrection(int correction)
    {
        mCorrection = correction;
    }

    public int getMaxAutomaticColumnHeight()
    {
        return mMaxAutomaticColumnHeight;
    }

    public void setMaxAutomaticColumnHeight(int maxAutomaticColumnHeight)
    {
        mMaxAutomaticColumnHeight = maxAutomaticColumnHeight;
    }

    public int getMinAutomaticColumnHeight()
    {
        return mMinAutomaticColumnHeight;
    }

    public void setMinAutomaticColumnHeight(int minAutomaticColumnHeight)
    {
        mMinAutomaticColumnHeight = minAutomaticColumnHeight;
    }

    public boolean isManualColumnBreakNotInFirstColumn()
    {
        return mManualColumnBreakNotInFirstColumn;
    }

    public void setManualColumnBreakNotInFirstColumn(
            boolean manualColumnBreakNotInFirstColumn)
    {
        mManualColumnBreakNotInFirstColumn = manualColumnBreakNotInFirstColumn;
    }

    public int getMaxColumnHeight()
    {
        return mMaxColumnHeight;
    }
    
    public void clear()
    {
        mMaxColumnHeight = -1;
        mMaxAutomaticColumnHeight = -1;
        mMinAutomaticColumnHeight = Integer.MAX_VALUE;
    }
}
