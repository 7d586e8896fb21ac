/*
 * Measures milliseconds elapsed since construction against a limit. Once the limit is exceeded,
 * check stays false for good.
 */
package de.dorrevia.mtext.docstore.storage;

public class ExecutionTimeWatcher
{
    private final long mMaxTime;
    private final long mStartTime;
    private boolean mTickedOff = false;

    public ExecutionTimeWatcher( long maxExecutionTime )
    {
        mMaxTime = maxExecutionTime;
        mStartTime = System.currentTimeMillis();
    }

    public boolean check()
    {
        if ( !mTickedOff )
        {
            // The comparison is strict: with a limit of 1000, exactly 1000 ms elapsed still
            // passes.
            mTickedOff = ( System.currentTimeMillis() - mStartTime > mMaxTime );
            return !mTickedOff;
        }
        else
            return false;
    }

    public boolean tickedOff()
    {
        return mTickedOff;
    }
}
