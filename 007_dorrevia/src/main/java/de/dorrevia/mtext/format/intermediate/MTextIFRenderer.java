/*
 * Reads a stored intermediate-format document and replays it into an FOP IFDocumentHandler, which
 * writes the final output. The render overloads form a chain. Given a document name, the
 * destination's post processor supplies the output stream and runs after rendering. Given an
 * output stream, the inherited getDocumentHandler builds the handler. The last overload parses the
 * input. Input is read as Fast Infoset unless setXmlInput(true) selects plain XML, and a
 * delegating content handler, if set beforehand, sits between the SAX reader and FOP's IF content
 * handler.
 */
package de.dorrevia.mtext.format.intermediate;

import com.sun.xml.fastinfoset.sax.SAXDocumentParser;

import de.dorrevia.extension.ExtensionException;
import de.dorrevia.mtext.config.ConfigurationException;
import de.dorrevia.mtext.ext.PostProcessor;
import de.dorrevia.mtext.format.FOPFactoryHolder;
import de.dorrevia.mtext.format.ext.FormatterExtensionContext;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.TransformerException;

import org.apache.fop.accessibility.EmptyStructureTree;
import org.apache.fop.render.intermediate.IFDocumentHandler;
import org.apache.fop.render.intermediate.IFException;
import org.apache.fop.render.intermediate.IFParser;
import org.apache.fop.util.DelegatingContentHandler;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class MTextIFRenderer extends AbstractIFProducer
{
	/**
	 * Supplies the destination configuration and the resource provider.
	 */
	private final MTextIFRendererFactory mFactory;
	
	/**
	 * False by default, which selects the Fast Infoset reader.
	 */
	private boolean mXmlInput;
	/**
	 * Kept across render calls; its delegate is replaced on each call, so it must be set before
	 * render to have any effect.
	 */
	private DelegatingContentHandler mDelegatingContentHandler;
	
	public MTextIFRenderer(MTextIFRendererFactory factory, String destination) throws ConfigurationException
	{
		super(destination);
		mFactory = factory;
	}
	
	public void render(InputStream input, String documentName) 
			throws ExtensionException, ConfigurationException, TransformerException, IFException, IOException, SAXException
	{
		PostProcessor postProcessor = getPostProcessor(documentName);
		OutputStream output = postProcessor.prepareOutputStream();
	    render(input, output);
		// Skipped if rendering throws.
		postProcessor.postProcess();
	}

	public PostProcessor getPostProcessor(String documentName)
			throws ConfigurationException, ExtensionException
	{
		// The destination is looked up by the name given at construction, and a null document name
		// is stored as an empty string.
		PostProcessor postProcessor = getFactory().getDestination(mDestinationName).getPostProcessor();
		FormatterExtensionContext context = new FormatterExtensionContext(mFactory.getResourceProvider());
		context.setDocumentName(documentName == null ? "" : documentName);
		context.setDestination(getFactory().getDestination(mDestinationName));
		postProcessor.setContext(context);
		return postProcessor;
	}
	
	@Override
	protected FOPFactoryHolder getFactory()
	{
		return mFactory;
	}

	public void render(InputStream input, OutputStream output) 
			throws ConfigurationException, TransformerException, IFException, IOException, SAXException
	{
		IFDocumentHandler documentHandler = getDocumentHandler(output);
		render(input, documentHandler);
	}

	public void render(InputStream input, IFDocumentHandler documentHandler)
		throws IFException, IOException, SAXException, ConfigurationException
	{
        // Without input, a complete but empty document is still emitted: an empty structure tree,
        // set before startDocument, and one empty page sequence.
        if (input == null)
        {
            documentHandler.getContext().setStructureTree(EmptyStructureTree.getInstance());
            documentHandler.startDocument();
            documentHandler.startPageSequence(null);
            documentHandler.endPageSequence();
            documentHandler.endDocument();
        }
        else
        {
            final IFParser parser = new IFParser();
            XMLReader reader = null;
            if (mXmlInput)
            {
                try
                {
                    SAXParserFactory factory = SAXParserFactory.newInstance();
                    // Namespace awareness lets IFParser recognise the IF elements by their
                    // namespace; any DOCTYPE declaration makes parsing fail.
                    factory.setNamespaceAware(true);
                    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                    reader = factory.newSAXParser().getXMLReader();
                }
                catch (ParserConfigurationException e)
                {
                    // Wrapped so it fits the method's SAXException signature.
                    throw new SAXException(e);
                }
            }
            else
            {
                reader = new SAXDocumentParser();
            }
            
            ContentHandler contentHandler = parser.getContentHandler(documentHandler, getUserAgent());
            // When a delegating handler is present, the reader feeds it and it forwards to FOP's
            // handler.
            if(mDelegatingContentHandler != null)
            {
                mDelegatingContentHandler.setDelegateContentHandler(contentHandler);
                contentHandler = mDelegatingContentHandler;
            }
            reader.setContentHandler(contentHandler);
            reader.parse(new InputSource(input));
        }
        // Clears the user agent's document handler override after both paths; this line is not
        // reached when parsing throws.
        getUserAgent().setDocumentHandlerOverride(null);
	}

    public void setXmlInput(boolean xmlInput)
    {
        mXmlInput = xmlInput;
    }

    public DelegatingContentHandler getDelegatingContentHandler()
    {
        return mDelegatingContentHandler;
    }

    public void setDelegatingContentHandler(DelegatingContentHandler delegatingContentHandler)
    {
        mDelegatingContentHandler = delegatingContentHandler;
    }
}
