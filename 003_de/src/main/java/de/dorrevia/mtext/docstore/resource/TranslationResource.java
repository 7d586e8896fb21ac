/*
 * Resource for translation texts, backed by a ResourceBundle rather than stored bytes. Its content
 * is produced on demand: getStream() copies every bundle key and value into a Properties object
 * and serializes it into an in-memory buffer. getSource() wraps that same stream, and the
 * inherited getContentHash(true) hashes it.
 */
package de.dorrevia.mtext.docstore.resource;

import de.dorrevia.mtext.editor.util.ByteArrayInputOutputStream;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.ITranslationResource;
import de.dorrevia.mtext.resource.ResourceType;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

public class TranslationResource extends Resource implements ITranslationResource {

    private final ResourceBundle mResourceBundle;

    /**
     * @param documentName
     * @param documentId
     * @param version
     * @param validSince
     * @param bundle
     * @param contentHash
     */
    public TranslationResource(DocumentName documentName, long documentId, long version, Date validSince,
            ResourceBundle bundle, String contentHash) {

        super(documentName, documentId, version, validSince, contentHash);

        mResourceBundle = bundle;
    }

    /*
     * (non-Javadoc)
     *
     * @see de.dorrevia.mtext.resource.IResource#getResourceType()
     */
    @Override
    public ResourceType getResourceType() {
        return ResourceType.TRANSLATION;
    }

    /*
     * (non-Javadoc)
     *
     * @see de.dorrevia.mtext.resource.ITranslationResource#getResourceBundle()
     */
    @Override
    public ResourceBundle getResourceBundle() {
        return mResourceBundle;
    }

    /*
     * (non-Javadoc)
     *
     * @see de.dorrevia.mtext.docstore.resource.Resource#getStream()
     */
    @Override
    public InputStream getStream() {
        // Rebuilt on every call, so each stream is a fresh snapshot of the bundle.
        final Properties prop = new Properties();

        // ResourceBundle.getKeys() also yields keys from parent bundles, and getObject resolves
        // them through the same chain, so inherited entries are included.
        final Enumeration<String> keys = mResourceBundle.getKeys();
        while (keys.hasMoreElements()) {
            final String key = keys.nextElement();
            prop.put(key, mResourceBundle.getObject(key));
        }

        final ByteArrayInputOutputStream out = new ByteArrayInputOutputStream();

        try {
            // Properties.store writes an empty comment line and a timestamp comment before the
            // entries, in ISO 8859-1 with escapes for other characters.
            prop.store(out, "");
        } catch (final IOException e) {
        }

        return out.toInputStream();
    }

    /*
     * (non-Javadoc)
     *
     * @see de.dorrevia.mtext.docstore.resource.Resource#getSource()
     */
    @Override
    public Source getSource() {
        // Overrides the base default so this resource has content; each call opens a new stream
        // from getStream().
        return new StreamSource(getStream());
    }
}
