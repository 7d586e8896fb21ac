package de.dorrevia.mtext.tonic.workbench.contentdesigner.wizards;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.part.RootPart;
import de.dorrevia.mtext.tonic.serialize.Reader;
import de.dorrevia.mtext.tonic.serialize.xml.XMLStreamReaderInput;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.XvfbDisplay;

import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import javax.xml.stream.XMLInputFactory;

import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.Test;

/**
 * A new template file gets the wizard's content, a root part whose document holds the
 * smallest chain down to one empty text, and it reads back as the content designer opens it.
 * A JFace wizard needs a display: runs on the X display that surefire names, with an Xvfb of its
 * own where none serves it.
 */
class TonicTemplateWizardTest {

	@Test
	void newTemplateReadsBackWithOneEmptyText() throws Exception {
		String xml;
		try (XvfbDisplay x = new XvfbDisplay()) {
			Display swt = new Display();
			try (InputStream in = new TonicTemplateWizard().openContentStream(null, null)) {
				xml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			} finally {
				swt.dispose();
			}
		}
		RootPart part = new Reader().read(new XMLStreamReaderInput(XMLInputFactory.newInstance()
				.createXMLStreamReader(new StringReader(xml))), RootPart.class);

		Element element = (Element) part;
		for (String type : new String[] { "Document", "Section", "Container", "Par", "Span" }) {
			assertEquals(1, element.getChildren().size(), xml);
			element = (Element) element.getChildren().get(0);
			assertEquals(type, element.getClass().getSimpleName(), xml);
		}
		assertTrue(xml.contains("<Text></Text>"), xml);
		assertTrue(xml.contains("role=\"_EVERYONE_\" operations=\"INPUT\""), xml);
	}
}
