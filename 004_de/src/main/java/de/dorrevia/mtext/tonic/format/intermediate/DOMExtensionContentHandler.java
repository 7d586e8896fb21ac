/*
 * Builds a DOMExtension from a stream of SAX events that FOP's ContentHandlerFactory hands over
 * for one foreign element. Every event goes through the delegating parent to a SAX2DOM, which
 * fills mDocument. When the outermost element closes, buildObject wraps that DOM in a
 * DOMExtension, then informs the listener if one is set. The TONIC Root is not parsed at that
 * point. A supplier parses it on first request, with the context objects it needs pushed onto the
 * ContextRegistry only for the duration of that read.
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

/**
 * Collects SAX events into a DOM and builds a {@link DOMExtension} from it, as object source for a
 * {@link ContentHandlerFactory}.
 */
public class DOMExtensionContentHandler extends DelegatingContentHandler implements ContentHandlerFactory.ObjectSource {

    /**
     * The resulting DOM extension.
     */
    private DOMExtension mTonicDOMExtension;

    /**
     * The underlying XML document.
     */
    private final Document mDocument = DOMUtils.createNewDocument(false);

    /**
     * The {@link ContentHandlerFactory.ObjectBuiltListener} to notify.
     */
    private ContentHandlerFactory.ObjectBuiltListener mListener;

    /**
     * The current DOM level.
     */
    private int mDepth;
    /**
     * Provider of resources needed for output.
     */
    private final IResourceProvider mResourceProvider;

    /**
     * Create new {@link DOMExtensionContentHandler}.
     * 
     * @param resourceProvider
     *            provider of resources, may be {@code null}.
     * @exception ParserConfigurationException
     *                error creating the underlying XML document.
     */
    public DOMExtensionContentHandler(IResourceProvider resourceProvider) throws ParserConfigurationException {
        mResourceProvider = resourceProvider;
        // The delegate writes straight into mDocument, which the resulting DOMExtension keeps so
        // that toSAX can replay the collected DOM.
        setDelegate(new SAX2DOM(mDocument));
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.apache.fop.util.DelegatingContentHandler#startElement(java.lang.String, java.lang.String,
     * java.lang.String, org.xml.sax.Attributes)
     */
    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
        super.startElement(uri, localName, qName, atts);
        // mDepth counts open elements and is raised only after the delegate has accepted the start
        // event.
        mDepth++;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.apache.fop.util.DelegatingContentHandler#endElement(java.lang.String, java.lang.String,
     * java.lang.String)
     */
    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri, localName, qName);
        mDepth--;
        // Zero means the outermost element has just closed. For example, <a><b/></a> gives depths
        // 1, 2, 1, 0, so the object is built once, after </a>.
        if (mDepth == 0) {
            buildObject();
        }
    }

    /**
     * Really build the object.
     */
    private void buildObject()  {
        // The supplier runs only when DOMExtension.getRoot is first called, and that class caches
        // the Root it returns.
        mTonicDOMExtension = new DOMExtension(() -> {
            Root.Builder builder = Root.builder();
            // The Root.Builder is pushed first and popped last, in the outer finally, so it stays
            // registered for the whole read.
            ContextRegistry.getInstance().push(Root.Builder.class, builder);
            ContextExceptionCollector exceptionHandler = new ContextExceptionCollector();
            try {
                IResourceProvider frozenProvider = null;
                FrozenResourceProvider frozenDecorator = null;
                if (mResourceProvider != null) {
                    // The frozen resource hash is fetched from the builder through a lambda, so it
                    // is read when it is needed rather than now.
                    frozenDecorator = new FrozenResourceProvider((() -> builder.getFrozenResourceHash()));
                    // The frozen decorator is placed in front of mResourceProvider, and the same
                    // pair is passed to undecorate in the finally block below.
                    frozenProvider = ResourceProviderDecorator.decorate(frozenDecorator, mResourceProvider, ResourceProviderDecorator.DecorateMode.FIRST_NONRESOLVING);
                    ResourceLoader loader = new ResourceProviderResourceLoader(frozenProvider);
                    ContextRegistry.getInstance().push(ResourceLoaderContext.class, new ResourceLoaderContext.Simple(loader));
                    ContextRegistry.getInstance().push(MetadataDefinitionProvider.class, new ResourceProviderMetadataDefinitionProvider(frozenProvider) );
                }
                ContextRegistry.getInstance().push(ContextExceptionHandler.class, exceptionHandler);
                try {
                    Root result = new Reader().read(new DOMInputJVM(mDocument), Root.class);
                    // The Reader does not stop on errors routed to the collector, so they are
                    // checked after the read and reported together as one IllegalStateException.
                    if (exceptionHandler.hasExceptions()) {
                        throw new IllegalStateException(exceptionHandler.unwind(exceptionHandler.constructErrorMessage("Error reading TONIC DOM from MFD: ",
                                "...")));
                    }
                    return result;
                } catch (SerializationException e) {
                    // The unchecked wrapper lets the failure leave the Supplier;
                    // DOMExtension.getRoot turns its cause back into an IFException.
                    throw new IllegalStateException(e);
                } finally {
                    // These pops mirror the conditional pushes above in reverse order, so a null
                    // provider leaves nothing to pop except the exception handler.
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
        // A listener set after the outermost end element is never notified; it must read the
        // result through getObject instead.
        if (mListener != null) {
            mListener.notifyObjectBuilt(mTonicDOMExtension);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.apache.fop.util.ContentHandlerFactory.ObjectSource#getObject()
     */
    @Override
    public Object getObject() {
        // This is null until the outermost element has ended.
        return mTonicDOMExtension;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.apache.fop.util.ContentHandlerFactory.ObjectSource#setObjectBuiltListener(org.apache.fop.util.ContentHandlerFactory.ObjectBuiltListener)
     */
    @Override
    public void setObjectBuiltListener(ContentHandlerFactory.ObjectBuiltListener listener) {
        mListener = listener;
    }
}
