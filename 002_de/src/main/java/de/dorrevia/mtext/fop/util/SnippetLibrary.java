/*
 * Maps keys to snippet URIs in insertion order and loads each snippet's text on first request. The
 * URI is resolved through the document handler's user agent, and the result is cached in the
 * Snippet. configureSnippet replaces any Snippet already set for the key, which discards its
 * cached text. getSnippet returns null for a key that was never configured.
 */
package de.dorrevia.mtext.fop.util;

import de.dorrevia.mtext.util.StreamUtilities;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import org.apache.fop.render.intermediate.AbstractIFDocumentHandler;
import org.apache.fop.render.intermediate.IFException;

/**
 * Simple library for "known" snippets, implicitly retrieving and caching the snippet code
 * by the snippet URI.
 *
 * @param <K> Type of object being used as keys
 */
public final class SnippetLibrary<K>
{
    private final AbstractIFDocumentHandler mDocumentHandler;

    private final Map<K,Snippet> mSnippets = new LinkedHashMap<>();

    public SnippetLibrary(AbstractIFDocumentHandler documentHandler)
    {
        mDocumentHandler = documentHandler;
    }


    public void configureSnippet(K key, String uri)
    {
        mSnippets.put(key, new Snippet(uri));
    }


    public Snippet getSnippet(K key)
    {
        return mSnippets.get(key);
    }


    //-----------------------------------------------------------------------------------------------------------------
    public final class Snippet
    {
        public final String mURI;

        /**
         * Null until the first successful load; a failed load leaves it null, so the next call
         * tries again.
         */
        private String mSnippetCode = null;

        public Snippet(String uri)
        {
            mURI = uri;
        }


        public String getSnippetCode() throws IFException, IOException
        {
            if (null != mSnippetCode)
            {
                return mSnippetCode;
            }

            final Source snippetSource = mDocumentHandler.getUserAgent().resolveURI(mURI, "mtx://Configuration");
            if (snippetSource == null)
            {
                throw new IFException("Specified snippet '" + mURI + "' not found", null);
            }
            // Only stream sources are accepted, since the text is read from the source's input
            // stream.
            if (!(snippetSource instanceof StreamSource))
            {
                throw new IFException("Failed to obtain input stream from URI '" + mURI + "'", null);
            }

            try (InputStream in = ((StreamSource) snippetSource).getInputStream())
            {
                // The stream is decoded as UTF-8 and is closed by the try block whether or not
                // reading succeeds.
                mSnippetCode = StreamUtilities.toString(in, StandardCharsets.UTF_8);
                if (!mSnippetCode.endsWith("\n"))
                {
                    // Ensure the snippet ends with a line feed
                    mSnippetCode += "\n";
                }
            }

            return mSnippetCode;
        }
    }
}
