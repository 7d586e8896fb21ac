package de.dorrevia.mtext.tonic.spell.parser.mspell;

import de.dorrevia.mtext.tonic.spell.SpellCheckerBuilder;
import de.dorrevia.mtext.tonic.spell.parser.FileParser;
import de.dorrevia.mtext.util.dom.DOMUtils;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * This class contains the logic for parsing XML configuration files. It
 * loads and validates the XML document, providing a
 * {@link org.w3c.dom.Element document element} to subclasses for further
 * processing.
 */
abstract class AbstractXMLFileParser implements FileParser {

	final SpellCheckerBuilder mBuilder;

	AbstractXMLFileParser(SpellCheckerBuilder builder) {
		mBuilder = builder;
	}

	/**
	 * A schema mismatch surfaces as XMLDoesNotMatchSchema. Malformed XML and parser setup errors
	 * become a plain RuntimeException, and read errors stay IOException.
	 */
	@Override
	@SuppressFBWarnings("SECXXEDOC")
	public void parse(InputStream file) throws IOException {
		try {
			DocumentBuilder docBuilder = DOMUtils.newDocumentBuilder(true);
			Document doc = docBuilder.parse(file);
			Element root = doc.getDocumentElement();
			try {
				// Validation runs before parseDOM, so subclasses may rely on the schema's
				// structure. It validates the parsed DOM rather than the raw stream, which has
				// already been consumed.
				validate(root, getSchema());
			} catch (SAXException e) {
				throw new XMLDoesNotMatchSchema(e);
			}
			parseDOM(root);
		} catch (ParserConfigurationException | SAXException e) {
			throw new RuntimeException(e);
		}
	}

	private void validate(Element node, URL xsdUrl) throws SAXException, IOException {
		@SuppressWarnings("QuestionableName")
		SchemaFactory factory = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
		Schema schema = factory.newSchema(xsdUrl);
		Validator validator = schema.newValidator();
		validator.validate(new DOMSource(node));
	}

	/**
	 * Returns the <code>XSD</code> schema URL to validate an input file.
	 * @return      The schema URL
	 */
	abstract URL getSchema();

	/**
	 * Called to populate the {@link de.dorrevia.mtext.tonic.spell.SpellChecker
	 * spell checker dictionary} from the XML file.
	 * @param root      The XML root element
	 */
	abstract void parseDOM(Element root);

}
