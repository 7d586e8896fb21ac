/*
 * Resource accessor that appends a configured file extension to each requested URI before handing
 * it to the default FOP accessor. It does this for both the unique ID and the opened stream, so
 * both refer to the same name.
 */
package de.dorrevia.mtext.format.render.resource;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.fop.afp.util.DefaultFOPResourceAccessor;
import org.apache.fop.apps.FOUserAgent;

public class AFPDefaultResourceAccessor extends DefaultFOPResourceAccessor
{
    private static Log log = LogFactory.getLog( AFPDefaultResourceAccessor.class);

    private final String mExt;

    public AFPDefaultResourceAccessor( FOUserAgent userAgent, String categoryBaseURI, URI baseURI, String ext)
    {
        super( userAgent, categoryBaseURI, baseURI);
        mExt = ext;
    }

    @Override
    public URI getUniqueID( URI uri)
    {
        uri = addExtension( uri);
        return super.getUniqueID( uri);
    }

    @Override
    public InputStream createInputStream( URI uri)
    throws IOException
    {
        uri = addExtension( uri);
        return super.createInputStream( uri);
    }

    /**
     * Example: ext "fnt" turns fonts/hmono into fonts/hmono.fnt. A null or empty ext leaves the
     * URI as is, and if the joined text is not a valid URI the error is logged and the original
     * URI is used.
     */
    private URI addExtension( URI uri)
    {
        if ( mExt != null && !"".equals(mExt))
        {
            try
            {
                uri = new URI( uri.toASCIIString() + "." + mExt);
            }
            catch( URISyntaxException e)
            {
                log.error( e.getMessage());
            }
        }
        return uri;
    }
}
