/*
 * Abstract base for folder tasks, holding a folder name, a parent path and a flag that disables
 * permission checks. These three fields are written after the base task fields and read back in
 * the same order. Subclasses call super first and append their own fields after them.
 */
package de.dorrevia.mtext.clientserver;

import java.io.ObjectStreamField;

public abstract class TaskFolderOpData
        extends MTextTaskData
{
    public String getFolder()
    {
        return mFolder;
    }

    public void setFolder(String value)
    {
        mFolder = value;
    }

    public String getParentPath()
    {
        return mParent;
    }

    public void setParentPath(String value)
    {
        mParent = value;
    }

    public boolean isPermissionCheckDisabled()
    {
        return mPermissionCheckDisabled;
    }

    public void setPermissionCheckDisabled(
            boolean permissionCheckDisabled)
    {
        mPermissionCheckDisabled = permissionCheckDisabled;
    }

    @Override
    public void readFromStreamParser(StreamParser parser)
            throws StreamParserException
    {
        super.readFromStreamParser(parser);
        mFolder = parser.readStringData();
        mParent = parser.readStringData();
        mPermissionCheckDisabled = parser.readBooleanData();
    }

    @Override
    public void writeToStreamParser(StreamParser parser)
            throws StreamParserException
    {
        super.writeToStreamParser(parser);
        parser.writeStringData(mFolder);
        parser.writeStringData(mParent);
        parser.writeBooleanData(mPermissionCheckDisabled);
    }

    /**
     * If Java serialization is applied to this class, it saves exactly these three fields under
     * these names. A renamed field must be renamed here too.
     */
    private static final ObjectStreamField[] serialPersistentFields =
            {
                new ObjectStreamField(
                        "mFolder",
                        String.class),
                new ObjectStreamField(
                        "mParent",
                        String.class),
                new ObjectStreamField(
                        "mPermissionCheckDisabled",
                        Boolean.TYPE)
            };

    /**
     * The public constructor uses task id 8; the protected one lets each subclass supply its own.
     */
    public TaskFolderOpData()
    {
        super(8);
    }

    protected TaskFolderOpData(int taskId)
    {
        super(taskId);
    }

    /**
     * Protected so subclasses can use them directly. The strings default to null and the
     * permission flag to false.
     */
    protected String mFolder;
    protected String mParent;
    protected boolean mPermissionCheckDisabled;
}
