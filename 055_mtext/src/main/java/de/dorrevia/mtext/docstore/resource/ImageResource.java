/*
 * Holds image data, given as a Content, an InputStream or a File, under a caller-given resource
 * type, and exposes it as data, as a StreamSource or as an InputStream. Each accessor first calls
 * unwrapData, which swaps a Content for its main content stream and rewinds a
 * ByteArrayInputStream.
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

public class ImageResource extends Resource implements IImageResource
{
    private final ResourceType mResourceType;
    private final Object mData;

    public ImageResource(
            ResourceType resourceType,
            DocumentName documentName,
            long documentId,
            long versionId,
            Date validSince,
            Object data,
            String contentHash )
    {
        super( documentName, documentId, versionId, validSince, contentHash );

        mResourceType = resourceType;
        mData = data;
    }

    @Override
    public Object getData()
    {
        Object data = unwrapData();
        return data;
    }

    @Override
    public Source getSource()
    {
        Object data = unwrapData();
        if ( data instanceof InputStream )
        {
            return new StreamSource( (InputStream) data );
        }
        if ( data instanceof File )
        {
            return new StreamSource( (File) data );
        }
        // For other data, Resource.getSource throws UnsupportedOperationException.
        return super.getSource();
    }

    @Override
    public InputStream getStream() throws IOException
    {
        Object data = unwrapData();
        if ( data instanceof InputStream )
        {
            return (InputStream) data;
        }
        else if ( data instanceof File )
        {
            // Each call opens a new FileInputStream, which the caller must close.
            return new FileInputStream( (File) data );
        }
        throw new IOException( "Unable to read content of " + getName() );
    }

    private Object unwrapData()
    {
        Object data = mData;
        if ( data instanceof Content )
        {
            // No tonic content is checked here; the main content stream is always used.
            data = ((Content) data).getMainContentStream();
        }
        if ( data instanceof ByteArrayInputStream )
        {
            ((ByteArrayInputStream) data).reset();
        }
        return data;
    }

    @Override
    public ResourceType getResourceType()
    {
        return mResourceType;
    }
}
