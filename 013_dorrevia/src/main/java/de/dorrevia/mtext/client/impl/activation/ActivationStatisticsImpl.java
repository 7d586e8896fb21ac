/*
 * Holds a fixed snapshot of how many activation packages are waiting, running or in error, copied
 * once from the server result at construction, and renders the counts as readable text.
 */
package de.dorrevia.mtext.client.impl.activation;

import de.dorrevia.mtext.api.activation.ActivationState;
import de.dorrevia.mtext.clientserver.TaskResultActivationStats;

class ActivationStatisticsImpl implements ActivationState
{
    private final int mWaiting;

    private final int mRunning;

    private final int mErrors;

    ActivationStatisticsImpl( TaskResultActivationStats result )
    {
        mWaiting = result.getWaitingPackages();
        mRunning = result.getRunningPackages();
        // Values are copied, so later changes to the result object do not affect this snapshot.
        mErrors = result.getErrorsPackages();
    }

    public int getWaitingCount()
    {
        return mWaiting;
    }

    public int getRunningCount()
    {
        return mRunning;
    }

    public int getErrorCount()
    {
        return mErrors;
    }

    @Override
    public String toString()
    {
        StringBuilder result = new StringBuilder();
        // Example: running 2, waiting 5 and errors 0 give "Current activation state:", "Running
        // count: 2", "Waiting count: 5", "Error count: 0", joined by "\n" on every platform.
        result.append( "Current activation state:" );
        result.append( "\nRunning count: " );
        result.append( mRunning );
        result.append( "\nWaiting count: " );
        result.append( mWaiting );
        result.append( "\nError count: " );
        result.append( mErrors );
        return result.toString();
    }
}
