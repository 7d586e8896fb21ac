package de.dorrevia.mtext.tonic.dom.part.ref;

import de.dorrevia.mtext.tonic.serialize.context.Context;

/**
 * This context can be used to pass in the URI of the referenced resource.
 */
public class ReferencedResourceContext implements Context {

    private String mUri;

    /**
     * The URI is stored exactly as given, including null.
     */
    public ReferencedResourceContext(String uri) {
        mUri = uri;
    }

    public String getReferencedResourceURI() {
        return mUri;
    }

}
