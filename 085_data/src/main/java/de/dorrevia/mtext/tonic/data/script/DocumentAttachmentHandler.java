/*
 * Context that receives document attachments as a path plus string content.
 */
package de.dorrevia.mtext.tonic.data.script;

import de.dorrevia.mtext.tonic.serialize.context.Context;

public interface DocumentAttachmentHandler extends Context {
	
	void addDocumentAttachment(String path, String content);
}
