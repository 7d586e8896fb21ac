/*
 * Collects a TONIC DOM extension element from a SAX stream into a W3C document and turns it into a
 * DOMExtension once the outermost element closes. Events go to a SAX2DOM delegate while a depth
 * counter tracks nesting. At depth zero a DOMExtension is created whose supplier later reads the
 * TONIC Root from the collected document. That read runs with builder, resource loader, metadata
 * provider and exception handler entries pushed on the ContextRegistry, and finally blocks pop
 * them again.
 */
package de.dorrevia.mtext.tonic.format.intermediate;

import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ResourceProviderDecorator;
import de.dorrevia.mtext.tonic.data.MetadataDefinitionProvider;
import de.dorrevia.mtext.tonic.data.ResourceProviderMetadataDefinitionProvider;
import de.dorrevia.mtext.tonic.dom.Root;
import de.dorrevia.mtext.tonic.resource.DOMInputJVM;
import de.dorrevia.mtext.tonic.resource.ResourceProviderResourceLoader;
import de.dorrevia.mtext.tonic.resource.frozen.FrozenResourceProvider;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoader;
import de.dorrevia.mtext.tonic.serialize.Reader;
import de.dorrevia.mtext.tonic.serialize.ResourceLoaderContext;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.context.ContextExceptionCollector;
import de.dorrevia.mtext.tonic.serialize.context.ContextExceptionHandler;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.util.dom.DOMUtils;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.fop.util.ContentHandlerFactory;
import org.apache.fop.util.DelegatingContentHandler;
import org.apache.fop.util.SAX2DOM;
import org.w3c.dom.Document;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class DOMExtensionContentHandler extends DelegatingContentHandler
		implements ContentHandlerFactory.ObjectSource {
	private DOMExtension mTonicDOMExtension;
	private final Document mDocument = DOMUtils.createNewDocument(false);
	private ContentHandlerFactory.ObjectBuiltListener mListener;
	/**
	 * Number of open elements; when it drops to zero after an end tag, the extension's top element
	 * is complete.
	 */
	private int mDepth;
	private final IResourceProvider mResourceProvider;

	public DOMExtensionContentHandler(IResourceProvider resourceProvider) throws ParserConfigurationException {
		mResourceProvider = resourceProvider;
		setDelegate(new SAX2DOM(mDocument));
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
		super.startElement(uri, localName, qName, atts);
		mDepth++;
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		super.endElement(uri, localName, qName);
		mDepth--;
		if (mDepth == 0) {
			buildObject();
		}
	}

	private void buildObject() {
		// The supplier runs only when the root is first requested, not here, so read errors
		// surface then as IllegalStateException, which DOMExtension turns into IFException.
		mTonicDOMExtension = new DOMExtension(() -> {
			Root.Builder builder = Root.builder();
			ContextRegistry.getInstance().push(Root.Builder.class, builder);
			ContextExceptionCollector exceptionHandler = new ContextExceptionCollector();
			try {
				IResourceProvider frozenProvider = null;
				FrozenResourceProvider frozenDecorator = null;
				// With a resource provider, lookups go first through a frozen-resource decorator
				// keyed by the builder's frozen resource hash; the decorated provider backs both
				// the resource loader and the metadata definition provider for the read.
				if (mResourceProvider != null) {
					frozenDecorator = new FrozenResourceProvider(
							() -> builder.getFrozenResourceHash());
					frozenProvider = ResourceProviderDecorator.decorate(
							frozenDecorator, mResourceProvider,
							ResourceProviderDecorator.DecorateMode.FIRST_NONRESOLVING);
					ResourceLoader loader = new ResourceProviderResourceLoader(frozenProvider);
					ContextRegistry.getInstance().push(ResourceLoaderContext.class,
							new ResourceLoaderContext.Simple(loader));
					ContextRegistry.getInstance().push(MetadataDefinitionProvider.class,
							new ResourceProviderMetadataDefinitionProvider(frozenProvider));
				}

				ContextRegistry.getInstance().push(ContextExceptionHandler.class, exceptionHandler);
				try {
					Root result;
					try {
						result = new Reader().read(new DOMInputJVM(mDocument), Root.class);
						// Problems collected by the exception handler during the read become an
						// IllegalStateException with a combined message, even when a Root was
						// produced.
						if (exceptionHandler.hasExceptions()) {
							throw new IllegalStateException(exceptionHandler.unwind(
									exceptionHandler.constructErrorMessage(
											"Error reading TONIC DOM from MFD: ", "...")));
						}
					} catch (SerializationException e) {
						throw new IllegalStateException(e);
					}
					return result;
				} finally {
					// Every entry pushed above is popped again and the decorator is undone, also
					// when reading fails.
					if (mResourceProvider != null) {
						ContextRegistry.getInstance().pop(MetadataDefinitionProvider.class);
						ResourceProviderDecorator.undecorate(frozenDecorator, frozenProvider);
						ContextRegistry.getInstance().pop(ResourceLoaderContext.class);
					}
					ContextRegistry.getInstance().pop(ContextExceptionHandler.class);
				}
			} finally {
				ContextRegistry.getInstance().pop(Root.Builder.class);
			}
		}, mDocument);
		// The listener is optional; getObject returns null until the top element has closed.
		if (mListener != null) {
			mListener.notifyObjectBuilt(mTonicDOMExtension);
		}
	}

	public Object getObject() {
		return mTonicDOMExtension;
	}

	public void setObjectBuiltListener(ContentHandlerFactory.ObjectBuiltListener listener) {
		mListener = listener;
	}
}
