/*
 * Document content that also records the destination, document name and description of a printout.
 * The buffer constructor builds a new printout with no id or timestamp. The stream constructor
 * restores a stored printout with its id and timestamp, and may throw IOException while reading
 * the content.
 */
package de.dorrevia.mtext.docstore.model;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

/**
    Represents a single printed document.
*/
public class PrintedDocumentContent
        extends DocumentContent {
    private final long mId;
    private final String mDestination;
    private final String mDocumentName;
    private final String mDescription;
    private final Date mTimestamp;

    public PrintedDocumentContent(String destination, String docName, String description, DocumentContentType type, byte[] buffer) {
        super(type, buffer);
        mDestination = destination;
        mDocumentName = docName;
        mDescription = description;
        // for new printed documents:
        mTimestamp = null;
        // Id -1 and a null timestamp mark content not yet stored; getId and getTimestamp return
        // these for it.
        mId = -1;
    }

    public PrintedDocumentContent(long id, String destination, String docName, String description, Date timestamp, DocumentContentType type, InputStream input, Compression compression) throws IOException {
        super(type, input, compression);
        mId = id;
        mDestination = destination;
        mDocumentName = docName;
        mDescription = description;
        mTimestamp = timestamp;
    }

    public String getDestination() {
        return mDestination;
    }

    public String getDocumentName() {
        return mDocumentName;
    }
    
    public String getDescription() {
        return mDescription;
    }
    
    /**
        Not supported on create/insert operation.
    */
    public long getId() {
        return mId;
    }
    
    /**
        Not supported on create/insert operation.
    */
    public Date getTimestamp() {
        return mTimestamp;
    }
}
