/*
 * Extends the user-verification task data with a line string and uses its own ids: 37 passed to
 * the superclass and 1027 as the parseable id. Its stream methods only delegate to
 * TaskVerifyUserData.
 */
package de.dorrevia.mtext.clientserver;

import java.io.ObjectStreamField;

/**
 * MTextTask for verifying a user when signing a document.
 */
public class TaskVerifySignDocumentData extends TaskVerifyUserData {

    /**
     * Constructor for verifying a user.
     */
    public TaskVerifySignDocumentData() {
        super(37);
    }

    private final static ObjectStreamField[] serialPersistentFields = new ObjectStreamField[] {};

    /**
     * This field is reached only through its accessors. The stream methods do not write or read
     * it, so it is not part of the streamed form.
     */
    String mLine;

    public void setLine(String line)
    {
        mLine = line;
    }

    public String getLine()
    {
        return mLine;
    }

    @Override
    public void readFromStreamParser(StreamParser streamParser) throws StreamParserException {
        super.readFromStreamParser(streamParser);
    }

    @Override
    public void writeToStreamParser(StreamParser streamParser) throws StreamParserException {
        super.writeToStreamParser(streamParser);
    }

    @Override
    public int getStreamParseableId() {
        return 1027;
    }

}
