/*
 * Carries a request to run a named program with a parameter string, plus edit-hash data held in an
 * owned EditHashData object. The getEditHash and setEditHash methods delegate to that object, and
 * it also serializes itself after the two strings. readFromStreamParser must consume the fields in
 * exactly the order writeToStreamParser emits them.
 */
package de.dorrevia.mtext.clientserver;

import de.dorrevia.mtext.runtime.EditHash;

import java.io.File;

public class TaskExecutePgmData
        extends
        MTextTaskData
{
    /**
     * Both getEditHash overloads pass straight through to EditHashData. This one takes a work
     * directory and a file name; the next one takes the hash file itself.
     */
    public EditHash getEditHash(
            File mtextWork,
            String hashFileName,
            String encoding)
    {
        return mEditHashData.getEditHash(
                mtextWork,
                hashFileName,
                encoding);
    }

    public EditHash getEditHash(
            File hashFile,
            String encoding)
    {
        return mEditHashData.getEditHash(
                hashFile,
                encoding);
    }

    public void setEditHash(EditHash editHash)
    {
        mEditHashData.setEditHash(editHash);
    }

    public String getProgramName()
    {
        return mProgramName;
    }

    public void setProgramName(String programName)
    {
        mProgramName = programName;
    }

    public String getParameters()
    {
        return mParameters;
    }

    public void setParameters(String parameters)
    {
        mParameters = parameters;
    }

    public TaskExecutePgmData()
    {
        // Hands 60 to the base constructor as this task's id.
        super(60);
    }

    @Override
    public int getStreamParseableId()
    {
        return 2025;
    }

    @Override
    public void readFromStreamParser(StreamParser parser)
            throws StreamParserException
    {
        // Base fields come first, then program name, parameters and edit-hash data, mirroring
        // writeToStreamParser step for step.
        super.readFromStreamParser(parser);
        mProgramName = parser.readStringData();
        mParameters = parser.readStringData();
        mEditHashData.readFromStreamParser(parser);
    }

    @Override
    public void writeToStreamParser(StreamParser parser)
            throws StreamParserException
    {
        super.writeToStreamParser(parser);
        parser.writeStringData(mProgramName);
        parser.writeStringData(mParameters);
        mEditHashData.writeToStreamParser(parser);
    }

    /**
     * Both strings default to empty rather than null, so a new instance writes empty strings until
     * a setter or a read replaces them.
     */
    private String mProgramName = "";
    private String mParameters = "";
    private EditHashData mEditHashData = new EditHashData();
}
