/*
 * Measures elapsed wall-clock milliseconds from construction or restart until stop, or until now
 * while still running.
 */
package de.dorrevia.tools.util;

public class TimeKeeper
{
    long mStartTime;
    long mFinishTime;

    boolean mStoped = false;

    public TimeKeeper()
    {
        restart();
    }

    public void stop()
    {
        mFinishTime = System.currentTimeMillis();
        mStoped = true;
    }

    /**
     * Formats the milliseconds as seconds, so 1500 ms reads "1.5 s".
     */
    public String getTimeText()
    {
        long finishTime;
        if (mStoped)
        {
            finishTime = mFinishTime;
        }
        else
        {
            finishTime = System.currentTimeMillis();
        }

        double d = (double) finishTime + 0.0 - (double) mStartTime;
        return d / 1000d + " s";
    }

    public long getTime()
    {
        return ((mStoped ? mFinishTime : System.currentTimeMillis()) - mStartTime);
    }

    /**
     * Clears any earlier stop, so later reads use the current time again.
     */
    public void restart()
    {
        mStartTime = System.currentTimeMillis();
        mFinishTime = 0l;
        mStoped = false;
    }

    @Override
    public String toString()
    {
        return getTimeText();
    }
}
