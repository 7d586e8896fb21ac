/*
 * Project resource that carries a description, a list of referenced project names and optional
 * stored Content, and its type is always PROJECT. Without Content, getSource returns null and
 * getStream throws IOException. With Content, both read its main content stream, and getSource
 * decodes it as UTF-8.
 */
package de.dorrevia.mtext.docstore.resource;

import de.dorrevia.mtext.charset.CharsetHelper;
import de.dorrevia.mtext.docstore.content.Content;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.IProjectResource;
import de.dorrevia.mtext.resource.ResourceInfo;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.util.debug.Debug;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Date;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

public class ProjectResource extends Resource implements IProjectResource
{
    private String mDescription;
    private String[] mReferencedProjects;
    private final Content mContent;

    public ProjectResource(
            DocumentName name,
            long documentId,
            String description,
            long version,
            Date validSince,
            String contentHash )
    {
        // Creates a project that has no content.
        this( name, documentId, description, null, version, validSince, contentHash );
    }

    public ProjectResource(
            DocumentName name,
            long documentId,
            String description,
            Content content,
            long version,
            Date validSince,
            String contentHash )
    {
        super( name, documentId, version, validSince, contentHash );

        // The constructor passes the description through ResourceInfo.resourceDescription, while
        // setDescription stores its argument unchanged.
        mDescription = ResourceInfo.resourceDescription( description );
        // Starts as an empty array, so getReferencedProjects does not return null before the
        // setter runs.
        mReferencedProjects = new String[ 0 ];
        mContent = content;
    }

    @Override
    public String[] getReferencedProjects()
    {
        return mReferencedProjects;
    }

    public void setReferencedProjects( String[] referencedProjects )
    {
        // A copy is stored, so later changes to the caller's array are not seen here. A null
        // argument throws NullPointerException.
        mReferencedProjects = referencedProjects.clone();
    }

    @Override
    public String getDescription()
    {
        return mDescription;
    }

    public void setDescription( String description )
    {
        mDescription = description;
    }

    @Override
    public ResourceType getResourceType()
    {
        return ResourceType.PROJECT;
    }

    @Override
    public Source getSource()
    {
        if ( mContent != null )
        {
            try
            {
                // Each call wraps a freshly obtained main content stream in a UTF-8 reader.
                return new StreamSource( CharsetHelper.newInputStreamReader( mContent.getMainContentStream(), "UTF-8" ) );
            }
            catch ( UnsupportedEncodingException e )
            {
                Debug.reportException( "Error getting text content of " + getName(), e );
                // Kann praktisch nicht passieren, da "UTF-8" verwendet wird
                throw new IllegalStateException( e );
            }
        }
        // Returns null here, whereas Resource.getSource would throw.
        return null;
    }

    @Override
    public InputStream getStream() throws IOException
    {
        if ( mContent != null )
        {
            return mContent.getMainContentStream();
        }
        throw new IOException( "Resource \"" + getName() + "\" has no content." );
    }
}
