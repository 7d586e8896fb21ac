/*
 * Bundles login data for opening a session: user name, password and three flags, all written after
 * the MTextTaskData fields in a fixed order that readFromStreamParser mirrors. The password is
 * kept in encoded form the whole time the object holds it. The stream therefore carries the
 * encoded text, and getPassword decodes it on each call.
 */
package de.dorrevia.mtext.clientserver;

import de.dorrevia.mtext.util.misc.PasswordEncryptor;

/**
 * Task data class for opening a session at the server side.
 * A password is stored encoded when set and decoded when read
 * with getPassword(). 
 */
public class TaskInitData extends MTextTaskData
{
    private String mUserName;
    /**
     * Holds the PasswordEncryptor-encoded form, never the plain text passed to setPassword.
     * readFromStreamParser stores the received string here unchanged.
     */
    private String mPassword;
    private boolean mAutoLogin;
    /** Whether the home folder is created automatically */
    private boolean mAutoCreateHomeFolder = true;
    private boolean mOfflineClient;

    public TaskInitData()
    {
        super(1);
    }

    public String getUserName()
    {
        return mUserName;
    }

    public void setUserName(String value)
    {
        mUserName = value;
    }

    /**
     * Returns the password.
     *  
     * @return password or null if a password has not been set.
     */
    public String getPassword()
    {
        // A null field means no password was set, and null is returned without calling decode.
        if (mPassword == null)
        {
            return null;
        }
        return PasswordEncryptor.decode(mPassword);
    }

    public void setPassword(String value)
    {
        if (value == null)
        {
            mPassword = null;
        }
        else
        {
            mPassword = PasswordEncryptor.encode(value);
        }
    }

    public boolean isAutoLogin()
    {
        return mAutoLogin;
    }

    public void setAutoLogin(boolean value)
    {
        mAutoLogin = value;
    }

    public void readFromStreamParser(StreamParser parser)
            throws StreamParserException
    {
        super.readFromStreamParser(parser);
        mUserName = parser.readStringData();
        // Read straight into the field without decoding, since the writing side sent the already
        // encoded value.
        mPassword = parser.readStringData();
        mAutoLogin = parser.readBooleanData();
        mAutoCreateHomeFolder = parser.readBooleanData();
        // These two flags must stay in the same order as in writeToStreamParser, or the
        // auto-create and offline values would swap.
        mOfflineClient = parser.readBooleanData();
    }

    public void writeToStreamParser(StreamParser parser)
            throws StreamParserException
    {
        super.writeToStreamParser(parser);
        parser.writeStringData(mUserName);
        parser.writeStringData(mPassword);
        parser.writeBooleanData(mAutoLogin);
        parser.writeBooleanData(mAutoCreateHomeFolder);
        parser.writeBooleanData(mOfflineClient);
    }

    public int getStreamParseableId()
    {
        return 1015;
    }

    public boolean isAutoCreateHomeFolder()
    {
        return mAutoCreateHomeFolder;
    }

    public void setAutoCreateHomeFolder(boolean value)
    {
        mAutoCreateHomeFolder = value;
    }

    public void setOfflineClient(boolean value)
    {
        mOfflineClient = value;
    }
    
    public boolean isOfflineClient()
    {
        return mOfflineClient;
    }
}
