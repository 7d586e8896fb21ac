/*
 * Extends FOP's default resource accessor so that a configured file extension is appended to each
 * requested URI before the URI is identified or opened. Both overridden methods go through the
 * same helper, so the unique ID and the stream that is read refer to the same name.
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

public class AFPDefaultResourceAccessor extends DefaultFOPResourceAccessor {
    
    private static Log log = LogFactory.getLog ( AFPDefaultResourceAccessor.class );
    private final String mExt;
    public AFPDefaultResourceAccessor(FOUserAgent userAgent, String categoryBaseURI, URI baseURI, String ext) {
        super ( userAgent, categoryBaseURI, baseURI );
        this.mExt = ext;        
    }
    
    /** {@inheritDoc} */
    public URI getUniqueID(URI uri) {
        uri = addExtension ( uri );
        return super.getUniqueID ( uri );
    } 
    
    public InputStream createInputStream(URI uri) throws IOException {
        uri = addExtension ( uri );
        return super.createInputStream ( uri );        
    }
    
    private URI addExtension ( URI uri ) {
        // A null or empty extension leaves the URI unchanged; otherwise ".../OVL01" with ext "ovl"
        // becomes ".../OVL01.ovl". If the result is not a valid URI, the error is logged and the
        // original URI is used.
        if ( null != mExt && !"".equals ( mExt ) )
            try {
                uri = new URI ( uri.toASCIIString () + "." + mExt );
            } catch ( URISyntaxException e ) {
                log.error ( e.getMessage () );
            }
        return uri;
    }
}
