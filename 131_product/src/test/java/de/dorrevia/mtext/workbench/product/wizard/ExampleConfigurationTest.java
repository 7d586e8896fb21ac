package de.dorrevia.mtext.workbench.product.wizard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

import de.dorrevia.mtext.config.Destination;
import de.dorrevia.mtext.format.config.FormatterConfigurationParser;
import de.dorrevia.mtext.util.dom.DOMUtils;

/**
 * The configuration project that the welcome page creates holds a server configuration that the
 * configuration editor's schema accepts and whose destinations the formatter reads: the defaults, a PDF and an
 * AFP destination and the preview with its PCL typeface mappings.
 */
class ExampleConfigurationTest
{
	@Test
	void configurationProjectHoldsTheDestinationsThatTheJobsRead() throws Exception
	{
		File configuration = new File("examples/Configuration/mtext.conf.xml");
		SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(new File("../006_dorrevia/xmlSchemas/mtext.conf.xsd"))
			.newValidator().validate(new StreamSource(configuration));

		Document document;
		try (InputStream in = new FileInputStream(configuration))
		{
			document = DOMUtils.loadDocument(in, true);
		}
		Map<String, Destination> destinations = new FormatterConfigurationParser(null).parse(new DOMSource(document), null).getDestinations();

		assertEquals("application/X-kw-pdf", destinations.get("pdf").getRendererMimeType());
		assertEquals("application/X-kw-afp", destinations.get("afp").getRendererMimeType());
		Destination preview = destinations.get("preview");
		assertNotNull(preview.getBitmapFontSet());
		assertEquals(2, preview.getPCLResourcesConfiguration().getChildren("typeface-mapping").length);
	}
}
