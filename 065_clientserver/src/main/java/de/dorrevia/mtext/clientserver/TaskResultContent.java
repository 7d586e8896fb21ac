/*
 * Content entry of a task result that adds no fields to DocumentLinesData. Its stream methods only
 * delegate to the superclass, so it differs only by its stream id.
 */
package de.dorrevia.mtext.clientserver;

import java.io.ObjectStreamField;

/**
 * Content information of a Task result
 */
public class TaskResultContent extends DocumentLinesData {

    /**
     * An empty array means this class adds no fields of its own to default serialization.
     */
    private static final ObjectStreamField[] serialPersistentFields = new ObjectStreamField[0];

    public void readFromStreamParser(StreamParser parser) throws StreamParserException {
        super.readFromStreamParser(parser);
    }

    public void writeToStreamParser(StreamParser parser) throws StreamParserException {
        super.writeToStreamParser(parser);
    }

    public int getStreamParseableId() {
        return 3001;
    }
}
