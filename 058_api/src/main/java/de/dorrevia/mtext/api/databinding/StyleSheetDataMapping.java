package de.dorrevia.mtext.api.databinding;

import de.dorrevia.mtext.resource.IMappingResource;
import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.mtext.util.dom.ContentHandlerDecorator;
import de.dorrevia.mtext.util.dom.DefaultContentHandlerDecorator;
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
 * Implementation of mappings based on {@link javax.xml.transform.Transformer Transformer}.
 */
public class StyleSheetDataMapping extends DataMapping implements WritableDataProviderCreator {
    /**
     * mResource is null unless the resource constructor was used; then the resource's templates,
     * parameter names and root-element flag override the local values.
     */
    protected IMappingResource 				mResource;
    private TransformerFactory 				mTransformerFactory;
    private final Document                  mStyleSheetDocument;
    private boolean 						mExplicitmAlwaysAddJsonRootElement;
    private WritableDataProviderFactory 	mProviderFactory = new GenericDataProvider.Factory();
    private URIResolver						mURIResolver;

    /**
     * Creates an instance for the given resource.
     *
     * @param 	name 			The name of the mapping, returned by {@link #getName()}.
     * @param 	resource 		The resource of type {@link IMappingResource} providing style
     *                          		sheet and compiled version of the style sheet (if present),
     *                          		where the style sheet document is only needed if no compiled
     *                          		version is present.
     * @param 	uriResolver 	The uri resolver which will be set in the {@link TransformerFactory}
     *                      	which is used for transforming the style sheet, can be {@code null}.
     */
    public StyleSheetDataMapping(String name, IMappingResource resource,
	        				     URIResolver uriResolver) {
        // When the resource already holds compiled templates no style sheet document is loaded, so
        // transform() must take the templates from the resource and loadParamNames() finds no
        // names.
        this(name, resource.getTemplates() != null ? null : resource.getDocument(),
        		resource.isAlwaysAddJsonRootElement());
        mResource = resource;
        mURIResolver = uriResolver;
    }

    /**
     * Creates an instance for the given byte input stream.
     *
     * @param name 				The name of the mapping, returned by {@link #getName()}.
     * @param styleSheet 		The input stream providing the style sheet.
     * @param alwaysAddJsonRootElement 	Explicitly sets the flag to always add the root element
     * 									when transforming JSON data sources (otherwise, it depends on
     * 									the flag passed in the resource which handles propability
     * 									of simple and direct way of accessing nodes of the style sheet).
     * @throws SAXException Reported by transfomer factory.
     * @throws IOException  Reported by transformer factory.
     */
    public StyleSheetDataMapping(String name, InputStream styleSheet,
            boolean alwaysAddJsonRootElement)
    throws SAXException, IOException {
    	this (name, new StreamSource(styleSheet), alwaysAddJsonRootElement);
    }

    /**
     * Creates an instance for the given character input stream.
     *
     * @param name 				The name of the mapping, returned by {@link #getName()}.
     * @param styleSheet 		The character input stream providing the style sheet.
     * @param alwaysAddJsonRootElement 	Explicitly sets the flag to always add the root element
     * 									when transforming JSON data sources (otherwise, it depends on
     * 									the flag passed in the resource which handles propability
     * 									of simple and direct way of accessing nodes of the style sheet).
     * @throws SAXException Reported by transfomer factory.
     * @throws IOException  Reported by transformer factory.
     */
    public StyleSheetDataMapping(String name, Reader styleSheet,
            boolean alwaysAddJsonRootElement)
    throws SAXException, IOException {
    	this (name, new StreamSource(styleSheet), alwaysAddJsonRootElement);
    }

	/**
     * Creates an instance for the given source.
     *
     * @param name 				The name of the mapping, returned by {@link #getName()}.
     * @param styleSheet 		The source (of type {@link javax.xml.transform.Source Source}) providing
     *                   			the style sheet.
     * @param alwaysAddJsonRootElement 	Explicitly sets the flag to always add the root element
     * 									when transforming JSON data sources (otherwise, it depends on
     * 									the flag passed in the resource which handles propability
     * 									of simple and direct way of accessing nodes of the style sheet).
     * @throws SAXException Reported by transfomer factory.
     * @throws IOException  Reported by transformer factory.
     */
    public StyleSheetDataMapping(String name, Source styleSheet,
                                 boolean alwaysAddJsonRootElement ) 
    throws SAXException, IOException {
    	// A null source gives a null document, which only works when templates are supplied some
    	// other way.
    	this(name,
    		 styleSheet == null ? null : DOMUtils.loadDocument(styleSheet, Boolean.TRUE),
    		 alwaysAddJsonRootElement);
    }

    /**
     * Creates an instance for the given style sheet document.
     *
     * @param name 				The name of the mapping, returned by {@link #getName()}.
     * @param styleSheet 		The document containing the style sheet.
     * @param alwaysAddJsonRootElement 	Explicitly sets the flag to always add the root element
     * 									when transforming JSON data sources.
     */
    protected StyleSheetDataMapping(String name, Document styleSheet, boolean alwaysAddJsonRootElement) {
        // This constructor leaves mResource null, so isAlwaysAddRootElement() returns the explicit
        // flag given here.
        super(name);
        mStyleSheetDocument = styleSheet;
        mExplicitmAlwaysAddJsonRootElement = alwaysAddJsonRootElement;
    }

