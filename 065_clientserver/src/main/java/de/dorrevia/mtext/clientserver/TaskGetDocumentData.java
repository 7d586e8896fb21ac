/*
 * Document fetch request built on the transfer-document task. Content transfer is switched on by
 * default, and the task adds an edit mode, a procedure flag and whether an existing user lock is
 * accepted. These three fields follow the transfer fields in the stream in a fixed order.
 */
package de.dorrevia.mtext.clientserver;

public class TaskGetDocumentData
        extends
        TaskTransferDocumentData
{
    public boolean isAcceptExistingUserLock()
    {
        return mAcceptExistingUserLock;
    }

    public void setAcceptExistingUserLock(
            boolean acceptExistingUserLock)
    {
        this.mAcceptExistingUserLock = acceptExistingUserLock;
    }

    public TaskGetDocumentData()
    {
        super(4);
        // Content transfer starts on, so a default request fetches the content; a later call to
        // setTransferContent can turn it off.
        setTransferContent(true);
    }

    public int getEditMode()
    {
        return mEditMode;
    }

    public void setEditMode(int value)
    {
        mEditMode = value;
    }

    @Override
    public void readFromStreamParser(StreamParser parser)
            throws StreamParserException
    {
        super.readFromStreamParser(parser);
        // The order of edit mode, procedure flag and lock flag must match writeToStreamParser
        // exactly.
        mEditMode = parser.readIntData();
        mIsProcedure = parser.readBooleanData();
        mAcceptExistingUserLock = parser.readBooleanData();
    }

    @Override
    public void writeToStreamParser(StreamParser parser)
            throws StreamParserException
    {
        super.writeToStreamParser(parser);
        parser.writeIntData(mEditMode);
        parser.writeBooleanData(mIsProcedure);
        parser.writeBooleanData(mAcceptExistingUserLock);
    }

    @Override
    public int getStreamParseableId()
    {
        return 1008;
    }

    /**
     * Package-private fields that default to 0 and false. mIsProcedure is read and written only by
     * the stream methods in this class.
     */
    int mEditMode;
    boolean mIsProcedure;
    boolean mAcceptExistingUserLock;
}
