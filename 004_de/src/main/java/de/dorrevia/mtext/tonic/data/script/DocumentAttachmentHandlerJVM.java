/*
 * Stores text attachments from scripts in the EmbeddedObjects container, encoding each string as
 * UTF-8 bytes under the given path.
 */
package de.dorrevia.mtext.tonic.data.script;

import de.dorrevia.mtext.format.dataprovider.EmbeddedObjects;
import de.dorrevia.mtext.tonic.utils.shared.service.Service;

import java.nio.charset.StandardCharsets;

@Service(platform=Service.Platform.JVM)
public class DocumentAttachmentHandlerJVM implements DocumentAttachmentHandler {
	private EmbeddedObjects mEmbeddedObjects;

	public DocumentAttachmentHandlerJVM(EmbeddedObjects embeddedObjects) {
		mEmbeddedObjects= embeddedObjects;
	}

	@Override
	public void addDocumentAttachment(String path, String data) {
		mEmbeddedObjects.setEntry(path, data.getBytes(StandardCharsets.UTF_8));
	}
}
