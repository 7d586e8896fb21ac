package de.dorrevia.tools.xml.config.moms;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dorrevia.moms.configuration.ConfigurationParser;
import de.dorrevia.moms.configuration.model.Configuration;
import de.dorrevia.moms.configuration.writer.ConfigurationWriter;
import de.dorrevia.xmlutil.XMLUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import javax.xml.XMLConstants;
import javax.xml.transform.dom.DOMSource;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.xml.sax.SAXParseException;

/**
 * The schema that the workbench's XML validator and configuration editor take for moms.conf.xml
 * against what 005's mapping writes: a configuration read and written again by 005's
 * ConfigurationWriter, with stack groups, reprint stack names, servers, users, preview
 * formats, the splitter, instant stacks and extension pack references in a pack and, with their
 * overrides, in a stack.
 */
class MomsSchemaTest {

	private static final String NAMESPACE = "http://www.dorrevia.de/moms/conf";
	private static final String WRITER_NAMESPACE = "http://www.vendor.example/moms/conf";

	@Test
	void whatTheMappingWritesIsValidAndAnUnknownStackElementIsNot() throws Exception {
		Configuration configuration;
		try (InputStream in = new FileInputStream("src/test/resources/groups.conf.xml")) {
			configuration = new ConfigurationParser().loadMomsConfigurationFromStream(in);
		}
		assertTrue(configuration.getStacks().get(0).getGroups().get(0).getProcessInOnePstack());
		StringWriter text = new StringWriter();
		ConfigurationWriter.writeConfiguration(configuration, text);
		// the writer declares its own namespace; a file carries the configuration's, as the new-file wizard's template does
		Document written = XMLUtils.readDocument(new ByteArrayInputStream(text.toString()
			.replace(WRITER_NAMESPACE, NAMESPACE).getBytes(StandardCharsets.UTF_8)));
		Validator validator = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI)
			.newSchema(new File("xmlSchemas/moms.conf.xsd")).newValidator();

		validator.validate(new DOMSource(written));

		written.getElementsByTagNameNS(NAMESPACE, "Stack").item(0)
			.appendChild(written.createElementNS(NAMESPACE, "Unknown"));
		assertThrows(SAXParseException.class, () -> validator.validate(new DOMSource(written)));
	}
}
