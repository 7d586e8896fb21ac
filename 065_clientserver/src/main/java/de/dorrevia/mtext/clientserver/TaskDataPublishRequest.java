/*
 * Carries a publish request (EXID_PUBLISH_REQUEST) naming a list of documents, plus a user GUID, a
 * message, a repository id, a branch, a remote Git URL and a token. On the stream the document
 * list is flattened into one tab-separated string of full names, which is split back into
 * DocumentName objects on read. Every other field travels as a plain string after the inherited
 * fields, in the same order in both directions.
 */
package de.dorrevia.mtext.clientserver;

import de.dorrevia.mtext.resource.DocumentName;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class TaskDataPublishRequest extends MTextTaskData
{

    private List<DocumentName> mResources;

    private String mUserGUID;

    private String mMessage;

    private String mRepoId;

    private String mBranch;

    private String mGitRepositoryRemoteUrl;

    private String mToken;

    /**
     * Separator placed between document names in the single serialized string. split treats it as
     * a regular expression, and for a tab that pattern matches the tab character itself.
     */
    private static final String DELIMITER = "\t";

    public TaskDataPublishRequest( List<DocumentName> resources, String userGUID, String message, String repoId, String branch,
            String gitRepositoryRemoteUrl, String token )
    {
        super( EXID_PUBLISH_REQUEST );
        mMessage = message;
        mResources = resources;
        mUserGUID = userGUID;
        mRepoId = repoId;
        mBranch = branch;
        mGitRepositoryRemoteUrl = gitRepositoryRemoteUrl;
        mToken = token;
    }


    @Override
    public int getStreamParseableId()
    {
        return 2062;
    }


    @Override
    public void readFromStreamParser( StreamParser parser ) throws StreamParserException
    {
        super.readFromStreamParser( parser );
        // The user GUID comes before the resources on the stream, although the constructor takes
        // the resources first; this order must mirror writeToStreamParser.
        mUserGUID = parser.readStringData();
        // Two names joined by a tab split into two entries. An empty list was written as an empty
        // string, which splits into one empty entry; the filter drops it, so the result is an
        // empty list.
        mResources = Stream.of( parser.readStringData().split( DELIMITER ) )
                .filter( path -> !path.isEmpty() )
                .map( DocumentName::fromPath )
                .collect( Collectors.toList() );
        mMessage = parser.readStringData();
        mRepoId = parser.readStringData();
        mBranch = parser.readStringData();
        mGitRepositoryRemoteUrl = parser.readStringData();
        mToken = parser.readStringData();
    }


    @Override
    public void writeToStreamParser( StreamParser parser ) throws StreamParserException
    {
        super.writeToStreamParser( parser );
        parser.writeStringData( mUserGUID );
        // Requires a non-null mResources. Names are joined in list order, so reading returns them
        // in the same order.
        parser.writeStringData( mResources.stream().map( DocumentName::getFullName ).collect( Collectors.joining( DELIMITER ) ) );
        parser.writeStringData( mMessage );
        parser.writeStringData( mRepoId );
        parser.writeStringData( mBranch );
        parser.writeStringData( mGitRepositoryRemoteUrl );
        parser.writeStringData( mToken );
    }


    public String getUserGUID()
    {
        return mUserGUID;
    }


    public List<DocumentName> getResources()
    {
        return mResources;
    }


    public String getMessage()
    {
        return mMessage;
    }


    public String getBranch()
    {
        return mBranch;
    }


    public String getRepoId()
    {
        return mRepoId;
    }


    public String getGitRepositoryRemoteUrl()
    {
        return mGitRepositoryRemoteUrl;
    }


    public String getToken()
    {
        return mToken;
    }
}
