package de.dorrevia.mtext.tonic.workbench.contentdesigner.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringWriter;

import javax.xml.stream.XMLOutputFactory;

import org.eclipse.jface.text.Document;
import org.junit.jupiter.api.Test;

/**
 * Activate in source code tracks the selected element also in a source whose last line,
 * here its only one, holds more than the generated text puts on one line.
 */
class PositionTrackerTest {

	@Test
	void sourceOnOneLine() throws Exception {
		StringWriter out = new StringWriter();
		PositionTracker tracker = new PositionTracker(XMLOutputFactory.newInstance().createXMLStreamWriter(out),
				new Document("<a><b/></a>"), out);
		tracker.writeStartElement("a");
		// b is the selected element
		tracker.storeLocation();
		tracker.writeEmptyElement("b");
		tracker.writeEndElement();
		tracker.close();
		assertEquals("<a>\n <b/>\n</a>", out.toString());
		assertTrue(tracker.isDocumentDifferent());
	}
}
