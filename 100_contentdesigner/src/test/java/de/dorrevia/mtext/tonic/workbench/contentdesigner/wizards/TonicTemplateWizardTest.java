package de.dorrevia.mtext.tonic.workbench.contentdesigner.wizards;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.part.RootPart;
import de.dorrevia.mtext.tonic.serialize.Reader;
import de.dorrevia.mtext.tonic.serialize.xml.XMLStreamReaderInput;

import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.xml.stream.XMLInputFactory;

import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.Test;

/**
 * E8: a new template file gets the wizard's content, a root part whose document holds the
 * smallest chain down to one empty text, and it reads back as the content designer opens it.
 * A JFace wizard needs a display: runs on the X display that surefire names, with an Xvfb of its
 * own where none serves it.
 */
class TonicTemplateWizardTest {

	@Test
	void newTemplateReadsBackWithOneEmptyText() throws Exception {
		String display = System.getenv("DISPLAY");
		assumeTrue(display != null && display.startsWith(":"), "no X display named");
		Path socket = Paths.get("/tmp/.X11-unix/X" + display.substring(1));
		Process xvfb = null;
		if (!Files.exists(socket)) {
			assumeTrue(Files.isExecutable(Paths.get("/usr/bin/Xvfb")), "no Xvfb here");
			xvfb = new ProcessBuilder("Xvfb", display, "-nolisten", "tcp").redirectErrorStream(true)
					.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
			for (int i = 0; i < 100 && !Files.exists(socket); i++)
				Thread.sleep(100);
		}
		Display swt = null;
		String xml;
		try {
			assumeTrue(Files.exists(socket), "the X display does not answer");
			swt = new Display();
			try (InputStream in = new TonicTemplateWizard().openContentStream(null, null)) {
				xml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		} finally {
			if (swt != null)
				swt.dispose();
			if (xvfb != null) {
				xvfb.destroy();
				xvfb.waitFor(); // its socket goes with it, so the next test class starts its own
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
