/*
 * Forwards uncategorized exceptions from the serialization context to a Protocol, writing only
 * each exception's message, so no stack trace is recorded.
 */
package de.dorrevia.mtext.tonic.workbench.diagnostic.builder;

import de.dorrevia.mtext.tonic.serialize.context.ContextExceptionHandler;

/**
 * ExceptionHandler that "abuses" a Protocol instance.
 */
class PrintProtocolExceptionHandler implements ContextExceptionHandler
{
    private final Protocol mProtocol;


    public PrintProtocolExceptionHandler(final Protocol protocol)
    {
        mProtocol = protocol;
    }

    @Override
    public void handleUncategorizedException(final Exception e)
    {
        mProtocol.println(e.getMessage());
    }
}
