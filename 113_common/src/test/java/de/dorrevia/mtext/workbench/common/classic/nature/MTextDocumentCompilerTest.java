/*
 * Feeds verifyBase small documents and checks how it rewrites or keeps their .BASE line for a
 * given project.
 */
package de.dorrevia.mtext.workbench.common.classic.nature;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/** The document compiler points a document's .BASE directive at its project. */
class MTextDocumentCompilerTest {

	private final MTextDocumentCompiler compiler = new MTextDocumentCompiler();

	private static InputStream text(String s) {
		return new ByteArrayInputStream(s.getBytes(StandardCharsets.ISO_8859_1));
	}

	@Test
	void rewritesAForeignBaseToTheProject() throws Exception {
		InputStream out = compiler.verifyBase("Sales", text("Hello\n.BASE Other\nWorld\n"), "ISO-8859-1");
		String result = new String(out.readAllBytes(), StandardCharsets.ISO_8859_1);
		// The rewritten text puts the project's .BASE line first, drops the old one, and ends each
		// line with the platform separator, whatever the input used.
		String nl = System.lineSeparator();
		assertEquals(".BASE Sales" + nl + "Hello" + nl + "World" + nl, result);
	}

	@Test
	void leavesAMatchingBaseAloneIgnoringTheFragmentPart() throws Exception {
		String fragmentBase = "Sales" + de.dorrevia.mtext.resource.FolderName.LEFT_FRAGMENT_BRACKET + "fr1]";
		// Null means the stream needs no rewrite, because the base before the fragment bracket
		// already matches.
		assertNull(compiler.verifyBase(fragmentBase, text(".BASE Sales\nText\n"), "ISO-8859-1"));
	}
}
