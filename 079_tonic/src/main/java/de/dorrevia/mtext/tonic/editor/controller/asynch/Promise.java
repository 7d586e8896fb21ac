package de.dorrevia.mtext.tonic.editor.controller.asynch;

public interface Promise
{
    /**
     * STARTED is the initial state. RESTARTED follows resource loading. FINISHED is final, and
     * PENDING pauses execution.
     */
    enum State
    {
        PENDING, STARTED, RESTARTED, THEN, FINALLY, FINISHED
    }

    @FunctionalInterface
    public interface ErrorParam
    {
        boolean onException(Exception e, State state);
    }

    @FunctionalInterface
    public interface FunctionParam
    {
        void run() throws Exception;
    }

    @FunctionalInterface
    public interface StateAwareFunctionParam extends FunctionParam
    {
        @Override
        public default void run() throws Exception
        {
            // A plain run() reports STARTED. The executor calls run(State) directly, so it can
            // pass RESTARTED.
            run(State.STARTED);
        }

        public void run(State state) throws Exception;
    }

    /**
     * Each of these setters keeps one callback and returns this. Calling a setter again replaces
     * the earlier callback.
     */
    Promise then(FunctionParam action);

    Promise doFinally(FunctionParam action);

    /**
     * Attaches an exception handler to this promise and all of it's nested child promises. The exception handler will be called in case a particular promise or one of it's nested
     * child promises will throw an exception. When the handler has been executed the stored promise parameter within the handler will be set to the <code>null</code> value.
     *
     * @param handler The handler which should be executed -  <code>by reference</code>.
     * @return The returned value can be ignored or be used in order to append a <code>finally</code> handler.
     */
    Promise onException(ErrorParam handler);
}
