package de.dorrevia.tools.xml.config.moms;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dorrevia.moms.castor.CastorMappingFactory;
import de.dorrevia.moms.configuration.ConfigurationParser;
import de.dorrevia.moms.configuration.model.Configuration;
import de.dorrevia.xmlutil.XMLUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import javax.xml.XMLConstants;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.exolab.castor.xml.Marshaller;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.xml.sax.SAXParseException;

/**
 * The schema that the workbench's XML validator and configuration editor take for moms.conf.xml
 * against what 005's mapping writes: a configuration read and written again by 005 (as
 * ConfigurationWriter does it), with stack groups, reprint stack names, servers, users, preview
 * formats, the splitter, instant stacks and extension pack references in a pack and, with their
 * overrides, in a stack.
 */
class MomsSchemaTest {

	private static final String NAMESPACE = "http://www.dorrevia.de/moms/conf";

	@Test
	void whatTheMappingWritesIsValidAndAnUnknownStackElementIsNot() throws Exception {
		Configuration configuration;
		try (InputStream in = new FileInputStream("src/test/resources/groups.conf.xml")) {
			configuration = new ConfigurationParser().loadMomsConfigurationFromStream(in);
		}
		assertTrue(configuration.getStacks().get(0).getGroups().get(0).getProcessInOnePstack());
		Document marshalled = XMLUtils.createNewDocument();
		Marshaller marshaller = CastorMappingFactory.getConfigurationMarshaller();
		marshaller.setResult(new DOMResult(marshalled));
		marshaller.marshal(configuration);
		StringWriter text = new StringWriter();
		XMLUtils.transform(new DOMSource(marshalled), new StreamResult(text));
		// the mapping writes no namespace; a file carries the configuration's, as the new-file wizard's template does
		Document written = XMLUtils.readDocument(new ByteArrayInputStream(text.toString()
			.replaceFirst("<Configuration", "<Configuration xmlns=\"" + NAMESPACE + "\"").getBytes(StandardCharsets.UTF_8)));
		Validator validator = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI)
			.newSchema(new File("xmlSchemas/moms.conf.xsd")).newValidator();

		validator.validate(new DOMSource(written));

		written.getElementsByTagNameNS(NAMESPACE, "Stack").item(0)
			.appendChild(written.createElementNS(NAMESPACE, "Unknown"));
		assertThrows(SAXParseException.class, () -> validator.validate(new DOMSource(written)));
	}
}