    /**
     * Runs the style sheet over the data source and builds the provider tree from the SAX output.
     * All failures reach the caller as IOException.
     */
    @Override
    public DataProvider execute(DataSource dataSource)
    throws IOException {
        String name = getName();

        TransformerFactory transformerFactory = getTransformerFactory();
        // The output goes to a SAXResult, so a factory without SAX support is rejected before any
        // work is done.
        if (transformerFactory.getFeature(SAXTransformerFactory.FEATURE)) {
            try {
                // The first element produced by the style sheet is mapped onto this node whatever
                // its name, so the result is named after the mapping, or "root" when the name is
                // null.
                WritableDataProvider result = mProviderFactory.createDataProvider(
                				                name == null ? "root" : name, null);

                XMLDataProviderHandler datProviderHandler = new XMLDataProviderHandler(result, mProviderFactory);
                SAXResult saxResult = new SAXResult(datProviderHandler);

                Source source = dataSource.getSource();
                // The document may be null here; this source is compiled only when no templates
                // are cached.
                DOMSource stylesheetSource = new DOMSource(mStyleSheetDocument);
                
                SAXSource saxSource;
                try {
                    // A SAXSource is needed so its XMLReader can be wrapped below.
                    saxSource = SourceConverter.toSAXSource(source);
                } 
                catch (SAXException | ParserConfigurationException e) {
                    Debug.reportException("Execution of data mapping " + getInfoForLog()
                            + " failed. ", e);
                    throw new TransformerException(e);
                }
                
                boolean alwaysAddRootElement = isAlwaysAddRootElement();
                // The JSON check keeps a root element from being added twice when the JSON source
                // already added one.
                if (alwaysAddRootElement && needAddJsonRootElement(dataSource)) {
                    // The decorator starts with no target; the transformer installs its own
                    // content handler through setContentHandler before parsing, and the override
                    // places the decorator in front of it. Every document is then wrapped in one
                    // "root" element.
                    ContentHandlerDecorator contentHandlerDecorator = 
                			new AddRootElementContentHandlerDecorator(null);
                    XMLReaderDecorator xmlReaderAdapter = new XMLReaderDecorator(saxSource.getXMLReader()) {
                        public void setContentHandler(ContentHandler handler) {
                            contentHandlerDecorator.setContentHandler(handler);
                            super.setContentHandler(contentHandlerDecorator);
                        }
                    };
					saxSource.setXMLReader(xmlReaderAdapter);
                }
                
                transform(transformerFactory, saxSource, stylesheetSource, saxResult);
                return result;
            }
            catch (TransformerException e) {
                Throwable ex;
                // A SAXException cause is unwrapped so the IOException carries the parser's
                // message instead of the wrapper's; the cause chain is kept through initCause.
                if (e.getCause() instanceof SAXException) {
                    ex = e.getCause();
                } else {
                    ex = e;
                }
                IOException ioException = new IOException(ex.getMessage());
                ioException.initCause(ex);
                throw ioException;
            }
        } else {
            throw new IOException(
                    "No SAX transformer factory found.");
        }
    }

    private boolean needAddJsonRootElement(DataSource dataSource) {
        return dataSource instanceof JSONDataSource
                && !((JSONDataSource) dataSource).isRootElementAdded();
    }

    /**
     * Templates cached in the resource are used first; otherwise the style sheet is compiled and
     * stored back into the resource so later executions skip compiling. A new Transformer is made
     * for each call because only Templates may be shared.
     */
    private void transform(TransformerFactory factory, Source data, Source styleSheet, Result result)
    throws TransformerException {
        Templates templates = null;
        
        if (mResource != null) {
            templates = mResource.getTemplates();
        }        
        if (templates == null) {
            templates = factory.newTemplates(styleSheet);
            if (templates == null) {
                throw new TransformerException("Transforming failed in factory " + factory.getClass());
            }
        }
        
        if (mResource != null) {
        	mResource.setTemplates(templates);
        }
        
        Transformer transformer = templates.newTransformer();
        // Names registered only from the style sheet have a null value unless set; they are
        // skipped, so the style sheet's default applies.
        for (Iterator<String> i = getParameterNames(); i.hasNext(); ) {
            String name = i.next();
            Object value = getParameter(name);
            if (value != null) {
                transformer.setParameter(name, value);
            }
        }
        
        transformer.transform(data, result);
    }

    private String getInfoForLog() {
        StringBuilder result = new StringBuilder();
        result.append(getName());
        if (mResource != null) {
            result.append(" loaded from '")
                  .append(mResource.getName())
                  .append("'");
        }
        else {
            result.append(" loaded from an external source");
        }
        return result.toString();
    }

