/*
 * Exposes a stored document whose bytes live in a Content object, along with its title,
 * description, type and text encoding. getSource and getStream choose between two views of the
 * Content. Container types, and metadata containers without main content, use the compressed data
 * stream. Every other type uses the main content stream, decoded with the stored encoding where a
 * Source is needed. Entry lookups and the size go straight to the Content.
 */
package de.dorrevia.mtext.docstore.resource;

import de.dorrevia.mtext.charset.CharsetHelper;
import de.dorrevia.mtext.docstore.content.Content;
import de.dorrevia.mtext.docstore.provider.Cache;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.IDocumentResource;
import de.dorrevia.mtext.resource.ResourceInfo;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.util.debug.Debug;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Iterator;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

public class DocumentResource extends Resource implements IDocumentResource, IContentDocumentResource, Cache.ISizedContent {
    private final ResourceType mResourceType;
    private final String mTitle;
    private final String mDescription;
    private final Content mContent;
    private final String mEncoding;

    public DocumentResource(ResourceType resourceType, DocumentName name, long documentId, String title, String description, Content content, String encoding, long version,
            Date validSince, String contentHash) {
        super(name, documentId, version, validSince, contentHash);
        this.mResourceType = resourceType;
        this.mTitle = title;
        // The description is stored as returned by ResourceInfo.resourceDescription, not as passed
        // in.
        this.mDescription = ResourceInfo.resourceDescription(description);
        this.mContent = content;
        this.mEncoding = encoding;
    }

    @Override
    public String getDescription() {
        return this.mDescription;
    }

    @Override
    public String getTitle() {
        return this.mTitle;
    }

    @Override
    public Reader getTextContent() {
        try {
            // Decodes the main content stream with mEncoding. An unknown encoding name is reported
            // through Debug and rethrown unchecked, so callers see IllegalStateException.
            return CharsetHelper.newInputStreamReader(mContent.getMainContentStream(), mEncoding);
        } catch (UnsupportedEncodingException e) {
            Debug.reportException("Error getting text content of " + getName(), e);
            throw new IllegalStateException(e);
        }
    }

    @Override
    public long getSize() {
        try {
            return this.mContent.size();
        } catch (UnsupportedOperationException e) {
            return -1;
        }
    }

    @Override
    public Source getSource() {
        // For example, a DOCUMENT_CONTAINER always gives the compressed stream, while a
        // METADATA_CONTAINER gives it only when hasMainContent is false and otherwise takes the
        // decoded text branch.
        boolean binaryData = ResourceType.DOCUMENT_CONTAINER.equals(mResourceType) || ResourceType.TONIC_DOCUMENT_CONTAINER.equals(mResourceType)
                || (ResourceType.METADATA_CONTAINER.equals(mResourceType) && !mContent.hasMainContent());
        if (binaryData) {
            return new StreamSource(mContent.getCompressedDataStream());
        } else {
            return new StreamSource(getTextContent());
        }
    }

    @Override
    public InputStream getStream() throws IOException {
        // Follows the same rule as getSource, but the non-binary branch returns the main content
        // bytes without decoding them.
        boolean binaryData = ResourceType.DOCUMENT_CONTAINER.equals(mResourceType) || ResourceType.TONIC_DOCUMENT_CONTAINER.equals(mResourceType)
                || (ResourceType.METADATA_CONTAINER.equals(mResourceType) && !mContent.hasMainContent());
        if (binaryData) {
            return mContent.getCompressedDataStream();
        } else {
            return mContent.getMainContentStream();
        }
    }

    /**
     * Entry access by name is passed straight to the Content, which decides what an unknown name
     * returns.
     */
    public byte[] getEntry(String name) {
        return mContent.getEntry(name);
    }

    public Iterator<String> getEntryNames() {
        return mContent.getEntryNames();
    }

    public InputStream getEntryStream(String name) {
        return mContent.getEntryStream(name);
    }

    @Override
    public Content getContent() {
        return this.mContent;
    }

    @Override
    public ResourceType getResourceType() {
        return this.mResourceType;
    }

    @Override
    public String getEncoding() {
        return mEncoding;
    }
}
