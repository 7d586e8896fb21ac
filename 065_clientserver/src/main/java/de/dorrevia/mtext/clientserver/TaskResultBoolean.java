/*
 * Task result carrying one boolean, false until set, which is written and read right after the
 * base fields.
 */
package de.dorrevia.mtext.clientserver;

import java.io.ObjectStreamField;

/**
 * contains a boolean value
 *
 */
public class TaskResultBoolean extends TaskResult {
    /**
     * Lists only mValue; the inherited fields are covered by TaskResult's own list.
     */
    private static final ObjectStreamField[] serialPersistentFields = {
            new ObjectStreamField("mValue", boolean.class)
    };

    protected boolean mValue;

    public TaskResultBoolean(String taskID) {
        super(taskID);
    }

    public boolean getValue() {
        return mValue;
    }

    public void setValue(boolean value) {
        mValue = value;
    }

    /**
     * The base fields are read first, so the boolean is taken from the position where
     * writeToStreamParser put it.
     */
    public void readFromStreamParser(StreamParser parser) throws StreamParserException {
        super.readFromStreamParser(parser);
        mValue = parser.readBooleanData();
    }

    public void writeToStreamParser(StreamParser parser) throws StreamParserException {
        super.writeToStreamParser(parser);
        parser.writeBooleanData(mValue);
    }

    public int getStreamParseableId() {
        return 3029;
    }
}
