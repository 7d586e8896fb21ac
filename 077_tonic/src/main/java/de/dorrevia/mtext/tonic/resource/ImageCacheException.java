/*
 * Checked exception for image cache failures that keeps where the failing image came from. One
 * constructor family takes an XML Source and appends its system id to the message; the other takes
 * base, URI, page and hash, builds the message from them and keeps them for the getters. Fields
 * that belong to the other family stay null.
 */
package de.dorrevia.mtext.tonic.resource;

import javax.xml.transform.Source;

/**
 * An exception that can occur when several steps are made 
 * from loading the image to adjusting the aspect ratio and up-scaling to print quality.
 *
 */
public class ImageCacheException extends Exception {
    private final String mBase;
    private final String mUri;
    private final String mPage;
    private final String mHash;
    private final Source mSource;

    public ImageCacheException(Source source, String message, Throwable cause) {
        super(appendSourceIdToMessage(message, source), cause);
        mSource = source;
        mBase = null;
        mUri = null;
        mPage = null;
        mHash = null;
    }

    public ImageCacheException(Source source, String message) {
        this(source, message, null);
    }

    public ImageCacheException(String base, String uri, String page, String hash, String message) {
        this(base, uri, page, hash, message, null);
    }
    
    private static String appendSourceIdToMessage(String message, Source source) {
        // The system id is added in parentheses, followed by a space, only when both the source
        // and its id are present; otherwise the message is returned unchanged.
        return (source != null && source.getSystemId() != null)? message + " (" + source.getSystemId() + ") " : message;
    }

    public ImageCacheException(String base, String uri, String page, String hash, String message, Throwable cause) {
        super(initMessage(base, uri, page, hash, message), cause);
        mBase = base;
        // The stored URI is shortened the same way as the one in the message.
        mUri = initUri(uri);
        mPage = page;
        mHash = hash;
        mSource = null;
    }

    private static String initUri(String uri) {
        // Data URIs are cut to their first 10 characters plus "..." so inline image data stays out
        // of the message and the getter; other URIs, and null, pass through unchanged.
        if (uri == null || !uri.startsWith("data:")) {  //$NON-NLS-1$
            return uri;
        }
        return uri.substring(0, Math.min(10, uri.length())) + "...";
    }

    private static String initMessage(String base, String uri, String page, String hash, String message) {
        StringBuilder result = new StringBuilder();
        // Base and URI are always written, a null one appearing as the text null; page and hash
        // are added only when they are not null.
        result.append(message).append(" base='").append(base).append("' uri='").append(initUri(uri)).append("'");  //$NON-NLS-1$  //$NON-NLS-2$  //$NON-NLS-3$  //$NON-NLS-4$
        if(page != null) {
            result.append(" page=").append(page);
        }
        if(hash != null) {
            result.append(" hash=").append(hash);
        }
        return result.toString();
    }

    public String getBase() {
        return mBase;
    }

    public String getUri() {
        return mUri;
    }

    public String getPage() {
        return mPage;
    }

    public String getHash() {
        return mHash;
    }

    public Source getSource() {
        return mSource;
    }
}
