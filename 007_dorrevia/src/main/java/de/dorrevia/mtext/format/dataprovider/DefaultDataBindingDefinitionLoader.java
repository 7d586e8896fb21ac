/*
 * Reads every document name that does not end in ".template" as XML. A namespace-aware SAX parse
 * feeds DocumentDataBindingHandler, which passes its events to a new
 * DefaultDocumentDataBindingBuilder whose result is returned.
 */
package de.dorrevia.mtext.format.dataprovider;

import de.dorrevia.mtext.api.MTextException;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.IResource;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

/**
 * Loads the classic document data bindings (XML read by DocumentDataBindingHandler). Tonic
 * templates (".template") are left to their own loader.
 */
public class DefaultDataBindingDefinitionLoader implements DataBindingDefinitionLoader {

	@Override
	public boolean canLoadFrom(DocumentName documentName) {
		return !documentName.getName().endsWith(".template");
	}

	@Override
	public DataBindingDefinition load(IResource resource, IResourceProvider resourceProvider)
			throws IllegalArgumentException, MTextException {
		Util.checkCanLoadResource(this, resource);
		try (InputStream in = resource.getStream()) {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			// Makes the parser reject any input that has a DOCTYPE declaration, so no DTD or
			// external entity is read during the parse.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DefaultDocumentDataBindingBuilder builder = new DefaultDocumentDataBindingBuilder();
			factory.newSAXParser().parse(in, new DocumentDataBindingHandler(builder));
			return builder.getResult();
		} catch (IOException | SAXException | ParserConfigurationException e) {
			// Read, parser setup and parse failures all become one MTextException that names the
			// resource; try-with-resources has already closed the stream by then.
			throw new MTextException("Cannot read the data binding " + resource.getName() + ": " + e.getMessage(), e);
		}
	}
}
