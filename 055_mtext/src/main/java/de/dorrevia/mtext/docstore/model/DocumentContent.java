package de.dorrevia.mtext.docstore.model;

import java.io.IOException;
import java.io.InputStream;

/**
 * DocumentContent describes the content data of a document/model.
 * That's the main content information, which is the document data itself.
 * There are several different document contents (see DocumentContentType).
 */
public class DocumentContent extends de.dorrevia.mtext.docstore.content.Content {
    /**
     * Set by every constructor after the superclass constructor has run. It stays null if null is
     * passed, and there is no setter.
     */
    protected DocumentContentType type = null;

    public DocumentContent(DocumentContentType type) {
        super();

        this.type = type;
    }

    public DocumentContent(DocumentContentType type, byte[] binaryContent) {
        super(binaryContent);

        this.type = type;
    }

    public DocumentContent(DocumentContentType type, byte[] content, Compression compression) {
        super(content, compression);

        this.type = type;
    }

    public DocumentContent(DocumentContentType type, InputStream inputContent) throws IOException {
        super(inputContent);

        this.type = type;
    }

    public DocumentContent(DocumentContentType type, InputStream inputContent, Compression compression) throws IOException {
        super(inputContent, compression);

        this.type = type;
    }

    public DocumentContentType getType() {
        return type;
    }
}
