/*
 * Returns role/rights pairs as two parallel ParseableLists, kept aligned by add so that index i of
 * each list belongs together. The whole rights list is written after the base fields, followed by
 * the whole role list, and reading follows the same order. getCount reports the rights list's
 * size, which getRole shares only while both lists grow together.
 */
package de.dorrevia.mtext.clientserver;

public class TaskResultFolderRoleRightsList extends TaskResult {
    /**
     * The factory builds empty items while the list is read; each new rights item takes this
     * result's task id.
     */
    private final ParseableList<TaskResultGetFolderRights> mRights = new ParseableList<TaskResultGetFolderRights>() {

        @Override
        public TaskResultGetFolderRights createItemInstance() {
            return new TaskResultGetFolderRights(TaskResultFolderRoleRightsList.this.getTaskId());
        }
    };

    private final ParseableList<ResultRoleInformation> mRole = new ParseableList<ResultRoleInformation>() {

        @Override
        public ResultRoleInformation createItemInstance() {
            return new ResultRoleInformation();
        }
    };

    public TaskResultFolderRoleRightsList(String ident) {
        super(ident);
    }

    @Override
    public void writeToStreamParser(StreamParser parser)
            throws StreamParserException {
        super.writeToStreamParser(parser);
        mRights.writeToStreamParser(parser);
        mRole.writeToStreamParser(parser);
    }

    @Override
    public void readFromStreamParser(StreamParser parser)
            throws StreamParserException {
        super.readFromStreamParser(parser);
        mRights.readFromStreamParser(parser);
        mRole.readFromStreamParser(parser);
    }

    @Override
    public int getStreamParseableId() {
        return 3038;
    }

    public int getCount() {
        return mRights.size();
    }

    public TaskResultGetFolderRights getRights(int index) {
        return mRights.get(index);
    }

    public ResultRoleInformation getRole(int index) {
        return mRole.get(index);
    }

    public void add(ResultRoleInformation role,
            TaskResultGetFolderRights rights) {
        // Both lists are appended in one step, keeping the indexes paired.
        mRights.add(rights);
        mRole.add(role);
    }
}
