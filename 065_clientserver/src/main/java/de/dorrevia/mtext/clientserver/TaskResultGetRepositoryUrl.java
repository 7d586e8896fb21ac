/*
 * Task result carrying a single repository URL string. It is written after the superclass data and
 * read back at the same point.
 */
package de.dorrevia.mtext.clientserver;

public class TaskResultGetRepositoryUrl extends TaskResult
{

    private String mRepositoryUrl;
    
    public TaskResultGetRepositoryUrl(String sIdent)
    {
        super(sIdent);
    }
    
    @Override
    public void writeToStreamParser(StreamParser streamParser) throws StreamParserException
    {
        super.writeToStreamParser(streamParser);
        // The URL follows the superclass data, so readFromStreamParser must read it only after
        // super has consumed its part.
        streamParser.writeStringData(mRepositoryUrl);
    }

    @Override
    public void readFromStreamParser(StreamParser streamParser) throws StreamParserException
    {
        super.readFromStreamParser(streamParser);
        mRepositoryUrl = streamParser.readStringData();
    }

    public void setRepositoryUrl(String repoUrl)
    {
        mRepositoryUrl = repoUrl;
    }

    public String getRepositoryUrl()
    {
        return mRepositoryUrl;
    }

    @Override
    public int getStreamParseableId()
    {
        return 3067;
    }
}