    /**
     * Encloses the whole event stream in an element "root" with no namespace and no attributes.
     * startDocument is forwarded before the element opens and endDocument after it closes, so the
     * element sits inside the document events.
     */
    private static class AddRootElementContentHandlerDecorator extends DefaultContentHandlerDecorator {
        public AddRootElementContentHandlerDecorator(ContentHandler contentHandler) {
            super(contentHandler);
        }

        public void startDocument() throws SAXException {
            super.startDocument();
            startElement("", "root", "root", new AttributesImpl());
        }

        public void endDocument() throws SAXException {
            endElement("", "root", "root");
            super.endDocument();
        }
    }

    /**
     * Created once and cached. A class named in the context entry "MappingTransformerFactory" is
     * tried first; if the entry cannot be read or the class cannot be loaded or instantiated, the
     * default JAXP factory is used.
     */
    private TransformerFactory getTransformerFactory() {
        if (mTransformerFactory == null) {
            String factoryClassName = null;
            try {
                factoryClassName = DefaultContextFactory.getInstance().getString(
                                                               new String[] { "M/TEXT" },
                                                               "MappingTransformerFactory", 
                                                               null);
            }
            catch (ContextException e) {
                factoryClassName = null;
            }
            
            if (factoryClassName != null) {
                try {
                    // Loaded through the context class loader so the configured class may come
                    // from the application rather than from this library.
                    Class<TransformerFactory> factoryClass = (Class<TransformerFactory>)
                                Thread.currentThread()
                                      .getContextClassLoader()
                                      .loadClass(factoryClassName);
                    mTransformerFactory = factoryClass.newInstance();
                }
                catch (ClassNotFoundException e) {
                    Debug.warnException(
                     "Configured mapping transformer factory class "
                         + factoryClassName
                         + " not found, default transformer factory will be used.",
                     e);
                }
                catch (InstantiationException e) {
                    Debug.warnException(
                     "Configured mapping transformer factory class "
                         + factoryClassName
                         + " could not be instantiated, default transformer factory " +
                           "will be used.",
                     e);
                }
                catch (IllegalAccessException e) {
                    Debug.warnException(
                     "Configured mapping transformer factory class "
                         + factoryClassName
                         + " could not be instantiated, default transformer factory " +
                           "will be used.",
                     e);
                }
            }
            
            if (mTransformerFactory == null) {
                mTransformerFactory = TransformerFactory.newInstance();
            }
            
            // Secure processing is requested on every factory, configured or default; factories
            // that reject the feature are used without it.
            try {
                mTransformerFactory
                    .setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            } 
            catch (TransformerConfigurationException e) {
                // Ignored if the factory does not support secure processing.
            }
        }
        
        // Outside the creation block, so the resolver is set again on every call, not just when
        // the factory is first created.
        if (mTransformerFactory != null && mURIResolver != null) {
        	mTransformerFactory.setURIResolver(mURIResolver);
        }
        
        return mTransformerFactory;
    }

    /**
     * Names come, in this order, from the resource cache, from the style sheet's top-level params,
     * or from those already registered. Names read from the style sheet are stored in the resource
     * so later mappings on the same resource skip the XPath.
     */
    public Iterator<String> getParameterNames() {
        if (mParameters == null) {
            Iterator<String> paramNames = null;
            if (mResource != null) {
                paramNames = mResource.getParameterNames();
            }
            if (paramNames != null) {
                return paramNames;
            }
            
            loadParamNames();
            if (mParameters != null && mResource != null) {   
                mResource.setParameterNames(mParameters.keySet().iterator());
            }
        }
        return super.getParameterNames();
    }

    /**
     * Only xsl:param elements directly under a root element with local name "stylesheet" in the
     * XSLT namespace are found, whatever prefix is used. Params inside templates are not
     * collected, and with no document nothing is added.
     */
    protected void loadParamNames() {
		if (mStyleSheetDocument != null) {
            Node [] nodes = DOMUtils.evaluateXPathAsNodes(
                    "/*[local-name()='stylesheet' and namespace-uri()='http://www.w3.org/1999/XSL/Transform']/" +
                    "*[local-name()='param' and namespace-uri()='http://www.w3.org/1999/XSL/Transform']",
                    mStyleSheetDocument);
            for (Node item : nodes) {
                NamedNodeMap attributes = item.getAttributes();
                if (attributes != null) {
                    Node namedItem = attributes.getNamedItem("name");
                    if (namedItem != null) {
                        addParameterName(namedItem.getNodeValue());
                    }
                }
            }
        }
    }

    /**
     * New names get a null value; a name already present keeps its value, so duplicate params do
     * not reset it.
     */
    protected void addParameterName(String name) {
    	if (mParameters == null) {
    	    mParameters = new HashMap<String, Object>();
    	}
    	if (!mParameters.containsKey(name)) {
    	    mParameters.put(name, null);
    	}
	}

	public void setFactory(WritableDataProviderFactory factory) {
        mProviderFactory = factory;
    }

    /**
     * When a resource is present its flag always wins over the one given to the constructor.
     */
    protected boolean isAlwaysAddRootElement() {
        return mResource != null ? mResource.isAlwaysAddJsonRootElement()
        						 : mExplicitmAlwaysAddJsonRootElement;
    }
}
