/*
 * Holds image data as an InputStream, a File or a Content and offers it as a Source or a stream.
 * Every accessor first unwraps a Content to its main content stream and rewinds byte-array
 * streams, so the same byte-array data can be read more than once.
 */
package de.dorrevia.mtext.docstore.resource;

import de.dorrevia.mtext.docstore.content.Content;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.IImageResource;
import de.dorrevia.mtext.resource.ResourceType;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

public class ImageResource extends Resource implements IImageResource {
    private final ResourceType mResourceType;
    private final Object mData;

    public ImageResource(ResourceType resourceType, DocumentName name, long documentId, long version, Date validSince, Object data, String contentHash) {
        super(name, documentId, version, validSince, contentHash);
        this.mResourceType = resourceType;
        this.mData = data;
    }

    @Override
    public Object getData() {
        Object data = unwrapData();
        return data;
    }

    @Override
    public Source getSource() {
        Object data = unwrapData();
        if (data instanceof InputStream) {
            return new StreamSource((InputStream) data);
        } else if (data instanceof File) {
            return new StreamSource((File) data);
        } else {
            // Data that is neither a stream nor a file uses the Resource default Source.
            return super.getSource();
        }
    }

    @Override
    public InputStream getStream() throws IOException {
        Object data = unwrapData();
        if (data instanceof InputStream) {
            return (InputStream) data;
        } else if (data instanceof File) {
            return new FileInputStream((File) data);
        } else {
            // Any other kind of data, including null, ends up here.
            throw new IOException("Unable to read content of " + getName());
        }
    }

    private Object unwrapData() {
        Object data = this.mData;
        if (data instanceof Content) {
            data = ((Content) data).getMainContentStream();
        }
        // reset moves a ByteArrayInputStream back to its mark, which is position 0 unless mark was
        // called, so each getStream call on byte data reads it again from the start.
        if (data instanceof ByteArrayInputStream) {
            ((ByteArrayInputStream) data).reset();
        }
        return data;
    }

    @Override
    public ResourceType getResourceType() {
        return this.mResourceType;
    }
}
