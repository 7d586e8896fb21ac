package de.dorrevia.mtext.clientserver;

import java.io.ObjectStreamField;

/**
 * MTextTask for verifying a user.
 */
public class TaskVerifyUserData extends MTextTaskData {
    // constructor with type information for the task
    /**
     * Constructor for verifying a user.
     */
    public TaskVerifyUserData() {
        super(36);
    }

    /**
     * Constructor passing task type info.
     * 
     * @param execId task info enumeration
     */
    public TaskVerifyUserData(int execId) {
        // Used by subclasses such as TaskVerifySignDocumentData to pass their own exec id.
        super(execId);
    }

    // data
    String mUserName = null;
    String mPassword = null;

    // constants
    // linear ordered uses members
    private final static ObjectStreamField[] serialPersistentFields =
            new ObjectStreamField[] { new ObjectStreamField("mUserName", String.class),
                    new ObjectStreamField("mPassword", String.class),
                    new ObjectStreamField("mAutoLogin", boolean.class) };

    /**
     * Get the name of the user to verify.
     * 
     * @return the user name
     */
    public String getUserName() {
        return mUserName;
    }

    /**
     * Set the name of the user to verify.
     * 
     * @param value the user name
     */
    public void setUserName(String value) {
        mUserName = value;
    }

    /**
     * Get the password of the user to verify.
     * 
     * @return the password
     */
    public String getPassword() {
        return mPassword;
    }

    /**
     * Set the password of the user to verify.
     * 
     * @param value the password
     */
    public void setPassword(String value) {
        mPassword = value;
    }

    /**
     * The order after the parent data is user name, password, then the auto-login flag.
     * writeToStreamParser writes the same order. A subclass that reads more fields must call this
     * method first.
     */
    @Override
    public void readFromStreamParser(StreamParser streamParser) throws StreamParserException {
        super.readFromStreamParser(streamParser);

        mUserName = streamParser.readStringData();
        mPassword = streamParser.readStringData();
        mAutoLogin = streamParser.readBooleanData();
    }

    @Override
    public void writeToStreamParser(StreamParser streamParser) throws StreamParserException {
        super.writeToStreamParser(streamParser);

        streamParser.writeStringData(mUserName);
        streamParser.writeStringData(mPassword);
        streamParser.writeBooleanData(mAutoLogin);
    }

    @Override
    public int getStreamParseableId() {
        return 1026;
    }

    /**
     * Declared after the stream methods, but read and written third, right after the password.
     */
    private boolean mAutoLogin;

    public boolean getAutoLogin() {
        return mAutoLogin;
    }

    public void setAutoLogin(boolean autoLogin) {
        mAutoLogin = autoLogin;
    }
}
