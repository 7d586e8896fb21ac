package de.dorrevia.mtext.clientserver;

import java.io.ObjectStreamField;

/**
 * Implementation of the socket-based communication class for tasks requesting
 * the OMS state.
 */
public class TaskGetOmsStateData extends MTextTaskData {

    /**
     * The ID of the OMS to retrieve the state for
     */
    protected String mOmsId;
    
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
    private static final ObjectStreamField[] serialPersistentFields = {new ObjectStreamField("mOmsId", String.class),
            new ObjectStreamField("mUsername", String.class), new ObjectStreamField("mPassword", String.class)};

    /**
     * Initializes a new object
     */
    public TaskGetOmsStateData() {
        // The task id goes to the superclass; the OMS id and the credentials follow.
        super(99);
    }

    /**
     * @return the {@linkplain #mOmsId}
     */
    public String getOmsId() {
        return mOmsId;
    }
    
    /**
     * @param omsId the {@linkplain #mOmsId} to set
     */
    public void setOmsId(String omsId) {
        this.mOmsId = omsId;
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

        // The order must match writeToStreamParser: OMS id, user name, password.
        mOmsId = parser.readStringData();
        mUsername = parser.readStringData();
        mPassword = parser.readStringData();
    }
    
    public void writeToStreamParser(StreamParser parser) throws StreamParserException
    {
        super.writeToStreamParser(parser);
        
        // The OMS id comes first, so the reader can take it before the credentials.
        parser.writeStringData(mOmsId);
        parser.writeStringData(mUsername);
        parser.writeStringData(mPassword);
    }

    public int getStreamParseableId() {
        return 2052;
    }
    
}
