/*
 * Creates StAX stream readers from one XMLInputFactory kept in the ContextRegistry. The first call
 * builds and pushes that factory, and later calls reuse it until release pops it. The factory is
 * set to refuse external entities and DTDs wherever the StAX implementation accepts those
 * properties.
 */
package de.dorrevia.mtext.tonic.serialize;

import de.dorrevia.mtext.tonic.serialize.context.Context;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.InputStream;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class XMLInputFactoryContext implements Context {

	private XMLInputFactory mXMLInputFactory;
	
	private XMLInputFactoryContext() {
		mXMLInputFactory = XMLInputFactory.newInstance();
		try {
			mXMLInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			mXMLInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
		} catch (IllegalArgumentException e) {
			// This may happen if the StAX implementation doesn't support these properties.
		}
	}

	@SuppressFBWarnings("SECXXESTR")
	public static XMLStreamReader createXMLStreamReader(InputStream xmlStream, String encoding) throws XMLStreamException {
		ContextRegistry contextRegistry = ContextRegistry.getInstance();
		XMLInputFactoryContext context = contextRegistry
				.get(XMLInputFactoryContext.class);
		// Both factory methods share this lookup, so stream readers and character readers created
		// before release come from the same factory.
		if (context == null) {
			context = new XMLInputFactoryContext();
			contextRegistry.push(XMLInputFactoryContext.class, context);
		}
		
		return context.mXMLInputFactory.createXMLStreamReader(xmlStream, encoding);
	}

	@SuppressFBWarnings("SECXXESTR")
	public static XMLStreamReader createXMLStreamReader(java.io.Reader charReader) throws XMLStreamException {
		ContextRegistry contextRegistry = ContextRegistry.getInstance();
		XMLInputFactoryContext context = contextRegistry
				.get(XMLInputFactoryContext.class);
		if (context == null) {
			context = new XMLInputFactoryContext();
			contextRegistry.push(XMLInputFactoryContext.class, context);
		}
		
		return context.mXMLInputFactory.createXMLStreamReader(charReader);
	}
	
	/**
	 * Pops the entry for this class from the ContextRegistry, the counterpart of the push done by
	 * the first create call.
	 */
	public static void release() {
		ContextRegistry contextRegistry = ContextRegistry.getInstance();
		contextRegistry.pop(XMLInputFactoryContext.class);
	}
}
