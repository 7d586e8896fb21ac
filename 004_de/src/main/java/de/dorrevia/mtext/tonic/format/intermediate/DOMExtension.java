package de.dorrevia.mtext.tonic.format.intermediate;

import de.dorrevia.mtext.tonic.dom.Root;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.Writer;

import java.util.function.Supplier;

import org.apache.fop.render.intermediate.IFException;
import org.apache.fop.util.DOM2SAX;
import org.apache.xmlgraphics.util.XMLizable;
import org.w3c.dom.Document;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * An {@link XMLizable} wrapping a lazily supplied TONIC DOM extension {@link Root}.
 */
public class DOMExtension implements XMLizable {

    /**
     * Supplies TONIC {@link Root} when needed.
     */
    private final Supplier<Root> mRootSupplier;

    /**
     * Caches the supplied {@link Root}.
     */
    private Root mRoot;

    /**
     * Represents the underlying DOM extension in case the tonic extension was created by a {@link DOMExtensionContentHandler}. 
     */
    private final Document mOriginalDOM;

    /**
     * Create a new {@link DOMExtension}.
     * 
     * @param rootSupplier
     *            supplier of the DOM extension
     * @param originalDOM
     *            original xml document. Important for serialization.
     */
    public DOMExtension(Supplier<Root> rootSupplier, Document originalDOM) {
        // The original document, when present, takes precedence in toSAX over the supplied Root.
        mRootSupplier = rootSupplier;
        mOriginalDOM = originalDOM;
    }

    /**
     * Create a new {@link DOMExtension} with unknown original document.
     * 
     * @param rootSupplier
     *            supplier of the DOM extension
     */
    public DOMExtension(Supplier<Root> rootSupplier) {
        this(rootSupplier, null);
    }

    /**
     * Create a new {@link DOMExtension}.
     * 
     * @param root
     *            DOM extension root.
     */
    public DOMExtension(Root root) {
        this(() -> root);
    }

    /**
     * Create a new {@link DOMExtension}.
     * 
     * @param document
     *            DOM extension document.
     */
    public DOMExtension(de.dorrevia.mtext.tonic.dom.Document document) {
        this(document.getRoot());
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.apache.xmlgraphics.util.XMLizable#toSAX(org.xml.sax.ContentHandler)
     */
    @Override
    public void toSAX(ContentHandler handler) throws SAXException {
        // When an original DOM is present it is replayed as is, and the supplier is never invoked
        // for serialization.
        if (mOriginalDOM != null) {
            new DOM2SAX(handler).writeDocument(mOriginalDOM, true);
        } else {
            try {
                // The adapter ignores start and end document events.
                new Writer().write(getRoot(), new ContentHandlerOutputAdapter(handler));
            } catch (SerializationException e) {
                throw new SAXException(e);
            } catch (IFException e) {
                throw new SAXException(e);
            }
        }
    }

    /**
     * Get {@link Root}.
     * 
     * @return {@link Root}.
     * @exception IFException
     *                error getting {@link Root}.
     */
    public Root getRoot() throws IFException {
        // Not synchronized, so concurrent first calls may each invoke the supplier. A supplier
        // returning null is invoked again on every call.
        if (mRoot == null) {
            try {
                mRoot = mRootSupplier.get();
            } catch (RuntimeException e) {
                // Suppliers report checked failures wrapped in a RuntimeException. The cause is
                // unwrapped when it is an Exception; any other cause stays wrapped inside the
                // runtime exception.
                if (e.getCause() instanceof Exception) {
                    Throwable cause = e.getCause();
                    throw new IFException(cause.getMessage(), (Exception) cause);
                } else {
                    throw new IFException(e.getMessage(), e);
                }
            }
        }

        return mRoot;
    }
}
