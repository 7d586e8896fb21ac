/*
 * Exports the translations of one template, parsed from a string by a resource provider, as
 * semicolon-separated CSV with German as the only extra language, then imports a CSV made of the
 * exported header and one hand-written row. Import problems go to a ProblemReporter subclass that
 * collects errors, and each updated document goes to a callback. The test requires no errors,
 * exactly one updated document, and serialized XML of that document holding the German text and
 * the quoted language code.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.wizards;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.part.RootPart;
import de.dorrevia.mtext.tonic.multilingual.MultilingualTool;
import de.dorrevia.mtext.tonic.multilingual.ProblemReporter;
import de.dorrevia.mtext.tonic.serialize.DOMSerializationStrategy;
import de.dorrevia.mtext.tonic.serialize.Reader;
import de.dorrevia.mtext.tonic.serialize.XMLSerializer;
import de.dorrevia.mtext.tonic.serialize.xml.XMLStreamReaderInput;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.stream.XMLInputFactory;

import org.junit.jupiter.api.Test;

/**
 * The translations of a template go out as CSV with a column per project language, and the
 * filled-in CSV comes back into the template as its translation.
 */
class TonicTranslationsExportWizardTest {
	private static final String TEMPLATE = "<RootPart xmlns=\"urn:dorrevia:mtext:tonic:dom\"><Document><Section><Container>"
			+ "<Par><Span><Text>Dear customer</Text></Span></Par></Container></Section></Document></RootPart>";

	@Test
	void exportedCsvComesBackAsTranslation() throws Exception {
		// Each load parses TEMPLATE again, so every call returns a new element tree.
		MultilingualTool.ResourceProvider<String> templates = new MultilingualTool.ResourceProvider<>() {
			public String getRelativeName(String resource) {
				return resource;
			}

			// Parser failures are wrapped in IOException, the only checked exception this method
			// declares.
			public Element<?, ?> load(String resource) throws java.io.IOException {
				try {
					return new Reader().read(new XMLStreamReaderInput(XMLInputFactory.newInstance()
							.createXMLStreamReader(new StringReader(TEMPLATE))), RootPart.class);
				} catch (Exception e) {
					throw new java.io.IOException(e);
				}
			}
		};
		MultilingualTool tool = new MultilingualTool();

		String csv = tool.exportTranslations(List.of("/demo/Letter.template"), templates, List.of(Locale.GERMAN), ';');
		// Splitting on an optional carriage return accepts both CRLF and LF line ends.
		String[] lines = csv.split("\r?\n");
		// The header ends with the default text, the German text and the German outdated flag, in
		// that order; the data row starts with the resource name and the default text.
		assertTrue(lines[0].endsWith("\"Text (default)\";\"Text (de)\";\"Outdated (de)\""), csv);
		assertTrue(lines[1].startsWith("\"/demo/Letter.template\";\"Dear customer\";"), csv);

		List<String> messages = new ArrayList<>();
		List<Element<?, ?>> updated = new ArrayList<>();
		// The imported row reuses the exported header, fills "Text (de)" with the translation and
		// sets "Outdated (de)" to false; resource name and default text match the export.
		tool.importTranslations(List.of("/demo/Letter.template"),
				lines[0] + "\n\"/demo/Letter.template\";\"Dear customer\";\"Sehr geehrter Kunde\";\"false\"\n",
				(resource, document) -> updated.add(document), templates, new ProblemReporter<String>(templates, "de.csv") {
					// Only error is overridden, so only reported errors land in the messages list.
					public void error(String message) {
						messages.add(message);
					}
				});
		assertEquals(List.of(), messages);
		assertEquals(1, updated.size());
		ByteArrayOutputStream xml = new ByteArrayOutputStream();
		// The updated element is serialized to XML, and the check passes only when both the German
		// text and the quoted "de" appear in it.
		new XMLSerializer(new DOMSerializationStrategy()).write(xml, updated.get(0));
		String written = xml.toString(StandardCharsets.UTF_8);
		assertTrue(written.contains("Sehr geehrter Kunde") && written.contains("\"de\""), written);
	}
}
