package de.dorrevia.mtext.clientserver;

import java.io.ObjectStreamField;

/**
 * Implementation of the socket-based communication class for tasks requesting
 * an MFD document.
 */
public class TaskGetMfdDocumentData extends MTextTaskData {

    /**
     * The oms split ID of the OMS document
     */
    protected Long mOmsSplitId;
    
    /**
     * The user name to access the OMS
     */
    protected String mUsername;

    /**
     * The password to access the OMS
     */
    protected String mPassword;

    /**
     * Java serialization uses this list instead of the default field list when the class is
     * serializable. The stream parser methods below do not use it.
     */
    private static final ObjectStreamField[] serialPersistentFields = {new ObjectStreamField("mOmsSplitId",
            Long.class), new ObjectStreamField("mUsername", String.class),
            new ObjectStreamField("mPassword", String.class)};

    /**
     * Initializes a new object
     */
    public TaskGetMfdDocumentData() {
        // The task id goes to the superclass; the split id, user name and password follow.
        super(103);
    }

    /**
     * @return the {@linkplain #mOmsSplitId}
     */
    public Long getOmsSplitId() {
        return mOmsSplitId;
    }

    /**
     * @param omsSplitId the {@linkplain #mOmsSplitId} to set
     */
    public void setOmsSplitId(Long omsSplitId) {
        this.mOmsSplitId = omsSplitId;
    }

    /**
     * @return the {@linkplain #mUsername}
     */
    public String getUsername() {
        return mUsername;
    }

    /**
     * @param username the {@linkplain #mUsername} to set
     */
    public void setUsername(String username) {
        this.mUsername = username;
    }

    /**
     * @return the {@linkplain #mPassword}
     */
    public String getPassword() {
        return mPassword;
    }

    /**
     * @param password the {@linkplain #mPassword} to set
     */
    public void setPassword(String password) {
        this.mPassword = password;
    }

    public void readFromStreamParser(StreamParser parser) throws StreamParserException {
        super.readFromStreamParser(parser);

        // The order must match writeToStreamParser: split id, user name, password.
        mOmsSplitId = parser.readLongData();
        mUsername = parser.readStringData();
        mPassword = parser.readStringData();
    }

    public void writeToStreamParser(StreamParser parser) throws StreamParserException {
        super.writeToStreamParser(parser);

        // The split id is written as a long, after the superclass fields and before the
        // credentials.
        parser.writeLongData(mOmsSplitId);
        parser.writeStringData(mUsername);
        parser.writeStringData(mPassword);
    }

    public int getStreamParseableId() {
        return 2056;
    }

}
