/*
 * Describes a user by GUID, presentation name, department key and active flag. Unlike the other
 * ResultUserObjectInformation subclasses here, its stream methods do not call the superclass, so
 * the inherited key never goes through the stream. Only four values are written and read, in the
 * order GUID, name, department key, active.
 */
package de.dorrevia.mtext.clientserver;

/**
 * This objects holds basic information about a user.
 */
public class ResultUserInformation extends ResultUserObjectInformation
    implements StreamParserReadWrite {

    private String mGuid;
    private String mPresentationName;
    private int mDepartmentKey;

    public int getDepartmentKey() {
        return mDepartmentKey;
    }


    public void setDepartmentKey(int departmentKey) {
        mDepartmentKey = departmentKey;
    }


    public ResultUserInformation() {
        this("", "", -1, true);
    }

    public ResultUserInformation(String guid, String presentationName, int departmentKey, boolean isActive) {
        // The inherited key is fixed at 0 here. Because the stream methods skip it, an object
        // filled by readFromStreamParser keeps 0 unless setKey is called.
        super(0, isActive);
        mGuid = guid;
        mPresentationName = presentationName;
        mDepartmentKey = departmentKey;
    }

    public String getGuid() {
        return mGuid;
    }
    public void setGuid(String guid) {
        mGuid = guid;
    }
    public String getPresentationName() {
        return mPresentationName;
    }
    public void setPresentationName(String presentationName) {
        mPresentationName = presentationName;
    }

    /**
     * @see de.dorrevia.mtext.clientserver.StreamParserReadWrite#writeToStreamParser(de.dorrevia.mtext.clientserver.StreamParser)
     */
    public void writeToStreamParser(StreamParser parser) throws StreamParserException {
        parser.writeStringData(mGuid);
        parser.writeStringData(mPresentationName);
        // The department key uses writeInt and readInt rather than the writeIntData and
        // readIntData pair used elsewhere, so both sides must keep using the same pair.
        parser.writeInt(mDepartmentKey);
        parser.writeBooleanData(mActive);
    }

    /**
     * @see de.dorrevia.mtext.clientserver.StreamParserReadWrite#readFromStreamParser(de.dorrevia.mtext.clientserver.StreamParser)
     */
    public void readFromStreamParser(StreamParser parser) throws StreamParserException {
        mGuid = parser.readStringData();
        mPresentationName = parser.readStringData();
        mDepartmentKey = parser.readInt();
        mActive = parser.readBooleanData();
    }

}
