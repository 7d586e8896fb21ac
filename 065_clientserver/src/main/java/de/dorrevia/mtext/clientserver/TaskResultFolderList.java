/*
 * Task result holding one TaskResultContent of text lines plus a has-docs flag. It writes the
 * content object and then the flag after the base fields.
 */
package de.dorrevia.mtext.clientserver;

import java.io.ObjectStreamField;

public class TaskResultFolderList extends TaskResult {
    /**
     * Java serialization covers exactly the content and the flag.
     */
    private static final ObjectStreamField[] serialPersistentFields = {
            new ObjectStreamField("mContent", TaskResultContent.class),
            new ObjectStreamField("mHasDocs", Boolean.TYPE)
    };

    protected TaskResultContent mContent = new TaskResultContent();
    protected boolean mHasDocs = false;

    public TaskResultFolderList(String sTaskId) {
        super(sTaskId);
    }

    // adds the supplied string as a main text line to mContent
    public void addLine(String s) {
        mContent.addMainTextContentLine(s);
    }

    @Override
    public int getContentCount() {
        // There is always exactly one content block, so every index maps to mContent.
        return 1;
    }

    @Override
    public TaskResultContent getContent(int iIdx) {
        return mContent;
    }

    public void setHasDocs(boolean val) {
        mHasDocs = val;
    }

    public boolean getHasDocs() {
        return mHasDocs;
    }

    @Override
    public void readFromStreamParser(StreamParser parser)
            throws StreamParserException {
        super.readFromStreamParser(parser);
        // Reading replaces the initial empty content with the parsed one; the order matches the
        // write order.
        mContent = (TaskResultContent) parser.readObjectData();
        mHasDocs = parser.readBooleanData();
    }

    @Override
    public void writeToStreamParser(StreamParser parser)
            throws StreamParserException {
        super.writeToStreamParser(parser);
        parser.writeObjectData(mContent,
                3001);
        parser.writeBooleanData(mHasDocs);
    }

    @Override
    public int getStreamParseableId() {
        return 3007;
    }
}
