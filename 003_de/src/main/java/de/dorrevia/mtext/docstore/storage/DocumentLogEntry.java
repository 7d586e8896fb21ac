/*
 * Holds one document log entry as public final fields with matching getters, all set once in the
 * constructor, and decodes stored operation codes into OperationType by their ordinal position.
 */
package de.dorrevia.mtext.docstore.storage;

import java.util.Date;

/**
 * Represents one entry of the document log.
 */

public class DocumentLogEntry {
    public final long mLogIdent;
    public final long mDocumentIdent;
    public final OperationType mOperation;
    public final String mUserGuid;
    public final Date mTimestamp;

    public enum OperationType {
        UNKNOWN,
        DOCUMENT_IMPORTED,
        DOCUMENT_CREATED,
        DOCUMENT_CHANGED,
        DOCUMENT_DELETED,
        DOCUMENT_PRINTED,
        DOCUMENT_RENAMED;

        /**
         * Maps an int code to the constant at that ordinal, so the declaration order above fixes
         * the encoding; for example, 3 gives DOCUMENT_CHANGED, while -1 or 7 and above give
         * UNKNOWN instead of throwing.
         */
        public static OperationType fromInt(int operationTypeId) {
            if (operationTypeId < 0 || operationTypeId >= OperationType.values().length) {
                return UNKNOWN;
            } else {
                return OperationType.values()[operationTypeId];
            }
        }
    }

    public DocumentLogEntry(long id, long documentIdent, OperationType operation, String userGuid, Date timestamp) {
        this.mLogIdent = id;
        this.mDocumentIdent = documentIdent;
        this.mOperation = operation;
        this.mUserGuid = userGuid;
        this.mTimestamp = timestamp;
    }

    public long getLogIdent() {
        return mLogIdent;
    }

    public long getDocumentIdent() {
        return mDocumentIdent;
    }

    public OperationType getOperation() {
        return mOperation;
    }

    public String getUserGuid() {
        return mUserGuid;
    }

    public Date getTimestamp() {
        return mTimestamp;
    }
}
