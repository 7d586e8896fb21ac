package de.dorrevia.mtext.api.databinding;

import de.dorrevia.mtext.resource.IMappingResource;
import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.mtext.util.dom.ContentHandlerDecorator;
import de.dorrevia.mtext.util.dom.ContentHandlerDecoratorAdapter;
import de.dorrevia.mtext.util.dom.DOMUtils;
import de.dorrevia.mtext.util.misc.DefaultContextFactory;
import de.dorrevia.mtext.util.xml.SourceConverter;
import de.dorrevia.mtext.util.xml.XMLReaderDecorator;
import de.dorrevia.util.context.ContextException;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.HashMap;
import java.util.Iterator;

import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Special type of a data mapping that executes a style sheet using SAX
 * transformation. The transformation result is written directly into the
 * data provider model without creating an intermediate DOM of the result.
 * <p/>
 * The transformer factory class can be configured. When using the
 * constructor variant with a mapping resource, its templates will be
 * automatically re-used when executing the style sheet again.
 *
 */
public class StyleSheetDataMapping extends DataMapping
        implements WritableDataProviderCreator
{
    // fields for referencing templates both transformer factory independent and optimized
    protected IMappingResource mResource;
    /**
     * Created lazily by getTransformerFactory and then reused for every execution of this mapping.
     */
    private TransformerFactory mTransformerFactory;

    private final Document mStyleSheetDocument;
    private boolean mExplicitmAlwaysAddJsonRootElement;

    // optional factory for creating the resulting data provider model
    private WritableDataProviderFactory mProviderFactory = new GenericDataProvider.Factory();
    private URIResolver mURIResolver;

    public StyleSheetDataMapping(final String name, final IMappingResource resource, URIResolver uriResolver)
    {
        // When the resource already holds compiled templates, no style sheet document is kept.
        // transform() then uses the cached templates, and loadParamNames returns early without
        // reading any names.
        this(name, resource.getTemplates() != null ? (Document)null : resource.getDocument(),
                resource.isAlwaysAddJsonRootElement());
        mResource = resource;
        mURIResolver = uriResolver;
    }

    public StyleSheetDataMapping(final String name, final InputStream styleSheet, boolean explicitAlwaysAddJsonRootElement)
            throws SAXException, IOException
    {
        this(name, new StreamSource(styleSheet), explicitAlwaysAddJsonRootElement);
    }

    public StyleSheetDataMapping(final String name, final Reader styleSheet, boolean explicitAlwaysAddJsonRootElement)
            throws SAXException, IOException
    {
        this(name, new StreamSource(styleSheet), explicitAlwaysAddJsonRootElement);
    }

    public StyleSheetDataMapping(final String name, final Source styleSheet, boolean explicitAlwaysAddJsonRootElement)
            throws SAXException, IOException
    {
        // A null source leaves the style sheet document null.
        this(name, styleSheet == null ? null : DOMUtils.loadDocument(styleSheet, Boolean.TRUE), explicitAlwaysAddJsonRootElement);
    }

    protected StyleSheetDataMapping(final String name, final Document document, boolean explicitAlwaysAddJsonRootElement)
    {
        super(name);
        mStyleSheetDocument = document;
        mExplicitmAlwaysAddJsonRootElement = explicitAlwaysAddJsonRootElement;
    }

    @Override
    public DataProvider execute(final DataSource dataSource) throws IOException
    {
        String name = getName();
        TransformerFactory factory = getTransformerFactory();

        // The result is delivered through a SAXResult, which needs SAX support from the factory.
        // This is checked before any work is done.
        if(!factory.getFeature(SAXTransformerFactory.FEATURE))
        {
            throw new IOException("No SAX transformer factory found.");
        }
        try
        {
            // An unnamed mapping gets a root provider named "root".
            WritableDataProvider result = mProviderFactory.createDataProvider(name == null ? "root" : name, null);
            // The handler fills the pre-created root provider in place. Its first startElement
            // reuses `result` instead of creating a node, so the returned object is the populated
            // tree.
            XMLDataProviderHandler dataProviderHandler = new XMLDataProviderHandler(result, mProviderFactory);
            SAXResult saxResult = new SAXResult(dataProviderHandler);

            Source source = dataSource.getSource();

            DOMSource stylesheetSource = new DOMSource(mStyleSheetDocument);

            SAXSource saxSource;
            try
            {
                // The source is converted to a SAXSource so its XMLReader can be wrapped below. A
                // conversion failure is logged with the mapping's origin and rethrown so it goes
                // through the same IOException translation.
                saxSource = SourceConverter.toSAXSource(source);
            }
            catch (SAXException | ParserConfigurationException e)
            {
                Debug.reportException("Execution of data mapping " + getInfoForLog() + " failed. ", e);
                throw new TransformerException(e);
            }
            boolean alwaysAddRootElement = isAlwaysAddRootElement();
            // Sax Parser only allows one content handle, we want to report exceptions
            // in the handler and also add a root element. So we wrap again.
            if (alwaysAddRootElement && needAddJsonRootElement(dataSource))
            {
                ContentHandlerDecorator  contentHandlerDecorator = new AddRootElementContentHandlerDecorator(null);
                XMLReaderDecorator xmlReaderAdapter = new XMLReaderDecorator(saxSource.getXMLReader())
                {
                    @Override
                    public void setContentHandler(ContentHandler contentHandler)
                    {
                        // The transformer installs its own content handler on the reader. The
                        // decorator is created without a delegate and is placed between the reader
                        // and that handler here, so every parse event passes through it first.
                        contentHandlerDecorator.setContentHandler(contentHandler);
                        super.setContentHandler(contentHandlerDecorator);
                    }
                };
                saxSource.setXMLReader(xmlReaderAdapter);
            }

            transform(factory, saxSource, stylesheetSource, saxResult);
            return result;
        }
        catch(TransformerException e)
        {
            Throwable reason;
            // A SAXException cause, such as one rethrown by the handler's warning or error, is
            // unwrapped so that its own message reaches the caller.
            if(e.getCause() instanceof SAXException)
            {
                reason = e.getCause();
            }
            else
            {
                reason = e;
            }
            // execute declares only IOException; the cause is kept for the stack trace.
            IOException ioException = new IOException(reason.getMessage());
            ioException.initCause(reason);
            throw ioException;
        }
    }

    private boolean needAddJsonRootElement(final DataSource dataSource)
    {
        return dataSource instanceof JSONDataSource && !((JSONDataSource) dataSource).isRootElementAdded();
    }

    private void transform(final TransformerFactory factory, final Source data, final Source styleSheet, final Result result)
            throws TransformerException
    {
        // Templates are cached in the mapping resource (if any) so the style sheet
        // is only compiled once
        Templates templates = null;
        if(mResource != null)
        {
            templates = mResource.getTemplates();
        }
        if(templates == null)
        {
            templates = factory.newTemplates(styleSheet);
            if(templates == null)
            {
                throw new TransformerException("Transforming failed in factory " + factory.getClass());
            }
        }
        // The templates are stored back into the resource, so the first execution compiles them
        // and every later execution with the same resource reuses them.
        if(mResource != null)
        {
            mResource.setTemplates(templates);
        }
        // Each execution gets a fresh Transformer, so parameter values set below never carry over
        // between runs.
        Transformer transformer = templates.newTransformer();
        Iterator<String> keys = getParameterNames();
        while(keys.hasNext())
        {
            String key = keys.next();
            Object value = getParameter(key);
            if(value != null)
            {
                transformer.setParameter(key, value);
            }
        }
        transformer.transform(data, result);
    }

    /**
     * Get a description of the data mapping for logging and error message purposes.
     * @return the description of the data mapping
     */
    private String getInfoForLog()
    {
        StringBuilder result = new StringBuilder();
        result.append(getName());
        if(mResource != null)
        {
            result.append(" loaded from '");
            result.append(mResource.getName());
            result.append("'");
        }
        else
        {
            result.append(" loaded from an external source");
        }
        return result.toString();
    }

    /**
     * Get the transformer factory to be used for transforming the data.
     * @return the transformer factory to be used for transforming the data
     */
    private TransformerFactory getTransformerFactory()
    {
        // The configured class name is read from the "M/TEXT" context. A missing setting, a
        // configuration error, or a class that cannot be loaded or instantiated all fall back to
        // the JAXP default factory.
        if(mTransformerFactory == null)
        {
            String factoryClassName;
            try
            {
                factoryClassName = DefaultContextFactory.getInstance().getString(new String[] { "M/TEXT" },
                        "MappingTransformerFactory", null);
            }
            catch(ContextException e)
            {
                factoryClassName = null;
            }
            if(factoryClassName != null)
            {
                try
                {
                    @SuppressWarnings("unchecked")
                    Class<TransformerFactory> factoryClass = (Class<TransformerFactory>)Thread.currentThread()
                            .getContextClassLoader().loadClass(factoryClassName);
                    mTransformerFactory = factoryClass.newInstance();
                }
                catch(ClassNotFoundException e)
                {
                    Debug.warnException("Configured mapping transformer factory class " + factoryClassName +
                                    " not found, default transformer factory will be used.", e);
                }
                catch(InstantiationException e)
                {
                    Debug.warnException("Configured mapping transformer factory class " + factoryClassName +
                                    " could not be instantiated, default transformer factory will be used.", e);
                }
                catch(IllegalAccessException e)
                {
                    Debug.warnException("Configured mapping transformer factory class " + factoryClassName +
                                    " could not be instantiated, default transformer factory will be used.", e);
                }
            }
            if(mTransformerFactory == null)
            {
                mTransformerFactory = TransformerFactory.newInstance();
            }
            // enable secure processing to avoid problems with external entities in XML
            try
            {
                // Secure processing is requested on whichever factory is chosen. A factory that
                // rejects the feature is still used.
                mTransformerFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            }
            catch (TransformerConfigurationException e)
            {
                // feature not supported by this factory, no need to report this
            }
        }
        // The resolver is applied on every call, not only when the factory is created.
        if(mTransformerFactory != null  && mURIResolver != null)
        {
            // May even be shared in a multi-thread approach, don't care, the resolver
            // should also be thread save in this case
            mTransformerFactory.setURIResolver(mURIResolver);
        }
        return mTransformerFactory;
    }

    @Override
    public Iterator<String> getParameterNames()
    {
        // Names come from the resource cache when it has them. Otherwise they are read from the
        // style sheet and published back to the resource, so later mappings sharing that resource
        // skip the XPath evaluation.
        if(mParameters == null)
        {
            Iterator<String> paramNames = null;
            if(mResource != null)
            {
                paramNames = mResource.getParameterNames();
            }
            if(paramNames != null)
            {
                return paramNames;
            }

            loadParamNames();

            if(mParameters != null && mResource != null)
            {
                mResource.setParameterNames(mParameters.keySet().iterator());
            }
        }
        return super.getParameterNames();
    }

    /**
     * Load all parameter names from the style sheet document from it.
     */
    protected void loadParamNames()
    {
        if(mStyleSheetDocument == null)
        {
            return;
        }
        // This matches only top-level param children of a root element named stylesheet. Matching
        // on local name and XSLT namespace makes any prefix work.
        Node[] nodes = DOMUtils.evaluateXPathAsNodes("/" +
                "*[local-name()='stylesheet' and namespace-uri()='http://www.w3.org/1999/XSL/Transform']" +
                "/*[local-name()='param' and namespace-uri()='http://www.w3.org/1999/XSL/Transform']",
                mStyleSheetDocument);
        for(Node node : nodes)
        {
            NamedNodeMap attributes = node.getAttributes();
            if(attributes == null)
            {
                continue;
            }
            Node attribute = attributes.getNamedItem("name");
            if(attribute != null)
            {
                addParameterName(attribute.getNodeValue());
            }
        }
    }

    /**
     * Add a parameter name to the parameters of the mapping provider.
     * @param name the parameter name to be added
     */
    protected void addParameterName(final String name)
    {
        if(mParameters == null)
        {
            mParameters = new HashMap<>();
        }
        // A duplicate name is ignored, and the value already stored for it is kept.
        if(!mParameters.containsKey(name))
        {
            mParameters.put(name, null);
        }
    }

    @Override
    public void setFactory(final WritableDataProviderFactory factory)
    {
        mProviderFactory = factory;
    }

    /**
     * Answer question, if json style root element with id "root" has been added around json input (required by XSL processing).
     * Needs to be added if created out of scope of M/Text (external, caching)
     * @return Boolean, if root element with id "root" needs to be added
     */
    protected boolean isAlwaysAddRootElement()
    {
        // A resource's setting takes precedence over the flag passed to the constructor.
        if (mResource != null)
        {
            return mResource.isAlwaysAddJsonRootElement();
        }
        else
        {
            return mExplicitmAlwaysAddJsonRootElement;
        }
    }

    private static class AddRootElementContentHandlerDecorator extends ContentHandlerDecoratorAdapter
    {
        public AddRootElementContentHandlerDecorator(final ContentHandler contentHandler)
        {
            super(contentHandler);
        }

        @Override
        public void startDocument() throws SAXException
        {
            // The synthetic element opens right after startDocument and closes right before
            // endDocument, so the whole input becomes one tree under "root", even when the source
            // has several top-level elements.
            super.startDocument();
            // Provide default namespace for parsers like Xalan (Java transformation engine) to not warn
            startElement("", "root", "root", new AttributesImpl());
        }

        @Override
        public void endDocument() throws SAXException
        {
            endElement("", "root", "root");
            super.endDocument();
        }
    }
}
