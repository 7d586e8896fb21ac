/*
 * Holds the fields shared by document operations: folder and document names with their database
 * ids, a local document id, an encoded password, title, description, a validity date, and lock and
 * privilege flags. The ids start at -1 and are later set by the caller or copied from a
 * TaskResultDocumentOp in setResult, which may also replace the document name.
 * readFromStreamParser and writeToStreamParser handle all eleven fields in one fixed order after
 * the inherited fields. Subclasses append their own fields after these.
 */
package de.dorrevia.mtext.clientserver;

import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.mtext.util.misc.PasswordEncryptor;

import java.util.Date;

public abstract class TaskDocumentOpData extends MTextTaskData
{

    protected String mFolder;
    protected String mDocument;
    protected String mPassword;
    private String mDescription;
    private String mTitle;

    /**
     * Object id of folder in database.
     */
    protected long mFolderId;

    /**
     *  Object id of document in database.
     */
    protected long mDocumentId;
    /**
     * Like the other two ids, it is -1 until it is set.
     */
    protected long mLocalDocumentId;
    protected Date mValidAt = null;
    protected boolean mHoldLockOnSessionEnd;
    private boolean mPrivilegedMode;

    /**
     * Uses the generic EXID_DOCOP; subclasses choose their own exid through the protected
     * constructor. Both constructors call init.
     */
    public TaskDocumentOpData()
    {
        super(EXID_DOCOP);
        init();
    }

    protected TaskDocumentOpData(int execId)
    {
        super(execId);
        init();
    }

    /**
     * Marks the folder, document and local ids as unset with -1.
     */
    protected void init()
    {
        mFolderId = -1;
        mDocumentId = -1;
        mLocalDocumentId = -1;
    }

    public String getFolder()
    {
        return mFolder;
    }

    /**
     * Sets the name and the id together; setFolderId changes only the id.
     */
    public void setFolder(String value, long id)
    {
        mFolder = value;
        mFolderId = id;
    }

    public String getDocument()
    {
        return mDocument;
    }

    /**
     * Sets the name, the server id and the local id in one call.
     */
    public void setDocument(String value, long id, long localId)
    {
        mDocument = value;
        mDocumentId = id;
        mLocalDocumentId = localId;
    }

    public String getPassword()
    {
        return mPassword;
    }

    /**
     * Encrypts the string given as password and uses that
     * as task's password.
     * <p/>
     * The password is converted to upper case before the encryption takes
     * place, so the password is not case sensitive.
     *
     * @param value the plain password, may be null
     */
    public void setPassword(String value)
    {
        // For example, "abc" and "ABC" both become "ABC" before encoding, so they store the same
        // value. getPassword and the stream carry whatever this method stored, which is the
        // encoded form.
        mPassword = (value == null ? null : PasswordEncryptor.encode(value.toUpperCase()));
    }

    public long getDocumentId()
    {
        return mDocumentId;
    }

    public void setDocumentId(long value)
    {
        mDocumentId = value;
    }

    public long getLocalDocumentId()
    {
        return mLocalDocumentId;
    }

    public void setLocalDocumentId(long value)
    {
        mLocalDocumentId = value;
    }

    public long getFolderId()
    {
        return mFolderId;
    }

    public void setFolderId(long value)
    {
        mFolderId = value;
    }

    public void setResult(TaskResult value)
    {
        // Copies the folder id, the document id and, when it is non-null, the document name from a
        // TaskResultDocumentOp, so this task reflects the server's values. Other result types are
        // only stored. The base setResult runs in every case.
        if (value instanceof TaskResultDocumentOp && value.getReturnCode() != 5011) {
            // When the document already exists (return code 5011) the folder and document id
            // entered here are kept instead of being replaced by the existing document's values.
            mFolderId = ((TaskResultDocumentOp)value).getFolderId();
            mDocumentId = ((TaskResultDocumentOp)value).getDocumentId();

            String newName = ((TaskResultDocumentOp)value).getDocumentName();
            if (newName != null) mDocument = newName;
        }

        super.setResult(value);
    }

    public String getDescription()
    {
        return mDescription;
    }

    public void setDescription(String value)
    {
        mDescription = value;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public boolean isHoldLockOnSessionEnd()
    {
        return mHoldLockOnSessionEnd;
    }


    public void setHoldLockOnSessionEnd(boolean value)
    {
        this.mHoldLockOnSessionEnd = value;
    }

    public Date getValidAt() {
        return mValidAt;
    }

    public void setValidAt(Date validAt) {
        this.mValidAt = validAt;
    }

    @Override
    public void readFromStreamParser(StreamParser parser) throws StreamParserException
    {
        super.readFromStreamParser(parser);

        mFolder = parser.readStringData();
        mDocument = parser.readStringData();
        mPassword = parser.readStringData();
        mFolderId = parser.readLongData();
        mDocumentId = parser.readLongData();
        mLocalDocumentId = parser.readLongData();
        mTitle = parser.readStringData();
        mDescription = parser.readStringData();
        mHoldLockOnSessionEnd = parser.readBooleanData();
        // The validity date travels as a generic object and is cast back to Date; it may be null.
        mValidAt = (Date)parser.readObjectData();
        mPrivilegedMode = parser.readBooleanData();
    }

    @Override
    public void writeToStreamParser(StreamParser parser) throws StreamParserException
    {
        super.writeToStreamParser(parser);

        parser.writeStringData(mFolder);
        parser.writeStringData(mDocument);
        parser.writeStringData(mPassword);
        parser.writeLongData(mFolderId);
        parser.writeLongData(mDocumentId);
        parser.writeLongData(mLocalDocumentId);
        parser.writeStringData(mTitle);
        parser.writeStringData(mDescription);
        parser.writeBooleanData(mHoldLockOnSessionEnd);
        parser.writeObjectData(mValidAt, 23);
        parser.writeBooleanData(mPrivilegedMode);
    }

    @Override
    public void writeDebugTraceInfo()
    {
        // Builds the message only when tracing is on. For example, folder "Main" and document
        // "Letter" give "Task <SimpleName> 3 (Main\Letter)". The backslash is added only when the
        // folder does not already end with one.
        if (Debug.isTraceEnabled())
        {
            StringBuffer message = new StringBuffer();
            message.append("Task ");
            message.append(Debug.getSimpleClassName(this.getClass()));
            message.append(" ");
            message.append(mExecId);

            message.append(" (");
            message.append(mFolder);
            if (mFolder != null && !mFolder.endsWith("\\"))
            message.append("\\");
            message.append(mDocument);
            message.append(")");
            Debug.message(message.toString(), 5);
        }
    }

    /**
     * For privileged users this flag tells the server to ignore all
     * access right checks.
     */
    public boolean isPrivilegedMode()
    {
        return mPrivilegedMode;
    }

    /**
     * For privileged users this flag tells the server to ignore all
     * access right checks.
     */
    public void setPrivilegedMode(boolean value)
    {
        mPrivilegedMode = value;
    }
}
