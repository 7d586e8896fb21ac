/*
 * Keeps named byte attachments in memory, writes them to SAX as base64 attribute values, and lets
 * resolvers read them back by name. Callers fill the map with addStream or addData, and toSAX
 * serialises every entry. wrapURIResolver puts an AttachmentsURIResolver in front of an existing
 * resolver. That resolver rewrites mtx:, ~/ and /embedded/ references to the mfdattachment scheme
 * and answers them from this instance's map before falling back to the delegate. Names are
 * normalised to forward slashes on every add and lookup, so both separators find the same entry.
 */
package de.dorrevia.mtext.format.extensions.attachments;

import de.dorrevia.mtext.editor.util.ByteArrayInputOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.io.IOUtils;
import org.apache.fop.apps.DelegatingURIResolver;
import org.apache.fop.util.XMLUtil;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Holds named attachments, serializes them as base64 encoded XML and resolves attachment URIs to their data.
 */
public class AttachmentsExtension implements org.apache.xmlgraphics.util.XMLizable {
    /**
     * Holds one attachment's bytes; the byte[] constructor keeps the caller's array itself, and
     * getData returns that same array.
     */
    public static class AttachmentData {

        private final byte[] mData;

        /**
         * Fills the array from stream through readFrom; an IOException while reading propagates to
         * addStream and no entry is added.
         */
        AttachmentData(InputStream stream) throws IOException {
            ByteArrayInputOutputStream ios = new ByteArrayInputOutputStream();
            ios.readFrom(stream);
            mData = ios.toByteArray();
        }

        AttachmentData(byte[] data) {
            mData = data;
        }

        public byte[] getData() {
            return mData;
        }

        /**
         * Each call returns a new stream positioned at the start, so several readers can consume
         * the same attachment independently.
         */
        public InputStream toInputStream() {
            return new ByteArrayInputStream(mData);
        }

        /**
         * Closing the encoder in finally writes its last partial group and padding before the
         * buffer is read, and UTF-8 decoding is exact because base64 output is plain ASCII.
         */
        public String encodeData() throws IOException {

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            org.apache.xmlgraphics.util.io.Base64EncodeStream base64 = new org.apache.xmlgraphics.util.io.Base64EncodeStream(
                    stream);

            try {
                IOUtils.copy(new ByteArrayInputStream(mData), base64);
            } finally {
                base64.close();
            }

            return stream.toString("UTF-8");
        }
    }

    /**
     * Scheme that AttachmentsURIResolver answers from the map; a reference reads as
     * mfdattachment:/embedded/name and the lookup key is /embedded/name.
     */
    public static final String MFD_ATTACHMENT_URI_SCHEME = "mfdattachment";

    private static final AttributesImpl EMPTY_ATTS = new AttributesImpl();

    /**
     * Shared by all instances; incrementAndGet gives each new extension a distinct id starting at
     * 1, also under concurrent construction.
     */
    private static AtomicLong mAttachmentsIdGenerator = new AtomicLong(0);

    private long mId;

    /**
     * Keys are normalised names; adding a name that already exists replaces its data.
     */
    private final java.util.Map<String, AttachmentData> mAttachments = new java.util.HashMap<String, AttachmentData>();

    public AttachmentsExtension() {
        mId = mAttachmentsIdGenerator.incrementAndGet();
    }

    public AttachmentsExtension addStream(String name, InputStream attachStream) throws IOException {
        mAttachments.put(normalizeName(name), new AttachmentData(attachStream));
        return this;
    }

    public AttachmentsExtension addData(String name, byte[] data) {
        mAttachments.put(normalizeName(name), new AttachmentData(data));
        return this;
    }

    /**
     * Maps backslashes to slashes, so "img\\a.png" and "img/a.png" share one key; a null name
     * throws NullPointerException.
     */
    private String normalizeName(String name) {
        return name.replace('\\', '/');
    }

    /**
     * Returns null when no attachment has the normalised name, otherwise a fresh stream over its
     * bytes.
     */
    public InputStream getAttachmentStream(String name) {
        AttachmentData attachmentData = mAttachments.get(normalizeName(name));
        return attachmentData == null ? null : attachmentData.toInputStream();
    }

    public boolean hasAttachmentStream(String name) {
        return mAttachments.get(normalizeName(name)) != null ? true : false;
    }

    /**
     * Returns the map itself, whose keys are already normalised; entries put into it directly skip
     * normalizeName.
     */
    public Map<String, AttachmentData> getAttachments() {
        return mAttachments;
    }

