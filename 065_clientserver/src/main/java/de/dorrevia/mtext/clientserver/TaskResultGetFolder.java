/*
 * Same payload as the folder-tree result, content buffer and server time, reported under its own
 * parseable id, 3009.
 */
package de.dorrevia.mtext.clientserver;

import java.io.ObjectStreamField;

public class TaskResultGetFolder extends TaskResultFolderTree {

    /**
     * An empty array adds no fields of this class to Java serialization.
     */
    private static final ObjectStreamField[] serialPersistentFields = new ObjectStreamField[0];
    // nur TaskResultFolderTree wird überschrieben

    public TaskResultGetFolder(String sTaskId) {
        super(sTaskId);
    }

    @Override
    public void readFromStreamParser(StreamParser parser)
            throws StreamParserException {
        super.readFromStreamParser(parser);
    }

    @Override
    public void writeToStreamParser(StreamParser parser)
            throws StreamParserException {
        super.writeToStreamParser(parser);
    }

    @Override
    public int getStreamParseableId() {
        return 3009;
    }

}
