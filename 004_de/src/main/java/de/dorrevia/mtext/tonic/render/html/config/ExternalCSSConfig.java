/*
 * Describes one configured external stylesheet, identified by a key and a pattern, with a URI,
 * optional preset content and a handling mode. getContent loads the stylesheet through a
 * URIResolver on first use, trying a base built from the document's project first and the
 * Configuration location second, and caches the text in mContent. isEmbedded and isInline report
 * the handling mode.
 */
package de.dorrevia.mtext.tonic.render.html.config;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.ProjectFragmentUtils;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

public class ExternalCSSConfig {

    public ExternalCSSConfig(final CSSKey key, final Pattern pattern, final String uri,
            final String content, final ExternalCSSHandling handling) {
        mKey = key;
        mPattern = pattern;
        mUri = uri;
        mContent = content;
        mHandling = handling;
    }

    public CSSKey getKey() {
        return mKey;
    }

    public Pattern getPattern() {
        return mPattern;
    }

    public String getUri() {
        return mUri;
    }

    public String getContent(final URIResolver resolver, final FolderName base) throws IOException {
        // the uri might be relative to the current base
        if ((mHandling != ExternalCSSHandling.REFERENCE) && (mContent == null) && (resolver != null)) {
            final String baseUri = getBaseURI(base);
            // Keeps the first failure so that the IOException below reports the error from the
            // preferred location.
            TransformerException firstException = null;

            Source source = null;
            try {
                // The base URI may be null, for example when no base folder is given or the URI
                // already has its own scheme.
                source = resolver.resolve(mUri, baseUri);
            } catch (final TransformerException e) {
                firstException = e;
            }

            if (source == null) {
                try {
                    // Fallback when the first attempt threw or returned null: resolve relative to
                    // the Configuration location.
                    source = resolver.resolve(mUri, "mtx://Configuration");
                } catch (final TransformerException e) {
                    if (firstException == null) {
                        firstException = e;
                    }
                }
            }

            if (source == null) {
                throw new IOException("Configured external CSS '" + mUri + "' could not be loaded (base="
                        + baseUri + ")",
                        firstException);
            }

            // Only a StreamSource fills mContent; any other source leaves it null, so a later call
            // tries to load again.
            getCSSContent(source);
        }

        return mContent;
    }

    public ExternalCSSHandling getHandling() {
        return mHandling;
    }

    public boolean isEmbedded() {
        if (mHandling == ExternalCSSHandling.EMBED) {
            return true;
        }

        return false;
    }

    public boolean isInline() {
        if (mHandling == ExternalCSSHandling.INLINE) {
            return true;
        }

        return false;
    }

    private String getBaseURI(final FolderName base) {
        String result;
        if (base == null) {
            result = null;
        } else {
            result = "mtx://" + (base.hasFragments()
                    ? ProjectFragmentUtils.getProjectFragmentName(
                            base.getProjectName(), base.getFragments())
                    : base.getProjectName());
        }

        String uri = mUri;
        // A URI with the "mtx:" prefix is reduced to its path, so "mtx:" plus a path is checked
        // like the bare path; any other scheme, such as "file:", counts as absolute and gets no
        // base.
        if (uri.startsWith("mtx:")) {
            uri = uri.substring(4);
        } else if (uri.indexOf(':') > -1) {
            return null;
        }

        final DocumentName css = DocumentName.fromPath(uri);
        final FolderName folder = css.getFolderName();
        if (folder != null) {
            // Stylesheets in a subfolder of the Configuration project also get no project base.
            if (folder.isProjectSubfolder() && "Configuration".equals(folder.getProjectName())) {
                result = null;
            }
        }

        return result;
    }

    private void getCSSContent(final Source source) throws IOException {
        if (!(source instanceof StreamSource)) {
            return;
        }

        // Read as UTF-8 in 1024-character chunks; try-with-resources closes the reader, and with
        // it the stream, on success and on failure.
        try (Reader in = new InputStreamReader(((StreamSource) source).getInputStream(),
                StandardCharsets.UTF_8)) {
            final StringBuilder sb = new StringBuilder();
            final char[] buff = new char[1024];
            int len;
            while ((len = in.read(buff)) > -1) {
                sb.append(buff, 0, len);
            }
            mContent = sb.toString();
        } catch (final IOException e) {
            // The rethrown error names the stylesheet URI, keeping the read error as its cause.
            throw new IOException("Cannot read css style with uri=" + mUri, e);
        }
    }

    private final CSSKey mKey;

    private final Pattern mPattern;

    private final String mUri;

    /**
     * Not final, since getContent fills it lazily.
     */
    private String mContent;

    private final ExternalCSSHandling mHandling;

}
