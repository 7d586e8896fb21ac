/*
 * Adapts the Tonic logger interface to the workbench Debug facility by mapping each level to a
 * number: debug 5, info 4, warn 3, error 2, fatal 1, so lower numbers mean more severe levels.
 * Messages without a throwable go to Debug.message, and those with one go to Debug.reportException
 * at the same number.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner;

import de.dorrevia.mtext.tonic.utils.shared.logger.Logger;
import de.dorrevia.mtext.util.debug.Debug;

public class WorkbenchLogger implements Logger
{
    @Override
    public void debug(String message)
    {
        Debug.message(message, 5);
    }

    @Override
    public void info(String message)
    {
        Debug.message(message, 4);
    }

    @Override
    public void warn(String message)
    {
        Debug.message(message, 3);
    }

    @Override
    public void error(String message)
    {
        Debug.message(message, 2);
    }

    @Override
    public void fatal(String message)
    {
        Debug.message(message, 1);
    }

    @Override
    public void debug(String message, Throwable throwable)
    {
        Debug.reportException(message, throwable, 5);
    }

    @Override
    public void info(String message, Throwable throwable)
    {
        Debug.reportException(message, throwable, 4);
    }

    @Override
    public void warn(String message, Throwable throwable)
    {
        Debug.reportException(message, throwable, 3);
    }

    @Override
    public void error(String message, Throwable throwable)
    {
        Debug.reportException(message, throwable, 2);
    }

    @Override
    public void fatal(String message, Throwable throwable)
    {
        Debug.reportException(message, throwable, 1);
    }

    /**
     * Enablement is read from Debug's log rather than derived from the numbers above; only the
     * debug and info levels have such a query.
     */
    @Override
    public boolean isDebugEnabled()
    {
        return Debug.getLog().isDebugEnabled();
    }

    @Override
    public boolean isInfoEnabled()
    {
        return Debug.getLog().isInfoEnabled();
    }
}
