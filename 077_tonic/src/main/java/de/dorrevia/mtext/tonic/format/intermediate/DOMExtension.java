/*
 * Wraps a TONIC DOM root so FOP can serialize it as an XML extension. The root is obtained lazily
 * from a supplier and cached. toSAX replays the original W3C document when one was given and
 * otherwise writes the root through the TONIC writer.
 */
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

public class DOMExtension implements XMLizable {
	private final Supplier<Root> mRootSupplier;
	private Root mRoot;
	private final Document mOriginalDOM;

	public DOMExtension(Supplier<Root> rootSupplier, Document originalDOM) {
		mRootSupplier = rootSupplier;
		mOriginalDOM = originalDOM;
	}

	public DOMExtension(Supplier<Root> rootSupplier) {
		this(rootSupplier, null);
	}

	public DOMExtension(Root root) {
		this((Supplier<Root>) () -> root);
	}

	public DOMExtension(de.dorrevia.mtext.tonic.dom.Document document) {
		this(document.getRoot());
	}

	@Override
	public void toSAX(ContentHandler handler) throws SAXException {
		// With an original DOM the supplier is never called; otherwise, writer errors and failures
		// to obtain the root are rethrown as SAXException.
		if (mOriginalDOM != null) {
			new DOM2SAX(handler).writeDocument(mOriginalDOM, true);
		} else {
			try {
				new Writer().write(getRoot(), new ContentHandlerOutputAdapter(handler));
			} catch (SerializationException|IFException e) {
				throw new SAXException(e);
			}
		}
	}

	/**
	 * Caches the supplier's result once it is non-null. A RuntimeException whose cause is an
	 * Exception is unwrapped into an IFException carrying that cause; any other RuntimeException
	 * is wrapped itself, and mRoot stays null so a later call tries again.
	 */
	public Root getRoot() throws IFException {
		if (mRoot == null) {
			try {
				mRoot = mRootSupplier.get();
			} catch (RuntimeException e) {
				if (e.getCause() instanceof Exception) {
					// Let's unwrap the cause for better diagnostics
					Throwable cause = e.getCause();
					throw new IFException(cause.getMessage(), (Exception) cause);
				}
				else {
					throw new IFException(e.getMessage(), e);
				}
			}
		}
		return mRoot;
	}
}
