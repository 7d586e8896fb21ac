package de.dorrevia.mtext.tonic.editor.controller.asynch;

public interface Promise
{
    /**
     * As the executor uses them: STARTED, or RESTARTED after waiting, runs the body; PENDING waits
     * for resource loads; then come THEN, FINALLY and FINISHED.
     */
    public enum State
    {
        PENDING,
        STARTED,
        RESTARTED,
        THEN,
        FINALLY,
        FINISHED
    }

    @FunctionalInterface
    public interface FunctionParam
    {
        void run() throws Exception;
    }

    @FunctionalInterface
    public interface StateAwareFunctionParam extends FunctionParam
    {
        void run(State state) throws Exception;

        /**
         * A plain run() call passes STARTED.
         */
        default void run() throws Exception
        {
            run(State.STARTED);
        }
    }

    // ---------------------------------------------------------------------------------------------------

    @FunctionalInterface
    public interface ErrorParam
    {
        /**
         * Handle exceptions occured during promise.
         * @param e The occured exception, never <code>null</code>
         * @param state The execution state of the promise
         * @return <code>true</code> If the exception shall not be handled otherwise.
         * <code>false</code> If the exception shall be passed to the next error handler.
         */
        boolean onException(Exception e, State state);
    }

    Promise then(FunctionParam function);

    Promise doFinally(FunctionParam function);

    Promise onException(ErrorParam function);
}
