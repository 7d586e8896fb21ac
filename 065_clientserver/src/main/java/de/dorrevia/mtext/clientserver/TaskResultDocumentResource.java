/*
 * Sends a single DocumentResource through the stream parser. Writing sends the full name,
 * description, compressed content bytes, document id, version number, content hash and title after
 * the common task result fields. Reading takes them in the same order and builds a new DOCUMENT
 * resource, using ZIP compression, UTF-8 encoding and the current time as fixed values instead of
 * reading them from the stream.
 */
package de.dorrevia.mtext.clientserver;

import de.dorrevia.mtext.docstore.content.Content;
import de.dorrevia.mtext.docstore.model.Compression;
import de.dorrevia.mtext.docstore.resource.DocumentResource;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.InvalidFolderNameException;
import de.dorrevia.mtext.resource.ResourceType;

import java.util.Date;

public class TaskResultDocumentResource extends TaskResult {

    private DocumentResource mDocumentResource;

    public TaskResultDocumentResource(String ident) {
        // Leaves the resource null; it must be set or read in before writeToStreamParser, which
        // dereferences it.
        this(ident, null);
    }

    public TaskResultDocumentResource(String ident, DocumentResource documentResource) {
        super(ident);
        mDocumentResource = documentResource;
    }


    public DocumentResource getDocumentResource() {
        return mDocumentResource;
    }

    public void setDocumentResource(DocumentResource documentResource) {
        mDocumentResource = documentResource;
    }

    public void readFromStreamParser(StreamParser parser) throws StreamParserException {
        super.readFromStreamParser(parser);
        try {
            String documentNameString = parser.readStringData();
            // A name that the DocumentName constructor rejects raises InvalidFolderNameException,
            // which is wrapped below as a StreamParserException.
            DocumentName documentName = new DocumentName(documentNameString);
            String description = parser.readStringData();

            byte[] byteContent = parser.readBytesData();

            long documentId = parser.readLongData();
            long versionNumber = parser.readLongData();
            String contentHash = parser.readStringData();

            String title = parser.readStringData();

            // The date is the time of reading, not a value taken from the stream.
            mDocumentResource = new DocumentResource(ResourceType.DOCUMENT, documentName, documentId, title, description,
                    new Content(byteContent, Compression.ZIP), "UTF-8", versionNumber, new Date(),
                    contentHash);

        } catch (InvalidFolderNameException e) {
            throw new StreamParserException("Invalid document name read from stream parser.", e);
        }
    }

    public void writeToStreamParser(StreamParser parser) throws StreamParserException {
        super.writeToStreamParser(parser);

        parser.writeStringData(mDocumentResource.getName().getFullName());
        parser.writeStringData(mDocumentResource.getDescription());
        try {
            parser.writeBytesData(mDocumentResource.getContent().getCompressedDataBytes());
        } catch (Content.ContentCompressionException e) {
            // Compression failures are wrapped so the method throws only StreamParserException,
            // with the original exception kept as the cause.
            throw new StreamParserException(e.getMessage(), e);
        }

        parser.writeLongData(mDocumentResource.getDocumentId());
        parser.writeLongData(mDocumentResource.getVersionNumber());
        parser.writeStringData(mDocumentResource.getContentHash(true));
        parser.writeStringData(mDocumentResource.getTitle());
    }
}
