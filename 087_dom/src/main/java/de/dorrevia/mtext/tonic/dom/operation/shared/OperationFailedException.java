package de.dorrevia.mtext.tonic.dom.operation.shared;

/**
 * Thrown when an operation on the document model cannot be executed, undone or redone. A complex
 * operation rolls back its already run steps while rollback is enabled; it is disabled once a
 * rollback step has failed, so enclosing operations do not roll back further.
 */
public class OperationFailedException extends Exception
{
    private static final long serialVersionUID = 1L;

    private boolean mRollBackEnabled = true;

    public OperationFailedException(String message)
    {
        super(message);
    }

    public OperationFailedException(Throwable cause)
    {
        super(cause);
    }

    public OperationFailedException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public boolean isRollBackEnabled()
    {
        return mRollBackEnabled;
    }

    public void setRollBackEnabled(boolean rollBackEnabled)
    {
        mRollBackEnabled = rollBackEnabled;
    }
}
