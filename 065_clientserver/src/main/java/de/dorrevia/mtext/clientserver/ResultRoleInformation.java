/*
 * Describes a role: its short name, full name, dictionary key and read-only flag, added after the
 * key and active flag of ResultUserObjectInformation. Both stream methods call the superclass
 * first, then handle name, full name, dictionary key and read-only flag in that order.
 */
package de.dorrevia.mtext.clientserver;

/**
 * This objects holds basic information about a role.
 */
public class ResultRoleInformation extends ResultUserObjectInformation
    implements StreamParserReadWrite {

    private String mName;
    private String mFullName;
    private Integer mDictKey;
    protected boolean mReadOnly;

    public boolean isReadOnly() {
        return mReadOnly;
    }
    public void setReadOnly(boolean readOnly) {
        mReadOnly = readOnly;
    }
    public ResultRoleInformation() {
        // Defaults are key 0, empty names, active, dictionary key 0 and not read-only.
        this(0, "", "", true, 0, false);
    }

    public ResultRoleInformation(int key, String name, String fullName,
            boolean active, int dictKey, boolean readOnly) {
        super(key, active);
        mName = name;
        mFullName = fullName;
        mReadOnly = readOnly;
        // The int dictKey is autoboxed through setDictKey into the Integer field, so a freshly
        // constructed role never has a null key; only a later setDictKey(null) can store one.
        setDictKey(dictKey);
    }

    public String getName() {
        return mName;
    }
    public void setName(String presentationName) {
        mName = presentationName;
    }
    public String getFullName() {
        return mFullName;
    }
    public void setFullName(String fullName) {
        mFullName = fullName;
    }

    /**
     * @see de.dorrevia.mtext.clientserver.StreamParserReadWrite#writeToStreamParser(de.dorrevia.mtext.clientserver.StreamParser)
     */
    public void writeToStreamParser(StreamParser parser) throws StreamParserException {
        super.writeToStreamParser(parser);
        parser.writeStringData(mName);
        parser.writeStringData(mFullName);
        parser.writeIntData(mDictKey);
        parser.writeBooleanData(mReadOnly);
    }

    /**
     * @see de.dorrevia.mtext.clientserver.StreamParserReadWrite#readFromStreamParser(de.dorrevia.mtext.clientserver.StreamParser)
     */
    public void readFromStreamParser(StreamParser parser) throws StreamParserException {
        super.readFromStreamParser(parser);
        mName = parser.readStringData();
        mFullName = parser.readStringData();
        mDictKey = parser.readIntData();
        mReadOnly = parser.readBooleanData();
    }
    public void setDictKey(Integer dictKey) {
        mDictKey = dictKey;
    }
    public Integer getDictKey() {
        return mDictKey;
    }

}
