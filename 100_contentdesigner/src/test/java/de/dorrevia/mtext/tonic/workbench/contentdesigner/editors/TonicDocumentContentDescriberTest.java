package de.dorrevia.mtext.tonic.workbench.contentdesigner.editors;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dorrevia.mtext.docstore.content.Content;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.eclipse.core.runtime.content.IContentDescriber;
import org.junit.jupiter.api.Test;

/**
 * A test document saved from the content designer (SaveTestDocumentAction: a ".BASE" content
 * with the designer's root as its tonic entry, zipped) is a Tonic document to the content type
 * that opens .mtx/.mtxz files; a zipped content without a tonic entry is not.
 */
class TonicDocumentContentDescriberTest {

	@Test
	void savedTestDocumentIsTonicContent() throws Exception {
		Content document = new Content(new ByteArrayInputStream(".BASE p".getBytes(StandardCharsets.UTF_8)));
		Content other = new Content(new ByteArrayInputStream(".BASE p".getBytes(StandardCharsets.UTF_8)));
		try (InputStream root = ContentDesignerDOMUtils.elementToStream(ContentDesignerDOMUtils.createEmptyTemplate().getRoot())) {
			document.setTonicContent(root.readAllBytes());
		}

		TonicDocumentContentDescriber describer = new TonicDocumentContentDescriber();
		assertEquals(IContentDescriber.VALID, describer.describe(zipped(document), null));
		assertEquals(IContentDescriber.INVALID, describer.describe(zipped(other), null));
	}

	// the content type manager hands describers a stream that can be reset, as this one can
	private static InputStream zipped(Content content) throws Exception {
		try (InputStream in = content.getCompressedDataStream()) {
			return new ByteArrayInputStream(in.readAllBytes());
		}
	}
}
