/*
 * Checks that the startup schema lies on the class path beside the plug-in class and compiles as
 * W3C XML Schema.
 */
package de.dorrevia.tools.xml.config.ui;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.net.URL;

import javax.xml.XMLConstants;
import javax.xml.validation.SchemaFactory;

import org.junit.jupiter.api.Test;

class StartupSchemaTest {

	@Test
	void startupSchemaShipsAtThePathTheStartReads() throws Exception {
		// XMLConfigUIPlugin.startWstPlugin builds this schema's content model from its bundle at start
		URL url = XMLConfigUIPlugin.class.getResource("/xmlSchemas/startup/startupwst.xsd");
		assertNotNull(url);
		// newSchema throws where the file does not compile as a schema, which fails the test.
		assertNotNull(SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(url));
	}
}
