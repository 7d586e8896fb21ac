package org.apache.fop.apps;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;

import org.apache.xmlgraphics.util.uri.ImageURIResolver;

/*
 * Stand-in for a type of the modified FOP build that this program was made with. No public FOP
 * release holds it; it carries only the members the program calls.
 */
public class DelegatingURIResolver implements URIResolver, ImageURIResolver {

    private final URIResolver mDelegate;

    /**
     * @param delegate the resolver the URIs are handed to
     */
    public DelegatingURIResolver(URIResolver delegate) {
        mDelegate = delegate;
    }

    public URIResolver getDelegate() {
        return mDelegate;
    }

    public Source resolve(String href, String base) throws TransformerException {
        return resolve(href, base, false);
    }

    public Source resolveImage(String href, String base) throws TransformerException {
        return resolve(href, base, true);
    }

    /**
     * Resolves the URI; subclasses may handle some URIs themselves and pass the others on here.
     *
     * @param imageUri true if the URI names an image
     */
    protected Source resolve(String href, String base, boolean imageUri) throws TransformerException {
        if (imageUri && mDelegate instanceof ImageURIResolver) {
            return ((ImageURIResolver) mDelegate).resolveImage(href, base);
        }
        return mDelegate.resolve(href, base);
    }
}
