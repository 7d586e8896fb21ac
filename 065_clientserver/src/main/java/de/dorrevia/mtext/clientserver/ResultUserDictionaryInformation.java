/*
 * Describes a user dictionary by name, parent key and read-only flag, on top of the inherited key
 * and active flag. Streaming writes the superclass part first, then name, parent key and read-only
 * flag, and reading takes them back in the same order.
 */
package de.dorrevia.mtext.clientserver;

/**
 * This objects holds basic information about a user dictionary.
 */
public class ResultUserDictionaryInformation extends ResultUserObjectInformation
    implements StreamParserReadWrite {

    protected String mName;
    protected Integer mParentKey;
    protected boolean mReadOnly;

    public ResultUserDictionaryInformation() {
        // Defaults are key 0, empty name, parent key 0 and not read-only.
        this(0, "", 0, false);
    }

    public ResultUserDictionaryInformation(int key, String name, int parentKey, boolean readOnly) {
        // Every instance starts active, because this constructor takes no active argument. The
        // flag changes only through setActive or by reading from a stream.
        super(key, true);
        mName = name;
        mReadOnly = readOnly;
        setParentKey(parentKey);
    }

    public boolean isReadOnly() {
        return mReadOnly;
    }
    public void setReadOnly(boolean readOnly) {
        mReadOnly = readOnly;
    }

    public String getName() {
        return mName;
    }
    public void setName(String presentationName) {
        mName = presentationName;
    }

    /**
     * @see de.dorrevia.mtext.clientserver.StreamParserReadWrite#writeToStreamParser(de.dorrevia.mtext.clientserver.StreamParser)
     */
    public void writeToStreamParser(StreamParser parser) throws StreamParserException {
        super.writeToStreamParser(parser);
        parser.writeStringData(mName);
        parser.writeIntData(mParentKey);
        parser.writeBooleanData(mReadOnly);
    }

    /**
     * @see de.dorrevia.mtext.clientserver.StreamParserReadWrite#readFromStreamParser(de.dorrevia.mtext.clientserver.StreamParser)
     */
    public void readFromStreamParser(StreamParser parser) throws StreamParserException {
        super.readFromStreamParser(parser);
        mName = parser.readStringData();
        mParentKey = parser.readIntData();
        mReadOnly = parser.readBooleanData();
    }

    public void setParentKey(Integer dictKey) {
        mParentKey = dictKey;
    }
    public Integer getParentKey() {
        return mParentKey;
    }

}
