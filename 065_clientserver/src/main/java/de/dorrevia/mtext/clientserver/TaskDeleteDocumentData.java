/*
 * Document deletion task that adds an ignore-lock flag and a purge-offline flag to the
 * document-operation fields. Both flags are appended after the inherited stream data and can be
 * copied from a matching Configuration through configure.
 */
package de.dorrevia.mtext.clientserver;

import de.dorrevia.mtext.api.Configuration;

public class TaskDeleteDocumentData extends TaskDocumentOpData
{
    private boolean mIgnoreLock;
    private boolean mPurgeOffline;

    public TaskDeleteDocumentData()
    {
        super(EXID_DELETEDOC);
    }

    @Override
    public void readFromStreamParser(StreamParser parser) throws StreamParserException
    {
        super.readFromStreamParser(parser);
        // Reads the two flags after all inherited fields, in the same order writeToStreamParser
        // writes them.
        mIgnoreLock = parser.readBooleanData();
        mPurgeOffline = parser.readBooleanData();
    }

    @Override
    public void writeToStreamParser(StreamParser parser) throws StreamParserException
    {
        super.writeToStreamParser(parser);
        parser.writeBooleanData( mIgnoreLock );
        parser.writeBooleanData( mPurgeOffline );
    }

    @Override
    public int getStreamParseableId()
    {
        return  1005;
    }


    public boolean isIgnoreLock() {
        return mIgnoreLock;
    }

    public void setIgnoreLock(boolean ignoreLock) {
        mIgnoreLock = ignoreLock;
    }


    public boolean isPurgeOffline() {
        return mPurgeOffline;
    }

    public void setPurgeOffline(boolean purgeOffline) {
        mPurgeOffline = purgeOffline;
    }


    /**
     * Only a configuration implementing IDeleteTextDocumentConfiguration changes anything. Any
     * other configuration, or null, leaves both flags as they were, which is false unless they
     * were set.
     */
    public void configure(Configuration configuration) {
        if (configuration instanceof IDeleteTextDocumentConfiguration){
            setIgnoreLock(((IDeleteTextDocumentConfiguration)configuration).isIgnoreLock());
            setPurgeOffline(((IDeleteTextDocumentConfiguration)configuration).isPurgeOffline());
        }
    }
}
