package de.dorrevia.editor.xml.mtext.wizards;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.StringReader;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import de.dorrevia.mtext.util.dom.DOMUtils;

/**
 * The font import adds its font set to the fonts of a server configuration made by the new-file
 * wizard, and the configuration stays valid for the configuration editor.
 */
class ImportFontsConfigurationTest
{
	@Test
	void newConfigurationTakesAnImportedFontSet() throws Exception
	{
		Document configuration = DOMUtils.loadDocument(getClass().getResourceAsStream("/templates/mtext.conf.xml"), true);

		// as ImportFontsWizardPage.finish and ImportFontsOperation write a new font set with one TrueType font
		Element fonts = (Element) DOMUtils.evaluateXPathAsNode("/*[local-name()='configuration']/*[local-name()='fonts']", configuration);
		assertNotNull(fonts);
		Element fontSet = DOMUtils.createElement(fonts, "font-set");
		fontSet.setAttribute("name", "standard");
		DOMUtils.createElement(fontSet, "font-base", "mtx://Fonts/TTF");
		Element font = DOMUtils.createElementWithoutAppend(fontSet, "font", "http://www.dorrevia.de/mtext/ext/renderer/font/ttf");
		font.setAttribute("embed-url", "DejaVuSans.ttf");
		Element triplet = DOMUtils.createElementWithoutAppend(font, "font-triplet");
		triplet.setAttribute("name", "DejaVuSans");
		font.appendChild(triplet);
		fontSet.appendChild(font);

		// the configuration as the page stores it
		SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(getClass().getResource("/xmlSchemas/mtext.conf.xsd"))
			.newValidator().validate(new StreamSource(new StringReader(DOMUtils.serializeDocument(configuration))));
	}
}
