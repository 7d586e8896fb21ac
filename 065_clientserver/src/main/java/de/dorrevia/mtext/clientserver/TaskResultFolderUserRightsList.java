/*
 * Returns user/rights pairs as two parallel ParseableLists, kept aligned by add so that index i in
 * each belongs together. The whole rights list is written after the base fields, then the whole
 * user list, and reading uses the same order. getCount uses the rights list's size, and getUser
 * indexes the user list, so both depend on add being the only way entries enter.
 */
package de.dorrevia.mtext.clientserver;

public class TaskResultFolderUserRightsList extends TaskResult {
    /**
     * This factory creates placeholder items during reading; rights items inherit this result's
     * task id.
     */
    private final ParseableList<TaskResultGetFolderRights> mRights = new ParseableList<TaskResultGetFolderRights>() {

        @Override
        public TaskResultGetFolderRights createItemInstance() {
            return new TaskResultGetFolderRights(TaskResultFolderUserRightsList.this.getTaskId());
        }
    };

    private final ParseableList<ResultUserInformation> mUsers = new ParseableList<ResultUserInformation>() {

        @Override
        public ResultUserInformation createItemInstance() {
            return new ResultUserInformation();
        }
    };

    public TaskResultFolderUserRightsList(String ident) {
        super(ident);
    }

    @Override
    public void writeToStreamParser(StreamParser parser)
            throws StreamParserException {
        super.writeToStreamParser(parser);
        mRights.writeToStreamParser(parser);
        mUsers.writeToStreamParser(parser);
    }

    @Override
    public void readFromStreamParser(StreamParser parser)
            throws StreamParserException {
        super.readFromStreamParser(parser);
        mRights.readFromStreamParser(parser);
        mUsers.readFromStreamParser(parser);
    }

    @Override
    public int getStreamParseableId() {
        return 3037;
    }

    public int getCount() {
        return mRights.size();
    }

    public TaskResultGetFolderRights getRights(int index) {
        return mRights.get(index);
    }

    public ResultUserInformation getUser(int index) {
        return mUsers.get(index);
    }

    public void add(ResultUserInformation user,
            TaskResultGetFolderRights rights) {
        // Rights and user are appended together so that their indexes stay paired.
        mRights.add(rights);
        mUsers.add(user);
    }
}
