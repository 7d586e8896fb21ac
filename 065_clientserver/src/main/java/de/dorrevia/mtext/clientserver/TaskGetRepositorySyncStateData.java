/*
 * Carries one string id for a repository sync state request. It goes on the stream right after the
 * MTextTaskData fields and is read back from the same position.
 */
package de.dorrevia.mtext.clientserver;

/**
 * Task data for getting the repository sync state
 */
public class TaskGetRepositorySyncStateData extends MTextTaskData
{
    /**
     * Stays null if it is never set, and is then passed as is to writeStringData.
     */
    private String repositorySyncStateDbId;

    public TaskGetRepositorySyncStateData()
    {
        super(121);
    }

    public String getRepositorySyncStateDbId()
    {
        return repositorySyncStateDbId;
    }

    public void setRepositorySyncStateDbId(String repositorySyncStateDbId)
    {
        this.repositorySyncStateDbId = repositorySyncStateDbId;
    }

    public void readFromStreamParser(StreamParser parser) throws StreamParserException
    {
        super.readFromStreamParser(parser);
        repositorySyncStateDbId = parser.readStringData();
    }

    public void writeToStreamParser(StreamParser parser) throws StreamParserException
    {
        super.writeToStreamParser(parser);
        parser.writeStringData(repositorySyncStateDbId);
    }

    public int getStreamParseableId()
    {
        return 2067;
    }
}
