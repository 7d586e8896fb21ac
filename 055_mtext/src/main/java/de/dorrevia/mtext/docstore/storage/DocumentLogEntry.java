/*
 * Holds one logged operation on a document: its log ident, document ident, operation, user GUID
 * and timestamp. The fields are final and each getter returns one of them. OperationType turns
 * plain integers back into operations by ordinal.
 */
package de.dorrevia.mtext.docstore.storage;

import java.util.Date;

public class DocumentLogEntry
{
    public final long mLogIdent;
    public final long mDocumentIdent;
    public final OperationType mOperation;
    public final String mUserGuid;
    public final Date mTimestamp;

    public DocumentLogEntry( long logIdent, long documentIdent, OperationType operation, String userGuid, Date timestamp )
    {
        mLogIdent = logIdent;
        mDocumentIdent = documentIdent;
        mOperation = operation;
        mUserGuid = userGuid;
        mTimestamp = timestamp;
    }

    public long getLogIdent()
    {
        return mLogIdent;
    }

    public long getDocumentIdent()
    {
        return mDocumentIdent;
    }

    public OperationType getOperation()
    {
        return mOperation;
    }

    public String getUserGuid()
    {
        return mUserGuid;
    }

    public Date getTimestamp()
    {
        return mTimestamp;
    }

    /**
     * fromInt depends on declaration order. Reordering or inserting constants changes which
     * operation an existing integer means, while appending at the end keeps them.
     */
    public enum OperationType
    {
        UNKNOWN,
        DOCUMENT_IMPORTED,
        DOCUMENT_CREATED,
        DOCUMENT_CHANGED,
        DOCUMENT_DELETED,
        DOCUMENT_PRINTED,
        DOCUMENT_RENAMED;

        // maps by ordinal; out-of-range values yield UNKNOWN
        public static OperationType fromInt( int value )
        {
            // For example, 3 gives DOCUMENT_CHANGED, while 7 and -1 give UNKNOWN.
            if ( value < 0 || value >= values().length )
                return UNKNOWN;
            else
                return values() [value];
        }

    }
}
