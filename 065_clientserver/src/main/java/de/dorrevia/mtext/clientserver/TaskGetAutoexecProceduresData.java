/*
 * Folder task that names an autoexec procedure and an optional procedure target type, appended
 * after the inherited folder fields. The target type travels as its enum ordinal, with -1 written
 * for none. Reader and writer must therefore share the same order of AutoexecProcedureTargetType
 * constants.
 */
package de.dorrevia.mtext.clientserver;

import de.dorrevia.mtext.docstore.model.AutoexecProcedureTargetType;

public class TaskGetAutoexecProceduresData
        extends TaskFolderOpData
{

    public TaskGetAutoexecProceduresData()
    {
        super(73);
    }

    /**
     * Public constructor for callers that need a task id other than 73.
     */
    public TaskGetAutoexecProceduresData(int taskId)
    {
        super(taskId);
    }

    @Override
    public void readFromStreamParser(StreamParser parser)
            throws StreamParserException
    {
        super.readFromStreamParser(parser);

        mProcedureName = parser.readStringData();

        // a negative ordinal stands for no target type
        int ordinal = parser.readIntData();
        // Example: ordinal 0 maps to the first constant and -1 to null. An ordinal at or beyond
        // the number of constants throws ArrayIndexOutOfBoundsException, and reordering the
        // constants silently changes which type a sent value means.
        mAutoexecProcedureTargetType =
                ordinal >= 0
                        ? AutoexecProcedureTargetType.values()[ordinal]
                        : null;
    }

    @Override
    public void writeToStreamParser(StreamParser parser)
            throws StreamParserException
    {
        super.writeToStreamParser(parser);

        parser.writeStringData(mProcedureName);

        // A null type is written as -1, which the read side turns back into null.
        int ordinal =
                mAutoexecProcedureTargetType != null
                        ? mAutoexecProcedureTargetType.ordinal()
                        : -1;
        parser.writeIntData(ordinal);
    }

    @Override
    public int getStreamParseableId()
    {
        return 1045;
    }

    public String getProcedureName()
    {
        return mProcedureName;
    }

    public void setProcedureName(
            String procedureName)
    {
        mProcedureName = procedureName;
    }

    public AutoexecProcedureTargetType getAutoexecProcedureTargetType()
    {
        return mAutoexecProcedureTargetType;
    }

    public void setAutoexecProcedureTargetType(
            AutoexecProcedureTargetType autoexecProcedureTargetType)
    {
        this.mAutoexecProcedureTargetType = autoexecProcedureTargetType;
    }

    private String mProcedureName;
    private AutoexecProcedureTargetType mAutoexecProcedureTargetType;
}
