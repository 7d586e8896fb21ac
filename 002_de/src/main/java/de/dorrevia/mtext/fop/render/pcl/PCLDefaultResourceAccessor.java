/*
 * Resolves resources through FOP's default accessor after appending a configured file extension to
 * each requested URI; both the unique-ID lookup and stream opening apply the same rewrite, so the
 * identity of a resource matches the file that is read.
 */
package de.dorrevia.mtext.fop.render.pcl;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.fop.afp.util.DefaultFOPResourceAccessor;
import org.apache.fop.apps.FOUserAgent;

/**
 * Resource accessor that appends a configured file extension to the requested resource URIs.
 */
public class PCLDefaultResourceAccessor extends DefaultFOPResourceAccessor {

    private static Log log = LogFactory.getLog(PCLDefaultResourceAccessor.class);

    private final String mExt;

    public PCLDefaultResourceAccessor(FOUserAgent userAgent, String categoryBaseURI, URI baseURI, String ext) {
        super(userAgent, categoryBaseURI, baseURI);
        mExt = ext;
    }

    public String getmExt() {
        return mExt;
    }

    @Override
    public URI getUniqueID(URI fileExternalForm) {
        // Rewrites before delegating, so the ID reflects the extended name.
        fileExternalForm = addExtension(fileExternalForm);
        return super.getUniqueID(fileExternalForm);
    }

    @Override
    public InputStream createInputStream(URI fileExternalForm) throws IOException {
        fileExternalForm = addExtension(fileExternalForm);
        return super.createInputStream(fileExternalForm);
    }

    private URI addExtension(URI uri) {
        // A null or empty extension leaves the URI unchanged; otherwise "res/logo" with extension
        // "mac" becomes "res/logo.mac".
        if ((null != mExt) && (!"".equals(mExt))) {
            try {
                uri = new URI(uri.toASCIIString() + '.' + mExt);
            } catch (URISyntaxException e) {
                // On a malformed result the error is logged and the unextended URI is returned.
                log.error(e.getMessage());
            }
        }
        return uri;
    }

}
