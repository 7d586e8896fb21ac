/*
 * A base record of a key and an active flag that the other Result...Information classes extend.
 * The subclasses here that call its read and write methods call them first, so these two values,
 * key before active, lead their stream layout.
 */
package de.dorrevia.mtext.clientserver;

/**
 * This objects holds basic information about a user object.
 */
public class ResultUserObjectInformation implements StreamParserReadWrite {
    /**
     * The object key.
     */
    protected int mKey;

    protected boolean mActive;

    public boolean isActive() {
        return mActive;
    }

    public void setActive(boolean active) {
        mActive = active;
    }

    /**
     * There is no no-argument constructor, so every subclass must pass a key and an active flag
     * up, as their default constructors do.
     */
    public ResultUserObjectInformation(int key, boolean active) {
        mKey = key;
        mActive = active;
    }

    public int getKey() {
        return mKey;
    }
    public void setKey(int ident) {
        mKey = ident;
    }
    /**
     * @see de.dorrevia.mtext.clientserver.StreamParserReadWrite#readFromStreamParser(de.dorrevia.mtext.clientserver.StreamParser)
     */
    public void readFromStreamParser(StreamParser parser) throws StreamParserException {
        mKey = parser.readIntData();
        mActive = parser.readBooleanData();
    }

    /**
     * @see de.dorrevia.mtext.clientserver.StreamParserReadWrite#writeToStreamParser(de.dorrevia.mtext.clientserver.StreamParser)
     */
    public void writeToStreamParser(StreamParser parser) throws StreamParserException {
        parser.writeIntData(mKey);
        parser.writeBooleanData(mActive);
    }


}
