/*
 * Base implementation of IResource that holds a document's name, id, version number, validity
 * date, caller-attached user data and an optional cached content hash. Content is reached through
 * getSource(), which subclasses override; getStream() turns that Source into bytes via
 * streamFromSource(), and getContentHash(true) reads getStream() once to fill the hash cache. A
 * subclass that overrides neither getSource() nor getStream() has no content, so getStream() fails
 * with an IOException and no hash can be computed.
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

/**
 * Identity fields are final, while validity date, user data and content hash can change after
 * construction.
 */
public abstract class Resource implements IResource {

    private final DocumentName mDocumentName;

    private final long mDocumentId;

    /**
     * Plain number that getVersion() pairs with the document name into a ResourceVersion.
     */
    private final long mVersion;

    private Date mValidSince;

    /**
     * Opaque object set and read only through setUserData/getUserData and never looked at here.
     */
    private Object mUserData;

    /**
     * May be null until getContentHash(true) computes it, or stay null if computing fails.
     */
    private String mContentHash;

    /**
     * @param documentName
     */
    public Resource(DocumentName documentName, long documentId, long version, Date validSince, String contentHash) {

        // The content hash may be passed in precomputed; passing null defers it to the first
        // getContentHash(true) call.
        mDocumentName = documentName;
        mDocumentId = documentId;
        mValidSince = validSince;

        mVersion = version;

        mContentHash = contentHash;
    }

    /*
     * (non-Javadoc)
     *
     * @see de.dorrevia.mtext.resource.IResource#getName()
     */
    @Override
    public DocumentName getName() {
        return mDocumentName;
    }

    /*
     * (non-Javadoc)
     *
     * @see de.dorrevia.mtext.resource.IResource#getSource()
     */
    @Override
    public Source getSource() {
        // Default for content-less resources; getStream() relies on this exact exception type to
        // report missing content.
        throw new UnsupportedOperationException("getSource() is not implemented for " + getClass().getName());
    }

    /*
     * (non-Javadoc)
     *
     * @see de.dorrevia.mtext.resource.IResource#getStream()
     */
    @Override
    public InputStream getStream() throws IOException {

        // Subclasses that only override getSource() get a stream through streamFromSource(); the
        // unsupported-operation case is rewrapped so callers see a single IOException type.
        try {
            return streamFromSource(getSource());
        } catch (final UnsupportedOperationException e) {
            throw new IOException(
                    "The resource \"" + getName() + "\" has no content. Resource class is " + getClass().getName());
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return mDocumentName.toString();
    }

    /**
     * @return validSince
     */
    @Override
    public Date getValidSince() {
        return mValidSince;
    }

    /**
     * @param validSince
     *            valid since date
     */
    public void setValidSince(Date validSince) {
        mValidSince = validSince;
    }

    /*
     * (non-Javadoc)
     *
     * @see de.dorrevia.mtext.resource.IResource#getVersion()
     */
    @Override
    public ResourceVersion getVersion() {
        // Builds a new ResourceVersion on each call from the stored name and number.
        return ResourceVersion.newVersion(mDocumentName, mVersion);
    }

    /**
     * @return version
     */
    @Override
    public long getVersionNumber() {
        return mVersion;
    }

    /*
     * (non-Javadoc)
     *
     * @see de.dorrevia.mtext.resource.IResource#getUserData()
     */
    @Override
    public Object getUserData() {
        return mUserData;
    }

    /*
     * (non-Javadoc)
     *
     * @see de.dorrevia.mtext.resource.IResource#setUserData(java.lang.Object)
     */
    @Override
    public void setUserData(Object userData) {
        mUserData = userData;
    }

    /*
     * (non-Javadoc)
     *
     * @see de.dorrevia.mtext.resource.IResource#getDocumentId()
     */
    @Override
    public long getDocumentId() {
        return mDocumentId;
    }

    /*
     * (non-Javadoc)
     *
     * @see de.dorrevia.mtext.resource.IResource#getContentHash(boolean)
     */
    @Override
    public String getContentHash(boolean compute) {

        // Lazy and cached: once set, the hash is never recomputed, and with compute false only the
        // cached value or null comes back.
        if (compute && mContentHash == null) {

            try {
                final InputStream in = getStream();

                if (in != null)
                    mContentHash = computeContentHash(in);
            } catch (IOException | NoSuchAlgorithmException | RuntimeException e) {
                // Failure is logged at level 3 and swallowed, so the method returns null and a
                // later call with compute true retries.
                Debug.message("Failed to compute content hash for " + getName() + ": " + e.getMessage(), 3);
            }
        }

        return mContentHash;
    }

    /**
     * Computes the SHA content hash of a resource.
     *
     * @param in
     *            resource stream
     * @return content hash
     * @throws NoSuchAlgorithmException
     * @throws IOException
     */
    @SuppressFBWarnings("SECSHA1")
    public static String computeContentHash(InputStream in) throws NoSuchAlgorithmException, IOException {

        // "SHA" is the standard JCA name that providers map to SHA-1, giving a 20-byte digest
        // before hex encoding.
        final MessageDigest md = MessageDigest.getInstance("SHA");
        final byte[] content = new byte[2048];

        int len;
        try {
            // Reads in 2048-byte chunks until read() returns -1; a 5000-byte stream takes chunks
            // of 2048, 2048 and 904.
            while ((len = in.read(content)) > -1) {
                md.update(content, 0, len);
            }
        } finally {
            // The stream is closed even when reading fails, so callers hand over ownership of it.
            in.close();
        }
        return StringUtilities.byte2Hex(md.digest());
    }

    /**
     * Converts a Source to InputStream.
     *
     * @param source
     * @return stream
     */
    protected InputStream streamFromSource(Source source) throws IOException {

        // A StreamSource's own InputStream takes priority over its Reader; one carrying only a
        // system id falls through to the final exception.
        if (source instanceof StreamSource) {
            final StreamSource is = (StreamSource) source;

            // Returned as is, not buffered, so reading it consumes the source's stream.
            if (is.getInputStream() != null)
                return is.getInputStream();

            // Character content is re-encoded as UTF-8 bytes.
            if (is.getReader() != null)
                return CharsetHelper.readerToStream(is.getReader(), "UTF-8");
        }
        // Convert DOM to stream
        else {

            // A null source also lands in this branch, fails the check and reaches the exception
            // below, reporting "null".
            if (source instanceof DOMSource) {
                final ByteArrayInputOutputStream content = new ByteArrayInputOutputStream();

                try {
                    DOMUtils.writeDOM(((DOMSource) source).getNode(), content, null);
                } catch (final TransformerConfigurationException e) {
                    throw new IOException(
                            "Error converting DOM of \"" + getName() + "\" to stream. " + e.getMessage(), e);
                } catch (final TransformerException e) {
                    throw new IOException(
                            "Error converting DOM of \"" + getName() + "\" to stream. " + e.getMessage(), e);
                }

                // The whole DOM is serialized into memory first and then exposed as an input
                // stream over that buffer.
                return content.toInputStream();
            }
        }

        // Reached for any Source type other than a usable StreamSource or a DOMSource.
        throw new IOException("Do not know how to convert \"" + getName() + "\" into stream. Source is "
                + (source == null ? "null" : source.getClass()));
    }

}
