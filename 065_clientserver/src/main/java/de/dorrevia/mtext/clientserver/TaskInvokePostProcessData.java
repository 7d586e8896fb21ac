/*
 * Carries the inputs for a post-process extension call: a byte array mMFD, a map of extension
 * context user data and a destination name. They follow the MTextTaskData fields on the stream in
 * that order. The map is written with writeMixedHashMapData and read back with readHashMapData.
 */
package de.dorrevia.mtext.clientserver;

import java.util.Map;

/**
 * Task data class for invoking a post process extension.
 */
public class TaskInvokePostProcessData extends MTextTaskData
{
    private byte[] mMFD;

    /**
     * Raw Map; readFromStreamParser replaces it with whatever readHashMapData returns.
     */
    private Map mExtensionContextUserData;

    private String mDestinationName;

    public TaskInvokePostProcessData()
    {
        super(101);
    }


    public void readFromStreamParser(StreamParser parser) throws StreamParserException
    {
        super.readFromStreamParser(parser);
        mMFD = parser.readBytesData();
        mExtensionContextUserData = parser.readHashMapData();
        mDestinationName = parser.readStringData();
    }

    public void writeToStreamParser(StreamParser parser) throws StreamParserException
    {
        super.writeToStreamParser(parser);
        parser.writeBytesData(mMFD);
        // The second argument is passed as true, while the matching read call takes no such flag.
        parser.writeMixedHashMapData(mExtensionContextUserData, true);
        parser.writeStringData(mDestinationName);
    }

    public int getStreamParseableId()
    {
        return 2054;
    }

    public byte[] getMFD()
    {
        return mMFD;
    }

    public void setMFD(byte[] mFD)
    {
        mMFD = mFD;
    }

    public Map getExtensionContextUserData()
    {
        return mExtensionContextUserData;
    }

    public void setExtensionContextUserData(Map extensionContextUserData)
    {
        mExtensionContextUserData = extensionContextUserData;
    }

    public String getDestinationName()
    {
        return mDestinationName;
    }

    public void setDestinationName(String destinationName)
    {
        mDestinationName = destinationName;
    }
}
