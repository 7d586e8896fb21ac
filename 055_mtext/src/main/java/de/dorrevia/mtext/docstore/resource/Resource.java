/*
 * Base class for stored resources. It holds the document name, id, version number, validity date,
 * user data and an optional content hash, and supplies default stream handling. getStream turns
 * the subclass's getSource result into bytes through streamFromSource, which reads a
 * StreamSource's stream or reader or serializes a DOMSource. getContentHash can compute a SHA-1
 * hex hash from getStream on demand and caches the result. Subclasses that override getStream or
 * getSource replace these defaults.
 */
package de.dorrevia.mtext.docstore.resource;

import de.dorrevia.mtext.charset.CharsetHelper;
import de.dorrevia.mtext.editor.util.ByteArrayInputOutputStream;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.IResource;
import de.dorrevia.mtext.resource.ResourceVersion;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.mtext.util.dom.DOMUtils;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;

public abstract class Resource implements IResource
{
    private final DocumentName mDocumentName;
    private final long mDocumentId;
    private final long mVersion;

    // Die Gültigkeit einer Resource kann sich ändern. Daher ist validSince
    // nicht final!
    private Date mValidSince;

    /**
     * A slot for callers' own data that this class never reads.
     */
    private Object mUserData;
    /**
     * Not final, because getContentHash fills it in lazily.
     */
    private String mContentHash;

    public Resource(
            DocumentName documentName,
            long documentId,
            long version,
            Date validSince,
            String contentHash )
    {
        mDocumentName = documentName;
        mDocumentId = documentId;
        mValidSince = validSince;
        mVersion = version;
        mContentHash = contentHash;
    }

    @Override
    public DocumentName getName()
    {
        return mDocumentName;
    }

    @Override
    public Source getSource()
    {
        // The default throws, and getStream turns that into an IOException.
        throw new UnsupportedOperationException( "getSource() is not implemented for " + getClass().getName() );
    }

    @Override
    public InputStream getStream() throws IOException
    {
        try
        {
            return streamFromSource( getSource() );
        }
        catch( UnsupportedOperationException e )
        {
            // Only UnsupportedOperationException is converted here; IOExceptions from
            // streamFromSource pass through unchanged.
            throw new IOException( "The resource \"" + getName() + "\" has no content. " +
                                   "Resource class is " + getClass().getName() );
        }
    }

    @Override
    public String toString()
    {
        return mDocumentName.toString();
    }

    @Override
    public Date getValidSince()
    {
        return mValidSince;
    }

    public void setValidSince( Date validSince )
    {
        mValidSince = validSince;
    }

    @Override
    public ResourceVersion getVersion()
    {
        // Builds a new ResourceVersion from name and number on each call.
        return ResourceVersion.newVersion( mDocumentName, mVersion );
    }

    @Override
    public long getVersionNumber()
    {
        return mVersion;
    }

    @Override
    public Object getUserData()
    {
        return mUserData;
    }

    @Override
    public void setUserData( Object userData )
    {
        mUserData = userData;
    }

    public long getDocumentId()
    {
        return mDocumentId;
    }

    @Override
    public String getContentHash( boolean compute )
    {
        // With compute false, or when a hash is already known, the stored value is returned as it
        // is, which may be null. A failed computation is only logged at level 3 and leaves the
        // hash null, so the next call with compute true tries again.
        if ( compute && mContentHash == null )
        {
            try
            {
                InputStream in = getStream();
                if ( in != null )
                {
                    mContentHash = computeContentHash( in );
                }
            }
            catch ( IOException | NoSuchAlgorithmException | RuntimeException e )
            {
                Debug.message( "Failed to compute content hash for " + getName() + ": " + e.getMessage(), 3 );
            }
        }
        return mContentHash;
    }

    @SuppressFBWarnings( "SECSHA1" )
    public static String computeContentHash( InputStream in ) throws NoSuchAlgorithmException, IOException
    {
        // "SHA" names SHA-1 in the standard JDK providers. The stream is read in blocks of 2048
        // bytes until read returns -1.
        MessageDigest md = MessageDigest.getInstance( "SHA" );
        byte content[] = new byte[ 2048 ];
        try
        {
            int len;
            while ( (len = in.read( content )) > -1 )
            {
                md.update( content, 0, len );
            }
        }
        finally
        {
            // The stream is closed even when reading fails, so callers must not use it afterwards.
            in.close();
        }

        return StringUtilities.byte2Hex( md.digest() );
    }

    protected InputStream streamFromSource( Source source ) throws IOException
    {
        if ( source instanceof StreamSource )
        {
            StreamSource is = (StreamSource) source;
            // When a StreamSource holds both a stream and a reader, the stream wins.
            if ( is.getInputStream() != null )
            {
                return is.getInputStream();
            }
            if ( is.getReader() != null )
            {
                // Die Zeichen des Readers werden als UTF-8 kodiert
                return CharsetHelper.readerToStream( is.getReader(), "UTF-8" );
            }
        }
        else if ( source instanceof DOMSource )
        {
            // The whole DOM is serialized into memory first, and the returned stream reads those
            // bytes.
            ByteArrayInputOutputStream content = new ByteArrayInputOutputStream();
            try
            {
                DOMUtils.writeDOM( ((DOMSource) source).getNode(), content, null );
            }
            catch ( TransformerConfigurationException e )
            {
                throw new IOException( "Error converting DOM of \"" + getName() + "\" to stream. " + e.getMessage(), e );
            }
            catch ( TransformerException e )
            {
                throw new IOException( "Error converting DOM of \"" + getName() + "\" to stream. " + e.getMessage(), e );
            }

            return content.toInputStream();
        }
        // This is reached for a null source, for other Source types, and for a StreamSource that
        // has neither stream nor reader, such as one built only from a File or a system id.
        throw new IOException( "Do not know how to convert \"" + getName() + "\" into stream. " +
                "Source is " + (source == null ? "null" : source.getClass()) );
    }
}
