package de.dorrevia.mtext.clientserver;

import de.dorrevia.mtext.runtime.EditHash;

import java.io.File;

/**
 * Program execution result.
 * Am edit hash may be set for the execution result.
 */
public class TaskResultExecutePgm extends TaskResult
{
    // The edit hash data as an application result.
    private final EditHashData mEditHashData = new EditHashData();

    // The return code set by the executed program.
    private int mPgmReturnCode;
    
    public TaskResultExecutePgm(String ident)
    {
        super(ident);
    }
  
    public void readFromStreamParser(StreamParser parser) throws StreamParserException
    {
        super.readFromStreamParser(parser);
        
        // The edit hash data comes before the return code, and writeToStreamParser keeps the same
        // order.
        mEditHashData.readFromStreamParser(parser);
        
        mPgmReturnCode = parser.readIntData();
    }

    public void writeToStreamParser(StreamParser parser) throws StreamParserException
    {
        // Write task result information common to all task results:
        super.writeToStreamParser(parser);
        
        mEditHashData.writeToStreamParser(parser);
        
        parser.writeIntData(mPgmReturnCode);
    }
    
    public int getStreamParseableId()
    {
        return 3030;
    }
    
    /**
     * Both overloads delegate to mEditHashData, which is final and created with the instance, so
     * it is never null.
     */
    public EditHash getEditHash(File mtextWork, String hashFileName, String encoding)
    {
        return mEditHashData.getEditHash(mtextWork, hashFileName, encoding);
    }
    
    /**
     * Returns the edit hash read from the specified file.
     */
    public EditHash getEditHash(File hashFileName, String encoding)
    {
        return mEditHashData.getEditHash(hashFileName, encoding);
    }

    /**
     * Sets the edit hash to be used as result for this operation.
     */
    public void setEditHash(EditHash editHash)
    {
        // Replaces the hash inside mEditHashData; the holder object stays the same.
        mEditHashData.setEditHash(editHash);
    }

    /**
     * @return the pgmReturnCode
     */
    public int getPgmReturnCode()
    {
        // Zero until it is set or read from a stream.
        return mPgmReturnCode;
    }

    /**
     * @param returnCode the pgmReturnCode to set
     */
    public void setPgmReturnCode(int returnCode)
    {
        mPgmReturnCode = returnCode;
    }
}
