/*
 * Wraps resource data kept as a plain Object, such as a Content, an InputStream or a File, under a
 * resource type given by the caller. The read methods getData, getSource and getStream first pass
 * the stored object through unwrapData and then turn the result into a stream or a StreamSource.
 * getRawStream alone skips unwrapping, so it can hand out a Content's compressed bytes.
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

public class GenericResource extends Resource implements IGenericResource
{
    private final ResourceType mResourceType;
    private final Object mData;
    private ResourceReferencedBy mReferencedBy;

    public GenericResource(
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
        // Because the data is unwrapped, a caller gets a stream here rather than the Content
        // object itself.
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
        // For null or an object of another type, Resource.getSource throws
        // UnsupportedOperationException.
        return super.getSource();
    }

    public InputStream getRawStream() throws IOException
    {
        // A Content yields its compressed data. Any other data falls back to getStream, which
        // unwraps it first.
        if ( mData instanceof Content )
        {
            return ((Content) mData).getCompressedDataStream();
        }
        else
        {
            return getStream();
        }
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
            // Each call opens a new FileInputStream, and the caller must close it.
            return new FileInputStream( (File) data );
        }
        // This is reached for null data and for any type other than InputStream or File.
        throw new IOException( "Do not know how to convert \"" + getName() + "\" into stream. " +
                "Content data is " + (data == null ? "null" : data.getClass()) );
    }

    /**
     * Content is replaced by its tonic content when it has that (a Tonic document), else by its main
     * content stream. A ByteArrayInputStream is reset to its mark, which is the
     * start unless it was marked, so it can be read again. Other streams keep their position.
     */
    private Object unwrapData()
    {
        Object data = mData;
        if ( data instanceof Content )
        {
            Content content = (Content) data;
            data = content.hasTonicContent() ? content.getTonicContent()
                : content.getMainContentStream();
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

    @Override
    public ResourceReferencedBy getReferencedBy()
    {
        // The object is created on the first call and the same instance is returned afterwards.
        if ( mReferencedBy == null )
        {
            mReferencedBy = new ResourceReferencedBy();
        }
        return mReferencedBy;
    }
}