    /**
     * Emits <attachments> as the default namespace element with one empty <attachment> per entry
     * carrying name and base64 data attributes; entries follow HashMap order, and an encoding
     * IOException is rethrown as SAXException.
     */
    public void toSAX(ContentHandler handler) throws org.xml.sax.SAXException {

        handler.startPrefixMapping("", "urn:de:dorrevia:attachments");

        handler.startElement("urn:de:dorrevia:attachments",
                "attachments", "attachments",
                EMPTY_ATTS);

        for (Map.Entry<String, AttachmentData> attachEntry : mAttachments.entrySet()) {
            AttributesImpl atts = new AttributesImpl();
            XMLUtil.addAttribute(atts, "name", attachEntry.getKey());
            try {
                XMLUtil.addAttribute(atts, "data",
                        attachEntry.getValue().encodeData());
            } catch (IOException e) {
                throw new SAXException(e);
            }
            handler.startElement("urn:de:dorrevia:attachments",
                    "attachment", "attachment", atts);
            handler.endElement("urn:de:dorrevia:attachments",
                    "attachment", "attachment");
        }

        handler.endElement("urn:de:dorrevia:attachments",
                "attachments", "attachments");
        handler.endPrefixMapping("");
    }

    /**
     * Bound to one extension; every request it cannot answer goes to the wrapped delegate.
     */
    private static class AttachmentsURIResolver extends DelegatingURIResolver implements URIResolver {

        private final AttachmentsExtension mExtension;

        public AttachmentsURIResolver(URIResolver delegate, AttachmentsExtension extension) {
            super(delegate);
            mExtension = extension;
        }

        /**
         * Serves only mfdattachment URIs that name an existing attachment, also when the name is
         * no valid URI; every other case falls through to the delegate.
         */
        @Override
        protected Source resolve(String href, String base, boolean imageUri)
            throws TransformerException {
            String mtxUri = checkForMtxUri(href);
            String attachmentName = null;
            try {
                // Example: mtx:~/logo.png becomes mfdattachment:/embedded/logo.png, whose path
                // /embedded/logo.png is the lookup name; an opaque form such as
                // mfdattachment:logo.png has a null path and so reaches the delegate. getPath also
                // decodes escapes, so %20 is looked up as a space.
                URI uri = new URI(mtxUri);
                String scheme = uri.getScheme();
                if (scheme != null && scheme.equals(MFD_ATTACHMENT_URI_SCHEME)) {
                    attachmentName = uri.getPath();
                }
            } catch (URISyntaxException e1) {
                // Attachment names that are no valid URIs are looked up as given; anything else
                // keeps the default behaviour.
                String prefix = MFD_ATTACHMENT_URI_SCHEME + ":";
                if (mtxUri.startsWith(prefix)) {
                    attachmentName = mtxUri.substring(prefix.length());
                }
            }
            if (attachmentName != null) {
                InputStream stream = mExtension.getAttachmentStream(attachmentName);
                if (stream != null) {
                    return new StreamSource(stream);
                }
            }
            // The delegate receives the original href, not the rewritten one.
            return super.resolve(href, base, imageUri);
        }

        /**
         * Strips an mtx: prefix and turns backslashes into slashes, then gives ~/ and /embedded/
         * paths the attachment scheme, mapping ~/ to /embedded/; any other href comes back with
         * only those two changes.
         */
        private String checkForMtxUri(String href) {

            if (href.startsWith("mtx:")) {
                href = href.substring("mtx:".length());
            }

            href = href.replace('\\', '/');

            if (href.startsWith("~/")) {
                return MFD_ATTACHMENT_URI_SCHEME + ":" + "/embedded/" + href.substring(2);
            } else if (href.startsWith("/embedded/")) {
                return MFD_ATTACHMENT_URI_SCHEME + ":" + href;
            }

            return href;
        }
    }

    /**
     * Returns the resolver unchanged when this extension already wraps it directly, so repeated
     * calls do not stack layers; a resolver wrapped by another extension gets an extra layer.
     */
    public URIResolver wrapURIResolver(URIResolver uriResolver) {
        if (!isWrappedByThis(uriResolver)) {
            return new AttachmentsURIResolver(uriResolver, this);
        } else {
            return uriResolver;
        }
    }

    /**
     * Removes only the outermost layer and only when it belongs to this extension; otherwise the
     * argument is returned as is.
     */
    public URIResolver unwrapURIResolver(URIResolver uriResolver) {
        if (isWrappedByThis(uriResolver)) {
            return ((AttachmentsURIResolver) uriResolver).getDelegate();
        } else {
            return uriResolver;
        }
    }

    /**
     * Compares the owning extension by identity, not by id.
     */
    private boolean isWrappedByThis(URIResolver uriResolver) {
        if (uriResolver instanceof AttachmentsURIResolver) {
            if (((AttachmentsURIResolver) uriResolver).mExtension == this) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    public long getAttachmentsExtensionId() {
        return mId;
    }
}
