/*
 * Tests PDFRendererValidator on the server configuration template. Each test loads the template
 * itself and appends a destination named pdf with a PDF renderer, so neither test sees the other's
 * changes. The first test also parses the unchanged template with FormatterConfigurationParser and
 * validates the changed document against mtext.conf.xsd before the validator runs. Each test then
 * expects the validator to add exactly one problem to the list.
 */
package de.dorrevia.editor.xml.mtext.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import de.dorrevia.mtext.config.DestinationConfiguration;
import de.dorrevia.mtext.format.config.FormatterConfigurationParser;
import de.dorrevia.mtext.util.dom.DOMUtils;
import de.dorrevia.tools.xml.config.validator.ValidationProblem;

/**
 * The new server configuration holds what the destination parser reads, and a PDF renderer
 * that the schema describes is checked by the PDF renderer validator.
 */
class PDFRendererValidatorTest
{
	/**
	 * Every added element is created in this namespace so that it matches the template's own
	 * elements and the schema.
	 */
	private static final String NS = "http://www.dorrevia.de/mtext/conf";

	@Test
	void newConfigurationParsesAndItsPdfRendererIsChecked() throws Exception
	{
		Document configuration = DOMUtils.loadDocument(getClass().getResourceAsStream("/templates/mtext.conf.xml"), true);
		// This runs before anything is appended, so it shows that the template as shipped gives
		// destination defaults with a FOP configuration.
		DestinationConfiguration parsed = new FormatterConfigurationParser(null).parse(new DOMSource(configuration), null);
		assertNotNull(parsed.getDestinationDefaults().getFOPConfig());

		// a PDF destination whose PDF/A-1b needs PDF 1.4, not the 1.7 set beside it
		Element destinations = (Element) DOMUtils.evaluateXPathAsNode("/*[local-name()='configuration']/*[local-name()='destinations']", configuration);
		// The destination is appended after the template's existing destinations, so the XPath
		// above must find the destinations element or the cast fails.
		Element destination = (Element) destinations.appendChild(configuration.createElementNS(NS, "destination"));
		destination.setAttribute("name", "pdf");
		Element renderer = (Element) destination.appendChild(configuration.createElementNS(NS, "renderer"));
		renderer.setAttribute("mime-type", "application/X-kw-pdf");
		renderer.appendChild(configuration.createElementNS(NS, "version")).setTextContent("1.7");
		renderer.appendChild(configuration.createElementNS(NS, "pdf-a-mode")).setTextContent("PDF/A-1b");
		// The document is serialized and read back as a stream for the schema. Validation throws a
		// SAXException if the added renderer does not fit the schema, and that fails the test.
		SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(getClass().getResource("/xmlSchemas/mtext.conf.xsd"))
			.newValidator().validate(new StreamSource(new StringReader(DOMUtils.serializeDocument(configuration))));

		List<ValidationProblem> problems = new ArrayList<>();
		new PDFRendererValidator().validate(configuration.getDocumentElement(), problems);

		// Only the version conflict should be found; a valid renderer apart from that must raise
		// nothing else.
		assertEquals(1, problems.size());
		assertEquals(ValidationProblem.Severity.ERROR, problems.get(0).getSeverity());
	}

	@Test
	void encryptionParamsWithOnlyPasswordsAreReportedWithPdfA() throws Exception
	{
		Document configuration = DOMUtils.loadDocument(getClass().getResourceAsStream("/templates/mtext.conf.xml"), true);
		Element destinations = (Element) DOMUtils.evaluateXPathAsNode("/*[local-name()='configuration']/*[local-name()='destinations']", configuration);
		Element destination = (Element) destinations.appendChild(configuration.createElementNS(NS, "destination"));
		destination.setAttribute("name", "pdf");
		Element renderer = (Element) destination.appendChild(configuration.createElementNS(NS, "renderer"));
		renderer.setAttribute("mime-type", "application/X-kw-pdf");
		// No version element is added here, so the only conflict left is encryption under
		// PDF/A-1b.
		renderer.appendChild(configuration.createElementNS(NS, "pdf-a-mode")).setTextContent("PDF/A-1b");
		// The encryption-params element holds a user password and nothing else.
		renderer.appendChild(configuration.createElementNS(NS, "encryption-params"))
			.appendChild(configuration.createElementNS(NS, "user-password")).setTextContent("secret");

		List<ValidationProblem> problems = new ArrayList<>();
		new PDFRendererValidator().validate(configuration.getDocumentElement(), problems);

		// One problem, the encryption one, is expected; a password-only encryption-params element
		// must not produce a second one.
		assertEquals(1, problems.size());
		assertEquals("Encryption is not allowed with PDF/A-1b.", problems.get(0).getLocalizedMessage());
	}
}
