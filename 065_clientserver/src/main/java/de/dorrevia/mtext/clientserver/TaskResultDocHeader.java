/*
 * Full document header result that extends the simple header with creation, print, change,
 * password, lock, versioning, state and system metadata fields. Most fields are plain values
 * behind accessors. getPassword passes the stored value through PasswordEncryptor.decode, and
 * getSystemMetadata creates an empty SystemMetadata on first access. On the stream these fields
 * follow the superclass's in one fixed order, with dates and metadata sent as objects, so
 * readFromStreamParser must mirror writeToStreamParser exactly.
 */
package de.dorrevia.mtext.clientserver;

import de.dorrevia.mtext.docstore.model.DocumentVersion;
import de.dorrevia.mtext.util.misc.PasswordEncryptor;

import java.util.Date;

/**
 * contains all fields of a document header
 */
public class TaskResultDocHeader extends TaskResultSimpleDocHeader implements StreamParseable {
    /**
     * Dates go through writeObjectData and are cast back to Date when read, so any other object
     * type at that stream position fails with a ClassCastException.
     */
    protected Date mCreated;
    protected String mCreatedBy;
    protected Date mPrinted;
    protected String mPrintedBy;
    protected String mChangedBy;
    protected String mPassword;
    protected int mLockState;
    protected Date mLocked;
    protected String mLockedBySession;
    protected String mLockedByUser;
    protected boolean mHoldLockOnSessionEnd;
    private boolean mVersioning;
    private int mState;

    // System metadata
    private SystemMetadata mSystemMetadata;

    public Date getCreated() {
        return mCreated;
    }

    public void setCreated(Date value) {
        mCreated = value;
    }

    public String getCreatedBy() {
        return mCreatedBy;
    }

    public void setCreatedBy(String value) {
        mCreatedBy = value;
    }

    public Date getPrinted() {
        return mPrinted;
    }

    public void setPrinted(Date value) {
        mPrinted = value;
    }

    public String getPrintedBy() {
        return mPrintedBy;
    }

    public void setPrintedBy(String value) {
        mPrintedBy = value;
    }

    public String getChangedBy() {
        return mChangedBy;
    }

    public void setChangedBy(String value) {
        mChangedBy = value;
    }

    public String getPassword() {
        // Decodes on every call. setPassword, the stream methods and toString use the stored form
        // without decoding.
        return PasswordEncryptor.decode(mPassword);
    }

    public void setPassword(String value) {
        mPassword = value;
    }


    public int getLockState() {
        return mLockState;
    }

    public void setLockState(int value) {
        mLockState = value;
    }

    public Date getLockDate() {
        return mLocked;
    }

    public void setLockDate(Date value) {
        mLocked = value;
    }

    public String getLockedBySession() {
        return mLockedBySession;
    }

    public void setLockedBySession(String value) {
        mLockedBySession = value;
    }

    public String getLockedByUser() {
        return mLockedByUser;
    }

    public void setLockedByUser(String value) {
        mLockedByUser = value;
    }

    public boolean isHoldLockOnSessionEnd() {
        return mHoldLockOnSessionEnd;
    }

    public void setHoldLockOnSessionEnd(boolean value) {
        mHoldLockOnSessionEnd = value;
    }

    public boolean isVersioning() {
        return mVersioning;
    }

    public void setVersioning(boolean value) {
        mVersioning = value;
    }

    public int getState() {
        return mState;
    }

    public void setState(int state) {
        mState = state;
    }

    public boolean isDeleted() {
        // Compares the raw int state with the int value of the DELETED state, so the result
        // depends on setState or a stream read having stored that code.
        return (mState == DocumentVersion.DocumentState.DELETED.getIntState());
    }

    public SystemMetadata getSystemMetadata() {
        // Creates and keeps an empty SystemMetadata on first access, so this getter does not
        // return null and changes made to the returned object stay in this header.
        if (mSystemMetadata == null) {
            mSystemMetadata = new SystemMetadata();
        }
        return mSystemMetadata;
    }

    public void setSystemMetadata(SystemMetadata systemMetadata) {
        mSystemMetadata = systemMetadata;
    }

    /**
     * Superclass fields come first, then these in declaration order. The metadata is written from
     * the raw field, so it is null on the stream if nothing set it and getSystemMetadata was never
     * called.
     */
    public void writeToStreamParser(StreamParser parser) throws StreamParserException {
        super.writeToStreamParser(parser);
        parser.writeObjectData(mCreated, 23);
        parser.writeStringData(mCreatedBy);
        parser.writeObjectData(mPrinted, 23);
        parser.writeStringData(mPrintedBy);
        parser.writeStringData(mChangedBy);
        parser.writeStringData(mPassword);
        parser.writeIntData(mLockState);
        parser.writeObjectData(mLocked, 23);
        parser.writeStringData(mLockedBySession);
        parser.writeStringData(mLockedByUser);
        parser.writeBooleanData(mHoldLockOnSessionEnd);
        parser.writeBooleanData(mVersioning);
        parser.writeIntData(mState);
        parser.writeObjectData(mSystemMetadata, 34);
    }

    public void readFromStreamParser(StreamParser parser) throws StreamParserException {
        super.readFromStreamParser(parser);
        mCreated = (Date) parser.readObjectData();
        mCreatedBy = parser.readStringData();
        mPrinted = (Date) parser.readObjectData();
        mPrintedBy = parser.readStringData();
        mChangedBy = parser.readStringData();
        mPassword = parser.readStringData();
        mLockState = parser.readIntData();
        mLocked = (Date) parser.readObjectData();
        mLockedBySession = parser.readStringData();
        mLockedByUser = parser.readStringData();
        mHoldLockOnSessionEnd = parser.readBooleanData();
        mVersioning = parser.readBooleanData();
        mState = parser.readIntData();
        // If this yields null, the next getSystemMetadata call replaces it with an empty instance.
        mSystemMetadata = (SystemMetadata) parser.readObjectData();
    }

    public int getStreamParseableId() {
        return 3004;
    }

    public String toString() {
        // Starts with the superclass text and adds one labelled line per field. The lock state is
        // printed as its number, and versioning, state and system metadata are left out.
        StringBuffer buf = new StringBuffer(super.toString());
        buf.append("\n");
        buf.append("created: ");
        buf.append(mCreated);
        buf.append("\n");
        buf.append("by: ");
        buf.append(mCreatedBy);
        buf.append("\n");
        buf.append("printed: ");
        buf.append(mPrinted);
        buf.append("\n");
        buf.append("by: ");
        buf.append(mPrintedBy);
        buf.append("\n");
        buf.append("changed: ");
        // The change date comes from the superclass accessor, since this class keeps no such
        // field.
        buf.append(getChanged());
        buf.append("\n");
        buf.append("by: ");
        buf.append(mChangedBy);
        buf.append("\n");
        buf.append("password: ");
        buf.append(mPassword);
        buf.append("\n");
        buf.append("lock state: ");
        buf.append(mLockState);
        buf.append("\n");
        buf.append("locked: ");
        buf.append(mLocked);
        buf.append("\n");
        buf.append("by session: ");
        buf.append(mLockedBySession);
        buf.append("\n");
        buf.append("by user: ");
        buf.append(mLockedByUser);
        buf.append("\n");
        buf.append("hold lock on session end: ");
        buf.append(mHoldLockOnSessionEnd);
        buf.append("\n");
        return buf.toString();
    }
}
