/*
 * Holds resource data of an open kind: an InputStream, a File, a Content or any other object.
 * getData, getSource and getStream all go through unwrapData, which turns a Content into its main
 * content stream and rewinds byte-array streams. getRawStream is the one path that hands out a
 * Content's compressed data instead, and data that is neither stream nor file has no stream form.
 */
package de.dorrevia.mtext.docstore.resource;

import de.dorrevia.mtext.docstore.content.Content;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.IGenericResource;
import de.dorrevia.mtext.resource.ResourceReferencedBy;
import de.dorrevia.mtext.resource.ResourceType;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

public class GenericResource extends Resource implements IGenericResource {
    private final ResourceType mResourceType;
    private final Object mData;
    /**
     * Created on the first call to getReferencedBy, so it stays null for resources nobody asks
     * about.
     */
    private ResourceReferencedBy mReferencedBy;

    public GenericResource(ResourceType resourceType, DocumentName name, long documentId, long version, Date validSince, Object data, String contentHash) {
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
            // Data that is neither a stream nor a file falls back to the Resource default.
            return super.getSource();
        }
    }

    @Override
    public InputStream getRawStream() throws IOException {
        // For a Content this bypasses unwrapData and returns the compressed stream rather than the
        // main content; any other data goes through getStream.
        if (this.mData instanceof Content) {
            return ((Content) mData).getCompressedDataStream();
        } else {
            return getStream();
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
            // The message names the stored data's class, or null, so a failure shows what kind of
            // object was held.
            throw new IOException("Do not know how to convert \"" + getName() + "\" into stream. Content data is " + (data == null ? "null" : data.getClass()));
        }
    }

    private Object unwrapData() {
        Object data = this.mData;
        if (data instanceof Content) {
            data = ((Content) data).getMainContentStream();
        }
        // Only a ByteArrayInputStream is rewound, to its mark, which is the start unless mark was
        // set, so byte data is read from the top each time; other streams are handed out wherever
        // they stand.
        if (data instanceof ByteArrayInputStream) {
            ((ByteArrayInputStream) data).reset();
        }
        return data;
    }

    @Override
    public ResourceType getResourceType() {
        return this.mResourceType;
    }

    @Override
    public ResourceReferencedBy getReferencedBy() {
        if (this.mReferencedBy == null) {
            this.mReferencedBy = new ResourceReferencedBy();
        }
        return this.mReferencedBy;
    }
}
