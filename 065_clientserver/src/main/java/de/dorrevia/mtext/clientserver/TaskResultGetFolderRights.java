/*
 * Holds one folder-rights value as a long, plus flags telling whether it comes from a role and
 * whether it is inherited. After the base fields it writes the long and then the two booleans, and
 * reads them back in the same order. It appears both as a standalone result and as an item inside
 * the folder rights list results.
 */
package de.dorrevia.mtext.clientserver;

public class TaskResultGetFolderRights extends TaskResult {
    private long mFolderRights;

    private boolean mFromRole;
    private boolean mInherited;

    /**
     * Used by the list factories when reading items from a stream; all fields start at zero or
     * false.
     */
    public TaskResultGetFolderRights(String ident) {
        super(ident);
    }

    /**
     * Builds a value-only instance with a null task id, for results nested in other lists.
     */
    public TaskResultGetFolderRights(long folderRights, boolean fromRole, boolean inherited) {
        super(null);
        mFolderRights = folderRights;
        mFromRole = fromRole;
        mInherited = inherited;
    }

    public long getFolderRights() {
        return mFolderRights;
    }

    public void setFolderRights(long folderRights) {
        mFolderRights = folderRights;
    }

    @Override
    public int getStreamParseableId() {
        return 3036;
    }

    @Override
    public void writeToStreamParser(StreamParser parser)
            throws StreamParserException {
        super.writeToStreamParser(parser);
        // The order long, fromRole, inherited must match readFromStreamParser.
        parser.writeLongData(mFolderRights);
        parser.writeBooleanData(mFromRole);
        parser.writeBooleanData(mInherited);
    }

    @Override
    public void readFromStreamParser(StreamParser parser)
            throws StreamParserException {
        super.readFromStreamParser(parser);
        mFolderRights = parser.readLongData();
        mFromRole = parser.readBooleanData();
        mInherited = parser.readBooleanData();
    }

    /**
     * @return the fromRole
     */
    public boolean isFromRole() {
        return mFromRole;
    }

    /**
     * @param fromRole the fromRole to set
     */
    public void setFromRole(boolean fromRole) {
        mFromRole = fromRole;
    }

    /**
     * @return the inherited
     */
    public boolean isInherited() {
        return mInherited;
    }

    /**
     * @param inherited the inherited to set
     */
    public void setInherited(boolean inherited) {
        mInherited = inherited;
    }
}
