/*
 * Carries one attribute definition across the client/server stream: its name, dictionary key,
 * read-only, encrypted and compressed flags, and an int type. These sit on top of the key and
 * active flag of ResultUserObjectInformation. readFromStreamParser and writeToStreamParser each
 * call the superclass first, so the key and active flag come before this class's fields on the
 * wire. Both methods must keep the same field order for a written object to read back correctly.
 */
package de.dorrevia.mtext.clientserver;

/**
 * This objects holds basic information about an attribute definition.
 */
public class ResultAttributeDefinitionInformation extends ResultUserObjectInformation implements
        StreamParserReadWrite {

    protected String mName;
    protected Integer  mDictionaryKey;
    protected boolean mReadOnly;
    protected boolean mEncrypted;
    protected boolean mCompressed;
    protected int mAttributeType;

    public ResultAttributeDefinitionInformation() {
        // Defaults are key 0, active, empty description and name, dictionary key -1, all three
        // flags false and type 0. The description argument is accepted but not stored anywhere in
        // this class, since only key and active go to the superclass.
        this(0, true, "", "", -1, false, false, false, 0);
    }

    public ResultAttributeDefinitionInformation(int key, boolean active,
            String description, String name, Integer dictionaryKey, boolean readOnly,
            boolean encrypted, boolean compressed, int attributeType) {
        super(key, active);
        mName = name;
        mDictionaryKey = dictionaryKey;
        mReadOnly = readOnly;
        mEncrypted = encrypted;
        mCompressed = compressed;
        mAttributeType = attributeType;
    }

    public int getAttributeType() {
        return mAttributeType;
    }
    public Integer getDictionaryKey() {
        return mDictionaryKey;
    }
    public String getName() {
        return mName;
    }
    public boolean isCompressed() {
        return mCompressed;
    }
    public boolean isEncrypted() {
        return mEncrypted;
    }
    public boolean isReadOnly() {
        return mReadOnly;
    }

    /**
     * @see de.dorrevia.mtext.clientserver.StreamParserReadWrite#readFromStreamParser(de.dorrevia.mtext.clientserver.StreamParser)
     */
    @Override
    public void readFromStreamParser(StreamParser parser) throws StreamParserException {
        super.readFromStreamParser(parser);
        // The field order here mirrors writeToStreamParser: name, dictionary key, then the flags
        // read-only, encrypted and compressed, then type. Changing one side without the other
        // shifts every later value.
        mName = parser.readStringData();
        mDictionaryKey = parser.readIntData();
        mReadOnly = parser.readBooleanData();
        mEncrypted = parser.readBooleanData();
        mCompressed = parser.readBooleanData();
        mAttributeType = parser.readIntData();
    }

    public void setAttributeType(int attributeType) {
        mAttributeType = attributeType;
    }

    public void setCompressed(boolean compressed) {
        mCompressed = compressed;
    }

    public void setDictionaryKey(Integer dictionaryKey) {
        mDictionaryKey = dictionaryKey;
    }

    public void setEncrypted(boolean encrypted) {
        mEncrypted = encrypted;
    }

    public void setName(String name) {
        mName = name;
    }

    public void setReadOnly(boolean readOnly) {
        mReadOnly = readOnly;
    }

    /**
     * @see de.dorrevia.mtext.clientserver.StreamParserReadWrite#writeToStreamParser(de.dorrevia.mtext.clientserver.StreamParser)
     */
    @Override
    public void writeToStreamParser(StreamParser parser) throws StreamParserException {
        super.writeToStreamParser(parser);
        parser.writeStringData(mName);
        parser.writeIntData(mDictionaryKey);
        parser.writeBooleanData(mReadOnly);
        parser.writeBooleanData(mEncrypted);
        parser.writeBooleanData(mCompressed);
        parser.writeIntData(mAttributeType);
    }

}
