/*
 * Holds the outcome of a repository sync state query and serializes it through a StreamParser. On
 * success the database id, state string and result data are filled. On failure, setException turns
 * a Throwable into its class name, message and stack trace lines so they travel as plain strings.
 * Both stream methods handle the superclass fields first and then the six fields in one fixed
 * order, which the two sides must keep in step.
 */
package de.dorrevia.mtext.clientserver;

import de.dorrevia.mtext.util.StringUtilities;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

public class TaskResultGetRepositorySyncState extends TaskResult 
{
    private String mRepositorySyncStateDbId;
    private String mRepositorySyncState;
    private String mResultData;
    
    /**
     * These three stay null unless setException has run or a stream read delivered values for
     * them.
     */
    private String mExceptionClass;
    private String mExceptionMsg;
    private ArrayList<String> mExceptionStackTrace;
    
    public TaskResultGetRepositorySyncState(String sIdent)
    {
        super(sIdent);
    }

    public String getRepositorySyncStateDbId()
    {
        return mRepositorySyncStateDbId;
    }

    public void setRepositorySyncStateDbId(String repoSyncStateDbId)
    {
        mRepositorySyncStateDbId = repoSyncStateDbId;
    }
    
    public String getRepositorySyncState()
    {
        return mRepositorySyncState;
    }

    public void setRepositorySyncState(String repoSyncState)
    {
        mRepositorySyncState = repoSyncState;
    }

    public String getResultData()
    {
        return mResultData;
    }

    public void setResultData(String resultData)
    {
        mResultData = resultData;
    }
    
    public String getExceptionClass()
    {
        return mExceptionClass;
    }

    public String getExceptionMsg()
    {
        return mExceptionMsg;
    }

    public List<String> getExceptionStackTrace()
    {
        return mExceptionStackTrace;
    }
    
    /**
     * Prints the full trace, including causes, into a string, then splits it on the platform line
     * separator. For example, a trace printed as three lines gives a three-element list.
     * String.split drops trailing empty strings, so the final line break adds no empty entry. The
     * list is wrapped in a new ArrayList because the field type is ArrayList and List.of returns
     * an unmodifiable list.
     */
    @SuppressFBWarnings("ERRMSG")
    public void setException(Throwable exception)
    {
        StringWriter writer = new StringWriter();
        exception.printStackTrace(new PrintWriter(writer));
        mExceptionMsg = exception.getLocalizedMessage();
        mExceptionStackTrace = new ArrayList<>(List.of(writer.toString().split(StringUtilities.getLineSeparator())));
        mExceptionClass = exception.getClass().getName();
    }

    /**
     * The read order must match writeToStreamParser exactly, since the values are positional and
     * carry no field names.
     */
    @Override
    public void readFromStreamParser(StreamParser streamParser) throws StreamParserException
    {
        super.readFromStreamParser(streamParser);
        
        mRepositorySyncStateDbId = streamParser.readStringData();
        mRepositorySyncState = streamParser.readStringData();
        mResultData = streamParser.readStringData();
        mExceptionClass = streamParser.readStringData();
        mExceptionMsg = streamParser.readStringData();
        mExceptionStackTrace = streamParser.readArrayListData();
    }
    
    @Override
    public void writeToStreamParser(StreamParser streamParser) throws StreamParserException
    {
        super.writeToStreamParser(streamParser);
        
        streamParser.writeStringData(mRepositorySyncStateDbId);
        streamParser.writeStringData(mRepositorySyncState);
        streamParser.writeStringData(mResultData);
        streamParser.writeStringData(mExceptionClass);
        streamParser.writeStringData(mExceptionMsg);
        // The stack trace is written last as one list value, after the five strings.
        streamParser.writeArrayListData(mExceptionStackTrace);
    }

    @Override
    public int getStreamParseableId()
    {
        return 3083;
    }
    
}
